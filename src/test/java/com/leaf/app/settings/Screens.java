package com.leaf.app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

import start.Host;

/** Small helpers for this area's tests: waiting, dialogs, views by text. */
public final class Screens {
    private Screens() {}

    /** Runs the main looper (its clock moving with real time) until the condition holds. */
    public static boolean settle(Callable<Boolean> condition, long millis) {
        return Host.waitFor(condition, millis);
    }

    public static String text(Activity a) {
        return String.join("\n", Host.texts(a.getWindow().getDecorView()));
    }

    public static String text(Dialog d) {
        return d == null ? "" : String.join("\n", Host.texts(d.getWindow().getDecorView()));
    }

    /** The newest showing dialog whose texts contain the given text, waiting for it; null if none comes. */
    public static Dialog dialogWith(String text) {
        Dialog[] found = new Dialog[1];
        settle(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).isShowing() && text(shown.get(i)).contains(text)) { found[0] = shown.get(i); return true; }
            }
            return false;
        }, 15000);
        return found[0];
    }

    /** Clicks a button (AlertDialog.BUTTON_POSITIVE, ...) of a dialog. */
    public static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        settle(() -> false, 200);
    }

    /** Clicks the (clickable parent of the) view showing exactly this text under a root view. */
    public static void clickText(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view with text " + text + " in " + Host.texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle(() -> false, 200);
    }

    public static void clickText(Dialog d, String text) {
        clickText(d.getWindow().getDecorView(), text);
    }

    public static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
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

    public static <T extends View> T find(Dialog d, Class<T> type) {
        return find(d.getWindow().getDecorView(), type);
    }
}
