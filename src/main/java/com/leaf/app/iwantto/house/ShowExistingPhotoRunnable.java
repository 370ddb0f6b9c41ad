/*
 * Opens the member's temp photo file in the viewer, but only while a photo is loaded and that file
 * exists. In every other case it does nothing, including when the server image was never written
 * to that file.
 */
package com.leaf.app.iwantto.house;

import app.util.AppUtils;

public class ShowExistingPhotoRunnable implements Runnable
{
    public final PhotoOptionsListener photoOptions;

    public ShowExistingPhotoRunnable(PhotoOptionsListener po) {
        photoOptions = po;
    }

    @Override
    public void run() {
        if (photoOptions.activity.isPhotoLoaded())
            if (photoOptions.activity.getMemberPhotoFileFor(photoOptions.member).exists())
                AppUtils.viewPhoto(photoOptions.activity.getPhotoViewContext(), "", photoOptions.activity.getMemberPhotoFileFor(photoOptions.member));
    }
}
