/*
 * Runs the screen for a SIP call. On creation it wakes and unlocks the display, builds the SIP
 * core through h_2 and a CallManager, and then registers an account from the stored credential. If
 * the credential is empty, or registration has not arrived after 5.5 seconds, it retries after a
 * settings refresh. The SIP core reports back through the i_2 callbacks registrationChanged and
 * callStateChanged, which update the registered and callConnected flags and the status text.
 * Handler timers drive the repeating vibration, the 4-second no-response callback and the 1-second
 * call poll, and onDestroy tears the call down and queues a summary job built from the collected
 * fields.
 */
package app.call;

import app.model.BaseActivity;
import app.net.AppSettings;
import app.net.NotificationHelper;
import app.net.SyncApi;
import app.receiver.SipStatIntentService;
import app.util.AppUtils;
import app.util.UiHelper;
import app.util.codec.ByteCodec;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.leaf.app.sip.SIPInActivity;
import com.leaf.app.util.PushManager;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.RawResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;

import d.a.a.a_2;
import d.a.a.c_2;
import d.a.a.f_2;
import d.a.a.h_2;
import d.a.a.i_2;
import d.a.a.j_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallActivity extends BaseActivity implements
        SensorEventListener, i_2 {

    /**
     * Lazily built by pollCallRefresh and reposted by its own response handler, so a single
     * instance forms the polling loop.
     */
    public Runnable refreshRunnable;
    /**
     * Read by the poll loop at both ends, before sending and on the response; once true, the loop
     * stops rescheduling itself.
     */
    public boolean refreshStopped = false;
    /**
     * Guard for refreshSettingsThenRegister, so the 5.5-second timer and startRegistration cannot
     * both start a settings refresh at once.
     */
    public boolean retryingRegister = false;
    /**
     * Push target for the no-response callback; a null or empty value skips the push but still
     * posts to sip/respond.php.
     */
    public String otherPartyXmppAddress;
    public String otherPartySipAddress;
    /**
     * Sent as theuserid to sip/respond.php; it and the two guard ids go into the call summary.
     */
    public int callVarUserId;
    public int callVarGuardId;
    public int callVarGuardUserId;
    /**
     * Keeps the vibrateIncoming loop going; cleared by the vibrate preference or by stopRingtone.
     */
    public boolean shouldVibrate = true;
    public f_2 sipCore;
    /**
     * When set, onDestroy asks callController to terminate this call before tearing the controller
     * down.
     */
    public c_2 pendingCall;
    public boolean callHandled = false;

    /**
     * Hides the three call buttons and their labels. The argument is not read here.
     */
    public void hideCallButtons(final int hangupFlag) {
        try {
            findViewById(ViewIds.callActionBtn).setVisibility(
                    View.GONE);
            findViewById(ViewIds.callActionTV).setVisibility(
                    View.GONE);
            findViewById(ViewIds.callSecondaryBtn).setVisibility(
                    View.GONE);
            findViewById(ViewIds.callSecondaryTV).setVisibility(
                    View.GONE);
            findViewById(ViewIds.extraActionBtn).setVisibility(
                    View.GONE);
            findViewById(ViewIds.extraActionTV).setVisibility(
                    View.GONE);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Only the second runnable clears retryingRegister. After the first runnable has run, later
     * calls return at once without another refresh.
     */
    public final void refreshSettingsThenRegister() {
        if (retryingRegister) {
            return;
        }
        retryingRegister = true;
        // Registration is retried only from the first callback, after the settings refresh has had
        // a chance to update AppSettings.sipCred.
        SyncApi.refreshSettingsAsync(activity,
                new Runnable() {
            @Override
            public void run() {
                logSip("refreshSettingsAsync done. now retry register");
                registerSipAccount();
            }
        },
                new Runnable()
                {
                    @Override
                    public void run() {
                        retryingRegister = false;
                    }
                });
    }

    /**
     * An empty credential is refreshed first, because registerSipAccount would otherwise show the
     * no-account dialog and finish the activity.
     */
    public void startRegistration() {
        if (AppSettings.sipCred.length() == 0) {
            refreshSettingsThenRegister();
            return;
        }
        registerSipAccount();
    }

    public MediaPlayer mediaPlayer;
    public Sensor proximitySensor;
    public CallManager callController;
    public boolean speakerOn = false;
    /**
     * Starts as "" rather than null, so the summary and the callback push always get a string even
     * if registration never decoded an address.
     */
    public String mySipAddress = "";
    public SensorManager sensorManager;
    /**
     * Reported as elapsedSecs in the call summary.
     */
    public int elapsedSecs = 0;
    public String callId = "";
    /**
     * Set by callStateChanged on CONNECTED and reported as callConnected=1 or 0 in the summary.
     */
    public boolean callConnected = false;

    public boolean registered = false;
    /**
     * Hands the final call state to SipStatIntentService as a query-style string, for example
     * "&registered=1&callConnected=0&otherPartySipAddress=...". Booleans become 1 or 0, and null
     * party addresses become empty strings before URL encoding.
     */
    public void launchCallSummary()
    {
        final Intent startServiceIntent = new Intent(activity, SipStatIntentService.class);
        startServiceIntent.putExtra("callid", callId);
        String extraparam = "";
        extraparam += "&registered=" + (registered ? 1 : 0);
        extraparam += "&callConnected=" + (callConnected ? 1 : 0);
        extraparam += "&otherPartySipAddress=" + AppUtils.urlEncode((otherPartySipAddress != null) ? otherPartySipAddress : "");
        extraparam += "&otherPartyXmppAddress=" + AppUtils.urlEncode((otherPartyXmppAddress != null) ? otherPartyXmppAddress : "");
        extraparam += "&mysipaddress=" + mySipAddress;
        extraparam += "&elapsedSecs=" + elapsedSecs;
        extraparam += "&callvar_userid=" + callVarUserId;
        extraparam += "&callvar_guardid=" + callVarGuardId;
        extraparam += "&callvar_guardUserId=" + callVarGuardUserId;
        startServiceIntent.putExtra("extraparam", extraparam);
        // 2900+3804 is the fixed job id passed to enqueueWork for SipStatIntentService;
        // JobIntentService requires the same id for each enqueue of the same service.
        JobIntentService.enqueueWork(activity, SipStatIntentService.class, 2900+3804,
                startServiceIntent);

    }

    /**
     * Does nothing, and leaves vibration running, when no player exists. Otherwise it stops the
     * vibration loop as well, and nulls the field so the release in onDestroy is skipped.
     */
    public void stopRingtone() {
        if (mediaPlayer == null) {
            return;
        }
        shouldVibrate = false;
        try
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Plays a one-shot sound from a raw resource on the voice-call stream, so it follows in-call
     * volume. The player releases itself on completion, or right away if setup throws.
     */
    public void playCallEndedSound(Context context)
    {
        AssetFileDescriptor afd = null;
        MediaPlayer player = null;
        try
        {
            afd = context.getResources()
                    .openRawResourceFd(RawResIds.callEndedSound);
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            player.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            player.prepare();
            player.setLooping(false);
            player.start();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    mp.release();
                }
            });
        }
        catch (Exception ex)
        {
            if (player != null)
            {
                player.release();
            }
            logSip("playCallEndedSound() ioexp");
            ex.printStackTrace();
        }
        finally
        {
            // Closing the descriptor here is fine, because MediaPlayer keeps its own copy once
            // setDataSource returns; this also covers the failure path.
            if (afd != null)
            {
                try
                {
                    afd.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    @Override
    public void reloadData() {
        // Asks for RECORD_AUDIO; the runnable passed to __requestPermission reveals the microphone
        // controls if that view exists in the layout.
        this.__requestPermission(Manifest.permission.RECORD_AUDIO, null, new Runnable()
        {
            @Override
            public void run()
            {
                View visibleBtn = findViewById(
                        ViewIds.micControlsView);
                if (visibleBtn != null)
                {
                    visibleBtn.setVisibility(View.VISIBLE);
                }
            }
        }, 0, true);

        findViewById(ViewIds.speakerBtn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logSip("speaker btn pressed");
                        // Uses the visibility of speakerOnIV as the toggle state: GONE means the
                        // speaker is off and is now switched on. The two icons are always swapped
                        // together, so exactly one stays visible.
                        if (findViewById(
                                ViewIds.speakerOnIV)
                                .getVisibility() == View.GONE)
                        {
                            speakerOn = true;
                            findViewById(
                                    ViewIds.speakerOffIV)
                                    .setVisibility(View.GONE);
                            findViewById(
                                    ViewIds.speakerOnIV)
                                    .setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            speakerOn = false;
                            findViewById(
                                    ViewIds.speakerOnIV)
                                    .setVisibility(View.GONE);
                            findViewById(
                                    ViewIds.speakerOffIV)
                                    .setVisibility(View.VISIBLE);
                        }
                        // Audio routing follows the new flag after the icons change. This needs
                        // callController, which onCreate sets before any click can arrive.
                        callController.routeAudioToSpeaker(speakerOn);
                    }
                });
    }

    /**
     * Left empty so the back key cannot leave the call screen; onKeyDown also consumes
     * KEYCODE_BACK.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes the square video and camera frames to the new screen dimensions after rotation.
        adjustLayoutSize();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any ongoing-call notification left by an earlier onPause of this screen, which
        // uses the same id.
        nMgr.cancel(-1394570151);

        final android.view.Window window = getWindow();
        // Lets the call screen appear over the lock screen, turn the display on, and keep it on
        // for the whole call.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_PROXIMITY);
        float nativeBrightness = getWindow().getAttributes().screenBrightness;

        // If the SIP core or CallManager cannot be built, the activity finishes and returns before
        // registration, which depends on sipCore.
        try
        {
            sipCore = h_2.d().c(this, this);
            callController = new CallManager(activity, sipCore);
        }
        catch (Exception ex)
        {
            AppUtils.showToast(activity,
                    "Failed to initialize library");
            ex.printStackTrace();
            finish();
            return;
        }

        startRegistration();
        // Watchdog: if registrationChanged has not reported success within 5500 ms, it starts a
        // settings refresh and a new registration; retryingRegister keeps this from overlapping an
        // earlier refresh.
        this.handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!registered)
                {
                    logSip("cant login after 5.5 seconds");
                    refreshSettingsThenRegister();
                }
            }
        }, 5500);
    }

    /**
     * Vibrates for 1000 ms and schedules itself again 2000 ms later, so it pulses once every 2
     * seconds until shouldVibrate is false. A false incomingcall_vibrate preference stops it on
     * the next pass.
     */
    public void vibrateIncoming()
    {
        if (!app.util.AppUtils.getPreferences(activity).getBoolean(
                "incomingcall_vibrate", true))
        {
            shouldVibrate = false;
        }
        if (!shouldVibrate)
        {
            return;
        }

        AppUtils.vibrate(activity, 1000);
        if (shouldVibrate)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    vibrateIncoming();
                }
            }, 2000);
        }
    }

    public void logSip(String logMsg)
    {
        app.util.AppUtils
                .logDebug("SIP: " + logMsg);
    }

    public Runnable noResponseRunnable;
    /**
     * Builds the runnable once and posts it 4000 ms ahead. callStateChanged removes it on any
     * state other than RINGING, so it only fires if the call stays in RINGING that long.
     */
    public void scheduleCallbackIfNoResponse()
    {
        if (noResponseRunnable == null)
        {
            noResponseRunnable = new Runnable() {
                @Override
                public void run() {
                    logSip(
                            "No Response After 4 Seconds. send callback now");
                    if (otherPartyXmppAddress != null
                            && otherPartyXmppAddress.length() > 0)
                    {
                        try
                        {
                            // Push payload telling the other party to call back, keyed by this
                            // call's id and our SIP address.
                            JSONObject json = new JSONObject();
                            json.put("msg", "sipresp");
                            json.put("cid", callId);
                            json.put("sipaddress", mySipAddress);
                            json.put("action", "callback");
                            PushManager
                                    .pushToStringTarget(activity,
                                            otherPartyXmppAddress, json, false);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // The server is told about the callback whether or not the push above was
                    // sent.
                    String postParams = "theuserid="
                            + callVarUserId + "&cid=" + callId
                            + "&action=callback";
                    SyncApi.requestAsync(activity,
                            "sip/respond.php",
                            postParams, null);
                }
            };
        }

        handler.postDelayed(noResponseRunnable, 4000);
    }


    public void onCallbackReceived()
    {
    }

    /**
     * Runs the poll at once. Each response queues the next run after 1000 ms, so polls never
     * overlap and stop when refreshStopped is set, the handler is gone, or the activity is null.
     */
    public void pollCallRefresh()
    {
        if (refreshRunnable == null)
        {
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    if (refreshStopped || handler == null)
                    {
                        return;
                    }
                    String postParams = "cid=" + callId;
                    SyncApi.requestAsync(activity,
                            "sip/refresh-call.php",
                            postParams, new SyncApi.ResponseListener() {
                                @Override
                                public void onResponse(SyncApi.ApiResponse resp) {
                                    if (activity == null
                                            || refreshStopped || handler == null) {
                                        return;
                                    }
                                    // The next poll is scheduled before the response is checked,
                                    // so failed or malformed responses still keep the loop going.
                                    handler.postDelayed(refreshRunnable, 1000);

                                    if (resp.isSuccess()) {
                                        try {
                                            JSONArray pushjson = resp.json.getJSONArray(
                                                    "pushjson");
                                            if (pushjson.length() > 0) {
                                                for (int oo = 0; oo < pushjson.length(); oo++) {
                                                    // Each pushjson entry is itself a JSON string. A bad
                                                    // entry or one without action throws JSONException
                                                    // and skips the rest of the array.
                                                    JSONObject pushObj = new JSONObject(pushjson
                                                            .getString(oo));
                                                    String sipRespAction = pushObj.getString(
                                                            "action");
                                                    if (sipRespAction.equals("callback")) {
                                                        logSip(
                                                                "received callback from push (manual refresh)");
                                                        onCallbackReceived();
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                }
            };
        }

        refreshRunnable.run();
    }

    @Override
    public void onDestroy()
    {
        // Teardown order: stop sound and vibration, remove the notification, end the pending call,
        // let the controller finish and release, then report the summary last so it sees final
        // values.
        super.onDestroy();

        stopRingtone();

        final NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(-1394570151);

        // pendingCall is only non-null once callController exists, because onCreate finishes
        // before assigning either if initialization fails.
        if (pendingCall != null)
        {
            callController.terminateCall(pendingCall);
        }
        if (callController != null)
        {
            callController.onCallTerminated(true);
            callController.destroy();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        launchCallSummary();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean keepNotification = false;
    /**
     * When keepNotification is false, leaving the screen posts an ongoing-call notification after
     * 1000 ms. onResume, onCreate and onDestroy remove it through the same id.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // Stops proximity events while the screen is not in front; onResume registers them again.
        if (sensorManager != null)
        {
            sensorManager.unregisterListener(this);
        }

        if (keepNotification)
        {
            return;
        }

        // Show an ongoing-call notification shortly after leaving the screen
        Runnable r2 = new Runnable()
        {
            @Override
            public void run()
            {
                if (activity ==
                        null)
                {
                    return;
                }
                // CLEAR_TOP with SINGLE_TOP brings the existing call screen back rather than
                // stacking a new copy.
                Intent starterIntent = new
                        Intent(activity, activity.getClass());
                starterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent
                        myintent = PendingIntent.getActivity(
                        activity,
                        -1394570151,
                        starterIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                String tickerText =
                        getString(StringRes.callOngoing);
                NotificationHelper
                        .createNotificationChannels(activity);

                // Uses the silent channel, which createNotificationChannels has just ensured
                // exists, with vibration and sound set to null so the reminder makes no noise.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(
                        activity, "silent")
                        .setContentTitle(getString(StringRes.appName))
                        .setContentText(tickerText)
                        .setAutoCancel(false)
                        .setLargeIcon(BitmapFactory.decodeResource(
                                activity
                                        .getResources(),
                                DrawableResIds.notificationLargeIcon))
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(true).setVibrate(null).setSound(null)
                        .setContentIntent(myintent);
                // API 11 and above take the standard small icon; older releases take the legacy
                // one.
                if (Build.VERSION.SDK_INT > 10)
                {
                    builder.setSmallIcon(
                            DrawableResIds.notificationSmallIcon);
                }
                else
                {
                    builder.setSmallIcon(
                            DrawableResIds.notificationSmallIconLegacy);
                }

                NotificationManager nMgr = (NotificationManager) activity
                        .getSystemService(
                                Context.NOTIFICATION_SERVICE);
                nMgr.notify(-1394570151,
                        builder.build());
            }
        };

        this.handler.postDelayed(r2, 1000);

    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (sensorManager != null)
        {
            // SENSOR_DELAY_UI gives proximity updates often enough to blank the screen as soon as
            // the phone is raised to the ear.
            sensorManager.registerListener(this, proximitySensor,
                    SensorManager.SENSOR_DELAY_UI);
        }

        final NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(-1394570151);
    }

    @Override
    public void onAccuracyChanged(Sensor s, int accuracy)
    {
    }

    /**
     * On a SIPInActivity, proximity is ignored until buttonPressed is non-empty. A reading of 0
     * means covered, which dims to 0.1, hides the layout and goes fullscreen; any other value
     * restores brightness and UI.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (this.activity instanceof SIPInActivity) {
            if (((SIPInActivity) this.activity).buttonPressed.length() == 0) {
                return;
            }
        }
        try {
            Window window = getWindow();
            android.view.WindowManager.LayoutParams params = window.getAttributes();
            ViewGroup window_layout_ll = findViewById(
                    ViewIds.windowLayoutLL);

            // Proximity sensor covered: dim the screen and hide the call UI
            if (event.values[0] == 0)
            {
                params.screenBrightness = 0.1f;
                window_layout_ll.setVisibility(View.INVISIBLE);
                callController.hideSystemUi();
                // Sets or clears FLAG_FULLSCREEN with bit operations, so the window's other flags,
                // such as the lock-screen flags from onCreate, are kept.
                params.flags = params.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            } else
            {
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                window_layout_ll.setVisibility(View.VISIBLE);
                callController.showSystemUi();
                params.flags = params.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            window.setAttributes(params);
        } catch (Exception exx) {
            exx.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread so SIP callbacks on other threads can update the status line. A
     * missing or non-TextView status view is ignored.
     */
    public void showStatus(final String msg)
    {
        if (activity == null)
        {
            return;
        }
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ((TextView) findViewById(ViewIds.callStatusTV))
                            .setText(msg);
                }
                catch (Exception exx)
                {
                }
            }
        });
    }

    public void showStatusResource(int resId)
    {
        showStatus(getString(resId));
    }

    public void onConnectionLost()
    {
        logSip("connection lost");
        showStatusResource(StringRes.connectionLost);
    }

    /**
     * Only on large screens: the square video and camera frames take 61% of the shorter screen
     * side, or 38% on tablets, capped at 500 dp. For example, 1080x1920 gives 1080*0.61=658 px.
     */
    @SuppressLint("WrongViewCast")
    public void adjustLayoutSize()
    {
        if (!UiHelper.isLargeScreen(activity))
        {
            return;
        }

        double percentage = 0.61;
        if (UiHelper.isTablet(activity))
        {
            percentage = 0.38;
        }
        // Despite its name, largestLen holds the shorter of width and height, which keeps the
        // square frames inside the screen in either orientation.
        int largestLen = Math.min(UiHelper.getScreenWidth(activity), UiHelper
                .getScreenHeight(activity));
        int newWidth = (int) (largestLen * percentage);
        newWidth = Math.min(newWidth, UiHelper.dpToPx(activity, 500));
        try
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(
                    ViewIds.callVideoWrapRL)
                    .getLayoutParams();
            params.width = newWidth;
            params.height = newWidth;
        }
        catch (Exception exx)
        {
        }
        try
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(
                    ViewIds.cctvWrapViewRL)
                    .getLayoutParams();
            params.width = newWidth;
            params.height = newWidth;
        }
        catch (Exception exx)
        {
        }
    }

    /**
     * Decodes the stored credential into JSON, then decodes each field again. It fills an account
     * from sipCore.n() with the address, proxy and port, registers several auth-info variants and
     * hands the account back to sipCore. Any failure shows an error dialog whose button finishes
     * the activity.
     */
    public void registerSipAccount()
    {
        if (AppSettings.sipCred.length() == 0)
        {
            UiHelper.showMessageBoxResCancelable(activity,
                    StringRes.sipNoAccountTitle,
                    StringRes.sipNoAccountMessage, new
                            DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(
                        DialogInterface dialog,
                        int which)
                {
                    activity
                            .finish();
                }
            }, false);
            return;
        }
        try
        {
            String decrypted = new String(
                    ByteCodec.transform(
                            AppSettings.sipCred),
                    "UTF-8");
            JSONObject json = new
                    JSONObject(decrypted);
            mySipAddress = new String(
                    ByteCodec.transform(
                            json.getString("sipaddr")),
                    "UTF-8");
            // An address such as alice@host gives username alice and domain host. Without an @,
            // reading index 1 throws, and the catch shows the error dialog.
            String sipaddrSplit[] = mySipAddress
                    .split("@");
            String proxy = new String(
                    ByteCodec.transform(
                            json.getString("proxy")),
                    "UTF-8");
            String pwd = new String(
                    ByteCodec.transform(
                            json.getString("pwd")),
                    "UTF-8");
            String sipProxyPort = new String(
                    ByteCodec.transform(
                            json.getString("proxyport")),
                    "UTF-8");
            // A proxyport that does not parse as an integer falls back to 5060.
            int iSipProxyPort = AppUtils
                    .parseIntOrDefault(
                            sipProxyPort, 5060);

            String domain = sipaddrSplit[1];
            String username = sipaddrSplit[0];
            j_2 account = sipCore.n();
            app.util.AppUtils.
                    logDebug("mysipaddress="
                            + mySipAddress
                            + " ; domain=" + domain
                            + " ; username="
                            + username
                            + " ; proxy="
                            + proxy
                            + " ; port="
                            + iSipProxyPort);

            // TLS is used only when the preference is on and AppUtils reports TLS support. It then
            // replaces the configured proxy with a fixed host and port 5161 instead of the decoded
            // port.
            boolean useTLS = app.util.AppUtils
                    .getPreferences(activity)
                    .getBoolean("linphone_use_tls", false);
            if (useTLS)
            {
                useTLS = app.util.AppUtils.isTlsSupported();
            }
            if (useTLS)
            {
                proxy = "sip.callservice.example";
            }
            a_2 identity = h_2.d()
                    .a("sip:" + proxy);
            identity.i(useTLS ? a_2.a_3.c : a_2.a_3.b);
            identity.h(useTLS ? 5161 : iSipProxyPort);
            // The route string built from the proxy address, with its transport and port, is
            // handed to the account.
            String transportPath = identity.a();
            account.b(transportPath);
            account.i(account.a());
            account.f("sip:"
                    + username + "@" + domain);

            account.g(domain);
            account.c(false);
            account.h(300);
            account.d(true);
            sipCore.y();
            sipCore.z(account);
            sipCore
                    .u()
                    .a(
                            "sip",
                            "prevent_colliding_calls",
                            0);
            sipCore.F();
            // Register credentials under several realm/domain combinations
            sipCore.t(h_2
                    .d()
                    .b(username, username, pwd, null,
                            null, domain));
            sipCore.t(h_2
                    .d()
                    .b(username, username, pwd, null,
                            domain, domain));
            sipCore.t(h_2
                    .d()
                    .b(username, username, pwd, null,
                            domain, null));
            sipCore.t(h_2
                    .d()
                    .b(username, "", pwd, null, domain,
                            domain));
            sipCore.t(h_2
                    .d()
                    .b(username, "", pwd, null, null,
                            domain));
            sipCore.t(h_2
                    .d()
                    .b(username, "", pwd, null, domain,
                            null));

            // MD5 of username:domain:password, the same user:realm:password form that digest
            // authentication hashes, supplied for the last three auth entries.
            String hash1 = AppUtils
                    .md5(username
                            + ":" + domain + ":" + pwd);
            sipCore.t(h_2
                    .d()
                    .b(username, "", pwd, hash1, null,
                            domain));
            sipCore.t(h_2
                    .d()
                    .b(username, "", pwd, hash1, domain,
                            domain));
            sipCore.t(h_2
                    .d()
                    .b(username, "", pwd, hash1, domain,
                            null));

            sipCore.G(true);
            sipCore.o(true);
            sipCore.q(account);
            sipCore.x(true);


        }
        catch (Exception ee)
        {
            ee.printStackTrace();
            UiHelper.showMessageBoxResCancelable(activity,
                    StringRes.sipErrorTitle,
                    StringRes.sipErrorMessage, new
                            DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(
                        DialogInterface dialog,
                        int which)
                {
                    activity
                            .finish();
                }
            }, false);
        }
    }

    /**
     * Called by the SIP core whenever registration changes. The stored flag is read by the
     * 5.5-second watchdog and reported in the call summary.
     */
    @Override
    public void registrationChanged(boolean registered)
    {
        logSip("registered=" + registered);
        this.registered = registered;
        // refreshStopped is set once the other party's callback has come: the call attempt or the
        // answer that waited for registration goes on.
        if (registered && refreshStopped)
        {
            onCallbackReceived();
        }
    }

    /** The call's end or error hangs up as the hangup button does. */
    @Override
    public void callStateChanged(c_2 call, c_2.State state)
    {
        // Any state other than RINGING cancels the pending no-response callback, since the call
        // has moved past ringing.
        logSip("call state " + state);
        // Once the call connects or ends, the no-response callback is no longer sent.
        if (state != c_2.State.RINGING) handler.removeCallbacks(noResponseRunnable);
        if (state == c_2.State.RINGING)
        {
            showStatusResource(StringRes.connecting);
        }
        else if (state == c_2.State.CONNECTED)
        {
            callConnected = true;
            showStatusResource(StringRes.callOngoing);
        }
        else
        {
            // States other than RINGING and CONNECTED hide the call buttons, passing callEnded for
            // ENDED and connectionError for all the rest.
            hideCallButtons(state == c_2.State.ENDED ? StringRes.callEnded : StringRes.connectionError);
        }
    }

    public void startRegistrationIfNeeded()
    {
    }

}
