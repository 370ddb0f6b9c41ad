/*
 * Shows the leaf point balance, a paged list of point transactions, and a dialog of reward events.
 * History and events both come from wallet/leafpoints.php, with mode=history or mode=checklist.
 * Each list keeps a cursor (lastTransactionId, lastEventId) holding the smallest id received so
 * far and sends it back to get the next page; 0 means the first page. The server's hasmore value
 * goes into historyHasMore or checklistHasMore, and a near-bottom scroll callback clears that flag
 * before it loads, so one response allows at most one more page request. The balance text is read
 * from the local database.
 */
package app.rewards;

import app.model.BaseActivity;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.address.AppDatabase;
import app.ui.form.ImageViewHolder;
import app.cart.OrderDetailActivity;
import app.form.StatusView;
import app.util.AppUtils;
import app.util.UiHelper;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyImageView;
import com.leaf.common.view.MyScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rewards
 */
public class LeafPointsActivity extends BaseActivity {
    /**
     * Smallest id_points_transaction received so far, sent as lasttransactionid. When it is 0,
     * loadHistory clears the list and starts again from the first page.
     */
    public int lastTransactionId;
    /**
     * Cursor for id_points_reward_event in the rewards dialog, sent as lasteventid.
     * showRewardsDialog resets it to 0 each time it rebuilds the dialog.
     */
    public int lastEventId;
    /**
     * Page size sent as itemsperpage by both requests. It stays 0 until reloadData sets it.
     */
    public int itemsPerPage;
    /**
     * Holds the single open rewards dialog so that showRewardsDialog and onDestroy can dismiss it.
     */
    public Dialog rewardsDialog;
    /**
     * Copied from the server's hasmore. The scroll callback clears it before loading the next
     * page, so repeated near-bottom events trigger only one request per response.
     */
    public boolean historyHasMore = false;
    public boolean checklistHasMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewResIds.activity_leaf_points);
        setSideMenuEnabled(false, true);
        setTitleResource(StringRes.leaf_points);
        scheduleReload();
    }

    @Override
    public void onBackPressed() {
        // When handleBackPressed returns false, the back press is consumed here and the default
        // handling does not run.
        if(!handleBackPressed())
            return;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog before the activity is destroyed so its window does not outlive the
        // activity.
        if(rewardsDialog != null) {
            rewardsDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the first resume, the balance is read again from the database, because it may have
        // changed while this screen was hidden.
        if(resumeCount>1) {
            updateTotalPoints();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Setting the cursor to 0 makes loadHistory clear the list and reload the first page.
        lastTransactionId = 0;
        loadHistory();
    }

    @Override
    public void reloadData() {
        // Page size as computed by ContactDialogs.computeColumnCount for the value 40.
        itemsPerPage = ContactDialogs.computeColumnCount(activity, 40);
        setTextButton(1, getString(StringRes.info), new View.OnClickListener() {
            public void onClick(View view) {
                UiHelper.showMessageBox(activity, getString(StringRes.info), getString(StringRes.leaf_points_info), null);
            }
        });
        updateTotalPoints();
        findViewById(ViewIds.earn_points_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showRewardsDialog();
            }
        });

        findViewById(ViewIds.history_header).setVisibility(View.GONE); //until we get the history data from the server
        loadHistory();

        ((MyScrollView)findViewById(ViewIds.scroll_view)).setAlmostScrolledBottomRunnable(new Runnable() {
            public void run() {
                // Clears the flag first so that scroll callbacks arriving before the response
                // cannot start a second load of the same page.
                if(historyHasMore) {
                    historyHasMore = false;
                    loadHistory();
                }
            }
        });
    }

    /**
     * Loads one page of history after lastTransactionId and adds its rows to history_list. A
     * failed request shows a retry that calls this method again with the same cursor.
     */
    public final void loadHistory() {
        final LinearLayout layout = (LinearLayout)findViewById(ViewIds.history_list);
        // Only the first page clears the list; later pages are added below the rows already shown.
        if(lastTransactionId == 0)
            layout.removeAllViews();
        final StatusView statusView = new StatusView(activity, layout);
        statusView.show();
        // With cursor 0 and a page size of 10, the request is
        // mode=history&lasttransactionid=0&itemsperpage=10.
        String params = "mode=history"+"&lasttransactionid="+lastTransactionId+"&itemsperpage="+itemsPerPage;
        SyncApi.requestAsync(activity, "wallet/leafpoints.php", params, new SyncApi.ResponseListener() {
            public void onResponse(SyncApi.ApiResponse sr) {
                if(sr.isSuccess()) {
                    statusView.destroy();
                    try {
                        // -1 means the response has no myleafpoints. In that case the stored
                        // balance and its display are left unchanged.
                        int leafpoints = sr.json.optInt("myleafpoints", -1);
                        if(leafpoints != -1) {
                            AppSettings.leafPoints = leafpoints;
                            AppDatabase.updateSetting(activity, "leafpoints", ""+AppSettings.leafPoints);
                            updateTotalPoints();
                        }

                        // getJSONArray throws if history is missing. The catch below then skips
                        // the rest, and historyHasMore is not updated.
                        JSONArray list = sr.json.getJSONArray("history");
                        if(list.length() > 0) {
                            findViewById(ViewIds.history_header).setVisibility(View.VISIBLE);
                            int padding = UiHelper.dpToPx(activity, 12);
                            for(int i=0; i<list.length(); i++) {
                                JSONObject jo = list.getJSONObject(i);
                                int tid = jo.getInt("id_points_transaction");
                                // Keeps the minimum id. For example, ids 120, 118 and 115 leave
                                // 115, which the next request sends as its start point.
                                if(lastTransactionId == 0 || tid < lastTransactionId)
                                    lastTransactionId = tid;
                                String title = jo.getString("reason");
                                int value = jo.getInt("transaction_value");

                                ImageViewHolder vh = new ImageViewHolder(activity, layout);

                                String text = AppUtils.formatRelativeDateTime(activity, jo.getString("entry_date"));
                                vh.setTexts(title, text, null);
                                vh.views.title.setMaxLines(2);
                                // Positive values get an explicit sign, so 5 is shown as "+5".
                                // Zero and negative values use plain conversion, so -3 is shown as
                                // "-3" and 0 as "0".
                                vh.setHeader(value > 0 ? new StringBuilder().append("+").append(value).toString() : value+"");
                                // Zero falls into the non-positive branch and is coloured red,
                                // like deductions.
                                vh.views.subtitle2.setTextColor(value > 0 ? getResources().getColor(AppColors.points_positive) : Color.RED);
                                final MyImageView thumbView = vh.getThumbView();
                                thumbView.colorFilterColor = value > 0 ? getResources().getColor(AppColors.points_positive) : Color.RED;
                                thumbView.setupResourcePhoto(value > 0 ? DrawableResIds.ic_points_plus : DrawableResIds.ic_points_minus);
                                thumbView.setPadding(padding, padding, padding, padding);
                                // getInt throws if either order field is missing. That stops the
                                // rest of the page, but rows already added stay in the list.
                                final int idOrder = jo.getInt("erp_id_order");
                                final int idCompany = jo.getInt("erp_id_company");
                                // Only rows with a positive order id become clickable and open
                                // that order's details.
                                if(idOrder > 0) {
                                    vh.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(activity, OrderDetailActivity.class);
                                            // REORDER_TO_FRONT brings an existing
                                            // OrderDetailActivity forward instead of stacking a
                                            // new instance.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            intent.putExtra("storeid", idCompany);
                                            intent.putExtra("orderid", idOrder);
                                            activity.startActivity(intent);
                                        }
                                    });
                                }
                                layout.addView(vh.getRootView());
                            }
                        }
                        // A missing hasmore gives false, which stops further history paging.
                        historyHasMore = sr.json.optBoolean("hasmore");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    statusView.showRetry(new Runnable() {
                        @Override
                        public void run() {
                            loadHistory();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows AppDatabase.getAvailableLeafPoints inside the HTML format string
     * my_leaf_points_format. It does not read AppSettings.leafPoints directly.
     */
    public final void updateTotalPoints() {
        ((TextView)findViewById(ViewIds.my_points_text)).setText(Html.fromHtml(String.format(getString(StringRes.my_leaf_points_format), ""+ AppDatabase.getAvailableLeafPoints(activity))));
    }

    /**
     * Rebuilds the dialog from scratch: dismisses any previous one, clears its list, resets
     * lastEventId and loads the first checklist page before showing it.
     */
    public final void showRewardsDialog() {
        if(rewardsDialog != null) {
            rewardsDialog.dismiss();
        }
        Dialog dlg = new Dialog(activity);
        rewardsDialog = dlg;
        // The back key can cancel the dialog, but a touch outside it does not.
        rewardsDialog.setCanceledOnTouchOutside(false);
        rewardsDialog.setCancelable(true);
        // Android requires requestWindowFeature to be called before setContentView.
        rewardsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rewardsDialog.setContentView(ViewResIds.dialog_scroll_list);
        ((TextView)rewardsDialog.findViewById(ViewIds.dialog_title)).setText(StringRes.earn_leaf_points);

        ((MyScrollView)rewardsDialog.findViewById(ViewIds.dialog_scroll_view)).setAlmostScrolledBottomRunnable(new Runnable() {
            public void run() {
                if(checklistHasMore) {
                    checklistHasMore = false;
                    loadChecklist();
                }
            }
        });

        ((LinearLayout)rewardsDialog.findViewById(ViewIds.dialog_list)).removeAllViews();
        lastEventId = 0;
        loadChecklist();

        rewardsDialog.show();
        UiHelper.setDialogWidthFill(rewardsDialog);
    }

    /**
     * Adds one page of reward events to the dialog list. It reads rewardsDialog, so it may only
     * run after showRewardsDialog has created the dialog.
     */
    public final void loadChecklist() {
        final LinearLayout layout = (LinearLayout)rewardsDialog.findViewById(ViewIds.dialog_list);
        final StatusView statusView = new StatusView(activity, layout);
        statusView.show();
        // A first request with a page size of 10 is mode=checklist&lasteventid=0&itemsperpage=10.
        String params = "mode=checklist"+"&lasteventid="+lastEventId+"&itemsperpage="+itemsPerPage;
        SyncApi.requestAsync(activity, "wallet/leafpoints.php", params, new SyncApi.ResponseListener() {
            public void onResponse(SyncApi.ApiResponse sr) {
                if(sr.isSuccess()) {
                    statusView.destroy();
                    int padding = UiHelper.dpToPx(activity, 10);
                    try {
                        JSONArray list = sr.json.getJSONArray("checklist");
                        if(list.length() > 0) {
                            for(int i=0; i<list.length(); i++) {
                                JSONObject jo = list.getJSONObject(i);
                                int tid = jo.getInt("id_points_reward_event");
                                // Same minimum-id cursor as the history list, applied to event
                                // ids.
                                if(lastEventId == 0 || tid < lastEventId)
                                    lastEventId = tid;
                                int value = jo.getInt("reward_points");
                                boolean unlocked = jo.getBoolean("unlocked");
                                String title = jo.getString("event_name");
                                String desc = jo.getString("event_desc");
                                // An empty description becomes null, so no description text is
                                // passed and the grey description styling below is skipped.
                                if(desc.length()==0)
                                    desc = null;

                                // Embeds the drawable's resource id as the img src. The
                                // ImageGetter below parses it back with Integer.parseInt to load
                                // the icon shown next to the bold point value.
                                String value2 = "<img style=\"vertical-align:middle\" src=\""+ DrawableResIds.ic_leaf_point+"\" /> <b>"+value+"</b>";
                                ImageViewHolder vh = new ImageViewHolder(activity, layout);
                                vh.views.title.setMaxLines(Integer.MAX_VALUE); //force expansion
                                // Locked rewards get colour 0 for the filter; unlocked ones get
                                // reward_unlocked.
                                vh.getThumbView().colorFilterColor = unlocked ? getResources().getColor(AppColors.reward_unlocked) : 0;
                                vh.getThumbView().setupResourcePhoto(unlocked ? DrawableResIds.ic_reward_unlocked : DrawableResIds.ic_reward_locked);
                                vh.getThumbView().setPadding(padding, padding, padding, padding);
                                vh.setTexts(title, value2, desc);
                                vh.views.subtitle.setMaxLines(Integer.MAX_VALUE);
                                View view = vh.getRootView();
                                // The grey background, padding and margins apply only to rows that
                                // have a description.
                                if(desc != null && desc.length() > 0) {
                                    TextView tv = (TextView)view.findViewById(ViewIds.item_description);
                                    tv.setBackgroundColor(Color.parseColor("#eeeeee"));
                                    tv.setPadding(padding, padding, padding, padding);
                                    ((RelativeLayout.LayoutParams)tv.getLayoutParams()).topMargin = padding;
                                    ((RelativeLayout.LayoutParams)tv.getLayoutParams()).bottomMargin = padding/2;
                                }
                                ((TextView)view.findViewById(ViewIds.subtitle_text)).setText(Html.fromHtml(value2, new Html.ImageGetter() {
                                    @Override
                                    public Drawable getDrawable(String source) {
                                        Drawable d = null;
                                        try {
                                            // If the src is not a number or the resource is
                                            // missing, d stays null and that null is returned.
                                            d = getResources().getDrawable(Integer.parseInt(source));
                                            // Html draws embedded images using their bounds, so
                                            // the icon is sized to a 21 dp square.
                                            int px = UiHelper.dpToPx(activity, 21);
                                            d.setBounds(0, 0, px, px);
                                        } catch (Resources.NotFoundException e) {
                                        } catch (NumberFormatException e) {
                                        }
                                        return d;
                                    }
                                }, null));

                                layout.addView(view);
                            }
                            // hasmore is read only for a non-empty page. An empty page leaves
                            // checklistHasMore false.
                            checklistHasMore = sr.json.optBoolean("hasmore");
                        } else {
                            // The "none at the moment" text is added only when the list has no
                            // rows, so an empty later page adds nothing below existing events.
                            if(layout.getChildCount()==0)
                                __addNoneAtTheMomentTextView(layout);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Retry rebuilds the whole dialog. lastEventId is reset, so the request
                    // starts again from the first page.
                    statusView.showRetry(new Runnable() {
                        @Override
                        public void run() {
                            showRewardsDialog();
                        }
                    });
                }
            }
        });
    }
}
