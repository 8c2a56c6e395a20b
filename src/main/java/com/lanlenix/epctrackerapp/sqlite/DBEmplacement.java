package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

/**
 * Helper class for managing SQLite operations related to the EMPLAZAMIENTO table.
 */
public class DBEmplacement implements BaseColumns {
    private static final String TAG = "DBEmplacement";

    //Table name
    public static final String TABLE_EMPLACEMENT = "EMPLAZAMIENTO";

    //Table columns
    public static final String COLUMN_EMPLACEMENT_ID = _ID;
    /**
     * Matched by lookupRawEmplacement to map a source id to the internal _ID.
     */
    public static final String COLUMN_EMPLACEMENT_SOURCE_ID = "SOURCEIDEMP";
    public static final String COLUMN_EMPLACEMENT_DIRTY = "FLAGDIRTY";
    public static final String COLUMN_EMPLACEMENT_LATITUDE = "COORDLATITUD";
    public static final String COLUMN_EMPLACEMENT_LONGITUDE = "COORDLONGITUD";
    public static final String COLUMN_EMPLACEMENT_FECHA_ACTUALIZACION = "FECHAACTUALIZA";
    public static final String COLUMN_EMPLACEMENT_DELETED = "FLAGBORRADO";
    public static final String COLUMN_EMPLACEMENT_DESCRIPTION = "DESCEMPLAZAMIENTO";
    public static final String COLUMN_PROJECT_ID = "ID_PROYECTO";

    /**
     * Returned when no emplacement matches. It differs from the document sentinel, so callers must
     * compare against this constant and not against -1.
     */
    public static final Integer RAW_EMPLACEMENT_NOT_FOUND = -1985;

    //Table creation statement
    private static final String TABLE_EMPLACEMENT_CREATE = "CREATE TABLE "  + TABLE_EMPLACEMENT + " (" +
            COLUMN_EMPLACEMENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_EMPLACEMENT_SOURCE_ID + " INTEGER DEFAULT NULL, "  +
            COLUMN_EMPLACEMENT_DIRTY + " INTEGER DEFAULT 1, "  +
            COLUMN_EMPLACEMENT_LATITUDE + " REAL, "  +
            COLUMN_EMPLACEMENT_LONGITUDE + " REAL, "  +
            COLUMN_EMPLACEMENT_FECHA_ACTUALIZACION + " INTEGER NOT NULL, " +
            COLUMN_EMPLACEMENT_DELETED + " INTEGER DEFAULT 0," +
            COLUMN_EMPLACEMENT_DESCRIPTION + " TEXT, " +
            COLUMN_PROJECT_ID + " INTEGER DEFAULT NULL, " +
             "FOREIGN KEY (" + COLUMN_PROJECT_ID + ") REFERENCES "
            + "PROYECTOS(_id));";

    /**
     * Method to create the table
     *
     * @param database => the database where to create the table
     */
    public static void onCreate(SQLiteDatabase database) {
        Log.v(TAG, "onCreate");
        // The create statement already includes ID_PROYECTO, so a fresh install needs no upgrade
        // step.
        database.execSQL(TABLE_EMPLACEMENT_CREATE);
    }

    /**
     * Method to upgrade the table
     *
     * @param database   => the database where to upgrade the table
     * @param oldVersion => version when the app supported data was updated
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.v(TAG, "onUpgrade");
        // Only an old version of exactly 99 adds the project column; any other old version changes
        // nothing in this table.
        switch (oldVersion) {
            case 99:
                database.execSQL("ALTER TABLE " + TABLE_EMPLACEMENT + " ADD COLUMN " +
                        COLUMN_PROJECT_ID + " INTEGER  DEFAULT NULL");
                break;
        }
    }

    /**
     * Method to return the internal id of an emplacement by its source id
     *
     * @param contentResolver => content resolver to return from content provider
     * @param EMPLACEMENT_ID     => emplacement identifier from source
     * @return => the internal emplacement id, or RAW_EMPLACEMENT_NOT_FOUND
     */
    public static Integer lookupRawEmplacement(ContentResolver contentResolver, Integer EMPLACEMENT_ID) {
        // Returns the _ID of the first row with this source id and ignores any further matches. A
        // null cursor, no row or a null _ID leaves RAW_EMPLACEMENT_NOT_FOUND.
        Integer INTERNAL_ID = RAW_EMPLACEMENT_NOT_FOUND;
        Cursor emplacementCursor = contentResolver.query(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT,
                null,
                TABLE_EMPLACEMENT + "." + COLUMN_EMPLACEMENT_SOURCE_ID + " = " +EMPLACEMENT_ID,
                null,
                null);
        try {
            if (emplacementCursor != null) {
                if (emplacementCursor.moveToFirst()) {
                    int columnIndex = emplacementCursor.getColumnIndexOrThrow(COLUMN_EMPLACEMENT_ID);
                    // When the value is null the sentinel is kept.
                    if (!emplacementCursor.isNull(columnIndex))
                        INTERNAL_ID = emplacementCursor.getInt(columnIndex);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even when getColumnIndexOrThrow throws.
            if (emplacementCursor != null) {
                emplacementCursor.close();
            }
        }
        return INTERNAL_ID;
    }
}
