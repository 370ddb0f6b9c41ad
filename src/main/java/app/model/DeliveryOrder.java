/*
 * Parses delivery orders from JSON, keeping the method, the two cost parts, the total price and
 * the item list. Several keys are only checked for presence and type. A missing or wrong-typed
 * required key makes fromJson return null, and listFromJson then drops that order.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryOrder {
	
	
	public String deliveryMethod;
	public double deliveryWeightCost;	
	public double deliveryLocationCost;
	public double totalPrice;
	
	public ArrayList<Product> items;
	
	
	
	/**
	 * The get* reads throw JSONException when a key is missing or cannot be converted, and the
	 * catch turns that into null. One bad required key therefore discards the whole order, not
	 * just one field.
	 */
	public static DeliveryOrder fromJson(JSONObject obj) {
		try {
			DeliveryOrder d = new DeliveryOrder();
			d.deliveryMethod = obj.getString("delivery_method");
			// read for validation only, values not kept
			obj.getInt("document_status");
			
			
			obj.getInt("leaf_points_used");
			// The optBoolean reads never throw, so unlike the get* reads around them they impose
			// no requirement on the input.
			obj.optBoolean("delivery_cost_by_location");
			obj.optBoolean("delivery_cost_by_weight");
			
			obj.getDouble("delivery_weight");
			d.deliveryWeightCost = obj.getDouble("delivery_weight_cost");
			d.deliveryLocationCost = obj.getDouble("delivery_location_cost");
			d.totalPrice = obj.getDouble("total_price");
			// "items" must be present and be an array, or the order is rejected. Parsing its
			// elements is left to Product.fromJsonArray.
			d.items = Product.fromJsonArray(obj.getJSONArray("items"));
			return d;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Returns an empty list for null or empty input. Non-object elements and orders for which
	 * fromJson returned null are left out.
	 */
	public static ArrayList<DeliveryOrder> listFromJson(JSONArray array) {
		ArrayList<DeliveryOrder> list = new ArrayList<DeliveryOrder>();
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject obj = array.getJSONObject(i);
					DeliveryOrder d = DeliveryOrder.fromJson(obj);
					if (d != null) list.add(d);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
}
