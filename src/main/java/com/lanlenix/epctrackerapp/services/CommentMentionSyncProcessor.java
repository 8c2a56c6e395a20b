/*
 * Sends comment mentions changed on the device to the server in one POST and merges the page of
 * mentions it returns into the mentioned-comments provider table. syncMentions builds the JSON
 * body and the paging parameters, runs the REST call and, on 200, hands the result to
 * updateContentProvider. That method turns each mention into ContentValues, chooses insert or
 * update by finding the local row, applies everything in one batch and then moves the stored
 * markers forward. Those SharedPreferences markers (last_sync, last_id) are the state shared
 * between calls: each run reads what the previous run saved, and the callback's next-page code
 * tells the caller to run again.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Mencioncomentarios;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTCommentMentionList;
import com.lanlenix.epctrackerapp.sqlite.DBActivityComment;
import com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment;
import com.lanlenix.epctrackerapp.sqlite.DBMentionedComments;
import com.lanlenix.epctrackerapp.sqlite.DBMentionedDocuments;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;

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
 * Manages update processes for comments mentions
 */
class CommentMentionSyncProcessor {

    private static final String TAG = "ComMentionSyncProcessor";
    /**
     * Used for every SharedPreferences read, string resource lookup and ContentResolver call, so
     * the processor does nothing without it.
     */
    private Context mContext;

    /**
     * Constructor with the app context needed
     * @param ctx
     */
    CommentMentionSyncProcessor(Context ctx){
        Log.v(TAG, "CommentMentionSyncProcessor");
        this.mContext = ctx;
    }

