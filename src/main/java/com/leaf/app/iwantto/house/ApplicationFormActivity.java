/*
 * Loads a list of digital forms, a general submission link and extra page links from the server,
 * and shows them as tappable rows in one container. loadForms fetches and stores the data in the
 * fields, then calls renderForms, which rebuilds every row from those fields and filters the form
 * rows by groupId. setGroup changes groupId, updates the title and re-renders, and
 * selectGroupsIfNeeded can call it to pick a group. onCreate must create container and an empty
 * forms list before its first setGroup call, because renderForms reads both. Tapping a row opens
 * an authenticated URL, opens feedback, or looks up the user's units.
 */
package com.leaf.app.iwantto.house;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.model.FormItem;
import app.model.HouseInfo;
import app.util.AppUtils;
import app.net.ContactDialogs;
import app.net.NotificationHelper;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.appsdk.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationFormActivity extends BaseActivity {
    
    /**
     * Entries from "other_pages"; each object must hold "url" and "title". Null until the first
     * successful load.
     */
    public JSONArray otherPages;
    
    /**
     * Link for the general submission row; null until loaded. The group is joined with
     * "&id_group=", so the stored URL is treated as already carrying a query string.
     */
    public String submissionUrl;
    
    /**
     * Selected group; 0 means no filter, and each form row then also shows its group name.
     */
    public int groupId = 0;
    
    /**
     * Forms from the last successful load; onCreate starts it as an empty list so renderForms and
     * selectGroupsIfNeeded can run before any response.
     */
    public ArrayList<FormItem> forms;
    
    /**
     * URL from the "theurl" extra; opened once after the submission row is drawn, then cleared so
     * later renders do not open it again.
     */
    public String startUrl = "";
    
    /**
     * Set when a form URL is opened, then read and cleared by onResume.
     */
    public boolean resumePending;
    
    public LinearLayout container;
    
    /**
     * The container is emptied first; on a failed response or a JSON error nothing is redrawn, so
     * the screen stays empty and the fields keep their earlier values.
     */
    public final void loadForms() {
        container.removeAllViews();
        SyncApi.requestWithLoading(activity, "resident/digital-form.php", "get=1", new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                if (response.isSuccess()) {
                    try {
                        forms = FormItem.listFromJson(response.json.getJSONArray("forms"));
                        submissionUrl = response.json.getString("submission_url");
                        otherPages = response.json.getJSONArray("other_pages");
                        // Called with false, it only gathers groups and may auto-select a single
                        // one; it returns true whenever forms is not empty, so both filter buttons
                        // then appear.
                        if (selectGroupsIfNeeded(false)) {
                            showIconButton(1, R.drawable.ic_group_filter, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectGroupsIfNeeded(true);
                                }
                            });
                            showSecondaryButton(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectGroupsIfNeeded(true);
                                }
                            });
                        }
                        renderForms();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Runs at once, before the response arrives, whatever the outcome of the request.
        scheduleReload();
    }
    
    /**
     * Rows are added in a fixed order: submission row, extra pages, then a heading and the form
     * rows.
     */
    public final void renderForms() {
        container.removeAllViews();
        if (submissionUrl != null && submissionUrl.length() > 0) {
            ImageViewHolder vh = new ImageViewHolder(activity, container);
            vh.getFullView().setupResourcePhoto(R.drawable.ic_form);
            vh.reset();
            vh.setTitleRes(R.string.submission_form);
            vh.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For example, with groupId 0 the opened link ends in "&id_group=0".
                    String url = AppUtils.buildAuthUrl(activity, submissionUrl + "&id_group=" + groupId);
                    AppUtils.openUrl(activity, url);
                }
            });
            container.addView(vh.getRootView());
            // startUrl is only consumed inside this block, so with no submission URL it stays
            // pending until a render where one exists.
            if (startUrl.length() > 0) {
                String url = AppUtils.buildAuthUrl(activity, startUrl);
                AppUtils.openUrl(activity, url);
                startUrl = "";
            }
        }
        if (otherPages != null && otherPages.length() > 0) {
            for (int i = 0; i < otherPages.length(); i++) {
                try {
                    // An entry missing "url" or "title" throws and is skipped; the other entries
                    // are still shown.
                    JSONObject jobj = otherPages.getJSONObject(i);
                    final String url = jobj.getString("url");
                    ImageViewHolder vh = new ImageViewHolder(activity, container);
                    vh.getFullView().setupResourcePhoto(R.drawable.ic_form);
                    vh.reset();
                    vh.setTitle(jobj.getString("title"));
                    vh.setClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final String url2 = AppUtils.buildAuthUrl(activity, url
                                    + "&id_group=" + groupId);
                            AppUtils.openUrl(activity, url2);
                        }
                    });
                    container.addView(vh.getRootView());
                } catch (Exception e) {
                }
            }
        }
        if (forms.size() > 0) {
            __addDarkGrayTitleTextView(container, R.string.available_forms);
            for (int i = 0; i < forms.size(); i++) {
                final FormItem form = forms.get(i);
                if (groupId > 0 && form.groupId != groupId) {
                    // skip forms that belong to another group
                    continue;
                }
                final ImageViewHolder vh = new ImageViewHolder(activity, container);
                // With a group selected the group name would repeat, so only the form name is set;
                // the three-line limit goes on titleView here and on valueView otherwise.
                if (groupId > 0) {
                    vh.setTitle(form.name);
                } else {
                    vh.setLabels(form.name, form.groupName, null);
                }
                TextView tv = groupId > 0 ? vh.views.titleView : vh.views.valueView;
                tv.setMaxLines(3);
                // A description turns the row's photo into an info button that shows the
                // description in a dialog.
                if (form.description != null && form.description.length() > 0) {
                    vh.getFullView().setupResourcePhoto(R.drawable.ic_info);
                    int pad = UiHelper.dpToPx(activity, 10);
                    vh.getFullView().setPadding(pad, pad, pad, pad);
                    vh.getFullView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UiHelper.showMessageBox(activity, form.name, form.description, null);
                        }
                    });
                    
                }
                vh.setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Actions are checked in order: feedback, resident management, then a
                        // plain form URL; a form with none of these does nothing when tapped.
                        if (form.appAction.equals("feedback")) {
                            AppUtils.openFeedback(activity, form.groupId, null);
                        } else if (form.appAction.equals("manage_resident")) {
                            // check number of units
                            __showLoadingIndicator(false);
                            // Fetches the user's units in the form's group to decide which house
                            // screen to open.
                            SyncApi.requestAsync(activity, "resident/get-resident-settings.php", "id_group=" + form.groupId, new SyncApi.ResponseListener() {
                                @Override
                                public void onResponse(SyncApi.ApiResponse response) {
                                    // The response can arrive after the screen is finished;
                                    // returning here avoids touching its views.
                                    if (activity == null || activity.finished) {
                                        return;
                                    }
                                    __hideLoadingIndicator();
                                    if (response.isSuccess()) {
                                        try {
                                            JSONArray ownerArray = response.json.getJSONArray("owner");
                                            // One unit opens its house screen directly, several
                                            // give a picker labelled "unitId, groupName", and none
                                            // gives a toast.
                                            if (ownerArray.length() == 1) {
                                                HouseInfo info = HouseInfo.fromJson(activity, ownerArray.getJSONObject(0));
                                                Intent intent = new Intent(activity, OneHouseActivity.class);
                                                intent.putExtra("housejson", info.rawJson);
                                                // Brings an existing OneHouseActivity forward
                                                // instead of stacking a new one.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                activity.startActivity(intent);
                                            } else if (ownerArray.length() > 0) {
                                                String[] options = new String[ownerArray.length()];
                                                Runnable[] actions = new Runnable[ownerArray.length()];
                                                for (int i = 0; i < ownerArray.length(); i++) {
                                                    final HouseInfo info = HouseInfo.fromJson(activity, ownerArray.getJSONObject(i));
                                                    options[i] = info.unitId + ", " + info.groupName;
                                                    actions[i] = new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Intent intent = new Intent(activity, OneHouseActivity.class);
                                                            intent.putExtra("housejson", info.rawJson);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                            activity.startActivity(intent);
                                                        }
                                                    };
                                                }
                                                ContactDialogs.showOptionsDialog(activity, getString(R.string.select_unit), options, actions);
                                            } else {
                                                AppUtils.showToastFromResource(activity, R.string.no_unit_found);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        response.showErrorDialog(activity);
                                    }
                                }
                            });
                        } else if (form.formUrl.length() > 0) {
                            // display form
                            resumePending = true;
                            // resumePending was set above so that onResume can decide whether to
                            // reload after the form closes.
                            String url = AppUtils.buildAuthUrl(activity, form.formUrl);
                            AppUtils.openUrl(activity, url);
                        }
                    }
                });
                container.addView(vh.getRootView());
            }
        } else {
            __addNoneAtTheMomentTextView(container);
        }
    }
    
    /**
     * Gathers distinct group ids in first-seen order; for forms in groups 3, 5, 3 the list is [3,
     * 5]. When config_group_mode is "0" and only one group exists, that group is selected, which
     * re-renders. With selection true a group picker opens, and choosing a different group calls
     * setGroup. Returns true exactly when forms is not empty.
     */
    public final boolean selectGroupsIfNeeded(boolean selection) {
        if (forms.size() > 0) {
            ArrayList<Integer> groupList = new ArrayList<Integer>();
            for (int i = 0; i < forms.size(); i++) {
                FormItem form = forms.get(i);
                // contains compares the boxed Integer values with equals, so repeated ids are
                // dropped by value.
                if (!groupList.contains(form.groupId)) {
                    groupList.add(form.groupId);
                }
            }
            if (groupList.size() > 0) {
                if (getString(R.string.config_group_mode).equals("0") && groupList.size() == 1) {
                    setGroup(groupList.get(0));
                }
                if (selection) {
                    ContactDialogs.showGroupPicker(activity, groupId, groupList, false, true, null, true, false, new ContactDialogs.GroupSelectListener() {
                        @Override
                        public void onGroupPicked(int selectedGroupId) {
                            if (selectedGroupId != groupId) {
                                setGroup(selectedGroupId);
                            }
                        }
                    });
                }
                return true;
            }
        }
        return false;
    }
    
    public final void setGroup(int newGroupId) {
        groupId = newGroupId;
        // 0 shows the "all groups" text; any other id is looked up by name in the local database.
        String newGroupName = groupId == 0 ? getString(R.string.all_groups) : AppDatabase.getGroupNameById(activity, groupId);
        setTitleText(newGroupName);
        // Re-renders at once, so container and forms must already be set.
        renderForms();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xpage);
        // Both fields are needed by the setGroup call below, which renders right away.
        container = (LinearLayout) findViewById(R.id.xcontainer);
        forms = new ArrayList<FormItem>();
        
        setSideMenuEnabled(false, true);
        setTitleAndSubtitleResource(R.string.application_form_title, R.string.all_groups);
        startUrl = getIntent().getStringExtra("theurl");
        if (startUrl == null) {
            startUrl = "";
        }
        // Clears the notification tagged with this form's id, if the screen was opened for one.
        int idDigitalForm = getIntent().getIntExtra("id_digital_form", 0);
        if (idDigitalForm > 0) {
            NotificationHelper.cancelNotificationByTag(activity, "digital_form_update" + idDigitalForm);
        }
        // A missing "groupid" extra gives 0, the unfiltered view.
        setGroup(getIntent().getIntExtra("groupid", 0));
        loadForms();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // When resumeCount is 1 or less nothing is reloaded; onCreate already started the first
        // load.
        if (resumeCount <= 1) {
            return;
        }
        // Forms are reloaded only after a form URL was opened and no submission URL is known; the
        // flag is cleared in every other case too.
        if (resumePending) {
            if (submissionUrl.length() == 0) {
                loadForms();
            }
        }
        resumePending = false;
    }
    
    /**
     * Overridden with an empty body, so reloadData on this screen does nothing.
     */
    @Override
    public void reloadData() {
    }
    
    @Override
    public void onBackPressed() {
        // Default back handling runs only when handleBackPressed returns true.
        if (handleBackPressed()) {
            super.onBackPressed();
        }
    }

}
