/*
 * Defines the project document tag table and looks up tag rows by their SOURCE_ID through the
 * app's content provider. onCreate runs the CREATE statement, and onUpgrade reuses it when an
 * upgrade needs the table. lookupForRawTag and nameBySourceId both query CONTENT_URI_DOCUMENT_TAGS
 * with SOURCE_ID bound as a parameter. Each reads only the first matching row and closes the
 * cursor in a finally block. When nothing matches, the first returns a sentinel and the second
 * returns null.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

public class DBProjectDocumentTags implements BaseColumns {

	private static final String TAG = "DBProjectDocumentTags";

	public static final String TABLE_PROJECT_DOCUMENT_TAG = "ETIQUETADOCUMENTOPROYECTO";
	
	public static final String COLUMN_PROJECT_DOCUMENT_TAG_ID = "_id";
	public static final String COLUMN_PROJECT_DOCUMENT_TAG_SOURCE_ID = "SOURCE_ID";
	public static final String COLUMN_PROJECT_DOCUMENT_TAG_NAME = "NOMBREETIQUETA";
	public static final String COLUMN_PROJECT_DOCUMENT_TAG_PROJECT_SOURCE_ID = "PROYECTO";
	public static final String COLUMN_PROJECT_DOCUMENT_TAG_DELETED = "BORRADO";

	/**
	 * Returned by lookupForRawTag when no row matches or the matched _id is null, so callers
	 * compare against this value rather than null.
	 */
	public static final Long RAW_TAG_NOT_FOUND   = -1l;

	/**
	 * SOURCE_ID, the name and the project are NOT NULL, so every insert must supply them; BORRADO
	 * defaults to 0.
	 */
	private static final String TABLE_PROJECT_DOCUMENT_TAG_CREATE =
			"CREATE TABLE " + TABLE_PROJECT_DOCUMENT_TAG +
					" (" + COLUMN_PROJECT_DOCUMENT_TAG_ID + " INTEGER PRIMARY KEY," +
					COLUMN_PROJECT_DOCUMENT_TAG_SOURCE_ID + " INTEGER NOT NULL," +
					COLUMN_PROJECT_DOCUMENT_TAG_NAME + " TEXT NOT NULL, " +
					COLUMN_PROJECT_DOCUMENT_TAG_PROJECT_SOURCE_ID + " INTEGER NOT NULL, " +
					COLUMN_PROJECT_DOCUMENT_TAG_DELETED + " INTEGER DEFAULT 0);";

	public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_PROJECT_DOCUMENT_TAG_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade from version " + oldVersion + " to " + newVersion);
		// Runs only when the upgrade crosses version 152. The tag table is created only when
		// sqlite_master has no table with that name yet, or when the query returns no cursor.
		if (oldVersion < 152 && newVersion >= 152){
			// The existence check matters because this CREATE TABLE has no IF NOT EXISTS, so it
			// would throw if the table were already present.
			String query = String.format("select DISTINCT tbl_name from sqlite_master where tbl_name = '%s'", TABLE_PROJECT_DOCUMENT_TAG);
			Cursor cursor = db.rawQuery(query, null);
			if(cursor != null) {
				if(cursor.getCount() == 0) {
					onCreate(db);
				}
				cursor.close();
			} else {
				onCreate(db);
			}
		}

	}

	public static Long lookupForRawTag(ContentResolver resolver, Long sourceTagId) {

		Long rawTagId = RAW_TAG_NOT_FOUND;

		// The selection uses a ? placeholder filled from sourceTagId.toString(), so a null
		// sourceTagId throws NullPointerException before any query runs.
		String query = TABLE_PROJECT_DOCUMENT_TAG + "." + COLUMN_PROJECT_DOCUMENT_TAG_SOURCE_ID +
				" = ?";

		String args[] = {
				sourceTagId.toString()
		};

		String projection[] = {
				COLUMN_PROJECT_DOCUMENT_TAG_ID
		};

		Uri uri = EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_TAGS;
		// look up the local id of the tag with the given source id
		Cursor cursor = resolver.query(uri,projection,query,args,null);

		try {
			// If several rows share a SOURCE_ID, only the first one the provider returns is used.
			if (cursor != null && cursor.moveToFirst()) {
				int idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_PROJECT_DOCUMENT_TAG_ID);

				if (!cursor.isNull(idColumnIndex))
					rawTagId = cursor.getLong(idColumnIndex);
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		return rawTagId;
	}

	/**
	 * Obtiene el nombre de una etiqueta de documento de un proyecto a partir de su sourceId
	 * @param resolver
	 * @param sourceTagId sourceId de la etiqueta
	 * @return String como nombre de la etiqueta
	 */
	public static String nameBySourceId(ContentResolver resolver, Long sourceTagId) {
		// Stays null when no row matches or the stored name is null.
		String nombre = null;

		String query = TABLE_PROJECT_DOCUMENT_TAG + "." + COLUMN_PROJECT_DOCUMENT_TAG_SOURCE_ID +
				" = ?";

		String args[] = {
				sourceTagId.toString()
		};

		String projection[] = {
				COLUMN_PROJECT_DOCUMENT_TAG_NAME
		};

		Uri uri = EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_TAGS;
		Cursor cursor = resolver.query(uri,projection,query,args,null);

		try {
			if (cursor != null && cursor.moveToFirst()) {
				// Despite its name, this holds the index of the name column, the only column in
				// the projection.
				int idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_PROJECT_DOCUMENT_TAG_NAME);

				if (!cursor.isNull(idColumnIndex))
					nombre = cursor.getString(idColumnIndex);
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		return nombre;
	}

}
