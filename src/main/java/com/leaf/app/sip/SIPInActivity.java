/*
 * Shows an incoming SIP call screen built from intent extras, and starts the SIP leg only once
 * four conditions hold together: a "callback" (ready) signal, the user's answer, SIP registration
 * and a known peer SIP address. onCreate reads the extras, drops calls already hung up, and picks
 * the plain or visitor layout; reloadData then wires the buttons and starts ringing and polling.
 * The answer button, onCallbackReceived and the address lookup all go through tryMakeCall, which
 * starts the call at most once via callHandled. hideCallButtons tears down once: it reports to the
 * server, tells the peer and finishes after two seconds. For visitor calls, applyEntryDecision
 * sends the allow/deny choice by push, HTTP and chat message.
 */
package com.leaf.app.sip;

import app.call.IncomingCallActivity;
import app.net.AppSettings;
import app.net.NotificationHelper;
import app.net.SyncApi;
import app.util.AppUtils;
import app.util.UiHelper;
import app.util.codec.StringCodec;

import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.leaf.app.util.PushManager;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.RawResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.cctv.view.CctvView;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import sip.chat.ChatRoom;

public class SIPInActivity extends IncomingCallActivity {

	/**
	 * Set in onCreate and cleared in hideCallButtons, onDestroy and onPause once finished, so
	 * callers of getInstance must expect null.
	 */
	public static SIPInActivity instance;
	public boolean video;
	public CctvView cctvView;
	public String videoUrl;
	public String videoLocalUrl;
	public String videoCodec;
	public String videoType;
	public boolean web;
	public boolean exe;
	
	/**
	 * Holds "answer" or "hangup" from the pre-answer buttons and is sent as buttonpressed in the
	 * hangup report; it stays empty if neither was pressed.
	 */
	public String buttonPressed = "";
	
	public ChatRoom chatRoom;
	public int groupId;
	/**
	 * Set only by the answer button; it is one of tryMakeCall's gates.
	 */
	public boolean accepted = false;
	/**
	 * Set from the "ready" extra, by web or exe calls, by a callback notification, or by an
	 * earlier recorded callback push.
	 */
	public boolean callbackReceived = false;
	public boolean allowVisitor = false;
	/**
	 * Together with allowVisitor, this makes a hangup wait until an entry decision exists.
	 */
	public boolean allowVisitorComp = false;
	/**
	 * Empty until applyEntryDecision sets "allowentry" or "disallowentry"; onHangupPressed only
	 * checks its length.
	 */
	public String entryAction = "";
	/**
	 * Id of the hangup button whose press was deferred, clicked again once the decision succeeds;
	 * 0 means nothing is pending.
	 */
	public int pendingViewId = 0;
	/**
	 * When true, any entry decision also hangs up the call at once.
	 */
	public boolean hangupOnceAllowVisitor  = false;
	public String visitorName;
	public String visitorVehicleNo;
	
