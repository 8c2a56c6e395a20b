/*
 * Defines the COSTE_PROVEEDORES table with its column names, its CREATE TABLE statement and the
 * create and upgrade hooks that run it on an open SQLiteDatabase. lookForRawProvider maps a remote
 * SOURCE_ID to the local _id. It queries the content resolver at the work-order providers URI, not
 * the database passed to the hooks, so it finds only what that provider exposes from this table.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

/**
 * Correspondiente a la tabla COSTE PROVEEDORES
 * 
 *
 */
public class DBCostProviders implements BaseColumns 
{
	private static final String TAG = "sqlite.DBCostProviders";
	
	public static final String TABLE_COST_PROVIDERS = "COSTE_PROVEEDORES";
	
	public static final String COLUMN_COST_PROVIDERS_ID = "_id";
	public static final String COLUMN_COST_PROVIDERS_SOURCE_ID = "SOURCE_ID";
	public static final String COLUMN_COST_PROVIDERS_NAME = "NOMBRE";
	/**
	 * Stored as TEXT NOT NULL, so every insert must include it.
	 */
	public static final String COLUMN_COST_PROVIDERS_CIF = "CIF";
	public static final String COLUMN_COST_PROVIDERS_DELETED = "BORRADO";
	public static final String COLUMN_COST_PROVIDERS_CODE = "CODIGO";
	public static final String COLUMN_COST_PROVIDERS_ACCESS_TO_MATERIALS = "ACCESO_MATERIALES";
	public static final String COLUMN_COST_PROVIDERS_DATE = "FECHA";
	public static final String COLUMN_COST_PROVIDERS_PROJECT_SOURCE_ID = "ID_PROYECTO";

	/**
	 * Returned by lookForRawProvider when there is no cursor, no matching row, or a NULL _id.
	 */
	public static final Integer RAW_PROVIDER_NOT_FOUND = -1;
	
	/**
	 * NOMBRE, ID_PROYECTO and CIF are NOT NULL and must be given on insert. ACCESO_MATERIALES and
	 * BORRADO default to 0, and CODIGO, FECHA and SOURCE_ID default to NULL. The missing space
	 * after the two "0," pieces still parses, since the comma separates the column definitions.
	 */
	private static final String TABLE_COST_PROVIDERS_CREATE =
        "CREATE TABLE " + TABLE_COST_PROVIDERS + " (" +
        COLUMN_COST_PROVIDERS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        COLUMN_COST_PROVIDERS_SOURCE_ID + " INTEGER DEFAULT NULL, " +
        COLUMN_COST_PROVIDERS_NAME + " TEXT NOT NULL, " +
        COLUMN_COST_PROVIDERS_PROJECT_SOURCE_ID + " INTEGER NOT NULL, " +
        COLUMN_COST_PROVIDERS_DATE + " INTEGER DEFAULT NULL, " +
        COLUMN_COST_PROVIDERS_CIF + " TEXT NOT NULL, " +
        COLUMN_COST_PROVIDERS_ACCESS_TO_MATERIALS + " INTEGER DEFAULT 0," + 
        COLUMN_COST_PROVIDERS_DELETED + " INTEGER DEFAULT 0," +
        COLUMN_COST_PROVIDERS_CODE + " TEXT DEFAULT NULL" +
        ")";
	
	/**
	 * With no IF NOT EXISTS, this throws SQLException when COSTE_PROVEEDORES is already present.
	 */
	public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_COST_PROVIDERS_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
		// Creates the table once, on the upgrade that crosses 145: from 130 to 150 it is built,
		// from 150 to 160 it is not.
		if ((oldVersion<145) && (newVersion>=145)) {
			onCreate(db);
		}
	}
	
	/**
	 * Busca el proveedor identificado por "sourceId" en la tabla COSTE_PROVEEDORES de la base de datos interna,
	 * y devuelve el identificador interno del proveedor
	 * @param resolver ContentResolver
	 * @param sourceId Remoto del proveedor
	 * @return Local del proveedor
	 */
    public static Integer lookForRawProvider(ContentResolver resolver, Integer sourceId) {
        Integer cursor_id = RAW_PROVIDER_NOT_FOUND;
        // The SOURCE_ID value goes in as a bound argument, so sourceId must be non-null for
        // toString().
        Cursor c = resolver.query(
        		EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PROVIDERS,
                new String[] {DBCostProviders.COLUMN_COST_PROVIDERS_ID}, 
                DBCostProviders.TABLE_COST_PROVIDERS + "." + 
                		DBCostProviders.COLUMN_COST_PROVIDERS_SOURCE_ID + " = ?", 
                new String[] { sourceId.toString() }, 
                null);
        try {
            // With no cursor or no row the -1 sentinel stays, and with duplicate SOURCE_ID values
            // only the first row returned is used.
            if ((c != null) && c.moveToFirst()) {
                int index = c.getColumnIndexOrThrow(DBCostProviders.COLUMN_COST_PROVIDERS_ID);
                // A NULL _id is skipped, so the method reports -1 rather than a number getInt
                // would give for NULL.
                if (!c.isNull(index)) {
                    cursor_id = c.getInt(index);
                }
            }
        } finally {
            // Runs even if getColumnIndexOrThrow throws on a result without _id, so the cursor is
            // always closed.
            if (c != null) {
                c.close();
            }
        }
        return cursor_id;
    }
}
