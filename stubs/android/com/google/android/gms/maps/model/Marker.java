package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** Stand-in for the Google Maps renderer (see com.google.android.gms.maps.MapView). */
public final class Marker {
    /**
     * The title and position come from the options given to addMarker, and this stub has no
     * setters for them, unlike the real Marker.
     */
    private final MarkerOptions options;
    private final GoogleMap map;
    private Object tag;

    public Marker(MarkerOptions options, GoogleMap map) {
        this.options = options;
        this.map = map;
    }

    public String getTitle() {
        return options.title;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
