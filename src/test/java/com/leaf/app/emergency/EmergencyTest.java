/*
 * Robolectric tests cover the panic screen as Alice: a preset or photo alert starts a countdown,
 * then the alert is sent to the stub server and an event screen opens. openPanicScreen logs in,
 * grants location permissions, enables GPS and notes how many server events exist in eventsBefore.
 * lastEvent uses that count to report only events created afterwards. waitForSentEvent moves the
 * main looper clock past the countdown, then polls until the alert is on the server and the panic
 * screen is finishing. One test stops the stub server, starts a new one, and copies its state
 * across by reflection.
 */
package com.leaf.app.emergency;

import static start.Screens.click;
import static start.Screens.dialog;
import static start.Screens.find;
import static start.Screens.serverItem;
import static start.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import app.address.AppDatabase;
import app.util.UiHelper;

import com.leaf.app.WelcomeActivity;
import com.leaf.app.contacts.ContactsTest;
import com.leaf.appsdk.R;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import start.AppTest;
import start.Host;

/** Panic alerts: sending (preset, photo), following the event, the event list. */
public class EmergencyTest extends AppTest {
    /**
     * Count of server emergencies when the panic screen opened; set by openPanicScreen and read by
     * lastEvent.
     */
    int eventsBefore;

    @Before
    public void soundsPlay() {
        // ShadowMediaPlayer needs media info for each data source; this gives every source a 3000
        // ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void presetAlertIsSentWithThePositionAfterTheCountdownAndOpensTheEvent() throws Exception {
        EmergencyButtonActivity button = openPanicScreen();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(3.139);
        here.setLongitude(101.687);
        here.setAccuracy(8);
        // The GPS fix is simulated before the tap so the alert can carry it.
        shadowOf((LocationManager) button.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        tapPreset(button, "ambulance");
        // The countdown layer shows at once, before anything is sent.
        assertEquals(View.VISIBLE, button.findViewById(ViewIds.countdownLayer).getVisibility());
        JSONObject event = waitForSentEvent(button);
        assertEquals("Ambulance", event.getString("msg"));
        assertEquals(3.139, event.getDouble("lat"), 1e-6);
        assertEquals(101.687, event.getDouble("lng"), 1e-6);
        // Only Bob (102), Alice's panic contact, is notified.
        assertEquals("[102]", event.getJSONArray("notified").toString());
        Activity screen = openNext(button);
        // The event screen is opened with the server's eventid.
        assertEquals(event.getInt("eventid"), screen.getIntent().getIntExtra("eventid", 0));
        // The owner's name and the deactivate label together show the event is active.
        assertTrue(until(() -> texts(screen).contains("Alice Tan") && texts(screen).contains(screen.getString(StringRes.deactivateEvent)), 20000));
    }

    @Test
    public void cancelledCountdownSendsNothing() throws Exception {
        EmergencyButtonActivity button = openPanicScreen();
        tapPreset(button, "fire");
        button.findViewById(ViewIds.cancelButton).performClick();
        // Fifteen seconds of looper time pass the countdown, and the one-second pause covers any
        // send still in flight, yet no event may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Host.waitFor(() -> false, 1000);
        assertNull(lastEvent());
        assertEquals(View.GONE, button.findViewById(ViewIds.countdownLayer).getVisibility());
    }

    @Test
    public void photoAlertUploadsThePhoto() throws Exception {
        EmergencyButtonActivity button = openPanicScreen();
        shadowOf(button.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((ViewGroup) UiHelper.findViewsByTag((ViewGroup) button.findViewById(ViewIds.buttonContainer), "camera").get(0)).getChildAt(0).performClick();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(button).getNextStartedActivityForResult().intent.getAction());
        try (OutputStream out = new FileOutputStream(button.getTempPhotoFileLazy())) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The photo file already holds an 800x600 JPEG when the result arrives.
        button.onActivityResult(1888, Activity.RESULT_OK, null);
        JSONObject event = waitForSentEvent(button);
        assertTrue(event.getString("image_filename").endsWith(".jpg"));
        // The local history row for the event must name the same file the screen uploaded.
        assertEquals(button.imageFile.getName(), AppDatabase.getInstance(button).queryFirstString(
                "SELECT image_filename FROM emergency_histories WHERE eventid = " + event.getInt("eventid")));
    }

    @Test
    public void alertThatFailedToSendIsSentAgainWithOk() throws Exception {
        EmergencyButtonActivity button = openPanicScreen();
        // The stopped server is kept so its store and sessions can be copied into the new one.
        stubserver.StubServer running = server;
        running.stop();
        server = null;
        tapPreset(button, "sick");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // After the failed send, the ok button shows and the status text reads sendError.
        assertTrue(until(() -> button.findViewById(ViewIds.okButton).getVisibility() == View.VISIBLE, 20000));
        assertEquals(button.getString(StringRes.sendError), ((android.widget.TextView) button.findViewById(ViewIds.statusText)).getText().toString());
        // The new server uses the same port, and copying db, sessions and nextId keeps Alice's
        // session valid and the ids continuing.
        server = stubserver.StubServer.start(8765);
        for (String state : new String[]{"db", "sessions", "nextId"}) copyField(running, server, state);
        // Tapping ok must resend the same alert.
        button.findViewById(ViewIds.okButton).performClick();
        assertEquals("Sick", waitForSentEvent(button).getString("msg"));
    }

    @Test
    public void ownerChatsInTheEventAndDeactivatesIt() throws Exception {
        EmergencyButtonActivity button = openPanicScreen();
        tapPreset(button, "burglar");
        JSONObject event = waitForSentEvent(button);
        EmergencyEventActivity screen = (EmergencyEventActivity) openNext(button);
        // eventActive must be true before chatting and deactivating.
        assertTrue(until(() -> screen.eventActive, 20000));
        screen.findViewById(ViewIds.tabChat).performClick();
        ((EditText) screen.findViewById(ViewIds.q6)).setText("Someone at the back door");
        screen.findViewById(ViewIds.Aa).performClick();
        // The chat message is stored on the server in emergency_chats under the event's id.
        assertTrue(until(() -> serverDb().getJSONArray("emergency_chats").length() > 0, 20000));
        JSONArray chats = serverDb().getJSONArray("emergency_chats");
        JSONObject chat = chats.getJSONObject(chats.length() - 1);
        assertEquals(event.getInt("eventid"), chat.getInt("eventid"));
        assertEquals("Someone at the back door", chat.getString("message"));

        screen.findViewById(ViewIds.tabDetail).performClick();
        // btnActive on the detail tab deactivates the event: the server sets isactive to 0 and the
        // label changes to activateEvent.
        screen.findViewById(ViewIds.btnActive).performClick();
        assertTrue(until(() -> lastEvent().getInt("isactive") == 0, 20000));
        assertTrue(until(() -> texts(screen).contains(screen.getString(StringRes.activateEvent)), 20000));
        // The local history row must also read isactive "0".
        assertEquals("0", AppDatabase.getInstance(screen).queryFirstString("SELECT isactive FROM emergency_histories WHERE eventid = " + event.getInt("eventid")));
    }

    @Test
    public void eventListFromThePanicMenuShowsMyEventsAndOpensThem() throws Exception {
        EmergencyButtonActivity button = openPanicScreen();
        tapPreset(button, "lost");
        JSONObject event = waitForSentEvent(button);
        // Popping the event screen's intent lets openNext below pick up the list screen instead.
        shadowOf(button).getNextStartedActivity();
        click(button.findViewById(R.id.side_panel_list), button.getString(StringRes.menuEventList));
        Activity list = openNext(button);
        assertTrue(until(() -> texts(list).contains("Alice Tan"), 20000));
        // The click is limited to listLayout, so only a list row with Alice's name is tapped.
        click(list.findViewById(ViewIds.listLayout), "Alice Tan");
        Activity screen = openNext(list);
        assertEquals(event.getInt("eventid"), screen.getIntent().getIntExtra("eventid", 0));
    }

    @Test
    public void panicAndEmailContactsShowTheChosenOnesTickedAndSave() throws Exception {
        // The server record gets an e-mail contact and a settings object with maxpanicto 1,
        // replacing any earlier settings.
        serverItem("users", "userid", 101).put("panic_email_to", "dewi@example.com").put("settings", new JSONObject().put("maxpanicto", 1));
        Robolectric.buildContentProvider(ContactsTest.PhoneBook.class).create("com.android.contacts");
        EmergencyButtonActivity button = openPanicScreen();
        shadowOf(button.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(button.findViewById(R.id.side_panel_list), button.getString(StringRes.menuPanicContacts));
        Activity panicContacts = openNext(button);
        // The first check box in the list is Bob's, and it must start ticked with no dialog shown.
        CheckBox bob = find(panicContacts.findViewById(ViewIds.listContainer), CheckBox.class);
        assertTrue(texts(panicContacts).contains("Bob Lee") && bob.isChecked() && dialog() == null);
        bob.performClick();
        assertFalse(bob.isChecked());
        // Pressing back here opens the e-mail contacts screen, which openNext picks up.
        panicContacts.onBackPressed();
        Activity emailContacts = openNext(panicContacts);
        ViewGroup list = emailContacts.findViewById(ViewIds.listContainer);
        assertTrue(until(() -> texts(emailContacts).contains("dewi@example.com"), 10000));
        // The half-second pause gives any further rows time to appear before the list is counted.
        Host.waitFor(() -> false, 500);
        assertEquals(1, list.getChildCount());
        CheckBox dewi = find(list, CheckBox.class);
        // Dewi's address is ticked because it matches panic_email_to.
        assertTrue(dewi.isChecked());
        dewi.performClick();
        emailContacts.findViewById(ViewIds.actionButton).performClick();
        // Saving with Dewi unticked leaves panic_email_to empty on the server and finishes the
        // screen.
        assertTrue(until(() -> serverItem("users", "userid", 101).getString("panic_email_to").isEmpty() && emailContacts.isFinishing(), 10000));
    }

    // ---- helpers

    /** Logs in as Alice, opens the home screen and taps its Emergency tile. */
    EmergencyButtonActivity openPanicScreen() throws Exception {
        loginAsAlice();
        host.module.welcomeToLeaf();
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(host.activity).getNextStartedActivity()).setup().get();
        ViewGroup tiles = home.findViewById(R.id.homeTiles);
        Host.waitFor(() -> tiles.findViewWithTag("onclick_panic") != null, 5000);
        // Location permissions and GPS are set before the tap, ahead of the panic screen being
        // built.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tiles.findViewWithTag("onclick_panic").performClick();
        // The count is taken before the panic screen is built, so every event counted later
        // belongs to this test.
        eventsBefore = serverDb().getJSONArray("emergencies").length();
        EmergencyButtonActivity button = (EmergencyButtonActivity) openNext(home);
        // pageHelper being set marks the panic screen as ready.
        assertTrue(until(() -> button.pageHelper != null, 20000));
        return button;
    }

    /**
     * Each preset is a group tagged with its name inside buttonContainer, and its first child
     * takes the click.
     */
    static void tapPreset(EmergencyButtonActivity button, String tag) {
        ((ViewGroup) UiHelper.findViewsByTag((ViewGroup) button.findViewById(ViewIds.buttonContainer), tag).get(0)).getChildAt(0).performClick();
    }

    /** Lets the 10-second countdown run out and waits until the alert reaches the server and the screen closes. */
    JSONObject waitForSentEvent(EmergencyButtonActivity button) throws Exception {
        // Twelve seconds of looper time run the countdown out with time to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // The panic screen finishing shows the send completed.
        assertTrue(until(() -> lastEvent() != null && button.isFinishing(), 20000));
        return lastEvent();
    }


    static List<String> texts(Activity a) {
        return Host.texts(a.getWindow().getDecorView());
    }

    /** The server's newest emergency event if one came after the panic screen opened, or null. */
    JSONObject lastEvent() throws Exception {
        JSONArray events = serverDb().getJSONArray("emergencies");
        // Returns null while the server has no event beyond eventsBefore, else the newest one.
        return events.length() <= eventsBefore ? null : events.getJSONObject(events.length() - 1);
    }

    static void copyField(Object from, Object to, String name) throws Exception {
        java.lang.reflect.Field f = stubserver.StubServer.class.getDeclaredField(name);
        f.setAccessible(true);
        // Map fields are merged into the new server's maps, which keeps entries it already holds;
        // other fields are overwritten.
        if (f.get(to) instanceof java.util.Map) ((java.util.Map) f.get(to)).putAll((java.util.Map) f.get(from));
        else f.set(to, f.get(from));
    }

    static JSONObject serverDb() throws Exception {
        // The stub server's private "db" field is read by reflection from the current server
        // instance.
        java.lang.reflect.Field f = stubserver.StubServer.class.getDeclaredField("db");
        f.setAccessible(true);
        return (JSONObject) f.get(server);
    }
}