	public static SIPInActivity getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logSip("oncreate sip call-in");
		super.onCreate(savedInstanceState);
		SIPInActivity.instance = this;
		String callerName;
		// Any exception while reading extras finishes the activity before a layout is set.
		try {
			this.callId = getIntent().getStringExtra("cid");
			callerName = getIntent().getStringExtra("name");
			this.callVarUserId = getIntent().getIntExtra("userid", 0);
			this.callVarGuardId = getIntent().getIntExtra("guardid", 0);
			this.groupId = getIntent().getIntExtra("groupid", 0);
			this.video = getIntent().getBooleanExtra("video", false);
			this.allowVisitor = getIntent().getBooleanExtra("allowvisitor", false);
			this.allowVisitorComp = getIntent().getBooleanExtra("allowvisitor_comp", false);
			this.hangupOnceAllowVisitor = getIntent().getBooleanExtra("hangup_once_allowvisitor", false);
			this.videoUrl = getIntent().getStringExtra("videourl");
			this.videoLocalUrl = getIntent().getStringExtra("videolocalurl");
			this.videoCodec = getIntent().getStringExtra("videoc");
			this.videoType = getIntent().getStringExtra("videotype");
			this.web = getIntent().getBooleanExtra("web", false);
			this.exe = getIntent().getBooleanExtra("exe", false);
			this.otherPartyXmppAddress = getIntent().getStringExtra("xmppaddress");
			this.otherPartySipAddress = getIntent().getStringExtra("sipaddress");
			// The address arrives encoded and is decoded as UTF-8 with "sip:" in front; on failure
			// the raw value stays, without the prefix, and is only shown in debug mode.
			if (this.otherPartySipAddress != null && this.otherPartySipAddress.length() > 0) {
				try {
					this.otherPartySipAddress = "sip:" + new String(StringCodec.decodeBytes(this.otherPartySipAddress), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
					if (AppUtils.isDebugMode()) {
						AppUtils.showLongToast(activity, this.otherPartySipAddress);
					}
				}
			}
			// A "ready" value of 1 means the callback came before this screen opened.
			this.callbackReceived = getIntent().getIntExtra("ready", 0) == 1;
			
			if (this.allowVisitor) {
				this.visitorName = getIntent().getStringExtra("v_name");
				this.visitorVehicleNo = getIntent().getStringExtra("v_vehicleno");
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
		
		// A call id and a caller name are required; a null name finishes the activity, but an
		// empty name is accepted.
		if (this.callId == null || this.callId.length() == 0 || callerName == null) {
			finish();
			return;
		}
		
		// dismiss possible notification
		NotificationHelper.cancelNotification(activity, ("sipcall" + this.callId).hashCode());
		
		// A hangup push already recorded for this call id means the caller gave up before the
		// screen opened.
		if (PushManager.checkAndRecordReceivedPush(activity, "siphangup" + this.callId, false)) {
			logSip("cid " + callId + " alrd hungup earlier. finish()");
			finish();
			return;
		}
		// Both layouts hold the cctvView id, so video works for visitor calls too.
		if (!allowVisitor) {
			setContentView(ViewResIds.sipIn);		
			cctvView = (CctvView) findViewById(ViewIds.cctvView);
		}
		else {
			setContentView(ViewResIds.sipInVisitor);
			cctvView = (CctvView) findViewById(ViewIds.cctvView);
			this.__setText(ViewIds.callTitleText, StringRes.visitorCallTitle);
			
			this.findViewById(ViewIds.allowEntryButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					applyEntryDecision(true);
				}
			});
		
			this.findViewById(ViewIds.denyEntryButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					applyEntryDecision(false);
				}
			});
			
			// Without a visitor name the default message stays. With one, the text is the name
			// label and name, a newline, then the vehicle label and number if present, in 15sp.
			String visitorMsg = getString(StringRes.visitorDefaultMessage);
			if (visitorName != null && visitorName.length() > 0) {
				visitorMsg = getString(StringRes.visitorNameLabel) + ": " + visitorName + "\n";
				if (visitorVehicleNo != null && visitorVehicleNo.length() > 0) {
					visitorMsg += getString(StringRes.vehicleNoLabel) + ": " + visitorVehicleNo;
				}
				TextView tvVisitorDetails = (TextView) findViewById(ViewIds.visitorDetailsText);
				tvVisitorDetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			}
			
