/*
 * Builds a rewards menu with a leaf points row that shows the balance from the local database and
 * opens LeafPointsActivity. A Community Store row that opens StoreActivity is added only when
 * AppUtils.isCommunityStoreEnabled() is true. pointsItem is kept so onResume can update the
 * balance without rebuilding the list.
 */
package app.rewards;

import app.model.BaseActivity;
import app.address.AppDatabase;
import app.cart.StoreActivity;
import app.util.AppUtils;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

/**
 * Rewards Menu
 */
public class RewardsMenuActivity extends BaseActivity {
    /**
     * Set by reloadData and read by onResume. It stays null until the first reload.
     */
    public ImageViewHolder   pointsItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewResIds.activity_rewards_menu);
        setSideMenuEnabled(false, true);

        setTitleResource(StringRes.rewards);
        scheduleReload();
    }

    @Override
    public void onBackPressed() {
        if(!handleBackPressed())
            return;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(resumeCount>1) {
            // The null check covers a resume that happens before reloadData has created the row.
            if(pointsItem!=null) {
                pointsItem.setHeader("" + AppDatabase.getAvailableLeafPoints(activity)).getRootView();
            }
        }
    }

    @Override
    public void reloadData() {
        LinearLayout layout = (LinearLayout)findViewById(ViewIds.menu_list);
        // Clearing the list first keeps repeated reloads from duplicating the menu rows.
        layout.removeAllViews();

        final int padding = UiHelper.dpToPx(activity, 7);

        pointsItem = new ImageViewHolder(activity, layout);
        pointsItem.getThumbView().setupResourcePhoto(DrawableResIds.ic_leaf_point);
        pointsItem.getThumbView().setPadding(padding, padding, padding, padding);
        // The header shows the locally stored balance, and onResume refreshes it after the first
        // resume.
        pointsItem.setHeader(""+AppDatabase.getAvailableLeafPoints(activity));
        pointsItem.setTitle(getString(StringRes.leaf_points));
        pointsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openActivity(activity, LeafPointsActivity.class);
            }
        });
        layout.addView(pointsItem.getRootView());

        if(AppUtils.isCommunityStoreEnabled()) {
            ImageViewHolder vh = new ImageViewHolder(activity, layout);
            vh.getThumbView().setupResourcePhoto(DrawableResIds.ic_store);
            vh.getThumbView().setPadding(padding, padding, padding, padding);
            vh.setTitle("Community Store");
            vh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.openActivity(activity, StoreActivity.class);
                }
            });
            layout.addView(vh.getRootView());
        }
    }
}
