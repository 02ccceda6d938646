// Stand-in for Realm's RealmResults: live results, evaluated again after each change to the database.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final String sortField;
    private List<E> rows;
    private int seenChanges = -1;

    RealmResults(RealmQuery<E> query, String sortField) {
        this.query = query;
        this.sortField = sortField;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<E> rows() {
        if (seenChanges != query.realm.changes) {
            rows = query.evaluate();
            if (sortField != null) {
                rows.sort((a, b) -> ((Comparable) Realm.value(a, sortField)).compareTo(Realm.value(b, sortField)));
            }
            seenChanges = query.realm.changes;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public RealmResults<E> sort(String fieldName) {
        return new RealmResults<>(query, fieldName);
    }

    /**
     * Realm throws IllegalStateException when this is called outside a write transaction, but this
     * stub deletes at once without that check.
     */
    public boolean deleteAllFromRealm() {
        Set<Object> deleted = Collections.newSetFromMap(new IdentityHashMap<>());
        deleted.addAll(rows());
        query.table().removeIf(deleted::contains);
        query.realm.changes++;
        return !deleted.isEmpty();
    }
}
