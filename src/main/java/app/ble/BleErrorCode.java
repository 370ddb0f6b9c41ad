package app.ble;

/**
 * Error codes carried by app.ble.exception.BleException and its subclasses.
 */
public enum BleErrorCode {
    CONNECT_ERR,
    GATT_ERR,
    TIMEOUT
}
