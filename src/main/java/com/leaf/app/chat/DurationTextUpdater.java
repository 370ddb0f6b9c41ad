/*
 * Runs on the UI thread after AudioDurationListener measures a clip: formats the whole-second
 * count with the audioDurationFormat string, puts it in the listener's TextView and makes that
 * view visible.
 */
package com.leaf.app.chat;

import android.view.View;

import com.leaf.appsdk.StringRes;

public class DurationTextUpdater implements Runnable {
    public final int duration;
    public final AudioDurationListener listener;

    public DurationTextUpdater(AudioDurationListener listener, int duration) {
        this.listener = listener;
        this.duration = duration;
    }

    @Override
    public void run() {
        AudioDurationListener listener = this.listener;
        listener.view.setText(listener.activity.getString(StringRes.audioDurationFormat, new Object[]{"" + this.duration}));
        this.listener.view.setVisibility(View.VISIBLE);
    }
}
