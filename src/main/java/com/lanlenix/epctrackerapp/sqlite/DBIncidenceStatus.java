/*
 * Declares the incidence status table and creates it. Each row pairs a status id with a language
 * and a description. Only _id is a key, so the same status id can appear in several rows, for
 * example once per language.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class DBIncidenceStatus implements BaseColumns {

	private static final String TAG = "DBIncidenceStatus";

	/**
	 * Incidence status Columns.
	 */

	public static final String TABLE_INCIDENCE_STATUS = "ESTADOINCIDENCIA";
	public static final String COLUMN_INCIDENCE_ADAPTER_ID = _ID;
	public static final String COLUMN_INCIDENCE_STATUS_DESCRIPTION = "DESCESTADO";
	public static final String COLUMN_INCIDENCE_STATUS_ID = "_idstatus";
	public static final String COLUMN_INCIDENCE_LANGUAGE_ID = "language";

	/**
	 * Creates incidence status table.
	 */

	private static final String TABLE_INCIDENCESTATUS_CREATE = "CREATE TABLE " + TABLE_INCIDENCE_STATUS + " ("
			+ COLUMN_INCIDENCE_ADAPTER_ID + " INTEGER PRIMARY KEY," + COLUMN_INCIDENCE_STATUS_ID + " INTEGER NOT NULL,"
			+ COLUMN_INCIDENCE_LANGUAGE_ID + " TEXT NOT NULL," + COLUMN_INCIDENCE_STATUS_DESCRIPTION + " TEXT NOT NULL);";

	public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_INCIDENCESTATUS_CREATE);
	}

	/**
	 * Makes no schema change for any version pair, so the table keeps the layout onCreate gave it.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade");
	}

}
