/*
 * Points the activity's photoFile at the member's temp file and then opens the gallery, so
 * onActivityResult compresses the chosen picture into that file.
 */
package com.leaf.app.iwantto.house;

public class PickGalleryPhotoRunnable implements Runnable
{
    public final PhotoOptionsListener photoOptions;

    public PickGalleryPhotoRunnable(PhotoOptionsListener po) {
        photoOptions = po;
    }

    @Override
    public void run() {
        photoOptions.activity.setPhotoFile(photoOptions.activity.getMemberPhotoFileFor(photoOptions.member));
        photoOptions.activity.__getGalleryPhoto();
    }
}
