/*
 * Lets the user choose which friends receive emergency push alerts, capped at
 * AppSettings.maxPanicTo, and saves their ids to the server. reloadData, run through runWithRetry,
 * reads the current selection from AppSettings.panicPushTo. It then queries the users table for
 * the ids in AppSettings.friendIds and builds one checkable row per friend with addProfileRow.
 * Checkbox listeners edit selectedIds, and the header save button sends it as a comma-joined list.
 * Saving or pressing back opens EmailContactPickerActivity and closes this screen.
 */
package com.leaf.app.settings;

import app.model.BaseActivity;
import app.address.AppDatabase;
import app.net.AppSettings;
import app.util.AppUtils;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import com.leaf.app.contacts.FriendsActivity;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class PanicContactPickerActivity extends BaseActivity {
    /**
     * The chosen friend ids, held as strings; each row's tag is converted with toString before it
     * is compared.
     */
    public ArrayList<String> selectedIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen closes at once when emergency features are off.
        if (AppSettings.enableEmergency == 0) {
            finish();
            return;
        }

        setContentView(ViewResIds.panicContactPicker);

        setSideMenuEnabled(false, true);

        showTitle(getString(StringRes.panicContactsTitle));

        //Run reload with ability to retry
        runWithRetry(new Runnable() {
            @Override
            public void run() {
                reloadData();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public  void reloadData() {
        findViewById(ViewIds.topPanel).setVisibility(View.VISIBLE);

        selectedIds = AppUtils.splitByComma(AppSettings.panicPushTo);

        // An empty friend list shows the empty panel instead. That panel's button opens
        // FriendsActivity and closes this screen.
        if (AppSettings.friendIds.length() > 0) {
            findViewById(ViewIds.emptyFriendsPanel).setVisibility(View.GONE);

            setTextButton(1, getString(StringRes.panicSaveLabel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    __showLoadingIndicator(false);

                    String apiEndPoint = "emergency/update-panic-to.php";
                    String params = "panicto=" + AppUtils.joinWithComma(selectedIds);

                    SyncApi.requestAsync(activity, apiEndPoint, params, new SyncApi.ResponseListener() {
                        @Override
                        public void onResponse(SyncApi.ApiResponse response) {
                            if (activity == null) {
                                return;
                            }

                            __hideLoadingIndicator();

                            if (response.isSuccess()) {
                                // The local setting and database row change only after the server
                                // accepts.
                                AppSettings.panicPushTo = AppUtils.joinWithComma(selectedIds);
                                AppDatabase.updateSetting(activity, "panicpushto", AppSettings.panicPushTo);

                                AppUtils.showToastFromResource(activity, StringRes.savedMessage);

                                backToSettings();
                            } else if (response.hasStatus(-2)) {
                                UiHelper.showMessageBox(activity, getString(StringRes.errorTitle),
                                        String.format(getString(StringRes.maxPanicContactsFormat), AppSettings.maxPanicTo  + ""),
                                        null);
                            } else if (response.hasStatus(-3)) {
                                UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.panicUpdateFailedMessage, null);
                            } else {
                                response.showErrorDialog(activity);
                            }
                        }
                    });
                }
            });

            BaseDatabase db = AppDatabase.getInstance(activity);

            try {
                db.beginTransaction(false);

                LinearLayout layout = (LinearLayout) findViewById(ViewIds.listContainer);
                // Friends are sorted case-insensitively by contact_name when it is not empty, and
                // otherwise by name. The loop below makes the same choice for the label it shows.
                Cursor cursor = db.rawQuery("SELECT * FROM users WHERE userid IN (" + AppSettings.friendIds + ")" +
                        " ORDER BY case when contact_name <> '' THEN LOWER(contact_name) ELSE LOWER(name) END ASC");

                try {

                // moveToFirst is called only when the cursor has rows, and the loop then visits
                // each row once.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        int uid = cursor.getInt(cursor.getColumnIndex("userid"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String contactName = cursor.getString(cursor.getColumnIndex("contact_name"));

                        if (contactName.length() > 0) {
                            name = contactName;
                        }

                        addProfileRow(name, uid, layout);

                        cursor.moveToNext();
                    }
                }

                } finally {
                    cursor.close();
                }

                // The transaction is marked successful only after every row was read;
                // endTransaction runs either way.
                db.markTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            updateTitleCount();
        } else {
            findViewById(ViewIds.emptyFriendsPanel).setVisibility(View.VISIBLE);

            findViewById(ViewIds.addFriendsButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openActivity(activity, FriendsActivity.class);
                    finish();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        backToSettings();
    }

    /**
     * Builds one checkable row with the friend's profile photo and adds it to container right
     * away, on the calling thread.
     */
    public final void addProfileRow(String name, int uid, final ViewGroup container) {
        ImageViewHolder imageViewHolder = new ImageViewHolder(activity, container);

        imageViewHolder.getThumbView().setupProfilePhoto(uid);
        imageViewHolder.setCheckable(true);
        imageViewHolder.setTitle(name);

        final View itemView = imageViewHolder.getView();

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckBox)itemView.findViewById(ViewIds.checkBox)).performClick();
            }
        });

        //Checkbox
        final CheckBox checkBox = (CheckBox)itemView.findViewById(ViewIds.checkBox);
        checkBox.setVisibility(View.VISIBLE);
        // The tag holds the id as an int; the listener turns it into a string to match the entries
        // in selectedIds.
        checkBox.setTag(uid);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String uid = buttonView.getTag().toString();

                if (isChecked) {
                    //Friend can't be selected more than maxPanicTo #
                    if (selectedIds.size() >= AppSettings.maxPanicTo && !selectedIds.contains(uid)) {
                        buttonView.setChecked(false);

                        UiHelper.showMessageBox(activity, getString(StringRes.errorTitle),
                                String.format(getString(StringRes.maxPanicContactsFormat), AppSettings.maxPanicTo + ""),
                                null);

                        return;
                    }


                    // The contains check keeps each id in the list at most once, so re-checking a
                    // row that is being set up changes nothing.
                    if (!selectedIds.contains(uid)) {
                        selectedIds.add(uid);
                    }
                } else {
                    selectedIds.remove(uid);
                }

                AppUtils.logDebug("selected_uids=" + selectedIds);

                updateTitleCount();
            }
        });

        //Append to UI
        if (selectedIds.contains("" + uid)) {
            checkBox.setChecked(true);
            //Append to top
            container.addView(itemView, 1);
        } else {
            container.addView(itemView);
        }
    }

    /**
     * Saving and back both lead to the email contact picker rather than simply closing the screen.
     */
    public final void backToSettings() {
        AppUtils.openActivity(activity, EmailContactPickerActivity.class);
        finish();
    }

    public final void updateTitleCount() {
        // The title shows the chosen count over the limit; 2 of 5 gives "(2/5)".
        setAllTitleTexts(getString(StringRes.panicContactsTitle) + " (" + selectedIds.size() + "/" + AppSettings.maxPanicTo + ")");
    }
}
