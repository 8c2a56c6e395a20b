/*
 * Defines the INCIDENCIA table (column name constants, CREATE statement and step-by-step schema
 * migration) and static helpers that reach that table only through the ContentResolver and
 * EPCTrackerContentProvider URIs. The lookup helpers translate between the local _id and the
 * server-side SOURCEID and read an incidence's project, returning -1 when nothing matches. The
 * mention helpers never write counts themselves: each sends a single id (either _id or SOURCEID)
 * to a dedicated update URI, so the arithmetic is left to the provider. That id is sent either
 * through EmptyAsyncQueryHandler, directly through the resolver, or as a batch operation.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

/**
 * Entidad Incidencia, gestiona la tabla INCIDENCIA.
 */
public class DBIncidence implements BaseColumns {
    private static final String TAG = "sqlite.DBIncidence";

    /**
     * Used both in the CREATE statement and in every ALTER and UPDATE in onUpgrade, so renaming it
     * changes all of them together.
     */
    public static final String TABLE_INCIDENCE="INCIDENCIA";
    // Nombre de columnas
    public static final String COLUMN_INCIDENCE_ID="_id";
    /**
     * Nullable in the schema (DEFAULT NULL); lookupRawIncident maps it to the local _id,
     * lookupSourceIncident maps back, and the source-keyed mention helpers send it as their only
     * value.
     */
    public static final String COLUMN_INCIDENCE_SOURCE_ID="SOURCEID";
    public static final String COLUMN_INCIDENCE_CREATOR="CODUSUARIOCREADOR";
    public static final String COLUMN_INCIDENCE_FECHA_REGISTRO="FECHAREGISTRO";
    public static final String COLUMN_INCIDENCE_CREATION_DATE="FECHACREACION";
    public static final String COLUMN_INCIDENCE_STATUS="ESTADOINCIDENCIA";
    public static final String COLUMN_INCIDENCE_EMPLACEMENT="EMPLAZAMIENTO";
    public static final String COLUMN_INCIDENCE_TITLE="NOMBREINCIDENCIA";
    public static final String COLUMN_INCIDENCE_ISKEY="ESLLAVE";
    public static final String COLUMN_INCIDENCE_RESPONSIBLE="CODUSUARIORESPONSABLE";
    public static final String COLUMN_INCIDENCE_DESCRIPTION="DESCINCIDENCIA";
    public static final String COLUMN_INCIDENCE_ASSOCIATED_ACTIVITY="CODACTIVIDADASOCIADA";
    /**
     * Filled from CODACTIVIDADASOCIADA for every existing row when upgrading from version 120 or
     * earlier.
     */
    public static final String COLUMN_INCIDENCE_ASSOCIATED_ACTIVITY_LOCAL="CODACTIVIDADASOCIADALOCAL";
    public static final String COLUMN_INCIDENCE_LATITUDE="COORDLATITUD";
    public static final String COLUMN_INCIDENCE_LONGITUDE="COORDLONGITUD";
    /**
     * Defined in the CREATE statement but, for upgraded databases, added only after the migration
     * switch.
     */
    public static final String COLUMN_INCIDENCE_REMAINING_CHATS="MENSAJESPENDIENTES";
    public static final String COLUMN_INCIDENCE_PENDING_MENTION="MENCIONPENDIENTE";
    public static final String COLUMN_INCIDENCE_NUM_MENTIONS="NUMEROMENCIONES";
    public static final String COLUMN_INCIDENCE_DELETED="FLAGBORRADO";
    /**
     * Defaults to 1, so a row inserted without this value starts as new.
     */
    public static final String COLUMN_INCIDENCE_NEW="FLAGNUEVO";
    /**
     * When upgrading from version 128 or 129 or earlier, set to 1 on every row whose FLAGNUEVO is
     * 1.
     */
    public static final String COLUMN_INCIDENCE_UPDATED="FLAGACTUALIZADO";
    public static final String COLUMN_INCIDENCE_UPDATE_ITSELF="FLAGACTUALIZADOPROPIO";
    public static final String COLUMN_INCIDENCE_GENERAL_UPDATE_TIMESTAMP="GENERALTIMESTAMP";
    public static final String COLUMN_INCIDENCE_DIRTY="FLAGDIRTY";
    public static final String COLUMN_INCIDENCE_ID_INSIDE_PROJECT="IDINCIDENCIAPROYECTO";
    /**
     * NOT NULL DEFAULT 0, so rows that existed before this column was added read back as project
     * 0, not -1.
     */
    public static final String COLUMN_INCIDENCE_PROJECT_ID="PROYECTO";
    public static final String COLUMN_INCIDENCE_USER_ID_MODIFIER="IDUSUARIOMODIFICADOR";


