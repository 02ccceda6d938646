/*
 * Realm-stored bus service keyed by its service id, filled by ConverterActivity from the
 * BusServices feed with operator, loop description, category and a direction count.
 */
package sg.ixrolor.singabus;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

@SuppressWarnings("ALL")
public class Bus extends RealmObject {

    @PrimaryKey
    private String id;
    private String opr;
    private String name;
    /**
     * Holds 1 or 2: the feed's direction number when the row is created, raised to 2 when the same
     * id reappears with direction 2; split G and W services keep 1.
     */
    private int routes;
    private String type;

    public Bus() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOpr() {
        return opr;
    }

    public void setOpr(String opr) {
        this.opr = opr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRoutes() {
        return routes;
    }

    public void setRoutes(int routes) {
        this.routes = routes;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
