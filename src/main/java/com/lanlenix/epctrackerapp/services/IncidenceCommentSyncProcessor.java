/*
 * Two-way sync of incidence comments with the server. It gathers comments changed on this device,
 * posts them as JSON together with the stored last-sync time and last received id, and merges the
 * returned page into the local content provider. During the merge, unknown comments are inserted
 * at once and known ones are queued as batch updates. Mention counters and the incidence read
 * state are adjusted along the way. The shared preferences markers are read to build each request
 * and only advanced after a page is merged, so the next page request depends on the previous merge
 * having finished.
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

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Comentariosincidencia;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTIncidentCommentList;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment;
import com.lanlenix.epctrackerapp.sqlite.DBMentionedComments;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;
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

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Package-private worker that holds only a Context; every call reads and writes through that
 * context's content resolver and preferences.
 */
class IncidenceCommentSyncProcessor {

    private static final String TAG = "IncCommSyncProcessor";

    /**
     * Source of the content resolver, string resources and the EPCTracker preferences file used by
     * all three methods.
     */
    private Context mContext;

    IncidenceCommentSyncProcessor(Context context) {
        Log.v(TAG, "IncidenceCommentSyncProcessor");
        mContext = context;
    }

    // Sync comments: Send comments to the server and receive new and updated comments
    void syncIncidentComments(final IRESTBaseCallback commentsCallback) {
        Log.v(TAG, "syncIncidentComments");

        // Get dirty comments in the Content Provider
        List<Comentariosincidencia> commentincidentlist = DBMapper.getUpdatedIncidentComments(mContext);

        // Create a valid and readable json for post comments
        ObjectMapper mapper = new ObjectMapper();
        // Null fields and null map values are left out, so the server only receives fields that
        // are set on each comment.
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // The writer stays empty when there are no changed comments or when Jackson cannot
        // serialize the entity class.
        StringWriter writer = new StringWriter();
        if (mapper.canSerialize(Comentariosincidencia.class)) {
            try {
                if (commentincidentlist != null && commentincidentlist.size() > 0) {
                    // Write comments in json
                    mapper.writeValue(writer, commentincidentlist);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "writer.toString(): " + writer.toString());
        }

        // Create params
        List<NameValuePair> params = new ArrayList<>();
        // The same preferences file later receives the markers written by updateContentProvider.
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        if (commentincidentlist != null && commentincidentlist.size() > 0) {
            // The comments parameter is added only when something changed locally, so a plain
            // fetch sends just the markers and page size.
            params.add(new BasicNameValuePair("comments", writer.toString()));
        }
        // Missing markers default to "0", so the first sync asks from the start; last_id is the
        // server id saved after the previous merge.
        params.add(new BasicNameValuePair("last_sync", preferences.getString(mContext.getString(R.string.last_update_comment_incidents), "0")));
        params.add(new BasicNameValuePair("last_id", preferences.getString(mContext.getString(R.string.last_update_comment_incidents_sent_id), "0")));
        // The page size sent here is compared below with the number of returned comments to decide
        // whether another page is needed.
        params.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));
        Log.d(TAG, "params = " + params.toString());

        // Set HTTP headers
        Map<String, List<String>> headers = new HashMap<>();
        List<String> accept = new ArrayList<>();
        accept.add("application/json");
        headers.put("Accept", accept);
        List<String> contenttype = new ArrayList<>();
        contenttype.add("application/json");
        headers.put("Content-type", contenttype);

        // Execute POST incident comments sync method
        RESTMethodResult<RESTIncidentCommentList> result = RESTMethodFactory.getInstance(mContext).getRestMethod(
                EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT,
                RESTMethods.POST,
                headers,
                params, null).execute(mContext);
        Log.d(TAG, "getIncidentDocumentSyncMethod result code = " + result.getStatusCode());

        // 200 OK: Update content provider with comments response
        int commentsFetched = 0;
        if (result.getStatusCode() == HttpStatus.SC_OK) {
            commentsFetched = updateContentProvider(result);
        }

