/*
 * Lists the purchasers of one house, passed as JSON in the "housejson" intent extra, in a
 * scrolling container. onCreate finishes when parsing fails or the house has no purchasers;
 * otherwise it sets the header and calls scheduleReload. reloadData calls renderPurchasers, which
 * clears the container and adds a numbered title and a text block for each purchaser.
 * isDetailShown lets the back button re-render the purchaser list instead of closing the screen.
 */
package com.leaf.app.iwantto.house;

import app.model.BaseActivity;
import app.model.HouseInfo;
import app.model.PurchaserProfile;
import app.util.UiHelper;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPurchaserProfileActivity extends BaseActivity {

	public LinearLayout container;
	
	public HouseInfo houseInfo;
	
	/**
	 * While true, the back button re-renders the purchaser list instead of leaving;
	 * renderPurchasers resets it to false.
	 */
	public boolean isDetailShown = false;
	
	@Override
	public void onBackPressed() {
		if (!handleBackPressed())
			return;
		
		if (isDetailShown) {
			renderPurchasers();
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// ------------------- logic -------------------
		
		String joson = getIntent().getStringExtra("housejson");
		if (joson != null) {
			try {
				houseInfo = HouseInfo.fromJson(activity, new JSONObject(joson));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// An empty purchaser list also closes the screen, so renderPurchasers always has at least
		// one entry.
		if (houseInfo == null ||
				houseInfo.purchasers == null ||
				houseInfo.purchasers.size() == 0) {
			finish();
			return;
		}
		
		// ------------------- UI -------------------
		
		setContentView(ViewResIds.scroll_container_activity);
		setSideMenuEnabled(false, true);
		setHeader(getString(StringRes.purchaser), houseInfo.unitId + ", " + houseInfo.groupName);
		
		container = (LinearLayout)findViewById(ViewIds.container);
		
		scheduleReload();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public final TextView buildPurchaserView(PurchaserProfile purchaser) {
		
		TextView textView = new TextView(activity);
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textView.setTextSize(16);
		int padding  = UiHelper.dpToPx(activity, 8);
		textView.setPadding(padding, padding, padding, padding);
		textView.setTextColor(Color.BLACK);
		
		// Only null fields are skipped; an empty string still adds its label with a blank value
		// line.
		String str = "";
		if (purchaser.name != null)
			str += "\n\n" + getString(StringRes.name) + "\n" + purchaser.name;
		if (purchaser.icNumber != null)
			str += "\n\n" + getString(StringRes.ic_number) + "\n" + purchaser.icNumber;
		if (purchaser.homePhone != null)
			str += "\n\n" + getString(StringRes.home_phone) + "\n" + purchaser.homePhone;
		if (purchaser.mobilePhone != null)
			str += "\n\n" + getString(StringRes.mobile_phone) + "\n" + purchaser.mobilePhone;
		if (purchaser.address != null)
			str += "\n\n" + getString(StringRes.address) + "\n" + purchaser.address;
		if (purchaser.email != null)
			str += "\n\n" + getString(StringRes.email) + "\n" + purchaser.email;
		
		// trim drops the leading "\n\n" added before the first field.
		textView.setText(str.trim());
		
		// Labels are matched here without a trailing newline.
		UiHelper.setBoldSpan(textView, getString(StringRes.name));
		UiHelper.setBoldSpan(textView, getString(StringRes.home_phone));
		UiHelper.setBoldSpan(textView, getString(StringRes.mobile_phone));
		UiHelper.setBoldSpan(textView, getString(StringRes.email));
		UiHelper.setBoldSpan(textView, getString(StringRes.address));
		UiHelper.setBoldSpan(textView, getString(StringRes.ic_number));
		
		return textView;
	}
	
	public final void renderPurchasers() {
		isDetailShown = false;
		// Clearing first keeps repeated calls from stacking duplicate purchaser blocks.
		container.removeAllViews();
		
		for (int i=0; i<houseInfo.purchasers.size(); i++) {
			// Titles are numbered from 1, so index 0 is shown as "Purchaser 1".
			__addDarkGrayTitleTextView(container, getString(StringRes.purchaser) + " " + (i+1));
			container.addView(buildPurchaserView(houseInfo.purchasers.get(i)));
		}
	}
	
	@Override
	public void reloadData() {
		renderPurchasers();
	}	
}
