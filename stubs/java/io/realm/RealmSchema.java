// Stand-in for Realm's RealmSchema: create(...) adds an empty table to the file being opened.
package io.realm;

public class RealmSchema {
    private final Realm realm;

    RealmSchema(Realm realm) {
        this.realm = realm;
    }

    public RealmObjectSchema create(String className) {
        realm.tables.putIfAbsent(className, new java.util.ArrayList<>());
        return new RealmObjectSchema();
    }
}
