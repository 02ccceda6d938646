/*
 * Checks favourites and renaming against the user database, which the code reads as a JSON file
 * "default.realm" holding a schema "version" and a "tables" object. The heart button adds or
 * removes a Favorite row, and a long press renames a favourite through a BusStopName row.
 * Favourites must survive a second activity launch, and a file at schema 0 must be upgraded when
 * the activity starts.
 */
package sg.ixrolor.singabus;

import static host.AppHost.idleUntil;
import static host.AppHost.row;
import static host.AppHost.rows;
import static host.AppHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import host.AppHost;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    @Rule
    public final ExternalResource dataMall = AppHost.dataMall();

    /**
     * Reads the file again on every call, so each assertion sees what is on disk at that moment.
     */
    private static JSONObject userDatabase() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "default.realm");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static RecyclerView favoritesPage(MainActivity activity) throws InterruptedException {
        ((TabLayout) activity.findViewById(R.id.menuTabLayout)).getTabAt(1).select();
        // Idling lets the tab switch finish and the favourites page fill before its list is
        // returned.
        idleUntil(() -> true);
        return activity.favoritesFragment.busStopsRecyclerView;
    }

    private static void pressHeart(RecyclerView list, String busStopId) throws InterruptedException {
        // The stop is expanded first, and the heart on its header row is pressed after the arrival
        // rows have shown.
        BusStopsTest.expand(list, busStopId);
        row(list, busStopId).findViewById(R.id.favoriteButton).performClick();
        idleUntil(() -> true);
    }

    /** Long-presses the stop's row, enters the name in the rename dialog and saves it. */
    private static void rename(RecyclerView list, String busStopId, String name) throws InterruptedException {
        row(list, busStopId).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
    }

    @Test
    public void theHeartTogglesAFavouriteThatTheFavoritesPageListsAndThatOutlivesTheActivity() throws Exception {
        MainActivity activity = start();
        pressHeart(activity.nearbyFragment.busStopsRecyclerView, "10011");
        // The first Favorite row stores the stop's ID under "bus_stop_id".
        assertEquals("10011", userDatabase().getJSONObject("tables").getJSONArray("Favorite").getJSONObject(0).getString("bus_stop_id"));
        RecyclerView favorites = favoritesPage(activity);
        assertEquals(1, rows(favorites).size());
        assertTrue(rows(favorites).get(0).contains("Alpha Park | 10011"));

        // A second launch must read the favourite back from the file.
        MainActivity again = start();
        favorites = favoritesPage(again);
        assertEquals(1, rows(favorites).size());
        rename(favorites, "10011", "Home");
        // A rename adds exactly one BusStopName row.
        assertEquals(1, userDatabase().getJSONObject("tables").getJSONArray("BusStopName").length());
        pressHeart(favorites, "10011");
        assertEquals(0, rows(favorites).size());
        assertEquals(0, userDatabase().getJSONObject("tables").getJSONArray("Favorite").length());
        // Removing the favourite also deletes its custom name row.
        assertEquals(0, userDatabase().getJSONObject("tables").getJSONArray("BusStopName").length());
    }

    @Test
    public void aLongPressRenamesAFavouriteABlankNameRestoresItAndOtherStopsGetTheExplanation() throws Exception {
        MainActivity activity = start();
        RecyclerView nearby = activity.nearbyFragment.busStopsRecyclerView;
        pressHeart(nearby, "10011");
        RecyclerView favorites = favoritesPage(activity);
        // Surrounding spaces are trimmed: " Home " is shown and stored as "Home".
        rename(favorites, "10011", " Home ");
        assertTrue(rows(favorites).get(0).contains("| Home | 10011"));
        assertEquals("Home", activity.favoriteBusStopNames.get("10011"));

        // A name that is blank after trimming brings back the stop's own name and deletes the name
        // row.
        rename(favorites, "10011", "  ");
        assertTrue(rows(favorites).get(0).contains("| Alpha Park | 10011"));
        assertEquals(0, userDatabase().getJSONObject("tables").getJSONArray("BusStopName").length());

        ((TabLayout) activity.findViewById(R.id.menuTabLayout)).getTabAt(0).select();
        idleUntil(() -> true);
        // 10012 was never favourited, so a long press shows an explanation with no input field
        // inside the custom container.
        row(nearby, "10012").performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("You can only rename favorited bus stops."));
        assertEquals(0, ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the explanation writes no name row.
        assertEquals(0, userDatabase().getJSONObject("tables").getJSONArray("BusStopName").length());
    }

    @Test
    public void aUserDatabaseAtSchemaZeroGetsTheBusStopNameTableAndStoresARename() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "default.realm");
        // Seeds a version 0 file with one favourite and no BusStopName table. Starting the
        // activity must raise the version to 1 and add an empty table.
        Files.write(file.toPath(), "{\"version\":0,\"tables\":{\"Favorite\":[{\"bus_stop_id\":\"10011\"}]}}".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = start();
        assertEquals(1, userDatabase().getLong("version"));
        assertEquals(0, userDatabase().getJSONObject("tables").getJSONArray("BusStopName").length());

        // The seeded favourite 10011 must be listed and renamable right after the upgrade.
        rename(favoritesPage(activity), "10011", "Work");
        assertEquals("Work", userDatabase().getJSONObject("tables").getJSONArray("BusStopName").getJSONObject(0).getString("name"));
    }
}
