package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import selmera.app.onthego.LeafPackage;
import selmera.app.onthego.LeafSDKModule;

/** Plays the React Native host's part: a plain host activity, the package's module, a promise. */
public class Host {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final LeafSDKModule module;

    public Host() {
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        context.onHostResume(activity);
        module = (LeafSDKModule) new LeafPackage().createNativeModules(context).get(0);
    }

    /** Calls loginToLeaf as the JS side does and returns what the promise resolves to. */
    public Object login(String email, String phone, String terminalId) {
        final Object[] resolved = new Object[1];
        module.loginToLeaf(email, phone, terminalId, new Promise() {
            @Override
            public void resolve(Object value) {
                resolved[0] = value;
            }
        });
        waitFor(() -> resolved[0] != null, 20000);
        return resolved[0];
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds or the time is up. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (System.currentTimeMillis() < end) {
                // The main looper's clock moves on as real time does, so delayed posts run too.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condition.call()) return true;
                Thread.sleep(20);
            }
            return condition.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts of the visible TextViews (buttons included) under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
