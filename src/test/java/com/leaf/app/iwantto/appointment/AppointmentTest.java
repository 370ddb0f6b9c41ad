/*
 * Drives the visitor screens under Robolectric as a logged-in resident and checks both what they
 * show and what reaches the server. The helpers open the hub, a guest list created from the hub's
 * dialog, and an appointment request once its items have loaded. Each test logs in first and then
 * builds on those helpers. Results are read from the rendered text, from started intents, from
 * static fields the screens set on save, and from the server's stored guest lists.
 */
package com.leaf.app.iwantto.appointment;

import static start.Screens.*;
import static start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.leaf.appsdk.R;
import com.leaf.appsdk.ViewIds;

import org.junit.Test;

import start.AppTest;

/** Visits, appointments and guest lists (jobs §2.9). */
public class AppointmentTest extends AppTest {

    /** The visitor hub as the home tile opens it, with its upcoming list loaded. */
    PreAppointmentActionActivity openHub() {
        PreAppointmentActionActivity hub = open(PreAppointmentActionActivity.class, new Intent().putExtra("groupid", 1));
        shows(hub, "Show past");
        return hub;
    }

    /** A new guest list from the hub's Guest list card and this option of its dialog. */
    GuestListActivity newGuestList(String option) throws Exception {
        PreAppointmentActionActivity hub = openHub();
        click(hub, "Guest list");
        click(dialog(), option);
        // openNext takes the activity that the dialog option started from the hub, so the cast
        // fails if the chosen option opens some other screen.
        return (GuestListActivity) openNext(hub);
    }

    /**
     * Opens one appointment request by id and returns only after the items layout has at least one
     * child, so tests can click its date and buttons without racing the load; 10000 is the limit
     * passed to waitFor.
     */
    AppointmentRequestActivity openRequest(int appointmentId) {
        AppointmentRequestActivity screen = open(AppointmentRequestActivity.class, new Intent().putExtra("appointmentid", appointmentId));
        assertTrue(waitFor(() -> ((ViewGroup) screen.findViewById(R.id.layoutAppointmentItems)).getChildCount() > 0, 10000));
        return screen;
    }

    @Test
    public void hubShowsTheCardsAndUpcomingVisitsAndOpensARequest() throws Exception {
        loginAsAlice();
        PreAppointmentActionActivity hub = openHub();
        String shown = text(hub);
        // The three cards and the Upcoming heading must appear in this order as one block of text,
        // one per line.
        assertTrue(shown, shown.contains("Visit a friend\nGuest list\nSeason pass\nUpcoming"));
        assertTrue(shown, shown.contains("Birthday party - Taman Melati Residence\n1 guests"));
        assertTrue(shown, shown.contains("Appointment from Bob Lee - Taman Melati Residence\n"));
        click(hub, "Appointment from Bob Lee - Taman Melati Residence");
        Intent next = shadowOf(hub).getNextStartedActivity();
        // Tapping the upcoming row starts the request screen with appointmentid 1601, the same id
        // that approvingWithANewTimeIsSaved passes to openRequest.
        assertEquals(1601, next.getIntExtra("appointmentid", 0));
    }

    @Test
    public void askingToVisitAFriendSendsTheRequest() throws Exception {
        loginAsAlice();
        // userid 102 is the friend being visited, and the screen shows that friend's unit address
        // once it has loaded.
        MakeAppointmentActivity screen = open(MakeAppointmentActivity.class, new Intent().putExtra("userid", 102));
        shows(screen, "A-1-2, Taman Melati Residence");
        click(screen, screen.getString(R.string.select_date));
        pickDate(3);
        click(screen, screen.getString(R.string.select_time));
        pickTime(18, 30);
        ((EditText) screen.findViewById(ViewIds.message_input)).setText("Bringing the cake.");
        screen.findViewById(ViewIds.submit_button).performClick();
        assertTrue(waitFor(() -> text(dialog()).contains("Appointment request sent."), 10000));
        ok();
        // After OK on the confirmation, the request screen opened next holds the appointment that
        // was just sent.
        AppointmentRequestActivity sent = (AppointmentRequestActivity) openNext(screen);
        shows(sent, "Appointment request to Bob Lee on Taman Melati Residence\nContact us\n" + sent.getString(R.string.appointment_pending));
        // The first entry of the screen's appointments array carries the typed message and a visit
        // date whose time part matches pickTime(18, 30) as 18:30:00.
        assertEquals("Bringing the cake.", sent.appointments.getJSONObject(0).getString("msg"));
        assertTrue(sent.appointments.getJSONObject(0).getString("visitdate").endsWith(" 18:30:00"));
    }

    @Test
    public void friendWithoutAHouseCannotBeVisited() {
        loginAsAlice();
        // userid 202 has no house, so instead of the form the screen raises a dialog that refuses
        // the appointment.
        MakeAppointmentActivity screen = open(MakeAppointmentActivity.class, new Intent().putExtra("userid", 202));
        assertTrue(waitFor(() -> dialog() != null && text(dialog()).contains("You cannot make an appointment with"), 10000));
    }

