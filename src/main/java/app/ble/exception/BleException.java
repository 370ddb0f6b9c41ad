/*
 * Carries an error value made of a BleErrorCode and text. It is Serializable but does not extend
 * Throwable, so it is passed to callbacks rather than thrown.
 */
package app.ble.exception;

import app.ble.BleErrorCode;

import java.io.Serializable;

public class BleException implements Serializable {

    public BleErrorCode errorCode;
    public String description;


    public BleException(BleErrorCode errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException{" +
                "code=" + errorCode +
                ", description='" + description + '\'' +
                '}';
    }
}
