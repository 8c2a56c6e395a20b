/*
 * Owns the app's SQLite file and hands its schema to per-table classes. When Android opens the
 * database through this SQLiteOpenHelper, onCreate passes the new database to each table's
 * onCreate, and onUpgrade passes the stored and target versions to each table's onUpgrade, which
 * decides for itself what to change. A static flag shared across the process records that an
 * upgrade ran, and deleteAllUserInformation clears it after wiping user data. The other static
 * helpers work through the content provider rather than an open database: deleteAllRows empties
 * the synced tables, and checkEntityIntegrity copies local _id and SOURCEID values between
 * activities, incidences and the rows that depend on them.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.utils.SecurityUtils;

public class EPCTrackerSQLiteHelper extends SQLiteOpenHelper {
    private static final String TAG = "EPCTrackerSQLiteHelper";

    // Versión de la base de datos
    private static final int DATABASE_VERSION = 154;

    // Nombre de la base de datos
    public static final String DATABASE_NAME = "epctracker.db";


    /**
     * Process-wide flag, set when onUpgrade finishes and cleared by deleteAllUserInformation; as a
     * plain static field it is not persisted, so it starts false in every new process and only
     * reports an upgrade that happened in the current one.
     */
    private static boolean db_updated = false;

    public EPCTrackerSQLiteHelper(Context context) {
        // Passes the fixed file name and DATABASE_VERSION to SQLiteOpenHelper; the file is opened
        // lazily on the first getReadableDatabase or getWritableDatabase call, and only then does
        // onCreate (no file yet) or onUpgrade (stored version lower than the constant) run, so
        // raising the constant is what sends existing installs through onUpgrade with their stored
        // version as oldVersion.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lets callers ask whether the schema was upgraded in this process; see db_updated for when it
     * resets.
     */
    public static boolean DBUpdated(){
        return db_updated;
    }

    /**
     * Runs once for a fresh database file, and each table class executes its own CREATE statement
     * in the order listed. SQLiteOpenHelper runs this inside a transaction, so if any statement
     * throws, the tables created so far are rolled back, no version is recorded, and the next open
     * tries again.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.v(TAG, "onCreate");
        DBProjectStatus.onCreate(database);
        DBProject.onCreate(database);
        DBIncidenceStatus.onCreate(database);
        DBActivityStatus.onCreate(database);
        DBEmplacement.onCreate(database);
        DBDepartment.onCreate(database);
        DBActivity.onCreate(database);
        DBActivityComment.onCreate(database);
        DBIncidence.onCreate(database);
        DBIncidenceComment.onCreate(database);
        DBDocument.onCreate(database);
        DBMessage.onCreate(database);
        DBParticipantsActivity.onCreate(database);
        DBParticipantsIncidence.onCreate(database);
        DBProjectParticipants.onCreate(database);
        DBCustomTiles.onCreate(database);
        DBEvent.onCreate(database);
        DBSeenEvent.onCreate(database);
        DBMentionedDocuments.onCreate(database);
        DBActivityHighlighted.onCreate(database);
        DBMentionedComments.onCreate(database);
        DBChatMentions.onCreate(database);
        DBCostAllocations.onCreate(database);
        DBCostMaterials.onCreate(database);
        DBCostMeasures.onCreate(database);
        DBCostProviders.onCreate(database);
        DBCostParts.onCreate(database);
        DBCostSignParticipants.onCreate(database);
        DBCostParticipants.onCreate(database);
        DBCostPersonnel.onCreate(database);
        DBCostMachinery.onCreate(database);
        DBCostAssignedMachinery.onCreate(database);
        DBCostAssignedPersonnel.onCreate(database);
        DBCostAssignedMaterials.onCreate(database);
        DBProjectDocumentTags.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Every table class receives both versions and picks the branches that apply; DBUser, for
        // example, acts only when oldVersion is 127, so a device going from 150 to 154 keeps its
        // user table. All calls share the helper's transaction, so a failure in one class rolls
        // back the changes made by the ones before it.
        Log.v(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
        DBProjectStatus.onUpgrade(database, oldVersion, newVersion);
        DBProject.onUpgrade(database, oldVersion, newVersion);
        DBParticipantsActivity.onUpgrade(database, oldVersion, newVersion);
        DBParticipantsIncidence.onUpgrade(database, oldVersion, newVersion);
        DBIncidenceStatus.onUpgrade(database, oldVersion, newVersion);
        DBActivityStatus.onUpgrade(database, oldVersion, newVersion);
        DBEmplacement.onUpgrade(database, oldVersion, newVersion);
        DBDepartment.onUpgrade(database, oldVersion, newVersion);
        DBActivity.onUpgrade(database, oldVersion, newVersion);
        DBActivityComment.onUpgrade(database, oldVersion, newVersion);
        DBIncidence.onUpgrade(database, oldVersion, newVersion);
        DBIncidenceComment.onUpgrade(database, oldVersion, newVersion);
        DBDocument.onUpgrade(database, oldVersion, newVersion);
        DBMessage.onUpgrade(database, oldVersion, newVersion);
        DBProjectParticipants.onUpgrade(database, oldVersion, newVersion);
        DBCustomTiles.onUpgrade(database, oldVersion, newVersion);
        DBUser.onUpgrade(database, oldVersion, newVersion);
        DBEvent.onUpgrade(database, oldVersion, newVersion);
        DBSeenEvent.onUpgrade(database, oldVersion, newVersion);
        DBMentionedDocuments.onUpgrade(database, oldVersion, newVersion);
        DBActivityHighlighted.onUpgrade(database, oldVersion, newVersion);
        DBMentionedComments.onUpgrade(database, oldVersion, newVersion);
        DBChatMentions.onUpgrade(database, oldVersion, newVersion);
        DBCostAllocations.onUpgrade(database, oldVersion, newVersion);
        DBCostMaterials.onUpgrade(database, oldVersion, newVersion);
        DBCostMeasures.onUpgrade(database, oldVersion, newVersion);
        DBCostProviders.onUpgrade(database, oldVersion, newVersion);
        DBCostParts.onUpgrade(database, oldVersion, newVersion);
        DBCostSignParticipants.onUpgrade(database, oldVersion, newVersion);
        DBCostParticipants.onUpgrade(database, oldVersion, newVersion);
        DBCostMachinery.onUpgrade(database, oldVersion, newVersion);
        DBCostPersonnel.onUpgrade(database, oldVersion, newVersion);
        DBCostAssignedPersonnel.onUpgrade(database, oldVersion, newVersion);
        DBCostAssignedMaterials.onUpgrade(database, oldVersion, newVersion);
        DBCostAssignedMachinery.onUpgrade(database, oldVersion, newVersion);
        DBProjectDocumentTags.onUpgrade(database, oldVersion, newVersion);

        // Reached only after every table's upgrade returned without throwing, so the flag is true
        // only when the whole upgrade ran in this process.
        db_updated = true;
    }

    /**
     * Order: sync preferences through SecurityUtils, then table rows through the provider, then
     * the flag, so after this call DBUpdated returns false until another onUpgrade runs in the
     * process.
     */
    public static void deleteAllUserInformation(Context context) {

        SecurityUtils.deleteSyncSharedPref(context);
        deleteAllRows(context);
        db_updated = false;
    }


    /**
     * Every delete goes through the ContentResolver, so EPCTrackerContentProvider's delete does
     * the work for each URI rather than an open database here; null selection and arguments ask
     * for all rows. The calls are independent, so if one throws, the tables before it are already
     * emptied and those after it keep their rows.
     */
    public static void deleteAllRows(Context context){
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_PROJECT, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_CUSTOM_TILES, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_EVENTS, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_SEEN_EVENTS, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_CHATS, null, null);
        // The only filtered delete: activity statuses are removed only where PERSONALIZADO equals
        // 1, so statuses with any other value survive the wipe.
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, "PERSONALIZADO = ?", new String[] {"1"});
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PARTICIPANTS, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PROVIDERS, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ALLOCATIONS, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MATERIALS, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PERSONNEL, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MACHINERY, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY, null, null);
        context.getContentResolver().delete(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MEASURES, null, null);
    }

    /**
     * Actualiza, para cada actividad e incidencia no borrada, las referencias al _ID local
     * y al SOURCEID en sus participantes, documentos y comentarios asociados.
     */
    public static void checkEntityIntegrity(Context context) {
        //ACTIVIDADES
        Cursor activityCursor = context.getContentResolver().query(
                EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
                new String[]{"_id", "SOURCEID"},
                "FLAGBORRADO = ?",
                new String[]{"0"},
                null
        );

        // The query returned only non-deleted activities (FLAGBORRADO = 0) with their _id and
        // SOURCEID; a null cursor skips the activity pass without error and moves on to
        // incidences.
        if (activityCursor != null) {
            // An empty result makes moveToFirst false, so nothing is updated and the cursor is
            // just closed.
            if (activityCursor.moveToFirst()) {
                // One ContentValues serves every update in the loop, which is why each update is
                // followed by clear(): without it the previous key would be sent along and written
                // to the next table as well.
                ContentValues contentValues = new ContentValues();
                // Each activity gets two passes behind the same null check. Pass one finds
                // dependents that know the activity only by SOURCEID and writes the local _id into
                // them; pass two finds dependents that know it only by _id and writes the
                // SOURCEID. Example: activity _id 5, SOURCEID 900. Pass one sets ACTIVIDAD__LOCAL
                // = 5 on participants where ACTIVIDADASOCIADA = '900'; pass two sets
                // ACTIVIDADASOCIADA = 900 where ACTIVIDAD__LOCAL = '5'. Afterwards rows reached by
                // either id carry both. Rows with a null _id or SOURCEID are skipped in both
                // passes.
                do {
                    //UPDATE DE ENTIDAD LOCAL NECESARIO
                    if (!activityCursor.isNull(activityCursor.getColumnIndexOrThrow("_id"))
                            && !activityCursor.isNull(activityCursor.getColumnIndexOrThrow("SOURCEID"))) {

                        //PARTICIPANTES DE LA ACTIVIDAD
                        contentValues.put("ACTIVIDAD__LOCAL", activityCursor.getLong(activityCursor.getColumnIndexOrThrow("_id")));
                        // Matches participants by the activity's SOURCEID and writes its _id into
                        // ACTIVIDAD__LOCAL; the long is sent as a decimal string because selection
                        // arguments are strings.
                        context.getContentResolver().update(
                                EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
                                contentValues,
                                "ACTIVIDADASOCIADA = ?",
                                new String[]{String.valueOf(activityCursor.getLong(activityCursor.getColumnIndexOrThrow("SOURCEID")))}
                        );

                        contentValues.clear();

                        //DOCUMENTOS RELACIONADOS A LA ACTIVIDAD
                        contentValues.put("CODACTIVIDADASOCIADA", activityCursor.getLong(activityCursor.getColumnIndexOrThrow("_id")));
                        // Documents point to an activity through CODACTIVIDADASOCIADA (local) and
                        // CODACTIVIDADASOCIADASOURCE (source); this fills the local column
                        // wherever the source column matches.
                        context.getContentResolver().update(
                                EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                                contentValues,
                                "CODACTIVIDADASOCIADASOURCE = ?",
                                new String[]{String.valueOf(activityCursor.getLong(activityCursor.getColumnIndexOrThrow("SOURCEID")))}
                        );

                        contentValues.clear();

                        //COMENTARIOS DE LA ACTIVIDAD
                        contentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL, activityCursor.getLong(activityCursor.getColumnIndexOrThrow("_id")));
                        // Comment columns come from DBActivityComment constants, unlike the
                        // literal names used for participants and documents, so renaming those
                        // constants changes both this update and the reverse one below.
                        context.getContentResolver().update(
                                EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT,
                                contentValues,
                                DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY + " = ?",
                                new String[]{String.valueOf(activityCursor.getLong(activityCursor.getColumnIndexOrThrow("SOURCEID")))}
                        );
                        contentValues.clear();

                    }
                    //UPDATE DE ENTIDAD SOURCE NECESARIO
                    if (!activityCursor.isNull(activityCursor.getColumnIndexOrThrow("_id"))
                            && !activityCursor.isNull(activityCursor.getColumnIndexOrThrow("SOURCEID"))) {

                        //PARTICIPANTES DE LA ACTIVIDAD
                        contentValues.put("ACTIVIDADASOCIADA", activityCursor.getLong(activityCursor.getColumnIndexOrThrow("SOURCEID")));
                        // Reverse direction: participants that hold only ACTIVIDAD__LOCAL receive
                        // the SOURCEID, for example ACTIVIDADASOCIADA = 900 where ACTIVIDAD__LOCAL
                        // = '5'. Rows already filled by pass one match again and are rewritten
                        // with the same value.
                        context.getContentResolver().update(
                                EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
                                contentValues,
                                "ACTIVIDAD__LOCAL = ?",
                                new String[]{String.valueOf(activityCursor.getLong(activityCursor.getColumnIndexOrThrow("_id")))}
                        );

                        contentValues.clear();

                        //DOCUMENTOS RELACIONADOS A LA ACTIVIDAD
                        contentValues.put("CODACTIVIDADASOCIADASOURCE", activityCursor.getLong(activityCursor.getColumnIndexOrThrow("SOURCEID")));
                        // Documents that hold the local _id in CODACTIVIDADASOCIADA receive the
                        // SOURCEID in CODACTIVIDADASOCIADASOURCE.
                        context.getContentResolver().update(
                                EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                                contentValues,
                                "CODACTIVIDADASOCIADA = ?",
                                new String[]{String.valueOf(activityCursor.getLong(activityCursor.getColumnIndexOrThrow("_id")))}
                        );

                        contentValues.clear();

                        //COMENTARIOS DE LA ACTIVIDAD
                        contentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY, activityCursor.getLong(activityCursor.getColumnIndexOrThrow("SOURCEID")));
                        // Comments matched by their local-activity column receive the SOURCEID in
                        // their source-activity column.
                        context.getContentResolver().update(
                                EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT,
                                contentValues,
                                DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " = ?",
                                new String[]{String.valueOf(activityCursor.getLong(activityCursor.getColumnIndexOrThrow("_id")))}
                        );
                        contentValues.clear();
                    }

                } while (activityCursor.moveToNext());
            }
            // Closed before the incidence query runs, so at most one cursor from this method is
            // open at a time.
            activityCursor.close();
        }

        //INCIDENCIAS
        Cursor incidenceCursor = context.getContentResolver().query(
                EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
                new String[]{"_id", "SOURCEID"},
                "FLAGBORRADO = ?",
                new String[]{"0"},
                null
        );

        // Same two-pass scheme for non-deleted incidences, with incidence columns: participants
        // use INCIDENCIAASOCIADA and INCIDENCIAASOCIADALOCAL, documents
        // CODINCIDENCIAASOCIADASOURCE and CODINCIDENCIAASOCIADA, comments
        // CODINCIDENCIAASOCIADA_SOURCEID and the DBIncidenceComment constant.
        if (incidenceCursor != null) {
            if (incidenceCursor.moveToFirst()) {
                // A new ContentValues, since the activity one exists only inside the activity
                // block.
                ContentValues contentValues = new ContentValues();
                do {
                    //UPDATE DE ENTIDAD LOCAL NECESARIO
                    if (!incidenceCursor.isNull(incidenceCursor.getColumnIndexOrThrow("_id"))
                            && !incidenceCursor.isNull(incidenceCursor.getColumnIndexOrThrow("SOURCEID"))) {

                        //PARTICIPANTES DE LA INCIDENCIA
                        contentValues.put("INCIDENCIAASOCIADALOCAL", incidenceCursor.getLong(incidenceCursor.getColumnIndexOrThrow("_id")));
                        // Example: an incidence with _id 12 and SOURCEID 3400 sets
                        // INCIDENCIAASOCIADALOCAL = 12 on participants whose INCIDENCIAASOCIADA is
                        // '3400'.
                        context.getContentResolver().update(
                                EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE,
                                contentValues,
                                "INCIDENCIAASOCIADA = ?",
                                new String[]{String.valueOf(incidenceCursor.getLong(incidenceCursor.getColumnIndexOrThrow("SOURCEID")))}
                        );

                        contentValues.clear();

                        //DOCUMENTOS RELACIONADOS A LA INCIDENCIA
                        contentValues.put("CODINCIDENCIAASOCIADA", incidenceCursor.getLong(incidenceCursor.getColumnIndexOrThrow("_id")));
                        // Documents whose CODINCIDENCIAASOCIADASOURCE matches the SOURCEID receive
                        // the local _id in CODINCIDENCIAASOCIADA.
                        context.getContentResolver().update(
                                EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                                contentValues,
                                "CODINCIDENCIAASOCIADASOURCE = ?",
                                new String[]{String.valueOf(incidenceCursor.getLong(incidenceCursor.getColumnIndexOrThrow("SOURCEID")))}
                        );

                        contentValues.clear();

                        //COMENTARIOS DE LA INCIDENCIA
                        contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE, incidenceCursor.getLong(incidenceCursor.getColumnIndexOrThrow("_id")));
                        // Here the local column is a constant and the source column a literal; the
                        // reverse update below uses the same pair the other way round, so both
                        // must change together.
                        context.getContentResolver().update(
                                EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT,
                                contentValues,
                                "CODINCIDENCIAASOCIADA_SOURCEID = ?",
                                new String[]{String.valueOf(incidenceCursor.getLong(incidenceCursor.getColumnIndexOrThrow("SOURCEID")))}
                        );
                        contentValues.clear();

                    }
                    //UPDATE DE ENTIDAD SOURCE NECESARIO
                    if (!incidenceCursor.isNull(incidenceCursor.getColumnIndexOrThrow("_id"))
                            && !incidenceCursor.isNull(incidenceCursor.getColumnIndexOrThrow("SOURCEID"))) {

                        //PARTICIPANTES DE LA INCIDENCIA
                        contentValues.put("INCIDENCIAASOCIADA", incidenceCursor.getLong(incidenceCursor.getColumnIndexOrThrow("SOURCEID")));
                        // Reverse fill for participants: INCIDENCIAASOCIADA gets the SOURCEID, for
                        // example 3400 where INCIDENCIAASOCIADALOCAL = '12'.
                        context.getContentResolver().update(
                                EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE,
                                contentValues,
                                "INCIDENCIAASOCIADALOCAL = ?",
                                new String[]{String.valueOf(incidenceCursor.getLong(incidenceCursor.getColumnIndexOrThrow("_id")))}
                        );

                        contentValues.clear();

                        //DOCUMENTOS RELACIONADOS A LA INCIDENCIA
                        contentValues.put("CODINCIDENCIAASOCIADASOURCE", incidenceCursor.getLong(incidenceCursor.getColumnIndexOrThrow("SOURCEID")));
                        // Documents holding the local _id in CODINCIDENCIAASOCIADA receive the
                        // SOURCEID in CODINCIDENCIAASOCIADASOURCE.
                        context.getContentResolver().update(
                                EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                                contentValues,
                                "CODINCIDENCIAASOCIADA = ?",
                                new String[]{String.valueOf(incidenceCursor.getLong(incidenceCursor.getColumnIndexOrThrow("_id")))}
                        );

                        contentValues.clear();

                        //COMENTARIOS DE LA INCIDENCIA
                        contentValues.put("CODINCIDENCIAASOCIADA_SOURCEID", incidenceCursor.getLong(incidenceCursor.getColumnIndexOrThrow("SOURCEID")));
                        // Comments matched by the local-incidence constant column receive the
                        // SOURCEID in CODINCIDENCIAASOCIADA_SOURCEID.
                        context.getContentResolver().update(
                                EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT,
                                contentValues,
                                DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE + " = ?",
                                new String[]{String.valueOf(incidenceCursor.getLong(incidenceCursor.getColumnIndexOrThrow("_id")))}
                        );
                        contentValues.clear();
                    }

                } while (incidenceCursor.moveToNext());
            }
            // The method returns nothing; if either query yields null, its pass is skipped and the
            // caller is not told.
            incidenceCursor.close();
        }
    }
}
