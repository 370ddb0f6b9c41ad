// Stand-in for Firebase Messaging's FirebaseMessagingService (push service; Firebase is not
// available). No push messages arrive; the service binds to nothing.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
