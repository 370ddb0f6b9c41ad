/*
 * Shows an outgoing SIP call screen. onCreate checks the network, reads the callee from the
 * extras, builds a call id and shows a photo, then starts refresh polling and a 60-second
 * no-answer timeout. The SIP call is placed only when a matching "callback" notification reaches
 * onCallbackReceived with registration, a SIP address and no call yet placed. Reaching CONNECTED
 * cancels the timeout. The hangup button, the timeout and a hangup notification all end in
 * hideCallButtons, which tears down once, tells the other party, reports to the server and
 * finishes after two seconds.
 */
package com.leaf.app.sip;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.call.IncomingCallActivity;
import app.net.AppSettings;
import app.net.SyncApi;
import app.util.AppUtils;
import app.util.UiHelper;
import app.util.codec.StringCodec;

import com.leaf.app.util.PushManager;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import org.json.JSONException;
import org.json.JSONObject;

public class SIPOutActivity extends IncomingCallActivity {

	public static SIPOutActivity instance;
	public int groupId;
	/**
	 * Kept in a field so callStateChanged can remove the pending timeout.
	 */
	public Runnable timeoutRunnable;
	
	public static SIPOutActivity getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logSip("oncreate sip call out");
		super.onCreate(savedInstanceState);
		SIPOutActivity.instance = this;
		
