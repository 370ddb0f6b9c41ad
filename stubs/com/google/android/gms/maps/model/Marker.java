// Stand-in for Google Maps' Marker (Play Services maps runtime is not available): a marker on the
// stand-in map's list, with the state the app sets and reads back.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible;
    private boolean infoWindowShown;

    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Only sets a flag for isInfoWindowShown; nothing is drawn and other markers stay flagged,
     * unlike Google Maps, which draws the window and shows one at a time.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        infoWindowShown = false;
        owner.remove(this);
    }
}
