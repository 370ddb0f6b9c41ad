/*
 * Tests of the in/out records screen. openRecords opens the screen directly and waits for its
 * record list to fill; each test then opens a record or applies a filter and checks the list, the
 * detail screen or a dialog. The seeded data gives three records, one of them an access card use
 * and one a visitor on a single day, and the filter tests reason from those counts.
 */
package com.leaf.app.iwantto;

import static start.Screens.*;
import static start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.leaf.appsdk.ViewIds;

import org.junit.Test;

import start.AppTest;

/** In/out records and visitor details (jobs §2.9). */
public class InOutRecordTest extends AppTest {

    /**
     * Fails the test unless at least one record loads in time, so callers can rely on records
     * being filled.
     */
    InOutRecordActivity openRecords() {
        InOutRecordActivity screen = open(InOutRecordActivity.class, null);
        assertTrue(waitFor(() -> screen.records.size() > 0, 10000));
        return screen;
    }

    @Test
    public void recordsListOpensAVisitorsDetailsAndCallsTheGuards() throws Exception {
        loginAsAlice();
        InOutRecordActivity screen = openRecords();
        assertEquals(3, screen.records.size());
        ListView list = screen.findViewById(ViewIds.list_view);
        shows(screen, "Bob Lee\nTaman Melati Residence : Main gate");
        // Clicking position 1 opens the second row, the visitor whose details are checked next.
        list.performItemClick(null, 1, 0);
        Activity details = openNext(screen);
        shows(details, "Visitor name\nBob Lee\n\nVehicle number\nBBB 2222");
        shows(details, "Time in\nMon, 06 Jan 2025 7:02:00 PM\n@ Main gate");
        // Calling the gate must lead to a dialog that lists the guard house's phone.
        click(details, "Call Main gate");
        assertTrue(waitFor(() -> text(dialog()).contains("Guard house (phone)"), 10000));
    }

    @Test
    public void typeFilterShowsOnlyAccessCardUse() {
        loginAsAlice();
        InOutRecordActivity screen = openRecords();
        screen.findViewById(ViewIds.type_filter).performClick();
        click(dialog(), "Access cards");
        // Only one of the three records is a card use, so the filtered list must hold exactly one
        // record with a card.
        assertTrue(waitFor(() -> screen.records.size() == 1 && screen.records.get(0).card != null, 10000));
        shows(screen, "Access cards");
    }

    @Test
    public void dateRangeOfOneDayShowsThatDaysVisits() {
        loginAsAlice();
        InOutRecordActivity screen = openRecords();
        screen.findViewById(ViewIds.date_filter).performClick();
        click(dialog(), "Select date range");
        // Picking the same day as both start and end gives a one-day range, and only the visitor
        // record from that day remains.
        pickDate(2025, 1, 6);
        pickDate(2025, 1, 6);
        assertTrue(waitFor(() -> screen.records.size() == 1 && screen.records.get(0).visitor != null, 10000));
        assertEquals("Bob Lee", screen.records.get(0).visitor.visitorName);
    }

    @Test
    public void dateRangeLongerThanTheServersLimitIsRefused() {
        loginAsAlice();
        InOutRecordActivity screen = openRecords();
        screen.findViewById(ViewIds.date_filter).performClick();
        click(dialog(), "Select date range");
        pickDate(2024, 12, 1);
        pickDate(2025, 1, 6);
        // A start and end more than a month apart break the 31-day limit, so an error dialog
        // appears and the list keeps its three unfiltered records.
        assertTrue(text(dialog()), text(dialog()).contains("The date range cannot exceed 31 days."));
        assertEquals(3, screen.records.size());
    }
}
