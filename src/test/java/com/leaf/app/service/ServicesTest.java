/*
 * Checks the app's background work in two stages. First, a broadcast to each receiver must queue a
 * job with the system JobScheduler under a given job id. Then the job's service is built with
 * Robolectric and its onHandleWork is called, either directly or on a separate thread when the job
 * blocks. The test checks what the job left behind: database rows, messages to a Messenger,
 * server-side user fields, notifications, broadcasts and files. queued looks up pending work by
 * id, and run builds and invokes a service synchronously.
 */
package com.leaf.app.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static start.Host.waitFor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.core.app.JobIntentService;

import app.address.AppDatabase;
import app.receiver.ConnectionReceiver;
import app.receiver.GetLocationService;
import app.receiver.LocationReceiver;
import app.receiver.ReminderReceiver;
import app.receiver.SyncReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import start.AppTest;
import stubserver.Peek;

/** The background jobs: what each receiver queues, and what each job then does. */
public class ServicesTest extends AppTest {

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The work the given job id has queued with the system's job scheduler, if any. */
    JobInfo queued(int jobId) {
        // Scans every pending job and returns the first with a matching id, or null when that id
        // has queued nothing.
        for (JobInfo job : ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) if (job.getId() == jobId) return job;
        return null;
    }

    /** Runs a job as the system does: the service is created and handed the work. */
    static <T extends JobIntentService> T run(Class<T> service, Intent work) throws Exception {
        // create() runs the service's onCreate, as the system would before handing it work.
        T s = Robolectric.buildService(service).create().get();
        // Called by reflection through getMethod, which finds only public methods, so the service
        // class must expose onHandleWork publicly. Anything the job throws arrives wrapped in an
        // InvocationTargetException.
        service.getMethod("onHandleWork", Intent.class).invoke(s, work);
        return s;
    }

    @Test
    public void connectionBackQueuesRefreshAllWhichBringsTheSettingsAndTiles() throws Exception {
        loginAsAlice();
        assertTrue(AppDatabase.getAllWebviewItems(host.activity).isEmpty());
        // The receiver's last-run time is static and may have been set by an earlier test in this
        // JVM. Clearing it means this broadcast is treated as a first run.
        ConnectionReceiver.lastRunMillis = 0;
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> queued(6702) != null, 3000);
        // The job queued under 6702 must point at RefreshAllService.
        assertEquals(RefreshAllService.class.getName(), queued(6702).getService().getClassName());

