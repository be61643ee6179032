/*
 * Stand-in for Google Play services (the Play-services app is not on this machine): own code
 * written from the app's calls, with the library's public names. It draws no map.
 */
package com.google.android.gms.maps;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Keeps the markers as views of the map's view, the camera and the shown info window, and logs
 * each marker it is given under the tag "GoogleMap".
 */
public class GoogleMap {
    private final ViewGroup view;
    private final UiSettings uiSettings = new UiSettings();
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private CameraPosition cameraPosition;
    private boolean myLocationEnabled;
    private View infoWindow;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    GoogleMap(ViewGroup view) {
        this.view = view;
    }

    /**
     * A tap on the marker's view calls the click listener; unless it returns true, the marker's
     * info window shows.
     */
    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(this, options);
        ImageView markerView = new ImageView(view.getContext());
        if (options.getIcon() != null) {
            markerView.setImageResource(options.getIcon().getResourceId());
        }
        markerView.setContentDescription(options.getTitle());
        markerView.setTag(marker);
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
            }
        });
        view.addView(markerView);
        Log.i("GoogleMap", "marker " + marker.getTitle() + " | " + marker.getSnippet() + " | " + marker.getPosition());
        return marker;
    }

    public void clear() {
        view.removeAllViews();
        infoWindow = null;
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.cameraPosition;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * Stand-in plumbing for Marker: puts the adapter's view for the marker on the map's view.
     */
    public void showInfoWindow(Marker marker) {
        hideInfoWindow(null);
        if (infoWindowAdapter == null) {
            return;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window != null) {
            window.setTag(marker);
            view.addView(window);
            infoWindow = window;
        }
    }

    /**
     * Stand-in plumbing for Marker: takes the info window of the marker (any, for null) off.
     */
    public void hideInfoWindow(Marker marker) {
        if (infoWindow != null && (marker == null || infoWindow.getTag() == marker)) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
    }

    /**
     * Stand-in plumbing for Marker.
     */
    public boolean isInfoWindowShown(Marker marker) {
        return infoWindow != null && infoWindow.getTag() == marker;
    }
}
