/*
 * Builds a notification settings screen whose rows are rebuilt from SharedPreferences on every
 * resume; each checkbox or option dialog writes its choice straight back to preferences. While the
 * screen is open, the volume keys control the notification stream, and the earlier stream is
 * restored on destroy. Sound, ringtone and vibration choices raise the shared settingsChanged
 * flag. On Android O and later, onDestroy then deletes the current notification channel and stores
 * a new channel id with an incremented suffix before channels are recreated, because a channel's
 * sound and vibration cannot be changed once it exists. Three notification-type toggles also post
 * their new value to the server asynchronously.
 */
package com.leaf.app.settings;

import app.model.BaseActivity;
import app.util.AppUtils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.address.AppDatabase;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.NotificationHelper;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;
import app.form.CheckBoxRow;

import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.LayoutResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;

import java.util.Arrays;
import java.util.LinkedHashMap;

public class NotificationSettingsActivity extends BaseActivity {
	public LinearLayout container;
	/**
	 * Set to the notification type in onCreate; the cursor positions it returns are the indices
	 * stored under "notification_ringtone".
	 */
	public RingtoneManager ringtoneManager;
	/**
	 * Stream that was active before this screen opened, put back in onDestroy.
	 */
	public int volumeStreamBefore;
	public SharedPreferences prefs;
	/**
	 * Kept as fields because listeners and setup methods relabel or disable these rows after they
	 * are built; panicVolumeRow is assigned only when emergency receive is enabled.
	 */
	public ImageViewHolder ringtoneRow, vibrateRow, panicVolumeRow;
	/**
	 * Set by the play-sound toggle, ringtone picks and vibrate picks; onDestroy reads it to decide
	 * whether to replace the notification channel.
	 */
	public boolean settingsChanged = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResIds.titleListView);
		setSideMenuEnabled(false, true);
		setTitleResource(StringRes.notificationSettings);
		
		// volume keys control the notification stream while this screen is open
		volumeStreamBefore = getVolumeControlStream();
		// setType must come before inferStreamType, which reports the stream for the type
		// currently set.
		ringtoneManager = new RingtoneManager(activity);
		ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
		setVolumeControlStream(ringtoneManager.inferStreamType());
		
		// Assigned here so it is ready before onResume calls reloadData, which reads it
		// throughout.
		prefs = AppUtils.getPreferences(activity);
	}
	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilding on every resume picks up changes made outside this screen, such as the
		// overlay permission or battery optimization exemption granted in system settings.
		reloadData();
	}
	@Override
	public void onDestroy() {
		// Notification channels exist only from Android O, so older versions skip channel
		// replacement.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			try {
				if (settingsChanged) {
					// create new NotificationChannel id (channel_id)
					if (prefs != null) {
						String oldNotifChannelId = prefs.getString("notification_channel_id", "default");
						NotificationManager notifMngr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
						// The old channel is deleted before a channel with a new id is created, so
						// the new sound and vibration preferences take effect.
						notifMngr.deleteNotificationChannel(oldNotifChannelId);
	
						// using incrementing integer as suffix
						int suffix = 1;
						// Suffix example: "default" has no underscore, so suffix stays 1 and the
						// id becomes "default_1"; "default_1" splits to ["default","1"], giving 2
						// and "default_2".
						if (oldNotifChannelId.contains("_")) {
							String[] arr = oldNotifChannelId.split("_");
							if (arr.length > 1) {
								suffix = AppUtils.parseIntOrZero(arr[1]) + 1;
							}
						}
						String newNotifChannelId = "default_" + suffix;
						AppUtils.logDebug("New NotificationChannel Id=" + newNotifChannelId);
						
						// synchronous save changes
						prefs.edit().putString("notification_channel_id", newNotifChannelId).commit();
	
						// re-create notification channel
						NotificationHelper.createNotificationChannels(activity);
					}
				}
			}
			catch (Exception ex) {
				// Errors are only logged so that super.onDestroy and the volume stream reset still
				// run.
				ex.printStackTrace();
			}
		}
		super.onDestroy();
		
		// reset to previous volume control stream
		setVolumeControlStream(volumeStreamBefore);
	}
	
	@Override
	public void reloadData() {
		container = findViewById(ViewIds.innerviewContainer1);
		// Needed because reloadData runs on every resume; without it the rows would be added again
		// below the old ones.
		container.removeAllViews();
		
		// in-app help row
		ImageViewHolder batteryOptHelpRow = new ImageViewHolder(activity, container);
		batteryOptHelpRow.getThumbView().setupResourcePhoto(DrawableResIds.hintIcon);
		// Ten dp converted to pixels once and reused for both hint-style rows.
		int padding = UiHelper.dpToPx(activity, 10);
		batteryOptHelpRow.getThumbView().setPadding(padding, padding, padding, padding);
		batteryOptHelpRow.setTitle(getString(StringRes.hint) + ": " + getString(StringRes.helpTopic));
		batteryOptHelpRow.setRowClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.openUrl(activity, AppUtils.getHelpUrl(activity));
			}
    	});
		container.addView(batteryOptHelpRow.getRootView());
		
		// display battery optimization disable button
		try {
			// isIgnoringBatteryOptimizations needs API 23. The row appears only while the app is
			// not exempt, so it disappears on the next resume once the user exempts it.
			if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
				PowerManager powerMngr = (PowerManager) getSystemService(Context.POWER_SERVICE);
				boolean isIgnoringBatteryOptimizations = powerMngr.isIgnoringBatteryOptimizations(activity.getPackageName());
				if (!isIgnoringBatteryOptimizations) {
					ImageViewHolder batteryOptRow = new ImageViewHolder(activity, container);
					batteryOptRow.getThumbView().setupResourcePhoto(DrawableResIds.hintIcon);
					batteryOptRow.getThumbView().setPadding(padding, padding, padding, padding);
					batteryOptRow.setTitleRes(StringRes.disableBatteryOptimization);
					batteryOptRow.setRowClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtils.openBatterySettings(activity);
						}
			    	});
					container.addView(batteryOptRow.getRootView());
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
		
		this.__addDarkGrayTitleTextView(container, getString(StringRes.notificationSection));
		
		
		// Besides saving the choice, this dims and disables the ringtone row when sound is off; it
		// reads the ringtoneRow field at click time, so it acts on the row from the latest
		// rebuild.
		CompoundButton.OnCheckedChangeListener playSoundListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppUtils.getPreferences(activity).edit().putBoolean("notification_play_sound",  isChecked).apply();
		        settingsChanged = true;
		        boolean honeycombOrLater = AppUtils.isHoneycombOrLater();
		        if (!isChecked) {
		        	if (honeycombOrLater) ringtoneRow.getRootView().setAlpha(0.5f);
		        	ringtoneRow.getRootView().setEnabled(false);
		        	ringtoneRow.getRootView().setClickable(false);
		        }
		        else {
		        	if (honeycombOrLater) ringtoneRow.getRootView().setAlpha(1.0f);
		        	ringtoneRow.getRootView().setEnabled(true);
		        	ringtoneRow.getRootView().setClickable(true);
		        }
			}
		};
		int titleRes = StringRes.playSound;
		boolean isPlaySound = prefs.getBoolean("notification_play_sound", true);
		RelativeLayout fr = new CheckBoxRow(activity, container, getString(titleRes), "", isPlaySound, playSoundListener).inflate();
		container.addView(fr);
		
		// ringtoneRow must be assigned before setupRingtone, which labels it and attaches its
		// click handler.
		ringtoneRow = new ImageViewHolder(activity, container);
		container.addView(ringtoneRow.getRootView());
		this.setupRingtone();
		// The initial state repeats what the play-sound listener does, so a row loaded with sound
		// off starts dimmed and unclickable.
		if (!isPlaySound) {
			if (AppUtils.isHoneycombOrLater()) ringtoneRow.getRootView().setAlpha(0.5f);
        	ringtoneRow.getRootView().setEnabled(false);
        	ringtoneRow.getRootView().setClickable(false);
		}
		
		// Assigned before setupVibratePattern, which looks this field up by preference key.
		vibrateRow = new ImageViewHolder(activity, container);
		container.addView(vibrateRow.getRootView());
		this.setupVibratePattern("notification_vibrate_pattern");
		
		
		
		this.__addDarkGrayTitleTextView(container, getString(StringRes.popupSection));
		// Row shown only on SDK 29 and later; its checked state comes from
		// Settings.canDrawOverlays at build time.
		if (AppUtils.isSdkAtLeast(29)) {
			CompoundButton.OnCheckedChangeListener showPopupMsgListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// always restore value before call startActivityForResult()
					buttonView.setChecked(!isChecked);
					
		            Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
		            i.setData(Uri.parse("package:" + getPackageName()));
		            startActivityForResult(i, 0);
				}
			};
			RelativeLayout fl = new CheckBoxRow(activity, container, getString(StringRes.showPopup), getString(StringRes.showPopupSummary), Settings.canDrawOverlays(activity), showPopupMsgListener).inflate();
			container.addView(fl);
		}
		
		// Display-only row: its checkbox is fixed as checked, disabled and not clickable.
		ImageViewHolder showMessageRow = new ImageViewHolder(activity, container);
		showMessageRow.getRootView().setClickable(false);
		showMessageRow.views.checkBox.setVisibility(View.VISIBLE);
		showMessageRow.views.checkBox.setEnabled(false);
		showMessageRow.views.checkBox.setClickable(false);
		showMessageRow.views.checkBox.setChecked(true);
		showMessageRow.setLabels(getString(titleRes), getString(StringRes.systemDefault), null);
		container.addView(showMessageRow.getRootView());
		
		
		
		CompoundButton.OnCheckedChangeListener incomingVibrateListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unlike the sound toggle, this does not set settingsChanged, so changing it does
				// not replace the notification channel.
				AppUtils.getPreferences(activity).edit().putBoolean("incomingcall_vibrate",  isChecked).apply();
			}
		};
		// set default value to TRUE
		boolean incomingCallVibrate = prefs.getBoolean("incomingcall_vibrate", true);
		RelativeLayout fr2 = new CheckBoxRow(activity, container, getString(StringRes.vibrate), "", incomingCallVibrate, incomingVibrateListener).inflate();
		container.addView(fr2);
		
		
		
		// The emergency section and panicVolumeRow are built only when this setting equals 1.
		if (AppSettings.enableEmergencyReceive == 1) {
			this.__addDarkGrayTitleTextView(container, getString(StringRes.emergencySection));
			
			panicVolumeRow = new ImageViewHolder(activity, container);
			container.addView(panicVolumeRow.getRootView());
			this.setupPanicVolume();
		}
		
		


		this.__addDarkGrayTitleTextView(container, getString(StringRes.notificationTypesSection));
		// The news row appears only when the stored setting is exactly "1".
		boolean showNewsNotificationOption = AppDatabase.getSettingValue(activity, "settings_show_news_notification").equals("1");
		if (showNewsNotificationOption) {
			ImageViewHolder newNotificationRow = new ImageViewHolder(activity, container);
			newNotificationRow.getThumbView().setVisibility(View.GONE);
			newNotificationRow.setTitle(getString(StringRes.newsNotification));
	    	newNotificationRow.getFullView().setupResourcePhoto(DrawableResIds.nextArrow);
	    	newNotificationRow.getFullView().setAlpha(0.5f);
			newNotificationRow.setRowClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.openActivity(activity, NewsNotificationSettingsActivity.class);
				}
	    	});
			container.addView(newNotificationRow.getRootView());
		}
		
		CompoundButton.OnCheckedChangeListener accessCardCheckBalanceListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppUtils.getPreferences(activity).edit().putBoolean("notification_enable_accesscard_use",  isChecked).apply();
				
				// call API to save to server
				String type = "access_card_use";  // notification_enable_accesscard_use
				// For example, checking the box posts "type=access_card_use&save=1&value=1";
				// unchecking sends value=0.
				String postData = "type=" + type + "&save=1" + "&value=" + (isChecked ? "1" : "0");
				String url = "user/notification-settings.php";
				SyncApi.requestAsync(activity, url, postData, null);
			}
		};
		
		boolean notificationEnableAccessCardUse = prefs.getBoolean("notification_enable_accesscard_use", true);
		RelativeLayout fr3 = new CheckBoxRow(activity, container, getString(StringRes.accessCardUse), "", notificationEnableAccessCardUse, accessCardCheckBalanceListener).inflate();
		container.addView(fr3);
		
		CompoundButton.OnCheckedChangeListener visitorInoutListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppUtils.getPreferences(activity).edit().putBoolean("notification_enable_visitor_inout",  isChecked).apply();
				
				// call API to save to server
				String type = "visitor_in_out";  // notification_enable_visitor_inout
				String postData = "type=" + type + "&save=1" + "&value=" + (isChecked ? "1" : "0");
				String url = "user/notification-settings.php";
				SyncApi.requestAsync(activity, url, postData, null);
			}
		};
		
		boolean notificationEnableVisitorInout = prefs.getBoolean("notification_enable_visitor_inout", true);
		RelativeLayout fr4 = new CheckBoxRow(activity, container, getString(StringRes.visitorInOut), "", notificationEnableVisitorInout, visitorInoutListener).inflate();
		container.addView(fr4);
		
		CompoundButton.OnCheckedChangeListener facilityReminderListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppUtils.getPreferences(activity).edit().putBoolean("notification_enable_facility_booking",  isChecked).apply();
				
				// call API to save to server
				String type = "facility_booking_reminder";  // notification_enable_facility_booking
				String postData = "type=" + type + "&save=1" + "&value=" + (isChecked ? "1" : "0");
				String url = "user/notification-settings.php";
				SyncApi.requestAsync(activity, url, postData, null);
			}
		};
		
		boolean notificationEnableFacilityBooking = prefs.getBoolean("notification_enable_facility_booking", true);
		RelativeLayout fr5 = new CheckBoxRow(activity, container, getString(StringRes.facilityBooking), "", notificationEnableFacilityBooking, facilityReminderListener).inflate();
		container.addView(fr5);
	}
	
	
	
	
	
	public final void setupPanicVolume() {
		// The default is "max" when nothing is stored.
		final String selectedUnitId = prefs.getString("panicbutton_volume", "max");
		final LinkedHashMap<String, String> unitIdToUnitName = new LinkedHashMap<String, String>();
		unitIdToUnitName.put("system", getString(StringRes.systemDefault));
		unitIdToUnitName.put("max", getString(StringRes.maximum));
		// Index in the map's insertion order: "system" gives 0 and "max" gives 1; any other stored
		// value gives -1 and a null row label.
		final int selectedIndex = Arrays.asList(unitIdToUnitName.keySet().toArray(new String[0])).indexOf(selectedUnitId);
		
		panicVolumeRow.setLabels(getString(StringRes.panicButtonVolume), unitIdToUnitName.get(selectedUnitId), null);	
		panicVolumeRow.setRowClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The runnables follow the same order as the map values, so option i stores key i
				// and then calls this method again to refresh the label and selected index.
				ContactDialogs.showOptionsDialogFull(activity, getString(StringRes.panicButtonVolume), unitIdToUnitName.values().toArray(new String[0]),
						new Runnable[] {
							new Runnable() { public void run() {
								AppUtils.getPreferences(activity).edit().putString("panicbutton_volume", "system").apply();
								setupPanicVolume();
							}},
							new Runnable() { public void run() {
								AppUtils.getPreferences(activity).edit().putString("panicbutton_volume", "max").apply();
								setupPanicVolume();
							}}
						},
						null, null, selectedIndex);
			}
    	});
	}
	
	
	
	public final void setupVibratePattern(final String prefKey) {
		// The default "short" maps to index 2 in the map below.
		final String pref = prefs.getString(prefKey, "short");
		// Only the "notification_vibrate_pattern" key maps to a row; any other key yields null.
		final ImageViewHolder row = prefKey.equals("notification_vibrate_pattern") ? vibrateRow : null;
		
		final LinkedHashMap<String, String> unitIdToUnitName = new LinkedHashMap<String, String>();
		unitIdToUnitName.put("off", getString(StringRes.off));
		unitIdToUnitName.put("default", getString(StringRes.defaultLabel));
		unitIdToUnitName.put("short", getString(StringRes.shortLabel));
		unitIdToUnitName.put("long", getString(StringRes.longLabel));
		// Index in insertion order: off 0, default 1, short 2, long 3.
		final int selectedIndex = Arrays.asList(unitIdToUnitName.keySet().toArray(new String[0])).indexOf(pref);
		
		row.setLabels(getString(StringRes.vibrate), unitIdToUnitName.get(pref), null);	
		row.setRowClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactDialogs.showOptionsDialogFull(activity, getString(StringRes.vibrate), unitIdToUnitName.values().toArray(new String[0]),
						new Runnable[] {
							new Runnable() { public void run() {
								AppUtils.getPreferences(activity).edit().putString(prefKey, "off").apply();
								setupVibratePattern(prefKey);
								settingsChanged = true;
							}},
							new Runnable() { public void run() {
								AppUtils.getPreferences(activity).edit().putString(prefKey, "default").apply();
								setupVibratePattern(prefKey);
								settingsChanged = true;
							}},
							new Runnable() { public void run() {
								AppUtils.getPreferences(activity).edit().putString(prefKey, "short").apply();
								setupVibratePattern(prefKey);
								settingsChanged = true;
							}},
							new Runnable() { public void run() {
								AppUtils.getPreferences(activity).edit().putString(prefKey, "long").apply();
								setupVibratePattern(prefKey);
								settingsChanged = true;
							}}
						},
						null, null, selectedIndex);
			}
		});
	}
	
	
	
	public final void setupRingtone() {
		// Ringtones
		final Cursor alarmsCursor = ringtoneManager.getCursor();
		final int count = alarmsCursor.getCount();
		final int toneIdxPref = prefs.getInt("notification_ringtone", -1);
		// A stored index that no longer fits the cursor falls back to -1; for example, 5 tones
		// with stored index 7 gives -1 and the label "default".
		final int toneIdx = count <= toneIdxPref ? -1 : toneIdxPref;
		String pref = getString(StringRes.defaultLabel);
		if (toneIdx >= 0) {
			final Ringtone ringtone = ringtoneManager.getRingtone(toneIdx);
			pref = ringtone.getTitle(this.activity);
		}
		// -1 maps to count, which is the position of the "default" entry appended at the end of
		// the dialog list; with 5 tones that is index 5.
		final int defaultIdx = toneIdx == -1 ? alarmsCursor.getCount() : toneIdx;
		AppUtils.logDebug("toneIdxPref=" + defaultIdx);
		
		ringtoneRow.setLabels(getString(StringRes.ringtone), pref, null);
		ringtoneRow.setRowClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh cursor is read on each click; if there are no tones, no dialog is shown.
				Cursor alarmsCursor2 = ringtoneManager.getCursor();
				if (alarmsCursor2.getCount() > 0) {
					// The arrays are one longer than the tone count to hold the trailing "default"
					// entry.
					final String[] titles = new String[alarmsCursor2.getCount() + 1];
					final Runnable[] runnables = new Runnable[alarmsCursor2.getCount() + 1];
					final Runnable[] previewRunnables = new Runnable[alarmsCursor2.getCount() + 1];
					int x = 0;
					alarmsCursor2.moveToFirst();
					while (!alarmsCursor2.isAfterLast()) {
						final String title = alarmsCursor2.getString(RingtoneManager.TITLE_COLUMN_INDEX);
						// The loop counter is copied into a final local so each runnable captures
						// its own position, which is the RingtoneManager index of that cursor row.
						final int ringtoneIdx = x;
						titles[x] = title;
						runnables[x] = new Runnable() {
							@Override
							public void run() {
				        		AppUtils.getPreferences(activity).edit().putInt("notification_ringtone",  ringtoneIdx).apply();
				        		settingsChanged = true;
				        		setupRingtone();
							}
						};
						previewRunnables[x] = new Runnable() {
							@Override
							public void run() {
								try {
									// The previous preview is stopped first so that previews do
									// not overlap.
									ringtoneManager.stopPreviousRingtone();
									ringtoneManager.getRingtone(ringtoneIdx).play();
								}
								catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						};
						x ++;
						alarmsCursor2.moveToNext();
					}
					// After the loop x equals the tone count, the slot reserved for "default";
					// choosing it stores -1.
					titles[x] = getString(StringRes.defaultLabel);
					runnables[x] = new Runnable() {
						public void run() {
			        		AppUtils.getPreferences(activity).edit().putInt("notification_ringtone",  -1).apply();
			        		settingsChanged = true;
			        		setupRingtone();
						}
					};
					// The default entry has nothing to preview, so its preview only stops any
					// sound still playing.
					previewRunnables[x] = new Runnable() {
						@Override
						public void run() {
							try {
								ringtoneManager.stopPreviousRingtone();
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					};
					
					// defaultIdx preselects the stored tone, or the trailing default entry when
					// none is stored.
					ContactDialogs.showOptionsDialogFull(activity, getString(StringRes.ringtone),
							titles, runnables, null, previewRunnables, defaultIdx);
				}
			}
    	});
	}
}
