/*
 * Robolectric checks of the nearby page. They cover the stop list, its map markers, the arrival
 * rows a tap opens, and how a marker click or camera move changes the list. Each row is read as
 * the texts of its visible TextViews joined by " | ". A row is looked up by its first cell or by
 * any cell, so "10011" finds a stop's header row and "7" finds a service's arrival row.
 */
package sg.ixrolor.singabus;

import static host.AppHost.idleUntil;
import static host.AppHost.row;
import static host.AppHost.rows;
import static host.AppHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BusStopsTest {
    /**
     * Before each test this rule starts the DataMall server and writes its base URL into the
     * "datamall" setting in "prefs". It stops the server after the test, so arrival fetches get
     * answers.
     */
    @Rule
    public final ExternalResource dataMall = AppHost.dataMall();

    /**
     * Keeps the adapter's order, so the camera-move test can compare the IDs against an ordered
     * list.
     */
    private static List<String> ids(List<BusStop> busStops) {
        List<String> ids = new ArrayList<>();
        for (BusStop busStop : busStops) {
            ids.add(busStop.getId());
        }
        return ids;
    }

    /**
     * The tests treat each child of the map fragment's view as one marker, with the stop name as
     * its content description.
     */
    private static ViewGroup mapView(MainActivity activity) {
        return (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragment).getView();
    }

    /** Taps the stop's row and waits for its arrival rows. */
    static RecyclerView expand(RecyclerView list, String busStopId) throws InterruptedException {
        row(list, busStopId).performClick();
        // An arrival row starts with a number and then a first arrival that is minutes, "Arr",
        // "Left" or "-". idleUntil stops waiting after ten seconds without failing, so if no such
        // row appears, a later assertion reports it.
        idleUntil(() -> rows(list).stream().anyMatch(row -> row.matches("\\d+ \\| (\\d+|Arr|Left|-) \\|.*")));
        return list;
    }

    @Test
    public void nearbyListsTheStopsAroundTheCentreNearestFirstWithAMarkerEach() throws Exception {
        MainActivity activity = start();
        List<BusStop> busStops = activity.nearbyFragment.busStopAdapter.busStops;
        // Compared as sets because order is checked by distance in the loop below.
        assertEquals(new HashSet<>(Arrays.asList("10011", "10012", "10021", "10022", "10031", "10032", "10041", "10042")),
                new HashSet<>(ids(busStops)));
        ViewGroup map = mapView(activity);
        assertEquals(busStops.size(), map.getChildCount());
        for (int i = 0; i < busStops.size(); i++) {
            BusStop busStop = busStops.get(i);
            // Distances must not decrease down the list, and equal distances are allowed.
            assertTrue(i == 0 || busStops.get(i - 1).getDistance() <= busStop.getDistance());
            assertEquals(2, busStop.getAlphabet().length());
            // getNearby must be true exactly when the stop is within 0.002 degrees of (1.3, 103.8)
            // on both axes. For example, (1.3015, 103.799) counts as nearby and (1.303, 103.8)
            // does not.
            assertEquals(Math.abs(busStop.getLat() - 1.3) <= .002 && Math.abs(busStop.getLng() - 103.8) <= .002, busStop.getNearby());
            // Marker i and row i follow the same order as the adapter's list.
            assertEquals(busStop.getName(), map.getChildAt(i).getContentDescription());
            assertTrue(rows(activity.nearbyFragment.busStopsRecyclerView).get(i).startsWith(busStop.getAlphabet() + " | " + busStop.getName()));
        }
        assertEquals("AP", busStops.get(ids(busStops).indexOf("10011")).getAlphabet());
    }

    @Test
    public void tappingAStopShowsItsArrivalsRefreshesAndCollapses() throws Exception {
        MainActivity activity = start();
        RecyclerView list = expand(activity.nearbyFragment.busStopsRecyclerView, "10011");

        String seven = rows(list).stream().filter(r -> r.startsWith("7 |")).findFirst().get();
        // Service 7 shows three arrivals, each followed by its deck type and a handicap icon. The
        // first arrival may be minutes, "Arr" or "Left".
        assertTrue(seven, seven.matches("7 \\| (\\d+|Arr|Left) \\| Double \\| \\d+ \\| Double \\| \\d+ \\| Double \\|"));
        View sevenRow = row(list, "7");
        assertEquals(View.VISIBLE, sevenRow.findViewById(R.id.handicap1ImageView).getVisibility());
        int colour = ((TextView) sevenRow.findViewById(R.id.arrival1Label)).getCurrentTextColor();
        // The first arrival's text colour must be one of three fixed colours.
        assertTrue(Arrays.asList(Color.parseColor("#75be45"), Color.parseColor("#dfa926"), Color.parseColor("#df2648")).contains(colour));

        // Service 12's third arrival is missing and shows as "-".
        assertTrue(rows(list).toString(), rows(list).stream().anyMatch(r -> r.matches("12 \\| (\\d+|Arr|Left) \\| Single \\| \\d+ \\| Single \\| - \\|")));
        assertEquals(View.INVISIBLE, row(list, "12").findViewById(R.id.handicap1ImageView).getVisibility());
        assertTrue(rows(list).stream().anyMatch(r -> r.startsWith("970 |") && r.contains("Bendy")));

        row(list, "10011").findViewById(R.id.refreshButton).performClick();
        // A condition that never holds makes the loop run the full ten seconds, so the refresh
        // fetch has finished before the logs are counted.
        idleUntil(() -> false);
        // Two fetches are expected: one from the tap that expanded the stop and one from the
        // refresh button.
        assertEquals(2, ShadowLog.getLogsForTag("Singabus").stream().filter(log -> log.msg.equals("BusStopAdapter - getBusTiming: 10011")).count());
        assertTrue(rows(list).stream().anyMatch(r -> r.startsWith("7 |")));

        // A second tap on the header collapses the stop, leaving only the eight stop rows.
        row(list, "10011").performClick();
        idleUntil(() -> true);
        assertEquals(8, rows(list).size());
        assertFalse(rows(list).stream().anyMatch(r -> r.startsWith("7 |")));
    }

    @Test
    public void markerClickExpandsItsStopAndACameraMoveReloadsAroundTheNewCentre() throws Exception {
        MainActivity activity = start();
        ViewGroup map = mapView(activity);
        for (int i = 0; i < map.getChildCount(); i++) {
            // contentEquals is used because the content description is a CharSequence.
            if ("Elm Market".contentEquals(map.getChildAt(i).getContentDescription())) {
                map.getChildAt(i).performClick();
            }
        }
        idleUntil(() -> rows(activity.nearbyFragment.busStopsRecyclerView).stream().anyMatch(r -> r.startsWith("12 |")));
        List<String> rows = rows(activity.nearbyFragment.busStopsRecyclerView);
        // The row right after the Elm Market header (10031) must be a service 12 arrival row,
        // which shows the marker click expanded that stop in place.
        assertTrue(rows.toString(), rows.get(rows.indexOf(rows.stream().filter(r -> r.contains("Elm Market | 10031")).findFirst().get()) + 1).startsWith("12 |"));

        ((MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragment)).focusLocation(new LatLng(1.31, 103.81));
        idleUntil(() -> true);
        // The centre must take the camera's new position exactly, with a delta of 0.
        assertEquals(1.31, activity.centerCoordinate.latitude, 0);
        assertEquals(103.81, activity.centerCoordinate.longitude, 0);
        assertEquals(Arrays.asList("10051", "10071", "10072"), ids(activity.nearbyFragment.busStopAdapter.busStops));
        // Three markers, not eleven, so the old markers were replaced rather than added to.
        assertEquals(3, map.getChildCount());
    }
}
