/*
 * Defines the table of user mentions in comments on activities or incidences, creates it, and
 * answers lookups about it through the content provider. Each mention row refers to its comment by
 * local id and by source id, with one column pair for activities and one for incidences. The room
 * type or title passed to a lookup picks which column it filters on. Misses are reported as -1
 * rather than null.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;

public class DBMentionedComments implements BaseColumns {

	private static final String TAG = "DBMentionedComments";

	/**
	 * Unboxed into the long that lookUpForRawMention returns when no mention matches.
	 */
	public static Long RAW_MENTION_NOT_FOUND = -1L;

	public static final String TABLE_MENTIONED_COMMENTS = "MENCIONCOMENTARIOS";
	public static final String COLUMN_MENT_COMM_ID = _ID;
	public static final String COLUMN_MENT_COMM_SOURCE_ID = "SOURCE_ID";
	public static final String COLUMN_MENT_COMM_TYPE = "TIPO_MENCION";
	public static final String COLUMN_MENT_COMM_USER_MENTIONED = "USUARIO";
	public static final String COLUMN_MENT_COMM_DIRTY = "DIRTY";
	public static final String COLUMN_MENT_COMM_DELETED = "BORRADO";
	public static final String COLUMN_MENT_COMM_COM_INCIDENT_ID = "INCIDENCIA_RELACIONADA";
	public static final String COLUMN_MENT_COMM_COM_ACTIVITY_ID = "ACTIVIDAD_RELACIONADA";
	public static final String COLUMN_MENT_COMM_COM_INCIDENT_SOURCE_ID = "INCIDENCIA_RELACIONADA_SOURCE";
	public static final String COLUMN_MENT_COMM_COM_ACTIVITY_SOURCE_ID = "ACTIVIDAD_RELACIONADA_SOURCE";

	private static final String TABLE_MENTIONED_COMMENTS_CREATE = "CREATE TABLE " + TABLE_MENTIONED_COMMENTS + " ("
			+ COLUMN_MENT_COMM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_MENT_COMM_SOURCE_ID + " INTEGER DEFAULT NULL, "
			+ COLUMN_MENT_COMM_TYPE + " TEXT NOT NULL," + COLUMN_MENT_COMM_USER_MENTIONED + " INTEGER NOT NULL,"
			+ COLUMN_MENT_COMM_DIRTY + " INTEGER DEFAULT 0," + COLUMN_MENT_COMM_DELETED + " INTEGER DEFAULT 0,"
			+ COLUMN_MENT_COMM_COM_INCIDENT_ID + " INTEGER DEFAULT NULL," + COLUMN_MENT_COMM_COM_ACTIVITY_ID
			+ " INTEGER DEFAULT NULL," + COLUMN_MENT_COMM_COM_INCIDENT_SOURCE_ID + " INTEGER DEFAULT NULL,"
			+ COLUMN_MENT_COMM_COM_ACTIVITY_SOURCE_ID + " INTEGER DEFAULT NULL)";

	public static void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "onCreate");
		db.execSQL(TABLE_MENTIONED_COMMENTS_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade from version " + oldVersion + " to " + newVersion);
		// The table first appears at version 141, so it is created only when an upgrade crosses
		// that version, for example 130 to 145. Upgrading from 141 or above leaves the existing
		// table alone.
		if (oldVersion < 141 && newVersion >= 141) {
			onCreate(db);
		}
	}

	/**
	 * Get the row from database given the source id and the room type
	 * 
	 * @param mContentResolver
	 * @param sourceId
	 * @param titulo
	 * @return _id if exist, -1 if not
	 */

	public static long lookUpForRawMention(ContentResolver mContentResolver, final Long sourceId, final String titulo) {
		Log.v(TAG, "lookUpForRawMention");
		long res = RAW_MENTION_NOT_FOUND;
		// titulo must be non-null. Any value other than ACTIVITY, compared ignoring case, searches
		// the incidence source-id column instead; INCIDENCE is one example.
		if (titulo.equalsIgnoreCase("ACTIVITY")) {
			try (Cursor mentionsResult = mContentResolver.query(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS, null,
					COLUMN_MENT_COMM_COM_ACTIVITY_SOURCE_ID + " = '" + sourceId + "'", null, null)) {
				if (mentionsResult != null) {
					if (mentionsResult.moveToFirst()) {
						// Reads only the first matching row, so several mentions on the same
						// comment still yield a single _id.
						res = mentionsResult.getLong(mentionsResult.getColumnIndexOrThrow(COLUMN_MENT_COMM_ID));
					}
				}
			}
		} else {
			try (Cursor mentionsResult = mContentResolver.query(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS, null,
					COLUMN_MENT_COMM_COM_INCIDENT_SOURCE_ID + " = '" + sourceId + "'", null, null)) {
				if (mentionsResult != null) {
					if (mentionsResult.moveToFirst()) {
						res = mentionsResult.getLong(mentionsResult.getColumnIndexOrThrow(COLUMN_MENT_COMM_ID));
					}
				}
			}
		}

		return res;
	}

	public static boolean isDeletedMentionedUser(Context context, QueuedMessage.RoomType roomType, Long id, Long userId) {
		boolean isDeleted = false;
		// Filters on the local comment id, not the source id. Any room type other than ACTIVITY
		// uses the incidence column.
		String whereClause = (roomType == QueuedMessage.RoomType.ACTIVITY ? COLUMN_MENT_COMM_COM_ACTIVITY_ID + " = ? " : COLUMN_MENT_COMM_COM_INCIDENT_ID + " = ?");
		whereClause += " AND " + DBMentionedComments.COLUMN_MENT_COMM_DELETED + " = ? " + " AND " + DBMentionedComments.COLUMN_MENT_COMM_USER_MENTIONED + " = ?";
		try (Cursor result = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS,
				new String[] { DBMentionedComments.COLUMN_MENT_COMM_ID }, whereClause, new String[] { id.toString(), "1", userId.toString() }, null)) {
			if (result != null) {
				// Becomes true as soon as one row matches; a null cursor leaves it false.
				isDeleted = result.moveToFirst();
			}
		}
		return isDeleted;
	}

	/**
	 * Devuelve el _id de la tabla MENCIONCOMENTARIOS con el id del comentario y el id del usuario proporcionados.
	 * 
	 * @param context
	 * @param roomType
	 * @param commId
	 * @param userId
	 * @return el _id encontrado, o -1 si no existe
	 */
	public static Long idFromUserAndComm(Context context, QueuedMessage.RoomType roomType, Long commId, Long userId) {
		Long _id = -1L;
		String[] projection;
		final String commentQuery = roomType == QueuedMessage.RoomType.ACTIVITY ? DBMentionedComments.COLUMN_MENT_COMM_COM_ACTIVITY_ID + " = ? "
				: DBMentionedComments.COLUMN_MENT_COMM_COM_INCIDENT_ID + " = ?";
		final String selection = commentQuery + " AND " + DBMentionedComments.COLUMN_MENT_COMM_USER_MENTIONED + " = ?";
		final String[] selectionArgs = { commId.toString(), userId.toString() };
		projection = new String[] { DBMentionedComments.COLUMN_MENT_COMM_ID };
		try (Cursor result = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS, projection, selection,
				selectionArgs, null)) {
			if (result != null) {
				// Duplicates for one user and comment are logged as an error but not rejected, and
				// the first row is still returned below.
				if (result.getCount() > 1) {
					Log.e(TAG, "Hay MAS DE UN ID PARA EL MISMO USUARIO Y COMENTARIO, ESTO NO DEBERIA PARSAR");
				}
				// An empty result or a null cursor leaves _id at -1.
				if (result.moveToFirst()) {
					_id = result.getLong(result.getColumnIndexOrThrow(DBMentionedComments.COLUMN_MENT_COMM_ID));
				}
			}
		}
		return _id;
	}

}
