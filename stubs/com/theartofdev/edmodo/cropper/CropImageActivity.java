// Stand-in for the image cropper library's crop screen (not served by any registry). There is no
// one to drag a crop window: it accepts the whole image and returns its Uri with RESULT_OK.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(d_2.EXTRA_SOURCE);
        Intent result = new Intent();
        if (source != null) {
            result.putExtra(d_2.EXTRA_RESULT_URI, source);
            setResult(RESULT_OK, result);
        } else {
            result.putExtra(d_2.EXTRA_ERROR, new IllegalArgumentException("no image to crop"));
            setResult(204, result);
        }
        finish();
    }
}
