/*
 * Builds activity rows for a home list whose items are a card entry, a visitor or a generic entry.
 * These are checked in that order, so the first non-null part of a HomeRow decides the row. Each
 * call wraps the view's NewsViewHolder tag in a new ImageViewHolder, which sets the title,
 * subtitle, date and status labels and exposes the image view. Photos for visitor and generic rows
 * are fetched through loadUri under the "visitorphoto" tag. onBitmapLoaded caches them by
 * position, and they are shown on the redraw that callback triggers.
 */
package app.chat.adapter;

import app.model.HomeRow;
import app.ui.form.ImageViewHolder;
import app.util.AppUtils;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewResIds;
import app.util.UiHelper;
import com.leaf.common.adapter.AsyncBitmapAdapter;
import app.util.holder.NewsViewHolder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.List;

public class VisitorListAdapter extends AsyncBitmapAdapter<HomeRow> {
	/**
	 * Bitmaps by list position, filled only by "visitorphoto" loads.
	 */
	private LinkedHashMap<Integer, Bitmap> bitmapCache = new LinkedHashMap<Integer, Bitmap>();

	
    public VisitorListAdapter(Context context, int textViewResourceId, List<HomeRow> objects) {
        super(context, textViewResourceId, objects);
    }
    
	@Override
	public void onBitmapLoaded(String tag, final int position, Bitmap bitmap) {
		// Other tags are only logged, but every callback still redraws the list on the UI thread.
		if(tag.equals("visitorphoto")) {
			if(bitmapCache == null) {
				bitmapCache = new LinkedHashMap<Integer, Bitmap>();
			}
			
			bitmapCache.put(position, bitmap);
		} else {
			AppUtils.logDebug("onBitmapLoaded type " + tag);
		}
		
		((Activity)this.getContext()).runOnUiThread(new Runnable() { 
	    	public void run() { 
	    		VisitorListAdapter.this.notifyDataSetChanged();
	        } 
	    });
	}
	
