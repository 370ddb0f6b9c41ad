/*
 * Finds users or groups as the user types, first in the local database and then, on request,
 * through the server. Each text change starts a local search task for the active tab. The task's
 * background thread builds row views and passes them, or the string markers "nextpage" and
 * "searchonline", to publishProgress; the UI-thread handler turns markers into a load-more row or
 * a search-online row whose clicks start the next task. Later pages reuse the ID list or JSON
 * array of the first page and only change the slice. Rows are found again by tag: -1 load-more, -2
 * search-online, -3 loading, and "u" or "g" plus an ID for users and groups.
 */
package com.leaf.app.contacts;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.Contact;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.address.AppDatabase;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyScrollView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the active tab, the result views and the ID sets loaded in reloadData; the inner tasks
 * read these fields from both their background and UI-thread steps.
 */
public class SearchPickerActivity extends BaseActivity {

    /**
     * Pixel size of user and group thumbnails, set from 50dp in reloadData; it stays zero until
     * reloadData has run.
     */
    public int imageSize;
    /**
     * Pixel size of the search-online icon, set from 25dp; createSearchOnlineItem also uses half
     * of it as the icon's right margin.
     */
    public int iconSize;
    /**
     * Active tab. The text watcher uses it to pick which task to start, and each task drops its
     * output once this no longer matches the task's kind.
     */
    public SearchTarget target;

    public MyScrollView resultScroll;
    public LinearLayout resultList;
    /**
     * Lowercased text the watcher last handled. An unchanged value skips a new search, so changing
     * "Ab" to "AB" starts nothing because both become "ab".
     */
    public String lastQuery;
    /**
     * Rows per page for all four tasks. Page n covers entries (n-1)*25 up to n*25-1, so page 3
     * starts at offset 50.
     */
    public int pageSize = 25;

    /**
     * User IDs from getPrivateUids, loaded in reloadData. The local non-friend query leaves these
     * out, so the field must be set before a user search reaches that query.
     */
    public ArrayList<String> excludedUserIds;
    /**
     * Contacts from getGuardHouseContacts, keyed by user ID as a string; createUserItem only
     * checks key presence to choose the second subtitle.
     */
    public LinkedHashMap<String, Contact> friendMap;
    /**
     * Contacts from getManagementOfficeContacts, keyed by user ID string; key presence selects the
     * third, lowest-priority subtitle in createUserItem.
     */
    public LinkedHashMap<String, Contact> memberMap;

