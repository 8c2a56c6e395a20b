/*
 * Defines the cost allocations table and creates it on a fresh database or on an upgrade that
 * crosses 145. Each row stores a description and code, an optional project id and an optional
 * server source id. lookForRawAllocation maps a source id to the local _id by querying through the
 * content provider's work-order allocations URI rather than the database directly.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

/**
 * DBCostAllocations for cost allocations table
 * 
 */
public class DBCostAllocations implements BaseColumns {
	private static final String TAG = "DBCostAllocations";
	public static final String TABLE_COST_ALLOCATIONS = "COSTE_IMPUTACIONES";
	public static final String COLUMN_COST_ALLOCATIONS_ID = BaseColumns._ID;
    public static final String COLUMN_COST_ALLOCATIONS_SOURCE_ID = "SOURCE_ID";
    public static final String COLUMN_COST_ALLOCATIONS_DESC = "DESCRIPCION";
	public static final String COLUMN_COST_ALLOCATIONS_DELETED = "BORRADO";
	public static final String COLUMN_COST_ALLOCATIONS_PROJECT_SOURCE_ID = "ID_PROYECTO";
	public static final String COLUMN_COST_ALLOCATIONS_CODE = "CODIGO";
	public static final String COLUMN_COST_ALLOCATIONS_UGM = "UGM";

	/**
	 * Sentinel returned by lookForRawAllocation when no row, or no non-null _id, is found.
	 */
	public static final Integer RAW_ALLOCATION_NOT_FOUND = -1;
	
	/*
	 * TABLE_COST_ALLOCATIONS table schema
	 */
	private static final String TABLE_COST_ALLOCATIONS_CREATE = "CREATE TABLE "+ TABLE_COST_ALLOCATIONS + " ("
			+ COLUMN_COST_ALLOCATIONS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_COST_ALLOCATIONS_SOURCE_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_COST_ALLOCATIONS_DESC + " TEXT NOT NULL, "
			+ COLUMN_COST_ALLOCATIONS_PROJECT_SOURCE_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_COST_ALLOCATIONS_CODE+ " TEXT NOT NULL, "
			+ COLUMN_COST_ALLOCATIONS_DELETED + " INTEGER DEFAULT 0,"
			+ COLUMN_COST_ALLOCATIONS_UGM + " TEXT DEFAULT NULL)";

	/**
	 * SQL Creation
	 * 
	 * @param database
	 */
	public static void onCreate(SQLiteDatabase database) {
		Log.v(TAG, "onCreate");
		database.execSQL(TABLE_COST_ALLOCATIONS_CREATE);
	}

	/**
	 * SQL update -> Creates the table when upgrading to version 145
	 * 
	 * @param database
	 * @param oldVersion - The old database version
	 * @param newVersion - The new database version
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
		// For example, 140 to 150 creates the table, while 145 to 150 leaves it as it is.
		if( (oldVersion < 145) && (newVersion >= 145)){
			onCreate(database);
		}
	}

	public static Integer lookForRawAllocation(ContentResolver resolver, Integer sourceAllocationId) {
		Integer mResult = RAW_ALLOCATION_NOT_FOUND;
		String mWhere = TABLE_COST_ALLOCATIONS + "." + COLUMN_COST_ALLOCATIONS_SOURCE_ID +  " = ?";
		// sourceAllocationId must not be null, since toString is called on it directly.
		String[] mSelectionArgs = new String[] { sourceAllocationId.toString() };

		try (final Cursor mCursor = resolver.query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ALLOCATIONS,
				new String[] { COLUMN_COST_ALLOCATIONS_ID },
				mWhere, mSelectionArgs, null)) {
			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					final int mColumnId = mCursor.getColumnIndexOrThrow(COLUMN_COST_ALLOCATIONS_ID);
					// A NULL _id keeps the sentinel instead of reading a NULL value as a number.
					if (!mCursor.isNull(mColumnId)) {
						mResult = mCursor.getInt(mColumnId);
					}
				}
			}
		}
		return mResult;
	}
}
