/*
 * Realm schema migration. An upgrade from version 0 creates the BusStopName class with an indexed
 * bus_stop_id and a name field. equals and hashCode make all instances equal, so Realm sees
 * configurations that use this migration as the same.
 */
package sg.ixrolor.singabus;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class SingabusMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // Only version 0 is checked, so an upgrade from any later version leaves the schema
        // unchanged.
        if (oldVersion == 0) {
            schema.create("BusStopName")
                    .addField("bus_stop_id", String.class, FieldAttribute.INDEXED)
                    .addField("name", String.class);
        }
    }

    @Override
    public int hashCode() {
        return SingabusMigration.class.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SingabusMigration;
    }
}
