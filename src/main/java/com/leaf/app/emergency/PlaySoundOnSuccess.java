package com.leaf.app.emergency;

/**
 * Plays the event sound once its download has finished.
 */
public class PlaySoundOnSuccess implements Runnable {
    private final SoundDownloadTask task;

    public PlaySoundOnSuccess(SoundDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The file now exists, so this takes the play branch.
        task.eventActivity.playEventSound(task.url, task.file);
    }
}
