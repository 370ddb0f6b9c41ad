/*
 * Opens the photo options for the IC photo row in the member dialog, offering view, gallery,
 * camera and delete. The options array and the actions array stay aligned by index, and the view
 * and delete slots are null in both when no photo is loaded. Each action gets this listener, which
 * gives it both the activity and the member whose temp file it uses.
 */
package com.leaf.app.iwantto.house;

import app.model.HouseMember;
import app.net.ContactDialogs;

import android.view.View;

import com.leaf.appsdk.StringRes;

public class PhotoOptionsListener implements View.OnClickListener
{
    public final OneHouseActivity activity;
    public final HouseMember member;

    public PhotoOptionsListener(OneHouseActivity _activity, HouseMember _member) {
        activity = _activity;
        member = _member;
    }

    @Override
    public void onClick(View v)
    {
        String[] options = {
                (activity.isPhotoLoaded() ? this.activity.getString(StringRes.view_photo) : null),
                this.activity.getString(StringRes.choose_from_gallery),
                this.activity.getString(StringRes.take_photo),
                (activity.isPhotoLoaded() ? this.activity.getString(StringRes.delete) : null)
        };

        Runnable[] actions = { (activity.isPhotoLoaded() ? new ShowExistingPhotoRunnable(PhotoOptionsListener.this) : null) ,
                new PickGalleryPhotoRunnable(PhotoOptionsListener.this) ,
                new TakeCameraPhotoRunnable(PhotoOptionsListener.this) ,
                (activity.isPhotoLoaded() ? new ResetPhotoRunnable(PhotoOptionsListener.this) : null) };

        ContactDialogs.showOptionsDialog(activity.getPhotoDialogContext(), activity.getString(StringRes.photo_options), options, actions);
    }
}
