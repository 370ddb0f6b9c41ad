/*
 * Runs a group sync on the job's thread and then reports it, either through the Messenger the
 * intent carries or to the live WelcomeActivity. It then counts pending join-group requests across
 * all groups and shows one notification with that count. When the user is not logged in, it stops
 * before syncing.
 */
package com.leaf.app.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.JobIntentService;

import com.google.android.gms.common.annotation.KeepName;
import com.leaf.app.WelcomeActivity;

import app.address.AppDatabase;
import app.net.AppSettings;
import app.util.AppUtils;
import app.net.NotificationHelper;
import app.receiver.GroupSyncApi;
import com.leaf.common.db.BaseDatabase;

@KeepName
public class SyncService extends JobIntentService {
	
	public Intent intent;
	public Context context = this;
	public int previousCount = 0;

	@Override
	public void onHandleWork(Intent intent) {
		context = this;
		this.intent = intent;
		runSync();
	}

	public void runSync() {
		
		AppSettings.initVariables(context);
		
		// check login status
		if (AppSettings.isLoggedIn() == false) {
			stopSelf();
			return;
		}
		
		AppUtils.logDebug("SyncService start.");

		doSync();
	}

	public final void doSync() {
		
		// previousCount is reset here and nothing raises it, so any nonzero count is notified in
		// full.
		previousCount = 0;
		
		try {
			
			GroupSyncApi.startSynchronous(context);
		
			// A null intent notifies no one.
			if (intent != null) {
				
				// The Messenger is read from the extra keyed by this class's full name, and the
				// message carries only the intent's type extra in a Bundle.
				if (intent.getBooleanExtra("notify_activity_when_done", false) == true) {
					
					AppUtils.logDebug("SyncService: Notify Activity");
		
					// Retrieve the messenger that was used to send us here
		            Messenger messenger = (Messenger) intent.getExtras().get("com.leaf.app.service.SyncService");
		
		            // Create a Message carrying the sync type
		            Message msg = Message.obtain();
		            Bundle bundle = new Bundle();
		            bundle.putString("type", intent.getStringExtra("type"));
		            msg.setData(bundle);
		
		            // Send the message
		            try {
		                messenger.send(msg);
		            } catch (RemoteException re) {
		                // Nothing we can do here other than print the stacktrace
		                re.printStackTrace();
		            }
				
				} else {
					
					WelcomeActivity activity = WelcomeActivity.instance;
					if (activity != null) {
						// onSyncGroupFinished is called only when a WelcomeActivity instance
						// exists and its finished flag is false.
						if (activity.finished == false) {
							activity.onSyncGroupFinished();
						}
					}
				}
			}
			
			BaseDatabase db = AppDatabase.getInstance(context);

			try {
				
				AppUtils.logDebug("SyncService: check join group requests");
				
				db.beginTransaction(false);

				int count = 0;
				
				Cursor row = db.rawQuery("SELECT requestedtojoin FROM groups");
				try {
		
				if (row.getCount() > 0) {
					row.moveToFirst();
		
					while (row.isAfterLast() == false) { 
						
						String requestedtojoin = row.getString(row.getColumnIndex("requestedtojoin"));
						
						// Each row's value is a comma-separated list, so "3,7" adds 2 and an empty
						// string adds nothing; rows "3,7", "" and "12" give a count of 3.
						if (requestedtojoin.length() != 0) {
							
							String[] tmp = requestedtojoin.split(",");
							
							count += tmp.length;
						}
						
						row.moveToNext();
					}
				}
				} finally {
					row.close();
				}
			    
				if (count > previousCount) {
					NotificationHelper.showJoinGroupRequestNotification(context, count - previousCount);
				}
				
				// If the query or the notification throws, this is skipped, and endTransaction in
				// the finally closes the transaction without marking it successful. The outer
				// catch prints the error and stopSelf still runs.
				db.markTransactionSuccessful();
			
			} finally {
				db.endTransaction();
			}
	        
		} catch (Exception e) {
			e.printStackTrace();
		}

		AppUtils.logDebug("End of SyncService. stopSelf()..");
		stopSelf();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtils.logDebug("SyncService completed. onDestroy()");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

}
