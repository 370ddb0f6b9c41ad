package com.leaf.app.iwantto;

import static org.robolectric.Shadows.shadowOf;
import static start.Host.waitFor;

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

import java.util.Calendar;

import org.robolectric.shadows.ShadowDialog;

import start.Host;

/** What a person does on the booking and visitor screens, for their tests. */
public final class UiSteps {
    private UiSteps() { }

    public static String text(View root) {
        return String.join("|", Host.texts(root));
    }

    public static String text(Activity screen) {
        return text(screen.getWindow().getDecorView());
    }

    /** Waits until the screen shows the text (joined with "|" between views), else fails with what it shows. */
    public static void shows(Activity screen, String expected) {
        if (!waitFor(() -> text(screen).contains(expected), 10000)) throw new AssertionError(expected + " not in " + text(screen));
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String dialogText() {
        return text(dialog().getWindow().getDecorView());
    }

    /** Clicks the shown view with exactly this text, or its nearest clickable parent. */
    public static void click(View root, String label) {
        View v = find(root, label);
        if (v == null) throw new AssertionError("no \"" + label + "\" in " + text(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity screen, String label) {
        click(screen.getWindow().getDecorView(), label);
    }

    public static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses OK on the alert shown last. */
    public static void ok() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks today + daysAhead in the date picker shown last. */
    public static void pickDate(int daysAhead) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }

    /** Picks the day (month 1-12) in the date picker shown last. */
    public static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the time in the time picker shown last. */
    public static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
