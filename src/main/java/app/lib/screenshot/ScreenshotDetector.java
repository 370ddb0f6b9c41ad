package app.lib.screenshot;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * Watches the media store while started and reports each new image whose path names it a
 * screenshot (added in the last few seconds), with the file's path.
 */
public class ScreenshotDetector {
	public interface ScreenshotListener {
		void onScreenshotDetected(String filename);
		void onListening();
	}

	/** Images older than this when the change arrives are not new screenshots. */
	private static final long MAX_AGE_SECONDS = 10;

	private final Activity activity;
	private final ScreenshotListener listener;
	private ContentObserver observer;
	private String lastReported;

	public ScreenshotDetector(Activity activity, ScreenshotListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void start() {
		if (observer != null) return;
		observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override public void onChange(boolean selfChange, Uri uri) { checkLatestImage(); }
		};
		activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
		listener.onListening();
	}

	public void stop() {
		if (observer == null) return;
		activity.getContentResolver().unregisterContentObserver(observer);
		observer = null;
	}

	private void checkLatestImage() {
		String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			if (cursor == null || !cursor.moveToFirst()) return;
			String path = cursor.getString(0);
			long added = cursor.getLong(1);
			if (path == null || path.equals(lastReported)) return;
			if (System.currentTimeMillis() / 1000 - added > MAX_AGE_SECONDS) return;
			if (!path.toLowerCase(Locale.ROOT).contains("screenshot")) return;
			lastReported = path;
			listener.onScreenshotDetected(path);
		} catch (SecurityException e) {
			// no permission to read the media store: nothing can be detected
		} finally {
			if (cursor != null) cursor.close();
		}
	}
}
