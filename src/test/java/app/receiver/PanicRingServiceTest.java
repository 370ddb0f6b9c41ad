/*
 * Simulates a panic from Alice reaching Bob. The panic is raised through the stub server's HTTP
 * endpoints; then, as Bob in the standalone application, the test inserts the event row into the
 * local database and starts PanicRingService with the event's details. It checks that the ring
 * plays and that the event list picks up the new row. It also checks that opening the event from
 * the posted notification stops the service with key 2 and shows the event.
 */
package app.receiver;

import static start.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.address.AppDatabase;

import com.leaf.app.emergency.EmergencyEventActivity;
import com.leaf.app.emergency.EventListActivity;
import com.leaf.appsdk.LeafAppSDKManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import start.AppTest;
import start.Host;

/**
 * A panic pushed to the standalone app (the only one that gets pushes; the push handler itself is
 * not in the code, so the test stores the event and starts the ring as it would).
 */
@Config(application = app.home.MainApplication.class)
public class PanicRingServiceTest extends AppTest {

    @Test
    public void incomingPanicRingsShowsInTheEventListAndTheNotificationOpensTheEvent() throws Exception {
        // Every media source reports a 3000 ms duration and no preparation delay, so the service's
        // player can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        int eventId = alicesPanic();
        loginAs("bob@example.com", "", "");
        // Set after login so the screens run in standalone rather than SDK mode.
        LeafAppSDKManager.isSdkMode = false;
        Activity list = open(EventListActivity.class, null);
        // The condition never holds, so this gives the list 1000 ms to load before checking that
        // Alice is not yet in it.
        until(() -> false, 1000);
        assertFalse(Host.texts(list.getWindow().getDecorView()).contains("Alice Tan"));

        AppDatabase db = AppDatabase.getInstance(list);
        // markTransactionSuccessful has to come before endTransaction for the insert to be kept.
        db.beginWrite();
        db.execSql("INSERT INTO emergency_histories (userid, eventid, msg, date, isactive, following) VALUES (?, ?, ?, ?, 1, 1)",
                new Object[]{101, eventId, "Emergency", "2025-01-08 21:00:00"});
        db.markTransactionSuccessful();
        db.endTransaction();
        Intent ring = new Intent(host.activity, PanicRingService.class).putExtra("name", "Alice Tan").putExtra("userid", 101)
                .putExtra("msg", "Emergency").putExtra("eventid", eventId).putExtra("time", "2025-01-08 21:00:00");
        PanicRingService service = Robolectric.buildService(PanicRingService.class, ring).create().startCommand(0, 1).get();
        assertTrue(service.player.isPlaying());
        assertTrue(until(() -> Host.texts(list.getWindow().getDecorView()).contains("Alice Tan"), 20000));

        NotificationManager notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the hash code of "panic" plus the event id; its content
        // intent is what a tap would launch.
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(("panic" + eventId).hashCode()).contentIntent).getSavedIntent();
        // Clears earlier started activities and drains stopped services, so the next stopped
        // service recorded comes from the event screen.
        shadowOf(list).clearNextStartedActivities();
        while (shadowOf(list).getNextStoppedService() != null) { }
        EmergencyEventActivity event = open(EmergencyEventActivity.class, tapped);
        Intent stop = shadowOf(event).getNextStoppedService();
        assertEquals(PanicRingService.class.getName(), stop.getComponent().getClassName());
        assertEquals(2, stop.getIntExtra("key", 0));
        assertTrue(until(() -> Host.texts(event.getWindow().getDecorView()).contains("Alice Tan") && event.notified == 1, 20000));
    }


    /** Alice's phone sends a panic (Bob is her emergency contact); returns the event id. */
    static int alicesPanic() throws Exception {
        // A session comes from sdk-verify for Alice's email; the panic's event id comes back under
        // the "string" key.
        String session = new JSONObject(post("user/sdk-verify.php", "email=alice@example.com")).getString("sessionid");
        return new JSONObject(post("emergency/send-panic-v3.php", "msg=Emergency&lat=3.1&long=101.6&sessionid=" + session)).getInt("string");
    }

    static String post(String path, String form) throws Exception {
        // setDoOutput turns the request into a POST carrying the form body to the stub server; the
        // reply is read whole as UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
