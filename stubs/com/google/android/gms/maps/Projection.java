// Stand-in for Google Maps' Projection (Play Services maps runtime is not available): Web Mercator
// with 256-pixel tiles, centred on the camera target in the map view.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final View view;

    Projection(CameraPosition camera, View view) {
        this.camera = camera;
        this.view = view;
    }

    /**
     * Tilt and bearing are ignored here; the Google Maps projection turns and tilts with the
     * camera.
     */
    public Point toScreenLocation(LatLng location) {
        double worldSize = 256.0d * Math.pow(2.0d, camera.zoom);
        double[] p = world(location, worldSize);
        double[] c = world(camera.target, worldSize);
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        return new Point((int) Math.round(width / 2.0d + p[0] - c[0]), (int) Math.round(height / 2.0d + p[1] - c[1]));
    }

    private static double[] world(LatLng point, double worldSize) {
        double x = (point.longitude + 180.0d) / 360.0d * worldSize;
        double sin = Math.sin(Math.toRadians(point.latitude));
        sin = Math.max(-0.9999d, Math.min(0.9999d, sin));
        double y = (0.5d - Math.log((1.0d + sin) / (1.0d - sin)) / (4.0d * Math.PI)) * worldSize;
        return new double[] {x, y};
    }
}
