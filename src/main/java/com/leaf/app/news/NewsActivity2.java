/*
 * Displays a static news screen. onCreate sets the layout, hides the content area and calls
 * scheduleReload. reloadData fills the title, HTML body, banner image and contact button from app
 * resources, then shows that area again. Nothing is fetched over the network.
 */
package com.leaf.app.news;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.net.ContactDialogs;
import app.util.UiHelper;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.appsdk.StringRes;

public class NewsActivity2 extends BaseActivity {

	@Override
	public void reloadData() {
		
		int width = UiHelper.getScreenWidth(activity);
		// The banner is decoded at full screen width and at a fixed 250 dp height converted to
		// pixels.
		int height = UiHelper.dpToPx(activity, 250);
		
		TextView txtTitle = (TextView) findViewById(ViewIds.txtTitle);
		txtTitle.setText(String.format(getString(StringRes.titleFormat), getString(StringRes.titleFormatArg)));
		
		TextView txtBody = (TextView) findViewById(ViewIds.txtBody);
		txtBody.setText(Html.fromHtml(getString(StringRes.bodyHtml)));

		MyImageView imgBanner = (MyImageView) findViewById(ViewIds.imgBanner);
		imgBanner.setVisibility(View.VISIBLE);
		imgBanner.reuseCache = true;
		
		// sampleSize is reset to 0 first, so it is 2 only when isHoneycombOrLater returns false.
		imgBanner.sampleSize = 0;
		if (AppUtils.isHoneycombOrLater() == false) {
			imgBanner.sampleSize = 2;
		}
		imgBanner.setResourceSource(DrawableResIds.newsBanner, width, height);
		
		findViewById(ViewIds.btnContact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The static getBaseActivity reaches this activity's activity field from inside
				// the anonymous listener.
				ContactDialogs.showCommunityOptions(getBaseActivity(NewsActivity2.this));
			}
		});
		
		// show content
		__show(ViewIds.layoutContent);
		
	}

	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( ViewResIds.newsLayout ); 
		setSideMenuEnabled( false, true);
		setTitleResource(StringRes.screenTitle);
		
		__hide(ViewIds.layoutContent);
		
		scheduleReload();
	
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed() 
	{
		// super.onBackPressed runs only when handleBackPressed returns true; false leaves the
		// screen open.
		if (handleBackPressed() == false)
			return;
		
		super.onBackPressed();
	}
	
	public static BaseActivity getBaseActivity(NewsActivity2 newsActivity2) {
		return newsActivity2.activity;
	}

}
