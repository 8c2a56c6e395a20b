/*
 * Defines the schema of the document table, with its create and versioned upgrade statements, plus
 * static lookups that read it through the app's content provider. The lookups map a document's
 * source id to its internal _id and back, filtered by whether the row is linked to an activity or
 * an incidence. They also fetch a document's linked entity id, test whether the single pending new
 * document is an image or video, and report whether any transfer is in progress. Each lookup opens
 * its own cursor and closes it before returning, so no state is shared between calls.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

/**
 * Helper class for managing SQLite operations related to the DOCUMENTOS_MULTIMEDIA table.
 */
public class DBDocument implements BaseColumns {
    private static final String TAG = "DBDocument";

    /**
     * Selects which link column, activity or incidence, must be non-null for a row to count in
     * lookupRawDocument and lookupSourceDocumentId.
     */
    public enum DocumentEntity {
        ACTIVITY_DOCUMENT,
        INCIDENT_DOCUMENT
    }
    //Table name
    public static final String TABLE_DOCUMENTS = "DOCUMENTOS_MULTIMEDIA";

    //Table columns
    public static final String COLUMN_DOCUMENT_ID = _ID;
    /**
     * Matched by lookupRawDocument; several rows may share one value, which is why the lookups
     * tell rows apart by their activity or incidence link.
     */
    public static final String COLUMN_DOCUMENT_SOURCE_ID = "SOURCEID";
    public static final String COLUMN_DOCUMENT_PREVIEW = "RUTAPREVIEWDOCUMENTO";
    public static final String COLUMN_DOCUMENT_REMOTE_PATH = "RUTAREMOTA";
    public static final String COLUMN_DOCUMENT_PATH = "RUTADOCUMENTO";
    public static final String COLUMN_DOCUMENT_AUTHOR = "AUTORDOCUMENTO";
    public static final String COLUMN_DOCUMENT_DATE = "FECHADOCUMENTO";
    public static final String COLUMN_DOCUMENT_SOURCE = "FUENTEDOCUMENTO";
    /**
     * New rows start with this flag set to 1, and onlyOneNewDocumentAndFromGallery counts only
     * rows where it is still 1 and DOCUBORRADO is 0.
     */
    public static final String COLUMN_DOCUMENT_NEW = "DOCUNUEVO";
    public static final String COLUMN_DOCUMENT_DELETED = "DOCUBORRADO";
    public static final String COLUMN_DOCUMENT_RELATED_INCIDENCE = "CODINCIDENCIAASOCIADA";
    public static final String COLUMN_DOCUMENT_RELATED_INCIDENCE_SOURCE = "CODINCIDENCIAASOCIADASOURCE";
    public static final String COLUMN_DOCUMENT_RELATED_ACTIVITY = "CODACTIVIDADASOCIADA";
    public static final String COLUMN_DOCUMENT_RELATED_ACTIVITY_SOURCE = "CODACTIVIDADASOCIADASOURCE";
    public static final String COLUMN_DOCUMENT_RELATED_MESSAGE = "CODMENSAJEASOCIADO";
    public static final String COLUMN_DOCUMENT_DIRTY = "FLAGDIRTY";
    public static final String COLUMN_DOCUMENT_OFFLINE = "FLAGDOCUMENTOOFFLINE";
    public static final String COLUMN_DOCUMENT_PENDING_UPLOAD = "FLAGPENDIENTESUBIR";
    /**
     * isSendingOrDownloadingAFile treats a value of 1 in either this column or DESCARGANDO as a
     * transfer in progress.
     */
    public static final String COLUMN_DOCUMENT_SENDING = "ENVIANDO";
    public static final String COLUMN_DOCUMENT_DOWNLOADING = "DESCARGANDO";
    public static final String COLUMN_DOCUMENT_PERCENTAGE = "PORCENTAJE";
    public static final String COLUMN_DOCUMENT_MENTIONED = "MENCIONADO";
    public static final String COLUMN_DOCUMENT_MULTIMEDIA = "MULTIMEDIA";
    public static final String COLUMN_DOCUMENT_BLOCK_DELETE = "BLOQUEARBORRADO";
    public static final String COLUMN_DOCUMENT_VERSION = "VERSIONDOCUMENTO";
    public static final String COLUMN_DOCUMENT_TAG = "ETIQUETADOCUMENTO";

