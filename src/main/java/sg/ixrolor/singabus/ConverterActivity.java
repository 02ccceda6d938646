/*
 * Rebuilds the local Realm data from the DataMall bus feeds as soon as the activity is created.
 * converter empties the Bus, BusRoute, BusStop, BusStopBus and Favorite tables, then starts a
 * chain of paged GET requests: busRoute reads BusRoutes, then bus reads BusServices, then busstop
 * reads BusStops. Each stage asks for 500-record pages by $skip until a page comes back empty.
 * Every record is written in its own transaction on the shared realm field. Services 225, 243 and
 * 410 are split into separate G and W ids in both route and service data, and the buses list lets
 * per-direction service records merge into one Bus.
 */
package sg.ixrolor.singabus;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConverterActivity extends AppCompatActivity {

    /**
     * Opened in converter and used by all three response handlers for their per-record
     * transactions.
     */
    private Realm realm;
    /**
     * Service ids created during this run. bus() checks this list instead of querying Realm,
     * because createObject throws when given a primary key that already exists. It starts empty
     * for each activity instance.
     */
    private List<String> buses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_converter);

        // Must run before converter calls Realm.getInstance.
        Realm.init(this);

        converter();

    }

    public void converter() {
        realm = Realm.getInstance(new RealmConfiguration.Builder().build());

        // The results are queried outside the transaction, but deleting from them has to happen
        // inside one.
        final RealmResults<Bus> bus_results = realm.where(Bus.class).findAll();
        final RealmResults<BusRoute> bus_route_results = realm.where(BusRoute.class).findAll();
        final RealmResults<BusStop> bus_stop_results = realm.where(BusStop.class).findAll();
        final RealmResults<BusStopBus> bus_stop_bus_results = realm.where(BusStopBus.class).findAll();
        final RealmResults<Favorite> favorite_results = realm.where(Favorite.class).findAll();

        // executeTransaction commits all five deletions together, or cancels them all if one
        // throws.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                bus_results.deleteAllFromRealm();
                bus_route_results.deleteAllFromRealm();
                bus_stop_results.deleteAllFromRealm();
                bus_stop_bus_results.deleteAllFromRealm();
                favorite_results.deleteAllFromRealm();
            }
        });

        // Starts the chain at the first page; each stage calls the next only after it reads an
        // empty page.
        busRoute(0);
    }

    /**
     * Fetches one page of BusRoutes, writes a BusStopBus pair and a BusRoute for each record, then
     * asks for the next page. Only onSuccess is overridden, so nothing more is requested after a
     * failed response.
     */
    private void busRoute(final int page) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("AccountKey", "YOUR_ACCOUNT_KEY");
        client.addHeader("UniqueUserId", "YOUR_UNIQUE_USER_ID");
        client.addHeader("accept", "application/json");

        // The base address comes from the datamall preference in prefs and falls back to the
        // built-in DataMall address. Page 3, for example, asks for $skip=1500.
        client.get(getSharedPreferences("prefs", MODE_PRIVATE).getString("datamall", "http://datamall2.mytransport.sg/ltaodataservice/") + "BusRoutes?$skip=" + (page * 500), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONArray array = response.optJSONArray("value");
                for (int i = 0; i < array.length(); i++) {
                    // Each record gets its own transaction. A missing or unreadable key throws
                    // JSONException, which is caught before the commit. Whatever was already
                    // created is therefore kept, such as the pair or a BusRoute with only some of
                    // its times set.
                    realm.beginTransaction();
                    try {
                        JSONObject object = array.getJSONObject(i);

                        String bus_id = object.getString("ServiceNo");
                        String bus_stop_id = object.getString("BusStopCode");

                        int direction = object.getInt("Direction");

                        // Looked up with the raw service number, before the split below, so a
                        // single pair covers both directions and repeated stops are stored once.
                        BusStopBus bus_stop_bus = realm.where(BusStopBus.class).equalTo("bus_stop_id", bus_stop_id).equalTo("bus_id", bus_id).findFirst();

                        if (bus_stop_bus == null) {
                            bus_stop_bus = realm.createObject(BusStopBus.class);
                            bus_stop_bus.setBusStopId(bus_stop_id);
                            bus_stop_bus.setBusId(bus_id);
                        }

                        // These services are stored as separate G and W buses, one per direction
                        if (bus_id.equals("225") || bus_id.equals("243") || bus_id.equals("410")) {
                            // For example, 243 with Direction 2 becomes 243W with direction 1; any
                            // other direction leaves the id and direction unchanged.
                            if (object.getInt("Direction") == 1) {
                                bus_id = bus_id + "G";
                                direction = 1;
                            } else if (object.getInt("Direction") == 2) {
                                bus_id = bus_id + "W";
                                direction = 1;
                            }
                        }

                        BusRoute bus_route = realm.createObject(BusRoute.class);
                        bus_route.setBusStopId(bus_stop_id);
                        bus_route.setBusId(bus_id);
                        bus_route.setDirection(direction);
                        bus_route.setSequence(object.getInt("StopSequence"));
                        bus_route.setDistance(object.getDouble("Distance"));
                        // getInt also parses numeric strings. A value it cannot read as an int
                        // throws, which leaves this time and the later ones unset.
                        bus_route.setFirstBusWeekday(object.getInt("WD_FirstBus"));
                        bus_route.setLastBusWeekday(object.getInt("WD_LastBus"));
                        bus_route.setFirstBusSaturday(object.getInt("SAT_FirstBus"));
                        bus_route.setLastBusSaturday(object.getInt("SAT_LastBus"));
                        bus_route.setFirstBusSunday(object.getInt("SUN_FirstBus"));
                        bus_route.setLastBusSunday(object.getInt("SUN_LastBus"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    realm.commitTransaction();
                }

                Log.d("Singabus", "Bus Route Success: " + page);

                // With 1200 records, pages 0, 1 and 2 return 500, 500 and 200 records, page 3
                // returns none, and bus(0) then starts.
                if (array.length() > 0) {
                    busRoute(page + 1);
                } else {
                    Log.d("Singabus", "Bus Route Finish");
                    bus(0);
                }
            }
        });
    }

    /**
     * Fetches one page of BusServices and creates or updates a Bus for each service id, paging the
     * same way as busRoute.
     */
    private void bus(final int page) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("AccountKey", "YOUR_ACCOUNT_KEY");
        client.addHeader("UniqueUserId", "YOUR_UNIQUE_USER_ID");
        client.addHeader("accept", "application/json");

        client.get(getSharedPreferences("prefs", MODE_PRIVATE).getString("datamall", "http://datamall2.mytransport.sg/ltaodataservice/") + "BusServices?$skip=" + (page * 500), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONArray array = response.optJSONArray("value");
                for (int i = 0; i < array.length(); i++) {
                    realm.beginTransaction();
                    try {
                        JSONObject object = array.getJSONObject(i);

                        String id = object.getString("ServiceNo");
                        // BusServices lists a service once per direction, so routes starts as that
                        // record's direction number.
                        int routes = object.getInt("Direction");

                        // These services are stored as separate G and W buses, one per direction
                        if (object.getString("ServiceNo").equals("225") || object.getString("ServiceNo").equals("243") || object.getString("ServiceNo").equals("410")) {
                            if (object.getInt("Direction") == 1) {
                                id = object.getString("ServiceNo") + "G";
                                routes = 1;
                            } else if (object.getInt("Direction") == 2) {
                                id = object.getString("ServiceNo") + "W";
                                routes = 1;
                            }
                        }

                        // Service 10 with Direction 1 creates Bus 10 with routes 1, and its
                        // Direction 2 record then takes the else branch and raises routes to 2. If
                        // Direction 2 comes first, routes is 2 from the start and the later record
                        // changes nothing.
                        if (!buses.contains(id)) {
                            Bus bus = realm.createObject(Bus.class, id);
                            bus.setOpr(object.getString("Operator"));
                            bus.setName(object.getString("LoopDesc"));
                            bus.setRoutes(routes);
                            bus.setType(object.getString("Category"));
                            buses.add(id);
                        } else if (routes == 2) {
                            Bus bus = realm.where(Bus.class).equalTo("id", id).findFirst();
                            bus.setRoutes(2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    realm.commitTransaction();
                }

                Log.d("Singabus", "Bus Success: " + page);

                if (array.length() > 0) {
                    bus(page + 1);
                } else {
                    Log.d("Singabus", "Bus Finish");
                    busstop(0);
                }
            }
        });
    }

    /**
     * Fetches one page of BusStops and creates a BusStop for each record; this is the last stage
     * of the chain.
     */
    private void busstop(final int page) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("AccountKey", "YOUR_ACCOUNT_KEY");
        client.addHeader("UniqueUserId", "YOUR_UNIQUE_USER_ID");
        client.addHeader("accept", "application/json");

        client.get(getSharedPreferences("prefs", MODE_PRIVATE).getString("datamall", "http://datamall2.mytransport.sg/ltaodataservice/") + "BusStops?$skip=" + (page * 500), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONArray array = response.optJSONArray("value");
                for (int i = 0; i < array.length(); i++) {
                    realm.beginTransaction();
                    try {
                        JSONObject object = array.getJSONObject(i);

                        // The stop code has to be passed here, because Realm cannot create an
                        // object of a class with a primary key without one.
                        BusStop busstop = realm.createObject(BusStop.class, object.getString("BusStopCode"));
                        busstop.setName(object.getString("Description"));
                        busstop.setRoad(object.getString("RoadName"));
                        busstop.setLat(object.getDouble("Latitude"));
                        busstop.setLng(object.getDouble("Longitude"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    realm.commitTransaction();
                }

                Log.d("Singabus", "Bus Stop Success: " + page);

                if (array.length() > 0) {
                    busstop(page + 1);
                } else {
                    // Nothing follows this stage, so the rebuild ends with this log line.
                    Log.d("Singabus", "Bus Stop Finish");
                }
            }
        });
    }
}
