package app.ble;

import app.ble.callback.scan.BleScanCallback;

/**
 * Told when a BleScanCallback starts or stops a scan, and when its timeout elapses.
 */
public interface ScanListener {

    void onScanStarted(BleScanCallback callback);

    void onScanStopped(BleScanCallback callback);

    void onScanStatus(ScanStatus status);
}
