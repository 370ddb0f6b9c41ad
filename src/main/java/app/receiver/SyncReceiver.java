/*
 * Hands every received broadcast to SyncService as queued background work, using a fresh intent
 * with no extras.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.leaf.app.service.SyncService;

import app.util.AppUtils;
import support.content.receiver.BaseReceiver;

public class SyncReceiver extends BaseReceiver
{
    @Override public void onReceive(Context context, Intent intent)
    {
        AppUtils.logDebug("Acme SyncReceiver Broadcast received.");
        // JobIntentService requires every enqueue for SyncService to use the same job id, here
        // 6701.
        JobIntentService.enqueueWork(context, SyncService.class, 6701, new Intent(context,SyncService.class));
    }
}
