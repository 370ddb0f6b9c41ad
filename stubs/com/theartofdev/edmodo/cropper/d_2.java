// Stand-in for the image cropper library's entry class (not served by any registry; minified
// names as called): starts the crop screen for request code 203 and reads its result back.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class d_2 {
    static final int REQUEST_CODE = 203;
    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    /** A builder for cropping the image at source. */
    public static ActivityBuilder a(Uri source) {
        return new ActivityBuilder(source);
    }

    /** The crop result carried by the crop screen's result Intent, or null without one. */
    public static CropImageView.b_2 b(Intent data) {
        if (data == null) return null;
        return new CropImageView.b_2((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static class ActivityBuilder {
        private final Uri source;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** A crop-window option (boolean). */
        public ActivityBuilder d(boolean value) {
            return this;
        }

        /** A crop-window option (boolean). */
        public ActivityBuilder c(boolean value) {
            return this;
        }

        /** Guidelines mode. */
        public ActivityBuilder e(CropImageView.d_2 guidelines) {
            return this;
        }

        /** A crop-window option (float). */
        public ActivityBuilder f(float value) {
            return this;
        }

        /** Starts the crop screen; the result comes to activity's onActivityResult as 203. */
        public void g(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
