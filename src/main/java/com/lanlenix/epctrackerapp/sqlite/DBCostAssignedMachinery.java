/*
 * Defines the table of machinery assigned to work orders, with its create and upgrade steps and a
 * lookup by source id. Each row holds cost data (price, quantity, delivery note), morning and
 * afternoon shift times, begin and end dates, local and remote file paths, and sync flags.
 * onUpgrade either creates the table or, when starting from exactly 145, rebuilds it in four
 * ordered steps: rename the old table, recreate it, copy the rows and drop the copy.
 * lookUpForRawAssignedMachinery turns a source id into the local _id through the content provider.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

public class DBCostAssignedMachinery implements BaseColumns {

    private static final String TAG = "DBCostAssignedMachinery";
    public static final String TABLE_COST_ASSIGNED_MACHINERY = "COSTE_PARTES_MAQUINARIA";
    public static final String COLUMN_ASSIGNED_MACHINERY_ID = BaseColumns._ID;
    public static final String COLUMN_ASSIGNED_MACHINERY_SOURCE_ID = "SOURCE_ID";
    public static final String COLUMN_ASSIGNED_MACHINERY_DELETED = "BORRADO";
    public static final String COLUMN_ASSIGNED_MACHINERY_COMMENT = "COMENTARIO";
    public static final String COLUMN_ASSIGNED_MACHINERY_MACHINERY_SOURCE_ID = "MAQUINARIA_SOURCE";
    /**
     * A work order can be referenced by local row id, by source id, or both; each column is
     * nullable.
     */
    public static final String COLUMN_ASSIGNED_MACHINERY_WORKORDER_LOCAL_ID = "PARTE_LOCAL";
    public static final String COLUMN_ASSIGNED_MACHINERY_WORKORDER_SOURCE_ID = "PARTE_SOURCE";
    public static final String COLUMN_ASSIGNED_MACHINERY_MORNING_SHIFT_BEGIN = "HORA_MANANA_INICIO";
    public static final String COLUMN_ASSIGNED_MACHINERY_MORNING_SHIFT_END = "HORA_MANANA_FIN";
    public static final String COLUMN_ASSIGNED_MACHINERY_NOON_SHIFT_BEGIN = "HORA_TARDE_INICIO";
    public static final String COLUMN_ASSIGNED_MACHINERY_NOON_SHIFT_END = "HORA_TARDE_FIN";
    public static final String COLUMN_ASSIGNED_MACHINERY_NOTE = "ALBARAN";
    public static final String COLUMN_ASSIGNED_MACHINERY_PRICE = "PRECIO";
    public static final String COLUMN_ASSIGNED_MACHINERY_PKZ = "PKZ";
    public static final String COLUMN_ASSIGNED_MACHINERY_REMOTE_PATH = "RUTA_REMOTA";
    public static final String COLUMN_ASSIGNED_MACHINERY_PATH = "RUTA_LOCAL";
    public static final String COLUMN_ASSIGNED_MACHINERY_QUANTITY = "CANTIDAD";
    public static final String COLUMN_ASSIGNED_MACHINERY_BEGIN_DATE = "FECHA_INICIO";
    public static final String COLUMN_ASSIGNED_MACHINERY_END_DATE = "FECHA_FIN";
    public static final String COLUMN_ASSIGNED_MACHINERY_DIRTY = "FLAG_DIRTY";
    public static final String COLUMN_ASSIGNED_MACHINERY_TRANSFERRING = "ENVIANDO_RECIBIENDO";
    public static final String COLUMN_ASSIGNED_MACHINERY_PENDING_UPLOAD = "FALTA_SUBIR";
    public static final String COLUMN_ASSIGNED_MACHINERY_ALLOCATION_SOURCE_ID = "ID_IMPUTACION";

    /**
     * Sentinel returned by lookUpForRawAssignedMachinery when nothing usable is found.
     */
    public static final int RAW_ASSIGNED_MACHINERY_NOT_FOUND = -1;

    private static final String TABLE_COST_ASSIGNED_MACHINERY_CREATE = "CREATE TABLE "+ TABLE_COST_ASSIGNED_MACHINERY + " ("
            + COLUMN_ASSIGNED_MACHINERY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_ASSIGNED_MACHINERY_SOURCE_ID + " INTEGER DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_DELETED + " INTEGER DEFAULT 0, "
            + COLUMN_ASSIGNED_MACHINERY_COMMENT + " TEXT DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_MACHINERY_SOURCE_ID + " INTEGER DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_WORKORDER_LOCAL_ID + " INTEGER DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_WORKORDER_SOURCE_ID + " INTEGER DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_MORNING_SHIFT_BEGIN + " TEXT DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_MORNING_SHIFT_END + " TEXT DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_NOON_SHIFT_BEGIN + " TEXT DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_NOON_SHIFT_END + " TEXT "
            + " DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_NOTE + " TEXT DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_PRICE + " REAL DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_PKZ + " TEXT DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_REMOTE_PATH + " TEXT DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_PATH + " TEXT DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_QUANTITY + " INTEGER DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_BEGIN_DATE + " INTEGER DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_END_DATE + " INTEGER DEFAULT NULL, "
            + COLUMN_ASSIGNED_MACHINERY_DIRTY + " INTEGER DEFAULT 0,"
            + COLUMN_ASSIGNED_MACHINERY_TRANSFERRING + " INTEGER DEFAULT 0, "
            + COLUMN_ASSIGNED_MACHINERY_PENDING_UPLOAD + " INTEGER DEFAULT 0, "
            + COLUMN_ASSIGNED_MACHINERY_ALLOCATION_SOURCE_ID + " INTEGER DEFAULT NULL"
            + ")";

    /**
     * SQL Creation
     *
     * @param database
     */
    public static void onCreate(SQLiteDatabase database) {
        Log.v(TAG, "onCreate");
        database.execSQL(TABLE_COST_ASSIGNED_MACHINERY_CREATE);
    }

    /**
     * SQL update -> Creates the table at version 145 and rebuilds it from version 145 onwards
     *
     * @param database
     * @param oldVersion     - The old database version
     * @param newVersion     - The new database version
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.v(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
        // For example, 144 to 150 creates the table, 145 to 150 rebuilds it, and 146 to 150 does
        // nothing.
        if((oldVersion < 145) && (newVersion >= 145)) {
            onCreate(database);
        } else if (oldVersion == 145 && newVersion >= 146) {
            // rebuild the table with the current schema, copying the old rows
            final String ONLY_UPDATE_THIS_TABLE = TABLE_COST_ASSIGNED_MACHINERY + "BK";

            // Renaming first frees the original name so onCreate can build the new table under it.
            database.execSQL("ALTER TABLE " + TABLE_COST_ASSIGNED_MACHINERY + " RENAME TO " + ONLY_UPDATE_THIS_TABLE);

            onCreate(database);

            // SELECT * copies columns by position, so the old table must have the same number of
            // columns in the same order as the new schema, or the insert fails.
            database.execSQL("INSERT INTO " + TABLE_COST_ASSIGNED_MACHINERY + " SELECT * FROM " + ONLY_UPDATE_THIS_TABLE);

            // Removes the renamed copy once its rows are in the new table; IF EXISTS keeps the
            // step from failing if the copy is already gone.
            database.execSQL("DROP TABLE IF EXISTS " + ONLY_UPDATE_THIS_TABLE);
        }
    }

    public static Integer lookUpForRawAssignedMachinery(ContentResolver resolver, Integer sourceAssignedMachineryId) {
        // Starting from the sentinel means a null cursor, no matching row or a NULL _id all return
        // -1.
        Integer mResult = RAW_ASSIGNED_MACHINERY_NOT_FOUND;
        String mWhere = TABLE_COST_ASSIGNED_MACHINERY + "." + COLUMN_ASSIGNED_MACHINERY_SOURCE_ID +  " = ?";
        // sourceAssignedMachineryId must not be null, since toString is called on it directly.
        String[] mSelectionArgs = new String[] { sourceAssignedMachineryId.toString() };

        // Only the first matching row is read, and try-with-resources closes the cursor.
        try (final Cursor mCursor = resolver.query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
                new String[] { COLUMN_ASSIGNED_MACHINERY_ID },
                mWhere, mSelectionArgs, null)) {
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    final int mColumnId = mCursor.getColumnIndexOrThrow(COLUMN_ASSIGNED_MACHINERY_ID);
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