        // Status -1 is reported as OK; a full page means there may be more comments to fetch
        if (result.getStatusCode() == -1) {
            commentsCallback.send(HttpStatus.SC_OK);
        } else if (result.getStatusCode() == HttpStatus.SC_OK && commentsFetched >= EPCTrackerUtils.HTTP_PAGE_SIZE) {
            commentsCallback.send(EPCTrackerUtils.HTTP_NEXT_PAGE);
        } else {
            commentsCallback.send(result.getStatusCode());
        }
    }

    // Update comments in content provider
    private int updateContentProvider(RESTMethodResult<RESTIncidentCommentList> result) {
        // Starts from the stored marker and only moves forward to the newest update time seen, so
        // an older page never rewinds it.
        Long newLastUpdate = Long.valueOf(mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE).getString(mContext.getString(R.string.last_update_comment_incidents), "0"));
        // -1 means no comment already known on this device came back in this page; a real time
        // always replaces it.
        Long incidentCommentSentLastUpdate = -1L;
        // 0 means no server-only comment was received, which keeps the stored last_id unchanged.
        Long newLastCommentIdSync = 0L;
        // Collects row updates and mention relinks that are applied together after the loop.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // A missing result or resource returns 0, so the caller reports the status without asking
        // for another page.
        if (result == null) {
            return 0;
        }
        if (result.getResource() == null) {
            return 0;
        }

        try {
            List<Comentariosincidencia> incidentCommentList = result.getResource().getIncidentCommentList();
            int commentCount = incidentCommentList.size();
            // Server comment ids whose mention was already decreased in this page, so a duplicate
            // entry decreases it only once.
            List<Long> unmentionedCoreComments = new ArrayList<>();
            boolean commentSync = false;
            boolean newMentionFound = false;

            // Check each comment onto Content Provider.
            // Get mapping with source id 'cod_comentario' and get source ID raw value.
            // Create comments
            // Parse incident object to generate local ID from cod_incidencia
            for (Comentariosincidencia incidentComment : incidentCommentList) {
                // Null entries are skipped but still counted in commentCount, which drives the
                // next-page decision.
                if (incidentComment != null) {
                    ContentValues contentValues = getCommentIncidentContentValuesFromObject(incidentComment);
                    boolean isNewComment = false;

                    // Look for raw comment ID at comment cloud ContentProvider
                    Long rawCommentSourceId = DBIncidenceComment.lookupRawComment(mContext.getContentResolver(), incidentComment.getCodComentario());
                    if (rawCommentSourceId.equals(DBIncidenceComment.RAW_COMMENT_NOT_FOUND)) {
                        isNewComment = true;
                    }

                    // Get comment local ID from the mapping object
                    Long localCommentId = incidentComment.getCodComentarioMovil();
                    // If null look for a local comment ID from its server comment ID
                    if (localCommentId == null) {
                        // Look for raw comment ID at comment cloud ContentProvider
                        localCommentId = DBIncidenceComment.lookupRawComment(mContext.getContentResolver(), incidentComment.getCodComentario());
                        Log.d(TAG, "local_comment_id lookupRawComment = " + localCommentId);

                        if (incidentComment.getFechaActualizacion() != null) {
                            if (newLastUpdate < incidentComment.getFechaActualizacion().getTime()) {
                                newLastUpdate = incidentComment.getFechaActualizacion().getTime();
                            }
                        }
                        // Holds the id of the last such comment in server order, not the largest
                        // id.
                        newLastCommentIdSync = incidentComment.getCodComentario();
                    } else {
                        if (incidentComment.getFechaActualizacion() != null) {
                            if (incidentCommentSentLastUpdate < incidentComment.getFechaActualizacion().getTime()) {
                                incidentCommentSentLastUpdate = incidentComment.getFechaActualizacion().getTime();
                            }
                        }
                    }
                    // notify is set for inserted non-deleted comments; currentMention is set for
                    // an edit that adds a mention.
                    boolean notify = false;
                    boolean currentMention = false;
                    // If no local ID is found.
                    // Create new entry at local comments'
                    if (localCommentId.equals(DBIncidenceComment.RAW_COMMENT_NOT_FOUND)) {
                        notify = !incidentComment.getBorrado();
                        Uri uri = EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT;
                        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
                        // A missing flag counts as true, so until it is set to false new comments
                        // are stored as not new and no unread mention is added.
                        if (preferences.getBoolean(mContext.getString(R.string.principalview_dialog_update), true)) // Si se esta visualizando el dialogo de informacion de actualizacion no mostrar nada
                        {
                            contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW, 0);
                        } else {
                            // NEW is true only when another user wrote the comment. If its text
                            // contains this user's mention name, the incidence's unread mention
                            // count rises and a mention notification is raised later.
                            contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW, !incidentComment.getUsuarioByCodUsuario().getIdUsuario().equals(Long.valueOf(UtilUsuario.getIDUsuario(mContext))));
                            if (incidentComment.getComentario().contains(UtilUsuario.getOwnMentionName(mContext))) {
                                DBIncidence.increaseNonReadMention(mContext.getContentResolver(), incidentComment.getIncidencia().getCodIncidencia());
                                newMentionFound = true;
                            }
                        }
                        // The insert runs at once instead of in the batch because the new row id
                        // is needed for the mention relink below.
                        Uri insert = mContext.getContentResolver().insert(uri, contentValues);
                        String insertedIncidentId = insert.getLastPathSegment();

                        // Link the mentions of this comment to the new local row
                        ContentValues cv = new ContentValues();
                        // Mention rows that so far only know the server comment id are pointed at
                        // the new local row.
                        cv.put("INCIDENCIA_RELACIONADA", insertedIncidentId);
                        operations.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS)
                                .withValues(cv)
                                .withSelection("INCIDENCIA_RELACIONADA_SOURCE = ?", new String[]{incidentComment.getCodComentario().toString()})
                                .withYieldAllowed(true)
                                .build());

                        // Triggers the mention sync after the batch is applied.
                        commentSync = true;
                    } else {
                        // Look for updated comment onto cloud Content Provider.
                        Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT, localCommentId);
                        // Reads the stored NEW flag and text to compare them with the incoming
                        // version.
                        Cursor c = mContext.getContentResolver().query(uri, new String[]{DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW, DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_CONTENT}, null, null, null);
                        boolean wasNew = false;
                        boolean hadPreviousMention = false;
                        // A missing row leaves both values false, so the comment is treated as
                        // already read and without a previous mention.
                        if (c != null) {
                            if (c.moveToFirst()) {
                                wasNew = c.getInt(c.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW)) != 0;
                                hadPreviousMention = c.getString(c.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_CONTENT)).contains(UtilUsuario.getOwnMentionName(mContext));
                            }
                            c.close();
                        }

                        // An edit that keeps an existing mention does not count again; only a
                        // mention that is absent from the stored text counts.
                        currentMention = !hadPreviousMention && incidentComment.getComentario().contains(UtilUsuario.getOwnMentionName(mContext));

                        // UPDATED stays 0 for a still-unread comment, a deletion, the user's own
                        // comment or while the dialog flag is set. For example, another user's
                        // edit that adds a mention to a read comment gets UPDATED 1 and one more
                        // unread mention.
                        if (wasNew || incidentComment.getBorrado() || (incidentComment.getUsuarioByCodUsuario().getIdUsuario().equals(UtilUsuario.getIDUsuario(mContext)) || mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true))) {
                            contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_UPDATED, 0);
                        } else {
                            contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_UPDATED, 1);
                            if (incidentComment.getComentario().contains(UtilUsuario.getOwnMentionName(mContext)) && !hadPreviousMention) {
                                newMentionFound = true;
                                DBIncidence.increaseNonReadMention(mContext.getContentResolver(), incidentComment.getIncidencia().getCodIncidencia());
                            }
                        }
                        // Update values onto Content Provider
                        operations.add(ContentProviderOperation.newUpdate(uri)
                                .withValues(contentValues)
                                .withYieldAllowed(true) //Optimiza el tiempo de escritura yendo hacia otros procesos de mayor prioridad en caso necesario
                                .build());

                        // Mention related deletion
                        if (incidentComment.getCodComentarioMovil() == null && incidentComment.getBorrado() && !unmentionedCoreComments.contains(incidentComment.getCodComentario()) &&
                                hadPreviousMention && DBMentionedComments.idFromUserAndComm(mContext, QueuedMessage.RoomType.INCIDENCE, DBIncidenceComment.lookupRawComment(mContext.getContentResolver(), incidentComment.getCodComentario()), Long.valueOf(UtilUsuario.getIDUsuario(mContext))).longValue() != -1L) {
                            // Remember the comment so its mention is only decreased once
                            unmentionedCoreComments.add(incidentComment.getCodComentario());

                            // Decrease the incidence's mention count
                            DBIncidence.decreaseSourceMention(mContext.getContentResolver(), incidentComment.getIncidencia().getCodIncidencia());
                        }

                        // True when the local row is known but no row carried the server id yet,
                        // i.e. the first time the server returns a comment created here.
                        if (isNewComment) {
                            // Associate the server comment id to the mentions of the local comment
                            ContentValues cv = new ContentValues();
                            // Mention rows keyed by the local comment id receive its server id.
                            cv.put("INCIDENCIA_RELACIONADA_SOURCE", incidentComment.getCodComentario());
                            operations.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS)
                                    .withValues(cv)
                                    .withSelection("INCIDENCIA_RELACIONADA = ?", new String[]{localCommentId.toString()})
                                    .withYieldAllowed(true)
                                    .build());

                            commentSync = true;
                        }
                    }

                    // Update aggregate mentions amount
                    if ((notify || currentMention) && incidentComment.getComentario().contains(UtilUsuario.getOwnMentionName(mContext))) {
                        DBIncidence.increaseMention(mContext.getContentResolver(), incidentComment.getIncidencia().getCodIncidencia());
                    }

                    // Mark as read
                    if (incidentComment.getBorrado() || mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true) || incidentComment.getUsuarioByCodUsuario().getIdUsuario().equals(UtilUsuario.getIDUsuario(mContext))) {
                        Incidences.checkIfRead(mContext, DBIncidence.lookupRawIncident(mContext.getContentResolver(), incidentComment.getIncidencia().getCodIncidencia()));
                        Incidences.updateGeneralTimestampOnly(mContext, incidentComment.getIncidencia().getCodIncidencia(), incidentComment.getFechaActualizacion());
                    } else {
                        Incidences.markAsUnread(mContext, incidentComment.getIncidencia().getCodIncidencia(), incidentComment.getFechaActualizacion());
                    }
                }
            }

            // Apply all the comments updates to the Content Provider
            try {
                // Inserts and mention counters above were already written directly; only row
                // updates and mention relinks go through this batch, and a failure here returns 0
                // before the last sync is saved.
                mContext.getContentResolver().applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", operations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
                return 0;
            }

            // Requested after the batch, so the relinked mention rows are already stored.
            if (commentSync)
                EPCTrackerServiceHelper.getInstance(mContext).getCommentMentionsSync();

            // Save last sync
            if (newLastUpdate != -1 || incidentCommentSentLastUpdate != -1)
            {
                SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

                try {
                    // The sent-time marker only ever increases.
                    Long preferenceLastUpdateMessages = Long.valueOf(preferences.getString(mContext.getString(R.string.last_update_comment_incidents_sent), "0"));
                    if (incidentCommentSentLastUpdate > preferenceLastUpdateMessages) {
                        preferences.edit().putString(mContext.getString(R.string.last_update_comment_incidents_sent), incidentCommentSentLastUpdate.toString()).apply();
                    }

                    // On a short page nothing newer is pending. For example, if the newest
                    // received comment is at 1000 and the user's own echoed comment is at 1200,
                    // last_sync becomes 1200 so the echo is not fetched again.
                    if (result.getResource().getIncidentCommentList().size() < EPCTrackerUtils.HTTP_PAGE_SIZE && newLastUpdate < incidentCommentSentLastUpdate) {
                        //No hay mas mensajes por descargar, y el ultimo mensaje enviado es el que tambien ha sido recibido
                        newLastUpdate = incidentCommentSentLastUpdate;
                    }

                    // Saved only when a server-only comment was seen.
                    if (newLastCommentIdSync != 0) {
                        preferences.edit().putString(mContext.getString(R.string.last_update_comment_incidents_sent_id), newLastCommentIdSync.toString()).apply();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Written even when unchanged, after the sent marker has been applied.
                preferences.edit().putString(mContext.getString(R.string.last_update_comment_incidents), newLastUpdate.toString()).apply();
            }

            // Notifications are raised only while the logged flag is true, which defaults to
            // false.
            if (mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.logged), false)) {
                EPCTrackerNotificationManager.generateNotificationForIncidentComments(mContext, true);
                if (newMentionFound)
                    EPCTrackerNotificationManager.generateNotificationForIncidenceMention(mContext, true);
            }
            // Includes null entries, matching what the caller compares with the page size.
            return commentCount;
        } catch (IOException e) {
            // An IOException skips the batch and the markers and returns 0; inserts and counter
            // changes already made in the loop stay.
            e.printStackTrace();
        }
        return 0;
    }

    // Parse an incidence comment object to ContentValues
    private ContentValues getCommentIncidentContentValuesFromObject(final Comentariosincidencia incidentcomment) {
        Long incidentcommentlocalcodigo = null;
        // Only non-null fields are put, so an update leaves the other columns of the row as they
        // were; the tag column is always written.
        ContentValues contentValues = new ContentValues();
        if (incidentcomment.getBorrado() != null) {
            contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED, incidentcomment.getBorrado() ? 1 : 0);
        }
        if (incidentcomment.getFechaRegistro() != null) {
            contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TIMEPOSTED, DateFormat.getMilisegundos(incidentcomment.getFechaRegistro()));
        }
        if (incidentcomment.getFechaActualizacion() != null) {
            contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TIME_UPDATED, DateFormat.getMilisegundos(incidentcomment.getFechaActualizacion()));
        }
        if (incidentcomment.getFechaResuelto() != null) {
            contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_RESOLVING_DATE, DateFormat.getMilisegundos(incidentcomment.getFechaResuelto()));
        }
        if (incidentcomment.getEsHtml() != null) {
            contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_IS_HTML, incidentcomment.getEsHtml() ? 1 : 0);
        }
        // The mobile incidence id is preferred. Otherwise the local row is looked up by the server
        // id, and if none exists the column is left out.
        if (incidentcomment.getIncidencia() != null) {
            if (incidentcomment.getIncidencia().getCodIncidenciaMovil() != null) {
                incidentcommentlocalcodigo = incidentcomment.getIncidencia().getCodIncidenciaMovil();
                contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE, incidentcommentlocalcodigo);
            }
            if (incidentcomment.getIncidencia().getCodIncidencia() != null) {
                // The server incidence id is stored in any case under its source-id column.
                contentValues.put("CODINCIDENCIAASOCIADA_SOURCEID", incidentcomment.getIncidencia().getCodIncidencia());
            }
            if (incidentcommentlocalcodigo == null && incidentcomment.getIncidencia().getCodIncidencia() != null) {
                Long rawIncident = DBIncidence.lookupRawIncident(mContext.getContentResolver(), incidentcomment.getIncidencia().getCodIncidencia());
                if (rawIncident.equals(DBIncidence.INCIDENT_NOT_FOUND)) {
                    Log.e(TAG, "No se ha encontrado incidencia localmente con el id " + incidentcomment.getIncidencia().getCodIncidencia());
                } else {
                    contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE, rawIncident);
                }
            }
        }
        if (incidentcomment.getComentario() != null) {
            // Plain text is wrapped, for example "ok" becomes "<p dir=ltr>ok</p>"; text that
            // already starts with "<p" is stored as is.
            if (!incidentcomment.getComentario().startsWith("<p")) {
                contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_CONTENT, "<p dir=ltr>" + incidentcomment.getComentario() + "</p>");
            } else {
                contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_CONTENT, incidentcomment.getComentario());
            }
        }
        if (incidentcomment.getUsuarioByCodUsuario() != null) {
            contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_USER, incidentcomment.getUsuarioByCodUsuario().getIdUsuario());
        }
        if (incidentcomment.getUsuarioByCodUsuarioResuelto() != null) {
            contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_RESOLVING_USER, incidentcomment.getUsuarioByCodUsuarioResuelto().getIdUsuario());
        }
        if (incidentcomment.getEtiquetadocumentosproyecto() != null) {
            contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TAG, incidentcomment.getEtiquetadocumentosproyecto().getCodEtiqueta());
        } else {
            // A comment without a tag clears any tag stored before.
            contentValues.putNull(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TAG);
        }
        if (incidentcomment.getDocumentomultimediaincidencia() != null) {
            Log.i(TAG, "getDocumentomultimediaactividad: To be implemented");
        }
        // Mapping values
        contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_SOURCE_ID, incidentcomment.getCodComentario());
        // Every row written from a server response gets its server id and DIRTY 0, whether it is
        // inserted or updated.
        contentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DIRTY, 0);
        return contentValues;
    }
}
