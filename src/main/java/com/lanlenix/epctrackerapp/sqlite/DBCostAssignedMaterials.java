/*
 * Declares the column names of the COSTE_PARTES_MATERIAL table, creates it from one CREATE
 * statement, and moves it across schema versions in onUpgrade. lookUpForRawAssignedMaterial maps a
 * SOURCE_ID to the local _id by querying the content provider, not the database directly. The
 * column constants are shared by the CREATE statement and by callers that build queries or content
 * values.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

public class DBCostAssignedMaterials implements BaseColumns {

	public static final String TABLE_COST_ASSIGNED_MATERIAL = "COSTE_PARTES_MATERIAL";
	public static final String COLUMN_ASSIGNED_MATERIAL_ID = "_id";
	public static final String COLUMN_ASSIGNED_MATERIAL_SOURCE_ID = "SOURCE_ID";
	public static final String COLUMN_ASSIGNED_MATERIAL_DELETED = "BORRADO";
	public static final String COLUMN_ASSIGNED_MATERIAL_WORKORDER_SOURCE_ID = "PARTE_SOURCE";
	public static final String COLUMN_ASSIGNED_MATERIAL_MATERIAL_SOURCE_ID = "MATERIAL_SOURCE";
	public static final String COLUMN_ASSIGNED_MATERIAL_WORKORDER_LOCAL_ID = "PARTE_LOCAL";
	public static final String COLUMN_ASSIGNED_MATERIAL_QUANTITY = "CANTIDAD";

	public static final String COLUMN_ASSIGNED_MATERIAL_DESTINATION = "DESTINO";
	public static final String COLUMN_ASSIGNED_MATERIAL_NOTE = "ALBARAN";
	public static final String COLUMN_ASSIGNED_MATERIAL_PROVIDER_SOURCE_ID = "ID_PROVEEDOR";
	public static final String COLUMN_ASSIGNED_MATERIAL_PRICE = "PRECIO";
	public static final String COLUMN_ASSIGNED_MATERIAL_PKZ = "PKZ";
	/**
	 * FLAG_DIRTY, ENVIANDO_RECIBIENDO and FALTA_SUBIR are integer flags that start at 0 in a new
	 * row, per the CREATE statement below.
	 */
	public static final String COLUMN_ASSIGNED_MATERIAL_DIRTY = "FLAG_DIRTY";
	public static final String COLUMN_ASSIGNED_MATERIAL_TRANSFERRING = "ENVIANDO_RECIBIENDO";
	public static final String COLUMN_ASSIGNED_MATERIAL_PENDING_UPLOAD = "FALTA_SUBIR";
	public static final String COLUMN_ASSIGNED_MATERIAL_ALLOCATION_SOURCE_ID = "ID_IMPUTACION";



    public static final String COLUMN_ASSIGNED_MATERIAL_REMOTE_PATH = "RUTA_REMOTA";
    public static final String COLUMN_ASSIGNED_MATERIAL_PATH = "RUTA_LOCAL";

	/**
	 * Returned by the lookup when no row matches; AUTOINCREMENT ids start at 1, so -1 never
	 * collides with a real _id.
	 */
	public static final int RAW_ASSIGNED_MATERIAL_NOT_FOUND=-1;
	private static final String TAG = "DBCostAssignedMATERIAL";
	/**
	 * The order of columns here is the order SELECT * copies in onUpgrade, so adding, removing or
	 * moving a column changes what the rebuild puts where.
	 */
	private static final String TABLE_COST_ASSIGNED_MATERIAL_CREATE = "CREATE TABLE "
			+ TABLE_COST_ASSIGNED_MATERIAL + " ("
			+ COLUMN_ASSIGNED_MATERIAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_ASSIGNED_MATERIAL_SOURCE_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_ASSIGNED_MATERIAL_DELETED + " INTEGER DEFAULT 0, "
			+ COLUMN_ASSIGNED_MATERIAL_DESTINATION + " TEXT DEFAULT NULL, "
			+ COLUMN_ASSIGNED_MATERIAL_MATERIAL_SOURCE_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_ASSIGNED_MATERIAL_WORKORDER_LOCAL_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_ASSIGNED_MATERIAL_WORKORDER_SOURCE_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_ASSIGNED_MATERIAL_PROVIDER_SOURCE_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_ASSIGNED_MATERIAL_NOTE + " TEXT DEFAULT NULL, "
			+ COLUMN_ASSIGNED_MATERIAL_PRICE + " REAL DEFAULT NULL, "
			+ COLUMN_ASSIGNED_MATERIAL_PKZ + " TEXT DEFAULT NULL, "
			+ COLUMN_ASSIGNED_MATERIAL_REMOTE_PATH + " TEXT DEFAULT NULL, "
			+ COLUMN_ASSIGNED_MATERIAL_PATH + " TEXT DEFAULT NULL, "
			+ COLUMN_ASSIGNED_MATERIAL_QUANTITY + " INTEGER DEFAULT NULL, "
			+ COLUMN_ASSIGNED_MATERIAL_DIRTY + " INTEGER DEFAULT 0, "
			+ COLUMN_ASSIGNED_MATERIAL_TRANSFERRING + " INTEGER DEFAULT 0,"
			+ COLUMN_ASSIGNED_MATERIAL_PENDING_UPLOAD + " INTEGER DEFAULT 0, "
			+ COLUMN_ASSIGNED_MATERIAL_ALLOCATION_SOURCE_ID + " INTEGER DEFAULT NULL)";

	public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_COST_ASSIGNED_MATERIAL_CREATE);

	}
	
	public static void onUpgrade(SQLiteDatabase db,int oldVersion ,int newVersion){
		Log.v(TAG,"onUpgrade from "+oldVersion+" to "+newVersion);
		// Only one branch runs: 120 to 146 just creates the table, 145 to 146 rebuilds it, and 146
		// to 147 leaves it untouched.
		if( oldVersion < 145 && newVersion >=145 ){
			onCreate(db);
		}
		else if( oldVersion == 145 && newVersion >=146 ){
			// Rebuild the table through a backup copy so it gets the current schema
			db.execSQL("ALTER TABLE "+TABLE_COST_ASSIGNED_MATERIAL+" RENAME TO "+TABLE_COST_ASSIGNED_MATERIAL+"BK");
            onCreate(db);
            // SELECT * copies by position, so the backup must have as many columns as the new
            // schema or the insert fails.
            db.execSQL("INSERT INTO "+TABLE_COST_ASSIGNED_MATERIAL+" SELECT * FROM "+TABLE_COST_ASSIGNED_MATERIAL+"BK");
            db.execSQL("DROP TABLE IF EXISTS "+TABLE_COST_ASSIGNED_MATERIAL+"BK");


		}
	}

	/**
	 * Returns the local _id of the first row whose SOURCE_ID equals the argument, or -1 when
	 * nothing matches or that _id is null. The argument must not be null, since toString is called
	 * on it.
	 */
	public static Integer lookUpForRawAssignedMaterial( ContentResolver cr, Integer rawMaterialIdSource){
		Cursor cursor = null;
		int idColumnIndex;
		Integer result = RAW_ASSIGNED_MATERIAL_NOT_FOUND;


		// The id is passed as a bound argument rather than spliced into the SQL text.
		String selection ="COSTE_PARTES_MATERIAL.SOURCE_ID = ?";
		String[] selectionArgs = {rawMaterialIdSource.toString() };
        String[] projection = new String[]{COLUMN_ASSIGNED_MATERIAL_ID};


		try {
			cursor = cr.query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS, projection,
				selection, selectionArgs, null);
			// A null cursor or an empty result leaves result at -1; with several matches only the
			// first row is read, and with no sort order that row is not fixed.
			if (cursor!=null && cursor.moveToFirst()) {
				idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_ASSIGNED_MATERIAL_ID);
				if (!cursor.isNull(idColumnIndex)) {
					result = cursor.getInt(idColumnIndex);
				}
			}
		} finally {
			// Closing in finally releases the cursor even when query or getColumnIndexOrThrow
			// throws.
			if(cursor!=null){
				cursor.close();
			}
		}


		return result;
	}
	

}
