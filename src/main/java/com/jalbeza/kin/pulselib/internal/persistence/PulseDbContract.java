/*
 * Declares the SQL schema for the single conversations table: a row id, an integer conversation
 * type and a TEXT column holding the conversation's serialized form, plus statements that create
 * and drop it.
 */
package com.jalbeza.kin.pulselib.internal.persistence;

import android.provider.BaseColumns;

class PulseDbContract {

    private PulseDbContract(){}

    static class ConversationTable implements BaseColumns {
        static final String TABLE_NAME = "conversations";
        /**
         * Same name as the BaseColumns _ID constant; as an INTEGER PRIMARY KEY it is the SQLite
         * rowid, so an insert without it gets a new id.
         */
        static final String COLUMN_NAME_ID = "_id";
        static final String COLUMN_NAME_TYPE = "conversation_type";
        static final String COLUMN_NAME_CONVERSATION_INFO = "conversation_info";

        static final String CREATE_TABLE_SQL =
                "CREATE TABLE " + TABLE_NAME + " (" +
                COLUMN_NAME_ID + " INTEGER PRIMARY KEY, " +
                COLUMN_NAME_TYPE + " INTEGER, " +
                COLUMN_NAME_CONVERSATION_INFO + " TEXT" +
                ")";

        static final String DELETE_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

}
