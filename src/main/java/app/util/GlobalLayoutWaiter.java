/*
 * Waits until a view has a nonzero width and height, then calls OnViewReadyListener.onViewReady
 * for it. It registers as a global layout listener and removes itself on the first callback. If
 * the view is still zero-sized at that point, it hands the wait to a LayoutChangeWaiter, which
 * checks once more on the next layout change.
 */
package app.util;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

final class GlobalLayoutWaiter implements ViewTreeObserver.OnGlobalLayoutListener {
	final View view;
	final UiHelper.OnViewReadyListener listener;

	GlobalLayoutWaiter(View view, UiHelper.OnViewReadyListener listener) {
		this.view = view;
		this.listener = listener;
	}

	@Override
	public void onGlobalLayout() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		} else { // older API versions
			view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}

		final int width = view.getWidth();
	    final int height = view.getHeight();

	    if (width == 0 || height == 0) {
            // Wait for layout to happen

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Below Honeycomb no layout change listener is added, so a view that is still
                // zero-sized never reports ready.
                view.addOnLayoutChangeListener(new LayoutChangeWaiter(GlobalLayoutWaiter.this));
            }
    	} else {
    		listener.onViewReady(view);
    	}
	}
}
