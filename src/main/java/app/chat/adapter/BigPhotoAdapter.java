/*
 * Binds HomeServiceSummary rows that show a date, remark, an optional status or comment tag and a
 * large photo. getView fills the text and then either shows a bitmap cached under the row position
 * or starts an async load keyed by that position. onBitmapLoaded stores bigphoto results in
 * bitmapCache and posts notifyDataSetChanged to the UI thread, so getView runs again and hits the
 * cache. The context must be an Activity, because both methods cast getContext().
 */
package app.chat.adapter;

import app.model.HomeServiceSummary;
import app.util.AppUtils;
import app.util.UiHelper;
import com.leaf.common.adapter.AsyncBitmapAdapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.ViewResIds;

import java.util.LinkedHashMap;
import java.util.List;

public class BigPhotoAdapter extends AsyncBitmapAdapter<HomeServiceSummary> {
	public String category;
	
	public BigPhotoAdapter(Context ctx, int rowLayoutId,
			List<HomeServiceSummary> list,
			String category) {
		super(ctx, rowLayoutId, list);
		this.category = category;
		bitmapCache = new LinkedHashMap<Integer, Bitmap>();
	}
	
	/**
	 * Decoded photos keyed by row position rather than by model, so an entry is shown for whatever
	 * model later sits at that position.
	 */
	public LinkedHashMap<Integer, Bitmap> bitmapCache;

	@Override
	public void onBitmapLoaded(final String imgType,
                               final int id, final Bitmap b) {
		// Only bigphoto results are cached; other types are logged, but the list refreshes in both
		// cases, via runOnUiThread because loaders may report from another thread.
		if (imgType.equals("bigphoto")) {
			if (bitmapCache == null)
				bitmapCache = new LinkedHashMap<Integer, Bitmap>();
			bitmapCache.put(id, b);
		} else
			AppUtils.logDebug("onBitmapLoaded type "
					+ imgType);
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});

	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HomeServiceSummary model = getItem(position);

		View v;
		// Views without a tag are inflated from big_photo_row and tagged, so the holder cast below
		// always succeeds.
		if (convertView == null || convertView.getTag() == null) {
			
			v = LayoutInflater.from(getContext()).inflate(
					ViewResIds.big_photo_row, parent,
					false);
			
			BigPhotoViewHolder holder = new BigPhotoViewHolder(v);
			
			v.setTag(holder);
			
		} else {
			v = convertView;
		}
			
		BigPhotoViewHolder holder = (BigPhotoViewHolder) v.getTag();
		final Activity ctx = (Activity) getContext();
		// The photo target is the full screen width by 210 dp in pixels, and both loaders get this
		// size.
		final int thumbHeight = UiHelper.dpToPx(ctx, 210);
		final int width = UiHelper.getScreenWidth(ctx);

		boolean visible = false;
		holder.titleText.setText(model.serviceDate);
		holder.dateText.setVisibility(View.VISIBLE);
		holder.dateText.setText(model.remark);
		
		holder.topLayout.setVisibility(View.GONE);
		
		visible = false;
		if (model.comment != null && model.comment.length() > 0) {
			holder.subtitleView.setText(model.comment);
			visible = true;
		}
		// Status is written after comment, so it wins: comment "ok" with status "done" shows
		// "done". The tag row shows if either one is non-empty.
		if (model.status != null && model.status.length() > 0) {
			holder.subtitleView.setText(model.status);
			visible = true;
		}

		holder.tagLayout.setVisibility(visible? View.VISIBLE : View.GONE);
		
		final MyImageView bigPhoto = holder.bigPhotoView;
		
		bigPhoto.getLayoutParams().height = thumbHeight;
		
		// True only before Honeycomb; it selects 2 rather than 0 as the last loader argument.
		boolean resizableThumb = AppUtils.isHoneycombOrLater() ? false : true;
		
		// A cache hit sets the bitmap in a runnable posted to the image view and makes it visible
		// there.
		if (bitmapCache != null && bitmapCache.containsKey(position)) {
			bigPhoto.post(new Runnable(){public void run(){
				bigPhoto.setImageBitmap(bitmapCache.get(position));
				bigPhoto.setVisibility(View.VISIBLE);
				}});
		} else {
			// Until the load completes the photo is INVISIBLE, which keeps its space. A named
			// photo loads by URI under the category prefix; otherwise loadResource gets requestId,
			// with zero or negative ids passed as 0.
			if (model.name != null && model.name.length() > 0) {
				bigPhoto.setVisibility(View.INVISIBLE);
				String prefixPath = category;
				loadUri("bigphoto", position, model.name, prefixPath, 
						width, thumbHeight, 0, resizableThumb ? 2 : 0);
			} else {
				bigPhoto.setVisibility(View.INVISIBLE);
				loadResource("bigphoto", position, model.requestId > 0 ? model.requestId : 0,
						width, thumbHeight, resizableThumb ? 2 : 0);
			}
		}

		return v;
	}
}
