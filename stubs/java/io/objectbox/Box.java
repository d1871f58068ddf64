// Stand-in for ObjectBox 0.9 (not served): the members the generated Phone_, PhoneCursor and
// MyObjectBox and the app call, storing entities in an SQLite file under the app's files directory.
package io.objectbox;

import android.database.sqlite.SQLiteDatabase;

import io.objectbox.query.QueryBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The entities of one type: put goes through the entity's Cursor, find builds them back from
 * their stored properties.
 */
public class Box<T> {
    private final BoxStore store;
    private final Class<T> entityClass;
    private final BoxStore.EntityInfo info;

    Box(BoxStore store, Class<T> entityClass, BoxStore.EntityInfo info) {
        this.store = store;
        this.entityClass = entityClass;
        this.info = info;
    }

    public long put(T entity) {
        put(Collections.singletonList(entity));
        return newCursor(null).getId(entity);
    }

    @SuppressWarnings("unchecked")
    public void put(Collection<T> entities) {
        SQLiteDatabase db = store.db;
        db.beginTransaction();
        try {
            Cursor<T> cursor = newCursor(new Transaction(db));
            for (T entity : entities) {
                cursor.put(entity);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void remove(T entity) {
        remove(Collections.singletonList(entity));
    }

    /**
     * Each entity is deleted on its own, outside any transaction, where ObjectBox removes the
     * whole collection in one transaction.
     */
    public void remove(Collection<T> entities) {
        Cursor<T> cursor = newCursor(null);
        for (T entity : entities) {
            store.db.delete(info.properties.getDbName(), info.properties.getIdProperty().dbName + " = ?",
                    new String[] {String.valueOf(cursor.getId(entity))});
        }
    }

    public void removeAll() {
        store.db.delete(info.properties.getDbName(), null, null);
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    /**
     * The entities whose stored properties match the selection.
     */
    public List<T> find(String selection, String[] selectionArgs) {
        List<T> found = new ArrayList<>();
        android.database.Cursor rows = store.db.query(info.properties.getDbName(), null, selection,
                selectionArgs, null, null, null);
        try {
            while (rows.moveToNext()) {
                T entity = entityClass.getDeclaredConstructor().newInstance();
                for (Property property : info.properties.getAllProperties()) {
                    int column = rows.getColumnIndex(property.dbName);
                    Field field = entityClass.getDeclaredField(property.name);
                    field.setAccessible(true);
                    if (rows.isNull(column)) {
                        field.set(entity, null);
                    } else if (property.type == Long.class) {
                        field.set(entity, rows.getLong(column));
                    } else if (property.type == Integer.class) {
                        field.set(entity, rows.getInt(column));
                    } else {
                        field.set(entity, rows.getString(column));
                    }
                }
                found.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + entityClass, e);
        } finally {
            rows.close();
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private Cursor<T> newCursor(Transaction tx) {
        try {
            return info.cursorClass.getConstructor(Transaction.class, long.class).newInstance(tx, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot open cursor for " + entityClass, e);
        }
    }
}
