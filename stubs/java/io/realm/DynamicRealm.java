// Stand-in for Realm's DynamicRealm: hands a migration the schema of the file being opened.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(Realm realm) {
        schema = new RealmSchema(realm);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
