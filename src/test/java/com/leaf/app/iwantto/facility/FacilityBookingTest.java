/*
 * Exercises the facility booking screens under Robolectric. It covers picking a facility and a
 * day, pricing and confirming in the booking dialog, and the booking screen that results, along
 * with its reminder alarm, guest list, title edit and delete, and the my-bookings tabs.
 * openFacilityOn feeds openBookingDialog, which in turn feeds book, and each test logs in before
 * building on them. Checks read rendered text, started intents, scheduled alarms and posted
 * notifications through Robolectric shadows, plus static fields that the booking screen sets.
 */
package com.leaf.app.iwantto.facility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static start.Screens.*;
import static start.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import app.receiver.ReminderReceiver;
import app.util.AppUtils;

import com.leaf.app.iwantto.MyBookingAndAppointmentActivity;
import com.leaf.app.iwantto.appointment.GuestListActivity;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.appsdk.ViewIds;

import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import start.AppTest;

/** Facility booking (jobs §2.8): browse, book, pay first, edit, cancel, my bookings, reminders. */
public class FacilityBookingTest extends AppTest {

    /** The home tile's screen, the facility tapped and a date daysAhead picked: the slots of that day. */
    BookFacilityActivity openFacilityOn(String facility, int daysAhead) {
        // Waiting for a non-empty adapter makes sure screen.facilities is filled before the loop
        // below reads it.
        BookFacilityActivity screen = open(BookFacilityActivity.class, new Intent().putExtra("groupid", 1));
        ListView list = screen.findViewById(ViewIds.facilityListView);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        // Clicks the list position whose eqpName matches the facility; if nothing matches, no item
        // is clicked and the later wait for the booking info fails.
        for (int i = 0; i < screen.facilities.size(); i++) {
            if (screen.facilities.get(i).eqpName.equals(facility)) list.performItemClick(null, i, 0);
        }
        screen.findViewById(ViewIds.dateButton).performClick();
        pickDate(daysAhead);
        // The booking info layout becomes visible once the day's slots are shown, and that is what
        // callers read.
        assertTrue(waitFor(() -> screen.findViewById(ViewIds.bookingInfoLayout).getVisibility() == View.VISIBLE, 10000));
        return screen;
    }

    /** Opens the booking dialog and waits for its confirm button (after the price check). */
    Dialog openBookingDialog(BookFacilityActivity screen) {
        screen.findViewById(ViewIds.bookButton).performClick();
        Dialog dialog = dialog();
        // Advancing the main looper by 400 ms runs work that the dialog posted with a delay, so
        // the price check can start before the wait for the confirm button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(waitFor(() -> dialog.findViewById(ViewIds.bookButton).getVisibility() == View.VISIBLE, 10000));
        return dialog;
    }

