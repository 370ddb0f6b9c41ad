// Stand-in for the CCTV player module (camera stream viewer); not rebuilt here: a plain replacement that lets the app code run.
package com.leaf.cctv.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.leaf.cctv.object.CameraSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows a camera: a live stream (RTSP or HTTP video, whatever the platform media player plays) in
 * a VideoView, or, for type "jpeg", the camera's still image fetched again every second.
 * start() (re)connects, stop() disconnects.
 */
public class CctvView extends FrameLayout {

    private static final long SNAPSHOT_INTERVAL_MS = 1000;

    private final VideoView video;
    private final ImageView snapshot;
    private String url, fallbackUrl, cred;
    private boolean snapshotMode;
    private boolean playing;
    /** Bumped by stop(), so a snapshot loop started earlier ends. */
    private int session;

    public CctvView(Context context) {
        this(context, null);
    }

    public CctvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        video = new VideoView(context);
        addView(video, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        snapshot = new ImageView(context);
        snapshot.setScaleType(ImageView.ScaleType.FIT_CENTER);
        snapshot.setVisibility(View.GONE);
        addView(snapshot, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The second address (e.g. the one on the local network) is tried once.
                if (playing && fallbackUrl != null && fallbackUrl.length() > 0 && !fallbackUrl.equals(url)) {
                    url = fallbackUrl;
                    fallbackUrl = null;
                    video.setVideoURI(Uri.parse(url));
                    video.start();
                }
                return true;
            }
        });
    }

    public void initFromCameraSource(Context context, CameraSource camera) {
        snapshotMode = "jpeg".equalsIgnoreCase(camera.type);
        cred = camera.cred;
        url = snapshotMode ? camera.url : withCredentials(camera.url, camera.cred);
        fallbackUrl = null;
    }

    /** For a stream given directly (intercom video): url first, localUrl if url fails. */
    public void initManually(Context context, String type, String url, String localUrl, String codec) {
        snapshotMode = "jpeg".equalsIgnoreCase(type);
        cred = null;
        this.url = (url == null || url.length() == 0) ? localUrl : url;
        this.fallbackUrl = localUrl;
    }

    /** Runs onUnsupported if the camera address is one this view cannot open. */
    public void promptIfUnsupported(Runnable onUnsupported) {
        if (!isSupported()) {
            onUnsupported.run();
        }
    }

    private boolean isSupported() {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        if (snapshotMode) {
            return lower.startsWith("http://") || lower.startsWith("https://");
        }
        return lower.startsWith("rtsp://") || lower.startsWith("http://") || lower.startsWith("https://");
    }

    public void start() {
        if (playing || !isSupported()) {
            return;
        }
        playing = true;
        if (snapshotMode) {
            video.setVisibility(View.GONE);
            snapshot.setVisibility(View.VISIBLE);
            loadSnapshot(session);
        } else {
            snapshot.setVisibility(View.GONE);
            video.setVisibility(View.VISIBLE);
            video.setVideoURI(Uri.parse(url));
            video.start();
        }
    }

    public void stop() {
        if (!playing) {
            return;
        }
        playing = false;
        session++;
        if (!snapshotMode) {
            video.stopPlayback();
        }
    }

    public void destroy() {
        stop();
    }

    /** Fetches one image off the UI thread, shows it, and schedules the next while started. */
    private void loadSnapshot(final int loop) {
        final String address = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
                    if (cred != null && cred.length() > 0) {
                        conn.setRequestProperty("Authorization",
                                "Basic " + Base64.encodeToString(cred.getBytes("UTF-8"), Base64.NO_WRAP));
                    }
                    InputStream in = conn.getInputStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Bitmap shown = bitmap;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!playing || loop != session) {
                            return;
                        }
                        if (shown != null) {
                            snapshot.setImageBitmap(shown);
                        }
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (playing && loop == session) {
                                    loadSnapshot(loop);
                                }
                            }
                        }, SNAPSHOT_INTERVAL_MS);
                    }
                });
            }
        }).start();
    }

    /** "rtsp://host/x" with "user:pw" gives "rtsp://user:pw@host/x". */
    private static String withCredentials(String url, String cred) {
        if (url == null || cred == null || cred.length() == 0) {
            return url;
        }
        int scheme = url.indexOf("://");
        if (scheme < 0 || url.indexOf('@', scheme) >= 0) {
            return url;
        }
        return url.substring(0, scheme + 3) + cred + "@" + url.substring(scheme + 3);
    }
}
