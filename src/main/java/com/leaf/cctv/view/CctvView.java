package com.leaf.cctv.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.leaf.cctv.object.CameraSource;

/**
 * Plays a camera's live stream (RTSP or HTTP, whatever the platform media player plays) in a
 * VideoView. start() (re)connects, stop() disconnects.
 */
public class CctvView extends FrameLayout {

    private final VideoView video;
    private String url, fallbackUrl;
    private boolean playing;

    public CctvView(Context context) {
        this(context, null);
    }

    public CctvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        video = new VideoView(context);
        addView(video, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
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
        url = withCredentials(camera.url, camera.cred);
        fallbackUrl = null;
    }

    /** For a stream given directly (intercom video): url first, localUrl if url fails. */
    public void initManually(Context context, String type, String url, String localUrl, String codec) {
        this.url = (url == null || url.length() == 0) ? localUrl : url;
        this.fallbackUrl = localUrl;
    }

    /** Runs onUnsupported if the stream address is one the media player cannot open. */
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
        return lower.startsWith("rtsp://") || lower.startsWith("http://") || lower.startsWith("https://");
    }

    public void start() {
        if (playing || !isSupported()) {
            return;
        }
        playing = true;
        video.setVideoURI(Uri.parse(url));
        video.start();
    }

    public void stop() {
        if (!playing) {
            return;
        }
        playing = false;
        video.stopPlayback();
    }

    public void destroy() {
        stop();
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
