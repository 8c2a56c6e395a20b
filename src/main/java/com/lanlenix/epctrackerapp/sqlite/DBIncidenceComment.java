/*
 * Defines the SQLite table that stores incidence comments, creates it, migrates it across schema
 * versions, and maps between a comment's local row id and its source id. onCreate and onUpgrade
 * work on an SQLiteDatabase handed in by the caller. The two lookups read through the content
 * provider's comment URI rather than the database. Both lookups report a miss with
 * RAW_COMMENT_NOT_FOUND, so callers compare against that value instead of null.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

public class DBIncidenceComment implements BaseColumns {

	private static final String TAG = "DBIncidenceComment";

	/**
	 * Returned by both lookups when no row matches or the wanted column holds NULL.
	 */
	public static final Long RAW_COMMENT_NOT_FOUND = -1L;

	public static String TABLE_INCIDENCE_COMMENT = "COMENTARIOINCIDENCIA";
	public static String COLUMN_INCIDENCE_COMMENT_ID = _ID;

	public static String COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE = "CODINCIDENCIAASOCIADA";
	public static final String COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE_SOURCE = "CODINCIDENCIAASOCIADA_SOURCEID";
	public static String COLUMN_INCIDENCE_COMMENT_ASSOCIATED_USER = "CODUSUARIOASOCIADO";
	public static String COLUMN_INCIDENCE_COMMENT_PREVIOUS_COMMENT = "CODCOMENTARIOPREVIO";
	public static String COLUMN_INCIDENCE_COMMENT_RESOLVING_DATE = "FECHARESUELTO";
	public static String COLUMN_INCIDENCE_COMMENT_RESOLVING_USER = "CODUSUARIORESUELTO";
	public static String COLUMN_INCIDENCE_COMMENT_TIMEPOSTED = "FECHAPOST";
	public static String COLUMN_INCIDENCE_COMMENT_DELETED = "FLAGBORRADO";
	public static String COLUMN_INCIDENCE_COMMENT_CONTENT = "CONTENIDOCOMENTARIOINCIDENCIA";
	public static String COLUMN_INCIDENCE_COMMENT_NEW = "FLAGNUEVO";
	public static String COLUMN_INCIDENCE_COMMENT_UPDATED = "FLAGUPDATE";
	public static String COLUMN_INCIDENCE_COMMENT_SOURCE_ID = "COMENTARIO_SOURCE_ID";
	public static String COLUMN_INCIDENCE_COMMENT_TIME_UPDATED = "FECHAUPDATED";
	public static String COLUMN_INCIDENCE_COMMENT_IS_HTML = "COMMENTINCHTML";
	public static String COLUMN_INCIDENCE_COMMENT_DIRTY = "DIRTY";
	public static String COLUMN_INCIDENCE_COMMENT_TAG = "ETIQUETACOMENTARIO";

	/**
	 * Creates the incidence comment table
	 */

	private static String TABLE_INCIDENCE_COMMENT_CREATE = " CREATE TABLE " + TABLE_INCIDENCE_COMMENT + "( "
			+ COLUMN_INCIDENCE_COMMENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE + " INTEGER DEFAULT NULL,"
			+ COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE_SOURCE + " INTEGER DEFAULT NULL,"
			+ COLUMN_INCIDENCE_COMMENT_ASSOCIATED_USER + " INTEGER NOT NULL, " + COLUMN_INCIDENCE_COMMENT_PREVIOUS_COMMENT
			+ " INTEGER, " + COLUMN_INCIDENCE_COMMENT_RESOLVING_DATE + " TEXT , "
			+ COLUMN_INCIDENCE_COMMENT_TIMEPOSTED + " INTEGER NOT NULL," + COLUMN_INCIDENCE_COMMENT_TIME_UPDATED + " INTEGER NOT NULL,"
			+ COLUMN_INCIDENCE_COMMENT_RESOLVING_USER + " INTEGER," + COLUMN_INCIDENCE_COMMENT_DELETED + " INTEGER DEFAULT 0, "
			+ COLUMN_INCIDENCE_COMMENT_CONTENT + " TEXT NOT NULL, " + COLUMN_INCIDENCE_COMMENT_NEW + " INTEGER DEFAULT 0,"
			+ COLUMN_INCIDENCE_COMMENT_UPDATED + " INTEGER DEFAULT 0, " + COLUMN_INCIDENCE_COMMENT_SOURCE_ID
			+ " INTEGER DEFAULT NULL, " + COLUMN_INCIDENCE_COMMENT_IS_HTML + " INTEGER DEFAULT 0, "
			+ COLUMN_INCIDENCE_COMMENT_DIRTY + " INTEGER DEFAULT 0, " + COLUMN_INCIDENCE_COMMENT_TAG + " INTEGER DEFAULT NULL, "
			+ "FOREIGN KEY (" + COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE + ") " + "REFERENCES INCIDENCIA"
			+ "(_id)," + " FOREIGN KEY ("
			+ COLUMN_INCIDENCE_COMMENT_PREVIOUS_COMMENT + ") " + "REFERENCES " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT
			+ "(" + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ID + "));";

	/**
	 * Runs the CREATE statement built above. Inserts must supply CODUSUARIOASOCIADO, FECHAPOST,
	 * FECHAUPDATED and the content, which are the NOT NULL columns without a default, while the
	 * flag columns default to 0. The previous-comment column references this same table, so a
	 * comment can point back to an earlier one.
	 */
	public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_INCIDENCE_COMMENT_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade");
		// Only a database at exactly version 110 receives these three columns; a table built by
		// onCreate already has them.
		if (oldVersion == 110) {
			db.execSQL("ALTER TABLE " + TABLE_INCIDENCE_COMMENT + " ADD COLUMN " + COLUMN_INCIDENCE_COMMENT_UPDATED
					+ " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + TABLE_INCIDENCE_COMMENT + " ADD COLUMN " + COLUMN_INCIDENCE_COMMENT_SOURCE_ID
					+ " INTEGER DEFAULT NULL");
			db.execSQL("ALTER TABLE " + TABLE_INCIDENCE_COMMENT + " ADD COLUMN " + COLUMN_INCIDENCE_COMMENT_DIRTY
					+ " INTEGER DEFAULT 0");
		}
		// Adds the tag column once, when the upgrade crosses version 152. For example, 140 to 155
		// runs this block, 152 to 155 does not, and 110 to 160 runs both blocks.
		if (oldVersion < 152 && newVersion >= 152) {
			db.execSQL("ALTER TABLE " + TABLE_INCIDENCE_COMMENT + " ADD COLUMN " + COLUMN_INCIDENCE_COMMENT_TAG
					+ " INTEGER DEFAULT NULL");
		}
	}

	public static Long lookupRawComment(ContentResolver mContentResolver, Long sourceId) {
		Log.v(TAG, "lookupRawComment");
		Long res = RAW_COMMENT_NOT_FOUND;

		// Matches on the source id and reads only the first row the provider returns. A null
		// cursor or an empty result leaves res at -1.
		try (Cursor commentResult = mContentResolver.query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT, null,
				COLUMN_INCIDENCE_COMMENT_SOURCE_ID + " = '" + sourceId + "'", null, null)) {
			if (commentResult != null) {
				if (commentResult.moveToFirst()) {
					if (!commentResult.isNull(commentResult.getColumnIndexOrThrow(COLUMN_INCIDENCE_COMMENT_ID))) {
						res = commentResult.getLong(commentResult.getColumnIndexOrThrow(COLUMN_INCIDENCE_COMMENT_ID));
					}
				}
			}
		}
		return res;
	}

	public static Long lookupSourceComment(ContentResolver mContentResolver, Long id) {
		Log.v(TAG, "lookupSourceComment");
		long res = RAW_COMMENT_NOT_FOUND;

		// Works as the reverse of lookupRawComment: it finds the row by its local _id and returns
		// that row's source id. It returns -1 when the row is missing or its source id is NULL. id
		// must be non-null, because toString is called on it.
		try (Cursor commentResult = mContentResolver.query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT, null,
				COLUMN_INCIDENCE_COMMENT_ID + " = ?", new String[] { id.toString() }, null)) {
			if (commentResult != null) {
				if (commentResult.moveToFirst()) {
					if (!commentResult.isNull(commentResult.getColumnIndexOrThrow(COLUMN_INCIDENCE_COMMENT_SOURCE_ID))) {
						res = commentResult.getLong(commentResult.getColumnIndexOrThrow(COLUMN_INCIDENCE_COMMENT_SOURCE_ID));
					}
				}
			}
		}
		return res;
	}

}
