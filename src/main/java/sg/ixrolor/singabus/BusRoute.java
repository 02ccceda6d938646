/*
 * Realm row for one stop on one service's route, written by ConverterActivity from each BusRoutes
 * record. It refers to Bus and BusStop only by plain string ids and has no primary key. Service,
 * direction and sequence are indexed for route lookups. ConverterActivity clears the table before
 * refilling it, since nothing here stops the same stop and service from being stored twice.
 */
package sg.ixrolor.singabus;

import io.realm.RealmObject;
import io.realm.annotations.Index;

@SuppressWarnings("ALL")
public class BusRoute extends RealmObject {

    /**
     * BusStopCode from the feed, matching BusStop.id.
     */
    private String bus_stop_id;
    /**
     * Service id after the G/W split, so for 225, 243 and 410 it differs from the raw number kept
     * in BusStopBus.
     */
    @Index
    private String bus_id;
    /**
     * The feed's Direction value, except for the split services, whose rows all carry 1.
     */
    @Index
    private int direction;
    /**
     * StopSequence from the feed, giving the stop's order along the route in its direction.
     */
    @Index
    private int sequence;
    /**
     * Copied unchanged from the feed's Distance field.
     */
    private double distance;

    /**
     * First and last bus values for weekdays, Saturdays and Sundays, copied as ints from the WD_,
     * SAT_ and SUN_ fields of the same record.
     */
    private int first_bus_weekday;
    private int last_bus_weekday;
    private int first_bus_saturday;
    private int last_bus_saturday;
    private int first_bus_sunday;
    private int last_bus_sunday;

    public BusRoute() {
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

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getFirstBusWeekday() {
        return first_bus_weekday;
    }

    public void setFirstBusWeekday(int first_bus_weekday) {
        this.first_bus_weekday = first_bus_weekday;
    }

    public int getLastBusWeekday() {
        return last_bus_weekday;
    }

    public void setLastBusWeekday(int last_bus_weekday) {
        this.last_bus_weekday = last_bus_weekday;
    }

    public int getFirstBusSaturday() {
        return first_bus_saturday;
    }

    public void setFirstBusSaturday(int first_bus_saturday) {
        this.first_bus_saturday = first_bus_saturday;
    }

    public int getLastBusSaturday() {
        return last_bus_saturday;
    }

    public void setLastBusSaturday(int last_bus_saturday) {
        this.last_bus_saturday = last_bus_saturday;
    }

    public int getFirstBusSunday() {
        return first_bus_sunday;
    }

    public void setFirstBusSunday(int first_bus_sunday) {
        this.first_bus_sunday = first_bus_sunday;
    }

    public int getLastBusSunday() {
        return last_bus_sunday;
    }

    public void setLastBusSunday(int last_bus_sunday) {
        this.last_bus_sunday = last_bus_sunday;
    }

}
