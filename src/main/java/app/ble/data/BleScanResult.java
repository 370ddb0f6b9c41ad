/*
 * Holds one Bluetooth LE advertisement: the sending device, its signal strength, the raw
 * advertisement bytes and the time it was seen, all fixed at construction.
 */
package app.ble.data;

import android.bluetooth.BluetoothDevice;

/**
 * One advertisement seen during a Bluetooth LE scan.
 */
public class BleScanResult {

    public final BluetoothDevice device;
    public final int rssi;
    public final byte[] scanRecord;
    public final long timestampMillis;

    public BleScanResult(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampMillis) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestampMillis = timestampMillis;
    }
}
