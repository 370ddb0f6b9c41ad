/*
 * Parses weight-cost entries from JSON, checking that the id, cost and weight keys exist but
 * keeping none of their values. An entry missing any of them makes fromJson return null, and
 * listFromJson drops it.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeightCost {
	
	
	/**
	 * Returns an empty WeightCost when all three keys read successfully, or null on the first
	 * missing or mistyped one.
	 */
	public static WeightCost fromJson(JSONObject obj) {
		try {
			WeightCost w = new WeightCost();
			// read for validation only, values not kept
			obj.getInt("weightcostid");
			obj.getDouble("cost");
			obj.getDouble("weight");
			return w;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Always returns a list. Its size counts only the valid entries, since non-objects and
	 * rejected entries are skipped.
	 */
	public static ArrayList<WeightCost> listFromJson(JSONArray array) {
		ArrayList<WeightCost> list = new ArrayList<WeightCost>();
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject obj = array.getJSONObject(i);
					WeightCost w = WeightCost.fromJson(obj);
					if (w != null) list.add(w);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
}
