/*
 * Sends the activity documents that DBMapper reports as updated to the server, and merges the page
 * of activity documents the server returns into the local content provider. syncActivityDocuments
 * turns the pending documents into JSON and posts them with the stored sync markers. On HTTP 200
 * it passes the result to updateContentProvider. That method inserts or updates rows, relinks
 * mention rows, adjusts activity read state and then saves new markers in the shared preferences.
 * The number of elements received tells the callback whether to fetch another page.
 * getDocumentActivityContentValuesFromObject turns one server object into the column values used
 * for both inserts and updates.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Documentomultimediaactividad;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTActivityDocumentList;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBDocument;
import com.lanlenix.epctrackerapp.sqlite.DBMentionedDocuments;
import com.lanlenix.epctrackerapp.utils.Activities;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The context is the only state it holds, and each call reads the preferences again, so one
 * instance can run repeated syncs.
 */
public class ActivityDocumentSyncProcessor {

    protected static final String TAG = "ActDocSyncProcessor";

    /**
     * The {@link Context} used to access preferences, resources and the content provider.
     */
    private Context mContext;



    /**
     * @param context The Context within which to work.
     */
    /* package */
    ActivityDocumentSyncProcessor(Context context) {
        Log.v(TAG, "ActivityDocumentSyncProcessor");
        this.mContext = context;
    }

