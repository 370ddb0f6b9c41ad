/*
 * Marks the IC photo as removed: photoLoaded becomes false and photoChanged true, so the next
 * member save sends remove_ic_photo=1. The preview falls back to the placeholder icon.
 */
package com.leaf.app.iwantto.house;

import com.leaf.appsdk.DrawableResIds;

public class ResetPhotoRunnable implements Runnable
{
    public final PhotoOptionsListener photoOptions;

    public ResetPhotoRunnable(PhotoOptionsListener po) {
        photoOptions = po;
    }

    @Override
    public void run() {
        photoOptions.activity.setPhotoLoaded(false);
        photoOptions.activity.setPhotoChanged(true);

        photoOptions.activity.getPhotoView().getThumbView().unloadImage();
        photoOptions.activity.getPhotoView().getThumbView().setupResourcePhoto(DrawableResIds.icon);
    }
}
