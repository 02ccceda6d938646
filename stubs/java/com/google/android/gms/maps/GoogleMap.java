// Stand-in for Google's map (a renderer with its map servers, not rebuilt; see README): keeps its camera
// and markers; each marker is a small image view in the map's view, and a click on it calls the
// marker-click listener.
package com.google.android.gms.maps;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    private final ViewGroup view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private int markerCount;
    private boolean myLocationEnabled;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    GoogleMap(ViewGroup view) {
        this.view = view;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.cameraPosition;
        if (onCameraIdleListener != null) {
            // Runs at once, inside moveCamera; the real map reports idle later, once the move has
            // ended.
            onCameraIdleListener.onCameraIdle();
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markerCount++);
        ImageView markerView = new ImageView(view.getContext());
        // The options' position is never used, so the view group lays the markers out, unlike the
        // real map, which draws them at their coordinates.
        markerView.setImageBitmap(options.getIcon().getBitmap());
        markerView.setContentDescription(options.getTitle());
        markerView.setOnClickListener(v -> {
            if (onMarkerClickListener != null) {
                onMarkerClickListener.onMarkerClick(marker);
            }
        });
        view.addView(markerView);
        return marker;
    }

    public void clear() {
        view.removeAllViews();
    }
}
