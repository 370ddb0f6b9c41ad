package com.leaf.app.emergency;

import com.leaf.appsdk.ViewIds;

/**
 * Resets the sound button and hides the download indicator after a failed download.
 */
public class StopSoundOnFailure implements Runnable {
    private final SoundDownloadTask task;

    public StopSoundOnFailure(SoundDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The "stopped" tag makes the next tap retry the download.
        task.eventActivity.findViewById(ViewIds.txtSound).setTag("stopped");
        task.eventActivity.__hide(ViewIds.soundDownloading);
    }
}
