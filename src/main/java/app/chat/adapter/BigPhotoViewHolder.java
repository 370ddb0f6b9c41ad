/*
 * Finds a row's child views once by id so an adapter can reuse them through the view tag instead
 * of searching on every bind. Every field is assigned in the constructor, and any id missing from
 * the inflated layout leaves its field null, since findViewById returns null. BigPhotoAdapter
 * reads only titleText, dateText, topLayout, subtitleView, tagLayout and bigPhotoView.
 */
package app.chat.adapter;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.ViewIds;

public class BigPhotoViewHolder {

	public TextView titleText, dateText, summaryText;
	public TextView subtitleView;
	public MyImageView iconView, iconView2;
	public RelativeLayout topLayout, tagLayout;
	public TextView titleView;
	public MyImageView photoView;
	public TextView photoCountView;
	public MyImageView bigPhotoView;
	public View divider;
	public RelativeLayout footerLayout;

	/**
	 * Each cast assumes the id refers to the named widget type; a mismatch throws
	 * ClassCastException when the holder is built.
	 */
	public BigPhotoViewHolder(View convertView) {
		topLayout = (RelativeLayout) convertView.findViewById(ViewIds.top_layout);
		tagLayout = (RelativeLayout) convertView.findViewById(ViewIds.tag_layout);
		titleView = (TextView) convertView.findViewById(ViewIds.title_view);
		subtitleView = (TextView) convertView.findViewById(ViewIds.subtitle_view);
		photoView = (MyImageView) convertView.findViewById(ViewIds.photo_view);
		photoCountView = (TextView) convertView.findViewById(ViewIds.photo_count_view);
		iconView = (MyImageView) convertView.findViewById(ViewIds.icon_view);
		iconView2 = (MyImageView) convertView.findViewById(ViewIds.icon_view2);

		bigPhotoView = (MyImageView) convertView.findViewById(ViewIds.big_photo_view);
		footerLayout = (RelativeLayout) convertView.findViewById(ViewIds.footer_layout);
		
		titleText = (TextView) convertView.findViewById(ViewIds.title_text);
		dateText = (TextView) convertView.findViewById(ViewIds.date_text);
		summaryText = (TextView) convertView.findViewById(ViewIds.summary_text);

		divider = convertView.findViewById(ViewIds.divider);
	}
	
}
