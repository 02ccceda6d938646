/*
 * Checks MainActivity's startup and the MRT map screen. Startup must show the tabs, copy the
 * bundled "singabus.realm" only when the "version" value in "prefs" is below 37, and list nearby
 * stops. The MRT map must load its image and close on back.
 */
package sg.ixrolor.singabus;

import static host.AppHost.idleUntil;
import static host.AppHost.launch;
import static host.AppHost.rows;
import static host.AppHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.content.ContextCompat;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * ShadowLog keeps logs for the whole test, so this count adds up across launches.
     */
    private static long copies() {
        return ShadowLog.getLogsForTag("Singabus").stream().filter(log -> log.msg.equals("Replace/Create singabus.realm")).count();
    }

    @Test
    public void showsTabsCopiesTheBundledDatabaseOnceAndListsNearbyStops() throws Exception {
        ActivityController<MainActivity> app = launch();
        MainActivity activity = app.get();
        TabLayout tabs = activity.findViewById(R.id.menuTabLayout);
        // Three tabs, although the pager has four pages. SearchRouteTest reaches page 3 by tapping
        // a service row.
        assertEquals(3, tabs.getTabCount());
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.colorTabSelected), PorterDuff.Mode.SRC_IN),
                tabs.getTabAt(0).getIcon().getColorFilter());
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.colorTabUnselected), PorterDuff.Mode.SRC_IN),
                tabs.getTabAt(2).getIcon().getColorFilter());
        assertTrue(activity.getFileStreamPath("singabus.realm").exists());
        // After the copy, the stored version is 37.
        assertEquals(37, activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("version", 0));
        assertEquals(1, copies());
        assertEquals(8, rows(activity.nearbyFragment.busStopsRecyclerView).size());

        start();
        // A second launch with version 37 stored makes no new copy.
        assertEquals(1, copies());

        // commit writes at once, so the next launch sees 36 and copies the file again.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("version", 36).commit();
        start();
        assertEquals(2, copies());

        app.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void mrtMapButtonOpensTheMapAndBackClosesIt() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.mrtMapButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MrtMapActivity.class.getName(), intent.getComponent().getClassName());

        MrtMapActivity mrtMap = Robolectric.buildActivity(MrtMapActivity.class, intent).setup().get();
        SubsamplingScaleImageView image = mrtMap.findViewById(R.id.imageView);
        // Waits for the image to be decoded; its source is 400 pixels wide.
        idleUntil(() -> image.getSWidth() > 0);
        assertEquals(400, image.getSWidth());
        mrtMap.findViewById(R.id.backButton).performClick();
        assertTrue(mrtMap.isFinishing());
    }
}
