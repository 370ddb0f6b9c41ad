package com.leaf.common.view;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the app's small input dialogs.
 */
public class BaseDialog extends Dialog {
	public BaseDialog(Context context) {
		super(context);
	}
}
