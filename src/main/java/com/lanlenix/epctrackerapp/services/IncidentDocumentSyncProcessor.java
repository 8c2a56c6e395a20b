/*
 * Synchronizes incident documents with the server in one POST: locally changed documents go out as
 * JSON, and the server's page of documents comes back and is merged into the content provider.
 * syncIncidentDocuments builds the request from the pending local rows and the sync cursors kept
 * in shared preferences. On a 200 response it hands the result to updateContentProvider, which
 * maps each returned document to column values, inserts or updates rows, relinks pending mentions
 * and advances the cursors. The size of the returned page decides whether the callback is told to
 * fetch another page. Cursors are saved only after the batch applies, so a failed batch leaves
 * them unchanged for the next request.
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
import com.lanlenix.epctrackerapp.entities.Documentomultimediaincidencia;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTIncidentDocumentList;
import com.lanlenix.epctrackerapp.sqlite.DBDocument;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBMentionedDocuments;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;
import com.lanlenix.epctrackerapp.utils.Incidences;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds only the context; every call reads its cursors fresh from shared preferences, so repeated
 * calls continue from wherever the last successful merge left off.
 */
public class IncidentDocumentSyncProcessor {
    protected static final String TAG = "IncDocSyncProcessor";
    /**
     * Used for preferences, string resources and the content resolver in every method.
     */
    private Context mContext;

    IncidentDocumentSyncProcessor(Context mContext){
        Log.v(TAG,"IncidentDocumentSyncProcessor");
        this.mContext = mContext;
    }


