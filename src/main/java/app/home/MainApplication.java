/*
 * Application class that tracks which activities are visible and which are open. ActivityTracker
 * counts started activities to flip the SDK's foreground flag, and it refreshes the app icon badge
 * when the app goes to the background. pushActivity and removeActivity keep a stack of
 * BaseActivity instances, which getCurrentActivity, getPreviousActivity and finishActivities read;
 * in SDK mode the stack is never touched. onCreate starts the SDK, crash reporting and
 * notification channels, and in community mode it also prepares files and a connectivity receiver.
 */
package app.home;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.receiver.ConnectionReceiver;
import app.net.NotificationHelper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.multidex.MultiDex;

import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.StringRes;


import java.io.File;
import java.util.ArrayList;

public class MainApplication extends Application {
    public ActivityTracker lifecycleCallbacks;
    public ArrayList<BaseActivity> activities;

    public class ActivityTracker implements ActivityLifecycleCallbacks {
        /**
         * Counts activities between onActivityStarted and onActivityStopped: a change from 0 to 1
         * means foreground, and from 1 to 0 means background. Moving between two activities keeps
         * it above zero, because the next one starts before the previous one stops.
         */
        public int startedCount = 0;
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }
        @Override
        public void onActivityDestroyed(Activity activity) {
        }
        @Override
        public void onActivityPaused(Activity activity) {
        }
        @Override
        public void onActivityResumed(Activity activity) {
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }
        @Override
        public void onActivityStarted(Activity activity) {
            if (startedCount == 0) {
                AppUtils.logDebug("app went foreground!");
                LeafAppSDKManager.isAppInForeground = true;
            }
            startedCount++;
        }
        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
            if (startedCount == 0) {
                AppUtils.logDebug("app went background!");
                LeafAppSDKManager.isAppInForeground = false;
                NotificationHelper.updateAppIconBadge(getApplicationContext());
            }
        }
    }

    /**
     * Calls finish on every tracked activity but does not clear the list itself.
     */
    public void finishActivities() {
        if (LeafAppSDKManager.getIsSdkMode())
            return;
        if (activities == null)
            return;
        for (int index = 0; index < activities.size(); index++)
            activities.get(index).finish();
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before classes from secondary dex files are loaded.
        MultiDex.install(this);
    }

    public void pushActivity(BaseActivity activity) {
        if (LeafAppSDKManager.getIsSdkMode())
            return;
        if (this.activities == null)
            this.activities = new ArrayList<BaseActivity>();
        this.activities.add(activity);
    }

    public BaseActivity getCurrentActivity() {
        if (LeafAppSDKManager.getIsSdkMode())
            return null;
        // The newest pushed activity is the current one; getPreviousActivity returns the one
        // pushed before it.
        if (this.activities != null && this.activities.size() >= 1)
            return this.activities.get(this.activities.size() - 1);
        return null;
    }

    public void removeActivity(BaseActivity activity) {
        if (LeafAppSDKManager.getIsSdkMode())
            return;
        if (this.activities == null || this.activities.size() == 0)
            return;
        // Matches by reference. If the same activity was pushed twice, the last index found wins,
        // so only its newest entry is removed.
        int removeCandidate = -1;
        for (int index = 0; index < this.activities.size(); index++) {
            if (((Activity) this.activities.get(index)) == activity)
                removeCandidate = index;
        }
        if (removeCandidate == -1)
            return;
        this.activities.remove(removeCandidate);
    }

    public BaseActivity getPreviousActivity() {
        if (LeafAppSDKManager.getIsSdkMode())
            return null;
        if (this.activities != null && this.activities.size() >= 2)
            return activities.get(this.activities.size() - 2);
        return null;
    }

    public void onCreate() {
        super.onCreate();
        LeafAppSDKManager.init(this, "internal_use", null);
        AppUtils.logDebug("LeafApplication: initACRA()");
        AppUtils.initAcra(getApplicationContext(), true);
        NotificationHelper.createNotificationChannels(this);

        // A builder with no options set yields an empty VM policy, which replaces any policy
        // active before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Only in community mode is the connectivity receiver registered, logging set up, and the
        // cache and temp directories emptied on each process start. Directory failures are printed
        // and startup continues.
        if (getString(StringRes.app_mode).equals("community")) {
            if (AppUtils.isSdkAtLeast(26)){
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                registerReceiver(new ConnectionReceiver(), intentFilter);
            }

            AppUtils.initLogging();
            try {
                AppUtils.createDirectories();
                AppUtils.deleteDirectoryContents(new File(AppUtils.cacheDir));
                AppUtils.deleteDirectoryContents(new File(AppUtils.tempDir));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            lifecycleCallbacks = new ActivityTracker();
            registerActivityLifecycleCallbacks(lifecycleCallbacks);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
