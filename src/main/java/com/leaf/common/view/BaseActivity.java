package com.leaf.common.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.leaf.appsdk.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Root of every screen. Holds the lifecycle state that asynchronous callbacks read (handler,
 * resumeCount, windowActive, finished) and the small view helpers the screens call unqualified:
 * show/hide/set text by id, the loading indicator, the centred retry button, list rows
 * (section titles, "none at the moment", "loading more"), runtime permissions and the camera and
 * gallery pickers.
 */
public class BaseActivity extends AppCompatActivity {
	/** Request code of the camera capture started by __getCameraPhoto; screens check it in onActivityResult. */
	public static final int REQUEST_CAMERA_PHOTO = 1888;
	/** Request code of the gallery picker started by __getGalleryPhoto. */
	public static final int REQUEST_GALLERY_PHOTO = 2888;

	private static final String TAG_NONE = "noneatthemoment";
	private static final String TAG_LOAD_MORE = "loadmore";

	/** UI-thread handler; subclasses may replace it with one that handles their messages. */
	public Handler handler;
	/** Number of onResume calls; 1 on the first showing, more when returning to the screen. */
	public int resumeCount = 0;
	/** True while the screen is in the foreground (between onResume and onPause). */
	public boolean windowActive = false;
	/** True once the screen is finishing or destroyed; late callbacks check it and do nothing. */
	public boolean finished = false;
	/** This screen; stays set so background work can post back to it. */
	public BaseActivity ctx = this;
	/** This screen while it lives; null after onDestroy, so late callbacks can tell. */
	public BaseActivity context;