    /**
     * Both document lookups start from this value and return it unchanged when no row qualifies.
     */
    public static Long RAW_DOCUMENT_NOT_FOUND = (long) -1;

    //Table creation statements
    private static final String TABLE_DOCUMENTS_CREATE = "CREATE TABLE " + TABLE_DOCUMENTS + " (" +
            COLUMN_DOCUMENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_DOCUMENT_PREVIEW + " TEXT NOT NULL, " +
            COLUMN_DOCUMENT_PATH + " TEXT, " +
            COLUMN_DOCUMENT_SOURCE + " INTEGER DEFAULT 0, " +
            COLUMN_DOCUMENT_NEW + " INTEGER DEFAULT 1, " +
            COLUMN_DOCUMENT_DELETED + " INTEGER DEFAULT 0, " +
            COLUMN_DOCUMENT_RELATED_ACTIVITY + " INTEGER DEFAULT NULL, " +
            COLUMN_DOCUMENT_RELATED_ACTIVITY_SOURCE + " INTEGER DEFAULT NULL, " +
            COLUMN_DOCUMENT_RELATED_INCIDENCE + " INTEGER DEFAULT NULL," +
            COLUMN_DOCUMENT_RELATED_INCIDENCE_SOURCE + " INTEGER DEFAULT NULL," +
            COLUMN_DOCUMENT_RELATED_MESSAGE + " TEXT DEFAULT NULL," +
            COLUMN_DOCUMENT_DATE + " INTEGER NOT NULL," +
            COLUMN_DOCUMENT_DIRTY + " INTEGER DEFAULT 1, " +
            COLUMN_DOCUMENT_OFFLINE + " INTEGER DEFAULT 1, " +
            COLUMN_DOCUMENT_PENDING_UPLOAD + " INTEGER DEFAULT 0, " +
            COLUMN_DOCUMENT_SENDING + " INTEGER DEFAULT 0, " +
            COLUMN_DOCUMENT_DOWNLOADING + " INTEGER DEFAULT 0, " +
            COLUMN_DOCUMENT_PERCENTAGE + " INTEGER DEFAULT 0, " +
            COLUMN_DOCUMENT_SOURCE_ID + " INTEGER, " +
            COLUMN_DOCUMENT_REMOTE_PATH + " TEXT, " +
            COLUMN_DOCUMENT_AUTHOR + " INTEGER DEFAULT NULL, " +
            COLUMN_DOCUMENT_MENTIONED + " INTEGER DEFAULT 0, " +
            COLUMN_DOCUMENT_MULTIMEDIA + " INTEGER DEFAULT 0," +
            COLUMN_DOCUMENT_BLOCK_DELETE + " INTEGER DEFAULT 0," +
            COLUMN_DOCUMENT_VERSION + " INTERGER DEFAULT 1," +
            COLUMN_DOCUMENT_TAG + " INTEGER DEFAULT NULL, " +
            "FOREIGN KEY (" + COLUMN_DOCUMENT_RELATED_ACTIVITY + ") REFERENCES "
            + "ACTIVIDAD (_id), " +
            "FOREIGN KEY (" + COLUMN_DOCUMENT_RELATED_INCIDENCE + ") REFERENCES "
            + "INCIDENCIA(_id), " +
            "FOREIGN KEY (" + COLUMN_DOCUMENT_RELATED_MESSAGE + ") REFERENCES "
            + "MENSAJE(_id));";

    /**
     * Method to create the table
     *
     * @param database => the database where to create the table
     */
    public static void onCreate(SQLiteDatabase database) {
        Log.v(TAG, "onCreate");
        // The create statement already has every column added by onUpgrade, so a freshly created
        // database needs no upgrade steps.
        database.execSQL(TABLE_DOCUMENTS_CREATE);
    }

