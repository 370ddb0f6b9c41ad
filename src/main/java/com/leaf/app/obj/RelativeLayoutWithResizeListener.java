/*
 * A RelativeLayout that runs an optional Runnable after every size change, so callers can react to
 * resizes.
 */
package com.leaf.app.obj;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutWithResizeListener extends RelativeLayout {
	
	public Runnable sizeChangedListener;

	public RelativeLayoutWithResizeListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSizeChangedListener(Runnable runnable) {
		sizeChangedListener = runnable;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// With no listener set, a resize does only the base RelativeLayout work.
		if (sizeChangedListener != null) {
			sizeChangedListener.run();
		}
	}

}
