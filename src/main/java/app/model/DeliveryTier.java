package app.model;

import org.json.JSONObject;

/**
 * One delivery cost range of a DeliveryZone: orders from threshold upwards cost cost to deliver.
 */
public class DeliveryTier {
    public double threshold;
    public double cost;

    public static DeliveryTier fromJson(JSONObject obj) {
        DeliveryTier t = new DeliveryTier();
        t.threshold = obj.optDouble("threshold", 0);
        t.cost = obj.optDouble("cost", 0);
        return t;
    }
}
