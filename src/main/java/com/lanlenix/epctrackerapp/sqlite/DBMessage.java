/*
 * Defines the message table, where each row holds a message's type, author, date, content and
 * packet id, optionally tied to an activity and an incident by foreign keys. onCreate builds the
 * current schema directly, while onUpgrade applies version-gated steps in a fixed order so an
 * older database ends with the same columns. lookForRawMessageUsingPacketId reads back through the
 * content provider's message URI to map a packet id to the local _id, returning CHAT_NOT_FOUND
 * when nothing matches.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

/**
 * The Class DBMessage. It declares the database columns and table constraint used to communicate to the database.
 */
public class DBMessage implements BaseColumns {
    public static final String TABLE_MESSAGE = "MENSAJE";
    public static final String COLUMN_MESSAGE_ID = "_id";
    public static final String COLUMN_MESSAGE_ACTIVITY = "CODACTIVIDAD";
    public static final String COLUMN_MESSAGE_INCIDENCE = "CODINCIDENCIA";
    public static final String COLUMN_MESSAGE_TYPE = "TIPOMENSAJE";
    public static final String COLUMN_MESSAGE_AUTHOR = "AUTOR";
    public static final String COLUMN_MESSAGE_DATE = "FECHAMENSAJE";
    public static final String COLUMN_MESSAGE_CONFIRMED = "CONFIRMADO";
    public static final String COLUMN_MESSAGE_CONTENT = "CONTENIDO";
    public static final String COLUMN_MESSAGE_PACKET_ID = "PACKETID";
    public static final String COLUMN_MESSAGE_WEB_DIRTY = "DIRTY";
    public static final String COLUMN_MESSAGE_WEB_FULL_ROOM_NAME = "NOMBRE_SALA";
    /**
     * The *LOCAL columns and ID_SOURCE are added by the 149 upgrade step, so the 147 rebuild table
     * does not have them.
     */
    public static final String COLUMN_MESSAGE_ACTIVITY_LOCAL = "CODACTIVIDADLOCAL";
    public static final String COLUMN_MESSAGE_INCIDENCE_LOCAL = "CODINCIDENCIALOCAL";
    public static final String COLUMN_MESSAGE_SOURCE_ID = "ID_SOURCE";
    private static final String TAG = "DBMessage";

    private static String TABLE_ACTIVITY_MESSAGE_ALTER147 = "MENSAJEALTER147";
    /**
     * Intermediate table for the 147 rebuild. It has the eleven columns the copy below names plus
     * the two foreign keys, and none of the three columns added at 149.
     */
    private static final String TABLE_MESSAGE_ALTER147_CREATE = "CREATE TABLE "
            + TABLE_ACTIVITY_MESSAGE_ALTER147
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "CODACTIVIDAD INTEGER, "
            + "CODINCIDENCIA INTEGER, "
            + "TIPOMENSAJE TEXT NOT NULL, " + "AUTOR TEXT NOT NULL, "
            + "FECHAMENSAJE INTEGER NOT NULL, "
            + "CONFIRMADO INTEGER NOT NULL DEFAULT 1, "
            + "CONTENIDO TEXT, "
            + "PACKETID TEXT NOT NULL, "
            + "DIRTY INTEGER DEFAULT 0, "
            + "NOMBRE_SALA TEXT DEFAULT NULL, "
            + "FOREIGN KEY ("
            + COLUMN_MESSAGE_ACTIVITY
            + ") REFERENCES ACTIVIDAD(_id), FOREIGN KEY ("
            + COLUMN_MESSAGE_INCIDENCE + ") REFERENCES INCIDENCIA(_id ));";

    /**
     * Current schema. Its column names are written as literals and must stay in step with the
     * constants above.
     */
    private static final String TABLE_MESSAGE_CREATE = "CREATE TABLE "
            + TABLE_MESSAGE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "CODACTIVIDAD INTEGER, "
            + "CODINCIDENCIA INTEGER, "
            + "CODACTIVIDADLOCAL INTEGER DEFAULT NULL, "
            + "CODINCIDENCIALOCAL INTEGER DEFAULT NULL, "
            + "TIPOMENSAJE TEXT NOT NULL, " + "AUTOR TEXT NOT NULL, "
            + "FECHAMENSAJE INTEGER NOT NULL, "
            + "CONFIRMADO INTEGER NOT NULL DEFAULT 1, " + "CONTENIDO TEXT, "
            + "PACKETID TEXT NOT NULL, " + "DIRTY INTEGER DEFAULT 0, "
            + "NOMBRE_SALA TEXT DEFAULT NULL, " + "ID_SOURCE INTEGER DEFAULT NULL, "  + "FOREIGN KEY ("
            + COLUMN_MESSAGE_ACTIVITY
            + ") REFERENCES ACTIVIDAD(_id), FOREIGN KEY ("
            + COLUMN_MESSAGE_INCIDENCE + ") REFERENCES INCIDENCIA(_id ));";

