/*
 * Lets the user view, replace, rotate and remove either a profile photo or a face photo. The user
 * switches between the two with tabs, or a "singlemode" intent extra fixes one of them. The
 * photoMode field picks the users-table md5 column and the local file name (prefix "fp" for face
 * photos) that the display, the response callbacks and the download task use. New photos pass
 * through one shared temp file: camera or gallery, the confirm screen, compression, a multipart
 * upload, then a rename to the local photo file and an md5 update. Rotation asks the server to
 * rotate the photo and downloads the result with PhotoDownloadTask, while removal sets the md5 to
 * '0' and deletes the local file.
 */
package com.leaf.app.settings;

import app.model.BaseActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.address.AppDatabase;
import app.home.MainApplication;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.util.AppUtils;
import app.util.NetworkHelper;
import app.util.UiHelper;

import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Callbacks read this when the response arrives, not when the request is sent; tab switches
     * are refused while busy, so it stays unchanged during a request.
     */
    public PhotoMode photoMode;
    /**
     * Thumbnail currently shown; it is recycled before being replaced and again in onDestroy.
     */
    public Bitmap photoBitmap;
    /**
     * Target width and height in pixels passed to decodeSampledFile, converted from 200dp for this
     * screen.
     */
    public int thumbSize;
    /**
     * True while a camera, gallery, upload, removal, rotation or download step is in progress;
     * onClick ignores every button while it is set and onBackPressed asks before leaving.
     */
    public boolean busy = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewResIds.photoSettingsLayout);

        // Default when no "singlemode" extra is given; both tabs stay visible in that case.
        photoMode = PhotoMode.ProfilePhoto;

        setSideMenuEnabled(false, true);
        int titleStringId = StringRes.photoSettingsTitle;

        // Any non-null value hides the tabs; "facephoto" selects face mode and every other value
        // selects profile mode.
        String singleMode = getIntent().getStringExtra("singlemode");
        // 单独显示模式：只显示个人头像或人脸照片
        if (singleMode != null) {
            findViewById(ViewIds.photoModeTabs).setVisibility(View.GONE);
            if (  singleMode.equals("facephoto") ) {
                photoMode = PhotoMode.FacePhoto;
                titleStringId = StringRes.facePhotoTitle;
            }
            else {
                photoMode = PhotoMode.ProfilePhoto;
                titleStringId = StringRes.profilePhotoTitle;
            }
        }
        showTitle(getString(titleStringId));

        // Computed before reloadData because refreshPhotoView decodes the thumbnail with this
        // size.
        thumbSize = UiHelper.dpToPx(this.activity, 200);

        reloadData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (photoBitmap != null) {
            photoBitmap.recycle();
        }
    }

    @Override
    public void reloadData() {
        findViewById(ViewIds.profilePhotoTab).setOnClickListener(this);
        findViewById(ViewIds.facePhotoTab).setOnClickListener(this);
        refreshPhotoView();

        findViewById(ViewIds.cameraButton).setOnClickListener(this);
        findViewById(ViewIds.galleryButton).setOnClickListener(this);
        findViewById(ViewIds.removePhotoButton).setOnClickListener(this);
        findViewById(ViewIds.rotateLeftButton).setOnClickListener(this);
        findViewById(ViewIds.rotateRightButton).setOnClickListener(this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for every result, including cancelled ones, so the busy state set when the camera
        // or gallery was launched is always cleared here.
        setBusy(false);

        // REQUEST_GALLERY_PHOTO: gallery pick, REQUEST_CAMERA_PHOTO: camera capture
        if (requestCode == REQUEST_GALLERY_PHOTO && resultCode == RESULT_OK) {
            // The picked gallery content is copied to a fixed path under tempDir; if the copy
            // produces no file, the toast below is shown instead of the confirm screen.
            final File tempPhotoFile = new File(app.util.AppUtils.tempDir + "tempgalleryphoto.jpg");
            copyActivityResultGalleryContentToTempFile(data, tempPhotoFile);
            if (tempPhotoFile.exists()) {
                app.util.AppUtils.confirmPhoto(activity, tempPhotoFile.getAbsolutePath(), new ConfirmPhotoActivity.PhotoSaveListener() {
                    @Override
                    public void onFileReady(File outputFile) {
                        // The confirmed image is compressed into the shared upload temp file
                        // before uploadTempPhoto, which reads only that path.
                        UiHelper.compressImageToFile(outputFile, getTempPhotoFile(), 300);
                        uploadTempPhoto();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } else {
                AppUtils.showToastFromResource(activity, StringRes.photoProcessFailed);
            }
        }
        else if (requestCode == REQUEST_CAMERA_PHOTO && resultCode == RESULT_OK) {
            // The camera was given getTempPhotoFile() in onClick, so the capture is read from that
            // path and the compressed result is written back over it.
            app.util.AppUtils.confirmPhoto(activity, getTempPhotoFile().getAbsolutePath(), new ConfirmPhotoActivity.PhotoSaveListener() {
                @Override
                public void onFileReady(File outputFile) {
                    UiHelper.compressImageToFile(outputFile, getTempPhotoFile(), 300);
                    uploadTempPhoto();
                }
            }, new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // When handleBackPressed returns false, the press is consumed and the activity stays open.
        if ( ! handleBackPressed() ) {
            return;
        }

        // While busy, leaving needs confirmation; the cancel button has a null listener, so it
        // only closes the dialog.
        if (busy) {
            UiHelper.showConfirmDialog(activity, getString(StringRes.confirmTitle),getString(StringRes.confirmLeaveWhileBusy),getString(StringRes.leaveConfirmButton), getString(StringRes.leaveCancelButton),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishSafely();
                        }
                    }, null
            );
        }
        else {
            finishSafely();
        }
    }

    /**
     * Outside SDK mode the activity first unregisters itself from MainApplication;
     * super.onBackPressed then performs the default back handling, bypassing this class's
     * override.
     */
    public final void finishSafely(){
        if(!LeafAppSDKManager.getIsSdkMode()){
            MainApplication app = (MainApplication)getApplicationContext();
            app.removeActivity(this);
        }
        super.onBackPressed();

    }

    @Override
    public void onClick(final View sender) {
        // Tab branches also return when the mode is already selected, so refreshPhotoView only
        // runs on a real switch.
        if (sender.getId() == ViewIds.profilePhotoTab) {
            if (busy) {
                return;
            }
            if (photoMode == PhotoMode.ProfilePhoto) {
                return;
            }
            photoMode = PhotoMode.ProfilePhoto;
            refreshPhotoView();
        }
        else if (sender.getId() == ViewIds.facePhotoTab) {
            if (busy) {
                return;
            }
            if (photoMode == PhotoMode.FacePhoto) {
                return;
            }
            photoMode = PhotoMode.FacePhoto;
            refreshPhotoView();
        }
        else if (sender.getId() == ViewIds.cameraButton) {
            if (busy) {
                return;
            }

            // In face mode the instructions dialog comes first, and the camera is launched only
            // from its button.
            if ( photoMode == PhotoMode.FacePhoto ) {

                UiHelper.showMessageBoxResCancelable(activity, StringRes.facePhotoTitle, StringRes.facePhotoInstructions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Runnable passed to __getCameraPhoto is where busy gets set for the
                        // camera path.
                        __getCameraPhoto(getTempPhotoFile(), new Runnable() {
                            @Override
                            public void run() {
                                setBusy(true);
                            }
                        });
                    }
                }, false);
            } else {
                __getCameraPhoto(getTempPhotoFile(), new Runnable() {
                    @Override
                    public void run() {
                        setBusy(true);
                    }
                });
            }
        }
        else if (sender.getId() == ViewIds.galleryButton) {
            if (busy) {
                return;
            }
            __getGalleryPhoto();
            // Busy is set right after launching the picker and cleared in onActivityResult when
            // the result comes back.
            setBusy(true);
        }
        else if (sender.getId() == ViewIds.removePhotoButton) {
            if (busy) {
                return;
            }
            UiHelper.showConfirmDialog(activity, getString(StringRes.confirmTitle), getString(StringRes.confirmRemovePhoto),
                    getString(StringRes.removeConfirmButton), getString(StringRes.removeCancelButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setBusy(true);
                            AppUtils.showToastFromResource(activity, StringRes.removingPhoto);
                            // Sends the lowercased mode, e.g. "photomode=facephoto";
                            // createUploadCallback supplies the handler for this removal response.
                            SyncApi.requestAsync(activity, "user/remove-profile-photo.php", "photomode=" + photoMode.toString().toLowerCase(), createUploadCallback());
                        }
                    }, null
            );
        }
        else if (sender.getId() == ViewIds.rotateLeftButton) {
            if (busy) {
                return;
            }
            // Busy is set here rather than in rotatePhoto, so rotatePhoto expects its caller to
            // have set it.
            setBusy(true);
            rotatePhoto("left");
        }
        else if (sender.getId() == ViewIds.rotateRightButton) {
            if (busy) {
                return;
            }
            setBusy(true);
            rotatePhoto("right");
        }
    }

    /**
     * Handles the removal response by marking the photo as absent locally for the current mode.
     */
    public final SyncApi.ResponseListener createUploadCallback() {
        return new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                // Returns without touching busy or views when activity is null.
                if (activity == null) {
                    return;
                }

                setBusy(false);

                if (response.isSuccess()) {
                    String filePrefix = "";
                    String md5ColumnName = "profile_photo_md5";
                    if (photoMode == PhotoMode.FacePhoto) {
                        filePrefix = "fp";
                        md5ColumnName = "face_photo_md5";
                    }

                    // Change local md5
                    AppDatabase db = AppDatabase.getInstance(activity);
                    // '0' is the value refreshPhotoView treats as "no photo", so the no-photo view
                    // appears after the refresh below.
                    db.executeAtomically("UPDATE users SET "+ md5ColumnName +" = '0' WHERE userid = " + AppSettings.userId);

                    // Delete local oldfile
                    File oldFile = new File(app.util.AppUtils.photoDir + filePrefix + AppSettings.userId + ".jpg");
                    // Removes the cached copy so a later photo with a new md5 is not confused with
                    // the old file.
                    oldFile.delete();

                    AppUtils.showToastFromResource(activity, StringRes.photoRemoved);
                    refreshPhotoView();
                }
                else {
                    response.showErrorDialog(activity);
                }
            }
        };
    }

    /**
     * The single place that keeps the busy flag and the loading indicator in step.
     */
    public final void setBusy(boolean isBusy) {
        busy = isBusy;
        if (busy) {
            __showLoadingIndicator(false);
        }
        else {
            __hideLoadingIndicator();
        }
    }

    public final void rotatePhoto(String direction) {
        AppUtils.showToastFromResource(activity, StringRes.rotatingPhoto);
        // E.g. profile mode, left: "photomode=profilephoto&direction=left".
        String postdata = "photomode=" + photoMode.toString().toLowerCase() + "&direction=" + direction;
        SyncApi.requestAsync(activity, "user/rotate-profile-photo.php", postdata, createRotateCallback());
    }

    /**
     * On success the server's JSON must hold "url" and "md5"; if either is missing, a
     * JSONException leads to the error box.
     */
    public final SyncApi.ResponseListener createRotateCallback() {
        return new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                if (activity == null) {
                    return;
                }

                setBusy(false);

                if (response.isSuccess()) {
                    try {
                        JSONObject jo = response.json;
                        String downloadUrl = jo.getString("url");
                        String md5 = jo.getString("md5");
                        // Busy is cleared above and set again here, so the indicator stays up
                        // until PhotoDownloadTask finishes.
                        setBusy(true);
                        AsyncTask task = new PhotoDownloadTask(downloadUrl, md5);
                        // On Honeycomb or later, AsyncTask.execute runs tasks one at a time, so
                        // the thread-pool executor is chosen explicitly; older versions use plain
                        // execute.
                        if ( AppUtils.isHoneycombOrLater() ) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        } else {
                            task.execute(new Void[0]);
                        }
                    }
                    catch (JSONException e) {
                        UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), getString(StringRes.photoProcessFailed), null);
                        e.printStackTrace();
                    }
                }
                else {
                    response.showErrorDialog(activity);
                }
            }
        };
    }

    public final void uploadTempPhoto() {
        // Nothing is uploaded when no temp photo exists, e.g. on a retry after the file was
        // already renamed.
        if (!getTempPhotoFile().exists()) {
            return;
        }

        // Hidden before each attempt; the failure callback shows it again if needed.
        findViewById(ViewIds.retryUploadButton).setVisibility(View.GONE);

        setBusy(true);
        AppUtils.showToastFromResource(activity, StringRes.uploadingPhoto);
        LinkedHashMap<String, String> postdata = new LinkedHashMap<String, String>();
        postdata.put("photomode",photoMode.toString().toLowerCase());

        ArrayList<NetworkHelper.FilePart> files = new ArrayList<NetworkHelper.FilePart>();
        // The photo goes in multipart field "file" as image/jpeg, next to the "photomode" form
        // value.
        files.add(new NetworkHelper.FilePart(getTempPhotoFile(), "file", "image/jpeg"));
        SyncApi.postWithFilesAsync(activity, "user/change-profile-photo.php", postdata, files, createChangePhotoCallback(), null);
    }

    public final SyncApi.ResponseListener createChangePhotoCallback() {
        return new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                if (activity == null) {
                    return;
                }

                setBusy(false);

                if (response.isSuccess()) {
                    String filePrefix = "";
                    String md5ColumnName = "profile_photo_md5";
                    if (photoMode == PhotoMode.FacePhoto) {
                        filePrefix = "fp";
                        md5ColumnName = "face_photo_md5";
                    }

                    // The response message counts as the new md5 only when it is exactly 32
                    // characters long; otherwise an error is shown and the temp file stays in
                    // place.
                    String md5 = response.message;
                    if (md5.length() == 32) {
                        File newFile = new File(app.util.AppUtils.photoDir + filePrefix + AppSettings.userId + ".jpg");
                        // The upload temp file becomes the local photo for this mode, e.g.
                        // "fp42.jpg" for user 42 in face mode, so refreshPhotoView finds it
                        // without downloading.
                        getTempPhotoFile().renameTo(newFile);

                        // Change local md5
                        AppDatabase db = AppDatabase.getInstance(activity);
                        db.executeAtomically("UPDATE users SET " + md5ColumnName + " = " + DatabaseUtils.sqlEscapeString(md5) + " WHERE userid = " + AppSettings.userId);

                        AppUtils.showToastFromResource(activity, StringRes.photoUpdated);
                        refreshPhotoView();
                    }
                    else {
                        UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), getString(StringRes.photoProcessFailed), null);
                    }
                }
                else {
                    // Statuses -2 and -3 get their own messages and no retry button; any other
                    // failure offers a retry that re-uploads the still-present temp file.
                    if (response.hasStatus(-2)) {
                        UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), getString(StringRes.uploadErrorCode2), null);
                    }
                    else if (response.hasStatus(-3)) {
                        UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), getString(StringRes.uploadErrorCode3), null);
                    }
                    else {
                        response.showErrorDialog(activity);
                        findViewById(ViewIds.retryUploadButton).setVisibility(View.VISIBLE);
                        findViewById(ViewIds.retryUploadButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View sender) {
                                findViewById(ViewIds.retryUploadButton).setVisibility(View.GONE);
                                uploadTempPhoto();
                            }
                        });
                    }
                }
            }
        };
    }

    public final File getTempPhotoFile() {
        // One fixed path shared by camera capture, compression, upload and retry; a new File
        // object is returned on each call.
        return new File(app.util.AppUtils.photoDir + ".temp.jpg");
    }

    /**
     * Redraws the current mode: tab highlights, button layout, description, and either the
     * thumbnail or the no-photo view.
     */
    public final void refreshPhotoView() {
        String photoDesc = getString(StringRes.profilePhotoDesc);
        String md5ColumnName = "profile_photo_md5";
        String filePrefix = "";

        if (photoMode == PhotoMode.ProfilePhoto) {
            ContactDialogs.setTabHighlight(activity, ViewIds.facePhotoTab, false);
            ContactDialogs.setTabHighlight(activity, ViewIds.profilePhotoTab, true);

            findViewById(ViewIds.galleryButton).setVisibility(View.VISIBLE);
            findViewById(ViewIds.rotateLeftButton).setVisibility(View.VISIBLE);
            findViewById(ViewIds.rotateRightButton).setVisibility(View.VISIBLE);

            // Camera weight 1 shares the row with the gallery button; in face mode the gallery
            // button is GONE and weight 2 lets the camera take its room.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) findViewById(ViewIds.cameraButton).getLayoutParams();
            lp.weight = 1;
        }
        else {
            filePrefix = "fp";
            md5ColumnName = "face_photo_md5";

            photoDesc = getString(StringRes.facePhotoDesc);
            // When this setting is 1, the face-photo warning is put above the description on its
            // own line.
            if (AppSettings.showUploadFacePhoto == 1) {
                photoDesc = getString(StringRes.facePhotoWarning) + "\n" + photoDesc;
            }

            ContactDialogs.setTabHighlight(activity, ViewIds.facePhotoTab, true);
            ContactDialogs.setTabHighlight(activity, ViewIds.profilePhotoTab, false);

            // INVISIBLE rather than GONE, so the rotate buttons keep their space in the layout.
            findViewById(ViewIds.rotateLeftButton).setVisibility(View.INVISIBLE);
            findViewById(ViewIds.rotateRightButton).setVisibility(View.INVISIBLE);

            findViewById(ViewIds.galleryButton).setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) findViewById(ViewIds.cameraButton).getLayoutParams();
            lp.weight = 2;
        }

        ((TextView)findViewById(ViewIds.photoDescText)).setText(photoDesc);

        AppDatabase db = AppDatabase.getInstance(activity);
        // An empty md5 or "0" means there is no photo for this mode.
        String md5 = db.queryFirstString("SELECT " + md5ColumnName + " FROM users WHERE userid = " + AppSettings.userId);
        app.util.AppUtils.logDebug("md5=" + md5);
        if (md5.length() > 0 && !md5.equals("0")) {
            final File photoFile = new File(app.util.AppUtils.photoDir + filePrefix + AppSettings.userId + ".jpg");
            if (!photoFile.exists()) {
                app.util.AppUtils.logDebug("file not exists");
                __showLoadingIndicator(false);
                // E.g. user 42 in face mode gives serverUrl + "profilephotos/fp42_<md5>.jpg"; on
                // success this method runs again and reaches the file-exists branch.
                String downloadUrl = activity.getString(StringRes.serverUrl) + "profilephotos/" + filePrefix +  AppSettings.userId + "_" + md5 + ".jpg";
                NetworkHelper.downloadInBackground(activity, downloadUrl, photoFile, null, new Runnable() {
                    @Override
                    public void run() {
                        __hideLoadingIndicator();
                        refreshPhotoView();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        __hideLoadingIndicator();
                        UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.photoDownloadFailed, null);
                    }
                });
            }
            else {
                app.util.AppUtils.logDebug("file exists");
                // The previous bitmap is recycled before a new one is decoded, so only one
                // thumbnail stays in memory.
                if (photoBitmap != null) {
                    photoBitmap.recycle();
                }
                photoBitmap = UiHelper.decodeSampledFile(app.util.AppUtils.photoDir + filePrefix + AppSettings.userId + ".jpg", thumbSize, thumbSize);
                ((ImageView) findViewById(ViewIds.photoImage)).setImageBitmap(photoBitmap);

                // Tapping the thumbnail opens the full local file.
                findViewById(ViewIds.photoImage).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.viewPhoto(activity, "", photoFile);
                    }
                });

            }
            // The photo and action views are shown even while a missing file is still downloading.
            findViewById(ViewIds.photoImage).setVisibility(View.VISIBLE);
            findViewById(ViewIds.noPhotoView).setVisibility(View.GONE);
            findViewById(ViewIds.photoActionsView).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(ViewIds.photoImage).setVisibility(View.GONE);
            findViewById(ViewIds.noPhotoView).setVisibility(View.VISIBLE);
            findViewById(ViewIds.photoActionsView).setVisibility(View.GONE);
        }

        // Any refresh, including a mode switch, hides the retry button left from a failed upload.
        findViewById(ViewIds.retryUploadButton).setVisibility(View.GONE);
    }

    public enum PhotoMode {
        ProfilePhoto,
        FacePhoto
    }

    /**
     * Downloads the rotated photo for the mode in effect when it is constructed, then stores the
     * server's md5 once the file is written.
     */
    public class PhotoDownloadTask extends AsyncTask<Void, Void, Boolean> {
        public String downloadUrl;
        public String filePrefix;
        public String md5ColumnName;
        public String expectedMd5;
        public File destFile;

        public PhotoDownloadTask(String url, String md5) {
            super();
            filePrefix = "";
            md5ColumnName = "profile_photo_md5";
            downloadUrl = url;
            expectedMd5 = md5;
            // Prefix and column are fixed here from the current photoMode, matching the naming
            // that refreshPhotoView uses.
            if (photoMode == PhotoMode.FacePhoto) {
                filePrefix = "fp";
                md5ColumnName = "face_photo_md5";
            }
            destFile = new File(app.util.AppUtils.photoDir + filePrefix + AppSettings.userId + ".jpg");
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // Overwrites the local photo file, so the refresh after success decodes the rotated
            // image.
            return NetworkHelper.downloadFile(downloadUrl, destFile);
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (activity == null) {
                return;
            }

            setBusy(false);

            if (result) {
                AppUtils.showToastFromResource(activity, StringRes.photoUpdated);

                // Update md5 in database
                AppDatabase db = AppDatabase.getInstance(activity);
                // The md5 is stored only after a successful download, so a failed download leaves
                // the old md5 and file in place.
                db.executeAtomically("UPDATE users SET " + md5ColumnName + " = " + DatabaseUtils.sqlEscapeString(expectedMd5) + " WHERE userid = " + AppSettings.userId);

                if (activity != null) {
                    refreshPhotoView();
                }
            }
            else if (activity != null) {
                UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), getString(StringRes.downloadFailedTitle), null);
            }
        }
    }
}
