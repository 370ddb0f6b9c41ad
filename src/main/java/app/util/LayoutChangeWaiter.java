/*
 * Second stage of GlobalLayoutWaiter's wait. On the next layout change it unregisters itself and
 * reports the view ready only if both dimensions are nonzero.
 */
package app.util;

import android.view.View;

class LayoutChangeWaiter implements View.OnLayoutChangeListener {
	
	final GlobalLayoutWaiter waiter;
	
	LayoutChangeWaiter(GlobalLayoutWaiter glw) {
		waiter = glw;
	}
	
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		v.removeOnLayoutChangeListener(this);
		int width = waiter.view.getWidth();
	    int height = waiter.view.getHeight();
	    
	    if (width != 0 && height != 0) {
		    waiter.listener.onViewReady(waiter.view);
    	}
	}
}
