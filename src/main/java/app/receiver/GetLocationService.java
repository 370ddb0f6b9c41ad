/*
 * Runs as a queued job that obtains one device location and posts it to user/save-location.php.
 * handleCommand checks permission, network and login, then either reuses the map screen's last
 * location or listens to the GPS and network providers, keeping the most accurate fix.
 * saveLocation stores and posts the fix, or a nudge when no fix is held. A failed check, the
 * response or the 30 s timeout calls stopWork, which releases workDone so onHandleWork returns.
 */
package app.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.address.AppDatabase;
import app.net.AppSettings;
import app.net.SyncApi;
import app.util.AppUtils;

import com.leaf.app.NearbyMapActivity;

import java.util.concurrent.CountDownLatch;

public class GetLocationService extends JobIntentService {
  private static final String TAG = "GetLocationService";

  public LocationManager locationManager;
  public LocationListener locationListener;
  public Context context = this;

  /**
   * Best fix so far. saveLocation treats a zero in any of the three as no fix.
   */
  public double accuracy;
  public double latitude;
  public double longitude;
  public boolean usingGps = false;
  public boolean usingNetwork = false;
  public boolean hasFirstFix = false;

  public Handler handler;
  /** Released by stopWork; the job waits for it, so it ends when the work does. */
  public CountDownLatch workDone;
  public boolean locationSaved = false;
  /**
   * Static; set only when a save-location response arrives and reset at the start of each job.
   */
  public static boolean posted = false;


