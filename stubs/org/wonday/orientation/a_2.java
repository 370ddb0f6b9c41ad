// Stand-in for react-native-orientation-locker's activity lifecycle singleton (name as called,
// minified). It tracks nothing: no JS side listens for orientation changes here.
package org.wonday.orientation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class a_2 implements Application.ActivityLifecycleCallbacks {
    private static final a_2 instance = new a_2();

    public static a_2 a() {
        return instance;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
