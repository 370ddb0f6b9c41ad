/*
 * Shows the users whose ids are in AppSettings.blockedIds, reading each one from the local users
 * table and inflating a row with profile photo and name. Each row gets a UserClickListener that
 * asks SyncApi to unblock that user. On success, RemoveViewRunnable removes the row. When there
 * are no ids or no matching rows, placeholder text is shown instead.
 */
package com.leaf.app.settings;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.net.AppSettings;
import com.leaf.app.view.MyImageView;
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

public class SelectedUsersActivity extends BaseActivity {
  /**
   * Static accessor that lets UserClickListener reach the base class's activity field for this
   * screen.
   */
  public static BaseActivity activityOf(SelectedUsersActivity screen) {
    return screen.activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(ViewResIds.activity_list);
    setSideMenuEnabled(false, true);
    setTitleResource(StringRes.blocked_users_title);

    runWithRetry(new Runnable() {
      @Override
      public void run() {
        reloadData();
      }
    });
  }

  @Override
  public void reloadData() {
    LinearLayout list = (LinearLayout) findViewById(ViewIds.list_container);

    // An empty id string means nothing is blocked, so the placeholder is shown without opening the
    // database.
    if (AppSettings.blockedIds.length() == 0) {
      __addNoneAtTheMomentTextView(list);
      return;
    }

    BaseDatabase myDB = AppDatabase.getInstance(activity);

    try {
      myDB.beginTransaction(false);
      // blockedIds is inserted into the IN list as-is, so it must already be a comma-separated
      // list of ids. For example, "4,17" gives "IN (4,17)".
      String query = "SELECT * FROM users WHERE userid IN (" + AppSettings.blockedIds + ")";
      Cursor res =  myDB.rawQuery(query);

      if (res.getCount() > 0) {
        // Profile photos are requested at 50 dp converted to pixels for this screen.
        int width = UiHelper.dpToPx(activity, 50);

        res.moveToFirst();
        while (!res.isAfterLast()) {
          View listItem = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.item_user_row, list, false);

          final int user_id = res.getInt(res.getColumnIndex("userid"));
          String name = res.getString(res.getColumnIndex("name"));
          String contact_name = res.getString(res.getColumnIndex("contact_name"));

          // A non-empty contact name is shown; an empty one falls back to the user's own name.
          // Either way, name ends up holding the displayed text.
          if (!(contact_name.length() > 0))
            contact_name = name;
          name = contact_name;

          listItem.findViewById(ViewIds.row_first_extra).setVisibility(View.GONE);
          listItem.findViewById(ViewIds.row_second_extra).setVisibility(View.GONE);

          MyImageView profileImageView = (MyImageView) listItem.findViewById(ViewIds.profile_image);
          profileImageView.setVisibility(View.VISIBLE);
          profileImageView.setProfilePhoto(user_id, width);

          listItem.findViewById(ViewIds.name_text).setVisibility(View.VISIBLE);
          ((TextView)listItem.findViewById(ViewIds.name_text)).setText(name);

          listItem.findViewById(ViewIds.row_action).setVisibility(View.VISIBLE);

          // The listener keeps the list and this exact row, so a successful unblock removes only
          // this view.
          listItem.setOnClickListener(new UserClickListener(this, user_id, list, listItem));

          list.addView(listItem);
          res.moveToNext();
        }
      }
      else
        __addNoneAtTheMomentTextView(list);
      res.close();

      // Success is marked only after all rows are read, so an exception skips it. The finally
      // block still ends the transaction either way.
      myDB.markTransactionSuccessful();
    }
    finally {
      myDB.endTransaction();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override public void onBackPressed() {
    if (!handleBackPressed())
      return;
    super.onBackPressed();
  }
}
