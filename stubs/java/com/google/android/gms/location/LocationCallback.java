// Stand-in for Google Play services' location service (not rebuilt; see README).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
