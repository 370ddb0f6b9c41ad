/*
 * Lists permission toggles as checkbox rows whose checked state shows whether each permission is
 * currently granted. The rows are overlay drawing on SDK 29 and later, contacts and location, plus
 * microphone and camera on Marshmallow or later. reloadData clears and rebuilds the list, and
 * onResume calls it again. On Marshmallow or later, each listener undoes the user's tap. It then
 * either requests the permission through __requestPermission, whose callbacks reload the list or
 * open the app settings, or opens the app settings directly when the permission is already
 * granted. Before Marshmallow, the contacts and location toggles store the choice as a boolean
 * preference instead.
 */
package com.leaf.app.settings;

import app.model.BaseActivity;
import app.util.AppUtils;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import app.form.CheckBoxRow;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

public class PermissionSettingsActivity extends BaseActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(ViewResIds.activity_list);
    setSideMenuEnabled(false, true);
    setTitleResource(StringRes.permission_settings_title);
    scheduleReload();
  }

  @Override
  public void reloadData() {
    LinearLayout list = (LinearLayout) findViewById(ViewIds.list_container);

    // Clearing first stops repeated reloads, from onResume and permission callbacks, from stacking
    // duplicate rows.
    list.removeAllViews();

    if (AppUtils.isSdkAtLeast(29)) {
      OnCheckedChangeListener drawOverOthersListener = new  OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton item, boolean value) {
          // Reverting the tap keeps the box showing the real state. The overlay grant changes only
          // in the system screen, and the row is rebuilt from canDrawOverlays on the next reload.
          item.setChecked(!value);

          Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
          // The "package:" URI points the overlay settings screen at this app.
          intent.setData(Uri.parse("package:" + getPackageName()));
          startActivityForResult(intent, 0);
        }
      };

      CheckBoxRow row = new CheckBoxRow(activity, list, getString(StringRes.draw_over_apps_title), getString(StringRes.draw_over_apps_description), android.provider.Settings.canDrawOverlays(activity), drawOverOthersListener);
      list.addView(row.inflate());
    }

    OnCheckedChangeListener contactListener = new  OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final CompoundButton item, boolean value) {
        // On Marshmallow or later the box is reset and the runtime permission flow runs. On
        // earlier versions the tap is kept and saved as the "allow_get_contacts" preference.
        if (AppUtils.isMarshmallowOrLater()) {
          item.setChecked(!value);

          String READ_CONTACTS = "android.permission.READ_CONTACTS";
          // A missing grant is requested with a reload callback and a fallback that opens the app
          // settings. An existing grant goes straight to the app settings page.
          if (!AppUtils.hasContactsPermission(activity))
            PermissionSettingsActivity.this.__requestPermission(READ_CONTACTS, new Runnable() {
              public void run() {
                PermissionSettingsActivity.this.reloadData();
              }
            }, new Runnable() {
              public void run() {
                AppUtils.openAppSettings(activity);
              }
            }, StringRes.contacts_description, false);
          else
            AppUtils.openAppSettings(activity);
        }
        else
          AppUtils.getPreferences(activity).edit().putBoolean("allow_get_contacts", value).apply();
      }
    };

    boolean isChecked = AppUtils.hasContactsPermission(activity);
    CheckBoxRow contactsPrivacyRow = new CheckBoxRow(activity, list, getString(StringRes.contacts_title), getString(StringRes.contacts_description), isChecked, contactListener);
    list.addView(contactsPrivacyRow.inflate());

    OnCheckedChangeListener locationListener = new  OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final CompoundButton item, boolean value) {
        if (AppUtils.isMarshmallowOrLater()) {
          item.setChecked(!value);

          // Follows the same flow as contacts, for coarse location, saving "allow_get_location"
          // before Marshmallow.
          String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
          if (!AppUtils.hasLocationPermission(activity))
            PermissionSettingsActivity.this.__requestPermission(ACCESS_COARSE_LOCATION, new Runnable() {
              public void run() {
                PermissionSettingsActivity.this.reloadData();
              }
            }, new Runnable() {
              public void run() {
                AppUtils.openAppSettings(activity);
              }
            }, StringRes.location_description, false);
          else
            AppUtils.openAppSettings(activity);
        }
        else
          AppUtils.getPreferences(activity).edit().putBoolean("allow_get_location", value).apply();
      }
    };

    CheckBoxRow locationPrivacyRow = new CheckBoxRow(activity, list, getString(StringRes.location_title), getString(StringRes.location_description), AppUtils.hasLocationPermission(activity), locationListener);
    list.addView(locationPrivacyRow.inflate());

    // These rows exist only on Marshmallow or later, so their listeners need no preference branch
    // for older versions.
    if (AppUtils.isMarshmallowOrLater()) {
      OnCheckedChangeListener listener = new  OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton item, boolean value) {
          item.setChecked(!value);

          String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
          if (!AppUtils.hasRecordAudioPermission(activity))
            PermissionSettingsActivity.this.__requestPermission(RECORD_AUDIO, new Runnable() {
              public void run() {
                PermissionSettingsActivity.this.reloadData();
              }
            }, new Runnable() {
              public void run() {
                AppUtils.openAppSettings(activity);
              }
            }, StringRes.microphone_description, false);
          else
            AppUtils.openAppSettings(activity);

        }
      };

      CheckBoxRow row = new CheckBoxRow(activity, list, getString(StringRes.microphone_title), getString(StringRes.microphone_description), AppUtils.hasRecordAudioPermission(activity), listener);
      list.addView(row.inflate());
    }

    if (AppUtils.isMarshmallowOrLater()) {
      OnCheckedChangeListener listener = new  OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton item, boolean value) {
          item.setChecked(!value);

          String CAMERA = "android.permission.CAMERA";
          if (!AppUtils.hasCameraPermission(activity))
            PermissionSettingsActivity.this.__requestPermission(CAMERA, new Runnable() {
              public void run() {
                PermissionSettingsActivity.this.reloadData();
              }
            }, new Runnable() {
              public void run() {
                AppUtils.openAppSettings(activity);
              }
            }, StringRes.camera_description, false);
          else
            AppUtils.openAppSettings(activity);

        }
      };

      CheckBoxRow row = new CheckBoxRow(activity, list, getString(StringRes.camera_title), getString(StringRes.camera_description), AppUtils.hasCameraPermission(activity), listener);
      list.addView(row.inflate());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Rebuilding on resume picks up changes made in the overlay or app settings screens opened
    // from the rows.
    reloadData();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override public void onBackPressed() {
    if (!handleBackPressed())
      return;
    super.onBackPressed();
  }
}
