/*
 * Parses one invoice from a server JSON object into public fields. The full serialized JSON is
 * kept in rawJson, and the line items are handed to PriceTitle.fromJsonArray.
 */
package app.model;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Invoice {
    public String invoiceNumber;
    public int groupId;
    public String groupName;
    public String unitId;
    public String lotNumber;
    public String invoiceName;
    public String invoiceDate;
    public String paidDate;
    public String currency;
    public double total;
    public boolean due;
    public ArrayList<PriceTitle> items;

    public String rawJson;

    /**
     * Every key is required, and a missing or wrongly typed one is logged and returns null.
     * id_house must be present as an integer for the parse to succeed, even though its value is
     * not stored.
     */
    public static Invoice fromJson(Context context, JSONObject json) {
        try {
            Invoice obj = new Invoice();
            // This is captured before any key is read, so it holds the input exactly as given,
            // including keys the fields do not cover.
            obj.rawJson = json.toString();
            obj.invoiceNumber = json.getString("invoice_number");
            obj.groupId = json.getInt("id_group");
            obj.groupName = json.getString("group_name");
            json.getInt("id_house");
            obj.unitId = json.getString("unitid");
            obj.lotNumber = json.getString("lot_number");
            obj.invoiceName = json.getString("invoice_name");
            obj.total = json.getDouble("total");
            obj.invoiceDate = json.getString("invoice_date");
            obj.currency = json.getString("currency");
            obj.due = json.getBoolean("due");
            obj.paidDate = json.getString("paid_date");

            JSONArray apiItemsArray = json.getJSONArray("items");
            obj.items = PriceTitle.fromJsonArray(apiItemsArray);

            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
