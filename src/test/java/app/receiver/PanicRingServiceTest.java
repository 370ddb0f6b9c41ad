package app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.leaf.app.emergency.EventListActivity;
import com.leaf.appsdk.LeafAppSDKManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import start.AppTest;
import start.Host;

/** A panic pushed to the standalone app (the only one that gets pushes): ring and notification until the event list opens. */
@Config(application = app.home.MainApplication.class)
public class PanicRingServiceTest extends AppTest {

    @Test
    public void incomingPanicRingsUntilTheEventListOpens() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        loginAs("bob@example.com", "", "");
        LeafAppSDKManager.isSdkMode = false;
        Intent ring = new Intent(host.activity, PanicRingService.class).putExtra("name", "Alice Tan").putExtra("userid", 101)
                .putExtra("msg", "Emergency").putExtra("eventid", 4242).putExtra("time", "2025-01-08 21:00:00");
        PanicRingService service = Robolectric.buildService(PanicRingService.class, ring).create().startCommand(0, 1).get();
        assertTrue(service.player.isPlaying());
        NotificationManager notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(4242, shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent().getIntExtra("eventid", 0));
        Activity list = open(EventListActivity.class, null);
        Intent[] stop = new Intent[1];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Host.waitFor(() -> (stop[0] = shadowOf(list).getNextStoppedService()) != null, 5000));
        assertEquals(PanicRingService.class.getName(), stop[0].getComponent().getClassName());
        assertEquals(2, stop[0].getIntExtra("key", 0));
    }
}
