// Stand-in for Google Maps' CameraUpdate (Play Services maps runtime is not available).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final CameraPosition position;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }
}