    // Comando de creación de la base.
    private static final String TABLE_INCIDENCE_CREATE= "CREATE TABLE "+TABLE_INCIDENCE+"("
            + COLUMN_INCIDENCE_ID+" INTEGER PRIMARY KEY, "
            + COLUMN_INCIDENCE_SOURCE_ID+" INTEGER DEFAULT NULL, "
            + COLUMN_INCIDENCE_CREATOR+" TEXT NOT NULL, "
            + COLUMN_INCIDENCE_FECHA_REGISTRO+" INTEGER NOT NULL, "
            + COLUMN_INCIDENCE_CREATION_DATE+" INTEGER NOT NULL, "
            + COLUMN_INCIDENCE_STATUS +" INTEGER NOT NULL, "
            + COLUMN_INCIDENCE_EMPLACEMENT +" INTEGER, "
            + COLUMN_INCIDENCE_TITLE +" TEXT NOT NULL,"
            + COLUMN_INCIDENCE_ISKEY +" INTEGER DEFAULT 0, "
            + COLUMN_INCIDENCE_RESPONSIBLE +" TEXT, "
            + COLUMN_INCIDENCE_DESCRIPTION +" TEXT, "
            + COLUMN_INCIDENCE_ASSOCIATED_ACTIVITY +" INTEGER, "
            + COLUMN_INCIDENCE_ASSOCIATED_ACTIVITY_LOCAL +" INTEGER, "
            + COLUMN_INCIDENCE_LATITUDE +" REAL, "
            + COLUMN_INCIDENCE_LONGITUDE +" REAL, "
            + COLUMN_INCIDENCE_REMAINING_CHATS +" INTEGER DEFAULT 0, "
            + COLUMN_INCIDENCE_DELETED +" INTEGER DEFAULT 0,"
            + COLUMN_INCIDENCE_NEW +" INTEGER DEFAULT 1, "
            + COLUMN_INCIDENCE_UPDATED +" INTEGER DEFAULT 0,"
            + COLUMN_INCIDENCE_UPDATE_ITSELF +" INTEGER DEFAULT 0,"
            + COLUMN_INCIDENCE_GENERAL_UPDATE_TIMESTAMP +" INTEGER DEFAULT 0,"
            + COLUMN_INCIDENCE_DIRTY +" INTEGER DEFAULT 0,"
            + COLUMN_INCIDENCE_PROJECT_ID +" INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_INCIDENCE_ID_INSIDE_PROJECT +" INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_INCIDENCE_USER_ID_MODIFIER +" INTEGER DEFAULT NULL, "
            + COLUMN_INCIDENCE_NUM_MENTIONS +" INTEGER DEFAULT 0, "
            + COLUMN_INCIDENCE_PENDING_MENTION +" INTEGER DEFAULT 0, "
            + "FOREIGN KEY ("+COLUMN_INCIDENCE_EMPLACEMENT+") REFERENCES EMPLAZAMIENTO (_id), "
            + "FOREIGN KEY ("+COLUMN_INCIDENCE_STATUS+") REFERENCES ESTADOINCIDENCIA(_idstatus), "
            + "FOREIGN KEY ("+COLUMN_INCIDENCE_ASSOCIATED_ACTIVITY+") REFERENCES ACTIVIDAD(_id), "
            + "FOREIGN KEY ("+COLUMN_INCIDENCE_PROJECT_ID +") REFERENCES PROYECTOS (_id)"
            +");";

