/*
 * Points the activity's photoFile at the member's temp file and hands it to the camera.
 * onActivityResult later confirms the picture and compresses it back into that same file.
 */
package com.leaf.app.iwantto.house;

public class TakeCameraPhotoRunnable implements Runnable
{
    public final PhotoOptionsListener photoOptions;

    public TakeCameraPhotoRunnable(PhotoOptionsListener po) {
        photoOptions = po;
    }

    @Override
    public void run() {
        photoOptions.activity.setPhotoFile(photoOptions.activity.getMemberPhotoFileFor(photoOptions.member));
        photoOptions.activity.__getCameraPhoto(photoOptions.activity.getPhotoFile());
    }
}
