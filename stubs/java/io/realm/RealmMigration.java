// Stand-in for Realm's RealmMigration: run when a stored schema version is below the configured one.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
