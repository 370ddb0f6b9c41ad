/*
 * Touch listener for a view that stands in for a map marker's info window, turning a tap into a
 * delayed click callback. A touch down inside the view highlights it and reshows the marker's info
 * window. A touch up schedules unhighlighting 150 ms later, and only that scheduled unhighlight
 * calls onDelayedClick. A cancel, or a touch outside the view, unhighlights at once and removes
 * the pending task, so no click is reported. The marker field must be set by the owner; the
 * abstract onDelayedClick supplies the click action.
 */
package app.model;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

public abstract class MarkerTouchListener implements View.OnTouchListener { 

	
	/**
	 * Set by the owner after construction. While it is null, the info-window refresh and the
	 * marker passed to the click are skipped or null.
	 */
	public Marker marker;
	
	private final View view;
	/**
	 * The only constructor sets both backgrounds to null, so the background swaps in highlight and
	 * unhighlight are skipped.
	 */
	private final Drawable normalBackground;
	private final Drawable highlightBackground;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the listener, so the
	 * listener should be created on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Tracks the highlight state that highlight and unhighlight toggle. The pending task reports a
	 * click only while this is still true.
	 */
	private boolean highlighted = false;
	
	
	public MarkerTouchListener(View v) {
		view = v;
		normalBackground = null;
		highlightBackground = null;
	}
	
	
	
	/**
	 * Returns true only when it actually cleared a highlight. Removing the pending task here means
	 * an early cancel or out-of-bounds move stops the scheduled click.
	 */
	private boolean unhighlight() {
		if (highlighted) {
			highlighted = false;
			handler.removeCallbacks(unhighlightTask);
			if (normalBackground != null) {
				view.setBackground(normalBackground);
			}
			if (marker != null) {
				marker.showInfoWindow();
			}
			return true;
		}		
		return false;
	}
	
	private void highlight() {
		if (!highlighted) {
			highlighted = true;
			handler.removeCallbacks(unhighlightTask);
			if (highlightBackground != null) {
				view.setBackground(highlightBackground);
			}
			if (marker != null) {
				marker.showInfoWindow();
			}
		}
	}
	
	
	
	/**
	 * Coordinates are relative to the view, so the bounds check tests whether the touch is inside
	 * it. Returning false leaves the event unconsumed for other handlers.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (0 <= x && x <= view.getWidth() && 0 <= y && y <= view.getHeight()) {
			switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				highlight();
				break;
			case MotionEvent.ACTION_UP:
				// Delays the unhighlight, and with it the click, by 150 ms so the highlight stays
				// visible briefly after the finger lifts.
				handler.postDelayed(unhighlightTask, 150);
				break;
			case MotionEvent.ACTION_CANCEL:
				unhighlight();
				break;
			}
		} else {
			unhighlight();
		}
	    return false;
	}
	
	
	
	/**
	 * Reports the click only if unhighlight returns true, meaning nothing cleared the highlight in
	 * the meantime.
	 */
	private final Runnable unhighlightTask = new Runnable() {
		public void run() {
			if (unhighlight()) {
				onDelayedClick(view, marker);
			}
		}
	};
	
	public abstract void onDelayedClick(View view, Marker marker);	
	
	
}
