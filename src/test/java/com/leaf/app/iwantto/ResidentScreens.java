package com.leaf.app.iwantto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leaf.app.WelcomeActivity;
import com.leaf.appsdk.R;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import start.AppTest;
import start.Host;

/** Steps a resident takes on the screens of houses, cards and locks, for their tests. */
public abstract class ResidentScreens extends AppTest {

    /** Host.waitFor, letting the app's delayed posts come due as time passes (100 ms a step). */
    protected static boolean until(Callable<Boolean> condition, long millis) {
        return Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        }, millis);
    }

    /** The visible texts of a screen or dialog, one line each. */
    protected static String text(Activity screen) {
        return String.join("\n", Host.texts(screen.getWindow().getDecorView()));
    }

    protected static String text(Dialog dialog) {
        return dialog == null ? "" : String.join("\n", Host.texts(dialog.getWindow().getDecorView()));
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row or button holding exactly this text (its nearest clickable ancestor). */
    protected static boolean click(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) return v.performClick();
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    protected static boolean click(Activity screen, String label) {
        return click(screen.getWindow().getDecorView(), label);
    }

    protected static boolean click(Dialog dialog, String label) {
        return click(dialog.getWindow().getDecorView(), label);
    }

    protected static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();  // the dialog hands the click on through its handler
    }

    /** Picks a day in the date picker that is showing, days from today, and confirms it. */
    protected static void pickDate(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> true, 100);
    }

    /** The stand-in server's state (read to check what it got). */
    protected static JSONObject db() throws Exception {
        java.lang.reflect.Field field = server.getClass().getDeclaredField("db");
        field.setAccessible(true);
        return (JSONObject) field.get(server);
    }

    /** Logs in as Alice, opens the home screen and taps the tile with the given action. */
    protected Activity fromHome(String action) throws Exception {
        loginAsAlice();
        host.module.welcomeToLeaf();
        WelcomeActivity home = open(WelcomeActivity.class, shadowOf(host.activity).getNextStartedActivity());
        ViewGroup tiles = home.findViewById(R.id.homeTiles);
        until(() -> tiles.findViewWithTag(action) != null, 5000);
        tiles.findViewWithTag(action).performClick();
        return openNext(home);
    }
}
