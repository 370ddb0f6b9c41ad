package com.leaf.app.iwantto.appointment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.net.AppSettings;
import app.net.SyncApi;
import app.util.AppUtils;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import com.leaf.appsdk.R;
import com.leaf.appsdk.ViewIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Guest list of a facility booking: the user picks guests among friends (search field on the
 * screen) or any known user (search dialog) and saves the list. The saved list's id is left in
 * lastSavedGlid for the booking screen to pick up.
 *
 * Extras: glid (0 = new list, else the saved list is loaded), facilitybookingid, fixed_eventtitle,
 * fixed_groupid, fixed_time (the booking's start times), userid (the invited person), invite (a
 * list for one guest), type ("delivery" or "guest"). Without a fixed title or time the user types
 * the event name and picks the visit date and time.
 * The search watchers are the static nested classes at the end of this one; they reach this
 * screen through the static accessors below.
 */
public class GuestListActivity extends BaseActivity {
	/** Id of the guest list saved last; the booking screen reads it on resume and clears it. */
	public static int lastSavedGlid = 0;

	public int glid, facilityBookingId, groupId;
	public String eventTitle, time, type;
	public boolean invite;
	/** The visit date and time the user picked; null: none picked. */
	public Calendar visitDate;
	/** Guests on the list: objects {userid, name}. */
	public final ArrayList<JSONObject> guests = new ArrayList<>();
	private Runnable searchRunnable;

	public static View getSearchContainer(GuestListActivity activity) { return activity.findViewById(R.id.guestListSearchContainer); }
	public static Runnable getSearchRunnable(GuestListActivity activity) { return activity.searchRunnable; }
	public static void setSearchRunnable(GuestListActivity activity, Runnable runnable) { activity.searchRunnable = runnable; }

	/** Lists the entries of candidates (friends) whose name contains the text of the search field. */
	public static void searchGuests(GuestListActivity activity, JSONArray candidates) {
		View container = getSearchContainer(activity);
		String text = ((EditText) container.findViewById(ViewIds.searchInput)).getText().toString().trim().toLowerCase();
		ArrayList<JSONObject> matches = new ArrayList<>();
		if (text.length() > 0) {
			for (int i = 0; i < candidates.length(); i++) {
				JSONObject candidate = candidates.optJSONObject(i);
				if (candidate != null && candidate.optString("name").toLowerCase().contains(text)) matches.add(candidate);
			}
		}
		activity.showResults(container, matches, null);
	}