    /**
     * Sends the locally updated comment mentions and stores the ones received from the server
     * @param callback
     */
    void syncMentions(IRESTBaseCallback callback) {
        Log.v(TAG, "syncMentions");
        // Mentions edited locally that still have to be uploaded; when this is null or empty no
        // "mentions" parameter is sent and the request only pulls from the server.
        List<Mencioncomentarios> lstToSend = DBMapper.getUpdatedMentionComments(this.mContext);
        ObjectMapper mapper = new ObjectMapper();
        int resourceCount = 0;

        // Null fields and null map values are left out of the JSON, so the server receives only
        // the fields that are set.
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES,false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        final StringWriter writer = new StringWriter();

        if (mapper.canSerialize(Mencioncomentarios.class)) {
            if (lstToSend != null && lstToSend.size() > 0){
                try {
                    // If serialization throws, the exception is only printed and the request still
                    // goes ahead with whatever the writer holds.
                    mapper.writeValue(writer, lstToSend);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "writer.toString(): " + writer.toString());
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        SharedPreferences preferences = this.mContext.getSharedPreferences(
                this.mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

        // This uses the same non-empty test as the serialization step, so the parameter is added
        // only when the writer was filled.
        if (lstToSend != null && lstToSend.size()>0)
            params.add(new BasicNameValuePair("mentions", writer.toString()));

        // last_sync is a millisecond timestamp stored as a string by updateContentProvider; "0" on
        // the first run asks for everything.
        params.add(new BasicNameValuePair("last_sync",
                preferences.getString(this.mContext.getString(R.string.last_update_comment_mentions), "0")));
        // last_id is the server id saved by updateContentProvider for the last server-created
        // mention; together with last_sync it forms the paging cursor.
        params.add(new BasicNameValuePair("last_id",
                preferences.getString(this.mContext.getString(R.string.last_update_comment_mentions_sent_id),"0")));
        params.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));

        Log.d(TAG, "params = " + params.toString());

        //Header management
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        List<String> lstAcceptedTypes = new ArrayList<String>();
        lstAcceptedTypes.add("application/json");
        headers.put("Accept", lstAcceptedTypes);
        List<String> lstContentType = new ArrayList<String>();
        lstContentType.add("application/json");
        headers.put("Content-type", lstContentType);

        //Methods creation
        RESTMethodResult<RESTCommentMentionList> core = RESTMethodFactory.getInstance(mContext).getRestMethod(
                EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS, RESTMethods.POST,
                headers, params, null).execute(mContext);
        // execute returns the finished result, so the status code and resource can be read right
        // away.
        Log.d(TAG, "syncMentions result code = " + core.getStatusCode());

        // Only a 200 response is parsed; for any other status resourceCount stays 0.
        if (core.getStatusCode() == HttpStatus.SC_OK) {
            resourceCount = updateContentProvider(core);
        }

        // The REST layer's -1 status is reported as 200. A 200 carrying a full page (count at
        // least HTTP_PAGE_SIZE) becomes HTTP_NEXT_PAGE so the caller calls again. A shorter page,
        // or any other status, is passed through unchanged.
        if (core.getStatusCode() == -1)
            callback.send(HttpStatus.SC_OK);
        else if (core.getStatusCode() == HttpStatus.SC_OK && resourceCount >= EPCTrackerUtils.HTTP_PAGE_SIZE)
            callback.send(EPCTrackerUtils.HTTP_NEXT_PAGE);
        else
            callback.send(core.getStatusCode());
    }

    /**
     * Update the mentioned comments table with data received from the server
     * @param core HttpCore response object
     * @return number of mentions received
     */
    private int updateContentProvider(RESTMethodResult<RESTCommentMentionList> core) {
        // Newest update time among mentions that carry a mobile code (rows sent from this device);
        // -1 means none was seen.
        Long dSourceUpdates;
        // Starts from the stored last_sync and is raised only by mentions without a mobile code,
        // so it never moves backwards.
        Long dMaxUpdate;
        // Holds the id of the last server-created mention in list order, not a computed maximum;
        // it stays 0 when the page has none.
        Long dIdMayor = (long) 0;
        int resourceCount;
        ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
        List<Mencioncomentarios> lstMencioncomentarios;
        SharedPreferences preferences = this.mContext.getSharedPreferences(
                this.mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

        dMaxUpdate = Long.valueOf(preferences.getString(
                this.mContext.getString(R.string.last_update_comment_mentions), "0"));
        dSourceUpdates = (long) -1;

        // Preferences are read before these guards; a null result or resource makes the method
        // return 0, so the caller never asks for a next page.
        if (core == null) return 0;
        if (core.getResource() == null) return 0;

        try {
            // getCommentMentions can throw IOException, which is caught below; nothing has been
            // written to the provider at that point.
            lstMencioncomentarios = core.getResource().getCommentMentions();
            // The count includes null entries, which are skipped in the loop, because the caller
            // uses it only for paging.
            resourceCount = lstMencioncomentarios.size();
            for (Mencioncomentarios oMencioncomentarios : lstMencioncomentarios) {
                if (oMencioncomentarios != null) {
                    ContentValues cv = getCommentMentionsValuesFromObject(oMencioncomentarios);
                    // When the server returns the local row id (the mobile code), that id is used
                    // directly as the row to update.
                    Long dRawMentionId = oMencioncomentarios.getCodMencionMovil();

                    if (dRawMentionId == null) {
                        // Without a mobile code the local row is looked up by server id and by
                        // kind: "ACTIVITY" when an activity comment is attached, otherwise
                        // "INCIDENCE".
                        dRawMentionId = DBMentionedComments.lookUpForRawMention(
                                mContext.getContentResolver(),
                                oMencioncomentarios.getId(),
                                (oMencioncomentarios.getComentariosactividad() != null)?
                                        "ACTIVITY" : "INCIDENCE");

                        if (oMencioncomentarios.getFechaActualizacion() != null) {
                            if (dMaxUpdate < oMencioncomentarios.getFechaActualizacion().getTime())
                                dMaxUpdate = oMencioncomentarios.getFechaActualizacion().getTime();
                        }
                        dIdMayor = oMencioncomentarios.getId();
                    } else {
                        if (oMencioncomentarios.getFechaActualizacion() != null) {
                            if (dSourceUpdates < oMencioncomentarios.getFechaActualizacion().getTime())
                                dSourceUpdates = oMencioncomentarios.getFechaActualizacion().getTime();
                        }
                    }
                    // The not-found sentinel from DBMentionedDocuments leads to an insert; any
                    // other id updates the row at that id appended to the table URI.
                    if (dRawMentionId.equals(DBMentionedDocuments.RAW_MENTION_NOT_FOUND)) {
                        // Yielding lets the provider let other work through between operations of
                        // a long batch.
                        cpo.add(ContentProviderOperation.newInsert(
                                EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS)
                                .withValues(cv)
                                .withYieldAllowed(true).build());
                    } else {
                        cpo.add(ContentProviderOperation.newUpdate(
                                ContentUris.withAppendedId(
                                        EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS,
                                        dRawMentionId))
                                .withValues(cv)
                                .withYieldAllowed(true).build());
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

        try {
            // All inserts and updates are applied in one batch. A failure here returns 0 before
            // the markers below are saved.
            this.mContext.getContentResolver().applyBatch(
                    "com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", cpo);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            return 0;
        }
        // dMaxUpdate starts from the stored value, so in practice this block runs after every
        // successful batch.
        if (dMaxUpdate != -1 || dSourceUpdates != -1){
            preferences = this.mContext.getSharedPreferences(
                    this.mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                    Context.MODE_PRIVATE);

            try {
                // The "sent" marker only moves forward: dSourceUpdates is written only when it is
                // newer than the stored value.
                Long dActUpdateSaved = Long.valueOf(
                        preferences.getString(this.mContext.getString(
                                R.string.last_update_comment_mentions_sent),"0"));
                if (dSourceUpdates > dActUpdateSaved)
                    preferences.edit().putString(this.mContext.getString(
                            R.string.last_update_comment_mentions_sent), dSourceUpdates.toString()).apply();
                // On a short, final page, echoed local mentions can push last_sync past them. For
                // example, with dMaxUpdate 1000, dSourceUpdates 1500 and 10 items, last_sync
                // becomes 1500; on a full page it stays 1000 so the remaining pages are still
                // fetched.
                if (core.getResource().getCommentMentions().size() < EPCTrackerUtils.HTTP_PAGE_SIZE && dMaxUpdate < dSourceUpdates)
                    dMaxUpdate = dSourceUpdates;
                // last_id is saved only when the page held at least one server-created mention.
                if (dIdMayor != 0)
                    preferences.edit().putString(this.mContext.getString(
                            R.string.last_update_comment_mentions_sent_id), dIdMayor.toString()).apply();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // last_sync is saved even when the IOException from the second getCommentMentions call
            // was caught above.
            preferences.edit().putString(this.mContext.getString(
                    R.string.last_update_comment_mentions), dMaxUpdate.toString()).apply();
        }
        return resourceCount;
    }

    /**
     * Convert a Mencioncomentarios object into ContentValues
     * @param oMencionComentarios Object to convert
     * @return ContentValues with the object transformed
     */
    private ContentValues getCommentMentionsValuesFromObject(Mencioncomentarios oMencionComentarios) {
        ContentValues cv = new ContentValues();

        // This assumes tipoEntidad and usuario are non-null; a null throws NullPointerException,
        // which the IOException handler in updateContentProvider does not catch.
        cv.put("TIPO_MENCION", oMencionComentarios.getTipoEntidad().toUpperCase());
        cv.put("SOURCE_ID",oMencionComentarios.getId());
        cv.put("USUARIO", oMencionComentarios.getUsuario().getIdUsuario());
        cv.put("BORRADO", oMencionComentarios.getBorrado());
        // Every row stored from a server response gets DIRTY set to 0.
        cv.put("DIRTY", 0);

        // The server comment code is always stored; the local comment row id is added only when
        // that comment already exists on the device, otherwise the link is left empty.
        if (oMencionComentarios.getComentariosactividad() != null){
            cv.put("ACTIVIDAD_RELACIONADA_SOURCE",
                    oMencionComentarios.getComentariosactividad().getCodComentario());
            long lActId = DBActivityComment.lookupRawComment(mContext.getContentResolver(),
                    oMencionComentarios.getComentariosactividad().getCodComentario());
            if (lActId != DBActivityComment.RAW_COMMENT_NOT_FOUND)
                cv.put("ACTIVIDAD_RELACIONADA", lActId);
        }

        // The incidence link is filled the same way and is independent of the activity link, so a
        // mention can get both.
        if (oMencionComentarios.getComentariosincidencia() != null){
            cv.put("INCIDENCIA_RELACIONADA_SOURCE",
                    oMencionComentarios.getComentariosincidencia().getCodComentario());
            long lIncId = DBIncidenceComment.lookupRawComment(mContext.getContentResolver(),
                    oMencionComentarios.getComentariosincidencia().getCodComentario());
            if (lIncId != DBIncidenceComment.RAW_COMMENT_NOT_FOUND)
                cv.put("INCIDENCIA_RELACIONADA", lIncId);
        }
        return cv;
    }
}
