/*
 * Turns JSON contact records into plain mutable objects, one at a time or a whole array into a
 * list. fromJson reads every key with a null fallback, so a missing key leaves that field null
 * rather than failing the record. listFromJson skips entries that cannot be read as objects.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo {

	public String name;
	public String referenceNumber;
	public String contactNumber;
	public String homePhone;
	public String address;
	public String type;

	
	public ContactInfo() {
		
	}
	
	
	/**
	 * Each field is read independently. A record with only "name" and "type" still yields an
	 * object, with the other four fields null.
	 */
	public static ContactInfo fromJson(JSONObject obj) {
		try {
			ContactInfo c = new ContactInfo();
			c.name = obj.optString("name", null);
			c.contactNumber = obj.optString("contact_number", null);
			c.homePhone = obj.optString("home_phone_number", null);
			c.referenceNumber = obj.optString("reference_number", null);
			c.address = obj.optString("address", null);
			c.type = obj.optString("type", null);
			return c;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Returns an empty list, never null, for a null or empty array. An element that is not an
	 * object throws from getJSONObject and is skipped with a printed trace, so the list can be
	 * shorter than the array.
	 */
	public static ArrayList<ContactInfo> listFromJson(JSONArray array) {
		ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject obj = array.getJSONObject(i);
					ContactInfo a = ContactInfo.fromJson(obj);
					if (a != null) list.add(a);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}	
	
}
