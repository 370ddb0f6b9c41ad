/*
 * Reports a connection failure with code CONNECT_ERR and keeps the gatt and its raw status.
 * toString prints these ahead of the base code and description.
 */
package app.ble.exception;

import app.ble.BleErrorCode;

import android.bluetooth.BluetoothGatt;

public class ConnectException extends BleException {

    public int gattStatus;
    public BluetoothGatt gatt;

    public ConnectException(BluetoothGatt gatt, int gattStatus) {
        super(BleErrorCode.CONNECT_ERR, "Connect Exception Occurred! ");
        this.gatt = gatt;
        this.gattStatus = gattStatus;
    }

    @Override
    public String toString() {
        return "ConnectException{" +
                "gattStatus=" + gattStatus +
                ", bluetoothGatt=" + gatt +
                "} " + super.toString();
    }
}
