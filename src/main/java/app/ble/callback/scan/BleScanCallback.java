/*
 * Wraps the legacy LE scan callback and keeps the scan state that startScan both starts and, when
 * disabled, stops. On API 24 and later startScan refuses a sixth start within 30 seconds of the
 * oldest of the last five. When scanTimeout is positive it arms a main-looper timeout that ends
 * the scan and notifies the listener. Each raw result is reposted to the main thread as a
 * BleScanResult, and subclasses supply onScanResult and onScanFinished. startScan updates only
 * this object and its listener; it does not itself call the Bluetooth adapter.
 */
package app.ble.callback.scan;

import app.ble.ScanListener;
import app.ble.ScanStatus;
import app.ble.TimestampQueue;
import app.ble.data.BleScanResult;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public abstract class BleScanCallback implements BluetoothAdapter.LeScanCallback {

    /**
     * Start times of recent scans, created lazily and only on API 24 and later; startScan never
     * lets it grow past five entries.
     */
    public TimestampQueue<Long> scanTimestamps;
    /**
     * Holds only the timeout runnable, so removeCallbacksAndMessages(null) can cancel it without
     * dropping results queued on callbackHandler.
     */
    public Handler timeoutHandler = new Handler(Looper.getMainLooper());
    public Handler callbackHandler = new Handler(Looper.getMainLooper());
    public ScanListener scanListener;
    /**
     * Zero or any negative value means no timeout is posted.
     */
    public int scanTimeout = -1; //in milliseconds
    /**
     * Chooses whether startScan starts a scan or stops the current one.
     */
    public boolean enabled = true;
    public boolean scanning = false;

    public BleScanCallback setScanTimeout(int scanTimeout) {
        this.scanTimeout = scanTimeout;
        return this;
    }


    public BleScanCallback setScanListener(ScanListener scanListener) {
        this.scanListener = scanListener;
        return this;
    }


    public BleScanCallback setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public abstract void onScanResult(final BleScanResult result);
    public abstract void onScanFinished();

    /**
     * Returns 0 when it starts, when a scan is already running, or when it stops; returns -112
     * when throttled, and in that case records nothing.
     */
    public int startScan() {

        if (enabled) {

            // A repeated start while scanning is a no-op, so no second timeout is posted.
            if (scanning)
                return 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                if (scanTimestamps == null) {
                    scanTimestamps = new TimestampQueue<>();
                }
                // Example: with starts at 0, 5, 10, 15 and 20 s, a start at 25 s finds 25000 below
                // 30000 and returns -112; a start at 31 s is recorded and 0 is dropped, leaving 5
                // to 31 s.
                if (scanTimestamps.size() >= 5) {
                    Long currTimestamp = System.currentTimeMillis();
                    if ((currTimestamp - scanTimestamps.first()) < 30000) {
                        // too many scans started within 30 seconds
                        return -112;
                    } else {
                        scanTimestamps.add(currTimestamp) ;
                        scanTimestamps.removeFirst();
                    }
                } else {
                    scanTimestamps.add(System.currentTimeMillis()) ;
                }
            }

            // On expiry the scan is marked stopped, and the listener gets SCAN_TIMEOUT and then
            // onScanStopped; onScanFinished runs even without a listener.
            if (scanTimeout > 0) {
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanning = false;

                        if (scanListener != null) {
                            scanListener.onScanStatus(ScanStatus.SCAN_TIMEOUT);
                            scanListener.onScanStopped(BleScanCallback.this);
                        }
                        onScanFinished();
                    }
                }, scanTimeout);
            }
            scanning = true;
            if (scanListener != null)
                scanListener.onScanStarted(BleScanCallback.this);
        }
        else  {

            // The stop path cancels any pending timeout so it cannot fire later; unlike the
            // timeout path, onScanFinished runs before onScanStopped and is skipped entirely when
            // no listener is set.
            scanning = false;
            timeoutHandler.removeCallbacksAndMessages(null);
            if (scanListener != null) {
                onScanFinished();
                scanListener.onScanStopped(BleScanCallback.this);
            }
        }

        return 0;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

        // Results are handed to the main thread; the timestamp is read when the runnable runs, not
        // when the result arrived.
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                onScanResult( new BleScanResult(device, rssi, scanRecord, System.currentTimeMillis()));
            }
        });

    }
}
