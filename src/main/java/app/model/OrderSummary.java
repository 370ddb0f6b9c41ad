/*
 * Builds an order summary from a JSON object: totals, free-delivery state, an optional rebate and
 * the parsed order list. Several keys are read and their values dropped, so each must still be
 * present. Any missing required key makes fromJson print the stack trace and return null rather
 * than a partly filled object.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSummary {
    public ArrayList<DeliveryOrder> orders;
    public double totalPrice;
    public double totalOnlinePayment;
    public boolean freeDelivery;
    public double amountUntilFreeDelivery;
    /** -1 when the server gives no rebate. */
    public double rebate = -1;

    public static OrderSummary fromJson(JSONObject obj) {
        try {
            OrderSummary s = new OrderSummary();
            obj.getString("company_name");
            obj.getString("currency_name");
            obj.getString("currency_code");
            s.totalPrice            = obj.getDouble("total_price");
            obj.getDouble("total_delivery_weight");
            s.totalOnlinePayment    = obj.getDouble("total_online_payment");
            // optBoolean gives false when free_delivery is absent, so a missing key reads as no
            // free delivery.
            s.freeDelivery          = obj.optBoolean("free_delivery");
            s.rebate                = obj.optDouble("rebate", -1);
            s.amountUntilFreeDelivery = obj.getDouble("amount_until_free_delivery");
            s.orders                = DeliveryOrder.listFromJson(obj.getJSONArray("orders"));
            return s;
        } catch (JSONException e) { e.printStackTrace(); return null; }
    }

}
