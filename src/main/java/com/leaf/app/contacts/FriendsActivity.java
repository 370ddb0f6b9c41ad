/*
 * Shows the add-friend screen: received and sent friend requests, suggested friends, and tabs for
 * scanning, searching and inviting. reloadData reads the friend, request and sent-request id lists
 * from AppSettings and configures the tabs. It then fills the request sections and the suggestions
 * from the local users table. buildUserRow checks each suggested user against those lists to pick
 * the button state. The shared tagClickListener reads a view's tag to choose between sending a
 * request and showing the user's actions. Request rows remove themselves once their server call
 * succeeds, and a section that empties gets a placeholder.
 */
package com.leaf.app.contacts;

import app.address.AppDatabase;
import app.form.StatusView;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.UserProfile;
import app.net.AppSettings;
import app.net.ContactAction;
import app.net.ContactDialogs;
import app.net.NotificationHelper;
import app.net.SyncApi;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.iwantto.LeafIDCardActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.LayoutResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.common.view.MyScrollView;

import java.util.ArrayList;

public class FriendsActivity extends BaseActivity {
    
    public LinearLayout suggestionsLayout;
    public TextView suggestionsHeader;
    public LinearLayout receivedLayout;
    public LinearLayout sentLayout;
    /**
     * Parsed from AppSettings in reloadData and read by buildUserRow, so these lists must be set
     * before any suggestion row is built.
     */
    public ArrayList<String> friendIds;
    public ArrayList<String> pendingIds;
    /**
     * Filled from the sent-request setting; a user found here gets the request-sent button state.
     */
    public ArrayList<String> rejectedIds;
    /**
     * Becomes true through resetSuggestions once the first reloadData finishes.
     */
    public boolean suggestionsReady = false;
    /**
     * Created lazily at index 0 of the suggestions layout and reused across reloads.
     */
    public StatusView suggestionsView;
    /**
     * Thumbnail edge in pixels for 50 dp, set in reloadData and used by buildUserRow.
     */
    public int thumbnailSize;
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening the screen clears the pending new-friend-request notification, since those
        // requests are listed here.
        NotificationHelper.cancelNotificationByTag(activity, "newfriendrequest");

        setContentView(LayoutResIds.addFriend);

        setSideMenuEnabled(false, true);
        setTitleResource(StringRes.addFriend);

        suggestionsLayout = (LinearLayout) findViewById(ViewIds.suggestionsLayout);
        suggestionsHeader = (TextView) findViewById(ViewIds.suggestionsHeader);
        receivedLayout = (LinearLayout) findViewById(ViewIds.receivedLayout);
        sentLayout = (LinearLayout) findViewById(ViewIds.sentLayout);

        // All sections start hidden; the populate methods reveal only the ones that have rows.
        suggestionsLayout.setVisibility(View.GONE);
        suggestionsHeader.setVisibility(View.GONE);
        receivedLayout.setVisibility(View.GONE);
        sentLayout.setVisibility(View.GONE);

        UiHelper.setImageViewTint((ImageView)findViewById(ViewIds.tintedIcon), Color.parseColor("#999999"));
    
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
        // The dp conversion depends on screen density; for example, 50 dp is 100 px at density 2.
        thumbnailSize = UiHelper.dpToPx(activity, 50);
        // Refreshed on every reload so that button states reflect the latest settings.
        friendIds = AppUtils.splitByComma(AppSettings.friendIds);
        pendingIds = AppUtils.splitByComma(AppSettings.friendRequests);
        rejectedIds = AppUtils.splitByComma(AppSettings.sentFriendRequests);

        findViewById(ViewIds.scannerTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, LeafIDCardActivity.class);
                intent.putExtra("defaulttab", "scanner");
                // Brings an existing instance of the card screen to the front rather than stacking
                // a new one, with the scanner tab requested.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        __hide(ViewIds.hiddenTab);

