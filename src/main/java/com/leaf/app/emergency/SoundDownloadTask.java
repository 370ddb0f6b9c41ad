/*
 * Downloads an event sound on a background thread and hands the result to the activity's UI
 * thread. On success, playEventSound runs again, finds the file and plays it; on failure, the
 * sound button is reset.
 */
package com.leaf.app.emergency;

import app.util.NetworkHelper;

import java.io.File;

/**
 * Downloads an event sound file and reports the result on the UI thread.
 */
public class SoundDownloadTask implements Runnable {
    public final EmergencyEventActivity eventActivity;
    public final String url;
    public final File file;

    public SoundDownloadTask(EmergencyEventActivity eventActivity, String url, File file) {
        this.eventActivity = eventActivity;
        this.url = url;
        this.file = file;
    }

    @Override
    public void run() {
        if (NetworkHelper.downloadFile(url, file)) {
            eventActivity.runOnUiThread(new PlaySoundOnSuccess(this));
        } else {
            eventActivity.runOnUiThread(new StopSoundOnFailure(this));
        }
    }
}