    /** Books the facility's first time on that day with a title and opens the booking, as the success message's OK does. */
    ViewFacilityBookingActivity book(String facility, int daysAhead, String title) throws Exception {
        BookFacilityActivity screen = openFacilityOn(facility, daysAhead);
        Dialog dialog = openBookingDialog(screen);
        ((EditText) dialog.findViewById(ViewIds.titleEdit)).setText(title);
        dialog.findViewById(ViewIds.bookButton).performClick();
        // Either the booking screen has already been started or a new dialog has replaced the
        // booking dialog; in the second case ok() presses the success message's OK, which starts
        // the booking screen.
        assertTrue(waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || dialog() != dialog, 10000));
        if (shadowOf(screen).peekNextStartedActivity() == null) ok();
        ViewFacilityBookingActivity view = (ViewFacilityBookingActivity) openNext(screen);
        // Callers need both the booking object and the visible content before they read the
        // screen.
        assertTrue(waitFor(() -> view.booking != null && view.findViewById(R.id.content).getVisibility() == View.VISIBLE, 10000));
        return view;
    }

    @Test
    public void facilityListAndADaysSlotsAndBookings() {
        loginAsAlice();
        BookFacilityActivity screen = openFacilityOn("Function Hall", 3);
        String shown = text(screen);
        // The Function Hall offers three fixed sessions on that day, listed in this order and
        // written with en dashes.
        assertTrue(shown, shown.contains("9:00 AM – 1:00 PM\n2:00 PM – 6:00 PM\n7:00 PM – 11:00 PM"));
        assertTrue(shown, shown.contains("Booked: 0"));
        assertEquals(3, screen.facilities.size());
    }

    @Test
    public void bookingWithTitleShowsTheBookingAndTheDayViewMarksIt() throws Exception {
        loginAsAlice();
        ViewFacilityBookingActivity view = book("Tennis Court", 2, "Doubles");
        String shown = text(view);
        assertTrue(shown, shown.contains("Tennis Court") && shown.contains("Doubles") && shown.contains("7:00 AM - 8:00 AM"));

        // The day view now shows the slot as booked by the user.
        BookFacilityActivity again = openFacilityOn("Tennis Court", 2);
        // The day view writes the slot with an en dash, unlike the hyphen on the booking screen,
        // and appends (by you) and the title.
        assertTrue(text(again), text(again).contains("7:00 AM – 8:00 AM (by you) (Doubles)"));
    }

    @Test
    public void reminderAlarmAnHourBeforeShowsANotificationThatOpensTheBooking() throws Exception {
        loginAsAlice();
        ViewFacilityBookingActivity view = book("Tennis Court", 7, "");
        // The reminder is expected 3600000 ms, one hour, before the booking's first start time;
        // for a 7:00 AM start that is 6:00 AM.
        long start = AppUtils.parseDateTime(view.booking.startTimes.get(0)).getTime();
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Scans every scheduled alarm for that exact trigger time, and alarm stays null if none
        // matches.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) view.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (a.getTriggerAtMs() == start - 3600000L) alarm = a;
        }
        assertNotNull(alarm);
        Intent scheduled = shadowOf(alarm.operation).getSavedIntent();
        // The alarm's intent names the booking by its id, passed as a string extra.
        assertEquals("" + view.booking.bookingId, scheduled.getStringExtra("primary_id"));

        // The standalone app shows reminders (the React Native host does not). An alarm delivered
        // far from its planned time is dropped; one delivered on time shows the notification.
        LeafAppSDKManager.isSdkMode = false;
        NotificationManager notifications = (NotificationManager) view.getSystemService(Context.NOTIFICATION_SERVICE);
        // Delivered without a fire_milliseconds extra, the receiver posts nothing, so the
        // notification count stays 0.
        new ReminderReceiver().onReceive(view, new Intent(scheduled));
        assertEquals(0, shadowOf(notifications).size());
        // With fire_milliseconds set to the current time, the receiver posts a notification, which
        // is read as the first one posted.
        new ReminderReceiver().onReceive(view, new Intent(scheduled).putExtra("fire_milliseconds", System.currentTimeMillis()));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shadowOf(shown).getContentText().toString().contains("Tennis Court"));
        // Tapping the notification opens the booking screen for the same booking id.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ViewFacilityBookingActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(view.booking.bookingId, tap.getIntExtra("bookingid", 0));
    }

    @Test
    public void guestListAddedToABookingStaysWithIt() throws Exception {
        loginAsAlice();
        ViewFacilityBookingActivity view = book("BBQ Pit", 9, "Grill night");
        view.findViewById(R.id.btnAddGuestList).performClick();
        GuestListActivity list = (GuestListActivity) openNext(view);
        shows(list, "None at the moment");
        // addGuest is called directly with a JSON guest instead of going through the search, and
        // the list is then saved.
        list.addGuest(new JSONObject().put("userid", 102).put("name", "Bob Lee"));
        list.findViewById(R.id.guestListSaveButton).performClick();
        assertTrue(waitFor(list::isFinishing, 10000));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(view);  // back on the booking
        // After the resume, the booking must carry a positive glid and the screen must show its
        // guest list row.
        assertTrue(view.booking.glid > 0);
        shows(view, view.getString(R.string.my_bookings_guest_list));

        // The booking as the server now gives it carries the list, with the booking's time.
        MyBookingAndAppointmentActivity mine = open(MyBookingAndAppointmentActivity.class, null);
        // today_list gaining children shows that the my-bookings data has loaded, so switching
        // tabs is safe.
        assertTrue(waitFor(() -> mine.<ViewGroup>findViewById(ViewIds.today_list).getChildCount() > 0, 10000));
        mine.findViewById(ViewIds.future_tab).performClick();
        // The future tab lists the booking under its event title, followed by the date text that
        // formatRelativeDateTimeWithOptions gives for its first start time with both flags false.
        shows(mine, view.eventTitle + " - Taman Melati Residence\n" + AppUtils.formatRelativeDateTimeWithOptions(mine, view.booking.startTimes.get(0), false, false));
    }

    @Test
    public void paidHallIsPricedThenOpensTheBookingToPayFirst() throws Exception {
        loginAsAlice();
        BookFacilityActivity screen = openFacilityOn("Function Hall", 4);
        Dialog dialog = openBookingDialog(screen);
        // fee 50 + deposit 100 + 6% tax on the fee
        assertTrue(text(dialog()), text(dialog()).contains("Total: RM153.00"));
        dialog.findViewById(ViewIds.bookButton).performClick();
        // A paid booking skips the success message and starts the booking screen directly, where
        // it shows as Pending.
        assertTrue(waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 10000));
        ViewFacilityBookingActivity view = (ViewFacilityBookingActivity) openNext(screen);
        assertTrue(waitFor(() -> view.booking != null && view.findViewById(R.id.content).getVisibility() == View.VISIBLE, 10000));
        assertTrue(text(view), text(view).contains("Pending"));
        view.findViewById(R.id.imgPay).performClick();
        Intent pay = shadowOf(view).getNextStartedActivity();
        // The pay icon starts a screen whose theurl extra points at the facility payment page for
        // this booking id.
        assertTrue(pay.getStringExtra("theurl"), pay.getStringExtra("theurl").contains("payment-prepare.php?type=facility&bookingid=" + view.booking.bookingId));
    }

    @Test
    public void sameTimeTwiceIsRefusedAsAConflict() throws Exception {
        loginAsAlice();
        // The first booking takes the first time on day 5, so booking that same time again must
        // bring up the conflict message.
        book("BBQ Pit", 5, "");
        BookFacilityActivity screen = openFacilityOn("BBQ Pit", 5);
        Dialog dialog = openBookingDialog(screen);
        dialog.findViewById(ViewIds.bookButton).performClick();
        // Waits for a dialog other than the booking dialog, which is the refusal.
        assertTrue(waitFor(() -> dialog() != dialog, 10000));
        assertTrue(text(dialog()), text(dialog()).contains(screen.getString(com.leaf.appsdk.StringRes.bookingConflict)));
    }

    @Test
    public void titleEditAndCancelReachTheServer() throws Exception {
        loginAsAlice();
        ViewFacilityBookingActivity view = book("Tennis Court", 6, "Singles");
        int id = view.booking.bookingId;
        view.findViewById(R.id.rowTitle).performClick();
        Dialog edit = dialog();
        // The edit dialog's content is searched for its text field, and the new title is then
        // awaited on view.booking.title.
        setFirstEditText(edit.findViewById(R.id.dialogContent), "Mixed doubles");
        edit.findViewById(R.id.btnOK).performClick();
        assertTrue(waitFor(() -> "Mixed doubles".equals(view.booking.title), 10000));

        MyBookingAndAppointmentActivity mine = open(MyBookingAndAppointmentActivity.class, null);
        assertTrue(waitFor(() -> mine.<ViewGroup>findViewById(ViewIds.today_list).getChildCount() > 0, 10000));
        mine.findViewById(ViewIds.future_tab).performClick();
        // Rows in my bookings are tagged with booking followed by the booking id, which is how
        // this booking is found and opened.
        mine.getWindow().getDecorView().findViewWithTag("booking" + id).performClick();
        ViewFacilityBookingActivity reopened = (ViewFacilityBookingActivity) openNext(mine);
        assertTrue(waitFor(() -> text(reopened).contains("Mixed doubles"), 10000));

        click(reopened, "Delete booking");
        // ok() confirms the delete prompt.
        ok();
        assertTrue(waitFor(reopened::isFinishing, 10000));
        // The static deletedBookingId records which booking the screen deleted.
        assertEquals(id, ViewFacilityBookingActivity.deletedBookingId);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) reopened.getSystemService(Context.ALARM_SERVICE));
        // No remaining alarm may carry the deleted booking's id, so deleting also removes its
        // reminder.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            assertTrue(!("" + id).equals(shadowOf(a.operation).getSavedIntent().getStringExtra("primary_id")));
        }
        MyBookingAndAppointmentActivity after = open(MyBookingAndAppointmentActivity.class, null);
        assertTrue(waitFor(() -> after.<ViewGroup>findViewById(ViewIds.today_list).getChildCount() > 0, 10000));
        after.findViewById(ViewIds.future_tab).performClick();
        // On a fresh load, no row with the booking's tag remains in the future list.
        assertNull(after.getWindow().getDecorView().findViewWithTag("booking" + id));
    }

    @Test
    public void myBookingsListsAppointmentsAndGuestListsByDay() {
        loginAsAlice();
        MyBookingAndAppointmentActivity mine = open(MyBookingAndAppointmentActivity.class, null);
        assertTrue(waitFor(() -> mine.<ViewGroup>findViewById(ViewIds.today_list).getChildCount() > 0, 10000));
        mine.findViewById(ViewIds.future_tab).performClick();
        String future = text(mine.findViewById(ViewIds.future_list));
        // The future list holds the stored guest list and appointment, while the past list holds
        // an earlier Tennis Court booking.
        assertTrue(future, future.contains("Birthday party - Taman Melati Residence") && future.contains("Appointment from Bob Lee - Taman Melati Residence"));
        mine.findViewById(ViewIds.past_tab).performClick();
        String past = text(mine.findViewById(ViewIds.past_list));
        assertTrue(past, past.contains("Tennis Court - Taman Melati Residence"));
    }

    /**
     * Walks the view tree depth-first and sets the text of every EditText it reaches, not only the
     * first; in a dialog with a single field, only that field is set.
     */
    static void setFirstEditText(View v, String value) {
        if (v instanceof EditText) ((EditText) v).setText(value);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) setFirstEditText(((ViewGroup) v).getChildAt(i), value);
    }
}
