/*
 * Shows the resident's home services fetched from the server and lets them filter by group, open
 * their request history or extra pages, and submit a service request. onCreate takes the starting
 * group from the intent and schedules a reload. reloadData runs loadHomeServices, which stores the
 * upcoming, past and other-page arrays and the parsed services in fields, then renders them.
 * renderServiceList runs after each load and whenever setGroupId changes the group. It returns
 * early while the request arrays are still null. A successful request from the dialog reloads the
 * whole list.
 */
package com.leaf.app.iwantto.house;

import app.model.BaseActivity;
import app.model.HomeService;
import app.address.AppDatabase;
import app.form.DateFormField;
import app.form.FormField;
import app.form.SpinnerPanel;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.net.SyncApi.ApiResponse;
import app.net.SyncApi.ResponseListener;
import app.ui.form.ImageViewHolder;
import app.util.AppUtils;
import app.util.UiHelper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestForHomeServiceActivity extends BaseActivity {
	/**
	 * Set to the newest instance in onCreate and set to null in onDestroy, so any reader must
	 * check for null.
	 */
	public static RequestForHomeServiceActivity instance;
	
	LinearLayout container;
	ArrayList<HomeService> services;
	
	/**
	 * The raw server arrays are kept so that a group change can re-render without a new request.
	 * Upcoming and past requests are passed on as JSON strings when the "My requests" row is
	 * tapped.
	 */
	JSONArray upcomingRequests, pastRequests, otherPages;
	
	/**
	 * 0 means all groups: no service is filtered out, and each row shows its group name as a
	 * subtitle.
	 */
	int groupId = 0;
	
	@Override
	public void reloadData() {
		loadHomeServices();
	}

	public void onBackPressed() {
		if (!handleBackPressed()) return;
		
		super.onBackPressed();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance = this;
		
		setContentView(ViewResIds.container_page);
		
		container = (LinearLayout) findViewById(ViewIds.container);
		
		services = new ArrayList<HomeService>();
		
		setSideMenuEnabled(false, true);
		
		setTitleAndSubtitleResource(StringRes.home_services, StringRes.all_groups);
		
		// Before any data has loaded, this only sets the title; its renderServiceList call returns
		// at once because upcomingRequests is still null.
		setGroupId(getIntent().getIntExtra("groupid", 0));
		
		scheduleReload();
	}

    public void onDestroy() {
        super.onDestroy();
        
        instance = null;
    }

	public void onResume() {
		super.onResume();
	}

	/**
	 * Returns false when no services are loaded, so the caller adds no group-picker buttons. With
	 * showGroupPicker true it opens the picker over the distinct group ids, and picking the
	 * current group changes nothing.
	 */
	private boolean collectGroupIds(boolean showGroupPicker) {
		if (services.size() <= 0) return false;
		
		ArrayList<Integer> groupIds = new ArrayList<Integer>();
		
		for (int i=0; i < services.size(); i++) {
			final HomeService service = services.get(i);
			// Keeps the first-seen order without duplicates; services in groups 5, 7, 5 give [5,
			// 7].
			if (!groupIds.contains(service.idGroup)) groupIds.add(service.idGroup);
		}
		
		if (groupIds.size() <= 0) return false;
		
		// With selection mode "0" and one group only, that group is chosen automatically. If every
		// service is in group 7, groupId becomes 7 and the list re-renders under that group's
		// name.
		if (getString(StringRes.group_selection_mode).equals("0") && groupIds.size() == 1) {
			setGroupId(groupIds.get(0));
		}
		
		if (showGroupPicker) {
			ContactDialogs.showGroupPicker(activity, this.groupId, groupIds, false, true, null, true, false, new ContactDialogs.GroupSelectListener() {
				public void onGroupPicked(int selectedGroupId) {
					if (selectedGroupId == groupId) return;
					setGroupId(selectedGroupId);
				}
			});
		}
		
		return true;
	}
	
	private void setGroupId(int _groupId) {
		this.groupId = _groupId;
		
		setTitleText((groupId == 0)? getString(StringRes.all_groups): AppDatabase.getGroupNameById(activity, groupId));
		
		renderServiceList();
	}

	private void loadHomeServices() {
		// Old rows are cleared before the request. If the request fails, nothing re-renders and
		// the page stays empty.
		container.removeAllViews();
		
		SyncApi.requestWithLoading(activity, "resident/home-service.php", "get=1", new ResponseListener() {
			public void onResponse(ApiResponse response) {
				if (response.isSuccess()) {
					try {
						upcomingRequests = response.json.getJSONArray("upcoming_service_requests");
						pastRequests = response.json.getJSONArray("past_service_requests");
						otherPages = response.json.getJSONArray("other_pages");
						
						services = HomeService.fromJsonArray(response.json.getJSONArray("services"));
						
						if (collectGroupIds(false)) {
							// The icon button and the secondary button both open the same group
							// picker.
							showIconButton(1, DrawableResIds.ic_group_picker, new OnClickListener() {
								public void onClick(View v) {
									collectGroupIds(true);
								}
							});
							
							showSecondaryButton(new OnClickListener() {
								public void onClick(View v) {
									collectGroupIds(true);
								}
							});
						}
						
						renderServiceList();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void renderServiceList() {
		if (upcomingRequests == null) return;
		if (pastRequests == null) return;
		if (services == null) return;
		
		container.removeAllViews();
		
		// Set only when "My requests" or extra-page rows exist, so the services heading appears
		// only when it has something to separate.
		boolean needServicessTitle = false;
		
		if (upcomingRequests.length() > 0 || pastRequests.length() > 0) {
			needServicessTitle = true;
			
			ImageViewHolder my = new ImageViewHolder(activity, container);
			my.setTitleResource(StringRes.my_requests);
			my.showNavigationArrow();
			my.getFullView().setupResourcePhoto(DrawableResIds.ic_list_item);
			my.setOnRowClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(activity, MyHomeServiceRequestActivity.class);
					intent.putExtra("upcoming_json", upcomingRequests.toString());
					intent.putExtra("past_json", pastRequests.toString());
					startActivity(intent);
				}
			});
			container.addView(my.getView());
			
			// The extra auto-opens the request screen once. Removing it stops later re-renders,
			// after a group change or reload, from opening the screen again.
			if (getIntent().getIntExtra("go_to_my_request", 0) == 1) {
				// auto-open 'My Request'
				my.getView().performClick();
				getIntent().removeExtra("go_to_my_request");
			}
		}
		
		if (otherPages != null && otherPages.length() > 0) {
			needServicessTitle = true;
			
			for (int i=0; i < otherPages.length(); i++) {
				// An entry missing url or title throws, and this loop skips it without adding its
				// row.
				try {
					JSONObject obj = otherPages.getJSONObject(i);
					
					final String url = obj.getString("url");
					
					ImageViewHolder other = new ImageViewHolder(activity, container);
					other.getFullView().setupResourcePhoto(DrawableResIds.ic_list_item);
					other.showNavigationArrow();
					other.setTitle(obj.getString("title"));
					other.setOnRowClickListener(new OnClickListener() {
						public void onClick(View v) {
							// groupId is read at click time, so the link carries the group
							// selected then, or 0 for all groups.
							String url2 = AppUtils.prepareUrl(activity, url+"&id_group="+groupId);
							AppUtils.openUrl(activity, url2);
						}
					});
					container.addView(other.getView());
				} catch (Exception e) {}
			}
		}
		
		if (needServicessTitle) {
			__addDarkGrayTitleTextView(container, StringRes.home_services);
		}
		
		for (int i=0; i < services.size(); i++) {
			final HomeService service = services.get(i);
			
			if (groupId > 0) {
				// filter by group
				if (service.idGroup != groupId) continue;
			}
			
			ImageViewHolder item = new ImageViewHolder(activity, container);
			if (groupId > 0) {
				// filtered by group, don't show group name
				item.setTitle(service.name);
			} else {
				item.setTitleAndSubtitle(service.name, service.groupName, null);
			}
			// Services with a description get an info icon. Tapping the icon shows the description
			// separately from the row action.
			if (service.description != null && service.description.length() > 0) {
				item.getFullView().setupResourcePhoto(DrawableResIds.ic_info);
				int pi = UiHelper.dpToPx(activity, 10);
				item.getFullView().setPadding(pi, pi, pi, pi);
				item.getFullView().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						UiHelper.showMessageBoxAsync(activity, service.name, service.description, getString(StringRes.ok), null, true, true);
					}
				});
			}
			item.setOnRowClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Priority on row tap: action "request" opens the form; otherwise a positive
					// store id opens the store; then a non-empty goToUrl; otherwise the
					// description is shown. A service with store id 12 and a URL opens store 12.
					if (service.action.equals("request")) {
						showRequestDialog(service);
					} else if (service.goToStoreId > 0) {
						AppUtils.openStore(activity, service.goToStoreId, 0, false);
					} else if (service.goToUrl.length() > 0) {
						AppUtils.openUrl(activity, service.goToUrl);
					} else {
						UiHelper.showMessageBoxAsync(activity, service.name, service.description, getString(StringRes.ok), null, true, true);
					}
				}
			});
			container.addView(item.getView());
		}
	}
	
	private void showRequestDialog(final HomeService service) {
		final Dialog dialog = new Dialog(activity);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(ViewResIds.form_dialog);
		
		LinearLayout container = (LinearLayout) dialog.findViewById(ViewIds.container);
		
		final DateFormField dateField = new DateFormField(activity, container, getString(StringRes.service_date), null, "", true);
		container.addView(dateField.createView());
		
		// Labels are built in the same order as service.houses, so the spinner position picked on
		// submit indexes straight back into houses for the house id.
		String[] houseAddresses = new String[service.houses.size()];
		
		for (int j=0; j < service.houses.size(); j++) {
			houseAddresses[j] = service.houses.get(j).unitId+", "+service.groupName;
		}
		
		final SpinnerPanel housePanel = new SpinnerPanel(activity, container, getString(StringRes.house), null, houseAddresses, "");
		container.addView(housePanel.buildView());
		
		final FormField remarkField = new FormField(activity, container, getString(StringRes.remark), null, "");
		container.addView(remarkField.createView());
		
		((Button) dialog.findViewById(ViewIds.submit_button)).setText(StringRes.submit);
		dialog.findViewById(ViewIds.submit_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Date date = dateField.getDate();
				
				if (date == null) {
					UiHelper.showMessageBox(activity, getString(StringRes.error), getString(StringRes.field_required, getString(StringRes.service_date)), null);
					return;
				}
				
				// Rejects any date earlier than the current moment.
				if (date.before(Calendar.getInstance().getTime())) {
					UiHelper.showMessageBoxRes(activity, StringRes.error, StringRes.date_in_past, null);
					return;
				}
				
				// The loading indicator is shown only after validation passes, so the error
				// returns above never leave it visible.
				__showLoadingIndicator(false);
				
				int selectedHouseId = service.houses.get(housePanel.getSpinner().getSelectedItemPosition()).houseId;
				
				// The formatted date and the free-text remark are URL-encoded because they may
				// contain spaces or '&'.
				String params = "request=1&id_home_service="+service.idHomeService+"&id_house="+selectedHouseId+"&service_date="+AppUtils.urlEncode(AppUtils.isoDateTime.format(date))+"&remark="+AppUtils.urlEncode(remarkField.getValue());
				
				SyncApi.requestAsync(activity, "resident/home-service.php", params, new ResponseListener() {
					@Override
					public void onResponse(ApiResponse response) {
						// The activity may have finished while the request was in flight.
						// Returning here avoids touching its UI.
						if (activity == null || activity.finished) return;
						
						__hideLoadingIndicator();
						
						if (response.isSuccess()) {
							// The form closes only when the user acknowledges success, and the
							// reload then refreshes "My requests". On error, the form stays open
							// with its inputs intact.
							UiHelper.showMessageBoxResCancelable(activity, StringRes.request_submitted_title, StringRes.request_submitted_message, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int which) {
									if (dialog != null) {
										dialog.dismiss();
									}
									
									loadHomeServices();
								}
							}, false);
						} else {
							response.showErrorDialog(activity);
						}
					}
				});
			}
		});
		
		((TextView) dialog.findViewById(ViewIds.title)).setText(service.name);
		
		dialog.show();
	}
}