        // on the job's own thread, as the system runs it: the job ends only once the reply is applied
        RefreshAllService refresh = Robolectric.buildService(RefreshAllService.class).create().get();
        Thread job = new Thread(() -> refresh.onHandleWork(new Intent(app(), RefreshAllService.class)));
        job.start();
        // Waits up to 10 seconds for the job thread to end. The webview items are read only
        // afterwards, once the reply has been applied.
        waitFor(() -> !job.isAlive(), 10000);
        assertFalse(AppDatabase.getAllWebviewItems(host.activity).isEmpty());
        // The first webview item's title comes from the settings the refresh downloaded.
        assertEquals("House rules", AppDatabase.getAllWebviewItems(host.activity).get(0).getTitle(host.activity));
    }

    @Test
    public void syncAlarmQueuesTheGroupSyncWhichTellsTheScreen() throws Exception {
        loginAsAlice();
        app().sendBroadcast(new Intent(app(), SyncReceiver.class));
        waitFor(() -> queued(6701) != null, 3000);
        assertNotNull(queued(6701));

        // Empties the groups table so that finding a group name afterwards proves this sync wrote
        // it.
        AppDatabase.getInstance(app()).executeAtomically("DELETE FROM groups");
        List<String> told = new ArrayList<>();
        // The Messenger travels under the service's class name as the extra key. Its handler runs
        // on the main looper and records each reported type.
        Intent work = new Intent(app(), SyncService.class)
                .putExtra("com.leaf.app.service.SyncService", new Messenger(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        told.add(msg.getData().getString("type"));
                    }
                }))
                .putExtra("notify_activity_when_done", true).putExtra("type", "sync_group_complete");
        run(SyncService.class, work);
        // The service has to report sync_group_complete through the Messenger because
        // notify_activity_when_done is set.
        assertTrue(waitFor(() -> told.contains("sync_group_complete"), 15000));
        assertTrue(AppDatabase.getGroupNames(app()).containsValue("Taman Melati Residence"));
    }

    @Test
    public void locationAlarmReportsOneFixToTheServer() throws Exception {
        loginAsAlice();
        // Grants both location permissions, which the job is given here before it looks for a fix.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        app().sendBroadcast(new Intent(app(), LocationReceiver.class));
        waitFor(() -> queued(6703) != null, 3000);
        assertNotNull(queued(6703));

        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        GetLocationService locate = Robolectric.buildService(GetLocationService.class).create().get();
        Thread job = new Thread(() -> locate.onHandleWork(new Intent(app(), GetLocationService.class)));
        job.start();
        // Plain 300 ms pause, then a check that the job thread is still alive, blocked until a
        // location arrives.
        waitFor(() -> false, 300);
        assertTrue("the job waits for a fix", job.isAlive());
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(3.1234);
        here.setLongitude(101.5678);
        here.setAccuracy(25);
        here.setTime(System.currentTimeMillis());
        assertTrue(waitFor(() -> {
            // The fix is simulated again on every poll, so the job receives one even if it starts
            // listening after the first delivery.
            shadowOf(lm).simulateLocation(here);
            return Peek.user(server, 101).optDouble("lat") == 3.1234;
        }, 15000));
        // The longitude is compared within 1e-9, as a double read back from the server.
        assertEquals(101.5678, Peek.user(server, 101).getDouble("lng"), 1e-9);
        assertTrue(waitFor(() -> !job.isAlive(), 5000));
    }

    @Test
    @org.robolectric.annotation.Config(application = app.home.MainApplication.class)
    public void bookingReminderAlarmShowsTheNotificationUnlessItComesLate() throws Exception {
        // Notifications are the standalone app's: its start (init "internal_use") as its Application does it,
        // again here because an earlier test of this JVM made the first init call.
        com.leaf.appsdk.LeafAppSDKManager.init(app(), "internal_use", null);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The fire time is 10 minutes (600000 ms) in the past, so this reminder counts as late and
        // must show no notification.
        Intent late = new Intent(app(), ReminderReceiver.class).putExtra("reminder_type", "facility_booking").putExtra("notf_content", "Tennis Court at 6 PM")
                .putExtra("primary_id", "3101").putExtra("fire_milliseconds", System.currentTimeMillis() - 10 * 60 * 1000);
        app().sendBroadcast(late);
        waitFor(() -> false, 300);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // Copies the same reminder with the fire time set to now, which must produce exactly the
        // notification text given.
        app().sendBroadcast(new Intent(late).putExtra("fire_milliseconds", System.currentTimeMillis()));
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 3000);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Tennis Court at 6 PM", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void groupPhotoIsDownloadedAndAnnounced() throws Exception {
        loginAsAlice();
        run(GetPhotoIntentService.class, new Intent().putExtra("in_groupid", 1));
        assertTrue(waitFor(() -> {
            // Searches every broadcast sent so far for the new-thumbnail action carrying group id
            // 1.
            for (Intent i : shadowOf(app()).getBroadcastIntents()) if ("com.leaf.app.action.NEW_USERTHUMB".equals(i.getAction()) && i.getIntExtra("out_groupid", 0) == 1) return true;
            return false;
        }, 10000));
        // The downloaded photo must exist with non-zero length in the app's photo directory.
        assertTrue(new File(app.util.AppUtils.photoDir + "g1.jpg").length() > 0);
    }

    @Test
    public void fileThatTheServerHoldsEmptyFailsItsDownloadAfterOneRepeat() throws Exception {
        // Places a zero-byte file on the test server.
        Peek.putFile(server, "sharedfiles/empty.txt", new byte[0]);
        File to = new File(app().getCacheDir(), "empty.txt");
        // downloadFile reports failure for the empty body, and the next line checks that it leaves
        // no file at the target path.
        assertFalse(app.util.NetworkHelper.downloadFile("http://127.0.0.1:8765/sharedfiles/empty.txt", to));
        assertFalse(to.exists());
    }
}
