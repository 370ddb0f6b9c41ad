/*
 * Shows one guest-list invitation that the user received, identified by the "glid" intent extra.
 * onCreate hides the content and then takes one of three paths: it finishes if the id is missing,
 * shows a cancellation message built from intent extras and closes, or sets up the title and
 * schedules a reload. reloadData fetches the invitation by guestListId, and a successful response
 * goes to populateDetails. populateDetails fills the inviter, title, group, date and validity
 * views, then reveals the content.
 */
package com.leaf.app.iwantto.appointment;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.net.ContactAction;
import app.net.ContactDialogs;
import app.net.NotificationHelper;
import app.net.SyncApi;
import app.util.AppUtils;
import app.util.UiHelper;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestListInvitedActivity extends BaseActivity
{
	/**
	 * Zero means no invitation was passed; onCreate finishes in that case. Otherwise the value is
	 * sent as the "invited" request parameter.
	 */
	public int guestListId = 0;
	
	/**
	 * Gives anonymous listeners access to this instance's activity field.
	 */
	public static BaseActivity getHostActivity(final GuestListInvitedActivity invitedActivity) {
		return invitedActivity.activity;
	}
	
	public static void showDetails(final GuestListInvitedActivity invitedActivity, final JSONObject obj) {
		invitedActivity.populateDetails(obj);
	}
	
	public static BaseActivity getHostActivityForChat(final GuestListInvitedActivity invitedActivity) {
		return invitedActivity.activity;
	}
	
	@Override
	public void reloadData() {
		this.findViewById(ViewIds.id_card_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				AppUtils.openActivity(getHostActivity(GuestListInvitedActivity.this), com.leaf.app.iwantto.LeafIDCardActivity.class);
			}
		});
		// An id of 42 sends "invited=42". Failed responses are ignored, so the content layout
		// stays invisible.
		SyncApi.requestWithLoading(this.activity, "iwantto/guestlist.php", "invited=" + this.guestListId, new SyncApi.ResponseListener() {
			public void onResponse(final SyncApi.ApiResponse apiResponse) {
				if (apiResponse.isSuccess()) {
					showDetails(GuestListInvitedActivity.this, apiResponse.json);
				}
			}
		});
	}
	
	public final void populateDetails(final JSONObject obj) {
		try {
			// A missing key throws JSONException here or below. The remaining views are then
			// skipped, and so is the reveal at the end.
			final Date parseDateTime = AppUtils.parseDateTime(obj.getString("visitdate"));
			final Date parseDateTime2 = AppUtils.parseDateTime(obj.getString("start_date"));
			final Date parseDateTime3 = AppUtils.parseDateTime(obj.getString("expire_date"));
			// The click listener below captures this user id to open chat, profile or call
			// actions.
			final int i = obj.getInt("fromuserid");
			final String getUserDisplayName = AppDatabase.getUserDisplayName(activity, i);
			((MyImageView)findViewById(ViewIds.inviter_photo)).setProfilePhoto(i, UiHelper.dpToPx(activity, 50));
			((MyImageView)findViewById(ViewIds.inviter_photo)).setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					ContactDialogs.showUserActions(getHostActivityForChat(GuestListInvitedActivity.this), i, 0, new ContactAction[] { ContactAction.Chat, ContactAction.Profile, ContactAction.Call }, true, false);
				}
			});
			this.__setText(ViewIds.inviter_name, getUserDisplayName);
			final String trim = obj.getString("eventname").trim();
			// A blank or whitespace-only event name falls back to the generic visit title.
			if (trim.length() > 0) {
				((TextView)this.findViewById(ViewIds.invitation_title)).setText(this.getString(StringRes.invited_to_event, trim));
			}
			else {
				((TextView)this.findViewById(ViewIds.invitation_title)).setText(StringRes.invited_to_visit);
			}
			this.__setText(ViewIds.group_name, obj.getString("groupname"));
			this.__setText(ViewIds.visit_date, AppUtils.dayDate.format(parseDateTime));
			this.__setText(ViewIds.visit_time, AppUtils.timeFormat.format(parseDateTime));
			// An isover value of 1 marks the invitation as over and hides the validity line. Any
			// other value clears the status and shows the start and expiry as times only.
			if (obj.getInt("isover") == 1) {
				this.__setText(ViewIds.status_text, StringRes.invitation_over);
				this.findViewById(ViewIds.validity_text).setVisibility(View.GONE);
			}
			else {
				this.__setText(ViewIds.status_text, "");
				this.__setText(ViewIds.validity_text, String.format(this.getString(StringRes.valid_from_to), new Object[] { AppUtils.timeFormat.format(parseDateTime2), AppUtils.timeFormat.format(parseDateTime3) }));
			}
			this.findViewById(ViewIds.content_layout).setVisibility(View.VISIBLE);
		}
		catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.setContentView(ViewResIds.activity_guest_list_invited);
		this.findViewById(ViewIds.content_layout).setVisibility(View.INVISIBLE);
		// The id is stored and tested in one step; 0 also covers a missing extra.
		if ((this.guestListId = this.getIntent().getIntExtra("glid", 0)) == 0) {
			this.finish();
		}
		else {
			// The tag is built as "guestlist_invite" plus the id, for example
			// "guestlist_invite42".
			NotificationHelper.cancelNotificationByTag(this.activity, "guestlist_invite" + String.valueOf(this.guestListId));
			if (this.getIntent().getBooleanExtra("cancel", false)) {
				final String stringExtra = this.getIntent().getStringExtra("eventname");
				final String formatRelativeDateTime = AppUtils.formatRelativeDateTime(this.activity, this.getIntent().getStringExtra("datetime"));
				final String stringExtra2 = this.getIntent().getStringExtra("venue");
				String s = stringExtra;
				// An empty event name is replaced by the venue in the message.
				if (stringExtra.length() <= 0) {
					s = stringExtra2;
				}
				// Pressing the dialog button closes the activity, so the invitation details never
				// load on this path.
				UiHelper.showMessageBox(this.activity, this.getString(StringRes.invitation_cancelled), this.getString(StringRes.invitation_cancelled_message, new Object[] { s, formatRelativeDateTime }), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialogInterface, final int n) {
						GuestListInvitedActivity.this.finish();
					}
				});
			}
			else {
				this.setSideMenuEnabled(false, true);
				this.showTitle(this.getString(StringRes.guest_invitation));
				this.scheduleReload();
			}
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void onResume() {
		super.onResume();
	}
	
	public void onBackPressed() {
		// The default back handling runs only when handleBackPressed returns true.
		if (!this.handleBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
}
