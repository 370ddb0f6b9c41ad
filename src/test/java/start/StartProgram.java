/*
 * Runs the start as a JUnit test, either from main or from a test runner. main picks this class or
 * StandaloneStart from LEAF_START, runs it with JUnitCore and turns the result into the exit code.
 * The test starts its own stub server, logs in through Host and waits for groups. It then builds
 * WelcomeActivity from the intent welcomeToLeaf started and passes it to show, which
 * StandaloneStart also uses to print and save its screen.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.address.AppDatabase;

import com.leaf.app.WelcomeActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start (README): runs the stand-in server, boots the app in its React Native host, logs in
 * through LeafSDKModule, waits for the group sync, opens the home screen and shows it.
 * LEAF_EMAIL, LEAF_PHONE and LEAF_ID choose the resident; LEAF_START=standalone starts the
 * standalone app instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = selmera.app.onthego.MainApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    public static void main(String[] args) {
        // Any value other than exactly "standalone", unset included, runs this class.
        Class<?> start = "standalone".equals(System.getenv("LEAF_START")) ? StandaloneStart.class : StartProgram.class;
        org.junit.runner.Result result = JUnitCore.runClasses(start);
        // JUnitCore.runClasses adds no listener that prints, so failure traces would be lost
        // without this loop.
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        // Exit code 0 only when every test passed, for scripts that call main.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * A variable that is set but empty is kept as "", not replaced by the fallback.
     */
    static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null ? fallback : value;
    }

    @Test
    public void start() throws Exception {
        // Unlike AppTest, this test owns its server and stops it in the finally, even when login
        // fails or throws.
        StubServer server = StubServer.start(8765);
        try {
            Host host = new Host();
            Object result = host.login(env("LEAF_EMAIL", "alice@example.com"), env("LEAF_PHONE", "60123456701"), env("LEAF_ID", "R-101"));
            System.out.println("loginToLeaf resolved: " + result);
            // NotFound, Error or NoInternet end the test here after printing, and the test still
            // passes.
            if (!"Success".equals(result)) return;
            // The result of waitFor is ignored, so the home screen opens after 30 seconds even
            // without groups.
            Host.waitFor(() -> !AppDatabase.getAllGroupIds(host.activity).isEmpty(), 30000);
            host.module.welcomeToLeaf();
            // Robolectric only records the started intent, so it is fetched here and
            // WelcomeActivity is built from it with its extras.
            Intent intent = shadowOf(host.activity).getNextStartedActivity();
            WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
            // The condition is never true, so this just runs the main looper for 1.5 seconds to
            // let the screen's posts and server replies arrive.
            Host.waitFor(() -> false, 1500);
            show(home);
        } finally {
            server.stop();
        }
    }

    static void show(android.app.Activity screen) throws Exception {
        System.out.println("Home screen:");
        // Only visible, non-empty TextViews are listed, in layout order.
        for (String text : Host.texts(screen.getWindow().getDecorView())) System.out.println("  " + text);
        // The path is relative to the working directory; savePng creates target if needed.
        File png = new File("target/home-screen.png");
        Host.savePng(screen, png);
        System.out.println("Saved " + png.getPath());
    }
}
