/*
 * Runs the signed-in home screen. A controller class named in a string resource is created by
 * reflection, and this activity forwards its lifecycle, click and configuration calls to it. Each
 * data reload waits on a running sync service and sets up the controller's page. Outside SDK mode
 * it also sets up notification channels, location and contacts, checks the push token with the
 * server, checks for a newer app version at most once a day and may show an autostart prompt for
 * the device's brand. Server replies come back through listener objects that update stored
 * settings and show dialogs.
 */
package com.leaf.app;

import app.net.AppSettings;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.net.NotificationHelper;
import app.net.SyncApi;
import app.address.AppDatabase;
import app.home.HomeMenuController;
import app.receiver.FcmMessagingService;
import app.util.UiHelper;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.leaf.app.service.SyncService;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.StringRes;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity 

implements android.view.View.OnClickListener {
    /**
     * Points to the live activity from onCreate until onDestroy clears it.
     */
    public static WelcomeActivity instance = null;
    /**
     * Created in onCreate from the class named in welcome_logic_class, which needs a public
     * constructor that takes a WelcomeActivity.
     */
    public static HomeMenuController logic;
    /**
     * The group-switch write waiting on the handler, or null when none is pending.
     */
    public Runnable pendingRunnable;

    public WelcomeActivity() {
        super();
        // Sets the base class's statusBarDelay to 2300 before any lifecycle method runs.
        this.statusBarDelay = 2300;
    }

    /**
     * Each call cancels the pending write and posts a new one 500 ms out, so only the last id of a
     * burst is kept. Example: calls with 3 and then 5, 200 ms apart, save only 5 to the database
     * and to AppSettings.
     */
    public void scheduleGroupSwitch(final int groupId) {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        pendingRunnable = new Runnable() {
            public void run() {
                AppDatabase.updateSetting(activity, "lastgroupid", groupId+"");
                AppSettings.lastGroupId = groupId;
                pendingRunnable = null;
            }
        };
        this.handler.postDelayed(pendingRunnable, 500);
    }
  
    public void onSyncGroupFinished() {
        // Skips the controller callback once the activity is gone or finishing, because the
        // delayed post can fire after that.
        if (this.activity == null || this.finished) { return; }
        logic.syncGroupSuccess();
    }
  
    @Override
    public boolean waitForSync(long validDuration) {
        if (AppUtils.isServiceRunning(SyncService.class, this.activity)) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  onSyncGroupFinished();
                }
            }, 2000);
            return true;
        }
        return super.waitForSync(validDuration);
    }
    
    public final SyncApi.ResponseListener createVersionCheckCallback() {
      return new SyncApi.ResponseListener() {
          @Override
          public void onResponse(SyncApi.ApiResponse resp) {
            SyncApi.ApiResponse response = resp;
            if (activity == null) { return; }
            // The check time is stored in Unix seconds, and only for a successful reply.
            if (response.isSuccess()) {
              AppDatabase.updateSetting(activity, "lastversioncheck", AppUtils.getUnixTimeSeconds()+"");
              boolean hasUpdate = false;
              try {
                // optBoolean gives false when force_update is absent. getBoolean on has_new and
                // getString on latest_version throw JSONException when the key is missing, which
                // ends the handler with no dialog.
                boolean force_update = response.json.optBoolean("force_update");
                JSONObject json = response.json;
                hasUpdate = json.getBoolean("has_new");
                if (hasUpdate) {
                  String webver = json.getString("latest_version");
                  AppUtils.getPreferences(activity).edit().putString("webversion", webver).apply();
                  // A forced update shows one Update button that opens the update URL and closes
                  // this screen; otherwise a confirm dialog offers Update now or Later, and Later
                  // does nothing.
                  if (force_update) {
                    UiHelper.showMessageBoxWithButtonCancelable(activity, getString(StringRes.update_required), 
                        getString(StringRes.update_required_message), getString(StringRes.update), new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int whichButton) {
                        AppUtils.openUrl(activity, AppUtils.getAppUpdateUrl(activity));
                        WelcomeActivity.this.finish();
                      }
                    }, false);
                  } else {
                    UiHelper.showConfirmDialog(activity, getString(StringRes.update), getString(StringRes.update_available_message), 
                        getString(StringRes.update_now), getString(StringRes.later), new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int whichButton) {
                          AppUtils.openUrl(activity, AppUtils.getAppUpdateUrl(activity));
                      }
                    }, null);
                  }
                }
              } catch (JSONException e) { e.printStackTrace(); }
            }
          }
        };
    }
    
    public final SyncApi.ResponseListener createPushIdCallback() {
      return new SyncApi.ResponseListener() {
          @Override
          public void onResponse(SyncApi.ApiResponse resp) {
            SyncApi.ApiResponse response = resp;
            if (activity == null) { return; }
            // On success the token is sent again, with device type and model, only when
            // pushIdOutsync is 1, and pushid_outsync is cleared only after that second request
            // succeeds.
            if (response.isSuccess()) {
              if (AppSettings.pushIdOutsync == 1) {
                String url = "user/set-pushid.php";
                String params = "pushid=" + AppUtils.urlEncode(AppSettings.pushId);
                params += "&devicetype=android&phonemodel=" + AppUtils.urlEncode(AppUtils.getDeviceInfo());
                SyncApi.requestAsync(activity, url, params, new SyncApi.ResponseListener() {
                    @Override
                    public void onResponse(SyncApi.ApiResponse resp) {
                      SyncApi.ApiResponse pushIdResponse = resp;
                      if (pushIdResponse.isSuccess()) { 
                          AppDatabase.updateSetting(activity, "pushid_outsync", "0");
                      }
                    }
                });
              }
            } else if (response.hasStatus(-2)) {
              // Status -2 marks the token out of sync and starts a new push-token registration.
              AppDatabase.updateSetting(activity, "pushid_outsync", "1");
              AppUtils.logDebug("Requesting FCM Token...");
              FcmMessagingService.startFcmRegistration(activity);
            } else if (response.hasStatus(-3) || response.hasStatus(-4)) {
              // Status -3 selects check_pushid_error and -4 keeps check_pushid_failed; closing the
              // message box sets the notified flag.
              int errMsgResId = StringRes.check_pushid_failed;
              if (response.hasStatus(-3)) { errMsgResId = StringRes.check_pushid_error; }
              final String errMsg = WelcomeActivity.this.getString(errMsgResId);
              UiHelper.showMessageBox(activity, getString(StringRes.notice), getString(StringRes.error) + ": " + errMsg, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    AppUtils.setNotified(activity, true);
                  }
                });
            }
          }
        };
    }
    
    // === BEGIN XIAOMI AUTOSTART PROMPT
    public final void promptXiaomiAutostart() {
        boolean showFullText = AppUtils.shouldShowFullText(activity, true);
        final SharedPreferences pref = AppUtils.getPreferences(activity);
        boolean xiaomiAutostartDone = pref.getBoolean("xiaomi_autostart_done", false);
        long lastAutostartPrompt = pref.getLong("xiaomi_autostart_lastprompt", 0);
        // The prompt appears at most once per 86400 seconds. Example: last prompt at 1000 and now
        // 80000 gives 79000, so the method returns.
        if (AppUtils.getUnixTimeSeconds() - lastAutostartPrompt < 86400) { return; }
        String platform = AppUtils.getDeviceInfo().toLowerCase();
        ArrayList<String> brands = AppUtils.getAutostartBrands(this.activity);
        String possibleBrand = "";
        // The first brand from getAutostartBrands found anywhere in the lower-cased device info is
        // used; with no match possibleBrand stays empty and no dialog appears.
        for (int i = 0, length = brands.size(); i < length; i++) {
            String name = brands.get(i).toLowerCase();
            if (platform.contains(name)) { possibleBrand = name; break; }
        }
        // Once the done preference is set the prompt never shows again; the time is saved before
        // the dialog, so a dismissed prompt waits another day.
        if (possibleBrand.length() > 0 && (!xiaomiAutostartDone)) {
            pref.edit().putLong("xiaomi_autostart_lastprompt", AppUtils.getUnixTimeSeconds()).apply();
            
            possibleBrand = AppUtils.capitalize(possibleBrand);
            String message = getString((showFullText) ? StringRes.autostart_message_full : StringRes.autostart_message, possibleBrand);
            String title = getString(StringRes.autostart_title) + " (" + possibleBrand + ")";
            // Done sets the autostart-done preference for good, the guide opens the help URL, and
            // later does nothing beyond the time already saved.
            UiHelper.showThreeButtonDialog(activity, title, message, 
                getString(StringRes.autostart_done), getString(StringRes.autostart_guide), getString(StringRes.later), 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                      pref.edit().putBoolean("xiaomi_autostart_done", true).apply();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                      AppUtils.openUrl(activity, AppUtils.getHelpUrl(activity));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }
            );
        }
    }
    // === END XIAOMI AUTOSTART
    
    @Override
    public void reloadData() {
      // Nothing runs for a signed-out user.
      if (!AppSettings.isLoggedIn()) { return; }
      NotificationHelper.updateBaselineCounts();
      
      // The boolean result is ignored; the controller's page is set up whether or not a sync is
      // running.
      waitForSync(5000); // 5 second
      logic.setupPage();
      
      if (!LeafAppSDKManager.getIsSdkMode()) {
        NotificationHelper.createNotificationChannels(this);
        AppUtils.setupLocationServiceTimer(this);
        AppUtils.setupContacts(this);
      }
      
      if (!LeafAppSDKManager.getIsSdkMode()) {
        String url = "user/check-pushid.php";
        String params = "pushid=" + AppSettings.pushId + "&phonemodel=" + AppUtils.urlEncode(AppUtils.getDeviceInfo());
        SyncApi.requestAsync(this.activity, url, params, this.createPushIdCallback());
      }
      
      // check version every 24 hours
      if ((!LeafAppSDKManager.getIsSdkMode()) && AppSettings.lastVersionCheck < AppUtils.getUnixTimeSeconds() - 86400) {
        AppUtils.logDebug("last check was 24 hours or more");
        // Example: lastVersionCheck 100000 and now 190000 give 100000 < 103600, so the request is
        // sent, with an empty body.
        String url = "user/has-new-version.php";
        SyncApi.requestAsync(this.activity,url, "", this.createVersionCheckCallback());
      }
      
      if (!LeafAppSDKManager.getIsSdkMode()) {
        promptXiaomiAutostart();
      }
    }

    @Override
    public void onBackPressed() {
        if (!this.handleBackPressed()) { return; }
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View view) {
        // Every click sent to this listener is handled by the controller.
        logic.onClick(view);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logic.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        WelcomeActivity.instance = this;
        this.darkTheme = true;
        try {
          // If lookup or construction throws, the exception is only logged and logic keeps
          // whatever value it had.
          logic = (HomeMenuController) Class.forName(this.getString(StringRes.welcome_logic_class))
              .getConstructor(new Class[] {
                WelcomeActivity.class}).newInstance(this);
        } catch (Exception e) {
          AppUtils.logDebug("Failed to load logic class");
          e.printStackTrace();
        }
        // The controller is built before super.onCreate and gets its own onCreate afterwards, so
        // it exists during base setup and runs once base setup is done.
        super.onCreate(savedInstanceState);
        logic.onCreate(savedInstanceState);
        this.activity.scheduleReload();
    }
    
    @Override
    public void onDestroy() {
        // The static instance is cleared after the base teardown; logic stays set until the next
        // onCreate replaces it.
        super.onDestroy();
        WelcomeActivity.instance = null;
        logic.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
      // Only intents with extras reach super.onNewIntent. Nearby and share_event notifications
      // then bring the map screen forward, reusing a running one instead of stacking a new copy,
      // and pass on all the extras.
      if (intent != null) {
        if (intent.getExtras() != null) {
          super.onNewIntent(intent);
            
          String notifType = intent.getExtras().getString("type");
          if (notifType != null) {
            if (notifType.equals("nearby") || notifType.equals("share_event")) {
              Intent mapIntent = new Intent(activity, NearbyMapActivity.class);
              mapIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
              mapIntent.putExtras(intent.getExtras());
              activity.startActivity(mapIntent);
            }
          }
        }
      }
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume() {
      super.onResume();
      logic.onResume();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
      // The controller writes its state into the bundle before the base class saves its own.
      logic.onSaveInstanceState(outState);
      super.onSaveInstanceState(outState);
    }
}
