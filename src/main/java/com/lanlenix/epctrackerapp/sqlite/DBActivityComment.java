/*
 * Defines the SQLite table for activity comments and two helpers that look rows up through the
 * app's content provider. The column name constants feed the create statements, the upgrade steps
 * and the lookups, so renaming one changes every statement built from it. onCreate builds the
 * latest schema in one step, while onUpgrade moves an older database forward through a chain of
 * alterations. The two lookups translate between the local _id and the COMENTARIO_SOURCE_ID
 * column. Each reads only the first matching row and returns -1 when nothing usable is found.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

/**
 * Implementing BaseColumns brings in _ID, which serves as this table's primary key name and
 * matches the _id column that the foreign key targets in ACTIVIDAD.
 */
public class DBActivityComment implements BaseColumns{


    private static final String TAG = "DBActivityComment";

    /**
     * These names are public and not final, so other classes can build queries from them. The two
     * create statements below are concatenated once, when the class is initialized, so a later
     * reassignment reaches onUpgrade's SQL but not the prepared create strings.
     */
    public static String TABLE_ACTIVITY_COMMENT = "COMENTARIOACTIVIDAD";
    public static String COLUMN_ACTIVITY_COMMENT_ID = _ID;
    public static String COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY = "CODACTIVIDADASOCIADA";
    public static String COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL = "CODACTIVIDADASOCIADALOCAL";
    public static String COLUMN_ACTIVITY_COMMENT_ASSOCIATED_USER = "CODUSUARIOASOCIADO";
    public static String COLUMN_ACTIVITY_COMMENT_PREVIOUS_COMMENT = "CODCOMENTARIOPREVIO";
    public static String COLUMN_ACTIVITY_COMMENT_RESOLVING_DATE = "FECHARESUELTO";
    public static String COLUMN_ACTIVITY_COMMENT_RESOLVING_USER = "CODUSUARIORESUELTO";
    public static String COLUMN_ACTIVITY_COMMENT_DELETED = "FLAGBORRADO";
    public static String COLUMN_ACTIVITY_COMMENT_NEW = "FLAGNUEVO";
    public static String COLUMN_ACTIVITY_COMMENT_UPDATED = "FLAGUPDATE";
    public static String COLUMN_ACTIVITY_COMMENT_ANSWERS = "NUMERORESPUESTAS";
    public static String COLUMN_ACTIVITY_COMMENT_SORTCODE = "CODIGOORDENACION";
    public static String COLUMN_ACTIVITY_COMMENT_CONTENT = "CONTENIDOCOMENTARIO";
    public static String COLUMN_ACTIVITY_COMMENT_TIMEPOSTED = "FECHAPOST";
    public static String COLUMN_ACTIVITY_COMMENT_TIME_UPDATED = "FECHAUPDATED";
    public static String COLUMN_ACTIVITY_COMMENT_DEPTH = "PROFUNDIDADCOMENTARIO";
    public static String COLUMN_ACTIVITY_COMMENT_DIRTY = "DIRTY";
    public static String COLUMN_ACTIVITY_COMMENT_IS_HTML = "COMENTARIO_IS_HTML";
    public static String COLUMN_ACTIVITY_COMMENT_SOURCE_ID = "COMENTARIO_SOURCE_ID";
    public static String COLUMN_ACTIVITY_COMMENT_TAG = "COMENTARIOETIQUETA";


    /**
     * Both lookups return this value when no row matches or the column they want is NULL.
     */
    public static final Long RAW_COMMENT_NOT_FOUND = -1L;

