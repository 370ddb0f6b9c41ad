/*
 * Lists a resident's upcoming and past home service requests, and lets requests marked cancelable
 * be cancelled. Both lists arrive as JSON array extras, and the screen closes unless both parse.
 * refreshList clears the container and builds one row per request with buildRequestView. A
 * successful cancel replaces both lists from the server response and rebuilds the rows. It also
 * hands the raw arrays to RequestForHomeServiceActivity.instance when that screen exists, so both
 * screens show the same state.
 */
package com.leaf.app.iwantto.house;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import app.model.BaseActivity;
import app.model.HomeServiceRequest;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.AppUtils;
import app.util.UiHelper;

import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MyHomeServiceRequestActivity extends BaseActivity {
	public LinearLayout container;
	public ArrayList<HomeServiceRequest> upcomingRequests, pastRequests;

	@Override
	public void reloadData() {
		// Rebuilds only from the lists in memory; nothing is fetched here.
		refreshList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewResIds.activity_container);
		container = (LinearLayout) findViewById(ViewIds.container);
		setSideMenuEnabled(false, true);
		setTitleResource(StringRes.my_home_service_requests);

		{
			String upcoming = getIntent().getStringExtra("upcoming_json");
			String past = getIntent().getStringExtra("past_json");
			// Both extras are required. Any parse exception leaves a list null, and the check
			// below then closes the screen.
			if (upcoming != null && past != null) {
				try {
					upcomingRequests = HomeServiceRequest
							.listFromJson(new JSONArray(upcoming));
					pastRequests = HomeServiceRequest.listFromJson(new JSONArray(
							past));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (upcomingRequests == null || pastRequests == null) {
			finish();
			return;
		}
		scheduleReload();
	}

	public final View buildRequestView(final HomeServiceRequest request) {
		String text;
		text = AppUtils.formatRelativeDateTimeWithOptions(activity,
				request.serviceDate, true, false)
				+ "\n";
		final String statusString;
		{
			String s = request.status;
			// The status code is looked up as a string resource name. A positive id means a
			// translation exists; otherwise the raw status text is shown.
			int id = AppUtils.getStringResourceId(activity, s);
			if (id > 0) {
				statusString = getString(id);
			} else {
				statusString = s;
			}
		}
		text += getString(StringRes.status) + ": "
				+ statusString + "\n";
		// Lines for an empty remark or comment are left out entirely.
		if (request.remark.length() > 0) {
			text += getString(StringRes.remark) + ": "
					+ request.remark + "\n";
		}
		if (request.comment.length() > 0) {
			text += getString(StringRes.comment) + ": "
					+ request.comment + "\n";
		}
		// Drops the newline left after the last detail line.
		text = text.trim();
		ImageViewHolder holder = new ImageViewHolder(activity, container);
		holder.setLabels(request.serviceName, request.unitId, text);
		holder.hidePrimaryImage();
		// Cancelable rows get padding, an options icon and a click handler. All other rows are
		// made non-clickable.
		if (request.cancelable) {
			int pad = UiHelper.dpToPx(activity, 10);
			holder.getFullView().setPadding(pad, pad, pad, pad);
			holder.getFullView().setupResourcePhoto(DrawableResIds.ic_options);
			holder.setRowClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Buttons and actions are paired by index, so the single Cancel button runs
					// the single action.
					String buttons[] = { getString(StringRes.cancel) };
					Runnable actions[] = { new Runnable() {
						@Override
						public void run() {
							__showLoadingIndicator(false);
							SyncApi.requestAsync(
									activity,
									"resident/home-service.php",
									"cancel=1&id_home_service_request="
											+ request.requestId,
									new SyncApi.ResponseListener() {
										@Override
										public void onResponse(SyncApi.ApiResponse response) {
											// Ignores a response that arrives after this screen is
											// gone or finished.
											if (activity == null || finished)
												return;
											__hideLoadingIndicator();
											if (response.isSuccess()) {
												AppUtils.showToastFromResource(
														activity,
														StringRes.cancelled);
												// The response carries both refreshed lists. If
												// either key is missing, the JSONException leaves
												// the old lists and rows untouched.
												try {
													JSONArray upcoming = response.json
															.getJSONArray("upcoming_service_requests");
													JSONArray past = response.json
															.getJSONArray("past_service_requests");
													// Passes the raw arrays, not parsed lists, to the
													// other screen, which keeps them in that form.
													if (RequestForHomeServiceActivity.instance != null) {
														RequestForHomeServiceActivity.instance.upcomingRequests = upcoming;
														RequestForHomeServiceActivity.instance.pastRequests = past;
													}
													upcomingRequests = HomeServiceRequest
															.listFromJson(upcoming);
													pastRequests = HomeServiceRequest
															.listFromJson(past);
													refreshList();
												} catch (JSONException e) {
													e.printStackTrace();
												}
											} else {
												response.showErrorDialog(activity);
											}
										}
									});
						}
					} };
					ContactDialogs.showOptionsDialog(activity,
							getString(StringRes.options), buttons,
							actions);
				}
			});
		} else {
			holder.setRowClickable(false);
		}
		// Colours the localized words rejected and cancelled red, and completed with its app
		// colour, in the row's status text. All three calls run on every row, whatever its status.
		UiHelper.setForegroundColorSpan(holder.views.status,
				getString(StringRes.rejected),
				Color.RED);
		UiHelper.setForegroundColorSpan(holder.views.status,
				getString(StringRes.cancelled),
				Color.RED);
		UiHelper.setForegroundColorSpan(holder.views.status,
				getString(StringRes.completed),
				getResources().getColor(
						AppColors.completed));
		return holder.getRootView();
	}

	public final void refreshList() {
		container.removeAllViews();
		// The Upcoming header appears only when there are upcoming requests. The Past header
		// always appears, with a "none at the moment" note when that list is empty.
		if (upcomingRequests.size() > 0) {
			__addDarkGrayTitleTextView(container, StringRes.upcoming);
			for (int i = 0; i < upcomingRequests.size(); ++i) {
				HomeServiceRequest request = upcomingRequests.get(i);
				container.addView(buildRequestView(request));
			}
		}
		__addDarkGrayTitleTextView(container, StringRes.past);
		if (pastRequests.size() > 0) {
			for (int i = 0; i < pastRequests.size(); ++i) {
				HomeServiceRequest request = pastRequests.get(i);
				container.addView(buildRequestView(request));
			}
		} else {
			__addNoneAtTheMomentTextView(container);
		}
	}
}
