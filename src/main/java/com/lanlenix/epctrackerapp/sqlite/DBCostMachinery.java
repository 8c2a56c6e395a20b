/*
 * Declares the MAQUINARIA table's column names, creates the table for databases reaching version
 * 145, and maps a SOURCE_ID to the local _id through the content provider. Unlike the assignment
 * tables, onUpgrade has no rebuild branch, so later schema changes never reach an existing table.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

public class DBCostMachinery implements BaseColumns{
	public static final String TABLE_COST_MACHINERY = "MAQUINARIA";
	public static final String COLUMN_MACHINERY_ID = "_id";
	public static final String COLUMN_MACHINERY_SOURCE_ID = "SOURCE_ID";
	public static final String COLUMN_MACHINERY_DELETED = "BORRADO";
	public static final String COLUMN_MACHINERY_CODE= "CODIGO";
	public static final String COLUMN_MACHINERY_NAME = "NOMBRE";
	public static final String COLUMN_MACHINERY_MEASURE_SOURCE_ID = "ID_MEDIDA";
	public static final String COLUMN_MACHINERY_DESC = "DESCRIPCION";
    public static final String COLUMN_MACHINERY_DATE= "FECHA";
    public static final String COLUMN_MACHINERY_PROVIDER_SOURCE_ID = "ID_PROVEEDOR";

	/**
	 * Sentinel returned by lookForRawMachinery when no row matches.
	 */
	public static final int RAW_MACHINERY_NOT_FOUND=-1;
	
	private static final String TAG = "DBCostPersonnel";
	/**
	 * CODIGO, NOMBRE, FECHA and DESCRIPCION are NOT NULL with no default, so an insert that omits
	 * any of them fails with a constraint error.
	 */
	private static final String TABLE_COST_MACHINERY_CREATE = "CREATE TABLE "
			+ TABLE_COST_MACHINERY + " ("
			+ COLUMN_MACHINERY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_MACHINERY_SOURCE_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_MACHINERY_DELETED + " INTEGER DEFAULT 0, "
			+ COLUMN_MACHINERY_CODE +  " TEXT NOT NULL, "
			+ COLUMN_MACHINERY_MEASURE_SOURCE_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_MACHINERY_NAME + " TEXT NOT NULL, "
            + COLUMN_MACHINERY_DATE + " INTEGER NOT NULL, "
			+ COLUMN_MACHINERY_DESC + " TEXT NOT NULL, "
            + COLUMN_MACHINERY_PROVIDER_SOURCE_ID + " INTEGER DEFAULT NULL)";
	public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_COST_MACHINERY_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase db,int oldVersion ,int newVersion){
		Log.v(TAG,"onUpgrade from "+oldVersion+" to "+newVersion);
		// Only upgrades that start below 145 and end at or above it create the table; 145 to 150
		// does nothing here.
		if( oldVersion < 145 && newVersion >=145 ){
			onCreate(db);
		} 	
	}
	
	/**
	 * Queries CONTENT_URI_WORK_ORDER_MACHINERY for _id where SOURCE_ID equals the argument. It
	 * returns the first match's _id, or -1 when nothing matches. rawMachineryIdSource must not be
	 * null.
	 */
	public static Integer lookForRawMachinery( ContentResolver cr, Integer rawMachineryIdSource){
		Cursor cursor = null;
		int idColumnIndex;
		Integer result = RAW_MACHINERY_NOT_FOUND;

		
		String selection = "MAQUINARIA.SOURCE_ID = ?";
		String[] selectionArgs = {rawMachineryIdSource.toString() };
		String[] projection = new String[]{COLUMN_MACHINERY_ID};
		
		try {
			cursor = cr.query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MACHINERY, projection,
				selection, selectionArgs, null);
			// With no rows or a null cursor, result stays -1; a null _id is also reported as -1.
			if (cursor!=null && cursor.moveToFirst()) {
				idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_MACHINERY_ID);
				if (!cursor.isNull(idColumnIndex)) {
					result = cursor.getInt(idColumnIndex);
				}
			}
		} finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		
		
		return result;
	}
}
