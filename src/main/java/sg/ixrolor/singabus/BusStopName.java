/*
 * Realm row attaching a name string to a stop code. It is indexed by stop id and has no primary
 * key, so one stop can have several rows; ConverterActivity neither clears nor fills it.
 */
package sg.ixrolor.singabus;

import io.realm.RealmObject;
import io.realm.annotations.Index;

@SuppressWarnings("ALL")
public class BusStopName extends RealmObject {

    @Index
    private String bus_stop_id;
    private String name;

    public BusStopName() {

    }

    public String getBusStopId() {
        return bus_stop_id;
    }

    public void setBusStopId(String bus_stop_id) {
        this.bus_stop_id = bus_stop_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
