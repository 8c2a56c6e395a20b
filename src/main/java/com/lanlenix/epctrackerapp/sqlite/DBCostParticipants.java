/*
 * Defines the COSTE_PARTICIPANTES table with its column names, its CREATE TABLE statement and the
 * create and upgrade hooks that run it on an open SQLiteDatabase. It also offers
 * lookForRawParticipant, which maps a remote SOURCE_ID to the local _id. That lookup does not use
 * the SQLiteDatabase; it queries the content resolver at the work-order participants URI, so it
 * only finds rows that provider exposes from this table.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

/**
 * Correspondiente a la tabla COSTE PARTICIPANTES 
 * 
 *
 */
public class DBCostParticipants implements BaseColumns 
{
	private static final String TAG = "DBCostParticipants";
		
	public static final String TABLE_COST_PARTICIPANTS = "COSTE_PARTICIPANTES";
	
	public static final String COLUMN_COST_PARTICIPANTS_ID = "_id";
	public static final String COLUMN_COST_PARTICIPANTS_SOURCE_ID = "SOURCE_ID";
	public static final String COLUMN_COST_PARTICIPANTS_DELETED = "BORRADO";
	public static final String COLUMN_COST_PARTICIPANTS_PROJECT_ID = "ID_PROYECTO";
	public static final String COLUMN_COST_PARTICIPANTS_ROLE = "ROLE";
	public static final String COLUMN_COST_PARTICIPANTS_USER_ID = "USUARIO";

	/**
	 * A primitive int that is boxed into the Integer result; -1 means no cursor, no matching row,
	 * or a NULL _id.
	 */
	public static final int RAW_PARTICIPANT_NOT_FOUND = -1;
	
	/**
	 * USUARIO defaults to 0 while SOURCE_ID and ID_PROYECTO default to NULL, and every insert must
	 * supply ROLE. With no IF NOT EXISTS, creating over an existing table throws SQLException.
	 */
	private static final String TABLE_COST_PARTICIPANTS_CREATE =
        "CREATE TABLE " + TABLE_COST_PARTICIPANTS + " (" +
        COLUMN_COST_PARTICIPANTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        COLUMN_COST_PARTICIPANTS_SOURCE_ID + " INTEGER DEFAULT NULL, " +
        COLUMN_COST_PARTICIPANTS_USER_ID + " INTEGER DEFAULT 0, " +
        COLUMN_COST_PARTICIPANTS_PROJECT_ID + " INTEGER DEFAULT NULL, " +
        COLUMN_COST_PARTICIPANTS_DELETED + " INTEGER DEFAULT 0, " +
        COLUMN_COST_PARTICIPANTS_ROLE + " TEXT NOT NULL" +
        ")";
	
	
	public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_COST_PARTICIPANTS_CREATE);
	}
	
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
		// The table is built only on an upgrade that crosses 145: from 144 to 146 it is created,
		// from 145 to 146 it is left alone.
		if ((oldVersion<145) && (newVersion>=145)) {
			onCreate(db);
		}
	}
	
	
	/**
	 * Busca el participante identificado por "sourceId" en la tabla COSTE_PARTICIPANTES de la base de datos interna,
	 * y devuelve el identificador interno del participante
	 * @param resolver ContentResolver
	 * @param sourceId Remoto del participante
	 * @return Local del participante
	 */
    public static Integer lookForRawParticipant(ContentResolver resolver, Integer sourceId) {
        Integer cursor_id = RAW_PARTICIPANT_NOT_FOUND;
        // sourceId must not be null because toString() is called on it; the value travels as a
        // selection argument, not as text pasted into the SQL.
        Cursor c = resolver.query(
        		EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PARTICIPANTS,
                new String[] {DBCostParticipants.COLUMN_COST_PARTICIPANTS_ID}, 
                DBCostParticipants.TABLE_COST_PARTICIPANTS + "." + 
                		DBCostParticipants.COLUMN_COST_PARTICIPANTS_SOURCE_ID + " = ?", 
                new String[] { sourceId.toString() }, 
                null);
        try {
            // An empty cursor keeps the -1 sentinel, and with duplicate SOURCE_ID values only the
            // first row returned counts.
            if ((c != null) && c.moveToFirst()) {
                int index = c.getColumnIndexOrThrow(DBCostParticipants.COLUMN_COST_PARTICIPANTS_ID);
                // A NULL _id is skipped, so the caller sees -1 instead of a value getInt would
                // make up for NULL.
                if (!c.isNull(index)) {
                    cursor_id = c.getInt(index);
                }
            }
        } finally {
            // The finally block closes the cursor even if getColumnIndexOrThrow throws because _id
            // is missing from the result.
            if (c != null) {
                c.close();
            }
        }
        return cursor_id;
    }

}
