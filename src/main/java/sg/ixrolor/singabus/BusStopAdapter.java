/*
 * Drives a RecyclerView that lists bus services and nearby bus stops, where tapping a stop expands
 * it into one row per service showing its next three arrivals fetched over HTTP.
 * generateBusStopsData turns database query results into the buses, busStops and busStopBuses
 * lists, gives each stop a unique two-character code and a distance, then calls generateTableRows.
 * That method flattens everything into rowAssociation, the map from list position to row type and
 * data index that every RecyclerView callback and click handler reads. Expanding a stop adds its
 * id to expandedBusStops and starts getBusTiming, whose response is stored in busTimings and
 * triggers another rebuild. The owner must set mainActivity and scrollListener before data is
 * generated or stops are expanded, because both are used without checks.
 */
package sg.ixrolor.singabus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row types are integers shared by getItemViewType, onCreateViewHolder, onBindViewHolder and the
 * click handlers: 0 is a bus stop row, 1 is a service timing row under an expanded stop, and 2 is
 * a bus service row.
 */
public class BusStopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Owning activity; it supplies the Realm handle, the map centre, favourites and custom names,
     * and the route and rename actions, and it receives the ordered stop list for map markers
     * after each rebuild.
     */
    public MainActivity mainActivity;
    /**
     * Receives the adapter position to scroll to after a stop with services is expanded.
     */
    public ScrollListener scrollListener;
    /**
     * When true, stop rows show the stored distance followed by km; otherwise the distance label
     * is blanked.
     */
    public Boolean showDistance = false;

    /**
     * Bus services shown above all stops, at most 100 of them.
     */
    public List<Bus> buses = new ArrayList<>();
    /**
     * Stops in display order, sorted by ascending distance; dataRow and parentRow values in
     * rowAssociation index into this list, so rows must be regenerated whenever it changes.
     */
    public List<BusStop> busStops = new ArrayList<>();
    /**
     * Stop id to that stop's service numbers, sorted by their numeric part; the dataRow of a
     * timing row indexes into one of these lists.
     */
    private Map<String, List<String>> busStopBuses = new HashMap<>();
    /**
     * Ids of stops currently expanded; an id stays here across rebuilds until the stop is tapped
     * again or pruned from the data set.
     */
    private List<String> expandedBusStops = new ArrayList<>();
    /**
     * Stop id to service number to values keyed Arrival1-3 (minutes), Load1-3 and Type1-3 (codes 0
     * to 2) and WAB1-3 (1 when set). A stop with no entry is treated as still loading.
     */
    private ConcurrentHashMap<String, Map<String, Map<String, Integer>>> busTimings = new ConcurrentHashMap<>();

    /**
     * Two-character stop codes already assigned, checked so each new code differs from all of
     * them.
     */
    private List<String> usedAlphabets = new ArrayList<String>();
    /**
     * List position to row description: type holds the row type, dataRow the index into buses,
     * busStops or a stop's service list, and parentRow, on timing rows only, the index of the
     * parent stop in busStops.
     */
    private Map<Integer, Map<String, Integer>> rowAssociation = new HashMap<>();

    /**
     * Rebuilds all list data from query results, taking at most the first 100 buses and 100 stops.
     * With sortedBusStopDistances, stop order and distances come from that map; without it, stops
     * already shown keep their place and code, new ones are appended, and distances are recomputed
     * from the map centre. Either way the list ends sorted by distance and the rows are
     * regenerated.
     */
    public void generateBusStopsData(RealmResults<BusStop> realmBusStops, RealmResults<Bus> realmBuses, Map<Double, String> sortedBusStopDistances) {
        Log.i("Singabus", "BusStopAdapter - generateBusStopsData");

        // A null bus result leaves the bus section empty.
        buses.clear();

        // Counts results taken so far; each loop stops after the 100th.
        Integer counter = 0;
        if (realmBuses != null) {

            for (Bus bus : realmBuses) {

                if (counter >= 100)
                    break;

                counter++;
                buses.add(bus);
            }
        }

        counter = 0;
        // Ids of the capped stop set in result order; an index here matches the same index in
        // realmBusStops, which the distance branch relies on.
        List<String> nearbyBusStopIds = new ArrayList<>();
        for (BusStop busStop : realmBusStops) {

            if (counter >= 100)
                break;

            counter++;
            nearbyBusStopIds.add(busStop.getId());
        }
        // Array form needed by the Realm in() filter.
        String[] nearbyBusStopIdsArray = nearbyBusStopIds.toArray(new String[nearbyBusStopIds.size()]);

        // Loads the stop-to-service links for the whole capped set in one query.
        RealmResults<BusStopBus> busStopBusesObjs = mainActivity.singabusRealm.where(BusStopBus.class).in("bus_stop_id", nearbyBusStopIdsArray).findAll();

        // Cleared before regrouping so services of stops that left the set do not linger.
        busStopBuses.clear();
        // Groups service ids by stop id, creating each list the first time its stop appears.
        for (BusStopBus busStopBusesObj : busStopBusesObjs) {
            List<String> busStopBusesArray = busStopBuses.get(busStopBusesObj.getBusStopId());
            if (busStopBusesArray == null)
                busStopBusesArray = new ArrayList<>();

            busStopBusesArray.add(busStopBusesObj.getBusId());
            busStopBuses.put(busStopBusesObj.getBusStopId(), busStopBusesArray);
        }
        for (Map.Entry<String, List<String>> entry : busStopBuses.entrySet()) {

            // Orders each stop's services by the number formed from their digits, e.g. 2 before 10
            // before 12; ids with the same number, such as 7 and 7A, compare equal and keep their
            // query order because Collections.sort is stable.
            Collections.sort(entry.getValue(), new Comparator<String>() {

                @Override
                public int compare(String o1, String o2) {
                    return getInt(o1) - getInt(o2);
                }

                int getInt(String s) {
                    String digitsOnly = s.replaceAll("\\D", "");
                    // A service id with no digits counts as 0 and sorts first.
                    return digitsOnly.isEmpty() ? 0 : Integer.parseInt(digitsOnly);
                }
            });
        }

        // Ids of stops inside a small box around the map centre; these are flagged nearby and get
        // a tinted icon in their rows.
        List<String> nearbyMapBusStopIds = new ArrayList<>();
        // Keeps capped stops within 0.002 degrees of the centre in both latitude and longitude,
        // about 0.22 km north or south.
        RealmResults<BusStop> nearbyMapBusStops = mainActivity.singabusRealm.where(BusStop.class)
                .in("id", nearbyBusStopIdsArray)
                .between("lat",  mainActivity.centerCoordinate.latitude - 0.002, mainActivity.centerCoordinate.latitude + 0.002)
                .between("lng",  mainActivity.centerCoordinate.longitude - 0.002, mainActivity.centerCoordinate.longitude + 0.002).findAll();

        for (BusStop busStop : nearbyMapBusStops) {
            nearbyMapBusStopIds.add(busStop.getId());
        }

        // Drops cached timings, and the expanded flag, of stops no longer in the capped set;
        // ConcurrentHashMap allows removal while its entry set is being iterated.
        for (Map.Entry<String, Map<String, Map<String, Integer>>> entry : busTimings.entrySet()) {
            if (!nearbyBusStopIds.contains(entry.getKey())) {
                expandedBusStops.remove(entry.getKey());
                busTimings.remove(entry.getKey());
            }
        }


        // Collects the new stop list before it replaces busStops.
        List<BusStop> tempBusStops = new ArrayList<>();

        // Order follows the given distance map
        if (sortedBusStopDistances != null) {

            // Codes of stops that were shown before and are still in the set, so they keep the
            // same code after the rebuild.
            Map<String, String> busStopIdAlphabets = new HashMap<>();

            // Read from existing alphabets
            for (BusStop busStop : busStops) {
                if (nearbyBusStopIds.contains(busStop.getId())) {
                    busStopIdAlphabets.put(busStop.getId(), busStop.getAlphabet());
                }
            }

            // Codes are gathered anew in this branch, so the used set starts empty.
            usedAlphabets = new ArrayList<String>();

            counter = 0;
            // Entries are read in the map's own iteration order, each key a distance and each
            // value a stop id; at most 100 entries are read, counting ones whose stop is not in
            // the capped set.
            for (Map.Entry<Double, String> entry : sortedBusStopDistances.entrySet()) {

                if (counter >= 100)
                    break;

                counter++;

                if (nearbyBusStopIds.contains(entry.getValue())) {

                    // nearbyBusStopIds was filled in realmBusStops order, so the same index finds
                    // the stop object.
                    BusStop busStop = realmBusStops.get(nearbyBusStopIds.indexOf(entry.getValue()));
                    busStop.setDistance(entry.getKey());

                    // The flag is set both ways so a value from an earlier pass never survives.
                    if (mainActivity.favoriteBusStopIds.contains(busStop.getId()))
                        busStop.setFavorite(true);
                    else
                        busStop.setFavorite(false);

                    // Nearby means inside the box computed above.
                    if (nearbyMapBusStopIds.contains(busStop.getId()))
                        busStop.setNearby(true);
                    else
                        busStop.setNearby(false);

                    String tempAlphabet;
                    // Reuses the stop's previous code when it had one.
                    if (busStopIdAlphabets.get(busStop.getId()) != null) {

                        tempAlphabet = busStopIdAlphabets.get(busStop.getId());
                    }
                    else {
                        // First try the initials of the name, then random characters
                        tempAlphabet = "";
                        do {
                            if (tempAlphabet == "") {
                                for (String word : busStop.getName().split(" ")) {
                                    tempAlphabet += word.charAt(0);
                                    if (tempAlphabet.length() == 2) {
                                        break;
                                    }
                                }
                            }
                            else {
                                tempAlphabet = "";
                            }
                            // Pads to exactly two characters.
                            while (tempAlphabet.length() < 2) {
                                tempAlphabet += generateRandomAlphabet();
                            }
                        } while (usedAlphabets.contains(tempAlphabet));
                    }

                    // Records the code so stops later in this pass avoid it.
                    busStop.setAlphabet(tempAlphabet);
                    usedAlphabets.add(tempAlphabet);

                    tempBusStops.add(busStop);
                }
            }
        }
        else {

            // Without a distance map, stops already shown and still in the set are kept first, in
            // their current order and with their codes, while their flags and distances are
            // refreshed.
            for (BusStop busStop : busStops) {
                if (nearbyBusStopIds.contains(busStop.getId())) {

                    if (mainActivity.favoriteBusStopIds.contains(busStop.getId()))
                        busStop.setFavorite(true);
                    else
                        busStop.setFavorite(false);

                    if (nearbyMapBusStopIds.contains(busStop.getId()))
                        busStop.setNearby(true);
                    else
                        busStop.setNearby(false);

                    // Great-circle distance from the map centre in kilometres.
                    busStop.setDistance(haversine_km(mainActivity.centerCoordinate.latitude, mainActivity.centerCoordinate.longitude, busStop.getLat(), busStop.getLng()));
                    tempBusStops.add(busStop);
                }
                else {
                    // Frees the code of a stop leaving the list so a new stop may take it.
                    usedAlphabets.remove(busStop.getAlphabet());
                }
            }

            counter = 0;
            // Stops from the capped results not kept above are then appended with fresh codes, at
            // most 100 results read.
            for (BusStop busStop : realmBusStops) {

                if (counter >= 100)
                    break;

                counter++;

                // Skips stops already kept above, as judged by the list's contains check.
                if (!tempBusStops.contains(busStop)) {

                    busStop.setDistance(haversine_km(mainActivity.centerCoordinate.latitude, mainActivity.centerCoordinate.longitude, busStop.getLat(), busStop.getLng()));

                    if (mainActivity.favoriteBusStopIds.contains(busStop.getId()))
                        busStop.setFavorite(true);
                    else
                        busStop.setFavorite(false);

                    if (nearbyMapBusStopIds.contains(busStop.getId()))
                        busStop.setNearby(true);
                    else
                        busStop.setNearby(false);

                    // First try the initials of the name, then random characters
                    String tempAlphabet = "";
                    // Same scheme as the other branch: initials first, a random pair on every
                    // retry.
                    do {
                        if (tempAlphabet == "") {
                            for (String word : busStop.getName().split(" ")) {
                                tempAlphabet += word.charAt(0);
                                if (tempAlphabet.length() == 2) {
                                    break;
                                }
                            }
                        }
                        else {
                            tempAlphabet = "";
                        }
                        while (tempAlphabet.length() < 2) {
                            tempAlphabet += generateRandomAlphabet();
                        }
                    } while (usedAlphabets.contains(tempAlphabet));

                    busStop.setAlphabet(tempAlphabet);
                    // Added before the next stop is processed so codes within this pass stay
                    // distinct.
                    usedAlphabets.add(tempAlphabet);

                    tempBusStops.add(busStop);
                }
            }
        }

        // busStops and tempBusStops are the same list from here, so the sort below orders busStops
        // too.
        busStops = tempBusStops;

        // Ascending distance, e.g. a stop at 0.3 km comes before one at 1.2 km.
        Collections.sort(tempBusStops, new Comparator<BusStop>() {

            @Override
            public int compare(BusStop o1, BusStop o2) {
                return Double.compare(o1.getDistance(), o2.getDistance());
            }
        });

        // Must follow every change to busStops, since rowAssociation indexes into it.
        generateTableRows();
    }

    /**
     * Flattens buses, busStops and expanded service lists into rowAssociation at consecutive
     * positions from 0: bus rows first, then each stop row followed, when expanded, by one timing
     * row per service. E.g. 2 buses and 3 stops with the middle one expanded and 4 services give
     * rows 0-1 of type 2, row 2 for stop 0, row 3 for stop 1, rows 4-7 of type 1 with parentRow 1
     * and dataRow 0-3, and row 8 for stop 2, for 9 rows in all.
     */
    private void generateTableRows() {
        Log.i("Singabus", "BusStopAdapter - generateTableRows");

        // Cleared rather than overwritten, so positions left from a longer previous layout cannot
        // inflate getItemCount.
        rowAssociation.clear();
        int tempRow = 0;

        // Bus rows take positions 0 to buses.size() - 1.
        for (int count = 0; count < buses.size(); count++) {

            Map<String, Integer> rowData = new HashMap<>();
            rowData.put("type", 2);
            rowData.put("dataRow", count);

            rowAssociation.put(tempRow, rowData);
            tempRow++;
        }

        for (int count = 0; count < busStops.size(); count++) {

            Map<String, Integer> rowData = new HashMap<>();
            rowData.put("type", 0);
            rowData.put("dataRow", count);

            // An expanded stop with no service list still gets its own row but no timing rows
            // below it.
            if (expandedBusStops.contains(busStops.get(count).getId())) {

                rowAssociation.put(tempRow, rowData);
                tempRow++;

                if (busStopBuses.get(busStops.get(count).getId()) != null) {

                    for (int i = 0; i < busStopBuses.get(busStops.get(count).getId()).size(); i++) {
                        Map<String, Integer> rowData2 = new HashMap<>();
                        rowData2.put("type", 1);
                        rowData2.put("parentRow", count);
                        rowData2.put("dataRow", i);

                        rowAssociation.put(tempRow, rowData2);
                        tempRow++;
                    }
                }
            }
            else {

                rowAssociation.put(tempRow, rowData);
                tempRow++;
            }
        }

        // Redraws every row, which also stops spinners and fills timing labels once busTimings has
        // changed.
        notifyDataSetChanged();
        // Hands the ordered stops to the activity to draw map markers.
        mainActivity.showMapAnnotations(busStops);
    }

    /**
     * Haversine distance in kilometres between two points given in degrees, using a radius of 6367
     * km. E.g. a latitude difference of 0.001 degrees at equal longitude gives 6367 × 0.001 ×
     * π/180 ≈ 0.111 km.
     */
    private double haversine_km(double lat1, double lng1, double lat2, double lng2) {
        int r = 6367;
        // Differences are converted from degrees to radians before use in the trigonometric
        // functions.
        double lat = (lat2 - lat1) * (Math.PI / 180);
        double lon = (lng2 - lng1) * (Math.PI / 180);
        double a = Math.pow(Math.sin(lat / 2), 2) + Math.cos(lat1 * (Math.PI / 180)) * Math.cos(lat2 * (Math.PI / 180)) * Math.pow(Math.sin(lon / 2), 2);
        // Central angle in radians between the points; multiplying by the radius gives the arc
        // length.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return r * c;
    }

    /**
     * Returns one random character out of 26 letters and the digits 1 to 9, 35 in all, so a fully
     * random code has 35 × 35 = 1225 possible values.
     */
    private String generateRandomAlphabet() {
        String possible = "ABCDEFGHIJKLMNOPQRSTUVWXYZ123456789";
        char c = possible.charAt(new Random().nextInt(possible.length()));

        return String.valueOf(c);
    }

    /**
     * One row per rowAssociation entry, so the count changes only when generateTableRows runs.
     */
    @Override
    public int getItemCount() {
        return rowAssociation.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the type stored for this position by the last rebuild.
        return rowAssociation.get(position).get("type");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = null;

        // Type 1 inflates a timing row and type 2 a bus row; any other type, i.e. 0, falls through
        // to a stop row.
        switch (viewType) {
            case 1 :
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bus_timing_row, parent, false);
                return new BusTimingViewHolder(v);
            case 2 :
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bus_row, parent, false);
                return new BusViewHolder(v);
        }

        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bus_stop_row, parent, false);
        return new BusStopViewHolder(v);
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {

        // Dispatches on the holder's view type, which was taken from rowAssociation for this
        // position.
        switch (holder.getItemViewType()) {
            case 1:

                BusTimingViewHolder busTimingViewHolder = (BusTimingViewHolder) holder;

                // Finds the parent stop through parentRow and the service number through dataRow
                // in that stop's sorted service list.
                String parentBusStopId = busStops.get(rowAssociation.get(position).get("parentRow")).getId();
                String busNumber = busStopBuses.get(parentBusStopId).get(rowAssociation.get(position).get("dataRow"));

                busTimingViewHolder.noLabel.setText(busNumber);

                // No timing data loaded yet
                if (busTimings.get(parentBusStopId) == null) {

                    // Hides all three arrival slots, their icons and types while the stop's
                    // timings are loading, leaving only the service number.
                    busTimingViewHolder.arrival1Label.setVisibility(View.INVISIBLE);
                    busTimingViewHolder.arrival2Label.setVisibility(View.INVISIBLE);
                    busTimingViewHolder.arrival3Label.setVisibility(View.INVISIBLE);

                    busTimingViewHolder.handicap1ImageView.setVisibility(View.INVISIBLE);
                    busTimingViewHolder.handicap2ImageView.setVisibility(View.INVISIBLE);
                    busTimingViewHolder.handicap3ImageView.setVisibility(View.INVISIBLE);

                    busTimingViewHolder.type1Label.setVisibility(View.INVISIBLE);
                    busTimingViewHolder.type2Label.setVisibility(View.INVISIBLE);
                    busTimingViewHolder.type3Label.setVisibility(View.INVISIBLE);
                }
                // Show data
                else {
                    // Text colour is reset to a base colour before load colours are applied, so a
                    // recycled view does not keep a previous row's colour.
                    busTimingViewHolder.arrival1Label.setVisibility(View.VISIBLE);
                    busTimingViewHolder.arrival2Label.setVisibility(View.VISIBLE);
                    busTimingViewHolder.arrival3Label.setVisibility(View.VISIBLE);

                    busTimingViewHolder.arrival1Label.setTextColor(Color.parseColor("#000000"));
                    busTimingViewHolder.arrival2Label.setTextColor(Color.parseColor("#000000"));
                    busTimingViewHolder.arrival3Label.setTextColor(Color.parseColor("#000000"));

                    // First bus
                    if (busTimings.get(parentBusStopId).get(busNumber) != null &&
                        busTimings.get(parentBusStopId).get(busNumber).get("Arrival1") != null) {

                        // Whole minutes until arrival as computed in getBusTiming; present only
                        // when the service was in the response and its time parsed.
                        int arrivalTime = busTimings.get(parentBusStopId).get(busNumber).get("Arrival1");

                        // The handicap icon is shown only when WAB1 is 1 and hidden otherwise.
                        if (busTimings.get(parentBusStopId).get(busNumber).get("WAB1") != null &&
                            busTimings.get(parentBusStopId).get(busNumber).get("WAB1") == 1) {

                            busTimingViewHolder.handicap1ImageView.setVisibility(View.VISIBLE);
                        }
                        else {
                            busTimingViewHolder.handicap1ImageView.setVisibility(View.INVISIBLE);
                        }

                        // Load codes 0, 1 and 2 each tint the arrival text and the handicap icon
                        // with their own colour; a missing code leaves the base colour.
                        if (busTimings.get(parentBusStopId).get(busNumber).get("Load1") != null) {

                            if (busTimings.get(parentBusStopId).get(busNumber).get("Load1") == 0) {
                                busTimingViewHolder.arrival1Label.setTextColor(Color.parseColor("#75be45"));
                                busTimingViewHolder.handicap1ImageView.setColorFilter(new LightingColorFilter(Color.parseColor("#75be45"), Color.parseColor("#75be45")));
                            }
                            else if (busTimings.get(parentBusStopId).get(busNumber).get("Load1") == 1) {
                                busTimingViewHolder.arrival1Label.setTextColor(Color.parseColor("#dfa926"));
                                busTimingViewHolder.handicap1ImageView.setColorFilter(new LightingColorFilter(Color.parseColor("#dfa926"), Color.parseColor("#dfa926")));
                            }
                            else if (busTimings.get(parentBusStopId).get(busNumber).get("Load1") == 2) {
                                busTimingViewHolder.arrival1Label.setTextColor(Color.parseColor("#df2648"));
                                busTimingViewHolder.handicap1ImageView.setColorFilter(new LightingColorFilter(Color.parseColor("#df2648"), Color.parseColor("#df2648")));
                            }
                        }

                        // Type codes 0, 1 and 2 become Single, Double and Bendy; a missing code
                        // leaves whatever text the label already had.
                        busTimingViewHolder.type1Label.setVisibility(View.VISIBLE);

                        if (busTimings.get(parentBusStopId).get(busNumber).get("Type1") != null) {

                            if (busTimings.get(parentBusStopId).get(busNumber).get("Type1") == 0)
                                busTimingViewHolder.type1Label.setText("Single");
                            else if (busTimings.get(parentBusStopId).get(busNumber).get("Type1") == 1)
                                busTimingViewHolder.type1Label.setText("Double");
                            else if (busTimings.get(parentBusStopId).get(busNumber).get("Type1") == 2)
                                busTimingViewHolder.type1Label.setText("Bendy");
                        }

                        // Negative minutes show Left, zero shows Arr, and a positive value shows
                        // the number itself, e.g. 3.
                        if (arrivalTime < 0)
                            busTimingViewHolder.arrival1Label.setText("Left");
                        else
                            if (arrivalTime == 0)
                                busTimingViewHolder.arrival1Label.setText("Arr");
                            else
                                busTimingViewHolder.arrival1Label.setText(String.valueOf(arrivalTime));
                    }
                    else {

                        // No entry for this service, or no first arrival, shows a dash with the
                        // icon and type hidden.
                        busTimingViewHolder.handicap1ImageView.setVisibility(View.INVISIBLE);
                        busTimingViewHolder.arrival1Label.setText("-");
                        busTimingViewHolder.type1Label.setVisibility(View.INVISIBLE);
                    }

                    // Second bus
                    if (busTimings.get(parentBusStopId).get(busNumber) != null &&
                        busTimings.get(parentBusStopId).get(busNumber).get("Arrival2") != null) {

                        // Same handling as the first bus, using the keys ending in 2.
                        int arrivalTime = busTimings.get(parentBusStopId).get(busNumber).get("Arrival2");

                        if (busTimings.get(parentBusStopId).get(busNumber).get("WAB2") != null &&
                            busTimings.get(parentBusStopId).get(busNumber).get("WAB2") == 1) {

                            busTimingViewHolder.handicap2ImageView.setVisibility(View.VISIBLE);
                        }
                        else {
                            busTimingViewHolder.handicap2ImageView.setVisibility(View.INVISIBLE);
                        }

                        // Same colour per load code as the first bus.
                        if (busTimings.get(parentBusStopId).get(busNumber).get("Load2") != null) {

                            if (busTimings.get(parentBusStopId).get(busNumber).get("Load2") == 0) {
                                busTimingViewHolder.arrival2Label.setTextColor(Color.parseColor("#75be45"));
                                busTimingViewHolder.handicap2ImageView.setColorFilter(new LightingColorFilter(Color.parseColor("#75be45"), Color.parseColor("#75be45")));
                            }
                            else if (busTimings.get(parentBusStopId).get(busNumber).get("Load2") == 1) {
                                busTimingViewHolder.arrival2Label.setTextColor(Color.parseColor("#dfa926"));
                                busTimingViewHolder.handicap2ImageView.setColorFilter(new LightingColorFilter(Color.parseColor("#dfa926"), Color.parseColor("#dfa926")));
                            }
                            else if (busTimings.get(parentBusStopId).get(busNumber).get("Load2") == 2) {
                                busTimingViewHolder.arrival2Label.setTextColor(Color.parseColor("#df2648"));
                                busTimingViewHolder.handicap2ImageView.setColorFilter(new LightingColorFilter(Color.parseColor("#df2648"), Color.parseColor("#df2648")));
                            }
                        }

                        busTimingViewHolder.type2Label.setVisibility(View.VISIBLE);

                        if (busTimings.get(parentBusStopId).get(busNumber).get("Type2") != null) {

                            if (busTimings.get(parentBusStopId).get(busNumber).get("Type2") == 0)
                                busTimingViewHolder.type2Label.setText("Single");
                            else if (busTimings.get(parentBusStopId).get(busNumber).get("Type2") == 1)
                                busTimingViewHolder.type2Label.setText("Double");
                            else if (busTimings.get(parentBusStopId).get(busNumber).get("Type2") == 2)
                                busTimingViewHolder.type2Label.setText("Bendy");
                        }

                        // Same Left, Arr or minutes rule as the first bus.
                        if (arrivalTime < 0)
                            busTimingViewHolder.arrival2Label.setText("Left");
                        else
                            if (arrivalTime == 0)
                                busTimingViewHolder.arrival2Label.setText("Arr");
                            else
                                busTimingViewHolder.arrival2Label.setText(String.valueOf(arrivalTime));
                    }
                    else {

                        // A missing second arrival shows a dash.
                        busTimingViewHolder.handicap2ImageView.setVisibility(View.INVISIBLE);
                        busTimingViewHolder.arrival2Label.setText("-");
                        busTimingViewHolder.type2Label.setVisibility(View.INVISIBLE);
                    }

                    // Third bus
                    if (busTimings.get(parentBusStopId).get(busNumber) != null &&
                        busTimings.get(parentBusStopId).get(busNumber).get("Arrival3") != null) {

                        // Same handling as the first bus, using the keys ending in 3.
                        int arrivalTime = busTimings.get(parentBusStopId).get(busNumber).get("Arrival3");

                        if (busTimings.get(parentBusStopId).get(busNumber).get("WAB3") != null &&
                            busTimings.get(parentBusStopId).get(busNumber).get("WAB3") == 1) {

                            busTimingViewHolder.handicap3ImageView.setVisibility(View.VISIBLE);
                        }
                        else {
                            busTimingViewHolder.handicap3ImageView.setVisibility(View.INVISIBLE);
                        }

                        if (busTimings.get(parentBusStopId).get(busNumber).get("Load3") != null) {

                            if (busTimings.get(parentBusStopId).get(busNumber).get("Load3") == 0) {
                                busTimingViewHolder.arrival3Label.setTextColor(Color.parseColor("#75be45"));
                                busTimingViewHolder.handicap3ImageView.setColorFilter(new LightingColorFilter(Color.parseColor("#75be45"), Color.parseColor("#75be45")));
                            }
                            else if (busTimings.get(parentBusStopId).get(busNumber).get("Load3") == 1) {
                                busTimingViewHolder.arrival3Label.setTextColor(Color.parseColor("#dfa926"));
                                busTimingViewHolder.handicap3ImageView.setColorFilter(new LightingColorFilter(Color.parseColor("#dfa926"), Color.parseColor("#dfa926")));
                            }
                            else if (busTimings.get(parentBusStopId).get(busNumber).get("Load3") == 2) {
                                busTimingViewHolder.arrival3Label.setTextColor(Color.parseColor("#df2648"));
                                busTimingViewHolder.handicap3ImageView.setColorFilter(new LightingColorFilter(Color.parseColor("#df2648"), Color.parseColor("#df2648")));
                            }
                        }

                        busTimingViewHolder.type3Label.setVisibility(View.VISIBLE);

                        if (busTimings.get(parentBusStopId).get(busNumber).get("Type3") != null) {

                            if (busTimings.get(parentBusStopId).get(busNumber).get("Type3") == 0)
                                busTimingViewHolder.type3Label.setText("Single");
                            else if (busTimings.get(parentBusStopId).get(busNumber).get("Type3") == 1)
                                busTimingViewHolder.type3Label.setText("Double");
                            else if (busTimings.get(parentBusStopId).get(busNumber).get("Type3") == 2)
                                busTimingViewHolder.type3Label.setText("Bendy");
                        }

                        // Same Left, Arr or minutes rule as the first bus.
                        if (arrivalTime < 0)
                            busTimingViewHolder.arrival3Label.setText("Left");
                        else
                            if (arrivalTime == 0)
                                busTimingViewHolder.arrival3Label.setText("Arr");
                            else
                                busTimingViewHolder.arrival3Label.setText(String.valueOf(arrivalTime));
                    }
                    else {

                        // A missing third arrival shows a dash.
                        busTimingViewHolder.handicap3ImageView.setVisibility(View.INVISIBLE);
                        busTimingViewHolder.arrival3Label.setText("-");
                        busTimingViewHolder.type3Label.setVisibility(View.INVISIBLE);
                    }
                }

                break;

            case 2:

                BusViewHolder busViewHolder = (BusViewHolder) holder;
                // For type 2 rows, dataRow indexes buses directly.
                Bus bus = buses.get(rowAssociation.get(position).get("dataRow"));
                busViewHolder.noLabel.setText(bus.getId());
                busViewHolder.roadLabel.setText(bus.getName());

                break;

            case 0:

                BusStopViewHolder busStopViewHolder = (BusStopViewHolder) holder;

                // For type 0 rows, dataRow indexes busStops.
                BusStop busStop = busStops.get(rowAssociation.get(position).get("dataRow"));

                LightingColorFilter colorFilter;
                // Stops inside the box around the map centre get a tinted icon background; others
                // get a muted one.
                if (busStop.getNearby())
                    colorFilter = new LightingColorFilter(Color.parseColor("#DF2648"), Color.parseColor("#DF2648"));
                else
                    colorFilter = new LightingColorFilter(Color.parseColor("#000000"), Color.parseColor("#CCCCCC"));

                busStopViewHolder.iconLabel.getBackground().setColorFilter(colorFilter);
                // The two-character code assigned in generateBusStopsData.
                busStopViewHolder.iconLabel.setText(busStop.getAlphabet());

                // A custom name stored by the activity for this stop id replaces the database
                // name.
                if (mainActivity.favoriteBusStopNames.get(busStop.getId()) != null)
                    busStopViewHolder.titleLabel.setText(mainActivity.favoriteBusStopNames.get(busStop.getId()));
                else
                    busStopViewHolder.titleLabel.setText(busStop.getName());

                busStopViewHolder.noLabel.setText(busStop.getId());
                busStopViewHolder.roadLabel.setText(busStop.getRoad());

                // Prints the stored distance as is, followed by km.
                if (showDistance)
                    busStopViewHolder.distanceLabel.setText(busStop.getDistance() + " km");
                else
                    busStopViewHolder.distanceLabel.setText("");

                // Collapsed state first: refresh hidden, collapse indicator shown, favourite
                // button visible only for favourites and not clickable; the expanded block below
                // overrides these.
                busStopViewHolder.refreshButton.setVisibility(View.INVISIBLE);
                busStopViewHolder.collapseImageView.setVisibility(View.VISIBLE);

                busStopViewHolder.favoriteButton.setClickable(false);
                // The image also tells favourite from not, for when the button is shown on
                // expansion.
                if (busStop.getFavorite()) {
                    busStopViewHolder.favoriteButton.setVisibility(View.VISIBLE);
                    busStopViewHolder.favoriteButton.setImageResource(R.drawable.favorite);
                }
                else {
                    busStopViewHolder.favoriteButton.setVisibility(View.INVISIBLE);
                    busStopViewHolder.favoriteButton.setImageResource(R.drawable.favoritebtn);
                }

                // Expanded stops show both buttons, make favourite clickable and hide the collapse
                // indicator.
                if (expandedBusStops.contains(busStop.getId())) {

                    busStopViewHolder.refreshButton.setVisibility(View.VISIBLE);
                    busStopViewHolder.favoriteButton.setVisibility(View.VISIBLE);

                    busStopViewHolder.collapseImageView.setVisibility(View.INVISIBLE);
                    busStopViewHolder.favoriteButton.setClickable(true);

                    // While the stop has no timings the refresh icon spins; the rebuild after a
                    // response binds the row again and clears the animation.
                    if (busTimings.get(busStop.getId()) == null) {

                        // Rotates from 0 to 350 degrees about the icon's centre once per second,
                        // repeating until cleared.
                        final RotateAnimation rotate = new RotateAnimation(0, 350, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rotate.setInterpolator(new LinearInterpolator());
                        rotate.setRepeatCount(Animation.INFINITE);
                        rotate.setDuration(1000);

                        busStopViewHolder.refreshButton.startAnimation(rotate);
                    }
                    else
                        busStopViewHolder.refreshButton.clearAnimation();
                }

                break;
        }
    }

    /**
     * Holds the views of one timing row; tapping it opens the route of that service from the
     * parent stop.
     */
    public class BusTimingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView noLabel;
        TextView arrival1Label;
        TextView arrival2Label;
        TextView arrival3Label;
        TextView type1Label;
        TextView type2Label;
        TextView type3Label;
        ImageView handicap1ImageView;
        ImageView handicap2ImageView;
        ImageView handicap3ImageView;

        public BusTimingViewHolder(View itemView) {

            super(itemView);

            noLabel = itemView.findViewById(R.id.noLabel);
            arrival1Label = itemView.findViewById(R.id.arrival1Label);
            arrival2Label = itemView.findViewById(R.id.arrival2Label);
            arrival3Label = itemView.findViewById(R.id.arrival3Label);
            type1Label = itemView.findViewById(R.id.type1Label);
            type2Label = itemView.findViewById(R.id.type2Label);
            type3Label = itemView.findViewById(R.id.type3Label);
            handicap1ImageView = itemView.findViewById(R.id.handicap1ImageView);
            handicap2ImageView = itemView.findViewById(R.id.handicap2ImageView);
            handicap3ImageView = itemView.findViewById(R.id.handicap3ImageView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Log.d("Singabus", "BusTimingViewHolder - onClick");
            // getAdapterPosition returns -1 while the adapter is updating, and busClicked then
            // finds no row and returns.
            busClicked(v, getAdapterPosition());
        }
    }

    /**
     * Acts only on type 1 rows; the null check also rejects positions with no entry, such as -1.
     */
    private void busClicked(View v, int position) {

        if (rowAssociation.get(position) == null || (rowAssociation.get(position) != null && rowAssociation.get(position).get("type") != 1))
            return;

        String parentBusStopId = busStops.get(rowAssociation.get(position).get("parentRow")).getId();
        String busNumber = busStopBuses.get(parentBusStopId).get(rowAssociation.get(position).get("dataRow"));

        // Passes the service and its stop so the activity can show the route from that stop.
        mainActivity.showBusRoute(busNumber, parentBusStopId);
    }

    /**
     * Holds one bus service row; tapping it shows the service's route with no stop.
     */
    public class BusViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView noLabel;
        TextView roadLabel;

        public BusViewHolder(View itemView) {

            super(itemView);

            noLabel = itemView.findViewById(R.id.noLabel);
            roadLabel = itemView.findViewById(R.id.roadLabel);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Log.d("Singabus", "BusViewHolder - onClick");
            busSectionClicked(v, getAdapterPosition());
        }
    }

    /**
     * Acts only on type 2 rows and ignores positions with no entry.
     */
    private void busSectionClicked(View v, int position) {

        if (rowAssociation.get(position) == null || (rowAssociation.get(position) != null && rowAssociation.get(position).get("type") != 2))
            return;

        Bus bus = buses.get(rowAssociation.get(position).get("dataRow"));
        // No stop id is passed for a bare service row.
        mainActivity.showBusRoute(bus.getId(), null);
    }

    /**
     * Holds one stop row: a tap on the row toggles expansion, on the refresh button refetches
     * timings, on the favourite button favourites the stop, and a long press renames it.
     */
    public class BusStopViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView iconLabel;
        TextView titleLabel;
        TextView noLabel;
        TextView roadLabel;
        TextView distanceLabel;
        ImageButton favoriteButton;
        ImageButton refreshButton;
        ImageView collapseImageView;

        public BusStopViewHolder(View itemView) {

            super(itemView);

            iconLabel = itemView.findViewById(R.id.iconLabel);
            titleLabel = itemView.findViewById(R.id.titleLabel);
            noLabel = itemView.findViewById(R.id.noLabel);
            roadLabel = itemView.findViewById(R.id.roadLabel);
            distanceLabel = itemView.findViewById(R.id.distanceLabel);
            favoriteButton  = itemView.findViewById(R.id.favoriteButton);
            refreshButton  = itemView.findViewById(R.id.refreshButton);
            collapseImageView = itemView.findViewById(R.id.collapseImageView);

            // One listener object serves the row and both buttons, and onClick tells them apart by
            // view id.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            refreshButton.setOnClickListener(this);
            favoriteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Log.d("Singabus", "BusStopViewHolder - onClick");

            // Button taps are routed by view id; any other tap is on the row itself.
            if (v.getId() == refreshButton.getId())
                receiveRefresh(v, getAdapterPosition());
            else
                if (v.getId() == favoriteButton.getId())
                    receiveFavorite(v, getAdapterPosition());
                else
            busStopClicked(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            Log.d("Singabus", "BusStopViewHolder - onLongClick");
            // Returns whether the long press was handled, which is false for a position that is
            // not a stop row.
            return busStopLongPressed(v, getAdapterPosition());
        }
    }

    /**
     * Toggles expansion of the tapped stop. Collapsing also drops its cached timings, so opening
     * it again shows the spinner and fetches anew.
     */
    private void busStopClicked(View v, int position) {
        Log.d("Singabus", "BusStopAdapter - busStopClicked " + position);

        // Ignores anything but a stop row, including -1 positions.
        if (rowAssociation.get(position) == null || (rowAssociation.get(position) != null && rowAssociation.get(position).get("type") != 0))
            return;

        BusStop busStop = busStops.get(rowAssociation.get(position).get("dataRow"));

        // The stop expands when it is not expanded yet, and collapses otherwise.
        Boolean expand = !expandedBusStops.contains(busStop.getId());
        if (!expand) {
            expandedBusStops.remove(busStop.getId());
            busTimings.remove(busStop.getId());
        }
        else
            expandedBusStops.add(busStop.getId());

        // Rows are rebuilt before scrolling so the stop's timing rows exist; the stop's own
        // position is unchanged because its new rows come after it.
        generateTableRows();

        if (expand) {
            // Scrolls only when the stop has services, since otherwise no rows open below it.
            if (busStopBuses.get(busStop.getId()) != null)
                scrollListener.scrollToRow(position);

            // Timings are fetched only on expansion; the spinner shows until they arrive.
            getBusTiming(busStop.getId());
        }
    }

    /**
     * Hands the tapped stop to the activity for renaming.
     */
    private Boolean busStopLongPressed(View v, int position) {
        Log.d("Singabus", "BusStopAdapter - busStopLongPressed " + position);

        if (rowAssociation.get(position) == null || (rowAssociation.get(position) != null && rowAssociation.get(position).get("type") != 0))
            return false;

        BusStop busStop = busStops.get(rowAssociation.get(position).get("dataRow"));
        mainActivity.renameBusStop(busStop);

        return true;
    }

    /**
     * Refetches timings for a stop row; the old entry stays shown until the response replaces it.
     */
    private void receiveRefresh(View v, int position) {
        Log.d("Singabus", "BusStopAdapter - receiveRefresh " + position);

        if (rowAssociation.get(position) == null || (rowAssociation.get(position) != null && rowAssociation.get(position).get("type") != 0))
            return;

        BusStop busStop = busStops.get(rowAssociation.get(position).get("dataRow"));
        getBusTiming(busStop.getId());
    }

    /**
     * Hands the tapped stop to the activity to change its favourite state.
     */
    private void receiveFavorite(View v, int position) {
        Log.d("Singabus", "BusStopAdapter - receiveFavorite " + position);

        if (rowAssociation.get(position) == null || (rowAssociation.get(position) != null && rowAssociation.get(position).get("type") != 0))
            return;

        BusStop busStop = busStops.get(rowAssociation.get(position).get("dataRow"));
        mainActivity.favoriteBusStop(busStop);
    }

    /**
     * Marks a stop expanded and starts its timing fetch, for callers outside the adapter. The row
     * search reads rowAssociation as it currently stands, since rows are not rebuilt here; the
     * stop's timing rows appear when the fetch succeeds and rebuilds the table.
     */
    public void scrollToAndExpandBusStop(String busStopId, Boolean scroll) {
        Log.i("Singabus", "BusStopAdapter - scrollToAndExpandBusStop " + busStopId);

        // Adding only when absent keeps a single entry, so one later tap collapses the stop.
        if (!expandedBusStops.contains(busStopId))
            expandedBusStops.add(busStopId);

        // Stays 0, the top, when scroll is false or the stop has no row.
        Integer row = 0;
        if (scroll) {

            for (int count = 0; count < rowAssociation.size(); count++) {

                // Only stop rows hold a busStops index in dataRow.
                if (rowAssociation.get(count).get("type") != 0) {
                    continue;
                }
                if (busStops.get(rowAssociation.get(count).get("dataRow")).getId().equals(busStopId)) {
                    row = count;
                    break;
                }
            }
        }

        Log.i("Singabus", "BusStopAdapter - scrollToAndExpandBusStop row " + row);

        // Scrolls only when asked and when the stop has services to show below it.
        if (scroll && busStopBuses.get(busStopId) != null) {
            scrollListener.scrollToRow(row);
        }

        getBusTiming(busStopId);
    }

    /**
     * Requests arrival times for one stop and, on success, replaces that stop's entry in
     * busTimings and rebuilds the rows. Each service's next three buses are read from NextBus,
     * NextBus2 and NextBus3; load, type and feature strings become the integer codes used by
     * onBindViewHolder, and estimated arrival times become whole minutes from now.
     */
    private void getBusTiming(final String busStopId) {
        Log.i("Singabus", "BusStopAdapter - getBusTiming: " + busStopId);

        // A new client per call; several stops can be fetched at once, and each response writes
        // only its own stop's entry.
        AsyncHttpClient client = new AsyncHttpClient();
        // Authentication headers and the JSON accept header are sent with every request.
        client.addHeader("AccountKey", "YOUR_ACCOUNT_KEY");
        client.addHeader("UniqueUserId", "YOUR_UNIQUE_USER_ID");
        client.addHeader("accept", "application/json");
        // The base URL comes from the datamall preference, with a built-in default, and the stop
        // id goes in the BusStopCode query parameter.
        client.get(mainActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("datamall", "http://datamall2.mytransport.sg/ltaodataservice/") + "BusArrivalv2?BusStopCode=" + busStopId, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // The old entry is removed first and the new one is put after parsing.
                busTimings.remove(busStopId);

                // Each element of Services describes one service at this stop.
                JSONArray jsonArr = response.optJSONArray("Services");

                // Service number to its timing values, built fresh for this response.
                Map<String, Map<String, Integer>> busTimingBusses = new HashMap<>();
                for (int count = 0; count < jsonArr.length(); count++) {

                    // A JSON error skips only the current service; the rest still load.
                    try {

                        JSONObject jsonChildNode = jsonArr.getJSONObject(count);
                        // Service number used as the key that onBindViewHolder looks up.
                        String busNumber = jsonChildNode.getString("ServiceNo");
                        Map<String, Integer> busTimingData = new HashMap<>();

                        // Load strings SEA, SDA and LSD map to 0, 1 and 2; any other value stores
                        // no key.
                        if (jsonChildNode.getJSONObject("NextBus").getString("Load").equals("SEA"))
                            busTimingData.put("Load1", 0);
                        else if (jsonChildNode.getJSONObject("NextBus").getString("Load").equals("SDA"))
                            busTimingData.put("Load1", 1);
                        else if (jsonChildNode.getJSONObject("NextBus").getString("Load").equals("LSD"))
                            busTimingData.put("Load1", 2);

                        // Same load mapping for the second bus.
                        if (jsonChildNode.getJSONObject("NextBus2").getString("Load").equals("SEA"))
                            busTimingData.put("Load2", 0);
                        else if (jsonChildNode.getJSONObject("NextBus2").getString("Load").equals("SDA"))
                            busTimingData.put("Load2", 1);
                        else if (jsonChildNode.getJSONObject("NextBus2").getString("Load").equals("LSD"))
                            busTimingData.put("Load2", 2);

                        // Same load mapping for the third bus.
                        if (jsonChildNode.getJSONObject("NextBus3").getString("Load").equals("SEA"))
                            busTimingData.put("Load3", 0);
                        else if (jsonChildNode.getJSONObject("NextBus3").getString("Load").equals("SDA"))
                            busTimingData.put("Load3", 1);
                        else if (jsonChildNode.getJSONObject("NextBus3").getString("Load").equals("LSD"))
                            busTimingData.put("Load3", 2);

                        // Type strings SD, DD and BD map to 0, 1 and 2, shown as Single, Double
                        // and Bendy; any other value stores no key.
                        if (jsonChildNode.getJSONObject("NextBus").getString("Type").equals("SD"))
                            busTimingData.put("Type1", 0);
                        else if (jsonChildNode.getJSONObject("NextBus").getString("Type").equals("DD"))
                            busTimingData.put("Type1", 1);
                        else if (jsonChildNode.getJSONObject("NextBus").getString("Type").equals("BD"))
                            busTimingData.put("Type1", 2);

                        if (jsonChildNode.getJSONObject("NextBus2").getString("Type").equals("SD"))
                            busTimingData.put("Type2", 0);
                        else if (jsonChildNode.getJSONObject("NextBus2").getString("Type").equals("DD"))
                            busTimingData.put("Type2", 1);
                        else if (jsonChildNode.getJSONObject("NextBus2").getString("Type").equals("BD"))
                            busTimingData.put("Type2", 2);

                        if (jsonChildNode.getJSONObject("NextBus3").getString("Type").equals("SD"))
                            busTimingData.put("Type3", 0);
                        else if (jsonChildNode.getJSONObject("NextBus3").getString("Type").equals("DD"))
                            busTimingData.put("Type3", 1);
                        else if (jsonChildNode.getJSONObject("NextBus3").getString("Type").equals("BD"))
                            busTimingData.put("Type3", 2);


                        // WAB1 is stored only when the feature is WAB, so an absent key hides the
                        // icon.
                        if (jsonChildNode.getJSONObject("NextBus").getString("Feature").equals("WAB"))
                            busTimingData.put("WAB1", 1);

                        if (jsonChildNode.getJSONObject("NextBus2").getString("Feature").equals("WAB"))
                            busTimingData.put("WAB2", 1);

                        if (jsonChildNode.getJSONObject("NextBus3").getString("Feature").equals("WAB"))
                            busTimingData.put("WAB3", 1);

                        // Parses timestamps that carry a zone designator, so the parsed instant
                        // can be compared with the device clock.
                        String dateFormat = "yyyy-MM-dd'T'HH:mm:ssz";
                        SimpleDateFormat format = new SimpleDateFormat(dateFormat);

                        // Read once per service, so all three arrivals of a service are measured
                        // from the same moment.
                        final long currentTime = System.currentTimeMillis();
                        final long currentTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(currentTime);

                        // An empty estimate means no bus for that slot.
                        String estimatedArrival1 = jsonChildNode.getJSONObject("NextBus").getString("EstimatedArrival");
                        String estimatedArrival2 = jsonChildNode.getJSONObject("NextBus2").getString("EstimatedArrival");
                        String estimatedArrival3 = jsonChildNode.getJSONObject("NextBus3").getString("EstimatedArrival");

                        // An empty estimate leaves Arrival1 absent, which the row shows as a dash.
                        if (!estimatedArrival1.isEmpty()) {
                            try {
                                Date estimatedArrived1DateObj = format.parse(estimatedArrival1);
                                final long estimatedArrived1TimeSeconds = TimeUnit.MILLISECONDS.toSeconds(estimatedArrived1DateObj.getTime());
                                // The cast applies to the seconds difference and integer division
                                // truncates toward zero, e.g. 150 s gives 2, both 59 s and -30 s
                                // give 0 (Arr), and -90 s gives -1 (Left).
                                busTimingData.put("Arrival1", (int)(estimatedArrived1TimeSeconds - currentTimeSeconds) / 60);
                            }
                            catch (ParseException e) {
                                // An unparseable time leaves only this arrival absent.
                                e.printStackTrace();
                            }
                        }

                        if (!estimatedArrival2.isEmpty()) {
                            try {
                                Date estimatedArrived2DateObj = format.parse(estimatedArrival2);
                                final long estimatedArrived2TimeSeconds = TimeUnit.MILLISECONDS.toSeconds(estimatedArrived2DateObj.getTime());
                                // Same minute rule as the first arrival.
                                busTimingData.put("Arrival2", (int)(estimatedArrived2TimeSeconds - currentTimeSeconds) / 60);
                            }
                            catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        if (!estimatedArrival3.isEmpty()) {
                            try {
                                Date estimatedArrived3DateObj = format.parse(estimatedArrival3);
                                final long estimatedArrived3TimeSeconds = TimeUnit.MILLISECONDS.toSeconds(estimatedArrived3DateObj.getTime());
                                // Same minute rule as the first arrival.
                                busTimingData.put("Arrival3", (int)(estimatedArrived3TimeSeconds - currentTimeSeconds) / 60);
                            }
                            catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // Stored only when the whole service parsed without a JSON error.
                        busTimingBusses.put(busNumber, busTimingData);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Publishing the entry ends the loading state for this stop, and the rebuild
                // rebinds its rows with the new values.
                busTimings.put(busStopId, busTimingBusses);
                generateTableRows();
            }
        });
    }

    /**
     * Implemented by the owner to scroll the list to an adapter position.
     */
    public interface ScrollListener {
        void scrollToRow(int row);
    }
}
