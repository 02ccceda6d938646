// Stand-in for Google's map model (a renderer with its map servers, not rebuilt; see README).
package com.google.android.gms.maps.model;

public class Marker {
    private final String id;
    private final MarkerOptions options;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }
}