  @Override
  public void onHandleWork(final Intent intent) {
    // Runs on the job's thread and returns once stopWork has run. The listener and the timeout
    // run on the main looper.
    workDone = new CountDownLatch(1);
    handleCommand(intent);
    try {
      workDone.await();
    }
    catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Can run more than once in a job, for instance after a response and then from the timeout.
   * Updates are removed only while both fields are set, and countDown does nothing once the count
   * is zero.
   */
  public void stopWork() {
    log("onDoneWork()");

    try {
      if (locationManager != null && locationListener != null) {
        locationManager.removeUpdates(locationListener);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    locationManager = null;
    locationListener = null;

    if (handler != null)
      handler.removeCallbacksAndMessages(null);
    stopSelf();
    // Released last, after cleanup, so onHandleWork returns only once updates and callbacks are
    // gone.
    workDone.countDown();
  }


  @SuppressLint("MissingPermission")
  public void handleCommand(Intent intent) {
    log("handleCommand()");
    // Instance fields and the static posted may still hold values from an earlier job, so each run
    // starts with no fix.
    posted = false;
    locationSaved = false;
    hasFirstFix = false;
    latitude = 0;
    longitude = 0;
    accuracy = 0;

    boolean hasLocationAccess = app.util.AppUtils.hasLocationPermission(this.context);
    if (!hasLocationAccess) {
      log("no permission to get location, quit");
      stopWork();
      return;
    }

    handler = new Handler(Looper.getMainLooper());

    try {
      if (!AppUtils.isNetworkConnected(this)) {
        log("no internet, quit");
        stopWork();
        return;
      }
      AppSettings.initVariables(this);

      if (!AppSettings.isLoggedIn()) {
        stopWork();
        return;
      }

      if (AppSettings.hasOngoingEvent == 1) {
        int emergencyCount = app.util.AppUtils.getEmergencyEventCount(context);
        log("emergency event count="+ emergencyCount);

        // With an event flagged but none counted, handleNoEmergencyEvent is called. Location
        // gathering goes on either way.
        if (emergencyCount == 0) {
          app.util.AppUtils.handleNoEmergencyEvent(context);
        }
      }

      // The map's fix is used only while its window is active, and it is cleared so a later job
      // cannot reuse it. No timeout is posted on this path, so the job ends through saveLocation
      // alone.
      if (NearbyMapActivity.instance != null && NearbyMapActivity.instance.lastLocation != null && ((com.leaf.common.view.BaseActivity)NearbyMapActivity.instance).windowActive) {
        log("using ViewMapActivity's lastMapLocation");
        latitude = NearbyMapActivity.instance.lastLocation.getLatitude();
        longitude = NearbyMapActivity.instance.lastLocation.getLongitude();
        accuracy = NearbyMapActivity.instance.lastLocation.getAccuracy();
        NearbyMapActivity.instance.lastLocation = null;
        saveLocation();
        return;
      }

      // After 30 s, posts the best fix held, or a nudge if there is none, unless a save already
      // started; then stops.
      Runnable autoKill = new Runnable() {
        public void run() {
          log("30 secs auto kill. posted = "+ posted);
          if (!posted && !locationSaved) saveLocation();
          stopWork();
        }
      };
      handler.postDelayed(autoKill, 30000);

      locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
          if (location == null) return;
          // Fixes that arrive after a save only detach the listener.
          if (locationSaved) {
            if (locationManager != null)
              locationManager.removeUpdates(locationListener);
            return;
          }

          double lat = location.getLatitude();
          double lng = location.getLongitude();
          double acc = location.getAccuracy();
          log("onLocationChanged() lat=" + lat + " ; long=" + lng + " ; acc=" + acc);

          if (!hasFirstFix) {
            hasFirstFix = true;
            latitude = lat;
            longitude = lng;
            accuracy = acc;
          }
          else {
            // A smaller accuracy value is a tighter radius. Example: fixes with accuracy 35, 50
            // and 8 keep 35, then 35 again, then 8.
            if (acc < accuracy) {
              latitude = lat;
              longitude = lng;
              accuracy = acc;
            }
          }

          // on gps, keep waiting until the best fix is within 10 metres
          if (usingGps && accuracy > 10) {
            log("using gps, acc is not accurate enough");
            return;
          }

          // Reached on the first fix when only the network provider is in use, or with GPS once
          // the best accuracy is 10 m or less. saveLocation sets locationSaved, so later fixes
          // take the early return above.
          try {
            saveLocation();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
          Log.i("onStatusChanged","onStatusChanged");
        }

        public void onProviderEnabled(String provider) {
          Log.i("onProviderEnabled","onProviderEnabled");
        }

        public void onProviderDisabled(String provider) {
          Log.i("OnProviderDisabled","OnProviderDisabled");
        }
      };

      locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

      try {
        // GPS is used when it appears in AppSettings.locationProviders or an event is ongoing, and
        // only if the device has it enabled. If the check throws, usingGps stays false.
        usingGps = (AppSettings.locationProviders.contains(LocationManager.GPS_PROVIDER) || AppSettings.hasOngoingEvent == 1) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      } catch (Exception e) {}

      try {
        usingNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      }
      catch (Exception e) {}

      if ( !usingGps && !usingNetwork ) {
        log("no location access settings enabled");
        stopWork();
        return;
      }

      // Fixes arrive on the main looper, the same thread as the handler, so listener calls and
      // autoKill never overlap on the shared fields.
      Looper looper = Looper.getMainLooper();

      try {
        if (usingGps) {
          log("using GPS provider");
          try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, looper);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }

        if (usingNetwork) {
          log("using network provider");
          // If this throws, the catch below logs it, and the posted autoKill still ends the job at
          // the latest.
          locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, looper);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }


  public final void log(String msg) {
    app.util.AppUtils.logDebug(TAG +": "+ msg);
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    log(TAG +" destroyed.");
  }


  /**
   * Both start paths hand the intent to JobIntentService, which runs onHandleWork off the main
   * thread.
   */
  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, flags, startId);
  }


  /**
   * Marks the save as started first, so later fixes and autoKill do not save again. If a response
   * has already arrived, it only stops.
   */
  public final void saveLocation() {
    locationSaved = true;
    if (posted) {
      stopWork();
      return;
    }

    // With providers configured, a nudge=1 request is posted instead of coordinates. Otherwise the
    // job stops without posting.
    if (latitude == 0 || longitude == 0 || accuracy == 0) {
      log("saveLocation() prob lat="+ latitude +" ; lng="+ longitude +" ; acc="+ accuracy);
      if (AppSettings.locationProviders.length() > 0) {
        SyncApi.requestAsync(context, "user/save-location.php", "nudge=1", new SyncApi.ResponseListener() {
          @Override
          public void onResponse(SyncApi.ApiResponse response) {
            posted = true;
            stopWork();
          }
        });

      }
      else {
        stopWork();
      }

      return;
    }

    log("saveLocation()");

    // Stored as "lat,lng,acc", for example "1.5,2.5,12.0". This happens before the request, so the
    // local copy stays whatever the request's outcome.
    AppSettings.lastLocation = latitude +","+ longitude +","+ accuracy;
    AppDatabase.updateSetting(context, "lastlocation", AppSettings.lastLocation);

    AppSettings.lastLocationDate = System.currentTimeMillis();
    AppDatabase.updateSetting(context, "last_location_date", AppSettings.lastLocationDate +"");

    String params = "lat="+ latitude +"&long="+ longitude +"&acc="+ accuracy;
    SyncApi.requestAsync(context, "user/save-location.php", params, new SyncApi.ResponseListener() {
      @Override
      public void onResponse(SyncApi.ApiResponse response) {
        // Any response, whatever its content, marks the post as done and ends the job.
        posted = true;
        stopWork();
      }
    });
  }
}
