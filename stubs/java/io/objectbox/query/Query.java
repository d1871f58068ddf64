// Stand-in for ObjectBox 0.9 (not served): the members the generated Phone_, PhoneCursor and
// MyObjectBox and the app call, storing entities in an SQLite file under the app's files directory.
package io.objectbox.query;

import io.objectbox.Box;

import java.util.List;

public class Query<T> {
    private final Box<T> box;
    private final String selection;
    private final String[] args;

    Query(Box<T> box, String selection, String[] args) {
        this.box = box;
        this.selection = selection;
        this.args = args;
    }

    public List<T> find() {
        return box.find(selection, args.length == 0 ? null : args);
    }
}
