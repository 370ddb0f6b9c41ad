/*
 * Builds the app's contact, group, location, option and guard dialogs, and loads user photos,
 * group photos and barcodes into views. Several dialog builders follow one path: they inflate a
 * menu or options layout into a Dialog and read rows from the local database inside a transaction
 * that a finally block ends. They then add one row view per entry with its own click handler and
 * show the dialog. Shared state comes from static AppSettings values, such as the current user id
 * and the comma-separated id lists for friends, requests, blocks and sharing. The photo loaders
 * decode a cached file or a default drawable. They can also queue a background download through
 * GetPhotoIntentService unless that service's key sets already mark the photo as downloaded or
 * empty.
 */
package app.net;

import app.address.AddressDatabase;
import app.address.AppDatabase;
import app.model.BaseActivity;
import app.model.Contact;
import app.model.GroupInfo;
import app.model.MenuRow;
import app.model.UserProfile;
import app.ui.form.ImageViewHolder;
import app.util.AppUtils;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.leaf.app.iwantto.appointment.PreAppointmentActionActivity;
import com.leaf.app.news.WriteNewsActivity;
import com.leaf.app.service.GetPhotoIntentService;
import com.leaf.app.settings.RequestCommunityActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers. It extends UiHelper so that calls such as dpToPx, getScreenWidth,
 * findViewsByClass and decodeResource resolve without a class prefix.
 */
public class ContactDialogs extends UiHelper {

