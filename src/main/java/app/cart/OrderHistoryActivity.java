/*
 * Lists a store's orders page by page, either as received by the store owner or as placed by the
 * customer, depending on the "mode" extra. loadOrders requests one page with the oldest timestamp
 * loaded so far, and renderOrders appends rows under date-range headers. When the response says
 * more pages exist, scrolling near the bottom, as set up in reloadData, loads the next page.
 * hasMore, dateBucket and lastLoadedTimestamp carry state from one page to the next.
 */
package app.cart;

import app.address.AppDatabase;
import app.util.UiHelper;
import app.form.StatusView;
import app.model.BaseActivity;
import app.ui.form.ImageViewHolder;
import app.util.AppUtils;
import app.net.SyncApi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.appsdk.R;
import com.leaf.common.view.MyScrollView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryActivity extends BaseActivity {
    public int storeId;
    /**
     * Zero means no page has been loaded yet. The value is sent to the server as the paging
     * cursor.
     */
    public long lastLoadedTimestamp = 0;

    public enum UserRole {
        StoreOwner,
        Customer
    }

    /**
     * Also sent lowercased as the mode parameter, either "storeowner" or "customer".
     */
    public UserRole userRole;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orderhistory_activity);

        setSideMenuEnabled(false, true);

        // A missing or non-positive store id closes the activity before the role is set or
        // anything is loaded.
        storeId = getIntent().getIntExtra("storeid", 0);
        if (storeId <= 0) {
            finish();
            return;
        }

        String mode = getIntent().getStringExtra("mode");
        // Only the exact value "customer" selects the customer view; null or any other value means
        // StoreOwner.
        if (mode == null || !mode.equals("customer")) {
            userRole = UserRole.StoreOwner;
            setTitleResource(R.string.Orders_received);
        } else {
            userRole = UserRole.Customer;
            setTitleResource(R.string.My_orders);
        }
    	
    	scheduleReload();
        loadOrders();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void reloadData() {
        final MyScrollView scrollView = (MyScrollView) findViewById(R.id.scrollview);
        scrollView.setAlmostScrolledBottomRunnable(new Runnable() {

            @Override
            public void run() {
                // Prevent multiple sync executions
                synchronized (activity) {
                	// hasMore is cleared before loading, and only renderOrders sets it again from
                	// the response. After a failed request it stays false, so scrolling does not
                	// retry, and the retry button is the way to load again.
                	if (hasMore) {
                		hasMore = false;
                		loadOrders();
                	}
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * dateBucket records the widest header added so far: 0 for none, then 1, 7, 30 or 99. It
     * persists across pages, so each header appears at most once and only in order from newest to
     * oldest.
     */
    public int dateBucket = 0;
    public boolean hasMore = false;

    public final void renderOrders(JSONObject res) throws JSONException {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.linearlayout);

        long lastLoadedTimestamp_serverResponse = res.getLong("lastloadedtimestamp");
        // The smallest server timestamp is kept. For example, pages returning 1700 and then 1500
        // leave 1500, and a later value of 1600 is ignored.
        if (this.lastLoadedTimestamp == 0 || lastLoadedTimestamp_serverResponse < this.lastLoadedTimestamp)
            this.lastLoadedTimestamp = lastLoadedTimestamp_serverResponse;

        String currency = res.getString("currency");

        JSONArray orders = res.getJSONArray("orders");
        // An empty page adds the "none at the moment" view, even on later pages, and leaves
        // hasMore as it was.
        if (orders.length() > 0) {
        	__removeNoneAtTheMomentTextView(layout);
            for (int i = 0; i < orders.length(); i++) {
                final JSONObject order = orders.getJSONObject(i);

                // Both times are in seconds. The windows below are 86400 seconds (1 day), 604800
                // seconds (7 days) and 2592000 seconds (30 days).
                long orderTimestamp = AppUtils.parseDateTime(order.getString("date")).getTime() / 1000;
                long currentTimestamp = Calendar.getInstance().getTime().getTime() / 1000;

                // For example, a two-day-old order fails the 24-hour test and passes the 7-day
                // test, so a "Last 7 days" header is added if dateBucket is still below 7.
                if (orderTimestamp > currentTimestamp - (60 * 60 * 24)) {
                    if (dateBucket < 1) {
                        dateBucket = 1;
                        __addDarkGrayTitleTextView(layout, String.format(getString(R.string.Last_X_hours), "24"));
                    }
                }
                else if (orderTimestamp > currentTimestamp - (60 * 60 * 24 * 7)) {
                    if (dateBucket < 7) {
                        dateBucket = 7;
                        __addDarkGrayTitleTextView(layout, String.format(getString(R.string.Last_X_days), "7"));
                    }
                }
                else if (orderTimestamp > currentTimestamp - (60 * 60 * 24 * 30)) {
                    if (dateBucket < 30) {
                        dateBucket = 30;
                        __addDarkGrayTitleTextView(layout, String.format(getString(R.string.Last_X_days), "30"));
                    }
                }
                else {
                    // The Older header is added only after a newer header has already been shown.
                    // If a page starts with old orders while dateBucket is 0, they get no header.
                    if (dateBucket > 0 && dateBucket < 99) {
                        dateBucket = 99;
                        __addDarkGrayTitleTextView(layout, R.string.Older);
                    }
                }

                String orderType = order.getString("type");
                // Coupon rows are shown only to customers, and they open the purchase detail
                // instead of the order detail.
                if (orderType.equals("gpcoupon")) {
                    if (userRole == UserRole.StoreOwner)
                        continue;

                    String couponName = order.getString("couponname");

                    ImageViewHolder holder = new ImageViewHolder(activity, layout);
                    holder.setIcon(R.drawable.coupon_uc);
                    holder.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AppUtils.openPurchaseDetail(activity, order.toString());

                        }
                    });
                    holder.getFullView().setupResourcePhoto(R.drawable.gradient_bright_green_dark_green_light);
                    int margin = UiHelper.dpToPx(activity, 2);
                    holder.getFullView().setPadding(margin, margin, margin, margin);

                    String date = AppUtils.formatRelativeDateTime(activity, order.getString("date"));

                    holder.setTexts(date, couponName, null);
                    layout.addView(holder.getView());
                }
                else if (orderType.equals("storeorder")) {
                    String userName = null;
                    int userId = 0;
                    // orderuser is optional. Without it, an owner's row uses user id 0 and a null
                    // name, and nothing is saved to the local database.
                    JSONObject orderUser = order.optJSONObject("orderuser");
                    if (orderUser != null) {
                        userId = orderUser.getInt("userid");
                        userName = orderUser.getString("name");

                        AppDatabase.saveUserBasic(activity, userId, userName, orderUser.getString("md5"), orderUser.getString("email"), null);
                    }

                    // The count and total include every split order. For example, a main order
                    // with 2 items totalling 10.0 plus a split with 3 items totalling 5.5 shows a
                    // count of 5 and a total of 15.5.
                    int ordersCount = order.getJSONArray("items").length();
                    double payment = order.getDouble("totalprice");

                    JSONArray splittedOrders = order.optJSONArray("splittedorders");
                    if (splittedOrders != null && splittedOrders.length() > 0) {
                        for (int j = 0; j < splittedOrders.length(); j++) {
                            JSONObject splittedOrder = splittedOrders.getJSONObject(j);
                            payment += splittedOrder.getDouble("totalprice");
                            ordersCount += splittedOrder.getJSONArray("items").length();
                        }
                    }

                    ImageViewHolder holder = new ImageViewHolder(activity, layout);

                    // The owner sees the buyer's photo and name with the date beneath. The
                    // customer sees the date first and the count and price as the second text.
                    if (userRole == UserRole.StoreOwner) {
                        holder.getThumbView().setupProfilePhoto(userId);
                        holder.setTexts(userName, AppUtils.formatRelativeDateTime(activity, order.getString("date"))
                                , String.format(getString(R.string.X_orders_count), ordersCount + "") + "  ·  "
                                        + currency + " " + AppUtils.formatPrice(payment));
                    }
                    else {
                        String date = AppUtils.formatRelativeDateTime(activity, order.getString("date"));

                        holder.setTexts(date, String.format(getString(R.string.X_orders_count), ordersCount + "")
                                + "  ·  " + currency + " " + AppUtils.formatPrice(payment), null);
                    }
                    holder.setIcon(R.drawable.orderbox_white_big);

                    holder.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, OrderDetailActivity.class);
                            intent.putExtra("orderjson", order.toString());
                            // If an OrderDetailActivity is already in the task, it is brought to
                            // the front instead of a new one being stacked.
                            intent.addFlags(0x00020000 /* Intent.FLAG_ACTIVITY_REORDER_TO_FRONT */);
                            activity.startActivity(intent);
                        }
                    });
                    // A missing "paid" key reads as false, so such orders get neither the status
                    // text nor the paid background.
                    if (order.optBoolean("paid")) {
                        holder.setStatusText(R.string.Paid);
                        holder.views.root.setBackgroundColor(getResources().getColor(R.color.paid_orders_bg));
                    }
                    layout.addView(holder.getView());
                }
            }

            // getBoolean throws if "hasmore" is missing. The exception reaches loadOrders' catch,
            // which closes the activity.
            hasMore = res.getBoolean("hasmore");
            if (hasMore)
                __addLoadMoreTextView(layout);
        } else {
            __addNoneAtTheMomentTextView(layout);
        }
    }

    public final void loadOrders() {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.linearlayout);
        // A new StatusView is created for each load, and the load-more view is removed so it is
        // not shown during the request.
        final StatusView statusView = new StatusView(activity, layout);
        statusView.show();
        __removeLoadMoreTextView(layout);
        
        // For example, this builds
        // "storeid=5&lastloadedtimestamp=0&itemsperpage=30&mode=customer".
        String originUrl = "storeid=" + storeId + "&lastloadedtimestamp=" + lastLoadedTimestamp;
        originUrl += "&itemsperpage=30";
        originUrl += "&mode=" + userRole.toString().toLowerCase();

        SyncApi.requestAsync(activity, "store/customer-orders.php", originUrl, new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse result) {
                // Stop if the activity is gone
                if (activity == null) return;

                if (result.isSuccess()) {
                    if (statusView != null)
                        statusView.hide();
                    try {
                        JSONObject res = result.json;

                        showTitleAndSubtitle(getString(userRole == UserRole.StoreOwner ?
                                R.string.Orders_received : R.string.My_orders)
                                , res.getString("storename"));

                        renderOrders(res);
                    } catch (Exception e) {
                        // Any exception while setting the title or rendering, such as a
                        // JSONException from a missing key, closes the activity.
                        e.printStackTrace();
                        finish();
                    }
                } else {
                    if (statusView != null) {
                        // The retry calls loadOrders again with the same lastLoadedTimestamp, so
                        // the same page is requested; the error toast is shown either way.
                        statusView.showRetry(new Runnable() {

                            @Override
                            public void run() {
                                loadOrders();
                            }
                        });
                    }
                    result.showToastError(activity);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when handleBackPressed returns true.
        if (!handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
