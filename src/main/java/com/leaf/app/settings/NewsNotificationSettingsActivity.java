/*
 * Lets the user choose which groups send news notifications: it fetches the server's list of
 * stopped group ids, shows one checkable row for each group stored locally, and posts the edited
 * list back. The activity closes at once when the "settings_show_news_notification" setting is
 * "0". reloadData fills stopGroupIds and builds the rows. The checkbox listeners then add ids to
 * or remove them from that same list and set hasChanges, and saveSettings sends the list joined
 * with commas. hasChanges decides whether Back asks before leaving.
 */
package com.leaf.app.settings;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.AppUtils;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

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

public class NewsNotificationSettingsActivity extends BaseActivity {
	/**
	 * Set by any checkbox change, even one that returns a box to its first state, and cleared only
	 * after a successful save.
	 */
	public boolean hasChanges = false;
	/**
	 * Ids of groups whose news notifications are stopped, kept as decimal strings so they compare
	 * equal to the checkbox tags' toString form. Stays null until a load succeeds.
	 */
	public ArrayList<String> stopGroupIds;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the value is "0" the activity finishes before any layout is set or data is
		// requested.
		if (AppDatabase.getSettingValue(activity, "settings_show_news_notification").equals("0")) {
			// This feature is not available
    		finish();
			return;
		}

		setContentView(ViewResIds.activity_news_notification_settings);
		setSideMenuEnabled(false, true);
		setHeader(getString(StringRes.settings), getString(StringRes.news_notifications));
		scheduleReload();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void reloadData() {
        // The "get=1" request returns the current stop list. Responses that arrive after the
        // activity is gone are ignored.
        SyncApi.requestWithLoading(activity, "user/notification-settings.php", "type=news&get=1", new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                if (activity == null) {
                    return;
                }
                
                if (response.isSuccess()) {
			    	// Main container
			    	final LinearLayout theList = (LinearLayout) findViewById(ViewIds.list_container);
			    	
					// The Save button is installed only after a successful load, so saveSettings
					// always sees a filled stopGroupIds.
					setTextButton(1, getString(StringRes.save), new View.OnClickListener() {
						public final void onClick(View v) {
							saveSettings();
						}
					});

			    	// Headers
			    	__addDarkGrayTextView(theList, StringRes.news_notifications_description);
			        
			        // Query groups data
			    	final BaseDatabase db = AppDatabase.getInstance(activity);
			        try {
				        // The transaction is marked successful only if parsing and row building
				        // finish. A JSONException, for example from a missing "stop_id_group",
				        // leaves it unmarked and the list may be left partly built. The finally
				        // block always ends the transaction.
				        db.beginTransaction(false);
	
				        JSONArray stopIdsObj = response.json.getJSONArray("stop_id_group");
				        stopGroupIds = new ArrayList<String>();
				        if(stopIdsObj.length() > 0){
				        	for (int i = 0; i < stopIdsObj.length(); i++) {
				        		// Each id is read as an int and turned into a string, so JSON 7
				        		// becomes "7". This matches the "" + groupId and tag forms used
				        		// below.
				        		stopGroupIds.add("" + stopIdsObj.getInt(i));
				        	}
				        }
				        
				        Cursor cursor = db.rawQuery("SELECT * FROM groups");
			            if (cursor.getCount() > 0) {
			            	final int imageSize = UiHelper.dpToPx(activity, 50);
	
			            	cursor.moveToFirst();
			                while (!cursor.isAfterLast()) {
			                	final int groupId = cursor.getInt(cursor.getColumnIndex("groupid"));
			                	final ImageViewHolder holder = new ImageViewHolder(activity, theList);
			                	holder.getThumbView().setGroupPhoto(groupId, imageSize);
			                	holder.setTitle(cursor.getString(cursor.getColumnIndex("groupname")));
			                	holder.setCheckable(true);
	
			                	final CheckBox checkBox = holder.views.checkBox;
			                	checkBox.setVisibility(View.VISIBLE);
			                	// Checked means notifications are on. For example, with a stop
			                	// list of ["7"], group 7 shows unchecked and group 8 shows
			                	// checked.
			                	checkBox.setChecked(true);
			                	if(stopGroupIds != null && stopGroupIds.contains("" + groupId)) {
			                		// Notifications stopped for this group
			                		checkBox.setChecked(false);
			                	}

			                	checkBox.setTag(groupId);
			                	// The listener is attached after the initial setChecked calls, so
			                	// building the rows never sets hasChanges.
			                	checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		                			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                				if (buttonView.getTag() != null) {
		                					hasChanges = true;

		                					final String iId = buttonView.getTag().toString();
		                					// Checking a box removes its id and unchecking adds
		                					// it, and the contains checks keep the list free of
		                					// duplicates. For example, unchecking group 8 adds "8"
		                					// and checking it again removes it, but hasChanges
		                					// stays true.
		                					if(isChecked) {
		                						// Checked, remove from array
		                						if (stopGroupIds.contains(iId)) {
				                					// iId is a String, so this is remove(Object), which
				                					// removes by value and not by index.
				                					stopGroupIds.remove(iId);
					                			}
		                					}
		                					else {
		                						// Unchecked, add to array
			                					if (!stopGroupIds.contains(iId)) {
			                						stopGroupIds.add(iId);
					                			}
		                					}
		                				}
		                			}
		                		});
	
			        			// A tap anywhere on the row toggles the box, which runs the
			        			// listener above.
			        			holder.setOnClickListener(new View.OnClickListener() {
			                		public void onClick(View view) {
			                			checkBox.toggle();
			                		}
			                	});
	
			        			theList.addView(holder.getView());
	
			                    cursor.moveToNext();
			                }
			            }
			            cursor.close();
	
				        db.markTransactionSuccessful();
				    }
			    	catch(JSONException e) {
			    		e.printStackTrace();
			    	}
				    finally {
				        db.endTransaction();
				    }
                }
            }
        });
	}
    
    @Override
    public void onBackPressed() {
    	// When handleBackPressed returns false, the press goes no further.
    	if (handleBackPressed() == false) {
    		return;
    	}
        
        if (hasChanges) {
        	// With unsaved edits, the listener finishes the activity without saving. The null
        	// second listener means the other button only closes the dialog.
        	UiHelper.showConfirmDialogRes(activity, StringRes.unsaved_changes_title, StringRes.unsaved_changes_message,
        		StringRes.discard, StringRes.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, null);
        }
        else {
        	super.onBackPressed();
        }
    }
    
    /**
     * Save settings
     */
    public final void saveSettings() {
    	__showLoadingIndicator(false);
    	
		// A stop list of ["7","12"] produces "stop_id_group=7,12".
		String params = "type=news&save=1&stop_id_group=" + AppUtils.joinWithComma(stopGroupIds);
    	
		SyncApi.requestAsync(activity, "user/notification-settings.php", params, new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                if (activity == null) {
                    return;
                }
                
            	// The indicator is hidden before the result is checked, so it clears on failure as
            	// well as on success.
            	__hideLoadingIndicator();
    
                if (response.isSuccess()) {
                	// hasChanges is cleared before finish. On failure the activity stays open and
                	// keeps the edits.
                	hasChanges = false;
                	AppUtils.showToastFromResource(activity, StringRes.settings_saved);
                	finish();
                }
                else {
                	response.showToastError(activity);
                }
            }
        });
    }
}
