/*
 * Tells the caller that a GATT connection attempt has started, succeeded with its gatt and status,
 * or failed.
 */
package app.ble.callback;

import app.ble.exception.BleException;

import android.bluetooth.BluetoothGatt;

public interface BleConnectCallback {

    void onConnectStart();


    void onConnectSuccess(BluetoothGatt gatt, int status);


    void onConnectFailure(BleException exception);
}
