/*
 * Shows a scrollable, paged list of emergency events read from the local database, each joined
 * with its user and ordered newest event first. reloadData sets up infinite scrolling, removes
 * duplicate history rows and loads the first page; later pages are appended by loadHistoryPage,
 * which advances pageIndex and adds a "load more" row tagged -1. Newer events, those with ids
 * above maxEventId, are prepended by loadNewHistory after a matching notification or on a later
 * resume. createHistoryRow builds each row from the current cursor position, adding chat counts
 * and an icon chosen from the event's msg text.
 */
package com.leaf.app.emergency;

import app.model.BaseActivity;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.receiver.PanicRingService;
import app.address.AppDatabase;
import app.ui.form.ImageViewHolder;
import app.util.AppUtils;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyScrollView;

import org.json.JSONObject;

public class EventListActivity extends BaseActivity {
	public MyScrollView scrollView;
    /**
     * Highest event id among rows loaded so far; loadNewHistory fetches only ids above it, and 0
     * means nothing has been loaded yet.
     */
    public int maxEventId = 0;
    /**
     * Number of pages already queried; the SQL offset is pageIndex * pageSize.
     */
    public int pageIndex = 0;
    public int pageSize = 0;
    /**
     * Set only when the probe query for the next page returns rows; the scroll callback clears it
     * before loading so one scroll to the bottom loads one page.
     */
    public boolean hasMorePages = false;
    /**
     * Pixel size derived from 50dp, used for both the avatar and the event icon.
     */
    public int iconSize;

    @Override
    public void reloadData() {
        iconSize = UiHelper.dpToPx(activity, 50);

        scrollView = (MyScrollView)findViewById(ViewIds.scrollView);
        scrollView.setHideNonVisibleImages(true);
        scrollView.setAlmostScrolledBottomRunnable(new Runnable() {
            @Override
            public void run() {
                // Checking and clearing hasMorePages under the activity lock means repeated
                // callbacks near the bottom start only one page load.
                synchronized (activity) {
                    if (hasMorePages) {
                        hasMorePages = false;
                        loadHistoryPage(true);
                    }
                }
            }
        });
        // Runs before the first page because LIMIT offsets count rows, so duplicate event rows
        // would shift the pages.
        removeDuplicateHistories();

        // With a page size of 0, every LIMIT query returns no rows, so only the "none" text would
        // appear.
        pageSize = ContactDialogs.computeColumnCount(activity, 45);
        loadHistoryPage(false);
        // Stays visible until onNotified hides it.
        setProgressVisible(true);

        SyncApi.refreshEmergencyChat(activity);

        // Opening the list stops PanicRingService.
        Intent intent = new Intent(this, PanicRingService.class);
        intent.putExtra("key", 2);
        stopService(intent);
    }

    @Override
	public void onNotified(String func, JSONObject root) {
		// Any notification hides the progress indicator, even while the window is inactive.
		setProgressVisible(false);

		// While the window is inactive, new events are picked up instead by loadNewHistory in
		// onResume.
		if (windowActive) {
			if (func.equals("newemergencychat") || func.equals("newemergencyevent")) {
                loadNewHistory();
			}
		}
	}

    public final void removeDuplicateHistories() {
        BaseDatabase db = AppDatabase.getInstance(activity);
        // Keeps only the lowest rowid for each eventid; for example, rows with rowid 3 and 7 for
        // event 12 leave only rowid 3.
        db.execute("DELETE FROM emergency_histories WHERE rowid NOT IN (SELECT MIN(rowid) FROM emergency_histories GROUP BY eventid)");
    }

