/*
 * Defines the SQLite table that links signing participants to work orders, creates it on install
 * or on an upgrade crossing schema version 145, and maps a participant's server id to its local
 * row id through the content provider. The column constants feed both the CREATE statement and the
 * lookup query, so renaming one changes both.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

public class DBCostSignParticipants implements BaseColumns {
	private static final String TAG = "DBCostSignParticipants";
	/**
	 * Returned by lookForRawSignatureParticipant when no row matches or the matched _id is null.
	 */
	public static final int RAW_SIGNATURE_NOT_FOUND = -1;

	public static final String TABLE_COST_SIGN_PARTICIPANTS = "COSTE_FIRMA_PARTICIPANTES";
	public static final String COLUMN_COST_SIGN_PARTICIPANTS_ID = _ID; //_id
	public static final String COLUMN_COST_SIGN_PARTICIPANTS_SOURCE_ID = "SOURCE_ID";
	public static final String COLUMN_COST_SIGN_PARTICIPANTS_WORKORDER_LOCAL_ID = "PARTE_LOCAL";
	public static final String COLUMN_COST_SIGN_PARTICIPANTS_WORKORDER_SOURCE_ID = "PARTE";
	public static final String COLUMN_COST_SIGN_PARTICIPANTS_DELETED = "BORRADO";
	public static final String COLUMN_COST_SIGN_PARTICIPANTS_SIGNED = "FIRMADO";
	public static final String COLUMN_COST_SIGN_PARTICIPANTS_DIRTY = "FLAG_DIRTY";
	/**
	 * In the create statement below, SOURCE_ID defaults to NULL and every other non-key column
	 * defaults to 0, so a row inserted without a server id can never match the SOURCE_ID = ?
	 * lookup.
	 */
	public static final String COLUMN_COST_SIGN_PARTICIPANTS_USER_ID= "FIRMADOR";
	

	// Tabla costefirma
	private static final String TABLE_COST_SIGN_PARTICIPANTS_CREATE = "CREATE TABLE "
			+ TABLE_COST_SIGN_PARTICIPANTS 
			// _id
			+ " (" 
			+ "" +  COLUMN_COST_SIGN_PARTICIPANTS_ID+ " INTEGER PRIMARY KEY AUTOINCREMENT" 
			// SourceId
			+ ", " 
			+ COLUMN_COST_SIGN_PARTICIPANTS_SOURCE_ID 
			+ " INTEGER DEFAULT NULL" 
			+ ", " 
			// Parte local
			+ COLUMN_COST_SIGN_PARTICIPANTS_WORKORDER_LOCAL_ID 
			+ " INTEGER DEFAULT 0" 
			+ ", " 
			// Parte source
			+ COLUMN_COST_SIGN_PARTICIPANTS_WORKORDER_SOURCE_ID 
			+ " INTEGER DEFAULT 0" 
			+ ", " 	
			
			// Coste borrado
			+ COLUMN_COST_SIGN_PARTICIPANTS_DELETED 
			+ " INTEGER DEFAULT 0"
			+ "," 
			
			// Coste firmado
			+ COLUMN_COST_SIGN_PARTICIPANTS_SIGNED
			+ " INTEGER DEFAULT 0"
			+ "," 
			
			// Coste Dirty
			+ COLUMN_COST_SIGN_PARTICIPANTS_DIRTY
			+ " INTEGER DEFAULT 0"
			+ "," 
			
			+ COLUMN_COST_SIGN_PARTICIPANTS_USER_ID
			+ " INTEGER DEFAULT 0"
			+ ")";

	/**
	 * No IF NOT EXISTS, so running this on a database that already has the table makes execSQL
	 * throw SQLException.
	 */
	public static void onCreate(SQLiteDatabase database) {
		Log.v(TAG, "onCreate");
		database.execSQL(TABLE_COST_SIGN_PARTICIPANTS_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.v(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
		// Runs only when the upgrade crosses 145: 140→150 creates the table, while 145→150 or
		// 150→160 do nothing.
		if (oldVersion < 145 && newVersion >= 145) {
			onCreate(database);
		}
	}
	
	
	/**
	 * Returns the local _id of the first row whose SOURCE_ID equals participantSourceId, or -1. A
	 * null participantSourceId throws NullPointerException at toString() before the query runs.
	 */
	public static Integer lookForRawSignatureParticipant(
			ContentResolver contentResolver, Integer participantSourceId) {
		Integer returnValue = RAW_SIGNATURE_NOT_FOUND;
		Cursor cur = contentResolver
				.query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES,
						new String[] { DBCostSignParticipants.COLUMN_COST_SIGN_PARTICIPANTS_ID },
						DBCostSignParticipants.TABLE_COST_SIGN_PARTICIPANTS
								+ "."
								+ DBCostSignParticipants.COLUMN_COST_SIGN_PARTICIPANTS_SOURCE_ID
								+ " = ?", new String[] { participantSourceId
								.toString() }, null);
		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					int columnIndex = cur
							.getColumnIndexOrThrow(DBCostSignParticipants.COLUMN_COST_SIGN_PARTICIPANTS_ID);
					if (!cur.isNull(columnIndex)) {
						returnValue = cur.getInt(columnIndex);
					}
				}
			} catch (Throwable e) {
				// Closes the cursor before rethrowing, for example on getColumnIndexOrThrow's
				// IllegalArgumentException; the rethrow skips the close below, so the cursor is
				// closed once.
				if (cur != null) {
					cur.close();
				}
				throw e;
			}
		}
		if (cur != null)
			cur.close();
		return returnValue;
	}
	

	
	
}
