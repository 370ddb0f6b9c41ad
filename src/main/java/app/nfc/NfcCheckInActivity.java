/*
 * Turns NFC tag scans into check-ins by looking up each tag's UID locally and on the server, then
 * either submitting a touch, offering to open the patrol screen, or walking the user through
 * naming a new tag for a permitted group. Tag UIDs arrive through foreground dispatch, which
 * onResume enables and onPause disables, or through a "tag_uid" intent extra. Both routes end in
 * handleIntent. When the network is down, touches are saved in the offline_nfc_touch table.
 * touchTag sends them along with the next touch and deletes those rows once a non-offline response
 * arrives. Each successful availability check also reloads today's patrol schedule into the shared
 * jobs and offlineDate fields, caching it in settings so showGroupJobs can still work offline on
 * the same day.
 */
package app.nfc;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.model.GroupInfo;
import app.model.MenuRow;
import app.model.NfcTag;
import app.net.AppSettings;
import app.util.AppUtils;
import app.net.ContactDialogs;
import app.net.DrawerPanel;
import app.net.SyncApi;
import app.net.SyncApi.ApiResponse;

import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.LayoutIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NfcCheckInActivity extends BaseActivity {
	/**
	 * Holds null when the device has no NFC adapter. onCreate assigns it before handleIntent runs,
	 * and checkNfcAvailability, onPause and onResume all test it for null.
	 */
	public NfcAdapter nfcAdapter;
	/**
	 * Filled by loadPatrolSchedule, either from the server or from the same-day cache, and read by
	 * showGroupJobs. Each entry is expected to carry "id_group" and "route_html".
	 */
	public JSONArray jobs;
	/**
	 * Non-empty only while jobs came from the offline cache. It holds the cache's stored datetime,
	 * which the offline notice displays, and a successful load or a stale cache sets it back to
	 * null.
	 */
	public String offlineDate;
	
	/**
	 * Routes tag discoveries back to this same activity class while it is in the foreground. The
	 * SINGLE_TOP flag makes Android deliver scans to onNewIntent of the running instance instead
	 * of starting a new one. Android requires this call to happen while the activity is resumed,
	 * which is why onResume calls it.
	 */
	public static void enableNfcForeground(Activity activity, NfcAdapter adapter) {
		Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);
		
		// The first filter accepts NDEF tags whose record is plain text. The second accepts any
		// technology discovery, and the tech list below narrows that.
		IntentFilter[] filters = new IntentFilter[2];
		
		filters[0] = new IntentFilter();
		filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		filters[0].addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filters[0].addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) { }
		
		filters[1] = new IntentFilter();
		filters[1].addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
		
		// Each inner array must be fully supported by the tag, and a tag passes if any one inner
		// array matches. For example, a tag exposing both NfcA and Ndef qualifies, while one
		// exposing only NfcA does not.
		String[][] techList = new String[][] {
			new String[] { 
				NdefFormatable.class.getName(), 
				MifareUltralight.class.getName()
			}, 
			new String[] { 
				NfcA.class.getName(), 
				Ndef.class.getName()
			},
			new String[] {
				NfcB.class.getName(),
				Ndef.class.getName()
			}
		};
		
		adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
	}
	
	/**
	 * Works in two modes. With 0, it gathers the group id of every job and opens a picker whose
	 * callback calls back in with the chosen id. With any other id, it shows the route HTML of the
	 * first job in that group. Jobs that fail to parse are skipped after their stack trace is
	 * printed. Nothing happens when no jobs are loaded.
	 */
	public final void showGroupJobs(final int selected_groupid) {
		if (jobs == null || jobs.length() == 0) {
			return;
		} else if (selected_groupid == 0) {
			ArrayList<Integer> groups = new ArrayList<Integer>();
			for (int x = 0; x < jobs.length(); x++) {
				try {
					groups.add(jobs.getJSONObject(x).getInt("id_group"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The picker opens only if at least one group id could be read. Duplicate ids are
			// passed through as collected.
			if (groups.size() > 0) {
				ContactDialogs.showGroupPicker(activity, 0, groups, false, false, "", true, true, new ContactDialogs.GroupSelectListener() {
					@Override
					public void onGroupPicked(int groupid) {
						showGroupJobs(groupid);
					}
				});
			}
		} else {
			for (int x = 0; x < jobs.length(); x++) {
				try {
					if (jobs.getJSONObject(x).getInt("id_group") == selected_groupid) {
						final String html = jobs.getJSONObject(x).getString("route_html");
						// For cached data, the user must first acknowledge how old the information
						// is. The HTML opens from that message box's button.
						if (offlineDate != null && offlineDate.length() > 0) {
							String message = "Due to your device is offline, we are not able to retrieve the latest information. This information was last updated on:\n\n" + offlineDate;
							UiHelper.showMessageBox(activity, getString(StringRes.offline_notice), message, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showHtmlDialog(html);
								}
							});
						} else {
							showHtmlDialog(html);
						}
						// Stops at the first matching job, so later jobs in the same group are
						// never shown.
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads the UID only when NFC is present and on, so a scan is ignored while NFC is off. The
	 * availability check also switches the visible panel and reloads the patrol schedule. A real
	 * tag's id bytes are hex-encoded, and the "tag_uid" string extra is used when the intent
	 * carries no Tag.
	 */
	public final void handleIntent(Intent intent) {
		AppUtils.logDebug("NfcCheckInV1Activity: handleIntent()");
		if (checkNfcAvailability()) {
			String uid = null;
			final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (tag != null) {
				uid = NfcActivity.toHex(tag.getId());
			} else {
				uid = intent.getStringExtra("tag_uid");
			}
			if (uid == null || uid.length() == 0) {
				AppUtils.logDebug("NfcCheckInV1Activity: handleIntent() no nfc tag uid");
			} else {
				AppUtils.logDebug("NfcCheckInV1Activity: handleIntent() nfc tag uid = " + uid);
				checkInTag(uid);
			}
		}
	}
	
	/**
	 * Checks locally first. A tag whose stored group has nfcPatrolV2Enabled equal to 1 goes
	 * straight to the patrol prompt without a server call. Every other tag is sent to
	 * nfc/check-tag.php, whose response chooses between submitting a touch, starting tag setup,
	 * the patrol prompt, or offline storage.
	 */
	public final void checkInTag(final String uid) {
		final GroupInfo group;
		final NfcTag nfc = AppDatabase.getNfcTagByUid(activity, uid);
		// The assignment inside the condition runs only when the tag is found locally, because &&
		// short-circuits. The group record is therefore fetched only for known tags.
		if (nfc != null && (group = AppDatabase.getGroupRecord(activity, nfc.groupId)).nfcPatrolV2Enabled == 1) {
			UiHelper.showMessageBoxCancelable(activity, getString(StringRes.notice), getString(StringRes.go_to_patrol_prompt, group.groupName), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closes this screen before opening the patrol screen. REORDER_TO_FRONT brings
					// an existing patrol activity forward if one is already in the task.
					finish();
					Intent intent = new Intent(activity, NfcPatrolActivity.class);
					intent.putExtra("id_group", group.groupId);
					intent.putExtra("tag_uid", uid);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					activity.startActivity(intent);
				}
			}, false);
		} else {
			setWaitingVisible(true, null);
			String args = "tagid=" + uid;
			SyncApi.requestAsync(activity, "nfc/check-tag.php", args, new SyncApi.ResponseListener() {
				@Override
				public void onResponse(ApiResponse resp) {
					// If the activity field is null when the response arrives, nothing is shown.
					if (activity == null) return;
					setWaitingVisible(false, null);
					if (resp.isSuccess()) {
						try {
							JSONObject data = resp.json;
							// The server's group id must also exist in the local groups table. An
							// empty query result means the user's data has no such group, and the
							// tag is not processed further.
							int group_id = data.getInt("groupid");
							String groupname = AppDatabase.getInstance(activity).queryFirstString(
									"SELECT groupid FROM groups WHERE groupid = " + group_id);
							if (groupname.length() == 0) {
								UiHelper.showMessageBox(activity, getString(StringRes.notice), getString(StringRes.tag_group_not_found), null);
							} else {
								handleCheckpoint(uid, true, data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (resp.hasStatus(2)) {	// no such nfc tag
						// Asks for a location fix now, so a recent position is available by the
						// time the user submits the new tag's name.
						if (AppSettings.nfcPatrolEnableGeotagging == 1) {
							AppUtils.logDebug("geotagging on nfc tag, try to get latest location now to be reported back when submit nfc tag name");
							AppUtils.requestLocation(activity);
						}
						handleCheckpoint(uid, false, null);
					} else if (resp.hasStatus(3)) {
						// redirect to patrol page
						final int group_id = resp.json.optInt("id_group");
						final String group_name = resp.json.optString("group_name");
						if (group_id > 0 && group_name.length() > 0) {
							UiHelper.showMessageBoxCancelable(activity, getString(StringRes.notice), getString(StringRes.go_to_patrol_prompt, group_name), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
									Intent intent = new Intent(activity, NfcPatrolActivity.class);
									intent.putExtra("id_group", group_id);
									intent.putExtra("tag_uid", uid);
									intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									activity.startActivity(intent);
								}
							}, false);
						}
					} else if (resp.offline) {
						// Stores the touch with the current time and a random UUID with the user
						// id appended. collectOfflineTouches later reads these rows, and touchTag
						// sends them with the next online touch.
						String uuid = UUID.randomUUID().toString() + "-" + AppSettings.userId;
						AppDatabase.getInstance(activity).executeAtomically("INSERT INTO offline_nfc_touch (tagid, datetime, uuid) VALUES ('"
							+ BaseDatabase.escapeQuotes(uid) + "', '"
							+ AppUtils.getCurrentDateTime() + "', '"
							+ BaseDatabase.escapeQuotes(uuid) + "')");
						UiHelper.showMessageBoxRes(activity, StringRes.offline_notice, StringRes.touch_saved_offline, null);
					} else {
						resp.showErrorDialog(activity);
					}
				}
			});
		}
	}
	
	/**
	 * Chooses the group a new tag belongs to. nameres is the action's string resource: it appears
	 * in the dialog title and is passed unchanged to showTagNameDialog and setupTag.
	 */
	public final void showGroupPicker(final String uid, final int nameres) {
		final ArrayList<Integer> groups = AppSettings.getGroupIdsWithRolePermission("can_manage_nfc_tag");
		int cnt = groups.size();
		// With exactly one permitted group the picker is skipped, but only if that group is in the
		// NFC check-in list. Otherwise the user is treated as having no permission.
		if (cnt == 1) {
			int theid = groups.get(0);
			if (AppDatabase.getNfcCheckInGroupIds(activity).contains(theid)) {
				showTagNameDialog(uid, theid, nameres);
				return;
			}
			cnt = 0;
		}
		if (cnt == 0) {
			UiHelper.showMessageBoxRes(activity, StringRes.notice, StringRes.no_tag_manage_permission, null);
			return;
		}
		final Dialog dlg = new Dialog(activity);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);
		dlg.setContentView(LayoutIds.picklist2);
		
		TextView txtTitle = (TextView) dlg.findViewById(ViewIds.dlgtitle);
		txtTitle.setText(activity.getString(StringRes.select_group_for, getString(nameres)));
		
		LinearLayout pnllist = (LinearLayout) dlg.findViewById(ViewIds.dlglist);
		
		int h = UiHelper.dpToPx(activity, 40);
		final int max_row_height = UiHelper.dpToPx(activity, 59);

		BaseDatabase db = AppDatabase.getInstance(activity);
		try {
			db.beginTransaction(false);
			// Lists only permitted groups that also have NFC check-in enabled. With two permitted
			// groups where neither has check-in enabled, the dialog opens with no rows.
			Cursor c = db.rawQuery("SELECT * FROM groups WHERE nfc_check_in_enabled = 1 AND groupid IN (" + AppUtils.joinList(groups, ", ") + ")");
			c.moveToFirst();
			
			while (!c.isAfterLast()) {
				View row_view = LayoutInflater.from(activity.getBaseContext()).inflate(LayoutIds.picklist_row2, pnllist, false);
				// Row height is fixed at 59dp, and group photos are loaded at a 40dp square.
				row_view.getLayoutParams().height = max_row_height;

				final int groupid = c.getInt(c.getColumnIndex("groupid"));

				row_view.findViewById(ViewIds.l1).setVisibility(View.VISIBLE);
				((TextView) row_view.findViewById(ViewIds.l1)).setText(c.getString(c.getColumnIndex("groupname")));

				row_view.findViewById(ViewIds.groupphoto).setVisibility(View.VISIBLE);

				Bitmap bm = ContactDialogs.loadGroupPhoto(activity, groupid, h, h, true, false);
				((ImageView) row_view.findViewById(ViewIds.groupphoto)).setImageBitmap(bm);

				row_view.findViewById(ViewIds.numblock).setVisibility(View.GONE);
				row_view.findViewById(ViewIds.homeindicator).setVisibility(View.GONE);

				row_view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the name dialog for the tapped group, then dismisses the picker.
						showTagNameDialog(uid, groupid, nameres);
						dlg.dismiss();
					}
				});
				pnllist.addView(row_view);
				
				c.moveToNext();
			}
			// The cursor is closed inside the transaction, before endTransaction runs in the
			// finally block.
			c.close();
			db.markTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		dlg.show();
	}
	
	/**
	 * Asks for the tag's name and hands it to setupTag. An empty name shows a toast and opens a
	 * fresh copy of the same dialog, so the user can only leave by entering a name or cancelling.
	 */
	public final void showTagNameDialog(final String uid, final int group_id, final int actionName) {
		final EditText edit = new EditText(this);
		edit.setHint(StringRes.tag_name_hint);
		// The group's name becomes the dialog title.
		final String groupname = AppDatabase.getInstance(activity).queryFirstString("SELECT groupname FROM groups WHERE groupid = " + group_id);
		new AlertDialog.Builder(this)
			.setTitle(groupname).setMessage(getString(StringRes.enter_tag_name_for, getString(actionName))).setView(edit)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String name = edit.getText().toString();
					if (name.length() > 0) {
						setupTag(uid, name, group_id, actionName);
					} else {
						AppUtils.showToastFromResource(activity, StringRes.name_required);
						showTagNameDialog(uid, group_id, actionName);
					}
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			}).show();
	}
	
	/**
	 * Submits a plain touch, with no problem report attached.
	 */
	public final void submitTagOnly(final String uid, final String tagname) {
		touchTag(uid, tagname, null, null);
	}
	
	/**
	 * Registers the tag on the server under the chosen group. The type is "checkpoint" only when
	 * actionName is StringRes.checkpoint, and any other resource yields "securitygate". For
	 * example, the path through handleCheckpoint always passes StringRes.checkpoint, so it sends
	 * type=checkpoint. Only the tag name is URL-encoded.
	 */
	public final void setupTag(final String uid, final String name, final int group_id, int actionName) {
		setWaitingVisible(true, null);
		String args = "tagid=" + uid + "&type=" + (actionName == StringRes.checkpoint ? "checkpoint" : "securitygate") + "&groupid=" + group_id + "&tagname=" + AppUtils.urlEncode(name);
		SyncApi.requestAsync(activity, "nfc/setup-tag.php", args, new SyncApi.ResponseListener() {
			@Override
			public void onResponse(ApiResponse resp) {
				if (activity == null) return;
				setWaitingVisible(false, null);
				if (resp.isSuccess()) {
					UiHelper.showMessageBox(activity, getString(StringRes.success), getString(StringRes.tag_setup_done), null);
				} else if (resp.hasStatus(2)) {
					UiHelper.showMessageBox(activity, getString(StringRes.tag_taken), getString(StringRes.tag_taken_message), null);
				} else {
					resp.showErrorDialog(activity);
				}
			}
		});
	}
	
	/**
	 * Holds pending offline touches in the form touchTag sends them. touches holds one JSON object
	 * per row, and tagIds holds the id_offline_nfc_touch row ids as strings, normally in the same
	 * order. Those ids are what the callback deletes.
	 */
	public static class OfflineTouches {
		public JSONArray touches;
		public ArrayList<String> tagIds;
	}
	
	/**
	 * Reads every stored offline touch, oldest first by datetime. A row whose fields cannot be
	 * read is skipped after its stack trace is printed. With an empty table it returns an empty
	 * array and an empty list, never null.
	 */
	public static OfflineTouches collectOfflineTouches(Context context) {
		JSONArray touches = new JSONArray();
		ArrayList<String> tag_ids = new ArrayList<String>();
		BaseDatabase db = AppDatabase.getInstance(context);
		try {
			db.beginTransaction(false);
			Cursor c = db.rawQuery("SELECT * FROM offline_nfc_touch ORDER BY datetime ASC");
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					try {
						JSONObject t = new JSONObject();
						t.put("tagid", c.getString(c.getColumnIndex("tagid")));
						t.put("datetime", c.getString(c.getColumnIndex("datetime")));
						t.put("uuid", c.getString(c.getColumnIndex("uuid")));
						touches.put(t);
						tag_ids.add("" + c.getInt(c.getColumnIndex("id_offline_nfc_touch")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					c.moveToNext();
				}
			}
			c.close();
			db.markTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		OfflineTouches result = new OfflineTouches();
		result.tagIds = tag_ids;
		result.touches = touches;
		return result;
	}
	
	/**
	 * Builds one request carrying the touch, the optional patrol person's name (falling back to
	 * legalName when the entered name is empty), an optional problem report, and all pending
	 * offline touches. The report is added only when both report_id_tag and problem are non-null.
	 * For example, two stored rows become one URL-encoded JSON array of two objects, each with
	 * tagid, datetime and uuid.
	 */
	public final void touchTag(final String uid, final String title, final String report_id_tag, final String problem) {
		setWaitingVisible(true, getString(StringRes.submitting_touch, title));
		String args = "tagid=" + uid;
		if (AppSettings.nfcPatrolCanChangeByName == 1) {
			args += "&patrol_person_name=" + AppUtils.urlEncode(AppSettings.nfcPatrolPersonName.length() == 0 ? AppSettings.legalName : AppSettings.nfcPatrolPersonName);
		}
		if (report_id_tag != null && problem != null) {
			args += "&report_id_tag=" + AppUtils.urlEncode(report_id_tag)
				+ "&problem=" + AppUtils.urlEncode(problem);
		}
		
		// Snapshots the pending rows now. The callback deletes only these ids, so a touch saved
		// offline while the request is in flight stays queued.
		final OfflineTouches offlineTouches = collectOfflineTouches(activity);
		if (offlineTouches.touches.length() > 0) {
			args += "&offline_touches=" + AppUtils.urlEncode(offlineTouches.touches.toString());
			AppUtils.logDebug("submitting id_offline_nfc_touches = " + AppUtils.joinWithComma(offlineTouches.tagIds));
		}
		
		SyncApi.requestAsync(activity, "nfc/touch-tag.php", args, new TouchTagCallback(offlineTouches, title, uid));
	}
	
	/**
	 * Handles the touch-tag response. It holds the offline rows that went out with the request,
	 * the title shown in result dialogs, and the UID needed to re-submit or store the touch.
	 */
	public class TouchTagCallback implements SyncApi.ResponseListener {
		public final OfflineTouches offlineTouches;
		public final String title;
		public final String uid;
		
		public TouchTagCallback(OfflineTouches offlineTouches, String title, String uid) {
			this.offlineTouches = offlineTouches;
			this.title = title;
			this.uid = uid;
		}
		
		@Override
		public void onResponse(ApiResponse resp) {
			if (activity == null) return;
			setWaitingVisible(false, null);
			// Drops the sent offline rows whenever the request actually reached the server, error
			// statuses included. The server can keep them by setting dont_delete_offline_nfc_touch
			// to 1. An offline response keeps them for the next attempt.
			if (!resp.offline && offlineTouches != null && offlineTouches.tagIds.size() > 0 && (resp.json == null || resp.json.optInt("dont_delete_offline_nfc_touch") != 1)) {
				// clear offline touches
				BaseDatabase db = AppDatabase.getInstance(activity);
				db.executeAtomically("DELETE FROM offline_nfc_touch WHERE id_offline_nfc_touch IN ("
					+ BaseDatabase.escapeQuotes(AppUtils.joinWithComma(offlineTouches.tagIds)) + ")");
				AppUtils.logDebug("deleting id_offline_nfc_touches = " + AppUtils.joinWithComma(offlineTouches.tagIds));
			}
			if (resp.isSuccess()) {
				UiHelper.showMessageBox(activity, title, getString(StringRes.touch_recorded), null);
			} else if (resp.hasStatus(-5)) {
				try {
					JSONObject correct_checkpoint = resp.json.getJSONObject("correct_checkpoint");
					String tagname = correct_checkpoint.getString("tag_name");
					int id_tag = correct_checkpoint.getInt("id_tag");
					JSONObject problems = resp.json.getJSONObject("problems");
					String message = resp.json.getString("wrong_checkpoint_message");
					UiHelper.showConfirmDialog(activity, getString(StringRes.wrong_checkpoint), message,
						getString(StringRes.confirm_checkpoint, tagname), 
						getString(StringRes.report_problem) + " (" + tagname + ")", null,
						new CheckpointChoiceListener(problems, id_tag, tagname));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (resp.offline) {
				// The new touch joins the queue. The rows collected earlier were not deleted
				// above, so they are sent again next time.
				String uuid = UUID.randomUUID().toString() + "-" + AppSettings.userId;
				AppDatabase.getInstance(activity).executeAtomically("INSERT INTO offline_nfc_touch (tagid, datetime, uuid) VALUES ('"
					+ BaseDatabase.escapeQuotes(uid) + "', '"
					+ AppUtils.getCurrentDateTime() + "', '"
					+ BaseDatabase.escapeQuotes(uuid) + "')");
				UiHelper.showMessageBoxRes(activity, StringRes.offline_notice, StringRes.touch_saved_offline, null);
			} else {
				resp.showErrorDialog(activity);
			}
		}
		
		/**
		 * Builds a problem menu with one entry per key of the server's problems object, labelled
		 * by that key's value, plus a final manual-entry option. The arrays get one extra slot to
		 * hold that last option.
		 */
		public class CheckpointChoiceListener implements DialogInterface.OnClickListener {
			public final JSONObject checkpoints;
			public final int id_tag;
			public final String tagname;
			
			public CheckpointChoiceListener(JSONObject checkpoints, int id_tag, String tagname) {
				this.checkpoints = checkpoints;
				this.id_tag = id_tag;
				this.tagname = tagname;
			}
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String[] items = new String[checkpoints.length() + 1];
				Runnable[] actions = new Runnable[checkpoints.length() + 1];
				Iterator keys = checkpoints.keys();
				int ndx = 0;
				while (keys.hasNext()) {
					try {
						String id_tag = (String) keys.next();
						items[ndx] = checkpoints.getString(id_tag);
						// The JSON key, not its label, is what the runnable receives and later
						// submits as the problem.
						actions[ndx] = new TagChoiceRunnable(id_tag);
						ndx++;
					} catch (JSONException e) { }
				}
				
				items[ndx] = getString(StringRes.other_problem);
				actions[ndx] = new ManualEntryRunnable();
				
				ContactDialogs.showOptionsDialog(activity, 
					getString(StringRes.report_problem) + "\n(" + tagname + ")", 
					items, actions);
			}
			
			/**
			 * Re-submits the same touch with the correct checkpoint's id as report_id_tag. id_tag
			 * here is the int field of the enclosing listener, because the loop's local String of
			 * the same name is out of scope.
			 */
			public class TagChoiceRunnable implements Runnable {
				public final String problem;
				
				public TagChoiceRunnable(String problem) {
					this.problem = problem;
				}
				
				@Override
				public void run() {
					touchTag(uid, title, id_tag + "", problem);
				}
			}
			
			/**
			 * Lets the user type a problem that is not in the server's list. The result is
			 * submitted against the correct checkpoint's id.
			 */
			public class ManualEntryRunnable implements Runnable {
				@Override
				public void run() {
					UiHelper.showTextInputDialog(activity, 
						getString(StringRes.report_problem), tagname, "", 
						getString(StringRes.submit), getString(StringRes.cancel), 
						new ManualEntryCallback(), null);
				}
				
				public class ManualEntryCallback implements UiHelper.OnTextEnteredListener {
					@Override
					public void onTextEntered(String text) {
						// Text that is empty or only whitespace is ignored. Any other text is sent
						// as typed, without trimming.
						if (text.trim().length() > 0) {
							touchTag(uid, title, id_tag + "", text);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles a tag the server does or does not know. An unknown tag starts setup, but only for
	 * users who hold can_manage_nfc_tag on a group with check-in enabled. A known tag is submitted
	 * as a touch only when its type is "checkpoint". Other types do nothing here.
	 */
	public final void handleCheckpoint(final String uid, final boolean exists, JSONObject data) {
		if (!exists) {
			final ArrayList<Integer> groups = AppSettings.getGroupIdsWithRolePermission("can_manage_nfc_tag");
			if (groups.size() == 0) {
				UiHelper.showMessageBox(activity, getString(StringRes.notice), getString(StringRes.no_tag_manage_permission), null);
			} else {
				String message;
				// With several permitted groups the message asks the user to pick one. With a
				// single group it names that group, which must have check-in enabled. This matches
				// the single-group rule in showGroupPicker.
				if (groups.size() > 1) {
					message = getString(StringRes.new_tag_pick_group);
				} else {
					String groupname = AppDatabase.getInstance(activity).queryFirstString(
							"SELECT groupname FROM groups WHERE nfc_check_in_enabled = 1 AND groupid = " + groups.get(0));
					if (groupname.length() == 0) {
						UiHelper.showMessageBox(activity, getString(StringRes.notice), getString(StringRes.no_tag_manage_permission), null);
						return;
					} else {
						message = getString(StringRes.new_tag_for_group, groupname);
					}
				}

				UiHelper.showConfirmDialog(activity, getString(StringRes.new_tag), message, 
					getString(StringRes.checkpoint), getString(StringRes.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming leads into the group picker, which for a single valid group
						// skips straight to the name dialog.
						showGroupPicker(uid, StringRes.checkpoint);
					}
				}, null);
			}
		} else {
			try {
				if (data != null) {
					String type = data.getString("type");
					if (type.equals("checkpoint")) {
						submitTagOnly(uid, data.getString("tagname"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The progress label is shown only when a message is given. Hiding the panel leaves the label
	 * as it was.
	 */
	public final void setWaitingVisible(boolean visible, String message) {
		if (visible) {
			findViewById(ViewIds.pnlwaiting).setVisibility(View.VISIBLE);
			if (message != null) {
				findViewById(ViewIds.txtProgressLabel).setVisibility(View.VISIBLE);
				((TextView) findViewById(ViewIds.txtProgressLabel)).setText(message);
			} else {
				findViewById(ViewIds.txtProgressLabel).setVisibility(View.GONE);
			}
		} else {
			findViewById(ViewIds.pnlwaiting).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows exactly one of three panels: not supported, turn NFC on, or ready to scan. It returns
	 * true only in the ready state. Each true result also reloads the patrol schedule, so every
	 * scan handled by handleIntent triggers a reload.
	 */
	public final boolean checkNfcAvailability() {
		AppUtils.logDebug("checkNfcAvailability()");
		if (nfcAdapter == null) {
			findViewById(ViewIds.pnlnfcnotsupport).setVisibility(View.VISIBLE);
			findViewById(ViewIds.pnlenablenfc).setVisibility(View.GONE);
			findViewById(ViewIds.pnlscannfc).setVisibility(View.GONE);
			return false;
		} else if (!nfcAdapter.isEnabled()) {
			findViewById(ViewIds.pnlnfcnotsupport).setVisibility(View.GONE);
			findViewById(ViewIds.pnlenablenfc).setVisibility(View.VISIBLE);
			findViewById(ViewIds.pnlscannfc).setVisibility(View.GONE);
			findViewById(ViewIds.btnenablenfc).setOnClickListener(new OnClickListener() {
				@Override
				@SuppressWarnings("deprecation")
				public void onClick(View v) {
					// The NFC settings screen action exists from API 16 onward. Older devices fall
					// back to the wireless settings screen.
					if (Build.VERSION.SDK_INT >= 16) {
						startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
					} else {
						startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					}
				} } );
			return false;
		} else {
			findViewById(ViewIds.pnlnfcnotsupport).setVisibility(View.GONE);
			findViewById(ViewIds.pnlenablenfc).setVisibility(View.GONE);
			findViewById(ViewIds.pnlscannfc).setVisibility(View.VISIBLE);
			loadPatrolSchedule();
			return true;
		}
	}
	
	/**
	 * Requests today's schedule by local date. Calendar.MONTH counts from zero, so the third month
	 * is sent as month=3.
	 */
	public final void loadPatrolSchedule() {
		Calendar cal = Calendar.getInstance();
		setProgressVisible(true);
		String args = "year=" + cal.get(Calendar.YEAR) + "&month=" + (1 + cal.get(Calendar.MONTH)) + "&day=" + cal.get(Calendar.DAY_OF_MONTH);
		SyncApi.requestAsync(activity, "nfc/get-patrol-schedule.php", args, new SyncApi.ResponseListener() {
			@Override
			public void onResponse(ApiResponse resp) {
				if (activity == null) return;
				setProgressVisible(false);
				// Button 2 is hidden first, and either branch below shows it again with the job
				// count when jobs exist.
				setButtonVisible(2, false);
				if (!resp.isSuccess()) {
					resp.showToastError(activity);
					// The cache is used only when the request failed because the device is offline
					// and a cache exists. It is accepted only if its stored datetime falls on
					// today, comparing the two ISO dates as strings.
					if (resp.offline && AppSettings.nfcPatrolJobCache.length() > 0) {
						try {
							JSONObject cache = new JSONObject(AppSettings.nfcPatrolJobCache);
							offlineDate = cache.getString("datetime");
							Calendar now = Calendar.getInstance();
							String today_ymd = AppUtils.isoDate.format(now.getTime());
							String thedate_ymd = AppUtils.isoDate.format(AppUtils.parseDateTime(offlineDate));
							if (today_ymd.equals(thedate_ymd)) {
								AppUtils.logDebug("the nfc_patrol_job_cache is for today, use it");
								jobs = cache.getJSONArray("jobs");
								if (jobs.length() > 0) {
									setTextButton(2, "" + jobs.length(), new OnClickListener() {
										@Override
										public void onClick(View v) { showGroupJobs(0); } } );
								}
							} else {
								AppUtils.logDebug("the nfc_patrol_job_cache is not for today. thedate_ymd=" + thedate_ymd);
								// A stale cache is discarded for display. jobs keeps whatever
								// value it already had.
								offlineDate = null;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					try {
						offlineDate = null;
						JSONObject data = resp.json;

						// delete offline touch older than last_offline_touch_date
						String last_offline_touch_date = data.optString("last_offline_touch_date");
						// Removes stored offline touches the server reports as older than its
						// cutoff. The comparison is on the stored datetime text.
						if (last_offline_touch_date.length() > 0) {
							AppUtils.logDebug("deleting offline touch history before " + last_offline_touch_date);
							AppDatabase.getInstance(activity).executeAtomically("DELETE FROM offline_nfc_touch WHERE datetime < '"
								+ BaseDatabase.escapeQuotes(last_offline_touch_date) + "'");
						}

						// Stamps the cache with the local time before saving it. The offline
						// branch uses this stamp for its same-day test and for the notice text.
						data.put("datetime", AppUtils.getCurrentDateTime());
						AppSettings.nfcPatrolJobCache = data.toString();
						AppDatabase.updateSetting(activity, "nfc_patrol_job_cache", AppSettings.nfcPatrolJobCache);

						jobs = data.getJSONArray("jobs");
						if (jobs.length() > 0) {
							AppUtils.showToastFromResource(activity, StringRes.patrol_jobs_available);
							setTextButton(2, "" + jobs.length(), new OnClickListener() {
								@Override
								public void onClick(View v) { showGroupJobs(0); } } );
						}
						final JSONArray webviews = data.optJSONArray("extra_webview_items");
						if (webviews != null && webviews.length() > 0) {
							for (int x = 0; x < webviews.length(); x++) {
								try {
									final JSONObject item = webviews.getJSONObject(x);
									String webview_title = GroupInfo.localizedTitle(activity, item.getJSONArray("titles").toString(), "");
									if (webview_title.length() > 0) {
										int icon = DrawableResIds.star_on;
										if (item.optString("icon_resource_name").length() > 0) {
											int id = AppUtils.getDrawableIdByName(activity, item.optString("icon_resource_name"));
											if (id > 0) { icon = id; }
										}
										final String title = webview_title;
										// Removing by title before adding keeps repeated schedule
										// loads from stacking duplicate menu rows.
										pageHelper.removeItem(title);
										pageHelper.addItem(new MenuRow(title, icon, new OnClickListener() {
											@Override
											public void onClick(View v) {
												String url = item.optString("webview_url");
												// use_app_session defaults to 1, so the URL is
												// passed through buildAuthUrl unless the item sets
												// it to another value.
												if (item.optInt("use_app_session", 1) == 1) {
													url = AppUtils.buildAuthUrl(activity, url);
												}
												if (url.length() > 0) {
													AppUtils.openWebView(activity, url, true, title);
												}
												pageHelper.hideAnimated(false);
											} } ));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							pageHelper.refresh();
						}
						// The report-problem row is always removed and added back only when the
						// server enables it, so turning the flag off hides it on the next load.
						pageHelper.removeItem(getString(StringRes.report_problem));
						if (resp.json.optBoolean("enable_report_problem")) {
							pageHelper.addItem(new MenuRow(getString(StringRes.report_problem),
								DrawableResIds.nfc_feature_report, new OnClickListener() {
									@Override
									public void onClick(View v) {
										String url = AppUtils.buildAuthUrl(activity, "report-nfc-tag.php");
										AppUtils.openWebView(activity, url, true, getString(StringRes.report_problem));
										pageHelper.hideAnimated(false);
									} } ));
							pageHelper.refresh();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Opens the job list right away when the server asks for it or when the
					// launching intent carries the extra. The extra is removed because onNewIntent
					// does not replace getIntent(), and later schedule loads would otherwise open
					// the list again.
					if (resp.json.optBoolean("show_jobs_now") || getIntent().getBooleanExtra("show_jobs_now", false)) {
						getIntent().removeExtra("show_jobs_now");
						showGroupJobs(0);
					}
				}
			}
		});
	}
	
	/**
	 * Shows server-supplied route HTML in a cancellable dialog, with JavaScript enabled and empty
	 * base and history URLs. The full-screen sizing is applied after show().
	 */
	public final void showHtmlDialog(String html) {
		final Dialog dlg = new Dialog(activity);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);
		
		WebView web = new WebView(activity);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setPluginState(WebSettings.PluginState.ON);
		web.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
		dlg.setContentView(web);
		
		dlg.show();
		UiHelper.setDialogFullScreen(activity, dlg);
	}
	
	@Override
	public void reloadData() {
	}
	
	@Override
	public void onBackPressed() {
		// The default back action runs only when handleBackPressed returns true.
		if (!handleBackPressed()) return;
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set and nfcAdapter assigned before handleIntent, because the
		// availability check reads both the adapter and the panels.
		setContentView(LayoutIds.nfc_check_in);
		setSideMenuEnabled(false, true);
		setTitleResource(StringRes.nfc_check_in);
		
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		
		handleIntent(getIntent());
		
		TextView txtlogon = (TextView) findViewById(ViewIds.nfccheckin_log_on);
		// The name field appears only when the patrol person's name may be changed. Each edit is
		// saved to settings right away, and touchTag reads that setting.
		if (AppSettings.nfcPatrolCanChangeByName == 1) {
			txtlogon.setText(AppSettings.nfcPatrolPersonName.length() == 0 ? AppSettings.legalName : AppSettings.nfcPatrolPersonName);
			txtlogon.setHint(getString(StringRes.patrol_person_name_hint));
			txtlogon.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						AppSettings.nfcPatrolPersonName = s.toString();
						AppDatabase.updateSetting(activity, "nfc_patrol_person_name", AppSettings.nfcPatrolPersonName);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
		} else {
			txtlogon.setVisibility(View.GONE);
		}
		
		// The drawer starts with an add-shortcut row. loadPatrolSchedule later adds web-view and
		// report-problem rows to it.
		pageHelper = new DrawerPanel(1, activity);
		pageHelper.addItem(new MenuRow(getString(StringRes.add_shortcut),
			DrawableResIds.add_shortcut_24dp, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, NfcCheckInActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// The shortcut reopens this screen with REORDER_TO_FRONT, so an existing
					// instance is reused.
					AppUtils.createShortcutWithResourceIcon(activity, intent, getString(StringRes.nfc_check_in), DrawableResIds.nfc_feature_check_in);
					pageHelper.hideAnimated(false);
				} } ));
		pageHelper.refresh();
		
		showIconButton(1, DrawableResIds.setting_menu, new OnClickListener() {
			@Override
			public void onClick(View v) {
				pageHelper.toggle();
			}
		});
		if (AppSettings.userId == 1) {
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public void onNewIntent(Intent intent) {
		AppUtils.logDebug("nfc new intent!");
		// Scans delivered to the running instance through the SINGLE_TOP pending intent arrive
		// here. The intent is handled directly without calling setIntent.
		handleIntent(intent);
	}
	
	@Override
	public void onPause() {
		if (nfcAdapter != null) {
			// Android requires foreground dispatch to be turned off before the activity leaves the
			// foreground.
			nfcAdapter.disableForegroundDispatch(this);
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onCreate already runs the availability check through handleIntent, so the check is
		// repeated only on later resumes.
		if (resumeCount > 1) {
			checkNfcAvailability();
		}
		if (nfcAdapter != null) {
			// Re-enabled on every resume to pair with the disable in onPause.
			enableNfcForeground(this, nfcAdapter);
		}
	}
}
