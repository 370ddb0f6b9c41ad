/*
 * Runs the emergency screen. The user either taps a preset alert (emergency, ambulance, fire,
 * burglar, lost, sick, test) or takes a camera photo, and each choice stores a send step in
 * sendAction and starts a ten-second countdown. During the countdown a short MP3 is recorded, and
 * when the count reaches zero sendAction posts the best location fix, plus the photo and
 * recording, to a web service. On a positive event id the response callbacks write a history row
 * to the local database, open the event monitor and close this screen. The shared fields latitude,
 * longitude, accuracy, soundFile, imageFile, panicMessage and sendAction tie together the location
 * listener, the countdown, the send steps and the callbacks.
 */
package com.leaf.app.emergency;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.model.MenuRow;
import app.net.AppSettings;
import app.net.DrawerPanel;
import app.net.SyncApi;
import app.util.AppUtils;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;
import app.util.NetworkHelper.FilePart;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.RawResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ibbhub.mp3recorderlib.Mp3Recorder;
import com.leaf.app.settings.PanicContactPickerActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.LeafAppSDKManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Handles its own button clicks through onClick, dispatching on the view id.
 */
public class EmergencyButtonActivity extends BaseActivity implements OnClickListener {
	public int thumbnailSize;
	public double latitude;
	public double longitude;
	/**
	 * Starts high so that the first real fix, which reports a smaller accuracy, replaces it; until
	 * then latitude and longitude keep their default 0.0 and are posted as "0.0".
	 */
	public double accuracy = 99999;
	public LocationManager locationManager;
	public LocationListener locationListener;
	
	/**
	 * Each listener is built on first use and then reused by every later send.
	 */
	public SyncApi.ResponseListener sendPhotoCallback, sendPanicCallback;
	
	public File tempPhotoFile;
	public File soundFile;
	public File imageFile;
	/**
	 * Non-null while a recording may be running; stopRecording and onDestroy stop it and set it
	 * back to null.
	 */
	public Mp3Recorder recorder = null;
	public Runnable countdownTask, stopRecorderTask;

	/**
	 * Set by showPresetImage or by a camera result, run when the countdown reaches zero or when OK
	 * is pressed, and set to null by cancel and onDestroy.
	 */
	public Runnable sendAction;
	/**
	 * Written into the history row by the callbacks; the photo send clears it, so photo rows store
	 * an empty message.
	 */
	public String panicMessage = "";


