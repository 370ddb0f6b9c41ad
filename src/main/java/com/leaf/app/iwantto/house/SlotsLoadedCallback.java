/*
 * Turns the server's slot list for one date into rows appended below the date picker. The date
 * string is kept so each slot's confirmation can name the day.
 */
package com.leaf.app.iwantto.house;

import android.graphics.Color;

import app.form.ResultViewHelper;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;

import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.StringRes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlotsLoadedCallback implements SyncApi.ResponseListener {

	public final MakeHouseAppointmentActivity activity;
	public final String dateString;

	public SlotsLoadedCallback(MakeHouseAppointmentActivity ma, String date) {
		activity = ma;
		dateString = date;
	}

	@Override
	public void onResponse(SyncApi.ApiResponse response) {
		// Skips responses for a screen that has since closed or finished.
		if (activity.activity == null || activity.finished)
			return;
		activity.__hideLoadingIndicator();
		if (response.isSuccess()) {
			try {
				JSONArray arr = response.json.getJSONArray("slot");
				// An empty array shows a centred "not available" note. A missing key or field
				// throws, which keeps any rows already added and stops adding more.
				if (arr.length() > 0) {
					activity.__addDarkGrayTitleTextView(activity.container,
							StringRes.available_slots);
					for (int i = 0; i < arr.length(); ++i) {
						JSONObject json = arr.getJSONObject(i);
						int free = json.getInt("free_slot");
						String startTime = json.getString("start_time");
						String endTime = json.getString("end_time");
						String bookKey = json.getString("book_key");
						ResultViewHelper holder = new ImageViewHolder(
								activity.activity, activity.container);
						holder.showErrorMessage(String.format(activity
								.getString(StringRes.time_range_format), startTime, endTime));
						// A free_slot of 0 marks a full slot, greyed out and not tappable. Any
						// other value is treated as available, and the row gets a listener
						// carrying its start time and book key.
						if (free == 0) {
							holder.setHeader(activity.getString(StringRes.not_available));
							holder.views.header.setTextColor(Color.LTGRAY);
							holder.views.subtitle.setTextColor(Color.LTGRAY);
							holder.setRowClickable(false);
						} else {
							holder.setHeader(activity.getString(StringRes.available));
							holder.views.header.setTextColor(activity
									.getResources().getColor(
											AppColors.accent));
							holder.setRowClickListener(new SlotClickListener(
									this, startTime, bookKey));
						}
						// Rows are appended in server order after the "available slots" title.
						activity.container.addView(holder.getRootView());
					}
				} else {
					activity.__addCenterTextView(activity.container,
							StringRes.not_available, "", false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			response.showErrorDialog(activity.activity);
		}

	}

}
