/*
 * Keeps one static queue, the item now playing (current) and its MediaPlayer. enqueue and cancel
 * post their work to a main-looper handler, so all of this state is changed on one thread.
 * playNext takes the head of the queue, prepares it synchronously and starts it. Natural
 * completion, an error, cancel and playNow preemption each clear current, release the player, run
 * the matching callback and then move on to the next item.
 */
package app.net;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.leaf.app.chat.ChatThread;

import java.io.File;
import java.util.ArrayList;

/**
 * Plays sound files one at a time (chat voice messages, emergency event sounds). An item queued
 * with playNow stops what is playing and clears the queue; others wait their turn. All work and
 * all callbacks run on the main thread.
 */
public class AudioPlayer {

    public enum AudioType {
        EventSound
    }

    public static class AudioItem {
        public final File file;
        /** An AudioType or a ChatThread.ChatType. */
        public final Object type;
        public final boolean playNow;
        public final Runnable onStart;
        public final Runnable onComplete;
        public final Runnable onError;

        public AudioItem(File file, AudioType type, boolean playNow, Runnable onStart, Runnable onComplete, Runnable onError) {
            this(file, (Object) type, playNow, onStart, onComplete, onError);
        }

        public AudioItem(File file, ChatThread.ChatType type, boolean playNow, Runnable onStart, Runnable onComplete, Runnable onError) {
            this(file, (Object) type, playNow, onStart, onComplete, onError);
        }

        /**
         * The type parameter is an Object only here. The two public constructors are the way in,
         * so type is always an AudioType or a ChatThread.ChatType.
         */
        private AudioItem(File file, Object type, boolean playNow, Runnable onStart, Runnable onComplete, Runnable onError) {
            this.file = file;
            this.type = type;
            this.playNow = playNow;
            this.onStart = onStart;
            this.onComplete = onComplete;
            this.onError = onError;
        }
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final ArrayList<AudioItem> queue = new ArrayList<AudioItem>();
    /**
     * current is null exactly when nothing is playing. enqueue starts playback only in that state;
     * otherwise the item waits in the queue.
     */
    private static AudioItem current;
    private static MediaPlayer player;

    public static void enqueue(final AudioItem item) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The queue is cleared before the current item is stopped. The stopped item still
                // gets its onComplete, but nothing queued earlier can play after it. Because
                // stopCurrent leaves current null, the new item then starts at once.
                if (item.playNow) {
                    queue.clear();
                    stopCurrent();
                }
                queue.add(item);
                if (current == null) {
                    playNext();
                }
            }
        });
    }

    /**
     * Stops the file if it is playing (its onComplete runs) and drops it from the queue.
     */
    public static void cancel(final File file) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The loop runs backwards so that removing index i does not skip the next entry.
                // Every queued item with an equal file is dropped, not only the first.
                for (int i = queue.size() - 1; i >= 0; i--) {
                    if (queue.get(i).file.equals(file)) {
                        queue.remove(i);
                    }
                }
                // A cancelled item that is playing ends through stopCurrent, so its onComplete
                // runs, not its onError. The next waiting item then starts.
                if (current != null && current.file.equals(file)) {
                    stopCurrent();
                    playNext();
                }
            }
        });
    }

    private static void stopCurrent() {
        if (current == null) return;
        // current is cleared before the callback runs. Any later listener call for this item then
        // fails its current == item check and does nothing.
        AudioItem item = current;
        current = null;
        releasePlayer();
        run(item.onComplete);
    }

    private static void releasePlayer() {
        if (player != null) {
            // stop can throw when the player never reached a prepared or started state, for
            // example after setDataSource failed. The exception is ignored so release still
            // happens.
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            player.release();
            player = null;
        }
    }

    private static void playNext() {
        // An empty queue leaves current null, so the next enqueue starts playback itself.
        if (queue.isEmpty()) return;
        final AudioItem item = queue.remove(0);
        current = item;
        try {
            player = new MediaPlayer();
            player.setDataSource(item.file.getAbsolutePath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A completion for an item that is no longer current, because it was stopped
                    // or failed, is ignored. This keeps its callbacks from running twice.
                    if (current != item) return;
                    current = null;
                    releasePlayer();
                    run(item.onComplete);
                    playNext();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (current == item) {
                        failed(item);
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener for the same item.
                    return true;
                }
            });
            // prepare blocks the main thread until the file is ready. A failure here or in
            // setDataSource goes to failed, which runs onError and moves on, so a bad file does
            // not stall the queue.
            player.prepare();
            player.start();
            run(item.onStart);
        } catch (Exception e) {
            e.printStackTrace();
            failed(item);
        }
    }

    private static void failed(AudioItem item) {
        current = null;
        releasePlayer();
        run(item.onError);
        playNext();
    }

    /**
     * Each callback is optional; a null one is simply skipped.
     */
    private static void run(Runnable r) {
        if (r != null) {
            r.run();
        }
    }
}
