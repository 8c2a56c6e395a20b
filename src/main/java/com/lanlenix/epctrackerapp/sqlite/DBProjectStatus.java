/*
 * Defines the ESTADOPROYECTO table, where _id is the row key and _idstatus, the status name,
 * language and description are separate NOT NULL columns. onCreate builds the table with its DIRTY
 * column already in place. onUpgrade only has to add DIRTY for databases that predate it.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class DBProjectStatus implements BaseColumns {

	private static final String TAG = "DBProjectStatus";
	
	public static final String TABLE_PROJECT_STATUS = "ESTADOPROYECTO";
	
	public static final String COLUMN_PROJECT_ADAPTER_ID = "_id";
	public static final String COLUMN_PROJECT_STATUS_ID = "_idstatus";
	public static final String COLUMN_PROJECT_STATUS_NAME   = "NAMEPROJECTESTADO";
	public static final String COLUMN_PROJECT_STATUS_DIRTY = "DIRTY";
	public static final String COLUMN_PROJECT_LANGUAGE_ID = "language";	
	public static final String COLUMN_PROJECT_STATUS_DESCRIPTION  = "DESCESTADO";
	
	/**
	 * DIRTY is the only column with a default (0). Inserts must supply every other non-key column.
	 */
	private static final String TABLE_PROJECT_STATUS_CREATE =
			"CREATE TABLE " + TABLE_PROJECT_STATUS + 
			" (" + COLUMN_PROJECT_ADAPTER_ID   + " INTEGER PRIMARY KEY," +
				   COLUMN_PROJECT_STATUS_ID + " INTEGER NOT NULL," +
				   COLUMN_PROJECT_STATUS_NAME + " TEXT NOT NULL, " + 
				   COLUMN_PROJECT_STATUS_DIRTY + " INTEGER DEFAULT 0, " +
				   COLUMN_PROJECT_LANGUAGE_ID + " TEXT NOT NULL, " +
				   COLUMN_PROJECT_STATUS_DESCRIPTION + " TEXT NOT NULL"+
				   ");";
    
	public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_PROJECT_STATUS_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade from version " + oldVersion + " to " + newVersion);
		// The DIRTY column is added when upgrading from version 99 or earlier.
		if (oldVersion <= 99){
            // The added column gets the same DEFAULT 0 as a fresh table, so existing rows read as
            // 0.
            db.execSQL("ALTER TABLE "+ TABLE_PROJECT_STATUS +" ADD COLUMN " + COLUMN_PROJECT_STATUS_DIRTY + " INTEGER DEFAULT 0");
        }
	}
}