	private FrameLayout loadingOverlay;
	private Runnable loadingTimeoutTask;
	private Button centerButton;
	private final SparseArray<PermissionRequest> permissionRequests = new SparseArray<>();
	private int nextPermissionRequestCode = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		finished = false;
		if (handler == null) handler = new Handler(Looper.getMainLooper());
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumeCount++;
		windowActive = true;
	}

	@Override
	protected void onPause() {
		windowActive = false;
		super.onPause();
	}

	@Override
	public void finish() {
		finished = true;
		super.finish();
	}

	@Override
	protected void onDestroy() {
		finished = true;
		windowActive = false;
		if (handler != null && loadingTimeoutTask != null) handler.removeCallbacks(loadingTimeoutTask);
		super.onDestroy();
		context = null;
	}

	/** Called with an event the app received (push or sync) while this screen is open. */
	public void onNotified(String eventType, JSONObject data) {
	}

	/**
	 * Returns true when the screen waits for a running or newly started sync (app.model.BaseActivity
	 * starts one). This base screen does not sync, so it never waits.
	 */
	public boolean waitForSync(long delayMillis) {
		return false;
	}

	/** Posts to the UI thread and returns at once, even when called on the UI thread. */
	public void __runOnUiThreadNoBlocking(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	//---------------------------------------------------------------- views by id

	public void __show(int id) { setVisibility(findViewById(id), View.VISIBLE); }
	public void __hide(int id) { setVisibility(findViewById(id), View.GONE); }
	public void __show(View parent, int id) { setVisibility(parent.findViewById(id), View.VISIBLE); }
	public void __hide(View parent, int id) { setVisibility(parent.findViewById(id), View.GONE); }

	private static void setVisibility(View view, int visibility) {
		if (view != null) view.setVisibility(visibility);
	}

	public void __setText(int id, String text) { ((TextView) findViewById(id)).setText(text); }
	public void __setText(int id, int stringResId) { ((TextView) findViewById(id)).setText(stringResId); }
	public void __setText(View parent, int id, String text) { ((TextView) parent.findViewById(id)).setText(text); }

	/** Text of the TextView or EditText with this id. */
	public String __getText(int id) { return ((TextView) findViewById(id)).getText().toString(); }

	/**
	 * Full screen: the status bar is hidden. With hideNavigation the navigation bar is hidden too
	 * (immersive, a swipe shows it for a moment).
	 */
	public void __setFullScreen(boolean hideNavigation) {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (hideNavigation) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	//---------------------------------------------------------------- loading indicator and centre button

	private ViewGroup contentRoot() { return (ViewGroup) findViewById(android.R.id.content); }

	/**
	 * Shows a spinner over the screen. blockTouches: the whole screen is covered and taps are
	 * swallowed until __hideLoadingIndicator; otherwise the screen stays usable underneath.
	 */
	public void __showLoadingIndicator(boolean blockTouches) {
		__showLoadingIndicator(blockTouches, 0, null);
	}

	/** As above; after timeoutMillis (if &gt; 0) a still visible indicator is hidden and onTimeout runs. Any thread. */
	public void __showLoadingIndicator(boolean blockTouches, int timeoutMillis, final Runnable onTimeout) {
		if (Looper.myLooper() != Looper.getMainLooper()) { runOnUiThread(() -> __showLoadingIndicator(blockTouches, timeoutMillis, onTimeout)); return; }
		if (finished) return;
		if (loadingOverlay == null) {
			loadingOverlay = new FrameLayout(this);
			ProgressBar bar = new ProgressBar(this);
			loadingOverlay.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			contentRoot().addView(loadingOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		loadingOverlay.setClickable(blockTouches);
		loadingOverlay.setBackgroundColor(blockTouches ? 0x33000000 : Color.TRANSPARENT);
		loadingOverlay.setVisibility(View.VISIBLE);
		loadingOverlay.bringToFront();
		if (loadingTimeoutTask != null) handler.removeCallbacks(loadingTimeoutTask);
		loadingTimeoutTask = null;
		if (timeoutMillis > 0) {
			loadingTimeoutTask = new Runnable() {
				@Override public void run() {
					loadingTimeoutTask = null;
					if (finished || loadingOverlay == null || loadingOverlay.getVisibility() != View.VISIBLE) return;
					__hideLoadingIndicator();
					if (onTimeout != null) onTimeout.run();
				}
			};
			handler.postDelayed(loadingTimeoutTask, timeoutMillis);
		}
	}

	/** Any thread. */
	public void __hideLoadingIndicator() {
		if (Looper.myLooper() != Looper.getMainLooper()) { runOnUiThread(this::__hideLoadingIndicator); return; }
		if (loadingTimeoutTask != null && handler != null) handler.removeCallbacks(loadingTimeoutTask);
		loadingTimeoutTask = null;
		if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
	}

	/** Shows a "Retry" button in the middle of the screen; a tap hides it and runs action. */
	public void __showCenterButton(final Runnable action) {
		if (centerButton == null) {
			centerButton = new Button(this);
			centerButton.setText(R.string.retry);
			contentRoot().addView(centerButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		centerButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				__hideCenterButton();
				if (action != null) action.run();
			}
		});
		centerButton.setVisibility(View.VISIBLE);
		centerButton.bringToFront();
	}

	public void __hideCenterButton() {
		if (centerButton != null) centerButton.setVisibility(View.GONE);
	}

	//---------------------------------------------------------------- list rows

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private TextView newRow(String text, int textColor, int gravity) {
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setTextColor(textColor);
		tv.setGravity(gravity);
		tv.setPadding(dp(15), dp(10), dp(15), dp(10));
		tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return tv;
	}

	/** addTo and removeByTag work from any thread: off the main thread the change is posted to it. */
	private static void addTo(ViewGroup layout, View view) {
		if (layout == null) return;
		if (Looper.myLooper() != Looper.getMainLooper()) { layout.post(() -> layout.addView(view)); return; }
		layout.addView(view);
	}

	private static void removeByTag(ViewGroup layout, String tag) {
		if (layout == null) return;
		if (Looper.myLooper() != Looper.getMainLooper()) { layout.post(() -> removeByTag(layout, tag)); return; }
		for (int i = layout.getChildCount() - 1; i >= 0; i--) {
			Object t = layout.getChildAt(i).getTag();
			if (t != null && tag.equals(t.toString())) layout.removeViewAt(i);
		}
	}

	/**
	 * A centred message row appended to layout (not added anywhere when layout is null; the caller
	 * places it). clickable gives it the pressed look of a button.
	 */
	public TextView __addCenterTextView(ViewGroup layout, String text, String tag, boolean clickable) {
		TextView tv = newRow(text, Color.DKGRAY, Gravity.CENTER);
		tv.setPadding(dp(15), dp(15), dp(15), dp(15));
		if (tag != null) tv.setTag(tag);
		if (clickable) {
			TypedValue outValue = new TypedValue();
			getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
			tv.setBackgroundResource(outValue.resourceId);
			tv.setClickable(true);
		}
		addTo(layout, tv);
		return tv;
	}

	public TextView __addCenterTextView(ViewGroup layout, int stringResId, String tag, boolean clickable) {
		return __addCenterTextView(layout, getString(stringResId), tag, clickable);
	}

	public TextView __addCenterTextView(ViewGroup layout, String text) { return __addCenterTextView(layout, text, null, false); }
	public TextView __addCenterTextView(ViewGroup layout, int stringResId) { return __addCenterTextView(layout, getString(stringResId), null, false); }

	/** A section title row (bold, dark gray on light gray) appended to layout; null layout: not added. */
	public TextView __addDarkGrayTitleTextView(ViewGroup layout, String title) {
		TextView tv = newRow(title, Color.DKGRAY, Gravity.CENTER_VERTICAL);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setBackgroundColor(0xFFEEEEEE);
		addTo(layout, tv);
		return tv;
	}

	public TextView __addDarkGrayTitleTextView(ViewGroup layout, int stringResId) {
		return __addDarkGrayTitleTextView(layout, getString(stringResId));
	}

	/** A section title with a smaller explanation line under it. */
	public View __addDarkGrayTitleTextView(ViewGroup layout, String title, String subtitle) {
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(0xFFEEEEEE);
		box.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView tv = __addDarkGrayTitleTextView(null, title);
		box.addView(tv);
		tv.setPadding(dp(15), dp(10), dp(15), dp(2));
		TextView sub = newRow(subtitle, Color.GRAY, Gravity.CENTER_VERTICAL);
		sub.setPadding(dp(15), 0, dp(15), dp(10));
		sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		box.addView(sub);
		addTo(layout, box);
		return box;
	}

	/** A lighter section title row. */
	public TextView __addLightGrayTitleTextView(ViewGroup layout, String title) {
		TextView tv = newRow(title, Color.GRAY, Gravity.CENTER_VERTICAL);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		addTo(layout, tv);
		return tv;
	}

	/** A plain explanatory text row. */
	public TextView __addDarkGrayTextView(ViewGroup layout, int stringResId) {
		TextView tv = newRow(getString(stringResId), Color.DKGRAY, Gravity.CENTER_VERTICAL);
		addTo(layout, tv);
		return tv;
	}

	/** The empty-list row ("None at the moment"). */
	public TextView __addNoneAtTheMomentTextView(ViewGroup layout) {
		TextView tv = newRow(getString(R.string.none_at_the_moment), Color.GRAY, Gravity.CENTER);
		tv.setPadding(dp(15), dp(20), dp(15), dp(20));
		tv.setTag(TAG_NONE);
		addTo(layout, tv);
		return tv;
	}

	public void __removeNoneAtTheMomentTextView(ViewGroup layout) { removeByTag(layout, TAG_NONE); }

	/** The footer row shown while more items can be loaded (the screen loads them on scroll). */
	public TextView __addLoadMoreTextView(ViewGroup layout) {
		removeByTag(layout, TAG_LOAD_MORE);
		TextView tv = newRow(getString(R.string.loading_more), Color.GRAY, Gravity.CENTER);
		tv.setTag(TAG_LOAD_MORE);
		addTo(layout, tv);
		return tv;
	}

	public void __removeLoadMoreTextView(ViewGroup layout) { removeByTag(layout, TAG_LOAD_MORE); }

	//---------------------------------------------------------------- runtime permissions

	private static class PermissionRequest {
		String permission;
		Runnable onGranted;
		Runnable onDenied;
		boolean offerSettings;
	}

	/**
	 * Runs onGranted once permission is granted (at once when it already is), otherwise asks the
	 * user. rationaleResId (0: none) is explained first when the system says an explanation is due.
	 * offerSettings: when the user has blocked the request for good, a dialog offers the app's
	 * settings page.
	 */
	public void __requestPermission(String permission, Runnable onGranted, int rationaleResId, boolean offerSettings) {
		__requestPermission(permission, onGranted, null, rationaleResId, offerSettings);
	}

	/** As above; onDenied runs when the permission is refused. */
	public void __requestPermission(String permission, Runnable onGranted, Runnable onDenied, int rationaleResId, boolean offerSettings) {
		requestPermission(permission, onGranted, onDenied, rationaleResId != 0 ? getString(rationaleResId) : null, null, offerSettings);
	}

	/** As above with the explanation given as text. */
	public void __requestPermission(String permission, Runnable onGranted, Runnable onDenied, String rationaleMessage, String rationaleTitle) {
		requestPermission(permission, onGranted, onDenied, rationaleMessage, rationaleTitle, false);
	}

	private void requestPermission(final String permission, Runnable onGranted, final Runnable onDenied, String rationaleMessage, String rationaleTitle, boolean offerSettings) {
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			if (onGranted != null) onGranted.run();
			return;
		}
		final PermissionRequest request = new PermissionRequest();
		request.permission = permission;
		request.onGranted = onGranted;
		request.onDenied = onDenied;
		request.offerSettings = offerSettings;
		final int requestCode = nextPermissionRequestCode++;
		permissionRequests.put(requestCode, request);
		if (rationaleMessage != null && rationaleMessage.length() > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
			new AlertDialog.Builder(this)
				.setTitle(rationaleTitle != null && rationaleTitle.length() > 0 ? rationaleTitle : getString(R.string.permissionTitle))
				.setMessage(rationaleMessage)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(BaseActivity.this, new String[]{permission}, requestCode);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						permissionRequests.remove(requestCode);
						if (onDenied != null) onDenied.run();
					}
				})
				.show();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionRequest request = permissionRequests.get(requestCode);
		if (request == null) return;
		permissionRequests.remove(requestCode);
		if (finished) return;
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (request.onGranted != null) request.onGranted.run();
			return;
		}
		if (request.onDenied != null) request.onDenied.run();
		if (request.offerSettings && !ActivityCompat.shouldShowRequestPermissionRationale(this, request.permission)) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.permissionTitle)
				.setMessage(R.string.permissionMessage)
				.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
						startActivity(intent);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
		}
	}

	//---------------------------------------------------------------- camera and gallery

	/** Opens the camera; the photo is written to photoFile and onActivityResult gets REQUEST_CAMERA_PHOTO. */
	public void __getCameraPhoto(File photoFile) {
		__getCameraPhoto(photoFile, null);
	}

	/** As above; onStarted runs once the camera has been opened. */
	public void __getCameraPhoto(final File photoFile, final Runnable onStarted) {
		__requestPermission(Manifest.permission.CAMERA, new Runnable() {
			@Override public void run() {
				File parent = photoFile.getParentFile();
				if (parent != null && !parent.exists()) parent.mkdirs();
				Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
						? FileProvider.getUriForFile(BaseActivity.this, getPackageName() + ".fileprovider", photoFile)
						: Uri.fromFile(photoFile);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					startActivityForResult(intent, REQUEST_CAMERA_PHOTO);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					return;
				}
				if (onStarted != null) onStarted.run();
			}
		}, 0, true);
	}

	/** Opens the image picker; onActivityResult gets REQUEST_GALLERY_PHOTO with the picked content. */
	public void __getGalleryPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(intent, REQUEST_GALLERY_PHOTO);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the content picked in the gallery (data from onActivityResult) into file. On failure
	 * file does not exist afterwards.
	 */
	public void copyActivityResultGalleryContentToTempFile(Intent data, File file) {
		if (file.exists()) file.delete();
		if (data == null || data.getData() == null) return;
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) parent.mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(data.getData());
			if (in == null) return;
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) { }
			try { if (out != null) out.close(); } catch (Exception e) { }
		}
	}
}
