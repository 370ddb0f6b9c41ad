package com.leaf.app.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Forwards touches to a shown info window's view, so the window's contents can react to taps.
 */
public class MapWrapperLayout extends LinearLayout {
	public GoogleMap map;
	public int infoWindowOffsetY;
	public Marker infoWindowMarker;
	public View infoWindow;

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Set the reference to the map and yOffset value used to adjust the lat/lng
	 * of the center of the InfoWindow depending on the offset of the view of the
	 * InfoWindow contents.
	 */
	public void setMap(GoogleMap map, int infoWindowOffsetY) {
		this.map = map;
		this.infoWindowOffsetY = infoWindowOffsetY;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = false;
		// Make sure that the infoWindow is shown and we have all the needed references
		if (infoWindowMarker != null && infoWindowMarker.isInfoWindowShown() && map != null && infoWindow != null) {
			// Get the marker position on the screen
			Point markerPoint = map.getProjection().toScreenLocation(infoWindowMarker.getPosition());
			// Make a copy of the MotionEvent and adjust it's location
			// so it is relative to the infoWindow left top corner
			MotionEvent copyEv = MotionEvent.obtain(event);
			// Shifts the copy into info window coordinates. The window is centred on the marker,
			// with its bottom infoWindowOffsetY above it. Marker (500,800), window 200x100, offset
			// 20: a touch at (450,700) becomes (50,20).
			copyEv.offsetLocation(0 - markerPoint.x + infoWindow.getWidth() / 2, 0 - markerPoint.y + infoWindow.getHeight() + infoWindowOffsetY);
			// Dispatch the adjusted MotionEvent to the infoWindow
			result = infoWindow.dispatchTouchEvent(copyEv);
		}
		// If the info window shown was not touched, then try the parent
		if (!result) {
			// The parent gets the original, unshifted event.
			result = super.dispatchTouchEvent(event);
		}

		return result;
	}
}
