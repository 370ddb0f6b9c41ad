/*
 * Reacts to connectivity-change broadcasts. When there is no network, it tells any open incoming
 * or outgoing SIP call screen. When the network is back, it sends pending reports and queues
 * RefreshAllService, at most once per 4 seconds and only if that service is not already running.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.JobIntentService;

import app.util.AppUtils;
import app.net.SyncApi;

import com.leaf.app.service.RefreshAllService;
import com.leaf.app.sip.SIPInActivity;
import com.leaf.app.sip.SIPOutActivity;

public class ConnectionReceiver extends support.content.receiver.BaseReceiver {
  /**
   * Static, so the time survives across receiver instances, which Android creates per broadcast. 0
   * means no run yet in this process.
   */
  public static long lastRunMillis = 0;


  @Override
  public void onReceive(Context context, Intent intent) {
    app.util.AppUtils.logDebug("Received ConnectionReceiver broadcast.");

    String action = intent.getAction();
    if (action == null) return;
    if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) return;

    ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = conn.getActiveNetworkInfo();
    // A network that is still connecting counts as connected.
    boolean isConnected = info != null ? info.isConnectedOrConnecting() : false;

    if (info == null || !isConnected) {
      app.util.AppUtils.logDebug("Still no connection");

      if (SIPInActivity.getInstance() != null) {
        SIPInActivity.getInstance().onConnectionLost();
      }
      if (SIPOutActivity.getInstance() != null) {
        SIPOutActivity.getInstance().onConnectionLost();
      }

      return;
    }

    // Example: an accepted run at 10000 ms and a broadcast at 12500 ms give 2500 < 4000, so it
    // returns. Only accepted runs update the time, so the window counts from the last one.
    if (lastRunMillis != 0 && System.currentTimeMillis() - lastRunMillis < 4000) {
      app.util.AppUtils.logDebug("ConnectionReceiver last run within 4 secs. return.");
      return;
    }

    app.util.AppUtils.logDebug("Connection is back");
    lastRunMillis = System.currentTimeMillis();
    SyncApi.sendPendingReport(context);


    boolean jobRunning = AppUtils.isServiceRunning(RefreshAllService.class, context);
    if (jobRunning) {
      app.util.AppUtils.logDebug("RefreshAllService is already running. skip.");
      return;
    }

    try {
      Intent i = new Intent(context, RefreshAllService.class);
      // JobIntentService expects the same job id on every enqueue for a given service class. Any
      // exception from the enqueue is dropped.
      JobIntentService.enqueueWork(context, RefreshAllService.class, 6702, i);
    }
    catch (Exception e) {
    }
  }
}
