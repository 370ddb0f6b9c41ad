// Stand-in for zxing's Barcode Scanner screen (camera device; not in zxing core). There is no
// camera, so it scans nothing and returns RESULT_CANCELED at once.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
