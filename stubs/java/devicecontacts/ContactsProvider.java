// Stand-in for the device's contacts store (ContactsContract's provider, part of the device, not
// of this app): the Data columns the app reads, in an SQLite table that runs each query for real.
// A run registers it for ContactsContract.AUTHORITY and inserts the device's contacts.
package devicecontacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Every URI of the authority reads and writes the one Data table.
 */
public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " display_name TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT,"
                + " has_phone_number INTEGER DEFAULT 0, photo_uri TEXT, version INTEGER DEFAULT 1,"
                + " contact_last_updated_timestamp INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!values.containsKey("contact_last_updated_timestamp")) {
            values.put("contact_last_updated_timestamp", System.currentTimeMillis());
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow("data", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("data", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("data", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
