// Stand-in for ObjectBox 0.9 (not served): the members the generated Phone_, PhoneCursor and
// MyObjectBox and the app call, storing entities in an SQLite file under the app's files directory.
package io.objectbox;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The store: one SQLite table per entity of the model, one column per property.
 */
public class BoxStore {
    static final int TYPE_INT = 5;
    static final int TYPE_LONG = 6;

    final SQLiteDatabase db;
    private final Map<Class<?>, EntityInfo> entities;

    static class EntityInfo {
        final Class<? extends Cursor> cursorClass;
        final Properties properties;

        EntityInfo(Class<? extends Cursor> cursorClass, Properties properties) {
            this.cursorClass = cursorClass;
            this.properties = properties;
        }
    }

    BoxStore(File file, byte[] model, Map<Class<?>, EntityInfo> entities) {
        this.entities = entities;
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        StringBuilder create = null;
        for (String line : new String(model, StandardCharsets.UTF_8).split("\n")) {
            String[] parts = line.split(" ");
            if (parts[0].equals("E")) {
                createTable(create);
                // An existing table is never altered, so a property added to the model later gets
                // no column, unlike ObjectBox.
                create = new StringBuilder("CREATE TABLE IF NOT EXISTS " + parts[1] + " (");
            } else if (parts[0].equals("P")) {
                int type = Integer.parseInt(parts[2]);
                create.append(create.charAt(create.length() - 1) == '(' ? "" : ", ").append(parts[1])
                        .append(type == TYPE_INT || type == TYPE_LONG ? " INTEGER" : " TEXT")
                        .append(isIdColumn(parts[1]) ? " PRIMARY KEY" : "");
            }
        }
        createTable(create);
    }

    private boolean isIdColumn(String column) {
        for (EntityInfo info : entities.values()) {
            if (info.properties.getIdProperty().dbName.equals(column)) {
                return true;
            }
        }
        return false;
    }

    private void createTable(StringBuilder create) {
        if (create != null) {
            db.execSQL(create.append(")").toString());
        }
    }

    /**
     * A new Box is made on every call, where ObjectBox hands back one cached Box per entity class.
     */
    public <T> Box<T> boxFor(Class<T> entityClass) {
        return new Box<>(this, entityClass, entities.get(entityClass));
    }
}
