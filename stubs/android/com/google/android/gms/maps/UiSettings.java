package com.google.android.gms.maps;

/** Stand-in for the Google Maps renderer (see MapView): the map's controls, none drawn here. */
public final class UiSettings {
    boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
