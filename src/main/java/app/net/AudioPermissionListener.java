/*
 * Handles the call-confirm button. It dismisses the guards dialog that the callback holds, then
 * requests RECORD_AUDIO with a SipLaunchRunnable that starts the call for this listener's account.
 */
package app.net;

import android.Manifest;
import android.content.DialogInterface;

public class AudioPermissionListener implements DialogInterface.OnClickListener {
	public final SipCallClickListener sipCallClickListener;

	public AudioPermissionListener(SipCallClickListener sipCallClickListener) {
		this.sipCallClickListener = sipCallClickListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		sipCallClickListener.callback.dialog.dismiss();

		sipCallClickListener.callback.activity.__requestPermission(Manifest.permission.RECORD_AUDIO, new SipLaunchRunnable(this), 0, true);
	}
}
