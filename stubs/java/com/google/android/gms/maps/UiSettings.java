// Stand-in for Google's map (a renderer with its map servers, not rebuilt; see README): keeps the settings.
package com.google.android.gms.maps;

public class UiSettings {
    boolean mapToolbarEnabled = true;
    boolean myLocationButtonEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
