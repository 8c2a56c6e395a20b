/*
 * Declares the MATERIALES table's column names, creates the table for databases reaching version
 * 145, and finds a row's local _id from its SOURCE_ID through the content provider. onUpgrade has
 * only the create branch, so an existing table keeps its schema on later upgrades.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

public class DBCostMaterials implements BaseColumns{
	public static final String TABLE_COST_MATERIALS = "MATERIALES";
	public static final String COLUMN_COST_MATERIALS_ID = "_id";
	public static final String COLUMN_COST_MATERIALS_SOURCE_ID = "SOURCE_ID";
	public static final String COLUMN_COST_MATERIALS_DELETED = "BORRADO";
	public static final String COLUMN_COST_MATERIALS_CODE= "CODIGO";
	public static final String COLUMN_COST_MATERIALS_NAME = "NOMBRE";
	public static final String COLUMN_COST_MATERIALS_DESC = "DESCRIPCION";
	public static final String COLUMN_COST_MATERIALS_QUANTITY = "CANTIDAD";
    public static final String COLUMN_COST_MATERIALS_PROJECT_SOURCE_ID = "ID_PROYECTO";
	public static final String COLUMN_COST_MATERIALS_MEASURES_SOURCE_ID = "ID_MEDIDAS";
	
	/**
	 * Sentinel that lookForRawMaterial returns when no row has the given SOURCE_ID.
	 */
	public static final int RAW_MATERIAL_NOT_FOUND=-1;
	
	private static final String TAG = "sqlite.DBCostMaterials";
	/**
	 * DESCRIPCION and CODIGO are NOT NULL with no default and must be supplied on insert. NOMBRE
	 * may stay null, and CANTIDAD and BORRADO start at 0.
	 */
	private static final String TABLE_COST_MATERIALS_CREATE = "CREATE TABLE "
			+ TABLE_COST_MATERIALS + " ("
			+ COLUMN_COST_MATERIALS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_COST_MATERIALS_SOURCE_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_COST_MATERIALS_DESC + " TEXT NOT NULL, "
			+ COLUMN_COST_MATERIALS_PROJECT_SOURCE_ID + " INTEGER DEFAULT  NULL, "
			+ COLUMN_COST_MATERIALS_CODE +  " TEXT NOT NULL, "
			+ COLUMN_COST_MATERIALS_QUANTITY + " INTEGER DEFAULT 0," 
			+ COLUMN_COST_MATERIALS_DELETED + " INTEGER DEFAULT 0,"
			+ COLUMN_COST_MATERIALS_MEASURES_SOURCE_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_COST_MATERIALS_NAME + " TEXT DEFAULT NULL)";
			
    public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_COST_MATERIALS_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase db,int oldVersion ,int newVersion){
		Log.v(TAG,"onUpgrade from "+oldVersion+" to "+newVersion);
		// 100 to 146 creates the table; any upgrade starting at 145 or later leaves it as it is.
		if( oldVersion < 145 && newVersion >=145 ){
			onCreate(db);
            
		}
	}
	/**
	 * Returns the _id of the first row in CONTENT_URI_WORK_ORDER_MATERIALS whose SOURCE_ID equals
	 * the argument, or -1 if none. A null argument throws on toString.
	 */
	public static Integer lookForRawMaterial( ContentResolver cr, Integer rawMaterialIdSource){
		Cursor cursor = null;
		int idColumnIndex;
		Integer result = RAW_MATERIAL_NOT_FOUND;
		
		String selection = "MATERIALES.SOURCE_ID = ?";
		String[] selectionArgs = {rawMaterialIdSource.toString() };
		String[] projection = new String[]{COLUMN_COST_MATERIALS_ID};
		
		try {
			cursor = cr.query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MATERIALS, projection,
				selection, selectionArgs, null);
			// If the cursor is null or has no rows, or the first row's _id is null, the method
			// returns -1.
			if (cursor!=null && cursor.moveToFirst()) {
				idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_COST_MATERIALS_ID);
				if (!cursor.isNull(idColumnIndex)) {
					result = cursor.getInt(idColumnIndex);
				}
			}
		} finally {
			// finally closes the cursor whether or not reading it threw.
			if(cursor!=null){
				cursor.close();
			}
		}
		
		
		return result;
	}
}
