/*
 * Defines the EVENTO_VISTO table and looks up a row's local _id by its SOURCE_ID through
 * CONTENT_URI_SEEN_EVENTS. The table is built by onCreate, or by onUpgrade for one specific old
 * version. lookupRawSeenEvent returns RAW_SEENEVENT_NOT_FOUND when no usable row is found.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

public class DBSeenEvent implements BaseColumns{

	private static final String TAG = "sqlite.DBSeenEvent";

	public static final String TABLE_SEEN_EVENT = "EVENTO_VISTO";

	public static final String COLUMN_SEENEVENT_ID = "_id";
	public static final String COLUMN_SEENEVENT_SOURCE_ID = "SOURCE_ID";
	public static final String COLUMN_SEENEVENT_DATETIME = "TIMESTAMP";
	public static final String COLUMN_SEENEVENT_DEVICE = "DISPOSITIVO";
	public static final String COLUMN_SEENEVENT_ID_USER   = "ID_USER";
	public static final String COLUMN_SEENEVENT_VIEWS   = "VECES_VISTO";
	public static final String COLUMN_SEENEVENT_ID_RELATED_EVENT   = "ID_EVENTO_RELACIONADO";
	
	public static final String COLUMN_SEENEVENT_DIRTY   = "DIRTY";

	public static final Long RAW_SEENEVENT_NOT_FOUND = -1l;

	/**
	 * AUTOINCREMENT keeps SQLite from reusing the _id of deleted rows. SOURCE_ID and TIMESTAMP may
	 * stay NULL, while device, user and related event are required.
	 */
	private static final String TABLE_SEEN_EVENT_CREATE =
			"CREATE TABLE " + TABLE_SEEN_EVENT + "(" + 
					COLUMN_SEENEVENT_ID + " " + " INTEGER PRIMARY KEY AUTOINCREMENT" + " , " +
					COLUMN_SEENEVENT_DEVICE + " TEXT NOT NULL" + ", " +
					COLUMN_SEENEVENT_ID_USER + " INTEGER NOT NULL" + " , " +
					COLUMN_SEENEVENT_ID_RELATED_EVENT + " INTEGER NOT NULL" + ", " +
					COLUMN_SEENEVENT_SOURCE_ID + " INTEGER DEFAULT NULL" + ", " +					
					COLUMN_SEENEVENT_DATETIME   + " INTEGER DEFAULT NULL,"+
					COLUMN_SEENEVENT_DIRTY + " INTEGER DEFAULT 0, " +					
					COLUMN_SEENEVENT_VIEWS + " INTEGER DEFAULT 0" +
					");";


	public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_SEEN_EVENT_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade");

		// The table is created only when oldVersion is exactly 132. An upgrade from 131 or 133
		// skips this step.
		if (oldVersion == 132){
			db.execSQL(TABLE_SEEN_EVENT_CREATE);
		}

	}

	public static Long lookupRawSeenEvent(ContentResolver resolver, Integer sourceId) {
		Log.v(TAG, "lookupRawComment");

		Long seenEventId  = RAW_SEENEVENT_NOT_FOUND;

		String query = 
				COLUMN_SEENEVENT_SOURCE_ID+ " = ?";

		// String.valueOf on a null Integer yields the text "null", so a null sourceId is sent as
		// that string rather than throwing.
		String args[] = {
				String.valueOf(sourceId)
		};

			Uri uri = EPCTrackerContentProvider.CONTENT_URI_SEEN_EVENTS;
			// look up the local id of the seen event with the given source id
			Cursor cursorSeenEvent = resolver.query(
					uri,
					null,
					query,
					args,
					null);

			try {
				// Only the first matching row is read. An empty cursor or a null _id leaves the -1
				// sentinel in place.
				if (cursorSeenEvent != null && cursorSeenEvent.moveToFirst()) {
					int idColumnIndex = cursorSeenEvent.getColumnIndexOrThrow(COLUMN_SEENEVENT_ID);

					if (!cursorSeenEvent.isNull(idColumnIndex))
						seenEventId = cursorSeenEvent.getLong(idColumnIndex);
				}
			} finally {
				if (cursorSeenEvent != null) cursorSeenEvent.close();
			}

		

		return seenEventId;
	}
}
