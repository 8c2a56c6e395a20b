/*
 * Defines the PERSONAL table with its column names, its CREATE TABLE statement and the create and
 * upgrade hooks that run it on an open SQLiteDatabase. lookForRawPersonnel maps a remote SOURCE_ID
 * to the local _id by querying the content resolver at the work-order personnel URI, not the
 * database handed to the hooks. That lookup therefore works only once the table exists and the
 * provider serves it.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

/**
 * Correspondiente a la tabla PERSONAL
 * 
 *
 */
public class DBCostPersonnel implements BaseColumns 
{
	private static final String TAG = "DBCostPersonnel";
	
	public static final String TABLE_COST_PERSONNEL = "PERSONAL";
	
	public static final String COLUMN_PERSONNEL_ID = "_id";
	public static final String COLUMN_PERSONNEL_SOURCE_ID = "SOURCE_ID";
	public static final String COLUMN_PERSONNEL_DELETED = "BORRADO";
	public static final String COLUMN_PERSONNEL_CODE = "CODIGO";
	/**
	 * Holds a SOURCE_ID value from another table, not a local _id, and may be NULL.
	 */
	public static final String COLUMN_PERSONNEL_MEASURE_SOURCE_ID = "ID_MEDIDA";
	public static final String COLUMN_PERSONNEL_QUANTITY = "CANTIDAD";
	public static final String COLUMN_PERSONNEL_TYPE = "TIPO";
	public static final String COLUMN_PERSONNEL_NAME = "NOMBRE";
	public static final String COLUMN_PERSONNEL_DESC = "DESCRIPCION";
	public static final String COLUMN_PERSONNEL_DATE = "FECHA";
	public static final String COLUMN_PERSONNEL_PROVIDER_ID = "ID_PROVEEDOR";

	/**
	 * Returned by lookForRawPersonnel when there is no cursor, no matching row, or a NULL _id.
	 */
	public static final int RAW_PERSONNEL_NOT_FOUND = -1;
	
	/**
	 * CODIGO, TIPO, NOMBRE and DESCRIPCION are TEXT NOT NULL, so every insert must supply all four
	 * or SQLite rejects the row. CANTIDAD defaults to 0, while FECHA, ID_MEDIDA and ID_PROVEEDOR
	 * default to NULL. There is no IF NOT EXISTS clause.
	 */
	private static final String TABLE_COST_PERSONNEL_CREATE =
        "CREATE TABLE " + TABLE_COST_PERSONNEL + " (" +
        COLUMN_PERSONNEL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        COLUMN_PERSONNEL_SOURCE_ID + " INTEGER DEFAULT NULL, " +
        COLUMN_PERSONNEL_DELETED + " INTEGER DEFAULT 0, " +
        COLUMN_PERSONNEL_CODE + " TEXT NOT NULL, " +
        COLUMN_PERSONNEL_MEASURE_SOURCE_ID + " INTEGER DEFAULT NULL, " +
        COLUMN_PERSONNEL_QUANTITY + " INTEGER DEFAULT 0, " +
        COLUMN_PERSONNEL_TYPE + " TEXT NOT NULL, " +
        COLUMN_PERSONNEL_NAME + " TEXT NOT NULL, " +
        COLUMN_PERSONNEL_DESC + " TEXT NOT NULL, " +
        COLUMN_PERSONNEL_DATE + " INTEGER DEFAULT NULL, " +
        COLUMN_PERSONNEL_PROVIDER_ID + " INTEGER DEFAULT NULL" +
        ")";
		
	/**
	 * Throws SQLException if PERSONAL already exists, so it must run only on a fresh database or
	 * through the guarded upgrade below.
	 */
	public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_COST_PERSONNEL_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
		// Example: an upgrade from 100 to 145 creates the table, but one from 145 to 200 does not,
		// since the table was already made when 145 was first reached.
		if ((oldVersion<145) && (newVersion>=145)) {
			onCreate(db);
		}
	}
	
	/**
	 * Busca el personal identificado por "sourceId" en la tabla PERSONAL de la base de datos interna,
	 * y devuelve el identificador interno del personal
	 * @param resolver ContentResolver
	 * @param sourceId Remoto del personal
	 * @return Local del personal
	 */
    public static Integer lookForRawPersonnel(ContentResolver resolver, Integer sourceId) {
        Integer cursor_id = RAW_PERSONNEL_NOT_FOUND;
        // Only _id is projected, and SOURCE_ID is bound as "?", so sourceId must be non-null for
        // toString() to work.
        Cursor c = resolver.query(
        		EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PERSONNEL,
        		new String[] {DBCostPersonnel.COLUMN_PERSONNEL_ID}, 
        		DBCostPersonnel.TABLE_COST_PERSONNEL + "." + 
        				DBCostPersonnel.COLUMN_PERSONNEL_SOURCE_ID + " = ?", 
                new String[] { sourceId.toString() }, 
                null);
        try {
            // Only the first row is read, so if SOURCE_ID repeats, the provider's row order picks
            // the answer.
            if ((c != null) && c.moveToFirst()) {
                int index = c.getColumnIndexOrThrow(DBCostPersonnel.COLUMN_PERSONNEL_ID);
                // A NULL _id keeps the -1 sentinel rather than letting getInt turn the NULL into a
                // number.
                if (!c.isNull(index)) {
                    cursor_id = c.getInt(index);
                }
            }
        } finally {
            // Runs even when getColumnIndexOrThrow throws, so the cursor is always released.
            if (c != null) {
                c.close();
            }
        }
        return cursor_id;
    }
}
