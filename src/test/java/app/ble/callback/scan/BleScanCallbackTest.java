/*
 * Checks the scan bookkeeping of BleScanCallback under Robolectric. Scan is both the callback and
 * its own ScanListener. It writes each lifecycle call down as a string in order, and each result
 * with the thread that delivered it, so the assertions compare exact sequences. Time moves only
 * when the main looper's clock is idled, never by sleeping, so a timeout is reached at an exact
 * millisecond count.
 */
package app.ble.callback.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import app.ble.ScanListener;
import app.ble.ScanStatus;
import app.ble.data.BleScanResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import start.AppTest;

/** The scan bookkeeping of the Bluetooth layer: start throttle, timeout, results on the main thread. */
public class BleScanCallbackTest extends AppTest {

    /** A scan that writes down what it is told. */
    static class Scan extends BleScanCallback implements ScanListener {
        final List<String> events = new ArrayList<>();
        final List<BleScanResult> results = new ArrayList<>();
        Thread resultThread;

        @Override public void onScanResult(BleScanResult result) { results.add(result); resultThread = Thread.currentThread(); }
        @Override public void onScanFinished() { events.add("finished"); }
        @Override public void onScanStarted(BleScanCallback callback) { events.add("started"); }
        @Override public void onScanStopped(BleScanCallback callback) { events.add("stopped"); }
        @Override public void onScanStatus(ScanStatus status) { events.add(status.name()); }
    }

    @Test
    public void sixthScanStartWithinThirtySecondsIsRefused() {
        Scan scan = new Scan();
        // No simulated time passes across these calls because the main looper is never idled. Five
        // start-stop pairs succeed; the sixth start is refused with -112 and leaves scanning
        // false.
        for (int i = 0; i < 5; i++) {
            assertEquals(0, scan.setEnabled(true).startScan());
            scan.setEnabled(false).startScan();  // stops it
        }
        assertEquals(-112, scan.setEnabled(true).startScan());
        assertFalse(scan.scanning);
    }

    @Test
    public void scanTimeoutStopsTheScanAndTellsTheListener() {
        Scan scan = new Scan();
        scan.setScanTimeout(3000).setScanListener(scan);
        scan.startScan();
        assertTrue(scan.scanning);
        // At 2999 ms the 3000 ms timeout has not fired, so only "started" is recorded. One more
        // millisecond fires it, and the listener then hears the timeout status, the stop and the
        // finish, in that order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(List.of("started"), scan.events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("started", "SCAN_TIMEOUT", "stopped", "finished"), scan.events);
        assertFalse(scan.scanning);
    }

    @Test
    public void resultsFromTheRadioThreadReachTheMainThread() throws Exception {
        Scan scan = new Scan();
        // The result comes from a separate thread, and join waits for onLeScan to return. The list
        // is still empty after that, which shows the delivery was posted to the main looper rather
        // than made inline.
        Thread radio = new Thread(() -> scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C8:FD:19:00:00:01"), -60, new byte[0]));
        radio.start();
        radio.join();
        assertTrue(scan.results.isEmpty());
        // Running the main looper's queue delivers the posted result. It keeps its signal strength
        // and device address and reaches the listener on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-60, scan.results.get(0).rssi);
        assertEquals("C8:FD:19:00:00:01", scan.results.get(0).device.getAddress());
        assertEquals(Looper.getMainLooper().getThread(), scan.resultThread);
    }
}
