/*
 * Defines the mention table, which ties a mentioned user (USUARIO) to a related incident or
 * activity, along with the code that creates, upgrades and reads it. onCreate and onUpgrade work
 * on the SQLiteDatabase passed in. The query helpers and lookUpForRawMention instead read through
 * the content provider's mentioned-documents URI, so they see whatever that provider exposes for
 * this table. In the queries, BORRADO acts as a soft-delete flag: 1 marks a deleted mention and 0
 * a live one. Every method is static and no state is kept between calls.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class DBMentionedDocuments. It declares the database columns and table constraint used to communicate to the database.
 */
public class DBMentionedDocuments implements BaseColumns {

	public static final String TABLE_MENTIONED_DOCUMENTS = "MENCIONDOCUMENTOS";
	/**
	 * _id is the local auto-increment key that lookUpForRawMention returns, while SOURCE_ID is a
	 * separate nullable id that the same lookup searches on.
	 */
	public static final String COLUMN_MENT_DOCS_ID = "_id";
	public static final String COLUMN_MENT_DOCS_SOURCE_ID = "SOURCE_ID";
	public static final String COLUMN_MENT_DOCS_TYPE = "TIPO_MENCION";
	public static final String COLUMN_MENT_DOCS_USER_MENTIONED = "USUARIO";
	public static final String COLUMN_MENT_DOCS_DIRTY = "DIRTY";
    public static final String COLUMN_MENT_DOCS_DELETED = "BORRADO";

	public static final String COLUMN_MENT_DOCS_DOC_INCIDENT_ID = "INCIDENCIA_RELACIONADA";
	public static final String COLUMN_MENT_DOCS_DOC_ACTIVITY_ID = "ACTIVIDAD_RELACIONADA";
    /**
     * These *_SOURCE columns sit beside the incident and activity id columns, but none of the
     * queries in this class read them.
     */
    public static final String COLUMN_MENT_DOCS_DOC_INCIDENT_SOURCE_ID = "INCIDENCIA_RELACIONADA_SOURCE";
    public static final String COLUMN_MENT_DOCS_DOC_ACTIVITY_SOURCE_ID = "ACTIVIDAD_RELACIONADA_SOURCE";
    public static final String COLUMN_MENT_DOCS_NEW = "NUEVO";

	private static final String TAG = "DBMentionedDocuments";
	
	/**
	 * Builds the full current schema, including every column the upgrade steps add, so a fresh
	 * install needs no upgrade steps. Because TIPO_MENCION and USUARIO are NOT NULL, an insert
	 * without them fails.
	 */
	private static final String TABLE_MENTIONED_DOCUMENTS_CREATE = 
			"CREATE TABLE " + TABLE_MENTIONED_DOCUMENTS + " ("
					+ COLUMN_MENT_DOCS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + COLUMN_MENT_DOCS_SOURCE_ID + " INTEGER DEFAULT NULL, "
					+ COLUMN_MENT_DOCS_TYPE + " TEXT NOT NULL,"
					+ COLUMN_MENT_DOCS_USER_MENTIONED + " INTEGER NOT NULL,"
					+ COLUMN_MENT_DOCS_DIRTY + " INTEGER DEFAULT 0,"
                    + COLUMN_MENT_DOCS_DELETED + " INTEGER DEFAULT 0,"
					+ COLUMN_MENT_DOCS_DOC_INCIDENT_ID + " INTEGER DEFAULT NULL,"
					+ COLUMN_MENT_DOCS_DOC_ACTIVITY_ID + " INTEGER DEFAULT NULL,"
                    + COLUMN_MENT_DOCS_NEW + " INTEGER DEFAULT 1, " 
                    + COLUMN_MENT_DOCS_DOC_INCIDENT_SOURCE_ID + " INTEGER DEFAULT NULL," 
                    + COLUMN_MENT_DOCS_DOC_ACTIVITY_SOURCE_ID + " INTEGER DEFAULT NULL" + ")";
	

    /**
     * Run on create.
     *
     * @param db
     *            the db
     */
    public static void onCreate(final SQLiteDatabase db) {
        Log.v(TAG, "onCreate");
        db.execSQL(TABLE_MENTIONED_DOCUMENTS_CREATE);
    }

