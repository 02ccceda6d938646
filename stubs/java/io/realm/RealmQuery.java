// Stand-in for Realm's RealmQuery: conditions evaluated on the rows in memory; or() separates
// groups of conditions that all must hold.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    final Realm realm;
    private final Class<E> type;
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
        groups.add(new ArrayList<>());
    }

    private RealmQuery<E> condition(String fieldName, Predicate<Object> test) {
        groups.get(groups.size() - 1).add(row -> test.test(Realm.value(row, fieldName)));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return condition(fieldName, v -> v != null && (casing == Case.SENSITIVE ? v.equals(value) : ((String) v).equalsIgnoreCase(value)));
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return condition(fieldName, v -> v != null && (casing == Case.SENSITIVE ? ((String) v).contains(value)
                : ((String) v).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))));
    }

    public RealmQuery<E> between(String fieldName, double from, double to) {
        return condition(fieldName, v -> ((Number) v).doubleValue() >= from && ((Number) v).doubleValue() <= to);
    }

    /**
     * An empty values array here simply matches no row, whereas Realm throws
     * IllegalArgumentException for empty values.
     */
    public RealmQuery<E> in(String fieldName, String[] values) {
        return condition(fieldName, v -> Arrays.asList(values).contains(v));
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null);
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    List<Object> table() {
        return realm.table(type);
    }

    List<E> evaluate() {
        List<E> found = new ArrayList<>();
        for (Object row : table()) {
            for (List<Predicate<Object>> group : groups) {
                if (group.stream().allMatch(test -> test.test(row))) {
                    found.add(type.cast(row));
                    break;
                }
            }
        }
        return found;
    }
}