    /* package */
    void syncActivityDocuments(IRESTBaseCallback callback) {
        Log.v(TAG, "syncActivityDocuments");

        // These documents go up in the same request that downloads server changes, so one round
        // trip carries both directions.
        List<Documentomultimediaactividad> listaDocumentos = DBMapper.getUpdatedActivityDocuments(mContext);

        ObjectMapper objectMapper;
        objectMapper = new ObjectMapper();
        // Null fields and null map values are left out of the JSON, so absent properties are
        // omitted rather than sent as null.
        objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        StringWriter writer = new StringWriter();

        if (objectMapper.canSerialize(Documentomultimediaactividad.class)) {
            try {
                // A null or empty list writes nothing and leaves the writer empty. An IOException
                // is only printed, so whatever was already written is still logged and used below.
                if (listaDocumentos != null && listaDocumentos.size() > 0)
                    objectMapper.writeValue(writer, listaDocumentos);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "writer.toString(): " + writer.toString());
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();


        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);



        // The documents parameter is added only when there is something to upload. Both markers
        // fall back to "0" when none is stored yet, so a first sync sends 0 for last_sync and
        // last_id.
        if (listaDocumentos != null && listaDocumentos.size() > 0)
            params.add(new BasicNameValuePair("documents", writer.toString()));
        params.add(new BasicNameValuePair("last_sync", prefs.getString(mContext.getString(R.string.last_update_document_activities), "0")));
        // last_id is the server code that updateContentProvider saved from the last document of
        // the previous page that came without a local code.
        params.add(new BasicNameValuePair("last_id", prefs.getString(mContext.getString(R.string.last_update_document_activities_sent_id), "0")));
        params.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));

        Log.d(TAG, "params = " + params.toString());

        // ---------- Headers ----------

        Map<String, List<String>> httpHeaders = new HashMap<String, List<String>>();
        List<String> headerValues = new ArrayList<String>();
        headerValues.add("application/json");
        httpHeaders.put("Accept", headerValues);
        List<String> contentTypeValues = new ArrayList<String>();
        contentTypeValues.add("application/json");
        httpHeaders.put("Content-type", contentTypeValues);
        // -----------------------------

        RESTMethodFactory factory = RESTMethodFactory.getInstance(mContext);
        // execute returns the finished result, so the rest of this method runs only after the POST
        // to the documents-per-activity URI completes.
        RESTMethodResult<RESTActivityDocumentList> result = factory.getRestMethod(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_PER_ACTIVITY, RESTMethods.POST, httpHeaders, params, null).execute(mContext);

        Log.d(TAG, "getActivityDocumentSyncMethod result code = " + result.getStatusCode());

        int updatesCount = 0;
        if (result.getStatusCode() == HttpStatus.SC_OK) {
            // updateContentProvider returns 0 when the result has no resource, when parsing throws
            // or when the batch fails. Otherwise it returns the number of elements received.
            updatesCount = updateContentProvider(result);
            DocumentUtils.borrarArchivosFisicos(mContext, null);
        }

        if (result.getStatusCode() == -1)
            callback.send(HttpStatus.SC_OK); // A status of -1 is reported as OK.
        else {
            // A full page reports HTTP_NEXT_PAGE so the caller can request more. For example, with
            // a page size of 50, receiving 50 elements asks for the next page and receiving 49
            // reports plain 200. Because a failed merge returns 0, it never requests another page.
            if (result.getStatusCode() == HttpStatus.SC_OK && updatesCount >= EPCTrackerUtils.HTTP_PAGE_SIZE)
                callback.send(EPCTrackerUtils.HTTP_NEXT_PAGE);
            else
                callback.send(result.getStatusCode());
        }
    }

    /**
     * Merges one page of server documents and returns how many list entries arrived, nulls
     * included. New rows are inserted at once, while updates of existing rows and mention relinks
     * are collected in one batch applied after the loop. maxUpdate starts at the stored last_sync
     * and rises to the newest modification time seen. maxUpdateSent tracks only documents that
     * carry a local code. maxLastId ends as the server code of the last document without one.
     */
    private int updateContentProvider(RESTMethodResult<RESTActivityDocumentList> result) {

        Long maxUpdate = Long.valueOf(mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getString(mContext.getString(R.string.last_update_document_activities), "0"));
        Long maxUpdateSent = -1L;
        Long maxLastId = 0L;
        boolean hasNewData = false;


        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        int numElementos;

        // With no result or no resource there is nothing to merge, and no marker or notification
        // is touched.
        if (result == null)
            return 0;


        if (result.getResource() == null)
            return 0;

        // An IOException anywhere in this block returns 0 before any marker is saved, so the same
        // page is requested again next time.
        try {

            List<Documentomultimediaactividad> returnList = result.getResource().getActivityDocumentsList();
            numElementos = returnList.size();
            int editedDocuments = 0;

            for (Documentomultimediaactividad actividadDocumento : returnList) {

                if (actividadDocumento != null) {

                    ContentValues contentValues = getDocumentActivityContentValuesFromObject(actividadDocumento);

                    // ----------------------------------------------- ID documento móvil ---------------------------

                    Long idDocumentoMovil = actividadDocumento.getCodDocumentoMovil();
                    boolean actividadExiste;
                    // Si en dato remoto no se envía el código local (es nuevo en el servidor)
                    // Lo buscamos a ver si es una actualización de uno que ya está.
                    if (idDocumentoMovil == null) {
                        // The server sent no local code, so the local id is looked up by server
                        // code. RAW_DOCUMENT_NOT_FOUND here sends the document to the insert
                        // branch below.
                        idDocumentoMovil = DBDocument.lookupRawDocument(mContext.getContentResolver(),
                                actividadDocumento.getCodDocumento(),
                                DBDocument.DocumentEntity.ACTIVITY_DOCUMENT);

                        if (actividadDocumento.getFechaModificacion() != null && maxUpdate < actividadDocumento.getFechaModificacion().getTime())
                            maxUpdate = actividadDocumento.getFechaModificacion().getTime();
                        // This is overwritten for each such document, so it ends as the server
                        // code of the last one in list order, not the largest.
                        maxLastId = actividadDocumento.getCodDocumento();
                    }
                    else {

                        if (actividadDocumento.getFechaModificacion() != null && maxUpdate < actividadDocumento.getFechaModificacion().getTime())
                            maxUpdate = actividadDocumento.getFechaModificacion().getTime();

                        // Only documents returned with a local code move maxUpdateSent, while
                        // maxUpdate moves for both kinds.
                        if (actividadDocumento.getFechaModificacion() != null && maxUpdateSent < actividadDocumento.getFechaModificacion().getTime())
                            maxUpdateSent = actividadDocumento.getFechaModificacion().getTime();
                    }

                    // Si actividadMovil == null y cod null el dato es nuevo en BBDD cliente, se crea.

                    // Buscamos el documento en local al principio para saber si es crear o actualizar.
                    actividadExiste = !DBDocument.lookupRawDocument(mContext.getContentResolver(), actividadDocumento.getCodDocumento(),
                            DBDocument.DocumentEntity.ACTIVITY_DOCUMENT).equals(DBDocument.RAW_DOCUMENT_NOT_FOUND);

                    // Reached only when no local code was sent and the lookup by server code
                    // failed. A document sent as deleted is still inserted here with DOCUBORRADO
                    // 1; the only difference is that hasNewData is not set for it. The insert runs
                    // at once, outside the batch, because its generated id is needed for the
                    // mention update.
                    if (idDocumentoMovil.equals(DBDocument.RAW_DOCUMENT_NOT_FOUND)) {

                        // Si el movil no se encuevtra pero el servidor lo manda borrado, ignoro.
                        if (!Boolean.TRUE.equals(actividadDocumento.getBorrado()))
                            hasNewData = true;

                        Uri uri = EPCTrackerContentProvider.CONTENT_URI_DOCUMENT;

                        // When the update-dialog preference is false, a document with no author,
                        // or whose author is not the current user, is flagged new. When the
                        // preference is true or unset, DOCUNUEVO is 0.
                        boolean mostrarDialogo = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true);
                        if (!mostrarDialogo) {
                            boolean docuNuevo = (actividadDocumento.getUsuario() == null || !actividadDocumento.getUsuario().getIdUsuario().equals(Long.valueOf(UtilUsuario.getIDUsuario(mContext))));
                            contentValues.put("DOCUNUEVO", docuNuevo);
                        } else
                            contentValues.put("DOCUNUEVO", 0);

                        contentValues.put("FLAGDOCUMENTOOFFLINE", 0);
                        Uri insertedLocalDocument = mContext.getContentResolver().insert(uri, contentValues);
                        // The last path segment of the returned URI is the new row's local id,
                        // written into the mention rows below.
                        String retorno = insertedLocalDocument.getLastPathSegment();

                        // Update all mentions to this document and set relation.
                        ContentValues mentionContentValues = new ContentValues();
                        mentionContentValues.put("ACTIVIDAD_RELACIONADA", retorno);

                        // Mention rows that point to this document only by its server code get the
                        // new local id. This update waits in the batch.
                        batch.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS)
                                .withValues(mentionContentValues)
                                .withSelection("ACTIVIDAD_RELACIONADA_SOURCE = ?", new String[]{actividadDocumento.getCodDocumento().toString()})
                                .withYieldAllowed(true)
                                .build());
                        editedDocuments++;


                    } else {

                        // The row was matched either by the local code the server sent or by
                        // server code. Its stored version is read before the update is queued.
                        Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_ID, idDocumentoMovil);
                        String[] projection = new String[]{"VERSIONDOCUMENTO"};
                        Cursor cursor = mContext.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, projection, "_id = ?",
                                new String[]{idDocumentoMovil.toString()}, null);


                        // This defaults to 1 when the cursor is null or empty, the same default
                        // the mapper writes for a missing server version. Example: a non-deleted
                        // document matched by server code, with server version 3 and local version
                        // 2, gets RUTADOCUMENTO set to null. A document matched by its local code
                        // never does.
                        int currentLocalVersion = 1;
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                currentLocalVersion = cursor.getInt(cursor.getColumnIndexOrThrow("VERSIONDOCUMENTO"));
                            }
                            cursor.close();
                        }

                        // Si el documento no está borrado y el servidor tiene una versión más nueva, borro la ruta local.
                        if (!Boolean.TRUE.equals(actividadDocumento.getBorrado()) && actividadDocumento.getCodDocumentoMovil() == null && actividadDocumento.getVersion() > currentLocalVersion)
                            contentValues.putNull("RUTADOCUMENTO");
                        batch.add(ContentProviderOperation.newUpdate(uri)
                                .withValues(contentValues)
                                .withYieldAllowed(true)
                                .build());


                        // actividadExiste is false when the server code is unknown locally, which
                        // here means the row was matched through its local code. Its mention rows,
                        // keyed by local id, then receive the server code, the reverse of the
                        // insert branch.
                        if (!actividadExiste) {
                            // Update all mentions to this document and set relation.
                            ContentValues mentionContentValues = new ContentValues();
                            mentionContentValues.put("ACTIVIDAD_RELACIONADA_SOURCE", actividadDocumento.getCodDocumento());

                            batch.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS)
                                    .withValues(mentionContentValues)
                                    .withSelection("ACTIVIDAD_RELACIONADA = ?", new String[]{idDocumentoMovil.toString()})
                                    .withYieldAllowed(true)
                                    .build());
                            editedDocuments++;
                        }
                        // Every update of an existing row counts as new data, deleted or not.
                        hasNewData = true;
                    }

                    // When the dialog preference is false, a non-deleted document marks its
                    // activity unread at the document's modification time, and does the same for
                    // the parent activity when one is found. Otherwise read state is rechecked and
                    // only the activity's general timestamp moves.
                    if (!Boolean.TRUE.equals(actividadDocumento.getBorrado()) && !mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true)) {
                        Activities.markAsUnread(mContext, actividadDocumento.getActividad().getCodActividad(), actividadDocumento.getFechaModificacion());
                        long sourceIdParentActivity = DBActivity.getParentSourceActivityId(mContext.getContentResolver(), actividadDocumento.getActividad().getCodActividad());
                        if (sourceIdParentActivity != DBActivity.ACTIVITY_NOT_FOUND)
                            Activities.markAsUnread(mContext, sourceIdParentActivity, actividadDocumento.getFechaModificacion());
                    } else {
                        Activities.checkIfRead(mContext, DBActivity.lookupRawActivity(mContext.getContentResolver(), actividadDocumento.getActividad().getCodActividad()));
                        Activities.updateGeneralTimestampOnly(mContext, actividadDocumento.getActividad().getCodActividad(), actividadDocumento.getFechaModificacion());
                    }


                    // For a deleted document, the activity's mention count drops only if the
                    // current user is among the users this document mentions locally.
                    if (Boolean.TRUE.equals(actividadDocumento.getBorrado())) {
                        // We get local mentions and check if my id is in them in order to decrease the activity's mention count.
                        List<Long> mentions;
                        Long localDocumentId = DBDocument.lookupRawDocument(mContext.getContentResolver(), actividadDocumento.getCodDocumento(), DBDocument.DocumentEntity.ACTIVITY_DOCUMENT);
                        mentions = DBMentionedDocuments.getMentionedUsersByDocument(mContext, QueuedMessage.RoomType.ACTIVITY, localDocumentId);
                        if (mentions.contains(UtilUsuario.getIDUsuario(mContext)))
                            DBActivity.decreaseSourceMention(mContext.getContentResolver(), actividadDocumento.getActividad().getCodActividad());
                    } else {
                        Activities.checkIfRead(mContext, DBActivity.lookupRawActivity(mContext.getContentResolver(), actividadDocumento.getActividad().getCodActividad()));
                        Activities.updateGeneralTimestampOnly(mContext, actividadDocumento.getActividad().getCodActividad(), actividadDocumento.getFechaModificacion());
                    }

                }
            }

            try {
                // One batch for all updates of the page. An exception here is printed, and the
                // markers below are not saved, so the same page is requested again.
                mContext.getContentResolver().applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", batch);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
                return 0;
            }

            // Mention sync is requested only when at least one relink was queued, which happens
            // after an insert or after a row matched by local code that was unknown by server
            // code.
            if(editedDocuments > 0)
                EPCTrackerServiceHelper.getInstance(mContext).getDocumentMentionsSync();


        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

        // Guardamos las marcas de sincronización.
        if (maxUpdate != -1 || maxUpdateSent != -1) {
            SharedPreferences prefs = mContext.getSharedPreferences(
                    mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

            // The sent marker only moves forward. A page whose newest local-code document is older
            // than the stored value leaves it unchanged, and -1 (no such document) never beats a
            // stored 0.
            Long oldMaxSent = Long.valueOf(prefs.getString(mContext.getString(R.string.last_update_document_activities_sent), "0"));
            if(maxUpdateSent > oldMaxSent)
                prefs.edit().putString(
                        mContext.getString(R.string.last_update_document_activities_sent),
                        maxUpdateSent.toString()).apply();
            if(numElementos < EPCTrackerUtils.HTTP_PAGE_SIZE && maxUpdate < maxUpdateSent)
                maxUpdate = maxUpdateSent;

            // A page in which every document carried a local code leaves last_id as it was.
            if(maxLastId != 0)
                prefs.edit().putString(
                    mContext.getString(R.string.last_update_document_activities_sent_id),
                    maxLastId.toString()).apply();

            // last_sync is written on every successful merge. For example, a stored 1000 plus a
            // document modified at 1500 saves 1500. A page with nothing newer rewrites the old
            // value.
            prefs.edit().putString(
                    mContext.getString(R.string.last_update_document_activities),
                    maxUpdate.toString()).apply();

        }

        // The notification fires only when the page brought new data and the logged preference is
        // true; that preference defaults to false when missing.
        if(hasNewData && (mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.logged), false))) {
            EPCTrackerNotificationManager.generateNotificationNewDocumentActivity(mContext, true);
        }

        // Null entries are counted too, so the caller's full-page check compares the raw list size
        // with the page size.
        return numElementos;
    }

    /**
     * Maps one server document to the columns shared by insert and update. Most columns are filled
     * only from non-null fields. FLAGDIRTY, VERSIONDOCUMENTO and ETIQUETADOCUMENTO are written
     * every time, so a merged row is never left dirty and a tag removed on the server is cleared
     * locally.
     */
    private ContentValues getDocumentActivityContentValuesFromObject(Documentomultimediaactividad object) {
        ContentValues contentValues = new ContentValues();

        if (object.getBorrado() != null)
            contentValues.put("DOCUBORRADO", object.getBorrado() ? 1 : 0);

        // ---------------------- Actividad asociada ---------------------

        if (object.getActividad() != null) {
            Long id = null;
            // The local activity id is taken from the server's local code first. Only without it
            // is the server activity code looked up, and a failed lookup leaves
            // CODACTIVIDADASOCIADA unset.
            if (object.getActividad().getCodActividadMovil() != null) {
                id = object.getActividad().getCodActividadMovil();
                contentValues.put("CODACTIVIDADASOCIADA", id);
            }


            if (object.getActividad().getCodActividad() != null) {
                contentValues.put("CODACTIVIDADASOCIADASOURCE", object.getActividad().getCodActividad());
                if (id == null) {
                    id = DBActivity.lookupRawActivity(mContext.getContentResolver(), object.getActividad().getCodActividad());
                    if (!id.equals(DBActivity.ACTIVITY_NOT_FOUND))
                        contentValues.put("CODACTIVIDADASOCIADA", id);

                }
            }
        }

        // ---------------------------------------------------------------

        if (object.getCodDocumento() != null)
            contentValues.put("SOURCEID", object.getCodDocumento());

        // The creation date is stored as milliseconds, converted by DateFormat.getMilisegundos.
        if (object.getFechaCreacion() != null)
            contentValues.put("FECHADOCUMENTO", DateFormat.getMilisegundos(object.getFechaCreacion()));

        if (object.getRutaDocumento() != null)
            contentValues.put("RUTAREMOTA", object.getRutaDocumento());

        if (object.getSubidoEnWeb() != null)
            contentValues.put("FUENTEDOCUMENTO", object.getSubidoEnWeb());

        if (object.getNombreDocumento() != null)
            contentValues.put("RUTAPREVIEWDOCUMENTO", object.getNombreDocumento());

        if (object.getUsuario() != null)
            contentValues.put("AUTORDOCUMENTO", object.getUsuario().getIdUsuario());

        // The values come straight from the server, so the row is marked as not needing upload.
        contentValues.put("FLAGDIRTY", 0);

        // A missing version becomes 1, the value the update branch also assumes when the local
        // version cannot be read.
        if (object.getVersion() == null)
            contentValues.put("VERSIONDOCUMENTO", 1);
        else
            contentValues.put("VERSIONDOCUMENTO", object.getVersion());

        if (object.getEtiquetadocumentosproyecto() == null)
            contentValues.putNull("ETIQUETADOCUMENTO");
        else
            contentValues.put("ETIQUETADOCUMENTO", object.getEtiquetadocumentosproyecto().getCodEtiqueta());

        // Without RUTAREMOTA the type is unknown, so MULTIMEDIA is left as stored (0 on insert).
        if (contentValues.get("RUTAREMOTA") == null)
            return contentValues;
        // The extension is everything after the last dot of the lowercased remote path.
        // "docs/Photo.JPG" gives "jpg", "file." gives an empty string, and a path with no dot
        // gives the whole path, because lastIndexOf returns -1.
        String url = contentValues.get("RUTAREMOTA").toString().toLowerCase();
        String ext = url.substring(url.lastIndexOf('.') + 1);

        if (!ext.isEmpty()) {
            // MimeTypeMap returns null for an extension it does not know, and such documents get
            // MULTIMEDIA 0.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime == null) {
                contentValues.put("MULTIMEDIA", 0);
            } else if (ext.equalsIgnoreCase("3gpp") == false && mime.contains("video")) {
                contentValues.put("MULTIMEDIA", 1);

            } else if (ext.equalsIgnoreCase("3gpp") == false && mime.contains("audio")) {
                contentValues.put("MULTIMEDIA", 0);

            } else if (mime.contains("image")) {
                contentValues.put("MULTIMEDIA", 1);

            } else {
                contentValues.put("MULTIMEDIA", 0);

            }
        } else {
            contentValues.put("MULTIMEDIA", 0);
        }

        return contentValues;
    }
}