		// With no network, only a dialog is shown whose button finishes the activity; no layout is
		// set.
		if (!AppUtils.isNetworkConnected(activity)) {
			UiHelper.showMessageBoxRes(activity, StringRes.noNetworkTitle,
					StringRes.noNetworkMessage, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							activity.finish();
						}
					});
			return;
		}
		
		String callerName;
		try {
			callerName = getIntent().getStringExtra("name");
			callVarUserId = getIntent().getIntExtra("userid", 0);
			callVarGuardId = getIntent().getIntExtra("guardid", 0);
			// Only guard calls set the group, SIP and XMPP addresses and guard user id here; a
			// missing or undecodable address finishes the activity.
			if (callVarGuardId > 0) {
				groupId = getIntent().getIntExtra("groupid", 0);
				otherPartySipAddress = "sip:" + new String(StringCodec.decodeBytes(getIntent().getStringExtra("sipaddress")), "UTF-8");
				otherPartyXmppAddress = getIntent().getStringExtra("xmppaddress");
				callVarGuardUserId = getIntent().getIntExtra("guarduserid", 0);
			}			
		} catch (Exception e) {
			this.finish();
			return;
		}

		if (callerName == null) {
			this.finish();
			return;
		}
		// The id joins the seconds since epoch, this user's id and the larger callee id with no
		// separators; for example, 1000 seconds, user 12 and guard 34 give "10001234".
		this.callId = "" + (System.currentTimeMillis() / 1000L) + AppSettings.userId + Math.max(callVarUserId, callVarGuardId);
		logSip("SIPOut onCreate() cid = " + this.callId + " ; userid = " + this.callVarUserId + " ; guardid = " + this.callVarGuardId);
		setContentView(ViewResIds.sipOut);
		this.adjustLayoutSize();
		this.showStatusResource(StringRes.callInitializing);
		((TextView) findViewById(ViewIds.callerNameText)).setText(callerName);						
		int mypicsize = UiHelper.dpToPx(activity, 180);
		MyImageView profpic = (MyImageView) findViewById(ViewIds.profilePhoto);
		profpic.enableFullscreenOnClick(profpic);
		if (callVarUserId > 0) {
			profpic.autoLoad = false;
			profpic.setProfilePhoto(callVarUserId, mypicsize);									
			profpic.autoLoad = true;
			profpic.fadeIn = false;
			profpic.setUrlWithSize(activity.getString(StringRes.baseUrl) + "user/get-profile-photo.php?userid=" + callVarUserId,
					DrawableResIds.defaultProfilePhoto, "userb-", mypicsize, mypicsize);
		}
		else {
			// Without a user id, the group photo is shown instead.
			profpic.setGroupPhoto(groupId, mypicsize);
		}
		
		findViewById(ViewIds.hangupButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logSip("hangup btn pressed");
				callController.terminateActiveCall();
				SIPOutActivity.this.hideCallButtons(StringRes.callEnded);
			}
		});

		this.pollCallRefresh();
		
		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				logSip("no response timeout");
				SIPOutActivity.this.hideCallButtons(StringRes.noAnswer);
			}
		};
		// 60000 ms means the call ends as unanswered after 60 seconds unless it connects first.
		this.handler.postDelayed(timeoutRunnable, 60000);
		this.reloadData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (finished) instance = null;
		AppUtils.logDebug("sipOutActivity onPause() finished=" + finished);
	}
	
	@Override
	public void onCallbackReceived() {
		logSip("received callback");
		this.refreshStopped = true;
		// Polling stops even when the call can't be placed; callHandled ensures at most one
		// placeCall.
		if (!this.registered || this.otherPartySipAddress == null || this.otherPartySipAddress.length() == 0 || this.callHandled) {
			return;
		}
		this.callHandled = true;
		logSip("ready to make call now");
		this.pendingCall = this.callController.placeCall(this.otherPartySipAddress, "");
		this.callController.routeAudioToSpeaker(this.speakerOn);
	}

	/** Once the call connects, the no-answer timeout no longer ends it. */
	@Override
	public void callStateChanged(d.a.a.c_2 call, d.a.a.c_2.State state) {
		if (state == d.a.a.c_2.State.CONNECTED) this.handler.removeCallbacks(timeoutRunnable);
		super.callStateChanged(call, state);
	}

	@Override
	public void hideCallButtons(int hangupWhy) {
		SIPOutActivity.instance = null;
		if (this.keepNotification) {
			return;
		}
		this.keepNotification = true;
		super.hideCallButtons(hangupWhy);
		
		SIPOutActivity.this.playCallEndedSound(activity);
		AppUtils.vibrate(activity, 50);
		// A hangup before connecting shows noAnswer instead of callEnded; other reasons are shown
		// as given.
		this.showStatusResource(!this.callConnected && hangupWhy == StringRes.callEnded ? StringRes.noAnswer : hangupWhy);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					findViewById(ViewIds.callButtonsLayout).setVisibility(View.GONE);
					findViewById(ViewIds.callControlsLayout).setVisibility(View.GONE);
				} catch (Exception e) {}
			}
		});
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SIPOutActivity.this.finish();
			}
		}, 2000);

		SIPOutActivity.this.stopRingtone();
	
		// Hangup other party as well
		if (callVarUserId > 0) {
			try {
				JSONObject json = new JSONObject();
				json.put("msg", "sipresp");
				json.put("cid", this.callId);
				json.put("action", "hangup");
				PushManager.pushToIntTarget(activity, callVarUserId, json, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if (otherPartyXmppAddress != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("msg", "sipresp");
				json.put("cid", this.callId);
				json.put("action", "hangup");
				PushManager.pushToStringTarget(activity, otherPartyXmppAddress, json, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The report has the connected and registered flags but no pressed button; its response is
		// ignored.
		String requestData = "theuserid=" + this.callVarUserId + "&cid=" + this.callId + "&action=hangup&connected=" + (callConnected ? "1" : "0") +
				"&registered=" + (registered ? 1 : 0);
		SyncApi.requestAsync(activity, "sip/respond.php", requestData, null);		
	}

	@Override
	public void onNotified(String type, JSONObject data) {
		// optString gives "" for a missing cid, so such messages simply don't match this call.
		if (activity == null || data == null) {
			return;
		}
		if (type.equals("hangupcall")) {
			if (data.optString("cid").equals(this.callId)) {
				this.hideCallButtons(StringRes.callEnded);
			}			
		}
		else if (type.equals("callback")) {
			if (data.optString("cid").equals(this.callId)) {
				this.onCallbackReceived();
			}
		}
	}
}
