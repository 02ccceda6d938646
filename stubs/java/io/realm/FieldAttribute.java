// Stand-in for Realm's FieldAttribute: kept for the migration's calls; the stand-in indexes nothing.
package io.realm;

public enum FieldAttribute {
    INDEXED
}
