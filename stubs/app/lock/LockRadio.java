// Stand-in for the Bluetooth door lock itself (the device and its vendor SDK's radio link), which
// app.lock.LockAccess talks to. No lock is in reach unless one is put into `inReach` (serial
// number -> signal strength); a command to a lock in reach succeeds, any other fails.
package app.lock;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LockRadio {

    public interface Listener {
        void onFound(String sn, int rssi);
    }

    public static final Map<String, Integer> inReach = new LinkedHashMap<String, Integer>();

    private LockRadio() {
    }

    /** Reports every lock in reach once. */
    public static void scan(Context context, Listener listener) {
        for (Map.Entry<String, Integer> e : new LinkedHashMap<String, Integer>(inReach).entrySet()) {
            listener.onFound(e.getKey(), e.getValue());
        }
    }

    public static void stopScan() {
    }

    /** Returns 0 when the lock is in reach (it carries the command out), -1 otherwise. */
    public static int send(Context context, LockAccess lock, String command, String... args) {
        return (lock.sn != null && inReach.containsKey(lock.sn)) ? 0 : -1;
    }
}
