// Stand-in for the image cropper library's CropImageView types (not served by any registry;
// minified names as called): the guidelines modes and the crop result.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public class CropImageView {
    /** Guidelines modes. */
    public enum d_2 {
        OFF, ON_TOUCH, ON
    }

    /** A crop result: s() the cropped image, m() the error. */
    public static class b_2 {
        private final Uri uri;
        private final Exception error;

        b_2(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri s() {
            return uri;
        }

        public Exception m() {
            return error;
        }
    }
}
