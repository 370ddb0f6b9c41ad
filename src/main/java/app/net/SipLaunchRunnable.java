/*
 * Starts the guard call as the runnable given to the RECORD_AUDIO permission request. A positive
 * intercom call id starts an intercom call; otherwise SIPOutActivity opens with the guard's name,
 * ids, group and SIP and XMPP addresses as extras. All values come from the SipCallClickListener
 * behind the given AudioPermissionListener.
 */
package app.net;

import android.content.Intent;

import com.leaf.app.sip.SIPOutActivity;
import app.util.AppUtils;

public class SipLaunchRunnable implements Runnable {
	public final AudioPermissionListener audioPermissionListener;

	public SipLaunchRunnable(AudioPermissionListener audioPermissionListener) {
		this.audioPermissionListener = audioPermissionListener;
	}

	public void run() {
		SipCallClickListener l = audioPermissionListener.sipCallClickListener;
		if (l.intercomCallId > 0) {
			AppUtils.startIntercomCall(l.callback.activity, l.name, l.intercomCallId);
		} else {
			Intent i = new Intent(l.callback.activity, SIPOutActivity.class);
			i.putExtra("name", l.name);
			i.putExtra("guardid", l.guardId);
			i.putExtra("groupid", l.callback.groupId);
			i.putExtra("sipaddress", l.sipAddress);
			i.putExtra("xmppaddress", l.xmppAddress);
			i.putExtra("guarduserid", l.userId);
			l.callback.activity.startActivity(i);
		}
	}
}
