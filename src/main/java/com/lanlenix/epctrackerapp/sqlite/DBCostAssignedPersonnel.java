/*
 * Declares the column names of the COSTE_PARTES_PERSONAL table, creates it, and moves it across
 * schema versions in onUpgrade. Next to the shared cost columns it holds four shift-hour TEXT
 * columns and two INTEGER date columns. lookUpForRawAssignedPersonnel turns a SOURCE_ID into the
 * local _id through the content provider. Callers use the constants to build projections,
 * selections and content values against the same names the CREATE statement uses.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

public class DBCostAssignedPersonnel implements BaseColumns {

	public static final String TABLE_COST_ASSIGNED_PERSONNEL = "COSTE_PARTES_PERSONAL";
	public static final String COLUMN_ASSIGNED_PERSONNEL_ID = "_id";
	public static final String COLUMN_ASSIGNED_PERSONNEL_SOURCE_ID = "SOURCE_ID";
	public static final String COLUMN_ASSIGNED_PERSONNEL_DELETED = "BORRADO";
	public static final String COLUMN_ASSIGNED_PERSONNEL_WORKORDER_SOURCE_ID = "PARTE_SOURCE";
	public static final String COLUMN_ASSIGNED_PERSONNEL_PERSONNEL_SOURCE_ID = "MAQUINARIA_SOURCE";
	public static final String COLUMN_ASSIGNED_PERSONNEL_WORKORDER_LOCAL_ID = "PARTE_LOCAL";
	public static final String COLUMN_ASSIGNED_PERSONNEL_QUANTITY = "CANTIDAD";

	public static final String COLUMN_ASSIGNED_PERSONNEL_COMMENT = "COMENTARIO";
	public static final String COLUMN_ASSIGNED_PERSONNEL_NOTE = "ALBARAN";
	public static final String COLUMN_ASSIGNED_PERSONNEL_MORNING_SHIFT_BEGIN = "HORA_MANANA_INICIO";
	public static final String COLUMN_ASSIGNED_PERSONNEL_MORNING_SHIFT_END = "HORA_MANANA_FIN";
	public static final String COLUMN_ASSIGNED_PERSONNEL_NOON_SHIFT_BEGIN = "HORA_TARDE_INICIO";
	public static final String COLUMN_ASSIGNED_PERSONNEL_NOON_SHIFT_END = "HORA_TARDE_FIN";
	public static final String COLUMN_ASSIGNED_PERSONNEL_PRICE = "PRECIO";
	public static final String COLUMN_ASSIGNED_PERSONNEL_PKZ = "PKZ";
	public static final String COLUMN_ASSIGNED_PERSONNEL_DIRTY = "FLAG_DIRTY";
	public static final String COLUMN_ASSIGNED_PERSONNEL_TRANSFERRING = "ENVIANDO_RECIBIENDO";
	public static final String COLUMN_ASSIGNED_PERSONNEL_PENDING_UPLOAD = "FALTA_SUBIR";
	public static final String COLUMN_ASSIGNED_PERSONNEL_ALLOCATION_SOURCE_ID = "ID_IMPUTACION";

	/**
	 * FECHA_INICIO and FECHA_FIN are INTEGER columns, while the four shift-hour columns above are
	 * TEXT, so dates and hours are stored in different forms.
	 */
	public static final String COLUMN_ASSIGNED_PERSONNEL_BEGIN_DATE = "FECHA_INICIO";
	public static final String COLUMN_ASSIGNED_PERSONNEL_END_DATE = "FECHA_FIN";

    public static final String COLUMN_ASSIGNED_PERSONNEL_REMOTE_PATH = "RUTA_REMOTA";
    public static final String COLUMN_ASSIGNED_PERSONNEL_PATH = "RUTA_LOCAL";


	/**
	 * Sentinel for "no matching row"; it cannot equal a real _id, because AUTOINCREMENT assigns
	 * values from 1 upward.
	 */
	public static final int RAW_ASSIGNED_PERSONNEL_NOT_FOUND=-1;
	private static final String TAG = "DBAssignedPersonnel";
	/**
	 * Column order matters: onUpgrade copies rows with SELECT *, which matches columns by
	 * position, not by name.
	 */
	private static final String TABLE_COST_ASSIGNED_PERSONNEL_CREATE = "CREATE TABLE "
			+ TABLE_COST_ASSIGNED_PERSONNEL + " ("
			+ COLUMN_ASSIGNED_PERSONNEL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_ASSIGNED_PERSONNEL_SOURCE_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_ASSIGNED_PERSONNEL_DELETED + " INTEGER DEFAULT 0, "
			+ COLUMN_ASSIGNED_PERSONNEL_COMMENT + " TEXT DEFAULT NULL, "
			+ COLUMN_ASSIGNED_PERSONNEL_PERSONNEL_SOURCE_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_ASSIGNED_PERSONNEL_WORKORDER_LOCAL_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_ASSIGNED_PERSONNEL_WORKORDER_SOURCE_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_ASSIGNED_PERSONNEL_MORNING_SHIFT_BEGIN + " TEXT DEFAULT NULL, "
			+ COLUMN_ASSIGNED_PERSONNEL_MORNING_SHIFT_END + " TEXT DEFAULT NULL, "
			+ COLUMN_ASSIGNED_PERSONNEL_NOON_SHIFT_BEGIN + " TEXT DEFAULT NULL, "
			+ COLUMN_ASSIGNED_PERSONNEL_NOON_SHIFT_END + " TEXT DEFAULT NULL, "
			+ COLUMN_ASSIGNED_PERSONNEL_NOTE + " TEXT DEFAULT NULL, "
			+ COLUMN_ASSIGNED_PERSONNEL_PRICE + " REAL DEFAULT NULL, "
			+ COLUMN_ASSIGNED_PERSONNEL_PKZ + " TEXT DEFAULT NULL, "
			+ COLUMN_ASSIGNED_PERSONNEL_REMOTE_PATH + " TEXT DEFAULT NULL, "
			+ COLUMN_ASSIGNED_PERSONNEL_PATH + " TEXT DEFAULT NULL, "
			+ COLUMN_ASSIGNED_PERSONNEL_QUANTITY + " INTEGER DEFAULT NULL, "

			+ COLUMN_ASSIGNED_PERSONNEL_BEGIN_DATE + " INTEGER DEFAULT NULL, "
			+ COLUMN_ASSIGNED_PERSONNEL_END_DATE + " INTEGER DEFAULT NULL, "

			+ COLUMN_ASSIGNED_PERSONNEL_DIRTY + " INTEGER DEFAULT 0,"
			+ COLUMN_ASSIGNED_PERSONNEL_TRANSFERRING + " INTEGER DEFAULT 0, "
			+ COLUMN_ASSIGNED_PERSONNEL_PENDING_UPLOAD + " INTEGER DEFAULT 0, "
			+ COLUMN_ASSIGNED_PERSONNEL_ALLOCATION_SOURCE_ID    + " INTEGER DEFAULT NULL)";

	/**
	 * Runs a single CREATE TABLE with no IF NOT EXISTS, so calling it while the table already
	 * exists throws.
	 */
	public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_COST_ASSIGNED_PERSONNEL_CREATE);

	}
	
	public static void onUpgrade(SQLiteDatabase db,int oldVersion ,int newVersion){
		Log.v(TAG,"onUpgrade from "+oldVersion+" to "+newVersion);
		// 100 to 146 creates the table fresh, 145 to 150 takes the rebuild branch, and 146 to 150
		// matches neither and changes nothing.
		if( oldVersion < 145 && newVersion >=145 ){
			onCreate(db);
		}
		else if( oldVersion == 145 && newVersion >=146 ){
			// Rebuild the table through a backup copy so it gets the current schema
			db.execSQL("ALTER TABLE " + TABLE_COST_ASSIGNED_PERSONNEL
					+ " RENAME TO " + TABLE_COST_ASSIGNED_PERSONNEL
					+ "BK");
            // The rename has freed the table name, so this CREATE does not clash with the old
            // table.
            onCreate(db);
            // The backup's columns must line up one for one with the new schema's, since SELECT *
            // carries no column names.
            db.execSQL("INSERT INTO "+TABLE_COST_ASSIGNED_PERSONNEL+" SELECT * FROM "+TABLE_COST_ASSIGNED_PERSONNEL+"BK");
            // Dropping the backup last means the old rows survive until the copy has run.
            db.execSQL("DROP TABLE IF EXISTS "+TABLE_COST_ASSIGNED_PERSONNEL+"BK");
		}
	}

	/**
	 * Looks up the local _id of the row whose SOURCE_ID equals rawPersonnelIdSource, returning -1
	 * when there is no match or the _id is null. A null argument throws NullPointerException on
	 * toString.
	 */
	public static Integer lookUpForRawAssignedPersonnel( ContentResolver cr, Integer rawPersonnelIdSource){
		Cursor cursor = null;
		int idColumnIndex;
		Integer result = RAW_ASSIGNED_PERSONNEL_NOT_FOUND;


		// The column is prefixed with the table name, and the value goes in as a bound argument.
		String selection ="COSTE_PARTES_PERSONAL.SOURCE_ID = ?";
		String[] selectionArgs = {rawPersonnelIdSource.toString() };
        String[] projection = new String[]{COLUMN_ASSIGNED_PERSONNEL_ID};


		try {
			cursor = cr.query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL, projection,
				selection, selectionArgs, null);
			// Only the first row is read; a null cursor or no rows leave result at -1.
			if (cursor!=null && cursor.moveToFirst()) {
				idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_ASSIGNED_PERSONNEL_ID);
				if (!cursor.isNull(idColumnIndex)) {
					result = cursor.getInt(idColumnIndex);
				}
			}
		} finally {
			// The cursor is closed in finally, so it is released on both the normal and the
			// exception path.
			if(cursor!=null){
				cursor.close();
			}
		}


		return result;
	}
	

}
