/*
 * Defines the activity status table and the static helpers that create it, upgrade it and query
 * it. A status can have one row per language. onCreate and onUpgrade work on a raw SQLiteDatabase.
 * The three query helpers go through a ContentResolver against the provider's activity-status URI,
 * so they rely on the provider mapping that URI to this table. A row counts as a live custom
 * status when its custom column is 1 and its deleted column is 0, and both the existence check and
 * the id list builder use that same filter.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DBHelper for ActivityStatus table
 * 
 */
public class DBActivityStatus implements BaseColumns {
	private static final String TAG = "DBActivityStatus";
	public static final String TABLE_ACTIVITY_STATUS = "ESTADOACTIVIDAD";
	/**
	 * The status id is not the primary key: the same id can repeat once per language code, and the
	 * _id column below is the unique row key.
	 */
	public static final String COLUMN_ACTIVITY_STATUS_ID = "_idstatus";
	public static final String COLUMN_ACTIVITY_STATUS_LANGUAGE_ID = "language"; // code of language 
	public static final String COLUMN_ACTIVITY_STATUS_DESCRIPTION = "DESCESTADOACTIVIDAD";
	public static final String COLUMN_ACTIVITY_STATUS_ADAPTER_ID = BaseColumns._ID;

	public static final String COLUMN_ACTIVITY_STATUS_COLOR = "COLOR";
	public static final String COLUMN_ACTIVITY_STATUS_DELETED = "BORRADO";
	public static final String COLUMN_ACTIVITY_STATUS_CUSTOM = "PERSONALIZADO";


	/**
	 * Sentinel that lookupForRawActivityStatus returns when no row matches the id and language
	 * pair.
	 */
	public static final long RAW_ACTIVITY_STATUS_NOT_FOUND = -1;
	
	/*
	 * TABLE_ACTIVITY_STATUS table schema
	 */
	private static final String TABLE_ACTIVITY_STATUS_CREATE = "CREATE TABLE "
			+ TABLE_ACTIVITY_STATUS + " ("
			+ COLUMN_ACTIVITY_STATUS_ADAPTER_ID + " INTEGER PRIMARY KEY,"
			+ COLUMN_ACTIVITY_STATUS_ID + " INTEGER NOT NULL,"
			+ COLUMN_ACTIVITY_STATUS_LANGUAGE_ID + " TEXT NOT NULL,"
			+ COLUMN_ACTIVITY_STATUS_COLOR + " DEFAULT NULL,"
			+ COLUMN_ACTIVITY_STATUS_DELETED + " INTEGER DEFAULT 0,"
			+ COLUMN_ACTIVITY_STATUS_CUSTOM + " INTEGER DEFAULT 0,"
			+ COLUMN_ACTIVITY_STATUS_DESCRIPTION + " TEXT NOT NULL"
			+ ");";

	/**
	 * SQL Creation
	 * 
	 * @param database
	 */
	public static void onCreate(SQLiteDatabase database) {
		Log.v(TAG, "onCreate");
		database.execSQL(TABLE_ACTIVITY_STATUS_CREATE);
	}