	/**
	 * Shows a menu of actions for another user, built from that user's local users row and from
	 * the comma-separated id lists in AppSettings. A null or empty actions array means every
	 * applicable action; a non-empty one limits the rows to the actions listed. A groupId above
	 * zero enables the notice row and a group-level chat check, and groupChatCheck seeds the
	 * chat-without-friend flag that chat and call receive. If the user has no local row, no dialog
	 * is built.
	 */
	public static void showUserActions(final BaseActivity activity, int userId, int groupId, ContactAction[] actions, boolean cancelable, boolean groupChatCheck) {
		// The current user gets no menu, and the method returns before it touches the database.
		if (userId == AppSettings.userId) { return; }

		ArrayList<ContactAction> actionList = new ArrayList<>();
		// actionList stays empty when actions is null or empty, and every size() == 0 check below
		// then reads an empty list as "show all".
		if (actions != null) {
			actionList = new ArrayList<>(Arrays.asList(actions));
		}

		final int f_userId = userId;
		// Read before the transaction opens. Together with the target user's own has_taman column,
		// it gates the appointment row.
		boolean hasTaman = AppDatabase.hasTamanGroup(activity);

		final BaseDatabase db = AppDatabase.getInstance(activity);
		try {
			// Every read below runs inside one transaction. The finally block ends it even when a
			// query or view call throws, and the transaction is marked successful even when no
			// user row exists.
			db.beginTransaction(false);

			Contact assignment = AppDatabase.getContactRoleForUser(activity, f_userId, false);
			boolean guardHouse = assignment.role == Contact.ContactRole.GuardHouse;
			boolean managementOffice = assignment.role == Contact.ContactRole.ManagementOffice;
			// Office and guard house accounts only offer chat and call
			if (managementOffice || guardHouse) {
				actionList = new ArrayList<>(Arrays.asList(ContactAction.Chat, ContactAction.Call));
			}

			final Cursor userCursor = db.rawQuery("SELECT * FROM users WHERE userid = " + f_userId);
			// With no matching users row this whole block is skipped, so no dialog is created or
			// shown.
			if (userCursor.getCount() > 0) {
				userCursor.moveToFirst();

				boolean userHasTaman = userCursor.getInt(userCursor.getColumnIndex("has_taman")) == 1;

				final Dialog dialog = new Dialog(activity);
				dialog.setCanceledOnTouchOutside(cancelable);
				dialog.setCancelable(true);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(ViewResIds.menuDialog);
				final LinearLayout layout = (LinearLayout) dialog.findViewById(ViewIds.menuContainer);

				String userName = userCursor.getString(userCursor.getColumnIndex("name"));
				String displayName = userCursor.getString(userCursor.getColumnIndex("contact_name"));
				String displayPhone = userCursor.getString(userCursor.getColumnIndex("contact_email"));

				// The call options and the appointment options use the saved contact name when it
				// is set, and the account name otherwise; for example, contact_name "Home" with
				// name "user1" gives "Home".
				final String friendName = displayName.length() > 0 ? displayName : userName;

				// Builds the secondary title lines: the contact name, then contact_email when it
				// differs from the contact name. An office or guard-house role replaces both lines
				// with its role label.
				String name = displayName.length() > 0 ? "<br />" + displayName : "";
				if (displayPhone.length() > 0 && !displayPhone.equals(displayName)) {
					name += "<br />" + displayPhone;
				}
				if (managementOffice) {
					name = "<br />" + activity.getString(StringRes.managementOffice);
				} else if (guardHouse) {
					name = "<br />" + activity.getString(StringRes.guardHouse);
				}

				// Non-empty extra lines are wrapped in two small tags, so they render smaller than
				// the bold account name placed before them.
				if (name.length() > 0) {
					name = "<small><small>" + name + "</small></small>";
				}

				TextView tvName = (TextView) dialog.findViewById(ViewIds.menuTitle);
				tvName.setGravity(Gravity.CENTER);
				tvName.setTypeface(null, Typeface.NORMAL);
				tvName.setText(Html.fromHtml("<b>" + userName + "</b>" + name));

				// The flag can only be narrowed from the caller's value by the two checks below.
				// If groupChatCheck is false, neither query runs.
				boolean chatWithoutFriend = groupChatCheck;

				// When a group is given, the flag stays true only if the group's
				// memberlist_chat_without_friend value is the string "0".
				if (chatWithoutFriend && groupId > 0) {
					String memberlistChatWithoutFriend = AppDatabase.getInstance(activity).queryFirstString("SELECT memberlist_chat_without_friend FROM groups WHERE groupid = " + groupId, false);
					chatWithoutFriend = memberlistChatWithoutFriend.equals("0");
				}

				// Next, the flag stays true only if the user has no groupusers rows with
				// chat_without_friend = 1. Example: groupChatCheck is true and the group column is
				// "0", but two such rows give a count of "2", so the flag ends false.
				if (chatWithoutFriend) {
					String groupUserChatWithoutFriend = AppDatabase.getInstance(activity).queryFirstString("SELECT COUNT(*) FROM groupusers WHERE userid = " + f_userId + " AND chat_without_friend = 1", false);
					chatWithoutFriend = groupUserChatWithoutFriend.equals("0");
				}

				final boolean f_chatWithoutFriend = chatWithoutFriend;

				// Each row handler below starts its action and then dismisses the menu. createView
				// receives a different last argument on Honeycomb and later.
				if (actionList.size() == 0 || actionList.contains(ContactAction.Chat)) {
					layout.addView(
							new MenuRow(activity.getString(StringRes.chat), DrawableResIds.chat, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AppUtils.openChat(activity, f_userId, f_chatWithoutFriend, null);
									dialog.dismiss();
								}
							}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
					);
				}

				if (actionList.size() == 0 || actionList.contains(ContactAction.Profile)) {
					layout.addView(
							new MenuRow(activity.getString(StringRes.viewProfile), DrawableResIds.profile, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AppUtils.openUserProfile(activity, f_userId);
									dialog.dismiss();
								}
							}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
					);
				}

				if (actionList.size() == 0 || actionList.contains(ContactAction.Call)) {
					// Office and guard-house accounts label the same call-options row "Contact"
					// instead of "Call".
					String callOptionsText = activity.getString(StringRes.call);
					if (managementOffice || guardHouse) {
						callOptionsText = activity.getString(StringRes.contact);
					}
					layout.addView(
							new MenuRow(callOptionsText, DrawableResIds.call, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AppUtils.showCallOptions(activity, friendName, f_userId, f_chatWithoutFriend);
									dialog.dismiss();
								}
							}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
					);

					// The direct-dial row needs a stored number longer than five characters:
					// "12345" gets no row, while "123456" does. This row is offered only where the
					// Call row is.
					final String f_phone = userCursor.getString(userCursor.getColumnIndex("contact_phonenumber"));
					if (f_phone.length() > 5) {
						layout.addView(
								new MenuRow(String.format(activity.getString(StringRes.callPhoneNumber), f_phone), DrawableResIds.call, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										AppUtils.dialPhoneNumber(activity, f_phone);
										dialog.dismiss();
									}
								}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
						);
					}
				}

				// Membership is tested by turning the id into a string and looking it up in the
				// split comma-separated setting; for example, friendIds "4,17,23" with userId 17
				// matches.
				boolean isFriend = AppUtils.splitByComma(AppSettings.friendIds).contains("" + userId);
				if (isFriend) {
					if (actionList.size() == 0 || actionList.contains(ContactAction.MakeAppointment)) {
						// The appointment row appears only for friends, and only when either the
						// current user belongs to a taman group or the target user's has_taman
						// column is 1.
						if (hasTaman || userHasTaman) {
							layout.addView(
									new MenuRow(activity.getString(StringRes.makeAppointment), DrawableResIds.appointment, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											showAppointmentOptions(activity, friendName, f_userId);
											dialog.dismiss();
										}
									}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
							);
						}
					}

					// The location and emergency rows appear only when their feature setting is
					// exactly 1. Each one shows either its add variant or its remove variant,
					// depending on whether the user's id is already in the matching list.
					if (AppSettings.enableMap == 1) {
						if (actionList.size() == 0 || actionList.contains(ContactAction.ShareLocation)) {
							boolean locationPublicAllowed = AppUtils.splitByComma(AppSettings.locationPublicTo).contains("" + f_userId);
							if (!locationPublicAllowed) {
								layout.addView(
										new MenuRow(activity.getString(StringRes.shareLocation), DrawableResIds.location, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												SyncApi.addLocationPublicTo(activity, f_userId, null, true);
												dialog.dismiss();
											}
										}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
								);
							} else {
								layout.addView(
										new MenuRow(activity.getString(StringRes.stopSharingLocation), DrawableResIds.location, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												SyncApi.removeLocationPublicTo(activity, f_userId, null, true);
												dialog.dismiss();
											}
										}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
								);
							}
						}
					}

					if (AppSettings.enableEmergency == 1) {
						if (actionList.size() == 0 || actionList.contains(ContactAction.EmergencyContact)) {
							boolean panicPushEnabled = AppUtils.splitByComma(AppSettings.panicPushTo).contains("" + f_userId);
							if (!panicPushEnabled) {
								layout.addView(
										new MenuRow(activity.getString(StringRes.addEmergencyContact), DrawableResIds.emergency, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												SyncApi.addEmergencyContact(activity, f_userId, null, true);
												dialog.dismiss();
											}
										}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
								);
							} else {
								layout.addView(
										new MenuRow(activity.getString(StringRes.removeEmergencyContact), DrawableResIds.emergency, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												SyncApi.removeEmergencyContact(activity, f_userId, null, true);
												dialog.dismiss();
											}
										}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
								);
							}
						}
					}
				} else {
					// For non-friends, the single AddFriend filter covers three states checked in
					// order: an incoming request (accept and reject rows), then a sent request
					// (cancel row), and otherwise an add-friend row.
					if (actionList.size() == 0 || actionList.contains(ContactAction.AddFriend)) {
						boolean isFriendRequested = AppUtils.splitByComma(AppSettings.friendRequests).contains("" + userId);
						if (isFriendRequested) {
							layout.addView(
									new MenuRow(activity.getString(StringRes.acceptFriendRequest), DrawableResIds.check, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											SyncApi.confirmRespondFriendRequest(activity, f_userId, true, null, true);
											dialog.dismiss();
										}
									}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
							);
							layout.addView(
									new MenuRow(activity.getString(StringRes.rejectFriendRequest), DrawableResIds.remove, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											SyncApi.confirmRespondFriendRequest(activity, f_userId, false, null, true);
											dialog.dismiss();
										}
									}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
							);
						} else {
							boolean isFriendRequestSent = AppUtils.splitByComma(AppSettings.sentFriendRequests).contains("" + userId);

							if (isFriendRequestSent) {
								layout.addView(
										new MenuRow(activity.getString(StringRes.cancelFriendRequest), DrawableResIds.remove, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												SyncApi.confirmCancelSentRequest(activity, f_userId, null, true);
												dialog.dismiss();
											}
										}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
								);
							} else {
								layout.addView(
										new MenuRow(activity.getString(StringRes.addFriend), DrawableResIds.addFriend, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												SyncApi.confirmAddFriend(activity, f_userId, null, true);
												dialog.dismiss();
											}
										}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
								);
							}
						}
					}
				}

				if (actionList.size() == 0 || actionList.contains(ContactAction.Block)) {
					// One row toggles blocking: it shows unblock when the id is in blockedIds and
					// block otherwise.
					boolean isBlocked = AppUtils.splitByComma(AppSettings.blockedIds).contains("" + userId);
					if (isBlocked) {
						layout.addView(
								new MenuRow(activity.getString(StringRes.unblock), DrawableResIds.block, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										SyncApi.unblockUser(activity, f_userId, null, true);
										dialog.dismiss();
									}
								}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
						);
					} else {
						layout.addView(
								new MenuRow(activity.getString(StringRes.block), DrawableResIds.block, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										SyncApi.blockUser(activity, f_userId, null, true);
										dialog.dismiss();
									}
								}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
						);
					}
				}

				if (actionList.size() == 0 || actionList.contains(ContactAction.WriteNotice)) {
					// Needs a real group and the can_write_notice role permission for that group.
					// The simple user-menu call passes group 0, so it never shows this row.
					if (groupId > 0 && AppSettings.hasRolePermission("can_write_notice", groupId)) {
						layout.addView(
								new MenuRow(activity.getString(StringRes.writeNotice), DrawableResIds.notice, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The notice editor receives the group and the target
										// user. REORDER_TO_FRONT brings an existing editor
										// instance forward instead of starting another one.
										Intent i = new Intent(activity, WriteNewsActivity.class);
										i.putExtra("type", "notice");
										i.putExtra("groupid", groupId);
										i.putExtra("notice_to_userid", f_userId);
										i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										activity.startActivity(i);
										dialog.dismiss();
									}
								}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
						);
					}
				}

				// Unfriend is added last, and only for friends, so it always sits below the block
				// and notice rows.
				if (isFriend) {
					if (actionList.size() == 0 || actionList.contains(ContactAction.Unfriend)) {
						layout.addView(
								new MenuRow(activity.getString(StringRes.unfriend), DrawableResIds.remove, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										SyncApi.removeFriend(activity, f_userId, null);
										dialog.dismiss();
									}
								}).createView(activity, layout, AppUtils.isHoneycombOrLater() ? 2 : -1)
						);
					}
				}

				// The background is set and the dialog shown only after all rows exist. The
				// vibration is a short cue that runs once the menu is visible.
				dialog.getWindow().setBackgroundDrawableResource(AppColors.dialogBackground);
				dialog.show();

				AppUtils.vibrate(activity, 30);
			}
			// The cursor is closed whether or not a row was found.
			userCursor.close();

			db.markTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Opens the user menu with group 0 and no action filter, so every applicable action except the
	 * group notice row is offered.
	 */
	public static void showUserActionsSimple(final BaseActivity activity, int userId, boolean cancelable) {
		ContactDialogs.showUserActions(activity, userId, 0, null, true, cancelable);
	}

	/**
	 * Wires three cascading spinners: picking a country reloads the states, picking a state
	 * reloads the cities, and each pick is reported to listener. Each spinner shows the values of
	 * a LinkedHashMap whose insertion order matches adapter positions, so a selected position maps
	 * back to its id at the same index in keySet. The initial selections come from the saved
	 * country, state and city ids in AppSettings.
	 */
	public static void setupLocationSpinners(final BaseActivity activity, final Spinner sCountry, final boolean showChooseCountry, final Spinner sState, final Spinner sCity, final LocationSelectListener listener) {
		final LinkedHashMap<Integer, String> countryNames = new LinkedHashMap<Integer, String>();
		final LinkedHashMap<Integer, String> stateNames = new LinkedHashMap<Integer, String>();
		final LinkedHashMap<Integer, String> cityNames = new LinkedHashMap<Integer, String>();

		// Shared with CountrySelectListener across picks. It records the countries whose states
		// were synced while these spinners exist, so a later pick of the same country skips the
		// network request.
		final ArrayList<Integer> loadedCountries = new ArrayList<>();

		// Key 0 is the placeholder row. CountrySelectListener treats id 0 as needing no sync.
		if (showChooseCountry) {
			countryNames.put(0, activity.getString(StringRes.pleaseSelect));
		}

		countryNames.putAll(AddressDatabase.getCountryNames(activity, ""));

		sCountry.setAdapter(
				new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, countryNames.values().toArray(new String[0]))
		);

		sCountry.setOnItemSelectedListener(new CountrySelectListener(countryNames, listener, stateNames, activity, sState, loadedCountries, sCountry));

		// Preselects the saved country by the position of its key. When indexOf returns -1 because
		// the id is not listed, the spinner keeps its first item. For keys [0, 60, 65] and a saved
		// countryId of 65, the index is 2.
		int selectedIndex = Arrays.asList(countryNames.keySet().toArray(new Integer[0])).indexOf(AppSettings.countryId);
		if (selectedIndex >= 0) {
			sCountry.setSelection(selectedIndex);
		}

		sState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> view, View selectedView, int position, long id) {
				// Maps the position back to an id: with states {0: placeholder, 14: …, 15: …},
				// position 2 yields 15. The map is the one StateListRefresher refills.
				int stateId = AppUtils.parseIntOrZero(stateNames.keySet().toArray()[position].toString());
				AppUtils.logDebug("stateId selected " + stateId);
				listener.onStateChanged(stateId);

				// The city map is rebuilt from scratch on every state pick, keeping the
				// placeholder at key 0, and a new adapter replaces the old one.
				cityNames.clear();
				cityNames.put(0, activity.getString(StringRes.pleaseSelect));
				cityNames.putAll(AddressDatabase.getCitiesByState(activity, stateId));

				sCity.setAdapter(
						new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, cityNames.values().toArray(new String[0]))
				);

				// The saved city is preselected only if it belongs to the chosen state; otherwise
				// the placeholder stays selected.
				int selectedIndex = Arrays.asList(cityNames.keySet().toArray(new Integer[0])).indexOf(AppSettings.cityId);
				if (selectedIndex >= 0) {
					sCity.setSelection(selectedIndex);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		sCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> view, View selectedView, int position, long id) {
				// Maps the position to the city id the same way as for states; the placeholder
				// yields 0.
				int cityId = AppUtils.parseIntOrZero(cityNames.keySet().toArray()[position].toString());
				AppUtils.logDebug("cityId selected " + cityId);
				listener.onCityChanged(cityId);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

	}

	/**
	 * On devices before Honeycomb, asks every MyImageView under the root view to reload if needed.
	 * On Honeycomb and later, or when the activity has no root view, it does nothing.
	 */
	public static void refreshPhotoViews(Activity activity) {
		if (AppUtils.isHoneycombOrLater()) { return; }
		ViewGroup root = (ViewGroup) activity.findViewById(ViewIds.rootView);
		if (root != null) {
			ArrayList<View> views = findViewsByClass(root, MyImageView.class);
			if (views.size() > 0) {
				for (View view : views) {
					((MyImageView) view).reloadIfNeeded();
				}
			}
		}
	}

	/**
	 * Receives the id chosen in each location spinner. Placeholder rows report 0.
	 */
	public static interface LocationSelectListener {
		public void onCountryChanged(int countryId);
		public void onStateChanged(int stateId);
		public void onCityChanged(int cityId);
	}

	/**
	 * Receives the picked group id. The picker reports 0 for the all-groups row and -1 for the
	 * no-group row.
	 */
	public static interface GroupSelectListener {
		public void onGroupPicked(int groupId);
	}

	/**
	 * Same as showGroupPickerFull, with a cancelable dialog.
	 */
	public static void showGroupPicker(Activity activity, int selectedGroupId, ArrayList<Integer> limitToGroupIds, boolean showNoneOption, boolean showAllOption, String filterBy, boolean dimBackground, boolean pickFirstIfOnlyOne, GroupSelectListener listener) {
		showGroupPickerFull(activity, selectedGroupId, limitToGroupIds, showNoneOption, showAllOption, filterBy, dimBackground, pickFirstIfOnlyOne, listener, true);
	}

	/**
	 * Lists system-created groups sorted by name, narrowed by filterBy or limitToGroupIds, plus
	 * optional all (id 0) and none (id -1) rows, and reports the pick to listener. With no rows at
	 * all it shows a toast instead of a dialog. With exactly one row and pickFirstIfOnlyOne set,
	 * it calls the listener directly and never shows the dialog. Otherwise it shows the dialog and
	 * scrolls to the selected group.
	 */
	public static void showGroupPickerFull(Activity activity, int selectedGroupId, ArrayList<Integer> limitToGroupIds, boolean showNoneOption, boolean showAllOption, String filterBy, boolean dimBackground, boolean pickFirstIfOnlyOne, GroupSelectListener listener, boolean cancelable) {
		ArrayList<Integer> groupIds = new ArrayList<Integer>();

		Dialog dialog = new Dialog(activity);
		final Dialog f_dialog = dialog;

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.setCancelable(cancelable);
		dialog.setContentView(ViewResIds.menuDialog);

		LinearLayout layout = (LinearLayout) dialog.findViewById(ViewIds.menuContainer);

		TextView tvName = (TextView) dialog.findViewById(ViewIds.menuTitle);
		tvName.setText(StringRes.selectGroup);

		View viewToScroll = null;
		// The all-groups row is skipped when the caller limits the list to a single group, for
		// example limitToGroupIds [7].
		if (showAllOption && (limitToGroupIds == null || limitToGroupIds.size() > 1)) {
			View v = createGroupItemView(activity, selectedGroupId, f_dialog, layout, 0, activity.getString(StringRes.allGroups), listener);
			layout.addView(v);
			groupIds.add(0);
		}
		if (showNoneOption) {
			View v = createGroupItemView(activity, selectedGroupId, f_dialog, layout, -1, activity.getString(StringRes.noGroup), listener);
			layout.addView(v);
			groupIds.add(-1);
		}

		BaseDatabase db = AppDatabase.getInstance(activity);
		try {
			db.beginTransaction(false);

			// Each known filterBy keyword adds one SQL condition; unknown keywords and null add
			// none. nfc_patrol_v1_and_v2 always includes check-in groups, and nfc_patrol_v2
			// includes them only when NFC check-in is enabled.
			String filterSql = "";
			if (filterBy != null) {
				if (filterBy.equals("wall")) {
					filterSql += " AND wall_enabled = 1";
				} else if (filterBy.equals("taman")) {
					filterSql += " AND grouptype = 'taman'";
				} else if (filterBy.equals("whoopie")) {
					filterSql += " AND group_developer = 'whoopie'";
				} else if (filterBy.equals("write_news")) {
					filterSql += " AND write_news_enabled = 1";
				} else if (filterBy.equals("write_feedback")) {
					filterSql += " AND write_feedback_enabled > 0";
				} else if (filterBy.equals("nfc_patrol_v1_and_v2") || (filterBy.equals("nfc_patrol_v2") && AppUtils.isNfcCheckInEnabled())) {
					filterSql += " AND (nfc_patrol_v2_enabled = 1 OR nfc_check_in_enabled = 1)";
				} else if (filterBy.equals("nfc_patrol_v2")) {
					filterSql += " AND nfc_patrol_v2_enabled = 1";
				}
			}

			// This is an assignment, not an append, so a non-empty limit list replaces any
			// filterBy condition built above. For example, filterBy "wall" with limit [3, 9]
			// queries only groupid IN (3,9).
			if (limitToGroupIds != null && limitToGroupIds.size() > 0) {
				filterSql = " AND groupid IN (" + AppUtils.joinWithComma(limitToGroupIds) + ")";
			}

			final Cursor groupsCursor = db.rawQuery("SELECT * FROM groups WHERE issystemcreated = 1 " + filterSql + " order by groupname asc");
			if (groupsCursor.getCount() > 0) {
				groupsCursor.moveToFirst();
				while (!groupsCursor.isAfterLast()) {
					int groupId = groupsCursor.getInt( groupsCursor.getColumnIndex("groupid") );

					String groupName = groupsCursor.getString( groupsCursor.getColumnIndex("groupname") );
					View v = createGroupItemView(activity, selectedGroupId, f_dialog, layout, groupId, groupName, listener);
					layout.addView(v);
					// The first listed row that matches the selected group becomes the scroll
					// target.
					if (viewToScroll == null && groupId == selectedGroupId) {
						viewToScroll = v;
					}

					groupIds.add(groupId);

					groupsCursor.moveToNext();
				}
			}
			groupsCursor.close();

			db.markTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// groupIds also counts the pseudo rows. With showNoneOption set and no matching groups the
		// list is [-1], so pickFirstIfOnlyOne reports -1 without showing the dialog.
		if (groupIds.size() == 0) {
			AppUtils.showToastFromResource(activity, StringRes.noGroupsFound);
		} else if (groupIds.size() == 1 && pickFirstIfOnlyOne && listener != null) {
			listener.onGroupPicked(groupIds.get(0));
		} else {
			// When dimBackground is false, the window's dim flag is cleared so the screen behind
			// stays undimmed.
			if (!dimBackground) {
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
			dialog.getWindow().setBackgroundDrawableResource(AppColors.dialogBackground);
			dialog.show();

			if (viewToScroll != null) {
				final ScrollView scrollView = (ScrollView) f_dialog.findViewById(ViewIds.scrollView);
				if (scrollView != null) {
					final View f_viewToScroll = viewToScroll;
					// Posted so that it runs after layout, when getTop holds a measured value. The
					// 80 px margin leaves the row below the top edge, and rows within 80 px of the
					// top cause no scroll; for example, getTop 500 scrolls to 420.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							int scrollY = f_viewToScroll.getTop() - 80;
							if (scrollY > 0) {
								scrollView.smoothScrollTo(0, scrollY);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Shows a group's details. A group stored locally shows its name and description at once,
	 * hides the join button, then refreshes its description and photo from the server. An unknown
	 * group falls back to the JSON object, which also supplies the member count and join state.
	 * When the row is missing and object is null, nothing is shown.
	 */
	public static void showGroupInfo(final Activity activity, final int f_groupId, final JSONObject object) {
		final Dialog dialog = new Dialog(activity);
		final Dialog f_dialog = dialog;

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(ViewResIds.groupInfoDialog);

		// Photos are requested at the screen width and 300 dp high.
		int photoSize = dpToPx(activity, 300);
		final int screenWidth = getScreenWidth(activity);
		final int f_photoSize = photoSize;

		boolean groupExists = false;
		BaseDatabase db = AppDatabase.getInstance(activity);
		try {
			db.beginTransaction(false);

			Cursor groupCursor = db.rawQuery("SELECT * FROM groups WHERE groupid = " + f_groupId);
			if (groupCursor.getCount() > 0) {
				groupExists = true;
				groupCursor.moveToFirst();
				GroupInfo groupInfo = new GroupInfo(groupCursor);

				((TextView) dialog.findViewById(ViewIds.groupName)).setText( groupInfo.groupName );

				String groupDesc = groupInfo.groupDesc;
				if (groupDesc == null || groupDesc.length() == 0) { groupDesc = ""; }
				((TextView) dialog.findViewById(ViewIds.groupDesc)).setText( groupDesc );
				// Locally stored groups get no join button.
				dialog.findViewById(ViewIds.joinButton).setVisibility(View.GONE);

				Button buttonOK = ((Button) dialog.findViewById(ViewIds.okButton));
				buttonOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});

				// The async response writes the new description back into the groups row before
				// showing it, so later local reads see the server text.
				String postData = "groupid=" + f_groupId;
				SyncApi.requestAsync(activity, "groups/get-group-info.php", postData, new SyncApi.ResponseListener() {
					@Override
					public void onResponse(SyncApi.ApiResponse response) {
						if (f_dialog == null || activity == null) { return; }
						MyImageView photoView = (MyImageView) f_dialog.findViewById(ViewIds.image);
						if (!AppUtils.isHoneycombOrLater()) {
							photoView.sampleSize = 2;
						}
						// download is cleared for any successful response, even when a missing
						// JSON field sends control to the catch. The local group photo fallback
						// below therefore runs only for an unsuccessful response.
						boolean download = true;
						if (response.isSuccess()) {
							try {
								JSONObject jsonObject = response.json;
								String groupDesc = jsonObject.getString("desc");
								String descPhotoName = jsonObject.getString("descphoto");
								AppDatabase.getInstance(activity).executeAtomically("UPDATE groups SET groupdesc = '" + BaseDatabase.escapeQuotes(groupDesc) + "' WHERE groupid = " + f_groupId);

								if (groupDesc == null || groupDesc.length() == 0) { groupDesc = ""; }
								((TextView) dialog.findViewById(ViewIds.groupDesc)).setText( groupDesc );
								photoView.setViewToHideAfterDone( dialog.findViewById(ViewIds.imageProgress) );
								// setUrlWithSize hides the progress view when it finishes; the other
								// branch hides it directly.
								if (descPhotoName.length() != 0) {
									photoView.setUrlWithSize(descPhotoName, DrawableResIds.defaultGroupPhoto, "group-", screenWidth, f_photoSize);
								} else {
									photoView.setGroupPhoto(f_groupId, screenWidth);
									dialog.findViewById(ViewIds.imageProgress).setVisibility(View.GONE);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							download = false;
						}
						if (download) {
							photoView.setGroupPhoto(f_groupId, screenWidth);
						}
					}
				});
			}
			groupCursor.close();

			db.markTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// setLayout runs after show so that the displayed window is widened to the full screen
		// width.
		if (groupExists) {
			dialog.show();
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		} else if (object != null) {

			try {
				((TextView) dialog.findViewById(ViewIds.groupName)).setText( object.getString("name") );

				String groupDesc = object.getString("desc");
				if (groupDesc == null || groupDesc.length() == 0) { groupDesc = ""; }
				((TextView) dialog.findViewById(ViewIds.groupDesc)).setText( groupDesc );

				// The member-count line is hidden when the count is zero or less.
				if (object.getInt("membercount") > 0) {
					((TextView) dialog.findViewById(ViewIds.memberCount)).setText( String.format(activity.getString(StringRes.memberCount), "" + object.getInt("membercount")) );
				} else {
					((TextView) dialog.findViewById(ViewIds.memberCount)).setVisibility(View.GONE);
				}

				MyImageView photoView = ((MyImageView) dialog.findViewById(ViewIds.image));
				photoView.setViewToHideAfterDone( dialog.findViewById(ViewIds.imageProgress) );
				if (!AppUtils.isHoneycombOrLater()) {
					photoView.sampleSize = 2;
				}

				String photoUrl = object.getString("photourl");
				if (photoUrl.length() > 0) {
					// With a photo URL, MyImageView hides the progress view itself when loading
					// finishes. With no URL, the default drawable is set and the progress view is
					// hidden directly, because nothing will finish loading.
					photoView.setUrlWithSize(photoUrl, DrawableResIds.defaultGroupPhoto, "grpt-", screenWidth, f_photoSize);
				} else {
					photoView.setResourceSource(DrawableResIds.defaultGroupPhoto, screenWidth, f_photoSize);
					dialog.findViewById(ViewIds.imageProgress).setVisibility(View.GONE);
				}

				Button buttonOK = ((Button) dialog.findViewById(ViewIds.okButton));
				buttonOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});

				// A nonzero iscp hides the join button. Otherwise ingroup decides: 0 offers a join
				// button, 3 offers to cancel a pending request, and any other value hides the
				// button.
				if (object.getInt("iscp") == 0) {
					if (object.getInt("ingroup") == 0) {
						Button buttonJoinAction = ((Button) dialog.findViewById(ViewIds.joinButton));
						buttonJoinAction.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								SyncApi.requestJoinGroup(activity, f_groupId, new Runnable() {
									@Override
									public void run() {
										try {
											// needapproval is read from the same object when the
											// join request completes. The button then shows either
											// request-sent or joined, and its listener is removed
											// so it cannot send again.
											if (object.getInt("needapproval") == 1) {
												((Button) dialog.findViewById(ViewIds.joinButton)).setText(StringRes.joinRequestSent);
												((Button) dialog.findViewById(ViewIds.joinButton)).setOnClickListener(null);
											} else {
												((Button) dialog.findViewById(ViewIds.joinButton)).setText(StringRes.joinedGroup);
												((Button) dialog.findViewById(ViewIds.joinButton)).setOnClickListener(null);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}, true);
							}
						});
					} else if (object.getInt("ingroup") != 3) {
						Button buttonJoinAction = ((Button) dialog.findViewById(ViewIds.joinButton));
						buttonJoinAction.setVisibility(View.GONE);
					} else {
						((Button) dialog.findViewById(ViewIds.joinButton)).setText(StringRes.cancelJoinRequest);
						Button buttonJoinAction = ((Button) dialog.findViewById(ViewIds.joinButton));
						buttonJoinAction.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								SyncApi.cancelJoinGroupRequest(activity, f_groupId, new Runnable() {
									@Override
									public void run() {
										((Button) dialog.findViewById(ViewIds.joinButton)).setText(StringRes.joinRequestCancelled);
										((Button) dialog.findViewById(ViewIds.joinButton)).setOnClickListener(null);
									}
								}, false);
							}
						});
					}
				} else {
					Button buttonJoinAction = ((Button) dialog.findViewById(ViewIds.joinButton));
					buttonJoinAction.setVisibility(View.GONE);
				}

				dialog.show();
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Colors a tab TextView as active or inactive. A tab with any tag set keeps its background
	 * drawable and gets a SRC_ATOP color filter; an untagged tab has its background replaced by
	 * the color resource. Padding is captured first and restored last because replacing a
	 * background can change a view's padding.
	 */
	public static void setTabHighlight(Activity activity, int tabViewId, boolean active) {
		TextView tv = (TextView) activity.findViewById(tabViewId);
		int paddingBottom = tv.getPaddingBottom();
		int paddingTop = tv.getPaddingTop();
		int paddingRight = tv.getPaddingRight();
		int paddingLeft = tv.getPaddingLeft();
		if (active) {
			if (tv.getTag() != null) {
				tv.getBackground().setColorFilter(activity.getResources().getColor(AppColors.tabActiveBackground), PorterDuff.Mode.SRC_ATOP);
			} else {
				tv.setBackgroundResource(AppColors.tabActiveBackground);
			}
			tv.setTextColor(activity.getResources().getColor(AppColors.tabActiveText));
		} else {
			if (tv.getTag() != null) {
				tv.getBackground().setColorFilter(activity.getResources().getColor(AppColors.tabInactiveBackground), PorterDuff.Mode.SRC_ATOP);
			} else {
				tv.setBackgroundResource(AppColors.tabInactiveBackground);
			}
			tv.setTextColor(activity.getResources().getColor(AppColors.tabInactiveText));
		}
		tv.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	/**
	 * A cancelable group picker with no id limit, which never auto-picks a single row.
	 */
	public static void showGroupPickerSimple(final Activity activity, int selectedGroupId, boolean showNoneOption, boolean showAllOption, String filterBy, boolean dimBackground, GroupSelectListener listener) {
		showGroupPickerFull(activity, selectedGroupId, null, showNoneOption, showAllOption, filterBy, dimBackground, false, listener, true);
	}

	/**
	 * Offers three appointment choices for a friend, with the friend's name placed into the first
	 * two labels. Labels and runnables are matched by array index, so reordering one array needs
	 * the same reordering in the other.
	 */
	public static void showAppointmentOptions(final Activity activity, String name, final int userId) {
		showOptionsDialog(
				activity,
				activity.getString(StringRes.appointmentTitle),
				new String[]{
						activity.getString(StringRes.appointmentInvite, name),
						activity.getString(StringRes.appointmentRequest, name),
						activity.getString(StringRes.appointmentOther),
				},
				new Runnable[]{
						new Runnable() {
							@Override
							public void run() {
								AppUtils.openGuestList(activity, 0, true, userId, 0, "guest");
							}
						},
						new Runnable() {
							@Override
							public void run() {
								AppUtils.openVisitFriend(activity, userId);
							}
						},
						new Runnable() {
							@Override
							public void run() {
								Intent i = new Intent(activity, PreAppointmentActionActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								i.putExtra("userid", userId);
								activity.startActivity(i);
							}
						},
				}
		);
	}

	/**
	 * Asks the user to update the app ("update required", "update now"). Confirming opens the app
	 * update page. Both buttons run onDone, which may be null.
	 */
	public static void confirmAppUpdate(final Context context, final Runnable onDone) {
		UiHelper.showConfirmDialog(
				context,
				context.getString(StringRes.update_required),
				context.getString(StringRes.update_required_message),
				context.getString(StringRes.update_now),
				context.getString(StringRes.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.openUrl(context, AppUtils.getAppUpdateUrl(context));
						if (onDone != null) { onDone.run(); }
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onDone != null) { onDone.run(); }
					}
				}
		);
	}

	/**
	 * Shows a list of the given users' names and profile photos; tapping a row opens that user's
	 * profile and leaves the list open. Null or empty input shows nothing. Ids with no local users
	 * row are left out, and the dialog still appears even when none of the ids match.
	 */
	public static void showUserList(final Context context, String title, ArrayList<Integer> userIds) {
		if (userIds != null && userIds.size() > 0) {
			Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setContentView(ViewResIds.menuDialog);
			dialog.setCanceledOnTouchOutside(true);
			((TextView) dialog.findViewById(ViewIds.menuTitle)).setText(title);
			LinearLayout layout = (LinearLayout) dialog.findViewById(ViewIds.menuContainer);

			BaseDatabase db = AppDatabase.getInstance(context);

			try {
				db.beginTransaction(false);

				// The CASE uses contact_name unless it is empty and the account name otherwise.
				// The ids are joined with commas into the IN list.
				final Cursor contactCursor = db.rawQuery("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name, userid FROM users WHERE userid IN (" + AppUtils.joinWithComma(userIds) + ")");
				if (contactCursor.getCount() > 0) {
					contactCursor.moveToFirst();

					while (!contactCursor.isAfterLast()) {
						int userId = contactCursor.getInt(contactCursor.getColumnIndex("userid"));
						String name = contactCursor.getString(contactCursor.getColumnIndex("name"));
						ImageViewHolder holder = new ImageViewHolder(context, layout);
						holder.setTitle(name);
						final int f_userId = userId;
						holder.getThumbView().setupProfilePhoto(f_userId);
						holder.setClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								AppUtils.openUserProfile(context, f_userId);
							}
						});
						layout.addView(holder.getView());

						contactCursor.moveToNext();
					}
				}
				contactCursor.close();

				db.markTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			dialog.show();
		}
	}

	/**
	 * Renders a 300 × 90 dp barcode.
	 */
	public static boolean showCode128(Context context, String data, ImageView thumbView) {
        int width = dpToPx(context, 300);
        int height = dpToPx(context, 90);
        return encodeCode128(context, data, thumbView, width, height);
	}

	/**
	 * Draws data as a Code 128 barcode into imageView and makes the view visible. The content is
	 * encoded as ISO-8859-1. Returns true on success; returns false after printing the stack trace
	 * when the writer throws WriterException, in which case the view is not changed.
	 */
	public static boolean encodeCode128(Context context, String data, ImageView imageView, int w, int h) {
        Writer writer = new Code128Writer();
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
            BitMatrix result = writer.encode(data, BarcodeFormat.CODE_128, w, h, hints);

            // Sizes come from the returned matrix rather than from w and h, because the writer can
            // produce a matrix of a different size.
            int width = result.getWidth();
            int height = result.getHeight();
            int[] pixels = new int[width * height];

            // The pixel array is row-major, so module (x, y) lands at index y * width + x; for
            // width 600, (5, 2) is index 1205. Set modules become black and all others white.
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
	                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, width, 0, 0, width, height);
            imageView.setImageBitmap(bmp);
            imageView.setVisibility(View.VISIBLE);

            return true;

        } catch (WriterException e1) {
            e1.printStackTrace();
        }

        return false;
	}

	/**
	 * Uses the same rendering as encodeCode128, but for a square QR code of about targetSize
	 * pixels, with UTF-8 content and the given error-correction level. Returns false on
	 * WriterException.
	 */
	public static boolean encodeQrCode(Context context, String data, ImageView imageView, int targetSize, ErrorCorrectionLevel errorCorrectionLevel) {
		try {
			com.google.zxing.qrcode.QRCodeWriter writer = new com.google.zxing.qrcode.QRCodeWriter();
			Map<EncodeHintType,Object> hints = new EnumMap<>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);

			BitMatrix bitMatrix = writer.encode(data, BarcodeFormat.QR_CODE, targetSize, targetSize, hints);

			int width = bitMatrix.getWidth();
			int height = bitMatrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				int offset = y * width;
				for (int x = 0; x < width; x++) {
					pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bmp.setPixels(pixels, 0, width, 0, 0, width, height);

			imageView.setImageBitmap(bmp);
			imageView.setVisibility(View.VISIBLE);

			return true;
		} catch (WriterException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static boolean showQrCode(Context context, String data, ImageView imageView, ErrorCorrectionLevel errorCorrectionLevel) {
		// The QR code is requested at 300 dp square.
		int targetSize = dpToPx(context, 300);
		return encodeQrCode(context, data, imageView, targetSize, errorCorrectionLevel);
	}

	/**
	 * On devices before Honeycomb, unloads the image of every MyImageView under the root view. On
	 * later devices, or when there is no root view, it does nothing.
	 */
	public static void refreshMyImageViews(Activity activity) {
		if (AppUtils.isHoneycombOrLater()) { return; }
		ViewGroup root = (ViewGroup) activity.findViewById(ViewIds.rootView);
		if (root != null) {
			ArrayList<View> views = findViewsByClass(root, MyImageView.class);
			if (views.size() > 0) {
				for (View view : views) {
					((MyImageView) view).unloadImage();
				}
			}
		}
	}

	/**
	 * Offers three request types. Each opens RequestCommunityActivity with a different "action"
	 * extra, and labels are matched to runnables by index.
	 */
	public static void showCommunityOptions(final Activity activity) {
		showOptionsDialog(
				activity,
				activity.getString(StringRes.requestCommunityTitle),
				new String[]{
						activity.getString(StringRes.requestCommunity),
						activity.getString(StringRes.requestStore),
						activity.getString(StringRes.requestTaman),
				},
				new Runnable[]{
						new Runnable() {
							@Override
							public void run() {
								Intent i = new Intent(activity, RequestCommunityActivity.class);
								i.putExtra("action", "community");
								activity.startActivity(i);
							}
						},
						new Runnable() {
								@Override
								public void run() {
									Intent i = new Intent(activity, RequestCommunityActivity.class);
									i.putExtra("action", "store");
								activity.startActivity(i);
							}
						},
						new Runnable() {
							@Override
							public void run() {
								Intent i = new Intent(activity, RequestCommunityActivity.class);
								i.putExtra("action", "taman");
								activity.startActivity(i);
							}
						},
				}
		);
	}

	/**
	 * Divides the screen height by the column width in pixels using integer division, then
	 * multiplies by 1.8 and truncates. Example: 1920 px and 200 px give 1920 / 200 = 9, 9 × 1.8 =
	 * 16.2, so 16. A requested width that converts to 0 px throws ArithmeticException.
	 */
	public static int computeColumnCount(Activity activity, int requiredColumnWidth) {
		int screenHeight = getScreenHeight(activity);
		int columnWidth = UiHelper.dpToPx(activity, requiredColumnWidth);
		return (int) (screenHeight / columnWidth * 1.8);
	}

	public static int getLauncherIconSize(Context context) {
		int launcherIconSize;
		// API 11 and later ask ActivityManager for the launcher's large icon size; older devices
		// fall back to the platform app_icon_size dimension. Both results are in pixels.
		if (Build.VERSION.SDK_INT >= 11) {
			launcherIconSize = ((ActivityManager)
					context.getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize();
		} else {
			launcherIconSize = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
		}
		return launcherIconSize;
	}

	/**
	 * onMemberToggled fires on every row tap, after the selection has changed. onMembersConfirmed
	 * fires only from the confirm button, with the current selection.
	 */
	public static interface MemberSelectListener {
		void onMemberToggled(UserProfile member);
		void onMembersConfirmed(ArrayList<UserProfile> selectedMembers);
	}

	/**
	 * A member picker with no confirm button and no exclusions, so the listener only receives
	 * toggle events.
	 */
	public static Dialog showMemberPicker(final Activity activity, MemberSelectListener listener) {
		return showMemberPickerFull(activity, listener, null, null);
	}

	/**
	 * Lists the current user's friends, sorted by display name and skipping excludeUserIds.
	 * Returns null without building a dialog when friendIds is empty. When no friend remains after
	 * the exclusions, it shows a toast and returns the dismissed dialog, which was never shown.
	 */
	public static Dialog showMemberPickerFull(final Activity activity, final MemberSelectListener listener, String confirmButtonText, final ArrayList<Integer> excludeUserIds) {
		if (AppSettings.friendIds.length() == 0) {
			return null;
		}

		final Dialog dialog = new Dialog(activity);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(ViewResIds.optionsDialog);

		LinearLayout layout = (LinearLayout) dialog.findViewById(ViewIds.optionsContainer);
		// selected is shared by every row handler and the confirm button. The listener receives
		// this same list object, so later taps would change a list it still holds.
		final ArrayList<UserProfile> selected = new ArrayList<>();

		TextView tvName = (TextView) dialog.findViewById(ViewIds.optionsTitle);
		tvName.setText(StringRes.selectFriends);

		Button buttonSubmit = (Button) dialog.findViewById(ViewIds.submitButton);
		// Without confirmButtonText there is no submit button and the checkboxes are not made
		// visible, but each tap still flips the checkbox state and updates selected.
		buttonSubmit.setVisibility(confirmButtonText != null ? View.VISIBLE : View.GONE);
		if (confirmButtonText != null) {
			buttonSubmit.setText(confirmButtonText);
			buttonSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					listener.onMembersConfirmed(selected);
				}
			});
		}

		int userCount = 0;
		final BaseDatabase db = AppDatabase.getInstance(activity);
		try {
			db.beginTransaction(false);

			// Sorts by the lowercase contact_name when it is set and by the lowercase account name
			// otherwise, so sorting ignores case.
			Cursor contactCursor = db.rawQuery("SELECT * FROM users WHERE userid IN (" + AppSettings.friendIds + ") ORDER BY case when contact_name <> '' THEN LOWER(contact_name) ELSE LOWER(name) END ASC");

			if (contactCursor.getCount() > 0) {
				contactCursor.moveToFirst();
				while (!contactCursor.isAfterLast()) {
					final UserProfile profile = new UserProfile(contactCursor);

					if (excludeUserIds == null || !excludeUserIds.contains(profile.userId)) {
						ImageViewHolder holder = new ImageViewHolder(activity, layout);

						holder.getThumbView().setupProfilePhoto(profile.userId);
						holder.setTitle(profile.name);
						View view = holder.getView();
						final CheckBox box = (CheckBox) view.findViewById(ViewIds.checkBox);
						if (confirmButtonText != null) {
							box.setVisibility(View.VISIBLE);
							// The box is made non-clickable so that a tap goes to the row handler,
							// which flips the box and updates selected in one place.
							box.setClickable(false);
						}

						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								box.setChecked(!box.isChecked());

								if (box.isChecked()) {
									selected.add(profile);
								} else {
									selected.remove(profile);
								}
								listener.onMemberToggled(profile);
							}
						});
						layout.addView(view);

						userCount++;
					}

					contactCursor.moveToNext();
				}
			}
			contactCursor.close();

			db.markTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		if (userCount > 0) {
			dialog.getWindow().setBackgroundDrawableResource(AppColors.dialogBackground);
			dialog.show();
			UiHelper.setDialogWidthFill(dialog);
		} else {
			try { dialog.dismiss(); } catch (Exception e) {}
			AppUtils.showToastFromResource(activity, StringRes.noFriendsFound);
		}

		return dialog;
	}

	/**
	 * Plain options: each tap runs its action and closes the dialog.
	 */
	public static Dialog showOptionsDialog(final Activity activity, String title, String[] labels, Runnable[] actions) {
		return showOptionsDialogFull(activity, title, labels, actions, null, null, -1);
	}

	/**
	 * Options with a per-row icon. Each tap runs its action and closes the dialog.
	 */
	public static Dialog showOptionsDialogWithIcons(final Activity activity, String title, String[] labels, Runnable[] runnables, int[] iconResIds) {
		return showOptionsDialogFull(activity, title, labels, runnables, iconResIds, null, -1);
	}

	/**
	 * Shows a list of labeled options whose arrays are matched by index. Without confirmRunnables,
	 * a tap runs actionRunnables[i] and closes the dialog. With confirmRunnables, a tap runs the
	 * row's confirm runnable and moves the check marker to that row, and the Confirm button later
	 * runs the action of the marked row. selectedIndex picks the row marked at the start; -1 marks
	 * none.
	 */
	public static Dialog showOptionsDialogFull(final Activity activity, String title, String[] labels, Runnable[] actionRunnables, int[] iconResIds, final Runnable[] confirmRunnables, int selectedIndex) {
		final Dialog dialog = new Dialog(activity);
		final Dialog f_dialog = dialog;

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(ViewResIds.optionsDialog);

		final LinearLayout layout = (LinearLayout) dialog.findViewById(ViewIds.optionsContainer);

		if (title != null) {
			TextView tvName = (TextView) dialog.findViewById(ViewIds.optionsTitle);
			tvName.setText(title);
		} else {
			dialog.findViewById(ViewIds.optionsTitleBar).setVisibility(View.GONE);
		}

		View buttonSubmit = dialog.findViewById(ViewIds.submitButton);
		if (confirmRunnables != null) {
			((Button) buttonSubmit).setText(StringRes.confirm);
			buttonSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Run the action of the row whose marker is visible
					for(int i=0; i<layout.getChildCount(); i++) {
						View view2 = layout.getChildAt(i);
						if (view2.findViewById(ViewIds.image).getVisibility() == View.VISIBLE) {
							// The tag holds the row's original index into actionRunnables. This
							// can differ from its child position when null labels or actions were
							// skipped.
							actionRunnables[(Integer) view2.getTag()].run();
							f_dialog.dismiss();
							break;
						}
					}
				}
			});
		} else {
			buttonSubmit.setVisibility(View.GONE);
		}

		int iconSize = dpToPx(activity, 50);
		// labels drives the loop, so actionRunnables, and any iconResIds or confirmRunnables, must
		// be at least as long. A null label or a null action skips that row; for example, labels
		// [A, null, C] make two rows tagged 0 and 2.
		for(int i=0; i<labels.length; i++) {
			final String label = labels[i];
			if (label == null) { continue; }
			final Runnable runnable = actionRunnables[i];
			if (runnable == null) { continue; }
			final int f_i = i;

			View view = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.optionRow, layout, false);
			TextView tvText = (TextView) view.findViewById(ViewIds.rowText);
			tvText.setText(label);
			final MyImageView iconView = (MyImageView) view.findViewById(ViewIds.image);
			iconView.colorFilterColor = Color.parseColor("#888888");
			iconView.setClickable(false);

			// A non-null confirm runnable switches the row into select mode. A tap then runs it
			// and moves the marker here instead of running the action and closing.
			final Runnable runnable1 = confirmRunnables == null ? null : confirmRunnables[f_i];
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (runnable1 == null) {
						runnable.run();
						f_dialog.dismiss();
					} else {
						runnable1.run();
						for(int i=0; i<layout.getChildCount(); i++) {
							View view2 = layout.getChildAt(i);
							view2.findViewById(ViewIds.image).setVisibility(View.GONE);
						}
						iconView.setVisibility(View.VISIBLE);
					}
				}
			});

			// With icons, a 0 entry leaves that row's image view as the layout declares it.
			// Without icons, the image view becomes the check marker, shown only on the
			// selectedIndex row.
			if (iconResIds != null) {
				if (iconResIds[i] != 0) {
					iconView.setResourceSource(iconResIds[f_i], iconSize, iconSize);
					iconView.setVisibility(View.VISIBLE);
				}
			} else {
				iconView.rounded = false;
				iconView.setupResourcePhoto(DrawableResIds.check);
				if (f_i == selectedIndex) {
					iconView.setVisibility(View.VISIBLE);
				} else {
					iconView.setVisibility(View.GONE);
				}
			}

			// The Confirm handler needs this tag to find the action for the marked row.
			view.setTag(f_i);
			layout.addView(view);
		}

		dialog.getWindow().setBackgroundDrawableResource(AppColors.dialogBackground);
		dialog.show();

		return dialog;
	}

	/**
	 * Loads a user photo and queues a download when one is needed.
	 */
	public static Bitmap loadUserPhoto(Activity activity, int userId, int dimension, boolean decorated) {
		return loadUserPhotoBitmap(activity, userId, dimension, decorated, true, true);
	}

	/**
	 * Loads a group photo and queues a download when one is needed.
	 */
	public static Bitmap loadGroupPhoto(Context context, int groupId, int width, int height, boolean squareCrop, boolean decorated) {
		return loadGroupPhotoOrDefault(context, groupId, width, height, squareCrop, decorated, true);
	}

	/**
	 * Group ids -2 and -1 map to fixed drawables and never queue a download. Any other id loads
	 * photoDir/g<id>.jpg, or the default group drawable decoded with a sample factor of 2 when
	 * that file is absent.
	 */
	public static Bitmap loadGroupPhotoOrDefault(Context context, int groupId, int width, int height, boolean squareCrop, boolean decorated, boolean enqueuePhotoDownload) {
		Bitmap bitmap;
		if (groupId == -2) {
			bitmap = decodeResource(context.getResources(), DrawableResIds.otherGroupPhoto, width, height);
		} else if (groupId == -1) {
			bitmap = decodeResource(context.getResources(), DrawableResIds.noGroupPhoto, width, height);
		} else {
			String photoFilename = AppUtils.photoDir + "g" + groupId + ".jpg";
			File photoFile = new File(photoFilename);
			if (photoFile.exists()) {
				bitmap = decodeSampledFile(photoFilename, width, height);
			} else {
				bitmap = decodeResourceSampled(context.getResources(), DrawableResIds.defaultGroupPhoto, width, height, 2);
			}

			// Fetch the photo unless it is already known to be downloaded or missing
			if (enqueuePhotoDownload) {
				// A download is queued unless the file exists and its key is in
				// downloadedPhotoKeys, or the file is absent and its key is in emptyPhotoKeys.
				// Null key sets count as not containing the key. For group 12 the key is "g12".
				if ((!photoFile.exists() || GetPhotoIntentService.downloadedPhotoKeys == null || !GetPhotoIntentService.downloadedPhotoKeys.contains("g" + groupId)) && (photoFile.exists() || GetPhotoIntentService.emptyPhotoKeys == null || !GetPhotoIntentService.emptyPhotoKeys.contains("g" + groupId))) {
					Intent i = new Intent(context, GetPhotoIntentService.class);
					i.putExtra("in_groupid", groupId);
					// Uses the same job id as user photo requests, so group and user downloads go
					// to the same GetPhotoIntentService work queue.
					JobIntentService.enqueueWork(context, GetPhotoIntentService.class, 6706, i);
				}
			}
		}

		// Cropping is skipped when decoding returned null.
		if (squareCrop && bitmap != null) {
			bitmap = cropBitmapToSquare(bitmap);
		}

		return bitmap;
	}

	/**
	 * Loads a user photo, with the download left to the caller's enqueuePhotoDownload choice.
	 */
	public static Bitmap loadUserPhotoSized(Context context, int userId, int dimension, boolean decorated, boolean enqueuePhotoDownload) {
		return loadUserPhotoBitmap(context, userId, dimension, decorated, enqueuePhotoDownload, true);
	}

	/**
	 * Decodes a user photo at dimension × dimension pixels from the file chosen by
	 * getUserPhotoFile, falling back to a group or default drawable when the file is absent. It
	 * can queue a download, and it returns null when any step throws.
	 */
	public static Bitmap loadUserPhotoBitmap(Context context, int userId, int dimension, boolean decorated, boolean enqueuePhotoDownload, boolean assignDefaultKey) {
		try {
			File photoFile = getUserPhotoFile(context, userId);

			Bitmap bitmap = null;
			if (photoFile.exists()) {
				bitmap = decodeSampledFile(photoFile.getAbsolutePath(), dimension, dimension);
			} else {
				Contact assignment = AppDatabase.getContactRoleForUser(context, userId, enqueuePhotoDownload);
				// A user whose role contact has an id above zero shows that id's group photo
				// instead. This returns early, so no frame is drawn and no user photo download is
				// queued.
				if (assignment.id > 0) {
					return loadGroupPhotoOrDefault(context, assignment.id, dimension, dimension, false, decorated, enqueuePhotoDownload);
				} else {
					bitmap = decodeResource(context.getResources(), DrawableResIds.defaultUserPhoto, dimension, dimension);
				}
			}

			// The bitmap is scaled to an exact square first, then framed with a 3 dp border.
			if (decorated) {
				bitmap = Bitmap.createScaledBitmap(bitmap, dimension, dimension, true);
				bitmap = decorateBitmapFrame(context, bitmap, dpToPx(context, 3));
			}

			if (enqueuePhotoDownload && assignDefaultKey) {
				// Uses the same skip rule as for groups, but the key is the plain user id: "42"
				// for a user, against "g42" for a group. When assignDefaultKey is false, no
				// download is ever queued.
				if (photoFile.exists() && (GetPhotoIntentService.downloadedPhotoKeys != null && GetPhotoIntentService.downloadedPhotoKeys.contains("" + userId))) {
				} else if (!photoFile.exists() && (GetPhotoIntentService.emptyPhotoKeys != null && GetPhotoIntentService.emptyPhotoKeys.contains("" + userId))) {
				} else {
					Intent i = new Intent(context, GetPhotoIntentService.class);
					i.putExtra("in_userid", userId);
					JobIntentService.enqueueWork(context, GetPhotoIntentService.class, 6706, i);
				}
			}
			return bitmap;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds one group picker row, with the text of the selectedGroupId row shown in the accent
	 * color. Tapping any other row reports its id; tapping the already selected row only dismisses
	 * f_dialog.
	 */
	public static View createGroupItemView(final Activity activity, int selectedGroupId, final Dialog f_dialog, ViewGroup layout, final int itemGroupId, String groupName, final GroupSelectListener listener) {
		final int f_itemGroupId = itemGroupId;
		final int f_selectedGroupId = selectedGroupId;
		final GroupSelectListener f_listener = listener;

		int selectedColor = activity.getResources().getColor(AppColors.accent);
		View view = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.groupRow, layout, false);
		final MyImageView iconView = ((MyImageView) view.findViewById(ViewIds.image));
		iconView.setVisibility(View.VISIBLE);
		// For one specific application package, the row shows a generic group icon tinted accent
		// when selected and light gray otherwise. Other packages show the group's own photo with
		// no tint.
		if (activity.getPackageName().equals("com.leaf.ewcommunity")) {
			iconView.colorFilterColor = itemGroupId == selectedGroupId ? selectedColor : Color.parseColor("#cccccc");
			iconView.setupResourcePhoto(DrawableResIds.groupIcon);
		} else {
			iconView.colorFilterColor = 0;
			iconView.setupGroupPhoto(itemGroupId);
		}

		TextView tvText = (TextView) view.findViewById(ViewIds.rowText);
		tvText.setText(groupName);
		if (itemGroupId == selectedGroupId) {
			tvText.setTextColor(selectedColor);
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (f_selectedGroupId != f_itemGroupId) {
					f_listener.onGroupPicked(f_itemGroupId);
				}
				f_dialog.dismiss();
			}
		});

		return view;
	}

	/**
	 * The current user's photo lives in AppUtils.photoDir as <id>.jpg. Other users' photos go to
	 * the app cache directory; for example, user 42 uses user-42.jpg there.
	 */
	public static File getUserPhotoFile(Context context, int userId) {
		File photoFile;
		if (AppSettings.userId == userId) {
			photoFile = new File(AppUtils.photoDir + userId + ".jpg");
		} else {
			photoFile = new File(context.getCacheDir(), "user-" + userId + ".jpg");
		}
		return photoFile;
	}

	/**
	 * Shows every guard and contact for the group, with no user or guard filter.
	 */
	public static void showGuardsDialog(BaseActivity activity, int groupId) {
		showGuardsDialogFull(activity, groupId, 0, 0);
	}

	/**
	 * Shows a group's guard and contact list, which GuardListCallback fills asynchronously from
	 * the server's get-guards response. A userId or guardId above zero keeps only the matching
	 * system account; 0 turns that filter off.
	 */
	public static void showGuardsDialogFull(BaseActivity activity, int groupId, int userId, int guardId) {
		String groupName = AppDatabase.getInstance(activity).queryFirstString("SELECT groupname FROM groups WHERE groupid = " + groupId);

		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setContentView(ViewResIds.menuDialog);

		((TextView) dialog.findViewById(ViewIds.menuTitle)).setText(
				activity.getString(StringRes.guardsTitle, groupName)
		);

		final LinearLayout layout = (LinearLayout) dialog.findViewById(ViewIds.menuContainer);
		// The spinner must be the layout's first child, because GuardListCallback removes child 0
		// when the response arrives.
		ProgressBar view = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		view.setLayoutParams(lp);
		layout.addView(view);

		SyncApi.requestAsync(activity, "sip/get-guards.php", "groupid=" + groupId, new GuardListCallback(layout, activity, userId, guardId, groupName, dialog, groupId));

		dialog.getWindow().setBackgroundDrawableResource(AppColors.dialogBackground);
		dialog.show();
	}

	/**
	 * Opens the user menu in the context of a group, so the group checks and the notice row apply.
	 */
	public static void showUserActionsForGroup(BaseActivity activity, int userId, int groupId, boolean cancelable) {
		showUserActions(activity, userId, groupId, null, true, cancelable);
	}

}
