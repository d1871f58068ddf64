// Stand-in for ObjectBox 0.9 (not served): the members the generated Phone_, PhoneCursor and
// MyObjectBox and the app call, storing entities in an SQLite file under the app's files directory.
package io.objectbox;

import android.database.sqlite.SQLiteDatabase;

/**
 * A write on the store; its cursors write through it.
 */
public class Transaction {
    final SQLiteDatabase db;

    Transaction(SQLiteDatabase db) {
        this.db = db;
    }
}