    /**
     * Run on upgrade.
     *
     * @param db
     *            the db
     * @param oldVersion
     *            the old version
     * @param newVersion
     *            the new version
     */
    public static void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                                 final int newVersion) {
        Log.v(TAG, "onUpgrade from version " + oldVersion + " to " + newVersion);

        // Only oldVersion picks the steps; newVersion is only logged. Cases 134 to 136 fall
        // through, so each applies its own columns and every later one: starting from 135, BORRADO
        // and then NUEVO are added. Case 133 creates the table outright and stops, and any other
        // oldVersion changes nothing.
        switch (oldVersion) {
	        case 133:
                db.execSQL(TABLE_MENTIONED_DOCUMENTS_CREATE);
                // The created table already has every column added below
                break;
	            
	        case 134:
                String alterTable = "ALTER TABLE " + TABLE_MENTIONED_DOCUMENTS +
    					" ADD COLUMN " + COLUMN_MENT_DOCS_DOC_ACTIVITY_SOURCE_ID + " INTEGER DEFAULT NULL";
                db.execSQL(alterTable);
                alterTable = "ALTER TABLE " + TABLE_MENTIONED_DOCUMENTS +
    					" ADD COLUMN " + COLUMN_MENT_DOCS_DOC_INCIDENT_SOURCE_ID + " INTEGER DEFAULT NULL";
                db.execSQL(alterTable);
	            /* fall through */

	        case 135: 
	        	alterTable = "ALTER TABLE " + TABLE_MENTIONED_DOCUMENTS +
    					" ADD COLUMN " + COLUMN_MENT_DOCS_DELETED + " INTEGER DEFAULT 0";
	            db.execSQL(alterTable);
	            /* fall through */

			case 136: 
				alterTable = "ALTER TABLE " + TABLE_MENTIONED_DOCUMENTS +
						" ADD COLUMN " + COLUMN_MENT_DOCS_NEW + " INTEGER DEFAULT 1";
				db.execSQL(alterTable);

        }
    }
    
    /**
     * Used to return the ID of a mentioned document given the source ID. If the mentioned document is not found
     * the id will be DBMentionedDocuments.RAW_MENTION_NOT_FOUND
     * @param contentResolver
     * @param sourceId
     * @return
     */
    public static long lookUpForRawMention(ContentResolver contentResolver, Long sourceId) {
    	Log.v(TAG,"lookUpForRawMention");
    	 // Starts as the -1 sentinel and is replaced only when a row matches.
    	 long mentionId = RAW_MENTION_NOT_FOUND;
         // The id is concatenated into the selection in quotes rather than bound as an argument.
         // SQLite's integer affinity on SOURCE_ID makes '5' compare equal to 5. A null sourceId
         // becomes the text 'null', which matches no integer.
         Cursor cursor = contentResolver.query(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS,
                 null, COLUMN_MENT_DOCS_SOURCE_ID + " = '"
                 + sourceId + "'", null, null);

         if (cursor != null) {
             try {
                 // If several rows share the source id, the first one the provider returns wins,
                 // because no sort order is given.
                 if (cursor.moveToFirst()) {
                     mentionId = cursor.getLong(cursor.getColumnIndexOrThrow(DBMentionedDocuments.COLUMN_MENT_DOCS_ID));
                 }
             } finally {
                 // Closing in finally releases the cursor even when getColumnIndexOrThrow throws.
                 cursor.close();
             }
         }
    	return mentionId;
	}
    
    /**
     * Sentinel -1 returned when no mention matches. It is a boxed Long and is unboxed when
     * assigned to the primitive result.
     */
    public static Long RAW_MENTION_NOT_FOUND = (long)-1;

	public static boolean isDeletedMentionedUser(Context context, QueuedMessage.RoomType type, Long docRemoteId, Long userId) {
		boolean ret = false;
		
		// ACTIVITY picks the activity column; any other room type, null included, falls back to
		// the incident column.
		String relatedColumnQuery = (type == QueuedMessage.RoomType.ACTIVITY) ? 
				DBMentionedDocuments.COLUMN_MENT_DOCS_DOC_ACTIVITY_ID + " = ? " :
				DBMentionedDocuments.COLUMN_MENT_DOCS_DOC_INCIDENT_ID + " = ?";
		
		String selectionQuery = relatedColumnQuery + " AND " +
				DBMentionedDocuments.COLUMN_MENT_DOCS_DELETED + " = ? " + " AND " +
				DBMentionedDocuments.COLUMN_MENT_DOCS_USER_MENTIONED + " = ?";

		
		ContentResolver contentResolver = context.getContentResolver();
		Uri myUri = EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS;
		String[] projection = new String[] { DBMentionedDocuments.COLUMN_MENT_DOCS_ID };
		// The arguments follow the three placeholders in order: document id, BORRADO = 1, user id.
		// A null docRemoteId or userId throws NullPointerException here.
		String[] selectionArgs = new String[] { docRemoteId.toString(), "1", userId.toString() };
		
        Cursor cursor = contentResolver
                .query(myUri, projection, selectionQuery, selectionArgs, null);

        if (cursor != null) {
        	// True when at least one deleted mention of this user on this document exists.
        	ret = cursor.moveToFirst(); 
            cursor.close();
        }
        
        return ret;
	}
	
	public static List<Long> getMentionedUsersByDocument(Context context, QueuedMessage.RoomType type, Long docRemoteId) {
		List<Long> mentionedUsers = new ArrayList<Long>();
		String relatedColumnQuery = (type == QueuedMessage.RoomType.ACTIVITY) ? 
				DBMentionedDocuments.COLUMN_MENT_DOCS_DOC_ACTIVITY_ID + " = ? " :
				DBMentionedDocuments.COLUMN_MENT_DOCS_DOC_INCIDENT_ID + " = ?";
		
		String queryFilter = relatedColumnQuery + " AND " +
				DBMentionedDocuments.COLUMN_MENT_DOCS_DELETED + " = ?";

		
		ContentResolver contentResolver = context.getContentResolver();
		Uri myUri = EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS;
		String[] projection = new String[] { DBMentionedDocuments.COLUMN_MENT_DOCS_USER_MENTIONED };
		// Only live mentions (BORRADO = 0) are read, bound in the same order as the two
		// placeholders.
		String[] selectionArgs = new String[] { docRemoteId.toString(), "0"};
		
        Cursor cursor = contentResolver
                .query(myUri, projection, queryFilter, selectionArgs, null);

        if (cursor != null) {
        	// Duplicates are dropped with a linear contains check, keeping first-seen order: rows
        	// 7, 9, 7 give [7, 9]. With no match the list comes back empty, never null.
        	while (cursor.moveToNext()) {
        		if (!mentionedUsers.contains(cursor.getLong(cursor.getColumnIndexOrThrow(DBMentionedDocuments.COLUMN_MENT_DOCS_USER_MENTIONED))))
        			mentionedUsers.add(cursor.getLong(cursor.getColumnIndexOrThrow(DBMentionedDocuments.COLUMN_MENT_DOCS_USER_MENTIONED)));
        	}
        	
            cursor.close();
        }

        return mentionedUsers;
	}
		
		
		
	public static boolean isUserMentioned(Context context, Long me, Long docRemoteId) {
		boolean isMentioned = false;
		
		// Compares the id against both the activity and the incident columns, so an activity and
		// an incident that share the same number both count, and no room type is needed.
		String queryFilter = DBMentionedDocuments.COLUMN_MENT_DOCS_USER_MENTIONED + " = ? AND (" +
				DBMentionedDocuments.COLUMN_MENT_DOCS_DOC_ACTIVITY_ID + " = ? OR " +
				DBMentionedDocuments.COLUMN_MENT_DOCS_DOC_INCIDENT_ID + " = ?) " + " AND " +
				DBMentionedDocuments.COLUMN_MENT_DOCS_DELETED + " = ?";

		
		ContentResolver contentResolver = context.getContentResolver();
		Uri myUri = EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS;
		String[] projection = new String[] { DBMentionedDocuments.COLUMN_MENT_DOCS_USER_MENTIONED };
		// The document id is passed twice, once for each column in the OR, and a null me or
		// docRemoteId throws NullPointerException.
		String[] selectionArgs = new String[] { me.toString(), docRemoteId.toString(), docRemoteId.toString() , "0"};
		
        Cursor cursor = contentResolver
                .query(myUri, projection, queryFilter, selectionArgs, null);

        if (cursor != null) {
        	// Any live row for this user on that id is enough, so duplicates don't change the
        	// result.
        	isMentioned = cursor.moveToFirst();
            cursor.close();
        }
        
        return isMentioned;
	}
}