	@Override
    public View getView(final int position, View v, ViewGroup parent) { 
		HomeRow row = getItem(position);
		ImageViewHolder holder;
		
		// The reusable part is the NewsViewHolder kept as the view tag. The ImageViewHolder around
		// it is rebuilt on each call and is not stored.
		if(v != null && v.getTag() != null) {
			NewsViewHolder tag = (NewsViewHolder)v.getTag();
			holder = new ImageViewHolder(this.getContext(), v, tag);
		} else {
			v = LayoutInflater.from(this.getContext()).inflate(ViewResIds.visitorRowLayout, parent, false);
			NewsViewHolder tag = new NewsViewHolder(v);
			v.setTag(tag);
			holder = new ImageViewHolder(this.getContext(), v, tag);
		}

		if(row.card != null) {
			// An empty card name falls back to the two numbers joined by a space, so "12" and "AB"
			// give "12 AB".
			String title = row.card.cardName.length() > 0 ? row.card.cardName : row.card.number1 + " " + row.card.number2;
			String additional = row.card.groupName;
			// The subtitle is built from the group, then " : " and the guardhouse when present,
			// then the lane on a new line when present.
			if(row.card.guardhouseName.length() > 0) {
				additional += " : " + row.card.guardhouseName;
			}
			
			String date = row.card.entryDate;
			if(row.card.laneName.length() > 0) {
				additional += "\n" + row.card.laneName;
			}
			
			holder.setLabels(title, additional, date);
			
			// Any direction other than "in" or "out" clears the status.
			if(row.card.direction.equals("in")) {
				holder.setStatusRes(StringRes.inLabel);
			} else if(row.card.direction.equals("out")) {
				holder.setStatusRes(StringRes.outLabel);
			} else {
				holder.setStatus("");
			}
			
			// Status 1 shows the gate-in icon, and every other value shows the gate-out icon.
			if(row.card.status == 1) {
				holder.getFullView().setImageResource(DrawableResIds.gateInIcon);
			} else {
				holder.getFullView().setImageResource(DrawableResIds.gateOutIcon);
			}
			
			// These paddings are raw pixels, not dp.
			holder.getFullView().setPadding(20, 20, 20, 20);
	    	holder.getFullView().setImageAlpha(200);
		} else if(row.visitor != null) {
			String subtitle = row.visitor.groupName;
			if(row.visitor.inGuardhouseName.length() > 0) {
				subtitle += " : " + row.visitor.inGuardhouseName;
			}
			String reason = "";
			// Residents get a localized suffix after the name, and the visitor name becomes the
			// title.
			if(row.visitor.visitorType.equals("resident")) {
				reason = " (" + this.getContext().getString(StringRes.residentLabel) + ")";
			}
			reason = row.visitor.visitorName + reason;
			String date = row.visitor.entryDate;
			// When hasInOutTime is 1, the date becomes two lines, the entry time and the leave
			// time, each after its localized label.
			if(row.visitor.hasInOutTime == 1) {
				date = this.getContext().getString(StringRes.inLabel) + "  @  " + date;
				date += "\n" + this.getContext().getString(StringRes.outLabel) + "  @  " + row.visitor.leftDate;
			}
			
			holder.setLabels(reason, subtitle, date);
			
			String status = row.visitor.visitorType;
			// A positive typeRes replaces the raw visitor type with its localized string before
			// capitalizing.
			if(row.visitor.typeRes > 0) {
				status = this.getContext().getString(row.visitor.typeRes);
			}
			status = AppUtils.capitalize(status);
			holder.setStatus(status);
			
			MyImageView imgView = holder.getFullView();
				
			String photo = "";
			// The first non-empty photo wins, in the order face, number plate, identity card; with
			// none of them the image is hidden.
			if(row.visitor.facePhoto.length() > 0) {
				photo = row.visitor.facePhoto;
			} else if(row.visitor.numplatePhoto.length() > 0) {
				photo = row.visitor.numplatePhoto;
			} else if(row.visitor.icPhoto.length() > 0) {
				photo = row.visitor.icPhoto;
			}
		
			if(photo.length() <= 0) {
				imgView.setVisibility(View.GONE);
			} else {
				if(bitmapCache == null || !bitmapCache.containsKey(position)) {
					imgView.setVisibility(View.INVISIBLE);
					
					// The request is for a 40dp square under the "vis-" prefix, with 0 for the
					// last two arguments.
					int size = UiHelper.dpToPx(this.getContext(), 40);
					loadUri("visitorphoto", position, photo, "vis-", size, size, 0, 0);
				} else {
					final MyImageView myImageView = imgView;
					
					myImageView.post(new Runnable() {
						public void run() {
							myImageView.setImageBitmap(bitmapCache.get(position));
							myImageView.setVisibility(View.VISIBLE);
						}
					});
				}
			}
			
			imgView.setPadding(20, 20, 20, 20);
	    	imgView.setImageAlpha(200);
		} else if(row.generic != null) {
			// Generic rows pass null as the date.
			holder.setLabels(row.generic.line1, row.generic.line2, null);
			holder.setStatus(AppUtils.capitalize(row.generic.type));
			
			MyImageView imgView = holder.getFullView();
			
			String photo = row.generic.photoUrl;
		
			if(photo.length() <= 0) {
				imgView.setVisibility(View.GONE);
			} else {
				// This uses the same load-or-show-cached scheme as the visitor branch.
				if(bitmapCache == null || !bitmapCache.containsKey(position)) {
					imgView.setVisibility(View.INVISIBLE);
					
					int size = UiHelper.dpToPx(this.getContext(), 40);
					loadUri("visitorphoto", position, photo, "vis-", size, size, 0, 0);
				} else {
					final MyImageView myImageView = imgView;
					
					myImageView.post(new Runnable() {
						public void run() {
							myImageView.setImageBitmap(bitmapCache.get(position));
							myImageView.setVisibility(View.VISIBLE);
						}
					});
				}
			}
			
			imgView.setPadding(20, 20, 20, 20);
	    	imgView.setImageAlpha(200);
		}
		
		// The root view is made non-clickable and is returned in place of v.
		holder.getRootView().setClickable(false);
		
		return holder.getRootView();
    }
	
}
