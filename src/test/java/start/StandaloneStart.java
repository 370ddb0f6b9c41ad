package start;

import com.leaf.app.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The second start: the standalone app, launched at WelcomeActivity; logged out, it shows the home screen only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.home.MainApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandaloneStart {
    @Test
    public void start() throws Exception {
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        StartProgram.show(home);
    }
}
