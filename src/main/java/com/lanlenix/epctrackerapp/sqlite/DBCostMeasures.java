/*
 * Defines the COSTE_MEDIDAS table with its column names, its CREATE TABLE statement and the create
 * and upgrade hooks that run it on an open SQLiteDatabase. It also offers a lookup that turns a
 * remote SOURCE_ID into the local _id. The hooks work on the database directly, but the lookup
 * goes through the content resolver and the work-order measures URI, so it depends on that
 * provider serving this table.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

/**
 * Correspondiente a la tabla COSTE MEDIDAS 
 * 
 *
 */
public class DBCostMeasures implements BaseColumns
{
	private static final String TAG = "sqlite.DBCostMeasures";
		
	public static final String TABLE_COST_MEASURES = "COSTE_MEDIDAS";
		
	public static final String COLUMN_COST_MEASURES_ID = "_id";
	/**
	 * Nullable and not UNIQUE, so several rows may share a value, and rows holding NULL never
	 * match an "= ?" lookup.
	 */
	public static final String COLUMN_COST_MEASURES_SOURCE_ID = "SOURCE_ID";
	public static final String COLUMN_COST_MEASURES_NAME = "NOMBRE_UNIDAD";
	public static final String COLUMN_COST_MEASURES_TYPE = "TIPO";
	public static final String COLUMN_COST_MEASURES_DELETED = "BORRADO";
	public static final String COLUMN_COST_MEASURES_PROJECT_ID = "ID_PROYECTO";
	public static final String COLUMN_COST_MEASURES_DESC = "DESCRIPCION";


	/**
	 * Sentinel that lookForRawMeasure returns when there is no cursor, no matching row, or a NULL
	 * _id.
	 */
	public static final Integer RAW_MEASURE_NOT_FOUND = -1;
	
	
	/**
	 * There is no IF NOT EXISTS, so running this when COSTE_MEDIDAS already exists throws
	 * SQLException; AUTOINCREMENT keeps the _id values of deleted rows from being handed out
	 * again.
	 */
	private static final String TABLE_COST_MEASURES_CREATE =
        "CREATE TABLE " + TABLE_COST_MEASURES + " (" +
        COLUMN_COST_MEASURES_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        COLUMN_COST_MEASURES_SOURCE_ID + " INTEGER DEFAULT NULL, " +
        COLUMN_COST_MEASURES_NAME + " TEXT NOT NULL, " +
        COLUMN_COST_MEASURES_TYPE + " TEXT NOT NULL, " +
        COLUMN_COST_MEASURES_DELETED + " INTEGER DEFAULT 0, " +
        COLUMN_COST_MEASURES_PROJECT_ID + " INTEGER DEFAULT NULL, " +
        COLUMN_COST_MEASURES_DESC + " TEXT NOT NULL" +
        ")";
	
	
	public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_COST_MEASURES_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
		// Creates the table only when the upgrade crosses version 145: 140 to 150 creates it,
		// while 145 to 150 or 120 to 140 does nothing, so later upgrades never meet the
		// existing-table error.
		if ((oldVersion<145) && (newVersion>=145)) {
			onCreate(db);
		}
	}

	/**
	 * Busca la medida identificada por "sourceId" en la tabla COSTE_MEDIDAS de la base de datos interna,
	 * y devuelve el identificador interno de la medida
	 * @param resolver ContentResolver
	 * @param sourceId Remoto de la medida
	 * @return Local de la medida
	 */
    public static Integer lookForRawMeasure(ContentResolver resolver, Integer sourceId) {
        Integer cursor_id = RAW_MEASURE_NOT_FOUND;
        // The projection asks only for _id and the SOURCE_ID value goes in as a bound argument;
        // sourceId must be non-null, since toString() is called on it.
        Cursor c = resolver.query(
        		EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MEASURES,
                new String[] {DBCostMeasures.COLUMN_COST_MEASURES_ID}, 
                DBCostMeasures.TABLE_COST_MEASURES + "." + 
                		DBCostMeasures.COLUMN_COST_MEASURES_SOURCE_ID + " = ?", 
                new String[] { sourceId.toString() }, 
                null);
        try {
            // Only the first row is read, so with duplicate SOURCE_ID values the result depends on
            // the order the provider returns.
            if ((c != null) && c.moveToFirst()) {
                int index = c.getColumnIndexOrThrow(DBCostMeasures.COLUMN_COST_MEASURES_ID);
                // A NULL _id leaves the -1 sentinel in place rather than passing the NULL to
                // getInt.
                if (!c.isNull(index)) {
                    cursor_id = c.getInt(index);
                }
            }
        } finally {
            // Closing in finally frees the cursor even when getColumnIndexOrThrow throws because
            // the provider left _id out.
            if (c != null) {
                c.close();
            }
        }
        return cursor_id;
    }

}
