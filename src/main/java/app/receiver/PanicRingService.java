/*
 * A started service that shows a panic notification, runs in the foreground and loops a bundled
 * panic ringtone. Every start intent goes through handleIntent, which stops the service when the
 * intent is null, the user is logged out, or any of the name, userid, msg, eventid or time extras
 * is missing or zero. Otherwise it builds the notification, goes foreground, creates the
 * MediaPlayer once, and applies the "key" command. When the "panicbutton_volume" preference is
 * "max", the stream is raised to full volume and the old level is kept in savedVolume, which
 * onDestroy restores after releasing the player.
 */
package app.receiver;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.annotation.Nullable;

import app.net.AppSettings;
import app.util.AppUtils;
import app.net.NotificationHelper;

public class PanicRingService extends Service
{

    /**
     * Null until the first valid intent creates it, then reused by every later intent.
     */
    public MediaPlayer player;
    public int streamType = AudioManager.STREAM_NOTIFICATION;
    /**
     * -999 means the volume was never changed, so onDestroy skips the restore.
     */
    public int savedVolume = -999;

    public final void log(String msg)
    {
        AppUtils.logDebug("PanicRingService: " + msg);
    }

    @Override public void onCreate()
    {
        super.onCreate();
    }

    @Override public void onDestroy()
    {
        log("onDestroy()");
        // The volume restore sits inside this check because savedVolume is only set after the
        // player has been created.
        if (player != null)
        {
            player.stop();
            player.release();
            if(savedVolume!=-999){
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                audioManager.setStreamVolume(streamType, savedVolume, 0);
            }
        }
    }

    @Nullable @Override public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * onStart is the older entry point; both it and onStartCommand feed the same handleIntent.
     */
    @Override public void onStart(Intent intent, int startId)
    {
        handleIntent(intent);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // After a sticky restart the system may deliver a null intent, which handleIntent treats
        // as a reason to stop.
        handleIntent(intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    public void handleIntent(Intent intent)
    {
        if (intent == null || !AppSettings.isLoggedIn())
        {
            stopSelf();
            return;
        }

        String name =  intent.getStringExtra("name");
        int userid =  intent.getIntExtra("userid",0);
        String msg =  intent.getStringExtra("msg");
        int eventID =  intent.getIntExtra("eventid",0);
        String reportedTime =  intent.getStringExtra("time");


        // userid and eventid default to 0 when absent, so a 0 is treated the same as a missing
        // extra.
        if(name==null || userid==0 || msg==null || eventID==0 || reportedTime==null){
            stopSelf();
            return;
        }

        Notification notification = NotificationHelper.showPanicNotification(this, name, userid, msg, eventID, reportedTime);

        // The notification id comes from the event, e.g. event 42 gives "panic42".hashCode(), so a
        // repeat intent for the same event reuses its id.
        startForeground(("panic"+eventID).hashCode(), notification);
        log("start and go foreground");

        // Without a "key" extra the command is 0, so a plain start intent begins playback.
        int command = intent.getIntExtra("key", 0);

        // Setup runs only on the first valid intent; later intents skip straight to the command
        // switch.
        if (player == null) try {
            player = new MediaPlayer();
            AssetFileDescriptor nsound0;
            nsound0 = getResources().openRawResourceFd(com.leaf.appsdk.R.raw.ringtone_panic);
            player.setAudioStreamType(streamType);
            player.setDataSource(nsound0.getFileDescriptor(), nsound0.getStartOffset(),
                    nsound0.getLength());
            nsound0.close();
            player.setLooping(true);
            player.setVolume(1f, 1f);
            player.prepare();


            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if(AppUtils.getPreferences(getApplicationContext()).getString("panicbutton_volume", "max").equals("max")) {
                //get current volume of notification sound on user phone, before changing
                savedVolume = audioManager.getStreamVolume(streamType);

                //now set max volume
                audioManager.setStreamVolume(streamType, audioManager.getStreamMaxVolume(streamType), 0);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        //restore the saved volume again
                        audioManager.setStreamVolume(streamType, savedVolume, 0);
                    }
                });
            }

        } catch (Exception e) {
                e.printStackTrace();
        }

        // Commands other than 0, 1 and 2 leave playback unchanged.
        switch (command)
        {
            case 0: //play ringtone
                if(!player.isPlaying())
                    player.start();

                break;

            case 1: //pause ringtone
                if(player.isPlaying())
                    player.pause();
                break;

            // Rewinding after the pause makes a later command 0 restart from the beginning; if
            // nothing is playing, no rewind happens.
            case 2: //pause ringtone and rewind
                if(player.isPlaying()){
                    player.pause();
                    player.seekTo(0);
                }
                break;

        }
    }
}
