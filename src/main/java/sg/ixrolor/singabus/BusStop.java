/*
 * Realm record for one bus stop, keyed by its stop code, with description, road and coordinates
 * filled from the BusStops feed. The fields after the coordinates are marked @Ignore, so Realm
 * does not store them. They carry only per-instance state: the alphabet value and the favorite,
 * expand, distance and nearby values. On objects freshly read from Realm they hold their defaults.
 */
package sg.ixrolor.singabus;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

@SuppressWarnings("ALL")
public class BusStop extends RealmObject {

    /**
     * BusStopCode from the feed; the same code appears as bus_stop_id in BusRoute, BusStopBus,
     * BusStopName and Favorite.
     */
    @PrimaryKey
    private String id;
    private String name;
    private String road;
    private double lat;
    private double lng;

    /**
     * Not persisted: values set on these fields are lost once the object is queried again.
     */
    @Ignore
    private String alphabet;
    @Ignore
    private boolean favorite;
    @Ignore
    private boolean expand;
    @Ignore
    private double distance;
    @Ignore
    private boolean nearby;

    public BusStop() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoad() {
        return road;
    }

    public void setRoad(String road) {
        this.road = road;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getAlphabet() {
        return alphabet;
    }

    public void setAlphabet(String alphabet) {
        this.alphabet = alphabet;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean getExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean getNearby() {
        return nearby;
    }

    public void setNearby(boolean nearby) {
        this.nearby = nearby;
    }

}
