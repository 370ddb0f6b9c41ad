/*
 * Shows one store product and runs its add-to-cart flow through a chain of dialogs. onCreate
 * parses the static storeJson into a Store, finds the product from the intent's id and schedules
 * reloadData. reloadData fills the page: banner, points offer, prices, owner contact, purchase
 * button, shipping panel with location spinners that call renderShipping, a specification panel
 * and a notes panel. The purchase button leads to showOrderDialog, which builds orderDraft and a
 * quantity dialog. Quantity edits rerun bindDiscountCheckbox, renderSelectedItems and
 * updateTotalPrice, and showCartItemsDialog appends add-on ids to orderDraft.itemIds. Confirming
 * first opens a fulfilment chooser, then re-clicks itself with orderReady false to store the draft
 * through AppDatabase.addCartItem. The static helpers at the end forward to instance members or
 * return the activity so anonymous listeners can reach them.
 */
package app.cart;

import app.address.AppDatabase;
import app.form.CollapsiblePanel;
import app.form.ImageBanner;
import app.model.BaseActivity;
import app.model.DeliveryOption;
import app.model.DeliveryOption.DeliveryType;
import app.model.DeliveryTier;
import app.model.DeliveryZone;
import app.model.PriceEntry;
import app.model.StoreProduct;
import app.model.Store;
import app.net.AppSettings;
import app.net.ContactAction;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.rewards.RewardsMenuActivity;
import app.ui.form.ImageViewHolder;
import app.util.AppUtils;
import app.util.UiHelper;

import com.leaf.app.settings.EditPersonalInfoActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyScrollView;
import com.leaf.common.view.WrapHeightWebView;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers must set storeJson before starting this activity and pass the product id as the
 * "productid" extra; otherwise onCreate finishes at once.
 */
public class ProductDetailActivity extends BaseActivity {
	/**
	 * Store JSON read by every onCreate; a null value makes the activity finish without showing
	 * anything.
	 */
	public static String storeJson;
	/**
	 * Maps product id to the millisecond time its view was last reported. It is static, so all
	 * instances in the process share it, and it is created lazily by reloadData.
	 */
	public static LinkedHashMap<Integer, Long> lastViewedTimes;
	
	/**
	 * Built from storeJson in onCreate; every later method assumes it is set.
	 */
	public Store store;
	/**
	 * Looked up in store by the intent's product id in onCreate.
	 */
	public StoreProduct product;

	/**
	 * Created on the first reload and reused by later reloads; onPause stops its auto scroll,
	 * onResume restarts it and onDestroy releases it.
	 */
	public ImageBanner imageGallery;
	/**
	 * Recreated by each showOrderDialog. bindDiscountCheckbox, updateTotalPrice and
	 * renderSelectedItems read its views, so they need it built first.
	 */
	public Dialog quantityDialog;
	/**
	 * Two-step switch for the quantity dialog's confirm button. True makes the click open the
	 * fulfilment chooser; the chooser sets it false and clicks again, so the second click adds the
	 * draft to the cart.
	 */
	public boolean orderReady;
	/**
	 * At most one picker exists: showDeliveryPickerDialog dismisses the old one, and its dismiss
	 * listener clears this field.
	 */
	public CartDialog pickerDialog;
	/**
	 * Cleared by the fulfilment dialog's own dismiss listener.
	 */
	public Dialog fulfillmentDialog;
	/**
	 * Number of entries in the JSON array stored for this store's cart row; shown as the badge on
	 * icon slot 2.
	 */
	public int cartCount;
	/**
	 * Draft built by showOrderDialog. documentStatus holds the product id, status the product's
	 * maxLeafPoints per unit, deliveryWeight the unit price, totalCost the points discount in
	 * currency, and itemIds the chosen add-on ids, which may repeat.
	 */
	public DeliveryOption orderDraft;
	/**
	 * The three panels are recreated on every reloadData.
	 */
	public CollapsiblePanel specsSection;
	public CollapsiblePanel descriptionSection;
	public CollapsiblePanel notesSection;
	public Dialog cartItemsDialog;
	/**
	 * Read from the "inadvertisedrange" extra; while false, the purchase section stays hidden.
	 */
	public boolean fromAdvertisedRange;
	/**
	 * Read from the "addtocart" extra. After the first fill, reloadData clicks the purchase button
	 * once and then clears it.
	 */
	public boolean addToCartPending = false;

