/*
 * Realm row linking a stop code to a raw service number, taken before any G/W split. It has no
 * primary key, so ConverterActivity looks for an existing pair first and writes each pair once.
 */
package sg.ixrolor.singabus;

import io.realm.RealmObject;
import io.realm.annotations.Index;

@SuppressWarnings("ALL")
public class BusStopBus extends RealmObject {

    @Index
    private String bus_stop_id;
    private String bus_id;

    public BusStopBus() {

    }

    public String getBusStopId() {
        return bus_stop_id;
    }

    public void setBusStopId(String bus_stop_id) {
        this.bus_stop_id = bus_stop_id;
    }

    public String getBusId() {
        return bus_id;
    }

    public void setBusId(String bus_id) {
        this.bus_id = bus_id;
    }

}
