// Stand-in for Realm's RealmObject: the base of the stored model classes (see README).
package io.realm;

public abstract class RealmObject {
}
