/*
 * Plays one camera full-screen in landscape, using the JSON that the camera list passes in the
 * "json" extra. onCreate turns that JSON into a CameraSource and closes the screen when the JSON
 * is missing or cannot be parsed. It then binds the CctvView. Playback starts through reloadData
 * and is stopped and restarted with the pause/resume cycle.
 */
package com.leaf.app.cctv;

import app.model.BaseActivity;
import app.net.ContactDialogs;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.leaf.appsdk.LayoutResIds;
import com.leaf.appsdk.ViewIds;
import com.leaf.cctv.object.CameraSource;
import com.leaf.cctv.view.CctvView;

import org.json.JSONObject;

public class CctvViewActivity extends BaseActivity {

    public CctvView cctvView;
    public CameraSource camera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableFullScreen();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        String json = getIntent().getStringExtra("json");

        if (json == null) {
            finish();
            return;
        }

        // A parse error is only logged; camera then stays null and the check below closes the
        // screen.
        try {
            JSONObject jo = new JSONObject(json);
            camera = CameraSource.fromJsonObject(activity, jo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if(camera == null) {
            finish();
            return;
        }

        setContentView(LayoutResIds.cctvView);

        cctvView = (CctvView) findViewById(ViewIds.cctvView);
        cctvView.initFromCameraSource(activity, camera);
        
        // If the view reports the camera as unsupported, the user is asked to update the app, and
        // the screen closes afterwards.
        cctvView.promptIfUnsupported(new Runnable() {
            @Override
            public void run() {
                ContactDialogs.confirmAppUpdate(activity, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });

        scheduleReload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The view is missing when the activity closed early for lack of a camera
        if(cctvView != null) {
            cctvView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        cctvView.stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume is skipped because the first start comes from the scheduled reloadData.
        // Later resumes restart what onPause stopped.
        if(resumeCount > 1) {
            cctvView.start();
        }
     }

    @Override
    public void reloadData() {
        cctvView.start();
    }
}
