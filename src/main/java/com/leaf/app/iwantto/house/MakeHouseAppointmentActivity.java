/*
 * Lets a resident pick a date for a house appointment and book one of that day's time slots. The
 * house JSON, type name, type id and allowed date range come from intent extras, and the screen
 * closes if any are missing. Changing the date in the picker calls loadSlots, which requests that
 * day's slots; SlotsLoadedCallback adds the slot rows. Tapping a slot goes through
 * SlotClickListener and ConfirmBookingListener into confirmBooking. A successful booking flags the
 * other appointment screens to reload and closes this one.
 */
package com.leaf.app.iwantto.house;

import android.os.Bundle;
import android.widget.LinearLayout;

import app.form.DateFormField;
import app.model.BaseActivity;
import app.model.HouseInfo;
import app.net.SyncApi;
import app.util.AppUtils;
import app.util.UiHelper;

import com.leaf.app.iwantto.MyBookingAndAppointmentActivity;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeHouseAppointmentActivity extends BaseActivity {
	public LinearLayout container;
	public DateFormField calendar;
	public HouseInfo house;
	public String typeName;
	public int typeId;
	/**
	 * Both bounds are inclusive: a chosen day equal to minDate or maxDate passes the check in
	 * loadSlots.
	 */
	public Date minDate, maxDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		{
			// A missing or unparseable house JSON leaves house null, and the guard below then
			// closes the screen.
			String houseJson = getIntent().getStringExtra("housejson");
			if (houseJson != null) {
				try {
					house = HouseInfo
							.fromJson(activity, new JSONObject(houseJson));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		typeName = getIntent().getStringExtra("typename");
		{
			// Both range extras use the yyyy-MM-dd pattern. If parseDate gives no date, the field
			// stays null.
			Date date = AppUtils.parseDate(
					getIntent().getStringExtra("mindate"), "yyyy-MM-dd");
			if (date != null) {
				minDate = date;
			}
		}
		{
			Date date = AppUtils.parseDate(
					getIntent().getStringExtra("maxdate"), "yyyy-MM-dd");
			if (date != null) {
				maxDate = date;
			}
		}
		// A type id of 0 stands for an absent extra and is rejected by the guard.
		typeId = getIntent().getIntExtra("typeid", 0);
		// Returns before any layout is set, so a house without vpAppointment never shows the
		// picker.
		if ((house == null) || (!house.vpAppointment) || (typeName == null)
				|| (typeId == 0) || (minDate == null) || (maxDate == null)) {
			finish();
			return;
		}

		setContentView(ViewResIds.activity_container);
		setSideMenuEnabled(false, true);

		setHeader(typeName, house.unitId + ", " + house.groupName);

		container = (LinearLayout) findViewById(ViewIds.container);
		scheduleReload();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		if (!handleBackPressed())
			return;
		super.onBackPressed();
	}

	@Override
	public void reloadData() {
		// The date field is built only once, so repeated reloads do not stack pickers. It stays
		// the container's first child, which loadSlots relies on when clearing rows.
		if (calendar == null) {
			calendar = new DateFormField(activity, container, null, null, null);
			calendar.hideIcon();
			calendar.setListener(new DateFormField.DateListener() {

				@Override
				public void onDateChanged(Date date) {
					// Posts loadSlots to the UI thread because it changes views.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							loadSlots();
						}
					});
				}

			});
			container.addView(calendar.createView());
		}
	}

	public final void loadSlots() {
		// Clears the time of day so the chosen date compares by day. For example, 15:30 on the
		// maxDate day becomes 00:00 and is not counted as after maxDate.
		Calendar cal = Calendar.getInstance();
		cal.setTime(calendar.getDate());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date date = cal.getTime();
		// The && groups bind first, so either bound alone can reject the date. A rejected date
		// keeps the previous day's slot rows on screen.
		if ((minDate != null) && (minDate.after(date))
				|| (maxDate != null && maxDate.before(date))) {
			UiHelper.showMessageBox(activity, getString(StringRes.message_title),
					getString(StringRes.date_out_of_range,
							AppUtils.dateFormat.format(minDate),
							AppUtils.dateFormat.format(maxDate)), null);
			return;
		}
		{
			// keep the date picker, drop the slot rows of the previous date
			int i = container.getChildCount();
			// When the picker is the only child, the count is 1 and zero views are removed.
			container.removeViews(1, i - 1);
		}
		__showLoadingIndicator(true);
		// The same ISO string goes to the server and into the callback, where it appears in the
		// confirmation message.
		String dateString = AppUtils.isoDate.format(date);
		SyncApi.requestAsync(activity, "resident/sys-appointment.php",
				"action=get_slot&id_house=" + house.houseId + "&date="
						+ AppUtils.urlEncode(dateString),
				new SlotsLoadedCallback(this, dateString));
	}

	public final void confirmBooking(final String bookKey) {
		__showLoadingIndicator(false);
		SyncApi.requestAsync(activity, "resident/sys-appointment.php",
				"action=book_slot&id_house=" + house.houseId + "&book_key="
						+ AppUtils.urlEncode(bookKey) + "&type_id=" + typeId,
				new SyncApi.ResponseListener() {

					@Override
					public void onResponse(SyncApi.ApiResponse response) {
						// Drops responses that arrive after the screen is gone or finished, so no
						// dialog or toast touches a dead activity.
						if (activity == null || finished)
							return;
						__hideLoadingIndicator();
						if (response.isSuccess()) {
							AppUtils.showToastFromResource(activity,
									StringRes.appointment_booked);
							// Static flags ask those screens to refresh the next time they are
							// shown.
							HouseAppointmentsActivity.reloadOnResume = true;
							MyBookingAndAppointmentActivity.pendingReload = true;
							finish();
						} else {
							// A server-supplied message is shown in preference to the generic
							// error dialog. optString gives an empty string when the key is
							// absent, which selects the fallback.
							if (response.json.optString("string").length() > 0) {
								String string = response.json
										.optString("string");
								UiHelper.showMessageBox(activity,
										getString(StringRes.message_title), string, null);
							} else {
								response.showErrorDialog(activity);
							}
						}
					}
				});
	}
}
