/*
 * Lets the user choose which groups in the local groups table are private, and saves that choice
 * to the server. reloadData fetches the current private IDs and keeps them as strings in
 * hiddenGroupIds. It then builds one checkable row per group, where checked means not private.
 * Each checkbox change edits hiddenGroupIds and sets hasUnsavedChanges. saveGroupPrivacy sends the
 * list and closes the screen on success, and onBackPressed asks before discarding edits.
 */
package com.leaf.app.settings;

import app.address.AppDatabase;
import app.ui.form.ImageViewHolder;
import app.model.BaseActivity;
import app.net.SyncApi;
import app.net.SyncApi.ApiResponse;
import app.net.SyncApi.ResponseListener;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import app.util.AppUtils;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupPrivacyActivity extends BaseActivity {
  /**
   * Set by any checkbox change and cleared only after a successful save; onBackPressed reads it to
   * decide whether to confirm.
   */
  public boolean hasUnsavedChanges;
  /**
   * Holds group IDs as decimal strings, so the server's ints and the checkbox tags compare by
   * text; it is null until the first reply is parsed.
   */
  public ArrayList<String> hiddenGroupIds;
  
  public GroupPrivacyActivity() {
    hasUnsavedChanges = false;
  }
  
  @Override public void reloadData() {
      // On a reply that is not a success, nothing is drawn and no Save button appears.
      SyncApi.requestWithLoading(activity, "user/get-group-privacy.php", null, new ResponseListener() {
          @Override public void onResponse(ApiResponse response) {
              if (activity == null)
                  return;

              if (response.isSuccess()) {
                  LinearLayout layout = (LinearLayout)findViewById(ViewIds.content_layout);

                  // Shared by the Save button, this listener saves whatever hiddenGroupIds holds
                  // at click time.
                  View.OnClickListener l = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveGroupPrivacy();
                    }
                  };

                  __addDarkGrayTextView(layout, StringRes.group_privacy_description);
                  
                  BaseDatabase database = AppDatabase.getInstance(activity);

                  // The groups table is read inside a transaction that is marked successful only
                  // when parsing and drawing both finish; endTransaction in finally runs either
                  // way.
                  try {
                      database.beginTransaction(false);
                      
                      JSONObject json = response.json;

                      JSONArray privateIds = json.getJSONArray("private");
                      
                      // Create a list of private group IDs so as to check the checkboxes of non-private groups.
                      hiddenGroupIds = new ArrayList<String>();
                      // The list is rebuilt on each reply, so earlier edits are dropped. Example:
                      // private [3, 5] gives ["3", "5"].
                      if (privateIds.length() > 0) {
                          for (int i = 0; i < privateIds.length(); i++)
                              hiddenGroupIds.add("" + privateIds.getInt(i));
                      }

                      Cursor cursor = database.rawQuery("SELECT * FROM groups");
                      if (cursor.getCount() > 0) {
                          int px = UiHelper.dpToPx(activity, 50);

                          cursor.moveToFirst();
                          while (!cursor.isAfterLast()) {
                              int groupId = cursor.getInt(cursor.getColumnIndex("groupid"));

                              ImageViewHolder holder = new ImageViewHolder(activity, layout);
                                
                              holder.getThumbView().setGroupPhoto(groupId, px);

                              holder.setName(cursor.getString(cursor.getColumnIndex("groupname")));
                                
                              holder.setSelectable(true);
                              final CheckBox checkBox = holder.views.checkBox;
                              checkBox.setVisibility(View.VISIBLE);

                              // Every row starts checked and is unchecked only when its ID is in
                              // the private list. With private [3, 5], group 5 shows unchecked and
                              // group 4 checked.
                              checkBox.setChecked(true);
                                
                              if ((hiddenGroupIds != null) && hiddenGroupIds.contains("" + groupId))
                                  checkBox.setChecked(false);

                              // The tag carries the Integer group ID, and its toString gives the
                              // same text as the "" + int form stored in hiddenGroupIds, so
                              // contains and remove match.
                              checkBox.setTag(groupId);
                        
                              checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                  @Override
                                  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                      if (buttonView.getTag() != null) {
                                          hasUnsavedChanges = true;
                                          
                                          String groupId = buttonView.getTag().toString();

                                          // Unchecking makes the group private, and the contains
                                          // checks keep each ID in the list at most once. Example:
                                          // unchecking group 4 turns ["3", "5"] into ["3", "5",
                                          // "4"]; checking group 5 again leaves ["3", "4"].
                                          if (!isChecked) {
                                              if (!hiddenGroupIds.contains(groupId))
                                                  hiddenGroupIds.add(groupId);
                                          }
                                          else {
                                              if (hiddenGroupIds.contains(groupId))
                                                  hiddenGroupIds.remove(groupId);
                                          }
                                      }
                                  }
                              });
                                
                              // Tapping anywhere on the row toggles the box, which fires the same
                              // change listener as a direct tap.
                              holder.setRowClickListener(new View.OnClickListener() {
                                  @Override public void onClick(View v) {
                                      checkBox.toggle();
                                  }
                              });
                      
                              layout.addView(holder.getRootView());
                        
                              // Advancing at the end of the loop body is what lets the while loop
                              // reach isAfterLast.
                              cursor.moveToNext();
                          }
                      }

                      cursor.close();
                      
                      database.markTransactionSuccessful();

                      // Save is offered only once the whole private list is read, so a reply
                      // without it can't post a short list.
                      setTextButton(1, getString(StringRes.save), l);
                  }
                  catch (JSONException ex) {
                      ex.printStackTrace();
                  }
                  finally {
                      database.endTransaction();
                  }
              }
          }
      });
  }
  public final void saveGroupPrivacy() {
      // The indicator is hidden again in the callback before the result is handled.
      __showLoadingIndicator(false);
      
      // The body lists only the private IDs, those left unchecked, joined by
      // AppUtils.joinWithComma; checked groups are not sent.
      String postData = "private=" + AppUtils.joinWithComma(hiddenGroupIds);
      
      SyncApi.requestAsync(activity, "user/save-group-privacy.php", postData, new ResponseListener() {
          public void onResponse(ApiResponse response) {
              if (activity == null)
                  return;

              __hideLoadingIndicator();
              
              if (response.isSuccess()) {
                  // Cleared only on success; on failure it stays set, so Back still asks before
                  // discarding.
                  hasUnsavedChanges = false;

                  AppUtils.showToastFromResource(activity, StringRes.saved);
                  
                  finish();
              }
              else
                  response.showToastError(activity);
          }
      });
  }
  //--BACK KEY
  
  @Override
  public void onBackPressed() {
      // When handleBackPressed returns false, the press stops here, before the unsaved-changes
      // check.
      if (!handleBackPressed())
          return;

      if (hasUnsavedChanges) {
          // Only the discard choice has a listener, and it finishes the screen without saving.
          UiHelper.showConfirmDialogRes(activity, StringRes.unsaved_changes_title, StringRes.unsaved_changes_message,
                                        StringRes.discard_changes, StringRes.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        },
                                        null);
      }
      else
          super.onBackPressed();
  }
    
  //--APP CALLBACKS
  
  @Override
  public void onCreate(Bundle icicle) {
      super.onCreate(icicle);

      // The content view is set before scheduleReload because reloadData looks up content_layout
      // in it.
      setContentView(ViewResIds.settings_page);

      setSideMenuEnabled(false, true);
            
      setTitleResource(StringRes.group_privacy);

      scheduleReload();
  }

  @Override
  public void onResume() {
      super.onResume();
  }
  
  @Override
  public void onDestroy() {
      super.onDestroy();
  }
}
