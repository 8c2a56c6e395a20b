/*
 * Declares the SQLite table of per-layer, per-project tile ranges (zoom plus min/max tile X and
 * Y), creates or migrates it by the old schema version, and checks through the content provider
 * whether a row with a given server id exists.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

public class DBCustomTiles implements BaseColumns {
	private static final String TAG = "sqlite.DBCustomTiles";

	public static final String TABLE_CUSTOMTILES = "CAPASPERSONALIZADAS";

	public static final String COLUMN_CUSTOMTILES_ID = _ID;
	public static final String COLUMN_CUSTOMTILES_SOURCE_ID = "SOURCE_ID";
	public static final String COLUMN_CUSTOMTILES_LAYER_ID = "IDCAPA";
	public static final String COLUMN_CUSTOMTILES_PROJECT_ID = "IDPROYECTO";
	public static final String COLUMN_CUSTOMTILES_ZOOM = "ZOOM";
	public static final String COLUMN_CUSTOMTILES_MIN_TILE_X = "MINTILEX";
	public static final String COLUMN_CUSTOMTILES_MAX_TILE_X = "MAXTILEX";
	public static final String COLUMN_CUSTOMTILES_MIN_TILE_Y = "MINTILEY";
	public static final String COLUMN_CUSTOMTILES_MAX_TILE_Y = "MAXTILEY";
	public static final String COLUMN_CUSTOMTILES_DELETED = "BORRADO";
	public static final String COLUMN_CUSTOMTILES_TYPE = "TIPO";

	/**
	 * Every column except BORRADO is NOT NULL without a default, so an insert must supply
	 * SOURCE_ID, IDCAPA, IDPROYECTO, ZOOM, the four tile bounds and TIPO; IDPROYECTO references
	 * SOURCEID in PROYECTOS.
	 */
	public static final String TABLE_CUSTOMTILES_CREATE = "CREATE TABLE "
			+ TABLE_CUSTOMTILES + "(" + _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + // _id
			COLUMN_CUSTOMTILES_SOURCE_ID + " INTEGER NOT NULL," + // source id
			COLUMN_CUSTOMTILES_LAYER_ID + " INTEGER NOT NULL, " + 
			COLUMN_CUSTOMTILES_PROJECT_ID + " INTEGER NOT NULL, " + // id
																// proyecto
			COLUMN_CUSTOMTILES_ZOOM + " INTEGER NOT NULL, " + // zoom
			COLUMN_CUSTOMTILES_MIN_TILE_X + " INTEGER NOT NULL, " + // xMin
			COLUMN_CUSTOMTILES_MAX_TILE_X + " INTEGER NOT NULL, " + // xMax
			COLUMN_CUSTOMTILES_MIN_TILE_Y + " INTEGER NOT NULL, " + // yMin
			COLUMN_CUSTOMTILES_MAX_TILE_Y + " INTEGER NOT NULL, " + // yMax
			COLUMN_CUSTOMTILES_DELETED + " INTEGER DEFAULT 0, " + // flagBorrado
			COLUMN_CUSTOMTILES_TYPE + " TEXT NOT NULL, " + // tipo
			"FOREIGN KEY (" + COLUMN_CUSTOMTILES_PROJECT_ID
			+ ") REFERENCES " + "PROYECTOS" + "("
			+ "SOURCEID" + "));";

	public static void onCreate(SQLiteDatabase database) {
		Log.v(TAG, "onCreate");
		database.execSQL(TABLE_CUSTOMTILES_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.v(TAG, "onUpgrade");
		// Only old versions 116, 117 and 118 are handled; any other oldVersion leaves the table as
		// it is.
		switch (oldVersion) {
		case 116:
			database.execSQL(TABLE_CUSTOMTILES_CREATE);
			break;
		case 117:
			// No break follows, so execution falls into case 118: upgrading from 117 adds TIPO and
			// then drops and recreates the table, ending empty in the current schema.
			database.execSQL("ALTER TABLE " + TABLE_CUSTOMTILES + " ADD COLUMN "
					+ COLUMN_CUSTOMTILES_TYPE + " TEXT NOT NULL DEFAULT '';");
		case 118:
			// Dropping discards every existing tile row; the recreated table starts empty.
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_CUSTOMTILES);
			database.execSQL(TABLE_CUSTOMTILES_CREATE);
			break;
		}
	}
	
	/**
	 * Returns true when at least one row has this server id (SOURCE_ID). A null tileId throws
	 * NullPointerException on toString().
	 */
	public static boolean lookupForTile(
			ContentResolver contentResolver, Integer tileId) {
		boolean returnvalue = false;
		// Only existence matters: moveToFirst returns true exactly when the query returned at
		// least one row.
		Cursor cur = contentResolver.query(EPCTrackerContentProvider.CONTENT_URI_CUSTOM_TILES,
				new String[] { DBCustomTiles.COLUMN_CUSTOMTILES_ID },
				DBCustomTiles.COLUMN_CUSTOMTILES_SOURCE_ID + " = ?",
				new String[] { tileId.toString() }, null);
		if (cur != null) {
				returnvalue = cur.moveToFirst();
				cur.close();
		}
		return returnvalue;
	}
	
}
