/*
 * Maps purchaser records from JSON into objects and lists. Each key is optional and falls back to
 * null, so a record is kept even when most details are missing. listFromJson skips array elements
 * that are not objects.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaserProfile {

	public String name;
	public String icNumber;
	public String homePhone;
	public String mobilePhone;
	public String address;
	public String email;

	
	public PurchaserProfile() {
		
	}
	
	
	/**
	 * All six keys use optString with a null fallback. A record with just a name yields a profile
	 * whose other fields are null.
	 */
	public static PurchaserProfile fromJson(JSONObject obj) {
		try {
			PurchaserProfile c = new PurchaserProfile();
			c.name = obj.optString("name", null);
			c.icNumber = obj.optString("ic_number", null);
			c.homePhone = obj.optString("home_phone_number", null);
			// The phone and email fields come from keys whose names differ from the field names
			// ("mobile_phone_number", "email_address").
			c.mobilePhone = obj.optString("mobile_phone_number", null);
			c.address = obj.optString("address", null);
			c.email = obj.optString("email_address", null);
			return c;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Returns an empty list, never null, for a null or empty array. Elements that are not objects
	 * are skipped with a printed trace.
	 */
	public static ArrayList<PurchaserProfile> listFromJson(JSONArray array) {
		ArrayList<PurchaserProfile> list = new ArrayList<PurchaserProfile>();
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject obj = array.getJSONObject(i);
					PurchaserProfile a = PurchaserProfile.fromJson(obj);
					if (a != null) list.add(a);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}	
	
}
