package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import app.address.AddressDatabase;
import app.address.AppDatabase;
import app.net.AppSettings;

import com.leaf.app.WelcomeActivity;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * Base of the app's tests: the stand-in server on this machine (one per test JVM: surefire runs
 * each test class in its own), the app in its React Native host, and a logged-in resident.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = selmera.app.onthego.MainApplication.class)
public abstract class AppTest {
    protected static StubServer server;
    protected Host host;

    @Before
    public void startServerAndHost() throws Exception {
        // Each test gets a new Application with empty storage; the app's process-wide state
        // from an earlier test in this JVM must not point at the old one.
        LeafAppSDKManager.isInited = false;
        AppDatabase.instance = null;
        AddressDatabase.instance = null;
        AppDatabase.groupCacheStale = true;
        AppSettings.settingsLoaded = null;
        AppSettings.sessionId = "";
        AppSettings.userId = 0;
        if (server == null) server = StubServer.start(8765);
        host = new Host();
    }

    /** Logs in through LeafSDKModule as the JS host does and waits for the group sync. */
    protected void loginAs(String email, String phone, String terminalId) {
        assertEquals("Success", host.login(email, phone, terminalId));
        Host.waitFor(() -> !AppDatabase.getAllGroupIds(host.activity).isEmpty(), 30000);
    }

    protected void loginAsAlice() {
        loginAs("alice@example.com", "60123456701", "R-101");
    }

    /** The home screen, as the host opens it. */
    protected WelcomeActivity home() {
        host.module.welcomeToLeaf();
        return open(WelcomeActivity.class, shadowOf(host.activity).getNextStartedActivity());
    }

    /** The home screen, then its tile with this action (e.g. "onclick_store"): the screen the tile opens. */
    protected Activity openTile(String action) throws Exception {
        WelcomeActivity home = home();
        ViewGroup tiles = home.findViewById(R.id.homeTiles);
        Host.waitFor(() -> tiles.findViewWithTag(action) != null, 5000);
        tiles.findViewWithTag(action).performClick();
        return openNext(home);
    }

    /** Opens a screen with the given intent (its extras), as the app would start it. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent == null ? new Intent(host.activity, screen) : intent.setClass(host.activity, screen)).setup().get();
        Host.waitFor(() -> false, 300);
        return activity;
    }

    /** Opens the screen that the given one started last. */
    protected Activity openNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return open(screen, intent);
    }
}