	/** Lists the known users whose name contains the text of the dialog's search field. */
	public static void searchGuestsInDialog(GuestListActivity activity, Dialog dialog) {
		String text = ((EditText) dialog.findViewById(ViewIds.searchInput)).getText().toString().trim();
		ArrayList<JSONObject> matches = new ArrayList<>();
		if (text.length() > 0) {
			BaseDatabase db = AppDatabase.getInstance(activity);
			try {
				db.beginTransaction(false);
				Cursor cursor = db.rawQuery(
						"SELECT userid, CASE WHEN contact_name <> '' THEN contact_name ELSE name END AS name FROM users WHERE name LIKE ? OR contact_name LIKE ? ORDER BY name LIMIT 30",
						new String[]{"%" + text + "%", "%" + text + "%"});
				while (cursor.moveToNext()) {
					if (cursor.getInt(0) == AppSettings.userId) continue;
					matches.add(guest(cursor.getInt(0), cursor.getString(1)));
				}
				cursor.close();
				db.markTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		activity.showResults(dialog.findViewById(ViewIds.search_results_layout).getRootView(), matches, dialog);
	}

	private static JSONObject guest(int userId, String name) {
		JSONObject json = new JSONObject();
		try {
			json.put("userid", userId);
			json.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/** Fills the results of a search container; a tap adds the person and clears the search. */
	private void showResults(final View container, ArrayList<JSONObject> matches, final Dialog dialog) {
		container.findViewById(ViewIds.search_progress).setVisibility(View.GONE);
		ViewGroup results = (ViewGroup) container.findViewById(ViewIds.search_results_layout);
		results.removeAllViews();
		for (final JSONObject match : matches) {
			TextView row = __addCenterTextView(results, match.optString("name"), null, true);
			row.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					addGuest(match);
					((EditText) container.findViewById(ViewIds.searchInput)).setText("");
					if (dialog != null) dialog.dismiss();
				}
			});
		}
	}

	public void addGuest(JSONObject person) {
		for (JSONObject g : guests) if (g.optInt("userid") == person.optInt("userid")) return;
		guests.add(person);
		refreshGuests();
	}

	public void refreshGuests() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.guestListGuests);
		layout.removeAllViews();
		if (guests.size() == 0) {
			__addNoneAtTheMomentTextView(layout);
			return;
		}
		for (final JSONObject g : guests) {
			TextView row = __addCenterTextView(layout, g.optString("name") + "  ✕", null, true);
			row.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					guests.remove(g);
					refreshGuests();
				}
			});
		}
	}

	/** The user's friends as search candidates: objects {userid, name}. */
	public JSONArray loadFriends() {
		ArrayList<String> friendIds = AppUtils.splitByComma(AppSettings.friendIds);
		JSONArray friends = new JSONArray();
		BaseDatabase db = AppDatabase.getInstance(activity);
		try {
			db.beginTransaction(false);
			Cursor cursor = db.rawQuery("SELECT userid, CASE WHEN contact_name <> '' THEN contact_name ELSE name END AS name FROM users ORDER BY name");
			while (cursor.moveToNext()) {
				if (friendIds.contains(String.valueOf(cursor.getInt(0)))) friends.put(guest(cursor.getInt(0), cursor.getString(1)));
			}
			cursor.close();
			db.markTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return friends;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		glid = getIntent().getIntExtra("glid", 0);
		facilityBookingId = getIntent().getIntExtra("facilitybookingid", 0);
		groupId = getIntent().getIntExtra("fixed_groupid", 0);
		eventTitle = getIntent().getStringExtra("fixed_eventtitle");
		ArrayList<String> times = getIntent().getStringArrayListExtra("fixed_time");
		time = times == null ? null : android.text.TextUtils.join("\n", times);
		invite = getIntent().getBooleanExtra("invite", false);
		type = getIntent().getStringExtra("type");
		setContentView(R.layout.guest_list_activity);
		setSideMenuEnabled(false, true);
		setTitleResource(R.string.my_bookings_guest_list);
		__setText(R.id.guestListEventTitle, eventTitle == null ? "" : eventTitle);
		findViewById(R.id.guestListEventTitle).setEnabled(eventTitle == null);
		if (time != null) __setText(R.id.guestListTime, time);
		scheduleReload();
	}

	@Override
	public void reloadData() {
		final View search = getSearchContainer(this);
		final EditText input = (EditText) search.findViewById(ViewIds.searchInput);
		input.addTextChangedListener(new SearchTextWatcher(this, loadFriends()));
		search.findViewById(ViewIds.clear_search_button).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { input.setText(""); }
		});
		findViewById(R.id.guestListAddButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { showSearchDialog(); }
		});
		findViewById(R.id.guestListSaveButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { save(); }
		});
		if (time == null) findViewById(R.id.guestListTime).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { pickVisitDate(); }
		});
		// Inviting a given person starts the new list with that person on it.
		int inviteUserId = getIntent().getIntExtra("userid", 0);
		if (glid == 0 && inviteUserId > 0) guests.add(guest(inviteUserId, AppDatabase.getUserDisplayName(activity, inviteUserId)));
		refreshGuests();
		if (glid > 0) loadGuestList();
	}

	/** Fills the screen with the saved list: its event, group, time and guests. */
	public void loadGuestList() {
		SyncApi.requestWithLoading(activity, "iwantto/guestlist.php", "glid=" + glid, new SyncApi.ResponseListener() {
			@Override public void onResponse(SyncApi.ApiResponse response) {
				if (finished) return;
				if (!response.isSuccess()) {
					response.showErrorDialog(activity);
					return;
				}
				eventTitle = response.json.optString("eventname");
				groupId = response.json.optInt("id_group");
				__setText(R.id.guestListEventTitle, eventTitle);
				// The saved time is taken as picked: shown the same way and sent again on save.
				visitDate = AppUtils.parseCalendar(response.json.optString("visitdate"));
				if (visitDate != null) __setText(R.id.guestListTime, AppUtils.dayDateTime.format(visitDate.getTime()));
				guests.clear();
				JSONArray list = response.json.optJSONArray("guests");
				for (int i = 0; list != null && i < list.length(); i++) guests.add(list.optJSONObject(i));
				refreshGuests();
			}
		});
	}

	public void showSearchDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.guest_list_search_dialog);
		final EditText input = (EditText) dialog.findViewById(ViewIds.searchInput);
		input.addTextChangedListener(new DialogSearchTextWatcher(this, dialog));
		dialog.findViewById(ViewIds.clear_search_button).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { input.setText(""); }
		});
		dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
			@Override public void onDismiss(android.content.DialogInterface d) {
				if (searchRunnable != null) handler.removeCallbacks(searchRunnable);
			}
		});
		dialog.show();
	}

	/** The date picker, then the time picker; the picked moment goes to visitDate and the time label. */
	public void pickVisitDate() {
		final Calendar picked = visitDate == null ? Calendar.getInstance() : (Calendar) visitDate.clone();
		UiHelper.showDatePickerForCalendar(activity, picked, new DatePickerDialog.OnDateSetListener() {
			@Override public void onDateSet(DatePicker view, int year, int month, int day) {
				picked.set(year, month, day);
				UiHelper.showTimePickerForCalendar(activity, picked, new TimePickerDialog.OnTimeSetListener() {
					@Override public void onTimeSet(TimePicker view, int hour, int minute) {
						picked.set(year, month, day, hour, minute, 0);
						visitDate = picked;
						__setText(R.id.guestListTime, AppUtils.dayDateTime.format(picked.getTime()));
					}
				});
			}
		});
	}

	/** Sends the list; on success its id goes to lastSavedGlid and the screen closes. */
	public void save() {
		JSONArray list = new JSONArray();
		for (JSONObject g : guests) list.put(g);
		String params = "save=1&glid=" + glid + "&facilitybookingid=" + facilityBookingId + "&id_group=" + groupId
				+ "&eventname=" + AppUtils.urlEncode(__getText(R.id.guestListEventTitle))
				+ (visitDate == null ? "" : "&visitdate=" + AppUtils.urlEncode(AppUtils.isoDateTime.format(visitDate.getTime())))
				+ "&is_single_guest=" + (invite ? 1 : 0) + "&is_delivery=" + ("delivery".equals(type) ? 1 : 0)
				+ "&guests=" + AppUtils.urlEncode(list.toString());
		SyncApi.requestWithLoading(activity, "iwantto/guestlist.php", params, new SyncApi.ResponseListener() {
			@Override public void onResponse(SyncApi.ApiResponse response) {
				if (finished) return;
				if (response.isSuccess()) {
					lastSavedGlid = response.json.optInt("glid", glid);
					finish();
				} else {
					response.showErrorDialog(activity);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		if (searchRunnable != null && handler != null) handler.removeCallbacks(searchRunnable);
		super.onDestroy();
	}

	/**
	 * Debounces guest searches from the main search field; each edit schedules one search 1000 ms
	 * later.
	 */
	public static class SearchTextWatcher implements TextWatcher
	{
		public final GuestListActivity activity;
		
		public final JSONArray array;
		
		public SearchTextWatcher(final GuestListActivity activity, final JSONArray array) {
			this.activity = activity;
			this.array = array;
		}
		
		public void afterTextChanged(final Editable editable) {
			// Empty text hides the clear button; any text shows it.
			if(editable.toString().toLowerCase().length() == 0) {
				GuestListActivity.getSearchContainer(this.activity).findViewById(ViewIds.clear_search_button).setVisibility(View.GONE);
			}
			else {
				GuestListActivity.getSearchContainer(this.activity).findViewById(ViewIds.clear_search_button).setVisibility(View.VISIBLE);
			}
			((ViewGroup)GuestListActivity.getSearchContainer(this.activity).findViewById(ViewIds.search_results_layout)).removeAllViews();
			GuestListActivity.getSearchContainer(this.activity).findViewById(ViewIds.search_progress).setVisibility(View.VISIBLE);
			// restart the delayed search on every edit
			this.activity.handler.removeCallbacks(GuestListActivity.getSearchRunnable(this.activity));
			GuestListActivity.setSearchRunnable(this.activity, new SearchTask(this));
			this.activity.handler.postDelayed(GuestListActivity.getSearchRunnable(this.activity), 1000L);
		}
		
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}
		
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}
		
		public static class SearchTask implements Runnable
		{
			public final SearchTextWatcher watcher;
			
			public SearchTask(final SearchTextWatcher watcher) {
				this.watcher = watcher;
			}
			
			/**
			 * Runs after a quiet second and searches the array the watcher was built with.
			 */
			public void run() {
				com.leaf.app.iwantto.appointment.GuestListActivity.searchGuests(watcher.activity, watcher.array);
			}
		}
	}

	/**
	 * Dialog counterpart of SearchTextWatcher; it shares the activity's single search runnable slot
	 * with it.
	 */
	public static class DialogSearchTextWatcher implements TextWatcher
	{
		public final GuestListActivity activity;
		
		public final Dialog dialog;
		
		public DialogSearchTextWatcher(final GuestListActivity activity, final Dialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}
		
		public void afterTextChanged(final Editable editable) {
			if(editable.toString().toLowerCase().length() == 0) {
				this.dialog.findViewById(ViewIds.clear_search_button).setVisibility(View.GONE);
			}
			else {
				this.dialog.findViewById(ViewIds.clear_search_button).setVisibility(View.VISIBLE);
			}
			((ViewGroup)this.dialog.findViewById(ViewIds.search_results_layout)).removeAllViews();
			this.dialog.findViewById(ViewIds.search_progress).setVisibility(View.VISIBLE);
			// restart the delayed search on every edit
			this.activity.handler.removeCallbacks(GuestListActivity.getSearchRunnable(this.activity));
			// Only the last edit in any 1000 ms gap runs: three keys 300 ms apart give one search.
			// Edits here also cancel a pending main-field search.
			GuestListActivity.setSearchRunnable(this.activity, new DialogSearchTask(this));
			this.activity.handler.postDelayed(GuestListActivity.getSearchRunnable(this.activity), 1000L);
		}
		
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}
		
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}
		
		public static class DialogSearchTask implements Runnable
		{
			public final DialogSearchTextWatcher watcher;
			
			public DialogSearchTask(final DialogSearchTextWatcher watcher) {
				this.watcher = watcher;
			}
			
			/**
			 * Same debounce as the main field, but the search runs inside the dialog.
			 */
			public void run() {
				GuestListActivity.searchGuestsInDialog(watcher.activity, watcher.dialog);
			}
		}
	}
}
