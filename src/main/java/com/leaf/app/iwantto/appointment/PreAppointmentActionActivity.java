/*
 * Shows a screen of action cards (visit a friend, guest list, delivery, season pass), chosen from
 * global settings and the selected group's flags, followed by the upcoming appointments and guest
 * lists fetched from the server. setGroupId sets the title and calls refreshActionCards, which
 * rebuilds the whole container and ends with loadAppointments; its async response feeds
 * addAppointmentRows. A per-instance request counter drops responses that arrive after a newer
 * request. The static needToRefreshList flag lets any code ask for a rebuild on the next resume. A
 * positive "userid" extra scopes the screen to that user and hides the group-only cards.
 */
package com.leaf.app.iwantto.appointment;

import app.address.AppDatabase;
import app.ui.form.ImageViewHolder;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.GroupInfo;
import app.model.MenuRow;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.DrawerPanel;
import app.net.SyncApi;
import app.util.UiHelper;
import app.form.StatusView;

import com.leaf.app.iwantto.MyBookingAndAppointmentActivity;
import com.leaf.app.iwantto.seasonpass.SeasonPassListActivity;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyScrollView;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreAppointmentActionActivity extends BaseActivity {
	public LinearLayout listContainer;
	/**
	 * userId 0 means the screen is not scoped to a user; groupId 0 means all groups, so no group
	 * record is consulted.
	 */
	public int userId = 0, groupId = 0;
	public String userName;
	/**
	 * Static, so it is shared by every instance and can be set without a reference to this
	 * activity; onCreate and reloadData clear it, and onResume consumes it.
	 */
	public static boolean needToRefreshList = false;
	/**
	 * Incremented once per appointment request; a response is applied only if its captured value
	 * still equals this field.
	 */
	private int appointmentRequestSeq = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is built from scratch below, so a stale request from an earlier instance must
		// not cause a second rebuild on the first resume.
		needToRefreshList = false;
		setContentView(ViewResIds.listActivity);
		listContainer = (LinearLayout) findViewById(ViewIds.listContainer);

		userId = getIntent().getIntExtra("userid", 0);
		if (userId > 0) {
			// Read only for a positive id; it feeds the title and several formatted card titles.
			userName = AppDatabase.getUserDisplayName(activity, userId);
		}

		setSideMenuEnabled(false, true);
		setHeader(getString(StringRes.screenTitle), "");

		// setGroupId also calls refreshActionCards, so the list and the appointment request start
		// here, before the deferred reload.
		setGroupId(getIntent().getIntExtra("groupid", 0));

		scheduleReload();

		// Shortcuts are registered only when not running in SDK mode; the same rule gates the
		// drawer's shortcut item.
		if (!LeafAppSDKManager.getIsSdkMode()) {
			Intent shortcutintent = new Intent(activity, PreAppointmentActionActivity.class);
			shortcutintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			AppUtils.addDynamicShortcut(activity, shortcutintent, getString(StringRes.shortcutLabel), DrawableResIds.icShortcut);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// resumeCount must exceed 1, so the first resume does not rebuild; later ones rebuild only
		// if the flag was raised, and clear it first.
		if (resumeCount > 1 && needToRefreshList) {
			AppUtils.logDebug("@@@@@@@@@@@@@@@@@@ needToRefreshList");
			needToRefreshList = false;
			refreshActionCards();
		}
	}

	@Override
	public void onBackPressed() {
		// A false result means the back press was handled elsewhere, so the activity stays open.
		if (!handleBackPressed()) return;
		super.onBackPressed();
	}

	@Override
	public void reloadData() {
		needToRefreshList = false;

		// The listener reads pageHelper when clicked, so it reaches the DrawerPanel created just
		// below even though that is assigned afterwards.
		showIconButton(1, DrawableResIds.icMenu, new OnClickListener() {
			@Override
			public void onClick(View v) {
				pageHelper.toggle();
			}
		});

		pageHelper = new DrawerPanel(1, activity);
		if (!LeafAppSDKManager.getIsSdkMode()) {
			pageHelper.addItem(new MenuRow(getString(StringRes.addShortcutMenu), DrawableResIds.icAddShortcut, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, PreAppointmentActionActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					AppUtils.createShortcut(activity, intent, getString(StringRes.shortcutLabel), DrawableResIds.icShortcut);
					pageHelper.hideAnimated(false);
				}
			}));
		}

		// Without user scope, promptAppointmentSelection(false) returns true when at least one
		// pre-appointment group exists, and slot 1 is then reassigned from the menu icon to a
		// group picker; the call may also select the only group directly, which rebuilds the list.
		if (userId == 0 && promptAppointmentSelection(false)) {
			showIconButton(1, DrawableResIds.icGroups, new OnClickListener() {
				@Override
				public void onClick(View v) {
					promptAppointmentSelection(true);
				}
			});
			showSecondaryButton(new OnClickListener() {
				@Override
				public void onClick(View v) {
					promptAppointmentSelection(true);
				}
			});
		}
		// Refreshed after every item has been added so the drawer shows the final set.
		pageHelper.refresh();

		setTextButton(3, getString(StringRes.infoButton).toUpperCase(), new OnClickListener() {
			@Override
			public void onClick(View v) {
				UiHelper.showMessageBoxRes(activity, StringRes.screenTitle, StringRes.infoMessage, null);
			}
		});
	}

	/**
	 * Removes every view first, so cards and appointment rows never accumulate across rebuilds.
	 */
	public final void refreshActionCards() {
		listContainer.removeAllViews();

		// With groupId 0 the record is null, and each card then depends only on its global
		// AppSettings flag.
		GroupInfo g = (groupId > 0) ? AppDatabase.getGroupRecord(activity, groupId) : null;
		// A card appears only when its global setting is 1 and either no group is selected or the
		// group's matching flag is 1.
		if (AppSettings.showVisitFriend == 1 && (g == null || g.visitFriendEnabled == 1)) {
			ImageViewHolder m = new ImageViewHolder(activity, listContainer);
			m.setTitle((userId == 0) ? getString(StringRes.visitFriend) : getString(StringRes.visitUserFormat, userName));
			m.getIconView().setupResourcePhoto(DrawableResIds.icAction);
			m.getIconView().setImageAlpha(150);
			m.getIconView().setPadding(10, 10, 10, 10);
			m.setOnRowClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.openVisitFriend(activity, userId);
				}
			});
			listContainer.addView(m.getView());
		}

		if (AppSettings.showGuestlist == 1 && (g == null || g.guestlistEnabled == 1)) {
			ImageViewHolder m = new ImageViewHolder(activity, listContainer);
			m.setTitle((userId == 0) ? getString(StringRes.guestList) : getString(StringRes.guestListUserFormat, userName));
			m.getIconView().setupResourcePhoto(DrawableResIds.icAction);
			m.getIconView().setImageAlpha(150);
			m.getIconView().setPadding(10, 10, 10, 10);
			m.setOnRowClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without user scope, a dialog offers inviting a guest or opening the list;
					// with a user, it goes straight to inviting that user.
					if (userId == 0) {
						ContactDialogs.showOptionsDialog(activity, getString(StringRes.guestList), new String[]{getString(StringRes.inviteGuestOption), getString(StringRes.guestListOption)}, new Runnable[]{
								new Runnable() {
									@Override
									public void run() {
										AppUtils.openGuestList(activity, 0, true, userId, groupId, "guest");
									}
								},
								new Runnable() {
									@Override
									public void run() {
										AppUtils.openGuestList(activity, 0, false, 0, groupId, "guest");
									}
								}
						});
					} else {
						AppUtils.openGuestList(activity, 0, true, userId, groupId, "guest");
					}
				}
			});
			listContainer.addView(m.getView());
		}

		// Delivery and season pass cards exist only without user scope.
		if (userId == 0 && AppSettings.showGuestlistDelivery == 1 && (g == null || g.guestlistDeliveryEnabled == 1)) {
			ImageViewHolder m = new ImageViewHolder(activity, listContainer);
			String defaultTitle = getString(StringRes.deliveryTitle);
			// The group's own delivery title is passed to localizedTitle with the resource title
			// as its fallback.
			m.setTitle((g != null) ? GroupInfo.localizedTitle(activity, g.guestlistDeliveryTitle, defaultTitle) : defaultTitle);
			m.getIconView().setupResourcePhoto(DrawableResIds.icAction);
			m.getIconView().setImageAlpha(150);
			m.getIconView().setPadding(10, 10, 10, 10);
			m.setOnRowClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.openGuestList(activity, 0, false, userId, groupId, "delivery");
				}
			});
			listContainer.addView(m.getView());
		}

		if (userId == 0 && AppSettings.showSeasonPass == 1 && (g == null || g.seasonPassEnabled == 1)) {
			String defaultTitle = getString(StringRes.seasonPassTitle);
			// some builds use the alternative season pass title
			if (activity.getPackageName().equals("com.leaf.app")) {
				if (AppDatabase.getGroupNameById(activity, 160).length() > 0) {
					defaultTitle = getString(StringRes.seasonPassAltTitle);
				}
			} else if (activity.getPackageName().equals("com.example.partnerapp")) {
				defaultTitle = getString(StringRes.seasonPassAltTitle);
			}
			// An empty group icon title keeps the default instead of being passed to
			// localizedTitle.
			String title = (g != null && g.seasonPassIconTitle.length() > 0) ? GroupInfo.localizedTitle(activity, g.seasonPassIconTitle, defaultTitle) : defaultTitle;

			ImageViewHolder m = new ImageViewHolder(activity, listContainer);
			m.setTitle(title);
			m.getIconView().setupResourcePhoto(DrawableResIds.icAction);
			m.getIconView().setImageAlpha(150);
			m.getIconView().setPadding(10, 10, 10, 10);
			m.setOnRowClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.openActivity(activity, SeasonPassListActivity.class);
				}
			});
			listContainer.addView(m.getView());
		}

		// Heading above the appointment rows; loadAppointments then adds a status view beneath it.
		__addDarkGrayTitleTextView(listContainer, (userId == 0) ? getString(StringRes.upcomingTitle) : getString(StringRes.withUserFormat, userName));

		loadAppointments();
	}

	public final void loadAppointments() {
		final StatusView statusView = new StatusView(activity, listContainer);
		statusView.show();
		// groupId 0 and userId 0 are sent as-is; only the unscoped view adds the upcoming filter.
		String data = "getall=1&includeappointments=1&id_group=" + groupId + "&withuserid=" + userId;
		if (userId == 0) data += "&show=upcoming";
		// Pre-incrementing gives this request a unique value, and any later rebuild or retry makes
		// this one stale.
		final int requestSeq = ++appointmentRequestSeq;
		SyncApi.requestAsync(activity, "iwantto/guestlist.php", data, new SyncApi.ResponseListener() {
			@Override
			public void onResponse(SyncApi.ApiResponse r) {
				if (activity == null) return;
				// A response to a request made before the list was rebuilt is ignored.
				if (requestSeq != appointmentRequestSeq) return;
				if (r.isSuccess()) {
					statusView.destroy();
					addAppointmentRows(r.array);
				} else {
					r.showToastError(activity);
					// The retry calls loadAppointments again, which creates a fresh StatusView and
					// takes a new sequence value.
					statusView.showRetry(new Runnable() {
						@Override
						public void run() {
							loadAppointments();
						}
					});
				}
			}
		});
	}

	public final void addAppointmentRows(JSONArray array) {
		try {
			// An empty array shows a placeholder; either way the past-appointments link is
			// appended after the try block.
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); ++i) {
					JSONObject obj = array.getJSONObject(i);
					// getInt and getString throw JSONException on a missing key, which stops the
					// loop at that entry; rows already added stay.
					final int guestListId = obj.getInt("glid");
					final int ownerUserId = obj.getInt("owneruserid");
					final int fromUserId = obj.getInt("appointment_from_userid");
					final int status = obj.getInt("isover");

					// Any isover value other than 1 counts as not over; is_single_guest defaults
					// to 0 when absent.
					int isOver = (status == 1) ? 1 : 0;
					int isSingleGuest = (obj.optInt("is_single_guest") == 1) ? 1 : 0;
					String singleGuestName = obj.getString("single_guest_name");
					int singleGuestUserId = obj.getInt("single_guest_userid");
					final String groupName = obj.getString("groupname");
					final int isDelivery = obj.getInt("is_delivery");
					String deliveryLogoUrl = obj.optString("delivery_logo_url");

					String t0 = obj.getString("eventname").trim();
					String facePhotoUrl = obj.optString("face_photo_url");

					ImageViewHolder m = new ImageViewHolder(activity, listContainer);
					m.setShowPhoto(true);
					m.getPhotoView().attachToScroll((MyScrollView) findViewById(ViewIds.scrollView));
					// The title, label and photo depend on whether the current user owns the
					// entry, whether it is an appointment (fromUserId positive), delivery, or a
					// single-guest entry.
					if (ownerUserId == AppSettings.userId) {
						if (fromUserId > 0) {
							String name = AppDatabase.getUserDisplayName(activity, fromUserId);
							t0 = getString(StringRes.appointmentFromFormat, name);
							m.setLabel(StringRes.appointmentLabel);
							m.getPhotoView().setupProfilePhoto(fromUserId);
						} else {
							if (isDelivery == 1) {
								m.setLabel(StringRes.deliveryLabel);
								if (deliveryLogoUrl.length() > 0) {
									m.getPhotoView().setUrlWhenMeasured(deliveryLogoUrl, 0, "vis-");
								} else {
									m.getPhotoView().setupResourcePhoto(DrawableResIds.icDelivery);
								}
							} else {
								if (isSingleGuest != 0) {
									t0 = getString(StringRes.guestListUserFormat, singleGuestName);
									m.setLabel(StringRes.guestListLabel);
									if (facePhotoUrl.length() > 0) {
										m.getPhotoView().setUrlWhenMeasured(facePhotoUrl, 0, "vis-");
									} else {
										m.getPhotoView().setupProfilePhoto(singleGuestUserId);
									}
								} else {
									// An unnamed multi-guest list falls back to the guest-list
									// label as its title.
									if (t0.length() == 0) t0 = getString(StringRes.guestListLabel);
									m.setLabel(StringRes.guestListLabel);
									m.getPhotoView().setupProfilePhoto(AppSettings.userId);
								}
							}
						}
					} else {
						// Entries owned by others show the owner's name and photo in every branch.
						String ownerName = AppDatabase.getUserDisplayName(activity, ownerUserId);
						if (fromUserId > 0) {
							t0 = getString(StringRes.withUserFormat, ownerName);
							m.setLabel(StringRes.appointmentLabel);
							m.getPhotoView().setupProfilePhoto(ownerUserId);
						} else {
							if (isSingleGuest != 0) {
								t0 = getString(StringRes.visitUserFormat, ownerName);
								m.setLabel(StringRes.appointmentLabel);
								m.getPhotoView().setupProfilePhoto(ownerUserId);
							} else {
								t0 = getString(StringRes.invitedByFormat, ownerName);
								m.setLabel(StringRes.invitationLabel);
								m.getPhotoView().setupProfilePhoto(ownerUserId);
							}
						}
					}

					String t1 = "";
					String redFontString = "";
					String greenFontString = "";
					// Appointment status: agreed 0 and not over is pending (red), -1 declined
					// (red), positive agreed (green); agreed 0 and over adds no status text.
					if (fromUserId > 0) {
						int appointmentAgreed = obj.getInt("appointment_agreed");
						if (appointmentAgreed == 0 && isOver == 0) {
							t1 += getString(StringRes.pendingStatus);
							redFontString = getString(StringRes.pendingStatus);
						} else if (appointmentAgreed == -1) {
							t1 += getString(StringRes.declinedStatus);
							redFontString = getString(StringRes.declinedStatus);
						} else if (appointmentAgreed > 0) {
							t1 += getString(StringRes.agreedStatus);
							greenFontString = getString(StringRes.agreedStatus);
						}
					}

					// Guest lists show a count: single-guest entries always show 1, others read
					// guestcnt. Example: guestcnt 4 and over gives the count, a separator, then
					// the over text.
					if (fromUserId == 0) {
						if (t1.length() > 0) t1 += " · ";
						if (isSingleGuest != 0) {
							t1 += String.format(getString(StringRes.guestCountFormat), "1");
						} else {
							int guestCnt = obj.getInt("guestcnt");
							t1 += String.format(getString(StringRes.guestCountFormat), "" + guestCnt);
						}
					}

					if (isOver != 0) {
						// The separator is added only when text already exists, so the line never
						// starts with it.
						if (t1.length() > 0) t1 += " · ";
						t1 += getString(StringRes.overStatus);
					}

					// parseDateTime reads visitdate and the result is formatted with the shared
					// day-date-time format.
					String t2 = AppUtils.dayDateTime.format(AppUtils.parseDateTime(obj.getString("visitdate")));

					m.setTexts(t0 + " - " + groupName, t1, t2);
					m.setOnRowClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Appointments open the request screen; guest lists owned by others
							// open the invited view; the user's own lists reopen in delivery or
							// guest mode.
							if (fromUserId > 0) {
								Intent intent = new Intent(activity, AppointmentRequestActivity.class);
								intent.putExtra("appointmentid", guestListId);
								activity.startActivity(intent);
							} else {
								if (ownerUserId != AppSettings.userId) {
									Intent intent = new Intent(activity, GuestListInvitedActivity.class);
									intent.putExtra("glid", guestListId);
									activity.startActivity(intent);
								} else {
									if (isDelivery == 1) {
										AppUtils.openGuestList(activity, guestListId, false, 0, 0, "delivery");
									} else {
										AppUtils.openGuestList(activity, guestListId, false, 0, 0, "guest");
									}
								}
							}
						}
					});

					m.views.titleView.setMaxLines(3);
					TextView tv = m.views.subtitleView;
					// Spans are applied by matching the status text within the subtitle, after
					// setTexts has filled it.
					if (redFontString.length() > 0) {
						UiHelper.setForegroundColorSpan(tv, redFontString, Color.RED);
					}
					if (greenFontString.length() > 0) {
						UiHelper.setForegroundColorSpan(tv, greenFontString, getResources().getColor(AppColors.green));
					}

					listContainer.addView(m.getView());
				}
			} else {
				__addNoneAtTheMomentTextView(listContainer);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Added even when parsing failed, so the history entry point is always present at the end
		// of the list.
		__addCenterTextView(listContainer, StringRes.pastButton, "past", false).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, MyBookingAndAppointmentActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("initialtab", "history");
				startActivity(intent);
			}
		});

	}

	/**
	 * Returns true when any pre-appointment group exists; with show true it also opens the picker
	 * around the current groupId.
	 */
	public final boolean promptAppointmentSelection(boolean show) {
		ArrayList<Integer> gids = AppDatabase.getPreAppointmentGroupIds(activity);
		if (gids.size() > 0) {
			ArrayList<Integer> gids2 = new ArrayList<>();
			for (int i = 0; i < gids.size(); ++i) {
				Integer gid = gids.get(i);
				// Removes duplicate ids while keeping their first-seen order. Example: [5, 7, 5]
				// becomes [5, 7].
				if (!gids2.contains(gid)) gids2.add(gid);
			}
			if (gids2.size() > 0) {
				// determine whether to select one directly
				if (getString(StringRes.groupPickerSetting).equals("0")) {
					if (gids2.size() == 1) {
						setGroupId(gids2.get(0));
					}
				}

				if (show) {
					ContactDialogs.showGroupPicker(activity, groupId, gids2, false, true, null, true, false, new ContactDialogs.GroupSelectListener() {
						@Override
						public void onGroupPicked(int groupId0) {
							// Picking the already-selected group does nothing, avoiding a needless
							// rebuild and request.
							if (groupId0 == groupId) return;
							setGroupId(groupId0);
						}
					});
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Title is the user's name when scoped to a user, otherwise the all-groups text for 0 or the
	 * group's name; every call rebuilds the list.
	 */
	public final void setGroupId(int groupId0) {
		groupId = groupId0;
		setTitleText((userId > 0) ? userName : (groupId == 0) ? getString(StringRes.allGroups) : AppDatabase.getGroupNameById(activity, groupId));
		refreshActionCards();
	}

}