    // Id incidencia no encontrada
    public static Long INCIDENT_NOT_FOUND=-1L;

    // Creación de entidad
    public static void onCreate(SQLiteDatabase database) {
        Log.v(TAG,"onCreate");
        // The CREATE statement already holds every column that onUpgrade adds, including both
        // mention columns.
        database.execSQL(TABLE_INCIDENCE_CREATE);
    }

    // Actualización de esquema
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v(TAG,"onUpgrade");
        // Cases have no break, so an upgrade runs every step from its matching case down to 133.
        // Example: oldVersion 125 adds IDUSUARIOMODIFICADOR, runs the FLAGACTUALIZADO update, adds
        // FLAGACTUALIZADOPROPIO and GENERALTIMESTAMP, breaks at 133, then adds the two mention
        // columns. newVersion is never read.
        switch(oldVersion){
            case 95:
                // The table is rebuilt in four steps: rename it aside, create it with the current
                // schema, copy the rows back positionally with SELECT *, and drop the temporary
                // copy.
                db.execSQL("ALTER table "+TABLE_INCIDENCE+" RENAME TO temp_table_incidence; ");
                db.execSQL(TABLE_INCIDENCE_CREATE);
                db.execSQL("INSERT INTO "+TABLE_INCIDENCE+" SELECT * from temp_table_incidence;");
                db.execSQL("DROP table temp_table_incidence;");
            case 99:
                // SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given;
                // existing rows get 0.
                db.execSQL("ALTER table "+TABLE_INCIDENCE+" ADD COLUMN  "+COLUMN_INCIDENCE_ID_INSIDE_PROJECT+" INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER table "+TABLE_INCIDENCE+" ADD COLUMN  "+ COLUMN_INCIDENCE_PROJECT_ID+" INTEGER NOT NULL DEFAULT 0");
            case 120:
                db.execSQL("ALTER table "+TABLE_INCIDENCE+" ADD COLUMN  "+ COLUMN_INCIDENCE_ASSOCIATED_ACTIVITY_LOCAL
                + " INTEGER NOT NULL DEFAULT 0");
                // WHERE 1 matches every row, so each existing incidence copies its associated
                // activity into the local column.
                db.execSQL("UPDATE "+TABLE_INCIDENCE+" SET "+COLUMN_INCIDENCE_ASSOCIATED_ACTIVITY_LOCAL+" = "+COLUMN_INCIDENCE_ASSOCIATED_ACTIVITY+" WHERE 1;");
            case 125:
                db.execSQL("ALTER table "+TABLE_INCIDENCE+" ADD COLUMN "+ COLUMN_INCIDENCE_USER_ID_MODIFIER+" INTEGER DEFAULT NULL");
            // Version 128 has no step of its own and falls straight into 129's update.
            case 128:
            case 129:
                db.execSQL("UPDATE "+TABLE_INCIDENCE+" SET "+COLUMN_INCIDENCE_UPDATED+" = 1 WHERE "+COLUMN_INCIDENCE_NEW+" = 1");
            case 130:
                db.execSQL("ALTER table "+TABLE_INCIDENCE+" ADD COLUMN "+ COLUMN_INCIDENCE_UPDATE_ITSELF+" INTEGER DEFAULT 0");
            case 131:
                db.execSQL("ALTER table "+TABLE_INCIDENCE+" ADD COLUMN "+ COLUMN_INCIDENCE_GENERAL_UPDATE_TIMESTAMP+" INTEGER DEFAULT 0");
            // 133 runs no switch step but breaks so the mention columns below are still added; any
            // version not listed, such as 100 or 134, hits default and returns with no change at
            // all.
            case 133:
                break;
            default:
                return;
        }

