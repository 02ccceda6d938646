/*
 * Lists the bus stops inside a small square around the activity's center coordinate. onCreateView
 * registers the fragment with the activity and builds the list with a divider and an adapter. It
 * loads stops right away only when tab 0 is current; otherwise the activity must call getBusStops
 * later. The adapter calls back scrollToRow to bring a row to the top with a smooth scroll.
 */
package sg.ixrolor.singabus;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.RealmResults;

public class NearbyFragment extends Fragment implements BusStopAdapter.ScrollListener {
    RecyclerView busStopsRecyclerView;
    LinearLayoutManager linearLayoutManager;
    BusStopAdapter busStopAdapter;
    RecyclerView.SmoothScroller smoothScroller;
    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Singabus", "NearbyFragment - onCreateView");
        mainActivity = (MainActivity)getActivity();
        // Lets the activity call getBusStops and scrollToAndExpandBusStop on this instance.
        mainActivity.nearbyFragment = this;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_nearby, container, false);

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
        busStopAdapter.scrollListener = this;

        smoothScroller = new LinearSmoothScroller(mainActivity) {
            @Override
            protected int getVerticalSnapPreference() {
                // SNAP_TO_START aligns the target row with the top of the list instead of
                // scrolling just far enough to show it.
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        if (mainActivity.currentTabIndex == 0) {
            getBusStops();
        }

        return view;
    }

    public void getBusStops() {
        Log.i("Singabus", "NearbyFragment - getBusStops " + mainActivity.centerCoordinate);

        // Plus or minus 0.004 degrees gives a box 0.008 degrees wide on each axis, about 890 m
        // north to south.
        RealmResults<BusStop> busStops = mainActivity.singabusRealm.where(BusStop.class)
                .between("lat", mainActivity.centerCoordinate.latitude - .004, mainActivity.centerCoordinate.latitude + .004)
                .between("lng", mainActivity.centerCoordinate.longitude - .004, mainActivity.centerCoordinate.longitude + .004)
                .findAll();

        // Nearby lists pass neither buses nor distances.
        busStopAdapter.generateBusStopsData(busStops,null,null);
    }

    @Override
    public void scrollToRow(int row) {
        smoothScroller.setTargetPosition(row);
        linearLayoutManager.startSmoothScroll(smoothScroller);
    }

    public void scrollToAndExpandBusStop(String busStopId) {
        // Passes false, where RouteFragment passes true for the same call.
        busStopAdapter.scrollToAndExpandBusStop(busStopId,false);
    }
}
