package com.leaf.app;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.AppUtils;
import com.leaf.common.db.BaseDatabase;

import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class CalendarListActivity extends BaseActivity {



    public enum EventPeriod { Upcoming, Past }
    /**
     * Builds a start line and, only when endDate is present, a second line for the end. A time
     * that is null, empty or the text "null" falls back to day-only formatting.
     */
    public static String buildEventText(Context context, String startDate, String endDate, String startTime, String endTime, boolean includePrefix) {

        String result = "";

        if (includePrefix) {
            result += context.getString(com.leaf.appsdk.StringRes.label_start) + ": ";
        }

        // The literal string "null" counts as absent, matching the end_date <> 'null' checks in
        // buildQuery.
        if (startTime == null || startTime.length() == 0 || startTime.equals("null")) {
            result += AppUtils.formatRelativeDay(context, startDate);
        } else {
            result += AppUtils.formatRelativeDateTime(context, startDate + " " + startTime);
        }

        if (endDate !=  null && endDate.length() > 0 && !endDate.equals("null")) {
            result += "\n";
            if (includePrefix)
                result += context.getString(com.leaf.appsdk.StringRes.label_end) + ": ";
            if (endTime == null || endTime.length() == 0 || endTime.equals("null")) {
                result += AppUtils.formatRelativeDay(context, endDate);
            } else {
                result += AppUtils.formatRelativeDateTime(context, endDate + " " + endTime);
            }
        }
        return result;
    }

    public static CalendarListActivity instance;

    public EventPeriod period;
    public ViewFlipper viewFlipper;
    public LinkedHashMap<EventPeriod, Integer> pageNumbers;
    public LinkedHashMap<EventPeriod, Integer> lastEventIds;
    public LinkedHashMap<EventPeriod, Boolean> hasMoreMap;
    public LinkedHashMap<EventPeriod, String> lastDates;
    public int pageSize = 0;

    /**
     * whereExtra is inserted straight after the join condition, so it must be empty or begin with
     * "AND". Upcoming keeps events that start today or later, or that are still running. Past
     * keeps events that start today or earlier, so events starting today appear in both lists.
     */
    public final String buildQuery(String whereExtra) {
        Calendar calendar = Calendar.getInstance();
        String today = AppUtils.isoDate.format(calendar.getTime());


        String _query = "SELECT * FROM calendar_event AS ce, groups g WHERE ce.togroupid = g.groupid " + whereExtra + " ";
        if (period == EventPeriod.Upcoming) {
            _query += " AND (ce.start_date >= date('" + today +"') OR (ce.end_date <> 'null' AND ce.end_date <> '' AND ce.end_date >= date('" + today +"') )) " +
                    "ORDER BY ce.start_date ASC, ce.start_time ASC";
        } else {
            _query += " AND (ce.start_date <= date('" + today + "') OR (ce.end_date <> 'null' AND ce.end_date <> '' AND ce.end_date <= date('" + today + "') )) " +
                    "ORDER BY ce.start_date DESC, ce.start_time DESC";
        }

        return _query;

    }
    /**
     * With check false this is a tab's first load, and it returns at once if the tab already shows
     * an event. With check true it appends the next page. The maps must already hold an entry for
     * period, because unboxing a missing value throws.
     */
    public final void loadEvents(boolean check) {
        if (!check && lastEventIds.get(period) != 0)
            return;
        BaseDatabase db = AppDatabase.getInstance(activity);
        LinearLayout linearLayout = (LinearLayout) findViewById(
                period == EventPeriod.Upcoming ? ViewIds.upcomingList : ViewIds.pastList
        );
        try {
            db.beginTransaction(false);

            String _query = buildQuery("");
            int pageNumber = pageNumbers.get(period);
            // LIMIT offset, count: with pageSize 10 and pageNumber 2 this is LIMIT 20, 10, which
            // returns rows 21 to 30.
            Cursor cursor = db.rawQuery(_query + " LIMIT " + (pageSize * pageNumber) + ", " + pageSize);

            if (cursor.getCount() > 0) {
                if (!check) {
                    linearLayout.removeAllViews();
                } else {
                    // When appending, the trailing load-more and placeholder views are removed
                    // first so that new rows follow the last event.
                    __removeLoadMoreTextView(linearLayout);
                    __removeNoneAtTheMomentTextView(linearLayout);
                }

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    Date date = AppUtils.parseDate(cursor.getString(cursor.getColumnIndex("start_date")), "yyyy-MM-dd");
                    String monthYear = AppUtils.monthYear.format(date);

                    // Insert a month header whenever the month changes
                    if (!lastDates.get(period).equals(monthYear)) {
                        // lastDates carries over between pages, so a month split across two pages
                        // gets only one header. It starts as "" so the first row always gets a
                        // header.
                        lastDates.put(period, monthYear);
                        __addDarkGrayTitleTextView(linearLayout, monthYear);
                    }

                    int calendareventid = cursor.getInt(cursor.getColumnIndex("calendareventid"));
                    // Records the highest id shown. checkForNewEvents compares against it, so
                    // newer events must have larger ids.
                    if (calendareventid > lastEventIds.get(period))
                        lastEventIds.put(period, calendareventid);


                    linearLayout.addView(createEventView(cursor));

                    cursor.moveToNext();
                }

            } else {
                __addNoneAtTheMomentTextView(linearLayout);
            }
            cursor.close();

            // The page counter advances even when this page was empty.
            pageNumbers.put(period, ++pageNumber);
            // hasMore is cleared and then set only if the probe finds rows. The near-bottom scroll
            // callback consumes this flag.
            hasMoreMap.put(period, false);
            // Probe the next page to decide whether to offer "load more"
            cursor = db.rawQuery(_query + " LIMIT " + (pageNumbers.get(period) * pageSize) + ", " + pageSize);
            if (cursor.getCount() > 0) {
                hasMoreMap.put(period, true);
                __addLoadMoreTextView(linearLayout);
            }
            cursor.close();


            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
        }


    }

    /**
     * Any row in the current period with an id above the highest one shown discards both lists and
     * reloads from the first page.
     */
    public final void checkForNewEvents() {
        BaseDatabase db = AppDatabase.getInstance(activity);
        boolean hasNewEvents = false;
        try {
            db.beginTransaction(false);
            String _query = buildQuery("AND ce.calendareventid > " + String.valueOf(lastEventIds.get(period)));
            Cursor cursor = db.rawQuery(_query);
            if (cursor.getCount() > 0) {
                hasNewEvents = true;
                app.util.AppUtils.logDebug("has new");
            }
            cursor.close();
            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (hasNewEvents) {
            resetList();
        }
    }
    /**
     * New maps drop the paging state of both tabs. Setting period to null stops the tab handler
     * from returning early, so the click re-initialises and reloads the active tab. If period is
     * already null, nothing is reloaded.
     */
    public final void resetList() {
        ((LinearLayout)findViewById(ViewIds.upcomingList)).removeAllViews();
        ((LinearLayout)findViewById(ViewIds.pastList)).removeAllViews();

        pageNumbers = new LinkedHashMap<EventPeriod, Integer>();
        lastEventIds = new LinkedHashMap<EventPeriod, Integer>();
        hasMoreMap = new LinkedHashMap<EventPeriod, Boolean>();
        lastDates = new LinkedHashMap<EventPeriod, String>();


        if (period == EventPeriod.Upcoming) {
            period = null;
            findViewById(ViewIds.upcomingTab).performClick();
        } else if (period == EventPeriod.Past) {
            period = null;
            findViewById(ViewIds.pastTab).performClick();
        }
        scrollToTop();
    }


    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rows without a positive numeric tag do not open anything.
            if (v.getTag() == null)
                return;
            int id = AppUtils.parseIntOrZero(v.getTag().toString());
            if (id == 0)
                return;

            app.util.AppUtils.openCalendarEvent(activity, id);
        }
    };

    /**
     * Shows the first file from the comma-separated image list that exists on disk. If none
     * exists, the group photo is shown instead.
     */
    public final View createEventView(Cursor cursor) {
        int togroupid = cursor.getInt(cursor.getColumnIndex("togroupid"));
        int calendareventid = cursor.getInt(cursor.getColumnIndex("calendareventid"));
        LinearLayout linearLayout = (LinearLayout) findViewById(
                (period == EventPeriod.Upcoming ? ViewIds.upcomingList : ViewIds.pastList)
        );

        ImageViewHolder v = new ImageViewHolder(activity, linearLayout);
        v.setItemId(calendareventid);
        v.setShowArrow(false);
        v.getThumbView().attachToScroll((MyScrollView)findViewById(ViewIds.scrollView));


        boolean hasImage = false;
        String images = cursor.getString(cursor.getColumnIndex("images_filename"));
        if (images != null && images.length() > 0) {
            ArrayList<String> arr = AppUtils.splitByComma(images);
            if (arr.size() > 0) {
                for (String arrImages: arr) {
                    File file = new File(app.util.AppUtils.calendarPhotoFolder + arrImages);
                    if (file.exists()) {
                        hasImage = true;
                        v.getThumbView().loadFileWhenLaidOut(file.getAbsolutePath(), com.leaf.appsdk.DrawableResIds.image_placeholder);
                        break;
                    }
                }
            }
        }
        if (!hasImage) {
            v.getThumbView().setupGroupPhoto(togroupid);
        }

        String startDate = cursor.getString(cursor.getColumnIndex("start_date"));
        String startTime = cursor.getString(cursor.getColumnIndex("start_time"));

        // The empty end date and false prefix limit the row to the start day or time.
        v.setTexts(buildEventText(activity, startDate, "", startTime, "", false), cursor.getString(cursor.getColumnIndex("title")), null);

        int isRead = cursor.getInt(cursor.getColumnIndex("read"));
        // onResume hides this marker once the database reports the event as read.
        if (isRead == 0)
            v.setUnread(true);

        v.setOnClickListener(itemClickListener);

        View child = v.getView();

        TextView tvSubItemTitle = (TextView) child.findViewById(ViewIds.title_text);
        tvSubItemTitle.setPadding(tvSubItemTitle.getPaddingLeft(), tvSubItemTitle.getPaddingTop(), tvSubItemTitle.getPaddingRight(), 0);
        tvSubItemTitle.setTypeface(tvSubItemTitle.getTypeface(), Typeface.NORMAL);
        tvSubItemTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvSubItemTitle.setTextColor(Color.parseColor("#777777"));

        TextView tvSubItemDescription = (TextView) child.findViewById(ViewIds.subtitle_text);
        tvSubItemDescription.setTypeface(tvSubItemTitle.getTypeface(), Typeface.BOLD);
        tvSubItemDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvSubItemDescription.setTextColor(Color.parseColor("#222222"));

        return child;

    }

    /**
     * Posting delays the scroll until after the layout pass of newly added rows.
     */
    public final void scrollToTop() {
        ((MyScrollView) findViewById(ViewIds.scrollView)).post(new Runnable() {
            @Override
            public void run() {
                ((MyScrollView) findViewById(ViewIds.scrollView)).fullScroll(View.FOCUS_UP);
            }
        });
    }
    @Override
    public void reloadData() {

        viewFlipper = (ViewFlipper) findViewById(ViewIds.viewFlipper);

        findViewById(ViewIds.upcomingTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the active tab again does nothing. resetList nulls period to get past
                // this check.
                if (period == EventPeriod.Upcoming)
                    return;

                period = EventPeriod.Upcoming;
                viewFlipper.setDisplayedChild(0);


                ContactDialogs.setTabHighlight(activity, ViewIds.upcomingTab, true);
                ContactDialogs.setTabHighlight(activity, ViewIds.pastTab, false);


                // A tab's first visit seeds its state, which loadEvents and the scroll callback
                // require.
                if (lastEventIds.get(period) == null) {
                    lastEventIds.put(period, 0);
                    pageNumbers.put(period, 0);
                    hasMoreMap.put(period, false);
                    lastDates.put(period, "");
                }

                // loadEvents(false) skips a tab that already shows events. checkForNewEvents then
                // rebuilds only if newer rows exist.
                loadEvents(false);
                checkForNewEvents();
                scrollToTop();
            }
        });
        findViewById(ViewIds.pastTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (period == EventPeriod.Past)
                    return;
                period = EventPeriod.Past;
                viewFlipper.setDisplayedChild(1);


                ContactDialogs.setTabHighlight(activity, ViewIds.upcomingTab, false);
                ContactDialogs.setTabHighlight(activity, ViewIds.pastTab, true);

                if (lastEventIds.get(period) == null) {
                    lastEventIds.put(period, 0);
                    pageNumbers.put(period, 0);
                    hasMoreMap.put(period, false);
                    lastDates.put(period, "");
                }

                loadEvents(false);
                checkForNewEvents();
                scrollToTop();
            }
        });

        // This must be set before the tab click below triggers the first load. A pageSize of 0
        // makes every LIMIT return no rows.
        pageSize = ContactDialogs.computeColumnCount(activity, 45);


        findViewById(ViewIds.upcomingTab).performClick();

        ((MyScrollView)findViewById(ViewIds.scrollView)).setHideNonVisibleImages(true);
        ((MyScrollView)findViewById(ViewIds.scrollView)).setAlmostScrolledBottomRunnable(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag under the lock before loading ensures repeated near-bottom
                // callbacks load only one page each.
                synchronized (activity) {
                    if (hasMoreMap.get(period)) {
                        hasMoreMap.put(period, false);
                        loadEvents(true);
                    }
                }
            }
        });
        setProgressVisible(true);
        SyncApi.refreshCalendarEvents(activity, new Runnable() {
            @Override
            public void run() {
                if (activity == null || finished) {
                    setProgressVisible(false);
                    checkForNewEvents();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPressed())
            return;
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate. It is cleared in onPause only when the activity is finishing.
        instance = this;
        super.onCreate(savedInstanceState);
        // The maps must exist before scheduleReload, because the tab handlers in reloadData read
        // them.
        pageNumbers = new LinkedHashMap<EventPeriod, Integer>();
        lastEventIds = new LinkedHashMap<EventPeriod, Integer>();
        hasMoreMap = new LinkedHashMap<EventPeriod, Boolean>();
        lastDates = new LinkedHashMap<EventPeriod, String>();
        setContentView(ViewResIds.activity_calendar_list);
        setSideMenuEnabled(false, true);
        setTitleResource(com.leaf.appsdk.StringRes.calendar_title);
        scheduleReload();
    }

    @Override
    public void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public void onNotified(String name, JSONObject data) {
        setProgressVisible(false);

        // Notifications received while the window is inactive are ignored, apart from hiding the
        // progress indicator.
        if (windowActive) {
            if (name.equals("newcalendarevent")) {


                checkForNewEvents();

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (finished)
            instance = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(-743454596);
        // Only later resumes refresh the lists. The first load comes from reloadData.
        if (resumeCount > 1) {
            setProgressVisible(false);
            checkForNewEvents();

            LinkedHashMap<String, LinearLayout> map = new LinkedHashMap<String, LinearLayout>();
            map.put(EventPeriod.Upcoming.name().toLowerCase(), (LinearLayout) findViewById(ViewIds.upcomingList));
            map.put(EventPeriod.Past.name().toLowerCase(), (LinearLayout) findViewById(ViewIds.pastList));

            // Hide the unread marker of events that were read meanwhile
            for (Map.Entry<String, LinearLayout> entry: map.entrySet()) {
                LinearLayout linearLayout = entry.getValue();
                if (linearLayout.getChildCount() > 0) {
                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        View v = linearLayout.getChildAt(i);
                        // Only rows with a tag and a visible unread marker are checked, with one
                        // database query per row. A read value of 1 hides the marker.
                        if (v.getTag() != null
                                && v.findViewById(com.leaf.appsdk.ViewIds.unreadIndicator) != null
                                && v.findViewById(com.leaf.appsdk.ViewIds.unreadIndicator).getVisibility() == View.VISIBLE) {

                            int calendareventid = AppUtils.parseIntOrZero(v.getTag().toString());
                            if (calendareventid > 0) {
                                BaseDatabase db = AppDatabase.getInstance(activity);
                                int isread = AppUtils.parseIntOrZero(db.queryFirstString("SELECT read FROM calendar_event WHERE calendareventid = " + calendareventid));
                                if (isread == 1) {
                                    v.findViewById(com.leaf.appsdk.ViewIds.unreadIndicator).setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