    @Test
    public void approvingWithANewTimeIsSaved() {
        loginAsAlice();
        AppointmentRequestActivity screen = openRequest(1601);
        screen.findViewById(R.id.tvScheduleDate).performClick();
        pickDate(10);
        // Picking 11:15 leads to the window checked below, 30 minutes on either side: 10:45 AM to
        // 11:45 AM.
        pickTime(11, 15);
        screen.findViewById(R.id.btnAdjust).performClick();
        assertTrue(waitFor(() -> text(dialog()).contains(screen.getString(R.string.appointment_approved)), 10000));
        ok();
        shows(screen, screen.getString(R.string.appointment_approved) + "\n");
        shows(screen, "11:15 AM\nBob Lee may visit between 10:45 AM and 11:45 AM");
    }

    @Test
    public void rejectingIsSaved() {
        loginAsAlice();
        AppointmentRequestActivity screen = openRequest(1602);
        screen.findViewById(R.id.btnNA).performClick();
        // The first ok() confirms the rejection prompt; the second, once the result dialog
        // appears, dismisses it.
        ok();
        assertTrue(waitFor(() -> text(dialog()).contains(screen.getString(R.string.appointment_rejected)), 10000));
        ok();
        // A rejected request keeps its original date and time under the status line.
        shows(screen, screen.getString(R.string.appointment_rejected) + "\nSun, 20 Jan 2030\n3:00 PM");
    }

    @Test
    public void invitingAGuestSavesTheListWithTheGuest() throws Exception {
        loginAsAlice();
        GuestListActivity list = newGuestList("Invite a guest");
        shows(list, "None at the moment");
        ((EditText) list.findViewById(ViewIds.searchInput)).setText("bob");
        assertTrue(waitFor(() -> text(list.findViewById(ViewIds.search_results_layout)).contains("Bob Lee"), 5000));
        click(list.findViewById(ViewIds.search_results_layout), "Bob Lee");
        list.findViewById(R.id.guestListSaveButton).performClick();
        // Saving finishes the list screen, and the id it saved under is read from the static
        // lastSavedGlid; the server record with that glid must name the chosen guest.
        assertTrue(waitFor(list::isFinishing, 10000));
        int glid = GuestListActivity.lastSavedGlid;
        assertTrue(glid > 0);
        assertEquals("Bob Lee", serverItem("guestlists", "glid", glid).getString("single_guest_name"));

        // Reopening by glid checks that the guest comes back from the server, not only from the
        // screen that added it.
        GuestListActivity saved = open(GuestListActivity.class, new Intent().putExtra("glid", glid));
        assertTrue(waitFor(() -> text(saved.findViewById(R.id.guestListGuests)).contains("Bob Lee"), 10000));
    }

    @Test
    public void newGuestListIsSavedWithTheEventNameAndTimeGiven() throws Exception {
        loginAsAlice();
        GuestListActivity list = newGuestList("Make a guest list");
        // The list's own search field and the add dialog's field carry different hints, which
        // tells the two searches apart.
        assertEquals("Search friends", ((EditText) list.findViewById(ViewIds.searchInput)).getHint().toString());
        list.findViewById(R.id.guestListAddButton).performClick();
        android.app.Dialog add = dialog();
        EditText search = (EditText) add.findViewById(ViewIds.searchInput);
        assertEquals("Search people by name", search.getHint().toString());
        search.setText("chandra");
        assertTrue(waitFor(() -> text(add).contains("Chandra Kumar"), 5000));
        // The dialog is dismissed without picking anyone, so the list is saved with no guests and
        // the hub later shows 0 guests.
        add.dismiss();
        ((EditText) list.findViewById(R.id.guestListEventTitle)).setText("Pool party");
        click(list, list.getString(R.string.select_date));
        pickDate(3);
        pickTime(19, 30);
        // The time text shown before saving is kept so it can be compared with the reopened list.
        String shown = text(list.findViewById(R.id.guestListTime));
        list.findViewById(R.id.guestListSaveButton).performClick();
        assertTrue(waitFor(list::isFinishing, 10000));
        shows(openHub(), "Pool party - Taman Melati Residence\n0 guests");
        int glid = GuestListActivity.lastSavedGlid;
        assertTrue(serverItem("guestlists", "glid", glid).getString("visitdate").endsWith(" 19:30:00"));

        GuestListActivity reopened = open(GuestListActivity.class, new Intent().putExtra("glid", glid));
        shows(reopened, shown);
        // Saving the reopened list unchanged must leave the stored visit time at 19:30:00, so
        // loading and saving again does not shift it.
        reopened.findViewById(R.id.guestListSaveButton).performClick();
        assertTrue(waitFor(reopened::isFinishing, 10000));
        assertTrue(serverItem("guestlists", "glid", glid).getString("visitdate").endsWith(" 19:30:00"));
    }

    @Test
    public void invitedGuestSeesTheInvitation() throws Exception {
        // Logs in as the invited friend, with empty strings for the other two login arguments.
        loginAs("bob@example.com", "", "");
        PreAppointmentActionActivity hub = openHub();
        click(hub, "Invited by Alice Tan - Taman Melati Residence");
        Activity invitation = openNext(hub);
        shows(invitation, "You are invited to Birthday party");
        shows(invitation, "Fri, 01 Feb 2030\n7:00 PM\nValid from 7:00 PM to 11:59 PM");
    }
}
