/*
 * Lets the user request an appointment with another user at one of that user's houses. onCreate
 * reads an optional user id from the intent, and reloadData sets the date, time and their minimums
 * from the clock and calls refreshView. refreshView either shows a friend list read from the local
 * users table or calls loadHouses, which asks the server for the chosen user's houses. The form
 * then opens in stages: the date first, then the time, then the contact fields and the submit
 * button. The date and time listeners check each pick against the stored minimum plus a tolerance,
 * and submitListener posts the form and opens the created appointment.
 */
package com.leaf.app.iwantto.appointment;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.net.AppSettings;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.AppUtils;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyScrollView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class MakeAppointmentActivity extends BaseActivity {
	/**
	 * A userId of zero or less means no one is chosen yet, and refreshView uses this to pick
	 * between the friend list and the form. thumbnailSize is 50dp converted to pixels in
	 * reloadData.
	 */
	public int userId, thumbnailSize;
	public String userName;
	/**
	 * The chosen date and time. month is zero-based as in Calendar, so the submit step adds 1 to
	 * it.
	 */
	public int year, month, dayOfMonth, hourOfDay, minuteOfHour;
	/**
	 * The earliest allowed moment, taken from the clock in reloadData. The reset button copies
	 * these values back into the chosen fields.
	 */
	public int minYear, minMonth, minDayOfMonth, minHourOfDay, minMinuteOfHour;
	/**
	 * Set to false when the intent carries no user id. Back from the form then returns to the
	 * friend list instead of closing the screen.
	 */
	public boolean hasPreselectedUser = true;
	/**
	 * houseNames and houseIds are parallel arrays. The spinner position picked on submit is used
	 * as an index into houseIds.
	 */
	public String houseNames[];
	public int houseIds[];
	
	/**
	 * Hides the friend list, shows the chosen user's header and keeps the form hidden until the
	 * server answers the "check" request for userId.
	 */
	public final void loadHouses() {
		findViewById(ViewIds.user_list_layout).setVisibility(View.GONE);
		RelativeLayout selectedUserLayout = (RelativeLayout) findViewById(ViewIds.selected_user_layout);
		
		findViewById(ViewIds.appointment_form_layout).setVisibility(View.GONE);
		MyImageView userThumbView = (MyImageView) selectedUserLayout.findViewById(ViewIds.user_thumb);
		userThumbView.setBackgroundColor(Color.parseColor("#f1f1f1"));
		userThumbView.loading = false;
		userThumbView.setProfilePhoto(userId, thumbnailSize);
		((TextView)selectedUserLayout.findViewById(ViewIds.user_name)).setText(userName);
		selectedUserLayout.setVisibility(View.VISIBLE);

		__showLoadingIndicator(true);
		String params = "check="+userId;
		SyncApi.requestAsync(activity, "iwantto/make-appointment.php", params, new SyncApi.ResponseListener() {
			@Override
			public void onResponse(final SyncApi.ApiResponse response) {
				// Drops replies that arrive after the activity is gone or finished.
				if (activity != null && !finished) {
					__hideLoadingIndicator();
					boolean unableToMakeApp = false;
					if (response.isSuccess()) {
						try {
							JSONObject body = response.json;
							// A missing "houses" key throws here. The catch block then shows an
							// error toast and goes back to the friend list.
							final JSONArray houses = body.getJSONArray("houses");
							// An empty house list is handled like status -2: a notice says this
							// user can't be booked.
							if(houses.length() > 0)
							{
								// Only the date label and its hint are shown here.
								// refreshDateLabelView later reveals the time section, and
								// refreshTimeLabelView reveals the inputs and the submit button.
								findViewById(ViewIds.appointment_form_layout).setVisibility(View.VISIBLE);
								((TextView)findViewById(ViewIds.date_label)).setText(StringRes.select_date);
								((TextView)findViewById(ViewIds.time_label)).setText(StringRes.select_time);
								findViewById(ViewIds.time_label).setVisibility(View.GONE);
								findViewById(ViewIds.time_section_title).setVisibility(View.GONE);
								findViewById(ViewIds.date_time_hint).setVisibility(View.VISIBLE);
								findViewById(ViewIds.submit_button).setVisibility(View.GONE);
								findViewById(ViewIds.submit_note).setVisibility(View.GONE);
								findViewById(ViewIds.message_input).setVisibility(View.GONE);
								findViewById(ViewIds.name_input).setVisibility(View.GONE);
								findViewById(ViewIds.phone_number_input).setVisibility(View.GONE);
								findViewById(ViewIds.email_input).setVisibility(View.GONE);
								findViewById(ViewIds.car_plate_input).setVisibility(View.GONE);
								findViewById(ViewIds.form_footer).setVisibility(View.GONE);
	
								// The arrays are rebuilt on each load so that they match the user
								// now chosen.
								houseNames = new String[houses.length()];
								houseIds = new int[houses.length()];
								for (int i = 0; i < houses.length(); ++i) {
									JSONObject obj = houses.getJSONObject(i);
									houseNames[i] = obj.getString("housename");
									houseIds[i] = obj.getInt("houseid");
								} // for i
								((Spinner)findViewById(ViewIds.house_spinner)).setAdapter(new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, houseNames));
								((EditText)findViewById(ViewIds.name_input)).setText(body.optString("prefill_name", AppSettings.legalName));
								((EditText)findViewById(ViewIds.phone_number_input)).setText(body.optString("prefill_phonenumber", AppSettings.phoneNumber));
								((EditText)findViewById(ViewIds.email_input)).setText(body.optString("prefill_email", AppSettings.email));
								((EditText)findViewById(ViewIds.car_plate_input)).setText(body.optString("prefill_carplate"));
								// The submit listener is attached only after houseIds has been
								// filled.
								findViewById(ViewIds.submit_button).setOnClickListener(submitListener);
							} // if
							else {
								unableToMakeApp = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
							AppUtils.showToastFromResource(activity, StringRes.error_loading_data);
							showUserPicker();
						}
					} else if (response.hasStatus(-2)) {
						unableToMakeApp = true;
					} else {
						response.showToastError(activity);
						__showCenterButton(new Runnable() {
							@Override
							public void run() {
								loadHouses();
							}
						});
					}
					
					// Closing the notice returns to the friend list so another user can be picked.
					if(unableToMakeApp)
					{
						UiHelper.showMessageBoxCancelable(activity, getString(StringRes.notice_title),
							String.format(getString(StringRes.unable_to_make_appointment_format), userName),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								showUserPicker();
							}
						}, false);
					}
				} // if activity
			}
		});
	}
	
	/**
	 * Hides the header and the form and shows the friend list, building it on the first call.
	 */
	public final void showUserPicker() {
		findViewById(ViewIds.selected_user_layout).setVisibility(View.GONE);
		findViewById(ViewIds.appointment_form_layout).setVisibility(View.GONE);
		
		LinearLayout scrollMainLayout = (LinearLayout) findViewById(ViewIds.user_list_layout);
		scrollMainLayout.setVisibility(View.VISIBLE);

		View v = null;
		// The list is built only once. Later calls, such as one from back navigation, only show it
		// again, so rows are never added twice.
		if (scrollMainLayout.getChildCount() > 0)
			return;
		
		// view for 'please_select_someone'
		v = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.list_header, scrollMainLayout, false);
		((TextView) v.findViewById(ViewIds.header_text)).setText(StringRes.please_select_someone);
		scrollMainLayout.addView(v);

		// view for each friend
		if(AppSettings.friendIds.length() > 0) {
			BaseDatabase db = AppDatabase.getInstance(activity);
			try {
				db.beginTransaction(false);
				// Rows are sorted case-insensitively by contact_name when it is set, and by name
				// otherwise. This matches the name shown on each row.
				Cursor c = db.rawQuery("SELECT * FROM users WHERE userid IN ("
						+AppSettings.friendIds
						+") ORDER BY case when contact_name <> '' THEN LOWER(contact_name)"
						+" ELSE LOWER(name) END ASC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					while(!c.isAfterLast()) {
						final int friendId = c.getInt(c.getColumnIndex("userid"));
						String name = c.getString(c.getColumnIndex("name"));
						String contactName = c.getString(c.getColumnIndex("contact_name"));
						if (contactName.length() > 0) {
							name = contactName;
						}
						// A final copy is made so the row's click listener can capture the chosen
						// display name.
						final String clickName = name;
						ImageViewHolder vh = new ImageViewHolder(activity, scrollMainLayout);
						vh.getThumbView().setupProfilePhoto(friendId);
						vh.getThumbView().attachToScroll((MyScrollView) findViewById(ViewIds.scroll_view));
						vh.setClickable(true);
						// Tapping a row makes that friend the chosen user and loads their houses.
						vh.setRowClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								userId = friendId;
								userName = clickName;
								loadHouses();
							}
						});
						vh.setTitle(name);
						scrollMainLayout.addView(vh.getRootView());
						c.moveToNext();
					} // while
				} // if
				else {
					__addNoneAtTheMomentTextView(scrollMainLayout);
				}
				// The cursor is closed before the transaction is marked successful. endTransaction
				// runs in finally even if the query throws.
				c.close();
				db.markTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}
	}
	
	@Override
	public void reloadData() {
		thumbnailSize = UiHelper.dpToPx(activity, 50);
		((MyScrollView)findViewById(ViewIds.scroll_view)).setHideNonVisibleImages(true);

		// This runs before the date fields below are set. showUserPicker does not read them, and
		// loadHouses only changes views.
		refreshView();
		
		findViewById(ViewIds.date_label).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				UiHelper.showDatePicker(activity, year, month, dayOfMonth, dateSetListener);
			}
		});
		findViewById(ViewIds.time_label).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiHelper.showTimePicker(activity, hourOfDay, minuteOfHour, timeSetListener);
			}
		});
		findViewById(ViewIds.reset_date_time_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The date is restored before the time, so refreshDateLabelView shows the time
				// section before refreshTimeLabelView shows the inputs. A reset therefore opens
				// the whole form.
				year = minYear; month = minMonth; dayOfMonth = minDayOfMonth;
				refreshDateLabelView();
				hourOfDay = minHourOfDay; minuteOfHour = minMinuteOfHour;
				refreshTimeLabelView();
			}
		});
		
		// The chosen and minimum values come from one Calendar reading, so they start out equal,
		// for example both today at 14:05.
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

		minYear = cal.get(Calendar.YEAR);
		minMonth = cal.get(Calendar.MONTH);
		minDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

		hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		minuteOfHour = cal.get(Calendar.MINUTE);
		
		minHourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		minMinuteOfHour = cal.get(Calendar.MINUTE);
		
		setTextButton(1, getString(StringRes.help).toUpperCase(), new View.OnClickListener() {
			public void onClick(View v) {
				UiHelper.showMessageBoxRes(activity, StringRes.help_title, StringRes.help_message, null);
			}
		});
	}
	
	public final void refreshView() {
		if (userId <= 0) {
			showUserPicker();
		}
		else {
			loadHouses();
		}
	}
	
	/**
	 * isShown skips callbacks from a picker that is no longer on screen.
	 */
	public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int pickedYear, int pickedMonth, int pickedDayOfMonth) {
			if (view.isShown()) {
				
				Calendar cal = Calendar.getInstance();
				// set(y, m, d) keeps the calendar's current time of day, so the two instants
				// compared here differ only by date and the tolerance. With a tolerance of 0,
				// yesterday is rejected and today is accepted.
				cal.set(pickedYear, pickedMonth, pickedDayOfMonth);
				long pickedDateTime = cal.getTimeInMillis()+(AppSettings.appointmentToleranceDefault * 60000);

				cal.set(minYear, minMonth, minDayOfMonth);
				long minTime = cal.getTimeInMillis();
				
				if(pickedDateTime < minTime) {
					UiHelper.showMessageBoxRes(activity, StringRes.notice_title, StringRes.invalid_date_time, null);
				}
				else {
					year = pickedYear; month = pickedMonth; dayOfMonth = pickedDayOfMonth;
					refreshDateLabelView();
					// Checks whether the chosen time on the new date is still at or after the full
					// minimum, allowing appointmentToleranceMin minutes. Both set calls keep the
					// same seconds and milliseconds, so those cancel out. Example: minimum today
					// 14:05, chosen 09:00, tolerance 10 gives 09:10, which is before 14:05, so the
					// time is raised to 14:05.
					cal.set(year, month, dayOfMonth, hourOfDay, minuteOfHour);
					long pickedTime = cal.getTimeInMillis()+(AppSettings.appointmentToleranceMin * 60000);
					cal.set(minYear, minMonth, minDayOfMonth, minHourOfDay, minMinuteOfHour);
					if (pickedTime < cal.getTimeInMillis()) {
						hourOfDay = minHourOfDay; minuteOfHour = minMinuteOfHour;
						// The time label is refreshed only if a time was already picked (submit
						// visible). This way clamping does not skip the time step.
						if (findViewById(ViewIds.submit_button).getVisibility() == View.VISIBLE)
							refreshTimeLabelView();
					}
				}
			}
		}
	};

	public final void refreshDateLabelView() {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, dayOfMonth);
		((TextView)findViewById(ViewIds.date_label)).setText(AppUtils.dayDate.format(cal.getTime()));

		// A valid date makes the time picker available.
		findViewById(ViewIds.time_label).setVisibility(View.VISIBLE);
		findViewById(ViewIds.time_section_title).setVisibility(View.VISIBLE);
	}
	
	public final void refreshTimeLabelView() {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, dayOfMonth, hourOfDay, minuteOfHour);

		((TextView)findViewById(ViewIds.time_label)).setText(AppUtils.timeFormat.format(cal.getTime()));

		// A chosen time completes the form, so the contact inputs and the submit button appear and
		// the hint is hidden.
		findViewById(ViewIds.submit_button).setVisibility(View.VISIBLE);
		findViewById(ViewIds.message_input).setVisibility(View.VISIBLE);
		findViewById(ViewIds.name_input).setVisibility(View.VISIBLE);
		findViewById(ViewIds.phone_number_input).setVisibility(View.VISIBLE);
		findViewById(ViewIds.email_input).setVisibility(View.VISIBLE);
		findViewById(ViewIds.car_plate_input).setVisibility(View.VISIBLE);
		findViewById(ViewIds.date_time_hint).setVisibility(View.GONE);
	}
	
	/**
	 * The picked time on the chosen date, plus appointmentToleranceMin minutes (60000 ms each),
	 * must not be before the minimum. Example: minimum 14:05 and tolerance 10 accept 13:58, since
	 * 13:58 plus 10 minutes is 14:08. A rejected pick leaves the stored time unchanged.
	 */
	public TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int pickedHourOfDay, int pickedMinuteOfHour) {
			if (view.isShown()) {
				
				Calendar cal = Calendar.getInstance();
				cal.set(year, month, dayOfMonth, pickedHourOfDay, pickedMinuteOfHour);
				
				long pickedDateTime = cal.getTimeInMillis()+(AppSettings.appointmentToleranceMin * 60000);
				
				cal.set(minYear, minMonth, minDayOfMonth, minHourOfDay, minMinuteOfHour);
				long minTime = cal.getTimeInMillis();
				
				if(pickedDateTime < minTime) {
					UiHelper.showMessageBoxRes(activity, StringRes.notice_title, StringRes.invalid_date_time, null);
				}
				else {
					hourOfDay = pickedHourOfDay; minuteOfHour = pickedMinuteOfHour; //change values here
					refreshTimeLabelView();
				}
			}
		}
	};
	
	public View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			__showLoadingIndicator(false);
			int houseIndex = ((Spinner)findViewById(ViewIds.house_spinner)).getSelectedItemPosition();
			int houseId = houseIds[houseIndex];
			// The month is shifted back to one-based, with no zero padding, and the time uses a
			// hyphen. The 7th of March at 09:05 is sent as year-3-7 and "9-5".
			String dateStr = year+"-"+(month+1)+"-"+dayOfMonth;
			String timeStr = hourOfDay+"-"+minuteOfHour;
			
			String message = ((EditText)findViewById(ViewIds.message_input)).getText().toString();
			String name = ((EditText)findViewById(ViewIds.name_input)).getText().toString();
			String gsmNum = ((EditText)findViewById(ViewIds.phone_number_input)).getText().toString();
			String plateNum = ((EditText)findViewById(ViewIds.car_plate_input)).getText().toString();
			String email = ((EditText)findViewById(ViewIds.email_input)).getText().toString();
			
			// The numeric fields are sent as they are, while each free-text field is URL-encoded.
			String params = "appoint="+userId+"&houseid="+houseId+"&date="+dateStr+
					"&time="+timeStr+"&msg="+AppUtils.urlEncode(message);
			params += "&name="+AppUtils.urlEncode(name);
			params += "&phonenumber="+AppUtils.urlEncode(gsmNum);
			params += "&email="+AppUtils.urlEncode(email);
			params += "&carplate="+AppUtils.urlEncode(plateNum);
			
			SyncApi.requestAsync(activity, "iwantto/make-appointment.php",
					params, new SyncApi.ResponseListener() {
				@Override
				public void onResponse(final SyncApi.ApiResponse response) {
					if (activity == null)
						return;
					__hideLoadingIndicator();
					if (response.isSuccess()) {
						// Tells the appointment list screen to reload when it is shown again.
						PreAppointmentActionActivity.needToRefreshList = true;
						UiHelper.showMessageBox(activity, getString(StringRes.success_title), 
								String.format(getString(StringRes.appointment_sent_format), getString(StringRes.appointment_sent_detail)),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Opens the new request using the id from the reply (0 if it is
								// absent) and closes this screen, so back does not return to the
								// submitted form.
								Intent intent = new Intent(activity, AppointmentRequestActivity.class);
								intent.putExtra("appointmentid", response.json.optInt("appointmentid"));
								activity.startActivity(intent);
								finish();
							}
						});
					}
					else {
						response.showErrorDialog(activity);
					}
				} // onResponse
			});
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewResIds.activity_make_appointment);
		
		// An id of 0 means no user was passed in, and the friend list is shown first.
		int userId = getIntent().getIntExtra("userid", 0);
		this.userId = userId;
		if (userId == 0) {
			hasPreselectedUser = false;
		}
		else {
			userName = AppDatabase.getUserDisplayName(activity, userId);
		}
		setSideMenuEnabled(false, true);
		setTitleResource(StringRes.make_appointment);
		// The header stays hidden until loadHouses fills it in for a chosen user.
		findViewById(ViewIds.selected_user_layout).setVisibility(View.GONE);
		scheduleReload();
	}

	@Override
	public void onBackPressed() {
		// Returns early when handleBackPressed reports that the press was already handled.
		if (!handleBackPressed())
			return;
		
		// When the user was picked from the list on this screen, back clears the choice and shows
		// the list again, which was kept from before. Otherwise the activity closes.
		if (!hasPreselectedUser && findViewById(ViewIds.selected_user_layout).getVisibility() == View.VISIBLE) {
			userId = 0;
			refreshView();
		}
		else
			super.onBackPressed();
	}

	@Override
	public void onDestroy() { super.onDestroy(); }
}
