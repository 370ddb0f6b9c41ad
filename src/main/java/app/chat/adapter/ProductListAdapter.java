/*
 * Builds list rows for store products, each with a large photo, a name line, favorite and
 * reward-points badges, and a price or distance tag. getView first uses the category and store
 * filters to decide whether the product is hidden. A hidden product gets an empty row; any other
 * product fills a reused or newly inflated BigPhotoViewHolder. Photos are fetched through loadUri
 * under the "bigphoto" tag. onBitmapLoaded stores each result by list position in bitmapCache and
 * triggers a redraw on the UI thread, so the next getView for that position shows the cached
 * bitmap. enableCompact replaces the store name with a shortened description and drops the
 * distance and category tags.
 */
package app.chat.adapter;

import app.model.StoreProduct;
import app.model.Store;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.AppColors;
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
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;

public class ProductListAdapter extends AsyncBitmapAdapter<StoreProduct> {		
	/**
	 * Pixel sizes filled once by initDimensions from the constructor: margin is 10dp, imageHeight
	 * is 210dp, padding is 20dp and is passed as both sizes of the badge icons, and screenWidth
	 * comes from the context, which must be an Activity.
	 */
	private int imageHeight;
	private int screenWidth;
	private int padding;
	private int margin;
	
	/**
	 * The value -98 leaves a filter off, and -99 keeps only favorites: favorite products for
	 * categoryFilter and favorite stores for storeFilter. A value of 0 or more keeps only items
	 * whose category id matches, and any other negative value filters nothing.
	 */
	private int categoryFilter = -98;
	private int storeFilter = -98;
	/**
	 * Decoded photos keyed by list position rather than by product, filled only from
	 * onBitmapLoaded.
	 */
	private LinkedHashMap<Integer, Bitmap> bitmapCache = new LinkedHashMap<Integer, Bitmap>();
	
	/**
	 * Once set by enableCompact it stays on for this adapter.
	 */
	private boolean compact;
	
    public ProductListAdapter(Context context, int textViewResourceId, List<StoreProduct> objects) {
        super(context, textViewResourceId, objects);
        
        initDimensions();
    }
    
	@Override
	public void onBitmapLoaded(String tag, final int position, Bitmap bitmap) {
		// Only photos requested under the "bigphoto" tag are cached, but any loaded bitmap still
		// causes the redraw below.
		if(tag.equals("bigphoto")) {
			if(bitmapCache == null) {
				bitmapCache = new LinkedHashMap<Integer, Bitmap>();
			}
			
			bitmapCache.put(position, bitmap);
		}
		
		((Activity)this.getContext()).runOnUiThread(new Runnable() {
	    	public void run() { 
	    		ProductListAdapter.this.notifyDataSetChanged();
	        }
	    });
	}
    
    public void enableCompact() {
    	compact = true;
    }
    
