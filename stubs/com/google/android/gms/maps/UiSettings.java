// Stand-in for Google Maps' UiSettings (Play Services maps runtime is not available).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compassEnabled = true;
    private boolean zoomControlsEnabled;
    private boolean myLocationButtonEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
