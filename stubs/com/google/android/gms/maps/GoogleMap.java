// Stand-in for Google Maps' GoogleMap (Play Services maps runtime is not available). It draws no
// tiles; it keeps the markers, camera and listeners the app sets so the app's map code runs.
// There is no location fix: getMyLocation() returns null, as the real map does before one.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final View view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2.0f, 0, 0);
    private boolean myLocationEnabled;
    /**
     * These listeners are only stored in this stub, so no tap, info-window click or location
     * change ever reaches them; Google Maps calls them from its map view.
     */
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.position != null) {
            camera = update.position;
        } else {
            camera = fit(update.bounds, update.padding);
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The stub jumps at once, ignores durationMs and calls onFinish before returning; Google Maps
     * animates and calls onFinish later on the main thread.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** Centre of the bounds, at the largest whole zoom that shows them inside the padded view. */
    private CameraPosition fit(LatLngBounds bounds, int padding) {
        LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2.0d,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2.0d);
        int width = view != null ? view.getWidth() - 2 * padding : 0;
        int height = view != null ? view.getHeight() - 2 * padding : 0;
        float zoom = camera.zoom;
        // Before the view has a size, this stub keeps the current zoom; Google Maps throws
        // IllegalStateException for a bounds update at that point.
        if (width > 0 && height > 0) {
            zoom = 21.0f;
            while (zoom > 0) {
                Projection p = new Projection(new CameraPosition(centre, zoom, 0, 0), view);
                android.graphics.Point sw = p.toScreenLocation(bounds.southwest);
                android.graphics.Point ne = p.toScreenLocation(bounds.northeast);
                if (Math.abs(ne.x - sw.x) <= width && Math.abs(sw.y - ne.y) <= height) break;
                zoom -= 1.0f;
            }
        }
        // The stub keeps the current tilt and bearing; a Google Maps bounds update sets both to 0.
        return new CameraPosition(centre, zoom, camera.tilt, camera.bearing);
    }

    public Projection getProjection() {
        return new Projection(camera, view);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Location getMyLocation() {
        return null;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