    /**
     * Latest full schema. New rows default to FLAGNUEVO 1, FLAGBORRADO 0 and depth 1. The user,
     * the content and both timestamps are NOT NULL, so an insert without any of them fails. Only
     * the server activity column has a foreign key; the local activity column has no constraint.
     */
    private static String TABLE_ACTIVITYCOMMENT_CREATE =
        " CREATE TABLE " + TABLE_ACTIVITY_COMMENT + "( " +
                COLUMN_ACTIVITY_COMMENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ," +
                COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY + " INTEGER DEFAULT NULL," +
                COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " INTEGER DEFAULT NULL, " +
                COLUMN_ACTIVITY_COMMENT_ASSOCIATED_USER + " INTEGER NOT NULL, " +
                COLUMN_ACTIVITY_COMMENT_PREVIOUS_COMMENT + " INTEGER, " +
                COLUMN_ACTIVITY_COMMENT_RESOLVING_DATE + " TEXT , " +
                COLUMN_ACTIVITY_COMMENT_RESOLVING_USER + " INTEGER, " +
                COLUMN_ACTIVITY_COMMENT_DELETED + " INTEGER DEFAULT 0," +
                COLUMN_ACTIVITY_COMMENT_NEW + " INTEGER DEFAULT 1," +
                COLUMN_ACTIVITY_COMMENT_UPDATED + " INTEGER DEFAULT 0, " +
                COLUMN_ACTIVITY_COMMENT_ANSWERS + " INTEGER, " +
                COLUMN_ACTIVITY_COMMENT_SORTCODE + " TEXT, " +
                COLUMN_ACTIVITY_COMMENT_CONTENT + " TEXT NOT NULL, " +
                COLUMN_ACTIVITY_COMMENT_TIMEPOSTED + " INTEGER NOT NULL, " +
                COLUMN_ACTIVITY_COMMENT_TIME_UPDATED + " INTEGER NOT NULL, " +
                COLUMN_ACTIVITY_COMMENT_DEPTH + " INTEGER DEFAULT 1, " +
                COLUMN_ACTIVITY_COMMENT_DIRTY + " INTEGER DEFAULT 0, " +
                COLUMN_ACTIVITY_COMMENT_IS_HTML + " INTEGER DEFAULT 0, " +
                COLUMN_ACTIVITY_COMMENT_SOURCE_ID + " INTEGER DEFAULT NULL, " +
                COLUMN_ACTIVITY_COMMENT_TAG + " INTEGER DEFAULT NULL," +
                "FOREIGN KEY (" + COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY + ") REFERENCES ACTIVIDAD(_id));";


    /**
     * Scratch table used only by the version-124 rebuild. It has the main table's columns except
     * COMENTARIOETIQUETA, which the version-152 step adds after the swap.
     */
    private static String TABLE_ACTIVITY_COMMENT_ALTER124 = "COMENTARIOACTIVIDADALTER";
    private static String TABLE_ACTIVITYCOMMENT_CREATE_ALTER124 =
            " CREATE TABLE " + TABLE_ACTIVITY_COMMENT_ALTER124 + "( " +
                    COLUMN_ACTIVITY_COMMENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY + " INTEGER DEFAULT NULL," +
                    COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " INTEGER DEFAULT NULL, " +
                    COLUMN_ACTIVITY_COMMENT_ASSOCIATED_USER + " INTEGER NOT NULL, " +
                    COLUMN_ACTIVITY_COMMENT_PREVIOUS_COMMENT + " INTEGER, " +
                    COLUMN_ACTIVITY_COMMENT_RESOLVING_DATE + " TEXT , " +
                    COLUMN_ACTIVITY_COMMENT_RESOLVING_USER + " INTEGER, " +
                    COLUMN_ACTIVITY_COMMENT_DELETED + " INTEGER DEFAULT 0," +
                    COLUMN_ACTIVITY_COMMENT_NEW + " INTEGER DEFAULT 1," +
                    COLUMN_ACTIVITY_COMMENT_UPDATED + " INTEGER DEFAULT 0, " +
                    COLUMN_ACTIVITY_COMMENT_ANSWERS + " INTEGER, " +
                    COLUMN_ACTIVITY_COMMENT_SORTCODE + " TEXT, " +
                    COLUMN_ACTIVITY_COMMENT_CONTENT + " TEXT NOT NULL, " +
                    COLUMN_ACTIVITY_COMMENT_TIMEPOSTED + " INTEGER NOT NULL, " +
                    COLUMN_ACTIVITY_COMMENT_TIME_UPDATED + " INTEGER NOT NULL, " +
                    COLUMN_ACTIVITY_COMMENT_DEPTH + " INTEGER DEFAULT 1, " +
                    COLUMN_ACTIVITY_COMMENT_DIRTY + " INTEGER DEFAULT 0, " +
                    COLUMN_ACTIVITY_COMMENT_IS_HTML + " INTEGER DEFAULT 0, " +
                    COLUMN_ACTIVITY_COMMENT_SOURCE_ID + " INTEGER DEFAULT NULL, " +
                    "FOREIGN KEY (" + COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY + ") REFERENCES ACTIVIDAD(_id));";

