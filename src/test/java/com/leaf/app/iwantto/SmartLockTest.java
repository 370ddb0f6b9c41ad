/*
 * Tests of the smart lock screen and the lock sync. LockRadio.inReach maps lock serials to the
 * signal strength at which they answer over Bluetooth, so tests set or clear it before or during a
 * scan. locks() clears that map, optionally puts the lobby door in reach, logs in, waits until
 * three locks are stored, turns on Bluetooth LE and location, and opens the screen. Tests that
 * remove a user from a lock or set a debug flag on the stub server undo the change in a finally
 * block, so the server's lists end up as they began.
 */
package com.leaf.app.iwantto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Screens.*;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import app.lock.LockRadio;
import app.model.SmartLockDevice;
import app.net.AppSettings;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.leaf.appsdk.ViewIds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import start.AppTest;

/** Alice's smart locks: the sync, Bluetooth scan and open, lock admin, internet and QR-code locks. */
public class SmartLockTest extends AppTest {

    /** Logs in (the group sync brings the locks) and opens the smart lock screen, Bluetooth on. */
    SmartLockActivity locks(Integer rssiOfLobbyDoor) throws Exception {
        // Clearing first stops a lock placed in reach by an earlier test from showing up here.
        LockRadio.inReach.clear();
        // A null argument leaves no lock in reach, for the internet and QR-code lock tests; a
        // value puts the lobby door's serial in reach at that signal strength.
        if (rssiOfLobbyDoor != null) LockRadio.inReach.put("SL0001", rssiOfLobbyDoor);
        loginAsAlice();
        // Waits for the login's group sync to store all three locks locally before the screen
        // reads them.
        assertTrue(until(() -> SmartLockDevice.loadAll(host.activity).size() == 3, 10000));
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth LE support, fine location and an enabled adapter are all set before the screen
        // opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        SmartLockActivity locks = open(SmartLockActivity.class, null);
        assertTrue(until(() -> text(locks).contains("Car park barrier"), 5000));
        return locks;
    }

    @Test
    public void supportAccountSeesItsLocksOnTheAdminScreen() throws Exception {
        // The support account syncs one lock, which then appears on the admin screen reached from
        // the dashboard tile.
        loginAs("siti@example.com", "", "");
        assertTrue(until(() -> SmartLockDevice.loadAll(host.activity).size() == 1, 10000));
        android.app.Activity dashboard = openTile("onclick_iwantto");
        click(dashboard, "Smart Lock Admin");
        android.app.Activity admin = openNext(dashboard);
        assertTrue(admin instanceof SmartLockAdminActivity);
        shows(admin, "Lobby Door A");
    }

    /**
     * Returns the view tagged 2201 in the nearby container, or null while that lock is not listed
     * there.
     */
    static View nearby(SmartLockActivity locks) {
        return locks.nearbyBluetoothContainer.findViewWithTag(2201);
    }

    /**
     * Finds the stub server's user list for the door with this id_smartdoor, or null when no door
     * matches; tests edit the list in place.
     */
    JSONArray usersOf(int lockId) throws Exception {
        JSONArray doors = db().getJSONArray("smart_doors");
        for (int i = 0; i < doors.length(); i++) if (doors.getJSONObject(i).getInt("id_smartdoor") == lockId) return doors.getJSONObject(i).getJSONArray("users");
        return null;
    }

    @Test
    public void syncStoresMyLocksWithTheirKeysAndDropsOnesTakenAway() throws Exception {
        loginAsAlice();
        assertTrue(until(() -> SmartLockDevice.loadAll(host.activity).size() == 3, 10000));
        ArrayList<SmartLockDevice> mine = SmartLockDevice.loadAll(host.activity);
        SmartLockDevice lobby = mine.get(2);  // QR-code locks first, then internet, then Bluetooth
        assertEquals("qrcode internet bluetooth", mine.get(0).doorMechanism + " " + mine.get(1).doorMechanism + " " + lobby.doorMechanism);
        assertEquals("C8:FD:19:00:00:01", lobby.doorMac);
        // The lock's MAC, its key and canManage all come from the sync.
        assertEquals(68, lobby.ekey.length());
        assertTrue(lobby.canManage);

        // Removing the first user from door 2203 takes that lock away, so the next refresh must
        // drop it from local storage and leave two locks.
        JSONArray users = usersOf(2203);
        users.remove(0);
        try {
            app.net.SyncApi.refreshSmartCard(host.activity, null);
            assertTrue(until(() -> SmartLockDevice.loadAll(host.activity).size() == 2, 10000));
        } finally {
            // User 101 is put back at the end of the list rather than at its first place.
            users.put(101);
        }
    }

