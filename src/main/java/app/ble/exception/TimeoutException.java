/*
 * Reports a TIMEOUT error with a fixed description and no extra fields.
 */
package app.ble.exception;

import app.ble.BleErrorCode;

public class TimeoutException extends BleException {

    public TimeoutException() {
        super(BleErrorCode.TIMEOUT, "Timeout Exception Occurred! ");
    }
}
