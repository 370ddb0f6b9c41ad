/*
 * Reads a prepared MediaPlayer's length, rounds it up to whole seconds (2300 ms gives 3), posts a
 * DurationTextUpdater with that count to the UI thread, then releases the player, which served
 * only to measure it.
 */
package com.leaf.app.chat;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.TextView;

public final class AudioDurationListener implements MediaPlayer.OnPreparedListener {
    public final Activity activity;
    public final TextView view;

    public AudioDurationListener(Activity activity, TextView textView) {
        this.activity = activity;
        this.view = textView;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        final int seconds = (int) Math.ceil(((float) mediaPlayer.getDuration()) / 1000.0f);
        this.activity.runOnUiThread(new DurationTextUpdater(this, seconds));
        mediaPlayer.release();
    }
}
