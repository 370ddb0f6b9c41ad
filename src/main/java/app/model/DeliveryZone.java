/*
 * Parses delivery zones from JSON: listFromJson passes each array element to fromJson and collects
 * the zones in array order.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An area a store delivers to (the store's "deliverylocations"): country, state and city (an
 * empty city covers the whole state), the delivery time in hours and the cost ranges.
 */
public class DeliveryZone {
    public String country = "";
    public String state = "";
    public String city = "";
    public int countryId;
    public int stateId;
    public int cityId;
    public int hours;
    public ArrayList<DeliveryTier> costRanges = new ArrayList<DeliveryTier>();

    /**
     * Missing keys fall back to optString's empty string and optInt's 0; the only JSONException
     * comes from a costranges entry that is not an object.
     */
    public static DeliveryZone fromJson(JSONObject obj) throws JSONException {
        DeliveryZone z = new DeliveryZone();
        z.country = obj.optString("country");
        z.countryId = obj.optInt("id_country");
        z.state = obj.optString("state");
        z.stateId = obj.optInt("id_state");
        z.city = obj.optString("city");
        z.cityId = obj.optInt("id_city");
        z.hours = obj.optInt("hours");
        // A missing or non-array "costranges" leaves costRanges empty; tiers keep the array's
        // order.
        JSONArray ranges = obj.optJSONArray("costranges");
        if (ranges != null) {
            for (int i = 0; i < ranges.length(); i++) {
                z.costRanges.add(DeliveryTier.fromJson(ranges.getJSONObject(i)));
            }
        }
        return z;
    }

    /**
     * A null array gives an empty list. An element that fails to parse is logged and skipped, so
     * the list can be shorter than the array.
     */
    public static ArrayList<DeliveryZone> listFromJson(JSONArray array) {
        ArrayList<DeliveryZone> list = new ArrayList<DeliveryZone>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(fromJson(array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
