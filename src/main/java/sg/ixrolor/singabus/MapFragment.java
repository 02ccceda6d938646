/*
 * Hosts the Google map, draws one marker per bus stop and reports camera moves back to the
 * activity. onViewCreated asks for the map asynchronously. onMapReady then stores it, registers
 * this fragment for camera-idle and marker-click events, pads the map and centers it on the
 * activity's center coordinate. refreshMapAnnotations rebuilds all markers from busStops and
 * records each marker id in annotations at the same index as its stop, which lets onMarkerClick
 * map a marker back to its stop. showHideMapButtons, focusLocation and clearMapAnnotations return
 * early while googleMap is still null.
 */
package sg.ixrolor.singabus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    private GoogleMap googleMap;
    /**
     * Must be assigned before the map is ready, because onMapReady reaches it through
     * showHideMapButtons and focusLocation(null).
     */
    public MainActivity mainActivity;

    /**
     * Stops to draw; their order matters because annotations is kept parallel to this list.
     */
    public List<BusStop> busStops = new ArrayList<>();
    /**
     * Marker ids in the same order as busStops; cleared at the start of every refresh.
     */
    private List<String> annotations = new ArrayList<>();
    /**
     * Multiplies marker and text sizes; at 1 a plain dot is 35 px, a favorite 63 px and the letter
     * 11 px.
     */
    float scale = 1;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map arrives later in onMapReady; until then googleMap stays null.
        getMapAsync(this);
    }

    public void onMapReady(GoogleMap googleMap) {
        Log.i("Singabus", "onMapReady");

        this.googleMap = googleMap;
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // set padding
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Top padding keeps map controls below the status bar; bottom padding is 60 scaled by
        // xdpi/160, e.g. xdpi 320 gives 120 px.
        googleMap.setPadding(0, getStatusBarHeight(),0, Math.round((metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)*(60)));

        showHideMapButtons();
        // Null selects the activity's center coordinate as the target.
        focusLocation(null);
    }

    /**
     * Asks the platform for its status bar dimension and falls back to 0 when no such resource id
     * exists.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void showHideMapButtons() {
        Log.i("Singabus", "showHideMapButtons");

        if (googleMap == null) return;

        // setMyLocationEnabled throws SecurityException if location permission is missing at call
        // time; it is caught and logged.
        try {
            // Both the blue dot and the my-location button follow the activity's permission check,
            // so this can be called again after permissions change.
            if (mainActivity.checkPermissions()) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);

            } else {
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        } catch (SecurityException ex)  {
            Log.e("Exception: %s", ex.getMessage());
        }
    }

    public void focusLocation(LatLng latlngLocation) {
        Log.i("Singabus", "focusLocation");

        if (googleMap == null) return;

        // Both branches use zoom 16.5 with no bearing or tilt; only the target differs, and
        // moveCamera jumps without animation.
        if (latlngLocation != null) {
            CameraPosition cameraPosition = CameraPosition.builder()
                    .target(latlngLocation)
                    .zoom(16.5f)
                    .bearing(0)
                    .tilt(0)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        } else {
            CameraPosition cameraPosition = CameraPosition.builder()
                    .target(mainActivity.centerCoordinate)
                    .zoom(16.5f)
                    .bearing(0)
                    .tilt(0)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        }
    }

    @Override
    public void onCameraIdle() {
        Log.i("Singabus", "onCameraIdle");

        // Every time the camera settles, its target is handed to the activity as the new center
        // coordinate.
        mainActivity.changeCenterCoordinate(googleMap.getCameraPosition().target);

    }

    public void clearMapAnnotations() {
        // Ids are cleared even without a map, so the list never holds stale ids.
        annotations.clear();

        if (googleMap == null) return;
        googleMap.clear();


    }

    public void refreshMapAnnotations() {
        // Clearing first keeps markers and ids from piling up across refreshes.
        clearMapAnnotations();

        for (BusStop busStop:busStops) {
            Bitmap baseMarkerBitmap;

            // set marker type
            if (!busStop.getFavorite()) {
                baseMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot);
                // The copy gives a mutable ARGB_8888 bitmap, which Canvas needs for drawing into
                // it.
                baseMarkerBitmap = baseMarkerBitmap.copy(Bitmap.Config.ARGB_8888, true);
                baseMarkerBitmap = Bitmap.createScaledBitmap(baseMarkerBitmap, (int)(35*scale), (int)(35*scale), true);
            } else {
                baseMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dotfavorite);
                baseMarkerBitmap = baseMarkerBitmap.copy(Bitmap.Config.ARGB_8888, true);
                baseMarkerBitmap = Bitmap.createScaledBitmap(baseMarkerBitmap, (int)(63*scale), (int)(63*scale), true);
            }

            // set marker color
            Canvas baseMarkerCanvas = new Canvas(baseMarkerBitmap);
            Paint paint = new Paint();

            if (busStop.getNearby()) {
                // LightingColorFilter multiplies each channel by the color, so a white dot comes
                // out red for nearby stops and gray for the rest.
                paint.setColorFilter(new LightingColorFilter(Color.parseColor("#df2648"), 1)); // red
            } else {
                paint.setColorFilter(new LightingColorFilter(0xFF888888, 1)); // gray
            }

            // Drawing the bitmap onto itself through the filter tints it in place.
            baseMarkerCanvas.drawBitmap(baseMarkerBitmap, 0, 0, paint);

            // set marker text
            Canvas baseMarkerTextCanvas = new Canvas(baseMarkerBitmap);
            Paint textPaint = new Paint();
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(11*scale);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            if (!busStop.getFavorite()) {
                // On a plain dot the letter's baseline sits at half height; on a favorite it sits
                // at height/1.4, e.g. 63 px gives 45 px.
                baseMarkerTextCanvas.drawText(busStop.getAlphabet(), baseMarkerTextCanvas.getWidth() / 2, baseMarkerTextCanvas.getHeight() / 2, textPaint);
            } else {
                baseMarkerTextCanvas.drawText(busStop.getAlphabet(), baseMarkerTextCanvas.getWidth() / 2, baseMarkerTextCanvas.getHeight() / 1.4f, textPaint);
            }

            // display marker
            LatLng coordinate = new LatLng(busStop.getLat(), busStop.getLng());
            MarkerOptions markerOption = new MarkerOptions().position(coordinate).title(busStop.getName());
            markerOption.icon(BitmapDescriptorFactory.fromBitmap(baseMarkerBitmap));

            // Without a map, bitmaps are still built but no marker is added and annotations stays
            // empty.
            if (googleMap == null) continue;
            Marker marker = googleMap.addMarker(markerOption);
            // A marker's index in annotations equals its stop's index in busStops only while every
            // stop got a marker.
            annotations.add(marker.getId());
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The marker id's position in annotations is used as the index into busStops.
        Log.i("Singabus", "onMarkerClick " + busStops.get(annotations.indexOf(marker.getId())).getId());


        mainActivity.showTableBusStop(busStops.get(annotations.indexOf(marker.getId())).getId());
        // Returning false keeps the map's default handling, which shows the title info window and
        // moves the camera to the marker.
        return false;
    }
}
