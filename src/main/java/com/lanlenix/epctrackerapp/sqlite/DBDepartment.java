/*
 * Declares the SQLite department table, migrates older schemas by adding the columns each version
 * lacks, and translates between a department's local _id and its server id through the content
 * provider. Both lookups follow one pattern: query, read one column of the first row, fall back to
 * RAW_DEPARTMENT_NOT_FOUND when there is no row or the value is null, and close the cursor on both
 * the normal and the exception path.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

public class DBDepartment implements BaseColumns {
	private static final String TAG = "sqlite.DBDepartment";
	/**
	 * Shared fallback for both lookups, returned when no row matches or the read column is null.
	 */
	public static final Integer RAW_DEPARTMENT_NOT_FOUND = -1985;

	public static final String TABLE_DEPARTMENT = "DEPARTAMENTO";

	public static final String COLUMN_DEPARTMENT_ID = _ID; // _id
	public static final String COLUMN_DEPARTMENT_SOURCE_ID = "SOURCEIDDEPARTAMENTO";
	/**
	 * Per the create statement, new rows start dirty (default 1), while the deleted flag starts at
	 * 0.
	 */
	public static final String COLUMN_DEPARTMENT_DIRTY = "FLAGDIRTY";
	public static final String COLUMN_DEPARTMENT_DELETED = "FLAGBORRADO";
	public static final String COLUMN_DEPARTMENT_NAME = "NOMBREDEPARTAMENTO";
	public static final String COLUMN_DEPARTMENT_PARENT_ID = "DEPARTAMENTOPADRE";
	public static final String COLUMN_DEPARTMENT_MANAGER_ID = "MANAGERDEPARTAMENTO";
	public static final String COLUMN_DEPARTMENT_LEFT = "DEPARTAMETOIZDA";
	public static final String COLUMN_DEPARTMENT_RIGHT = "DEPARTAMENTODCHA";
	public static final String COLUMN_DEPARTMENT_PROJECT_ID = "PROYECTODEPARTAMENTO";
	public static final String COLUMN_DEPARTMENT_DESCRIPTION = "DESCDEPARTAMENTO"; 

	private static final String TABLE_DEPARTMENT_CREATE = "CREATE TABLE "
			+ TABLE_DEPARTMENT
			+ " ("
			+ COLUMN_DEPARTMENT_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT ,"
			+ COLUMN_DEPARTMENT_SOURCE_ID
			+ " INTEGER DEFAULT NULL, "
			+ COLUMN_DEPARTMENT_DIRTY
			+ " INTEGER DEFAULT 1,"
			+ COLUMN_DEPARTMENT_DELETED
			+ " INTEGER DEFAULT 0,"
			+ COLUMN_DEPARTMENT_NAME
			+ " TEXT NOT NULL,"
			+ COLUMN_DEPARTMENT_PARENT_ID + " INTEGER DEFAULT NULL,"
			+ COLUMN_DEPARTMENT_MANAGER_ID + " INTEGER DEFAULT NULL,"
			+ COLUMN_DEPARTMENT_LEFT + " INTEGER DEFAULT 0,"
			+ COLUMN_DEPARTMENT_RIGHT + " INTEGER DEFAULT 0,"
			+ COLUMN_DEPARTMENT_PROJECT_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_DEPARTMENT_DESCRIPTION + " TEXT"
			+ ");";

	public static void onCreate(SQLiteDatabase database) {
		Log.v(TAG, "onCreate");
		database.execSQL(TABLE_DEPARTMENT_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.v(TAG, "onUpgrade");
		// Each case adds exactly what that version lacks: 96 gets parent, manager, left and right;
		// 97 already has parent; 109 only needs left and right. Any other old version skips the
		// switch.
		switch (oldVersion) {
		case 96:
			database.execSQL("ALTER TABLE " + TABLE_DEPARTMENT
					+ " ADD COLUMN " + COLUMN_DEPARTMENT_PARENT_ID
					+ " INTEGER DEFAULT NULL ;");
			database.execSQL("ALTER TABLE " + TABLE_DEPARTMENT
					+ " ADD COLUMN " + COLUMN_DEPARTMENT_MANAGER_ID
					+ " INTEGER DEFAULT NULL ;");
			database.execSQL("ALTER TABLE " + TABLE_DEPARTMENT
					+ " ADD COLUMN " + COLUMN_DEPARTMENT_LEFT
					+ " INTEGER DEFAULT 0 ;");
			database.execSQL("ALTER TABLE " + TABLE_DEPARTMENT
					+ " ADD COLUMN " + COLUMN_DEPARTMENT_RIGHT
					+ " INTEGER DEFAULT 0 ;");
			break;
		case 97:
			database.execSQL("ALTER TABLE " + TABLE_DEPARTMENT
					+ " ADD COLUMN " + COLUMN_DEPARTMENT_MANAGER_ID
					+ " INTEGER DEFAULT NULL ;");
			database.execSQL("ALTER TABLE " + TABLE_DEPARTMENT
					+ " ADD COLUMN " + COLUMN_DEPARTMENT_LEFT
					+ " INTEGER DEFAULT 0 ;");
			database.execSQL("ALTER TABLE " + TABLE_DEPARTMENT
					+ " ADD COLUMN " + COLUMN_DEPARTMENT_RIGHT
					+ " INTEGER DEFAULT 0 ;");
			break;
		// Last case, so the missing break changes nothing.
		case 109:
			database.execSQL("ALTER TABLE " + TABLE_DEPARTMENT
					+ " ADD COLUMN " + COLUMN_DEPARTMENT_LEFT
					+ " INTEGER DEFAULT 0 ;");
			database.execSQL("ALTER TABLE " + TABLE_DEPARTMENT
					+ " ADD COLUMN " + COLUMN_DEPARTMENT_RIGHT
					+ " INTEGER DEFAULT 0 ;");
		}
		// Checked independently of the switch: 96→150 adds four columns and then
		// PROYECTODEPARTAMENTO, while 144→150 adds nothing.
		if (oldVersion < 144 && newVersion >= 144) {
			database.execSQL("ALTER TABLE " + TABLE_DEPARTMENT
					+ " ADD COLUMN " + COLUMN_DEPARTMENT_PROJECT_ID
					+ " INTEGER DEFAULT NULL ;");
		}
	}

	/**
	 * Maps a server id to the local _id. The id is concatenated into the SQL rather than bound, so
	 * a null departmentSourceId produces "= null", which matches no row and returns -1985 instead
	 * of throwing.
	 */
	public static Integer lookupRawDepartment(
			ContentResolver contentResolver, Integer departmentSourceId) {
		Integer returnValue = RAW_DEPARTMENT_NOT_FOUND;
		// A null projection returns all columns, which makes _id available to
		// getColumnIndexOrThrow below.
		Cursor cur = contentResolver.query(
				EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, null,
				DBDepartment.TABLE_DEPARTMENT + "."
						+ DBDepartment.COLUMN_DEPARTMENT_SOURCE_ID + " = "
						+ departmentSourceId, null, null);
		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					int columIndex = cur
							.getColumnIndexOrThrow(DBDepartment.COLUMN_DEPARTMENT_ID);
					if (!cur.isNull(columIndex)) {
						returnValue = cur.getInt(columIndex);
					}
				}
			} catch (Throwable e) {
				// Closes the cursor before the exception propagates; the rethrow skips the close
				// further down.
				if (cur != null) {
					cur.close();
				}
				throw e;
			}
		}
		if (cur != null)
			cur.close();
		return returnValue;
	}

	/**
	 * Maps a local _id to the server id. A matched row whose SOURCEIDDEPARTAMENTO is still NULL
	 * (the column default) also returns -1985, so callers cannot tell it apart from a missing row.
	 */
	public static Integer lookupSourceDepartment(
			ContentResolver contentResolver, Integer departmentId) {
		Integer returnValue = RAW_DEPARTMENT_NOT_FOUND;
		Cursor cur = contentResolver.query(
				EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT,
				new String[] { DBDepartment.COLUMN_DEPARTMENT_SOURCE_ID },
				DBDepartment.TABLE_DEPARTMENT + "."
						+ DBDepartment.COLUMN_DEPARTMENT_ID + " = "
						+ departmentId, null, null);
		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					int columIndex = cur
							.getColumnIndexOrThrow(DBDepartment.COLUMN_DEPARTMENT_SOURCE_ID);
					if (!cur.isNull(columIndex)) {
						returnValue = cur.getInt(columIndex);
					}
				}
			} catch (Throwable e) {
				if (cur != null) {
					cur.close();
				}
				throw e;
			}
		}
		// Normal path: closes the cursor after the first row has been read.
		if (cur != null)
			cur.close();
		return returnValue;
	}
   
}