        findViewById(ViewIds.searchTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openActivity(activity, SearchPickerActivity.class);
            }
        });

        // The tab bar's weight sum follows the number of visible tabs. It is three with search
        // shown, minus one when invite is hidden. With both hidden the sum is 1, so the remaining
        // tab fills the bar.
        int numberOfTabs;

        // Only the exact setting value "1" shows the search tab; any other value hides it.
        if(!AppDatabase.getSettingValue(activity, "add_friend_show_search_tab").equals("1")) {
            __hide(ViewIds.searchTab);
            numberOfTabs = 2;
        } else {
            numberOfTabs = 3;
        }

        findViewById(ViewIds.inviteTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openActivity(activity, ContactSearchActivity.class);
            }
        });

        if(!AppDatabase.getSettingValue(activity, "add_friend_show_invite_tab").equals("1")) {
            __hide(ViewIds.inviteTab);
            numberOfTabs--;
        }

        ((LinearLayout)findViewById(ViewIds.tabBar)).setWeightSum(numberOfTabs);

        ((MyScrollView)findViewById(ViewIds.scrollView)).setHideNonVisibleImages(true);
        
        // populateSuggestions must run before resetSuggestions, because it creates the
        // suggestionsView that resetSuggestions hides.
        populateRequestLists();
        populateSuggestions();
        resetSuggestions();
    }
    
    /**
     * Fills the received and sent request sections from the local users table inside one database
     * transaction. Each section stays hidden when its setting is empty or no stored user matches.
     */
    public final void populateRequestLists() {
        BaseDatabase db = AppDatabase.getInstance(activity);
        
        int thumbnailSize = UiHelper.dpToPx(activity, 50);

        try {
            // The transaction is ended in the finally block even when an exception is thrown. It
            // is marked successful only after both sections were built.
            db.beginTransaction(false);
            
            __setText(ViewIds.receivedHeader, getString(StringRes.receivedRequests));

            if(AppSettings.friendRequests.length() > 0) {
                receivedLayout.setVisibility(View.VISIBLE);

                // The ids come from the comma-separated setting through numericIds, so only digit
                // strings reach the query's IN list.
                String receivedIds = TextUtils.join(",", numericIds(AppUtils.splitByComma(AppSettings.friendRequests)));
                // Newest requests come first; rows with an empty request_date use the constant
                // 99999 in place of the date in the descending sort.
                Cursor cursor = db.rawQuery("SELECT * FROM users WHERE userid IN (" + receivedIds + ") ORDER BY CASE WHEN length(request_date) = 0 THEN 99999 ELSE request_date END DESC");

                if(cursor.getCount() > 0) {
                    // The header shows the match count, e.g. "(3)" for three stored users. This
                    // can be fewer than the ids in the setting when some users are absent from the
                    // table.
                    __setText(ViewIds.receivedHeader, getString(StringRes.receivedRequests) + " (" + cursor.getCount() + ")");
                    cursor.moveToFirst();
                    
                    while(!cursor.isAfterLast()) {
                        LayoutInflater inflater = LayoutInflater.from(activity.getBaseContext());
                        
                        // Inflated with the parent for layout parameters but not attached; it is
                        // added only after its listeners are set.
                        final View view = inflater.inflate(LayoutResIds.friendRow, receivedLayout, false);
                        UserProfile friend = new UserProfile(cursor);
                        
                        // Copied to a final local so the click listeners can use it after the
                        // cursor has moved on.
                        final int userId = friend.userId;
                        
                        ((TextView)view.findViewById(ViewIds.nameText)).setText(friend.name);

                        // The detail line keeps its layout default when no request date is stored.
                        if(friend.requestDate.length() > 0) {
                            ((TextView)view.findViewById(ViewIds.detailText)).setText(AppUtils.formatRelativeDateTimeWithOptions(activity, friend.requestDate, true, false));
                            view.findViewById(ViewIds.detailText).setVisibility(View.VISIBLE);
                        }

                        MyImageView mailPhoto = (MyImageView)view.findViewById(ViewIds.photo);
                        mailPhoto.setVisibility(View.VISIBLE);
                        mailPhoto.setUrlWithSize(activity.getString(StringRes.serverUrl) + "/user/get-profile-photo.php?userid=" + friend.userId + "&thumbnail=1", DrawableResIds.defaultAvatar, "user-", thumbnailSize, thumbnailSize);

                        mailPhoto.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // Tapping the photo opens the user's action menu, limited to the
                                // profile action.
                                ContactDialogs.showUserActions(activity, userId, 0, new ContactAction[] {ContactAction.Profile}, true, true);
                            }
                        });

                        view.findViewById(ViewIds.actionPanel).setVisibility(View.VISIBLE);
                        view.findViewById(ViewIds.primaryButton).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Accept sends true here and decline below sends false. On success
                                // the row is removed, and an emptied section gets the placeholder
                                // text.
                                SyncApi.respondFriendRequestConfirm(activity, userId, true, new Runnable() {
                                    public void run() {
                                        receivedLayout.removeView(view);
                                        
                                        if(receivedLayout.getChildCount() == 0) {
                                            __addNoneAtTheMomentTextView(receivedLayout);
                                        }
                                    }
                                }, true, false);
                            }
                        });

                        view.findViewById(ViewIds.secondaryButton).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                SyncApi.respondFriendRequestConfirm(activity, userId, false, new Runnable() {
                                    public void run() {
                                        receivedLayout.removeView(view);
                                        
                                        if(receivedLayout.getChildCount() == 0) {
                                            __addNoneAtTheMomentTextView(receivedLayout);
                                        }
                                    }
                                }, true, true);
                            }
                        });

                        // Only the buttons and photo react to taps, not the row itself.
                        view.setClickable(false);
                        
                        receivedLayout.addView(view);
                        cursor.moveToNext();
                    }
                } else {
                    receivedLayout.setVisibility(View.GONE);
                }

                cursor.close();
            } else {
                receivedLayout.setVisibility(View.GONE);
            }
            
            __setText(ViewIds.sentHeader, getString(StringRes.sentRequests));
            
            // The sent section mirrors the received one, but with no date line and a single cancel
            // button.
            if(AppSettings.sentFriendRequests.length() > 0) {
                sentLayout.setVisibility(View.VISIBLE);
                
                String sentIds = TextUtils.join(",", numericIds(AppUtils.splitByComma(AppSettings.sentFriendRequests)));
                Cursor cursor = db.rawQuery("SELECT * FROM users WHERE userid IN (" + sentIds + ")");
                
                if(cursor.getCount() > 0) {
                    __setText(ViewIds.sentHeader, getString(StringRes.sentRequests) + " (" + cursor.getCount() + ")");
                    cursor.moveToFirst();
                    
                    while(!cursor.isAfterLast()) {
                        LayoutInflater inflater = LayoutInflater.from(activity.getBaseContext());
                        
                        final View view = inflater.inflate(LayoutResIds.friendRow, sentLayout, false);
                        UserProfile sentFriend = new UserProfile(cursor);
                        
                        final int userId = sentFriend.userId;
                        
                        ((TextView)view.findViewById(ViewIds.nameText)).setText(sentFriend.name);
                        
                        MyImageView mailPhoto = (MyImageView)view.findViewById(ViewIds.photo);
                        mailPhoto.setVisibility(View.VISIBLE);
                        mailPhoto.setUrlWithSize(activity.getString(StringRes.serverUrl) + "/user/get-profile-photo.php?userid=" + userId + "&thumbnail=1", DrawableResIds.defaultAvatar, "user-", thumbnailSize, thumbnailSize);

                        mailPhoto.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                ContactDialogs.showUserActions(activity, userId, 0, new ContactAction[] {ContactAction.Profile}, true, true);
                            }
                        });

                        view.findViewById(ViewIds.actionPanel).setVisibility(View.VISIBLE);
                        // Sent requests have only one action, so the second button is hidden and
                        // the first is relabelled to cancel.
                        view.findViewById(ViewIds.secondaryButton).setVisibility(View.GONE);
                        
                        Button trelateButton = (Button)view.findViewById(ViewIds.primaryButton);
                        
                        trelateButton.setText(StringRes.cancelRequest);
                        trelateButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // After a successful cancel the row is removed, and when none
                                // remain the placeholder appears.
                                SyncApi.cancelSentFriendRequestConfirm(activity, userId, new Runnable() {
                                    public void run() {
                                        sentLayout.removeView(view);

                                        if(sentLayout.getChildCount() == 0) {
                                            __addNoneAtTheMomentTextView(sentLayout);
                                        }
                                    }
                                }, true, true);
                            }
                        });

                        view.setClickable(false);


                        sentLayout.addView(view);
                        cursor.moveToNext();
                    }
                } else {
                    sentLayout.setVisibility(View.GONE);
                }

                cursor.close();
            } else {
                sentLayout.setVisibility(View.GONE);
            }

            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Shows the suggested friends stored in mysettings row 1 as user rows, ordered by the stored
     * list, and skips users that already have a row. With no suggestions it returns once the
     * status view exists.
     */
    public final void populateSuggestions() {
        suggestionsLayout.setVisibility(View.VISIBLE);
        suggestionsHeader.setVisibility(View.GONE);
        
        // Created once and inserted at index 0.
        if(suggestionsView == null) {
            suggestionsView = new StatusView(activity, suggestionsLayout);
            suggestionsLayout.addView(suggestionsView.getView(), 0);
        }
        
        if(suggestionsReady && AppUtils.hasContactsPermission(activity)) {
            long lastSync = AppSettings.lastSyncContact;
        }

        String suggestedFriends = AppDatabase.getInstance(activity).queryFirstString("SELECT suggestedfriends FROM mysettings WHERE rowid = 1");

        // An empty or non-numeric suggestion list leaves the status view as it is and builds
        // nothing.
        ArrayList<String> ids = numericIds(AppUtils.splitByComma(suggestedFriends));

        if(ids.size() == 0) {
            return;
        } else {
            suggestionsView.hide();

            // A placeholder left from an earlier empty state is removed before rows are added.
            __removeNoneAtTheMomentTextView(suggestionsLayout);

            // When the layout holds only the status view, rows are appended after it; otherwise
            // each new row is inserted at index 0.
            boolean addFirst = (suggestionsLayout.getChildCount() != 1);

            BaseDatabase db = AppDatabase.getInstance(activity);

            try {
                db.beginTransaction(false);

                // Builds a CASE that gives the first stored id the highest rank. For example, ids
                // 7, 3, 9 yield WHEN 7 THEN 2 WHEN 3 THEN 1 WHEN 9 THEN 0, so the ascending query
                // returns 9, 3, 7. Appending keeps that order, while inserting each at index 0
                // displays 7, 3, 9.
                String sortOrder = "ORDER BY CASE userid ";

                for(int i = 0; i < ids.size(); i++) {
                    sortOrder += "WHEN " + ids.get(i) + " THEN " + (ids.size() - 1 - i) + " ";
                }

                sortOrder += "END ";

                Cursor cursor = db.rawQuery("SELECT * FROM users WHERE userid IN (" + TextUtils.join(",", ids) + ") " + sortOrder);

                if(cursor.getCount() > 0) {
                	__show(ViewIds.suggestionsHeader);
                    __setText(ViewIds.suggestionsHeader, getString(StringRes.suggestedFriends) + " (" + cursor.getCount() + ")");
                    cursor.moveToFirst();

                    while(!cursor.isAfterLast()) {
                        UserProfile userProfile = new UserProfile(cursor);

                        // Passing true makes buildUserRow return null for users already shown, so
                        // repeated reloads add no duplicate rows.
                        View view = buildUserRow(userProfile, suggestionsLayout, true);

                        if(view != null) {
                            if(addFirst) {
                                suggestionsLayout.addView(view, 0);
                            } else {
                                suggestionsLayout.addView(view);
                            }
                        }

                        cursor.moveToNext();
                    }
                }

                cursor.close();

                db.markTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
        }
    }
    
    // Tags are "a<userid>" on add buttons and "u<userid>" on user rows
    public View.OnClickListener tagClickListener = new View.OnClickListener() {
        // Shared by the add buttons and the whole rows. The first tag character selects the
        // action, and the rest is the user id.
        public void onClick(final View view) {
            if(view.getTag() == null) return;

            String tag = view.getTag().toString();
            String ids = tag.substring(1);
            int userId = AppUtils.parseIntOrZero(ids);

            // A tag whose remainder does not yield a nonzero id ends the click without any action.
            if(userId == 0) return;

            if(tag.charAt(0) == 'a') {
                // Once the request is confirmed, the pressed button is relabelled to request sent
                // and disabled.
                SyncApi.confirmAddFriend(activity, userId, new Runnable() {
                    @Override
                    public void run() {
                        Button button = (Button)view;
                        button.setText(StringRes.requestSent);
                        disableButton(button);
                    }
                }, true);
            } else if(tag.charAt(0) == 'u') {
                ContactDialogs.showUserActionsSimple(activity, userId, true);
            }
        }
    };

    /**
     * Inflates a suggestion row for one user and sets its button from the stored lists, checked in
     * order: friend, pending request, absent from rejectedIds (add button), otherwise request
     * sent. Returns null when checkExist is true and the parent already holds a row tagged with
     * this user's id.
     */
    public final View buildUserRow(UserProfile profile, ViewGroup parent, boolean checkExist) {
        if(parent.findViewWithTag("u" + profile.userId) != null && checkExist) {
            return null;
        }

        View view = LayoutInflater.from(activity.getBaseContext()).inflate(LayoutResIds.friendRow, parent, false);

        com.leaf.common.view.MyImageView imagePhoto = (MyImageView)view.findViewById(ViewIds.photo);

        view.findViewById(ViewIds.statusPanel).setVisibility(View.GONE);
        Button addOrStatusButton = (Button)view.findViewById(ViewIds.addButton);
        addOrStatusButton.setVisibility(View.VISIBLE);

        ((TextView)view.findViewById(ViewIds.nameText)).setText(profile.name);

        ((TextView)view.findViewById(ViewIds.detailText)).setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(ViewIds.detailText)).setText(profile.displayName);

        imagePhoto.setUrlWithSize(activity.getString(StringRes.serverUrl) + "/user/get-profile-photo.php?userid=" + profile.userId + "&thumbnail=1", DrawableResIds.defaultAvatar, "user-", thumbnailSize, thumbnailSize);

        // The lists hold strings, so the numeric id is turned into a string before each lookup.
        boolean isFriend = friendIds.contains("" + profile.userId);
        boolean isPending = pendingIds.contains("" + profile.userId);
        boolean isRejected = rejectedIds.contains("" + profile.userId);

        if(isFriend) {
            addOrStatusButton.setText(getString(StringRes.alreadyFriends));
            addOrStatusButton.setClickable(false);
            disableButton(addOrStatusButton);
            addOrStatusButton.setTextColor(getResources().getColor(AppColors.friendText));
        } else if(isPending) {
            addOrStatusButton.setText(getString(StringRes.respondRequest));
            addOrStatusButton.setClickable(false);
            disableButton(addOrStatusButton);
        } else if (!isRejected) {
            // Only this branch gives the button an "a" tag and the shared listener; every other
            // state leaves it disabled.
            addOrStatusButton.setTag("a" + profile.userId);
            addOrStatusButton.setText("+ " + getString(StringRes.add));
            addOrStatusButton.setOnClickListener(tagClickListener);
        } else {
            addOrStatusButton.setText(getString(StringRes.requestSent));
            addOrStatusButton.setClickable(false);
            disableButton(addOrStatusButton);
        }

        // The row's "u" tag lets later calls detect an existing row and also tells the listener to
        // show user actions.
        view.setTag("u" + profile.userId);
        view.setOnClickListener(tagClickListener);

        return view;
    }

    /**
     * Makes a button look and act disabled: transparent background, disabled text colour, a
     * zero-radius text shadow, and no clicks.
     */
    public final void disableButton(Button button) {
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(getResources().getColor(AppColors.disabledText));
        button.setShadowLayer(0, 1, 1, Color.WHITE);
        button.setEnabled(false);
    }

    public final void resetSuggestions() {
        // Relies on populateSuggestions having created suggestionsView first.
        suggestionsView.hide();
        
        suggestionsReady = true;
    }

    /**
     * Keeps only entries that parse as a long after trimming, written back in canonical form. For
     * example, " 12", "abc", "05" become "12", "5".
     */
    private static ArrayList<String> numericIds(ArrayList<String> ids) {
        ArrayList<String> result = new ArrayList<>();

        for(String id : ids) {
            try {
                result.add(String.valueOf(Long.parseLong(id.trim())));
            } catch (NumberFormatException ex) {
                // not a user id
            }
        }

        return result;
    }

}
