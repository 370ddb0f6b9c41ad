/*
 * Shows the user's bookings, appointments and guest lists in three tabs (today, future, past), all
 * filled from one server request. reloadData wires the tab clicks, the drawer menu and the
 * starting tab, then loadBookings sends the device's current date and time. On success,
 * populateSections sends each returned entry to a row builder chosen by its "type", updates the
 * tab counts and clicks the current tab again. onResume reads static flags, this class's
 * pendingReload and two ids on ViewFacilityBookingActivity, to drop one row by its tag or to clear
 * and refetch all lists.
 */
package com.leaf.app.iwantto;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.net.NotificationHelper;
import app.model.Booking;
import app.model.MenuRow;
import app.model.ServiceBooking;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.DrawerPanel;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.leaf.app.iwantto.appointment.AppointmentRequestActivity;
import com.leaf.app.iwantto.appointment.GuestListInvitedActivity;
import com.leaf.app.iwantto.appointment.PreAppointmentActionActivity;
import com.leaf.app.iwantto.facility.BookFacilityActivity;
import com.leaf.app.iwantto.facility.ViewFacilityBookingActivity;
import com.leaf.app.iwantto.house.HouseAppointmentsActivity;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBookingAndAppointmentActivity extends BaseActivity {
	/**
	 * Static, so other screens can set it. When it is set on any resume after the first, the lists
	 * are cleared and fetched again; appointment row clicks clear it before leaving.
	 */
	public static boolean pendingReload;

	public enum Tab {
		Today, Future, Past;
	}

	/**
	 * Starts null. Each tab handler ignores a click on the tab already stored here, and
	 * populateSections uses it to pick which tab to click again; null means no tab is clicked.
	 */
	public Tab tabState;
	public ViewFlipper tabFlipper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewResIds.activity_my_booking_and_appointment);
		setSideMenuEnabled(false, true);
		setTitleResource(StringRes.my_booking_and_appointment);

		scheduleReload();
	}

	@Override
	public void reloadData() {
		// The flipper's children 0, 1 and 2 hold the today, future and past lists, matching the
		// indexes passed by the tab handlers below.
		tabFlipper = (ViewFlipper)findViewById(ViewIds.view_flipper);
		
		findViewById(ViewIds.today_tab).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A click on the tab that is already current returns here, so the flipper,
				// highlights and scroll position stay as they are.
				boolean isRegToday = (tabState == Tab.Today) ? true : false;
				
				if(isRegToday) return;
				
				tabState = Tab.Today;
				tabFlipper.setDisplayedChild(0);
				ContactDialogs.setTabHighlight(activity, ViewIds.today_tab, true);
				ContactDialogs.setTabHighlight(activity, ViewIds.future_tab, false);
				ContactDialogs.setTabHighlight(activity, ViewIds.past_tab, false);

				scrollToTop();
			}
		});
		
		findViewById(ViewIds.future_tab).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				boolean isRegFuture = (tabState == Tab.Future) ? true : false;
				
				if(isRegFuture) return;
				
				tabState = Tab.Future;
				tabFlipper.setDisplayedChild(1);
				ContactDialogs.setTabHighlight(activity, ViewIds.today_tab, false);
				ContactDialogs.setTabHighlight(activity, ViewIds.future_tab, true);
				ContactDialogs.setTabHighlight(activity, ViewIds.past_tab, false);

				scrollToTop();
			}
		});
		findViewById(ViewIds.past_tab).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				boolean isRegHistory = (tabState == Tab.Past) ? true : false;
				
				if(isRegHistory) return;
				
				tabState = Tab.Past;
				tabFlipper.setDisplayedChild(2);
				ContactDialogs.setTabHighlight(activity, ViewIds.today_tab, false);
				ContactDialogs.setTabHighlight(activity, ViewIds.future_tab, false);
				ContactDialogs.setTabHighlight(activity, ViewIds.past_tab, true);

				scrollToTop();
			}
		});

		// The listener reads pageHelper when it is clicked, so it uses the drawer built further
		// down, not whatever the field held before.
		showIconButton(1, DrawableResIds.ic_menu, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageHelper.toggle();
			}
		});

		// The "history" extra opens on the past tab through a simulated click, which also sets
		// tabState. Otherwise only the today highlight is set, and tabState stays null until a tab
		// is clicked.
		String initialTab = getIntent().getStringExtra("initialtab");
		if(initialTab != null && initialTab.equals("history")){
			findViewById(ViewIds.past_tab).performClick();
		}
		else {
			ContactDialogs.setTabHighlight(activity, ViewIds.today_tab, true);
		}
    	
		// Each drawer item opens its screen first and then hides the drawer.
		pageHelper = new DrawerPanel(1, activity);
		pageHelper.addItem(new MenuRow(getString(StringRes.book_facility), DrawableResIds.ic_book_facility, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.openActivity(activity, BookFacilityActivity.class);
				pageHelper.hideAnimated(false);
			}
		}));
		pageHelper.addItem(new MenuRow(getString(StringRes.make_appointment), DrawableResIds.ic_appointment, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.openActivity(activity, PreAppointmentActionActivity.class );
				pageHelper.hideAnimated(false);
			}
		}));
		pageHelper.refresh();

		loadBookings();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Needs resumeCount above 1, so the first resume never triggers this reload; the flag is
		// cleared first so it is handled once.
		if(resumeCount > 1 && pendingReload) {
			pendingReload = false;
			resetLists();
		}

		// Removes the facility row tagged "booking" plus the deleted id, the same tag
		// addFacilityRow sets, from any list in the flipper. Errors are only printed, and the id
		// is then reset to 0 so a later resume does not repeat it.
		if(ViewFacilityBookingActivity.deletedBookingId != 0) {
			try {
				UiHelper.removeViewsByTag(tabFlipper, "booking" + ViewFacilityBookingActivity.deletedBookingId);
			}
			catch (Exception e) { e.printStackTrace(); }

			ViewFacilityBookingActivity.deletedBookingId = 0;
		}

		// A pending booking id causes a full clear and refetch, not a single-row change, and is
		// then reset to 0.
		if(ViewFacilityBookingActivity.pendingBookingId != 0) {
			resetLists();
			ViewFacilityBookingActivity.pendingBookingId = 0;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Leaves the screen only when handleBackPressed returns true; otherwise the press ends
		// here.
		if(!handleBackPressed()) return;

        super.onBackPressed();
	} 
	
	void loadBookings(){
		// Device-local time, sent to the server so it can split entries into today, future and
		// past.
		final java.util.Calendar c = java.util.Calendar.getInstance();

		SyncApi.ResponseListener responseListener = new SyncApi.ResponseListener() {
			@Override
			public void onResponse(SyncApi.ApiResponse response) {
				// On failure or after the activity is gone nothing changes, so lists hidden by
				// resetLists stay hidden.
				if (activity == null) return;
				if (!response.isSuccess()) return;

				// Shows the content again (resetLists hides it) and clears any notification tagged
				// "facility_booking".
				findViewById(ViewIds.content_layout).setVisibility(View.VISIBLE);
				NotificationHelper.cancelNotificationByTag(activity, "facility_booking");
				populateSections(response.json);
			}
		};

		// The month is zero-based in Calendar, hence +1, and nothing is zero-padded, so 9:05 in
		// the morning gives "time=9-5".
		String data = "date=" + c.get(java.util.Calendar.YEAR) + "-" + (c.get(java.util.Calendar.MONTH) + 1) + "-" + c.get(java.util.Calendar.DAY_OF_MONTH) +
				"&time=" + c.get(java.util.Calendar.HOUR_OF_DAY) + "-" + c.get(java.util.Calendar.MINUTE) + "&mixedsorted=1";

		SyncApi.requestWithLoading(activity, "iwantto/get-booking.php", data, responseListener);
	}

	void scrollToTop(){
		final MyScrollView scView = (MyScrollView)findViewById(ViewIds.scroll_view);
		// Posting delays the scroll until the view has run its pending layout, so fullScroll sees
		// the newly shown list.
		scView.post(new Runnable() {
			@Override
			public void run() {
				scView.fullScroll (View.FOCUS_UP);
			}
		});
	}

	/**
	 * Hides the content and empties all three lists before refetching, so the rows are never added
	 * twice. The content comes back only when the request succeeds.
	 */
	void resetLists(){
		findViewById(ViewIds.content_layout).setVisibility(View.GONE);
		ViewGroup todayContainer = ((ViewGroup) findViewById(ViewIds.today_list));
		todayContainer.removeAllViews();
		
		ViewGroup futureContainer = ((ViewGroup) findViewById(ViewIds.future_list));
		futureContainer.removeAllViews();
		
		ViewGroup historyContainer = ((ViewGroup) findViewById(ViewIds.past_list));
		historyContainer.removeAllViews();
		
		loadBookings();
	}
	
	/**
	 * counts[s] is raised before the type check, so an entry with an unknown type adds to the tab
	 * count but gets no row. A missing key or bad field throws JSONException, which skips the rest
	 * of the sections and the count update, but the current tab is still clicked again.
	 */
	void populateSections(JSONObject json){
		try {
			int[] counts = new int[]{0, 0, 0};
			String[] keys = new String[]{"today", "future", "past"};
			int[] containerViewIds = new int[]{ViewIds.today_list, ViewIds.future_list, ViewIds.past_list};
			int[] txtViewIds = new int[]{ViewIds.today_tab, ViewIds.future_tab, ViewIds.past_tab};

			for(int s = 0; s < 3; s++){
				JSONArray bkArray = json.getJSONArray(keys[s]);

				LinearLayout container = ((LinearLayout) findViewById(containerViewIds[s]));
				if(bkArray.length() > 0){
					for(int i = 0; i < bkArray.length(); i++){
						counts[s]++;

						JSONObject obj = bkArray.getJSONObject(i);

						if(obj.getString("type").equals("facility")) {
							addFacilityRow(obj, container);
						}
						else if(obj.getString("type").equals("appointment")){
							addAppointmentRow(obj, container);
						}
						else if(obj.getString("type").equals("sys_appointment")){
							addSystemAppointmentRow(obj, container);
						}
						else if(obj.getString("type").equals("guestlist")){
							addGuestListRow(obj, container);
						}
					}
				}
			}

			for(int i = 0; i < 3; i++){
				// An empty section gets a "none at the moment" text in its list.
				if(counts[i] == 0) __addNoneAtTheMomentTextView((LinearLayout)findViewById(containerViewIds[i]));
				// Only the today and future tab labels show a count; the past label is never
				// changed.
				if (i < 2) {
					TextView tv = (TextView) findViewById(txtViewIds[i]);
					// Keeps only the first word of the current label, so "Today (3)" with 5
					// entries becomes "Today (5)"; with 0 entries the trailing " (n)" is removed
					// with a regex.
					String[] str = tv.getText().toString().split(" ");
					if (counts[i] > 0) tv.setText(str[0] + " (" + counts[i] + ")");
					else tv.setText(tv.getText().toString().replaceAll(" \\(\\d+\\)$", ""));
				}
			}
		}
		catch (JSONException e) { e.printStackTrace(); }

		// Re-select the current tab
		View btn = null;
		// With tabState null, for example on the today tab opened by default, no tab is clicked.
		if(tabState == Tab.Today) btn = findViewById(ViewIds.today_tab);
		else if(tabState == Tab.Future) btn = findViewById(ViewIds.future_tab);
		else if(tabState == Tab.Past) btn = findViewById(ViewIds.past_tab);
		else return;

		btn.performClick();
	}

	/**
	 * When the current user owns the guest list, a click opens it in "delivery" or "guest" mode;
	 * otherwise it opens the invitation screen with only the glid.
	 */
	void addGuestListRow(final JSONObject obj, ViewGroup container) throws JSONException {
		final int glid = obj.getInt("glid");
		final int ownerUserId = obj.getInt("owneruserid");
		final boolean isDelivery = (obj.optInt("is_delivery") == 1) ? true : false;

		ImageViewHolder holder = new ImageViewHolder(activity, container);
		holder.setShowChevron(true);
		holder.setRowClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ownerUserId == AppSettings.userId) {
					if(isDelivery) {
						AppUtils.openGuestList(activity, glid, false, 0, 0, "delivery");
					}
					else {
						AppUtils.openGuestList(activity, glid, false, 0, 0, "guest");
					}
				}
				else {
					Intent intent = new Intent(activity, GuestListInvitedActivity.class);
					intent.putExtra("glid", glid);
					activity.startActivity(intent);
				}
			}
		});

		int titleRes;
		String linkName = "";
		// An own delivery always uses the event name; an own guest list falls back to the generic
		// guest list text when the event name is empty; someone else's list shows the owner's
		// name. The group name is then added after " - ".
		if (ownerUserId == AppSettings.userId) {
			if(isDelivery) {
				linkName = obj.getString("eventname");
				titleRes = StringRes.delivery;
			}
			else {
				linkName = (obj.getString("eventname").length() > 0) ? obj.getString("eventname") : getString(StringRes.guest_list);
				titleRes = StringRes.guest_list;
			}
		}
		else {
			String ownerName = AppDatabase.getUserDisplayName(activity, ownerUserId);
			linkName = String.format(getString(StringRes.guest_list_from_format), ownerName);
			titleRes = StringRes.guest_list_invitation;
		}
		holder.setTitleRes(titleRes);

		linkName += " - " + obj.getString("groupname");

		// A visit counts as past once it is older than the tolerance (in minutes)
		java.util.Calendar nowcal = java.util.Calendar.getInstance();
		int tolerance = obj.getInt("tolerance");
		// A visit is late once its time is earlier than now minus tolerance minutes. With
		// tolerance 15, a visit 20 minutes ago is late, and one 10 minutes ago is not.
		long nowInMiliSec = nowcal.getTime().getTime() - tolerance * 60 * 1000;
		boolean isLate = AppUtils.parseDateTime(obj.getString("visitdate")).getTime() >= nowInMiliSec ? false : true;

		String visitDate = AppUtils.formatRelativeDateTimeWithOptions(activity, obj.getString("visitdate"), false, false);

		String statstr = "";
		// Late visits get the "visit passed" text and a middle dot before the date.
		statstr += isLate ? (getString(StringRes.visit_passed) + " \u00b7 ") : "";

		statstr += visitDate;
		holder.setLabels(linkName, statstr, null);

		holder.getThumbView().attachToScroll((MyScrollView)findViewById(ViewIds.scroll_view));
		// optString gives "" for a missing key, so a delivery without a logo URL shows the
		// placeholder. Non-delivery rows show the owner's profile photo.
		if(isDelivery) {
			String logoUrl = obj.optString("delivery_logo_url");
			if(logoUrl.length() > 0) {
				holder.getThumbView().setUrlWhenMeasured(logoUrl, 0, "vis-");
			}
			else {
				holder.getThumbView().setupResourcePhoto(DrawableResIds.delivery_placeholder);
			}
		}
		else {
			holder.getThumbView().setupProfilePhoto(ownerUserId);
		}

		// The title may take up to three lines.
		View line = holder.getRootView();
		((TextView)line.findViewById(ViewIds.title_text)).setMaxLines(3);

		container.addView(line);
	}

	/**
	 * Parsing is left to ServiceBooking.fromJson. A click clears pendingReload and opens the house
	 * appointments for the booking's house and type key.
	 */
	void addSystemAppointmentRow(JSONObject obj, ViewGroup container){
		final ServiceBooking booking = ServiceBooking.fromJson(activity, obj);

		ImageViewHolder holder = new ImageViewHolder(activity, container);
		holder.setTitleRes(StringRes.appointment);
		holder.setShowChevron(true);
		holder.setRowClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingReload = false;
				Intent intent = new Intent(activity, HouseAppointmentsActivity.class);
				intent.putExtra("id_house", booking.houseId);
				intent.putExtra("type", booking.typeKey);
				activity.startActivity(intent);
			}
		});

		holder.setLabels(booking.typeName, booking.formattedStartTime, getString(StringRes.status) + ": " + booking.statusLabel);
		holder.getThumbView().setupGroupPhoto(booking.groupId);

		container.addView(holder.getRootView());
	}

	/**
	 * A click clears pendingReload and opens the request screen with only the appointment id.
	 */
	void addAppointmentRow(JSONObject obj, ViewGroup container) throws JSONException{
		final int appointmentId = obj.getInt("appointmentid");

		ImageViewHolder holder = new ImageViewHolder(activity, container);
		holder.setTitleRes(StringRes.appointment);
		holder.setShowChevron(true);
		holder.setRowClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingReload = false;
				Intent intent = new Intent(activity, AppointmentRequestActivity.class);
				intent.putExtra("appointmentid", appointmentId);
				activity.startActivity(intent);
			}
		});
		
		String apname = "";

		final int fromUserId = obj.getInt("fromuserid");
		int toUserId = obj.getInt("touserid");
		final int agreed = obj.getInt("agreed");
		// The photo shows the other party of the appointment
		int photoUserId = fromUserId;

		// If the current user is the recipient, the row reads "from" the sender and shows the
		// sender's photo; otherwise it reads "with" the recipient and shows the recipient's photo.
		if (toUserId == AppSettings.userId) {
			String ownerName = AppDatabase.getUserDisplayName(activity, fromUserId);
			apname = String.format(getString(StringRes.appointment_from_format), ownerName);
		}
		else {
			String ownerName = AppDatabase.getUserDisplayName(activity, toUserId);
			apname = String.format(getString(StringRes.appointment_with_format), ownerName);
			photoUserId = toUserId;
		}
		apname += " - " + obj.getString("groupname");
		java.util.Calendar nowcal = java.util.Calendar.getInstance();
		int tolerance = obj.getInt("tolerance");
		long nowInMiliSec = nowcal.getTime().getTime() - tolerance * 60 * 1000;
		boolean isLate = AppUtils.parseDateTime(obj.getString("visitdate")).getTime() >= nowInMiliSec ? false : true; 
		
		String visitDate = AppUtils.formatRelativeDateTimeWithOptions(activity, obj.getString("visitdate"), false, false);
		
		String statstr = "";
		String redstr = "";
		String greenstr = "";
		// Lateness, worked out as in addGuestListRow, overrides the agreed value. Otherwise agreed
		// 0 shows "not agreed" (red), above 0 "agreed" (green), and below 0 "declined" (red).
		if(isLate){
			statstr = getString(StringRes.visit_passed);
		}
		else 
		if(agreed == 0){
			statstr = getString(StringRes.appointment_not_agreed);
			redstr += statstr + "";
		}
		else if(agreed > 0){
			statstr = getString(StringRes.appointment_agreed);
			greenstr += statstr + "";
		}
		else {
			statstr = getString(StringRes.appointment_declined);
			redstr += statstr + "";
		}
		// The subtitle is the status, then a middle dot, then the relative visit date.
		statstr += " \u00b7 " + visitDate;
		holder.setLabels(apname, statstr, null);

		holder.getThumbView().attachToScroll((MyScrollView)findViewById(ViewIds.scroll_view));
		holder.getThumbView().setupProfilePhoto(photoUserId);
		
		View l = holder.getRootView();
		((TextView)l.findViewById(ViewIds.title_text)).setMaxLines(3);
		TextView subTxt = (TextView)l.findViewById(ViewIds.subtitle_text);
		// Only the status text inside the subtitle is coloured; the "visit passed" status gets no
		// colour.
		if(redstr.length() > 0) UiHelper.setForegroundColorSpan(subTxt, redstr, 0xFFFF0000);
		if(greenstr.length() > 0) UiHelper.setForegroundColorSpan(subTxt, greenstr, getResources().getColor(AppColors.agreed_text));

		container.addView(l);
	}
	
	/**
	 * The tag "booking" plus the id lets onResume remove this row after a delete. A click passes
	 * the whole entry JSON to the detail screen.
	 */
	void addFacilityRow(final JSONObject obj, ViewGroup container){
		final Booking booking = Booking.fromJson(activity, obj);
				
		ImageViewHolder holder = new ImageViewHolder(activity, container);
		holder.setTag("booking" + booking.bookingId);
		holder.setTitleRes(StringRes.facility_booking);
		holder.setShowChevron(true);
		holder.setRowClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ViewFacilityBookingActivity.class);
				intent.putExtra("json", obj.toString());
				activity.startActivity(intent);
			}
		});

		String labelStr = null;
		// Bookings marked now get a red "booking now" label.
		if(booking.now) {
			labelStr = getString(StringRes.booking_now);
			holder.views.labelView.setTextColor(0xFFFF0000);
		}

		String apname = booking.eqpName + " - " + booking.groupName;
		
		String datatimebuilder = "";
		// One range per slot: the first start shows a relative date, later starts show only the
		// time, and the ranges are joined with ", ". For two slots this gives the first range with
		// its date, then the second with times only. endTimes is read at the same index, so it
		// needs at least as many entries as startTimes.
		for(int i = 0; i < booking.startTimes.size(); i++){
			String sdate = i == 0 ? (AppUtils.formatRelativeDateTimeWithOptions(activity, booking.startTimes.get(i), false, false)) : (AppUtils.formatTimeFromDateTime(activity, booking.startTimes.get(i)));

			String edate = AppUtils.formatTimeFromDateTime(activity, booking.endTimes.get(i));
			
			String datatimestr = String.format(getString(StringRes.time_range_format), sdate, edate);
			datetimePlus: {
				if(datatimebuilder.length() > 0) datatimebuilder += ", ";
				
				datatimebuilder += datatimestr;
			}
		}
		
		holder.setLabels(apname, datatimebuilder, labelStr);
		
		String imageLink = booking.imageUrl;

		holder.getThumbView().attachToScroll((MyScrollView)findViewById(ViewIds.scroll_view));

		// An empty image URL shows the placeholder directly; otherwise the placeholder is passed
		// along with the URL for the thumbnail loader.
		if(imageLink.length() == 0){
			holder.getThumbView().setupResourcePhoto(DrawableResIds.facility_placeholder);
		}
		else {
			holder.getThumbView().setUrlWhenMeasured(imageLink, DrawableResIds.facility_placeholder, "fac-");
		}
		
		// Paid or unpaid is shown only for bookings with a positive total. It sets the subtitle
		// through setSubtitleRes and tints the row background: the paid colour or red.
		if(booking.totalAmount > 0){
			if(booking.paid) {
				holder.setSubtitleRes(StringRes.paid);
				holder.views.rowView.setBackgroundColor(getResources().getColor(AppColors.paid_background));
			}
			else {
				holder.setSubtitleRes(StringRes.unpaid);
				holder.views.rowView.setBackgroundColor(0xFFFF0000);
			}
		}	
		
		View l = holder.getRootView();
		((TextView)l.findViewById(ViewIds.title_text)).setMaxLines(3);
		
		container.addView(l);
	}
}
