/*
 * Composes a wall post with a text message and up to maxPhotos photos, then uploads them. Each
 * photo, from the gallery or the camera, goes through a confirm screen and is compressed into a
 * timestamped file in AppUtils.tempDir. Its bare name is kept in imageNames and shown as a
 * removable thumbnail. On submit the message, the joined names and one file part per name are
 * posted. After success the temp files move into the cache dir and the screen closes through
 * onBackPressed.
 */
package com.leaf.app.wall;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.util.NetworkHelper;
import app.util.UiHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class WriteWallPostActivity extends BaseActivity {

    /**
     * Static, so it outlives this screen. It is set after a successful post and never cleared
     * here.
     */
    public static boolean wallPosted = false;

    /**
     * The destination of the current pick or capture. Its path is kept across instance-state saves
     * so a camera result can still find the file after the activity is recreated.
     */
    public File tempPhotoFile;
    public int groupId = 0;
    public int maxPhotos = 10;
    /**
     * Holds bare file names in insertion order. These names drive the thumbnail removal, the
     * image_filename parameter and the uploaded file parts.
     */
    public ArrayList<String> imageNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewResIds.write_wall_post_activity);

        setSideMenuEnabled(false, true);
        setTitleResource(StringRes.new_post);

        groupId = getIntent().getIntExtra("groupid", 0);
        // The max_photo extra overrides the default of 10 when present.
        maxPhotos = getIntent().getIntExtra("max_photo", maxPhotos);

        imageNames = new ArrayList<String>();
        if (savedInstanceState != null && savedInstanceState.getString("temp_photo_file") != null) {
            tempPhotoFile = new File(savedInstanceState.getString("temp_photo_file"));
        }

        setTextButton(1, getString(StringRes.submit), submitListener);

        scheduleReload();
    }

    @Override
    public void reloadData() {


        findViewById(ViewIds.add_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The limit is checked against imageNames, not the thumbnail count, so a full list
                // blocks new picks even if the add button is still visible.
                if (imageNames.size() >= maxPhotos) {
                    UiHelper.showMessageBoxRes(WriteWallPostActivity.this.activity, StringRes.error, StringRes.max_photo_upload_limit_warning, null);
                    return;
                }

                String options[] = new String[] {
                        getString(StringRes.select_photo),
                        getString(StringRes.take_photo_camera)
                };

                // The entries match options and iconIds by index: index 0 is the gallery and index
                // 1 is the camera.
                Runnable poProcessors[] = new Runnable[] {
                        new Runnable() {
                            @Override
                            public void run() {
                                // A fresh target file is created before the picker launches, so
                                // the result handler already knows where to compress the chosen
                                // image.
                                tempPhotoFile = createTempPhotoFile();
                                __getGalleryPhoto();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                tempPhotoFile = createTempPhotoFile();
                                __getCameraPhoto(tempPhotoFile);

                            }
                        }
                };

                int iconIds[] = new int[] {
                        DrawableResIds.ic_action_collection,
                        DrawableResIds.ic_action_camera
                };

                ContactDialogs.showOptionsDialogWithIcons(activity, null, options, poProcessors, iconIds);
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tempPhotoFile != null) {
            outState.putString("temp_photo_file", tempPhotoFile.getAbsolutePath());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored. REQUEST_GALLERY_PHOTO is handled as gallery content,
        // REQUEST_CAMERA_PHOTO as a photo already written to tempPhotoFile.
        if(requestCode==REQUEST_GALLERY_PHOTO && resultCode==RESULT_OK) {
            // The gallery content is first copied to one fixed temp file, then compressed into
            // tempPhotoFile after confirmation. A later pick overwrites that copy.
            File tempFile = new File(AppUtils.tempDir + "tempgalleryphoto.jpg");
            copyActivityResultGalleryContentToTempFile(data, tempFile);
            if(tempFile.exists()) {
                AppUtils.confirmPhoto(activity, tempFile.getAbsolutePath(), new ConfirmPhotoActivity.PhotoSaveListener() {
                    @Override
                    public void onFileReady(File file) {
                        // The compression writes into tempPhotoFile, the file created when the
                        // option was chosen, before it is recorded.
                        UiHelper.compressImageToFile(file, tempPhotoFile, 600);
                        addTempPhoto();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            } else {
                AppUtils.showToastFromResource(activity, StringRes.could_not_copy_selected_image_to_temp_folder);
            }
        } else if(requestCode==REQUEST_CAMERA_PHOTO && resultCode == RESULT_OK){
            // The camera has already written to tempPhotoFile, so the confirmed image is
            // compressed back into that same file.
            AppUtils.confirmPhoto(activity, tempPhotoFile.getAbsolutePath(), new ConfirmPhotoActivity.PhotoSaveListener() {
                @Override
                public void onFileReady(File file) {
                    UiHelper.compressImageToFile(file, tempPhotoFile, 600);
                    addTempPhoto();
                }
            }, new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }


    public final void addTempPhoto() {
        // If the file was never written, nothing is recorded or shown.
        if(tempPhotoFile.exists()) {
            // Only the bare name is stored, and submit rebuilds the path under AppUtils.tempDir.
            imageNames.add(tempPhotoFile.getName());
            addThumbnailView(tempPhotoFile);
        }
    }

    public final void addThumbnailView(final File file) {
        final LinearLayout container = (LinearLayout) findViewById(ViewIds.photo_container);
        // Thumbnails are 100dp square, converted to pixels for the device density.
        int thumbSize = UiHelper.dpToPx(activity, 100);

        final View photoView = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.write_wall_post_photo_item, //root Layout
                container,
                false);


        final MyImageView imageView = (MyImageView) photoView.findViewById(ViewIds.photo_image);
        imageView.setFileSizedSource(file.getAbsolutePath(), 0, thumbSize, thumbSize);
        imageView.setVisibility(View.VISIBLE);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.viewPhoto(activity,"", file);
            }
        });

        final View removePhoto = photoView.findViewById(ViewIds.remove_photo_button);
        removePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal is by bare name, so the list, the file on disk and the thumbnail all go
                // together, and the add button can reappear.
                imageNames.remove(file.getName());
                file.delete();
                container.removeView(photoView);
                updateAddButtonVisibility();
            }
        });

        container.addView(photoView);
        updateAddButtonVisibility();
    }

    public final void updateAddButtonVisibility() {
        LinearLayout container = (LinearLayout) findViewById(ViewIds.photo_container);
        // The add button hides once the container holds maxPhotos children. With the default 10,
        // the tenth thumbnail hides it.
        if(container.getChildCount()>=maxPhotos){
            findViewById(ViewIds.add_photo_button).setVisibility(View.GONE);
        } else {
            findViewById(ViewIds.add_photo_button).setVisibility(View.VISIBLE);
        }

    }

    public final File createTempPhotoFile() {
        // The name has one-second resolution. For example, userId 7 at time 12345 gives
        // wp7_12345.jpg.
        long time = System.currentTimeMillis()/1000;
        String fileName = "wp" + AppSettings.userId + "_" + time + ".jpg";
        return new File(AppUtils.tempDir, fileName);
    }


    @Override
    public void onBackPressed()  {
        // If handleBackPressed returns false, the back press is consumed and the screen stays
        // open.
        if(!handleBackPressed())
            return;
        super.onBackPressed();
    }


    public View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
        public void onClick(View v) {

            // A post needs either message text or at least one photo.
            if(__getText(ViewIds.message_input).length()<= 0 && (imageNames==null || imageNames.size()<=0)) {
                UiHelper.showMessageBoxRes(activity, StringRes.error, StringRes.fill_all_fields, null);
                return;
            }

		    HashMap<String,String> params = new HashMap<String,String>();
            params.put("userid", "" + AppSettings.userId);
            params.put("sessionid", AppSettings.sessionId);

            params.put("groupid", ""+groupId);
            params.put("message", __getText(ViewIds.message_input));
            // The comma-joined names and the "images[]" file parts are built from the same list,
            // so they stay in the same order.
            params.put("image_filename", AppUtils.joinWithComma(imageNames));
            ArrayList<NetworkHelper.FilePart> fileParts = new ArrayList<>();
            if(imageNames.size()>0) {
                for (String name : imageNames) {
                    // The path is built by string concatenation, so it matches the file from
                    // createTempPhotoFile only if AppUtils.tempDir ends with a separator.
                    fileParts.add(new NetworkHelper.FilePart(new File(AppUtils.tempDir + name), "images[]", "image/jpeg"));
                }
            }

			__showLoadingIndicator(false);
			SyncApi.postWithFilesAsync(activity, "wall/write-wall.php", params, fileParts, new SyncApi.ResponseListener() {
				@Override
				public void onResponse(SyncApi.ApiResponse response) {
					// This guard stops a late response from touching a screen whose activity
					// reference has been cleared.
					if(activity==null)
						return;
					__hideLoadingIndicator();
					if(response.isSuccess()){

                        if(imageNames.size()>0) {
                            for (String name : imageNames) {
                                File tempFile = new File(AppUtils.tempDir + name);
                                // Uploaded photos are moved into the cache dir with a "wall-"
                                // prefix, which keeps them out of the temp folder.
                                tempFile.renameTo(new File(activity.getCacheDir(),"wall-"+ tempFile.getName()));
                            }
                        }

                        wallPosted = true;
                        // onBackPressed still passes through handleBackPressed before the screen
                        // closes.
                        onBackPressed();
					}else if(response.hasStatus(-4)){
						String restime = response.message;
						UiHelper.showMessageBox(activity, getString(StringRes.error_loading_resource),getString(StringRes.wx_min_time_between_post)+" (#"+restime+")",null);
					}else{
						response.showErrorDialog(activity);
					}
				}
			}, null);
        }
	};

}
