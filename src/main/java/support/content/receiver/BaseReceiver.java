package support.content.receiver;

import android.content.BroadcastReceiver;

/**
 * Common base of the app's broadcast receivers (connectivity, location, reminders, sync); each one
 * implements onReceive.
 */
public abstract class BaseReceiver extends BroadcastReceiver {
}
