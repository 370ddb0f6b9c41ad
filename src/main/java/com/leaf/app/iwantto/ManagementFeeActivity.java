/*
 * Shows the resident's management fee invoices in two tabbed lists, pending and paid history,
 * filled from one server request. onCreate schedules reloadData. reloadData requests the fee data
 * with a loading indicator, wires both tab headers and selects the pending tab. The response goes
 * through populateFees to populateLists, which adds one row per management fee invoice to each
 * list. Tapping a row opens the invoice detail screen with that invoice's raw JSON. The tab
 * handler swaps which list is visible and keeps tabMode as the record of the current tab.
 */
package com.leaf.app.iwantto;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.Invoice;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;

import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyScrollView;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagementFeeActivity extends BaseActivity implements View.OnClickListener {

    public enum FeeTab { Pending, History }
    /**
     * Null until the first tab click, so the programmatic click on the pending tab in reloadData
     * always passes the tabMode check and applies the highlight and visibility.
     */
    public FeeTab tabMode;
    /**
     * Assigned in reloadData before the tab listeners are wired; it hides images that are off
     * screen, and onClick asks it to re-check them whenever the visible list changes.
     */
    public MyScrollView scrollView ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewResIds.management_fee);
        setSideMenuEnabledFull(false, false, true);
        setTitleResource(StringRes.management_fee_title);
        scheduleReload();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

    }

    @Override
    public void reloadData() {
        scrollView = (MyScrollView) findViewById(ViewIds.scroll_view);
        scrollView.setHideNonVisibleImages(true);
        // Sends action=get to the fee endpoint; on success the JSON must hold both a pending and a
        // history array, because populateLists reads them with getJSONArray, which throws when
        // either is missing.
        SyncApi.requestWithLoading(activity, "resident/management-fee.php", "action=get", new SyncApi.ResponseListener() {

            @Override
            public void onResponse(final SyncApi.ApiResponse response) {

                // Drops the response when the host context is null, so no rows are built for a
                // screen that is no longer available.
                if (getHostContext(ManagementFeeActivity.this) == null) return;

                if (response.isSuccess()) {

                    // Any missing array or field raises JSONException while the rows are built,
                    // and the screen is then closed instead of being left partly filled.
                    try {
                        populateFees(ManagementFeeActivity.this, response.json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finish();
                    }
                }
            }
        });

        findViewById(ViewIds.pending_tab).setOnClickListener(this);
        findViewById(ViewIds.history_tab).setOnClickListener(this);

        // Clicking the pending tab in code runs onClick, which highlights the tab, shows the
        // pending list and hides the history list.
        findViewById(ViewIds.pending_tab).performClick();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public static BaseActivity getHostContext(ManagementFeeActivity activity) {
        return activity.activity;
    }

    public static void populateFees(ManagementFeeActivity activity, JSONObject response2) throws JSONException {
        activity.populateLists(response2);
    }

    public final void populateLists(JSONObject response2) throws JSONException {

        __show(ViewIds.content_layout);

        LinearLayout pendingList = (LinearLayout) findViewById(ViewIds.pending_list);
        JSONArray pendings = response2.getJSONArray("pending");
        // An empty array shows the none-at-the-moment placeholder; otherwise any placeholder is
        // removed first. Only entries whose type is managementfee become rows, and entries of
        // other types are skipped.
        if (pendings.length() > 0) {
            __removeNoneAtTheMomentTextView(pendingList);

            for (int i = 0; i < pendings.length(); i++) {
                JSONObject obj = pendings.getJSONObject(i);
                if (obj.getString("type").equals("managementfee")) {
                    // Final so that this row's click listener captures its own invoice and not a
                    // later one from the loop.
                    final Invoice n = Invoice.fromJson(activity, obj);
                    ImageViewHolder ivh = new ImageViewHolder(activity, pendingList);
                    ivh.getThumbView().setupGroupPhoto(n.groupId);
                    ivh.setFullViewEnabled(true);
                    ivh.getFullView().setupResourcePhoto(DrawableResIds.ic_pending);
                    // Draws the pending status icon at an alpha of 200 out of 255, so it is
                    // slightly see-through.
                    ivh.getFullView().setImageAlpha(200);

                    // Converts 5 dp into pixels for the screen density; at density 2, for example,
                    // this gives 10 px of padding on every side.
                    int dpx5 = UiHelper.dpToPx(activity, 5);
                    ivh.getFullView().setPadding(dpx5, dpx5, dpx5, dpx5);

                    ivh.setLabels(n.invoiceName + " - " + n.groupName, AppUtils.formatDateFromDateTime(activity, n.invoiceDate), n.currency + " " + AppUtils.formatPrice(n.total));
                    ivh.views.titleView.setMaxLines(3);
                    ivh.setRowClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            openDetailActivity(n);
                        }
                    });
                    // Overdue invoices get a red indicator strip and the due label in upper case
                    // as subtitle; invoices that are not due keep the holder's default look.
                    if (n.due) {
                        ivh.views.indicatorView.setBackgroundColor(Color.RED);
                        ivh.setSubtitle(getString(StringRes.due_label).toUpperCase());
                    }
                    pendingList.addView(ivh.getRootView());
                }
            }
        } else {
            __addNoneAtTheMomentTextView(pendingList);
        }

        LinearLayout historyList = (LinearLayout) findViewById(ViewIds.history_list);
        JSONArray historys = response2.getJSONArray("history");
        // History rows are built the same way as pending rows, but with the history icon and 12 dp
        // padding, and each row is marked paid with a green indicator.
        if (historys.length() > 0) {
            __removeNoneAtTheMomentTextView(historyList);

            for (int i = 0; i < historys.length(); i++) {
                JSONObject obj = historys.getJSONObject(i);
                if (obj.getString("type").equals("managementfee")) {
                    final Invoice n = Invoice.fromJson(activity, obj);
                    ImageViewHolder ivh = new ImageViewHolder(activity, historyList);
                    ivh.getThumbView().setupGroupPhoto(n.groupId);
                    ivh.setFullViewEnabled(true);
                    ivh.getFullView().setupResourcePhoto(DrawableResIds.ic_history);
                    ivh.getFullView().setImageAlpha(200);
                    int dpx12 = UiHelper.dpToPx(activity, 12);
                    ivh.getFullView().setPadding(dpx12, dpx12, dpx12, dpx12);
                    ivh.setLabels(n.invoiceName + " - " + n.groupName, AppUtils.formatDateFromDateTime(activity, n.invoiceDate), n.currency + " " + AppUtils.formatPrice(n.total));
                    ivh.views.titleView.setMaxLines(3);
                    ivh.setRowClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            openDetailActivity(n);
                        }
                    });
                    ivh.setSubtitleRes(StringRes.paid_label);
                    ivh.views.indicatorView.setBackgroundColor(Color.parseColor("#22ad22"));
                    historyList.addView(ivh.getRootView());
                }
            }
        } else {
            __addNoneAtTheMomentTextView(historyList);
        }
    }

    public final void openDetailActivity(final Invoice n) {

        // Hands the whole invoice to the detail screen as its raw JSON string under the json
        // extra. REORDER_TO_FRONT brings a detail screen that is already running to the front
        // instead of stacking a new one.
        Intent intent = new Intent(activity, InvoiceDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("json", n.rawJson.toString());
        activity.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // A false result from handleBackPressed means the press was consumed, so the activity
        // stays open.
        if (!handleBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each branch acts only when the tab actually changes; tapping the current tab again only
        // refreshes the images.
        if(v.getId() == ViewIds.pending_tab) {
            if(tabMode != FeeTab.Pending) {
                tabMode = FeeTab.Pending;
                ContactDialogs.setTabHighlight(activity, ViewIds.pending_tab, true);
                ContactDialogs.setTabHighlight(activity, ViewIds.history_tab, false);
                findViewById(ViewIds.pending_list).setVisibility(View.VISIBLE);
                findViewById(ViewIds.history_list).setVisibility(View.GONE);
            }
        } else if (v.getId() == ViewIds.history_tab) {
            if(tabMode != FeeTab.History) {
                tabMode = FeeTab.History;
                ContactDialogs.setTabHighlight(activity, ViewIds.history_tab, true);
                ContactDialogs.setTabHighlight(activity, ViewIds.pending_tab, false);
                findViewById(ViewIds.pending_list).setVisibility(View.GONE);
                findViewById(ViewIds.history_list).setVisibility(View.VISIBLE);
            }
        } else {
            // Clicks from any other view return before the image refresh.
            return;
        }
        // Swapping the visible list changes which images are on screen, so the scroll view
        // re-checks them.
        scrollView.refreshVisibleImages();
    }
}
