/*
 * Defines a local table that records whether a user has highlighted an activity, plus lookups over
 * it through the content provider. Each row links a user to an activity by local and source ids,
 * and carries a DESTACADO flag and a DIRTY marker. onCreate and onUpgrade share one create
 * statement. The three readers each read only the first matching row and close their cursor, but
 * they return different values when nothing matches.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

public class DBActivityHighlighted implements BaseColumns {

    private static final String TAG = "DBActivityHighlighted";

    public static final String TABLE_ACTIVITY_HIGHLIGHTED = "ACTIVIDADDESTACADA";
    public static final String COLUMN_ACT_HIGHLIGHTED_ID = _ID;
    public static final String COLUMN_ACT_HIGHLIGHTED_SOURCE_ID = "SOURCE_ID";
    public static final String COLUMN_ACT_HIGHLIGHTED_RELATED_ACTIVITY_LOCAL = "ACTIVIDAD_LOCAL";
    public static final String COLUMN_ACT_HIGHLIGHTED_RELATED_USER = "USUARIO";
    public static final String COLUMN_ACT_HIGHLIGHTED_DIRTY = "DIRTY";
    public static final String COLUMN_ACT_HIGHLIGHTED_RELATED_ACTIVITY_SOURCE = "ACTIVIDAD_SOURCE";
    public static final String COLUMN_ACT_HIGHLIGHTED_HIGHLIGHTED = "DESTACADO";



    /**
     * Only USUARIO is NOT NULL; the flag and DIRTY default to 0 and the id columns to NULL. There
     * is no uniqueness constraint, so several rows may exist for the same user and activity.
     */
    private static final String TABLE_ACT_HIGHLIGHTED_CREATE =
            "CREATE TABLE " + TABLE_ACTIVITY_HIGHLIGHTED + " (" +
                    COLUMN_ACT_HIGHLIGHTED_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_ACT_HIGHLIGHTED_SOURCE_ID + " INTEGER DEFAULT NULL, " +
                    COLUMN_ACT_HIGHLIGHTED_RELATED_ACTIVITY_LOCAL + " INTEGER DEFAULT NULL, " +
                    COLUMN_ACT_HIGHLIGHTED_RELATED_USER + " INTEGER NOT NULL," +
                    COLUMN_ACT_HIGHLIGHTED_DIRTY + " INTEGER DEFAULT 0," +
                    COLUMN_ACT_HIGHLIGHTED_RELATED_ACTIVITY_SOURCE + " INTEGER DEFAULT NULL," +
                    COLUMN_ACT_HIGHLIGHTED_HIGHLIGHTED + " INTEGER DEFAULT 0) ";

    public static void onCreate(SQLiteDatabase db){
        Log.v(TAG, "onCreate");
        db.execSQL(TABLE_ACT_HIGHLIGHTED_CREATE);
    }


    /**
     * A database older than version 140 loses its highlight table: the table is dropped if present
     * and recreated empty, so earlier rows are not carried over. From version 140 onward this
     * method changes nothing.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Log.v(TAG,"onUpgrade from version " + oldVersion + " to " + newVersion);

        if(oldVersion < 140){
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITY_HIGHLIGHTED);
            db.execSQL(TABLE_ACT_HIGHLIGHTED_CREATE);
        }

    }


    /**
     * Maps a source id to the local _id. It returns -1 through RAW_ACTIVITY_HIGHLIGHTED_NOT_FOUND
     * when the cursor is null or has no rows. The try-with-resources block closes the cursor on
     * every path, and idHighlightedSource must be non-null for toString.
     */
    public static long lookUpForRawHighlight(final ContentResolver localContentResolver, Long idHighlightedSource){
        Log.v(TAG, "lookUpForRawHighlight");
        long rawHighlightId = RAW_ACTIVITY_HIGHLIGHTED_NOT_FOUND;
        String[] columns = new String[]{_ID};

        String query = COLUMN_ACT_HIGHLIGHTED_SOURCE_ID + " = ?";
        String[] queryArgs = new String[]{idHighlightedSource.toString()};
        try (Cursor cursor = localContentResolver.query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_HIGHLIGHTED, columns, query, queryArgs, null)){
            if (cursor != null && cursor.moveToFirst()){
                rawHighlightId = cursor.getLong(cursor.getColumnIndexOrThrow(_ID));
            }
        }

        return rawHighlightId;

    }

    /**
     * Sentinel for lookUpForRawHighlight, which unboxes it into a long, so assigning null here
     * would throw there.
     */
    public static Long RAW_ACTIVITY_HIGHLIGHTED_NOT_FOUND = -1L;


    /**
     * Finds the local _id for one local activity and user pair. Unlike lookUpForRawHighlight, it
     * returns null rather than -1 when there is no match, so a caller has to test for null. Both
     * arguments must be non-null because toString is called on them.
     */
    public static Long getHighlightedId(ContentResolver localContentResolver, Long highlightedActivityId,Long user_id){
        Long highlightedId = null;

        String[] columns = new String[]{_ID, COLUMN_ACT_HIGHLIGHTED_SOURCE_ID};
        String query = COLUMN_ACT_HIGHLIGHTED_RELATED_ACTIVITY_LOCAL + " = ? AND " + COLUMN_ACT_HIGHLIGHTED_RELATED_USER + " = ?";
        String[]columnsArgs = new String[]{highlightedActivityId.toString(), user_id.toString()};
        Cursor cursor = localContentResolver.query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_HIGHLIGHTED, columns, query, columnsArgs, null);
        if(cursor != null){
            try{
                if(cursor.moveToFirst()){
                    highlightedId = cursor.getLong(cursor.getColumnIndexOrThrow(_ID));
                }
            }finally {
                cursor.close();
            }
        }
        return highlightedId;
    }


    /**
     * Returns the DESTACADO value of the first row for this user, or 0 when the user has none. The
     * selection filters by user only and gives no sort order, so when the user has several rows
     * the result comes from whichever row the provider returns first.
     */
    public static int activityIsHighlighted(ContentResolver resolver, Long user_id){
        int activityHighlighted = 0;
        String[] columns = new String[]{COLUMN_ACT_HIGHLIGHTED_HIGHLIGHTED};
        String query = COLUMN_ACT_HIGHLIGHTED_RELATED_USER + " = ?";
        String[] columnsValues = new String[]{user_id.toString()};
        Cursor cursor = resolver.query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_HIGHLIGHTED, columns, query, columnsValues, null);
        if(cursor != null){
            try{
                if(cursor.moveToFirst()){
                    activityHighlighted = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ACT_HIGHLIGHTED_HIGHLIGHTED));
                }
            }finally {
                cursor.close();
            }
        }
        return activityHighlighted;
    }


}
