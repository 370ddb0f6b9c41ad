// Stand-in for Firebase Messaging (push service; Firebase is not available). getToken() gives
// a registration token made once for this install and kept in the app's preferences, as the
// real one keeps its own; no push arrives.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "").substring(0, 11) + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return Tasks.forResult(token);
    }
}
