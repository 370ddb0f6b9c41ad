package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** What a person does on the app's screens, for the tests: read, wait, tap by text, answer dialogs, pick dates; and the server's state. */
public final class Screens {
    private Screens() {}

    /** Host.waitFor, letting the app's delayed posts come due faster than real time (100 ms more a step). */
    public static boolean until(Callable<Boolean> condition, long millis) {
        return Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        }, millis);
    }

    /** Lets the app answer a tap: its handlers and the server's replies for a moment. */
    static void settle() {
        Host.waitFor(() -> false, 200);
    }

    /** The visible texts under a view, one line each. */
    public static String text(View root) {
        return String.join("\n", Host.texts(root));
    }

    public static String text(Activity screen) {
        return text(screen.getWindow().getDecorView());
    }

    public static String text(Dialog dialog) {
        return dialog == null ? "" : text(dialog.getWindow().getDecorView());
    }

    /** Waits until the screen shows the text, else fails with what it shows. */
    public static void shows(Activity screen, String expected) {
        if (!Host.waitFor(() -> text(screen).contains(expected), 10000)) throw new AssertionError(expected + " not in " + text(screen));
    }

    /** The dialog shown last. */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The newest showing dialog whose texts contain the given text, waiting for it; null if none comes. */
    public static Dialog dialogWith(String text) {
        Dialog[] found = new Dialog[1];
        Host.waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).isShowing() && text(shown.get(i)).contains(text)) { found[0] = shown.get(i); return true; }
            }
            return false;
        }, 15000);
        return found[0];
    }

    /** The first visible view showing exactly this text, or null. */
    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    public static View find(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), text);
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    public static <T extends View> T find(Dialog dialog, Class<T> type) {
        return find(dialog.getWindow().getDecorView(), type);
    }

    /** Taps the view showing exactly this text (or its nearest clickable parent); fails if there is none. */
    public static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + text(root));
        while (!v.hasOnClickListeners() && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    public static void click(Activity screen, String text) {
        click(screen.getWindow().getDecorView(), text);
    }

    public static void click(Dialog dialog, String text) {
        click(dialog.getWindow().getDecorView(), text);
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the dialog. */
    public static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        settle();
    }

    /** Presses OK on the dialog shown last. */
    public static void ok() {
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks today + days in the date picker shown last. */
    public static void pickDate(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }

    /** Picks the day (month 1-12) in the date picker shown last. */
    public static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(year, month - 1, day);
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks the time in the time picker shown last. */
    public static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /** A small real JPEG, as a gallery app hands it over. */
    public static byte[] jpeg() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, x < 20 ? 0xcc3333 : 0x3333cc);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The stand-in server's state (read, and changed, by the tests). */
    public static JSONObject db() throws Exception {
        java.lang.reflect.Field f = StubServer.class.getDeclaredField("db");
        f.setAccessible(true);
        return (JSONObject) f.get(AppTest.server);
    }

    /** The item of that server list whose key holds the id, or null. */
    public static JSONObject serverItem(String list, String key, int id) throws Exception {
        JSONArray a = db().getJSONArray(list);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optInt(key) == id) return a.getJSONObject(i);
        return null;
    }
}