	/**
	 * SQL update -> Adds the color, deleted and custom columns when upgrading to version 153
	 * 
	 * @param database
	 * @param oldVersion - The old database version
	 * @param newVersion - The new database version
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
		// The columns are added only when the upgrade crosses 153. For example, 150 to 160 adds
		// all three, while 153 to 160 adds none because onCreate already made them and a second
		// ADD COLUMN of the same name would fail.
		if((oldVersion<153) && (newVersion>=153)){
			database.execSQL("ALTER table "+TABLE_ACTIVITY_STATUS+" ADD COLUMN  "+COLUMN_ACTIVITY_STATUS_COLOR+" TEXT DEFAULT NULL");			
			// SQLite needs a non-null default to add a NOT NULL column to a table that has rows,
			// so existing statuses get 0 here.
			database.execSQL("ALTER table "+TABLE_ACTIVITY_STATUS+" ADD COLUMN  "+COLUMN_ACTIVITY_STATUS_DELETED+" INTEGER NOT NULL DEFAULT 0");			
			database.execSQL("ALTER table "+TABLE_ACTIVITY_STATUS+" ADD COLUMN  "+COLUMN_ACTIVITY_STATUS_CUSTOM+" INTEGER NOT NULL DEFAULT 0");			
		}
	}
	


	/**
	 * Returns the _id for a certain ActivityStatus
	 * 
	 * @param resolver - The content resolver
	 * @param activityStatusId - The value of COLUMN_ACTIVITY_STATUS_ID you expect to found
	 * @param languageCode code of language
	 * @return The _id for the queried activity status if any, otherwise RAW_ACTIVITY_STATUS_NOT_FOUND
	 */
	public static long lookupForRawActivityStatus(ContentResolver resolver, long activityStatusId, String languageCode) {
		// Starting from the sentinel means a null cursor or an empty result both return -1.
		long mRawActivityStatusFound = RAW_ACTIVITY_STATUS_NOT_FOUND;

		String mWhere = COLUMN_ACTIVITY_STATUS_ID + " = ? AND " + COLUMN_ACTIVITY_STATUS_LANGUAGE_ID + " = ?";
		// Both values are bound as strings, so id 7 in language "es" becomes the arguments "7" and
		// "es".
		String[] mSelectionArgs = new String[] { ((Long) activityStatusId).toString(), languageCode };

		// try-with-resources closes the cursor on every path. Only the first matching row is read,
		// so if several rows share the id and language, whichever the provider returns first wins.
		try (Cursor mCursor = resolver.query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS,
				new String[] { COLUMN_ACTIVITY_STATUS_ADAPTER_ID }, mWhere, mSelectionArgs, null)) {
			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					final int mColumnId = mCursor.getColumnIndexOrThrow(COLUMN_ACTIVITY_STATUS_ADAPTER_ID);
					mRawActivityStatusFound = mCursor.getLong(mColumnId);
				}
			}
		}
		return mRawActivityStatusFound;
	}

	/**
	 * Returns true as soon as one custom, non-deleted row exists; a null cursor or no rows gives
	 * false.
	 */
	public static boolean existCustomActivityStatus( ContentResolver resolver ) {
		boolean mExists = false;
		final String mWhere = COLUMN_ACTIVITY_STATUS_CUSTOM+" = ? AND "+ COLUMN_ACTIVITY_STATUS_DELETED+" = ?";
		final String[] mSelectionArgs = new String[] { "1" , "0"};

		try (final Cursor mCursor = resolver.query( EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, new String[] { COLUMN_ACTIVITY_STATUS_ADAPTER_ID } , mWhere, mSelectionArgs, null)) {
			if(mCursor != null) {
				if(mCursor.moveToFirst()) {
					mExists = true;
				}
			}
		}
		return mExists;
	}

	/**
	 * Collects the distinct status ids of live custom statuses as a parenthesised list, or an
	 * empty string when there are none.
	 */
	public static String customStatusValues( ContentResolver resolver ) {
		List <String> mStatusResult = new ArrayList<String>();
		final String mWhere = COLUMN_ACTIVITY_STATUS_CUSTOM+" = ? AND "+ COLUMN_ACTIVITY_STATUS_DELETED+" = ?";
		final String[] mSelectionArgs = new String[] { "1" , "0"  };
		final String[] mTableColumns = new String[] { COLUMN_ACTIVITY_STATUS_ID };

		try (final Cursor mCursor = resolver.query( EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, mTableColumns , mWhere, mSelectionArgs, null)) {
			if(mCursor != null) {
				if(mCursor.moveToFirst()) {
					do {
						String mValue = String.valueOf(mCursor.getLong(mCursor.getColumnIndexOrThrow(COLUMN_ACTIVITY_STATUS_ID)));
						// The same status id can appear once per language, so duplicates are
						// dropped here. For example, rows with ids 4, 9, 4 keep only 4 and 9.
						if(!mStatusResult.contains(mValue)) {
							mStatusResult.add(mValue);
						}
					}while(mCursor.moveToNext());
				}
			}
		}

		// Returning an empty string rather than "()" lets callers tell that nothing matched.
		if(mStatusResult.isEmpty()){
			return "";
		}

		// Arrays.toString gives "[4, 9]", and swapping the brackets turns it into "(4, 9)", the
		// shape of an SQL IN list.
		return Arrays.toString(mStatusResult.toArray()).replace('[','(').replace(']',')');
	}
	
	
}
