// Stand-in for ObjectBox 0.9 (not served): the members the generated Phone_, PhoneCursor and
// MyObjectBox and the app call, storing entities in an SQLite file under the app's files directory.
package io.objectbox;

import android.content.ContentValues;

/**
 * Writes one entity type. A put hands its property values over in batches (collect...), keyed by
 * property id, a 0 id meaning absent; the batch flagged PUT_FLAG_COMPLETE stores the record under
 * the given id, or a new one when it is 0, and returns that id.
 */
public abstract class Cursor<T> {
    protected static final int PUT_FLAG_FIRST = 1;
    protected static final int PUT_FLAG_COMPLETE = 2;

    protected long cursor;
    private Transaction tx;
    private Properties properties;
    private ContentValues record = new ContentValues();

    protected Cursor(Transaction tx, long cursor, Properties properties) {
        this.tx = tx;
        this.cursor = cursor;
        this.properties = properties;
    }

    protected Cursor() {
    }

    protected abstract boolean isEntityUpdateable();

    public abstract long getId(T entity);

    public abstract long put(T entity);

    /**
     * The cursor argument is ignored here; values collect in this object rather than behind a
     * native handle.
     */
    protected long collect400000(long cursor, long keyIfComplete, int flags,
                                 int idStr1, String valueStr1, int idStr2, String valueStr2,
                                 int idStr3, String valueStr3, int idStr4, String valueStr4) {
        start(flags);
        add(idStr1, valueStr1);
        add(idStr2, valueStr2);
        add(idStr3, valueStr3);
        add(idStr4, valueStr4);
        return complete(keyIfComplete, flags);
    }

    protected long collect313311(long cursor, long keyIfComplete, int flags,
                                 int idStr1, String valueStr1, int idStr2, String valueStr2,
                                 int idStr3, String valueStr3, int idBytes1, byte[] valueBytes1,
                                 int idLong1, long valueLong1, int idLong2, long valueLong2,
                                 int idLong3, long valueLong3, int idInt1, int valueInt1,
                                 int idInt2, int valueInt2, int idInt3, int valueInt3,
                                 int idFloat1, float valueFloat1, int idDouble1, double valueDouble1) {
        start(flags);
        add(idStr1, valueStr1);
        add(idStr2, valueStr2);
        add(idStr3, valueStr3);
        add(idBytes1, valueBytes1);
        add(idLong1, valueLong1);
        add(idLong2, valueLong2);
        add(idLong3, valueLong3);
        add(idInt1, valueInt1);
        add(idInt2, valueInt2);
        add(idInt3, valueInt3);
        add(idFloat1, valueFloat1);
        add(idDouble1, valueDouble1);
        return complete(keyIfComplete, flags);
    }

    private void start(int flags) {
        if ((flags & PUT_FLAG_FIRST) != 0) {
            record = new ContentValues();
        }
    }

    private void add(int propertyId, Object value) {
        if (propertyId == 0) {
            return;
        }
        for (Property property : properties.getAllProperties()) {
            if (property.id == propertyId) {
                if (value instanceof String) {
                    record.put(property.dbName, (String) value);
                } else if (value instanceof byte[]) {
                    record.put(property.dbName, (byte[]) value);
                } else if (value instanceof Float || value instanceof Double) {
                    record.put(property.dbName, ((Number) value).doubleValue());
                } else {
                    record.put(property.dbName, ((Number) value).longValue());
                }
            }
        }
    }

    private long complete(long key, int flags) {
        if ((flags & PUT_FLAG_COMPLETE) == 0) {
            return 0;
        }
        String idColumn = properties.getIdProperty().dbName;
        if (key != 0) {
            record.put(idColumn, key);
        } else {
            record.remove(idColumn);
        }
        // a put replaces the whole record, so properties left out are cleared
        return tx.db.replaceOrThrow(properties.getDbName(), null, record);
    }
}
