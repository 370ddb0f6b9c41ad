/*
 * Lists pending requests to join groups and lets the user approve or reject each one. reloadData
 * fetches the request state, writes each group's requestedtojoin value into the local groups table
 * and stores the returned users. loadRequests then builds rows from those tables, not from the
 * reply. Each row gets an approve and a reject listener that hold the row and its layout. Both
 * pass SyncApi.respondJoinRequestConfirm a runnable that removes the row and shows the empty-state
 * text when the layout empties.
 */
package com.leaf.app.settings;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.net.ContactDialogs;
import app.net.NotificationHelper;
import app.net.SyncApi;
import app.net.SyncApi.ApiResponse;
import app.net.SyncApi.ResponseListener;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinGroupRequestActivity extends BaseActivity {
    @Override public void reloadData() {
        // On a reply that is not a success, nothing is written and nothing is drawn.
        SyncApi.requestWithLoading(activity, "groups/refresh-group-requests.php", null, new ResponseListener() {
            @Override public void onResponse(ApiResponse response) {
                if (activity == null)
                    return;

                if (response.isSuccess()) {
                    try {
                        JSONObject json = response.json;

                        JSONArray groups = json.getJSONArray("groups");

                        if (groups.length() > 0) {
                            for (int i = 0; i < groups.length(); i++) {
                                JSONObject object = groups.getJSONObject(i);

                                // Each group is updated in its own executeAtomically call. Single
                                // quotes in the value are doubled so it stays inside the SQL
                                // string literal, while groupid is an int and needs no quoting.
                                AppDatabase.getInstance(activity).executeAtomically("UPDATE groups SET requestedtojoin = '" + object.getString("requestedtojoin").replace("'", "''") + "' WHERE groupid = " + object.getInt("groupid"));
                            }
                        }

                        JSONArray users = json.getJSONArray("users");

                        // Users are saved before loadRequests so its users query can find the
                        // requesters' names.
                        if (users.length() > 0)
                            AppDatabase.saveUsers(activity, users);

                        // Runs only after every group and user is stored; a JSONException stops
                        // before it and no rows are drawn.
                        loadRequests();
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public final void loadRequests() {
        BaseDatabase database = AppDatabase.getInstance(activity);

        LinearLayout layout = (LinearLayout)findViewById(ViewIds.content_layout);

        // 50 dp is converted once to pixels and used as both width and height of each requester
        // photo.
        int px = UiHelper.dpToPx(activity, 50);

        try {            
            database.beginTransaction(false);
            
            // Groups with an empty requestedtojoin are excluded here; the rest still go through
            // toUserIdList.
            Cursor cursor = database.rawQuery("SELECT requestedtojoin, groupname, groupid FROM groups WHERE requestedtojoin <> ''");
            // The empty-state text is added only when this query finds no group at all; groups
            // skipped inside the loop don't trigger it.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // requestedtojoin holds comma-separated IDs. A group whose value yields no
                    // numeric ID is skipped, and the cursor is moved first so the loop still
                    // advances.
                    String requestedtojoin = toUserIdList(cursor.getString(cursor.getColumnIndex("requestedtojoin")));
                    if (requestedtojoin.length() == 0) {
                        cursor.moveToNext();
                        continue;
                    }
                
                    final int groupid = cursor.getInt(cursor.getColumnIndex("groupid"));
                    final String groupname = cursor.getString(cursor.getColumnIndex("groupname"));

                    // The cleaned list goes straight into the IN clause and holds only parsed
                    // numbers and commas; for example, "12,7" selects users 12 and 7.
                    Cursor cursor2 = database.rawQuery("SELECT * FROM users WHERE userid IN (" + requestedtojoin + ")");
                    if (cursor2.getCount() > 0) {
                        cursor2.moveToFirst();
                        while (!cursor2.isAfterLast()) {
                            // Inflated with attachToRoot false so the row can be filled in before
                            // addView appends it.
                            View requestView = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.join_request_row, layout, false);
          
                            final int userid = cursor2.getInt(cursor2.getColumnIndex("userid"));
          
                            String name = cursor2.getString(cursor2.getColumnIndex("name"));

                            String contactName = cursor2.getString(cursor2.getColumnIndex("contact_name"));
          
                            // A non-empty contact name replaces the user's own name in the row
                            // text.
                            if (contactName.length() > 0)
                                name = contactName;

                            ((TextView)requestView.findViewById(ViewIds.request_text)).setText(String.format(getString(StringRes.join_request_format), name, groupname));
                            
                            final MyImageView authorImageView = (MyImageView)requestView.findViewById(ViewIds.user_photo);
                            authorImageView.setVisibility(View.VISIBLE);
                            // The photo comes from server_url plus the profile-photo path for this
                            // userid with thumbnail=1, shown at px by px.
                            authorImageView.setUrlWithSize(activity.getString(StringRes.server_url) + "/user/get-profile-photo.php?userid=" + userid + "&thumbnail=1",
                                                           DrawableResIds.default_user_photo, "user-", px, px);
                            authorImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ContactDialogs.showUserActionsSimple(activity, userid, false);
                                }
                            });
                          
                            // Each button gets its own listener object holding this row, so an
                            // answer removes exactly that row.
                            requestView.findViewById(ViewIds.approve_button).setOnClickListener(new ApproveRequestListener(this, userid, groupid, groupname, layout, requestView));
                          
                            requestView.findViewById(ViewIds.reject_button).setOnClickListener(new RejectRequestListener(this, userid, groupid, groupname, layout, requestView));
        
                            requestView.setClickable(false);
          
                            layout.addView(requestView);
        
                            cursor2.moveToNext();
                        }
                    }

                    // The inner cursor is closed per group, before the outer cursor moves on.
                    cursor2.close();
                    
                    cursor.moveToNext();
                }
            }
            else
                __addNoneAtTheMomentTextView(layout);

            cursor.close();
            
            database.markTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Turns a comma-separated ID string into a list of numbers: blank and non-numeric parts are
     * dropped and each kept part is re-printed as a long. Example: " 12, ,abc,007" gives "12,7";
     * null or all-invalid input gives "".
     */
    private static String toUserIdList(String ids) {
        StringBuilder list = new StringBuilder();
        if (ids == null)
            return "";
        for (String part : ids.split(",")) {
            String trimmed = part.trim();
            if (trimmed.length() == 0)
                continue;
            try {
                long id = Long.parseLong(trimmed);
                // The comma goes before each ID after the first, so the result has no leading or
                // trailing comma.
                if (list.length() > 0)
                    list.append(',');
                list.append(id);
            }
            catch (NumberFormatException ex) {
                // skip entries that are not user IDs
            }
        }
        return list.toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //--BACK KEY
    
    @Override
    public void onBackPressed() {
        if (!handleBackPressed())
            return;

        super.onBackPressed();
    }
    
    //--APP CALLBACKS
  
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(ViewResIds.settings_page);

        setSideMenuEnabled(false, true);
                
        showTitle(getString(StringRes.join_group_requests));

        // Clears the notification tagged newjoinrequest when this screen is opened.
        NotificationHelper.cancelNotificationByTag(activity, "newjoinrequest");
        
        scheduleReload();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * @see JoinGroupRequestActivity#loadRequests()
     */
    static final class ApproveRequestListener implements View.OnClickListener {
      /**
       * The outer screen: its activity field is what SyncApi receives, and the runnable uses it to
       * add the empty-state text.
       */
      private final JoinGroupRequestActivity activity;
      private final int userId;
      private final int groupId;
      private final String groupName;
      /**
       * layout and row are read by RemoveApprovedRowRunnable to take this row out after the
       * answer.
       */
      private final LinearLayout layout;
      private final View row;

      ApproveRequestListener(JoinGroupRequestActivity activity, int userId, int groupId,
                             String groupName, LinearLayout layout, View row) {
        this.activity = activity;
        this.userId = userId;
        this.groupId = groupId;
        this.groupName = groupName;
        this.layout = layout;
        this.row = row;
      }

      @Override
      public void onClick(View v) {
        // The fifth argument is true here and false in the reject listener, and the last argument
        // is the other way round; the runnable built from this listener is handed to SyncApi.
        SyncApi.respondJoinRequestConfirm(activity.activity, userId, groupId, groupName,
                                          true, new RemoveApprovedRowRunnable(this), true, false);
      }
    }

    static final class RemoveApprovedRowRunnable implements Runnable {

      private final ApproveRequestListener listener;

      RemoveApprovedRowRunnable(ApproveRequestListener listener) {
        this.listener = listener;
      }

      @Override
      public void run() {
        // Removes only this listener's row; if that leaves the layout with no children, the
        // empty-state text is added so the screen isn't blank.
        listener.layout.removeView(listener.row);

        if (listener.layout.getChildCount() == 0) {
          listener.activity.__addNoneAtTheMomentTextView(listener.layout);
        }
      }
    }

    /**
     * @see JoinGroupRequestActivity#loadRequests()
     */
    static final class RejectRequestListener implements View.OnClickListener {
      private final JoinGroupRequestActivity activity;
      private final int userId;
      private final int groupId;
      private final String groupName;
      /**
       * layout and row are read by RemoveRejectedRowRunnable, as in the approve path.
       */
      private final LinearLayout layout;
      private final View row;

      RejectRequestListener(JoinGroupRequestActivity activity, int userId, int groupId, String groupName,
                            LinearLayout layout, View row) {
        this.activity = activity;
        this.userId = userId;
        this.groupId = groupId;
        this.groupName = groupName;
        this.layout = layout;
        this.row = row;
      }

      @Override
      public void onClick(View v) {
        // This call differs from the approve call only in the fifth and last arguments and the
        // runnable type.
        SyncApi.respondJoinRequestConfirm(activity.activity, userId, groupId, groupName, false,
                                          new RemoveRejectedRowRunnable(this), true, true);
      }
    }

    static final class RemoveRejectedRowRunnable implements Runnable {

      private final RejectRequestListener listener;

      RemoveRejectedRowRunnable(RejectRequestListener listener) {
        this.listener = listener;
      }

      @Override
      public void run() {
        // Same removal as RemoveApprovedRowRunnable, reached through the reject listener's fields.
        listener.layout.removeView(listener.row);

        if (listener.layout.getChildCount() == 0) {
          listener.activity.__addNoneAtTheMomentTextView(listener.layout);
        }
      }
    }
}
