/*
 * Runs MainApplication directly under RobolectricTestRunner, without AppTest, to check the
 * standalone build. SDK mode is off, the application's current activity follows the home screen
 * through its lifecycle, and the foreground flag drops when that screen stops. With nobody logged
 * in, home stays open while another screen finishes itself.
 */
package app.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.leaf.app.WelcomeActivity;
import com.leaf.app.settings.SettingsActivity;
import com.leaf.appsdk.LeafAppSDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The standalone app ("internal_use"): its list of open screens, foreground tracking, login guard. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class StandaloneAppTest {

    @Test
    public void tracksOpenScreensAndForeground() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertFalse(LeafAppSDKManager.getIsSdkMode());
        ActivityController<WelcomeActivity> home = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // setup() creates, starts and resumes the screen, after which the application reports it
        // as current.
        assertSame(home.get(), app.getCurrentActivity());
        assertTrue(LeafAppSDKManager.isAppInForeground);
        home.pause().stop();
        // Stopping the only open screen is enough to clear the foreground flag.
        assertFalse(LeafAppSDKManager.isAppInForeground);
        home.destroy();
        // Once home is destroyed no screen is open, so the current activity is null.
        assertNull(app.getCurrentActivity());
    }

    @Test
    public void loggedOutOnlyTheHomeScreenStaysOpen() {
        // Nothing in this test logs in, so this is the logged-out case: home must not be
        // finishing, while SettingsActivity finishes during setup.
        assertFalse(Robolectric.buildActivity(WelcomeActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(SettingsActivity.class).setup().get().isFinishing());
    }
}
