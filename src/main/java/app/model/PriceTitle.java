package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of an invoice: what is charged and the amount.
 */
public class PriceTitle {
    public String title;
    public double price;

    /** A null array gives an empty list; entries that are not objects are skipped. */
    public static ArrayList<PriceTitle> fromJsonArray(JSONArray array) {
        ArrayList<PriceTitle> list = new ArrayList<PriceTitle>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                PriceTitle p = new PriceTitle();
                p.title = obj.optString("title");
                p.price = obj.optDouble("price", 0);
                list.add(p);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