    /**
     * Inflates the layout, starts on the user tab and keeps the scroll view and result container
     * that every task and row builder uses. The side menu is disabled and the title left empty
     * until refreshTarget sets it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ViewResIds.g1);
        target  = SearchTarget.User;
        resultList   = (LinearLayout)findViewById(ViewIds.R9);
        resultScroll = (MyScrollView)findViewById(ViewIds.S9);
        this.setSideMenuEnabled(false, true);
        this.showTitle("");
        this.scheduleReload();
    }

    /**
     * Applies the active tab, computes pixel sizes, wires the two tab buttons, the search box and
     * the clear button, then loads the ID sets used by the user search and by row subtitles. The
     * text watcher is attached only here, so no search can start before this method runs.
     */
    @Override
    public void reloadData() {
        // On the first call the watcher below is not yet attached, so the text clearing inside
        // refreshTarget starts no search here.
        refreshTarget();

        imageSize = UiHelper.dpToPx(activity, 50);
        iconSize = UiHelper.dpToPx(activity, 25);

        findViewById(ViewIds.zd).setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the already active tab does nothing, which keeps the typed text and
                    // results. Switching tabs calls refreshTarget, which empties both.
                    if (target == SearchTarget.User) {
                        return;
                    }
                    target = SearchTarget.User;
                    refreshTarget();
                }
            }
        );

        findViewById(ViewIds.f4).setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (target == SearchTarget.Group) {
                        return;
                    }
                    target = SearchTarget.Group;
                    refreshTarget();
                }
            }
        );

        ((EditText)findViewById(ViewIds.ra)).addTextChangedListener(
            new TextWatcher() {
                // Starts a page-1 search for the active tab whenever the lowercased text changes.
                // Empty text instead hides the clear button and the progress indicator and empties
                // the list.
                public void afterTextChanged(Editable s) {
                    String query = s.toString().toLowerCase();
                    if ((lastQuery != null) && lastQuery.equals(query)) {
                        return;
                    }
                    lastQuery = query;
                    if (query.length() == 0) {
                        findViewById(ViewIds.l1).setVisibility(View.GONE);
                        setProgressVisible(false);
                        resultList.removeAllViews();
                    }
                    else {
                        findViewById(ViewIds.l1).setVisibility(View.VISIBLE);
                        // Each change starts its own task; older tasks keep running but discard
                        // their output because their query no longer equals the box text. When
                        // isHoneycombOrLater is true the task goes to AsyncTask's thread-pool
                        // executor and runs alongside others; otherwise plain execute is used.
                        if (target == SearchTarget.User) {
                            AsyncTask task = new LocalUserSearchTask(query, 1, null);
                            if (AppUtils.isHoneycombOrLater() == true) {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            }
                            else {
                                task.execute(new Void[0]);
                            }
                        }
                        else {
                            AsyncTask task = new LocalGroupSearchTask(query, 1, null);
                            if (AppUtils.isHoneycombOrLater() == true) {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            }
                            else {
                                task.execute(new Void[0]);
                            }
                        }
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            }
        );

        // The clear button empties the box, and the watcher then empties the list and hides this
        // button.
        findViewById(ViewIds.l1).setOnClickListener(
            new OnClickListener() {
                public void onClick(View view) {
                    ((EditText)findViewById(ViewIds.ra)).setText("");
                    setProgressVisible(false);
                }
            }
        );

        // The private IDs feed the user search's non-friend query; the two contact maps only
        // choose subtitles in createUserItem.
        excludedUserIds = AppDatabase.getPrivateUids(activity, 0, true);
        friendMap = AppDatabase.getGuardHouseContacts(activity, 0, true);
        memberMap = AppDatabase.getManagementOfficeContacts(activity, 0, true);
    }

    /**
     * Default back navigation runs only when handleBackPressed returns true; a false result
     * consumes the press.
     */
    @Override
    public void onBackPressed() {
        if (this.handleBackPressed() == false) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Applies the active tab: title and search hint, highlight on both tab buttons, then an empty
     * search box and result list. The explicit removeAllViews also covers the case where the text
     * was already empty, because the watcher then returns early on the unchanged lastQuery.
     */
    public final void refreshTarget() {
        if (target == SearchTarget.User) {
            this.setAllTitleTexts(this.getString(StringRes.Rd));
            ((EditText)findViewById(ViewIds.ra)).setHint(StringRes.Pd);
        }
        else {
            this.setAllTitleTexts(this.getString(StringRes.Sd));
            ((EditText)findViewById(ViewIds.ra)).setHint(StringRes.Od);
        }
        ContactDialogs.setTabHighlight(activity, ViewIds.zd, target == SearchTarget.User);
        ContactDialogs.setTabHighlight(activity, ViewIds.f4, target == SearchTarget.Group);
        ((EditText)findViewById(ViewIds.ra)).setText("");
        resultList.removeAllViews();
    }

    /**
     * Builds a row for the user at the cursor's current position from the userid, name and
     * contact_name columns. The tasks call it from doInBackground with a null parent, so the row
     * is only returned and is added on the UI thread. With a non-null parent the add is posted
     * through runOnUiThread. The tag "u"+ID is what itemClickListener parses.
     */
    public final View createUserItem(ViewGroup parentLayout, Cursor c) {
        final int userId = c.getInt(c.getColumnIndex("userid"));

        final ImageViewHolder imageHolder = new ImageViewHolder(activity, resultList);
        imageHolder.setTag("u" + userId);

        MyImageView thumbView = imageHolder.getThumbView();
        thumbView.setVisibility(View.VISIBLE);
        thumbView.backgroundColor = Color.parseColor("#f1f1f1");
        thumbView.attachToScroll(resultScroll);
        thumbView.setProfilePhoto(userId, imageSize);

        // Subtitle order is friend ID list, then friendMap, then memberMap. Only the first match
        // is shown, so a user found in all three gets only the friend label.
        boolean isFriend = false;
        boolean isManager = false;
        boolean isMember = false;
        // friendIds is a comma-separated string that is split and compared as strings, so user 42
        // matches only the entry "42". The length check skips the split when the string is empty.
        if ((AppSettings.friendIds.length() > 0) && (AppUtils.splitByComma(AppSettings.friendIds).contains("" + userId) == true)) {
            isFriend = true;
        }
        if (friendMap.containsKey("" + userId) == true) {
            isManager = true;
        }
        if (memberMap.containsKey("" + userId) == true) {
            isMember = true;
        }
        // A non-empty contact_name replaces the name from the users table. length() is called on
        // it, so the column must hold a value for every row.
        String name = c.getString(c.getColumnIndex("name"));
        String contactName = c.getString(c.getColumnIndex("contact_name"));
        if (contactName.length() > 0) {
            name = contactName;
        }

        if ((isFriend == false) && (isManager == false) && (isMember == false)) {
            // no additional info
            imageHolder.setTitle(name);
        }
        else {
            String extraInfo = "";
            if (isFriend == true) { extraInfo = this.getString(StringRes.n6); }
            else if (isManager == true) { extraInfo = this.getString(StringRes.D6); }
            else if (isMember == true) { extraInfo = this.getString(StringRes.F8); }
            imageHolder.setTitleAndSubtitle(name, extraInfo, null);
        }

        imageHolder.setClickListener(itemClickListener);
        imageHolder.setClickable(true);

        if (parentLayout != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parentLayout.addView(imageHolder.getRootView());
                }
            });
        }

        return imageHolder.getRootView();
    }

    /**
     * Builds the row that offers an online search for the query, with the query formatted into
     * string Td and a small icon in place of a profile photo. Callers add the row and set its
     * click listener, which starts page 1 of an online task. Tag -2 lets that online task find and
     * remove this row when it begins.
     */
    public final View createSearchOnlineItem(ViewGroup parentLayout, String query) {
        final ImageViewHolder imageHolder = new ImageViewHolder(activity, resultList);
        imageHolder.setTitle(" " + String.format(this.getString(StringRes.Td), query));

        MyImageView thumbView = imageHolder.getThumbView();
        thumbView.setVisibility(View.VISIBLE);
        thumbView.backgroundColor = Color.WHITE;
        // Shrinks the thumb to an iconSize square with a right margin of half that; integer
        // division rounds down, so an iconSize of 75 px gives a 37 px margin.
        thumbView.getLayoutParams().height = iconSize;
        thumbView.getLayoutParams().width = iconSize;
        ((RelativeLayout.LayoutParams)thumbView.getLayoutParams()).rightMargin = iconSize / 2;
        thumbView.setResourceSource(DrawableResIds.u1, iconSize, iconSize);

        imageHolder.setClickable(true);
        imageHolder.setTag(-2); // online search item

        return imageHolder.getRootView();
    }

    /**
     * Builds a row for the group at the cursor position from groupid and groupname. Unlike
     * createUserItem it never adds the row itself. The tag "g"+ID routes clicks through
     * itemClickListener.
     */
    public final View createGroupItem(Cursor c) {
        final int groupId = c.getInt(c.getColumnIndex("groupid"));

        final ImageViewHolder imageHolder = new ImageViewHolder(activity, resultList);
        imageHolder.setTag("g" + groupId);

        MyImageView thumbView = imageHolder.getThumbView();
        thumbView.setVisibility(View.VISIBLE);
        thumbView.backgroundColor = Color.parseColor("#f1f1f1");
        thumbView.attachToScroll(resultScroll);
        thumbView.setGroupPhoto(groupId, imageSize);

        String name = c.getString(c.getColumnIndex("groupname"));

        imageHolder.setTitle(name);

        imageHolder.setClickListener(itemClickListener);
        imageHolder.setClickable(true);

        return imageHolder.getRootView();
    }

    /**
     * Builds a row for one user object from the online search. userid and name are required keys;
     * a missing one throws JSONException, which the calling loop catches so that item is skipped.
     * The photo URL starts with string resource t0, and drawable Z0 is passed along with the URL.
     */
    public final View createUserJsonItem(final org.json.JSONObject user) throws org.json.JSONException {
        final int userId = user.getInt("userid");

        final ImageViewHolder imageHolder = new ImageViewHolder(activity, resultList);
        imageHolder.setTag("u" + userId);

        MyImageView thumbView = imageHolder.getThumbView();
        thumbView.setVisibility(View.VISIBLE);
        thumbView.backgroundColor = Color.parseColor("#f1f1f1");
        thumbView.attachToScroll(resultScroll);
        String thumbUrl = activity.getString(StringRes.t0) + "user/get-profile-photo.php?userid=" + userId + "&thumbnail=1";
        thumbView.setUrlWithSize(thumbUrl, DrawableResIds.Z0, "user-", imageSize, imageSize);

        String name = user.getString("name");

        imageHolder.setTitle(name);

        imageHolder.setClickListener(itemClickListener);
        imageHolder.setClickable(true);

        return imageHolder.getRootView();
    }

    /**
     * Builds a row for one group object. groupid, thumburl and name are required keys. An empty
     * thumburl uses drawable X0 directly. A click passes this JSON object to showGroupInfo,
     * whereas local group rows go through itemClickListener and pass null.
     */
    public final View createGroupJsonItem(final org.json.JSONObject group) throws org.json.JSONException {
        final int groupId = group.getInt("groupid");

        final ImageViewHolder imageHolder = new ImageViewHolder(activity, resultList);
        imageHolder.setTag("g" + groupId);

        String thumbUrl = group.getString("thumburl");

        MyImageView thumbView = imageHolder.getThumbView();
        thumbView.setVisibility(View.VISIBLE);
        thumbView.backgroundColor = Color.parseColor("#f1f1f1");
        thumbView.attachToScroll(resultScroll);
        if (thumbUrl.length() > 0) {
            thumbView.setUrlWithSize(thumbUrl, DrawableResIds.X0, "grp-", imageSize, imageSize);
        }
        else {
            thumbView.setResourceSource(DrawableResIds.X0, imageSize, imageSize);
        }

        String name = group.getString("name");

        imageHolder.setTitle(name);

        imageHolder.setClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactDialogs.showGroupInfo(activity, groupId, group);
                }
            }
        );
        imageHolder.setClickable(true);

        return imageHolder.getRootView();
    }

    /**
     * Click handler shared by local user and group rows and online user rows. A tag starting with
     * 'u' opens user actions and one starting with 'g' opens group info, so "u42" becomes user 42.
     * A missing tag returns at once, and other tags, such as the integer -2, match neither branch.
     */
    public OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            if (view.getTag() == null) {
                return;
            }

            if (view.getTag().toString().charAt(0) == 'u') {
                // user
                int userId = AppUtils.parseIntOrZero(view.getTag().toString().replace("u", ""));
                if (userId > 0) {
                    ContactDialogs.showUserActionsSimple(activity, userId, true);
                }
            }
            else if (view.getTag().toString().charAt(0) == 'g') {
                // group
                int groupId = AppUtils.parseIntOrZero(view.getTag().toString().replace("g", ""));
                if (groupId > 0) {
                    ContactDialogs.showGroupInfo(activity, groupId, null);
                }
            }
        }
    };

    /**
     * Searches cached users for the query and shows one page. Page 1, created with a null list,
     * runs the matching queries and stores the IDs found in excludedIds. Later pages receive that
     * list and only fetch their slice. The online task later sends the same list as its exclude
     * parameter.
     */
    public class LocalUserSearchTask extends AsyncTask<Void, Object, Void> {
        public String query;
        public int page;
        public ArrayList<String> excludedIds;
        public LinearLayout listLayout;

        public LocalUserSearchTask(String q, int page, ArrayList<String> excluded) {
            this.query = q;
            this.page = page;
            if (excluded != null) {
                this.excludedIds = excluded;
            }
        }

        /**
         * On the UI thread, page 1 clears the whole list. Later pages remove only the clicked
         * load-more row (tag -1), so earlier rows stay and new ones append below them. Progress
         * stays visible until onPostExecute.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            listLayout = resultList;
            if (page == 1) {
                listLayout.removeAllViews();
            }
            else if (listLayout.findViewWithTag(-1) != null) {
                listLayout.removeView(listLayout.findViewWithTag(-1));
            }
            setProgressVisible(true);
        }

        @Override
        public Void doInBackground(Void... params) {
            // Stops early if the box text or the tab changed after the task was created.
            // onPostExecute repeats the check, so a discarded task leaves the progress indicator
            // to the newer task.
            if (query.equals(((EditText)findViewById(ViewIds.ra)).getText().toString().toLowerCase()) == false) {
                 return null;
            }
            if (target != SearchTarget.User) {
                return null;
            }

            // All queries run inside one transaction. markTransactionSuccessful is reached only if
            // nothing throws, and the finally block ends the transaction either way.
            BaseDatabase db = AppDatabase.getInstance(activity);
            try {
                db.beginTransaction(false);

                // Only the first page runs the matching queries; a passed-in list goes straight to
                // paging.
                if (excludedIds == null) {
                    excludedIds = new ArrayList<String>();
                    String emailColumns = "";
                    // A query containing '@' also matches email prefixes; for "ann@" the extra
                    // test is LOWER(u.email) LIKE 'ann@%'.
                    if (query.indexOf("@") >= 0) {
                        // if looks like an email address, search in "email" field
                        emailColumns = "LOWER(u.email) LIKE '" + BaseDatabase.escapeQuotes(query) + "%' OR ";
                    }

                    // Friends are matched first, and only when friendIds is non-empty, since the
                    // string is pasted into an IN list. A name matches when it starts with the
                    // query or any word after a space does, so "jo" finds both "John" and "Mary
                    // Jones".
                    if (AppSettings.friendIds.length() > 0) {
                        // search friends
                        Cursor c = db.rawQuery("SELECT u.userid FROM users u WHERE (" + emailColumns +
                                                "LOWER(u.name) LIKE '" + BaseDatabase.escapeQuotes(query) + "%' OR " +
                                                "LOWER(u.name) LIKE '% " + BaseDatabase.escapeQuotes(query) + "%') " +
                                                "AND u.userid IN (" + AppSettings.friendIds + ")");
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            while (c.isAfterLast() == false) {
                                if (excludedIds.contains(c.getString(c.getColumnIndex("userid"))) == false) {
                                    excludedIds.add(c.getString(c.getColumnIndex("userid")));
                                }
                                c.moveToNext();
                            }
                        }
                        c.close();
                    }

                    // The non-friend query leaves out IDs already found and the private IDs, and
                    // requires a groupusers row. GROUP BY keeps one row per user who belongs to
                    // several groups.
                    String excludeIdsSql = "";
                    if (excludedIds.size() > 0) {
                        excludeIdsSql = " AND NOT u.userid IN (" + AppUtils.joinWithComma(excludedIds) + ")";
                    }
                    String privateIdsSql = "";
                    if (excludedUserIds.size() > 0) {
                        privateIdsSql = " AND NOT u.userid IN (" + AppUtils.joinWithComma(excludedUserIds) + ")";
                    }
                    excludeIdsSql += privateIdsSql;

                    // search non-friends
                    Cursor c = db.rawQuery("SELECT u.userid " +
                                            "FROM " +
                                            "users AS u, " +
                                            "groupusers AS gu " +
                                            "WHERE " +
                                            "u.userid = gu.userid AND " +
                                            "(" + emailColumns + "LOWER(u.name) LIKE '" + BaseDatabase.escapeQuotes(query) + "%' OR " +
                                            "LOWER(u.name) LIKE '% " + BaseDatabase.escapeQuotes(query) + "%') " +
                                            (excludeIdsSql) +
                                            " GROUP BY u.userid");
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        while (c.isAfterLast() == false) {
                            if (excludedIds.contains(c.getString(c.getColumnIndex("userid"))) == false) {
                                excludedIds.add(c.getString(c.getColumnIndex("userid")));
                            }
                            c.moveToNext();
                        }
                    }
                    c.close();
                    // The signed-in user's own ID is removed after both queries, so it never shows
                    // even when it matched. The contains checks above keep the list free of
                    // duplicates, so one remove is enough.
                    if (excludedIds.contains("" + AppSettings.userId) == true) {
                        excludedIds.remove("" + AppSettings.userId);
                    }
                }

                // An empty list means nothing matched locally, and only the search-online row is
                // shown.
                if (excludedIds.size() > 0) {
                    String sort = "ORDER BY LOWER(name) ASC";
                    // With friends known, friends sort before everyone else, and each part is
                    // sorted by name. LIMIT offset, count takes the page, so page 2 uses LIMIT 25,
                    // 25.
                    if (AppSettings.friendIds.length() > 0) {
                        sort = "ORDER BY CASE WHEN userid IN (" + AppSettings.friendIds + ") THEN 1 ELSE 2 END, LOWER(name) ASC";
                    }
                    Cursor c = db.rawQuery("SELECT * FROM users " +
                                            "WHERE userid IN (" + AppUtils.joinWithComma(excludedIds) + ") " +
                                            sort + " LIMIT " + ((page - 1) * pageSize) + ", " + pageSize);
                    // Rows shown so far: page 2 with 20 rows gives 45. If the list holds 60 IDs, a
                    // load-more row follows; otherwise the search-online row does.
                    int currentCount = ((page - 1) * pageSize) + c.getCount();
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        while (c.isAfterLast() == false) {
                            // The row is built here on the background thread with no parent, and
                            // onProgressUpdate adds it.
                            publishProgress(createUserItem(null, c));
                            c.moveToNext();
                        }
                    }

                    // Scrolling near the bottom clicks the load-more row if one exists, which
                    // loads the next page without a tap. Each page installs a new runnable over
                    // the previous one.
                    resultScroll.setAlmostScrolledBottomRunnable(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (listLayout.findViewWithTag(-1) != null) {
                                    listLayout.findViewWithTag(-1).performClick();
                                }
                            }
                        }
                    );

                    c.close();
                    if ((currentCount < excludedIds.size())) {
                        publishProgress("nextpage");
                    }
                    else {
                        publishProgress("searchonline");
                    }
                }
                else {
                    // no local cache at all
                    publishProgress("searchonline");
                }

                db.markTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
            return null;
        }

        /**
         * Runs on the UI thread for each published value. A View is appended. "nextpage" adds a
         * load-more row tagged -1 that starts page+1 with the same ID list. "searchonline" adds
         * the online row, which starts an OnlineUserSearchTask at page 1 with the ID list as
         * exclusions. Values are dropped when the query or tab no longer match.
         */
        @Override
        public void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            if (query.equals(((EditText)findViewById(ViewIds.ra)).getText().toString().toLowerCase()) == false) {
                return;
            }
            if (target != SearchTarget.User) {
                return;
            }

            if (values[0] instanceof View) {
                listLayout.addView((View)values[0]);
            }
            else if (values[0] instanceof String) {
                if (values[0].toString().equals("nextpage")) {
                    View progressRow = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.x, listLayout, false);
                    ((TextView)progressRow).setText(StringRes.h8);
                    progressRow.setTag(-1);
                    progressRow.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AsyncTask searchTask = new LocalUserSearchTask(query, page + 1, excludedIds);
                                if (AppUtils.isHoneycombOrLater() == true) {
                                    searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                }
                                else {
                                    searchTask.execute(new Void[0]);
                                }
                            }
                        }
                    );
                    listLayout.addView(progressRow);
                }
                else if (values[0].toString().equals("searchonline") == true) {
                    View progressRow = createSearchOnlineItem(listLayout, query);
                    progressRow.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AsyncTask searchTask = new OnlineUserSearchTask(query, 1, excludedIds, null);
                                if (AppUtils.isHoneycombOrLater() == true) {
                                    searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                }
                                else {
                                    searchTask.execute(new Void[0]);
                                }
                            }
                        }
                    );
                    listLayout.addView(progressRow);
                }
            }
        }

        /**
         * Hides progress only while this task still matches the box text and tab, so an outdated
         * task does not hide a newer task's spinner.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (query.equals(((EditText)findViewById(ViewIds.ra)).getText().toString().toLowerCase()) == false) {
                return;
            }
            if (target != SearchTarget.User) {
                return;
            }
            setProgressVisible(false);
        }
    }

    /**
     * Asks the server for users matching the query and shows the JSON results one page at a time.
     * Page 1 is created with a null array and makes the request. Each load-more row passes the
     * array on, so later pages slice it without another request.
     */
    public class OnlineUserSearchTask extends AsyncTask<Void, Object, Void> {
        public String query;
        public int page;
        public ArrayList<String> excludedIds;

        public JSONArray resultsJson;
        public LinearLayout listLayout;

        public OnlineUserSearchTask(String q, int page, ArrayList<String> excluded, JSONArray resultsJson) {
            this.query = q;
            this.page = page;
            if (excluded != null) {
                this.excludedIds = excluded;
            }
            if (resultsJson != null) {
                this.resultsJson = resultsJson;
            }
        }

        /**
         * Page 1 adds a loading row tagged -3, which is removed once the request returns, and
         * removes the tapped search-online row tagged -2. Local rows above are kept. Later pages
         * remove the clicked load-more row instead.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            listLayout = resultList;
            if (page == 1) {
                View loadingRow = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.w, listLayout, false);
                loadingRow.setTag(-3);  // loading item in list
                listLayout.addView(loadingRow);
                if ((listLayout.findViewWithTag(-2) != null)) {
                    listLayout.removeView(listLayout.findViewWithTag(-2));
                }
            }
            else if (listLayout.findViewWithTag(-1) != null) {
                listLayout.removeView(listLayout.findViewWithTag(-1));
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            if (query.equals(((EditText)findViewById(ViewIds.ra)).getText().toString().toLowerCase()) == false) {
                return null;
            }
            if (target != SearchTarget.User) {
                return null;
            }

            // The request sends the URL-encoded query and the locally matched IDs joined by
            // commas, so IDs 3 and 7 become exclude=3,7.
            if (this.resultsJson == null) {
                String params2 = "keyword=" + AppUtils.urlEncode(query) +
                                 "&exclude=" + AppUtils.joinWithComma(excludedIds);
                SyncApi.ApiResponse apiRes = SyncApi.requestSync(activity,
                                                            "friends/search-user-v2.php",
                                                            params2);
                // The loading row is removed whatever the outcome, before the status is examined.
                publishProgress("removeloading");
                boolean trySearchAgain = false;
                // On success the array is kept. Status -2 publishes an empty-result row. "-99" and
                // any other failure show a toast and a fresh search-online row, so the user can
                // try again.
                if (apiRes.isSuccess() == true) {
                    try {
                        resultsJson = apiRes.array;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        trySearchAgain = true;
                    }
                }
                else if (apiRes.hasStatus(-2) == true) {
                    // empty list
                    publishProgress("noresult");
                }
                else if (apiRes.matchesStatus("-99") == true) {
                    // The string resource ID travels as the second progress value and is parsed
                    // back from its string form in onProgressUpdate.
                    publishProgress("toast", StringRes.R5);
                    trySearchAgain = true;
                }
                else {
                    publishProgress("toast", StringRes.C7);
                    trySearchAgain = true;
                }
                if (trySearchAgain == true) {
                    publishProgress("searchonline");
                    return null;
                }
            }

            // A null or empty array ends the task with no rows; for status -2 the empty-result row
            // was already published.
            if ((this.resultsJson == null) || (this.resultsJson.length() == 0)) {
                // nothing more to show
                return null;
            }

            // load one page at a time
            int startIndex = ((page - 1) * pageSize);
            // For a 30-item array, page 1 covers indices 0 to 24 and page 2 starts at 25 with
            // endIndex 50.
            int endIndex = startIndex + pageSize;

            // The whole array is saved to the local users table on every page, not just the first.
            AppDatabase.saveUsers(activity, resultsJson);

            // Indices past the array end throw JSONException inside the loop and are skipped by
            // the catch, so the last page stops at the array's length: for 30 items, page 2 adds
            // items 25 to 29.
            for (int i = startIndex; i < (startIndex + pageSize); i++) {
                try {
                    publishProgress(createUserJsonItem(resultsJson.getJSONObject(i)));
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            resultScroll.setAlmostScrolledBottomRunnable(
                new Runnable() {
                    @Override
                    public void run() {
                        if (listLayout.findViewWithTag(-1) != null) {
                            listLayout.findViewWithTag(-1).performClick();
                        }
                    }
                }
            );
            // A load-more row follows only while items remain: with 30 items page 1 ends at 25 <
            // 30, and page 2 ends at 50, which is not. No search-online row follows online
            // results.
            if ((endIndex < resultsJson.length())) {
                publishProgress("nextpage");
            }
            return null;
        }

        /**
         * Handles the same View, "nextpage" and "searchonline" values as the local task. It also
         * handles "toast" (the second value is a string resource ID), "removeloading" (drops the
         * -3 row) and "noresult" (adds a text row). The load-more row here passes the fetched
         * array on, so the next page reuses it.
         */
        @Override
        public void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            if (query.equals(((EditText)findViewById(ViewIds.ra)).getText().toString().toLowerCase()) == false) {
                return;
            }
            if (target != SearchTarget.User) {
                return;
            }

            if (values[0] instanceof View) {
                listLayout.addView((View)values[0]);
            }
            else if (values[0] instanceof String) {
                if (values[0].toString().equals("nextpage")) {
                    View progressRow = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.x, listLayout, false);
                    ((TextView)progressRow).setText(StringRes.h8);
                    progressRow.setTag(-1);
                    progressRow.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AsyncTask searchTask = new OnlineUserSearchTask(query, page + 1, excludedIds, resultsJson);
                                if (AppUtils.isHoneycombOrLater() == true) {
                                    searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                }
                                else {
                                    searchTask.execute(new Void[0]);
                                }
                            }
                        }
                    );
                    listLayout.addView(progressRow);
                }
                else if (values[0].toString().equals("searchonline") == true) {
                    View progressRow = createSearchOnlineItem(listLayout, query);
                    progressRow.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AsyncTask searchTask = new OnlineUserSearchTask(query, 1, excludedIds, null);
                                if (AppUtils.isHoneycombOrLater() == true) {
                                    searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                }
                                else {
                                    searchTask.execute(new Void[0]);
                                }
                            }
                        }
                    );
                    listLayout.addView(progressRow);
                }
                else if (values[0].toString().equals("toast")) {
                    AppUtils.showToastFromResource(activity, AppUtils.parseIntOrZero(values[1].toString()));
                    return;
                }
                else if (values[0].toString().equals("removeloading")) {
                    if (listLayout.findViewWithTag(-3) != null) {
                        // loading item in list
                        listLayout.removeView(listLayout.findViewWithTag(-3));
                    }
                }
                else if (values[0].toString().equals("noresult")) {
                    View emptyRow = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.x, listLayout, false);
                    ((TextView)emptyRow).setText(StringRes.ea);
                    listLayout.addView(emptyRow);
                }
            }
        }

        /**
         * Only the query and tab checks run here; this task never changes the progress indicator.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (query.equals(((EditText)findViewById(ViewIds.ra)).getText().toString().toLowerCase()) == false) {
                return;
            }
            if (target != SearchTarget.User) {
                return;
            }
        }
    }

    /**
     * Group search over cached groups. Page 1 collects IDs of system-created groups
     * (issystemcreated = 1) whose name matches. Later pages reuse that list, and results go out
     * through the same progress markers as the user search.
     */
    public class LocalGroupSearchTask extends AsyncTask<Void, Object, Void> {
        public String query;
        public int page;
        public ArrayList<String> excludedIds;
        public LinearLayout listLayout;

        public LocalGroupSearchTask(String q, int page, ArrayList<String> excluded) {
            this.query = q;
            this.page = page;
            if (excluded != null) {
                this.excludedIds = excluded;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            listLayout = resultList;
            if (page == 1) {
                listLayout.removeAllViews();
            }
            else if (listLayout.findViewWithTag(-1) != null) {
                listLayout.removeView(listLayout.findViewWithTag(-1));
            }
            setProgressVisible(true);
        }

        @Override
        public Void doInBackground(Void... params) {
            if (query.equals(((EditText)findViewById(ViewIds.ra)).getText().toString().toLowerCase()) == false) {
                return null;
            }
            if (target != SearchTarget.Group) {
                return null;
            }

            BaseDatabase db = AppDatabase.getInstance(activity);
            try {
                db.beginTransaction(false);

                if (excludedIds == null) {
                    excludedIds = new ArrayList<String>();

                    // search system-created groups
                    if (AppSettings.friendIds.length() > 0) {
                        // The group query runs only when friendIds is non-empty; otherwise the
                        // list stays empty and the search-online row appears at once. Names match
                        // as for users: a prefix of the name or of any word after a space.
                        Cursor c = db.rawQuery("SELECT groupid " +
                                               "FROM groups " +
                                               "WHERE ((LOWER(groupname) LIKE '" + BaseDatabase.escapeQuotes(query) + "%') OR " +
                                                      "(LOWER(groupname) LIKE '% " + BaseDatabase.escapeQuotes(query) + "%')) " +
                                               "AND issystemcreated = 1");
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            while (c.isAfterLast() == false) {
                                if (excludedIds.contains(c.getString(c.getColumnIndex("groupid"))) == false) {
                                    excludedIds.add(c.getString(c.getColumnIndex("groupid")));
                                }
                                c.moveToNext();
                            }
                        }
                        c.close();
                    }
                }

                if (excludedIds.size() > 0) {
                    // The page slice comes from LIMIT offset, count; page 1 is LIMIT 0, 25.
                    Cursor c = db.rawQuery("SELECT * FROM groups " +
                                            "WHERE groupid IN (" + AppUtils.joinWithComma(excludedIds) + ") " +
                                            "LIMIT " + ((page - 1) * pageSize) + ", " + pageSize);
                    // Same page arithmetic as for users: after page 1 with 25 rows and 40 IDs, 25
                    // < 40 gives a load-more row.
                    int currentCount = ((page - 1) * pageSize) + c.getCount();
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        while (c.isAfterLast() == false) {
                            publishProgress(createGroupItem(c));
                            c.moveToNext();
                        }
                    }

                    resultScroll.setAlmostScrolledBottomRunnable(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (listLayout.findViewWithTag(-1) != null) {
                                    listLayout.findViewWithTag(-1).performClick();
                                }
                            }
                        }
                    );

                    c.close();
                    if ((currentCount < excludedIds.size())) {
                        publishProgress("nextpage");
                    }
                    else {
                        publishProgress("searchonline");
                    }
                }
                else {
                    // no local cache at all
                    publishProgress("searchonline");
                }

                db.markTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
            return null;
        }

        /**
         * Same handling as the local user task, but it checks the Group tab, chains to
         * OnlineGroupSearchTask and ignores any exception thrown while updating the list.
         */
        @Override
        public void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            try {
                if (query.equals(((EditText)findViewById(ViewIds.ra)).getText().toString().toLowerCase()) == false) {
                    return;
                }
                if (target != SearchTarget.Group) {
                    return;
                }

                if (values[0] instanceof View) {
                    listLayout.addView((View)values[0]);
                }
                else if (values[0] instanceof String) {
                    if (values[0].toString().equals("nextpage")) {
                        View progressRow = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.x, listLayout, false);
                        ((TextView)progressRow).setText(StringRes.h8);
                        progressRow.setTag(-1);
                        progressRow.setOnClickListener(
                            new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AsyncTask searchTask = new LocalGroupSearchTask(query, page + 1, excludedIds);
                                    if (AppUtils.isHoneycombOrLater() == true) {
                                        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                    }
                                    else {
                                        searchTask.execute(new Void[0]);
                                    }
                                }
                            }
                        );
                        listLayout.addView(progressRow);
                    }
                    else if (values[0].toString().equals("searchonline") == true) {
                        View progressRow = createSearchOnlineItem(listLayout, query);
                        progressRow.setOnClickListener(
                            new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AsyncTask searchTask = new OnlineGroupSearchTask(query, 1, excludedIds, null);
                                    if (AppUtils.isHoneycombOrLater() == true) {
                                        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                    }
                                    else {
                                        searchTask.execute(new Void[0]);
                                    }
                                }
                            }
                        );
                        listLayout.addView(progressRow);
                    }
                }
            }
            catch (Exception ex) {
                // ignored
            }
        }

        /**
         * Hides progress only while this task is current; exceptions are ignored, as in
         * onProgressUpdate.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (query.equals(((EditText)findViewById(ViewIds.ra)).getText().toString().toLowerCase()) == false) {
                    return;
                }
                if (target != SearchTarget.Group) {
                    return;
                }
                setProgressVisible(false);
            }
            catch (Exception ex) {
                // ignored
            }
        }
    }

    /**
     * Online group search built like OnlineUserSearchTask. It sends the query to the group
     * endpoint and builds rows with createGroupJsonItem. The results are not saved locally.
     */
    public class OnlineGroupSearchTask extends AsyncTask<Void, Object, Void> {
        public String query;
        public int page;
        public ArrayList<String> excludedIds;

        public JSONArray resultsJson;
        public LinearLayout listLayout;

        public OnlineGroupSearchTask(String q, int page, ArrayList<String> excluded, JSONArray resultsJson) {
            this.query = q;
            this.page = page;
            if (excluded != null) {
                this.excludedIds = excluded;
            }
            if (resultsJson != null) {
                this.resultsJson = resultsJson;
            }
        }

        /**
         * Same row bookkeeping as the online user task: on page 1 the loading row -3 is added and
         * the search-online row -2 removed; on later pages the load-more row -1 is removed.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            listLayout = resultList;
            if (page == 1) {
                View loadingRow = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.w, listLayout, false);
                loadingRow.setTag(-3);  // loading item in list
                listLayout.addView(loadingRow);
                if ((listLayout.findViewWithTag(-2) != null)) {
                    listLayout.removeView(listLayout.findViewWithTag(-2));
                }
            }
            else if (listLayout.findViewWithTag(-1) != null) {
                listLayout.removeView(listLayout.findViewWithTag(-1));
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            // A catch-all that ignores exceptions wraps the whole background step, so any failure
            // ends the task with only the rows already published.
            try {
                if (query.equals(((EditText)findViewById(ViewIds.ra)).getText().toString().toLowerCase()) == false) {
                    return null;
                }
                if (target != SearchTarget.Group) {
                    return null;
                }

                if (this.resultsJson == null) {
                    // The query is sent as gname, with the locally matched group IDs as exclude.
                    String params2 = "gname=" + AppUtils.urlEncode(query) +
                                     "&exclude=" + AppUtils.joinWithComma(excludedIds);
                    SyncApi.ApiResponse apiRes = SyncApi.requestSync(activity,
                                                            "groups/search-group.php",
                                                            params2);
                    publishProgress("removeloading");
                    boolean trySearchAgain = false;

                    // Same status handling as users: success keeps the array, -2 shows an
                    // empty-result row, and -99 or any other failure toasts and offers a retry
                    // row.
                    if (apiRes.isSuccess() == true) {
                        try {
                            resultsJson = apiRes.array;
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            trySearchAgain = true;
                        }
                    }
                    else if (apiRes.hasStatus(-2) == true) {
                        // empty list
                        publishProgress("noresult");
                    }
                    else if (apiRes.matchesStatus("-99") == true) {
                        publishProgress("toast", StringRes.R5);
                        trySearchAgain = true;
                    }
                    else {
                        publishProgress("toast", StringRes.C7);
                        trySearchAgain = true;
                    }
                    if (trySearchAgain == true) {
                        publishProgress("searchonline");
                        return null;
                    }
                }

                if ((this.resultsJson == null) || (this.resultsJson.length() == 0)) {
                    // nothing more to show
                    return null;
                }

                // load one page at a time
                int startIndex = ((page - 1) * pageSize);
                int endIndex = startIndex + pageSize;

                // Same page slice as for users; indices past the end throw JSONException and are
                // skipped, so a 30-item array gives 25 rows and then 5.
                for (int i = startIndex; i < (startIndex + pageSize); i++) {
                    try {
                        publishProgress(createGroupJsonItem(resultsJson.getJSONObject(i)));
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                resultScroll.setAlmostScrolledBottomRunnable(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (listLayout.findViewWithTag(-1) != null) {
                                listLayout.findViewWithTag(-1).performClick();
                            }
                        }
                    }
                );
                // The load-more row appears only while endIndex is below the array length.
                if ((endIndex < resultsJson.length())) {
                    publishProgress("nextpage");
                }
            }
            catch (Exception ex) {
                // ignored
            }
            return null;
        }

        /**
         * Same markers as the online user task, but it checks the Group tab. Load-more passes the
         * array on to page+1, and exceptions during handling are ignored.
         */
        @Override
        public void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            try {
                if (query.equals(((EditText)findViewById(ViewIds.ra)).getText().toString().toLowerCase()) == false) {
                    return;
                }
                if (target != SearchTarget.Group) {
                    return;
                }

                if (values[0] instanceof View) {
                    listLayout.addView((View)values[0]);
                }
                else if (values[0] instanceof String) {
                    if (values[0].toString().equals("nextpage")) {
                        View progressRow = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.x, listLayout, false);
                        ((TextView)progressRow).setText(StringRes.h8);
                        progressRow.setTag(-1);
                        progressRow.setOnClickListener(
                            new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AsyncTask searchTask = new OnlineGroupSearchTask(query, page + 1, excludedIds, resultsJson);
                                    if (AppUtils.isHoneycombOrLater() == true) {
                                        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                    }
                                    else {
                                        searchTask.execute(new Void[0]);
                                    }
                                }
                            }
                        );
                        listLayout.addView(progressRow);
                    }
                    else if (values[0].toString().equals("searchonline") == true) {
                        View progressRow = createSearchOnlineItem(listLayout, query);
                        progressRow.setOnClickListener(
                            new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AsyncTask searchTask = new OnlineGroupSearchTask(query, 1, excludedIds, null);
                                    if (AppUtils.isHoneycombOrLater() == true) {
                                        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                    }
                                    else {
                                        searchTask.execute(new Void[0]);
                                    }
                                }
                            }
                        );
                        listLayout.addView(progressRow);
                    }
                    else if (values[0].toString().equals("toast")) {
                        AppUtils.showToastFromResource(activity, AppUtils.parseIntOrZero(values[1].toString()));
                        return;
                    }
                    else if (values[0].toString().equals("removeloading")) {
                        if (listLayout.findViewWithTag(-3) != null) {
                            // loading item in list
                            listLayout.removeView(listLayout.findViewWithTag(-3));
                        }
                    }
                    else if (values[0].toString().equals("noresult")) {
                        View emptyRow = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.x, listLayout, false);
                        ((TextView)emptyRow).setText(StringRes.ea);
                        listLayout.addView(emptyRow);
                    }
                }
            }
            catch (Exception ex) {
                // ignored
            }
        }

        /**
         * Only repeats the query and tab checks; no change to the list or progress follows.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (query.equals(((EditText)findViewById(ViewIds.ra)).getText().toString().toLowerCase()) == false) {
                    return;
                }
                if (target != SearchTarget.Group) {
                    return;
                }
            }
            catch (Exception ex) {
                // ignored
            }
        }
    }

    /**
     * The two tabs. The value held in target decides which task the watcher starts and which
     * running tasks still accept their results.
     */
    public enum SearchTarget {
        User,
        Group
    }
}
