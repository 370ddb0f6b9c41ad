/*
 * Lists the user's season passes under a banner for requesting a new one. reloadData clears the
 * container, sets an info button, adds the request banner and a section title, then calls
 * fetchSeasonPasses. That method requests "iwantto/seasonpass.php" with get_all=1, shows a status
 * view while waiting and a retry on failure. On success it stores the season_passes array, and
 * renderSeasonPassList appends one tappable row per submission or holder entry. The static
 * needsReload flag triggers a reload on a later resume.
 */
package com.leaf.app.iwantto.seasonpass;

import app.model.BaseActivity;
import app.net.NotificationHelper;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.AppUtils;
import app.util.UiHelper;
import app.form.StatusView;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeasonPassListActivity extends BaseActivity {

	/**
	 * Set while this screen is paused, it triggers one reload on the next resume; onCreate and
	 * onPause clear it, so a flag set earlier does not carry over.
	 */
	public static boolean needsReload;
	
	public LinearLayout container;
	
	public JSONArray seasonPasses;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// ------------------- logic -------------------
		
		needsReload = false;
		
		// ------------------- UI -------------------
		
		setContentView(ViewResIds.scroll_container_activity);
		
		container = (LinearLayout)findViewById(ViewIds.container);
		
		setSideMenuEnabled(false, true);
		showTitle(getString(StringRes.season_pass));
		
		scheduleReload();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		needsReload = false;
	}
		
	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when resumeCount exceeds 1 and the flag is set; clearing the flag first
		// makes each request run once.
		if (resumeCount > 1 && needsReload) {
			needsReload = false;
			reloadData();
		}
	}
	
	public final void fetchSeasonPasses() {
		
		// The status view sits in the container and is destroyed only on success; a failure turns
		// it into a retry control.
		final StatusView status = new StatusView(activity, container);
		status.show();
		
		String params = "get_all=1";
		SyncApi.requestAsync(activity, "iwantto/seasonpass.php", params, new SyncApi.ResponseListener() {
			@Override
			public void onResponse(SyncApi.ApiResponse resp) {
				// Responses that arrive while activity is null are dropped.
				if (activity == null) return;
				if (resp.isSuccess()) {
					status.destroy();
					try {
						// A JSON error is only printed, and rows rendered before the error stay on
						// screen.
						seasonPasses = resp.json.getJSONArray("season_passes");
						renderSeasonPassList();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}	else {
					resp.showToastError(activity);
					status.showRetry(new Runnable() {
						@Override
						public void run() {
							// Retrying calls fetchSeasonPasses again, which creates a new status
							// view.
							fetchSeasonPasses();
						}
					});
				}
			}
		});
	}
	
	public final void renderSeasonPassList() throws JSONException {
		if (seasonPasses == null)
			return ;
		
		if (seasonPasses.length() > 0) {
			for (int i=0; i<seasonPasses.length(); i++) {
				JSONObject jsonObj = seasonPasses.getJSONObject(i);
				// getString and getInt throw JSONException when a key is missing, which stops the
				// whole loop.
				String rowType = jsonObj.getString("row_type");
				final String groupName = jsonObj.getString("group_name");
				final String unitId = jsonObj.getString("unitid");
				String title = jsonObj.getString("title");
				String startDate = jsonObj.getString("start_date");
				String endDate = jsonObj.getString("end_date");
				String startTime = jsonObj.getString("start_time");
				String endTime = jsonObj.getString("end_time");
				final int seasonPassId = jsonObj.getInt("id_season_pass");
				
				// Date and time are joined with a space, parsed, then reformatted with
				// AppUtils.dayDateTime for display and for the intent extras.
				final String startDateTime = AppUtils.dayDateTime.format(AppUtils.parseDateTime(startDate + " " + startTime));
				final String endDateTime = AppUtils.dayDateTime.format(AppUtils.parseDateTime(endDate + " " + endTime));
				
				boolean isExpired = false;
				// Only the value 1 counts as expired.
				if (jsonObj.getInt("is_expired") == 1)
					isExpired = true;
				
				// Each listed pass clears its notification; for example id 42 cancels the tag
				// "seasonpass42".
				NotificationHelper.cancelNotificationByTag(activity, "seasonpass" + seasonPassId);
				
				// The row view is added to the container only at the end of the loop body, so an
				// unknown row type skips it through continue.
				ImageViewHolder imgHolder = new ImageViewHolder(activity, container);
				imgHolder.setThumbMode(true);
				imgHolder.getThumbView().attachToScroll((MyScrollView)findViewById(ViewIds.scroll_view));
				
				if (rowType.equals("submission")) {
					// is_approved 1 means approved and -1 rejected; any other value shows as
					// pending.
					int isApproved = jsonObj.getInt("is_approved");
					String approved = getString(StringRes.pending);
					if (isApproved == 1)
						approved = getString(StringRes.approved);
					else if(isApproved == -1)
						approved = getString(StringRes.rejected);
					
					// Expiry is appended to the approval state, for example "Approved · Expired".
					if (isExpired)
						approved += " · " + getString(StringRes.expired);
					
					imgHolder.getThumbView().setupResourcePhoto(DrawableResIds.submission_icon);
					// An empty unitId drops the comma, so only the group name is shown; "A-1" with
					// group "Tower" gives "A-1, Tower".
					imgHolder.setTexts(
							title,
							unitId + (unitId.length() > 0 ? ", " : "") + groupName + "\n" +
							getString(StringRes.validity) + ": " + startDateTime + " - " + endDateTime,
							approved);
					imgHolder.views.subtitleView.setMaxLines(3);
					
					// The status words are coloured by matching their text: pending blue, rejected
					// and expired red, approved in the app's approved colour.
					UiHelper.setForegroundColorSpan(imgHolder.views.statusView, getString(StringRes.pending), Color.BLUE);
					UiHelper.setForegroundColorSpan(imgHolder.views.statusView, getString(StringRes.rejected), Color.RED);
					UiHelper.setForegroundColorSpan(imgHolder.views.statusView, getString(StringRes.expired), Color.RED);
					UiHelper.setForegroundColorSpan(imgHolder.views.statusView, getString(StringRes.approved), this.activity.getResources().getColor(AppColors.approved_status));
					
				  // Tapping a submission opens RequestSeasonPassActivity with that season pass id.
				  imgHolder.setOnClickListener(new View.OnClickListener() {
				  	@Override
				  	public void onClick(View v) {
				  		Intent intent = new Intent(activity, RequestSeasonPassActivity.class);
				  		intent.putExtra("id_season_pass", seasonPassId);
				  		startActivity(intent);
				  	}
				  });
				} else if (rowType.equals("holder")) {
					String barcodeLease = jsonObj.getString("holder_barcode");
					int barcodeExpiredSeconds = jsonObj.getInt("holder_barcode_valid_secs");
					int holderId = jsonObj.getInt("holder_id_season_pass_member");
					
					String state = "";
					if (isExpired)
						state = getString(StringRes.expired);
					
					imgHolder.setTexts(
							getString(StringRes.season_pass_holder_format, unitId + (unitId.length() > 0 ? ", " : "") + groupName),
							getString(StringRes.validity) + ": " + startDateTime + " - " + endDateTime,
							state);
					
					imgHolder.views.titleView.setMaxLines(3);
					imgHolder.getThumbView().setupResourcePhoto(DrawableResIds.season_pass_icon);
					UiHelper.setForegroundColorSpan(imgHolder.views.statusView, getString(StringRes.expired), Color.RED);
					
					// Final copies of the holder values for use inside the click listener.
					final int memberId = holderId;
					final String barcode = barcodeLease; 
					final int validSecs = barcodeExpiredSeconds;
					final boolean isExp = isExpired;
					
					imgHolder.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// An expired pass shows a message box instead of opening the pass
							// screen.
							if (isExp) {
								UiHelper.showMessageBoxRes(activity, StringRes.season_pass, StringRes.expired, null);
								return;
							}
							Intent intent = new Intent(activity, ViewSeasonPassActivity.class);
							intent.putExtra("id_season_pass_member", memberId);
							intent.putExtra("barcode", barcode);
							intent.putExtra("barcode_valid_secs", validSecs);
							intent.putExtra("start_date", startDateTime);
							intent.putExtra("end_date", endDateTime);
							intent.putExtra("unitid", unitId);
							intent.putExtra("group_name", groupName);
							startActivity(intent);
						}
					});
				} else {
					// unknown row types are not shown
					continue;
				}
				container.addView(imgHolder.getView());				
			}
		} else {
			// An empty array shows the "none at the moment" text under the section title.
			__addNoneAtTheMomentTextView(container);
		}
	}
	
	@Override
	public void reloadData() {
		
		setTextButton(1, getString(StringRes.info).toUpperCase(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiHelper.showMessageBoxRes(activity, StringRes.info_title, StringRes.info_message, null);
			}
		});
		
		// Each reload rebuilds the container from scratch; the banner and title are added before
		// the fetch, so fetched rows appear below them.
		container.removeAllViews();
		ImageViewHolder imgHolder = new ImageViewHolder(activity, container);
		imgHolder.setupFullView(StringRes.request_season_pass);
		imgHolder.getFullView().setupResourcePhoto(DrawableResIds.request_image);
		// The banner image is drawn at alpha 150 of 255.
		imgHolder.getFullView().setImageAlpha(150);
		imgHolder.getFullView().setPadding(10, 10, 10, 10);
		imgHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.openActivity(activity, RequestSeasonPassActivity.class);
			}
		});
		container.addView(imgHolder.getView());
		
		__addDarkGrayTitleTextView(container, getString(StringRes.my_season_passes));

		fetchSeasonPasses();
	}
}
