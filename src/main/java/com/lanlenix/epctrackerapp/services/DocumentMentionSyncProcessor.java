/*
 * Synchronises document mentions with the server in both directions. Locally modified mentions are
 * serialised to JSON and posted along with the stored sync watermarks, and the server answers with
 * a page of mentions. Each returned mention is queued as an insert or update for the
 * mentioned-documents provider and applied in one batch. Activity and incidence mention counters
 * are changed directly while the page is walked. The watermarks live in shared preferences, are
 * advanced after the batch succeeds and are read by the next request, so successive calls page
 * forward in order.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Menciondocumentos;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTDocumentMentionList;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBDocument;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBMentionedDocuments;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The only field is the context; all sync state (watermarks and flags) is read from and written to
 * the PREFERENCES_EPCTRACKER preferences file rather than held in fields.
 */
class DocumentMentionSyncProcessor {
    private static final String TAG = "DocMentionSyncProcessor";
    private Context mContext;

    DocumentMentionSyncProcessor(Context context){
        Log.v(TAG,"DocumentMentionSyncProcessor");
        this.mContext = context;
    }

    /**
     * Runs one blocking request/response round and calls callback.send exactly once. A status of
     * -1 is reported as HTTP_OK, and a 200 whose page filled HTTP_PAGE_SIZE is reported as
     * HTTP_NEXT_PAGE. Any other status is passed through unchanged.
     */
    void syncMentions(IRESTBaseCallback callback) {
        Log.v(TAG,"syncMentions");
        List<Menciondocumentos> updatedMentions = DBMapper.getUpdatedMentionDocuments(mContext);

        //make array of modified mentions if exists
        ObjectMapper notesMapper = new ObjectMapper();
        // Null fields and null map values are left out of the JSON, so only populated mention
        // fields are sent.
        notesMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES,false);
        notesMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        StringWriter stringWriter = new StringWriter();

        // When Jackson cannot serialise the entity type the writer stays empty, yet the mentions
        // parameter below is still added whenever modified mentions exist.
        if(notesMapper.canSerialize(Menciondocumentos.class)){
            if(updatedMentions != null && updatedMentions.size() > 0) {
                try {
                    // The whole list is written as a single JSON array into the writer.
                    notesMapper.writeValue(stringWriter, updatedMentions);
                } catch (IOException e) {
                    // After a failure the stack trace is printed and the request still goes out
                    // with whatever text the writer holds.
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "writer.toString(): " + stringWriter.toString());

        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), mContext.MODE_PRIVATE);

