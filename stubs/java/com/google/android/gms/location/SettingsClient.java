// Stand-in for Google Play services' location service (not rebuilt; see README): checks the device's GPS
// provider through Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The request is ignored and only the GPS provider counts, unlike Play services, which weighs
     * each request's priority.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (!locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return new Task<>(null, new ApiException(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE));
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return new Task<>(null, new ResolvableApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED));
        }
        return new Task<>(new LocationSettingsResponse(), null);
    }
}
