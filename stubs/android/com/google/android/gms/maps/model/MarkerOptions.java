package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps renderer (see com.google.android.gms.maps.MapView). */
public final class MarkerOptions {
    String title;
    LatLng position;
    /**
     * The icon is stored but never drawn, unlike the real map, which shows it.
     */
    BitmapDescriptor icon;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
