package app.nfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static start.Host.waitFor;
import static start.Screens.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;

import app.address.AppDatabase;

import com.leaf.appsdk.ViewIds;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import start.AppTest;
import stubserver.StubServer;

/** NFC check-in (V1), the tag dispatcher and the guard patrol (V2), driven with tag intents. */
public class NfcTest extends AppTest {
    /**
     * Five tag uids of seven bytes each, written in hex; only the last byte differs.
     */
    static final String LOBBY = "04A1B2C3D4E5F6", CAR_PARK = "04A1B2C3D4E5F7", POOL = "04A1B2C3D4E5F8", LAKE_GATE = "04A1B2C3D4E5F9", NEW_TAG = "04A1B2C3D4E5FA";

    @Before
    public void nfcOn() {
        // Hardware presence, the system feature and the enabled adapter are each set, so that
        // every NFC check the screens might make passes.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(host.activity)).setEnabled(true);
    }

    /** The intent the system delivers when a tag with this uid (hex) is held to the phone. */
    static Intent tapped(String hexUid) {
        // Two hex digits make one byte, so a 14-character uid gives a 7-byte id.
        byte[] id = new byte[hexUid.length() / 2];
        // Each pair is parsed in base 16 and narrowed to a byte, e.g. "A1" becomes 161 and then
        // -95.
        for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(hexUid.substring(2 * i, 2 * i + 2), 16);
        // A mock tag with that id, one technology entry and an empty extras bundle.
        Tag tag = Tag.createMockTag(id, new int[]{1}, new Bundle[]{new Bundle()}, 0);
        // Wrapped the way a discovered tag arrives, under ACTION_TECH_DISCOVERED with EXTRA_TAG.
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** Home, the "I want to" tile, then the given tile of the grid. */
    Activity fromDashboard(String tile) throws Exception {
        Activity dash = openTile("onclick_iwantto");
        // The grid fills in later, so this waits up to 5 s for the tile's label before clicking
        // it.
        waitFor(() -> text(dash).contains(tile), 5000);
        click(dash, tile);
        return openNext(dash);
    }

    static void pick(String text) {
        // Clicks the row with this text inside the dialog that contains it, such as a group
        // picker.
        click(dialogWith(text), text);
    }

    static int completed(Activity screen) {
        // Counts occurrences of "Completed\n@"; the -1 limit keeps trailing empty pieces, so a
        // match at the very end still counts, e.g. "a Completed\n@x Completed\n@" splits into 3
        // pieces and gives 2.
        return text(screen).split("Completed\n@", -1).length - 1;
    }

    @Test
    public void checkInTouchIsRecordedAndTodaysJobsShowIt() throws Exception {
        loginAs("bob@example.com", "", "");
        NfcCheckInActivity screen = (NfcCheckInActivity) fromDashboard("NFC check-in");
        screen.onNewIntent(tapped(LAKE_GATE));
        // The confirmation text begins with the checkpoint name known for that uid.
        assertTrue(text(dialogWith("Touch recorded.")).startsWith("Lake gate"));

        fromDashboard("NFC check-in");
        // This time the screen asks for a group first, and the day's route then appears in a
        // dialog holding a WebView.
        pick("Melati Joggers");
        WebView route = find(ShadowDialog.getLatestDialog(), WebView.class);
        // (?s) lets .* cross line breaks; the touch time is shown as two digits, a colon and two
        // digits.
        assertTrue(shadowOf(route).getLastLoadDataWithBaseURL().data.matches("(?s).*Lake gate - touched at \\d\\d:\\d\\d.*"));
    }

    @Test
    public void managerRegistersANewTagWhichCanThenBeTouched() throws Exception {
        loginAs("bob@example.com", "", "");
        NfcCheckInActivity screen = (NfcCheckInActivity) fromDashboard("NFC check-in");
        screen.onNewIntent(tapped(NEW_TAG));
        // A tag unknown to the server leads to an offer to register it for the current group, then
        // a name prompt.
        press(dialogWith("Register this tag for Melati Joggers?"), AlertDialog.BUTTON_POSITIVE);
        android.app.Dialog name = dialogWith("Enter a name for this Checkpoint");
        find(name, EditText.class).setText("Boathouse");
        press(name, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(dialogWith("The tag has been set up."));

        // The same uid now resolves to the name just entered.
        screen.onNewIntent(tapped(NEW_TAG));
        assertTrue(text(dialogWith("Touch recorded.")).startsWith("Boathouse"));
    }

    @Test
    public void residentWithoutTagRightsCannotRegisterATag() throws Exception {
        loginAsAlice();
        NfcCheckInActivity screen = (NfcCheckInActivity) fromDashboard("NFC check-in");
        screen.onNewIntent(tapped(NEW_TAG));
        assertNotNull(dialogWith("You do not have permission to manage tags."));
    }

    @Test
    public void touchWhileOfflineIsQueuedAndSentWithTheNextOne() throws Exception {
        loginAs("bob@example.com", "", "");
        NfcCheckInActivity screen = (NfcCheckInActivity) fromDashboard("NFC check-in");
        // With the stub server stopped, the touch cannot be sent and is kept locally.
        server.stop();
        screen.onNewIntent(tapped(LAKE_GATE));
        assertNotNull(dialogWith("The touch was saved and will be sent later."));
        // Exactly one row is queued.
        assertEquals("1", AppDatabase.getInstance(screen).queryFirstString("SELECT COUNT(*) FROM offline_nfc_touch"));

        // Restarted on the same port, 8765; after logging in again, the next touch succeeds and
        // the queue ends empty.
        server = StubServer.start(8765);
        loginAs("bob@example.com", "", "");
        screen.onNewIntent(tapped(LAKE_GATE));
        assertNotNull(dialogWith("Touch recorded."));
        assertEquals("0", AppDatabase.getInstance(screen).queryFirstString("SELECT COUNT(*) FROM offline_nfc_touch"));
    }

    @Test
    public void tagOfAPatrolGroupOpensThePatrolScreen() throws Exception {
        loginAs("ahmad@example.com", "", "");
        NfcActivity dispatcher = open(NfcActivity.class, tapped(LOBBY));
        pick("Taman Melati Residence");
        Intent next = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(NfcPatrolActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("id_group", 0));
        // The uid is handed on in lower case with a 0x prefix.
        assertEquals("0x04a1b2c3d4e5f6", next.getStringExtra("tag_uid"));
        // The dispatcher finishes once it has started the patrol screen.
        assertTrue(dispatcher.isFinishing());
    }

    @Test
    public void patrolRouteIsStartedSkippedWithAReasonTouchedInOrderAndCompleted() throws Exception {
        loginAs("ahmad@example.com", "", "");
        NfcPatrolActivity screen = (NfcPatrolActivity) fromDashboard("NFC patrol");
        pick("Taman Melati Residence");
        waitFor(() -> text(screen).contains("Start patrol"), 15000);
        click(screen.findViewById(ViewIds.nfcTodayPatrolRoutesContainer), "Start patrol");
        screen.findViewById(ViewIds.nfcStartPatrolButton).performClick();
        press(dialogWith("Start this patrol route now?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> screen.findViewById(ViewIds.waitingTagSection).isShown(), 10000));

        screen.onNewIntent(tapped(POOL));
        // A tag out of order is refused, and the message names the checkpoint expected first.
        assertTrue(text(dialogWith("Wrong tag")).contains("Please tap Lobby before"));

        // The first row's image button opens that checkpoint's options; skipping it with a reason
        // lets the route go on past it.
        screen.findViewById(ViewIds.checkpointsList).findViewById(ViewIds.imageButton).performClick();
        pick("Skip checkpoint & report problem");
        pick("Area blocked");
        assertTrue(waitFor(() -> text(screen).contains("Skipped: Area blocked"), 10000));

        // The remaining checkpoints, in order; after the tap at index i, exactly i + 1 rows must
        // show as completed.
        String[] route = {CAR_PARK, POOL};
        for (int i = 0; i < route.length; i++) {
            // A final copy of the expected count for the lambda.
            final int done = i + 1;
            screen.onNewIntent(tapped(route[i]));
            assertTrue(waitFor(() -> completed(screen) == done, 10000));
        }
        assertTrue(text(screen).contains("Status: Completed by Ahmad (Patrol Guard)"));
    }
}
