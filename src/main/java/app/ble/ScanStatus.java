package app.ble;

/**
 * Scan states reported to ScanListener.onScanStatus.
 */
public enum ScanStatus {
    SCAN_TIMEOUT
}
