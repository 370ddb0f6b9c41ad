/*
 * Drives a smart-lock screen that lists the user's locks, finds nearby Bluetooth locks through
 * repeated scans, and opens doors in one of three ways: over Bluetooth, through the server, or by
 * showing a QR code or barcode issued by the server. onCreate loads the locks, builds the status
 * banners, asks for location permission and Bluetooth, then starts a data refresh and the log and
 * reload timers. onResume starts the scan loop and onPause stops it. Each scan sighting goes
 * through addNearbyButton, which moves a lock's row into the nearby list and arms a timer that
 * moves it back. The openingDoor and doorOpened flags guard every open path, and a static instance
 * pointer and text buffer let static code reach the live screen.
 */
package com.leaf.app.iwantto;

import app.address.AppDatabase;
import app.lock.LockAccess;
import app.lock.LockCallback;
import app.lock.ScanCallback;
import app.model.BaseActivity;
import app.model.MenuRow;
import app.model.SmartLockDevice;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.DrawerPanel;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.AppUtils;
import app.util.UiHelper;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.SoundResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyScrollView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class SmartLockActivity extends BaseActivity {
	
    /**
     * Runs every 10000 ms while the debug flag is set. It takes the collected log and empties the
     * buffer under the class lock, so lines that logStatus appends cannot slip in between the read
     * and the reset. It then posts the log to the debug endpoint and reschedules itself. Once
     * activeInstance is null, the chain stops because nothing reposts it.
     */
    public static Runnable logReportRunnable = new Runnable() {
    	
    	@Override
        public void run() {
    		if (activeInstance != null) {
    			if (getDebugLog() != null && getDebugLog().length() > 0) {
    				AppUtils.logDebug("logReportRunnable fired.");
    				String log;
    				synchronized (SmartLockActivity.class) {
    					log = getDebugLog();
    					setDebugLog("");
    				}
	    			// The whole log goes in one URL-encoded form field. The response is ignored,
	    			// and the buffer was already cleared, so a failed upload drops that batch.
	    			String params = "log="+AppUtils.urlEncode(log);
	    			SyncApi.requestAsync(activeInstance, "resident/smart-card-debug.php", params, new SyncApi.ResponseListener(){
	    				@Override
	    				public void onResponse(SyncApi.ApiResponse response) {}
	    			});
    			}
    			// Rescheduling goes through scheduleLogReport, which posts again only while
    			// AppSettings.smartLockDebug is 1.
    			activeInstance.scheduleLogReport();
    		}
        }
    };
    
    /**
     * Set in onCreate and cleared in onPause only when the screen is finishing. The static log
     * runnable and logStatus use it to reach the live screen.
     */
    public static SmartLockActivity activeInstance;
    /**
     * Shared buffer of timestamped log lines. Appends in logStatus and the take-and-clear in
     * logReportRunnable both lock on the class object.
     */
    public static String debugLog = "";
    public Runnable scanRunnable;
    /**
     * Fallback for a scan whose onScanFinished callback does not arrive. startScanLoop posts it
     * scanDurationSecs + 0.5 seconds after starting a scan, which is 3500 ms with the default of
     * 3, and onScanFinished cancels it. If it fires while a scan is still marked running, it
     * clears the flag and queues the next scan scanIntervalSecs later, so the loop keeps going.
     */
    public Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
        	logStatus("DM scanTimeoutRun fired. isScanning=" + scanning);
            if (scanning) {
                scanning = false;
                if (windowActive) {
                	logStatus("DM arrange next run");
                	// Removing before posting keeps at most one pending scanRunnable on the
                	// handler, even when onScanFinished has already queued one.
                	handler.removeCallbacks(scanRunnable);
                	handler.postDelayed(scanRunnable, scanIntervalSecs * 1000);
				}
            }
        }
    };
    
    public LinearLayout mainContainer;
    public LinearLayout nearbyBluetoothContainer;
    public LinearLayout farBluetoothContainer;
    public LinearLayout qrContainer;
    public TextView bluetoothOffView;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * True from the start of a scan until onScanFinished or scanTimeoutRunnable clears it.
     * startScanLoop queues no new run while it is set.
     */
    public boolean scanning;
    /**
     * Unix seconds of the last refreshSmartCard call. onResume refreshes again only after more
     * than 180 seconds have passed.
     */
    public long lastRefreshTime = 0L;
    /**
     * Each scan lasts scanDurationSecs, and the next one starts scanIntervalSecs after it ends.
     * With 3 and 1, a scan starts about every 4 seconds.
     */
    public int scanDurationSecs = 3;
    public int scanIntervalSecs = 1;
    /**
     * Records whether any Bluetooth lock existed when onCreate ran. onSyncDone restarts the screen
     * when Bluetooth locks first appear, because the Bluetooth prompts and the permission request
     * are set up only in onCreate.
     */
    public boolean bluetoothAtStart = false;
    /**
     * Holds one pending removal timer per lock, keyed by smartDoorId. addNearbyButton cancels and
     * replaces the entry on each sighting, so a lock leaves the nearby list only after
     * nearbyTimeoutMs passes with no sighting.
     */
    public LinkedHashMap<Integer, Runnable> nearbyTimeouts;
    /**
     * After 10000 ms without a sighting, a lock moves from the nearby list back to the far list.
     */
    public int nearbyTimeoutMs = 10000;
	/**
	 * Set when a Bluetooth open fails and its toast is shown, and reset on each new tap. Later
	 * failure callbacks for the same tap therefore stay silent.
	 */
	public boolean retryPending;
	/**
	 * openingDoor is true while a Bluetooth open is in flight, and doorOpened becomes true after
	 * any successful open. nearbyClickListener and openDoorRemote ignore taps while either flag is
	 * set.
	 */
	public boolean openingDoor;
    public boolean doorOpened;
	public ArrayList<SmartLockDevice> smartLocks;
    public Dialog qrDialog;
    /**
     * Id of the lock whose QR dialog is open, or 0 after a dismissal. It is sent with the
     * screenshot report.
     */
    public int qrLockId = 0;
	/**
	 * Handles taps on a nearby row's name, lock icon and open button, each of which carries the
	 * lock's smartDoorId as its tag.
	 */
	public View.OnClickListener nearbyClickListener = new View.OnClickListener(){
        @Override
        public void onClick(final View c){
            if (doorOpened || openingDoor) return;
            if (c.getTag() == null) return;
            String smartDoorId = c.getTag().toString();
            final SmartLockDevice door = findLockByTag(smartDoorId);
            if (door == null) return;
            
            // Locks with openDoorOnline set to 1 are opened through the server instead of over
            // Bluetooth.
            if (door.openDoorOnline == 1) {
                openDoorRemote(door);
            } else {
	            // Picks the strongest signal among the lock and its linked devices. The rssi keys
	            // are negative and closer to zero when the device is nearer. The TreeMap sorts
	            // them ascending, so lastEntry is the nearest. Example: a lock at -70 and a linked
	            // device at -45 sort as -70, -45, and the linked device is opened. Devices with
	            // equal rssi share a key, so the one put later replaces the earlier. A lock not
	            // seen within nearbyTimeoutMs has rssi -99999 and sorts first.
	            LinkedHashMap<Integer, SmartLockDevice> map = new LinkedHashMap<Integer, SmartLockDevice>();
	            map.put(door.rssi, door);
	            if (door.linkedDevices.size() > 0) {
	                for (int i = 0; i < door.linkedDevices.size(); i++) {
	                    SmartLockDevice d = door.linkedDevices.get(i);
	                    map.put(d.rssi, d);
	                }
	            }
	            TreeMap<Integer, SmartLockDevice> sorted = new TreeMap<Integer, SmartLockDevice>(map);
	            SmartLockDevice d = sorted.lastEntry().getValue();
	            logStatus("Open Door, nearest Smart Lock is " + d.doorSn);
	            // The list holds exactly one device, so the worker thread below makes one open
	            // attempt.
	            final ArrayList<SmartLockDevice> devices = new ArrayList<SmartLockDevice>();
	            devices.add(d);
	            
	            openingDoor = true;
	            retryPending = false;
	            // The loading indicator gets 60 * 200 and loadingTimeoutRunnable, which shows the
	            // operation-failed toast when it runs.
	            __showLoadingIndicator(false, 60 * 200, loadingTimeoutRunnable);
	            // LockAccess.openDoor is started from a worker thread. The row change in the
	            // success branch is posted with runOnUiThread.
	            new Thread(new Runnable() {
	                @Override
	                public void run() {
	                    for (int i = 0; i < devices.size(); i++) {
	                        final SmartLockDevice device = devices.get(i);
	                        final LockAccess request = new LockAccess();
	                        request.mac = (device.doorMac);
	                        request.sn = (device.doorSn);
	                        request.eKey = (device.ekey);
	                        request.type = (device.doorType);
	                        request.password = ("");
	                        request.cardNo = ("");
	                        logStatus("Open Door now " + request.sn);
	                        LockAccess.openDoor(activity, 0, request, null, new LockCallback() {
	                        	
	                            @Override
	                            public void onResult(int n, Bundle bundle) {
	                                
	                                if (activity == null || finished) return;
	                                
	                                __hideLoadingIndicator();
	                                // n == 0 is success; any other value takes the failure branch.
	                                if (n == 0) {
	                                	logStatus("Open Door success");
	                                	// This guard limits the sound, toast, row change, report
	                                	// and cooldown stamp to one run, even if several success
	                                	// callbacks arrive.
	                                	if (!doorOpened) {
		                                	AppUtils.playSound(activity, SoundResIds.door_opened);
		                                	AppUtils.showToastFromResource(activity, StringRes.success);
			                                activity.runOnUiThread(new Runnable(){
			                                    @Override
			                                    public void run(){
			                                        ((ViewGroup)c.getParent()).findViewById(ViewIds.open_button).setVisibility(View.GONE);
			                                        ((ViewGroup)c.getParent()).findViewById(ViewIds.opened_icon).setVisibility(View.VISIBLE);
			                                    }
			                                });
			                                
			                                // The screen finishes 2000 ms after the first success,
			                                // while the row shows the opened icon in place of the
			                                // open button.
			                                handler.postDelayed(new Runnable(){
			                                    @Override
			                                    public void run(){
			                                        finish();
			                                    }
			                                }, 2000);
			                                // When reportBack is 1, an unlock record with type,
			                                // time, user, lock id and serial is queued through
			                                // AppDatabase.savePendingReport. Any JSON or save
			                                // exception is printed and does not change the unlock
			                                // result.
			                                if (device.reportBack == 1) {
			                                    try {
			                                        final JSONObject json = new JSONObject();
			                                        json.put("type", "smart_lock_report");
			                                        json.put("date", AppUtils.getCurrentDateTime());
			                                        json.put("id_user", AppSettings.userId);
			                                        json.put("id_smart_lock", device.smartDoorId);
			                                        json.put("door_sn", device.doorSn);
			                                        AppDatabase.savePendingReport(activity, json);
			                                    } catch (Exception e) {
			                                        e.printStackTrace();
			                                    }
			                                }
			                                // Stores the unlock time so addNearbyButton and the
			                                // QR dialog can enforce coolDownSecs.
			                                if (device.coolDownSecs > 0) {
			                                	SmartLockDevice.saveLastUseEpochSecond(activity, device, AppUtils.getUnixTimeSeconds());
			                                }
	                                	}
	                                    doorOpened = true;
	                                } else {
	                                	logStatus("Open Door failed");
	                                	// Only the first failure of a tap shows a toast. Clearing
	                                	// openingDoor lets the user tap again, while a door that
	                                	// already opened stays blocked by doorOpened.
	                                	if (!doorOpened && !retryPending) {
	                                		retryPending = true;
	                                		AppUtils.showToastFromResource(activity, StringRes.operation_failed);
	                                	}
	                                    openingDoor = false;
	                                }
	                            }
	                        });
	                    }
	                }
	            }).start();
            }
        }
    };
    
	/**
	 * Passed with a timeout of 60 * 200 to __showLoadingIndicator by the Bluetooth open, time sync
	 * and Wiegand change paths.
	 */
	public Runnable loadingTimeoutRunnable = new Runnable(){
		@Override
		public void run() {
			AppUtils.showToastFromResource(activity, StringRes.operation_failed);
		}
	};
	/**
	 * Registered in onCreate only on the branch that builds locationWarningView. Each change of
	 * location providers rechecks the warning banner.
	 */
	public BroadcastReceiver providersChangedReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
            // matches() treats the action string as a regular expression. Its dots match any
            // character, so the exact action still matches.
            if(intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
            	updateLocationWarning();
            }
        }
    };
    
	public Runnable locationPromptRunnable;
	public TextView locationPromptView;
	public TextView locationWarningView;
	public TextView permissionButton;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Set before super.onCreate so static code can find this screen from the start.
    	activeInstance = this;
    	
        super.onCreate(savedInstanceState);
        
        logStatus("onCreate()");
        
        setContentView(ViewResIds.activity_smart_lock);
        
        setSideMenuEnabled(false, true);
        
        showTitle(getString(StringRes.smart_lock));
        
        mainContainer = (LinearLayout)findViewById(ViewIds.main_container);
        nearbyBluetoothContainer = (LinearLayout)findViewById(ViewIds.nearby_container);
        farBluetoothContainer = (LinearLayout)findViewById(ViewIds.far_container);
        qrContainer = (LinearLayout)findViewById(ViewIds.qr_container);
        
        nearbyTimeouts = new LinkedHashMap<Integer, Runnable>();
        
        // smartLocks must be loaded before the banner code below, because hasBluetoothLocks and
        // hasQrCode read it.
        smartLocks = SmartLockDevice.loadAll(activity);
        // The Bluetooth-off banner is created here and placed or removed by
        // updateBluetoothOffView. Tapping it repeats the enable-Bluetooth prompt.
        bluetoothOffView = __addCenterTextView(null, StringRes.bluetooth_off, "btoff", true);
        bluetoothOffView.setBackgroundColor(this.getResources().getColor(AppColors.bluetooth_off_background));
        bluetoothOffView.setTextColor(Color.BLACK);
        bluetoothOffView.setTypeface(null, Typeface.BOLD);
        bluetoothOffView.setOnClickListener(new View.OnClickListener() {
			
 			@Override
 			public void onClick(View v) {
 				promptBluetoothIfNeeded();
 			}
 		});
        
        // Without the Bluetooth feature the banner is set to GONE, so it stays invisible even if
        // updateBluetoothOffView later adds it.
        if (AppUtils.isBluetoothFeatureEnabled(activity) == false) {
			bluetoothOffView.setVisibility(View.GONE);
		}
        
        // If the lower-cased device info string contains a specific maker name, a location-service
        // banner is used instead of the general location prompt. Only this branch registers
        // providersChangedReceiver, which matches the unregister check in onDestroy.
        if (AppUtils.getDeviceInfo().toLowerCase().contains("oppo")) {
        	String message = "Oppo devices must enable Location Service in order to detect smart locks";
        	locationWarningView = __addCenterTextView(null, message, "locationserviceoff", true);
        	locationWarningView.setBackgroundColor(this.getResources().getColor(AppColors.location_warning_background));
        	locationWarningView.setTextColor(Color.WHITE);
        	locationWarningView.setTypeface(null, Typeface.BOLD);
        	locationWarningView.setOnClickListener(new View.OnClickListener() {
    			
     			@Override
     			public void onClick(View v) {
     				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
     			}
     		});
        	registerReceiver(providersChangedReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        } else if (hasBluetoothLocks()) {
    		// ask users to turn on location setting
            locationPromptView = __addCenterTextView(null, StringRes.location_prompt);
            locationPromptView.setBackgroundColor(Color.LTGRAY);
            locationPromptView.setTextColor(Color.BLACK);
            locationPromptView.setTypeface(null, Typeface.BOLD);
            // Tapping the location prompt first asks for confirmation, then opens the system
            // location settings.
            locationPromptView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    UiHelper.showConfirmDialogRes(activity, StringRes.location_prompt, StringRes.location_prompt_message, StringRes.settings, StringRes.cancel, 
                    		null, new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(final DialogInterface dialog, final int which) {
		                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		                        }
		                    });
                }
            });
        }
        // Tapping the permission banner requests the permission again, and updatePermissionButton
        // then shows or removes the banner based on the new grant state.
        permissionButton = __addCenterTextView(null, StringRes.location_permission_required, "perm", true);
        permissionButton.setBackgroundColor(Color.RED);
        permissionButton.setTextColor(Color.WHITE);
        permissionButton.setTypeface(null, Typeface.BOLD);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The permission name comes from getLocationPermissionName, so the request and
                // every later check use the same permission.
                __requestPermission(getLocationPermissionName(), new Runnable(){
                    @Override
                    public void run() {
                        updatePermissionButton();
                    }
                }, 0, true);
            }
        });
        if (!AppUtils.isBluetoothFeatureEnabled(activity)) {
        	permissionButton.setVisibility(View.GONE);
        }
        // Locks that need Bluetooth on a device without the feature get an unsupported notice. If
        // there are also no QR locks, onCreate returns here and skips everything below, including
        // the help and menu buttons, the data refresh and the timers.
        if (hasBluetoothLocks() && AppUtils.isBluetoothFeatureEnabled(activity) == false) {
    		final TextView tv = __addCenterTextView(mainContainer, getString(StringRes.bluetooth_not_supported), "api18", true);
	        tv.setTextSize(18);
	        tv.setTextColor(Color.BLACK);
	        int padding = UiHelper.dpToPx(activity, 25);
	        tv.setPadding(padding, padding, padding, padding);
	        if (!hasQrCode()) return;
    	}
        updateBluetoothOffView(false);
        if (hasBluetoothLocks()) {
        	// Before Marshmallow, no runtime location permission is requested and the Bluetooth
        	// prompt runs directly.
        	if (AppUtils.isMarshmallowOrLater()) {
	            updatePermissionButton();
	            // Without the permission, promptBluetoothIfNeeded runs only from the request
	            // callback, after the permission banner has been updated.
	            if (ContextCompat.checkSelfPermission(activity, getLocationPermissionName()) != PackageManager.PERMISSION_GRANTED) {
	                __requestPermission(getLocationPermissionName(), new Runnable(){
	                    @Override
	                    public void run() {
	                        updatePermissionButton();
	                        promptBluetoothIfNeeded();
	                    }
	                }, 0, true);
	            } else {
	                promptBluetoothIfNeeded();
	            }
        	} else {
	        	promptBluetoothIfNeeded();
	        }
        }
        setTextButton(3, getString(StringRes.help), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The help text depends on which open methods are usable. Both or neither give the
				// general message, Bluetooth only gives the Bluetooth text, and QR only gives the
				// QR text. Example: Bluetooth locks on a device without the feature plus one QR
				// lock give hasBt false and hasQr true, so the QR text is shown.
				boolean hasBt = (hasBluetoothLocks() && AppUtils.isBluetoothFeatureEnabled(activity));
				boolean hasQr = hasQrCode();
				int resMsg = 0;
				if ((hasBt && hasQr) || (!hasBt && !hasQr)) {
					resMsg = StringRes.help_message;
				} else if (hasBt && !hasQr) {
					resMsg = StringRes.help_message_bluetooth;
				} else if (hasQr && !hasBt) {
					resMsg = StringRes.help_message_qrcode;
				}
				UiHelper.showMessageBoxRes(activity, StringRes.smart_lock, resMsg, null);
			}
		});
        showIconButton(1, DrawableResIds.ic_menu, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                pageHelper.toggle();
            }
        });
        
        // The menu button's listener reads pageHelper only when tapped, so the drawer can be
        // created after the listener is set.
        pageHelper = new DrawerPanel(1, activity);
        
        // The add-shortcut menu entry is left out in SDK mode.
        if (!LeafAppSDKManager.getIsSdkMode()) {
	        pageHelper.addItem(new MenuRow(getString(StringRes.add_shortcut), DrawableResIds.ic_shortcut, new View.OnClickListener() {
	            @Override
	            public void onClick(final View view) {
	                AppUtils.createShortcutWithResourceIcon(activity, getIntent(), getString(StringRes.smart_lock), DrawableResIds.shortcut_icon);
	                pageHelper.hide();
	            }
	        }));
	        pageHelper.refresh();
        }
        // Records the state at this refresh: onSyncDone uses bluetoothAtStart and onResume uses
        // lastRefreshTime.
        bluetoothAtStart = hasBluetoothLocks();
        lastRefreshTime = AppUtils.getUnixTimeSeconds();
        SyncApi.refreshSmartCard(activity, null);
        scheduleLogReport();
        scheduleReload();
        
    }
    
    @Override
    public void reloadData() {
    	// Rebuilds the far and QR rows from the current smartLocks without reloading them from
    	// storage.
    	refreshFarList();
    }
	
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        logStatus("onDestroy()");
        // Only the branch that built locationWarningView registered the receiver, so this check
        // pairs the unregister with that registration.
        if (locationWarningView != null) {
        	unregisterReceiver(providersChangedReceiver);
        }
    }
	
	
	@Override
    public void onPause() {
        super.onPause();
        logStatus("onPause() finished=" + finished);
        // Brightness raised for a QR dialog is restored whenever the screen leaves the foreground.
        restoreScreenBrightness();
        // activeInstance is cleared only when finishing, so a screen that is merely paused keeps
        // the log upload chain alive.
        if (finished) {
        	activeInstance = null;
        }
        if (isVersionSupported(activity)) {
        	// Removes the queued scan run while the screen is paused.
        	stopScan();
        }
    }
	
	
    @Override
    public void onResume() {
    	super.onResume();
		logStatus("onResume()");
		// resumeCount must exceed 1, and more than 180 seconds must have passed. Example: last
		// refresh at 1000 and a resume at 1200 give 200 > 180, so a refresh runs and
		// lastRefreshTime becomes 1200.
		if (resumeCount > 1 && AppUtils.getUnixTimeSeconds() - lastRefreshTime > 3 * 60) {
			lastRefreshTime = AppUtils.getUnixTimeSeconds();
			SyncApi.refreshSmartCard(activity, null);
		}
		if (isVersionSupported(activity)) {
            startScanLoop();
        }
		// The location warning is rechecked on every resume, since location may have been toggled
		// while paused.
		updateLocationWarning();
	}
	
	
	public static boolean isVersionSupported(Context context) {
		// Always returns true, so the scan start and stop calls in onResume and onPause always
		// run.
		return true;
	}
	
	
	public static void logStatus(String message) {
		// Every message goes to the debug output with a prefix. The timestamped append below uses
		// the same class lock that logReportRunnable uses to take and clear the buffer.
		AppUtils.logDebug("Smart Lock: " + message);
		// Reading the static field once into a local keeps the check and the use on the same
		// instance.
		SmartLockActivity instance = activeInstance;
		// the debug log only collects entries while the screen is active
		if (instance != null && instance.windowActive) {
			synchronized (SmartLockActivity.class) {
				debugLog = debugLog + AppUtils.isoTime.format(new Date()) + ":" + message + "\n";
			}
		}
	}
	
	
	/**
	 * From Android 10 (Q) the fine location permission is used, and below it the coarse one. Every
	 * check and request in this class goes through this method, so they always agree.
	 */
	public final String getLocationPermissionName() {
		if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
			return Manifest.permission.ACCESS_FINE_LOCATION;
		} else {
			return Manifest.permission.ACCESS_COARSE_LOCATION;
		}
	}
	
	
	/**
	 * A lock counts as Bluetooth when its doorMechanism value is exactly "bluetooth". An empty
	 * or null list gives false.
	 */
	public final boolean hasBluetoothLocks() {
        if (smartLocks == null || smartLocks.size() == 0) return false;
        for (int i = 0; i < smartLocks.size(); i++) {
            if (smartLocks.get(i).doorMechanism.equals("bluetooth")) {
                return true;
            }
        }
        return false;
    }
	
	
    /**
     * Compares the tag text with each lock's smartDoorId written as a decimal string; for example,
     * tag "12" finds the lock with id 12. The first match wins, and no match returns null.
     */
    public final SmartLockDevice findLockByTag(final String s) {
        if (smartLocks.size() > 0) {
            for (int i = 0; i < smartLocks.size(); i++) {
                if ((smartLocks.get(i).smartDoorId + "").equals(s)) {
                    return smartLocks.get(i);
                }
            }
        }
        return null;
    }
    
    
	/**
	 * A lock counts as QR only when doorMechanism is exactly "qrcode". An empty or null list gives
	 * false.
	 */
	public final boolean hasQrCode() {
		if (smartLocks == null || smartLocks.size() == 0) return false;
        for (int i = 0; i < smartLocks.size(); i++) {
            if (smartLocks.get(i).doorMechanism.equals("qrcode")) {
                return true;
            }
        }
        return false;
	}
	
    
    /**
     * The lists differ when their sizes differ, or when each list's locks, joined field by field
     * in list order into one string, produce unequal strings. Order counts: the same two locks in
     * swapped order count as different. rssi, linkedDevices, coolDownSecs, lockIconUrl, reportBack
     * and distanceRssi are not compared.
     */
    public final boolean smartLocksDiffer(ArrayList<SmartLockDevice> list1, ArrayList<SmartLockDevice> list2) {
    	if (list1.size() != list2.size()) return true;
    	String str1 = "", str2 = "";
    	for (SmartLockDevice d : list1) {
    		str1 += d.cardNumber + d.bluetoothName + d.doorMac + d.qrcodeGetOnline +
    				d.doorName + d.doorSn + d.ekey + d.canManage + d.cloneIds + d.smartDoorId +
    				d.doorMechanism + d.doorType + d.doorVersion + d.openDoorOnline;
    	}
    	for (SmartLockDevice d : list2) {
    		str2 += d.cardNumber + d.bluetoothName + d.doorMac + d.qrcodeGetOnline +
    				d.doorName + d.doorSn + d.ekey + d.canManage + d.cloneIds + d.smartDoorId +
    				d.doorMechanism + d.doorType + d.doorVersion + d.openDoorOnline;
    	}
    	return !str1.equals(str2);
    }
    
	
	/**
	 * Reloads smartLocks from storage and picks the lightest update that fits. Example: the screen
	 * opened with only QR locks and the sync adds a Bluetooth lock, so the screen restarts itself.
	 * Otherwise a changed list rebuilds the rows, and an unchanged list changes nothing.
	 */
	public void onSyncDone() {
        // The old list is copied first because smartLocks is reassigned on the next line.
        final ArrayList<SmartLockDevice> oldList = smartLocks == null ? null : new ArrayList<SmartLockDevice>(smartLocks);
        ArrayList<SmartLockDevice> newList = smartLocks = SmartLockDevice.loadAll(activity);
        logStatus("doneSyncSmartLocks()");
        // need to reload activity?
        if (!bluetoothAtStart && hasBluetoothLocks()) {
            final Intent intent = getIntent();
            // Calling finish and then startActivity with the same intent recreates the screen, so
            // onCreate runs again with Bluetooth locks present.
            finish();
            startActivity(intent);
        } else if (oldList == null || smartLocksDiffer(oldList, newList)) {
        	AppUtils.logDebug("Smart lock array changed");
        	refreshFarList();
        } else {
        	AppUtils.logDebug("Smart lock array unchanged");
        }
    }
	
	
	/**
	 * Asks the server to open the door and maps the reply. Success plays the sound and finishes
	 * the screen 2000 ms later. Status -2 and status -3 each show their own message, and any other
	 * failure shows a general one. openingDoor is not set here, so only doorOpened, which is set
	 * on success, blocks later taps.
	 */
	public final void openDoorRemote(final SmartLockDevice door) {
		if (doorOpened || openingDoor) return;
        __showLoadingIndicator(false);
        final String params = "open_door=1&id_smart_lock=" + door.smartDoorId;
        SyncApi.requestAsync(activity, "resident/smart-card.php", params, new SyncApi.ResponseListener() {
            @Override
            public void onResponse(final SyncApi.ApiResponse response) {
                // Replies that arrive after the screen has finished are dropped.
                if (activity == null || activity.finished) return;
                
                __hideLoadingIndicator();
                if (response.isSuccess()) {
                    AppUtils.showToastFromResource(activity, StringRes.success);
                    doorOpened = true;
                    AppUtils.playSound(activity, SoundResIds.door_opened);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000 * 2);
                } else if (response.hasStatus(-2)) {
                    UiHelper.showMessageBoxRes(activity, StringRes.open_door_error_title, StringRes.open_door_denied, null);
                } else if (response.hasStatus(-3)) {
                    UiHelper.showMessageBoxRes(activity, StringRes.open_door_error_title, StringRes.open_door_unavailable, null);
                } else {
                    UiHelper.showMessageBoxRes(activity, StringRes.open_door_error_title, StringRes.open_door_failed, null);
                }
            }
        });
    }
    
    
	public final void promptBluetoothIfNeeded() {
		// Does nothing without Bluetooth locks. When the adapter is missing or off, it starts the
		// system enable-Bluetooth request with request code 1125. It then updates the banner from
		// the adapter state at that moment.
		if (!hasBluetoothLocks()) return;
		logStatus("promptBluetoothIfNeeded()");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 1125);
		}
        updateBluetoothOffView(false);
	}
	
	
	/**
	 * Removing before adding keeps the banner at index 0 and never adds it twice. Passing true for
	 * showToast also shows the Bluetooth-on notice when the adapter is enabled.
	 */
	public final void updateBluetoothOffView(boolean showToast) {
        if (!hasBluetoothLocks()) {
        	mainContainer.removeView(bluetoothOffView);
        	return;
        }
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
        	mainContainer.removeView(bluetoothOffView);
        	mainContainer.addView(bluetoothOffView, 0);
        } else {
        	if (showToast) {
        		AppUtils.showLongToast(activity, getString(StringRes.bluetooth_turned_on));
        	}
        	mainContainer.removeView(bluetoothOffView);
        }
	}
    
	
	public final void updateLocationWarning() {
		try {
			if (locationWarningView == null) return;
			// The warning is shown at the top while there are Bluetooth locks and location is off.
			// Exceptions from the view calls are caught and printed.
			if (hasBluetoothLocks() && !AppUtils.isLocationEnabled(activity)) {
				mainContainer.addView(locationWarningView, 0);
			} else {
				mainContainer.removeView(locationWarningView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    
    public final void updatePermissionButton() {
    	// Applies only to Bluetooth locks on Marshmallow and later. The banner is re-added at
    	// index 0 while the permission is missing and removed once it is granted.
    	if (!hasBluetoothLocks()) return;
    	if (!AppUtils.isMarshmallowOrLater()) return;
    	if (ContextCompat.checkSelfPermission(activity, getLocationPermissionName()) != PackageManager.PERMISSION_GRANTED) {
	        mainContainer.removeView(permissionButton);
	        mainContainer.addView(permissionButton, 0);
	    } else {
	        mainContainer.removeView(permissionButton);
	    }
    }

    
	/**
	 * Called for each scan sighting of a known lock. The order is: cancel the location prompt,
	 * apply the cooldown, build the label, drop out-of-range sightings, re-arm the removal timer,
	 * then show or update the row.
	 */
	public final void addNearbyButton(final SmartLockDevice device, final int currentRssi) {
        
        // Any sighting shows that scanning works, so the pending location prompt is cancelled. Its
        // banner is removed and the field nulled, so startScanLoop never schedules it again.
        if (locationPromptRunnable != null) {
            handler.removeCallbacks(locationPromptRunnable);
        }
        if (locationPromptView != null) {
            mainContainer.removeView(locationPromptView);
            locationPromptView = null;
        }
        // Cooldown example: coolDownSecs 30, last use at 100 and now 120 give 20 < 30, so the
        // sighting is ignored and no row appears. At 130 the difference is 30 and the row is
        // shown.
        if (device.coolDownSecs > 0) {
        	long lastTime = SmartLockDevice.getLastUseEpochSecond(activity, device);
        	long now = AppUtils.getUnixTimeSeconds();
        	long differ = now - lastTime;
        	if (differ < device.coolDownSecs) {
        		logStatus("bluetooth: cool_down_secs = " + device.coolDownSecs + " ; still cooling down...");
        		return;
        	} else {
        		logStatus("bluetooth: cool_down_secs = " + device.coolDownSecs + " ; cooling done!");
        	}
        }
        logStatus("addNearbyButton() sn=" + device.doorSn + " ; currentRssi=" + currentRssi);
        // The rssi is stored on the lock so nearbyClickListener can pick the nearest device.
        device.rssi = currentRssi;
        String showText = device.doorName;
        // When names are shown, the label adds the rssi and the linked-device count, then the card
        // number on a second line. For example, a lock at -62 with two linked devices gets " (-62)
        // + 2" after its name.
        showText += shouldShowNames() ? (" (" + currentRssi + ") " + (device.linkedDevices.size() > 0 ? ("+ " + device.linkedDevices.size()) : "")) : "";
        if (shouldShowNames()) {
        	showText += "\n" + device.cardNumber;
        }
        // lock is out of range: only refresh the label
        if (device.distanceRssi != 0 && Math.abs(currentRssi) > Math.abs(device.distanceRssi)) {
        	// Example: distanceRssi -70 and currentRssi -80 give 80 > 70, which is out of range. A
        	// distanceRssi of 0 turns the check off.
        	logStatus("addNearbyButton() not in range currentRssi=" + currentRssi + " ; allowedRssi = " + device.distanceRssi);
        	if (shouldShowNames()) {
        		View layout = nearbyBluetoothContainer.findViewWithTag(device.smartDoorId);
        		if (layout != null) {
        			((TextView)layout.findViewById(ViewIds.nearby_name)).setText(showText);
        		} else {
        			layout = farBluetoothContainer.findViewWithTag(device.smartDoorId);
        			if (layout != null) {
        				((TextView)layout.findViewById(ViewIds.title_text)).setText(showText);
        			}
        		}
        	}
            return;
        }
        // The previous removal timer is cancelled before a new one is armed, so only the latest
        // sighting counts.
        if (nearbyTimeouts.containsKey(device.smartDoorId)) {
            handler.removeCallbacks(nearbyTimeouts.get(device.smartDoorId));
            nearbyTimeouts.remove(device.smartDoorId);
        }
        // If this fires without a newer sighting, it does four things. It shows the far row again,
        // removes the nearby row, hides the nearby mark on a managed QR row, and sets the lock's
        // rssi to -99999 so it ranks last in nearbyClickListener. After a door has opened it does
        // nothing, so the opened row stays.
        Runnable nearbyTimerRunnable = new Runnable(){
            @Override
            public void run(){
            	if (doorOpened) return;
            	logStatus("removeFromNearbyTimerRun() sn=" + device.doorSn);
                final View fav = farBluetoothContainer.findViewWithTag(device.smartDoorId);
                if (fav != null) {
                    fav.setVisibility(View.VISIBLE);
                }
                final View lav = nearbyBluetoothContainer.findViewWithTag(device.smartDoorId);
                if (lav != null) {
                    nearbyBluetoothContainer.removeView(lav);
                }
                if (device.doorMechanism.equals("qrcode") && device.canManage) {
                    final View vav = qrContainer.findViewWithTag(device.smartDoorId);
                    if (vav != null) {
                        vav.findViewById(ViewIds.nearby_indicator).setVisibility(View.GONE);
                    }
                }
                // The lock is looked up again by id, so the rssi reset reaches the entry in the
                // current smartLocks even after onSyncDone has replaced the list.
                final SmartLockDevice dev = findLockByTag(device.smartDoorId + "");
                if (dev != null) {
                	dev.rssi = -99999;
                }
            }
        };
        // The timer is armed for every lock type, before the mechanism check below.
        handler.postDelayed(nearbyTimerRunnable, nearbyTimeoutMs);
        nearbyTimeouts.put(device.smartDoorId, nearbyTimerRunnable);
        if (device.doorMechanism.equals("bluetooth")) {
        	// Without the Bluetooth feature the timer stays armed, but no row is built.
        	if (!AppUtils.isBluetoothFeatureEnabled(activity)) return;
            View v;
            final View fav2 = farBluetoothContainer.findViewWithTag(device.smartDoorId);
            if (fav2 != null) {
                fav2.setVisibility(View.GONE);
            }
            // An existing nearby row is reused and only updated. Otherwise a new row is inflated
            // without being attached, and it is added at the end.
            final View lav2 = nearbyBluetoothContainer.findViewWithTag(device.smartDoorId);
            if (lav2 != null) {
                v = lav2;
            } else {
                v = LayoutInflater.from(activity).inflate(ViewResIds.nearby_lock_row, nearbyBluetoothContainer, false);
            }
            // The icon loads from lockIconUrl with a placeholder, using a local file under
            // AppUtils.storageDir named after the URL's file name. The current bitmap is cleared
            // first when that file exists.
            if (device.lockIconUrl.length() > 0) {
                final MyImageView favImg = (MyImageView)v.findViewById(ViewIds.lock_icon);
                final String path = AppUtils.getFileName(device.lockIconUrl);
                File file = new File(AppUtils.storageDir + path);
                if (file.exists()) {
                    favImg.setImageBitmap(null);
                }
                favImg.loading = false;
                favImg.setUrlFileWhenMeasured(device.lockIconUrl, DrawableResIds.lock_placeholder, file);
            }
            // The manage button, which opens the device options, is visible only for locks the
            // user can manage.
            if (device.canManage) {
                v.findViewById(ViewIds.manage_button).setVisibility(View.VISIBLE);
                v.findViewById(ViewIds.manage_button).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(final View view){
                        showBluetoothOptions(device);
                    }
                });
            } else {
                v.findViewById(ViewIds.manage_button).setVisibility(View.GONE);
            }
            
            ((TextView)v.findViewById(ViewIds.nearby_name)).setText(showText);
            // A reused row already has its tags and listeners, so setup stops here.
            if (lav2 != null) {
                return;
            }
            // The row, name, open button and icon all carry smartDoorId. The row's tag serves
            // findViewWithTag lookups, and the other tags let nearbyClickListener find the lock.
            v.setTag(device.smartDoorId);
            v.findViewById(ViewIds.nearby_name).setOnClickListener(nearbyClickListener);
            v.findViewById(ViewIds.nearby_name).setTag(device.smartDoorId);
            v.findViewById(ViewIds.open_button).setOnClickListener(nearbyClickListener);
            v.findViewById(ViewIds.open_button).setTag(device.smartDoorId);
            v.findViewById(ViewIds.lock_icon).setOnClickListener(nearbyClickListener);
            v.findViewById(ViewIds.lock_icon).setTag(device.smartDoorId);
            nearbyBluetoothContainer.addView(v);
        } else if (device.doorMechanism.equals("qrcode") && device.canManage) {
            final View qrLockView = qrContainer.findViewWithTag(device.smartDoorId);
            if (qrLockView != null) {
                qrLockView.findViewById(ViewIds.nearby_indicator).setVisibility(View.VISIBLE);
            }
        }
    }
    
    
    public final void showBluetoothOptions(final SmartLockDevice device) {
    	// Uses the adapter stored by promptBluetoothIfNeeded or updateBluetoothOffView. If there
    	// is none or it is off, only the Bluetooth-off toast is shown. Otherwise one LockAccess
    	// request is shared by three options.
    	boolean bluetoothOn = (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
        if (!bluetoothOn) {
        	AppUtils.showToastFromResource(activity, StringRes.bluetooth_off);
        	return;
        }
        final LockAccess request = new LockAccess();
        request.mac = (device.doorMac);
        request.sn = (device.doorSn);
        request.eKey = (device.ekey);
        request.type = (device.doorType);
        request.password = ("");
        request.cardNo = ("");
        
        // items and actions are parallel lists passed to showOptionsDialog: each label must be
        // added together with its action so they share an index.
        final ArrayList<String> items = new ArrayList<String>();
        final ArrayList<Runnable> actions = new ArrayList<Runnable>();
        final Runnable syncDateTime = new Runnable() {
			
			@Override
			public void run() {
				__showLoadingIndicator(false, 60 * 200, loadingTimeoutRunnable);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The time string is yyyyMMddHHmmss followed by the day-of-week number,
                        // pattern u, from 1 for Monday to 7 for Sunday. The day is padded to two
                        // digits, giving 16 characters in all; for example, a Wednesday ends in
                        // "03".
                        final Calendar calendar = Calendar.getInstance();
                        final String str = new SimpleDateFormat("yyyyMMddHHmmss").format(calendar.getTime());
                        final String week = new SimpleDateFormat("u").format(calendar.getTime());
                        final String syncTimeString = str + (week.length() < 2 ? ("0" + week) : week);
                        logStatus("Syncing date time as " + syncTimeString + " for SmartLock " + device.doorSn);
                        // The callback hides the loading indicator and reports success when n ==
                        // 0.
                        LockAccess.syncDeviceTime(activity, request, syncTimeString, new LockCallback() {
                            @Override
                            public void onResult(int n, Bundle bundle) {
                                __hideLoadingIndicator();
                                if (n == 0) {
                                	logStatus("Sync date time success");
                                    AppUtils.showToastFromResource(activity, StringRes.success);
                                } else {
                                	logStatus("Sync date time failed");
                                    AppUtils.showToastFromResource(activity, StringRes.operation_failed);
                                }
                            }
                        });
                    }
                }).start();
			}
		};
		items.add(getString(StringRes.sync_date_time));
        actions.add(syncDateTime);
		Runnable change26Bit = new Runnable() {
			
			@Override
			public void run() {
				// 26 and 34 are the two Wiegand bit lengths offered in the menu.
				changeWiegandBit(26, request);
			}
		};
		items.add(getString(StringRes.change_wiegand_bit, "26"));
        actions.add(change26Bit);
        Runnable change34Bit = new Runnable() {
			
			@Override
			public void run() {
				changeWiegandBit(34, request);
			}
		};
		items.add(getString(StringRes.change_wiegand_bit, "34"));
        actions.add(change34Bit);
        ContactDialogs.showOptionsDialog(activity, getString(StringRes.options), items.toArray(new String[items.size()]),
				actions.toArray(new Runnable[actions.size()]));
    }
    
    
    public final void changeWiegandBit(final int bits, final LockAccess request) {
        // Sends the bit length, with the fixed arguments 5 and 0, from a worker thread and reports
        // success when n == 0. The loading indicator uses the same timeout as the other lock
        // operations.
        __showLoadingIndicator(false, 60 * 200, loadingTimeoutRunnable);
        new Thread(new Runnable(){
            @Override
            public void run() {
                AppUtils.logDebug("changeWiegandBit to " + bits + " for Smart Lock " + request.sn);
                LockAccess.changeWiegand(activity, request, bits, 5, 0, new LockCallback() {
                    @Override
                    public void onResult(int n, Bundle bundle) {
                        __hideLoadingIndicator();
                        if (n == 0) {
                        	logStatus("Change wiegand bit success");
                            AppUtils.showToastFromResource(activity, StringRes.success);
                        } else {
                        	logStatus("Change wiegand bit failed");
                            AppUtils.showToastFromResource(activity, StringRes.operation_failed);
                        }
                    }
                });
            }
        }).start();
    }
    
    
    public final void refreshFarList() {
        // Rebuilds both lists from smartLocks in list order. qrcode and internet locks go to the
        // QR container, and all others to the far Bluetooth container. An empty list shows the
        // none-at-the-moment text in the far container.
        logStatus("refreshFarUI()");
        farBluetoothContainer.removeAllViews();
        qrContainer.removeAllViews();
        if (smartLocks.size() > 0) {
        	boolean hasBluetooth = false;
            for (int i = 0; i < smartLocks.size(); i++) {
                final SmartLockDevice device = smartLocks.get(i);
                LinearLayout container = farBluetoothContainer;
                if (device.doorMechanism.equals("qrcode") || device.doorMechanism.equals("internet")) {
                	container = qrContainer;
                }
                ImageViewHolder rowBuilder = new ImageViewHolder(activity, container);
                // When names are shown, a lock with N linked devices gets " +N" after its name.
                rowBuilder.setName(device.doorName + (shouldShowNames() && device.linkedDevices.size() > 0 ? " +" + device.linkedDevices.size() : ""));
                rowBuilder.setDoorId(device.smartDoorId);
                if (device.doorMechanism.equals("qrcode")) {
                	rowBuilder.getThumbView().setupResourcePhoto(DrawableResIds.ic_qrcode);
                	rowBuilder.setRowClickable(true);
                	// Only QR locks with qrcodeGetOnline 1 open the QR dialog on tap.
                	if (device.qrcodeGetOnline == 1) {
                		showQrDialogClick(rowBuilder);
                	}
                	// For managed QR locks, the menu icon is given padding and a listener that
                	// opens the device options, and is then set to GONE.
                	if (device.canManage) {
                		rowBuilder.getFullView().setImageResource(DrawableResIds.ic_menu);
        				int padding = UiHelper.dpToPx(activity, 13);
        				rowBuilder.getFullView().setPadding(padding, padding, padding, padding);
                    	rowBuilder.getFullView().setOnClickListener(new View.OnClickListener() {
                    		
                			@Override
                			public void onClick(View v) {
                				showBluetoothOptions(device);
                			}
                		});
                    	rowBuilder.getFullView().setVisibility(View.GONE);
                    }
                } else if (device.doorMechanism.equals("internet")) {
                	rowBuilder.getThumbView().setupResourcePhoto(DrawableResIds.ic_internet);
                	rowBuilder.setRowClickable(true);
                	// Internet rows are clickable, but only openDoorOnline 1 attaches the
                	// remote-open listener.
                	if (device.openDoorOnline == 1) {
						rowBuilder.setRowClickListener(new View.OnClickListener() {
	                		
	            			@Override
	            			public void onClick(View v) {
	            				openDoorRemote(device);
	            			}
	            		});
					}
                } else {
                	// This skips only this row when the Bluetooth feature is off. Locks later in
                	// the list are still added.
                	if (!AppUtils.isBluetoothFeatureEnabled(activity)) continue;
                	// The Bluetooth header is added once, just before the first Bluetooth row.
                	if (hasBluetooth == false) {
                		hasBluetooth = true;
                		__addDarkGrayTitleTextView(farBluetoothContainer, StringRes.bluetooth_locks);
                	}
                	// Far Bluetooth rows are grey and not clickable; a Bluetooth door opens from
                	// its nearby row.
                	rowBuilder.views.title.setTextColor(Color.GRAY);
                	rowBuilder.setRowClickable(false);
                	rowBuilder.getThumbView().setupResourcePhoto(DrawableResIds.ic_bluetooth);
                	View nearbyRow = nearbyBluetoothContainer.findViewWithTag(device.smartDoorId);
                	// A lock already in the nearby list keeps its far row hidden, matching
                	// addNearbyButton.
                	if (nearbyRow != null) {
                        rowBuilder.getRootView().setVisibility(View.GONE);
                	}
                }
                container.addView(rowBuilder.getRootView());
            }
        } else {
        	__addNoneAtTheMomentTextView(farBluetoothContainer);
        }
    }
    
    
    /**
     * Attaches a listener that handles each tap in four steps. It checks the cooldown, replaces
     * any open QR dialog, fetches the code from the server and draws it.
     */
    public final void showQrDialogClick(ImageViewHolder rowBuilder) {
    	
    	rowBuilder.setRowClickListener(new View.OnClickListener(){
	    	
	        @Override
	        public void onClick(final View view){
	        	
	            if (view.getTag() == null) return;
	            
	            String cloneIds = view.getTag().toString();
	            final SmartLockDevice smartLockDevice = findLockByTag(cloneIds);
	            if (smartLockDevice == null) {
	                return;
	            }
	            
	            // The Bluetooth path records use after a successful open, but the QR path stamps
	            // the time as soon as the dialog opens. Example: coolDownSecs 60 and a last open
	            // 20 seconds ago show the cooling-down toast instead.
	            if (smartLockDevice.coolDownSecs > 0) {
            		long lastTime = SmartLockDevice.getLastUseEpochSecond(activity, smartLockDevice);
    	        	long now = AppUtils.getUnixTimeSeconds();
    	        	long differ = now - lastTime;
    	        	if (differ < smartLockDevice.coolDownSecs) {
    	        		logStatus("qrcode: cool_down_secs = " + smartLockDevice.coolDownSecs + " ; still cooling down...");
    	        		AppUtils.showLongToast(activity, getString(StringRes.cooling_down));
    	        		return;
    	        	} else {
    	        		SmartLockDevice.saveLastUseEpochSecond(activity, smartLockDevice, AppUtils.getUnixTimeSeconds());
    	        	}
            	}
	            
	            // Only one QR dialog exists at a time; the old one is dismissed before the field
	            // is replaced.
	            if (qrDialog != null) {
	            	qrDialog.dismiss();
	            }
	            
	            qrLockId = smartLockDevice.smartDoorId;
	            qrDialog = new Dialog(activity);
	            
	            // FLAG_SECURE keeps the dialog out of screenshots and screen recordings when
	            // screenshots are not allowed.
	            if (!AppUtils.isScreenshotAllowed()) {
		            qrDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	            }
	            
	            qrDialog.setCanceledOnTouchOutside(false);
	            qrDialog.setCancelable(true);
	            qrDialog.requestWindowFeature(1);
	            qrDialog.setContentView(ViewResIds.dialog_qrcode);
	            
	            String connstr = smartLockDevice.doorName;
	            if (shouldShowNames()) {
	                connstr += "\n" + smartLockDevice.cardNumber;
	            }
	            ((TextView)qrDialog.findViewById(ViewIds.dialog_title)).setText(connstr);
	            
	            final ProgressBar progress = (ProgressBar)qrDialog.findViewById(ViewIds.progress);
	            final TextView qrcodeDescView = (TextView)qrDialog.findViewById(ViewIds.qr_description);
	            final TextView qrcodeInfo = (TextView)qrDialog.findViewById(ViewIds.qr_info);
	            final MyImageView qr = (MyImageView)qrDialog.findViewById(ViewIds.qr_image);
	            final RelativeLayout x_format = (RelativeLayout)qrDialog.findViewById(ViewIds.x_format_layout);
	            
	            // The width of the X-formation layout is capped at 360 dp or the screen width,
	            // whichever is smaller.
	            int maxWidth = Math.min(UiHelper.dpToPx(activity, 360), UiHelper.getScreenWidth(activity));
	            x_format.getLayoutParams().width = maxWidth;
	            
	            qrDialog.findViewById(ViewIds.close_button).setOnClickListener(new View.OnClickListener(){
	                @Override
	                public void onClick(final View view) {
	                    if (qrDialog != null) {
	                    	qrDialog.dismiss();
	                    }
	                }
	            });
	            
	            String url = "resident/smart-card.php";
	            
	            final String params = "get_qrcode=1&id_smart_lock=" + smartLockDevice.smartDoorId;
	            
	            SyncApi.requestAsync(activity, url, params, new SyncApi.ResponseListener(){
	                @Override
	                public void onResponse(final SyncApi.ApiResponse response){
	                	
	                    // Replies that arrive after the screen has finished, or while qrDialog is
	                    // not showing, are dropped.
	                    if (activity == null || activity.finished) return;
	                    
	                    if (qrDialog == null || !qrDialog.isShowing()) return;
	                    
	                    progress.setVisibility(View.GONE);
	                    if (response.isSuccess()) {
	                    	
	                    	try {
		                    	// Brightness is raised again when the code arrives. The preference
		                    	// defaults to true.
		                    	if (AppUtils.getPreferences(activity).getBoolean("show_qrcode_auto_full_brightness", true)) {
		                    		applyScreenBrightness();
		                    	}
		                    	// show_barcode and qrcode_x_formation count only when exactly 1.
		                    	// resize_percentage scales every code size and defaults to 1.0.
		                    	// Example: 0.8 gives a 240 dp single code, or a 200 dp center with
		                    	// 104 dp sides in X formation.
		                    	int showAsBarcode = response.json.optInt("show_barcode", 0) == 1 ? 1 : 0;
		                    	double resizePerc = response.json.optDouble("resize_percentage", 1.0);
		                    	boolean xFormation = response.json.optInt("qrcode_x_formation") == 1;
		                    	
		                    	// getString and getInt throw when qrcode_content, max_use_count,
		                    	// expire_date or description is missing. The catch below then
		                    	// leaves the dialog with whatever had been set so far.
		                    	String content = response.json.getString("qrcode_content");
		                    	// qrcode_error_correction selects Q, M or H. L, a missing field or
		                    	// any other value gives L.
		                    	ErrorCorrectionLevel ecLevel = ErrorCorrectionLevel.L;
		                    	String str = response.json.optString("qrcode_error_correction", "L");
		                    	if (str.equals("Q")) {
		                    		ecLevel = ErrorCorrectionLevel.Q;
		                    	} else if (str.equals("M")) {
		                    		ecLevel = ErrorCorrectionLevel.M;
		                    	} else if (str.equals("H")) {
		                    		ecLevel = ErrorCorrectionLevel.H;
		                    	} else if (str.equals("L")) {
		                    		ecLevel = ErrorCorrectionLevel.L;
		                    	}
		                    	
		                    	if (content.length() > 0) {
		    	            		
		                    		// Drawing order of precedence is X formation, then barcode,
		                    		// then a single QR code. Empty content hides both image areas.
		                    		if (xFormation) {
		    	            			qr.setVisibility(View.GONE);
		                    			x_format.setVisibility(View.VISIBLE);
		                    			// large qr
		                    			int size1 = UiHelper.dpToPx(activity, (int)(250 * resizePerc));
		                    			int size2 = UiHelper.dpToPx(activity, (int)(130 * resizePerc));
			                    		ContactDialogs.encodeQrCode(activity, content, 
														((MyImageView)qrDialog.findViewById(ViewIds.qr_center)), size1, ecLevel);
			                    		ContactDialogs.encodeQrCode(activity, content, 
														((MyImageView)qrDialog.findViewById(ViewIds.qr_side_one)), size2, ecLevel);
			                    		ContactDialogs.encodeQrCode(activity, content, 
														((MyImageView)qrDialog.findViewById(ViewIds.qr_side_two)), size2, ecLevel);
			                    		ContactDialogs.encodeQrCode(activity, content, 
														((MyImageView)qrDialog.findViewById(ViewIds.qr_side_three)), size2, ecLevel);
			                    		ContactDialogs.encodeQrCode(activity, content, 
														((MyImageView)qrDialog.findViewById(ViewIds.qr_side_four)), size2, ecLevel);
			                    		((MyScrollView)qrDialog.findViewById(ViewIds.scroll_view)).fullScroll();
			    	            	} else if (showAsBarcode != 0) {
			    	            		ContactDialogs.showCode128(activity, content, qr);
			    	            		x_format.setVisibility(View.GONE);
			    	            	} else {
			    	            		// normal QR code
			    	            		int size = UiHelper.dpToPx(activity, (int)(300 * resizePerc));
			    	            		ContactDialogs.encodeQrCode(activity, content, qr, size, ecLevel);
			    	            		x_format.setVisibility(View.GONE);
			    	            	}
		    	            	} else {
		    	            		x_format.setVisibility(View.GONE);
		    	            		qr.setVisibility(View.GONE);
		    	            	}
			                	// A max_use_count of 1 shows the single-use text, a value above 1
			                	// shows the count, and 0 or below adds nothing.
			                	int maxUseCount = response.json.getInt("max_use_count");
			                	String str2 = "";
			        	        if (maxUseCount > 0) {
			        	        	if (maxUseCount == 1) {
			        	        		str2 += getString(StringRes.single_use) + "\n";
			    	                } else {
			    	                	str2 += getString(StringRes.max_use_count, maxUseCount + "") + "\n";
			    	                }
			        	        }
			        	        String dateTimeStr = response.json.getString("expire_date");
			        	        // The all-zero date string adds no expiry line, and neither does a
			        	        // date that fails to parse.
			        	        if (!dateTimeStr.equals("0000-00-00 00:00:00")){
			                    	Date d = AppUtils.parseDateTime(dateTimeStr);
			                		if (d != null) {
			                			str2 += getString(StringRes.expires_on, AppUtils.dayDateTime.format(d)) + "\n";
			                		}
			                    }
			        	        // The info text is shown only when at least one line was built;
			        	        // trim drops the trailing newline.
			        	        if (str2.length() > 0) {
			        	        	qrcodeInfo.setVisibility(View.VISIBLE);
			        	        	qrcodeInfo.setText(str2.trim());
			        	        }
			        	        String desc = response.json.getString("description");
			        	        if (desc.length() > 0) {
			        	        	qrcodeDescView.setVisibility(View.VISIBLE);
			        	        	qrcodeDescView.setText(desc);
			        	        }
	                    	} catch(Exception e) {
	                    		e.printStackTrace();
	                    	}
	                    	
	                    } else {
	                    	// On an error reply the response's popup is shown, and confirming it
	                    	// closes the dialog.
	                    	response.showPopupError(activity, new DialogInterface.OnClickListener() {
			                    @Override
			                    public void onClick(final DialogInterface dialog, final int which) {
			                        if (qrDialog != null) {
			                        	qrDialog.dismiss();
			                        }
			                    }
			                });
	                    }
	                }
	            });
	            // Each dismissal clears qrLockId, restarts screenshot detection and restores
	            // brightness.
	            qrDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	                @Override
	                public void onDismiss(final DialogInterface dialog) {
	                	qrLockId = 0;
	                	startScreenshotDetection();
	                	restoreScreenBrightness();
	                }
	            });
	            qrDialog.getWindow().setBackgroundDrawableResource(AppColors.dialog_background);
	            UiHelper.setDialogFullScreen(activity, qrDialog);
	            qrDialog.show();
	            
	            // Brightness is also raised as soon as the dialog shows, before the code arrives.
	            if (AppUtils.getPreferences(activity).getBoolean("show_qrcode_auto_full_brightness", true)) {
	            	applyScreenBrightness();
	            }
	        }
    	});
    }
    
    
    public final void startScanLoop() {
        // Creates the scan runnable once and queues its first run 1000 ms later, unless a scan is
        // in progress. Each run needs Bluetooth on, starts a scan lasting scanDurationSecs, and is
        // requeued from onScanFinished or, as a fallback, from scanTimeoutRunnable.
        if (!hasBluetoothLocks() || finished) return;
        if (scanRunnable == null) {
            scanRunnable = new Runnable(){
                @Override
                public void run() {
                	if (activity == null || finished) return;
                    boolean bluetoothOn = (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
                    // With Bluetooth off, the run returns without requeuing, so the loop stays
                    // stopped until startScanLoop runs again on the next resume.
                    if (!bluetoothOn) return;
                    // If no lock has been seen 6 s after the first scan, the location prompt
                    // banner is shown. addNearbyButton cancels it on the first sighting.
                    if (locationPromptRunnable == null && locationPromptView != null) {
	                    locationPromptRunnable = new Runnable() {
	    					
	    					@Override
	    					public void run() {
	    						mainContainer.addView(locationPromptView, 0);
	    					}
	    				};
	                    handler.postDelayed(locationPromptRunnable, 1000 * 6);
                    }
                    logStatus("DM scanSmartDoorTimer fired");
                    scanning = true;
                    try {
                    	LockAccess.startScan(activity, true, scanDurationSecs * 1000, new ScanCallback() {
                            @Override
                            public void onScanFinished(final ArrayList<String> sns, final ArrayList<Integer> rssis) {
                            	if (activity == null || finished) return;
                            	logStatus("DM onScanResult()");
                                scanning = false;
                                // The fallback timeout is no longer needed once the scan has
                                // reported its end.
                                handler.removeCallbacks(scanTimeoutRunnable);
                                // A new run is queued only while windowActive is true; removing
                                // first keeps one pending run.
                                if (windowActive) {
                                	logStatus("DM arrange next run");
                                    handler.removeCallbacks(scanRunnable);
                                    handler.postDelayed(scanRunnable, scanIntervalSecs * 1000);
                                }
                            }
                            @Override
                            public void onDeviceFound(final String sn, final int rssi) {
                            	
                                if (activity == null || finished) return;
                                
                                logStatus("DM onScanResultAtOnce() devSn=" + sn + " rssi=" + rssi);
                                
                                // Every lock whose doorSn matches the reported serial is handled,
                                // so locks sharing a serial each get a row.
                                if (smartLocks.size() > 0) {
                                    for (SmartLockDevice device : smartLocks) {
                                        if (device.doorSn.equals(sn)) {
                                        	addNearbyButton(device, rssi);
                                        }
                                    }
                                }
                            }
                        });
                    	// The fallback timeout is armed after the scan starts, and also when
                    	// startScan throws, so the loop continues either way.
                    	handler.postDelayed(scanTimeoutRunnable, (long)((scanDurationSecs + 0.5) * 1000));
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.postDelayed(scanTimeoutRunnable, (long)((scanDurationSecs + 0.5) * 1000));
                    }
                }
            };
        }
        // While a scan is running, its own callbacks requeue the next run, so no extra run is
        // queued here.
        if (!scanning) {
        	handler.removeCallbacks(scanRunnable);
            handler.postDelayed(scanRunnable, 1000);
        }
    }
    
    
    public final void stopScan() {
        // Only the next queued run is removed; a scan that is already running and its timeout are
        // left in place.
        logStatus("DM stopDMScan()");
        if (scanRunnable != null) {
            handler.removeCallbacks(scanRunnable);
        }
    }
    
    
    public final void scheduleLogReport() {
        // The 10000 ms delay sets the upload period of logReportRunnable. Nothing is posted unless
        // smartLockDebug is 1.
        if (AppSettings.smartLockDebug == 1) {
        	handler.postDelayed(logReportRunnable, 10000);
        }
    }
    
    
    @Override
    public void onScreenshotDialogDismissed() {
    	// When the screenshot dialog closes, any open QR dialog is closed and nulled. The server
    	// then receives screenshot_detected with qrLockId, and its reply is ignored.
    	logStatus("onScreenshotDetected()");
    	if (qrDialog != null) {
    		qrDialog.dismiss();
        	qrDialog = null;
    	}
    	String url = "resident/smart-card.php";
    	String params = "screenshot_detected=1&id_smart_lock=" + qrLockId;
    	SyncApi.requestAsync(activity, url, params, new SyncApi.ResponseListener() {
		
			@Override
			public void onResponse(SyncApi.ApiResponse response) {}
		});
	}
    
    
    public final boolean shouldShowNames() {
    	// rssi values, linked-device counts and card numbers are shown only when screenshots are
    	// allowed.
    	return AppUtils.isScreenshotAllowed();
    }
    
    
    /**
     * Code that replaces the buffer while logStatus may run should hold the class lock, as
     * logReportRunnable does.
     */
    public static void setDebugLog(String log) {
    	debugLog = log;
    }
    
    
    public static String getDebugLog() {
    	return debugLog;
    }
    
}
