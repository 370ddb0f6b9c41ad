/*
 * Maps home-service request records from JSON to objects and builds lists of them. Every key read
 * is required, so any missing or mistyped key rejects the record.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeServiceRequest {

	public String serviceName;
	public int requestId;
	public String serviceDate;
	public String remark;
	public String comment;
	public String status;
	public boolean cancelable;
	
	public String unitId;
	
	
	/**
	 * Catches every Exception, not just JSONException, so a failure from any of these reads yields
	 * null with a printed trace.
	 */
	public static HomeServiceRequest fromJson(JSONObject obj) {
		try {
			HomeServiceRequest hsr = new HomeServiceRequest();
			// required, value not kept
			obj.getInt("id_home_service");
			hsr.serviceName = obj.getString("service_name");
			hsr.requestId = obj.getInt("id_home_service_request");
			hsr.serviceDate = obj.getString("service_date");
			hsr.remark = obj.getString("remark");
			hsr.comment = obj.getString("comment");
			hsr.status = obj.getString("status");
			// getBoolean also accepts the strings "true" and "false", but any other value throws
			// and rejects the record.
			hsr.cancelable = obj.getBoolean("is_cancelable");
			// required, value not kept
			obj.getInt("id_house");
			// "unitid" is kept as a string even though the neighbouring id keys are read as ints.
			hsr.unitId = obj.getString("unitid");
			return hsr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Always returns a list, possibly empty. Elements that are not objects or that fromJson
	 * rejects are omitted, so indices need not match the input array.
	 */
	public static ArrayList<HomeServiceRequest> listFromJson(JSONArray array) {
		ArrayList<HomeServiceRequest> list = new ArrayList<HomeServiceRequest>();
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject obj = array.getJSONObject(i);
					HomeServiceRequest hsr = HomeServiceRequest.fromJson(obj);
					if (hsr != null) list.add(hsr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
}
