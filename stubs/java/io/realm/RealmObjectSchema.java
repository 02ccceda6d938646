// Stand-in for Realm's RealmObjectSchema: rows keep their fields by name, so a field needs no declaration.
package io.realm;

public class RealmObjectSchema {
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return this;
    }
}
