// Stand-in for Firebase Messaging (push service; Firebase is not available). There is no push
// registration, so getToken() fails like the real one does without a Firebase project.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forException(new java.io.IOException("SERVICE_NOT_AVAILABLE"));
    }
}