	@Override
    public View getView(final int position, View v, ViewGroup parent) { 
		final StoreProduct product = getItem(position);
		// With categoryFilter 4, a product in category 7 is filtered; with -99, a product not
		// marked favorite is filtered. The store filter is checked only when the category test
		// passed and storeFilter is not -98.
		boolean filtered = (categoryFilter == -99 && !StoreProduct.isFavorite(product.id)) || (categoryFilter >= 0 && product.categoryId != categoryFilter);
		if(!filtered && storeFilter != -98) {
			filtered = storeFilter >= 0 && product.store.categoryId != storeFilter;
			if(!filtered) {
				filtered = storeFilter == -99 && !Store.isFavorite(product.store.id);
			}
		}
		
		// Hidden products get a freshly inflated empty row, and no holder is attached to it here.
		if(filtered) {
			LayoutInflater inflater = LayoutInflater.from(this.getContext());
			v = inflater.inflate(ViewResIds.emptyRowLayout, parent, false);
			return v;
		} else {
			BigPhotoViewHolder holder;
			
			// A recycled view carries its BigPhotoViewHolder as the tag and may still show another
			// product's values, so visibilities below are set explicitly rather than assumed.
			if(v != null && v.getTag() != null) {
				holder = (BigPhotoViewHolder)v.getTag();
			} else {
				LayoutInflater inflater = LayoutInflater.from(this.getContext());
				v = inflater.inflate(ViewResIds.productRowLayout, parent, false);
				holder = new BigPhotoViewHolder(v);
				v.setTag(holder);
			}

			final Activity context = (Activity)this.getContext();

			LinearLayout.LayoutParams footerParams = (LinearLayout.LayoutParams)holder.footerLayout.getLayoutParams();
			footerParams.topMargin = margin;
			footerParams.bottomMargin = margin / 2;
			footerParams.leftMargin = margin;
			footerParams.rightMargin = margin;
			 
			holder.titleText.setText(product.name);
			holder.titleText.setMaxLines(1);
			
			{
				final MyImageView imgView = holder.bigPhotoView;
				
				if(product.photos.size() > 0) {
					// The value is 0 on Honeycomb or later and 2 on older platforms, and the same
					// value goes to the view and to loadUri.
					int sampleSize = AppUtils.isHoneycombOrLater() ? 0 : 2;
					imgView.sampleSize = sampleSize;
					
					// When the photo is not cached yet, the view stays invisible while loadUri
					// fetches the first photo, sized screenWidth by imageHeight, under the
					// "sprod-" prefix. The callback later caches it at this position.
					if(bitmapCache == null || !bitmapCache.containsKey(position)) {
						imgView.setVisibility(View.INVISIBLE);
					
						loadUri("bigphoto", position, product.photos.get(0), "sprod-", screenWidth, imageHeight, DrawableResIds.placeholderImage, sampleSize);
					} else {
						// When the photo is cached, the bitmap is applied in a posted runnable,
						// which reads bitmapCache by position when it runs.
						imgView.post(new Runnable() {
							public void run() {
								imgView.setImageBitmap(bitmapCache.get(position));
								imgView.setVisibility(View.VISIBLE);
							}
						});
					}
					
					imgView.getLayoutParams().height = imageHeight;
				} else {
					imgView.setVisibility(View.INVISIBLE);
				}
			}
			
			{
				MyImageView imgView = holder.iconView;
				imgView.setColorFilter(Color.WHITE);
				imgView.setImageAlpha(220);
				imgView.async = false;
				
				if(StoreProduct.isFavorite(product.id)) {
					imgView.setVisibility(View.VISIBLE);
					imgView.setResourceSource(DrawableResIds.favoriteIcon, padding, padding);
				} else {
					imgView.setVisibility(View.GONE);
				}
			}
			
			{
				MyImageView imgView = holder.iconView2;
				imgView.setImageAlpha(220);
				imgView.async = false;
				
				if(product.maxRewardPoints > 0) {
					imgView.setVisibility(View.VISIBLE);
					imgView.setResourceSource(DrawableResIds.pointsIcon, padding, padding);
				} else {
					imgView.setVisibility(View.GONE);
				}
			}

			// This must follow both badge blocks because it reads the visibility they just set:
			// the top strip is hidden only when neither the favorite badge nor the points badge
			// shows.
			if(holder.iconView.getVisibility() == View.VISIBLE || holder.iconView2.getVisibility() == View.VISIBLE) {
				holder.topLayout.setVisibility(View.VISIBLE);
			} else {
				holder.topLayout.setVisibility(View.GONE);
			}
			
			{
				TextView txtView = holder.dateText;
				txtView.setMaxLines(2);
				txtView.setVisibility(View.VISIBLE);
				
				String text = "";
				// Compact rows show the description with its HTML markup stripped and cut to its
				// first 300 characters; other rows show the store name.
				if(compact) {
					text = Html.fromHtml(product.description).toString();
					if(text.length() > 300) {
						text = text.substring(0, 300);
					}
				} else {
					text = product.store.name;
				}
				txtView.setText(text);
			}
			
			holder.tagLayout.setVisibility(View.VISIBLE);
			{
				TextView txtView = holder.titleView;
				txtView.setVisibility(View.VISIBLE);
				
				holder.divider.setVisibility(View.VISIBLE);
				holder.summaryText.setVisibility(View.GONE);
				
				// Double.MAX_VALUE marks an unknown distance, and it is replaced only in the
				// no-price branch below.
				double distanceKm = Double.MAX_VALUE;
				double price = product.normalPrice;
				// A price of 0 or less means there is no price to show; the tag then shows nothing
				// in compact mode, or the store distance otherwise.
				if(price > 0) {
					String text = product.store.currency + " " + AppUtils.formatPriceTrimmed(price);
					String euom = "";
					int uomLen = product.uom.length();
					if(uomLen > 0) {
						euom = String.format(context.getString(StringRes.unitFormat), product.uom);
					}
					
					String saleText = "";
					double salePrice = product.discountedPrice;
					// A sale applies only when discountedPrice is positive and below normalPrice,
					// for example 9 against 12. The divider is then hidden, and the normal price
					// is struck through while the sale price is bold in the accent color.
					if(salePrice > 0 && salePrice < price) {
						saleText = " " + product.store.currency + " " + AppUtils.formatPriceTrimmed(salePrice);
						holder.divider.setVisibility(View.GONE);
					}
					
					txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				
					txtView.setText(text + saleText);
					
					if(saleText.length() > 0) {
						UiHelper.setStrikethroughSpan(txtView, text);
						UiHelper.setBoldSpan(txtView, saleText);
						UiHelper.setForegroundColorSpan(txtView, saleText, context.getResources().getColor(AppColors.accentColor));
					}
	
					// This local padding of 15dp shadows the badge-size field within this block.
					int padding = UiHelper.dpToPx(context, 15);
					int smallPadding = UiHelper.dpToPx(context, 7);
					
					{
						txtView = holder.summaryText;
						
						// With a unit of measure, the extra line is shown at 11sp and the tag gets
						// the smaller 7dp vertical padding. The subtitle block replaces these
						// vertical values again unless it returns early.
						if(euom.length() > 0) {
							txtView.setText(euom);
							txtView.setVisibility(View.VISIBLE);
							txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
							holder.tagLayout.setPadding(margin, smallPadding, margin, smallPadding);
						} else {
							txtView.setVisibility(View.GONE);
							holder.tagLayout.setPadding(margin, padding, margin, padding);
						}
					}
				} else if(compact){
					txtView.setVisibility(View.GONE);
				} else {
					txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

					// The stored distance is used only when latitude and longitude are both
					// positive; otherwise the tag is hidden.
					if(product.store.lat > 0 && product.store.lng > 0) {
						distanceKm = product.store.distanceKm;
					}
					
					if(distanceKm != Double.MAX_VALUE) {
						// The format keeps one optional decimal, so 2.34 km shows as "2.3" and 3.0
						// as "3".
						String distanceText = new DecimalFormat("0.#").format(distanceKm);
						
						txtView.setText(String.format(context.getString(StringRes.distance_km), distanceText).toUpperCase());
					} else {
						txtView.setVisibility(View.GONE);
					}
				}
			}
			
			{
				TextView txtView = holder.subtitleView;
				txtView.setVisibility(View.VISIBLE);
				
				String text = "";
				boolean hasDiscount = false;
				double price = product.normalPrice;
				double salePrice = product.discountedPrice; 
				
				// This is the same sale test as the price tag, and the int cast truncates the
				// percentage, so 19.8 shows as 19.
				if(price > 0 && salePrice > 0 && salePrice < price) {
					hasDiscount = true;
					double discount = AppUtils.discountPercent(salePrice, price);
					text = context.getString(StringRes.discountLabel).toUpperCase() + "\n" + (int)discount + "%";
				} else if(compact) {
					// Compact rows without a discount hide the subtitle and return before the tag
					// padding is changed.
					txtView.setVisibility(View.GONE);
					
					return v;
				} else {
					text = product.store.categoryName;
				}
				
				txtView.setText(text.toUpperCase());
				
				// Only the top and bottom padding change here, to 10dp with a discount or 15dp
				// without; left and right keep the values set earlier or from the layout.
				int newPadding = UiHelper.dpToPx(context, hasDiscount ? 10 : 15);
				holder.tagLayout.setPadding(holder.tagLayout.getPaddingLeft(), newPadding, holder.tagLayout.getPaddingRight(), newPadding);
			}
			
			return v;
		}
    }
	
	/**
	 * Both setters redraw the list at once. Filtering happens per row in getView, so the item list
	 * is unchanged and hidden items keep their positions as empty rows.
	 */
	public void setCategoryFilter(int filter) {
		categoryFilter = filter;
		notifyDataSetChanged();
	}

	public void setStoreFilter(int filter) {
		storeFilter = filter;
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
