// Stand-in for Google's map (a renderer with its map servers, not rebuilt; see README).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