    /**
     * With addToCurrent false the list is rebuilt from the current page; with true the page is
     * appended after removing the trailing row tagged -1.
     */
    public final void loadHistoryPage(boolean addToCurrent) {
        BaseDatabase db = AppDatabase.getInstance(activity);
        try {
            // The page query and the next-page probe run in one transaction.
            db.beginTransaction(false);

            // Example: pageSize 10 and pageIndex 2 give LIMIT 20, 10, which returns the 21st to
            // 30th rows.
            Cursor cR = db.rawQuery("SELECT * FROM emergency_histories AS eh, users AS u WHERE eh.userid=u.userid ORDER BY eh.eventid DESC, eh.isactive DESC LIMIT " + (pageIndex * pageSize) + ", " + pageSize);
            if (cR.getCount() > 0) {
                LinearLayout layout = (LinearLayout)findViewById(ViewIds.listLayout);
                if (!addToCurrent) {
                    layout.removeAllViews();
                } else {
                    // The view tagged -1 is the "load more" row or the "none" text left by an
                    // earlier call.
                    layout.removeView(layout.findViewWithTag(-1));
                }

                for (cR.moveToFirst(); !cR.isAfterLast(); cR.moveToNext()) {
                    int eventId = cR.getInt(cR.getColumnIndex("eventid"));
                    if (eventId > maxEventId ) {
                        maxEventId = eventId;
                    }

                    // Skips events already on screen, such as ones prepended by loadNewHistory,
                    // which push older rows into later pages.
                    if (addToCurrent && layout.findViewWithTag(eventId) != null) {
                        continue;
                    }
                    View row = createHistoryRow(cR);
                    layout.addView(row);
                }
            } else {
                LinearLayout layout = (LinearLayout)findViewById(ViewIds.listLayout);
                // Tagged -1 so a later append, or loadNewHistory while maxEventId is 0, removes
                // it.
                TextView noneTV = __addNoneAtTheMomentTextView(layout);
                noneTV.setTag(-1);
            }
            cR.close();
            // Advances even when the page came back empty.
            pageIndex++;

            hasMorePages = false;
            // Probes the next offset with the same query only to decide whether to show the "load
            // more" row.
            cR = db.rawQuery("SELECT * FROM emergency_histories AS eh, users AS u WHERE eh.userid=u.userid ORDER BY eh.eventid DESC, eh.isactive DESC LIMIT " + (pageIndex * pageSize) + ", " + pageSize);
            if (cR.getCount() > 0) {
                hasMorePages = true;
                LinearLayout layout = (LinearLayout)findViewById(ViewIds.listLayout);
                View views = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.loadMoreItem, layout, false);

                TextView tv = (TextView) views;
                tv.setText(StringRes.loadMore);

                // Tag -1 lets the next append remove this row before adding rows.
                tv.setTag(-1);
                layout.addView(tv);
            }
            cR.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public final void loadNewHistory() {
        BaseDatabase db = AppDatabase.getInstance(activity);
        try {
            db.beginTransaction(false);

            // Ascending order combined with inserting at index 0 puts the newest on top; ids 5
            // then 6 leave 6 above 5.
            Cursor cR = db.rawQuery("SELECT * FROM emergency_histories AS eh, users AS u WHERE eh.userid=u.userid AND eventid > " +  maxEventId + " ORDER BY eh.eventid ASC, eh.isactive ASC");
            if (cR.getCount() > 0) {
                LinearLayout layout = (LinearLayout)findViewById(ViewIds.listLayout);
                // No event has been loaded yet, so the layout can hold at most the "none" text,
                // which is cleared here.
                if (maxEventId==0) {
                    layout.removeAllViews();
                }

                for (cR.moveToFirst(); !cR.isAfterLast(); cR.moveToNext()) {
                    int eventId = cR.getInt(cR.getColumnIndex("eventid"));
                    if (eventId > maxEventId) {
                        maxEventId = eventId;
                    }

                    // Replaces any row already shown for this event; exceptions from the lookup or
                    // removal are ignored.
                    try {
                        layout.removeView(layout.findViewWithTag(eventId));
                    }
                    catch (Exception ignored) {}
                    View row = createHistoryRow(cR);
                    layout.addView(row, 0);
                }
            }
            cR.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The cursor must sit on a row of the history and users join that has the columns read below.
     */
    public final View createHistoryRow(final Cursor cR) {
        int userId = cR.getInt(cR.getColumnIndex("userid"));
        int eventId = cR.getInt(cR.getColumnIndex("eventid"));
        LinearLayout rootLayout = (LinearLayout)findViewById(ViewIds.listLayout);
        ImageViewHolder holder = new ImageViewHolder(activity, rootLayout);
        holder.setEventId(eventId);

        MyImageView iv = holder.getAvatarView();
        iv.setVisibility(View.VISIBLE);
        iv.backgroundColor = Color.parseColor("#f1f1f1");
        iv.attachToScroll(scrollView);
        iv.setProfilePhoto(userId, iconSize);

        String dateStr = AppUtils.formatRelativeDateTimeWithOptions(activity, cR.getString(cR.getColumnIndex("date")), true, false);
        String str = getString(StringRes.othersEventLabel);
        // Events raised by the signed-in user get their own label.
        if (AppSettings.userId == userId) {
            str = getString(StringRes.ownEventLabel);
        }

        holder.setTexts(cR.getString(cR.getColumnIndex("name")), dateStr, str);

        String unreadText = "";
        String countText = "";
        String str3 = "";

        // Counts chats for this event; parseIntOrZero turns a missing or non-numeric result into
        // 0.
        int msgCount = AppUtils.parseIntOrZero(
                AppDatabase.getInstance(activity).queryFirstString("SELECT COUNT(*) FROM emergency_chats WHERE eventid = " + eventId, false)
        );
        if (msgCount > 0) {
            // Any chat whose read column is not 1 counts as unread.
            int unreadCount = AppUtils.parseIntOrZero(
                AppDatabase.getInstance(activity).queryFirstString("SELECT COUNT(*) FROM emergency_chats WHERE eventid = " + eventId + " AND NOT read = 1", false)
            );
            // Unread chats take precedence: with 5 chats and 2 unread, the unread text is shown in
            // red; with 0 unread, the total of 5 is shown in gray.
            if (unreadCount > 0) {
                unreadText = getString(StringRes.unreadChatsCount, unreadCount + "");
                str3 = str + " \u00b7 " + unreadText;
            } else {
                countText = getString(StringRes.chatsCount, msgCount + "");
                str3 = str + " \u00b7 " + countText;
            }
        }

        if (unreadText.length() > 0) {
            UiHelper.setForegroundColorSpan(holder.views.detailTextView, unreadText, Color.RED);
        }

        if (countText.length() > 0) {
            UiHelper.setForegroundColorSpan(holder.views.detailTextView, countText, Color.GRAY);
        }

        holder.setOnRowClickListener(rowClickListener);

        // Only isactive equal to 1 marks the row active; onResume later hides the marker once the
        // database says 0.
        if (cR.getInt(cR.getColumnIndex("isactive")) == 1) {
            holder.setActive(true);
        }

        com.leaf.common.view.MyImageView bottomIV = holder.getIconView();
        bottomIV.attachToScroll(scrollView);
        String msg = cR.getString(cR.getColumnIndex("msg"));
        // A non-empty msg selects a built-in icon, and unknown text uses the default; otherwise an
        // image file under photoDir is shown if one is named, or no icon at all.
        if (msg.length() > 0) {
            int resId = DrawableResIds.emergencyDefault;
            if (msg.equals("Fire")) {
                resId = DrawableResIds.emergencyFire;
            } else if (msg.equals("Ambulance")) {
                resId = DrawableResIds.emergencyAmbulance;
            } else if (msg.equals("Burglar")) {
                resId = DrawableResIds.emergencyBurglar;
            } else if (msg.equals("Testing")) {
                resId = DrawableResIds.emergencyTesting;
            }
            bottomIV.setResourceSource(resId, iconSize, iconSize);
        } else {
            if (cR.getString(cR.getColumnIndex("image_filename")).length() > 0) {
                String filePath = app.util.AppUtils.photoDir + cR.getString(cR.getColumnIndex("image_filename"));
                bottomIV.setFileSizedSource(filePath, DrawableResIds.imagePlaceholder, iconSize, iconSize);
            }
        }

        holder.setShowDivider(true);
        return holder.getView();
    }

    public View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rows are opened by the event id held in their tag; a null tag, 0 or a non-numeric
            // tag does nothing.
            if (v.getTag() == null) {
                return;
            }

            int eventId = AppUtils.parseIntOrZero(v.getTag().toString());
            if (eventId == 0) {
                return;
            }

            app.util.AppUtils.openEmergencyEvent(activity, eventId, false);
        }
    };

    @Override
    public void onBackPressed() {
        // When handleBackPressed returns false, the back press is consumed.
        if (!handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When emergency receiving is disabled the screen closes at once, and the return skips the
        // layout setup.
        if (AppSettings.enableEmergencyReceive == 0) {
            finish();
            return;
        }
        setContentView(ViewResIds.activityEventList);
        setSideMenuEnabled(false, true);
        setTitleResource(StringRes.eventListTitle);
        scheduleReload();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification posted under this fixed id every time the screen resumes.
        notificationManager.cancel(-178771863);

        // Only on resumes after the first: picks up events added while away and rechecks the
        // active markers.
        if (resumeCount > 1) {
            setProgressVisible(false);
            loadNewHistory();

            LinearLayout layout = (LinearLayout)findViewById(ViewIds.listLayout);
            if (layout.getChildCount() > 0) {
                for (int i = 0; i < layout.getChildCount(); i++) {
                    View row = layout.getChildAt(i);
                    if (row.getTag() != null) {
                        if (row.findViewById(ViewIds.activeIndicator) == null) {
                            continue;
                        }
                        // Only rows still showing the marker are checked, and a marker is only
                        // ever hidden here, never shown again.
                        if (row.findViewById(ViewIds.activeIndicator).getVisibility() == View.VISIBLE) {
                            int eventId = AppUtils.parseIntOrZero(row.getTag().toString());
                            if (eventId > 0) {
                                // hide the active marker once the event is no longer active
                                if (AppDatabase.getInstance(activity).queryFirstString("SELECT isactive FROM emergency_histories WHERE eventid = " + eventId).equals("0")) {
                                    row.findViewById(ViewIds.activeIndicator).setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
