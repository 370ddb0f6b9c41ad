/*
 * Runs the property, home-service and form screens under Robolectric after loginAsAlice, checking
 * both the screens and the server data that db() returns. houses and house open the property list
 * and then unit A-1-1 through its options dialog. bookingScreen and serviceForm reach the VP
 * appointment form and the service request form. Tests act on a screen and then poll with until,
 * comparing the stored houses, members, appointments or requests. Some tests change db() before
 * opening a screen so that the screen loads that state.
 */
package com.leaf.app.iwantto.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Screens.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.leaf.appsdk.ViewIds;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import start.AppTest;

/** My property (unit, property info, residents), VP appointments, home services and forms, as Alice. */
public class HouseTest extends AppTest {

    MyHousesActivity houses() throws Exception {
        loginAsAlice();
        MyHousesActivity houses = (MyHousesActivity) openTile("onclick_my_property");
        // The unit's row is found by tag 11, and waiting for it to appear means the list has
        // loaded.
        assertTrue(until(() -> houses.container.findViewWithTag(11) != null, 10000));
        return houses;
    }

    /** My property, unit A-1-1, "View A-1-1" in its options. */
    OneHouseActivity house() throws Exception {
        MyHousesActivity houses = houses();
        houses.container.findViewWithTag(11).performClick();
        click(dialog(), "View A-1-1");
        OneHouseActivity house = (OneHouseActivity) openNext(houses);
        assertTrue(until(() -> text(house).contains("Add Tenant"), 5000));
        return house;
    }

    JSONArray members() throws Exception {
        // Returns the members of the first stored house, read fresh from db() on every call.
        return db().getJSONArray("houses").getJSONObject(0).getJSONArray("members");
    }

    boolean hasMember(String name) throws Exception {
        // Calls members() on every step, so each check reads the current data; optString yields an
        // empty string for a member without a name instead of throwing.
        for (int i = 0; i < members().length(); i++) if (members().getJSONObject(i).optString("name").equals(name)) return true;
        return false;
    }

    @Test
    public void myPropertyListsTheUnitAndOpensItsPropertyInfoContactsAndPurchaser() throws Exception {
        MyHousesActivity houses = houses();
        assertTrue(text(houses).contains("A-1-1\nUnit no.: A-1-1"));
        // Each pair is an option in the unit's dialog and a value that the opened screen must
        // show; the row is clicked again for every pair, and each option opens its own screen.
        String[][] entries = {{"Property information", "Condominium"}, {"Contacts", "Lim & Co"}, {"Purchasers", "850101-14-5678"}};
        for (String[] entry : entries) {
            houses.container.findViewWithTag(11).performClick();
            click(dialog(), entry[0]);
            Activity screen = openNext(houses);
            assertTrue(text(screen), until(() -> text(screen).contains(entry[1]), 5000));
        }
    }

