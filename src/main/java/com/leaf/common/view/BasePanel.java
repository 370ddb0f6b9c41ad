package com.leaf.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Base of the app's panel dialogs (cart, stickers, emergency event). Keeps the context it was
 * opened from (its owner activity when it is one), a UI-thread handler, and reads strings like an activity does.
 */
public class BasePanel extends Dialog {
	protected Context context;
	public Handler handler = new Handler(Looper.getMainLooper());

	public BasePanel(Context context) {
		super(context);
		this.context = context;
		// The panels reach the screen they belong to through getOwnerActivity().
		if (context instanceof Activity) setOwnerActivity((Activity) context);
	}

	public String getString(int resId) {
		return context.getString(resId);
	}
}
