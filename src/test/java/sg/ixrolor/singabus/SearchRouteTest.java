/*
 * Checks the search page and the route page it leads to. A search runs when the IME sends "done"
 * or when the field loses focus, and it lists matching service numbers before matching stops.
 * Tapping a service row opens page 3 with a spinner of the service's directions, preselected to
 * the tapped stop's direction. The cancel button returns to page 0.
 */
package sg.ixrolor.singabus;

import static host.AppHost.idleUntil;
import static host.AppHost.row;
import static host.AppHost.rows;
import static host.AppHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchRouteTest {
    @Rule
    public final ExternalResource dataMall = AppHost.dataMall();

    /**
     * Sends IME_ACTION_DONE, which the test expects to run the search.
     */
    private static List<String> search(MainActivity activity, String text) throws InterruptedException {
        EditText field = activity.searchFragment.getView().findViewById(R.id.searchTextField);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleUntil(() -> true);
        return rows(activity.searchFragment.busStopsRecyclerView);
    }

    /** The first two cells of each row: the stop's label and name, or the bus number and its loop. */
    private static List<String> stops(List<String> rows) {
        List<String> stops = new ArrayList<>();
        for (String row : rows) {
            // A row starting with two word characters and " | " is a stop row, so its name is
            // taken from cell 1. For example, "AP | Alpha Park | 10011 |" gives "Alpha Park", and
            // "225G | Grove Loop |" gives "225G" from cell 0.
            stops.add(row.split(" \\| ")[row.matches("\\w\\w \\| .*") ? 1 : 0]);
        }
        return stops;
    }

    private static List<String> spinnerTitles(Spinner spinner) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            titles.add(spinner.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    @Test
    public void searchFindsStopsByNameRoadOrCodeAndBusesByNumberFirst() throws Exception {
        MainActivity activity = start();
        ((TabLayout) activity.findViewById(R.id.menuTabLayout)).getTabAt(2).select();
        idleUntil(() -> true);
        // Matching ignores case.
        assertEquals(Arrays.asList("Cedar Girls Sch", "Bef Cedar Girls Sch"), stops(search(activity, "cEdAr")));
        assertEquals(2, search(activity, "farrer").size());
        assertTrue(search(activity, "Farrer").get(0).contains("| Farrer Lane |"));
        assertTrue(search(activity, "10042").get(0).contains("| Hillview | 10042 |"));
        List<String> found = search(activity, "5");
        // Services whose number contains "5" come first, and only then stops such as Lotus Blk 5.
        assertEquals(Arrays.asList("225G | Grove Loop |", "225W | Grove Loop |"), found.subList(0, 2));
        assertTrue(found.get(2).contains("| Lotus Blk 5 | 10062 |"));
        // A search of a single space lists nothing.
        assertEquals(0, search(activity, " ").size());

        EditText field = activity.searchFragment.getView().findViewById(R.id.searchTextField);
        field.requestFocus();
        // Losing focus after typing must also run the search.
        field.setText("iris");
        field.clearFocus();
        idleUntil(() -> true);
        assertTrue(rows(activity.searchFragment.busStopsRecyclerView).get(0).contains("| Iris Terminal |"));
    }

    @Test
    public void aServiceRowOpensItsRouteInTheTappedStopsDirectionAndTheSpinnerSwitchesIt() throws Exception {
        MainActivity activity = start();
        RecyclerView nearby = BusStopsTest.expand(activity.nearbyFragment.busStopsRecyclerView, "10012");
        // Tapping service 7 under stop 10012 must switch to page 3.
        row(nearby, "7").performClick();
        idleUntil(() -> true);
        assertEquals(3, (int) activity.currentTabIndex);
        assertEquals("7", ((TextView) activity.findViewById(R.id.routeBusNoLabel)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.routeNavigationView).getVisibility());
        assertEquals(Arrays.asList("Juniper Ctr - Iris Terminal", "Iris Terminal - Juniper Ctr"), spinnerTitles(activity.routeSpinner));
        // Direction 1 is selected because the tap came from stop 10012, which lies on that
        // direction.
        assertEquals(1, activity.routeSpinner.getSelectedItemPosition());
        RecyclerView route = activity.routeFragment.busStopsRecyclerView;
        assertEquals(Arrays.asList("Iris Terminal", "Opp Maple Sch", "Opp Alpha Park", "Hillview", "Juniper Ctr"), stops(rows(route)));
        // The third stop shows its route distance, 1.9 km.
        assertTrue(rows(route).get(2).endsWith("| 1.9 km |"));

        activity.routeSpinner.setSelection(0);
        idleUntil(() -> true);
        assertEquals(Arrays.asList("Juniper Ctr", "Bef Cedar Girls Sch", "Alpha Park", "Cedar Girls Sch", "Maple Sch", "Iris Terminal"), stops(rows(route)));
        activity.routeSpinner.setSelection(1);
        idleUntil(() -> true);
        // Switching back to direction 1 reloads that direction's stops.
        assertEquals("Iris Terminal", stops(rows(route)).get(0));

        activity.findViewById(R.id.routeCancelButton).performClick();
        idleUntil(() -> true);
        assertEquals(0, (int) activity.currentTabIndex);
        // Cancel returns to page 0 and hides the route bar.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.routeNavigationView).getVisibility());

        ((TabLayout) activity.findViewById(R.id.menuTabLayout)).getTabAt(2).select();
        search(activity, "12");
        row(activity.searchFragment.busStopsRecyclerView, "12").performClick();
        idleUntil(() -> true);
        // Service 12 offers only one direction, so the spinner has one entry.
        assertEquals(1, spinnerTitles(activity.routeSpinner).size());
        assertEquals(Arrays.asList("Kismet Ave", "Grove Stn", "Alpha Park", "Elm Market", "Lotus Blk 5"), stops(rows(route)));
    }
}