    /**
     * Method to upgrade the table
     *
     * @param database   => the database where to upgrade the table
     * @param oldVersion => version when the app supported data was updated
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.v(TAG, "onUpgrade");
        // Only these exact old versions match, and each case adds every column introduced after
        // that version up to the one MULTIMEDIA arrived in. For example, oldVersion 126 adds
        // AUTORDOCUMENTO, MENCIONADO and MULTIMEDIA, while any unlisted version skips the switch
        // entirely. The switch ignores newVersion.
        switch (oldVersion) {
            case 137:
                database.execSQL("ALTER TABLE " + TABLE_DOCUMENTS + " ADD COLUMN " + COLUMN_DOCUMENT_MULTIMEDIA + " INTEGER DEFAULT 0; ");
                break;
            case 133:
                database.execSQL("ALTER TABLE " + TABLE_DOCUMENTS + " ADD COLUMN " + COLUMN_DOCUMENT_MENTIONED + " INTEGER DEFAULT 0; ");
                database.execSQL("ALTER TABLE " + TABLE_DOCUMENTS + " ADD COLUMN " + COLUMN_DOCUMENT_MULTIMEDIA + " INTEGER DEFAULT 0; ");
                break;
            case 126:
                database.execSQL("ALTER TABLE " + TABLE_DOCUMENTS + " ADD COLUMN " + COLUMN_DOCUMENT_AUTHOR + " INTEGER DEFAULT NULL; ");
                database.execSQL("ALTER TABLE " + TABLE_DOCUMENTS + " ADD COLUMN " + COLUMN_DOCUMENT_MENTIONED + " INTEGER DEFAULT 0; ");
                database.execSQL("ALTER TABLE " + TABLE_DOCUMENTS + " ADD COLUMN " + COLUMN_DOCUMENT_MULTIMEDIA + " INTEGER DEFAULT 0; ");
                break;
            case 95:
                database.execSQL("ALTER TABLE " + TABLE_DOCUMENTS + " ADD COLUMN " + COLUMN_DOCUMENT_RELATED_ACTIVITY_SOURCE + " INTEGER DEFAULT NULL ;");
                database.execSQL("ALTER TABLE " + TABLE_DOCUMENTS + " ADD COLUMN " + COLUMN_DOCUMENT_RELATED_INCIDENCE_SOURCE + " INTEGER DEFAULT NULL ;");
                database.execSQL("ALTER TABLE " + TABLE_DOCUMENTS + " ADD COLUMN " + COLUMN_DOCUMENT_AUTHOR + " INTEGER DEFAULT NULL; ");
                database.execSQL("ALTER TABLE " + TABLE_DOCUMENTS + " ADD COLUMN " + COLUMN_DOCUMENT_MENTIONED + " INTEGER DEFAULT 0; ");
                database.execSQL("ALTER TABLE " + TABLE_DOCUMENTS + " ADD COLUMN " + COLUMN_DOCUMENT_MULTIMEDIA + " INTEGER DEFAULT 0; ");
                break;
        }
        // Unlike the switch, these range checks run for any old version below each threshold, so
        // one upgrade can apply several of them. For example, 137 to 151 adds MULTIMEDIA in the
        // switch, then BLOQUEARBORRADO, VERSIONDOCUMENTO and ETIQUETADOCUMENTO, while 149 to 151
        // adds only the last two.
        if (oldVersion < 148 && newVersion >= 148) {
            database.execSQL("ALTER TABLE " + TABLE_DOCUMENTS + " ADD COLUMN " + COLUMN_DOCUMENT_BLOCK_DELETE + " INTEGER DEFAULT 0; ");
        }
        if (oldVersion < 150 && newVersion >= 150) {
            database.execSQL("ALTER TABLE " + TABLE_DOCUMENTS + " ADD COLUMN " + COLUMN_DOCUMENT_VERSION + " INTEGER DEFAULT 1; ");
        }
        if (oldVersion < 151 && newVersion >= 151) {
            database.execSQL("ALTER TABLE " + TABLE_DOCUMENTS + " ADD COLUMN " + COLUMN_DOCUMENT_TAG + " INTEGER DEFAULT NULL; ");
        }
    }

    /**
     * Returns the internal _id of a document with the given source id that is linked to the
     * requested entity, or RAW_DOCUMENT_NOT_FOUND. The source id is concatenated into the
     * selection; a null value produces "= null", which matches no row in SQL. Every matching row
     * is checked and the last qualifying one wins. For example, with rows _id 3 (activity set) and
     * _id 9 (incidence set) both at source id 7, ACTIVITY_DOCUMENT gives 3 and INCIDENT_DOCUMENT
     * gives 9.
     */
    @NonNull
    public static Long lookupRawDocument(ContentResolver contentResolver, Long SOURCE_ID,
                                         DocumentEntity documentEntity) {
        Long INTERNAL_ID = RAW_DOCUMENT_NOT_FOUND;
        Cursor documento = contentResolver.query(
                EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, null,
                TABLE_DOCUMENTS + "." + COLUMN_DOCUMENT_SOURCE_ID + " = " + SOURCE_ID,
                null, null );

        // The finally block closes the cursor even when getColumnIndexOrThrow throws because the
        // provider omits a column.
        try {
            if (documento != null && documento.moveToFirst()) {
                do {
                    // A null documentEntity matches neither branch, so the sentinel is returned.
                    if (documentEntity == DocumentEntity.ACTIVITY_DOCUMENT) {
                        if (!documento.isNull(documento.getColumnIndexOrThrow(
                                COLUMN_DOCUMENT_RELATED_ACTIVITY))) {
                            INTERNAL_ID = documento.getLong(documento.getColumnIndexOrThrow(
                                    COLUMN_DOCUMENT_ID));
                        }
                    } else if (documentEntity == DocumentEntity.INCIDENT_DOCUMENT) {
                        if (!documento.isNull(documento.getColumnIndexOrThrow(
                                COLUMN_DOCUMENT_RELATED_INCIDENCE))) {
                            INTERNAL_ID = documento.getLong(documento.getColumnIndexOrThrow(
                                    COLUMN_DOCUMENT_ID));
                        }
                    }
                } while (documento.moveToNext());

            }
        } finally {
            if (documento != null) {
                documento.close();
            }
        }
        return INTERNAL_ID;
    }