    @Test
    public void ownerSavesTheUnitStatusAndAgent() throws Exception {
        OneHouseActivity house = house();
        house.forRentCheck.performClick();
        house.agentEmailField.getInput().setText("bob@example.com");
        click(house, "SAVE");
        // Saving sets forrent on the stored house and resolves the agent's email to user id 102.
        assertTrue(until(() -> db().getJSONArray("houses").getJSONObject(0).getBoolean("forrent"), 10000));
        assertEquals(102, db().getJSONArray("houses").getJSONObject(0).getInt("agentid"));
        assertTrue(until(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(text(house), text(house).contains("Agent\nEnter the email of the agent handling your property\nBob Lee"));
    }

    @Test
    public void unitThatMustGiveItsMovedInStatusIsLeftByBackOnceTheStatusIsGiven() throws Exception {
        // The flag is set in db() before the unit opens, so the screen loads a unit that requires
        // the moved-in status; with the status already checked, back finishes the screen.
        db().getJSONArray("houses").getJSONObject(0).put("require_moved_in_status", 1);
        OneHouseActivity house = house();
        assertTrue(house.movedInCheck.isChecked());
        house.onBackPressed();
        assertTrue(house.isFinishing());
    }

    @Test
    public void addingATenantAsksForThePhoneAndThenSavesTheTenant() throws Exception {
        OneHouseActivity house = house();
        click(house, "Add Tenant");
        Dialog form = dialog();
        house.nameField.getInput().setText("Dev Raj");
        form.findViewById(ViewIds.saveBtn).performClick();
        // Without a phone, the save stops at a required-fields dialog and no member is added.
        assertTrue(until(() -> text(dialog()).contains("Some required fields are missing.\n\n- Phone is required"), 5000));
        assertFalse(hasMember("Dev Raj"));

        house.phoneField.getInput().setText("60123456709");
        form.findViewById(ViewIds.saveBtn).performClick();
        assertTrue(until(() -> hasMember("Dev Raj"), 10000));
        // The new tenant is the last member, stored with istenant 1 and the typed phone.
        JSONObject tenant = members().getJSONObject(members().length() - 1);
        assertEquals(1, tenant.getInt("istenant"));
        assertEquals("60123456709", tenant.getString("phone"));
        assertTrue(until(() -> text(house).contains("Dev Raj"), 5000));
    }

    @Test
    public void deletingATenantRemovesThemFromTheUnit() throws Exception {
        OneHouseActivity house = house();
        click(house, "Chandra Kumar");
        dialog().findViewById(ViewIds.removeUserBtn).performClick();
        // The remove button asks for confirmation, and BUTTON_POSITIVE confirms it.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(until(() -> !hasMember("Chandra Kumar"), 10000));
        assertTrue(until(() -> !text(house).contains("Chandra Kumar"), 5000));
    }

    /** The VP appointment screen (as the tile opens it) and its one appointment type. */
    MakeHouseAppointmentActivity bookingScreen(HouseAppointmentsActivity list) throws Exception {
        assertTrue(until(() -> text(list).contains("Booked appointments"), 10000));
        // Empties the queue of started activities, so openNext below returns the one started by
        // the click.
        while (shadowOf(list).getNextStartedActivity() != null) { }  // with nothing booked the type opens by itself
        click(list, "Vacant possession");
        MakeHouseAppointmentActivity make = (MakeHouseAppointmentActivity) openNext(list);
        // calendar is set once the appointment screen has loaded its type.
        assertTrue(until(() -> make.calendar != null, 5000));
        return make;
    }

    @Test
    public void vpAppointmentIsBookedInAFreeSlotAndCancelled() throws Exception {
        loginAsAlice();
        MakeHouseAppointmentActivity make = bookingScreen(open(HouseAppointmentsActivity.class, new Intent().putExtra("type", "vp")));
        make.calendar.getDateView().performClick();
        pickDate(3);
        // Three days ahead the 09:00 to 10:00 slot is free; clicking Available and confirming
        // books it.
        assertTrue(until(() -> text(make).contains("09:00:00 – 10:00:00\nAvailable"), 10000));
        click(make, "Available");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(until(make::isFinishing, 10000));
        // The expected start is the device date plus three days, written as yyyy-MM-dd followed by
        // 09:00:00, and it is compared with the first stored appointment.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        String start = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 09:00:00";
        assertEquals(start, db().getJSONArray("sys_appointments").getJSONObject(0).getString("start_time"));

        HouseAppointmentsActivity list = open(HouseAppointmentsActivity.class, new Intent().putExtra("type", "vp"));
        assertTrue(until(() -> text(list).contains("Status: Confirmed"), 10000));
        click(list, "Status: Confirmed");
        click(dialog(), "Cancel appointment");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Cancelling removes the appointment from the store entirely, leaving the list empty.
        assertTrue(until(() -> db().getJSONArray("sys_appointments").length() == 0, 10000));
        assertTrue(until(() -> !text(list).contains("Status: Confirmed"), 5000));
    }

    @Test
    public void dayBeyondTheBookingWindowAsksForNoSlots() throws Exception {
        loginAsAlice();
        MakeHouseAppointmentActivity make = bookingScreen(open(HouseAppointmentsActivity.class, new Intent().putExtra("type", "vp")));
        make.calendar.getDateView().performClick();
        pickDate(90);
        // 90 days ahead lies outside the booking window, so a dialog states the allowed range.
        assertTrue(text(dialog()), text(dialog()).contains("Please choose a date between"));
        // The condition is never true, so this only lets 1000 ms pass for any slot request to add
        // rows; the container must still hold a single child.
        until(() -> false, 1000);
        assertEquals(1, make.container.getChildCount());
    }

    /** Opens the home services of group 1 and fills the request form of Aircon servicing. */
    Dialog serviceForm(RequestForHomeServiceActivity services) {
        assertTrue(until(() -> text(services).contains("Aircon servicing"), 10000));
        click(services, "Aircon servicing");
        return dialog();
    }

    @Test
    public void homeServiceIsRequestedListedAndCancelled() throws Exception {
        loginAsAlice();
        RequestForHomeServiceActivity services = open(RequestForHomeServiceActivity.class, new Intent().putExtra("groupid", 1));
        Dialog form = serviceForm(services);
        // Clicking the form's No date text brings up the date picker and then the time picker.
        click(form, "No date");
        pickDate(3);
        pickTime(10, 30);
        form.findViewById(ViewIds.submit_button).performClick();
        assertTrue(until(() -> text(dialog()).contains("Request submitted"), 10000));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The request is the first stored one: it is linked to house 11, the unit tagged 11 in the
        // property list, and its date holds 10:30.
        JSONObject request = db().getJSONArray("home_service_requests").getJSONObject(0);
        assertEquals("Aircon servicing", request.getString("service_name"));
        assertEquals(11, request.getInt("id_house"));
        assertTrue(request.getString("service_date").contains(" 10:30:"));

        assertTrue(until(() -> find(services, "My requests") != null, 10000));
        click(services, "My requests");
        Activity mine = openNext(services);
        // The new request heads the Upcoming section, and after it is cancelled it moves under
        // Past.
        assertTrue(until(() -> text(mine).startsWith("Upcoming\nAircon servicing"), 5000));
        click(mine, "Aircon servicing");
        click(dialog(), "Cancel");
        // Polls the status of the request read above until it reads cancelled.
        assertTrue(until(() -> request.getString("status").equals("cancelled"), 10000));
        assertTrue(until(() -> text(mine).startsWith("Past\nAircon servicing"), 5000));
    }

    @Test
    public void homeServiceRequestWithoutADateIsNotSent() throws Exception {
        loginAsAlice();
        Dialog form = serviceForm(open(RequestForHomeServiceActivity.class, new Intent().putExtra("groupid", 1)));
        form.findViewById(ViewIds.submit_button).performClick();
        assertTrue(text(dialog()).contains("Service date"));
        // Lets 1000 ms pass with a never-true condition, so any request that was sent would have
        // reached the store before the count is checked.
        until(() -> false, 1000);
        assertEquals(0, db().getJSONArray("home_service_requests").length());
    }

    @Test
    public void applicationFormsOpenTheirPagesAndTheUnitsResidents() throws Exception {
        loginAsAlice();
        ApplicationFormActivity forms = open(ApplicationFormActivity.class, new Intent().putExtra("groupid", 1));
        assertTrue(until(() -> text(forms).contains("Renovation application"), 10000));
        click(forms, "Renovation application");
        Intent page = shadowOf(forms).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The form opens through an ACTION_VIEW intent whose URL carries the form id, the user id
        // and the session id; the submission entry instead uses a list URL for the group.
        assertTrue(page.getDataString(), page.getDataString().startsWith("http://127.0.0.1:8765/forms/submissions.php?form=1&userid=101&sessionid="));
        click(forms, "Submission form");
        assertTrue(shadowOf(forms).getNextStartedActivity().getDataString().startsWith("http://127.0.0.1:8765/forms/submissions.php?list=1&id_group=1&userid=101&sessionid="));

        click(forms, "Register household members");
        // The unit screen is not started at once, so the test waits for it before taking it with
        // openNext.
        assertTrue(until(() -> shadowOf(forms).peekNextStartedActivity() != null, 10000));
        Activity house = openNext(forms);
        assertTrue(house instanceof OneHouseActivity);
        assertTrue(until(() -> text(house).startsWith("A-1-1"), 5000));
    }
}
