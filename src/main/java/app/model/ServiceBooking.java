/*
 * Parses one service booking from JSON and adds two display strings: a formatted start time and a
 * localized status label. Both fall back quietly: the raw time if parsing fails, and "" for
 * unknown statuses. Any missing required key makes fromJson return null.
 */
package app.model;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

import com.leaf.appsdk.StringRes;

public class ServiceBooking {

	public int houseId;
	public int groupId;
	public String startTime;
	public String formattedStartTime;
	public String typeKey;
	public String typeName;
	public String status;
	public String statusLabel;
	public String bookKey;
	public boolean cancelable;
	
	
	public static ServiceBooking fromJson(Context context, JSONObject obj) {
		try {
			ServiceBooking b = new ServiceBooking(); 
			b.houseId = obj.getInt("id_house");
			b.groupId = obj.getInt("id_group");
			b.startTime = obj.getString("start_time");
			// Keeps the raw string as the display value, so a start time that does not match the
			// expected pattern is still shown as sent.
			b.formattedStartTime = b.startTime;
			Date d = AppUtils.parseDate(b.startTime, "yyyy-MM-dd'T'HH:mm:ss");
			if (d != null) {
				// Replaces the raw time with AppUtils' dayDateTime format only when parseDate
				// succeeds.
				b.formattedStartTime = AppUtils.dayDateTime.format(d);
			}
			
			b.typeKey = obj.getString("type_key");
			b.typeName = obj.getString("type_name");
			b.status = obj.getString("status");
			b.bookKey = obj.getString("book_key");
			b.cancelable = obj.getBoolean("is_cancelable");
			
			// Only "completed", "pending" and "confirmed" get a label. Any other status, compared
			// case-sensitively, leaves id at 0 and the label empty.
			b.statusLabel = "";
			int id = 0;
			if (b.status.equals("completed")) id = StringRes.completed;
			else if (b.status.equals("pending")) id = StringRes.pending;
			else if (b.status.equals("confirmed")) id = StringRes.confirmed;
			if (id != 0) b.statusLabel = context.getString(id);
			return b;
		} catch (JSONException e) {
			
		}
		// Reached only after a JSONException. Unlike the other parsers, nothing is printed, so a
		// rejected booking leaves no trace.
		return null;
	}
	
}
