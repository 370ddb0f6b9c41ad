/*
 * Reports a GATT operation failure with code GATT_ERR and keeps the raw status, which toString
 * prints before the base fields.
 */
package app.ble.exception;

import app.ble.BleErrorCode;

public class GattException extends BleException {

    public int gattStatus;

    public GattException(int gattStatus) {
        super(BleErrorCode.GATT_ERR, "Gatt Exception Occurred! ");
        this.gattStatus = gattStatus;
    }

    @Override
    public String toString() {
        return "GattException{" +
                "gattStatus=" + gattStatus +
                '}' + super.toString();
    }
}
