/*
 * Tests the outcomes of loginToLeaf through Host.login, which returns what the module's promise
 * resolved to: "Success", "NotFound", "Error" and "NoInternet". Before each test, AppTest clears
 * the app's static state and starts the stub server on port 8765 if none is running. After a
 * success, the tests check the stored session. They poll with Host.waitFor for work that finishes
 * after the promise resolves, such as the group sync and the push id upload.
 */
package com.leaf.appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.address.AppDatabase;
import app.net.AppSettings;

import com.leaf.app.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import start.AppTest;
import start.Host;
import stubserver.Peek;

/** The SDK login that the React Native host calls: each result the promise can resolve to. */
public class SdkLoginTest extends AppTest {

    @Test
    public void knownResidentLogsInStoresTheSessionAndSyncsTheGroups() {
        assertEquals("Success", host.login("alice@example.com", "", ""));
        assertTrue(AppSettings.isLoggedIn());
        assertEquals(101, AppSettings.userId);
        // The session id is held in memory in AppSettings and also saved in the app database under
        // "sessionid"; the two must match.
        assertEquals(AppSettings.sessionId, AppDatabase.getSettingValue(host.activity, "sessionid"));
        // The group sync goes on after the promise resolves, so this polls the database for up to
        // 30 seconds.
        assertTrue(Host.waitFor(() -> AppDatabase.getGroupNames(host.activity).containsValue("Taman Melati Residence"), 30000));
    }

    /** The standalone app ("internal_use") checks its push id on the home screen; the server has none yet. */
    @Test
    @Config(application = app.home.MainApplication.class)
    public void pushTokenIsUploadedWhenTheServerHasNone() throws Exception {
        assertEquals("Success", host.login("alice@example.com", "", ""));
        // isSdkMode is a static flag, so it is cleared after login and before WelcomeActivity is
        // built, so the test runs the standalone home screen.
        LeafAppSDKManager.isSdkMode = false;
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertTrue(Host.waitFor(() -> Peek.user(server, 101).optString("pushid").length() > 0, 10000));
        assertEquals(AppSettings.pushId, Peek.user(server, 101).getString("pushid"));
    }

    @Test
    public void unknownResidentIsNotFound() {
        // A phone and terminal id are given, yet an unknown email still resolves NotFound and
        // leaves nobody logged in.
        assertEquals("NotFound", host.login("nobody@example.com", "0000", "X-1"));
        assertFalse(AppSettings.isLoggedIn());
    }

    @Test
    public void loginWithoutAnyFieldIsAnError() {
        assertEquals("Error", host.login("", "", ""));
    }

    @Test
    public void stoppedServerMeansNoInternet() {
        server.stop();
        // Nulling the shared static server makes the next test's setup start a fresh one on port
        // 8765.
        server = null;
        assertEquals("NoInternet", host.login("alice@example.com", "", ""));
    }
}