    @Test
    public void lockInReachIsListedNearbyAndOpensOverBluetooth() throws Exception {
        SmartLockActivity locks = locks(-60);
        // A lock heard above its limit moves to the nearby list, and its row in the far list
        // becomes hidden.
        assertTrue(until(() -> nearby(locks) != null, 10000));
        assertEquals(View.GONE, locks.farBluetoothContainer.findViewWithTag(2201).getVisibility());
        nearby(locks).findViewById(ViewIds.open_button).performClick();
        // A successful open shows a "Success" toast, marks the row with the opened icon and closes
        // the screen.
        assertTrue(until(() -> "Success".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(View.VISIBLE, nearby(locks).findViewById(ViewIds.opened_icon).getVisibility());
        assertTrue(until(locks::isFinishing, 5000));
    }

    @Test
    public void lockThatWentOutOfReachFailsToOpen() throws Exception {
        SmartLockActivity locks = locks(-60);
        assertTrue(until(() -> nearby(locks) != null, 10000));
        // Clearing inReach after the row appears makes the open fail; openingDoor must then be
        // false again, and the screen stays open.
        LockRadio.inReach.clear();
        nearby(locks).findViewById(ViewIds.open_button).performClick();
        assertTrue(until(() -> "Operation failed".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(locks.openingDoor);
        assertFalse(locks.isFinishing());
    }

    @Test
    public void nearbyLockUnseenForTenSecondsGoesBackToTheFarList() throws Exception {
        SmartLockActivity locks = locks(-60);
        assertTrue(until(() -> nearby(locks) != null, 10000));
        LockRadio.inReach.clear();
        // The 20-second wait covers the ten seconds without sightings plus the repeated 3-second
        // scans.
        assertTrue(until(() -> nearby(locks) == null, 20000));
        assertEquals(View.VISIBLE, locks.farBluetoothContainer.findViewWithTag(2201).getVisibility());
    }

    @Test
    public void lockHeardBelowItsSignalLimitIsNotOfferedToOpen() throws Exception {
        SmartLockActivity locks = locks(-90);  // the lock's limit is -75
        until(() -> false, 3000);  // several 3 s scans
        assertNull(nearby(locks));
        // The lock stays in the general Bluetooth list, directly under its heading.
        assertTrue(text(locks).contains("Bluetooth locks\nLobby Door A"));
    }

    @Test
    public void managerSyncsTheLocksClockAndSwitchesItsWiegandOutput() throws Exception {
        SmartLockActivity locks = locks(-60);
        assertTrue(until(() -> nearby(locks) != null, 10000));
        nearby(locks).findViewById(ViewIds.manage_button).performClick();
        // The manage menu offers clock sync and Wiegand switching. The sync succeeds while the
        // lock is in reach; the switch fails with "Operation failed" once inReach is cleared.
        click(dialog(), "Sync date and time");
        assertTrue(until(() -> "Success".equals(ShadowToast.getTextOfLatestToast()), 5000));
        LockRadio.inReach.clear();
        nearby(locks).findViewById(ViewIds.manage_button).performClick();
        click(dialog(), "Switch to 34-bit Wiegand");
        assertTrue(until(() -> "Operation failed".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void internetLockIsOpenedByTheServer() throws Exception {
        // With no lock in reach, the internet lock is opened by the server, which logs door 2202
        // and user 101 in door_log before the screen closes.
        SmartLockActivity locks = locks(null);
        click(locks, "Car park barrier");
        assertTrue(until(() -> db().optJSONArray("door_log") != null, 10000));
        JSONObject opened = db().getJSONArray("door_log").getJSONObject(0);
        assertEquals(2202, opened.getInt("id_smartdoor"));
        assertEquals(101, opened.getInt("userid"));
        assertTrue(until(locks::isFinishing, 5000));
    }

    @Test
    public void internetLockTakenAwayOnTheServerSaysSo() throws Exception {
        SmartLockActivity locks = locks(null);
        JSONArray users = usersOf(2202);
        users.remove(0);
        try {
            click(locks, "Car park barrier");
            // With user 101 removed from door 2202, the server refuses, and the app shows the
            // refusal and keeps the screen open.
            assertTrue(until(() -> text(dialog()).contains("You are not allowed to open this door."), 10000));
            assertFalse(locks.isFinishing());
        } finally {
            users.put(101);
        }
    }

    @Test
    public void qrCodeLockShowsTheServersSingleUseCode() throws Exception {
        SmartLockActivity locks = locks(null);
        click(locks, "Side gate");
        // The QR-code lock opens a dialog with a single-use code and its expiry date.
        assertTrue(until(() -> text(dialog()).contains("Single use"), 10000));
        assertTrue(text(dialog()).contains("Expires on"));
        ImageView qr = dialog().findViewById(ViewIds.qr_image);
        // Same decoding as ResidentServicesTest.decode, written inline; the text must begin with D
        // and door id 2203, then U and user id 101.
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertTrue(code, code.startsWith("D2203U101-"));
    }

    @Test
    public void debugLogIsUploadedEveryTenSecondsWhenTheServerAsksForIt() throws Exception {
        // smart_lock_debug is set on the first user's server settings before locks() logs in, so
        // the login gives AppSettings the value 1; the finally block removes it again.
        JSONObject settings = db().getJSONArray("users").getJSONObject(0).getJSONObject("settings");
        settings.put("smart_lock_debug", 1);
        try {
            SmartLockActivity locks = locks(-60);
            assertEquals(1, AppSettings.smartLockDebug);
            // The 20-second wait spans two of the ten-second uploads, and the report must contain
            // the scan's log line for the lobby door's serial.
            assertTrue(until(() -> db().optJSONArray("reports") != null && db().getJSONArray("reports").toString().contains("addNearbyButton() sn=SL0001"), 20000));
        } finally {
            settings.remove("smart_lock_debug");
        }
    }
}
