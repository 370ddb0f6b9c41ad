/*
 * Drives the season-pass screens end to end against the test app: the list, the barcode view, the
 * request form and the extend form. Each test logs in, opens a screen and acts on its views
 * directly or through the shared Screens helpers. It then checks what the screen shows, the toasts
 * and dialogs it raises, and the fields the activities set once the server replies. fillNewPass
 * builds a ready-to-submit request on top of openList, so the submit, validation and delete tests
 * all start from the same form.
 */
package com.leaf.app.iwantto.seasonpass;

import static start.Screens.*;
import static start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.leaf.appsdk.ViewIds;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import start.AppTest;
import start.Host;

/** Season passes (jobs §2.11): list, barcode, apply, delete, extend. */
public class SeasonPassTest extends AppTest {

    /**
     * Opens the list screen with no extras and waits until its heading is shown, so callers get a
     * loaded list.
     */
    SeasonPassListActivity openList() {
        SeasonPassListActivity list = open(SeasonPassListActivity.class, null);
        shows(list, "My season passes\n");
        return list;
    }

    /** The form opened from the list's request tile, filled with a title, a 30-day period and one holder. */
    RequestSeasonPassActivity fillNewPass(String title) throws Exception {
        // The request form is only reached through the list's tile, so the list is opened first.
        SeasonPassListActivity list = openList();
        click(list, "Request season pass");
        RequestSeasonPassActivity form = (RequestSeasonPassActivity) openNext(list);
        shows(form, "Add Holder");
        form.titleField.getInput().setText(title);
        form.startDateField.getDateView().performClick();
        // Each date tap opens a date picker and then a time picker, so pickDate and pickTime are
        // answered in that order: day 1 at 8:00 to day 31 at 20:00.
        pickDate(1);
        pickTime(8, 0);
        form.endDateField.getDateView().performClick();
        pickDate(31);
        pickTime(20, 0);
        click(form, "Add Holder");
        // Add Holder has just appended the first row, so child 0 is that row and its name and
        // vehicle inputs are filled.
        View holder = ((ViewGroup) form.memberListLayout).getChildAt(0);
        ((EditText) holder.findViewById(ViewIds.name_input)).setText("Alice Tan");
        ((EditText) holder.findViewById(ViewIds.vehicle_number_input)).setText("WXY 1234");
        // The form is returned unsubmitted, so each caller decides whether to submit, edit or
        // delete.
        return form;
    }

    @Test
    public void holdersPassShowsItsBarcodeWhichTheServerRenews() throws Exception {
        loginAsAlice();
        SeasonPassListActivity list = openList();
        shows(list, "Holder: A-1-2, Taman Melati Residence\nValidity: Mon, 01 Jan 2024 12:00 AM - Tue, 31 Dec 2030 11:59 PM");
        click(list, "Holder: A-1-2, Taman Melati Residence");
        ViewSeasonPassActivity pass = (ViewSeasonPassActivity) openNext(list);
        shows(pass, "Season pass for A-1-2, Taman Melati Residence");
        View barcode = pass.findViewById(ViewIds.barcode_image);
        assertEquals(View.VISIBLE, barcode.getVisibility());
        // The pass reports a validity of 120 seconds, which the idle below matches exactly.
        assertEquals(120, pass.barcodeValidSecs);

        // After barcode_valid_secs a new code is fetched from the server and shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        // loadCount of 2 means the first load plus one renewal, and the barcode must still be
        // visible after the swap.
        assertTrue(waitFor(() -> pass.loadCount == 2 && barcode.getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void applyingSubmitsThePassWhichIsListedAsPending() throws Exception {
        loginAsAlice();
        RequestSeasonPassActivity form = fillNewPass("Visitor parking for Mum");
        click(form, "Submit");
        assertTrue(waitFor(() -> "Saved successfully".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // seasonPassId stays 0 until the server has saved the request and handed back an id.
        assertTrue(form.seasonPassId > 0);
        shows(openList(), "Visitor parking for Mum\nA-1-1, Taman Melati Residence");
    }

    @Test
    public void passWithoutHolderIsNotSent() throws Exception {
        loginAsAlice();
        RequestSeasonPassActivity form = fillNewPass("Nobody");
        // Removes the only holder row, so the form has no holders when it is submitted.
        form.memberListLayout.getChildAt(0).findViewById(ViewIds.delete_button).performClick();
        click(form, "Submit");
        assertTrue(text(dialog()), text(dialog()).contains("Please add at least one holder."));
        // A form stopped by validation never reaches the server, so no id is assigned.
        assertEquals(0, form.seasonPassId);
    }

    @Test
    public void pendingPassCanBeDeleted() throws Exception {
        loginAsAlice();
        RequestSeasonPassActivity form = fillNewPass("Short stay");
        click(form, "Submit");
        assertTrue(waitFor(() -> form.seasonPassId > 0 && text(form).contains("Delete Season pass"), 10000));
        // The saved form is rebuilt with the one holder and one delete row.
        assertEquals(1, Collections.frequency(Host.texts(form.getWindow().getDecorView()), "Delete Season pass"));
        // memberEntries must match the one holder, so a rebuild that duplicated rows would fail
        // here.
        assertEquals(1, form.memberEntries.size());
        click(form, "Delete Season pass");
        // The first ok() confirms the delete prompt. The second, after the success dialog,
        // dismisses it, and that closes the form.
        ok();
        assertTrue(waitFor(() -> text(dialog()).contains("Deleted successfully"), 10000));
        ok();
        assertTrue(form.isFinishing());
        SeasonPassListActivity list = openList();
        shows(list, "Holder: A-1-2, Taman Melati Residence");
        // The pass from fixture data is still listed, but the deleted request's title is not.
        assertTrue(text(list), !text(list).contains("Short stay"));
    }

    @Test
    public void approvedPassCanBeExtended() throws Exception {
        loginAs("bob@example.com", "", "");
        // Passing id_season_pass opens an existing pass instead of a blank request, and for this
        // pass the form offers Extend.
        RequestSeasonPassActivity form = open(RequestSeasonPassActivity.class, new Intent().putExtra("id_season_pass", 2301));
        shows(form, "Extend");
        form.extendDatePicker.getDateView().performClick();
        pickDate(2031, 3, 31);
        form.extendReasonField.getInput().setText("Staying longer");
        click(form, "Extend");
        assertTrue(waitFor(() -> "Saved successfully".equals(ShadowToast.getTextOfLatestToast()), 10000));
        RequestSeasonPassActivity reopened = open(RequestSeasonPassActivity.class, new Intent().putExtra("id_season_pass", 2301));
        // The form is opened afresh to read the stored state: an extension sends the pass back to
        // Pending.
        shows(reopened, "Status: Pending");
    }
}