	@Override
	public void reloadData() {
		// Icon slot 2 opens the cart picker; loadCartCount then sets its badge.
		showIconButton(2, DrawableResIds.w, new View.OnClickListener() {public void onClick(View v) {showDeliveryPickerDialog();}});
		loadCartCount();

		// Reports a store view at most once per product every 300000 ms, which is five minutes.
		// Example: viewed at time t and reopened at t+120000, the gap is under the limit, so no
		// request is sent; reopened at t+400000, a report is sent and the stored time is replaced.
		boolean requestStoreView = true;
		if (lastViewedTimes == null)
			lastViewedTimes = new LinkedHashMap<Integer, Long>();
		if (lastViewedTimes.containsKey(product.id) && System.currentTimeMillis() - lastViewedTimes.get(product.id) < 300000) {
			app.util.AppUtils.logDebug("product last view within 5 mins");
			requestStoreView = false;
		}
		if (requestStoreView) {
			// The time is stored before the request, and the request has no callback, so a failed
			// report still suppresses the next one for five minutes.
			lastViewedTimes.put(product.id, System.currentTimeMillis());
			SyncApi.requestAsync(activity, "store/store-view.php", "productid=" + product.id, null);
		}
		// The try exists for the JSONException that store.owner's getInt and getString can throw.
		try {
			((TextView) findViewById(ViewIds.P8)).setText(product.name);
			((WrapHeightWebView) findViewById(ViewIds.L8)).setHtml(product.description);

			boolean isFavorite = StoreProduct.isFavorite(product.id);
			applyFavoriteState(isFavorite);
			
			// The banner is built once, 240dp tall; later reloads only replace its photo list.
			if (imageGallery == null) {
				imageGallery = new ImageBanner(activity, (ViewGroup) findViewById(ViewIds.M5), 0);
				imageGallery.height = UiHelper.dpToPx(activity, 240);
			}
			// The "sprod-" prefix is the same one showCartItemsDialog uses when it looks for a
			// cached product photo.
			imageGallery.setPrefixedUrls(product.photos, "sprod-");
			
			// The points offer appears only when both the product's points and the store's points
			// value are positive. Its currency value is maxLeafPoints divided by pointsValue; for
			// example, 500 points at a value of 100 gives 5.
			if (product.maxLeafPoints > 0 && store.pointsValue > 0) {
				findViewById(ViewIds.o5).setVisibility(View.VISIBLE);
				// The cast to double keeps the fraction: 250 points at a value of 100 gives 2.5
				// rather than 2.
				__setText(ViewIds.la, String.format(getString(StringRes.Jd), store.currency + " " + AppUtils.formatPriceTrimmed(product.maxLeafPoints/((double) store.pointsValue))));
				__setText(ViewIds.n5, "x " + product.maxLeafPoints);
				findViewById(ViewIds.m5).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Tapping the points row asks for confirmation; only the positive button
						// opens RewardsMenuActivity.
						UiHelper.showConfirmDialog(getPromoContext(ProductDetailActivity.this), getString(StringRes.M6), getString(StringRes.E5), String.format(getString(StringRes.z6), getString(StringRes.xh)), getString(StringRes.Da), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) 	{							
								app.util.AppUtils.openActivity(getRateContext(ProductDetailActivity.this), RewardsMenuActivity.class);
							}
						}, null);
					}
				});
			} else {
				findViewById(ViewIds.o5).setVisibility(View.GONE);
			}

			// The price block is hidden unless normalPrice is positive. A discount is shown only
			// when 0 < discounted < normal. Example: normal 20 and discounted 15 show 20 struck
			// through in grey, 15 in bold colour, and the percent from AppUtils.discountPercent.
			double normalPrice = product.normalPrice;
			double discountedPrice = product.discountedPrice;
			View priceSectionHeading = findViewById(ViewIds.G8);
			if (normalPrice > 0) {
				priceSectionHeading.setVisibility(View.VISIBLE);
				TextView tp = (TextView) findViewById(ViewIds.g7);
				tp.setVisibility(View.VISIBLE);
				tp.setText(store.currency + " " + AppUtils.formatPriceTrimmed(normalPrice));
				if (discountedPrice > 0 && discountedPrice < normalPrice) {
					// Reloads reuse the same views, so the strike flag is added here with OR and
					// removed in the other branch with AND NOT; without the removal, an earlier
					// discount's strike would remain.
					tp.setPaintFlags(tp.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
					tp.setTextColor(Color.GRAY);
					tp = (TextView) findViewById(ViewIds.s2);
					tp.setVisibility(View.VISIBLE);
					String tx = store.currency + " " + AppUtils.formatPriceTrimmed(discountedPrice);
					tp.setText(tx);
					UiHelper.setBoldSpan(tp, tx);
					UiHelper.setForegroundColorSpan(tp, tx, getResources().getColor(AppColors.k));
					tp = (TextView) findViewById(ViewIds.r2);
					tp.setVisibility(View.VISIBLE);
					int percent = AppUtils.discountPercent(discountedPrice, normalPrice);
					tp.setText(getString(StringRes.w4) + "\n" + percent + "%");
				} else {
					tp.setPaintFlags(tp.getPaintFlags() & (~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG));
					tp.setTextColor(Color.DKGRAY);
					findViewById(ViewIds.s2).setVisibility(View.GONE);
					findViewById(ViewIds.r2).setVisibility(View.GONE);
				}
				// uom must be non-null here; an empty string hides the unit line.
				if (product.uom.length() > 0) {
					((TextView) findViewById(ViewIds.pd)).setText(String.format(getString(StringRes.yb), product.uom));
					findViewById(ViewIds.pd).setVisibility(View.VISIBLE);
				} else {
					findViewById(ViewIds.pd).setVisibility(View.GONE);
				}
			} else {
				priceSectionHeading.setVisibility(View.GONE);
			}

			// contact store
			String s;
			// The owner section depends on store.owner being a JSON object. Its photo URL is built
			// from a base string resource plus the owner's userid, drawn at 30dp square.
			View ownerSectionHeading = findViewById(ViewIds.I8);
			if (store.owner != null) {
				ownerSectionHeading.setVisibility(View.VISIBLE);
				final int ownerId = store.owner.getInt("userid");
				String ownerName = store.owner.getString("name");
				MyImageView miv = (MyImageView) findViewById(ViewIds.M7);
				miv.setBackgroundColor(Color.parseColor("#f1f1f1"));
				s = activity.getString(StringRes.t0) + "user/get-profile-photo.php?userid=" + ownerId + "&thumbnail=1";
				int D = UiHelper.dpToPx(activity, 30);
				miv.setUrlWithSize(s, DrawableResIds.Z0, "user-", D, D);
				((TextView) findViewById(ViewIds.N7)).setText(ownerName);
				((TextView) findViewById(ViewIds.L7)).setText(StringRes.A3);

				// Tapping the owner row offers only the Profile and Chat actions for that user id.
				findViewById(ViewIds.K8).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ContactDialogs.showUserActions(getProfileOpenContext(ProductDetailActivity.this), ownerId, 0, new ContactAction[] {ContactAction.Profile, ContactAction.Chat}, true, false);
					}
				});
			} else {
				ownerSectionHeading.setVisibility(View.GONE);
			}

			// purchase section
			View cartSectionHeading = findViewById(ViewIds.g0);
			// The purchase section is shown only when all three hold: the page came from the
			// advertised range, the product allows orders, and at least one fulfilment type is
			// allowed.
			if (!fromAdvertisedRange || (!product.allowOrder) || (!product.allowsAnyFulfilment())) {
				cartSectionHeading.setVisibility(View.GONE);
			} else {
				cartSectionHeading.setVisibility(View.VISIBLE);
				findViewById(ViewIds.D7).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Ordering requires a non-empty phone number, user name and legal name.
						// Otherwise a confirm dialog offers EditPersonalInfoActivity, and
						// REORDER_TO_FRONT brings an existing instance forward instead of stacking
						// a new one.
						if (AppSettings.phoneNumber.length() == 0 || AppSettings.userName.length() == 0 || AppSettings.legalName.length() == 0) {
							UiHelper.showConfirmDialogRes(getLoginContext(ProductDetailActivity.this), StringRes.P4, StringRes.v9, StringRes.M4, StringRes.A1, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) 	{							
									Intent i = new Intent(getSettingsContext(ProductDetailActivity.this), EditPersonalInfoActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									ProductDetailActivity.this.startActivity(i);
								}
							}, null);
						} else
							openOrderDialog(ProductDetailActivity.this);
					}
				});
			}
			
			// display specs
			specsSection = CollapsiblePanel.create(activity, (ViewGroup) findViewById(ViewIds.i2), getString(StringRes.g4));
			// The panel is cleared first so repeated reloads do not pile up earlier content.
			specsSection.hideActions();
			specsSection.clearContent();			
			// With neither delivery nor cash on delivery allowed, only an error line is shown and
			// no location spinners are built.
			if (!product.allowDelivery && !product.allowCashOnDelivery)
				specsSection.showError(getString(StringRes.U9));
			else {
				// A null or empty delivery location list shows a plain details message instead of
				// the spinners.
				if (store.deliveryLocations == null || store.deliveryLocations.size() == 0) {
					specsSection.showDetails(getString(StringRes.Z9));
				} else {  
					if (product.allowCashOnDelivery) {
						TextView textView = __addCenterTextView(null, StringRes.vf, null, false);
						textView.setBackgroundColor(Color.TRANSPARENT);
						textView.setTextColor(Color.parseColor("#333333"));
						specsSection.setContent(textView);						
					}

					LayoutInflater li = LayoutInflater.from(activity.getBaseContext());					
					// The location layout starts with its time line and cost table hidden;
					// renderShipping shows them once a zone with cost ranges is chosen.
					View view = li.inflate(ViewResIds.t, specsSection.root, false);
					view.findViewById(ViewIds.mc).setVisibility(View.GONE);
					view.findViewById(ViewIds.q9).setVisibility(View.GONE);
					Spinner spinCounty = (Spinner) view.findViewById(ViewIds.Q1);
					Spinner spinTown = (Spinner) view.findViewById(ViewIds.nb);
					Spinner spinArea = (Spinner) view.findViewById(ViewIds.j1);
					// The three spinners are filled from store.deliveryLocations, and every
					// selection passes the chosen zone to renderShipping.
					OrderFilterSpinners.setupFilterSpinners(activity, store.deliveryLocations, null, null, null, spinCounty, spinTown, spinArea, 
							new OrderFilterSpinners.FilterSelectionListener() {
								@Override
								public void onFilterSelected(DeliveryZone filter) {
									renderShipping(filter);
								}
							}, false);
					specsSection.setContent(view);
					// The shipping policy text is added only when non-empty, left-aligned and
					// padded by 15dp on the sides and bottom.
					if (store.shippingPolicy != null && store.shippingPolicy.length() > 0) {
						TextView tv = __addCenterTextView(null, store.shippingPolicy, null, false);
						tv.setGravity(Gravity.LEFT);
						tv.setTextColor(Color.parseColor("#333333"));
						tv.setBackgroundColor(Color.TRANSPARENT);
						int px = UiHelper.dpToPx(this.activity, 15);
						tv.setPadding(px, tv.getPaddingTop(), px, px);
						specsSection.setContent(tv);						
					}
				}
			}
			
			// descriptions section
			descriptionSection = CollapsiblePanel.create(activity, (ViewGroup) findViewById(ViewIds.jb), getString(StringRes.Ve));
			// Builds the specification text from an optional weight line and the product's
			// specification text, joined by a newline only when both exist. When both are absent,
			// the same fallback message as the shipping panel is used.
			s = "";
			if (product.weight > 0) // weight
				s += getString(StringRes.Ch) + ": " + AppUtils.formatPrice(product.weight) + "KG";
			if (product.specifications != null && product.specifications.length() > 0) { // specs
				if (s.length() > 0)
					s += "\n";
				s += product.specifications;
			}
			if (s.length() == 0) s = getString(StringRes.Z9);
			descriptionSection.showDetails(s);
			
			// notes section
			notesSection = CollapsiblePanel.create(activity, (ViewGroup) findViewById(ViewIds.B9), getString(StringRes.Nc));
			// The notes panel is shown only for a non-empty refund policy; otherwise it is hidden
			// completely.
			if (store.refundPolicy != null && store.refundPolicy.length() > 0) {
				notesSection.hideActions();
				notesSection.showDetails(store.refundPolicy);
				notesSection.show();					
			} else
				notesSection.hide();
			
		} catch (JSONException e) {
			// A JSON error is only logged. The steps after the failing one are skipped, but the
			// banner is still revealed and a pending add-to-cart still runs.
			e.printStackTrace();
		}
		// onCreate made the banner INVISIBLE; it appears only after the first fill.
		findViewById(ViewIds.M5).setVisibility(View.VISIBLE);
		// performClick runs the same personal-info check as a real tap, and clearing the flag
		// keeps later reloads from repeating it.
		if (addToCartPending) {findViewById(ViewIds.D7).performClick(); addToCartPending = false;} 
	}
	
	/**
	 * Called by the location spinners. It returns early before the first reload, when specsSection
	 * is still null, and a null zone or empty cost list hides both the time line and the cost
	 * table.
	 */
	public final void renderShipping(DeliveryZone zone) {
		if (specsSection == null) return;
		if (zone == null || zone.costRanges == null || zone.costRanges.size() == 0) {
			specsSection.root.findViewById(ViewIds.mc).setVisibility(View.GONE);
			specsSection.root.findViewById(ViewIds.q9).setVisibility(View.GONE);
			return;
		}
		specsSection.root.findViewById(ViewIds.mc).setVisibility(View.VISIBLE);
		specsSection.root.findViewById(ViewIds.q9).setVisibility(View.VISIBLE);
		String s = getString(StringRes.j4) + ": ";
		// Chooses the unit for the delivery time using integer division. For example, 200 hours is
		// over 168, so 200/24 = 8 and 8/7 = 1 week; 48 hours gives 2 days; 24 hours stays 24
		// hours.
		if (zone.hours > 168)
			s += String.format(getString(StringRes.xi), "" + (zone.hours/24/7)); 
		else if (zone.hours > 24)
			s += String.format(getString(StringRes.Qh), "" + (zone.hours/24));
		else
			s += String.format(getString(StringRes.Uh), "" + zone.hours);			
		((TextView) specsSection.root.findViewById(ViewIds.mc)).setText(s);
		
		LinearLayout ll1 = (LinearLayout) specsSection.root.findViewById(ViewIds.q9);
		View view1;
		TextView tv;
		// With a single tier, the table is hidden and that tier's cost is written above the time
		// line. With several tiers, a bold header row is followed by one row per tier with its
		// threshold and cost.
		if (zone.costRanges.size() == 1) {
			ll1.setVisibility(View.GONE);
			double cost = zone.costRanges.get(0).cost;
			((TextView) specsSection.root.findViewById(ViewIds.mc)).setText(getString(StringRes.e4) + ": " + store.currency + " " + AppUtils.formatPrice(cost) + "\n" + s);
		} else {
			ll1.setVisibility(View.VISIBLE);
			// The table is emptied first so choosing another zone replaces its rows instead of
			// appending to them.
			ll1.removeAllViews();
			LayoutInflater li = LayoutInflater.from(activity.getBaseContext());					
			view1 = li.inflate(ViewResIds.o0, ll1, false);
			tv = (TextView) view1.findViewById(ViewIds.fc); tv.setText(Html.fromHtml("<b>" + getString(StringRes.Yf) + "</b>"));
			tv = (TextView) view1.findViewById(ViewIds.kc); tv.setText(Html.fromHtml("<b>" + getString(StringRes.e4) + "</b>"));
			ll1.addView(view1);
			// Rows are made non-clickable and given a white background, the same treatment the
			// tier rows below receive.
			view1.setClickable(false);
			view1.setBackgroundColor(Color.WHITE);
			view1.findViewById(ViewIds.kc).setVisibility(View.VISIBLE);
			view1.findViewById(ViewIds.gc).setVisibility(View.GONE);
			for (DeliveryTier t : zone.costRanges) {
				view1 = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.o0, ll1, false);
				tv = (TextView) view1.findViewById(ViewIds.fc); tv.setText(store.currency + " " + AppUtils.formatPrice(t.threshold));
				tv = (TextView) view1.findViewById(ViewIds.kc); 
				// A tier cost of zero or less shows a text label instead of an amount.
				if (t.cost <= 0)
					tv.setText(getString(StringRes.k6));
				else 
					tv.setText(store.currency + " " + AppUtils.formatPrice(t.cost));
				ll1.addView(view1);
				view1.setClickable(false); // prevent the highlight when click on list
				view1.setBackgroundColor(Color.WHITE);
				view1.findViewById(ViewIds.kc).setVisibility(View.VISIBLE);
				view1.findViewById(ViewIds.gc).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Draws the 40dp favourite icon for the given state and installs a new listener that holds
	 * that state. Each click therefore flips from the state shown. The h0 view shares the listener
	 * and is hidden while the product is a favourite.
	 */
	public final void applyFavoriteState(boolean isFavorite) {
		int D = UiHelper.dpToPx(activity, 40);
		ImageButton fav = (ImageButton) findViewById(ViewIds.J8);
		fav.setImageBitmap(UiHelper.decodeResource(getResources(), isFavorite ? DrawableResIds.t0 : DrawableResIds.u0, D, D));
		
		FavoriteClickListener listener = new FavoriteClickListener(this, isFavorite);
		fav.setOnClickListener(listener);
		findViewById(ViewIds.h0).setVisibility(isFavorite ? View.GONE : View.VISIBLE);
		findViewById(ViewIds.h0).setOnClickListener(listener);		
	}

	/**
	 * Holds the activity and the state it was created for. Both the click and its response read
	 * this fixed value, not the current one.
	 */
	private static class FavoriteClickListener implements View.OnClickListener {
		final ProductDetailActivity detail;
		final boolean favorite;
		public FavoriteClickListener(ProductDetailActivity detail, boolean favorite) {
			this.detail = detail;
			this.favorite = favorite;
		}
		
		@Override
		public void onClick(View v) {
			// Updates optimistically: the icon and the local favourite store change before the
			// request, and the request sends fav=1 when the product is becoming a favourite.
			setFavoriteState(detail, !favorite);
			StoreProduct.setFavorite(detail.product.id, !favorite);
			String params = "storeid=" + detail.store.id + "&productid=" + detail.product.id + "&fav=" + (favorite ? 0 : 1);
			SyncApi.requestAsync(getFavoriteContext(detail), "store/favorite.php", params, new FavoriteResponseListener(this));
		}
		
		/**
		 * Handles the favourite request's reply. It does nothing once the activity is gone. On
		 * success a toast appears only when the product was just added. On failure the local store
		 * and the icon return to the state held before the click.
		 */
		private static class FavoriteResponseListener implements SyncApi.ResponseListener {
			final FavoriteClickListener click;
			public FavoriteResponseListener(FavoriteClickListener click) {
				this.click = click;
			}
			@Override
			public void onResponse(SyncApi.ApiResponse response) {
				if (getProfileContext(click.detail) == null) return;
				if (response.isSuccess()) {
					if (!click.favorite)
						AppUtils.showToastFromResource(getFavoriteErrorContext(click.detail), StringRes.t);
				} else {
					// request failed: restore the previous favorite state
					StoreProduct.setFavorite(click.detail.product.id, click.favorite);
					// Any exception from redrawing the icon is ignored, so the local store keeps
					// its restored value either way.
					try {
						setFavoriteState(click.detail, click.favorite);
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}		
	}
		
	public final void showDeliveryPickerDialog() {
		// Dismisses any open picker before making a new one, so only one exists at a time.
		if (pickerDialog != null) pickerDialog.dismiss();
		pickerDialog = new CartDialog(activity);
		// When the picker closes, the cart badge is re-read, because the cart may have changed
		// inside it.
		pickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			public void onDismiss(DialogInterface dialog) {
				// refresh the cart count background
				try {
					refreshCartCount(ProductDetailActivity.this);
				} catch (Exception e) {
					// ignore
				}
				pickerDialog = null;
			}
		});
	}
	
	/**
	 * Recomputes the points discount for the current quantity and does nothing for a quantity of
	 * zero or less. Points needed are status × quantity; for example, 50 per unit × 3 gives 150,
	 * and at a points value of 100 the discount totalCost is 1.5, shown with a leading dash.
	 */
	public final void bindDiscountCheckbox() {
		int quantity = AppUtils.parseIntOrZero(((EditText) quantityDialog.findViewById(ViewIds.j9)).getText().toString());
		if (quantity <= 0) return;
		final int cartItemLeafPoints = orderDraft.status*quantity;
		final CheckBox cb = (CheckBox) quantityDialog.findViewById(ViewIds.ud);
		if (cartItemLeafPoints > 0 && store.pointsValue > 0) {
			quantityDialog.findViewById(ViewIds.o5).setVisibility(View.VISIBLE);
			orderDraft.totalCost = cartItemLeafPoints/((double) store.pointsValue);
			((TextView) quantityDialog.findViewById(ViewIds.w8)).setText("\u2013 " + store.currency + " " + AppUtils.formatPriceTrimmed(orderDraft.totalCost));
			((TextView) quantityDialog.findViewById(ViewIds.x8)).setText("x " + cartItemLeafPoints);
			// The checkbox cannot be tapped directly; only the row's own click handler below
			// toggles it, and only after checking the balance.
			cb.setClickable(false);
			cb.setText(String.format(getString(StringRes.Id), store.currency + " " + AppUtils.formatPriceTrimmed(orderDraft.totalCost)));
			// Attached before setChecked so the row colour and the total follow the initial state.
			// The alpha byte is 0x99 when checked and 0x33 when not, on the same base colour.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String opaque = isChecked ? "99" : "33";
					getQuantityDialog(ProductDetailActivity.this).findViewById(ViewIds.o5).setBackgroundColor(Color.parseColor("#" + opaque + "0099b5"));
					updateTotalPrice();
				}
			});
			int customerLeafPoints = AppDatabase.getAvailableLeafPoints(activity);
			// Starts checked and is unchecked unless available points are strictly greater than
			// needed. For example, 150 available against 150 needed leaves it unchecked.
			cb.setChecked(true);
			if (customerLeafPoints > cartItemLeafPoints)
				;
			else {
				cb.setChecked(false);				
			}
			quantityDialog.findViewById(ViewIds.o5).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// only toggle when available leaf point is sufficient
					if (AppDatabase.getAvailableLeafPoints(getQuantityContext(ProductDetailActivity.this)) > cartItemLeafPoints) {
						cb.toggle();
					} else
						AppUtils.showToastFromResource(getToastContext(ProductDetailActivity.this), StringRes.r7);
				}
			});
		} else {
			quantityDialog.findViewById(ViewIds.o5).setVisibility(View.GONE);					
		}
	}

	/**
	 * Writes the plain subtotal, unit price × quantity, then adds each chosen add-on's amount ×
	 * quantity and subtracts the points discount when checked, never going below zero. Example: 10
	 * × 2 = 20; one add-on worth 3 chosen twice adds 6 twice, giving 32; a 1.5 discount leaves
	 * 30.5.
	 */
	public final void updateTotalPrice() {
		int quantity = AppUtils.parseIntOrZero(((EditText) quantityDialog.findViewById(ViewIds.j9)).getText().toString());
		if (quantity <= 0) return;
		ArrayList<PriceEntry> items = product.attributes;
		
		double price = orderDraft.deliveryWeight;
		
		double amount = price*quantity;
		((TextView) quantityDialog.findViewById(ViewIds.Ib)).setText(store.currency + " " + AppUtils.formatPrice(amount));
		
		// optional items
		if (orderDraft.itemIds.size() > 0) {
			// Each id is matched against the attributes' count field. A repeated id adds its price
			// again, and an id with no match adds nothing.
			for (int i = 0; i < orderDraft.itemIds.size(); i++) {
				int itemid = orderDraft.itemIds.get(i);
				for (int j = 0; j < items.size(); j++) {
					if (items.get(j).count == itemid) {
						amount += items.get(j).amount * quantity;
						break;
					}
				}
			}
		}
		if (((CheckBox) quantityDialog.findViewById(ViewIds.ud)).isChecked()) {
			amount -= orderDraft.totalCost;
		}
		if (amount < 0) amount = 0;
		((TextView) quantityDialog.findViewById(ViewIds.Yc)).setText(getString(StringRes.ag) + ": " + store.currency + " " + AppUtils.formatPrice(amount));
	}

	/**
	 * Rebuilds the list of chosen add-ons for the current quantity and finishes by recomputing the
	 * total. Each row shows the label, "count x price" in a smaller grey span, and the line total,
	 * or a free label when the total is zero.
	 */
	public final void renderSelectedItems() {
		int count = AppUtils.parseIntOrZero(((EditText) quantityDialog.findViewById(ViewIds.j9)).getText().toString());
		if (count <= 0) return;
		if (quantityDialog == null) return;
		LinearLayout lv =  (LinearLayout) quantityDialog.findViewById(ViewIds.za);
		lv.removeAllViews();
		final MyScrollView scroll = (MyScrollView) quantityDialog.findViewById(ViewIds.D);
        // Runs once after the next layout and removes itself first. It then caps the scroll area
        // at half the screen height; for example, a 1920px screen limits it to 960px.
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
            	scroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            	// limit the list to half of the screen height
            	int px = (int)(UiHelper.getScreenHeight(getScrollContext(ProductDetailActivity.this))*0.5);
            	if (scroll.getHeight() > px) 
                	scroll.getLayoutParams().height = px;
            }
        };
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		
		ArrayList<PriceEntry> products = product.attributes;
		if (products.size() > 0 && orderDraft.itemIds.size() > 0) {
			for (int i = 0; i < orderDraft.itemIds.size(); i++) {
				int productid = orderDraft.itemIds.get(i);
				final int index = i;
				try {
					String title, details;
					PriceEntry item = null;
					for (int j = 0; j < products.size(); j++)
						if (products.get(j).count == productid) {
							item = products.get(j);
							break;
						} 
					// An id with no matching attribute gets no row.
					if (item == null) continue;
					title = item.label;
					double price = item.amount;
					LayoutInflater li = LayoutInflater.from(activity.getBaseContext());					
					View view = li.inflate(ViewResIds.a0, lv, false);
					details = count + " x " + store.currency + " " + AppUtils.formatPrice(price);	
					TextView tp = (TextView) view.findViewById(ViewIds.F);
					tp.setText(title + "\n" + details);
					UiHelper.setForegroundColorSpan(tp, details, Color.parseColor("#999999"));
					UiHelper.setRelativeSizeSpan(tp, details, 0.8f);
					price = price * count;
					tp = (TextView) view.findViewById(ViewIds.G); 
					if (price > 0) tp.setText(store.currency + " " + AppUtils.formatPrice(price));
					else tp.setText(getString(StringRes.k6));
					view.findViewById(ViewIds.e2).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							AppUtils.vibrate(getCartToastContext(ProductDetailActivity.this), 10);
							// The int argument makes remove work by position, not by value. The
							// list is rebuilt at once, so the positions captured by the other rows
							// stay in line with itemIds.
							getOrderDraft(ProductDetailActivity.this).itemIds.remove(index);
							refreshItemsList(ProductDetailActivity.this);
						}
					});
					lv.addView(view);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		updateTotalPrice();
	}

	/**
	 * Lists every add-on in a dialog and returns at once when there are none. Each tap on a row's
	 * Q4 button bumps the counter beside it and appends the id to itemIds, so one add-on can be
	 * chosen several times.
	 */
	public final void showCartItemsDialog() {
		ArrayList<PriceEntry> products = product.attributes;
		if (products.size() == 0) return;
		cartItemsDialog = new Dialog(activity);
		cartItemsDialog.setCanceledOnTouchOutside(false);
		cartItemsDialog.setCancelable(true);
        cartItemsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		cartItemsDialog.setContentView(ViewResIds.p);
		// The quantity dialog was hidden when this one opened. Dismissing this dialog shows it
		// again and rebuilds the chosen list, which also updates the total.
		cartItemsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			public void onDismiss(DialogInterface dialog) {
				if (getQuantityDialog(ProductDetailActivity.this) != null) getQuantityDialog(ProductDetailActivity.this).show();
				refreshItemsList(ProductDetailActivity.this);
			}
		});
		cartItemsDialog.findViewById(ViewIds.v2).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getCartItemsDialog(ProductDetailActivity.this).dismiss();
			}
		});

		// content
		PriceEntry item;
		LinearLayout lv =  (LinearLayout) cartItemsDialog.findViewById(ViewIds.M5);
		String s;
		for (int i = 0; i < products.size(); i++) {
			item = products.get(i);
			s = item.label;
			final int productid = item.count;
			double price = item.amount;
			// The attribute's currency field is used as the photo URL; an empty value shows a
			// fixed drawable instead.
			final String photo = item.currency;
			String amount = store.currency + " " + AppUtils.formatPrice(price);
			if (price == 0) amount = getString(StringRes.k6);
			ImageViewHolder holder = new ImageViewHolder(activity, lv);
	    	holder.setLabels(s, amount, null);
	    	holder.setRowClickable(true);
			holder.getFullView().setupResourcePhoto(DrawableResIds.n);
			holder.getFullView().setImageAlpha(200);
			int px = UiHelper.dpToPx(activity, 8);
			holder.getFullView().setPadding(px, px, px, px);

			if (photo.length() > 0) {
				holder.getThumbView().setUrlWhenMeasured(photo, DrawableResIds.v0, "sprod-");
				holder.getThumbView().setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// Opens the photo only if its cached file, named with the "sprod-" prefix,
						// already exists; otherwise the tap does nothing.
						File file = new File(getCacheContext(ProductDetailActivity.this).getCacheDir(), "sprod-" + AppUtils.getFileName(photo));
						if (file.exists())
							AppUtils.viewPhoto(getPhotoContext(ProductDetailActivity.this), photo, file);
					}
				});
			} else {
				holder.getThumbView().setupResourcePhoto(DrawableResIds.v0);
			}
			final View view = holder.getRootView();
			view.findViewById(ViewIds.Q4).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					AppUtils.vibrate(getCartItemContext(ProductDetailActivity.this), 10);
					TextView tp = (TextView) view.findViewById(ViewIds.f0);
					// The counter text is parsed with parseIntOrZero, so any non-numeric starting
					// text counts as zero.
					int x = AppUtils.parseIntOrZero(tp.getText().toString());
					tp.setText("" + (x + 1));
					tp.setVisibility(View.VISIBLE);
					getOrderDraft(ProductDetailActivity.this).itemIds.add(productid);
				}
			});
			lv.addView(view);
		}
		cartItemsDialog.show();
		UiHelper.setDialogWidthFill(cartItemsDialog);
	}

	/**
	 * Builds orderDraft and the quantity dialog. A stock of zero only shows a message. A negative
	 * stock is treated as unknown, so the stock limit is skipped.
	 */
	public final void showOrderDialog() {
		if (product.stockQuantity == 0) {
			UiHelper.showMessageBoxRes(activity, StringRes.Se, StringRes.mc, null);
			return;
		}

		orderDraft = new DeliveryOption();
		orderDraft.documentStatus = product.id;
		int minOrder = product.minOrder;
		int maxOrder = product.maxOrder;
		int stockQuantity = product.stockQuantity;
		// Example: min 0, max 10 and stock 4 become min 1 and max 4. With stock -1 and max 0, max
		// stays 0, which the validator reads as no upper limit.
		if (minOrder < 1) minOrder = 1;
		if (stockQuantity >= 0) {
			if (maxOrder == 0) maxOrder = stockQuantity;
			else maxOrder = Math.min(maxOrder, stockQuantity);
		}
		
		orderDraft.status = product.maxLeafPoints;
		// The unit price is the normal price, replaced by the discounted one when 0 < discounted <
		// normal. When the normal price is not positive, the draft's default value is kept.
		if (product.normalPrice > 0) {
			orderDraft.deliveryWeight = product.normalPrice;
			if (product.discountedPrice > 0 && product.discountedPrice < product.normalPrice)
				orderDraft.deliveryWeight = product.discountedPrice;
		}
		quantityDialog = new Dialog(activity);
		quantityDialog.setCanceledOnTouchOutside(false);
		quantityDialog.setCancelable(true);
        quantityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		quantityDialog.setContentView(ViewResIds.n);
		
		quantityDialog.findViewById(ViewIds.K5).setVisibility(View.GONE);
		// The low-stock line appears only when the stock is known and the product asks for the
		// warning.
		if (product.stockQuantity >= 0 && product.lowStockWarning) {
			((TextView) quantityDialog.findViewById(ViewIds.K5)).setText(String.format(getString(StringRes.x8), "" + product.stockQuantity));
			quantityDialog.findViewById(ViewIds.K5).setVisibility(View.VISIBLE);			
		}
		TextView tv = (TextView) quantityDialog.findViewById(ViewIds.ld);
		String s = "x  " + store.currency + " " + AppUtils.formatPrice(orderDraft.deliveryWeight);
		if (product.uom.length() > 0)
			s += " " + String.format(activity.getString(StringRes.yb), product.uom);
		tv.setText(s);

		EditText qt = (EditText) quantityDialog.findViewById(ViewIds.j9);			
		qt.setText("" + Math.max(1, minOrder));
		final int minOrder1 = minOrder, maxOrder1 = maxOrder;
		qt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            	// Non-numeric text parses as -1 and is invalid. Valid means x ≥ min and, when max
            	// is positive, x ≤ max. Example with min 2 and max 5: "1" shows the range message
            	// and clears the total; "3" hides it and recomputes the discount, the add-on list
            	// and the total.
            	int x = AppUtils.parseIntOrDefault(s.toString(), -1);
            	boolean valid1 = false;
            	if (x != -1) {
	                if (x >= minOrder1) {
	                	if (maxOrder1 <= 0)  // no upper limit
	                		valid1 = true;
	                	else if (x <= maxOrder1)
	                		valid1 = true;
	                }
            	}            	
            	if (valid1) {
            		getQuantityDialog(ProductDetailActivity.this).findViewById(ViewIds.K2).setVisibility(View.GONE);
        			recalculateQuantity(ProductDetailActivity.this);
        			refreshItemsList(ProductDetailActivity.this);
        			refreshTotal(ProductDetailActivity.this);
            	} else {
            		// A max of zero is shown with a text label instead of a number.
            		String max = maxOrder1 == 0 ? getString(StringRes.zg) : "" + maxOrder1;
            		String msg = String.format(getString(StringRes.Gc), "" + minOrder1, "" + max);
					getQuantityDialog(ProductDetailActivity.this).findViewById(ViewIds.K2).setVisibility(View.VISIBLE);
					((TextView) getQuantityDialog(ProductDetailActivity.this).findViewById(ViewIds.K2)).setText(msg);
					((TextView) getQuantityDialog(ProductDetailActivity.this).findViewById(ViewIds.Yc)).setText("");
				}
            }
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
		
		quantityDialog.findViewById(ViewIds.m6).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int x = AppUtils.parseIntOrDefault(((EditText) getQuantityDialog(ProductDetailActivity.this).findViewById(ViewIds.j9)).getText().toString(), -1);
				// The minus button stops at 1, not at the minimum; smaller values are caught by
				// the text watcher, which shows the range message.
				if (x <= 1) return;
				((EditText) getQuantityDialog(ProductDetailActivity.this).findViewById(ViewIds.j9)).setText("" + (x - 1));
			}
		});
		quantityDialog.findViewById(ViewIds.v8).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int x = AppUtils.parseIntOrDefault(((EditText) getQuantityDialog(ProductDetailActivity.this).findViewById(ViewIds.j9)).getText().toString(), -1);
				// The plus button ignores text that is not a number; the watcher checks the new
				// value against the maximum.
				if (x == -1) return;
				((EditText) getQuantityDialog(ProductDetailActivity.this).findViewById(ViewIds.j9)).setText("" + (x + 1));
			}
		});

		// addons
		LinearLayout lv =  (LinearLayout) quantityDialog.findViewById(ViewIds.za);
		final ArrayList<PriceEntry> products = product.attributes;
		if (products.size() > 0) {			
			TextView tp = (TextView) quantityDialog.findViewById(ViewIds.W1);
			tp.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Hidden rather than dismissed, so the add-on dialog's dismiss listener can
					// show it again with its state kept.
					getQuantityDialog(ProductDetailActivity.this).hide();
					openCartItemsDialog(ProductDetailActivity.this);
				}
			});
			// The add-on button shows the number of available add-ons in a smaller white span
			// under its label.
			s = "(" + String.format(getString(StringRes.mi), products.size() + "") + ")";
			tp.setText(getString(StringRes.T3) + "\n" + s);
			UiHelper.setRelativeSizeSpan(tp, s, 0.7f);
			UiHelper.setForegroundColorSpan(tp, s, Color.WHITE);
			
			renderSelectedItems();
		} else {
			lv.setVisibility(View.GONE);
			quantityDialog.findViewById(ViewIds.W1).setVisibility(View.GONE);
		}
		
		// Must run before updateTotalPrice, which subtracts the totalCost set here.
		bindDiscountCheckbox();
		updateTotalPrice();
		
		// Set true so the first confirm opens the fulfilment chooser instead of adding to the
		// cart.
		orderReady = true;
		quantityDialog.findViewById(ViewIds.Fb).setOnClickListener(new OnClickListener() {
			public void onClick(View v1) {
				// Confirm does nothing while the quantity range message is showing.
				if (quantityDialog.findViewById(ViewIds.K2).getVisibility() == View.VISIBLE) return;
				if (orderReady) {
					fulfillmentDialog = new Dialog(getFulfillmentContext(ProductDetailActivity.this));
					fulfillmentDialog.setCanceledOnTouchOutside(false);
					fulfillmentDialog.setCancelable(true);
			        fulfillmentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					fulfillmentDialog.setContentView(ViewResIds.m);
					fulfillmentDialog.getWindow().setBackgroundDrawableResource(AppColors.v);
					final LinearLayout choiceLayout = (LinearLayout) fulfillmentDialog.findViewById(ViewIds.f1);
					// Sets deliveryType from the tapped row's tag and marks that row with a grey
					// background and visible Q4. It clears the mark from every other tagged row
					// and then reveals the chooser's confirm button; untagged section titles are
					// left alone.
					final View.OnClickListener listener = new OnClickListener() {
						public void onClick(View v) {
							String tag = v.getTag().toString();
							if (tag.equals("pickup"))
								getOrderDraft(ProductDetailActivity.this).deliveryType = DeliveryType.Pickup;
							else if (tag.equals("cashonpickup"))
								getOrderDraft(ProductDetailActivity.this).deliveryType = DeliveryType.CashOnPickup;
							else if (tag.equals("delivery"))
								getOrderDraft(ProductDetailActivity.this).deliveryType = DeliveryType.Delivery;
							else if (tag.equals("cashondelivery"))
								getOrderDraft(ProductDetailActivity.this).deliveryType = DeliveryType.CashOnDelivery;
							else if (tag.equals("cashoncommunitypickup"))
								getOrderDraft(ProductDetailActivity.this).deliveryType = DeliveryType.CashOnCommunityPickup;
							if (choiceLayout.getChildCount() > 0) {
								for (int i = 0; i < choiceLayout.getChildCount(); i++) {
									View view1 = choiceLayout.getChildAt(i);
									if (view1.getTag() != null) {
										if (tag.equals(view1.getTag().toString())) {
											view1.setBackgroundColor(Color.parseColor("#eeeeee"));
											view1.findViewById(ViewIds.Q4).setVisibility(View.VISIBLE);
										} else {
											view1.setBackgroundColor(Color.WHITE);
											view1.findViewById(ViewIds.Q4).setVisibility(View.GONE);
										}
									}
								}
							}
							getFulfillmentDialog(ProductDetailActivity.this).findViewById(ViewIds.Fb).setVisibility(View.VISIBLE);
						}
					};					
					// Up to five option rows are added under two titles. The first title appears
					// for pickup or delivery, the second for any cash option, and each row is
					// added only when the product allows it.
					if (product.allowPickup || product.allowDelivery) {
						__addDarkGrayTitleTextView(choiceLayout, getString(StringRes.sb));
					}
					if (product.allowPickup) {
						ImageViewHolder holder = new ImageViewHolder(getPickupContext(ProductDetailActivity.this), choiceLayout);
						holder.setLabels(getString(StringRes.he), getString(StringRes.Ib), null);
						holder.getThumbView().colorFilterColor = getResources().getColor(AppColors.a);
						holder.getThumbView().setPadding(10, 10, 10, 10);
						holder.getThumbView().setupResourcePhoto(DrawableResIds.o0);
						holder.getFullView().setupResourcePhoto(DrawableResIds.y0);
						int px = UiHelper.dpToPx(getPickupIconContext(ProductDetailActivity.this), 15);
						holder.getFullView().setPadding(px, px, px, px);
						holder.getFullView().setVisibility(View.GONE);
						holder.setTag("pickup");
						holder.setRowClickListener(listener);
						View view = holder.getRootView();
						view.findViewById(ViewIds.Q4).setVisibility(View.GONE);
						choiceLayout.addView(view);
					}
					if (product.allowDelivery) {
						ImageViewHolder holder = new ImageViewHolder(getDeliveryContext(ProductDetailActivity.this), choiceLayout);
						holder.setLabels(getString(StringRes.c4), getString(StringRes.f4), null);
						holder.getThumbView().colorFilterColor = getResources().getColor(AppColors.a);
						holder.getThumbView().setPadding(10, 10, 10, 10);
						holder.getThumbView().setupResourcePhoto(DrawableResIds.z0);
						holder.getFullView().setupResourcePhoto(DrawableResIds.y0);
						int px = UiHelper.dpToPx(getDeliveryIconContext(ProductDetailActivity.this), 15);
						holder.getFullView().setPadding(px, px, px, px);
						holder.getFullView().setVisibility(View.GONE);
						holder.setTag("delivery");
						holder.setRowClickListener(listener);
						View view = holder.getRootView();
						view.findViewById(ViewIds.Q4).setVisibility(View.GONE);
						choiceLayout.addView(view);
					}
					if (product.allowCashOnPickup || product.allowCashOnDelivery || product.allowCashOnCommunityPickup)
						__addDarkGrayTitleTextView(choiceLayout, getString(StringRes.T1));					
					if (product.allowCashOnPickup) {
						ImageViewHolder holder = new ImageViewHolder(getCashPickupContext(ProductDetailActivity.this), choiceLayout);
						holder.setLabels(getString(StringRes.Y1), getString(StringRes.Z1), null);
						holder.getThumbView().colorFilterColor = getResources().getColor(AppColors.a);
						holder.getThumbView().setPadding(10, 10, 10, 10);
						holder.getThumbView().setupResourcePhoto(DrawableResIds.o0);
						holder.getFullView().setupResourcePhoto(DrawableResIds.y0);
						int px = UiHelper.dpToPx(getCashPickupIconContext(ProductDetailActivity.this), 15);
						holder.getFullView().setPadding(px, px, px, px);
						holder.getFullView().setVisibility(View.GONE);
						holder.setTag("cashonpickup");
						holder.setRowClickListener(listener);
						View view = holder.getRootView();
						view.findViewById(ViewIds.Q4).setVisibility(View.GONE);
						choiceLayout.addView(view);
					}
					if (product.allowCashOnDelivery) {
						ImageViewHolder holder = new ImageViewHolder(getCashDeliveryContext(ProductDetailActivity.this), choiceLayout);
						holder.setLabels(getString(StringRes.W1), getString(StringRes.X1), null);
						holder.getThumbView().colorFilterColor = getResources().getColor(AppColors.a);
						holder.getThumbView().setPadding(10, 10, 10, 10);
						holder.getThumbView().setupResourcePhoto(DrawableResIds.z0);
						holder.getFullView().setupResourcePhoto(DrawableResIds.y0);
						int px = UiHelper.dpToPx(getCashDeliveryIconContext(ProductDetailActivity.this), 15);
						holder.getFullView().setPadding(px, px, px, px);
						holder.getFullView().setVisibility(View.GONE);
						holder.setTag("cashondelivery");
						holder.setRowClickListener(listener);
						View view = holder.getRootView();
						view.findViewById(ViewIds.Q4).setVisibility(View.GONE);
						choiceLayout.addView(view);
					}
					if (product.allowCashOnCommunityPickup) {
						ImageViewHolder holder = new ImageViewHolder(getCommunityContext(ProductDetailActivity.this), choiceLayout);
						holder.setLabels(getString(StringRes.U1), getString(StringRes.V1), null);
						holder.getThumbView().colorFilterColor = getResources().getColor(AppColors.a);
						holder.getThumbView().setPadding(10, 10, 10, 10);
						holder.getThumbView().setupResourcePhoto(DrawableResIds.u);
						holder.getFullView().setupResourcePhoto(DrawableResIds.y0);
						int px = UiHelper.dpToPx(getCommunityIconContext(ProductDetailActivity.this), 15);
						holder.getFullView().setPadding(px, px, px, px);
						holder.getFullView().setVisibility(View.GONE);
						holder.setTag("cashoncommunitypickup");
						holder.setRowClickListener(listener);
						View view = holder.getRootView();
						view.findViewById(ViewIds.Q4).setVisibility(View.GONE);
						choiceLayout.addView(view);
					}
					// The chooser's confirm stays hidden until a row is picked. Even then it
					// counts the marked rows and does nothing when none is marked.
					fulfillmentDialog.findViewById(ViewIds.Fb).setVisibility(View.GONE);
					fulfillmentDialog.findViewById(ViewIds.Fb).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							LinearLayout ll = (LinearLayout) getFulfillmentDialog(ProductDetailActivity.this).findViewById(ViewIds.f1);
							int selections = 0;
							for (int i = 0; i < ll.getChildCount(); i++) {
								View view1 = ll.getChildAt(i);
								// Section titles carry no tag and no mark; only the option rows count.
								if (view1.getTag() != null && view1.findViewById(ViewIds.Q4).getVisibility() == View.VISIBLE)
									selections++;
							}
							if (selections == 0)
								return;						
							// orderReady is cleared before the dismiss so the dismiss listener
							// does not reshow the quantity dialog. The performClick then reaches
							// the add-to-cart branch.
							setOrderReady(ProductDetailActivity.this, false);
							getFulfillmentDialog(ProductDetailActivity.this).dismiss();
							getQuantityDialog(ProductDetailActivity.this).findViewById(ViewIds.Fb).performClick();
						}
					});
					fulfillmentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {						
						@Override
						public void onDismiss(DialogInterface dialog) {
							ProductDetailActivity.this.fulfillmentDialog = null;
							// The quantity dialog is shown again only while orderReady is still
							// true, meaning the chooser was closed without confirming.
							if (getQuantityDialog(ProductDetailActivity.this) != null && isOrderReady(ProductDetailActivity.this)) getQuantityDialog(ProductDetailActivity.this).show();
						}
					});
					// The quantity dialog is hidden, not dismissed, while the fulfilment dialog is
					// open. Dismissing the fulfilment dialog without a choice shows it again.
					getQuantityDialog(ProductDetailActivity.this).hide();					
					fulfillmentDialog.show();
					// The width and height are reset to wrap content after show.
					fulfillmentDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				} else {
					// Second pass: the draft stores the typed quantity in leafPointsUsed and the
					// points spent in quantity, or 0 when the discount is unchecked. For example,
					// 3 units × 50 points gives 150. A true result from addCartItem shows a toast
					// and refreshes the badge; a false result shows an error box.
					getQuantityDialog(ProductDetailActivity.this).dismiss();
					int quantity = AppUtils.parseIntOrZero(((EditText) getQuantityDialog(ProductDetailActivity.this).findViewById(ViewIds.j9)).getText().toString());
					getOrderDraft(ProductDetailActivity.this).leafPointsUsed = quantity;
					CheckBox cb = (CheckBox) getQuantityDialog(ProductDetailActivity.this).findViewById(ViewIds.ud);
					getOrderDraft(ProductDetailActivity.this).quantity = cb.isChecked() ? quantity*getOrderDraft(ProductDetailActivity.this).status : 0;
					if (AppDatabase.addCartItem(getCheckoutContext(ProductDetailActivity.this), store.id, store, getOrderDraft(ProductDetailActivity.this))) {
						AppUtils.showToastFromResource(getSubmitContext(ProductDetailActivity.this), StringRes.s);
						refreshCartCount(ProductDetailActivity.this);
					} else {
						UiHelper.showMessageBoxRes(getErrorDialogContext(ProductDetailActivity.this), StringRes.o5, StringRes.C7, null);
					}
				}
			}
		});
		quantityDialog.show();
		UiHelper.setDialogWidthFill(quantityDialog);
	}

	/**
	 * Reads this store's cart row and counts the entries in its JSON array. A missing row or
	 * unparsable JSON counts as zero, and the result goes to the badge on icon slot 2.
	 */
	public final void loadCartCount() {
		String s = AppDatabase.getInstance(activity).queryFirstString("SELECT items FROM cart WHERE storeid = " + store.id);
		int count = 0;
		if (s.length() > 0) {
			try {
				JSONArray cartItems = new JSONArray(s);
				count = cartItems.length();
			} catch (Exception e) {				
			}
		}
		cartCount = count;
		setBadgeCount(2, cartCount);		
	}

	/**
	 * Each static helper below either forwards to one instance method or reads or writes one
	 * field. Anonymous listeners reach the activity through them.
	 */
	public static void renderShippingFor(ProductDetailActivity self, DeliveryZone zone) {
		self.renderShipping(zone);
	}
	public static void setFavoriteState(ProductDetailActivity self, boolean state) {
		self.applyFavoriteState(state);
	}
	public static void openOrderDialog(ProductDetailActivity self) {
		self.showOrderDialog();
	}
	/**
	 * Returns the value it stores, as setPickerDialog and setFulfillmentDialog do.
	 */
	public static boolean setOrderReady(ProductDetailActivity self, boolean state) {
		self.orderReady = state;
		return state;
	}
	public static void refreshCartCount(ProductDetailActivity self) {
		self.loadCartCount();
	}
	public static Dialog getQuantityDialog(ProductDetailActivity self) {
		return self.quantityDialog;
	}
	public static void recalculateQuantity(ProductDetailActivity self) {
		self.bindDiscountCheckbox();
	}
	public static void refreshItemsList(ProductDetailActivity self) {
		self.renderSelectedItems();
	}
	public static void refreshTotal(ProductDetailActivity self) {
		self.updateTotalPrice();
	}
	public static void openCartItemsDialog(ProductDetailActivity self) {
		self.showCartItemsDialog();
	}
	public static boolean isOrderReady(ProductDetailActivity self) {
		return self.orderReady;
	}
	/**
	 * Every get…Context helper returns the same activity field; the different names only label
	 * where each is used.
	 */
	public static BaseActivity getProfileContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static Dialog getFulfillmentDialog(ProductDetailActivity self) {
		return self.fulfillmentDialog;
	}
	public static BaseActivity getFulfillmentContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static DeliveryOption getOrderDraft(ProductDetailActivity self) {
		return self.orderDraft;
	}
	public static BaseActivity getPickupContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getPickupIconContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getDeliveryContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getDeliveryIconContext(ProductDetailActivity self) {
		return self.activity;	
	}
	public static BaseActivity getCashPickupContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getCashPickupIconContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getCashDeliveryContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getFavoriteErrorContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getCashDeliveryIconContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getCommunityContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getErrorDialogContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getCommunityIconContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getQuantityContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getCheckoutContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getToastContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getSubmitContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getScrollContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getCartToastContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static void openDeliveryPicker(ProductDetailActivity self) {
		self.showDeliveryPickerDialog();
	}
	public static Dialog getCartItemsDialog(ProductDetailActivity self) {
		return self.cartItemsDialog;
	}
	public static BaseActivity getCacheContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getPhotoContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getCartItemContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getPromoContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getRateContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getProfileOpenContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getLoginContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getSettingsContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static BaseActivity getFavoriteContext(ProductDetailActivity self) {
		return self.activity;
	}
	public static CartDialog setPickerDialog(ProductDetailActivity self, CartDialog state) {
		self.pickerDialog = state;
		return state;
	}
	public static Dialog setFulfillmentDialog(ProductDetailActivity self, Dialog state) {
		self.fulfillmentDialog = state;
		return state;
	}
	
	@Override
    public void onBackPressed() {
		// A false result from handleBackPressed consumes the back press, so the activity stays
		// open.
		if (!handleBackPressed()) return;	
    	super.onBackPressed();
	}	

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(ViewResIds.y1);
		// Sets up the base page before the data loads. The purchase section stays hidden and the
		// banner stays invisible until reloadData fills them, and icons 1 and 2 start hidden.
		setSideMenuEnabled(false, true);

		setTitleResource(StringRes.nc);
		findViewById(ViewIds.g0).setVisibility(View.GONE);
		findViewById(ViewIds.M5).setVisibility(View.INVISIBLE);
		
		setIconVisible(2, false);
		setIconVisible(1, false);
		
		Intent intent = getIntent();
		final int productId = intent.getIntExtra("productid", 0);
		this.addToCartPending = intent.getBooleanExtra("addtocart", false);
		// When the extra is missing, the default is the field's current value, which is false for
		// a new instance.
		this.fromAdvertisedRange = intent.getBooleanExtra("inadvertisedrange", this.fromAdvertisedRange);
		
		// A product id of zero or less, or no store JSON, ends the activity before any parsing.
		if (productId <= 0 || storeJson == null) {
			finish();
			return;
		}

		try {
			// Invalid store JSON is logged and the activity finishes, so reloadData never runs
			// with store unset.
			store = Store.fromJson(new JSONObject(storeJson));
			product = store.findProduct(productId);
			setAllTitleTexts(product.name);
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
			return;
		}
		
		// The page is filled later by reloadData, not during onCreate.
		scheduleReload();
	}
	
	@Override
	public void onDestroy() {
    	super.onDestroy();
    	// Releases the banner and dismisses every dialog that is still open so none outlives the
    	// activity's window.
    	if (imageGallery != null)
    		imageGallery.release();
		if (quantityDialog != null) quantityDialog.dismiss();
		if (fulfillmentDialog != null) fulfillmentDialog.dismiss();
		if (pickerDialog != null) pickerDialog.dismiss();
		if (cartItemsDialog != null) cartItemsDialog.dismiss();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the banner's auto scroll while the page is not visible.
		if (imageGallery != null)
			imageGallery.stopAutoScroll();
	}
	
	@Override
	public void onResume() {
		super.onResume();
    	// Skipped on the first resume, which follows onCreate. Later resumes restart the banner,
    	// refresh an open picker and re-read the cart badge from the database.
    	if (resumeCount > 1) {
    		if (imageGallery != null)
    			imageGallery.startAutoScroll();
    		if (pickerDialog != null && pickerDialog.isShowing()) {
    			pickerDialog.refresh();
    		}
			loadCartCount();
    	}
	}	
}