    /**
     * Builds the table directly in its latest form, with every column that onUpgrade would
     * otherwise add one step at a time.
     */
    public static void onCreate(SQLiteDatabase db){
        Log.v(TAG,"onCreate");
        db.execSQL(TABLE_ACTIVITYCOMMENT_CREATE);
    }

    /**
     * The switch cases have no break, so execution enters at the case for oldVersion and falls
     * through every later case. For example, a database at 110 gets three new columns, then the
     * local activity column, then the 124 rebuild. Versions that are not listed, such as 111 to
     * 119 or 125 to 151, land on default and skip the switch entirely.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Log.v(TAG,"onUpgrade from " + oldVersion + " to " + newVersion);
        switch (oldVersion) {
            case 110:
                db.execSQL("ALTER TABLE " + TABLE_ACTIVITY_COMMENT + " ADD COLUMN " +  COLUMN_ACTIVITY_COMMENT_UPDATED  + " INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE " + TABLE_ACTIVITY_COMMENT + " ADD COLUMN " +  COLUMN_ACTIVITY_COMMENT_SOURCE_ID  + " INTEGER DEFAULT NULL;");
                db.execSQL("ALTER TABLE " + TABLE_ACTIVITY_COMMENT + " ADD COLUMN " +  COLUMN_ACTIVITY_COMMENT_DIRTY + " INTEGER DEFAULT 0;");
            case 120: case 121:  case 122:  case 123:
                // Adds the local activity column so comments can point at an activity by its local
                // id.
                db.execSQL("ALTER TABLE " + TABLE_ACTIVITY_COMMENT + " ADD COLUMN " +  COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL  + " INTEGER DEFAULT NULL");
                // WHERE 1 is always true, so every existing row has its local activity id seeded
                // from CODACTIVIDADASOCIADA. This keeps old comments linked after the new column
                // appears.
                db.execSQL("UPDATE " + TABLE_ACTIVITY_COMMENT + " SET " + COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " = " + COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY + " WHERE 1;");
            case 124:
                // Rebuild the table through a temporary copy and swap it in
                db.execSQL(TABLE_ACTIVITYCOMMENT_CREATE_ALTER124);

                // Copies the same 19 columns by name in the same order, so each value lands in its
                // own column. The _id values are copied too, so comment ids are the same after the
                // swap.
                db.execSQL("INSERT INTO " + TABLE_ACTIVITY_COMMENT_ALTER124 +
                        "(" +
                        COLUMN_ACTIVITY_COMMENT_ID + "," +
                        COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY + "," +
                        COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + "," +
                        COLUMN_ACTIVITY_COMMENT_ASSOCIATED_USER + "," +
                        COLUMN_ACTIVITY_COMMENT_PREVIOUS_COMMENT + "," +
                        COLUMN_ACTIVITY_COMMENT_RESOLVING_DATE + "," +
                        COLUMN_ACTIVITY_COMMENT_RESOLVING_USER + "," +
                        COLUMN_ACTIVITY_COMMENT_DELETED + "," +
                        COLUMN_ACTIVITY_COMMENT_NEW + "," +
                        COLUMN_ACTIVITY_COMMENT_UPDATED + "," +
                        COLUMN_ACTIVITY_COMMENT_ANSWERS + "," +
                        COLUMN_ACTIVITY_COMMENT_SORTCODE + "," +
                        COLUMN_ACTIVITY_COMMENT_CONTENT + "," +
                        COLUMN_ACTIVITY_COMMENT_TIMEPOSTED + "," +
                        COLUMN_ACTIVITY_COMMENT_TIME_UPDATED + "," +
                        COLUMN_ACTIVITY_COMMENT_DEPTH + "," +
                        COLUMN_ACTIVITY_COMMENT_DIRTY + "," +
                        COLUMN_ACTIVITY_COMMENT_IS_HTML + "," +
                        COLUMN_ACTIVITY_COMMENT_SOURCE_ID + "" +
                        ")" +
                        " SELECT " + COLUMN_ACTIVITY_COMMENT_ID + "," +
                                    COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY + "," +
                                    COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + "," +
                                    COLUMN_ACTIVITY_COMMENT_ASSOCIATED_USER + "," +
                                    COLUMN_ACTIVITY_COMMENT_PREVIOUS_COMMENT + "," +
                                    COLUMN_ACTIVITY_COMMENT_RESOLVING_DATE + "," +
                                    COLUMN_ACTIVITY_COMMENT_RESOLVING_USER + "," +
                                    COLUMN_ACTIVITY_COMMENT_DELETED + "," +
                                    COLUMN_ACTIVITY_COMMENT_NEW + "," +
                                    COLUMN_ACTIVITY_COMMENT_UPDATED + "," +
                                    COLUMN_ACTIVITY_COMMENT_ANSWERS + "," +
                                    COLUMN_ACTIVITY_COMMENT_SORTCODE + "," +
                                    COLUMN_ACTIVITY_COMMENT_CONTENT + "," +
                                    COLUMN_ACTIVITY_COMMENT_TIMEPOSTED + "," +
                                    COLUMN_ACTIVITY_COMMENT_TIME_UPDATED + "," +
                                    COLUMN_ACTIVITY_COMMENT_DEPTH + "," +
                                    COLUMN_ACTIVITY_COMMENT_DIRTY + "," +
                                    COLUMN_ACTIVITY_COMMENT_IS_HTML + "," +
                                    COLUMN_ACTIVITY_COMMENT_SOURCE_ID + "" +
                                    " FROM " + TABLE_ACTIVITY_COMMENT + ";");

                // The old table is dropped only after the copy, and then the scratch table takes
                // its name. At this point the rebuilt table still has no COMENTARIOETIQUETA column
                // until the check below runs.
                db.execSQL("DROP TABLE " + TABLE_ACTIVITY_COMMENT + ";");
                db.execSQL("ALTER TABLE " + TABLE_ACTIVITY_COMMENT_ALTER124 + " RENAME TO " + TABLE_ACTIVITY_COMMENT + ";");

            default:
                break;
        }

        // This runs independently of the switch, once for any upgrade that crosses version 152.
        // For example, an upgrade from 124 to 152 rebuilds the table and then adds the tag column.
        // An upgrade from 152 to 160 skips it, because such a database already passed this step or
        // was created with the column.
        if(oldVersion < 152 && newVersion >= 152){
            db.execSQL("ALTER TABLE " + TABLE_ACTIVITY_COMMENT + " ADD COLUMN " + COLUMN_ACTIVITY_COMMENT_TAG + " INTEGER DEFAULT NULL");
        }
    }


    /**
     * Returns the local _id of the comment whose COMENTARIO_SOURCE_ID equals comment_source_id.
     * The id is written into the selection as a quoted literal; SQLite converts it for comparison
     * with the INTEGER column, so 42 matches a stored 42. The result is RAW_COMMENT_NOT_FOUND when
     * the cursor is null or empty, or when _id is NULL. If several rows share the source id, only
     * the first is read.
     */
    public static Long lookupRawComment(final ContentResolver contentResolver, Long comment_source_id){
        Long rawCommentId = RAW_COMMENT_NOT_FOUND;

        String query = COLUMN_ACTIVITY_COMMENT_SOURCE_ID + " = '" + comment_source_id + "'";
        Cursor c = contentResolver.query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, null, query, null, null);
        try{
            if ((c != null) && c.moveToFirst() && (!c.isNull(c.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID)))) {
                rawCommentId = c.getLong(c.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID));
            }
        }finally {
            // Closing in finally releases the cursor even when getColumnIndexOrThrow throws for a
            // missing column.
            if(c != null) c.close();
        }
        return rawCommentId;
    }


    /**
     * Reverse of lookupRawComment: given a local _id, it returns the row's COMENTARIO_SOURCE_ID.
     * It returns RAW_COMMENT_NOT_FOUND when the row is missing or its source id is still NULL. The
     * id is passed as a bound argument, and raw_comment_id must be non-null because toString is
     * called on it.
     */
    public static Long lookupSourceComment(final ContentResolver contentResolver, Long raw_comment_id){
        Long sourceCommentId = RAW_COMMENT_NOT_FOUND;

        String query = COLUMN_ACTIVITY_COMMENT_ID + " = ?";
        String[] args = {raw_comment_id.toString()};
        Cursor c = contentResolver.query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, null, query, args, null);
        try{
            if ((c != null) && c.moveToFirst() && (!c.isNull(c.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_SOURCE_ID)))) {
                sourceCommentId = c.getLong(c.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_SOURCE_ID));
            }
        }finally {
            if(c != null) c.close();
        }
        return sourceCommentId;
    }



}
