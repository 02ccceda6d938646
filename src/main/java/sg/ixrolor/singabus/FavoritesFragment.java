/*
 * Lists the user's favorite bus stops in a scrolling list separated by divider lines. onCreateView
 * registers the fragment on the activity and links the adapter to the activity and to this
 * fragment as its scroll listener. It loads favorites straight away only when the activity's
 * current tab index is 1. getBusStops and the scroll methods rely on fields that onCreateView
 * sets, so they must not run before it. getBusStops looks up the favorite stop ids in Realm and
 * hands the matching stops to the adapter, which can call scrollToRow to move a row into view.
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

public class FavoritesFragment extends Fragment implements BusStopAdapter.ScrollListener {

    private MainActivity mainActivity;

    RecyclerView busStopsRecyclerView;
    BusStopAdapter busStopAdapter;
    LinearLayoutManager linearLayoutManager;
    RecyclerView.SmoothScroller smoothScroller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Singabus", "FavoritesFragment - onCreateView");

        mainActivity = (MainActivity)getActivity();
        // Registers this fragment on the activity so the activity can reach it later, for example
        // to reload favorites.
        mainActivity.favoritesFragment = this;

        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        linearLayoutManager = new LinearLayoutManager(getActivity());
        busStopsRecyclerView = view.findViewById(R.id.busStopsRecyclerView);
        busStopsRecyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bus_stop_border));
        busStopsRecyclerView.addItemDecoration(dividerItemDecoration);
        busStopAdapter = new BusStopAdapter();
        busStopsRecyclerView.setAdapter(busStopAdapter);
        busStopAdapter.mainActivity = mainActivity;
        busStopAdapter.scrollListener = this;

        // SNAP_TO_START makes a smooth scroll stop with the target row at the top of the list, not
        // just anywhere on screen.
        smoothScroller = new LinearSmoothScroller(mainActivity) {
            @Override protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        if (mainActivity.currentTabIndex == 1) {
            getBusStops();
        }

        return view;
    }

    public void getBusStops() {
        Log.i("Singabus", "FavoritesFragment - getBusStops " + mainActivity.centerCoordinate);

        // Copies the activity's favorite ids into a String array for Realm's in() query on the id
        // field.
        String[] busStopIds = new String[mainActivity.favoriteBusStopIds.size()];
        busStopIds = mainActivity.favoriteBusStopIds.toArray(busStopIds);
        RealmResults<BusStop> busStopResults = mainActivity.singabusRealm.where(BusStop.class).in("id", busStopIds).findAll();

        busStopAdapter.generateBusStopsData(busStopResults, null, null);
    }

    @Override
    public void scrollToRow(int index) {
        // The shared scroller gets the target row before the scroll starts.
        smoothScroller.setTargetPosition(index);
        linearLayoutManager.startSmoothScroll(smoothScroller);
    }

    public void scrollToAndExpandBusStop(String busStopId) {
        busStopAdapter.scrollToAndExpandBusStop(busStopId, false);
    }
}