    /**
     * Method to get the source id of a document
     *
     * @param contentResolver => app contentresolver
     * @param DOCUMENT_ID => document identifier id
     * @param documentEntity => document entity (activity or incidence)
     * @return => the document source id, or RAW_DOCUMENT_NOT_FOUND
     */
    @NonNull
    public static Long lookupSourceDocumentId(ContentResolver contentResolver, Long DOCUMENT_ID,
                                                 DocumentEntity documentEntity) {
        // Reverse of lookupRawDocument: finds the row by internal _id and returns its SOURCEID
        // only if that row's link column for the requested entity is non-null. Otherwise it
        // returns RAW_DOCUMENT_NOT_FOUND. The projection is limited to the three columns the loop
        // reads.
        Long SOURCE_ID = RAW_DOCUMENT_NOT_FOUND;
        Cursor documento = contentResolver.query(
                EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                new String[]{
                        COLUMN_DOCUMENT_SOURCE_ID,
                        COLUMN_DOCUMENT_RELATED_ACTIVITY,
                        COLUMN_DOCUMENT_RELATED_INCIDENCE},
                TABLE_DOCUMENTS + "." + COLUMN_DOCUMENT_ID + " = " + DOCUMENT_ID,
                null, null );

        try {
            if (documento != null && documento.moveToFirst()) {
                // The selection is on the primary key, so this loop runs at most once.
                do {
                    if (documentEntity == DocumentEntity.ACTIVITY_DOCUMENT) {
                        if (!documento.isNull(documento.getColumnIndexOrThrow(
                                COLUMN_DOCUMENT_RELATED_ACTIVITY))) {
                            SOURCE_ID = documento.getLong(documento.getColumnIndexOrThrow(
                                    COLUMN_DOCUMENT_SOURCE_ID));
                        }
                    } else if (documentEntity == DocumentEntity.INCIDENT_DOCUMENT) {
                        if (!documento.isNull(documento.getColumnIndexOrThrow(
                                COLUMN_DOCUMENT_RELATED_INCIDENCE))) {
                            SOURCE_ID = documento.getLong(documento.getColumnIndexOrThrow(
                                    COLUMN_DOCUMENT_SOURCE_ID));
                        }
                    }
                } while (documento.moveToNext());

            }
        } finally {
            if (documento != null) {
                documento.close();
            }
        }
        return SOURCE_ID;
    }

