package com.google.android.gms.maps;

/** Stand-in for the Google Maps renderer (see MapView): called once the map is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
