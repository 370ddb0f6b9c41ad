package com.leaf.app.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.android.gms.common.annotation.KeepName;

import app.net.AppSettings;
import app.util.AppUtils;
import app.net.SyncApi;
import app.nfc.NfcCheckInActivity;

import java.util.concurrent.CountDownLatch;

/**
 * Refreshes in a single request:
 * 
 * - all chat
 * - all smartlock
 * - emergency chat (when enabled)
 * - my setting
 * - announcement
 * - calendar
 */
@KeepName
public class RefreshAllService extends JobIntentService {
	
	/**
	 * Reassigned in onHandleWork. contextOf reads it from the response callback.
	 */
	public Context context = this;

	@Override
	public void onHandleWork(Intent intent) {
		log("onHandleWork");
		context = this;
		// refreshAll runs on the job's thread and returns once the response is applied, so the job
		// ends when the refresh does.
		refreshAll();
	}

	@SuppressLint("NewApi")
	public void refreshAll() {
		
		if (checkWhetherToRun() == false) {
			return;
		}

		log("started");
		
		// Each section's query is URL-encoded into one parameter of a single request, e.g.
		// "param_refreshchat=...&param_refreshsmartlock=get%3D1".
		String getQuery = "";
		
		// -------------- chat
		String param = SyncApi.buildLastChatIdQuery(context);
		getQuery += "param_refreshchat=" + AppUtils.urlEncode(param);

		// -------------- smartlock
		param = "get=1";
		getQuery += "&param_refreshsmartlock=" + AppUtils.urlEncode(param);

		if (AppSettings.enableEmergencyReceive == 1) {
			
			// -------------- emergency chat
			param = SyncApi.buildEmergencyChatQuery(context);
			getQuery += "&param_refreshemergencychat=" + AppUtils.urlEncode(param);
		}
		
		// -------------- my profile status
		NfcCheckInActivity.OfflineTouches offlineTouches = NfcCheckInActivity.collectOfflineTouches(context);
		param = SyncApi.buildSettingsQuery(context, offlineTouches);
		getQuery += "&param_refreshsetting=" + AppUtils.urlEncode(param);

		// -------------- announcement
		param = SyncApi.buildAnnouncementPayload(context, false).buildQueryString();
		getQuery += "&param_refreshannouncement=" + AppUtils.urlEncode(param);
		
		// -------------- calendar
		param = SyncApi.buildCalendarSyncQuery(context);
		getQuery += "&param_refreshcalendar=" + AppUtils.urlEncode(param);
		
		final CountDownLatch applied = new CountDownLatch(1);
		SyncApi.requestAsync(context, "user/refresh-all.php", getQuery, new SyncApi.ResponseListener() {
			
				@Override
				public void onResponse(SyncApi.ApiResponse response) {
				
					SyncApi.ApiResponse syncResponse;
					
					// Each section has its own try, so one failing section does not stop the
					// others from being applied.
					try { // -------------- chat
						syncResponse = new SyncApi.ApiResponse(contextOf(RefreshAllService.this), response.json.optString("refreshchat_response"));
			    		SyncApi.applyChatSync(contextOf(RefreshAllService.this), syncResponse, null);
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    	}
					
					try { // -------------- smartlock
			    		syncResponse = new SyncApi.ApiResponse(contextOf(RefreshAllService.this), response.json.optString("refreshsmartlock_response"));
			    		SyncApi.applySmartDoorSync(contextOf(RefreshAllService.this), syncResponse, null);
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    	}

					// The flag is read again here. The emergency response is applied only if the
					// setting is still enabled.
					if (AppSettings.enableEmergencyReceive == 1) {
						try { // -------------- emergency chat
				    		syncResponse = new SyncApi.ApiResponse(contextOf(RefreshAllService.this), response.json.optString("refreshemergencychat_response"));
				    		SyncApi.applyEmergencyChatSync(contextOf(RefreshAllService.this), syncResponse);
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    	}
					}
					
					try { // -------------- my profile status
						syncResponse = new SyncApi.ApiResponse(contextOf(RefreshAllService.this), response.json.optString("refreshsetting_response"));
			            SyncApi.applySettingsSync(contextOf(RefreshAllService.this), syncResponse, offlineTouches, null, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try { // -------------- announcement
						syncResponse = new SyncApi.ApiResponse(contextOf(RefreshAllService.this), response.json.optString("refreshannouncement_response"));
			            SyncApi.applyAnnouncementSync(contextOf(RefreshAllService.this), syncResponse, null, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try { // -------------- calendar
						syncResponse = new SyncApi.ApiResponse(contextOf(RefreshAllService.this), response.json.optString("refreshcalendar_response"));
			            SyncApi.applyCalendarSync(contextOf(RefreshAllService.this), syncResponse, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					applied.countDown();
				}
			});
			
		// This runs as soon as requestAsync returns. onResponse runs later, on the main thread,
		// and the job waits for it.
		SyncApi.sendPendingReport(context);
		try {
			applied.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		stopSelf();
		
	}
	
	/**
	 * Static, so the one-minute throttle covers every instance in the process. A value of 0 means
	 * no run yet.
	 */
	public static long lastRefreshTime = 0;
	
	/**
	 * Returns false, after stopping the service, when the refresh must not run.
	 */
	private boolean checkWhetherToRun() {
		
		// skip if the last run was less than a minute ago
		if (lastRefreshTime > 0) {
			// E.g. a call 45000 ms after the last run is skipped, while a call after 60000 ms or
			// more runs.
			long timeDiff = System.currentTimeMillis() - lastRefreshTime;
			
			if (timeDiff < 60000) {
				log("last run within 1 min. return.");
				stopSelf();
				return false;
			}
		}
		// Set before the login check, so a logged-out attempt also starts the one-minute window.
		lastRefreshTime = System.currentTimeMillis();
	
		AppSettings.initVariables(context);
		
		// check login status
		if (AppSettings.isLoggedIn() == false) {
			stopSelf();
			return false;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
	}
	
	public final void log(String msg) {
		AppUtils.logDebug("RefreshAllService: " + msg);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Let JobIntentService queue the work so it runs in onHandleWork off the main thread.
		return super.onStartCommand(intent, flags, startId);
	}
	
	public static Context contextOf(RefreshAllService refreshAllService) {
		return refreshAllService.context;
	}

}
