/*
 * Shows a resident's shared files as a drill-down list: the groups, then the files of one group,
 * then the contents of its folders. reloadData fetches every group with its files from the server
 * and stores them in files, and renderFiles rebuilds the whole container from files, groupId and
 * currentFolder. Clicking rows and pressing back only change those two fields and call renderFiles
 * again. Opening a file either reports the download to the server or first asks the server for a
 * request code and then opens the file URL outside the app.
 */
package com.leaf.app.iwantto;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.FileEntry;
import app.model.FileGroup;
import app.net.AppSettings;
import app.net.SyncApi;
import app.net.SyncApi.ApiResponse;
import app.net.SyncApi.ResponseListener;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SharedFilesActivity extends BaseActivity {
  /**
   * Replaced wholesale by each successful reload; one entry per group, each holding that group's
   * files.
   */
  public ArrayList<FileGroup> files = new ArrayList<FileGroup>();
  public LinearLayout fileContainer;
  /**
   * Zero means no group is chosen yet and the group list should show; it starts from the "groupid"
   * intent extra.
   */
  public int groupId;
  /**
   * Null means the chosen group's top level is shown.
   */
  public FileEntry currentFolder;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(ViewResIds.P0);
    this.setSideMenuEnabled(false, true);
    this.setHeader(this.getString(StringRes.De), this.getString(StringRes.Zd));
    this.groupId = this.getIntent().getIntExtra("groupid", 0);
    fileContainer = (LinearLayout) findViewById(ViewIds.M5);
    // Nothing is drawn here; the container stays empty until the file list arrives and renderFiles
    // runs.
    scheduleReload();
  }

  @Override
  public void onBackPressed() {
    // The walk back up the folders happens only when handleBackPressed returns true; otherwise the
    // press ends here.
    if (!handleBackPressed())
      return;
    if (goUp())
      return;
    // Reached at the top level, so back closes the screen.
    super.onBackPressed();
  }

  // Leaves the current folder, or returns to the group list; false if already at the top
  public final boolean goUp() {
    if (currentFolder != null) {
      // Entries with parentId 0 sit at the group's top level, so leaving one returns to the group
      // root rather than to a parent folder.
      currentFolder = currentFolder.parentId == 0 ? null : currentFolder.parent;
      renderFiles();
      return true;
    } else if (files.size() > 1 && groupId > 0) {
      groupId = 0;
      renderFiles();
      return true;
    } else
      return false;
  }

  public final void renderFiles() {
    fileContainer.removeAllViews();
    int i, llen;
    if (groupId == 0) {
      if (files.size() == 0) {
        this.__addNoneAtTheMomentTextView(fileContainer);
        return;
      } else if (files.size() == 1) {
        groupId = files.get(0).groupId;
      } else {
        for (i = 0, llen = files.size(); i < llen; i++) {
          final FileGroup group = files.get(i);
          ImageViewHolder holder = new ImageViewHolder(activity,
              fileContainer);
          holder.getThumbView().setupGroupPhoto(group.groupId);
          holder.setTitle(group.name);
          holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
              groupId = group.groupId;
              renderFiles();
            }
          });
          fileContainer.addView(holder.getView());
        }
        setTitleText(getString(StringRes.Zd));
        return;
      }
    }
    FileGroup targetGroup = null;
    for (i = 0, llen = files.size(); i < llen; i++) {
      if (files.get(i).groupId == groupId) {
        targetGroup = files.get(i);
        break;
      }
    }
    // The chosen id matches none of the loaded groups, for example an intent extra that is not
    // among them, so the screen closes.
    if (targetGroup == null) {
      finish();
      return;
    } else {
      this.setTitleText(targetGroup.name);
      // The up row appears only when there is somewhere to go: a parent level in the folder tree,
      // or a group list with more than one group.
      if (currentFolder != null || files.size() > 1) {
        ImageViewHolder holder = new ImageViewHolder(activity,
            fileContainer);
        holder.getThumbView().setupResourcePhoto(DrawableResIds.T);
        holder.setTitle(getString(StringRes.b1));
        holder.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
            goUp();
          }
        });
        fileContainer.addView(holder.getView());
      }
    }
    if (currentFolder == null) {
      // A group's file list also holds entries from inside folders, so only the entries with
      // parentId 0 belong on its top level.
      for (i = 0, llen = targetGroup.files.size(); i < llen; i++) {
        FileEntry entry = targetGroup.files.get(i);
        if (entry.parentId == 0) {
          addFileRow(entry);
        }
      }
    } else {
      if (currentFolder.files == null || currentFolder.files.size() == 0)
        this.__addNoneAtTheMomentTextView(fileContainer);
      else {
        for (i = 0, llen = currentFolder.files.size(); i < llen; i++) {
          FileEntry entry = currentFolder.files.get(i);
          addFileRow(entry);
        }
      }
    }
  }

  public final void addFileRow(final FileEntry entry) {
    ImageViewHolder holder = new ImageViewHolder(activity,
        fileContainer);
    int photoId;
    if (entry.folder) {
      holder.setTitle(entry.displayName);
      photoId = DrawableResIds.J;
    } else {
      // For example, extension "pdf" and size 120 give the detail text "PDF  ·  120KB".
      holder.setTitleAndDetail(entry.displayName, entry.extension.toUpperCase()
          + "  \u00b7  " + entry.size + "KB", null);
      if (entry.type != null && entry.type.equals("photo")) {
        photoId = DrawableResIds.x1;
      } else {
        photoId = DrawableResIds.D;
      }
    }
    holder.getThumbView().setupResourcePhoto(photoId);
    holder.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        if (entry.folder) {
          currentFolder = entry;
          renderFiles();
          return;
        } else {
          if ("photo".equals(entry.type)) {
            File renamedFile = new File(AppUtils.storageDir
                + AppUtils.getFileName(entry.url));
            AppUtils.startViewPhotoActivity(activity,
                entry.url, renamedFile,
                entry.canSaveShare, null);
            // Report the download; downloading_now is 0 when the file is already local
            SyncApi.requestAsync(
                activity,
                "resident/file.php",
                "downloaded_id_file=" + entry.id
                    + "&photo=1&downloading_now="
                    + (renamedFile.exists() ? "0" : "1"), null);
          } else if (entry.usePdfViewer) {
            AppUtils.openFile(activity,
                entry.url, null, entry.displayName,
                entry.canSaveShare);
            // Where the copy is looked for depends on canSaveShare: the PDF folder under the
            // file's own name, or the cache folder with an "sf-" prefix.
            File renamedFile = entry.canSaveShare ? new File(
                AppUtils.pdfDir, AppUtils.getFileName(entry.url))
                : new File(activity.getCacheDir(), "sf-"
                    + AppUtils.getFileName(entry.url));
            SyncApi.requestAsync(
                activity,
                "resident/file.php",
                "downloaded_id_file=" + entry.id
                    + "&pdf=1&downloading_now="
                    + (renamedFile.exists() ? "0" : "1"), null);
          } else {
            // Fetch a request code first, then open the file URL externally
            __showLoadingIndicator(false);
            SyncApi.requestAsync(activity,
                "resident/file.php",
                "id_file=" + entry.id, new ResponseListener() {
                  @Override
                  public void onResponse(ApiResponse resp) {
                    // The reply can arrive after the screen has closed, and then nothing is shown.
                    if (activity == null || finished)
                      return;
                    __hideLoadingIndicator();
                    if (resp.isSuccess()) {
                      try {
                        String remoteRequestCode = resp.json.getString("request_code");
                        // The code goes into a query string, so it is URL-encoded before being
                        // appended.
                        String localRequestCode = AppUtils.urlEncode(remoteRequestCode);
                        AppUtils.openUrl(
                            activity,
                            activity.getString(StringRes.t0)
                                + "resident/file.php?id_file="
                                + entry.id
                                + "&userid="
                                + AppSettings.userId
                                + "&request_code="
                                + localRequestCode
                                + "&appdevice=android&reqfrom="
                                + activity.getString(StringRes.z0));
                      } catch (JSONException e) {
                        e.printStackTrace();
                      }
                    } else if (resp.hasStatus(2)) {
                      UiHelper.showMessageBoxRes(activity,
                          StringRes.Se, StringRes.D4, null);
                    } else {
                      resp.showToastError(activity);
                    }
                  }
                });
            // The file row still gets added below, because this return only leaves the click
            // handler.
            return;
          }
        }
      }
    });
    fileContainer.addView(holder.getView());
  }

  @Override
  public void reloadData() {
    SyncApi.requestWithLoading(activity, "resident/file.php", "get=1", new ResponseListener() {
      @Override
      public void onResponse(ApiResponse resp) {
        if (resp.isSuccess()) {
          try {
            JSONArray dataJson = resp.json.getJSONArray("files");
            // The list is replaced before rendering, while groupId and currentFolder keep their
            // values. If the reply fails or cannot be parsed, the old list and view stay as they
            // were.
            files = FileGroup.fromJsonArray(dataJson);
            renderFiles();
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
  }
}
