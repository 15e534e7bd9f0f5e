package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps renderer (see MapView): keeps the markers it is given and the
 * camera, and shows a marker's info window inside the MapView; a click on that window goes to the
 * OnInfoWindowClickListener.
 */
public class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private FrameLayout infoWindow;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * This only stores the flag; the real map needs location permission here and throws a
     * SecurityException without it.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom);
    }

    /**
     * The camera jumps at once, unlike the real map, which animates it over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        markers.add(marker);
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** Where Marker.showInfoWindow lands: the adapter's window, or its contents, or the title. */
    public void showInfoWindow(final Marker marker) {
        View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (contents == null && infoWindowAdapter != null) {
            contents = infoWindowAdapter.getInfoContents(marker);
        }
        if (contents == null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            contents = title;
        }
        if (contents.getParent() != null) {
            ((ViewGroup) contents.getParent()).removeView(contents);
        }
        // The live window view is placed centered inside the MapView, whereas the real map draws
        // it as an image above the marker.
        view.removeView(infoWindow);
        infoWindow = new FrameLayout(view.getContext());
        infoWindow.addView(contents);
        infoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        view.addView(infoWindow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