	/**
	 * On success the response message is parsed as the event id. A positive id is stored and
	 * opened and the screen closes; any other id only shows a toast. On failure an error dialog
	 * appears and showStatusText shows the OK button, which can run the same sendAction again.
	 */
	public final SyncApi.ResponseListener getSendPanicCallback() {
		if (sendPanicCallback != null) return sendPanicCallback;

		sendPanicCallback = new SyncApi.ResponseListener() {
			@Override
			public void onResponse(SyncApi.ApiResponse response) {
				if (response.isSuccess()) {
					restoreOrientation();

					// mendapatkan event id
					int eventid = AppUtils.parseIntOrZero(response.message);
					// Only a positive id gets a history row. Quotes in the message are escaped,
					// and the sound file name is stored even when no recording was attached;
					// soundFile is always set by sendPanicReportNow before this runs.
					if (eventid > 0) {
						// simpan ke DB
						AppDatabase.getInstance(activity).executeAtomically(
										"INSERT INTO emergency_histories (userid, eventid, msg, date, isactive, sound_filename) " +
										"VALUES (" + AppSettings.userId + ", " + eventid + ", '" + BaseDatabase.escapeQuotes(panicMessage) + "', '" + AppUtils.getCurrentDateTime() + "', 1, '" + soundFile.getName() + "')"
										);

						// start monitor event
						app.util.AppUtils.openEmergencyEvent(activity, eventid, false);

						// exit from activity
						finish();
					} else {
						AppUtils.showToastFromResource(activity, StringRes.sendFailed);
					}

				} else {
					// restoreOrientation is not called here, so the countdown layer stays up with
					// OK visible.
					response.showErrorDialog(activity);
					showStatusText(StringRes.sendError);
				}
			}
		};

		return sendPanicCallback;
	}
	/**
	 * Works like the panic callback but also stores image_filename. Failures split two ways:
	 * status "-99" keeps the countdown layer open with OK for another attempt, while any other
	 * failure unlocks orientation, hides the layer and shows a message box.
	 */
	public final SyncApi.ResponseListener createSendPhotoCallback() {
		if (sendPhotoCallback != null) return sendPhotoCallback;

		sendPhotoCallback = new SyncApi.ResponseListener() {
			@Override
			public void onResponse(SyncApi.ApiResponse response) {
				if (response.isSuccess()) {
					restoreOrientation();

					// mendapatkan event id
					int eventid = AppUtils.parseIntOrZero(response.message);
					if (eventid > 0) {
						// simpan ke DB
						AppDatabase.getInstance(activity).executeAtomically(
										"INSERT INTO emergency_histories (userid, eventid, msg, date, isactive, image_filename, sound_filename) " +
										"VALUES (" + AppSettings.userId + ", " + eventid + ", '" + BaseDatabase.escapeQuotes(panicMessage) + "', '" + AppUtils.getCurrentDateTime() + "', 1, '" + imageFile.getName() + "', '" + soundFile.getName() + "')"
										);

						// start monitor event
						app.util.AppUtils.openEmergencyEvent(activity, eventid, false);
						
						// exit from activity
						finish();
					} else {
						AppUtils.showToastFromResource(activity, StringRes.sendFailed);
					}

				} else {
					if (response.matchesStatus("-99")) {
						UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), getString(StringRes.sendError), null);
						showStatusText(StringRes.sendError);
					} else {
						restoreOrientation();
						String errTitle = getString(StringRes.sendFailed);
						String errMessage;
						// For example, status -3 shows the "send denied" text, while status -1
						// repeats the "send failed" title as the message.
						if (response.hasStatus(-2) || response.hasStatus(-3)) {
							errMessage = getString(StringRes.sendDenied);
						} else {
							errMessage = errTitle;
						}
						UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), errMessage, null);
					}
				}
			}
		};

		return sendPhotoCallback;
	}



	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With emergencies disabled, the screen closes before any layout or location work.
		if (AppSettings.enableEmergency == 0) {
			finish();
			return;
		}
		
		// 140 dp thumbnails for the preview; any leftover .mypanic.mp3 from an earlier run is then
		// deleted, so stale audio is not attached to the next report.
		thumbnailSize = UiHelper.dpToPx(activity, 140);
		
		// clean ini!
		getPanicSoundFileLazy().delete();

		setupLayout();
	}

	/**
	 * Cached on first use; the camera always writes to this one fixed path, so each new photo
	 * replaces the previous one.
	 */
	public final File getTempPhotoFileLazy() {
		if (tempPhotoFile == null) tempPhotoFile = new File(app.util.AppUtils.photoDir + ".temp.jpg");
		return tempPhotoFile;
	}

	/**
	 * Not cached: each call builds a new File for the same fixed path. The recorder writes here
	 * and each send renames it to a permanent name, after which this path no longer exists.
	 */
	public final File getPanicSoundFileLazy() {
		return new File(app.util.AppUtils.soundDir + ".mypanic.mp3");
	}
	
	/**
	 * Also rerun by onConfigurationChanged; the listener and manager are created only when null,
	 * so the same instances are kept across reruns.
	 */
	public final void setupLayout() {
		// set content view
		setContentView(ViewResIds.activityEmergencyButton);
		setSideMenuEnabled(false, true);
		setTitleAndSubtitleResource(StringRes.emergencyTitle, StringRes.emergencySubtitle);

		showIconButton(1, DrawableResIds.icMenu, new OnClickListener() {
			@Override
			public void onClick(View view) {
				pageHelper.toggle();
			}
		});
		scheduleReload();


		// intialize listener
		if (locationListener == null) locationListener = new LocationListener() {
			@Override
			@SuppressLint("NewApi")
			public void onLocationChanged(Location location) {
				// Ignores null fixes.
				if (location == null) return;

				double latestLat = location.getLatitude();
				double latestLong = location.getLongitude();
				double latestAccuracy = location.getAccuracy();
				app.util.AppUtils.logDebug("location: lat=" + latestLat + " ; long=" + latestLong + " ; acc=" + latestAccuracy);
				// jika akurasi lokasi terbaru lebih bagus dari lokasi sebelumnya
				if (latestAccuracy < accuracy) {
					latitude = latestLat;
					longitude = latestLong;
					accuracy = latestAccuracy;
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
				Log.i("OnProviderDisabled", "OnProviderDisabled");
			}

			@Override
			public void onProviderEnabled(String provider) {
				Log.i("onProviderEnabled", "onProviderEnabled");
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				Log.i("onStatusChanged", "onStatusChanged");
			}
		};

		// mendapatkan objek location manager
		if (locationManager == null) locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		// kembalikan audio mode ke normal
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Puts the audio mode back to normal before the countdown sound and the recorder use
		// audio.
		audioManager.setMode(AudioManager.MODE_NORMAL);

		// cek apakah GPS device aktif ataukah tidak
		updateLocationStatus();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only REQUEST_CAMERA_PHOTO with RESULT_OK is handled. The photo is read from the temp file,
		// not from the intent data.
		if (requestCode == REQUEST_CAMERA_PHOTO && resultCode == Activity.RESULT_OK) {
			
			try {
				// If the camera wrote nothing to the temp file, an error toast is shown and no
				// countdown starts.
				if (getTempPhotoFileLazy().exists()) {
					// get unix time
					long unixtime = AppUtils.getUnixTimeSeconds();

					// copy ke file kita
					imageFile = new File(app.util.AppUtils.photoDir + AppSettings.userId + "_" + unixtime + ".jpg");
					// Compresses the temp photo into a permanent file named userId_unixtime.jpg;
					// the recording later reuses the same unixtime.
					UiHelper.compressImageToFile(getTempPhotoFileLazy(), imageFile, 500);
					
					// tampilkan preview
					ImageView imgPreview = findViewById(ViewIds.previewImage);
					// set null callback for lama image
					if (imgPreview.getBackground() != null) {
						// Detaches the old background drawable's callback before the preview is
						// replaced.
						imgPreview.getBackground().setCallback(null);
					}
					imgPreview.setImageBitmap(UiHelper.decodeSampledFile(imageFile.getAbsolutePath(), thumbnailSize, thumbnailSize));
					// Semi-transparent white behind the photo thumbnail.
					imgPreview.setBackgroundColor(Color.parseColor("#ccffffff"));

					// copy sound file ke folder kita
					sendAction = new Runnable() {
						@Override
						public void run() {
							// Photo reports post no "msg" field, and this clears whatever message
							// an earlier preset left behind.
							panicMessage = "";

							// pesan yang dikirim
							LinkedHashMap<String, String> postMap = new LinkedHashMap<>();
							postMap.put("lat", latitude + "");
							postMap.put("long", longitude + "");
							postMap.put("acc", accuracy + "");

							// rename ke permanent file namanya
							soundFile = new File(app.util.AppUtils.soundDir + AppSettings.userId + "_" + unixtime + ".mp3");
							// Renames the fresh recording to userId_unixtime.mp3. If nothing was
							// recorded the rename does nothing, and the exists check below leaves
							// the sound out.
							getPanicSoundFileLazy().renameTo(soundFile);

							
							ArrayList<FilePart> fileList = new ArrayList<FilePart>();
							fileList.add(new FilePart(imageFile, "file", "image/jpeg"));
							// The image part is always sent; the sound part only when the file
							// exists.
							if (soundFile.exists()) fileList.add(new FilePart(soundFile, "sound", "audio/mp3"));
							
							// kirim ke web service
							SyncApi.postWithFilesAsync(activity, "emergency/send-photo-v3.php", postMap, fileList, createSendPhotoCallback(), null);
						}
					};
					
					// Starts the same countdown as the presets; the send happens only when it
					// reaches zero or OK is pressed.
					startCountdown();
				} else {
					// The temp photo is missing, so an error toast is shown instead.
					AppUtils.showToastFromResource(activity, StringRes.errorTitle);
				}
				
			} catch (Exception ex) {
				AppUtils.showToastFromResource(activity, StringRes.errorTitle);
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows which location source is active, preferring GPS over network. Any exception from a
	 * provider query leaves its flag false, which can end in the "location disabled" text.
	 */
	public final void updateLocationStatus() {
		findViewById(ViewIds.locationStatus).setVisibility(View.VISIBLE);
		
		boolean gps_enabled = false, network_enabled = false;
		
		Intent intentShowSettings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// The providers are queried only when the device can resolve the location settings screen;
		// otherwise a "settings unavailable" text is shown.
		if (intentShowSettings.resolveActivity(getPackageManager()) != null) {
		
			try {
				gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception e) { }
	
			try {
				network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) { }
	
			((TextView) findViewById(ViewIds.locationStatus)).setText(gps_enabled ? StringRes.locationGpsEnabled : (network_enabled ? StringRes.locationNetworkEnabled : StringRes.locationDisabled));
		} else {
			((TextView) findViewById(ViewIds.locationStatus)).setText(StringRes.locationSettingsUnavailable);
		}
		
		app.util.AppUtils.logDebug("gps_enabled=" + gps_enabled);
		app.util.AppUtils.logDebug("network_enabled=" + network_enabled);
	}
	

	

	
	/**
	 * Hides the contact-picker button when push contacts are already set or when the app runs
	 * under one specific package name; otherwise shows it.
	 */
	public void updateOptionalButton() {
		if (AppSettings.panicPushTo.length() != 0 || activity.getPackageName().equals("com.example.partnerapp")) {
			findViewById(ViewIds.optionalButton).setVisibility(View.GONE);
		} else {
			findViewById(ViewIds.optionalButton).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sizes and wires the tagged buttons inside buttonContainer. Large buttons (emergency, camera,
	 * lost) get screenWidth/4 and the others screenWidth/6; for 1080 px that is 270 px and 180 px.
	 * It also attaches the click handlers and rebuilds the drawer menu.
	 */
	@Override
	public void reloadData() {
		int halfColumnCount = 2; // jumlah kolom seharusnya 2
		int screenWidth = UiHelper.getScreenWidth(activity);
		int width = (screenWidth / halfColumnCount) / halfColumnCount;

		// button selain emerg & camera
		int smallWidth = (screenWidth / 3) / 2;

		// cari layout utk emergency button
		LinearLayout emergency_pos = findViewById(ViewIds.buttonContainer);
		ArrayList<View> buttonList;
		MyImageView imgButton;
		
		// Emergency button
		buttonList = UiHelper.findViewsByTag(emergency_pos, "emergency");
		// A tag missing from the layout skips that button; otherwise the first match's first child
		// is treated as the image view.
		if (buttonList != null && buttonList.size() > 0) {
			imgButton = (MyImageView) ((ViewGroup) buttonList.get(0)).getChildAt(0);
			// Before Honeycomb, images are decoded at half size.
			if (!AppUtils.isHoneycombOrLater()) imgButton.sampleSize = 2;

			// set image button dengan custom drawable image
			imgButton.setResourceSource(DrawableResIds.emergency, width, width);

			imgButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPresetImage(DrawableResIds.emergency, "Emergency");
				}
			});
		}

		// Camera button
		buttonList = UiHelper.findViewsByTag(emergency_pos, "camera");
		if (buttonList != null && buttonList.size() > 0) {
			imgButton = (MyImageView) ((ViewGroup) buttonList.get(0)).getChildAt(0);
			if (!AppUtils.isHoneycombOrLater()) imgButton.sampleSize = 2;

			imgButton.setResourceSource(DrawableResIds.camera, width, width);
			imgButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The camera writes to the temp file, and the result returns through
					// onActivityResult.
					__getCameraPhoto(getTempPhotoFileLazy());
				}
			});
		}
		
		// ambulance button
		buttonList = UiHelper.findViewsByTag(emergency_pos, "ambulance");
		if (buttonList != null && buttonList.size() > 0) {
			imgButton = (MyImageView) ((ViewGroup) buttonList.get(0)).getChildAt(0);
			if (!AppUtils.isHoneycombOrLater()) imgButton.sampleSize = 2;

			imgButton.setResourceSource(DrawableResIds.ambulance, smallWidth, smallWidth);
			imgButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					showPresetImage(DrawableResIds.ambulance, "Ambulance");
				}
			});
		}

		// fire button
		buttonList = UiHelper.findViewsByTag(emergency_pos, "fire");
		if (buttonList != null && buttonList.size() > 0) {
			imgButton = (MyImageView) ((ViewGroup) buttonList.get(0)).getChildAt(0);
			if (!AppUtils.isHoneycombOrLater()) imgButton.sampleSize = 2;

			imgButton.setResourceSource(DrawableResIds.fire, smallWidth, smallWidth);
			imgButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPresetImage(DrawableResIds.fire, "Fire");
				}
			});
		}

		// burglar button
		buttonList = UiHelper.findViewsByTag(emergency_pos, "burglar");
		if (buttonList != null && buttonList.size() > 0) {
			imgButton = (MyImageView) ((ViewGroup) buttonList.get(0)).getChildAt(0);
			if (!AppUtils.isHoneycombOrLater()) imgButton.sampleSize = 2;

			imgButton.setResourceSource(DrawableResIds.burglar, smallWidth, smallWidth);
			imgButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					showPresetImage(DrawableResIds.burglar, "Burglar");
				}
			});
		}

		// lost button
		buttonList = UiHelper.findViewsByTag(emergency_pos, "lost");
		if (buttonList != null && buttonList.size() > 0) {
			imgButton = (MyImageView) ((ViewGroup) buttonList.get(0)).getChildAt(0);
			if (!AppUtils.isHoneycombOrLater()) imgButton.sampleSize = 2;

			imgButton.setResourceSource(DrawableResIds.lost, width, width);
			imgButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					showPresetImage(DrawableResIds.lost, "Lost");
				}
			});
		}

		// sick button
		buttonList = UiHelper.findViewsByTag(emergency_pos, "sick");
		if (buttonList != null && buttonList.size() > 0) {
			imgButton = (MyImageView) ((ViewGroup) buttonList.get(0)).getChildAt(0);
			if (!AppUtils.isHoneycombOrLater()) imgButton.sampleSize = 2;

			imgButton.setResourceSource(DrawableResIds.sick, smallWidth, smallWidth);
			imgButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					showPresetImage(DrawableResIds.sick, "Sick");
				}
			});
		}
		
		// Sets the optional button's visibility before its click handler is attached.
		updateOptionalButton();
		
		// optional button
		findViewById(ViewIds.optionalButton).setOnClickListener(this);
		// tombol 'Ok'
		findViewById(ViewIds.okButton).setOnClickListener(this);
		// status lokasi
		findViewById(ViewIds.locationStatus).setOnClickListener(this);
		// cancel countdown
		findViewById(ViewIds.cancelButton).setOnClickListener(this);

		// tombol test
		findViewById(ViewIds.testButton).setOnClickListener(this);
		
		
		// init layout for Menu Drawer
		pageHelper = new DrawerPanel(1, this);
		// A new DrawerPanel is made on every reload, so menu items go into a fresh panel rather
		// than being added again to the old one.
		pageHelper.addItem(new MenuRow(getString(StringRes.menuPanicContacts), DrawableResIds.icPanicContacts, new OnClickListener() {
			@Override
			public void onClick(View v) {
				app.util.AppUtils.openActivity(activity, PanicContactPickerActivity.class);
				pageHelper.hide();
			}
		}));

		pageHelper.addItem(new MenuRow(getString(StringRes.menuEventList), DrawableResIds.icEventList, new OnClickListener() {
			@Override
			public void onClick(View v) {
				app.util.AppUtils.openActivity(activity, EventListActivity.class);

				// sembunyikan Menu Drawer
				pageHelper.hide();
			}
		}));

		// prevent dari sdk
		if (!LeafAppSDKManager.getIsSdkMode()) {
			// The shortcut item is left out in SDK mode; the shortcut reopens this screen with
			// REORDER_TO_FRONT.
			pageHelper.addItem(new MenuRow(getString(StringRes.menuCreateShortcut), DrawableResIds.icShortcut, new OnClickListener() {
				public void onClick(View v) {
					// create intent
					Intent newIntent = new Intent(activity, EmergencyButtonActivity.class);

					// beberapa parameter
					newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

					// call createShortcut
					AppUtils.createShortcutWithResourceIcon(activity, newIntent, getString(StringRes.shortcutName), DrawableResIds.shortcutIcon);
					pageHelper.hide();
				}
			}));
		}
		// The microphone permission request that follows has no callback; startRecording checks
		// the permission itself and simply skips recording when it is not granted.
		pageHelper.refresh();
		
		// request for emergency button record menggunakan mic
		__requestPermission(Manifest.permission.RECORD_AUDIO, null, StringRes.recordAudioRationale, false);
		
		// request for get location
		if (app.util.AppUtils.hasLocationPermission(activity)) {
			// With location permission, the warning is hidden and updates start at once; otherwise
			// the allow button requests it.
			findViewById(ViewIds.locationWarning).setVisibility(View.GONE);
			
			// trigger location update
			requestLocationUpdatesIfEnabled();
		} else {
			findViewById(ViewIds.locationWarning).setVisibility(View.VISIBLE);
			findViewById(ViewIds.allowLocationButton).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// On Marshmallow and later this uses the runtime request, whose success
					// callback starts updates. Earlier versions store a preference flag and start
					// updates directly.
					if (AppUtils.isMarshmallowOrLater()) {
						__requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, new Runnable() {
							@Override
							public void run() {
								findViewById(ViewIds.locationWarning).setVisibility(View.GONE);
								// trigger location update
								requestLocationUpdatesIfEnabled();
							}
						}, 0, false);
					} else {
						// simpan ke shared preference
						app.util.AppUtils.getPreferences(activity).edit().putBoolean("allow_get_location", true).apply();
						
						// sembunyikan warning
						findViewById(ViewIds.locationWarning).setVisibility(View.GONE);
						
						// trigger location update
						requestLocationUpdatesIfEnabled();
					}
				}
			});
		}
	}

	/**
	 * The preview is drawn from the drawable; the emergency image gets a transparent background
	 * and all others a white one. The message is captured in sendAction, which runs when the
	 * countdown ends.
	 */
	public final void showPresetImage(int drawableResId, final String message) {
		// tampilkan gambar yang emergency
		ImageView imgPreview = findViewById(ViewIds.previewImage);
		// set null callback for lama image
		if (imgPreview.getBackground() != null)
			imgPreview.getBackground().setCallback(null);
		
		imgPreview.setImageBitmap(UiHelper.decodeResource(getResources(), drawableResId, thumbnailSize, thumbnailSize));
		imgPreview.setBackgroundColor(drawableResId == DrawableResIds.emergency ? Color.TRANSPARENT : Color.parseColor("#ccffffff"));
		
		// tambahkan message
		sendAction = new Runnable() {
			@Override
			public void run() {
				// kirim panic
				sendPanicReportNow(message);
			}
		};
		startCountdown();
	}

	/**
	 * Makes OK visible, so after a failed send the user can run sendAction again.
	 */
	public final void showStatusText(int labelResId) {
		// tampilkan layer
		findViewById(ViewIds.okButton).setVisibility(View.VISIBLE);
		// ganti text pada TextView
		((TextView)findViewById(ViewIds.statusText)).setText(labelResId);
	}
	
	/**
	 * Registers the shared listener for GPS and/or network with 0 ms and 0 m minimums, so every
	 * update reaches it. It is called from reloadData, onResume and the permission callback;
	 * onPause removes it.
	 */
	@SuppressLint("MissingPermission")
	public final void requestLocationUpdatesIfEnabled() {
		// jika app memiliki izin akses GPS
		if (app.util.AppUtils.hasLocationPermission(activity)) {
			boolean gps_enabled = false, network_enabled = false;
	
			try {
				gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception e) { }
	
			try {
				network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) { }
	
			// The network provider is registered whenever it is enabled, with or without GPS; only
			// the GPS request is wrapped in a try.
			if (gps_enabled) {
				try {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
				} catch (Exception e) { }
	
				if (network_enabled) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				}
			} else {
				if (network_enabled) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				}
			}
		}
	}
	
	/**
	 * The activity instance survives this path, so setupLayout keeps the existing listener,
	 * manager and pending countdown.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// reset side menu helper
		sideMenuHelper = null;
		
		// setup layout
		setupLayout();
	}

	/**
	 * Removes the pending send, unregisters location updates and stops any running recorder.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// hapus semua msg 
		handler.removeCallbacks(sendAction);
		countdownTask = null;
		sendAction = null;
		
		if (locationManager != null && locationListener != null) {
			// remove updates listener
			locationManager.removeUpdates(locationListener);
		}
		locationManager = null;
		locationListener = null;
		
		// stop recorder
		try {
			if (recorder != null) {
				recorder.stop();
				recorder = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Updates stop while paused; onResume registers them again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// remove updates listener
		if (locationManager != null && locationListener != null) locationManager.removeUpdates(locationListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// On resumes after the first, panicpushto is re-read from the database, for example after
		// returning from the contact picker, so the optional button reflects the change.
		if (resumeCount > 1) {
			// ambil ulang
			AppSettings.panicPushTo = AppDatabase.getSettingValue(activity, "panicpushto");
			updateOptionalButton();
		}

		// explanation
		if (AppSettings.emergencyButtonExplanation.length() > 0) {
			__setText(ViewIds.explanationText, AppSettings.emergencyButtonExplanation);
		} else {
			__setText(ViewIds.explanationText, StringRes.emergencyExplanation);
		}
		
		// update location
		requestLocationUpdatesIfEnabled();

		// update location status
		updateLocationStatus();
	}
	
	/**
	 * Does nothing without the microphone permission. Otherwise it stops any running recorder,
	 * records into .mypanic.mp3 and schedules an automatic stop after 11000 ms. Recording starts
	 * 500 ms into the countdown, so that stop would land at about 11.5 s, after the stopRecording
	 * call at zero (about 10 s), which cancels it.
	 */
	public final void startRecording() {
		// mulai rekam suara
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;

		try {
			if (recorder != null) recorder.stop();

			// mulai recorder
			recorder = new Mp3Recorder();
			recorder.start(getPanicSoundFileLazy().getAbsolutePath());

			// runnable untuk stop recorder
			if (stopRecorderTask == null) stopRecorderTask = new Runnable() {
				public void run() {
					if (recorder != null) recorder.stop();
				}
			};
		} catch (Exception ex) {
			// ignore error
			ex.printStackTrace();
		}

		// delay untuk shutdown recorder
		handler.postDelayed(stopRecorderTask, 11000);
	}

    /**
     * Also returns early without the permission; otherwise it stops the recorder and cancels the
     * scheduled automatic stop.
     */
    public final void stopRecording() {
        // stop rekam suara
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;
		try {
			if (recorder != null) {
				recorder.stop();
				recorder = null;
			};
		} catch (Exception ex) {
			// ignore error
			ex.printStackTrace();
		}

		// gagalkan otomatis shutdown
		handler.removeCallbacks(stopRecorderTask);
    }
	
	/**
	 * Starts the countdown, recording begins 500 ms later, and the first tick is scheduled at
	 * once.
	 */
	public final void startCountdown() {
		// proses menjalankan countdown
		findViewById(ViewIds.countdownLayer).setVisibility(View.VISIBLE);
		
		// lock orientation
		UiHelper.isTablet(activity);
		// Orientation stays locked until restoreOrientation sets it back to USER.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		
		// getar HP
		AppUtils.vibrate(activity, 50);
		
		// tampilkan angka countdown
		((TextView)findViewById(ViewIds.statusText)).setText(StringRes.countdownMessage);
		
		findViewById(ViewIds.countdownText).setVisibility(View.VISIBLE);
		
		// hilangkan info terkirim
		findViewById(ViewIds.okButton).setVisibility(View.GONE);
		
		// tampilkan panel countdown
		findViewById(ViewIds.countdownPanel1).setVisibility(View.VISIBLE);
		findViewById(ViewIds.countdownPanel2).setVisibility(View.VISIBLE);
		findViewById(ViewIds.countdownPanel3).setVisibility(View.VISIBLE);
		
		// reset tick
		((TextView)findViewById(ViewIds.countdownText)).setText("10");

		// play sound
		MediaPlayer mp = new MediaPlayer();
		// The stream type is set before the data source, so the sound plays on the ring stream.
		mp.setAudioStreamType(AudioManager.STREAM_RING);
		try {
			// play sound di channel STREAM_RING
			AssetFileDescriptor afd = getResources().openRawResourceFd(RawResIds.countdownSound);
			try {
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				afd.close();
			}
			mp.prepare();
			mp.start();
			// The player releases itself after playing once.
			mp.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.stop();
					mp.release();
				}
			});
		} catch (IllegalArgumentException e) {
			// Every failure branch releases the player so it is not left allocated.
			mp.release();
			e.printStackTrace();
		} catch (IllegalStateException e) {
			mp.release();
			e.printStackTrace();
		} catch (Exception e) {
			mp.release();
			e.printStackTrace();
		}

		// start recording voice
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startRecording();
			}
		}, 500);


		// tick for countdown
		tickCountdownTimer();
	}

	/**
	 * The counter lives in the label text. Starting from "10", a task runs every 1000 ms: at 1 s
	 * it shows 9, and so on until 0 at 10 s. At zero, recording stops, the panels are hidden and
	 * sendAction is posted 1000 ms later, at about 11 s.
	 */
	public final void tickCountdownTimer() {
		final TextView label = findViewById(ViewIds.countdownText);
		int count = Integer.parseInt(label.getText().toString());
		Runnable nextTask;
		if (count > 0) {
			countdownTask = new Runnable() {
				public void run() {
					// decrement count
					label.setText("" + (count - 1));
					tickCountdownTimer();
				}
			};
			nextTask = countdownTask;
		} else {
			// stop countdown task
			handler.removeCallbacks(countdownTask);

			// stop recording
			stopRecording();

			// text proses
			((TextView) findViewById(ViewIds.statusText)).setText(StringRes.sending);
			
			// terkirim, sembunyikan tick
			findViewById(ViewIds.countdownText).setVisibility(View.GONE);

			// sembunyikan panel countdown
			findViewById(ViewIds.countdownPanel1).setVisibility(View.GONE);
			findViewById(ViewIds.countdownPanel2).setVisibility(View.GONE);
			findViewById(ViewIds.countdownPanel3).setVisibility(View.GONE);

			// jalankan aksi kirim
			nextTask = sendAction;
			// If sendAction was cleared, for example by cancel, nothing is sent.
			if (nextTask == null) return;
		}

		handler.postDelayed(nextTask, 1000);
	}

	/**
	 * Unlocks orientation and hides the countdown layer; the callbacks call it after a success and
	 * on most failures.
	 */
	public final void restoreOrientation() {
		// landscape or portrait
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		
		// tutup layar loading
		findViewById(ViewIds.countdownLayer).setVisibility(View.GONE);
	}
	
	/**
	 * Renames the recording when no sound file exists yet or a new recording is waiting. On a
	 * second attempt through OK with no new recording, the file renamed the first time is reused.
	 * The message is URL-encoded before posting.
	 */
	public final void sendPanicReportNow(final String message) {
		// set temporarily message
		panicMessage = message;

		// file untuk simpan rekaman suara
		if (soundFile == null || getPanicSoundFileLazy().exists()) {
			soundFile = new File(app.util.AppUtils.soundDir + AppSettings.userId + "_" + AppUtils.getUnixTimeSeconds() + ".mp3");
			getPanicSoundFileLazy().renameTo(soundFile);
		}

		// pesan yang dikirim
		LinkedHashMap<String, String> postMap = new LinkedHashMap<>();
		postMap.put("msg", AppUtils.urlEncode(message));
		postMap.put("lat", latitude + "");
		postMap.put("long", longitude + "");
		postMap.put("acc", accuracy + "");

		ArrayList<FilePart> fileList = new ArrayList<>();
		// The sound part is attached only when the file exists; a report can go out with no files.
		if (soundFile.exists()) fileList.add(new FilePart(soundFile, "sound", "audio/mp3"));
		
		// kirim ke web service
		SyncApi.postWithFilesAsync(activity, "emergency/send-panic-v3.php", postMap, fileList, getSendPanicCallback(), null);
	}
	
	/**
	 * Returns early when the base handler returns false. While the countdown is visible, Back acts
	 * as Cancel instead of leaving the screen.
	 */
	@Override
	public void onBackPressed() {
		if (!handleBackPressed()) return;

		// countdown sedang tampil: batalkan
		if (findViewById(ViewIds.countdownLayer).getVisibility() == View.VISIBLE) {
			findViewById(ViewIds.cancelButton).performClick();
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.optionalButton) {
			app.util.AppUtils.openActivity(activity, PanicContactPickerActivity.class);
		} else if (v.getId() == ViewIds.okButton) {
			// OK runs the stored send at once without a new countdown; this is how the user
			// resends after a failure.
			if (sendAction != null) {
				// set loading info
				((TextView) findViewById(ViewIds.statusText)).setText(StringRes.sending);

				// sembunyikan button ok
				findViewById(ViewIds.okButton).setVisibility(View.GONE);

				// run action
				sendAction.run();
			}
		} else if (v.getId() == ViewIds.locationStatus) {
			// try show settings activity
			try {
				// Opens the system location settings; a device without that screen shows a message
				// box instead.
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			} catch (Exception ex) {
				ex.printStackTrace();
				UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.locationSettingsUnavailable, null);
			}
		} else if (v.getId() == ViewIds.cancelButton) {
			// hapus semua msg 
			handler.removeCallbacks(countdownTask);
			handler.removeCallbacks(sendAction);

			// set to null
			sendAction = null;

			// stop recording
			stopRecording();
			
			// restore orientation & sembunyikan
			restoreOrientation();


		} else if (v.getId() == ViewIds.testButton) {
			// Test runs the full preset flow, countdown and send included, with the message
			// "Testing".
			showPresetImage(DrawableResIds.test, "Testing");

		}
	}

}
