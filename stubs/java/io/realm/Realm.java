// Stand-in for Realm's Realm. Realm's engine is native code built for phones and its model classes need
// Gradle's bytecode transformer, so it cannot run on this JVM (see README). Each instance keeps the rows
// of one database file in memory, by class, reads the file when it is opened and writes it whole, as
// plain JSON text, at each commit: {"version": n, "tables": {"ClassName": [{"field": value}, ...]}}.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static Context context;

    /** Rows by class name: model objects, or JSONObjects as read until their class is first asked for. */
    final Map<String, List<Object>> tables = new LinkedHashMap<>();
    /** Counts the changes, so that results know when to evaluate their query again. */
    int changes;
    private final File file;
    private long version;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        Realm.context = context.getApplicationContext();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        // Opens and reads the file anew on each call, unlike Realm, which hands back the instance
        // already open on that thread.
        return new Realm(configuration);
    }

    private Realm(RealmConfiguration configuration) {
        file = new File(context.getFilesDir(), configuration.name);
        boolean exists = file.exists();
        if (exists) {
            read();
        }
        if (!exists || version < configuration.schemaVersion) {
            // Without a migration, an older file just has its version raised, unlike Realm, which
            // throws RealmMigrationNeededException when the schema has changed.
            if (exists && configuration.migration != null) {
                configuration.migration.migrate(new DynamicRealm(this), version, configuration.schemaVersion);
            }
            version = configuration.schemaVersion;
            write();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(this, type);
    }

    public <E extends RealmObject> E createObject(Class<E> type) {
        return createObject(type, null);
    }

    public <E extends RealmObject> E createObject(Class<E> type, Object primaryKeyValue) {
        try {
            E object = type.getDeclaredConstructor().newInstance();
            for (Field field : fields(type)) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    // The key is set as given, even when it is null or already in the table,
                    // unlike Realm, which throws for a duplicate key or for a keyed class created
                    // without one.
                    field.set(object, primaryKeyValue);
                }
            }
            table(type).add(object);
            changes++;
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }

    /**
     * Does nothing, unlike Realm, which takes the write lock here and refuses changes made outside
     * a transaction with IllegalStateException.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
        changes++;
        write();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        transaction.execute(this);
        commitTransaction();
    }

    /** The rows of a class, each made a model object on first use. */
    List<Object> table(Class<?> type) {
        List<Object> rows = tables.computeIfAbsent(type.getSimpleName(), name -> new ArrayList<>());
        try {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) instanceof JSONObject) {
                    JSONObject json = (JSONObject) rows.get(i);
                    Object object = type.getDeclaredConstructor().newInstance();
                    for (Field field : fields(type)) {
                        if (!json.isNull(field.getName())) {
                            field.set(object, json.get(field.getName()));
                        }
                    }
                    rows.set(i, object);
                }
            }
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(file.getName(), e);
        }
        return rows;
    }

    static Object value(Object row, String fieldName) {
        try {
            Field field = row.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(row);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(fieldName, e);
        }
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Ignore.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private void read() {
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            version = root.getLong("version");
            JSONObject stored = root.getJSONObject("tables");
            for (java.util.Iterator<String> names = stored.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONArray rows = stored.getJSONArray(name);
                List<Object> table = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    table.add(rows.getJSONObject(i));
                }
                tables.put(name, table);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private void write() {
        try {
            JSONObject stored = new JSONObject();
            for (Map.Entry<String, List<Object>> table : tables.entrySet()) {
                JSONArray rows = new JSONArray();
                for (Object row : table.getValue()) {
                    if (row instanceof JSONObject) {
                        rows.put(row);
                    } else {
                        JSONObject json = new JSONObject();
                        for (Field field : fields(row.getClass())) {
                            json.put(field.getName(), field.get(row));
                        }
                        rows.put(json);
                    }
                }
                stored.put(table.getKey(), rows);
            }
            JSONObject root = new JSONObject().put("version", version).put("tables", stored);
            Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
