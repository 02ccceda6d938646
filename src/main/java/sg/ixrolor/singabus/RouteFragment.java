/*
 * Shows the stops of one bus service in one of its two directions. The caller sets busNo, and
 * optionally busStopNo, and then calls getBusStops. getBusStops picks the direction of the route
 * row matching the stop and builds, for each direction, a map from distance to stop id in sequence
 * order. It also derives a "first - last" stop title per direction for the activity's spinner.
 * getDirectionBusStops then loads the chosen direction's stops and hands them, with their
 * distances, to the adapter. The distance maps and directionButtons are shared state that later
 * direction changes read.
 */
package sg.ixrolor.singabus;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RouteFragment extends Fragment implements BusStopAdapter.ScrollListener {
    RecyclerView busStopsRecyclerView;
    LinearLayoutManager linearLayoutManager;
    BusStopAdapter busStopAdapter;
    RecyclerView.SmoothScroller smoothScroller;

    private MainActivity mainActivity;

    public String busNo;
    public String busStopNo;
    /**
     * Reset to 1 by every getBusStops call before the route lookup.
     */
    public Integer direction = 1;
    /**
     * Keyed by distance and kept in sequence order; two stops with the same distance in one
     * direction end up as a single entry holding the later stop.
     */
    private Map<Double, String> direction1BusStopDistances = new LinkedHashMap<>();
    private Map<Double, String> direction2BusStopDistances = new LinkedHashMap<>();
    /**
     * Direction number to "first stop name - last stop name"; a direction gets an entry only if
     * both endpoint stops resolve.
     */
    private Map<Integer,String> directionButtons = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Singabus", "RouteFragment - onCreateView");

        mainActivity = (MainActivity)getActivity();
        mainActivity.routeFragment = this;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_route, container, false);

        linearLayoutManager = new LinearLayoutManager(getActivity());

        busStopsRecyclerView = view.findViewById(R.id.busStopsRecyclerView);
        busStopsRecyclerView.setLayoutManager(linearLayoutManager);

        // set border
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), linearLayoutManager.getOrientation());
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bus_stop_border));
        busStopsRecyclerView.addItemDecoration(dividerItemDecoration);

        busStopAdapter = new BusStopAdapter();
        busStopsRecyclerView.setAdapter(busStopAdapter);
        busStopAdapter.mainActivity = mainActivity;
        busStopAdapter.showDistance = true;
        busStopAdapter.scrollListener = this;

        smoothScroller = new LinearSmoothScroller(mainActivity) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        // Loads on creation only when tab 3 is current.
        if (mainActivity.currentTabIndex == 3) {
            getBusStops();
        }

        return view;
    }

    public void getBusStops() {
        Log.i("Singabus", "RouteFragment - getBusStops " + mainActivity.centerCoordinate);

        // Without a bus number nothing is queried, and the list and spinner stay as they were.
        if (busNo == null) return;

        // set direction
        direction = 1;
        // If busStopNo matches no route row, direction stays 1; if it matches several, the first
        // result's direction wins.
        if (busStopNo != null) {
            RealmResults<BusRoute> busRoute = mainActivity.singabusRealm.where(BusRoute.class)
                    .equalTo("bus_id", busNo)
                    .equalTo("bus_stop_id",busStopNo)
                    .findAll();

            if (busRoute.size() > 0) {
                direction = busRoute.get(0).getDirection();
            }
        }

        // get bus route
        RealmResults<BusRoute> busRoutes = mainActivity.singabusRealm.where(BusRoute.class)
                .equalTo("bus_id", busNo)
                .findAll()
                .sort("sequence");

        // get bus stop distances from bus routes
        direction1BusStopDistances = new LinkedHashMap<>();
        direction2BusStopDistances = new LinkedHashMap<>();

        // busRoutes is sorted by sequence, so each LinkedHashMap iterates in route order; rows
        // with any direction other than 1 or 2 are dropped.
        for (BusRoute busRoute:busRoutes) {
            if (busRoute.getDirection() == 1) {
                direction1BusStopDistances.put(busRoute.getDistance(), busRoute.getBusStopId());
            } else if (busRoute.getDirection() == 2) {
                direction2BusStopDistances.put(busRoute.getDistance(), busRoute.getBusStopId());
            }
        }

        Log.i("Singabus", "RouteFragment - busRoutes: " + busRoutes);

        // sort by distance
        Map<Double, String> sortedDirectionBusStopDistances1;
        Map<Double, String> sortedDirectionBusStopDistances2;
        // The TreeMap copies order by ascending distance, so their first entry is the route start
        // and their last the route end, e.g. distances 0.0, 1.2 and 3.5 give the stops at 0.0 and
        // 3.5; the originals keep sequence order for the adapter.
        sortedDirectionBusStopDistances1 = new TreeMap<>(direction1BusStopDistances);
        sortedDirectionBusStopDistances2 = new TreeMap<>(direction2BusStopDistances);

        // set direction buttons
        directionButtons = new HashMap<>();
        Map.Entry<Double, String> direction1FirstBusStopDistance = null;
        Map.Entry<Double, String> direction1LastBusStopDistance = null;
        Map.Entry<Double, String> direction2FirstBusStopDistance = null;
        Map.Entry<Double, String> direction2LastBusStopDistance = null;

        // set direction1
        if (sortedDirectionBusStopDistances1.size() > 0) {
            // Smallest distance, taken as the start of direction 1.
            direction1FirstBusStopDistance = sortedDirectionBusStopDistances1.entrySet().iterator().next();

            // Walking the whole entry set leaves the largest-distance entry in the variable.
            Iterator it1 = sortedDirectionBusStopDistances1.entrySet().iterator();
            while (it1.hasNext()) {
                direction1LastBusStopDistance = (Map.Entry<Double, String>)it1.next();
            }

            RealmResults<BusStop> direction1FirstBusStop = mainActivity.singabusRealm.where(BusStop.class)
                    .equalTo("id", direction1FirstBusStopDistance.getValue())
                    .findAll();
            if (direction1LastBusStopDistance != null) {
                RealmResults<BusStop> direction1LastBusStop = mainActivity.singabusRealm.where(BusStop.class)
                        .equalTo("id", direction1LastBusStopDistance.getValue())
                        .findAll();

                // The title needs both stop ids to exist in the BusStop table; otherwise direction
                // 1 gets no spinner entry.
                if (direction1FirstBusStop.size() > 0 && direction1LastBusStop.size() > 0) {
                    directionButtons.put(1, direction1FirstBusStop.get(0).getName() + " - " + direction1LastBusStop.get(0).getName());
                }
            }

        }

        // set direction2
        if (sortedDirectionBusStopDistances2.size() > 0) {
            direction2FirstBusStopDistance = sortedDirectionBusStopDistances2.entrySet().iterator().next();

            Iterator it2 = sortedDirectionBusStopDistances2.entrySet().iterator();
            while (it2.hasNext()) {
                direction2LastBusStopDistance = (Map.Entry<Double, String>)it2.next();
            }

            RealmResults<BusStop> direction2FirstBusStop = mainActivity.singabusRealm.where(BusStop.class)
                    .equalTo("id", direction2FirstBusStopDistance.getValue())
                    .findAll();

            if (direction2LastBusStopDistance != null) {
                RealmResults<BusStop> direction2LastBusStop = mainActivity.singabusRealm.where(BusStop.class)
                        .equalTo("id", direction2LastBusStopDistance.getValue())
                        .findAll();

                if (direction2FirstBusStop.size() > 0 && direction2LastBusStop.size() > 0) {
                    directionButtons.put(2, direction2FirstBusStop.get(0).getName() + " - " + direction2LastBusStop.get(0).getName());
                }
            }

        }

        // set direction buttons
        List<String> buttonTitles = new ArrayList<>();

        // The spinner lists only the directions that got a title.
        for (Map.Entry<Integer,String> directionButton:directionButtons.entrySet()){
            buttonTitles.add(directionButton.getValue());
        }

        // The spinner is rebuilt on every getBusStops call, and the direction's stops are then
        // loaded with the current direction.
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(mainActivity, R.layout.route_spinner_item, buttonTitles);
        mainActivity.routeSpinner.setAdapter(spinnerArrayAdapter);

        // get bus stops
        getDirectionBusStops(direction);
    }

    /**
     * A null argument reuses the stored direction and leaves the activity's route button alone. A
     * non-null one updates that button through setBusRouteButton but does not change
     * this.direction.
     */
    public void getDirectionBusStops(Integer direction) {
        Log.i("Singabus", "RouteFragment - getDirectionBusStops");

        // The initial 1 is overwritten in both branches below.
        Integer directionNo = 1;

        if (direction == null) {
            directionNo = this.direction;

        } else {
            directionNo = direction;

            mainActivity.setBusRouteButton(directionButtons, direction);
        }

        // The Integer unboxes when compared with the int literal, so this compares values rather
        // than references; other values leave the adapter unchanged.
        if (directionNo == 1) {
            // get bus stops from distances
            String[] busStopIds = new String[direction1BusStopDistances.values().size()];
            // toArray fills the array with the stop ids in route sequence order.
            busStopIds = direction1BusStopDistances.values().toArray(busStopIds);

            RealmResults<BusStop> busStops = mainActivity.singabusRealm.where(BusStop.class)
                    .in("id", busStopIds)
                    .findAll();

            // The distance map goes along with the stops, so the adapter, whose showDistance is
            // on, has each stop's distance.
            busStopAdapter.generateBusStopsData(busStops,null,direction1BusStopDistances);

            Log.i("Singabus", "RouteFragment - busStopDirection 1 " + direction1BusStopDistances);
            Log.i("Singabus", "RouteFragment - busStopDirection 1 " + busStops);

        } else if (directionNo == 2) {
            // get bus stops from distances
            String[] busStopIds = new String[direction2BusStopDistances.values().size()];
            busStopIds = direction2BusStopDistances.values().toArray(busStopIds);

            RealmResults<BusStop> busStops = mainActivity.singabusRealm.where(BusStop.class)
                    .in("id", busStopIds)
                    .findAll();

            busStopAdapter.generateBusStopsData(busStops, null, direction2BusStopDistances);

            Log.i("Singabus", "RouteFragment - busStopDirection 2 " + direction2BusStopDistances);
            Log.i("Singabus", "RouteFragment - busStopDirection 2 " + busStops);
        }

    }

    @Override
    public void scrollToRow(int row) {
        // Jumps without animation and places the row at the very top, with offset 0.
        linearLayoutManager.scrollToPositionWithOffset(row, 0);
    }

    public void scrollToAndExpandBusStop(String busStopId) {
        // Passes true, where the nearby and search lists pass false.
        busStopAdapter.scrollToAndExpandBusStop(busStopId,true);
    }

}
