/*
 * Drives MainActivity's location handling through Robolectric's location manager and permission
 * shadows. It covers the GPS listener's lifetime, recentring on the first fix, a permission denial
 * that is not asked again, the location settings prompt, and a device with no GPS provider.
 */
package sg.ixrolor.singabus;

import static host.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Permission is granted before the activity is built, so setup already sees it.
     */
    private static ActivityController<MainActivity> start(boolean permitted) throws InterruptedException {
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> true);
        return controller;
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void theFirstFixRecentresTheMapAndTheListsAndUpdatesStopOnPause() throws Exception {
        ActivityController<MainActivity> controller = start(true);
        MainActivity activity = controller.get();
        // Exactly one listener is registered, asking GPS for updates every 10000 ms.
        assertEquals(1, locationManager().getLocationUpdateListeners().size());
        assertEquals(10000, locationManager().getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        // The first fix becomes the centre, and stop 10051 near it moves to the top of the list.
        locationManager().simulateLocation(fix(1.3098, 103.8098));
        idleUntil(() -> true);
        assertEquals(1.3098, activity.centerCoordinate.latitude, 0);
        assertEquals("10051", activity.nearbyFragment.busStopAdapter.busStops.get(0).getId());

        // A later fix far away leaves the centre at the first fix.
        locationManager().simulateLocation(fix(1.2900, 103.7900));
        idleUntil(() -> true);
        assertEquals(1.3098, activity.centerCoordinate.latitude, 0);

        controller.pause();
        idleUntil(() -> true);
        // Pausing removes the listener.
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aDenialIsNotAskedAgain() throws Exception {
        ActivityController<MainActivity> controller = start(false);
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Request code 1 is answered with a denial.
        controller.get().onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        // The same request object after a pause and resume means no new permission request was
        // made.
        assertSame(request, shadow.getLastRequestedPermission());
    }

    @Test
    public void withGpsOffTheSettingsDialogOpensAndACancelIsRemembered() throws Exception {
        // With GPS switched off, startup opens the location settings screen with request code 1.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<MainActivity> controller = start(true);
        ShadowActivity.IntentForResult settings = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(1, settings.requestCode);

        // A cancelled result must stop the prompt on the next resume and leave a log line instead.
        shadowOf(controller.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        idleUntil(() -> true);
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        assertNotNull(ShadowLog.getLogsForTag("Singabus").stream()
                .filter(log -> log.msg.startsWith("Location settings are not satisfied. User choose not to")).findFirst().orElse(null));
    }

    @Test
    public void withoutAGpsProviderAToastSaysItCannotBeFixedHere() throws Exception {
        // With no GPS provider at all, startup shows a toast instead of the settings prompt.
        locationManager().removeProvider(LocationManager.GPS_PROVIDER);
        start(true);
        assertEquals("Location settings are inadequate, and cannot be fixed here. Fix in Settings.", ShadowToast.getTextOfLatestToast());
    }
}
