/*
 * Shows a store screen with three tabs (nearby stores, the products of those stores, and the
 * user's own purchases) unless saved settings send the user straight to one store or to a web page
 * instead. reloadData sets up the two list views, the purchase scroll view and the tab handlers,
 * then calls loadNearbyStores. loadNearbyStores finds a position from a cached setting, a last
 * known fix or live updates through locationListener, then requests pages from
 * store/get-stores.php. Each successful page is appended to both storeList and productList, and
 * the first page also builds the category, cart and points icons. Purchases load only when their
 * tab is first opened, through loadPurchases, PurchaseLoadCallback and renderPurchases, paged by
 * lastLoadedTimestamp. The two lists share page and hasNextPage because a single request fills
 * both of them.
 */
package app.cart;

import app.address.AppDatabase;
import app.chat.adapter.ProductListAdapter;
import app.chat.adapter.StoreListAdapter;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.StoreProduct;
import app.model.Store;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.rewards.LeafPointsActivity;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;
import app.form.StatusView;

import com.google.android.gms.maps.model.LatLng;
import com.leaf.app.WebBrowserActivity;
import com.leaf.app.settings.EditPersonalInfoActivity;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyListView;
import com.leaf.common.view.MyScrollView;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the screen, the activity is the click listener for the three tab headers, so every
 * tab switch goes through onClick.
 */
