/*
 * Holds one guard account's call details. On a tap it asks the user to confirm calling that
 * account by name, and confirming hands off to AudioPermissionListener, which requests microphone
 * permission with a SipLaunchRunnable that places the call. No listener is passed for the cancel
 * button.
 */
package app.net;

import app.util.UiHelper;

import android.view.View;

import com.leaf.appsdk.StringRes;

public class SipCallClickListener implements View.OnClickListener {
	public final GuardListCallback callback;
	public final String name;
	/**
	 * A value above zero makes SipLaunchRunnable start an intercom call instead of opening the SIP
	 * call screen.
	 */
	public final int intercomCallId;
	public final int guardId;
	public final String sipAddress;
	public final String xmppAddress;
	public final int userId;

	public SipCallClickListener(GuardListCallback guardListCallback, String name, int intercomCallIdUser, int guardId, String sipAddress, String xmppAddress, int userId) {
		callback = guardListCallback;
		this.name = name;
		intercomCallId = intercomCallIdUser;
		this.guardId = guardId;
		this.sipAddress = sipAddress;
		this.xmppAddress = xmppAddress;
		this.userId = userId;
	}

	@Override
	public void onClick(View v) {
		UiHelper.showConfirmDialog(
				callback.activity,
				callback.activity.getString(StringRes.callGuardTitle),
				callback.activity.getString(StringRes.callGuardMessage, name),
				callback.activity.getString(StringRes.callNow),
				callback.activity.getString(StringRes.cancel),
				new AudioPermissionListener(this),
				null
		);
	}
}
