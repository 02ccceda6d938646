// Stand-in for Google's map model (a renderer with its map servers, not rebuilt; see README).
package com.google.android.gms.maps.model;

public class Marker {
    private final String id;

    public Marker(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