        // With no local changes the parameter is omitted, so the request only pulls new data.
        if(updatedMentions != null && updatedMentions.size() > 0)
            params.add(new BasicNameValuePair("mentions", stringWriter.toString()));
        // Holds a millisecond timestamp taken from getFechaActualizacion().getTime() in
        // updateContentProvider; it is "0" before any page has been stored.
        params.add(new BasicNameValuePair("last_sync", (preferences.getString(mContext.getString(R.string.last_update_mentions),"0"))));
        // Holds the server id of the last server-originated mention in the previously applied
        // page, or "0" if none has been stored.
        params.add(new BasicNameValuePair("last_id", (preferences.getString(mContext.getString(R.string.last_update_mentions_sent_id),"0"))));
        params.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));

        Log.d(TAG, "params = " + params.toString());

        // Header values are lists because the REST factory takes a multi-value header map; each
        // header here carries one value.
        Map<String,List<String>> headers = new HashMap<String, List<String>>();
        List<String> values1 = new ArrayList<String>();
        values1.add("application/json");
        headers.put("Accept", values1);
        List<String> values2 = new ArrayList<String>();
        values2.add("application/json");
        headers.put("Content-type", values2);

        // Executes synchronously on the calling thread, so syncMentions must not run on the main
        // thread.
        RESTMethodResult result = RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS,RESTMethods.POST,headers,params,null).execute(mContext);

        int syncRegisterCount = 0;
        Log.d(TAG, "syncMentions result code = " + result.getStatusCode());
        // Only a 200 response is applied locally; any other code leaves the database and
        // watermarks untouched.
        if(result.getStatusCode() == HttpURLConnection.HTTP_OK)
            syncRegisterCount = updateContentProvider(result);
        if(result.getStatusCode() == -1)
            callback.send(HttpURLConnection.HTTP_OK);
        else {
            // With HTTP_PAGE_SIZE 20, a page of 20 entries yields HTTP_NEXT_PAGE and a page of 7
            // yields 200. The count includes null entries.
            if (result.getStatusCode() == HttpURLConnection.HTTP_OK && syncRegisterCount >= EPCTrackerUtils.HTTP_PAGE_SIZE)
                callback.send(EPCTrackerUtils.HTTP_NEXT_PAGE);
            else
                callback.send(result.getStatusCode());
        }
    }

    /**
     * Applies one page of server mentions: it inserts or updates rows, adjusts counters, advances
     * the watermarks and may raise notifications. It returns the page's size, or 0 on a null result
     * or resource and on IOException; on IOException the batch and the watermarks are skipped.
     */
    private int updateContentProvider(RESTMethodResult<RESTDocumentMentionList> methodResult){
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), mContext.MODE_PRIVATE);
        // Seeded from the stored watermark so that the max computed below can only move it
        // forward.
        Long lastUpdateRegister = Long.valueOf(preferences.getString(mContext.getString(R.string.last_update_mentions),"0"));
        // -1 means no mention originating from this device has been seen in this page.
        Long lastUpdateSent = -1L;
        // 0 means no server-originated mention was seen, and then the stored last id is kept.
        Long lastUpdatedId = 0L;

        Long registerToUpdate;
        ContentValues registerValues;

        Usuario user = UtilUsuario.getUsuario(mContext);

        // Set by any mention addressed to the current user while the principalview_dialog_update
        // preference is false.
        boolean pendingNotification = false;

        // Reset for each mention; true marks a mention that came back carrying a local row id.
        boolean pendingSourceNotification = false;

        ArrayList<ContentProviderOperation> updateOperations = new ArrayList<>();

        if(methodResult == null)
            return 0;
        if(methodResult.getResource() == null)
            return 0;

        int pageSize = 0;
        try {
            //process results
            for (Menciondocumentos mentionModel: methodResult.getResource().getDocumentMentions()) {
                // Counted before the null check, so null entries still count toward the returned
                // page size.
                pageSize++;
                if (mentionModel != null) {
                    pendingSourceNotification = false;

                    registerValues = getDocumentMentionsValuesFromObject(mentionModel);

                    // A non-null value is used directly as the local row id in the update URI
                    // below; a null value means the row must be found by server id.
                    registerToUpdate = mentionModel.getCodMencionMovil();

                    if(registerToUpdate == null){
                        // Returns RAW_MENTION_NOT_FOUND when no local row has this server id,
                        // which sends the mention down the insert branch.
                        registerToUpdate = DBMentionedDocuments.lookUpForRawMention(mContext.getContentResolver(), mentionModel.getId());

                        if(mentionModel.getFechaActualizacion() != null) {
                            // Keeps the latest update time across the page, but only for mentions
                            // without a local id.
                            if (lastUpdateRegister < mentionModel.getFechaActualizacion().getTime())
                                lastUpdateRegister = mentionModel.getFechaActualizacion().getTime();
                        }
                        // Takes the id of the last such mention in page order, not the largest id.
                        lastUpdatedId = mentionModel.getId();
                    }else {
                        // Mentions carrying a local id advance a separate sent watermark. They do
                        // not raise the unread counter in the update branch.
                        pendingSourceNotification = true;
                        if(mentionModel.getFechaActualizacion() != null) {
                            if (lastUpdateSent < mentionModel.getFechaActualizacion().getTime())
                                lastUpdateSent = mentionModel.getFechaActualizacion().getTime();
                        }
                    }

                    // Insert branch: the mention has no local row yet.
                    if(registerToUpdate.equals(DBMentionedDocuments.RAW_MENTION_NOT_FOUND)) {
                        // Counters and notifications are only touched for mentions of the
                        // logged-in user.
                        if (mentionModel.getUsuario().getIdUsuario().equals(user.getIdUsuario())) {
                            // The preference defaults to true, so when it was never stored no
                            // notification is flagged and no unread counts are raised.
                            if (!mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true)) {
                                pendingNotification = true;
                            }
                            // Any entity type other than ACTIVITY, compared case-insensitively, is
                            // treated as an incidence.
                            if (mentionModel.getTipoEntidad().equalsIgnoreCase(QueuedMessage.RoomType.ACTIVITY.name())) {
                                // A mention that arrives already deleted is inserted but never
                                // counted.
                                if(!mentionModel.getBorrado() ) {
                                    if(mentionModel.getDocumentomultimediaactividad() != null) {
                                        DBActivity.increaseMention(mContext.getContentResolver(), mentionModel.getDocumentomultimediaactividad().getActividad().getCodActividad());
                                        if (!mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true)) {
                                            DBActivity.increaseNonReadMention(mContext.getContentResolver(), mentionModel.getDocumentomultimediaactividad().getActividad().getCodActividad());
                                        }
                                    }
                                }
                            } else {
                                if(!mentionModel.getBorrado() ) {
                                    if (mentionModel.getDocumentomultimediaincidencia() != null) {
                                        DBIncidence.increaseMention(mContext.getContentResolver(), mentionModel.getDocumentomultimediaincidencia().getIncidencia().getCodIncidencia());

                                        if (!mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true)) {
                                            DBIncidence.increaseNonReadMention(mContext.getContentResolver(), mentionModel.getDocumentomultimediaincidencia().getIncidencia().getCodIncidencia());
                                        }
                                    }
                                }
                            }
                        }

                        // Inserts are only queued here and run in the batch after the loop, while
                        // the counter changes above have already been written.
                        updateOperations.add(ContentProviderOperation.newInsert(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS).withValues(registerValues).withYieldAllowed(true).build());
                    } else {
                        // Update branch: the local row id is known, either from the server or from
                        // the lookup.
                        if (mentionModel.getUsuario().getIdUsuario().equals(user.getIdUsuario())) {
                            if (!mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true)) {
                                pendingNotification = true;
                            }
                            if (mentionModel.getTipoEntidad().equalsIgnoreCase(QueuedMessage.RoomType.ACTIVITY.name())) {
                                // Deleting an existing mention lowers the source mention counter
                                // of its activity.
                                if(mentionModel.getBorrado()) {
                                    DBActivity.decreaseSourceMention(mContext.getContentResolver(), mentionModel.getDocumentomultimediaactividad().getActividad().getCodActividad());
                                } else {
                                    long sourceDocument = DBDocument.lookupRawDocument(mContext.getContentResolver(), mentionModel.getDocumentomultimediaactividad().getCodDocumento(), DBDocument.DocumentEntity.ACTIVITY_DOCUMENT);
                                    // The query runs before the batch below, so it sees the stored
                                    // rows as they were before this page. Only a previously
                                    // deleted mention of this user on the document is counted
                                    // again.
                                    if(DBMentionedDocuments.isDeletedMentionedUser(mContext, QueuedMessage.RoomType.ACTIVITY, sourceDocument, user.getIdUsuario())) {
                                        DBActivity.increaseMention(mContext.getContentResolver(), mentionModel.getDocumentomultimediaactividad().getActividad().getCodActividad());
                                        // Mentions that came back from this device raise the total
                                        // but not the unread counter.
                                        if (!mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true) && !pendingSourceNotification) {
                                            DBActivity.increaseNonReadMention(mContext.getContentResolver(), mentionModel.getDocumentomultimediaactividad().getActividad().getCodActividad());
                                        }
                                    }
                                }
                            } else {
                                // Mirrors the activity handling for incidences.
                                if(mentionModel.getBorrado()) {
                                    DBIncidence.decreaseSourceMention(mContext.getContentResolver(), mentionModel.getDocumentomultimediaincidencia().getIncidencia().getCodIncidencia());
                                } else {
                                    long sourceDocument = DBDocument.lookupRawDocument(mContext.getContentResolver(), mentionModel.getDocumentomultimediaincidencia().getCodDocumento(), DBDocument.DocumentEntity.INCIDENT_DOCUMENT);
                                    if(DBMentionedDocuments.isDeletedMentionedUser(mContext, QueuedMessage.RoomType.INCIDENCE, sourceDocument, user.getIdUsuario())) {
                                        DBIncidence.increaseMention(mContext.getContentResolver(), mentionModel.getDocumentomultimediaincidencia().getIncidencia().getCodIncidencia());
                                        if (!mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true) && !pendingSourceNotification) {
                                            DBIncidence.increaseNonReadMention(mContext.getContentResolver(), mentionModel.getDocumentomultimediaincidencia().getIncidencia().getCodIncidencia());
                                        }
                                    }
                                }
                            }
                        }

                        // The id holds either codMencionMovil or the row found by server id.
                        Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS,registerToUpdate);

                        updateOperations.add(ContentProviderOperation.newUpdate(uri).withValues(registerValues).withYieldAllowed(true).build());
                    }
                }
            }
        } catch(IOException e){
            e.printStackTrace();
            return 0;
        }

        try {
            // A failed batch returns 0 before the preference watermarks below are advanced; the
            // counter changes made in the loop are kept.
            mContext.getContentResolver().applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", updateOperations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            return 0;
        }

        // lastUpdateRegister is seeded from the stored value (default 0), so this block runs
        // unless that value is -1 and no sent mention had a date.
        if(lastUpdateRegister != -1 || lastUpdateSent != -1) {
            preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), mContext.MODE_PRIVATE);
            long lastActualSentUpdate = Long.valueOf(preferences.getString(mContext.getString(R.string.last_update_mentions_sent),"0"));
            // The sent watermark is only ever raised, never lowered.
            if(lastUpdateSent > lastActualSentUpdate)
                preferences.edit().putString(mContext.getString(R.string.last_update_mentions_sent), lastUpdateSent.toString()).apply();
            // Example: a stored value of 1000, a server mention at 1500 and a sent mention at 2000
            // give register 1500 and sent 2000. Both are stored as 2000, because register is
            // raised to sent here.
            if(EPCTrackerUtils.HTTP_PAGE_SIZE > 0 && lastUpdateRegister < lastUpdateSent)
                lastUpdateRegister = lastUpdateSent;
            if(lastUpdatedId != 0)
                preferences.edit().putString(mContext.getString(R.string.last_update_mentions_sent_id), lastUpdatedId.toString()).apply();
            // Written each time the block runs, even when the value did not change.
            preferences.edit().putString(mContext.getString(R.string.last_update_mentions), lastUpdateRegister.toString()).apply();
        }

        // Notifications need the logged flag. Both activity and incidence notifications are
        // generated whichever type triggered them.
        if(pendingNotification && mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.logged), false)) {
            EPCTrackerNotificationManager.generateNotificationForActivityMention(mContext, true);
            EPCTrackerNotificationManager.generateNotificationForIncidenceMention(mContext, true);
        }

        // Counts every entry of the page, whether inserted, updated or null.
        return pageSize;
    }

    /**
     * Maps one server mention to provider column values, resolving the server document codes to
     * local document rows where they exist.
     */
    private ContentValues getDocumentMentionsValuesFromObject(Menciondocumentos menciondocumentos) {
        ContentValues registerValues = new ContentValues();

        registerValues.put("TIPO_MENCION", menciondocumentos.getTipoEntidad().toUpperCase());
        registerValues.put("SOURCE_ID",  menciondocumentos.getId());
        registerValues.put("USUARIO",  menciondocumentos.getUsuario().getIdUsuario());
        registerValues.put("BORRADO",  menciondocumentos.getBorrado());
        // These values come from the server response, so the stored row is written with DIRTY as
        // 0.
        registerValues.put("DIRTY",  0);

        long relatedDoc;
        // Activity and incidence documents are checked independently, so both column pairs can be
        // filled for one mention.
        if(menciondocumentos.getDocumentomultimediaactividad() != null) {
            registerValues.put("ACTIVIDAD_RELACIONADA_SOURCE", menciondocumentos.getDocumentomultimediaactividad().getCodDocumento());
            relatedDoc = DBDocument.lookupRawDocument(mContext.getContentResolver(), menciondocumentos.getDocumentomultimediaactividad().getCodDocumento(), DBDocument.DocumentEntity.ACTIVITY_DOCUMENT);
            // The local reference is set only when the document is already stored; otherwise only
            // the server code in the _SOURCE column is kept.
            if (relatedDoc != DBDocument.RAW_DOCUMENT_NOT_FOUND) {
                registerValues.put("ACTIVIDAD_RELACIONADA", relatedDoc);
            }
        }

        if(menciondocumentos.getDocumentomultimediaincidencia() != null) {
            registerValues.put("INCIDENCIA_RELACIONADA_SOURCE", menciondocumentos.getDocumentomultimediaincidencia().getCodDocumento());
            relatedDoc = DBDocument.lookupRawDocument(mContext.getContentResolver(), menciondocumentos.getDocumentomultimediaincidencia().getCodDocumento(), DBDocument.DocumentEntity.INCIDENT_DOCUMENT);
            if(relatedDoc != DBDocument.RAW_DOCUMENT_NOT_FOUND) {
                registerValues.put("INCIDENCIA_RELACIONADA", relatedDoc);
            }
        }

        return registerValues;
    }
}
