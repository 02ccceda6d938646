/*
 * Runs ConverterActivity against the DataMall server and checks the rows it writes into the
 * default Realm: stop, route, stop-service and service counts, plus sample fields of each kind.
 */
package sg.ixrolor.singabus;

import static host.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import host.AppHost;
import host.DataMallServer;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConverterActivityTest {

    @Test
    public void convertsDataMallsRoutesServicesAndStopsIntoTheDefaultDatabase() throws Exception {
        DataMallServer server = AppHost.startDataMall();
        Robolectric.buildActivity(ConverterActivity.class).setup();
        // The "Bus Stop Finish" log is the signal that conversion is done. The server is stopped
        // only after it appears.
        idleUntil(() -> ShadowLog.getLogsForTag("Singabus").stream().anyMatch(log -> log.msg.equals("Bus Stop Finish")));
        server.stop();

        // A default configuration opens the same database the converter wrote to.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder().build());
        assertEquals(14, realm.where(BusStop.class).findAll().size());
        assertEquals("Farrer Lane", realm.where(BusStop.class).equalTo("id", "10031").findFirst().getRoad());
        assertEquals(33, realm.where(BusRoute.class).findAll().size());
        BusRoute route = realm.where(BusRoute.class).equalTo("bus_id", "225W").equalTo("bus_stop_id", "10032").findFirst();
        assertEquals(1, route.getDirection());
        assertEquals(2, route.getSequence());
        assertEquals(1.4, route.getDistance(), 0);
        assertEquals(0, route.getFirstBusWeekday());
        assertEquals(2359, route.getLastBusSunday());
        // Service 225 is expected to have stop links but no route rows.
        assertNull(realm.where(BusRoute.class).equalTo("bus_id", "225").findFirst());
        assertNotNull(realm.where(BusStopBus.class).equalTo("bus_stop_id", "10032").equalTo("bus_id", "225").findFirst());
        assertEquals(28, realm.where(BusStopBus.class).findAll().size());
        assertEquals(5, realm.where(Bus.class).findAll().size());
        // Service 7 reports 2 routes and 12 reports 1, which matches the two and one directions
        // the route spinner lists in SearchRouteTest.
        assertEquals(2, realm.where(Bus.class).equalTo("id", "7").findFirst().getRoutes());
        assertEquals(1, realm.where(Bus.class).equalTo("id", "12").findFirst().getRoutes());
        assertEquals(1, realm.where(Bus.class).equalTo("id", "225G").findFirst().getRoutes());
        assertEquals("Grove Loop", realm.where(Bus.class).equalTo("id", "225G").findFirst().getName());
    }
}
