/*
 * Defines the PROYECTOS table, creates it, brings older schemas up to date by adding columns, and
 * reads projects back through EPCTrackerContentProvider's project URI. onUpgrade chooses a set of
 * ALTER TABLE statements by the old schema version, then adds the NEWPROJECT and UPDATEPROJECT
 * flag columns, and returns early for versions it does not handle. lookupRawProject turns a source
 * id into the local _id, and containsLayer reads the custom-layers flag of a non-deleted project
 * matched by source id. All members are static, and each query closes its cursor in a finally
 * block.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

public class DBProject {
    private static final String TAG = "sqlite.DBProject";

    /**
     * Boxed to match lookupRawProject's Integer return type; returned when no row matches or the
     * matched _id is NULL.
     */
    public static final Integer RAW_PROJECT_NOT_FOUND = -1;
    /**
     * Names columns declared further down through the DBProject qualifier, which Java allows in a
     * forward reference. Every part, BaseColumns._ID included, is a compile-time constant, so the
     * string is complete whatever the declaration order. ESTADOPROYECTO is tied to the
     * ESTADOPROYECTO table's _idstatus by a foreign key.
     */
    private static final String TABLE_PROJECT_CREATE = "CREATE TABLE "
            + DBProject.TABLE_PROJECTS + "("
            + DBProject.COLUMN_PROJECT_ID + "  INTEGER PRIMARY KEY NOT NULL, "
            + DBProject.COLUMN_PROJECT_NAME + " TEXT NOT NULL ,"
            + DBProject.COLUMN_PROJECT_USER_ID + " TEXT ,"
            + DBProject.COLUMN_PROJECT_DELETED + " INTEGER DEFAULT 0,"
            + DBProject.COLUMN_PROJECT_DESCRIPTION + " TEXT DEFAULT NULL, "
            + DBProject.COLUMN_PROJECT_BEGIN + " INTEGER DEFAULT NULL, "
            + DBProject.COLUMN_PROJECT_END + " INTEGER DEFAULT NULL,"
            + DBProject.COLUMN_PROJECT_EXPECTED_BEGIN + " INTEGER DEFAULT NULL,"
            + DBProject.COLUMN_PROJECT_EXPECTED_END + " INTEGER DEFAULT NULL,"
            + DBProject.COLUMN_PROJECT_UPDATED_DATE + " INTEGER DEFAULT NULL,"
            + DBProject.COLUMN_PROJECT_FECHA_REGISTRO + " INTEGER DEFAULT NULL, "
            + DBProject.COLUMN_PROJECT_STATUS + " INTEGER, "
            //dirty
            + DBProject.COLUMN_PROJECT_DIRTY + " INTEGER DEFAULT 0, "
            + DBProject.COLUMN_PROJECT_ACTIVE + " INTEGER DEFAULT 1, "
            + DBProject.COLUMN_PROJECT_SOURCE_ID + " INTEGER, "
            + DBProject.COLUMN_PROJECT_CUSTOM_LAYERS + " INTEGER DEFAULT 0,"
            + DBProject.COLUMN_PROJECT_NEW + " INTEGER DEFAULT 0,"
            //Update
            + DBProject.COLUMN_PROJECT_UPDATE + " INTEGER DEFAULT 0,"
            + "FOREIGN KEY (" + DBProject.COLUMN_PROJECT_STATUS + ") REFERENCES ESTADOPROYECTO(_idstatus)"
            + ");";
    public static final String TABLE_PROJECTS = "PROYECTOS";

    /**
     * Declared INTEGER PRIMARY KEY without AUTOINCREMENT, so it is the rowid alias and an insert
     * that omits it gets one assigned by SQLite.
     */
    public static final String COLUMN_PROJECT_ID = BaseColumns._ID;
    public static final String COLUMN_PROJECT_NAME = "NOMBREPROYECTO";
    public static final String COLUMN_PROJECT_DESCRIPTION =  "DESCRIPCION";
    public static final String COLUMN_PROJECT_USER_ID = "IDENTIFICADOR";
    /**
     * Soft-delete flag, default 0; containsLayer only considers rows where it is 0.
     */
    public static final String COLUMN_PROJECT_DELETED = "BORRADO";
    public static final String COLUMN_PROJECT_BEGIN =  "FECHAINICIO";
    public static final String COLUMN_PROJECT_END =  "FECHAFIN";
    public static final String COLUMN_PROJECT_EXPECTED_BEGIN = "FECHAPREVISTAINICIO";
    public static final String COLUMN_PROJECT_EXPECTED_END =  "FECHAPREVISTAFIN";
    public static final String COLUMN_PROJECT_UPDATED_DATE =  "FECHAMODIFICACION";
    public static final String COLUMN_PROJECT_FECHA_REGISTRO = "FECHAREGISTRO";
    public static final String COLUMN_PROJECT_STATUS = "ESTADOPROYECTO";
    public static final String COLUMN_PROJECT_DIRTY = "DIRTY";
    public static final String COLUMN_PROJECT_ACTIVE = "ACTIVO";
    /**
     * External id that both lookupRawProject and containsLayer match against.
     */
    public static final String COLUMN_PROJECT_SOURCE_ID = "SOURCEID";
    /**
     * Stored as INTEGER with default 0 and read by containsLayer.
     */
    public static final String COLUMN_PROJECT_CUSTOM_LAYERS = "CAPAPERSONALIZADA";
    public static final String COLUMN_PROJECT_NEW = "NEWPROJECT";
    public static final String COLUMN_PROJECT_UPDATE = "UPDATEPROJECT";


    public static void onCreate(SQLiteDatabase db) {
        Log.v(TAG, "onCreate");
        db.execSQL(TABLE_PROJECT_CREATE);
    }
    /**
     * Each handled case adds the columns its version lacks and then breaks to the shared
     * flag-column step. For example, from 100 it adds ACTIVO, SOURCEID and CAPAPERSONALIZADA, then
     * NEWPROJECT and UPDATEPROJECT; from 119 it adds only the last two.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int version) {
        Log.v(TAG, "onUpgrade from " + oldVersion  + " to " + version);
        switch (oldVersion){
            // From 99 DIRTY is added as well, the longest path here: six columns in all once the
            // shared step runs.
            case 99:
                db.execSQL("ALTER TABLE "+TABLE_PROJECTS + " ADD COLUMN "+COLUMN_PROJECT_DIRTY+" INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_PROJECTS + " ADD COLUMN "+COLUMN_PROJECT_ACTIVE+" INTEGER DEFAULT 1");
                db.execSQL("ALTER TABLE "+TABLE_PROJECTS + " ADD COLUMN "+COLUMN_PROJECT_SOURCE_ID+" INTEGER");
                db.execSQL("ALTER TABLE "+TABLE_PROJECTS + " ADD COLUMN "+COLUMN_PROJECT_CUSTOM_LAYERS+" INTEGER DEFAULT 0");
                break;
            case 100:
                db.execSQL("ALTER TABLE "+TABLE_PROJECTS + " ADD COLUMN "+COLUMN_PROJECT_ACTIVE+" INTEGER DEFAULT 1");
                db.execSQL("ALTER TABLE "+TABLE_PROJECTS + " ADD COLUMN "+COLUMN_PROJECT_SOURCE_ID+" INTEGER");
                db.execSQL("ALTER TABLE "+TABLE_PROJECTS + " ADD COLUMN "+COLUMN_PROJECT_CUSTOM_LAYERS+" INTEGER DEFAULT 0");
                break;
            case 106:
                db.execSQL("ALTER TABLE "+TABLE_PROJECTS+ " ADD COLUMN "+COLUMN_PROJECT_SOURCE_ID+" INTEGER");
                db.execSQL("ALTER TABLE "+TABLE_PROJECTS + " ADD COLUMN "+COLUMN_PROJECT_CUSTOM_LAYERS+" INTEGER DEFAULT 0");
                break;
            case 115:
                db.execSQL("ALTER TABLE "+TABLE_PROJECTS + " ADD COLUMN "+COLUMN_PROJECT_CUSTOM_LAYERS+" INTEGER DEFAULT 0");
                break;
            case 119:
                // Nothing to add beyond the shared flag columns.
                break;
            default:
                // Unlisted versions return here and skip the flag columns below, so a version
                // between listed ones, such as 101, gets no change.
                return;
        }
        // Every handled version also gets the new/update flag columns
        db.execSQL("ALTER TABLE "+TABLE_PROJECTS + " ADD COLUMN "+COLUMN_PROJECT_NEW+" INTEGER DEFAULT 0 ");
        db.execSQL("ALTER TABLE "+TABLE_PROJECTS + " ADD COLUMN "+COLUMN_PROJECT_UPDATE+" INTEGER DEFAULT 0 ");
    }


    /**
     * Binds sourceId as a selection argument, so sourceId must not be null. Returns the _id of the
     * first matching row, or -1 when there is none.
     */
    public static Integer lookupRawProject(final ContentResolver resolver, Integer sourceId) {
        Integer currentProject = RAW_PROJECT_NOT_FOUND;
        final Cursor cursor = resolver.query(EPCTrackerContentProvider.CONTENT_URI_PROJECT,null,
                TABLE_PROJECTS + "." + COLUMN_PROJECT_SOURCE_ID + " = ?",
                new String[] { sourceId.toString() }, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                final int indexProjectId = cursor.getColumnIndexOrThrow(COLUMN_PROJECT_ID);
                // A NULL _id leaves the sentinel in place instead of being read through getInt.
                if (!cursor.isNull(indexProjectId)) {
                    currentProject = cursor.getInt(indexProjectId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return currentProject;
    }

    /**
     * The projectId argument is compared with the SOURCEID column, not with _id. Returns false
     * when the cursor is null, when no non-deleted row matches, or when the flag is 0.
     */
    public static boolean containsLayer(final ContentResolver resolver, int projectId) {
        boolean hasLayer = false;
        final Cursor cursor = resolver.query(EPCTrackerContentProvider.CONTENT_URI_PROJECT,
                new String[] { DBProject.TABLE_PROJECTS + "." + DBProject.COLUMN_PROJECT_CUSTOM_LAYERS},
                DBProject.COLUMN_PROJECT_SOURCE_ID + " = ? AND " + DBProject.COLUMN_PROJECT_DELETED+ "= ? ",
                new String[] {Integer.toString(projectId), "0"} , null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int layers = 0;
                    layers = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PROJECT_CUSTOM_LAYERS));
                    // Any nonzero value, not only 1, counts as having a layer.
                    hasLayer = layers == 0 ? false : true;
                }
            }  else {
                // Logged only when the provider returns no cursor; an empty cursor returns false
                // without a log line.
                Log.d(TAG, "No se encontraron datos para el proyecto: " + projectId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasLayer;
    }
}
