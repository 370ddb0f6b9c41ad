package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The delivery address the customer gave for a store (the store's "customer_address"); the
 * checkout sends it back as "deliveryaddress".
 */
public class CustomerAddress {
    public String name = "";
    public String phone = "";
    public String street = "";
    public String area = "";
    public String city = "";
    public String state = "";
    public int cityId;
    public int stateId;

    /** A null object (no address stored yet) gives null. */
    public static CustomerAddress fromJson(JSONObject obj) {
        if (obj == null) return null;
        CustomerAddress a = new CustomerAddress();
        a.name = obj.optString("name");
        a.phone = obj.optString("phone");
        a.street = obj.optString("street");
        a.area = obj.optString("area");
        a.city = obj.optString("city");
        a.cityId = obj.optInt("id_city");
        a.state = obj.optString("state");
        a.stateId = obj.optInt("id_state");
        return a;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", name);
            obj.put("phone", phone);
            obj.put("street", street);
            obj.put("area", area);
            obj.put("city", city);
            obj.put("id_city", cityId);
            obj.put("state", state);
            obj.put("id_state", stateId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /** For display: name and phone, then street, area, city and state, one per line. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        if (phone.length() > 0) sb.append(" (").append(phone).append(")");
        for (String part : new String[]{street, area, city, state}) {
            if (part != null && part.length() > 0) sb.append("\n").append(part);
        }
        return sb.toString();
    }
}
