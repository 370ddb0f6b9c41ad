package app.lock;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * One smart lock's credentials (copied from SmartLockDevice) and the commands the app sends to it
 * over Bluetooth. The radio link to the lock is LockRadio; this class turns its answers into
 * LockCallback and ScanCallback results.
 */
public class LockAccess {

    public String mac;
    public String sn;
    public String eKey;
    public String password;
    public String cardNo;
    public int type;

    /**
     * Opens the door. The lock gets the mode; the extras don't go to the lock but come back to the
     * callback with the result.
     */
    public static void openDoor(Context context, int mode, LockAccess lock, Bundle extras, LockCallback callback) {
        int code = LockRadio.send(context, lock, "open", "" + mode);
        deliver(callback, code, extras != null ? extras : new Bundle());
    }

    /**
     * Sets the lock's clock; dateTime is yyyyMMddHHmmss followed by the two-digit ISO weekday.
     */
    public static void syncDeviceTime(Context context, LockAccess lock, String dateTime, LockCallback callback) {
        int code = LockRadio.send(context, lock, "sync_time", dateTime);
        deliver(callback, code, new Bundle());
    }

    /**
     * Sets the lock's Wiegand output to the given bit count (26 or 34).
     */
    public static void changeWiegand(Context context, LockAccess lock, int bits, int param1, int param2, LockCallback callback) {
        int code = LockRadio.send(context, lock, "wiegand", "" + bits, "" + param1, "" + param2);
        deliver(callback, code, new Bundle());
    }

    /** Command results reach the app on the main thread, as scan results do (the app shows toasts there). */
    private static void deliver(final LockCallback callback, final int code, final Bundle data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(code, data);
            }
        });
    }

    /**
     * Scans for timeoutMillis. Each lock seen is kept once (its latest signal strength) and, when
     * reportAtOnce is set, passed to onDeviceFound right away; onScanFinished gets the list at the
     * end. Both run on the main thread.
     */
    public static void startScan(Context context, final boolean reportAtOnce, int timeoutMillis, final ScanCallback callback) {
        final ArrayList<String> sns = new ArrayList<String>();
        final ArrayList<Integer> rssis = new ArrayList<Integer>();
        final Handler handler = new Handler(Looper.getMainLooper());
        LockRadio.scan(context, new LockRadio.Listener() {
            @Override
            public void onFound(final String sn, final int rssi) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int index = sns.indexOf(sn);
                        if (index >= 0) {
                            rssis.set(index, rssi);
                        } else {
                            sns.add(sn);
                            rssis.add(rssi);
                        }
                        if (reportAtOnce) {
                            callback.onDeviceFound(sn, rssi);
                        }
                    }
                });
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LockRadio.stopScan();
                callback.onScanFinished(sns, rssis);
            }
        }, timeoutMillis);
    }
}
