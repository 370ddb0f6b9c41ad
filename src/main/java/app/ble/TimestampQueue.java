package app.ble;

import java.util.ArrayDeque;

/**
 * First-in first-out queue of scan start times (BleScanCallback keeps the last five).
 */
public class TimestampQueue<T> extends ArrayDeque<T> {

    /**
     * The oldest entry, or null when the queue is empty.
     */
    public T first() {
        return peekFirst();
    }
}
