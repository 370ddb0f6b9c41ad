/*
 * Parses ordered products and their attributes from server JSON, reusing PriceEntry to carry each
 * attribute's id and price.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    public int productId;
    public int quantity;
    public int leafPoints;
    public ArrayList<PriceEntry> attributes;

    /**
     * id_product, unit_price, discount, quantity and leaf_points are required, so a product
     * lacking unit_price or discount is rejected even though those two values are not kept.
     * attributes is optional and gives an empty list when it is absent.
     */
    public static Product fromJson(JSONObject json) {
        try {
            Product obj = new Product();
            obj.productId = json.getInt("id_product");
            json.getDouble("unit_price");
            json.getDouble("discount");
            obj.quantity = json.getInt("quantity");
            obj.leafPoints = json.getInt("leaf_points");
            obj.attributes = new ArrayList<>();
            JSONArray attributesJson = json.optJSONArray("attributes");
            if (null != attributesJson && attributesJson.length() > 0) {
                for (int i=0; i<attributesJson.length(); i++) {
                    JSONObject e = attributesJson.getJSONObject(i);
                    PriceEntry pair = new PriceEntry();
                    // count carries the attribute id and amount carries its price, while label and
                    // currency are left blank. An attribute missing either key makes the whole
                    // product null.
                    pair.count = e.getInt("id_attribute");
                    pair.amount = e.getDouble("attribute_price");
                    pair.label = "";
                    pair.currency = "";
                    obj.attributes.add(pair);
                }
            }

            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Non-object elements are logged and skipped, and products that fail to parse are left out.
     */
    public static ArrayList<Product> fromJsonArray(JSONArray jsonArray) {
        ArrayList<Product> list = new ArrayList<>();
        if (null != jsonArray && jsonArray.length() > 0) {
            for (int i=0; i<jsonArray.length(); i++) {
                try {
                    Product obj = Product.fromJson(jsonArray.getJSONObject(i));
                    if (null != obj)
                        list.add(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
}
