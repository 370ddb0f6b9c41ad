/*
 * Builds list rows for stores in the same BigPhotoViewHolder layout: a large photo, the store name
 * and description, a favorite badge, a cart badge with an item count, the distance and the
 * category name. getView returns an empty row for stores excluded by the filter. Photos and cart
 * counts both load in the background and are cached by list position. Bitmaps arrive in
 * onBitmapLoaded and counts come from the database thread in loadCartCount. Each result calls
 * notifyDataSetChanged on the UI thread so the row is redrawn from the cache.
 */
package app.chat.adapter;

import app.address.AppDatabase;
import app.model.Store;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewResIds;
import app.util.AppUtils;
import app.util.UiHelper;
import com.leaf.common.adapter.AsyncBitmapAdapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class StoreListAdapter extends AsyncBitmapAdapter<Store> {		
	private int imageHeight;
	private int screenWidth;
	private int padding;
	private int margin;
	
	/**
	 * The value -99 keeps only favorite stores and a value of 0 or more keeps only that category
	 * id; -98 and any other negative value keep everything.
	 */
	private int filter = -98;
	private LinkedHashMap<Integer, Bitmap> bitmapCache = new LinkedHashMap<Integer, Bitmap>();
	/**
	 * Cart item counts keyed by list position. The map is null after clearCartCounts and is
	 * recreated by the next loaded count. A stored 0 counts as loaded, so that position is not
	 * queried again.
	 */
	private LinkedHashMap<Integer, Integer> cartCounts = new LinkedHashMap<Integer, Integer>();
	
    public StoreListAdapter(Context context, int textViewResourceId, List<Store> objects) {
        super(context, textViewResourceId, objects);
        
        initDimensions();
    }
    
	@Override
	public void onBitmapLoaded(String tag, final int position, Bitmap bitmap) {
		// Only "bigphoto" results are cached, but every callback still refreshes the list.
		if(tag.equals("bigphoto")) {
			if(bitmapCache == null) {
				bitmapCache = new LinkedHashMap<Integer, Bitmap>();
			}
			
			bitmapCache.put(position, bitmap);
		}
		
		((Activity)this.getContext()).runOnUiThread(new Runnable() {
	    	public void run() { 
	    		StoreListAdapter.this.notifyDataSetChanged();
	        }
	    });
	}
    
	@Override
    public View getView(final int position, View v, ViewGroup parent) { 
		final Store store = getItem(position);
		// With filter 2, for example, a store in category 5 gets the empty row.
		boolean filtered = (filter == -99 && !Store.isFavorite(store.id)) || (filter >= 0 && store.categoryId != filter);
		
		if(filtered) {
			LayoutInflater inflater = LayoutInflater.from(this.getContext());
			v = inflater.inflate(ViewResIds.emptyRowLayout, parent, false);
			return v;
		} else {
			BigPhotoViewHolder holder;
			
			if(v != null && v.getTag() != null) {
				holder = (BigPhotoViewHolder)v.getTag();
			} else {
				LayoutInflater inflater = LayoutInflater.from(this.getContext());
				v = inflater.inflate(ViewResIds.productRowLayout, parent, false);
				holder = new BigPhotoViewHolder(v);
				v.setTag(holder);
			}

			final Activity context = (Activity)this.getContext();

			{
				MyImageView imgView = holder.iconView;
				imgView.setColorFilter(Color.WHITE);
				imgView.setImageAlpha(220);
				imgView.async = false;
				
				if(Store.isFavorite(store.id)) {
					imgView.setVisibility(View.VISIBLE);
					imgView.setResourceSource(DrawableResIds.favoriteIcon, padding, padding);
				} else {
					imgView.setVisibility(View.GONE);
				}
			}
			
			{
				// Here photoView holds the cart icon, and photoCountView beside it shows the
				// count.
				MyImageView imgView = holder.photoView;
				imgView.setColorFilter(Color.WHITE);
				imgView.setImageAlpha(220);
				imgView.async = false;
				
				// A position missing from the map, or a null map, hides the badge and starts a
				// query. When the count arrives the list redraws and this branch finds it.
				if(cartCounts != null && cartCounts.containsKey(position)) {
					final int count = cartCounts.get(position);
					if(count > 0) {
						imgView.setVisibility(View.VISIBLE);
						imgView.setResourceSource(DrawableResIds.cartIcon, padding, padding);
						holder.photoCountView.setVisibility(View.VISIBLE);
						holder.photoCountView.setText("" + count);
					} else {
						holder.photoCountView.setVisibility(View.GONE);
						imgView.setVisibility(View.GONE);
					}
				} else {
					holder.photoCountView.setVisibility(View.GONE);
					imgView.setVisibility(View.GONE);
					loadCartCount(position, store.id);
				}
			}
			
			// This is placed after both badge blocks because it reads their visibility.
			if(holder.photoView.getVisibility() == View.VISIBLE || holder.iconView.getVisibility() == View.VISIBLE) {
				holder.topLayout.setVisibility(View.VISIBLE);
			} else {
				holder.topLayout.setVisibility(View.GONE);
			}
			
			LinearLayout.LayoutParams footerParams = (LinearLayout.LayoutParams)holder.footerLayout.getLayoutParams();
			footerParams.topMargin = margin;
			footerParams.bottomMargin = margin / 2;
			footerParams.leftMargin = margin;
			footerParams.rightMargin = margin;
			 
			holder.titleText.setText(store.name);
			holder.titleText.setMaxLines(1);
			
			holder.dateText.setVisibility(View.VISIBLE);
			holder.dateText.setMaxLines(2);
			holder.dateText.setText(store.desc);
			
			{
				final MyImageView imgView = holder.bigPhotoView;
				
				// The height is set before the photo check, so rows without photos still keep the
				// 210dp space, with the image left invisible.
				imgView.getLayoutParams().height = imageHeight;
				
				if(store.photos.size() > 0) {
					int sampleSize = AppUtils.isHoneycombOrLater() ? 0 : 2;
				
					// This uses the same caching scheme as the product rows, with the "store-"
					// prefix.
					if(bitmapCache == null || !bitmapCache.containsKey(position)) {
						imgView.setVisibility(View.INVISIBLE);
					
						loadUri("bigphoto", position, store.photos.get(0), "store-", screenWidth, imageHeight, DrawableResIds.placeholderImage, sampleSize);
					} else {
						imgView.post(new Runnable() {
							public void run() {
								imgView.setImageBitmap(bitmapCache.get(position));
								imgView.setVisibility(View.VISIBLE);
							}
						});
					}
				} else {
					imgView.setVisibility(View.INVISIBLE);
				}
			}
			
			holder.tagLayout.setVisibility(View.VISIBLE);
			{
				TextView txtView = holder.titleView;
				double distanceKm = store.distanceKm;
			
				// Double.MAX_VALUE on the store means the distance is unknown and the tag is
				// hidden. Otherwise the distance shows with one optional decimal, for example 4.06
				// as "4.1".
				if(distanceKm != Double.MAX_VALUE) {
					String distanceText = new DecimalFormat("0.#").format(distanceKm);
					
					txtView.setVisibility(View.VISIBLE);
					txtView.setText(String.format(context.getString(StringRes.distance_km), distanceText).toUpperCase());
				} else {
					txtView.setVisibility(View.GONE);
				}
			}
			
			{
				TextView txtView = holder.subtitleView;
				txtView.setVisibility(View.VISIBLE);
				
				// A translation key that resolves to a string resource, meaning an id above 0,
				// gives the localized category; otherwise the raw categoryName is shown.
				int catResId = AppUtils.getStringResourceId(context, store.categoryNameTranskey);
				String text = catResId > 0 ? context.getString(catResId) : store.categoryName;
				txtView.setText(text.toUpperCase());
			}
			
			return v;
		}
    }
	
	/**
	 * Each call runs the query on a new thread, so several can be in flight for different
	 * positions. The items column is parsed as a JSON array and its length is the count. A result
	 * of two characters or fewer, such as "[]", counts as 0 without parsing, and so does a parse
	 * error. The map is touched only on the UI thread.
	 */
	private void loadCartCount(final int position, final int storeId) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				String sql = "SELECT items FROM cart WHERE storeid = " + storeId;
				AppDatabase db = AppDatabase.getInstance(StoreListAdapter.this.getContext());
				String result = db.queryFirstString(sql);
				
				int count = 0;
				if(result.length() > 2) {
					try {
						JSONArray items = new JSONArray(result);
						count = items.length();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				final int loadedCount = count;
				
				((Activity)StoreListAdapter.this.getContext()).runOnUiThread(new Runnable() { 
			    	public void run() { 
			    		if(StoreListAdapter.this.cartCounts == null) {
			    			StoreListAdapter.this.cartCounts = new LinkedHashMap<Integer, Integer>();
			    		}
			    		StoreListAdapter.this.cartCounts.put(position, loadedCount);
			    		StoreListAdapter.this.notifyDataSetChanged();
			        } 
			    });
			}
		});
		thread.start();
	}
	
	/**
	 * Dropping the map makes each row query its count again the next time getView runs for it.
	 * This method does not redraw the list itself.
	 */
	public void clearCartCounts() {
		cartCounts = null;
	}
	
	/**
	 * The list redraws at once, and filtered stores keep their positions as empty rows.
	 */
	public void setFilter(int filter) {
		this.filter = filter;
		notifyDataSetChanged();
	}
	
	private void initDimensions() {
        // determine dimensions
		margin = UiHelper.dpToPx(this.getContext(), 10);
		imageHeight = UiHelper.dpToPx(this.getContext(), 210);
		
		screenWidth = UiHelper.getScreenWidth((Activity)this.getContext());
		padding = UiHelper.dpToPx(this.getContext(), 20);
    }
}
