package app.lock;

import android.os.Bundle;

/**
 * Result of one LockAccess command: code 0 means the lock carried it out.
 */
public interface LockCallback {

    void onResult(int code, Bundle data);
}
