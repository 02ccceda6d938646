// The host of the README's start commands, not a test: Robolectric stands in for the phone. It starts the
// DataMall stand-in on a free 127.0.0.1 port, puts its address into the app's "datamall" setting, grants the
// location permission, launches the activity, gives the device a GPS fix near the sample stops and prints
// what the screen shows. app: the Nearby rows and, after the first stop is tapped, its arrival rows; then it closes the app.
// converter: the rows ConverterActivity wrote and where the file is (copied to -Dout=<file> when given).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sg.ixrolor.singabus.ConverterActivity;
import sg.ixrolor.singabus.MainActivity;
import sg.ixrolor.singabus.R;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** Starts the DataMall stand-in and points the app's setting at it. */
    public static DataMallServer startDataMall() throws Exception {
        DataMallServer server = new DataMallServer(0);
        Application application = RuntimeEnvironment.getApplication();
        application.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("datamall", server.baseUrl()).commit();
        return server;
    }

    /** A test rule that runs the DataMall stand-in around each test. */
    public static ExternalResource dataMall() {
        return new ExternalResource() {
            private DataMallServer server;

            @Override
            protected void before() throws Throwable {
                server = startDataMall();
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline);
    }

    /** Launches MainActivity and lets it settle. */
    public static MainActivity start() throws InterruptedException {
        return launch().get();
    }

    /** Launches MainActivity, lets it settle and hands on its controller, which can close it. */
    public static ActivityController<MainActivity> launch() throws InterruptedException {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> true);
        return app;
    }

    @Test
    public void app() throws Exception {
        DataMallServer server = startDataMall();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> app = launch();
        MainActivity activity = app.get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.3001);
        fix.setLongitude(103.8001);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idleUntil(() -> true);
        RecyclerView list = (RecyclerView) activity.nearbyFragment.getView();
        System.out.println("Nearby around " + activity.centerCoordinate + ":");
        print(list);
        list.getChildAt(0).performClick();
        idleUntil(() -> list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.arrival1Label).getVisibility() == View.VISIBLE);
        System.out.println("After tapping the first stop:");
        print(list);
        app.pause().stop().destroy();
        System.out.println("Closed: " + activity.isDestroyed());
        server.stop();
    }

    @Test
    public void converter() throws Exception {
        DataMallServer server = startDataMall();
        ConverterActivity activity = Robolectric.buildActivity(ConverterActivity.class).setup().get();
        idleUntil(() -> ShadowLog.getLogsForTag("Singabus").stream().anyMatch(log -> log.msg.equals("Bus Stop Finish")));
        server.stop();
        File file = new File(activity.getFilesDir(), "default.realm");
        JSONObject tables = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getJSONObject("tables");
        for (Iterator<String> names = tables.keys(); names.hasNext(); ) {
            String name = names.next();
            System.out.println(name + ": " + tables.getJSONArray(name).length() + " rows");
        }
        System.out.println("written to " + file);
        if (System.getProperty("out") != null) {
            Files.copy(file.toPath(), Paths.get(System.getProperty("out")), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("copied to " + System.getProperty("out"));
        }
    }

    /** The texts that each shown row of the list shows, " | " between them. */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collect(list.getChildAt(i), row);
            rows.add(row.toString().trim());
        }
        return rows;
    }

    /** The first shown row that shows the given text in its first view, else in any of its views. */
    public static View row(RecyclerView list, String text) {
        List<String> rows = rows(list);
        for (boolean first : new boolean[]{true, false}) {
            for (int i = 0; i < rows.size(); i++) {
                if (first ? rows.get(i).startsWith(text + " |") : (" | " + rows.get(i) + " ").contains(" | " + text + " |")) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    private static void print(RecyclerView list) {
        for (String row : rows(list)) {
            System.out.println("  " + row);
        }
    }

    private static void collect(View view, StringBuilder row) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            row.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