    /**
     * Run on create.
     *
     * @param db
     *            the db
     */
    public static void onCreate(final SQLiteDatabase db) {
        Log.v(TAG, "onCreate");
        db.execSQL(TABLE_MESSAGE_CREATE);
    }

    /**
     * Run on upgrade.
     *
     * @param db
     *            the db
     * @param oldVersion
     *            the old version
     * @param newVersion
     *            the new version
     */
    public static void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                                 final int newVersion) {
        Log.v(DBMessage.TAG, "onUpgrade from " + oldVersion + " to " + newVersion);

        String alterTable;
        // Exact match: only a database at version 92 gets CONFIRMADO here, whereas the later steps
        // use ranges.
        if (oldVersion == 92) {
                alterTable = "ALTER TABLE " + TABLE_MESSAGE
                        + " ADD COLUMN " + COLUMN_MESSAGE_CONFIRMED
                        + " INTEGER NOT NULL DEFAULT 1";
                db.execSQL(alterTable);
        }
        // Range checks let one upgrade span several versions: going from 140 to 149 runs this
        // step, then the 147 rebuild, then the 149 additions, in that order.
        if (oldVersion < 142 && newVersion >= 142) {
                alterTable = "ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN "
                        + COLUMN_MESSAGE_WEB_DIRTY
                        + " INTEGER DEFAULT 0";
                db.execSQL(alterTable);
                alterTable = "ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN "
                        + COLUMN_MESSAGE_WEB_FULL_ROOM_NAME + " TEXT DEFAULT NULL";
                db.execSQL(alterTable);
        }
        if (oldVersion < 147 && newVersion >= 147) {
                // Create a new table, copy the data into it, drop the old table and rename the new one
                db.execSQL(TABLE_MESSAGE_ALTER147_CREATE);
                // Copying _id explicitly keeps every message's local id unchanged. This copy names
                // only the eleven older columns, so it must run before the 149 step, or the
                // columns added there would be lost.
                alterTable = "INSERT INTO " + TABLE_ACTIVITY_MESSAGE_ALTER147 +
                        "(_id,CODACTIVIDAD,CODINCIDENCIA,TIPOMENSAJE,AUTOR,FECHAMENSAJE,CONFIRMADO,CONTENIDO,PACKETID,DIRTY,NOMBRE_SALA) " +
                        "SELECT _id,CODACTIVIDAD,CODINCIDENCIA,TIPOMENSAJE,AUTOR,FECHAMENSAJE,CONFIRMADO,CONTENIDO,PACKETID,DIRTY,NOMBRE_SALA" +
                        " FROM " + TABLE_MESSAGE + ";";
                db.execSQL(alterTable);
                // The old table is dropped before the rename so the temporary table can take its
                // name.
                alterTable = "DROP TABLE " + TABLE_MESSAGE + ";";
                db.execSQL(alterTable);
                alterTable = "ALTER TABLE " + TABLE_ACTIVITY_MESSAGE_ALTER147 + " RENAME TO " + TABLE_MESSAGE + ";";
                db.execSQL(alterTable);
        }
        if (oldVersion < 149 && newVersion >= 149) {
                // Each new column is nullable with a NULL default, so rows that already exist stay
                // valid without backfilling.
                alterTable = "ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN " + COLUMN_MESSAGE_ACTIVITY_LOCAL + " INTEGER DEFAULT NULL;";
                db.execSQL(alterTable);
                alterTable = "ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN " + COLUMN_MESSAGE_INCIDENCE_LOCAL + " INTEGER DEFAULT NULL;";
                db.execSQL(alterTable);
               alterTable = "ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN " + COLUMN_MESSAGE_SOURCE_ID + " INTEGER DEFAULT NULL;";
               db.execSQL(alterTable);
        }
    }

    /** Defines the value used if no chat is found in the database */
    public static long CHAT_NOT_FOUND = -1;

    /**
     * Used to return the ID of a chat using the packetID
     * @param contentResolver
     * @param incoming_packet_id
     * @return
     */
    public static long lookForRawMessageUsingPacketId(ContentResolver contentResolver, String incoming_packet_id) {
        long rawMessageId = CHAT_NOT_FOUND;
        // The literal string NULL is treated as no packet id and returns CHAT_NOT_FOUND at once. A
        // Java null argument throws NullPointerException here instead.
        if ((incoming_packet_id.equals("NULL"))) {
            return rawMessageId;
        }

        String[] projection = new String[]{
                DBMessage.COLUMN_MESSAGE_ID
        };
        // The packet id is bound as an argument. PACKETID is NOT NULL but not unique, so when
        // several rows match, the _id of the first returned row is used.
        String query = DBMessage.COLUMN_MESSAGE_PACKET_ID + " = ?";
        String[] queryParam = new String[]{incoming_packet_id};
        Cursor cursor = contentResolver.query(EPCTrackerContentProvider.CONTENT_URI_MESSAGE,
                projection, query, queryParam, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rawMessageId = cursor.getLong(cursor.getColumnIndexOrThrow(DBMessage.COLUMN_MESSAGE_ID));
            }
            cursor.close();
        }
        return rawMessageId;
    }
}