    /**
     * Returns the document's activity link when that is non-null and otherwise its incidence link,
     * or -1 when no row has this _id. The result can therefore be either kind of id despite the
     * variable's name. documentId must be non-null because toString is called on it for the bound
     * argument.
     */
    public static Long getEntityIdByDocId (final Context context, Long documentId) {
        ContentResolver contentResolver = context.getContentResolver();
        Long incidenceId = Long.valueOf(-1);
        Cursor document = contentResolver.query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                new String[]{DBDocument.COLUMN_DOCUMENT_RELATED_ACTIVITY,
                        DBDocument.COLUMN_DOCUMENT_RELATED_INCIDENCE},
                DBDocument.COLUMN_DOCUMENT_ID + " = ?",
                new String[]{documentId.toString()}, null);
        try {
            if (document != null) {
                // Only the first row is read, because _id is unique.
                if (document.moveToFirst()) {
                        if (!document.isNull(document.getColumnIndexOrThrow(DBDocument.COLUMN_DOCUMENT_RELATED_ACTIVITY))){
                            incidenceId = document.getLong(document.getColumnIndexOrThrow(DBDocument.COLUMN_DOCUMENT_RELATED_ACTIVITY));
                        } else {
                            incidenceId = document.getLong(document.getColumnIndexOrThrow(DBDocument.COLUMN_DOCUMENT_RELATED_INCIDENCE));
                        }
                }
            }
        } finally {
            if (document != null) {
            document.close();
            }
        }
        return incidenceId;
    }

    /**
     * Method to check if only one new document is existing & its source is gallery.
     * @param context => APP context
     * @return true if there is exactly one new document and it is an image or a video, false otherwise
     */
    public static boolean onlyOneNewDocumentAndFromGallery (final Context context) {
        // Reads path columns of rows that are new and not deleted. Any count other than exactly
        // one, including zero, falls through to return false.
        ContentResolver contentResolver = context.getContentResolver();
        Cursor documentCursor = contentResolver.query(
                EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                new String[]{
                        DBDocument.COLUMN_DOCUMENT_ID,
                        DBDocument.COLUMN_DOCUMENT_REMOTE_PATH,
                        DBDocument.COLUMN_DOCUMENT_PATH
                },
                DBDocument.COLUMN_DOCUMENT_NEW + " = ? AND " + DBDocument.COLUMN_DOCUMENT_DELETED + " = ?",
                new String[]{"1", "0"},
                null);
        try {
            if (documentCursor != null) {
                if (documentCursor.getCount() == 1) {
                    if (documentCursor.moveToFirst()) {
                        String documentPath;
                        // The remote path is preferred over the local one. Lower-casing lets
                        // "IMG.JPG" yield the extension "jpg" for the MIME lookup below.
                        if (!documentCursor.isNull(documentCursor.getColumnIndexOrThrow(DBDocument.COLUMN_DOCUMENT_REMOTE_PATH))) {
                            documentPath = documentCursor.getString(documentCursor.getColumnIndexOrThrow(DBDocument.COLUMN_DOCUMENT_REMOTE_PATH)).toLowerCase();
                        } else {
                            documentPath = documentCursor.getString(documentCursor.getColumnIndexOrThrow(DBDocument.COLUMN_DOCUMENT_PATH)).toLowerCase();
                        }
                        // With no dot, lastIndexOf returns -1, so the whole path becomes the
                        // "extension" and usually maps to no MIME type. For example, "/photos/img"
                        // gives a null mime, so the method returns false. A path ending in a dot
                        // gives an empty string and is caught next.
                        String extension = documentPath.substring(documentPath.lastIndexOf(".")+1);

                        if (extension.isEmpty()) {
                            //no extension
                            return false;
                        }

                        // Images of any kind qualify, and so do videos except those with the 3gpp
                        // extension. For example, "clip.mp4" maps to video/mp4 and returns true,
                        // "clip.3gpp" returns false, and "doc.pdf" returns false because its type
                        // is neither image nor video.
                        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        //Videos (except 3gpp) and images
                        return (!extension.equalsIgnoreCase("3gpp") && mime != null && mime.contains("video")) ||
                                (mime != null && mime.contains("image"));
                    }
                }
            }
        } finally {
            if(documentCursor != null)
                documentCursor.close();
        }
        return false;
    }


    /**
     * Method to check if any document is being sent or downloaded
     * @param contentResolver => app content resolver
     * @return => true if a document is processing
     */
    public static boolean isSendingOrDownloadingAFile(ContentResolver contentResolver) {
        // moveToFirst is true only when at least one row has either flag set, so the first match
        // is enough. A null cursor leaves the result false.
        boolean driving = false;
        Cursor documento = contentResolver.query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                new String[]{COLUMN_DOCUMENT_ID},
                COLUMN_DOCUMENT_SENDING + " = ? OR " + COLUMN_DOCUMENT_DOWNLOADING + " = ?",
                new String[]{"1", "1"}, null);
        if (documento != null) {
            driving = documento.moveToFirst();
            documento.close();
        }
        return driving;
    }
}
