/*
 * Represents an NFC tag record that is loaded from a database cursor or from JSON and written back
 * as an SQL insert string. The column names in fromCursor, the JSON keys in fromJson and the
 * columns in toInsertSql are the same ten names. A tag read from the server can therefore be
 * stored with toInsertSql and read back unchanged with fromCursor. Both readers return null when
 * any read fails.
 */
package app.model;

import android.database.Cursor;

import org.json.JSONObject;

import com.leaf.common.db.BaseDatabase;

public class NfcTag {

	public String tagId; 
	public int groupId;
	public String name;
	public String uid;
	/**
	 * The faulty flags are ints, not booleans, matching the integer columns read by fromCursor.
	 */
	public int isPossibleFaulty;
	public String possibleFaultyDate;
	public int isFaulty;
	public String faultyDate;
	/**
	 * Coordinates are kept as strings and written to SQL as strings, with no numeric parsing.
	 */
	public String lat;
	public String lng;
	
	/**
	 * Every column is expected. A read that throws, for example for a column the query did not
	 * select, is caught, and the method returns null.
	 */
	public static NfcTag fromCursor(Cursor cursor) {
		try {
			NfcTag t = new NfcTag();
			t.tagId = cursor.getString(cursor.getColumnIndex("id_tag"));
			t.groupId = cursor.getInt(cursor.getColumnIndex("id_group"));
			t.name = cursor.getString(cursor.getColumnIndex("name"));
			t.uid = cursor.getString(cursor.getColumnIndex("uid"));
			t.isPossibleFaulty = cursor.getInt(cursor.getColumnIndex("is_possible_faulty"));
			t.possibleFaultyDate = cursor.getString(cursor.getColumnIndex("possible_faulty_date"));
			t.isFaulty = cursor.getInt(cursor.getColumnIndex("is_faulty"));
			t.faultyDate = cursor.getString(cursor.getColumnIndex("faulty_date"));
			t.lat = cursor.getString(cursor.getColumnIndex("lat"));
			t.lng = cursor.getString(cursor.getColumnIndex("lng"));
			return t;			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
	}
	
	
	
	/**
	 * All ten keys are required, including both faulty dates. A record missing any of them, or
	 * with a non-integer id_group, yields null.
	 */
	public static NfcTag fromJson(JSONObject obj) {
		try {
			NfcTag t = new NfcTag();
			t.tagId = obj.getString("id_tag");
			t.groupId = obj.getInt("id_group");
			t.name = obj.getString("name");
			t.uid = obj.getString("uid");
			t.isPossibleFaulty = obj.getInt("is_possible_faulty");
			t.possibleFaultyDate = obj.getString("possible_faulty_date");
			t.isFaulty = obj.getInt("is_faulty");
			t.faultyDate = obj.getString("faulty_date");
			t.lat = obj.getString("lat");
			t.lng = obj.getString("lng");
			return t;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	

	/**
	 * "INSERT OR REPLACE" makes SQLite replace an existing row that clashes on a unique key.
	 * String values go through escapeQuotes, and even the int fields are quoted as text via
	 * intToString, so every value sits inside single quotes.
	 */
	public String toInsertSql() {
		String s = "INSERT OR REPLACE INTO nfc_tag" +
				" (id_tag, id_group, name, uid, is_possible_faulty," +
				" possible_faulty_date, is_faulty, faulty_date, lat, lng)" +
				" VALUES ('" +BaseDatabase.escapeQuotes(tagId) +"', '" +BaseDatabase.intToString(groupId)+"', '" +
				BaseDatabase.escapeQuotes(name) +"', '" +
				BaseDatabase.escapeQuotes(uid) +"', '" +
				BaseDatabase.intToString(isPossibleFaulty) +"', '" +
				BaseDatabase.escapeQuotes(possibleFaultyDate) +"', '" +
				BaseDatabase.intToString(isFaulty) +"', '" +
				BaseDatabase.escapeQuotes(faultyDate) +"', '" +
				BaseDatabase.escapeQuotes(lat) +"', '" +
				BaseDatabase.escapeQuotes(lng) +"')";
		return s;
	}
}
