/*
 * Sends pushes through a sender class looked up by reflection and records which pushes have been
 * received. Every send path goes through dispatchPush, which reports failure only through its
 * optional callback. Received push ids are checked and stored in the received_push table inside
 * one write transaction that also prunes old rows. An incoming call payload becomes an Intent for
 * SIPInActivity, which is started directly or, on Android 10 and later with the app in the
 * background and no overlay permission, posted as a full-screen notification.
 */
package com.leaf.app.util;

import app.address.AppDatabase;
import app.util.AppUtils;
import app.net.NotificationHelper;
import com.leaf.common.db.BaseDatabase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;

import com.leaf.app.sip.SIPInActivity;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.StringRes;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class PushManager {
	/**
	 * Turns the group id into its decimal string, so group 42 is addressed as target "42", and
	 * sends with no callbacks, so a failed send is only logged.
	 */
	public static void pushToIntTarget(Context context, int groupId, JSONObject pushBody, boolean shouldRemovePendingPush) {
		dispatchPush(context, "" + groupId, pushBody, shouldRemovePendingPush, null, null);
	}

	public static void pushToStringTarget(Context context, String target, JSONObject pushBody, boolean shouldRemovePendingPush) {
		dispatchPush(context, target, pushBody, shouldRemovePendingPush, null, null);
	}

	public static void dispatchPush(Context context, String target, JSONObject body, boolean shouldRemovePendingPush,
			Runnable onSuccess, Runnable onFail
	) {
		try {
			// The sender class is looked up by name on each call. If the class is absent, has no
			// public pushTo with this exact signature, or pushTo throws, control reaches the catch
			// below and onFail runs. The null receiver means pushTo must be static.
			Class<?> c = Class.forName("com.leaf.app.util.LeafPushManager");
			Method m = c.getMethod("pushTo", Context.class, String.class, JSONObject.class, boolean.class, Runnable.class, Runnable.class);
			m.invoke(null, context, target, body, shouldRemovePendingPush, onSuccess, onFail);
		}
		catch (Exception e) {
			e.printStackTrace();
			if (onFail != null) {
				onFail.run();
			}
		}
	}

	/**
	 * Returns true when pushId was already recorded. With shouldSaveIfNotExist false the call only
	 * checks. With true, a first-seen id is inserted, so the next call with the same id returns
	 * true. Database errors are not caught: they reach the caller after the finally block ends the
	 * transaction.
	 */
	public static boolean checkAndRecordReceivedPush(Context context, String pushId, boolean shouldSaveIfNotExist) {
		boolean duplicated;
		BaseDatabase db = AppDatabase.getInstance(context);
		try {
			db.beginWrite();
			Cursor c = db.rawQuery("SELECT * FROM received_push WHERE uniquekey = '" + BaseDatabase.escapeQuotes(pushId) + "'");
			duplicated = c.getCount() > 0;
			c.close();

			if (!duplicated && shouldSaveIfNotExist) {
				db.execSql("INSERT INTO received_push (uniquekey, date) VALUES ('"
						+ BaseDatabase.escapeQuotes(pushId) + "', '" + AppUtils.getCurrentDateTime()
						+ "')");
			}

			// clear old push id that older than 7 days
			db.execSql("DELETE FROM received_push WHERE date < datetime('now', '-7 days');");

			// Skipped when any statement above throws, so endTransaction then closes a transaction
			// that was never marked successful.
			db.markTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		return duplicated;
	}


	/**
	 * Builds the SIPInActivity intent from a call push. Returns true once the activity is started
	 * or the notification is posted. A missing cid, name or fromuserid makes getString throw,
	 * which is caught and gives false.
	 */
	@Keep
	public static boolean parseCallAttributesAndLaunchSipIn(Context ctx, JSONObject json) {
		try {
			String sipAddress = "";
			String xmppAddress = "", videourl = "", videotype = "", videolocalurl = "";
			String guardid = "", groupid = "";
			boolean isvideo, allowvisitor, allowvisitor_comp, hangup_once_allowvisitor;
			String videoc = "";

			String callid = json.getString("cid");
			String from = json.getString("name");
			String fromuserid = json.getString("fromuserid");
			// Flags count only when exactly 1, so "web": 2 and an absent key both read as false.
			boolean isweb = json.optInt("web", 0) == 1;
			boolean exe = json.optInt("exe", 0) == 1;
			sipAddress = json.optString("sipaddress", "");

			// The extra call fields are read only for web or exe calls. For other calls guardid
			// and groupid stay empty strings and every video field stays empty.
			if (isweb || exe) {
				xmppAddress = json.optString("xmppaddress", "");
				guardid = json.optString("fromguardid", "0");
				groupid = json.optString("groupid", "0");
				isvideo = json.optInt("video", 0) == 1;
				allowvisitor = json.optInt("allowvisitor", 0) == 1;
				allowvisitor_comp = json.optInt("allowvisitor_comp", 0) == 1;
				hangup_once_allowvisitor = json.optInt("hangup_once_allowvisitor", 0) == 1;
				if (isvideo) {
					videourl = json.optString("videourl", "");
					videolocalurl = json.optString("videolocalurl", "");
					videoc = json.optString("videoc", "");
					videotype = json.optString("videotype", "");
				}
			}
			else {
				isvideo = allowvisitor = allowvisitor_comp = hangup_once_allowvisitor = false;
			}

			int ready = json.optInt("ready", 0);
			String v_name = json.optString("v_name", null);
			String v_vehiclno = json.optString("v_vehicleno", null);

			Intent inActivity = new Intent(ctx, SIPInActivity.class);
			inActivity.putExtra("cid", callid);
			inActivity.putExtra("name", from);
			inActivity.putExtra("userid", AppUtils.parseIntOrZero(fromuserid));
			inActivity.putExtra("guardid", AppUtils.parseIntOrZero(guardid));
			inActivity.putExtra("groupid", AppUtils.parseIntOrZero(groupid));
			inActivity.putExtra("video", isvideo);
			inActivity.putExtra("videourl", videourl);
			inActivity.putExtra("videolocalurl", videolocalurl);
			inActivity.putExtra("videoc", videoc);
			inActivity.putExtra("videotype", videotype);
			inActivity.putExtra("allowvisitor", allowvisitor);
			inActivity.putExtra("allowvisitor_comp", allowvisitor_comp);
			inActivity.putExtra("hangup_once_allowvisitor", hangup_once_allowvisitor);
			inActivity.putExtra("web", isweb);
			inActivity.putExtra("exe", exe);
			inActivity.putExtra("xmppaddress", xmppAddress);
			inActivity.putExtra("sipaddress", sipAddress);
			inActivity.putExtra("ready", ready);
			inActivity.putExtra("v_name", v_name);
			inActivity.putExtra("v_vehicleno", v_vehiclno);
			// NEW_TASK is needed because ctx may be a non-activity context such as a service.
			inActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			// Android 10 above
			if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.Q) && !LeafAppSDKManager.isAppInForeground) {
				if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
					return true;
				}
				else {
					// Without overlay permission the screen is not opened directly. The call is
					// shown as a high-priority notification whose full-screen intent opens the
					// same activity.
					if (!Settings.canDrawOverlays(ctx)) {
						AppUtils.logDebug("android 10 or above, app in background, and Settings.canDrawOverlays = false, show notification");

						// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending-intent slot,
						// so a newer call replaces the extras of an earlier one that is still
						// pending.
						PendingIntent pi = PendingIntent.getActivity(ctx, 0, inActivity, PendingIntent.FLAG_UPDATE_CURRENT);

						NotificationCompat.Builder builder = NotificationHelper.createNotificationBuilder(ctx, ctx.getString(StringRes.incomingCallTitle, from), false, "sipcall");

						builder.setPriority(NotificationCompat.PRIORITY_HIGH);
						builder.setCategory("call");
						builder.setTimeoutAfter(60000);
						builder.setFullScreenIntent(pi, true);
						NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
						// The id comes from "sipcall" plus the call id, so a repeated push for the
						// same call replaces its notification instead of adding a second one.
						notificationManager.notify(("sipcall" + callid).hashCode(), builder.build());
						
						return true;
					}
					else {
						// else launch now
						AppUtils.logDebug("launch SipInActivity now (has draw overlay permission)");
					}
				}
			}
			else {
				// app in foreground or below 29
				AppUtils.logDebug("launch SipInActivity now");
			}

			// Reached when the app is in the foreground, the SDK is below 29, or overlay
			// permission is granted.
			ctx.startActivity(inActivity);

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}


}
