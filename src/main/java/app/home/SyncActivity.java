/*
 * Shows a sync progress screen that waits for two or three separate events before moving on: the
 * sync result arriving through the handler, the answer to a permission request, and a Skip press
 * after a timeout. Each event adds to syncStep and calls finishSync, which acts only at 3. At that
 * point it records the login as synced, then opens the welcome screen or just closes.
 */
package app.home;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.address.AppDatabase;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;

import com.leaf.app.WelcomeActivity;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

public class SyncActivity extends BaseActivity {
    public ProgressBar progressBar;
    public Runnable timeoutTask;
    // the sync screen closes once this counter reaches 3
    public int syncStep = 0;

    /**
     * Static reference to the screen while it is open; onDestroy clears it.
     */
    public static SyncActivity current;
    static final int PERMISSIONS_REQUEST = 6702;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Left empty so the back key cannot leave the screen while syncing.
     */
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        current = null;
    }

    public void onCreate(Bundle savedInstanceState) {
        current = this;
        // Messages whose type is "sync_group_complete" count as the sync result; any other type is
        // ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.getData().getString("type").equals("sync_group_complete")) {
                    SyncActivity.this.onSyncComplete();
                }
            }
        };
        super.onCreate(savedInstanceState);
        setContentView(ViewResIds.activity_sync);
        setSideMenuEnabledFull(false, false, false);
        showTitle(getString(StringRes.sync_title));
        progressBar = (ProgressBar) findViewById(ViewIds.progress_bar);
        progressBar.setMax(100);
        // The bar spins until finishSync switches it to a full, determinate 100.
        progressBar.setIndeterminate(true);
        scheduleReload();
    }

    /**
     * reloadData adds 2 when no permission request is shown and 1 when one is. The sync result
     * adds 1, the answer to the request 1, and Skip adds 2. finishSync only proceeds at 3 or more,
     * so it proceeds once, after the sync result and any answer.
     */
    @Override
    public void reloadData() {
        timeoutTask = new Runnable() {
            public void run() {
                setTextButton(1, getString(StringRes.skip), new View.OnClickListener() {
                    public void onClick(View view) {
                        syncStep += 2;
                        SyncActivity.this.finishSync();
                    }
                });
            }
        };
        // After 13 seconds a Skip button appears. With a permission request open the count is 1,
        // so Skip alone brings it to 3 and finishes even if no sync result has arrived.
        handler.postDelayed(timeoutTask, 13000);

        if (!requestPermissionsIfNeeded(0L))
            syncStep++;
        startSyncDelayed(0);
        syncStep++;
    }

    /**
     * Asks, after the delay, for the permissions the app's jobs use that are not granted yet.
     * Returns true when it asks; the answer then counts as one step (onRequestPermissionsResult).
     */
    public boolean requestPermissionsIfNeeded(long delayMillis) {
        final ArrayList<String> missing = new ArrayList<>();
        // Checks location, camera, microphone and contacts, and asks only for the ones not yet
        // granted.
        for (String permission : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS})
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        if (missing.isEmpty()) return false;
        // The request is posted through the handler, so even with a delay of 0 it runs after the
        // current call returns rather than inside it.
        handler.postDelayed(new Runnable() {
            public void run() {
                ActivityCompat.requestPermissions(SyncActivity.this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
            }
        }, delayMillis);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this screen's request code counts, and it counts whether the user granted or
        // denied.
        if (requestCode != PERMISSIONS_REQUEST) return;
        syncStep++;
        finishSync();
    }

    public final void onSyncComplete() {
        syncStep++;
        finishSync();
    }

    public final void finishSync() {
        if (activity == null)
            return;
        // Below 3 another event is still outstanding, so only the count is logged.
        if (syncStep < 3) {
            AppUtils.logDebug("permissionAnswered=" + syncStep);
            return;
        }
        // The setting is saved before the UI updates, so it is kept even if the block below
        // throws.
        AppDatabase.updateSetting(activity, "login_synced", "1");
        try {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(100);
            __setText(ViewIds.status_text, StringRes.sync_completed);
            // Removing the pending timeout keeps the Skip button from appearing after completion.
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When the screen was opened from the menu it just closes after 1.8 seconds;
                    // otherwise the welcome screen opens first.
                    if (!getIntent().getBooleanExtra("frommenu", false))
                        AppUtils.openActivity(SyncActivity.this.activity, WelcomeActivity.class);
                    SyncActivity.this.finish();
                }
            }, 1800);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
