// Stand-in for Google Maps' OnMapReadyCallback (Play Services maps runtime is not available).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
