/*
 * On any dialog button press, has the appointment screen book the slot whose key is held by the
 * tapped slot's listener.
 */
package com.leaf.app.iwantto.house;

import android.content.DialogInterface;

public class ConfirmBookingListener implements DialogInterface.OnClickListener {

	public final SlotClickListener clickListener;

	public ConfirmBookingListener(SlotClickListener l) {
		clickListener = l;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		clickListener.callback.activity.confirmBooking(clickListener.bookKey);
	}

}
