/*
 * Queues GetLocationService for every broadcast received, without checking the action. The
 * incoming intent's extras are not passed on.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class LocationReceiver extends support.content.receiver.BaseReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    app.util.AppUtils.logDebug("Received a Broadcast for GetLocationReceiver");

    Context ctx = context;
    Intent i = new Intent(ctx, GetLocationService.class);
    // The job id must stay the same on every enqueue of this service.
    JobIntentService.enqueueWork(ctx, GetLocationService.class, 6703, i);
  }
}
