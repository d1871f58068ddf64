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
import android.provider.ContactsContract;

/**
 * Every URI of the authority reads and writes the one Data table; a change is announced on the
 * authority's root URI, as the device's own provider does.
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
        Uri inserted = ContentUris.withAppendedId(uri, db.insertOrThrow("data", null, values));
        changed();
        return inserted;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updated = db.update("data", values, selection, selectionArgs);
        changed();
        return updated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = db.delete("data", selection, selectionArgs);
        changed();
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        // Always null, unlike the device's provider, which gives a MIME type per URI.
        return null;
    }
}
