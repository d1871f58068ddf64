/*
 * Opens the PulseLibrary.db SQLite file through SQLiteOpenHelper and creates the conversations
 * table the first time the file is opened; the upgrade and downgrade hooks apply no schema change.
 */
package com.jalbeza.kin.pulselib.internal.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PulseDbHelper extends SQLiteOpenHelper {
    // If the database schema changes, increment the database version
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "PulseLibrary.db";

    public PulseDbHelper(Context context){
        // A null cursor factory selects the default cursors; the file is opened lazily by the
        // first getWritableDatabase or getReadableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate (SQLiteDatabase db){
        db.execSQL(PulseDbContract.ConversationTable.CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion){
        // TODO: Support DB upgrades
    }

    @Override
    public void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion){
        // TODO: Handle db downgrades
    }
}
