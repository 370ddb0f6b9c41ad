/*
 * Drives the home screen, WelcomeActivity, under Robolectric with helpers inherited from AppTest.
 * Each test logs in as one resident, opens home and clicks views found by their onclick_ tags,
 * then checks the screen that openNext returns or the dialog that appears. The tests cover the
 * group title and the group id a tile passes on, switching group through the picker dialog, one
 * tile for each home action, and a birthday greeting driven by the server's user record. The last
 * test checks that the sync screen starts home exactly once after a permission answer and a
 * finished sync.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import app.net.AppSettings;

import com.leaf.app.WelcomeActivity;
import com.leaf.app.iwantto.facility.BookFacilityActivity;
import com.leaf.app.service.SyncService;
import com.leaf.appsdk.ViewIds;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import start.AppTest;
import start.Host;
import start.Screens;

/** The home screen: the resident's group, its tiles, the group picker and the birthday greeting. */
public class HomeMenuLogicTest extends AppTest {

    @Test
    public void homeShowsTheGroupAndATileOpensItsScreenForThatGroup() throws Exception {
        loginAsAlice();
        WelcomeActivity home = open(WelcomeActivity.class, null);
        assertEquals("Taman Melati Residence", ((TextView) home.findViewById(ViewIds.titleText)).getText().toString());
        // findViewWithTag returns null when no view carries the tag, so a resident of a single
        // group gets no change-group control.
        assertNull("one group: nothing to change to", home.getWindow().getDecorView().findViewWithTag("onclick_changegroup"));
        home.getWindow().getDecorView().findViewWithTag("onclick_book_facility").performClick();
        Activity next = openNext(home);
        assertEquals(BookFacilityActivity.class, next.getClass());
        // The default of 0 makes a missing groupid extra fail the assertion instead of matching by
        // accident.
        assertEquals(1, next.getIntent().getIntExtra("groupid", 0));
    }

    @Test
    public void residentOfTwoGroupsSwitchesGroup() {
        loginAs("bob@example.com", "", "");
        WelcomeActivity home = open(WelcomeActivity.class, null);
        View change = home.getWindow().getDecorView().findViewWithTag("onclick_changegroup");
        assertNotNull(change);
        change.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        int joggers = -1;
        // Looks the row up by its text so the test does not depend on list order; if the group is
        // absent, joggers stays -1 and the click fails.
        for (int i = 0; i < picker.getListView().getCount(); i++) if ("Melati Joggers".equals(picker.getListView().getItemAtPosition(i))) joggers = i;
        org.robolectric.Shadows.shadowOf(picker).clickOnItem(joggers);
        // The switch finishes asynchronously, so this waits up to 3000 ms for lastGroupId to reach
        // 2 before checking the title.
        Host.waitFor(() -> AppSettings.lastGroupId == 2, 3000);
        assertEquals(2, AppSettings.lastGroupId);
        assertEquals("Melati Joggers", ((TextView) home.findViewById(ViewIds.titleText)).getText().toString());
    }

    @Test
    public void everyHomeActionHasATileThatOpensItsScreen() throws Exception {
        loginAs("office@melati.example", "", ""); // the group admin: may also write news
        WelcomeActivity home = home();
        // Each entry is a tag suffix and a screen's simple name, split on the single space;
        // several actions share a screen, e.g. feedback and write_feedback both open
        // WriteNewsActivity.
        String[] actionAndScreen = {"news_all NewsListActivity", "write_news WriteNewsActivity", "feedback WriteNewsActivity",
                "write_feedback WriteNewsActivity", "member_list ChatListActivity", "member_list_all ChatListActivity",
                "add_friend FriendsActivity", "vp_appointment HouseAppointmentsActivity", "inspection_appointment HouseAppointmentsActivity",
                "home_service RequestForHomeServiceActivity", "application_form ApplicationFormActivity", "in_out_record InOutRecordActivity",
                "shared_file SharedFilesActivity", "smart_lock SmartLockActivity", "id_card LeafIDCardActivity", "scanner LeafIDCardActivity",
                "wallet RewardsMenuActivity", "power_meter WebBrowserActivity", "whoopie WebBrowserActivity", "sunway_pals WebBrowserActivity",
                "panic_nocheck EmergencyButtonActivity", "location_check_in NearbyPlacesActivity", "nfc_check_in NfcCheckInActivity",
                "nfc_patrol_v2 NfcPatrolActivity"};
        for (String pair : actionAndScreen) {
            String[] p = pair.split(" ");
            home.getWindow().getDecorView().findViewWithTag("onclick_" + p[0]).performClick();
            // p[0] is the assertion message, so a failure names the action that opened the wrong
            // screen.
            assertEquals(p[0], p[1], openNext(home).getClass().getSimpleName());
        }
        assertNull("AI is off", home.getWindow().getDecorView().findViewWithTag("onclick_ai"));
        home.getWindow().getDecorView().findViewWithTag("onclick_about_group").performClick();
        // About-group shows a dialog naming the group rather than opening a new screen.
        assertNotNull(Screens.dialogWith("Taman Melati Residence"));
    }

    @Test
    public void greetingShowsOnTheResidentsBirthday() throws Exception {
        JSONObject chandra = Screens.serverItem("users", "userid", 103);
        // Keeps today's month and day with the year 1990, e.g. a run on a day formatted 03-14
        // stores 1990-03-14, so the birthday matches whatever day the test runs.
        chandra.put("dob", "1990-" + new SimpleDateFormat("MM-dd").format(new Date()));
        chandra.put("settings", new JSONObject().put("birthday_wish_image_url", "http://127.0.0.1:8765/announcementphotos/water.png"));
        loginAs("chandra@example.com", "", "");
        home();
        // The greeting counts as shown only when the showing dialog contains the birthday_image
        // view; the wait lasts up to 15 s.
        assertTrue(Screens.until(() -> Screens.dialog() != null && Screens.dialog().isShowing() && Screens.dialog().findViewById(ViewIds.birthday_image) != null, 15000));
    }

    @Test
    public void syncScreenThatAskedForPermissionsOpensTheHomeOnceAfterTheAnswerAndTheSync() {
        loginAsAlice();
        SyncActivity sync = open(SyncActivity.class, null);
        // Answers request code 6702 with empty permission and result arrays.
        sync.onRequestPermissionsResult(6702, new String[0], new int[0]);
        // Runs the sync work directly, with a Messenger wrapping the sync screen's handler, so the
        // completion message goes back to that screen.
        Robolectric.buildService(SyncService.class).create().get().onHandleWork(new Intent()
                .putExtra("com.leaf.app.service.SyncService", new Messenger(sync.handler))
                .putExtra("notify_activity_when_done", true).putExtra("type", "sync_group_complete"));
        // The condition never holds, so this only lets 3000 ms pass while queued messages are
        // handled.
        Host.waitFor(() -> false, 3000);
        int homes = 0;
        // Drains every intent the sync screen started and counts those aimed at WelcomeActivity; a
        // count of exactly one shows that the answer and the sync together open home only once.
        for (Intent i; (i = org.robolectric.Shadows.shadowOf(sync).getNextStartedActivity()) != null; ) if (new ComponentName(sync, WelcomeActivity.class).equals(i.getComponent())) homes++;
        assertEquals(1, homes);
    }
}
