// Stand-in for ObjectBox 0.9 (not served): the members the generated Phone_, PhoneCursor and
// MyObjectBox and the app call, storing entities in an SQLite file under the app's files directory.
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions on properties, all of which a found entity meets.
 */
public class QueryBuilder<T> {
    private final Box<T> box;
    private final List<String> conditions = new ArrayList<>();
    private final List<String> args = new ArrayList<>();

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    public QueryBuilder<T> equal(Property property, String value) {
        conditions.add(property.dbName + " = ?");
        args.add(value);
        return this;
    }

    public QueryBuilder<T> equal(Property property, long value) {
        return equal(property, String.valueOf(value));
    }

    public Query<T> build() {
        return new Query<>(box, conditions.isEmpty() ? null : String.join(" AND ", conditions),
                args.toArray(new String[0]));
    }
}
