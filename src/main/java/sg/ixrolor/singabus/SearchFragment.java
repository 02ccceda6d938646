/*
 * Searches bus stops and bus services by the text in a search field. getBusStops runs at creation,
 * when the field loses focus, and when the keyboard's Done action fires, each time only while tab
 * 2 is current. The field events hide the keyboard before searching. Matching stops and buses go
 * to one shared adapter, and the adapter calls back scrollToRow to scroll a row smoothly to the
 * top.
 */
package sg.ixrolor.singabus;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Case;
import io.realm.RealmResults;

public class SearchFragment extends Fragment implements BusStopAdapter.ScrollListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {
    RecyclerView busStopsRecyclerView;
    LinearLayoutManager linearLayoutManager;
    BusStopAdapter busStopAdapter;
    RecyclerView.SmoothScroller smoothScroller;

    private MainActivity mainActivity;
    private EditText searchTextField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Singabus", "SearchFragment - onCreateView");
        mainActivity = (MainActivity)getActivity();
        // Lets the activity call getBusStops and scrollToAndExpandBusStop on this instance.
        mainActivity.searchFragment = this;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        linearLayoutManager = new LinearLayoutManager(getActivity());

        busStopsRecyclerView = view.findViewById(R.id.busStopsRecyclerView);
        busStopsRecyclerView.setLayoutManager(linearLayoutManager);

        searchTextField = view.findViewById(R.id.searchTextField);
        // Both listeners trigger a search: focus loss and the Done key.
        searchTextField.setOnFocusChangeListener(this);
        searchTextField.setOnEditorActionListener(this);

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
                // SNAP_TO_START aligns the target row with the top of the list.
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        // Loads on creation only when tab 2 is current.
        if (mainActivity.currentTabIndex == 2) {
            getBusStops();
        }

        return view;
    }

    public void getBusStops() {
        Log.i("Singabus", "SearchFragment - getBusStops " + mainActivity.centerCoordinate);

        // Blank or whitespace-only input falls back to this fixed default string, so the queries
        // never run with blank text.
        String searchText = "ABCEFGIJK";
        if (searchTextField.getText().toString().trim().length() > 0) {
            // Leading and trailing spaces are trimmed from the text before searching.
            searchText = searchTextField.getText().toString().trim();
        }

        // get bus stops
        RealmResults<BusStop> busStops = mainActivity.singabusRealm.where(BusStop.class)
                .contains("name", searchText, Case.INSENSITIVE)
                .or()
                .contains("road", searchText, Case.INSENSITIVE)
                .or()
                .equalTo("id", searchText, Case.INSENSITIVE)
                .findAll();

        // get buses
        RealmResults<Bus> buses = mainActivity.singabusRealm.where(Bus.class)
                .contains("id", searchText, Case.INSENSITIVE)
                .findAll();

        // Stops match when their name or road contains the text or their id equals it; buses match
        // when their id contains it, all case-insensitive. For example, "12" matches roads
        // containing 12, a stop with id exactly 12 and a bus "120".
        busStopAdapter.generateBusStopsData(busStops,buses,null);
    }

    @Override
    public void scrollToRow(int row) {
        smoothScroller.setTargetPosition(row);
        linearLayoutManager.startSmoothScroll(smoothScroller);
    }

    public void scrollToAndExpandBusStop(String busStopId) {
        busStopAdapter.scrollToAndExpandBusStop(busStopId,false);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        // Only losing focus matters; gaining focus does nothing.
        if (!hasFocus) {
            InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard using the field's window token.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);

            // The tab check keeps the search from running while another tab is showing.
            if (mainActivity.currentTabIndex == 2) {
                getBusStops();
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Every other editor action is ignored.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);

            if (mainActivity.currentTabIndex == 2) {
                getBusStops();
            }

        }

        // Not consumed, so the editor's default Done handling still runs.
        return false;
    }
}
