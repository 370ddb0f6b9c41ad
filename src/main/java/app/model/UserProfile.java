/*
 * Profile of a user, built either from a database row or from a JSON object. The cursor
 * constructor treats every column as optional and keeps field defaults for absent ones. fromJson
 * requires id, name and email and picks the photo hash from whichever of three keys is present.
 * Strings default to "" and the photo hash to "0", so unset fields are never null after
 * construction.
 */
package app.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
		
	
	public int userId;
	public String email = "";
	public String name = "";
	public String displayName = "";
	public String contactName = "";
	public String contactPhone = "";
	public String phoneNumber = "";
	/**
	 * "0" is the value kept when no photo hash is found in the row or the JSON.
	 */
	public String profilePhotoMd5 = "0";
	public String requestDate = "";
	public int hasTaman;
	
	
	public UserProfile() {
		
	}
	
	
	/**
	 * getColumnIndex returns -1 for a column the query did not select, so each field is read only
	 * when its column exists and otherwise keeps its default. Some columns are read and then
	 * discarded.
	 */
	public UserProfile(Cursor cursor) {
		int col = cursor.getColumnIndex("userid");
		if (col >= 0) userId = cursor.getInt(col);
		col = cursor.getColumnIndex("profile_photo_pending");
		if (col >= 0) cursor.getInt(col);
		col = cursor.getColumnIndex("face_photo_pending");
		if (col >= 0) cursor.getInt(col);
		col = cursor.getColumnIndex("has_taman");
		if (col >= 0) hasTaman = cursor.getInt(col);
		col = cursor.getColumnIndex("email");
		if (col >= 0) email = cursor.getString(col);
		col = cursor.getColumnIndex("name");
		// Sets both name and displayName from the same column. displayName keeps this value even
		// if a contact name later replaces name.
		if (col >= 0) name = displayName = cursor.getString(col);
		col = cursor.getColumnIndex("phonenumber");
		if (col >= 0) phoneNumber = cursor.getString(col);
		col = cursor.getColumnIndex("contact_name");
		if (col >= 0) {
			contactName = cursor.getString(col);
			// A non-empty contact name overrides name. For example, name "Ann" with contact_name
			// "Mum" gives name "Mum" and displayName "Ann", while a null or "" contact_name leaves
			// name as "Ann".
			if (contactName != null && contactName.length() > 0) name = contactName;
		}
		col = cursor.getColumnIndex("contact_phonenumber");
		if (col >= 0) contactPhone = cursor.getString(col);
		col = cursor.getColumnIndex("contact_email");
		if (col >= 0) cursor.getString(col);
		col = cursor.getColumnIndex("profile_photo_md5");
		if (col >= 0) profilePhotoMd5 = cursor.getString(col);
		col = cursor.getColumnIndex("face_photo_md5");
		if (col >= 0) cursor.getString(col);
		col = cursor.getColumnIndex("request_date");
		if (col >= 0) requestDate = cursor.getString(col);
	}
	
	
	/**
	 * Returns null for a null object or when "userid", "name" or "email" is missing. The photo
	 * hash comes from the first of "md5", "profile_photo_md5" or "profilephotomd5" that optString
	 * finds; if none is found it stays "0".
	 */
	public static UserProfile fromJson(JSONObject obj) {
		if (obj == null) return null;
		try {			
			UserProfile u = new UserProfile();
			u.userId = obj.getInt("userid");
			u.name = obj.getString("name");
			if (obj.optString("md5", null) != null)
				u.profilePhotoMd5 = obj.getString("md5");
			else if (obj.optString("profile_photo_md5", null) != null)
				u.profilePhotoMd5 = obj.getString("profile_photo_md5");
			else if (obj.optString("profilephotomd5", null) != null)
				u.profilePhotoMd5 = obj.getString("profilephotomd5");
			u.email = obj.getString("email");
			return u;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
	}
	

}