    /**
     * Reports its outcome only through currentCallback.send and returns nothing. The codes sent
     * are 200 when the request could not be made (status -1), HTTP_NEXT_PAGE when a 200 page came
     * back full, and otherwise the server's own status.
     */
    void syncIncidentDocuments(IRESTBaseCallback currentCallback) {
        Log.v(TAG, "syncIncidentDocuments");
        List<Documentomultimediaincidencia> docs = DBMapper.getUpdatedIncidentDocuments(mContext);
        ObjectMapper mapper = new ObjectMapper();
        // Null fields and null map values are left out of the JSON, so only the fields a document
        // actually has are sent.
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        StringWriter writer = new StringWriter();
        List<NameValuePair> requestParams = new ArrayList<>();
        boolean canSerialize = mapper.canSerialize(Documentomultimediaincidencia.class);

        if (canSerialize) {
            // With no pending documents nothing is written, and below the documents parameter is
            // omitted, so the request only pulls changes.
            if (docs != null && docs.size() > 0) {
                try {
                    mapper.writeValue(writer, docs);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "writer.toString(): " +writer.toString());
        }

        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

        if (docs != null && docs.size() > 0) {
            requestParams.add(new BasicNameValuePair("documents", writer.toString()));
        }
        // Both cursors default to "0", so a first sync asks for everything. last_sync is a
        // modification-time cursor and last_id the server code saved by updateContentProvider.
        String lastSync = prefs.getString(mContext.getString(R.string.last_update_document_incidents), "0");
        String lastId = prefs.getString(mContext.getString(R.string.last_update_document_incidents_sent_id),"0");
        requestParams.add(new BasicNameValuePair("last_sync", lastSync));
        requestParams.add(new BasicNameValuePair("last_id", lastId));
        // The same page size is the threshold below that decides whether another page is
        // requested.
        requestParams.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));
        Log.d(TAG, "params = " + requestParams.toString());
        Map<String, List<String>> headers = new HashMap<>();
        List<String> contentTypes = new ArrayList<>();
        contentTypes.add("application/json");
        headers.put("Accept", contentTypes);
        // A fresh list is built so the two headers do not share one mutable list.
        contentTypes = new ArrayList<>();
        contentTypes.add("application/json");
        headers.put("Content-type", contentTypes);
        // The result is read on the very next lines, so execute returns only after the request has
        // finished.
        RESTMethodResult result = RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_PER_INCIDENCE, RESTMethods.POST, headers, requestParams, null).execute(mContext);

        Log.d(TAG, "getIncidentDocumentSyncMethod result code = " + result.getStatusCode());
        // Stays 0 unless the status is 200, so a non-200 response can never be turned into
        // HTTP_NEXT_PAGE.
        int lastBatchSize = 0;
        int responseHttpCode = result.getStatusCode();
        if (result.getStatusCode() == 200) {
            lastBatchSize = updateContentProvider(result);
            // Runs only after a 200 merge, including when the merge returned 0 because its batch
            // failed.
            DocumentUtils.borrarArchivosFisicos(mContext, null);
        }
        if (result.getStatusCode() == -1) { //Sin conexion: se responde como si fuera un 200
            currentCallback.send(200);
        } else {
            // With a page size of N, a reply of N or more documents reports HTTP_NEXT_PAGE so the
            // caller asks again; N-1 documents reports a plain 200 and ends the paging.
            if (result.getStatusCode() == 200 && lastBatchSize >= EPCTrackerUtils.HTTP_PAGE_SIZE) {
                responseHttpCode = EPCTrackerUtils.HTTP_NEXT_PAGE;
            }
            currentCallback.send(responseHttpCode);
        }
    }

    /**
     * Maps one server document to provider column values. A column is set only when its source
     * field is present, so on update the stored value stays. FLAGDIRTY, VERSIONDOCUMENTO and
     * ETIQUETADOCUMENTO are written every time, and MULTIMEDIA whenever a remote path exists.
     */
    private ContentValues getDocumentIncidenceContentValuesFromObject(Documentomultimediaincidencia document) {
        ContentValues documentContentValues = new ContentValues();
        if (document.getBorrado() != null ){
            // The column is written only when the flag is known, so an update without it keeps the
            // stored deleted state.
            documentContentValues.put("DOCUBORRADO", (document.getBorrado() == true) ? 1 : 0);
        }
        Long codIncidenciaMovil = null ;
        // The local incident id comes from the mobile code if the server echoed one; otherwise it
        // is looked up by the server incident code.
        if ((document.getIncidencia() != null)){
            if (document.getIncidencia().getCodIncidenciaMovil() != null ){
                codIncidenciaMovil = document.getIncidencia().getCodIncidenciaMovil();
                documentContentValues.put("CODINCIDENCIAASOCIADA", codIncidenciaMovil);
            }
            if (document.getIncidencia().getCodIncidencia() != null){
                documentContentValues.put("CODINCIDENCIAASOCIADASOURCE", document.getIncidencia().getCodIncidencia());
                if (codIncidenciaMovil == null ){
                    Long  incId = DBIncidence.lookupRawIncident(mContext.getContentResolver(), document.getIncidencia().getCodIncidencia());
                    // When no local incident matches, CODINCIDENCIAASOCIADA is left out: an insert
                    // gets the column's default and an update keeps the stored value.
                    // CODINCIDENCIAASOCIADASOURCE is still written.
                    if(incId.equals(DBIncidence.INCIDENT_NOT_FOUND)){
                        Log.e(TAG,"No se ha encontrado incidencia localmente con el id " +  document.getIncidencia().getCodIncidencia());
                    }
                    else {
                        documentContentValues.put("CODINCIDENCIAASOCIADA", incId);
                    }
                }
            }else {
                Log.e(TAG,"document.getIncidencia().getCodIncidencia() Viene a NULL");
            }
        } else {
            Log.e(TAG,"getDocumentIncidenceContentValuesFromObject: No llega incidencia");
        }
        if(document.getCodDocumento() != null){
            // SOURCEID holds the server document code.
            documentContentValues.put("SOURCEID", document.getCodDocumento());
        }

        if(document.getFechaCreacion() !=null){
            // Stored as milliseconds, the same unit used for the modification-time cursors.
            documentContentValues.put("FECHADOCUMENTO",DateFormat.getMilisegundos(document.getFechaCreacion()));
        }

        if(document.getRutaDocumento() != null){
            documentContentValues.put("RUTAREMOTA", document.getRutaDocumento());

        }

        if(document.getSubidoEnWeb() != null){
            documentContentValues.put("FUENTEDOCUMENTO", document.getSubidoEnWeb());
        }

        if (document.getNombreDocumento() != null) {
            documentContentValues.put("RUTAPREVIEWDOCUMENTO", document.getNombreDocumento());
        }

        if (document.getUsuario() != null) {
            documentContentValues.put("AUTORDOCUMENTO", document.getUsuario().getIdUsuario());
        }

        // Every row written from a server document is marked not dirty.
        documentContentValues.put("FLAGDIRTY",  0);
        if (document.getVersion() == null) {
            // A missing version counts as 1, the same default updateContentProvider uses when it
            // reads the stored version.
            documentContentValues.put("VERSIONDOCUMENTO", 1);
        } else {
            documentContentValues.put("VERSIONDOCUMENTO", document.getVersion());
        }

        if (document.getEtiquetadocumentosproyecto() != null){
            Long etiquetaId = document.getEtiquetadocumentosproyecto().getCodEtiqueta();
            documentContentValues.put("ETIQUETADOCUMENTO", etiquetaId);
        } else {
            // putNull rather than omitting the key, so an update clears a tag the server no longer
            // sends.
            documentContentValues.putNull("ETIQUETADOCUMENTO");
        }


        // Without RUTAREMOTA the type is unknown, so MULTIMEDIA is left as stored (0 on insert).
        if (documentContentValues.get("RUTAREMOTA") == null)
            return documentContentValues;
        // The path is lowercased first, so the extension lookup is case-insensitive.
        String ruta =  documentContentValues.get("RUTAREMOTA").toString().toLowerCase();
        // Takes the text after the last dot: "docs/Foto.JPG" gives "jpg". A path without a dot
        // gives lastIndexOf -1, so the whole path becomes the "extension". A path ending in a dot
        // gives an empty string.
        String ext = ruta.substring(ruta.lastIndexOf('.') + 1);
        // An empty extension, from a trailing dot, is classed as non-multimedia in the else
        // branch.
        if (!ext.isEmpty()) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(ext);
            // An extension the platform map does not know gives no type and is stored as 0.
            if (type == null) {
                documentContentValues.put("MULTIMEDIA", 0);

            } else if (!ext.equalsIgnoreCase("3gpp") && type.contains("video")) {
                documentContentValues.put("MULTIMEDIA", 1);

            } else if (!ext.equalsIgnoreCase("3gpp") && !type.contains("audio")) {
                if (type.contains("image")) {
                    documentContentValues.put("MULTIMEDIA", 1);
                } else {
                    documentContentValues.put("MULTIMEDIA", 0);
                }
            } else {
                documentContentValues.put("MULTIMEDIA", 0);
            }
        } else {
            documentContentValues.put("MULTIMEDIA", 0);

        }

        return documentContentValues;
    }

    /**
     * Merges the server page into the provider and returns the number of documents in the page.
     * The caller compares this count with the page size. New documents are inserted at once;
     * updates and mention relinks are queued and applied in one batch after the loop. Preference
     * cursors and the notification are handled last.
     */
    private int updateContentProvider(RESTMethodResult<RESTIncidentDocumentList> result) {
        boolean notify = false;
        // The stored modification cursor is the starting maximum and only moves up in the loop, so
        // the value saved at the end is never older than the stored one.
        Long longLastUpdateLocal = Long.valueOf(mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getString(mContext.getString(R.string.last_update_document_incidents), "0"));
        Long longLastId = Long.valueOf(0);
        // -1 means no document carrying a mobile code was seen in this page.
        Long longLastUpdateSent = Long.valueOf(-1);
        int mentionUpdateCount = 0;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        int resultsSize = 0;
        // A missing result or resource returns 0, which the caller treats as a short page.
        if (result == null) {
            return resultsSize;
        }
        if (result.getResource() ==  null) {
            return resultsSize;
        }
        try {
            List<Documentomultimediaincidencia> docList = result.getResource().getIncidentDocumentsList();
            // Counts null entries too, so the returned size is the raw page length used for
            // paging.
            resultsSize = docList.size();
            for( Documentomultimediaincidencia document : docList){
                if (document != null) {
                    ContentValues incidentDocumentContentValues = getDocumentIncidenceContentValuesFromObject(document);
                    Long docId;
                    // True when a local row already exists for this server code.
                    boolean newMention = !DBDocument.lookupRawDocument(mContext.getContentResolver(), document.getCodDocumento(), DBDocument.DocumentEntity.INCIDENT_DOCUMENT).equals(DBDocument.RAW_DOCUMENT_NOT_FOUND);
                    // A mobile code means the document is known on this device by its local id.
                    // Its time moves both cursors, but it never sets last_id.
                    if (document.getCodDocumentoMovil() != null){
                        docId = document.getCodDocumentoMovil();
                        if (document.getFechaModificacion() != null) {
                            if (longLastUpdateLocal < document.getFechaModificacion().getTime()) {
                                longLastUpdateLocal = document.getFechaModificacion().getTime();
                            }
                        }
                        if (document.getFechaModificacion() != null) {
                            if (longLastUpdateSent < document.getFechaModificacion().getTime()) {
                                longLastUpdateSent = document.getFechaModificacion().getTime();
                            }
                        }
                    }
                    else{
                        // Without a mobile code the local row is found by server code.
                        // RAW_DOCUMENT_NOT_FOUND leads to an insert below.
                        docId = DBDocument.lookupRawDocument(mContext.getContentResolver(), document.getCodDocumento(),DBDocument.DocumentEntity.INCIDENT_DOCUMENT);
                        if (document.getFechaModificacion() != null) {
                            if (longLastUpdateLocal < document.getFechaModificacion().getTime()) {
                                longLastUpdateLocal = document.getFechaModificacion().getTime();
                            }
                        }
                        // Overwritten on each such document, so the value kept is the last one in
                        // page order, not the largest.
                        longLastId = document.getCodDocumento();

                    }
                    // Not found locally, so a new row is inserted.
                    if(docId.equals(DBDocument.RAW_DOCUMENT_NOT_FOUND)){
                        // A deleted document that never existed locally does not raise a
                        // notification.
                        notify = Boolean.TRUE.equals(document.getBorrado()) ? notify : true; //no notificar si es borrado aunque no exista.
                        Uri uri = EPCTrackerContentProvider.CONTENT_URI_DOCUMENT;
                        SharedPreferences options = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
                        if(!options.getBoolean(mContext.getString(R.string.principalview_dialog_update), true)){
                            // When the update-dialog preference is false, a document is marked new
                            // unless its author is the current user. A document with no user
                            // counts as new. When the preference is true or missing, it is never
                            // marked new.
                            incidentDocumentContentValues.put("DOCUNUEVO", (document.getUsuario() == null || !document.getUsuario().getIdUsuario().equals(Long.valueOf(UtilUsuario.getIDUsuario(mContext)))));
                        }else{
                            incidentDocumentContentValues.put("DOCUNUEVO", 0);
                        }
                        incidentDocumentContentValues.put("FLAGDOCUMENTOOFFLINE", 0);
                        // Inserted directly, not queued, because the new row id is needed right
                        // away for the mention update that follows.
                        uri = mContext.getContentResolver().insert(uri, incidentDocumentContentValues);
                        String attId =uri.getLastPathSegment();

                        //Actualizamos todas las menciones locales que estuvieran a la espera de que se creara el documento y les asociamos el id local recien creado.
                        ContentValues mentionContentValues = new ContentValues();
                        mentionContentValues.put("INCIDENCIA_RELACIONADA", attId);
                        // Mentions waiting for this server code get the new local id once the
                        // batch runs.
                        ContentProviderOperation op =  ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS).
                                withValues(mentionContentValues).
                                withSelection("INCIDENCIA_RELACIONADA_SOURCE = ?", new String[]{document.getCodDocumento().toString()}).
                                withYieldAllowed(true).
                                build();
                        operations.add(op);
                        mentionUpdateCount += 1;

                    } else {
                        // Existing row: queued as an update by its local id.
                        Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, docId);

                        // Stays 1 if no row is returned, matching the default version used when
                        // mapping.
                        int actualDocumentVersion = 1;
                        Cursor cursorDoc = mContext.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, new String[]{"VERSIONDOCUMENTO"}, "_id = ?", new String[]{docId.toString()}, null);
                        if (cursorDoc != null) {
                            if (cursorDoc.moveToFirst()) {
                                actualDocumentVersion = cursorDoc.getInt(cursorDoc.getColumnIndexOrThrow("VERSIONDOCUMENTO"));
                            }
                            cursorDoc.close();
                        }
                        // RUTADOCUMENTO is cleared only for a non-deleted document with no mobile
                        // code whose server version is higher. Example: stored 2, server 3 clears
                        // it; server 2 does not. The version is unboxed here, so a document
                        // reaching this branch must carry one.
                        if (!Boolean.TRUE.equals(document.getBorrado()) && document.getCodDocumentoMovil() == null && (document.getVersion() > actualDocumentVersion)){
                            incidentDocumentContentValues.putNull("RUTADOCUMENTO");
                        }
                        ContentProviderOperation op = ContentProviderOperation.newUpdate(uri).
                                withValues(incidentDocumentContentValues).
                                withYieldAllowed(true).
                                build();
                        operations.add(op);
                        notify = true;
                        // No row was found by server code, so the row was reached through its
                        // mobile code. Mentions pointing at that local id are given the server
                        // code.
                        if (!newMention) {
                            //Actualizamos todas las menciones que estuvieran a la espera de que se creara el documento y les asociamos el cod que nos devuelven ahora.
                            ContentValues mentionContentValues = new ContentValues();
                            mentionContentValues.put("INCIDENCIA_RELACIONADA_SOURCE", document.getCodDocumento());
                            op =  ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS).
                                    withValues(mentionContentValues).
                                    withSelection("INCIDENCIA_RELACIONADA = ?", new String[]{docId.toString()}).
                                    withYieldAllowed(true).
                                    build();
                            operations.add(op);
                            mentionUpdateCount += 1;
                        }

                    }

                    SharedPreferences options = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
                    if (!Boolean.TRUE.equals(document.getBorrado())) {
                        // Unread marking happens only when the update-dialog preference is
                        // explicitly false, the same condition used for DOCUNUEVO.
                        if (!options.getBoolean(mContext.getString(R.string.principalview_dialog_update), true)) {
                            Incidences.markAsUnread(mContext, document.getIncidencia().getCodIncidencia(), document.getFechaModificacion());
                        }
                    }
                    if(Boolean.TRUE.equals(document.getBorrado())){
                        //Si el usuario estaba mencionado en el documento borrado, se decrementa la mencion de la incidencia.
                        Long attMobileId = DBDocument.lookupRawDocument(mContext.getContentResolver(), document.getCodDocumento(), DBDocument.DocumentEntity.INCIDENT_DOCUMENT);
                        List<Long> idMentionedDocList = DBMentionedDocuments.getMentionedUsersByDocument(mContext, QueuedMessage.RoomType.INCIDENCE, attMobileId);
                        Long idUser = UtilUsuario.getIDUsuario(mContext);
                        if (idMentionedDocList.contains(idUser)) {
                            DBIncidence.decreaseSourceMention(mContext.getContentResolver(), document.getIncidencia().getCodIncidencia());
                        }
                    } else {
                        // For a live document, the incident's read state is checked again and its
                        // general timestamp is moved to the document's modification time.
                        Long rawIncidence = DBIncidence.lookupRawIncident(mContext.getContentResolver(), document.getIncidencia().getCodIncidencia());
                        Incidences.checkIfRead(mContext, rawIncidence);
                        Incidences.updateGeneralTimestampOnly(mContext,document.getIncidencia().getCodIncidencia(), document.getFechaModificacion());
                    }
                }

            }
            try {
                // All pending updates are applied once, after the loop. On failure the error is
                // logged and 0 is returned before the cursors are saved; inserts already made in
                // the loop stay.
                mContext.getContentResolver().applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", operations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
                // Returning 0 skips the cursor saving below, so the next request sends the same
                // cursors.
                return 0;
            }
            if (mentionUpdateCount > 0) { //Realizar sync en caso de que haya habido menciones pendientes.
                // Runs only after the batch applied, so the follow-up mention sync sees the
                // relinked rows.
                EPCTrackerServiceHelper.getInstance(mContext).getDocumentMentionsSync();
            }
        }catch(IOException e){
            e.printStackTrace();
            // A failure reading the document list also returns 0 without moving any cursor.
            return 0;
        }
        // longLastUpdateLocal starts from the stored value (default 0), so this block runs unless
        // that stored value is -1 and no document with a mobile code was seen.
        if (longLastUpdateLocal != -1L || longLastUpdateSent != -1L) {
            SharedPreferences options = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            long lastDateSent = Long.valueOf(options.getString(mContext.getString(R.string.last_update_document_incidents_sent), "0"));
            // The sent cursor is only ever raised, never lowered.
            if (longLastUpdateSent > lastDateSent) {
                SharedPreferences.Editor editor = options.edit();
                editor.putString(mContext.getString(R.string.last_update_document_incidents_sent), longLastUpdateSent.toString());
                editor.apply();
            }
            // Only on the last, short page does the modification cursor jump to the sent cursor.
            // Example: stored 100, a server-only document at 400 and one with a mobile code at 500
            // give 400, raised to 500. On a full page it stays 400, so the next page still starts
            // there.
            if (resultsSize < EPCTrackerUtils.HTTP_PAGE_SIZE && longLastUpdateLocal < longLastUpdateSent) {
                longLastUpdateLocal = longLastUpdateSent;
            }
            // Zero means no document without a mobile code came in, so the previously saved
            // last_id is kept.
            if(!longLastId.equals(Long.valueOf(0))) {
                SharedPreferences.Editor editor = options.edit();
                editor.putString(mContext.getString(R.string.last_update_document_incidents_sent_id), longLastId.toString());
                editor.apply();
            }
            SharedPreferences.Editor editor = options.edit();
            editor.putString(mContext.getString(R.string.last_update_document_incidents), longLastUpdateLocal.toString());
            editor.apply();
        }
        if (notify) {
            SharedPreferences options = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // The notification is raised only while the logged preference is true. Otherwise the
            // merge stays silent.
            if (options.getBoolean(mContext.getString(R.string.logged), false)) {
                EPCTrackerNotificationManager.generateNotificationNewDocumentIncidence(mContext, true);
            }
        }

        // Returned even when the batch queue was empty, so a page of nulls still counts toward the
        // page-size check.
        return resultsSize;
    }

}