			this.__setText(ViewIds.visitorDetailsText, visitorMsg);
		}
		
		this.adjustLayoutSize();
		this.showStatusResource(StringRes.callInitializing);
		logSip("SIPIn onCreate() cid = " + this.callId + " ; userid = " + this.callVarUserId + " ; guardid = " + this.callVarGuardId);
		((TextView) findViewById(ViewIds.callerNameText)).setText(callerName);
		this.reloadData();
	}

	@Override
	public void reloadData() {
		super.reloadData();
		// The photo is shown unless video is on and a cctvView exists. A group photo is used when
		// groupId is positive; otherwise the user photo is set with autoLoad off, then loaded by
		// URL with autoLoad back on.
		if (!video || cctvView == null) {
			int mypicsize = UiHelper.dpToPx(activity, 180);
			MyImageView profpic = (MyImageView) findViewById(ViewIds.profilePhoto);
			if (this.groupId > 0) {
				profpic.setupGroupPhoto(this.groupId);
			}
			else {
				profpic.autoLoad = false;
				profpic.setProfilePhoto(this.callVarUserId, mypicsize);									
				profpic.autoLoad = true;
				profpic.fadeIn = false;
				profpic.setUrlWithSize(activity.getString(StringRes.baseUrl) + "user/get-profile-photo.php?userid=" + this.callVarUserId,
					DrawableResIds.defaultProfilePhoto, "userb-", mypicsize, mypicsize);
			}
		}
		else {
			// The video branch relies on cctvView, which onCreate looks up for either layout.
			findViewById(ViewIds.profilePhoto).setVisibility(View.GONE);
			cctvView.setBackgroundColor(Color.WHITE);
			cctvView.setVisibility(View.VISIBLE);
			cctvView.initManually(activity, videoType, videoUrl, videoLocalUrl, videoCodec);
			cctvView.start();
		}
		
		// With no address from the intent, the server is asked; its success handler calls
		// tryMakeCall. A value left undecoded is non-empty and is not queried.
		if (otherPartySipAddress == null || otherPartySipAddress.length() == 0) {
			this.queryOtherPartyAddress();
		}
		
		// Web and exe callers need no callback, so the call counts as ready and refresh polling
		// stops.
		if (this.web || this.exe) {
			this.callbackReceived = true;
			this.refreshStopped = true;
		}
		
		findViewById(ViewIds.answerButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logSip("answer btn pressed");
				// When not registered, only a toast is shown; accepted is still set, so the answer
				// is kept and tryMakeCall just returns false for now.
				if (!registered) {
					// cannot answer call when not logged in
					logSip("but still not logged in");
					AppUtils.showToastFromResource(activity, StringRes.notLoggedIn);
				}
				accepted = true;
				buttonPressed = "answer";
								
				if (registered) {
					showStatusResource(StringRes.connecting);
				}
				SIPInActivity.this.tryMakeCall();
			}
		});

		findViewById(ViewIds.hangupButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logSip("hangup btn (before answer) pressed");
				buttonPressed = "hangup";
				// Both hangup buttons go through onHangupPressed, which may defer the hangup until
				// a visitor decision exists.
				SIPInActivity.this.onHangupPressed(ViewIds.hangupButton);
			}
		});

		findViewById(ViewIds.hangupAfterAnswerButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logSip("hangup btn (after answer) pressed");
				SIPInActivity.this.onHangupPressed(ViewIds.hangupAfterAnswerButton);
			}
		});

		// Ringing and polling start only after all three buttons have listeners.
		this.startRinging();
		this.pollCallRefresh();
	}

	public void startRinging() {
		try {
			// The ringtone plays looped on the ring stream. The descriptor is closed whether or
			// not setDataSource succeeds, and any failure is logged while vibration still starts.
			AssetFileDescriptor afd = getResources().openRawResourceFd(RawResIds.ringtone);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			try {
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				afd.close();
			}
			mediaPlayer.prepare();
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		} catch (Exception ex) {
			logSip("startRinging() ioexp");
			ex.printStackTrace();
		}
		this.vibrateIncoming();
	}
	
	@Override
	public void onDestroy() {
		// The camera view and ringtone are released before super.onDestroy, and instance is
		// cleared after it.
		if (cctvView != null) {
			cctvView.destroy();
		}
		if (this.chatRoom != null) {
			this.chatRoom = null;
		}
		this.stopRingtone();
		super.onDestroy();
		instance = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing only clears instance when the activity is finishing.
		if (finished) instance = null;
		AppUtils.logDebug("sipInActivity onPause() finished=" + finished);
		// The stream stops on every pause; onResume starts it again only when resumeCount exceeds
		// 1.
		if (videoType != null && cctvView != null) {
			cctvView.stop();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (video && cctvView != null && resumeCount > 1) {
			cctvView.start();
		}
	}
	
	@Override
	public void onNotified(String type, JSONObject data) {
		if (activity == null) {
			return;
		}
		try {
			// Messages for other call ids are ignored; a missing cid throws JSONException, which
			// is only logged.
			if (type.equals("hangupcall")) {
				if (data.getString("cid").equals(this.callId)) {
					logSip("onNotified received hangup");
					this.hideCallButtons(StringRes.callEnded);
				}
			}
			else if (type.equals("callback") && data.getString("cid").equals(this.callId)) {
				this.onCallbackReceived();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCallbackReceived() {
		logSip("received callback");
		// Marking ready and stopping polling before tryMakeCall lets a call the user already
		// answered start now.
		this.callbackReceived = true;
		this.refreshStopped = true;
		this.tryMakeCall();
	}

	@Override
	public void hideCallButtons(int hangupWhy) {
		// Instance is cleared even on repeat calls, but the keepNotification guard lets the rest
		// of teardown run only once.
		SIPInActivity.instance = null;
		if (keepNotification) {
			return;
		}
		keepNotification = true;
		super.hideCallButtons(hangupWhy);
		// Reports the hangup with the connected and registered flags and the pressed button; the
		// response is not handled.
		String requestData = "theuserid=" + this.callVarUserId + "&cid=" + this.callId + "&action=hangup" +
				"&connected=" + (callConnected ? "1" : "0") + "&registered=" + (registered ? 1 : 0) +
				"&buttonpressed=" + buttonPressed;
		SyncApi.requestAsync(activity, "sip/respond.php", requestData, null);
					
		super.playCallEndedSound(activity);
		AppUtils.vibrate(activity, 50);
		boolean micon = SIPInActivity.this.callConnected;
		this.showStatusResource(hangupWhy);
		// Hides the three control groups on the UI thread; any exception there is ignored.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					findViewById(ViewIds.callControlsLayout).setVisibility(View.GONE);			
					findViewById(ViewIds.answerLayout).setVisibility(View.GONE);
					findViewById(ViewIds.callButtonsLayout).setVisibility(View.GONE);
				} catch (Exception e) {}
			}
		});
		// The final status stays visible for two seconds before the activity finishes.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SIPInActivity.this.finish();
			}
		}, 2000);

		SIPInActivity.this.stopRingtone();
		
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
		else if (otherPartyXmppAddress == null) {
			return;
		}
		else {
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
	}
	
	public final void queryOtherPartyAddress() {
		// On success the returned address is decoded and the call retried; any failure or
		// unsuccessful response ends the call with callCheckFailed.
		SyncApi.requestAsync(activity, "sip/check.php", "cid=" + this.callId,
				new SyncApi.ResponseListener() {
			@Override
			public void onResponse(SyncApi.ApiResponse r) {
				if (activity == null) {
					return;
				}
				if (r.isSuccess()) {
					try {
						JSONObject json = r.json;
						otherPartySipAddress = "sip:" + new String(StringCodec.decodeBytes(json.getString("sipaddress")), "UTF-8");		
						logSip("got otherPartySipAddress=" + otherPartySipAddress);
						SIPInActivity.this.tryMakeCall();
						return;
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				SIPInActivity.this.hideCallButtons(StringRes.callCheckFailed);
			}
		});
	}
	
	public final void onHangupPressed(final int hangupViewId) {
		// a visitor call needs an allow/deny answer before it may be hung up
		if (allowVisitor && allowVisitorComp && entryAction.length() == 0) {
			logSip("but havent select agree/deny user. force user to select.");
			pendingViewId = hangupViewId;
			AppUtils.showToast(activity, String.format(getString(StringRes.selectEntryOptionFormat), getString(StringRes.allowEntry), getString(StringRes.denyEntry))); 
		}
		else {
			callController.terminateActiveCall();
			SIPInActivity.this.hideCallButtons(StringRes.callEnded);
		}
	}
	
	public final boolean tryMakeCall() {
		// The callback may have come as a push before this screen existed, so the record of
		// received pushes is checked.
		if (!this.callbackReceived) {
			if (PushManager.checkAndRecordReceivedPush(activity, "sipcallback" + this.callId, false)) {
				logSip("received callback earlier before");
				this.callbackReceived = true;
				this.refreshStopped = true;
			}
		}
			
		// All five must hold. For example, answering before the callback returns false here, and
		// the later onCallbackReceived calls this again and succeeds. callHandled is the one gate
		// not logged.
		if (!this.callbackReceived || !this.accepted || !this.registered ||
				this.otherPartySipAddress == null || this.otherPartySipAddress.length() == 0 || this.callHandled) {
			logSip("not ready to make call");
			if (!this.callbackReceived) {
				logSip("not yet rcv 'callback' (ready) msg");
			}
			if (!this.accepted) {
				logSip("not accepted");
			}
			if (!this.registered) {
				logSip("not registered");
			}
			if (this.otherPartySipAddress == null || this.otherPartySipAddress.length() == 0) {
				logSip("no otherPartySipAddress");
			}
			return false;
		}
		// callHandled marks the call as started, so later callbacks or answers do not start a second
		// one.
		this.callHandled = true;
		this.refreshStopped = true;
		logSip("ready to make call");
		// Ringing stops and a no-response callback is scheduled before the call is placed; the
		// result is true only when placeCall returned non-null.
		this.stopRingtone();
		this.scheduleCallbackIfNoResponse();										
		this.pendingCall = this.callController.placeCall(this.otherPartySipAddress, "");
		this.callController.routeAudioToSpeaker(speakerOn);
		return this.pendingCall != null;
	}
	
	public final void applyEntryDecision(final boolean allowEntry) {
		// All choice buttons are hidden at once so no second choice can be made; they come back
		// only if the server request fails.
		entryAction = allowEntry ? "allowentry" : "disallowentry";
		findViewById(ViewIds.allowEntryButton).setVisibility(View.INVISIBLE);
		findViewById(ViewIds.denyEntryButton).setVisibility(View.INVISIBLE);
		findViewById(ViewIds.allowEntryLabel).setVisibility(View.INVISIBLE);
		findViewById(ViewIds.denyEntryLabel).setVisibility(View.INVISIBLE);
		findViewById(ViewIds.entryResultText).setVisibility(View.INVISIBLE);
		AppUtils.showToastFromResource(activity, StringRes.sendingEntryResponse); 
		
		// entryAction is already set, so onHangupPressed won't defer, and passing 0 leaves nothing
		// pending.
		if (hangupOnceAllowVisitor) {
			onHangupPressed(0);
		}
		
		this.stopRingtone();

		// The decision goes out three ways: a push to the XMPP address, the respond request, and a
		// chat message when a SIP address is known.
		if (otherPartyXmppAddress != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("msg", "sipresp");
				json.put("cid", this.callId);
				json.put("action", entryAction);
				PushManager.pushToStringTarget(activity, otherPartyXmppAddress, json, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		String requestData = "theuserid=" + callVarUserId + "&cid=" + this.callId + "&action=" + entryAction;
		SyncApi.requestAsync(activity, "sip/respond.php", requestData, new SyncApi.ResponseListener() {
			@Override
			public void onResponse(SyncApi.ApiResponse r) {
				// Replies that arrive after the screen is gone or finishing are dropped.
				if (activity == null || finished) {
					return;				
				}
				
				if (r.isSuccess()) {
					AppUtils.showToastFromResource(activity, allowEntry ? StringRes.entryAllowed : StringRes.entryDenied); 
					findViewById(ViewIds.entryResultText).setVisibility(View.VISIBLE);
					__setText(ViewIds.entryResultText, allowEntry ? StringRes.entryAllowed : StringRes.entryDenied); 
					// Replays the deferred hangup click; entryAction is now set, so it goes
					// through.
					if (pendingViewId > 0) {
						View v = findViewById(pendingViewId);
						if (v != null) {
							v.performClick();
						}
						pendingViewId = 0;
					}
				}
				else {
					r.showToastError(activity);
					findViewById(ViewIds.allowEntryButton).setVisibility(View.VISIBLE);
					findViewById(ViewIds.denyEntryButton).setVisibility(View.VISIBLE);
					findViewById(ViewIds.allowEntryLabel).setVisibility(View.VISIBLE);
					findViewById(ViewIds.denyEntryLabel).setVisibility(View.VISIBLE);
					findViewById(ViewIds.entryResultText).setVisibility(View.INVISIBLE);
				}
			}
		});

		if (otherPartySipAddress != null && otherPartySipAddress.length() > 0) {
			chatRoom = sipCore.getChatRoom(otherPartySipAddress);
			try {
				JSONObject data = new JSONObject();
				data.put("cid", callId);
				data.put("userid", AppSettings.userId);
				data.put("msg", "sipresp");
				data.put("action", entryAction);
				// The chat message also carries this device's user id, so the peer can tell who
				// answered.
				chatRoom.sendMessage(data.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