public class StoreActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set at the start of onCreate, even when a redirect then finishes the activity at once, and
     * cleared in onDestroy.
     */
    public static StoreActivity instance;

    /**
     * Backing list for storeAdapter; response handlers append to it in place and then notify the
     * adapter, so the list must not be replaced after reloadData builds the adapter.
     */
    public ArrayList<Store> storeList;
    public MyListView storeListView;
    public StoreListAdapter storeAdapter;

    /**
     * Flattened from every store's product array on each page; each product keeps its store so a
     * tap can open that store at the product.
     */
    public ArrayList<StoreProduct> productList;
    public MyListView productListView;
    public ProductListAdapter productAdapter;

    /**
     * Set in reloadData to twice the value computeColumnCount returns for 140; for example, a
     * result of 3 gives pageSize 6. It is sent as itemsperpage on every store request.
     */
    public int pageSize;
    /**
     * Comes from the server's hasnextpage flag. Both load-more runnables clear it before they
     * load, so further scroll triggers during a request do nothing until the next successful
     * response sets it again.
     */
    public boolean hasNextPage;

    /**
     * Makes only the first visit to the Purchase tab start a load; later visits show the rows
     * already rendered.
     */
    public boolean purchasesLoaded;

    /**
     * tab starts null, so the first performClick in reloadData always takes the full switch branch
     * for whichever tab it clicks.
     */
    public enum StoreTab {
        Store,
        Product,
        Purchase
    }
    public StoreTab tab;

    /**
     * Read from the "pendingreview" intent extra; when true the Purchase tab opens first and the
     * first coupon row with an unrated use is clicked automatically.
     */
    public boolean pendingReview;

    /**
     * -98 is the value the Nearby option sets and the starting value, -99 is the value the
     * Favorites option sets, and any other value is a category id from the server. The same value
     * is passed to both adapters.
     */
    public int filterId = -98;

    /**
     * The CartDialog created by the cart icon. The dismiss listener sets it back to null; onResume
     * refreshes it while it is showing.
     */
    public CartDialog filterDialog;

    /**
     * Set when the user leaves for location settings or address editing from the location dialog.
     * onResume clears it and reloads, and the dialog's dismiss listener keeps the screen open
     * while it is set.
     */
    public boolean refreshPending = false;

    /**
     * Obtained on first need in loadNearbyStores. Once location is set it is never cleared, so
     * later pages reuse the same position.
     */
    public LocationManager locationManager;
    public Location location;

    /**
     * Copy of AppSettings.lastLocation taken at each store load; onResume compares it with the
     * current setting to detect a move.
     */
    public String lastLocation;

    /**
     * One-based page of stores, increased only after a successful response. Page 1 is also the
     * point where the action icons are created.
     */
    public int page = 1;

    /**
     * Paging state for the Purchase tab. hasMorePurchases gates the bottom-scroll trigger the same
     * way hasNextPage gates the lists, and lastLoadedTimestamp is the server's cursor, where 0
     * means start from the newest.
     */
    public MyScrollView scrollView;
    public boolean hasMorePurchases = false;
    public long lastLoadedTimestamp = 0;

    // Age heading already shown in the purchase list: 1 = day, 7 = week, 30 = month, 99 = older
    public int purchaseBucket = 0;

    /**
     * Registered on both providers only when no position is known. The first fix from either
     * provider is kept, updates are removed from both providers, and loading restarts; with
     * location now set, loadNearbyStores skips the location lookup.
     */
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            AppUtils.logDebug("onLocationChanged " + location);
            StoreActivity.this.location = location;
            locationManager.removeUpdates(locationListener);
            loadNearbyStores();

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        // parseIntOrZero turns a missing or non-numeric setting into 0, which keeps the normal
        // path. A positive id opens that store directly and closes this screen.
        int storeId = AppUtils.parseIntOrZero(AppDatabase.getSettingValue(activity, "store_default_id_store"));
        if(storeId > 0) {
            AppUtils.openStore(activity, storeId, 0, false);
            finish();
            return;
        }

        // A non-empty URL setting opens the in-app browser without an action-bar button, adding
        // the trimmed inject script only when it is non-empty. This screen then closes.
        String storeUrlRaw = AppDatabase.getSettingValue(activity, "store_open_url");
        if(storeUrlRaw.length() > 0) {
            String storeUrl = storeUrlRaw;
            android.content.Intent intent = new android.content.Intent(activity, WebBrowserActivity.class);
            intent.putExtra("theurl", storeUrl);
            intent.putExtra("no_action_bar_button", true);
            String injectJs = AppDatabase.getSettingValue(activity, "store_open_url_inject_js_onload").trim();
            if(injectJs.length() > 0) {
                intent.putExtra("inject_js_onload", injectJs);
            }
            startActivity(intent);
            finish();
            return;
        }

        // Reached only when neither redirect applies. The lists are created before any load
        // because adapters and response callbacks append into these same objects.
        setContentView(ViewResIds.activity_store);

        this.storeList = new ArrayList<Store>();
        this.productList = new ArrayList<StoreProduct>();

        setSideMenuEnabled(false, true);

        setTitleAndSubtitleResource(StringRes.stores, StringRes.nearby);

        scheduleReload();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Cleared here so the static field does not keep a reference to a destroyed activity.
        instance = null;
    }

    @Override
    public void onNewIntent(android.content.Intent intent) {

        super.onNewIntent(intent);

        // Rather than updating in place, the activity restarts with the new intent so every field,
        // list and page counter starts fresh. onResume reuses this path with getIntent() after the
        // user has moved.
        finish();
        startActivity(intent);
    }

    @Override
    public void onResume() {

        super.onResume();

        // The block is skipped while resumeCount is 1 or less, so its checks run only on later
        // resumes.
        if(resumeCount > 1) {
            boolean needReload = false;
            // The check runs only if a location was known at the last load. For example, if the
            // current saved location is 6 km from the one used, m is 6, which is at least 5, so
            // the screen restarts; at 3 km it stays.
            if(this.lastLocation != null && lastLocation.length() > 0) {
                LatLng l1 = AppUtils.parseLatLng(lastLocation);
                LatLng l2 = AppUtils.parseLatLng(AppSettings.lastLocation);
                double m = AppUtils.getDistanceKm(l2.latitude, l2.longitude, l1.latitude, l1.longitude);
                AppUtils.logDebug("stores lastlocation difference = " + m + "km");
                if(m >= 5) {
                    needReload = true;
                }
            }
            if(needReload) {
                onNewIntent(getIntent());
                return;
            }

            // These flags are set outside this screen. They are cleared at the end of every
            // resume, including the first, so each one causes at most one full purchase reload.
            if(PurchaseActivity.reviewSubmitted || CartDialog.orderPlaced) {
                loadPurchases(true);
            }

            // Rows are redrawn and the store adapter's cart counts are cleared after returning
            // from other screens, and then the cart badge is recounted.
            if(storeAdapter != null) {

                storeAdapter.notifyDataSetChanged();
                storeAdapter.clearCartCounts();
            }
            if(productAdapter != null) {
                productAdapter.notifyDataSetChanged();
            }

            refreshCartCount();

            // One-shot retry of the store load after the user comes back from location settings or
            // address editing.
            if(refreshPending) {
                refreshPending = false;
                loadNearbyStores();
            }
            if(filterDialog != null && filterDialog.isShowing()) {
                filterDialog.refresh();
            }
        }
        PurchaseActivity.reviewSubmitted = false;
        CartDialog.orderPlaced = false;
    }

    @Override
    public void onBackPressed() {

        // The default back handling runs only when handleBackPressed returns true; a false result
        // ends the press here.
        if(!handleBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void reloadData() {

        // Used as the store page size, for example 3 columns × 2 gives 6 stores per request.
        pageSize = ContactDialogs.computeColumnCount(activity, 140) * 2;

        storeListView = (com.leaf.common.view.MyListView)findViewById(ViewIds.store_list);
        // The footer stays until a response reports no next page, which then removes it and the
        // load-more hook.
        storeListView.addLoadingFooter();
        storeAdapter = new StoreListAdapter(this, ViewResIds.item_store, storeList);
        storeListView.setAdapter(storeAdapter);
        storeListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapter, android.view.View view, int pos, long p4) {
                // A tap passes the store's raw JSON to openStore with product id 0.
                String jsonString = storeList.get(pos).rawJson.toString();
                AppUtils.openStore(activity, jsonString, 0, false);
            }
        });
        // Both lists trigger the same loadNearbyStores because one request fills both. Clearing
        // hasNextPage first turns repeat triggers during the request into no-ops.
        storeListView.setLoadMoreRunnable(4, new Runnable() {
            @Override
            public void run() {
                if(hasNextPage) {
                    hasNextPage = false;
                    loadNearbyStores();
                }
            }
        });

        productListView = (com.leaf.common.view.MyListView)findViewById(ViewIds.product_list);
        productListView.addLoadingFooter();
        productAdapter = new ProductListAdapter(this, ViewResIds.item_store, productList);
        productListView.setAdapter(productAdapter);
        productListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapter, android.view.View view, int pos, long p4) {

                // A product tap opens the product's own store, passing the product id so that
                // store can open at it.
                String jsonString = productList.get(pos).store.rawJson.toString();
                AppUtils.openStore(activity, jsonString, productList.get(pos).id, false);
            }
        });
        productListView.setLoadMoreRunnable(4, new Runnable() {
            @Override
            public void run() {
                if(hasNextPage) {
                    hasNextPage = false;
                    loadNearbyStores();
                }
            }
        });

        scrollView = (MyScrollView)findViewById(ViewIds.purchase_scroll);
        // Near the bottom of the purchase scroll view, the next page of purchases is appended,
        // gated by hasMorePurchases like the lists.
        scrollView.setAlmostScrolledBottomRunnable(new Runnable() {
            @Override
            public void run() {
                if(hasMorePurchases) {
                    hasMorePurchases = false;
                    loadPurchases(false);
                }
            }
        });

        // Started before the tab click below, so the store request is already running whichever
        // tab opens first.
        loadNearbyStores();

        findViewById(ViewIds.store_tab).setOnClickListener(this);
        findViewById(ViewIds.product_tab).setOnClickListener(this);
        findViewById(ViewIds.purchase_tab).setOnClickListener(this);

        Intent intent = getIntent();
        // Going through performClick sends the first tab setup down the same onClick path as a
        // user tap.
        this.pendingReview = intent.getBooleanExtra("pendingreview", false);
        if(this.pendingReview) {
            findViewById(ViewIds.purchase_tab).performClick();
        }
        else {
            findViewById(ViewIds.store_tab).performClick();
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == ViewIds.store_tab) {
            // Switching sets the tab, highlights only this header and shows only this tab's
            // container; tapping the active tab just scrolls back to the top.
            if(this.tab != StoreTab.Store) {
                this.tab = StoreTab.Store;
                ContactDialogs.setTabHighlight(activity, ViewIds.store_tab, true);
                ContactDialogs.setTabHighlight(activity, ViewIds.product_tab, false);
                ContactDialogs.setTabHighlight(activity, ViewIds.purchase_tab, false);
                // Icon 1 (categories) is shown again only when page is above 1, meaning a first
                // page has loaded and showFilterMenu has created it; the Purchase tab hides it.
                if(this.page > 1) {
                    setIconVisible(1, true);
                }
                storeListView.setSelection(0);
                findViewById(ViewIds.store_list).setVisibility(View.VISIBLE);
                findViewById(ViewIds.product_list).setVisibility(View.GONE);
                findViewById(ViewIds.purchase_scroll).setVisibility(View.GONE);
            }
            else {
                storeListView.setSelection(0);
            }
        }
        else if (view.getId() == ViewIds.product_tab) {
            if(this.tab != StoreTab.Product) {
                this.tab = StoreTab.Product;
                ContactDialogs.setTabHighlight(activity, ViewIds.product_tab, true);
                ContactDialogs.setTabHighlight(activity, ViewIds.store_tab, false);
                ContactDialogs.setTabHighlight(activity, ViewIds.purchase_tab, false);
                if(this.page > 1) {
                    setIconVisible(1, true);
                }
                productListView.setSelection(0);
                findViewById(ViewIds.store_list).setVisibility(View.GONE);
                findViewById(ViewIds.product_list).setVisibility(View.VISIBLE);
                findViewById(ViewIds.purchase_scroll).setVisibility(View.GONE);
            }
            else {
                productListView.setSelection(0);
            }
        }
        else if (view.getId() == ViewIds.purchase_tab) {
            if(this.tab != StoreTab.Purchase) {
                this.tab = StoreTab.Purchase;
                // Purchases are fetched from scratch only on the first visit; after that, onResume
                // and paging keep them current.
                if(!this.purchasesLoaded) {
                    this.purchasesLoaded = true;
                    loadPurchases(true);
                }
                ContactDialogs.setTabHighlight(activity, ViewIds.purchase_tab, true);
                ContactDialogs.setTabHighlight(activity, ViewIds.store_tab, false);
                ContactDialogs.setTabHighlight(activity, ViewIds.product_tab, false);
                setIconVisible(1, false);
                findViewById(ViewIds.store_list).setVisibility(View.GONE);
                findViewById(ViewIds.product_list).setVisibility(View.GONE);
                findViewById(ViewIds.purchase_scroll).setVisibility(View.VISIBLE);
            }

            // Runs on every Purchase tab tap, including a tap on the tab already selected.
            scrollView.scrollToTop(true);
        }
    }

    /**
     * Called with the page-1 response. It shows the action icons and sets icon 1 to open the
     * category dialog, icon 2 to open a cart dialog and icon 3 to open leaf points, then sets the
     * cart badge.
     */
    public final void showFilterMenu(JSONObject jsonObject) {

        findViewById(ViewIds.action_icons).setVisibility(View.VISIBLE);
        findViewById(ViewIds.action_bar).setBackgroundColor(Color.parseColor("#e3e3e3"));

        showIconButton(1, DrawableResIds.ic_category, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is rebuilt on each tap so the row highlight always matches the
                // current filterId.
                final Dialog dlg = new Dialog(activity);
                dlg.setCanceledOnTouchOutside(true);
                dlg.setCancelable(true);
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg.setContentView(ViewResIds.dialog_list_menu);
                final Dialog dialog = dlg;

                LinearLayout layout = (LinearLayout)dlg.findViewById(ViewIds.dialog_list);
                dlg.findViewById(ViewIds.dialog_content).setPadding(0, 0, 0, 0);
                TextView txt = (TextView)dlg.findViewById(ViewIds.dialog_title);
                txt.setText(StringRes.categories);

                View itemView = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.item_menu_option, layout, false);
                ((TextView)itemView.findViewById(ViewIds.item_text)).setText(StringRes.nearby);
                // The option matching the current filterId gets the darker background.
                if(filterId == -98) {
                    itemView.setBackgroundColor(Color.parseColor("#181818"));
                }
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Tapping the option already in force returns at once and leaves the
                        // dialog open.
                        if(filterId == -98) {
                            return;
                        }

                        // Filtering happens in the adapters over the data already loaded, with no
                        // new request. The title, both adapters and both scroll positions change
                        // together, so the store and product tabs always show the same filter.
                        filterId = -98;
                        setTitleText(getString(StringRes.nearby));
                        storeAdapter.setFilter(filterId);
                        productAdapter.setCategoryFilter(filterId);
                        storeListView.setSelection(0);
                        productListView.setSelection(0);
                        dialog.dismiss();
                    }
                });
                layout.addView(itemView);

                itemView = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.item_menu_option, layout, false);
                ((TextView)itemView.findViewById(ViewIds.item_text)).setText(StringRes.favorites);
                if(filterId == -99) {
                    itemView.setBackgroundColor(Color.parseColor("#181818"));
                }
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if(filterId == -99) {
                            return;
                        }

                        filterId = -99;
                        setTitleText(getString(StringRes.favorites));
                        storeAdapter.setFilter(filterId);
                        productAdapter.setCategoryFilter(filterId);
                        storeListView.setSelection(0);
                        productListView.setSelection(0);
                        dialog.dismiss();
                    }
                });
                layout.addView(itemView);

                // Categories come from the response's "category" array. If that array is missing
                // or an entry lacks a field, the exception ends the loop, yet the dialog still
                // shows Nearby, Favorites and every category added before the error.
                try {
                    JSONArray filters = jsonObject.getJSONArray("category");
                    if(filters.length() > 0) {
                        for(int i = 0; i < filters.length(); i ++) {

                            View itemView2 = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.item_menu_option, layout, false);

                            JSONObject itemCatJson = filters.getJSONObject(i);

                            // Held as finals so each row's listener keeps its own id and display
                            // name.
                            final String categoryName = itemCatJson.getString("name");
                            final int categoryId = itemCatJson.getInt("id");
                            if(filterId == categoryId) {
                                itemView2.setBackgroundColor(Color.parseColor("#181818"));
                            }
                            String categoryTransKey = itemCatJson.getString("transkey");
                            // The server name is replaced by a local string whenever transkey
                            // resolves to a resource id above 0; otherwise the raw name is shown.
                            int categoryResId = AppUtils.getStringResourceId(activity, categoryTransKey);
                            String categoryName2 = categoryName;
                            if(categoryResId > 0) {
                                categoryName2 = getString(categoryResId);
                            }
                            final String transCategoryName = categoryName2;

                            ((TextView)itemView2.findViewById(ViewIds.item_text)).setText(categoryName2);
                            itemView2.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {

                                    if(filterId == categoryId) {
                                        return;
                                    }

                                    filterId = categoryId;
                                    setTitleText(transCategoryName);
                                    storeAdapter.setFilter(filterId);
                                    productAdapter.setCategoryFilter(filterId);
                                    storeListView.setSelection(0);
                                    productListView.setSelection(0);
                                    dialog.dismiss();
                                }
                            });
                            layout.addView(itemView2);
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                dlg.show();
            }
        });

        showIconButton(2, DrawableResIds.ic_cart, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap creates a new CartDialog and keeps it in filterDialog so onResume can
                // refresh it.
                filterDialog = new CartDialog(activity);
                filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // The recount sits in its own try block so a failure there still lets the
                        // rows refresh and filterDialog reset.
                        try {
                            refreshCartCount();
                        }
                        catch(Exception e) {
                        }

                        if(storeAdapter != null) {
                            storeAdapter.notifyDataSetChanged();
                            storeAdapter.clearCartCounts();
                        }
                        if(productAdapter != null) {
                            productAdapter.notifyDataSetChanged();
                        }

                        filterDialog = null;
                    }
                });
            }
        });

        showIconButtonInternal(3, DrawableResIds.ic_points, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openActivity(activity, LeafPointsActivity.class);
            }
        }, false);

        // Sets the cart badge as soon as the cart icon exists.
        refreshCartCount();
    }

    /**
     * Static callback that holds its activity, status view, layout and refresh flag explicitly; a
     * retry can then repeat the same kind of load.
     */
    private static class PurchaseLoadCallback implements SyncApi.ResponseListener {

        private final StoreActivity storeActivity;
        private final StatusView statusView;
        private final LinearLayout layout;
        private final boolean refresh;

        PurchaseLoadCallback(StoreActivity storeActivity, StatusView statusView, LinearLayout layout, boolean refresh) {
            this.storeActivity = storeActivity;
            this.statusView = statusView;
            this.layout = layout;
            this.refresh = refresh;
        }

        @Override
        public void onResponse(SyncApi.ApiResponse response) {

            // Drops the response when the activity field has been cleared.
            if(this.storeActivity.activity == null) {
                return;
            }

            if(response.isSuccess()) {
                statusView.destroy();
                try {
                    JSONObject json = response.json;
                    // The cursor and the hasmore flag are saved before rendering, so the next
                    // bottom-scroll trigger continues from this page. A JSON error after some
                    // fields are read leaves those already-set values in place.
                    this.storeActivity.lastLoadedTimestamp = json.getLong("lastloadedtimestamp");
                    this.storeActivity.hasMorePurchases = json.getBoolean("hasmore");
                    this.storeActivity.renderPurchases(json.getJSONArray("purchase"));
                    // The load-more view is placed after the newly rendered rows; loadPurchases
                    // removes it again before the next page is fetched.
                    if(this.storeActivity.hasMorePurchases) {
                        this.storeActivity.__addLoadMoreTextView(this.layout);
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                // On failure the status view offers a retry that repeats the call with the same
                // refresh flag, and the server error is shown as a toast.
                statusView.showRetry(new PurchaseRetryRunnable(this));
                response.showToastError(this.storeActivity.activity);
            }
        }
    }

    private static class PurchaseRetryRunnable implements Runnable {
        private final PurchaseLoadCallback callback;

        PurchaseRetryRunnable(PurchaseLoadCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // A retried refresh clears the layout and resets the cursor again, while a retried
            // page load resumes from the saved cursor.
            this.callback.storeActivity.loadPurchases(this.callback.refresh);
        }
    }

    public final void loadPurchases(boolean refresh) {

        LinearLayout layout = (LinearLayout)findViewById(ViewIds.purchase_layout);

        StatusView statusView = new StatusView(activity, layout);
        // A refresh empties the layout, puts the status view at the top and resets the cursor, the
        // more flag and the heading bucket, so headings start over. A page load instead removes
        // the load-more view and shows the status view after the existing rows.
        if(refresh) {
            layout.removeAllViews();
            statusView.showAt(0);

            this.lastLoadedTimestamp = 0;
            this.hasMorePurchases = false;
            this.purchaseBucket = 0;
        }
        else {
            __removeLoadMoreTextView(layout);
            statusView.show();
        }

        // Thirty purchases per request, starting from the cursor; the first request sends
        // lastloadedtimestamp=0&itemsperpage=30.
        String params = "lastloadedtimestamp=" + this.lastLoadedTimestamp + "&itemsperpage=" + 30;
        SyncApi.requestAsync(activity, "store/my-purchase.php", params, new PurchaseLoadCallback(this, statusView, layout, refresh));
    }

    public final void renderPurchases(JSONArray jsonArray) {

        LinearLayout layout = (LinearLayout)findViewById(ViewIds.purchase_layout);
        // Removes any earlier "none" text so it does not stay above newly added rows.
        __removeNoneAtTheMomentTextView(layout);

        try {
            if(jsonArray.length() > 0) {

                View firstUnratedView = null;
                int unratedCount = 0;

                for(int i = 0; i < jsonArray.length(); i ++) {

                    JSONObject item = jsonArray.getJSONObject(i);

                    final String type = item.getString("type");

                    // Add an age heading (last 24 hours, 7 days, 30 days, older) before the first item of each group
                    long ts = AppUtils.parseUnixSeconds(item.getString("date"));
                    // Current time in Unix seconds, matching the parsed purchase date.
                    long nowTs = Calendar.getInstance().getTime().getTime() / 1000;
                    // Example: an item 3 days old is not newer than now minus 24 h but is newer
                    // than now minus 7 days. If the bucket is below 7, it becomes 7 and a 7-day
                    // heading is added; a second 3-day-old item then adds nothing. Because the
                    // bucket only rises, each heading appears at most once per refresh, even
                    // across pages.
                    if(ts > nowTs - 24 * 3600) {
                        if(this.purchaseBucket < 1) {
                            this.purchaseBucket = 1;
                            __addDarkGrayTitleTextView(layout, String.format(getString(StringRes.purchases_in_hours), "24"));
                        }
                    }
                    else if(ts > nowTs - 7 * 24 * 3600) {
                        if(this.purchaseBucket < 7) {
                            this.purchaseBucket = 7;
                            __addDarkGrayTitleTextView(layout, String.format(getString(StringRes.purchases_in_days), "7"));
                        }
                    }
                    else if(ts > nowTs - 30 * 24 * 3600) {
                        if(this.purchaseBucket < 30) {
                            this.purchaseBucket = 30;
                            __addDarkGrayTitleTextView(layout, String.format(getString(StringRes.purchases_in_days), "30"));
                        }
                    }
                    else {
                        // The "older" heading is added only after some newer heading. If the first
                        // items since a refresh are all older than 30 days, the bucket stays 0 and
                        // they get no heading.
                        if(this.purchaseBucket > 0 && this.purchaseBucket < 99) {
                            this.purchaseBucket = 99;
                            __addDarkGrayTitleTextView(layout, StringRes.purchases_older);
                        }
                    }

                    if(type.equals("gpcoupon")) {

                        String title = item.getString("couponname");
                        int total = item.getInt("quantity");
                        JSONArray usedhistory = item.getJSONArray("usedhistory");
                        // Remaining is the quantity minus every recorded use. For example, 5
                        // bought with uses of 2 and 1 shows "3/5". Each use with rating 0 adds to
                        // unratedCount and marks this row for the pending-review badge.
                        int remaining = total;
                        boolean showBadge = false;
                        if(usedhistory.length() > 0) {
                            for(int j = 0; j < usedhistory.length(); j ++) {
                                JSONObject history_item = usedhistory.getJSONObject(j);
                                remaining -= history_item.getInt("quantity");
                                if(history_item.getInt("rating") == 0) {
                                    unratedCount ++;
                                    showBadge = true;
                                }
                            }
                        }

                        ImageViewHolder form = new ImageViewHolder(activity, layout);
                        form.setLabels(title.trim(), AppUtils.formatRelativeDateTime(activity, item.getString("date")), getString(StringRes.remaining) + ": " + remaining + "/" + total);
                        form.getFullView().setupResourcePhoto(DrawableResIds.ic_coupon);
                        int px = UiHelper.dpToPx(activity, 2);
                        form.getFullView().setPadding(px, px, px, px);
                        form.setStatusRes(StringRes.coupon);

                        form.setRowClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The purchase detail is opened 100 ms after the tap through
                                // handler rather than within the click itself.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        AppUtils.openPurchaseDetail(activity, item.toString());
                                    }
                                }, 100);
                            }
                        });
                        form.setPanelVisible(true);

                        // storephotos is a comma-separated list, and only its first entry is used
                        // as the thumbnail.
                        String photo = item.getString("storephotos");
                        if(photo.length() > 0) {
                            String[] parts = photo.split(",");
                            form.getThumbView().setUrlWhenMeasured(parts[0], 0, "store-");
                        }

                        View rowLayout = form.getRootView();
                        // Appends the pending-review text to the description and colours that
                        // phrase red. With pendingReview set, the first such row is kept for the
                        // automatic click.
                        if(showBadge) {
                            TextView txt = (TextView)rowLayout.findViewById(ViewIds.item_description);
                            String str = txt.getText().toString();
                            txt.setText(str + " · " + getString(StringRes.pending_review));
                            UiHelper.setForegroundColorSpan(txt, getString(StringRes.pending_review), 0xffff0000);

                            if(this.pendingReview) {
                                if(firstUnratedView == null) {
                                    firstUnratedView = rowLayout;
                                }
                            }
                        }
                        layout.addView(rowLayout);
                    }
                    else if(type.equals("storeorder")) {

                        // Counts and totals include any split orders. For example, a main order of
                        // 2 items at 10.0 with one split of 1 item at 5.5 shows 3 items and 15.5,
                        // using the main order's currency.
                        int itemCount = item.getJSONArray("items").length();
                        double totalPrice = item.getDouble("totalprice");

                        JSONArray splittedOrders = item.optJSONArray("splittedorders");
                        if(splittedOrders != null && splittedOrders.length() > 0) {
                            for(int j = 0; j < splittedOrders.length(); j ++) {
                                JSONObject splittedOrder =splittedOrders.getJSONObject(j);
                                totalPrice += splittedOrder.getDouble("totalprice");
                                itemCount += splittedOrder.getJSONArray("items").length();
                            }
                        }

                        ImageViewHolder form = new ImageViewHolder(activity, layout);
                        form.setStatusRes(StringRes.store_order);
                        form.setLabels(item.getString("storename"), AppUtils.formatRelativeDateTime(activity, item.getString("date")), String.format(getString(StringRes.item_count), "" + itemCount) + "  ·  " + item.getString("currency") + " " + AppUtils.formatPrice(totalPrice));
                        form.setPanelVisible(true);

                        form.setRowClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(activity, OrderDetailActivity.class);
                                        intent.putExtra("orderjson", item.toString());
                                        // REORDER_TO_FRONT brings an existing order-detail screen
                                        // forward instead of stacking a new one.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        activity.startActivity(intent);
                                    }
                                }, 100);
                            }
                        });

                        String photo = item.getString("storephotos");
                        if(photo.length() > 0) {
                            String[] parts = photo.split(",");
                            form.getThumbView().setUrlWhenMeasured(parts[0], 0, "store-");
                        }
                        layout.addView(form.getRootView());
                    }
                }

                // The stored and in-memory pending-review count is set to the unrated uses in this
                // batch, and it is written only when it differs.
                if(AppSettings.pendingReview != unratedCount) {
                    AppDatabase.updateSetting(activity, "pending_review",  "" + unratedCount);
                    AppSettings.pendingReview = unratedCount;
                }
                // Clicks the first row that has an unrated use, which opens that coupon's detail
                // for review.
                if(this.pendingReview && firstUnratedView != null) {
                    firstUnratedView.performClick();
                }
            }
            else {
                // An empty batch adds the "none at the moment" text, on a refresh or on a later
                // page alike.
                __addNoneAtTheMomentTextView(layout);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Counts the carts that still hold at least one item and shows it on the cart icon
    public final void refreshCartCount() {
        BaseDatabase db = AppDatabase.getInstance(activity);
        int count = 0;
        try {
            db.beginTransaction(false);
            // SQL filters out rows with empty items, '[]' items or an empty store name. The loop
            // also parses each items value and counts only non-empty arrays. A parse error stops
            // the count, and the badge then shows the carts counted before the error.
            Cursor cursor = db.rawQuery("SELECT * FROM cart WHERE items <> '' AND items <> '[]' AND storename <> ''");
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    String items = cursor.getString(cursor.getColumnIndex("items"));
                    if(items.length() > 2) {
                        JSONArray jArray = new JSONArray(items);
                        if(jArray.length() > 0) {
                            count ++;
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            db.markTransactionSuccessful();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            db.endTransaction();
        }

        // Slot 2 is the cart icon created in showFilterMenu.
        setBadgeCount(2, count);
    }

    @SuppressLint("MissingPermission")
    public final void loadNearbyStores() {

        lastLocation = AppSettings.lastLocation;
        // A saved location less than 24 hours old (86,400,000 ms) is used directly. For example,
        // one saved 2 hours ago becomes location, while one saved 25 hours ago is ignored here.
        if(AppSettings.lastLocationDate > 0 && AppSettings.lastLocationDate + 86400000 > System.currentTimeMillis()) {
            if(lastLocation != null && lastLocation.length() > 0) {
                AppUtils.logDebug("lastlocation still fresh");
                LatLng ll = AppUtils.parseLatLng(lastLocation);
                Location lastLocation = new Location("dummyprovider");
                lastLocation.setLatitude(ll.latitude);
                lastLocation.setLongitude(ll.longitude);
                location = lastLocation;
            }
        }

        // With no position yet, and only when permission is granted and location is turned on, the
        // last known GPS fix is preferred over the network fix. Without permission or location the
        // request goes out with no coordinates.
        if(location == null && AppUtils.hasLocationPermission(activity) && AppUtils.isLocationEnabled(activity)) {

            if(locationManager == null) {
                locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
            }

            Location gpsLocation = null;
            Location networkLocation = null;
            try {
                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            catch(Exception e) {
            }
            try {
                networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            catch(Exception e) {
            }

            if(gpsLocation != null) {
                this.location = gpsLocation;
            }
            else if(networkLocation != null) {
                this.location = networkLocation;
            }
            else {
                // With no fix available, a toast is shown and both providers are asked for
                // updates. Nothing is requested here, since locationListener calls this method
                // again on the first fix.
                AppUtils.showToastFromResource(activity, StringRes.getting_location);
                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }

        storeListView.setLoading(true);
        productListView.setLoading(true);

        // Coordinates and accuracy are appended only when a position is known. With 6 per page and
        // a fix, page 1 sends page=1&itemsperpage=6&lat=..&lng=..&acc=..
        String locString = "";
        if(this.location != null) {
            locString = "&lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&acc=" + location.getAccuracy();
        }
        String params = "page=" + page + "&itemsperpage=" + pageSize + locString;
        SyncApi.requestAsync(activity, "store/get-stores.php", params, new SyncApi.ResponseListener() {
            @Override
            public void onResponse(final SyncApi.ApiResponse response) {

                // Ignores the response when the activity field has been cleared.
                if(activity == null) {
                    return;
                }

                storeListView.setLoading(false);
                productListView.setLoading(false);

                if(response.isSuccess()) {

                    try {
                        JSONArray storeJsonArray = response.json.getJSONArray("store");
                        // Stores are appended, not replaced, so pages add up in the list; a
                        // restart through onNewIntent is what starts over.
                        storeList.addAll(Store.listFromJson(storeJsonArray));
                        storeAdapter.notifyDataSetChanged();

                        // -9999 marks a missing myleafpoints field, and in that case the saved
                        // points are left unchanged.
                        int leafPoints = response.json.optInt("myleafpoints", -9999);
                        if(leafPoints != -9999) {
                            AppSettings.leafPoints = leafPoints;
                            AppDatabase.updateSetting(activity, "leafpoints", "" + AppSettings.leafPoints);
                        }

                        if(storeJsonArray.length() > 0) {

                            for(int i = 0; i < storeJsonArray.length(); i ++) {

                                JSONObject storeJson = storeJsonArray.getJSONObject(i);
                                JSONArray productJsonArray = storeJson.getJSONArray("product");
                                // Each store is parsed again so its products can refer to it;
                                // these Store objects are separate from the ones added to
                                // storeList.
                                Store store = Store.fromJson(storeJson);
                                productList.addAll(StoreProduct.fromJsonArray(store, productJsonArray));
                                productAdapter.notifyDataSetChanged();
                            }
                        }

                        // The icons are built only from the first page's response, which is also
                        // where the category list is read.
                        if(page == 1) {
                            StoreActivity.this.showFilterMenu(response.json);
                        }

                        // When no next page exists, both lists lose their footer and their
                        // load-more hook, so scrolling no longer triggers loads.
                        hasNextPage = response.json.optBoolean("hasnextpage", false);
                        if(!hasNextPage) {
                            storeListView.removeLoadingFooter();
                            storeListView.setLoadMoreRunnable(4, null);
                            productListView.removeLoadingFooter();
                            productListView.setLoadMoreRunnable(4, null);
                        }

                        // page advances only after a parsed success, so a retry requests the same
                        // page again.
                        page++;
                    }
                    catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if(response.hasStatus(-2)) {

                    AlertDialog alertDialog = UiHelper.showConfirmDialog(activity, getString(StringRes.stores), getString(StringRes.location_required), getString(StringRes.enable_location), getString(StringRes.set_address), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The enable-location choice saves a preference, requests coarse
                            // location permission and opens the system location settings.
                            AppUtils.getPreferences(activity).edit().putBoolean("allow_get_location", true).apply();
                            __requestPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, null, 0, false);
                            refreshPending = true;
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivity(intent);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            refreshPending = true;
                            Intent intent = new Intent(activity, EditPersonalInfoActivity.class);
                            intent.putExtra("address", true);
                            activity.startActivity(intent);
                        }
                    });

                    alertDialog.setCancelable(true);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            if(!refreshPending) {
                                finish();
                            }
                        }
                    });
                }
                else {
                    // Any other failure offers a retry on both lists that repeats the whole load,
                    // including the location lookup.
                    Runnable retryRunnable = new Runnable() {
                        @Override
                        public void run() {
                            loadNearbyStores();
                        }
                    };
                    storeListView.showRetry(retryRunnable);
                    productListView.showRetry(retryRunnable);
                }
            }
        });
    }

    /**
     * Replaces the first store with a matching id by a newly parsed one, and leaves the list
     * unchanged when none matches. productList keeps the products parsed earlier. The adapter is
     * notified only while windowActive is set.
     */
    public void replaceStore(int id, JSONObject jsonObject) {

        if(this.storeList.size() > 0) {
            for(int i = 0; i < storeList.size(); i ++) {
                if(storeList.get(i).id == id) {
                    storeList.set(i, Store.fromJson(jsonObject));
                    break;
                }
            }
        }

        if(windowActive) {
            storeAdapter.notifyDataSetChanged();
        }
    }
}
