/*
 * Shows one store with its photos, distance, description, owner, opening hours, map and product
 * list, along with a drawer menu, a cart button and a favorite toggle. The store comes either from
 * JSON left in pendingStoreJson or from fetchStoreById and StoreFetchCallback. In both cases
 * applyStoreJson builds the Store and fills products, and reloadData wires the views from them.
 * When the store came with only some of its products, refreshStoreDetails fetches the full store,
 * merges products by id and enables the category filter. The static fields are shared by every
 * instance, and storeViewTimes limits view-count posts to one per store every five minutes.
 */
package app.cart;

import app.chat.adapter.ProductListAdapter;
import app.address.AppDatabase;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.MenuRow;
import app.model.StoreProduct;
import app.model.Store;
import app.net.AppSettings;
import app.net.ContactAction;
import app.net.ContactDialogs;
import app.net.DrawerPanel;
import app.net.SyncApi;
import app.rewards.RewardsMenuActivity;
import app.util.UiHelper;
import app.form.ImageBanner;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.leaf.appsdk.R;
import com.leaf.common.view.MyListView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity2 extends BaseActivity {

	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static StoreActivity2 	current;
	/**
	 * When this is non-null, loadFromIntent builds the store from this JSON and skips the fetch by
	 * id.
	 */
	public static String 			pendingStoreJson;
	/**
	 * Maps a store id to the time in milliseconds when a view was last posted for it; reloadData
	 * reads it to skip repeat counts.
	 */
	public static LinkedHashMap<Integer, Long> storeViewTimes;

	public Store                store;
	public ArrayList<StoreProduct>  products;
	public ProductListAdapter   productAdapter;
	public MyListView           productList;
	public ImageBanner          imageGallery;
	public CartDialog           optionsDialog;
	/**
	 * Spinner options in display order. Key -98 is All, -99 is Favorites, 0 is uncategorized and
	 * other keys are category ids; a spinner position maps back to a key through this same order.
	 */
	public LinkedHashMap<Integer, String> categoryOptions;

	public int                  cartCount;
	/**
	 * Product named by the intent, opened once the store is shown; it is -1 when the extra is
	 * absent and set to 0 after use.
	 */
	public int                  pendingProductId;
	public boolean              addToCartOnOpen  = false;
	public boolean              showCartOnOpen   = false;
	/**
	 * Computed in reloadData from the user's distance and passed on to the product detail screen.
	 */
	public boolean              inAdvertisedRange = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setContentView(R.layout.activity_store);
		this.productList = (MyListView) findViewById(R.id.productlist);
		LayoutInflater li=LayoutInflater.from(activity.getBaseContext());
		// Inflated with the list as parent but not attached, so addHeaderView can take it; the
		// header shifts every item position by one.
		View header = li.inflate(R.layout.store_header, productList, false);
		productList.addHeaderView(header);

		// Created before loadFromIntent runs, because that method clears this list and fills it
		// again.
		products = new ArrayList<StoreProduct>();

		setSideMenuEnabled(false, true);
		setTitleResource(R.string.store);
		loadFromIntent();
	}

	/**
	 * Called from both onCreate and onNewIntent, so it first clears whatever an earlier store left
	 * on screen and then reads the new extras.
	 */
	public void loadFromIntent() {
		// clear image gallery if re-entering
		if (imageGallery != null)
			imageGallery.setPrefixedUrls(null, null);

		// Reset UI for fresh load
		showTitle(getString(R.string.store));
		// Stays hidden until applyStoreJson or reloadData shows it again.
		findViewById(R.id.scrollView1).setVisibility(View.GONE);
		if (products != null)
			products.clear();
		if (productAdapter != null)
			productAdapter.notifyDataSetChanged();
		// Icon slots 1 (menu) and 2 (cart) stay hidden until reloadData adds them back with
		// showIconButton.
		setIconVisible(2, false);
		setIconVisible(1, false);
		if (optionsDialog != null)
			optionsDialog.dismiss();

		// A missing extra gives -1; any id at or below zero closes the screen unless
		// pendingStoreJson is set.
		int storeId = getIntent().getIntExtra("storeid", -1);
		this.pendingProductId 		= getIntent().getIntExtra("productid", -1);
		this.addToCartOnOpen 		= getIntent().getBooleanExtra("addtocart", false);
		// When the showcart extra is absent the flag keeps its earlier value, whereas a missing
		// addtocart resets that flag to false.
		showCartOnOpen 				= getIntent().hasExtra("showcart") ? getIntent().getBooleanExtra("showcart", false) : showCartOnOpen;

		if (pendingStoreJson != null) {
			applyStoreJson(pendingStoreJson);						
		}
		else {
			if (storeId <= 0) {
				AppUtils.logDebug("finish 1");
				finish();
				return;
			}
			fetchStoreById(storeId);
		}
	}

	/**
	 * Builds the adapter, the header fields, the drawer menu and the cart button from store and
	 * products, so store must already be set, as applyStoreJson does.
	 */
	@Override
	public void reloadData() {
		// listview
		this.productAdapter = new ProductListAdapter(this, R.layout.product_row, this.products);
		productAdapter.enableCompact();
		productList.initFooter();
		productList.setAdapter(productAdapter);
		// The spinner's listener filters through productAdapter, so it is filled once the adapter exists.
		populateCategorySpinner();

		// position 0 is the header view
		productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) { 
                // Subtracting one maps list rows to products; the bounds check drops the header
                // row and any row past the last product.
                int index = position - 1;
                if (index < 0 || index >= products.size())
                	return;
                StoreProduct p = products.get(index);
                openProductDetail(p.id);
			}
		});
				
		// check whether all products loaded yet
		if (!store.loadedAllProducts)
			refreshStoreDetails(); // need to call get-stores.php
		else 
			productList.hideFooter();

		// Update UI
		try {
			// favorite
			boolean favorite = Store.isFavorite(store.id);
			// This also installs the tap listener that holds the current state.
			updateFavoriteButton(favorite);

			// gallery view
			if (imageGallery == null) {
				imageGallery = new ImageBanner(activity, (ViewGroup) findViewById(R.id.imagebanner), 0);
				imageGallery.height = UiHelper.dpToPx(activity, 240); // 240dp gallery height
			}
			// The store- prefix is the same one the shortcut item looks for when it reuses the
			// cached first photo.
			imageGallery.setPrefixedUrls(store.photos, "store-"); // set *all*

			// distance (and whether in advertise range)
			double lat = store.lat;
			double lng = store.lng;
			double serviceRange = store.serviceKm;
			double advertiseRange = store.advertiseKm;
			double distance = -1;
			TextView tv = (TextView) findViewById(R.id.textview4);
			// A distance needs a saved user location and store coordinates above zero; coordinates
			// at or below zero are treated as absent, which also hides the map further down.
			if (AppSettings.lastLocation.length() > 0 && lat > 0 && lng > 0) {
				LatLng a = AppUtils.parseLatLng(AppSettings.lastLocation); // user's location
				LatLng b = new LatLng(lat, lng);
				distance = AppUtils.getDistanceKm(a.latitude, a.longitude, b.latitude, b.longitude);
				// The pattern keeps at most one decimal: 3.46 km shows as 3.5 and 2.0 km as 2.
				String kms = new DecimalFormat("#.#").format(distance);
				tv.setVisibility(android.view.View.VISIBLE);
				tv.setText(String.format(getString(R.string.distance_km), kms));				
			}
			else { // no location. Hide distance
				tv.setVisibility(android.view.View.GONE);
			}
			// With an advertise range set, the store is in range only when the distance is known
			// and positive and no greater than the range. For example, a range of 10 with a
			// distance of 12 gives false, and an unknown distance of -1 also gives false. With no
			// range set it is always true.
			inAdvertisedRange = true;
			if (advertiseRange > 0) { // restrict to advertised range?
				if (!(distance > 0) || distance > advertiseRange)
					inAdvertisedRange = false;
			}

			// name
			((TextView) findViewById(R.id.textview1)).setText(store.name);

			// desc (cut at 8 lines with button "Read more")
			// must wait until layout complete to call .getLineCount()
			final TextView descView = (TextView) findViewById(R.id.textview2);
			descView.setText(store.desc);
			findViewById(R.id.button1).setVisibility(android.view.View.GONE);
			UiHelper.whenViewLaidOut(activity, descView, new UiHelper.OnViewReadyListener() {
				@Override
				public void onViewReady(View view) {
					// The text collapses to 8 lines only when it runs past 11, so a description of
					// 9 to 11 lines is shown whole and never hides just a line or two.
					if (descView.getLineCount() > 8 + 3) { // show "read more" button?
						descView.setMaxLines(8);
						findViewById(R.id.button1).setVisibility(android.view.View.VISIBLE);
						findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View button) {
								TextView tv = (TextView) findViewById(R.id.textview2);
								// The text expands only from the collapsed state, and the button
								// is then removed so it can't fire again.
								if (tv.getMaxLines() == 8) { // expand it?
									tv.setMaxLines(Integer.MAX_VALUE);
									button.setVisibility(android.view.View.GONE);
									button.setOnClickListener(null);
								}
							}
						});
					}
				}
			});

			// category
			String categoryNameTranskey = store.categoryNameTranskey;
			String categoryName = "";
			// A local string resource named by the category key is preferred; when none exists the
			// server's category name is used.
			int resId = AppUtils.getStringResourceId(activity, categoryNameTranskey);
			if (resId > 0)
				categoryName = getString(resId);
			else
				categoryName = store.categoryName;
			((TextView) findViewById(R.id.textview5)).setText(categoryName.toUpperCase());

			// show owner?
			boolean withinServiceRange = (serviceRange > 0 && (!(distance > 0) || distance > serviceRange)) ? false : true;
			if (store.owner != null && withinServiceRange) {
				// A missing name or userid throws here and jumps to the catch, so the website,
				// hours, map and address updates below are skipped.
				final String ownerName = store.owner.getString("name");
				final int ownerId = store.owner.getInt("userid");
				AppDatabase.saveUserJson(activity, store.owner);
				findViewById(R.id.storeowner).setVisibility(android.view.View.VISIBLE);
				com.leaf.app.view.MyImageView photo = (com.leaf.app.view.MyImageView) findViewById(R.id.scrollView1).findViewById(R.id.imageview5);
				photo.setBackgroundColor(Color.parseColor("#f1f1f1"));

				// photo preview using thumbnail mode
				String photoUrl = this.activity.getString(R.string.server_url);
				// Asks the server for a thumbnail, which is drawn at 30dp square.
				photoUrl += "user/get-profile-photo.php" + "?userid=" + ownerId + "&thumbnail=1";
				int photoSize = UiHelper.dpToPx(activity, 30);
				photo.setUrlWithSize(photoUrl, R.drawable.default_user_photo, "user-", photoSize, photoSize);

				((TextView) findViewById(R.id.scrollView1).findViewById(R.id.textview12)).setText(ownerName);
				((TextView) findViewById(R.id.scrollView1).findViewById(R.id.textview11)).setText(R.string.store_owner);							
				findViewById(R.id.storeowner).setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ContactDialogs.showUserActions(activity, ownerId, 0, new ContactAction[] { 
								ContactAction.Profile, 
								ContactAction.Chat,
						}, 
						true,
						false);
					}
				});
			}
			else {
				findViewById(R.id.storeowner).setVisibility(android.view.View.GONE);
			}

			// show website if has url
			if (store.website != null && store.website.length() > 0) {
				__show(R.id.imageview8);
				findViewById(R.id.imageview8).setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AppUtils.openUrl(activity, store.website);
					}					
				});
			}
			else {
				__hide(R.id.imageview8);
			}

			// opening hours
			showOpeningHours();

			// show map?
			if (lat > 0 && lng > 0) {
				int width = UiHelper.getScreenWidth(activity);
				int height = UiHelper.dpToPx(this.activity, 150);				
				// Requests a static map image as wide as the screen and 150dp tall, centred on the
				// store with a red marker; %7C is the URL-encoded separator.
				String url = "http://maps.google.com/maps/api/staticmap?markers=color:red%7Clabel:%7C" + lat + "," + lng + "&center=" + lat + "," + lng + "&zoom=16&size="+ width + "x" + height + "&sensor=false";
				com.leaf.app.view.MyImageView imageView = (com.leaf.app.view.MyImageView) findViewById(R.id.imageview6);
				// The cache prefix joins lat and lng as text, so 1.5 and 103.8 give 1.5103.8-;
				// each location therefore caches its own image.
				imageView.setUrlWithSize(url, 0, "" + lat+lng + "-", width, height);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AppUtils.openUrl(activity, "http://maps.google.com/maps?saddr=&daddr=" + lat + "," + lng);
					}
				});
			}
			else {
				__hide(R.id.imageview6);
			}

			// address if it has one
			if (store.address.length() > 0)
				((TextView) findViewById(R.id.textview13)).setText(store.address);
			else
				__hide(R.id.textview13);

			this.productAdapter.notifyDataSetChanged();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		showIconButton(1, R.drawable.menu_icon, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pageHelper.toggle();
			}
		});
		// A new panel is made on every reloadData call, so the menu rows below go onto a fresh
		// panel each time.
		pageHelper = new DrawerPanel(1, this);

		pageHelper.addItem(new MenuRow(getString(R.string.order_history), R.drawable.order_history_icon, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(activity, OrderHistoryActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.putExtra("storeid", store.id);
				// The customer entry passes mode=customer, while the owner-only entry below passes
				// no mode.
				i.putExtra("mode", "customer");
				startActivity(i);
				pageHelper.hideAnimated(false);
			}
		}));

		pageHelper.addItem(new MenuRow(getString(R.string.rewards), R.drawable.rewards_icon, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.openActivity(activity, RewardsMenuActivity.class);
				pageHelper.hideAnimated(false);
			}
		}));

		// add home screen shortcut to this store
		pageHelper.addItem(new MenuRow(getString(R.string.add_shortcut), R.drawable.email_icon_normal, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, StoreActivity2.class);			
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  
				intent.putExtra("storeid", store.id);								
				Bitmap iconBitmap = null;				
				// Reuses the cached file of the first photo, named with the same store- prefix the
				// gallery uses. Whenever no bitmap was decoded, the resource icon is used.
				if (store.photos != null && store.photos.size() > 0 && store.photos.get(0).length() > 0) {
					// have one url
					String filename = AppUtils.getFileName(store.photos.get(0)); // full url to basename
					filename = "store-" + filename;
					File file = new File(StoreActivity2.this.getCacheDir(), filename);
					if (file.exists()) {
						int iconSize = ContactDialogs.getLauncherIconSize(activity);
						iconBitmap = UiHelper.decodeSampledFile(file.getAbsolutePath(), iconSize, iconSize);
						AppUtils.createShortcut(activity, intent, store.name, iconBitmap);
					}
				}
				if (iconBitmap == null) {
					AppUtils.createShortcutWithResourceIcon(activity, intent, store.name, R.drawable.store_shortcut_icon);
				}			
				pageHelper.hide();
			}
		}));

		// owner only
		if (store.owner != null && store.owner.optInt("userid", 0) == AppSettings.userId) {
			pageHelper.insertItemFirst(new MenuRow(getString(R.string.store_orders), R.drawable.store_orders_icon, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(activity, OrderHistoryActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.putExtra("storeid", store.id);
					startActivity(i);
					pageHelper.hideAnimated(false);
				}
			}));				
		}
		// Runs after every row has been added or inserted.
		pageHelper.refresh();

		// cart button
		showIconButton(2, R.drawable.cart_icon, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showOptionsDialog();
			}
		});
		updateCartBadge();

		// now show content
		findViewById(R.id.imagebanner).setVisibility(android.view.View.VISIBLE);
		findViewById(R.id.scrollView1).setVisibility(android.view.View.VISIBLE);

		// product requested via intent?
		if (this.pendingProductId > 0) {
			openProductDetail(this.pendingProductId);
			this.pendingProductId = 0;
			if (addToCartOnOpen) {
				// openProductDetail above has already read addToCartOnOpen, so the flag is cleared
				// only after both uses.
				findViewById(R.id.button5).performClick();
				addToCartOnOpen = false;
			}
		}
		// The flag was also passed to openProductDetail above, so it is cleared only here, after
		// both uses.
		if (showCartOnOpen) {
			showOptionsDialog();
			showCartOnOpen = false;
		}

		// increment view count if not viewed recently
		boolean increment = true;
		if (storeViewTimes == null)
			storeViewTimes = new LinkedHashMap<>();
		if (storeViewTimes.containsKey(store.id)) {
			long lastViewTime = storeViewTimes.get(store.id);
			// 1000*60*5 is 300000 ms. A store viewed 4 minutes ago is not counted again; one
			// viewed 6 minutes ago is counted, and its time is reset.
			if (System.currentTimeMillis() - lastViewTime < 1000*60*5) { // within 5 mins of last view?
				increment = false;
				AppUtils.logDebug("store last view within 5 mins");
			}
		}
		if (increment) {
			storeViewTimes.put(store.id, System.currentTimeMillis());
			String params = "storeid=" + store.id;
			// No listener is given, so the view time is recorded even if this post fails.
			SyncApi.requestAsync(this.activity, "store/store-view.php", params, null); // no callback
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// stop auto-cycling of images
		if (imageGallery != null)
			imageGallery.stopAutoScroll();
	}

	@Override
	public void onResume() {
		super.onResume();
		// When resumeCount is above 1, refreshes what may have changed while the user was away:
		// cart contents, product state and open or closed status.
		if (this.resumeCount > 1) {
			// start auto-cycling of images
			if (imageGallery != null)
				imageGallery.startAutoScroll();
			if (productAdapter != null)
				productAdapter.notifyDataSetChanged();
			if (optionsDialog != null && optionsDialog.isShowing())
				optionsDialog.refresh();

			updateCartBadge();			
			showOpeningHours();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();	
		if (imageGallery != null)
			imageGallery.release();

		if (optionsDialog != null)
			optionsDialog.dismiss();

		current = null;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// getIntent inside loadFromIntent then reads the new extras.
		setIntent(intent);
		loadFromIntent();
	}

	/**
	 * Parses the store, shows its name, calls scheduleReload and merges the product list; JSON
	 * that fails to parse closes the screen.
	 */
	public final void applyStoreJson(String json) {
		findViewById(R.id.scrollView1).setVisibility(android.view.View.VISIBLE);
		try {
			JSONObject jsonStore = new JSONObject(json);
			this.store = Store.fromJson(jsonStore);
			showTitle(store.name);
			// Kept invisible until reloadData makes it visible.
			findViewById(R.id.imagebanner).setVisibility(android.view.View.INVISIBLE);
			scheduleReload();
			loadProductsFromJson(jsonStore);
		} catch (JSONException e) {
			e.printStackTrace();
			AppUtils.logDebug("finish 2");
			finish();
		}
	}

	/**
	 * Merges products by id: an id already in products replaces that entry in place, and a new id
	 * is appended, so the order of first appearance is kept. For example, products [4,7] with JSON
	 * [7,9] become [4,7',9]. A missing product array or id throws.
	 */
	public final void loadProductsFromJson(JSONObject jsonStore) throws JSONException {
		JSONArray productData = jsonStore.getJSONArray("product");
		if (productData.length() > 0) {
			for (int i = 0; i < productData.length(); ++i) {
				boolean exist = false;
				int id = productData.getJSONObject(i).getInt("id");
				// j is declared outside the search so the replace below uses the index where the
				// match was found.
				int j = 0;
				if (products.size() > 0) {
					for (j = 0; j < products.size(); ++j) {
						if (products.get(j).id == id) {
							exist = true;
							break;
						}
					}
				}
				StoreProduct product = StoreProduct.fromJson(store, productData.getJSONObject(i));
				if (!exist)
					this.products.add(product);
				else
					this.products.set(j, product);
			}
		}		
	}

	public final void populateCategorySpinner() {
		// category spinner filter
		final Spinner spinner = (Spinner) findViewById(R.id.spinner1);
		if (!store.loadedAllProducts) {
			// disable for partial store list
			spinner.setEnabled(false);
			// Returning here also skips the cart check and the badge update at the end.
			return;
		}
		spinner.setEnabled(true);
		if (products.size() > 0) {
			boolean uncategorized = false;
			boolean favoriteFilter = false;
			categoryOptions = new LinkedHashMap<Integer, String>();
			categoryOptions.put(-98, getString(R.string.all)); // add "All"
			categoryOptions.put(-99, getString(R.string.favorites)); // add "Favorites"
			for (int i = 0; i < products.size(); i++) { // collect categories
				StoreProduct p = products.get(i);
				String categoryName = p.categoryName;
				int categoryId = p.categoryId;
				// Each category id is added once, using the name from its first product; a product
				// with an empty category name means an Uncategorized option is needed.
				if (categoryName.length() > 0 && !categoryOptions.containsKey(categoryId))
					categoryOptions.put(categoryId, categoryName);
				else if (categoryName.length() == 0) 
					uncategorized = true;

				if (StoreProduct.isFavorite(p.id))
					favoriteFilter = true;
			}

			if (uncategorized) 
				categoryOptions.put(0, getString(R.string.uncategorized)); // Support uncategorized too
			if (!favoriteFilter)
				categoryOptions.remove(-99);
			// The count is taken after the removals above: All plus one category is 2 entries, so
			// All is dropped, while All, Favorites and one category make 3, so All stays.
			if (categoryOptions.size() <= 2) // drop "All" unless there are at least two other options
				categoryOptions.remove(-98);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, categoryOptions.values().toArray(new String[0]));
			spinner.setVisibility(android.view.View.VISIBLE);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// find category id based on position
					int categoryId = categoryOptions.keySet().toArray(new Integer[0])[position];
					productAdapter.setCategoryFilter(categoryId);
					productAdapter.notifyDataSetChanged();
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		else {
			spinner.setVisibility(android.view.View.GONE);
		}

		// The cart for this store is checked against the loaded products before the badge is
		// recounted.
		AppDatabase.validateCartItems(activity, this.store.id, this.products);
		updateCartBadge();
	}

	/**
	 * The badge shows the length of the JSON array stored in this store's cart row; an empty
	 * result or text that fails to parse gives 0.
	 */
	public final void updateCartBadge() {
		// cart icon with item count badge
		String items = AppDatabase.getInstance(activity).queryFirstString("SELECT items FROM cart WHERE storeid = " + store.id);

		int count = 0;
		if (items.length() > 0) {
			try {
				JSONArray json = new JSONArray(items);
				count = json.length();
			}
			catch (Exception e) {
			}	
		}
		this.cartCount = count;
		setBadgeCount(2, count);
	}

	/**
	 * Builds two texts from openingHours, indexed by day 0 to 6 with the same index
	 * getMondayBasedDayIndex gives for today: today's lines for the summary, and all seven days
	 * for the popup. Each day holds a list of start and end pairs.
	 */
	public final void showOpeningHours() {
		if (store == null) {
			__hide(R.id.textview7);
			return;
		}
		try {
			JSONArray data = store.openingHours;
			if (data != null && data.length() > 0) {
				__show(R.id.textview7);
				String todayText = getString(R.string.today) + ":";
				int today = AppUtils.getMondayBasedDayIndex(Calendar.getInstance());
				String full = "";
				
				for (int day = 0; day <= 6; ++day) {					
					if (day > 0) full += "\n\n";
					full += AppUtils.getDayName(activity, day) + ":";

					// day might be null
					JSONArray hours = data.optJSONArray(day);
					boolean anyHours = false;
					if (hours != null && hours.length() > 0) {
						anyHours = true;
						for (int i = 0; i < hours.length(); ++i) {
							JSONObject h = hours.getJSONObject(i);
							String start = h.getString("start");
							String end = h.getString("end");
							
							String s = "\n" + AppUtils.formatTimeString(start) + " - " + AppUtils.formatTimeString(end);
							// open 24 hours
							if (start.equals("00:00") && (end.equals("23:59") || end.equals("00:00")))
								s = "\n" + getString(R.string.open_24_hours);
							
							if (day == today) {
								todayText += s;
							}
							full += s;
						}
					}
					// A day with no entry or an empty list reads as closed; for today this
					// replaces the whole Today: text, header included.
					if (!anyHours) {
						if (day == today) {
							todayText = getString(R.string.closed_today);
						}
						full += "\n" + getString(R.string.closed);
					}
				}

				// Update open/closed text and icon tick/cross based on time now
				int iconSize = UiHelper.dpToPx(activity, 20);
				// Open or closed now comes from Store.isOpenAt and not from the text built above.
				if (store.isOpenAt(Calendar.getInstance())) {
					// open now
					__setText(R.id.textview19, R.string.open_now);
					((com.leaf.app.view.MyImageView) findViewById(R.id.imageview9)).setResourceSource(R.drawable.open_icon, iconSize, iconSize);
				}
				else {
					// closed now
					__setText(R.id.textview19, R.string.closed_now);
					((com.leaf.app.view.MyImageView) findViewById(R.id.imageview9)).setResourceSource(R.drawable.closed_icon, iconSize, iconSize);
				}
				
				__setText(R.id.textview20, todayText);
				final String hoursText = full;
				findViewById(R.id.buttonTime).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UiHelper.showMessageBox(activity, getString(R.string.opening_hours), hoursText, null);						
					}
				});
			}
			else { // hide if has nothing to show
				__hide(R.id.textview7);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// The default back action runs only when handleBackPressed returns true.
		if (!handleBackPressed())
			return;
		super.onBackPressed();
	}

	/**
	 * StoreFetchCallback hides the indicator and then either applies the matching store or offers
	 * a retry.
	 */
	public final void fetchStoreById(final int storeId) {
		__showLoadingIndicator(true);
		String params = "storeid=" + storeId;
		SyncApi.requestAsync(this.activity, "store/get-stores.php", params, new StoreFetchCallback(this, storeId));
	}
	
	/**
	 * Fetches the full store for the current id and merges it in place: the store is replaced, the
	 * header texts are reset, products are merged by id, the filter is rebuilt and the listing
	 * screen's copy is replaced. A failed request puts a retry in the list that calls this method
	 * again.
	 */
	public void refreshStoreDetails() {
		// reload to see latest compare price etc
		findViewById(R.id.progressBar1).setVisibility(android.view.View.VISIBLE);
		productList.setLoading(true);
		String params = "storeid=" + store.id;
		SyncApi.requestAsync(this.activity, "store/get-stores.php", params, new SyncApi.ResponseListener() {
			@Override
			public void onResponse(SyncApi.ApiResponse response) {
				findViewById(R.id.progressBar1).setVisibility(android.view.View.GONE);
				if (response.isSuccess()) {
					productList.hideFooter();
					try {
						JSONObject json = response.json;
						
						// save leafpoints
						int leaf = json.optInt("myleafpoints", -9999);
						// -9999 marks an absent key, so the saved points change only when the
						// reply carries them.
						if (leaf != -9999) {
							AppSettings.leafPoints = leaf;
							AppDatabase.updateSetting(activity, "leafpoints", "" + AppSettings.leafPoints);
						}

						JSONArray data = json.getJSONArray("store");
						for (int x = 0; x < data.length(); ++x) {
							JSONObject storeData = data.getJSONObject(x);
							int id = storeData.getInt("id");
							if (store.id == id) {
								json = new JSONObject(storeData.toString()); // copy
								store = Store.fromJson(json);
								((TextView) findViewById(R.id.textview1)).setText(store.name);
								showTitle(store.name);
								((TextView) findViewById(R.id.textview2)).setText(store.desc);
								loadProductsFromJson(json);
								productAdapter.notifyDataSetChanged();
								populateCategorySpinner();						
								
								// Also update store listing
								StoreActivity l = StoreActivity.instance;
								if (l != null)
									l.replaceStore(store.id, json); // save since have latest data
								return;
							}
						}
						// When no entry matches the id, the screen is left as it was.
						return;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					// error loading
					productList.showRetry(new Runnable() {
						@Override
						public void run() {
							refreshStoreDetails();
						}
					});
				}
			}			
		});
	}

	/**
	 * The whole store JSON goes through the static ProductDetailActivity.storeJson, and the intent
	 * carries only the product id and the flags.
	 */
	public final void openProductDetail(int productId) {
		// product may not be found if the get-stores.php request has not completed yet
		StoreProduct product = this.store.findProduct(productId);
		if (product == null)
			return;
		
		ProductDetailActivity.storeJson = product.store.rawJson.toString();
		Intent intent = new Intent(activity, ProductDetailActivity.class);
		intent.putExtra("productid", product.id);
		intent.putExtra("inadvertisedrange", inAdvertisedRange);		
		if (addToCartOnOpen)
			intent.putExtra("addtocart", true);
		if (showCartOnOpen)
			intent.putExtra("showcart", true);
		startActivity(intent);
	}

	/**
	 * Each call installs a new listener holding the state just shown, so the next tap toggles from
	 * that state; FavoriteClickListener and FavoriteResponseCallback call back here to flip the
	 * state and to revert it.
	 */
	public final void updateFavoriteButton(boolean favorite) {
		// favorite button in corner
		int desiredSize = UiHelper.dpToPx(activity, 40);
		ImageButton button = (ImageButton) findViewById(R.id.Tchat);
		button.setImageBitmap(UiHelper.decodeResource(getResources(), 
				favorite ? R.drawable.favorite_on : R.drawable.favorite_off,
						desiredSize, desiredSize)); 
		button.setOnClickListener(new FavoriteClickListener(this, favorite));
	}

	/**
	 * Dismisses any earlier cart dialog before making a new one; on dismiss the badge is recounted
	 * and the field is cleared so onResume and onDestroy skip it.
	 */
	public final void showOptionsDialog() {
		if (optionsDialog != null)
			optionsDialog.dismiss();
		optionsDialog = new CartDialog(activity);
		optionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				showCartOnOpen = false;
				try {
					updateCartBadge();
				}
				catch (Exception ex) {
				}
				optionsDialog = null;
			}
		});
	}
	
}
