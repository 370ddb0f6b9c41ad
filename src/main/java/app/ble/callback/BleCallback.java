/*
 * Reports a typed result with its sample order, or a BleException.
 */
package app.ble.callback;

import app.ble.exception.BleException;

public interface BleCallback<T> {

    void onSuccess(T data, int sampleOrder);

    void onFailure(BleException exception);
}
