/*
 * Holds the schema of the chat mentions table and its create and upgrade steps, with no query
 * helpers. Each row records a mentioned user and a message type. It links them to an activity or
 * an incidence, either by code or by local id, and carries deleted, seen and dirty flags plus a
 * packet id. onUpgrade either builds the whole table or only adds the two local-id columns,
 * depending on the version the upgrade starts from.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * DBHelper for chat mentions table
 *
 */
public class DBChatMentions implements BaseColumns {
    /**
     * Log lines from this class appear under the tag "DBMessage".
     */
    private static final String TAG = "DBMessage";
    public static final String TABLE_MENTION_MESSAGE = "MENCION_CHAT";
    public static final String COLUMN_MENTION_MESSAGE_ID = "_id";
    public static final String COLUMN_MENTION_MESSAGE_TYPE = "TIPOMENSAJE";
    public static final String COLUMN_MENTION_MESSAGE_ACTIVITY = "CODACTIVIDAD";
    public static final String COLUMN_MENTION_MESSAGE_ACTIVITY_LOCAL = "CODACTIVIDADLOCAL";
    public static final String COLUMN_MENTION_MESSAGE_INCIDENCE_LOCAL = "CODINCIDENCIALOCAL";
    public static final String COLUMN_MENTION_MESSAGE_USER_MENTIONED = "USUARIO";
    public static final String COLUMN_MENTION_MESSAGE_DELETED = "BORRADO";
    public static final String COLUMN_MENTION_MESSAGE_SEEN = "VISTO";
    public static final String COLUMN_MENTION_MESSAGE_INCIDENCE = "CODINCIDENCIA";
    public static final String COLUMN_MESSAGE_WEB_DIRTY = "DIRTY";
    public static final String COLUMN_MENTION_MESSAGE_PACKET_ID = "PACKETID";
    /**
     * The source id column has no default or constraint, so rows inserted without it hold NULL.
     */
    public static final String COLUMN_MENTION_MESSAGE_SOURCE_ID = "SOURCE_ID";

    /*
     * TABLE_MENTION_MESSAGE table schema
     */
    private static final String TABLE_MESSAGE_CREATE = "CREATE TABLE " + TABLE_MENTION_MESSAGE + " ("
            + COLUMN_MENTION_MESSAGE_ID + " INTEGER PRIMARY KEY, "
            + COLUMN_MENTION_MESSAGE_ACTIVITY + " INTEGER DEFAULT NULL, "
            + COLUMN_MENTION_MESSAGE_ACTIVITY_LOCAL + " INTEGER DEFAULT NULL, "
            + COLUMN_MENTION_MESSAGE_INCIDENCE_LOCAL + " INTEGER DEFAULT NULL, "
            + COLUMN_MENTION_MESSAGE_TYPE + " TEXT NOT NULL, "
            + COLUMN_MENTION_MESSAGE_DELETED + " INTEGER DEFAULT 0, "
            + COLUMN_MENTION_MESSAGE_SEEN + " INTEGER DEFAULT 0, "
            + COLUMN_MENTION_MESSAGE_INCIDENCE + " INTEGER DEFAULT NULL , "
            + COLUMN_MENTION_MESSAGE_PACKET_ID + " TEXT DEFAULT NULL, "
            + COLUMN_MESSAGE_WEB_DIRTY + " INTEGER DEFAULT 0, "
            + COLUMN_MENTION_MESSAGE_USER_MENTIONED + " INTEGER NOT NULL, "
            + COLUMN_MENTION_MESSAGE_SOURCE_ID + " INTEGER "
            + ");";

    /**
     * SQL Creation
     *
     * @param database
     */
    public static void onCreate(SQLiteDatabase database) {
        Log.v(TAG, "onCreate");
        database.execSQL(TABLE_MESSAGE_CREATE);
    }

    /**
     * SQL update -> Creates the table at version 143 and adds the local id columns at version 149
     *
     * @param database
     * @param oldVersion     - The old database version
     * @param newVersion     - The new database version
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.v(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
        // Only one branch runs for a given upgrade. For example, 140 to 150 creates the full table
        // and skips the ALTER steps, 145 to 150 only adds the local-id columns, and 149 to 150
        // changes nothing.
        if ((oldVersion < 143) && (newVersion >= 143)) {
            onCreate(database);
        } else if((oldVersion<149) && (newVersion>=149)){
            // a freshly created table already has the local id columns
            database.execSQL("ALTER TABLE " + TABLE_MENTION_MESSAGE + " ADD COLUMN "
                    + COLUMN_MENTION_MESSAGE_ACTIVITY_LOCAL + " INTEGER DEFAULT NULL;");
            // Existing mentions get NULL in both new columns.
            database.execSQL("ALTER TABLE " + TABLE_MENTION_MESSAGE + " ADD COLUMN "
                    + COLUMN_MENTION_MESSAGE_INCIDENCE_LOCAL + " INTEGER DEFAULT NULL;");
        }
    }
}
