/*
 * Fills the guards dialog from the server's get-guards response. It first removes the loading
 * spinner, then adds one row per entry or a single centered message. Phone-number entries become
 * dial rows. System-account entries that pass the optional user and guard filters become SIP call
 * rows when online and gray inert rows when offline; management accounts instead become chat rows
 * when the activity is not a ChatActivity. The fields hold what showGuardsDialogFull passed in,
 * and SipCallClickListener, AudioPermissionListener and SipLaunchRunnable read the activity,
 * dialog and group id back through this object.
 */
package app.net;

import app.model.BaseActivity;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.chat.ChatActivity;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.util.AppUtils;

public final class GuardListCallback implements SyncApi.ResponseListener {
	public final LinearLayout layout;
	public final BaseActivity activity;
	/**
	 * A value of 0 turns each filter off; a positive value keeps only the matching userid or
	 * id_guard.
	 */
	public final int userFilter, guardFilter;
	public final String groupName;
	public final Dialog dialog;
	public final int groupId;

	public GuardListCallback(LinearLayout layout, BaseActivity activity, int userFilter, int guardFilter, String groupName, Dialog dialog, int groupId) {
		this.layout = layout;
		this.activity = activity;
		this.userFilter = userFilter;
		this.guardFilter = guardFilter;
		this.groupName = groupName;
		this.dialog = dialog;
		this.groupId = groupId;
	}

	@Override
	public void onResponse(SyncApi.ApiResponse resp) {
		try {
			// Drop the loading indicator
			layout.removeViewAt(0);

			// Status -1 shows the no-guards message and "-99" shows the network-error message.
			// Both return without adding rows.
			if (resp.hasStatus(-1)) {
				activity.__addCenterTextView(layout, StringRes.noGuards, null, false);
				return;
			} else if (resp.matchesStatus("-99")) {
				activity.__addCenterTextView(layout, StringRes.networkError, null, false);
				return;
			} else if (resp.isSuccess()) {
				try {
					JSONArray jArray = resp.array;
					if (jArray.length() > 0) {
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jsonObject = jArray.getJSONObject(i);

							String type = jsonObject.getString("type");
							// Tapping a phone row opens the dialer with the number filled in; it
							// does not place the call.
							if (type.equals("phone_number")) {
								final String phone = jsonObject.getString("phone_number");

								ImageViewHolder holder = new ImageViewHolder(activity, layout);

								holder.setCompact(true);

								holder.setTexts(phone, jsonObject.getString("name"), null);
								holder.showIcon();

								int padding = UiHelper.dpToPx(activity, 10);
								holder.getIconView().colorFilterColor = activity.getResources().getColor(AppColors.onlineText);
								holder.getIconView().setupResourcePhoto(DrawableResIds.phone);
								holder.getIconView().setImageAlpha(200);
								holder.getIconView().setPadding(padding, padding, padding, padding);

								holder.setClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent2 = new Intent(Intent.ACTION_DIAL);
										intent2.setData(Uri.parse("tel:" + phone));
										activity.startActivity(intent2);
									}
								});
								layout.addView(holder.getView());
							} else if (type.equals("system_account")) {
								int intercomCallIdUser = jsonObject.optInt("intercom_call_id_user");
								int intercomCallIdGuard = jsonObject.optInt("intercom_call_id_guard");

								int userId = jsonObject.getInt("userid");
								// A filtered-out account is skipped before any view is created for
								// it.
								if (userFilter > 0 && userFilter != userId) {
									continue;
								}

								final int guardId = jsonObject.getInt("id_guard");
								if (guardFilter > 0 && guardFilter != guardId) {
									continue;
								}

								String accountName = jsonObject.getString("name");
								final String sipAddress = jsonObject.getString("sipaddress");
								final String xmppAddress = jsonObject.getString("xmppaddress");
								boolean managementGroup = jsonObject.getInt("management") > 0;
								// Management accounts open a chat directly, except inside
								// ChatActivity, where they follow the online and offline call path
								// instead.
								boolean chatWithoutFriend = jsonObject.getInt("management") > 0 && !(activity instanceof ChatActivity);
								boolean online = jsonObject.getBoolean("online");
								// When system_account_type is absent, the account type falls back
								// to the management-office or guard-house label.
								String accountType = jsonObject.optString("system_account_type", managementGroup ? activity.getString(StringRes.managementOffice) : activity.getString(StringRes.guardHouse));

								ImageViewHolder holder = new ImageViewHolder(activity, layout);

								holder.setCompact(true);
								String onlineStatus = null;
								// Management accounts show no online status. For other accounts,
								// the first offline one adds a single OFFLINE header, tagged "-2"
								// so that findViewWithTag finds it and later offline accounts add
								// no second header. The header sits above that account's row.
								if (managementGroup) {

								} else {
									if (online) {
										onlineStatus = activity.getString(StringRes.online);
										holder.views.status.setTextColor(activity.getResources().getColor(AppColors.onlineText));
									} else if (layout.findViewWithTag("-2") == null) {
										activity.__addLightGrayTitleTextView(layout, activity.getString(StringRes.offline).toUpperCase()).setTag("-2");
									}
								}

							// Three layouts: name with type and status when a type exists, name
							// with status when only a status exists, and otherwise the name alone.
							if (accountType.length() > 0) {
								holder.setTexts(accountName, accountType, onlineStatus);
							} else if (onlineStatus != null && onlineStatus.length() > 0) {
								holder.setTexts(accountName, onlineStatus, "");
							} else {
								holder.setTitle(accountName);
							}

								holder.showIcon();
								if (!chatWithoutFriend) {
									// Offline non-chat rows are grayed and get no click listener,
									// so they cannot be called.
									if (!online) {
										holder.views.title.setTextColor(Color.GRAY);
										holder.views.subtitle.setTextColor(Color.GRAY);
									} else {
										// The label shown in the confirm dialog and passed to the
										// call; for example, "Gate A (Tower 1 Guard House)".
										final String name = accountName + " (" + groupName + " " + accountType + ")";
										final int f_intercomCallIdUser = intercomCallIdUser;
										final int f_guardId = guardId;
										final String f_sipAddress = sipAddress;
										final String f_xmppAddress = xmppAddress;
										final int f_userId = userId;

										int padding = UiHelper.dpToPx(activity, 10);
										holder.getIconView().colorFilterColor = activity.getResources().getColor(AppColors.onlineText);
										holder.getIconView().setupResourcePhoto(DrawableResIds.phone);
										holder.getIconView().setImageAlpha(200);
										holder.getIconView().setPadding(padding, padding, padding, padding);

										holder.setClickListener(new SipCallClickListener(GuardListCallback.this, name, f_intercomCallIdUser, f_guardId, f_sipAddress, f_xmppAddress, f_userId));
									}
								} else if (chatWithoutFriend) {
									holder.getIconView().colorFilterColor = activity.getResources().getColor(AppColors.chatIcon);
									holder.getIconView().setupResourcePhoto(DrawableResIds.chat);

									int padding = UiHelper.dpToPx(activity, 10);
									holder.getIconView().setImageAlpha(200);
									holder.getIconView().setPadding(padding, padding, padding, padding);

									holder.setClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											AppUtils.openChat(activity, userId, false, null);
											dialog.dismiss();
										}
									});
								}

								layout.addView(holder.getView());
							}
						}
						} else {
							activity.__addCenterTextView(layout, StringRes.noGuards, null, false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Any other failed status shows the response's own error toast.
					resp.showToastError(activity);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
}
