/*
 * Each flag is read as an int and is true only when it is exactly 1, so 0, 2 or a missing key all
 * give false. Text fields are copied as sent, and a missing key leaves an empty string.
 * fromJsonArray turns the house's member array into a list that keeps the server's order.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person registered under a house (HouseInfo "under"): owner, resident or tenant, or a pending
 * invitation (pending, with the code to join). The keys are the ones resident/save-resident-
 * settings.php takes when a member is saved.
 */
public class HouseMember {
    public int memberId;
    public int userId;
    public boolean owner;
    public boolean tenant;
    public boolean pending;
    public String pendingCode = "";
    public String name = "";
    public String email = "";
    public String phone = "";
    public String md5 = "";
    public String gender = "";
    public String dob = "";
    public String icNumber = "";
    public String icPhotoUrl = "";
    public String relationship = "";
    public String occupation = "";
    public String nationality = "";
    public double rental;
    public String rentStart = "";
    public String rentEnd = "";
    public String vehicleNumber = "";
    public String vehicleModel = "";
    public String vehicleColor = "";
    public String emergencyContactName = "";
    public String emergencyContactPhone = "";
    public String emergencyContactRelationship = "";

    /**
     * Every field is read with an opt call, so a missing key never throws. It leaves "" for text,
     * 0 for ids and false for the flags, and the member is still returned.
     */
    public static HouseMember fromJson(JSONObject obj) {
        HouseMember m = new HouseMember();
        m.memberId = obj.optInt("housememberid");
        m.userId = obj.optInt("userid");
        // For example, "isowner": 1 sets owner, while "isowner": 0 or no key at all leaves it
        // false. Owner, tenant and pending are read independently.
        m.owner = obj.optInt("isowner") == 1;
        m.tenant = obj.optInt("istenant") == 1;
        m.pending = obj.optInt("pending") == 1;
        m.pendingCode = obj.optString("pendingcode");
        m.name = obj.optString("name");
        m.email = obj.optString("email");
        m.phone = obj.optString("phone");
        m.md5 = obj.optString("md5");
        m.gender = obj.optString("gender");
        m.dob = obj.optString("dob");
        // The JSON keys differ from the field names in places: "ic" fills icNumber,
        // "rentstartdate" fills rentStart and "emergency_contact_phonenumber" fills
        // emergencyContactPhone.
        m.icNumber = obj.optString("ic");
        m.icPhotoUrl = obj.optString("ic_photo_url");
        m.relationship = obj.optString("relationship");
        m.occupation = obj.optString("occupation");
        m.nationality = obj.optString("nationality");
        // The explicit 0 default matters: without it, optDouble gives NaN for a missing or
        // non-numeric rental, and NaN would reach any sum or display.
        m.rental = obj.optDouble("rental", 0);
        m.rentStart = obj.optString("rentstartdate");
        m.rentEnd = obj.optString("rentenddate");
        m.vehicleNumber = obj.optString("vehicle_number");
        m.vehicleModel = obj.optString("vehicle_model");
        m.vehicleColor = obj.optString("vehicle_color");
        m.emergencyContactName = obj.optString("emergency_contact_name");
        m.emergencyContactPhone = obj.optString("emergency_contact_phonenumber");
        m.emergencyContactRelationship = obj.optString("emergency_contact_relationship");
        return m;
    }

    /** A null array gives an empty list; entries that are not objects are skipped. */
    public static ArrayList<HouseMember> fromJsonArray(JSONArray array) {
        ArrayList<HouseMember> list = new ArrayList<HouseMember>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            try {
                // getJSONObject throws for an entry that is not an object. It is logged and
                // skipped while the rest keep their order, so [{...}, 5, {...}] gives two members.
                list.add(fromJson(array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
