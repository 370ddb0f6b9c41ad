package app.lock;

import java.util.ArrayList;

/**
 * Results of LockAccess.startScan: each lock as it is seen (serial number, signal strength), then
 * the whole list when the scan time is over.
 */
public interface ScanCallback {

    void onDeviceFound(String sn, int rssi);

    void onScanFinished(ArrayList<String> sns, ArrayList<Integer> rssis);
}
