/*
 * Handles a tap on an available slot row by showing a confirmation dialog. The dialog names the
 * appointment type plus the slot's date and start time. Its confirm button is a
 * ConfirmBookingListener wrapping this listener, which reaches back through the callback to book
 * with bookKey.
 */
package com.leaf.app.iwantto.house;

import android.view.View;

import app.util.UiHelper;

import com.leaf.appsdk.StringRes;

public class SlotClickListener implements View.OnClickListener {

	public final String bookKey, startTime;
	public final SlotsLoadedCallback callback;

	public SlotClickListener(SlotsLoadedCallback callback, String startTime,
			String bookKey) {
		this.callback = callback;
		this.startTime = startTime;
		this.bookKey = bookKey;
	}

	@Override
	public void onClick(View paramView) {
		// The message template takes the type name first, then the date string and the start time
		// joined by a space.
		String s = String.format(callback.activity
				.getString(StringRes.confirm_appointment_message),
				callback.activity.typeName, callback.dateString + " "
						+ startTime);
		UiHelper.showConfirmDialog(callback.activity.activity,
				callback.activity.getString(StringRes.confirm_appointment_title), s,
				callback.activity
						.getString(StringRes.confirm),
				callback.activity.getString(StringRes.cancel),
				new ConfirmBookingListener(this), null);
	}

}
