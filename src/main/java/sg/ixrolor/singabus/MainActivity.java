/*
 * Runs the app's main screen: a map fragment above a pager of four list pages (indices 0 nearby, 1
 * favorites, 2 search, 3 route), with a tab bar for only the first three. Every page change goes
 * through changeTab, which remembers the last list page, clears the map and makes the newly shown
 * fragment reload. The fragments read shared public state here (centerCoordinate,
 * favoriteBusStopIds, favoriteBusStopNames, singabusRealm) and call back into showMapAnnotations,
 * showTableBusStop, showBusRoute, favoriteBusStop and renameBusStop. Two Realm databases are
 * opened in onCreate: a bundled file copied from a raw resource, and the default database for user
 * favorites and custom names. Location updates start on every resume once permission and device
 * settings allow it, stop on pause, and the first fix recenters the map.
 */
package sg.ixrolor.singabus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as click listener for the route cancel and MRT map buttons and as selection listener for
 * the route direction spinner.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private AdView adView;
    private MapFragment mapFragment;
    private Button mrtMapButton;
    private ViewPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    private ImageButton routeCancelButton;
    private ConstraintLayout routeNavigationView;
    private TextView routeBusNoLabel;
    private TabLayout menuTabLayout;
    public Spinner routeSpinner;
    /**
     * Page index that selects which fragment changeTab, changeCenterCoordinate, showTableBusStop
     * and refreshFavorites talk to: 0 nearby, 1 favorites, 2 search, 3 route.
     */
    public Integer currentTabIndex = 0;
    /**
     * Only ever holds 0, 1 or 2, because changeTab copies the index only while leaving a page
     * below 3; the route cancel button returns here.
     */
    private Integer previousTabIndex = 0;
    /**
     * These fragment references stay null until assigned from outside this class, so every
     * dispatch below checks for null before calling.
     */
    public NearbyFragment nearbyFragment;
    public FavoritesFragment favoritesFragment;
    public SearchFragment searchFragment;
    public RouteFragment routeFragment;
    /**
     * Centre point the list fragments read when loading; replaced by the first location fix and by
     * changeCenterCoordinate.
     */
    public LatLng centerCoordinate = new LatLng(1.30000, 103.80000);
    /**
     * Both collections are cleared and rebuilt together by refreshFavorites; the map goes from bus
     * stop id to the user's custom name.
     */
    public List<String> favoriteBusStopIds = new ArrayList<>();
    public Map<String, String> favoriteBusStopNames = new HashMap<>();
    /**
     * Opened on the copied bundled file, while realm below holds the user's Favorite and
     * BusStopName rows.
     */
    public Realm singabusRealm;
    private RealmConfiguration defaultConfig;
    private Realm realm;
    /**
     * Realm results are live, so refreshFavorites reads the current rows from these without
     * querying again.
     */
    private RealmResults<Favorite> favorites;
    private RealmResults<BusStopName> busStopNames;
    private Boolean hideAds;
    private Map<Integer, String> directionButtons = new HashMap<>();

    private FusedLocationProviderClient fusedLocationProviderClient;
    private Location userLocation;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;
    private SettingsClient settingsClient;
    /**
     * Stays false until the first location result arrives, so only that first fix moves the map.
     */
    private boolean firstUserLocation;
    private LatLng previousCoordinate = new LatLng(1.30000, 103.80000);

    /**
     * When false, the next spinner selection event is swallowed instead of reloading the route.
     */
    Boolean spinnerFirstLoaded = false;
    /**
     * Set once the user denies the permission dialog, which stops onResume from asking again while
     * this activity lives.
     */
    boolean locationPermissionDenied = false;
    /**
     * Set when the user cancels the location settings dialog, which stops further settings
     * prompts.
     */
    boolean userDoNotWantToEnableLocation = false;

    /**
     * Fills the label and the route fragment's bus and stop before switching. If page 3 is already
     * showing, setCurrentItem would not fire onPageSelected, so changeTab is called directly to
     * force the reload.
     */
    public void showBusRoute(String busNo, String busStopNo) {
        Log.d("Singabus", "showBusRoute");
        routeBusNoLabel.setText(busNo);
        routeFragment.busNo = busNo;
        routeFragment.busStopNo = busStopNo;
        if (currentTabIndex == 3) {
            changeTab(3);
        } else {
            viewPager.setCurrentItem(3);
        }
    }

    /**
     * Clears spinnerFirstLoaded so the selection event caused by setSelection here is ignored
     * instead of loading the direction again. Direction 2 selects position 1; any other value
     * selects position 0.
     */
    public void setBusRouteButton(Map<Integer, String> directionButtons, Integer direction) {
        Log.d("Singabus", "setBusRouteButton " + direction);
        this.directionButtons = directionButtons;
        spinnerFirstLoaded = false;
        if (direction == 2) {
            routeSpinner.setSelection(1);
        } else {
            routeSpinner.setSelection(0);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The first event after load or after setBusRouteButton is skipped; later picks map
        // position 1 to direction 2 and any other position to direction 1.
        if (spinnerFirstLoaded) {
            Log.d("Singabus", "onItemSelected " + position);
            if (position == 1) {
                routeFragment.direction = 2;
                routeFragment.getDirectionBusStops(2);
            } else {
                routeFragment.direction = 1;
                routeFragment.getDirectionBusStops(1);
            }
        }
        // Set after the check so exactly one event is skipped.
        spinnerFirstLoaded = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    @Override
    public void onClick(View v) {
        Log.d("Singabus", "onClick");
        // Returning the pager to previousTabIndex fires onPageSelected, which runs changeTab and
        // hides the route bar.
        if (v.getId() == routeCancelButton.getId()) {
            viewPager.setCurrentItem(previousTabIndex);
        } else if (v.getId() == mrtMapButton.getId()) {
            startActivity(new Intent(this, MrtMapActivity.class));
        }
    }

    /**
     * Runs from onPageSelected and from showBusRoute. Example: from page 1 to 3, previousTabIndex
     * becomes 1; then from 3 to 0 it stays 1 because 3 is not below 3, and currentTabIndex becomes
     * 0.
     */
    private void changeTab(Integer position) {
        if (currentTabIndex < 3) {
            previousTabIndex = currentTabIndex;
        }
        currentTabIndex = position;
        // Old markers are cleared first so the page being loaded can draw its own stops on an
        // empty map.
        mapFragment.clearMapAnnotations();
        if (position == 0 && nearbyFragment != null) {
            nearbyFragment.getBusStops();
        }
        if (position == 1 && favoritesFragment != null) {
            favoritesFragment.getBusStops();
        }
        if (position == 2 && searchFragment != null) {
            searchFragment.getBusStops();
        }
        // The route page shows its navigation bar and hides the MRT map button; every other page
        // does the reverse.
        if (position == 3 && routeFragment != null) {
            routeFragment.getBusStops();
            routeNavigationView.setVisibility(ConstraintLayout.VISIBLE);
            mrtMapButton.setVisibility(Button.INVISIBLE);
        } else {
            routeNavigationView.setVisibility(ConstraintLayout.INVISIBLE);
            mrtMapButton.setVisibility(Button.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {

        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        super.setTheme(R.style.AppTheme);
        super.onCreate(bundle);

        setContentView(R.layout.activity_main);

        mrtMapButton = findViewById(R.id.mrtMapButton);
        mrtMapButton.setOnClickListener(this);

        // Ads are initialised before the banner is asked to load its first request.
        MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        //Bottom Tab Layout (Bus Stops)
        viewPager = findViewById(R.id.mainContainer);
        // A limit of 5 is above the highest page index used here, 3, so no page fragment is
        // destroyed when switching pages.
        viewPager.setOffscreenPageLimit(5);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) { }
            @Override
            public void onPageSelected(int i) {
                changeTab(i);
            }
            @Override
            public void onPageScrollStateChanged(int i) { }
        });

        menuTabLayout = findViewById(R.id.menuTabLayout);
        // setupWithViewPager creates one tab per pager page; removing index 3 hides the route page
        // from the bar, so it can only be reached through showBusRoute.
        menuTabLayout.setupWithViewPager(viewPager);
        menuTabLayout.removeTabAt(3);

        final int[] menuLayoutIconResources = { R.drawable.menunearby, R.drawable.menufavorites, R.drawable.menusearch };
        // Assumes the first three tabs exist; getTabAt returns null for a missing index and the
        // icon call would then fail.
        for (int i = 0; i < 3; i++) {
            TabLayout.Tab tab = menuTabLayout.getTabAt(i);
            tab.setIcon(menuLayoutIconResources[i]);
        }

        final int selectedIconColor = ContextCompat.getColor(getApplicationContext(), R.color.colorTabSelected);
        final int unselectedIconColor = ContextCompat.getColor(getApplicationContext(), R.color.colorTabUnselected);
        // The starting tints match currentTabIndex 0: the first tab is coloured as selected, the
        // other two as unselected.
        menuTabLayout.getTabAt(0).getIcon().setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        menuTabLayout.getTabAt(1).getIcon().setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
        menuTabLayout.getTabAt(2).getIcon().setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
        // The super calls keep the pager in step with the tab bar; the overrides only swap icon
        // tints.
        menuTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                // Checked because a tab without an icon returns null here.
                if (tab.getIcon() != null) {
                    tab.getIcon().setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                if (tab.getIcon() != null) {
                    tab.getIcon().setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        });

        //Bottom Route Navigation View
        routeNavigationView = findViewById(R.id.routeNavigationView);
        routeCancelButton = findViewById(R.id.routeCancelButton);
        routeSpinner = findViewById(R.id.routeSpinner);
        routeBusNoLabel = findViewById(R.id.routeBusNoLabel);
        routeCancelButton.setOnClickListener(this);
        routeSpinner.setOnItemSelectedListener(this);

        //Initialize Realm
        Realm.init(this);
        // The bundled file is copied when it is missing or the stored version is below the app's
        // version code (37), and that code is then stored if the copy succeeded, so a failed copy is
        // tried again at the next launch. Example: fresh install, no file and version 0, so copy;
        // next launch, file present and version 37, so no copy.
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        int realmVersion = prefs.getInt("version", 0);
        if (!getFileStreamPath("singabus.realm").exists() || realmVersion < BuildConfig.VERSION_CODE) {
            Log.i("Singabus","Replace/Create singabus.realm");
            InputStream singabus_realm = getResources().openRawResource(R.raw.singabus);
            // Writes over any existing file of this name in the app's files directory, the same
            // place getFileStreamPath checks.
            if (copyBundledRealmFile(singabus_realm, "singabus.realm") != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("version", BuildConfig.VERSION_CODE);
                // commit writes synchronously, so the version is stored before the database is
                // opened below.
                editor.commit();
            }
        }

        // The default database uses schema version 1 and SingabusMigration to upgrade older user
        // data.
        if (defaultConfig == null) {
            defaultConfig = new RealmConfiguration
                    .Builder()
                    .schemaVersion(1)
                    .migration(new SingabusMigration())
                    .build();
        }
        realm = Realm.getInstance(defaultConfig);
        // Opened by file name with its own configuration, separate from the default database.
        singabusRealm = Realm.getInstance(new RealmConfiguration.Builder().name("singabus.realm").build());

        mapFragment = (MapFragment)(getSupportFragmentManager().findFragmentById(R.id.mapFragment));
        // Gives the map fragment its back reference and the screen density it scales with.
        mapFragment.mainActivity = this;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mapFragment.scale = displayMetrics.density;

        favorites = realm.where(Favorite.class).findAll();
        busStopNames = realm.where(BusStopName.class).findAll();
        // Fills the favourite collections before any fragment loads, so pages that load later see
        // current favourites.
        refreshFavorites();

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // Every result updates userLocation; only the first one copies it into centerCoordinate
        // and asks the map to focus.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Log.i("Singabus", "onLocationResult");
                super.onLocationResult(locationResult);
                userLocation = locationResult.getLastLocation();
                if (!firstUserLocation) {
                    firstUserLocation = true;
                    centerCoordinate = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
                    mapFragment.focusLocation(null);
                }
            }
        };
        // Updates every 10 seconds, no faster than every 5, at high accuracy; the settings request
        // is built from this same request, so the settings check covers exactly what is later
        // asked for.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
        settingsClient = LocationServices.getSettingsClient(this);
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns no more bytes, closes both streams,
     * and returns the absolute path of the new file, or null after an IOException.
     */
    private String copyBundledRealmFile(InputStream inputStream, String outFileName) {
        File file = new File(this.getFilesDir(), outFileName);
        try (inputStream; FileOutputStream outputStream = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, bytesRead);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onResume() {
        Log.i("Singabus", "onResume");
        super.onResume();
        // Runs on every resume, paired with stopLocationUpdates in onPause, so updates only run
        // while the activity is in the foreground.
        mapFragment.showHideMapButtons();
        if (checkPermissions()) {
            startLocationUpdates();
        } else {
            requestPermissions();
        }
    }

    @Override
    protected void onPause() {
        Log.i("Singabus", "onPause");
        super.onPause();
        stopLocationUpdates();
    }

    /**
     * Only fine location is checked; the location calls below rely on it.
     */
    public boolean checkPermissions() {
        Log.i("Singabus", "checkPermissions");
        return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void requestPermissions() {
        Log.i("Singabus", "requestPermissions");
        // After a denial no dialog is shown again this session; request code 1 is what
        // onRequestPermissionsResult matches.
        if (!locationPermissionDenied) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("Singabus", "onRequestPermissionsResult");
        if (requestCode == 1) {
            // An empty result means the dialog was dismissed; nothing is recorded, so the next
            // onResume asks again.
            if (grantResults.length <= 0) {
                Log.i("Singabus", "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permission granted.
                Log.i("Singabus", "Permission granted, updates requested, starting location updates");
                startLocationUpdates();

            } else {

                // Permission denied; do not ask again during this session.
                Log.i("Singabus", "Location permission denied.");
                locationPermissionDenied = true;
            }
        }
    }

    /**
     * Lint is silenced because both callers reach this only after checkPermissions succeeds or the
     * grant result arrives.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        Log.i("Singabus", "startLocationUpdates");
        // Device location settings are checked first; updates are requested only on success, and
        // run on this thread's looper, the main thread here.
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i("Singabus", "All location settings are satisfied.");
                        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The cast assumes every failure from the settings check is an
                        // ApiException.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Once the user has cancelled the settings dialog, later failures
                                // only log, so the dialog is not shown on every resume.
                                if (userDoNotWantToEnableLocation) {
                                    Log.i("Singabus", "Location settings are not satisfied. User choose not to upgrade location settings ");
                                } else {
                                    Log.i("Singabus", "Location settings are not satisfied. Attempting to upgrade location settings ");
                                    try {
                                        ResolvableApiException ex = (ResolvableApiException) e;
                                        // Shows the system dialog; its result arrives in
                                        // onActivityResult under request code 1, a separate
                                        // callback from the permission code 1.
                                        ex.startResolutionForResult(MainActivity.this, 1);
                                    } catch (IntentSender.SendIntentException sie) {
                                        Log.i("Singabus", "PendingIntent unable to execute request.");
                                    }
                                }
                                break;
                            // This status cannot be resolved from inside the app, so the user only
                            // gets a toast; other status codes are ignored.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                                Log.e("Singabus", errorMessage);
                                Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void stopLocationUpdates() {
        Log.i("Singabus", "stopLocationUpdates");
        // The completion listener is empty; removal result is not used.
        fusedLocationProviderClient.removeLocationUpdates(locationCallback)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }

    /**
     * On RESULT_OK nothing starts here; the activity resumes after the dialog closes and onResume
     * calls startLocationUpdates again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Singabus", "onActivityResult");
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i("Singabus", "User agreed to make required location settings changes.");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i("Singabus", "User chose not to make required location settings changes.");
                        userDoNotWantToEnableLocation = true;
                        break;
                }
                break;
        }
    }

    /**
     * Stores the new centre and reloads only the page now showing; the route page calls
     * getDirectionBusStops with null, while changeTab calls getBusStops on it.
     */
    public void changeCenterCoordinate(LatLng centerCoordinate) {
        Log.i("Singabus", "changeCenterCoordinate");
        this.centerCoordinate = centerCoordinate;
        if (currentTabIndex == 0 && nearbyFragment != null) {
            nearbyFragment.getBusStops();
        } else if (currentTabIndex == 1 && favoritesFragment != null) {
            favoritesFragment.getBusStops();
        } else if (currentTabIndex == 2 && searchFragment != null) {
            searchFragment.getBusStops();
        } else if (currentTabIndex == 3 && routeFragment != null) {
            routeFragment.getDirectionBusStops(null);
        }
    }

    /**
     * The list is handed over first because refreshMapAnnotations draws from the fragment's
     * busStops.
     */
    public void showMapAnnotations(List<BusStop> busStops) {
        Log.i("Singabus", "showMapAnnotations");
        mapFragment.busStops = busStops;
        mapFragment.refreshMapAnnotations();
    }

    /**
     * Sends the tap to the fragment of the current page only; when that fragment is null, nothing
     * happens.
     */
    public void showTableBusStop(String busStopId) {
        if (currentTabIndex == 0 && nearbyFragment != null) {
            nearbyFragment.scrollToAndExpandBusStop(busStopId);
        } else if (currentTabIndex == 1 && favoritesFragment != null) {
            favoritesFragment.scrollToAndExpandBusStop(busStopId);
        } else if (currentTabIndex == 2 && searchFragment != null) {
            searchFragment.scrollToAndExpandBusStop(busStopId);
        } else if (currentTabIndex == 3 && routeFragment != null) {
            routeFragment.scrollToAndExpandBusStop(busStopId);
        }
    }

    /**
     * Toggles by the stop's own favourite flag. Unfavouriting deletes both the Favorite rows and
     * any custom BusStopName rows for that id, so a rename is lost; favouriting adds one Favorite
     * row. refreshFavorites then rebuilds the shared collections.
     */
    public void favoriteBusStop(BusStop busStop) {
        if (busStop.getFavorite()) {
            Log.i("Singabus", "UNFAVORITE");
            // Queried before the transaction and kept final so the transaction body can delete
            // them.
            final RealmResults<BusStopName> deleteBusStopNames = realm.where(BusStopName.class).equalTo("bus_stop_id", busStop.getId()).findAll();
            final RealmResults<Favorite> deleteFavorites = realm.where(Favorite.class).equalTo("bus_stop_id", busStop.getId()).findAll();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    deleteBusStopNames.deleteAllFromRealm();
                    deleteFavorites.deleteAllFromRealm();
                }
            });
        } else {
            Log.i("Singabus", "FAVORITE");
            realm.beginTransaction();
            Favorite favorite = realm.createObject(Favorite.class);
            favorite.setBusStopId(busStop.getId());
            realm.commitTransaction();
        }
        refreshFavorites();
    }

    /**
     * Renaming is offered only for ids already in favoriteBusStopIds; any other stop gets an
     * explanatory dialog instead.
     */
    public void renameBusStop(final BusStop busStop) {
        if (favoriteBusStopIds.contains(busStop.getId())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Rename Bus Stop");
            builder.setMessage("Please input a new name for " +busStop.getName());
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            builder.setView(input);
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The old name is always deleted first, so saving blank input restores the
                    // default name. Example: "  " trims to "", the old row is deleted and no new
                    // row is created.
                    String newName = input.getText().toString().trim();
                    final RealmResults<BusStopName> deleteBusStopNames = realm.where(BusStopName.class).equalTo("bus_stop_id", busStop.getId()).findAll();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            deleteBusStopNames.deleteAllFromRealm();
                        }
                    });
                    // A new BusStopName row is written only for non-empty input.
                    if (newName.length() > 0) {
                        realm.beginTransaction();
                        BusStopName busStopName = realm.createObject(BusStopName.class);
                        busStopName.setBusStopId(busStop.getId());
                        busStopName.setName(newName);
                        realm.commitTransaction();
                    }
                    refreshFavorites();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Rename Bus Stop");
            builder.setMessage("You can only rename favorited bus stops. Favorite a bus stop by expanding it and clicking on the heart icon.");
            builder.setPositiveButton("Okay, I got it!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * Rebuilds both collections from the live results, then reloads the current page so it shows
     * the new favourites and names. If two name rows share an id, the later one overwrites the
     * earlier in the map.
     */
    private void refreshFavorites() {
        Log.i("Singabus", "refreshFavorites");
        favoriteBusStopIds.clear();
        favoriteBusStopNames.clear();
        for (Favorite f : favorites) {
            favoriteBusStopIds.add(f.getBusStopId());
        }
        for (BusStopName b : busStopNames) {
            favoriteBusStopNames.put(b.getBusStopId(), b.getName());
        }
        if (currentTabIndex == 0 && nearbyFragment != null) {
            nearbyFragment.getBusStops();
        } else if (currentTabIndex == 1 && favoritesFragment != null) {
            favoritesFragment.getBusStops();
        } else if (currentTabIndex == 2 && searchFragment != null) {
            searchFragment.getBusStops();
        } else if (currentTabIndex == 3 && routeFragment != null) {
            routeFragment.getDirectionBusStops(null);
        }
    }

    private void removeAds() {
    }
}
