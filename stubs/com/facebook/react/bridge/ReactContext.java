// Stand-in for React Native's ReactContext (host runtime). The host (or a test) hands it the
// current Activity through onHostResume, as React Native does when its Activity resumes.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
