/*
 * Configures a call core passed in by the caller and keeps it running: the constructor sets the
 * fields, runs initCore and setUserAgent on the core, then starts a timer that calls r() on it
 * every 20 ms. placeCall, terminateCall and terminateActiveCall go through the core.
 * onCallTerminated and onLastCallEnded undo audio focus, audio routing and the wake lock once the
 * core's p() reports zero or the caller says all calls ended. destroy cancels the timer before
 * calling x(false) and then clears the core field, so the methods that use core can no longer be
 * called after it.
 */
package app.call;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;

import app.util.UiHelper;
import app.util.AppUtils;

import com.leaf.appsdk.R;

import d.a.a.a_2;
import d.a.a.c_2;
import d.a.a.d_2;
import d.a.a.f_2;
import d.a.a.g_2;
import d.a.a.h_2;
import d.a.a.j_2;

import java.util.Timer;
import java.util.TimerTask;

public class CallManager {
    public PowerManager.WakeLock wakeLock;
    public AudioManager audioManager;
    public Activity activity;
    public f_2 core;
    public Timer schedulerTimer;
    public boolean audioFocusGranted;

    /**
     * activity and core are assigned before initCore and setUserAgent because both methods read
     * these two fields.
     */
    public CallManager(Activity activity, f_2 core) {
        this.activity = activity;
        h_2 factory = h_2.d();
        factory.e(true, "kzdebug");

        this.core = core;

        initCore();
        setUserAgent();

        startScheduler();

        // audioManager is assigned only after the scheduler has started; of the shown methods,
        // only onCallTerminated uses it.
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
    }

    public static f_2 getCore(CallManager manager) {
        return manager.core;
    }

    /**
     * Returns the c_2 from core.B, or null when core.l() is true, when parsing the number throws
     * g_2, when the target matches the default account, when core.H() is false, or when building
     * parameters or placing the call throws g_2.
     */
    public c_2 placeCall(String number, String name) {
        // terminateActiveCall uses the same core.l() test before it ends the call from core.A(),
        // so no second call is placed while that test holds.
        if (core.l()) return null;
        a_2 address;
        try {
            address = core.b(number);
            j_2 defaultAccount = core.a();
            // core.a() may return null, and then the call goes ahead. A target whose a() equals
            // that account's e() is refused.
            if(defaultAccount != null && address.a().equals(defaultAccount.e())) return null;
        } catch (g_2 e) {
            return null;
        }

        // The name is set only after the default-account check, so refused targets are never
        // changed.
        address.b(name);

        // noUDP is true when there is no connected network, or when its type or mobile subtype is
        // not in NetworkUtils' allowed list; the value goes to params.d.
        boolean noUDP = !NetworkUtils.isConnectedToAllowedNetwork(activity.getApplicationContext());
        if(core.H()) {
            try {
                // Parameters come from k(null) and are set with d(noUDP) and c(false) before B
                // places the call; a g_2 from any of these gives null.
                d_2 params = core.k(null);
                params.d(noUDP);
                params.c(false);
                return core.B(address, params);
            } catch (g_2 e) {
                return null;
            }
        } else {
            // When core.H() is false, only a toast is shown and the method falls through to return
            // null.
            AppUtils.showToastFromResource(activity, R.string.msg_disconnected_network);
        }

        return null;
    }

    /**
     * The finally block clears core even when cancel or x throws; the exception is only printed.
     */
    public void destroy() {
        try {
            // The timer is cancelled first so no new tick starts. A tick that is already running
            // can still read a null core, which startScheduler's catch absorbs.
            schedulerTimer.cancel();

            core.x(false);


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            core = null;
        }
    }

    public void terminateCall(c_2 call) {
        core.E(call);
    }

    /**
     * Audio is reset when the caller reports that all calls ended or when the core's p() is zero.
     * Focus is abandoned only if audioFocusGranted is set, and the flag is then cleared.
     */
    public void onCallTerminated(boolean allCallsTerminated) {
        if (allCallsTerminated || core.p() == 0) {
            if (audioFocusGranted) {
                int res = audioManager.abandonAudioFocus(null);
                AppUtils.logDebug("Audio focus released a bit later: " + (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied"));
                audioFocusGranted = false;
            }

            if(activity != null) {
                TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                // Unless allCallsTerminated is true, the audio mode is reset only when the phone's
                // telephony state is idle, so a cellular call that is still in progress keeps its
                // audio setup.
                if(allCallsTerminated || tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    AppUtils.logDebug("All call terminated, routing back to earpiece");
                    // Routing goes through the core with false, speakerphone is switched off on
                    // the AudioManager, and only then is the mode set to MODE_NORMAL.
                    routeAudioToSpeaker(false);
                    audioManager.setSpeakerphoneOn(false);
                    AppUtils.logDebug("---AudioManager: back to MODE_NORMAL");
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            }
        }
    }

    public void hideSystemUi() {
        if (l.b.a.a_2.a(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * The wake lock is released only when the core's p() is zero and the lock is non-null and
     * held; otherwise only a debug line is logged.
     */
    public void onLastCallEnded() {
        if (core.p() == 0) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                AppUtils.logDebug("Last call ended: releasing incall (CPU only) wake lock");
            } else {
                AppUtils.logDebug("Last call ended: no incall (CPU only) wake lock were held");
            }
        }
    }

    public void routeAudioToSpeaker(boolean speakerOn) {
        AppUtils.logDebug("Routing audio to " + (speakerOn ? "speaker" : "earpiece") + ", disabling bluetooth audio route");
        core.c(speakerOn);
    }

    public void showSystemUi() {
        if (l.b.a.a_2.a(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public void terminateActiveCall() {
        if (core.l()) {
            c_2 activeCall = core.A();
            terminateCall(activeCall);
        }
    }

    public final void initCore() {
        // The path lies directly in getFilesDir(), which is where copyRawResource writes when
        // given only the file name, so g() receives the file that was copied.
        String rootCAPath = activity.getFilesDir().getAbsolutePath() + "/rootca.pem";
        try {
            NetworkUtils.copyRawResourceIfMissing(activity, R.raw.rootca, rootCAPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An exception from the copy is only printed, so these calls run, and g() gets the path,
        // even if the certificate file could not be written.
        core.s(activity);

        core.j(null);
        core.g(rootCAPath);
        core.i("");
        core.e();
        core.f("");

        core.v(false, false);

        core.o(true);

        core.D(3.8f);

        core.m();
    }

    public final void setUserAgent() {
        // The first argument is the App_Name string with "-Android" appended; for an app name of
        // "Shop" it is "Shop-Android". The second argument is the app version.
        core.w(activity.getString(R.string.App_Name) + "-Android", AppUtils.getAppVersion(activity));
    }

    public final void startScheduler() {
        // The task fetches core through getCore on every tick, so each run reads the current field
        // value.
        TimerTask lTask = new TimerTask() {
            @Override
            public void run() {
                // A RuntimeException is swallowed because an uncaught exception in a
                // java.util.Timer task ends the timer thread and stops all later ticks; this also
                // covers the null core left by destroy.
                try {
                    getCore(CallManager.this).r();
                } catch (RuntimeException e) {
                }
            }
        };
        // A Timer runs its tasks on its own background thread, so r() is never called on the UI
        // thread.
        schedulerTimer = new Timer("Linphone scheduler");
        // There is no initial delay, and each next run is scheduled 20 ms after the previous one
        // started.
        schedulerTimer.schedule(lTask, 0, 20);
    }
}