        // Columnas de menciones, se añaden en toda actualización desde una versión conocida
        db.execSQL("ALTER TABLE "+TABLE_INCIDENCE+" ADD COLUMN "+ COLUMN_INCIDENCE_PENDING_MENTION+" INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE "+TABLE_INCIDENCE+" ADD COLUMN "+ COLUMN_INCIDENCE_NUM_MENTIONS+" INTEGER DEFAULT 0");

    }

    /**
     * Returns the local _id of the first row whose SOURCEID equals sourceId, or INCIDENT_NOT_FOUND
     * (-1) when the cursor is null or empty. A null projection fetches all columns, although only
     * _id is read.
     */
    public static long lookupRawIncident(
            final ContentResolver contentResolver,
            Long sourceId
    ){
        Uri uri = EPCTrackerContentProvider.CONTENT_URI_INCIDENCE;
        long incidentId = INCIDENT_NOT_FOUND;
        String selection = COLUMN_INCIDENCE_SOURCE_ID + " = ?" ;
        // sortOrder -> null porque no necesitamos ordenación
        String sortOrder = null;
        // try-with-resources closes the cursor on every path, and a null resource is simply not
        // closed, so the null check inside is enough.
        try (Cursor cursor = contentResolver.query(
                uri,
                null,
                selection,
                new String[] {String.valueOf(sourceId)},
                sortOrder)) {
            // Identificador local de la primera incidencia encontrada
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Throws IllegalArgumentException if the provider's cursor lacks _id rather
                    // than returning a wrong value.
                    int cursorInc = cursor.getColumnIndexOrThrow(COLUMN_INCIDENCE_ID);
                    incidentId = cursor.getLong(cursorInc);
                }
            }
        }
        return incidentId;
    }

    /**
     * Reverse of lookupRawIncident: returns SOURCEID for the given local _id, and -1 both when the
     * row is missing and when its SOURCEID is null, so callers cannot tell those cases apart.
     */
    public static long lookupSourceIncident(
            final ContentResolver contentResolver,
            long id
    ){
        Log.v(TAG,"lookupSourceIncident");
        Uri uri = EPCTrackerContentProvider.CONTENT_URI_INCIDENCE;
        long sourceId = INCIDENT_NOT_FOUND;

        String selection = COLUMN_INCIDENCE_ID + " = ?" ;
        // sortOrder -> null porque no necesitamos ordenación
        String sortOrder = null;
        try (Cursor cursor = contentResolver.query(
                uri,
                null,
                selection,
                new String[] {String.valueOf(id)},
                sortOrder)) {
            // Identificador de origen, si la incidencia lo tiene
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Checked first so a row with no source id keeps the -1 result instead of
                    // reading a number from a null field.
                    if(!cursor.isNull(cursor.getColumnIndexOrThrow(COLUMN_INCIDENCE_SOURCE_ID))){
                        sourceId = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INCIDENCE_SOURCE_ID));
                    }
                }
            }
        }
        return sourceId;

    }

    /**
     * Passes only SOURCEID in the values, with no selection, token 0 and no cookie; which row
     * changes and by how much is decided by the provider for the mention URI. Unlike
     * increaseNonReadMention, the write goes through EmptyAsyncQueryHandler.startUpdate rather
     * than a direct resolver update.
     */
    public static void increaseMention(
            final ContentResolver contentResolver,
            long sourceId
    )
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INCIDENCE_SOURCE_ID, sourceId);
        EmptyAsyncQueryHandler emptyHandler = new EmptyAsyncQueryHandler(contentResolver);
        emptyHandler.startUpdate(0, null, EPCTrackerContentProvider.CONTENT_URI_UPDATE_MENTION_INCIDENCE, values, null, null);
    }

    /**
     * Same URI and value as increaseMention, built for a batch; withYieldAllowed lets the batch
     * yield its transaction after this operation.
     */
    public static ContentProviderOperation increaseMentionInBatch(
            long sourceId
    ){
        return ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_UPDATE_MENTION_INCIDENCE)
                .withValue(COLUMN_INCIDENCE_SOURCE_ID, sourceId)
                .withYieldAllowed(true)
                .build();
    }

    /**
     * Same URI as increaseMention, but the value is the local _id under COLUMN_INCIDENCE_ID, for
     * incidences identified locally rather than by SOURCEID.
     */
    public static void increaseLocalMention(
            final ContentResolver contentResolver,
            long id
    )
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INCIDENCE_ID, id);
        EmptyAsyncQueryHandler emptyHandler = new EmptyAsyncQueryHandler(contentResolver);
        emptyHandler.startUpdate(0, null, EPCTrackerContentProvider.CONTENT_URI_UPDATE_MENTION_INCIDENCE, values, null, null);
    }

    /**
     * Targets the pending-mention URI rather than the mention-count URI, keyed by SOURCEID, and
     * calls contentResolver.update directly, so the write has finished when the method returns.
     */
    public static void increaseNonReadMention(
            final ContentResolver contentResolver,
            long sourceId
    )
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INCIDENCE_SOURCE_ID, sourceId);
        // Written at once: the sync processors that call this raise the mention notification next, and it reads this count.
        contentResolver.update(EPCTrackerContentProvider.CONTENT_URI_UPDATE_PENDING_MENTION_INCIDENCE, values, null, null);
    }

    /**
     * Batch form of increaseNonReadMention, with the same URI and SOURCEID value.
     */
    public static ContentProviderOperation increaseNonReadMentionInBatch(
            long sourceId
    ){
        return ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_UPDATE_PENDING_MENTION_INCIDENCE)
                .withValue(COLUMN_INCIDENCE_SOURCE_ID, sourceId)
                .withYieldAllowed(true)
                .build();
    }

    /**
     * Counterpart of increaseLocalMention on the decrease URI, keyed by local _id.
     */
    public static void decreaseLocalMention(
            final ContentResolver contentResolver,
            long id
    ){
        ContentValues values = new ContentValues();
        values.put(COLUMN_INCIDENCE_ID, id);
        EmptyAsyncQueryHandler emptyHandler = new EmptyAsyncQueryHandler(contentResolver);
        emptyHandler.startUpdate(0, null, EPCTrackerContentProvider.CONTENT_URI_DECREASE_MENTION_INCIDENCE, values, null, null);
    }

    /**
     * Counterpart of increaseMention on the decrease URI, keyed by SOURCEID.
     */
    public static void decreaseSourceMention(
            final ContentResolver contentResolver,
            long sourceId
    ){
        ContentValues values = new ContentValues();
        values.put(COLUMN_INCIDENCE_SOURCE_ID, sourceId);
        EmptyAsyncQueryHandler emptyHandler = new EmptyAsyncQueryHandler(contentResolver);
        emptyHandler.startUpdate(0, null, EPCTrackerContentProvider.CONTENT_URI_DECREASE_MENTION_INCIDENCE, values, null, null);
    }

    /**
     * Returns the PROYECTO value of the incidence with this local _id, or -1 when the cursor is
     * null or has no row. Only that column is projected.
     */
    public static int projectByIncId(
            final ContentResolver contentResolver,
            long id){

        int projectId = -1;

        Uri uri = EPCTrackerContentProvider.CONTENT_URI_INCIDENCE;

        String[] projection = { COLUMN_INCIDENCE_PROJECT_ID };
        String selection = COLUMN_INCIDENCE_ID + "= ?";
        String selectionArgs[] = { String.valueOf(id)};
        String sortOrder = null;

        try (Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)) {
            // Proyecto de la incidencia, -1 si no existe
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    projectId = cursor.getInt(cursor.getColumnIndexOrThrow(DBIncidence.COLUMN_INCIDENCE_PROJECT_ID));
                }
            }
        }
        return projectId;
    }
}
