/*
 * Fetches the user's CCTV cameras from the server and lists them as rows, optionally filtered to
 * one group. onCreate reads the starting group from the intent and schedules a reload. reloadData
 * downloads the cameras, lets pickGroups decide whether group filtering applies, and then has
 * rebuildCameraList draw rows for the current groupId. The cameras list and groupId are the shared
 * state: applyGroupId changes the filter and the title, and each filter change from the picker is
 * followed by a rebuild. Tapping a row hands that camera's original JSON to CctvViewActivity.
 */
package com.leaf.app.cctv;

import app.address.AppDatabase;
import app.form.ResultViewHelper;
import app.model.BaseActivity;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.LayoutResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.cctv.object.CameraSource;

import java.util.ArrayList;

public class CctvListActivity extends BaseActivity {
    
    public LinearLayout listContainer;
    /**
     * Replaced wholesale on each successful reload. It starts empty so the list and group helpers
     * see zero cameras before the first response arrives.
     */
    public ArrayList<CameraSource> cameras;
    /**
     * Zero or below means no filter, so every camera is shown and the title reads all groups.
     */
    public int groupId = 0;
    
    @Override
    public void onBackPressed() {
        // The base class decides first; the default back behaviour runs only when it returns true.
        if(!handleBackPressed()) return;
        
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResIds.cctvList);
        
        cameras = new ArrayList<>();
        listContainer = (LinearLayout) findViewById(ViewIds.cctvListContainer);
        
        setSideMenuEnabled(false, true);
        setTitleAndSubtitleResource(StringRes.cctvTitle, StringRes.allGroups);
        
        // A missing extra yields 0, which opens the list unfiltered.
        applyGroupId(getIntent().getIntExtra("groupid", 0));
    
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
        SyncApi.requestWithLoading(activity, "user/get-cctv.php", null, new SyncApi.ResponseListener() {
            
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                // The response can arrive after the screen was closed, so it is dropped rather
                // than touching released views.
                if(activity == null || finished) {
                    return;
                } else {
                    if(response.isSuccess()) {
                        cameras = CameraSource.fromJsonArray(activity, response.array);

                        // Called without a dialog only to learn whether any group exists. In the
                        // single-group case it also presets the filter before the rows are built.
                        boolean hasGroups = pickGroups(false);
                        
                        if(hasGroups) {
                            // The icon and the secondary button both open the same group picker.
                            showIconButton(1, DrawableResIds.groupFilterIcon, new View.OnClickListener() {
                                public void onClick(View view) {
                                    pickGroups(true);
                                }
                            });

                            showSecondaryButton(new View.OnClickListener() {
                                public void onClick(View view) {
                                    pickGroups(true);
                                }
                            });
                        }
                        
                        rebuildCameraList();
                    } else {
                        // On failure the error popup's button closes this screen, since there is
                        // no list to show.
                        response.showPopupError(activity, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CctvListActivity.this.finish();
                            }
                        });
                    }
                }
            }
        });
    }

    public final void applyGroupId(int groupId) {
        this.groupId = groupId;
    
        if(groupId <= 0) {
            setTitleText(getString(StringRes.allGroups));
        } else {
            String groupName = AppDatabase.getGroupNameById(activity, groupId);
            setTitleText(groupName);
        }
    }

    public final void rebuildCameraList() {
        // Rows are rebuilt from scratch, so repeated calls do not duplicate them.
        listContainer.removeAllViews();

        if(cameras.size() > 0) {
            for(int i = 0; i < cameras.size(); i++) {
                final CameraSource camera = cameras.get(i);

                // Example: with groupId 4 and cameras in groups 4, 4 and 7, two rows are added;
                // with groupId 0 all three are.
                if(groupId <= 0 || camera.groupid == groupId) {
                    ResultViewHelper rowViewHelper = new ImageViewHolder(activity, listContainer);
                    String groupName = "";
                    
                    // Private cameras show a fixed label in place of their group name.
                    if(camera.is_private) {
                        groupName += getString(StringRes.privateCamera);
                    } else {
                        groupName += camera.groupname;
                    }
                    
                    rowViewHelper.setLabels(camera.name, groupName, null);
                    rowViewHelper.setPanelVisible(true);
                    rowViewHelper.setRowClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent intent = new Intent(activity, CctvViewActivity.class);
                            // The row passes the camera's unmodified JSON, and CctvViewActivity
                            // parses it back into a CameraSource.
                            intent.putExtra("json", camera.oriJsonString);
                            CctvListActivity.this.startActivity(intent);
                        }
                    });
                    listContainer.addView(rowViewHelper.getRootView());
                }
            }
        }
        
        // Covers both an empty camera list and a filter that matched nothing.
        if(listContainer.getChildCount() == 0) {
            __addNoneAtTheMomentTextView(listContainer);
        }
    }
    
    /**
     * Collects the distinct group ids in first-seen order and returns true when there is at least
     * one camera. The flag b decides whether the picker dialog is shown.
     */
    public final boolean pickGroups(boolean b) {
        if(cameras.size() > 0) {
            ArrayList<Integer> groupIds = new ArrayList<>();
            
            for(int i = 0; i < cameras.size(); i++) {
                CameraSource camera = cameras.get(i);
                
                if(!groupIds.contains(camera.groupid)) {
                    groupIds.add(camera.groupid);
                }
            }
            
            if(groupIds.size() > 0) {
                // With this setting string equal to "0" and a single group, that group is applied
                // automatically. For cameras in groups 3 and 3, the filter becomes 3 and the title
                // becomes that group's name.
                if(getString(StringRes.groupFilterSetting).equals("0") && groupIds.size() == 1) {
                    applyGroupId(groupIds.get(0));
                } 
                
                if(b) {
                    ContactDialogs.showGroupPicker(activity, groupId, groupIds, false, true, null, true, false, new ContactDialogs.GroupSelectListener() {
                        @Override
                        public void onGroupPicked(int cgid) {
                            // Choosing the current group again changes nothing, so no rebuild
                            // happens.
                            if(cgid != groupId) {
                                applyGroupId(cgid);

                                rebuildCameraList();
                            }
                        }
                    });
                }
                
                return true;
            }
        }
        
        return false;
    }

}
