/*
 * Describes one side-menu row, with a title, an icon and a click handler, and builds its view on
 * demand through createView.
 */
package app.model;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import app.util.AppUtils;
import app.util.UiHelper;

public class MenuRow {
	public String title = "";
	public int iconRes = 0;
	public View.OnClickListener clickListener;
	public String tag = "";
	public String iconUrl = "";

	public MenuRow( String title, int iconRes, View.OnClickListener clickListener ) {
		this.title = title;
		this.iconRes = iconRes;
		this.clickListener = clickListener;
	}
	
	/**
	 * Inflates menu_row without attaching it to landingFrame, so the caller must add the returned
	 * view. A resource icon is used when iconRes is non-zero; otherwise a non-empty iconUrl is
	 * loaded once the view is measured. With neither, the icon's visibility stays as the layout
	 * sets it. The tag and click listener are applied only when present.
	 */
	public View createView( Activity activity, ViewGroup landingFrame, int viewType ) {
		int iconSizePx = UiHelper.dpToPx( activity, 20 );
		
		LayoutInflater inflater = LayoutInflater.from( activity.getBaseContext() );
		View layout = inflater.inflate( ViewResIds.menu_row, landingFrame, false );
		TextView label = (TextView)layout.findViewById( ViewIds.menu_title );

		label.setText( "" + this.title );
		final MyImageView iconView = (MyImageView)layout.findViewById( ViewIds.menu_icon );
		if ( this.iconRes != 0 ) {
			iconView.setVisibility( View.VISIBLE );
			iconView.async = true;
			// On Honeycomb or later, view types above 1 load the resource icon synchronously.
			if ( AppUtils.isHoneycombOrLater() && viewType > 1 ) iconView.async = false;
			iconView.setResourceSourceAndLoad( this.iconRes, iconSizePx, iconSizePx, AppUtils.isHoneycombOrLater() || viewType == -1 );
		} else
		if ( this.iconUrl.length() > 0 ) {
			iconView.setVisibility( View.VISIBLE );
			iconView.colorFilterColor = 0x00000000;
			iconView.async = true;
			iconView.setUrlWhenMeasured( this.iconUrl, 0, "rightsidemenu" );
		}

		if ( this.tag.length() > 0 ) {
			layout.setTag( this.tag );
		}
		
		if ( this.clickListener != null ) {
			layout.setOnClickListener( this.clickListener );
		}
		
		return layout;
	}
}
