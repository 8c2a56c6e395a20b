/*
 * Sends locally changed activity comments to the server and merges the page of comments it returns
 * into the local content provider. syncActivityComments posts the changed comments as JSON, along
 * with the sync timestamp, last id and page size read from shared preferences, and hands the reply
 * to updateContentProvider. That method inserts unknown comments directly and batches updates for
 * known comments and their mention links. It also adjusts mention counters and the read state of
 * activities, then saves the new sync markers and raises notifications. The count it returns lets
 * the caller tell the callback whether another page is waiting.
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
import com.lanlenix.epctrackerapp.entities.Comentariosactividad;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTActivityCommentList;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBActivityComment;
import com.lanlenix.epctrackerapp.sqlite.DBMentionedComments;
import com.lanlenix.epctrackerapp.utils.Activities;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActivityCommentSyncProcessor {

    /**
     * Log tag shared by every log call in this class.
     */
    protected static final String TAG = "ActCommentSyncProcessor";

    /**
     * Supplies the content resolver, string resources and the shared preferences file that hold
     * the sync markers.
     */
    private Context mContext;

    ActivityCommentSyncProcessor(Context context) {

        Log.v(TAG, "ActivityCommentSyncProcessor");
        mContext = context;
    }

    /**
     * Runs one request and response round and reports the outcome through callback.send. A status
     * of -1 is sent as 200. A 200 reply with a full page is sent as HTTP_NEXT_PAGE. Any other
     * status is passed through unchanged.
     */
    void syncActivityComments(IRESTBaseCallback callback){

        Log.v(TAG, "syncActivityComments");

        List<Comentariosactividad> commentsActivity;
        // Collects the comments changed on this device since the last sync. The list may be null
        // or empty, and then no comments are sent.
        commentsActivity = DBMapper.getUpdatedActivityComments(mContext);
        ObjectMapper objectMapper = new ObjectMapper();
        // Null map values and null fields are left out of the JSON, so the server only receives
        // fields the comment actually has.
        objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        StringWriter writer = new StringWriter();
        if (objectMapper.canSerialize(Comentariosactividad.class)) {
            try {
                // When there is nothing to send, the writer stays empty and the log below prints
                // an empty string.
                if (commentsActivity != null && commentsActivity.size() > 0)
                    objectMapper.writeValue(writer, commentsActivity);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "writer.toString(): " + writer.toString());
        }
        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The comments parameter is added only when comments exist, so an empty sync sends just
        // the three markers and the page size.
        if (commentsActivity != null && commentsActivity.size() > 0)
            params.add(new BasicNameValuePair("comments", writer.toString()));
        // Both markers default to "0" when they have never been saved, which asks the server for
        // everything from the start.
        params.add(new BasicNameValuePair("last_sync", sharedPref.getString(mContext.getString(R.string.last_update_comment_activities) , "0")));
        params.add(new BasicNameValuePair("last_id", sharedPref.getString(mContext.getString(R.string.last_update_comment_activities_sent_id), "0")));
        params.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));
        Log.d(TAG, "params = " + params.toString());
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        List<String> acceptHeaderValues = new ArrayList<String>();
        acceptHeaderValues.add("application/json");
        headers.put("Accept", acceptHeaderValues);
        List<String> formatHeaderValues = new ArrayList<String>();
        formatHeaderValues.add("application/json");
        headers.put("Content-type", formatHeaderValues);
        RESTMethodFactory mRestMethodFactory = RESTMethodFactory.getInstance(mContext);
        // Posts to the activity comment URI with JSON Accept and Content-type headers. The same
        // result object is then checked for its status and passed on for parsing.
        RESTMethodResult methodResult = mRestMethodFactory.getRestMethod(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, RESTMethods.POST, headers, params, null).execute(mContext);
        Log.d(TAG, "getActivityCommentSyncMethod result code = " + methodResult.getStatusCode());
        int result = 0;
        // Local data is merged only on 200, so result stays 0 for every other status and that
        // status is reported as-is.
        if (methodResult.getStatusCode() == 200)
            result = updateContentProvider(methodResult);
        if (methodResult.getStatusCode() == -1) {
            callback.send(200);
        }
        else {
            // Example: with HTTP_PAGE_SIZE 50, a reply holding 50 comments gives result 50, and
            // HTTP_NEXT_PAGE tells the caller to request again. A reply holding 12 gives plain
            // 200.
            if (methodResult.getStatusCode() == 200 && result >= EPCTrackerUtils.HTTP_PAGE_SIZE)
                callback.send(EPCTrackerUtils.HTTP_NEXT_PAGE);
            else
                callback.send(methodResult.getStatusCode());
        }
    }

    /**
     * Merges the returned comment list and returns how many comments it held. It returns 0 when
     * the result or its resource is null, when reading the list throws IOException, or when the
     * batch fails.
     */
    private int updateContentProvider(RESTMethodResult<RESTActivityCommentList> statusCode) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        // Starts from the stored sync timestamp. It can only move forward, through comments that
        // carry no mobile id.
        Long maxLocalTimestamp = Long.valueOf(sharedPref.getString(mContext.getString(R.string.last_update_comment_activities), "0"));
        // -1 means no comment in this page carried a mobile id. Its stored counterpart is only
        // overwritten when this value rises above the old one.
        Long maxRemoteTimestamp = -1L;
        Long lastIdSent = 0L;

        // Collects the provider updates that are applied together after the loop. Inserts and
        // counter changes are made directly inside the loop and are not part of this batch.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        List<Comentariosactividad> activityCommentList;
        if (statusCode == null)
            return 0;
        if (statusCode.getResource() == null)
            return 0;
        boolean isMentionUpdated = false;
        boolean nonReadMention = false;
        int size = 0;

        try {
            activityCommentList = statusCode.getResource().getActivityCommentList();
            // Server comment ids whose source mention was already decreased in this run. This
            // keeps a deleted comment from lowering the count twice.
            List<Long> dirtyAffectedMentionActivities = new ArrayList<>();
            size = activityCommentList.size();
            for (Comentariosactividad comment : activityCommentList) {
                // True when no local row holds this server comment id. In the else branch below
                // this only happens when the comment carries a mobile id, meaning a comment
                // created here is now acknowledged by the server.
                boolean isNew = DBActivityComment.lookupRawComment(mContext.getContentResolver(), comment.getCodComentario()).equals(DBActivityComment.RAW_COMMENT_NOT_FOUND);
                ContentValues commentactivityContentValues = getCommentActivityContentValuesFromObject(comment);
                // A mobile id points straight at the local row. Without one, the row is looked up
                // by server id, and that lookup yields RAW_COMMENT_NOT_FOUND for comments never
                // seen locally.
                Long comentarioID = comment.getCodComentarioMovil();
                if (comentarioID == null) {
                    comentarioID = DBActivityComment.lookupRawComment(mContext.getContentResolver(), comment.getCodComentario());
                    // Comments without a mobile id raise the local timestamp. lastIdSent takes
                    // their server id, so the last such comment in list order wins.
                    if (comment.getFechaActualizacion() != null && maxLocalTimestamp < comment.getFechaActualizacion().getTime()) {
                        maxLocalTimestamp = comment.getFechaActualizacion().getTime();
                    }
                    lastIdSent = comment.getCodComentario();
                }
                else {
                    // Comments that carry a mobile id only move the remote timestamp.
                    if (comment.getFechaActualizacion() != null && maxRemoteTimestamp < comment.getFechaActualizacion().getTime())
                        maxRemoteTimestamp = comment.getFechaActualizacion().getTime();
                }
                Uri existingCommentUri;
                // set when the comment may count as a new mention of the current user
                boolean isMention = false;
                // No local row exists, so the comment is inserted. A deleted comment is inserted
                // too but never counts as a mention.
                if (comentarioID.equals(DBActivityComment.RAW_COMMENT_NOT_FOUND)) { // no local copy of this comment
                    // insert new local comment
                    isMention = !comment.getBorrado();
                    existingCommentUri = EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT;
                    // The flag defaults to true when unset. While it is true, inserted comments
                    // are not flagged new and no unread mention is counted, which keeps a first
                    // full download from lighting up every comment.
                    boolean isFirstUpdate = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true);
                    if (isFirstUpdate) {
                        commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW, 0);
                    }
                    else {
                        // New is set only for comments written by someone other than the signed-in
                        // user.
                        commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW, !comment.getUsuarioByCodUsuario().getIdUsuario().equals(UtilUsuario.getIDUsuario(mContext)));
                        // A comment whose text contains the user's mention name raises that
                        // activity's unread mention count here. It may also raise the mention
                        // count at the isMention check further down.
                        if (comment.getComentario().contains(UtilUsuario.getOwnMentionName(mContext))) {
                            DBActivity.increaseNonReadMention(mContext.getContentResolver(), comment.getActividad().getCodActividad());
                            nonReadMention = true;
                        }

                    }

                    // Inserted immediately rather than batched, because the id of the new row is
                    // needed to fill in the mention link that follows.
                    Uri createdComment = mContext.getContentResolver().insert(existingCommentUri, commentactivityContentValues);
                    String lastPathSegment = createdComment.getLastPathSegment();
                    // link mentions of this comment to the new local comment ID
                    ContentValues commentidValues = new ContentValues();
                    // Points mentioned-comment rows that refer to this server comment id at the
                    // new local row id.
                    commentidValues.put("ACTIVIDAD_RELACIONADA", lastPathSegment);
                    operations.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS)
                            .withValues(commentidValues)
                            .withSelection("ACTIVIDAD_RELACIONADA_SOURCE = ?"
                                    , new String[]{comment.getCodComentario().toString()}
                            )
                            .withYieldAllowed(true)
                            .build());
                    isMentionUpdated = true;
                }
                else {
                    existingCommentUri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, comentarioID);
                    if (existingCommentUri != null) {
                        boolean previousMention = false;
                        // Reads the stored new flag and content. These show whether the row is
                        // already flagged new and whether it already mentioned the user before
                        // this update.
                        Cursor cursor = mContext.getContentResolver().query(existingCommentUri, new String[]{DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW, DBActivityComment.COLUMN_ACTIVITY_COMMENT_CONTENT}, null, null, null);
                        boolean updateCondition = false;
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                updateCondition = cursor.getInt(cursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW)) != 0;
                                previousMention = cursor.getString(cursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_CONTENT)).contains(UtilUsuario.getOwnMentionName(mContext));
                            }
                            cursor.close();
                        }

                        // Counts as a mention only when the text gains the mention name. Example:
                        // old content without it and new content with it gives true, while both
                        // containing it gives false.
                        isMention = !previousMention && comment.getComentario().contains(UtilUsuario.getOwnMentionName(mContext));

                        // The updated flag is cleared when the row is already flagged new, the
                        // comment is deleted, or the signed-in user wrote it. Otherwise it is set,
                        // but only outside the first update.
                        if (updateCondition || comment.getBorrado() || comment.getUsuarioByCodUsuario().getIdUsuario().equals(UtilUsuario.getIDUsuario(mContext))) {
                            commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_UPDATED, 0);

                        }
                        else {
                            boolean isFirstUpdate = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true);
                            if (!isFirstUpdate) {
                                // check if contains mention
                                commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_UPDATED, 1);
                                // Same test as isMention, applied to the unread mention counter
                                // instead of the total mention counter.
                                if (comment.getComentario().contains(UtilUsuario.getOwnMentionName(mContext)) && !previousMention) {
                                    nonReadMention = true;
                                    DBActivity.increaseNonReadMention(mContext.getContentResolver(), comment.getActividad().getCodActividad());
                                }
                            } else {
                                commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_UPDATED, 0);
                            }
                        }
                        // Known comments are only updated inside the batch, so they are not
                        // written until applyBatch runs.
                        operations.add(ContentProviderOperation.newUpdate(existingCommentUri)
                                .withValues(commentactivityContentValues)
                                .withYieldAllowed(true)
                                .build());

                        // deleted comment that mentioned the user: decrease the source mention count once
                        if (comment.getCodComentarioMovil() == null && comment.getBorrado() && !dirtyAffectedMentionActivities.contains(comment.getCodComentario()) && previousMention) {
                            if (DBMentionedComments.idFromUserAndComm(mContext, QueuedMessage.RoomType.ACTIVITY, DBActivityComment.lookupRawComment(mContext.getContentResolver(), comment.getCodComentario()),  UtilUsuario.getIDUsuario(mContext)) != -1) {
                                dirtyAffectedMentionActivities.add(comment.getCodComentario());
                                DBActivity.decreaseSourceMention(mContext.getContentResolver(), comment.getActividad().getCodActividad());
                            }
                        }
                        // update mentioned comment source ID
                        if (isNew) {
                            ContentValues commentidValues = new ContentValues();
                            commentidValues.put("ACTIVIDAD_RELACIONADA_SOURCE", comment.getCodComentario());
                            operations.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS)
                                    .withValues(commentidValues)
                                    .withSelection("ACTIVIDAD_RELACIONADA = ?"
                                            , new String[]{comentarioID.toString()}
                                    )
                                    .withYieldAllowed(true)
                                    .build());
                            isMentionUpdated = true;
                        }
                    }
                }
                // The content check is repeated because isMention is set for every non-deleted
                // inserted comment, whatever its text.
                if (isMention) {
                    if (comment.getComentario().contains(UtilUsuario.getOwnMentionName(mContext))) {
                        DBActivity.increaseMention(mContext.getContentResolver(), comment.getActividad().getCodActividad());
                        nonReadMention = true;
                    }

                }
                // A live comment from another user outside the first update marks its activity
                // unread at the comment's update time, and the parent source activity too when
                // there is one. Every other comment only rechecks read state and moves the general
                // timestamp.
                if (!comment.getBorrado() && !mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true) && !comment.getUsuarioByCodUsuario().getIdUsuario().equals(UtilUsuario.getIDUsuario(mContext))) {
                    Activities.markAsUnread(mContext, comment.getActividad().getCodActividad(), comment.getFechaActualizacion());
                    long parentSourceActivityId = DBActivity.getParentSourceActivityId(mContext.getContentResolver(), comment.getActividad().getCodActividad());
                    if (parentSourceActivityId != DBActivity.ACTIVITY_NOT_FOUND)
                        Activities.markAsUnread(mContext, parentSourceActivityId, comment.getFechaActualizacion());
                }
                else {
                    Activities.checkIfRead(mContext, DBActivity.lookupRawActivity(mContext.getContentResolver(), comment.getActividad().getCodActividad()));
                    Activities.updateGeneralTimestampOnly(mContext, comment.getActividad().getCodActividad(), comment.getFechaActualizacion());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        try {
            // If the batch fails, the error is logged and 0 is returned before the timestamps and
            // IDs below are saved.
            mContext.getContentResolver().applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            return 0;
        }
        // Runs a mention sync only after the batch has linked mentioned comments to their local or
        // server ids.
        if (isMentionUpdated) {
            EPCTrackerServiceHelper.getInstance(mContext).getCommentMentionsSync();
        }

        if (maxLocalTimestamp != -1L || maxRemoteTimestamp != -1L) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // The stored remote timestamp is only raised and never lowered. A page with no
            // mobile-id comments leaves it as -1 and so unchanged.
            long oldRemoteTimestamp = Long.valueOf(sharedPreferences.getString(mContext.getString(R.string.last_update_comment_activities_sent), "0"));
            if (maxRemoteTimestamp > oldRemoteTimestamp)
                sharedPreferences.edit().putString(mContext.getString(R.string.last_update_comment_activities_sent), maxRemoteTimestamp.toString()).apply();
            // A full page, or a local maximum at least as high as the remote one, keeps the local
            // timestamp so the next page continues from it. Example: page size 50, 10 comments,
            // local 1000, remote 2000 gives 2000, while 50 comments with the same times gives
            // 1000.
            Long mainTimestamp = (size >= EPCTrackerUtils.HTTP_PAGE_SIZE || (maxLocalTimestamp >= maxRemoteTimestamp)) ? maxLocalTimestamp : maxRemoteTimestamp;
            // The last id is saved only when at least one comment without a mobile id was
            // processed.
            if (lastIdSent != 0l)
                sharedPreferences.edit().putString(mContext.getString(R.string.last_update_comment_activities_sent_id), lastIdSent.toString()).apply();
            sharedPreferences.edit().putString(mContext.getString(R.string.last_update_comment_activities), mainTimestamp.toString()).apply();
        }
        // Notifications are raised only while the logged preference is true. The mention
        // notification is added when an unread or new mention was counted.
        if (mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.logged), false)) {
            EPCTrackerNotificationManager.generateNotificationForActivityComments(mContext, true);
            if (nonReadMention)
                EPCTrackerNotificationManager.generateNotificationForActivityMention(mContext, true);
        }
        // The raw count of received comments, deleted ones included, which syncActivityComments
        // compares against the page size.
        return size;

    }

    /**
     * Extracts the values from an activity comment object into a content provider values instance.
     * @param comment Retrieved Activity Comment
     * @return The content values filled with the corresponding data
     */
    private ContentValues getCommentActivityContentValuesFromObject(Comentariosactividad comment)  {

        // Only fields present on the comment are put. A partial update therefore leaves the other
        // local columns as they are, except the tag, which is always written.
        ContentValues commentactivityContentValues = new ContentValues();

        if(comment.getBorrado() != null)
            commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED, comment.getBorrado() ? 1 : 0);

        if(comment.getFechaRegistro() != null)
            commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TIMEPOSTED, DateFormat.getMilisegundos(comment.getFechaRegistro()));

        if(comment.getFechaActualizacion() != null)
            commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TIME_UPDATED, DateFormat.getMilisegundos(comment.getFechaActualizacion()));

        if(comment.getFechaResuelto() != null)
            commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_RESOLVING_DATE, DateFormat.getMilisegundos(comment.getFechaResuelto()));

        if(comment.getEsHtml() != null)
            commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_IS_HTML, comment.getEsHtml() ? 1 : 0);

        if(comment.getActividad() != null) {

            // Stores the server activity id. The local activity id comes from the comment's mobile
            // activity id when present, and otherwise from a lookup by server id.
            commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY, comment.getActividad().getCodActividad());
            Long associatedActivityID = null;
            if (comment.getActividad().getCodActividadMovil() != null) {
                associatedActivityID = comment.getActividad().getCodActividadMovil();
                commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL, associatedActivityID);
            }
            if(associatedActivityID == null) {
                associatedActivityID = DBActivity.lookupRawActivity(this.mContext.getContentResolver(), comment.getActividad().getCodActividad());
                // When the activity is unknown locally, the local activity column is left unset
                // and only an error is logged.
                if(associatedActivityID.equals(DBActivity.ACTIVITY_NOT_FOUND)) {
                    Log.e(TAG, "No se ha encontrado actividad localmente con el id " + comment.getActividad().getCodActividad());
                }
                else
                    commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL, associatedActivityID);
            }
        }
        if(comment.getComentario() != null) {
            // Text that does not start with "<p" is wrapped. Example: "hi" becomes "<p
            // dir=ltr>hi</p>", while "<p>hi</p>" is stored unchanged.
            if (!comment.getComentario().startsWith("<p"))
                commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_CONTENT, "<p dir=ltr>" + comment.getComentario() + "</p>");
            else
                commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_CONTENT, comment.getComentario());
        }
        if(comment.getUsuarioByCodUsuario() != null) {
            commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_USER, comment.getUsuarioByCodUsuario().getIdUsuario());
        }
        if(comment.getUsuarioByCodUsuarioResuelto() != null) {
            commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_RESOLVING_USER, comment.getUsuarioByCodUsuarioResuelto().getIdUsuario());
        }
        if(comment.getDocumentomultimediaactividad() != null) {
            Log.i(TAG, "getDocumentomultimediaactividad: To be implemented");
        }
        // A missing tag is written as explicit null, so removing a tag on the server also clears
        // it locally.
        if(comment.getEtiquetadocumentosproyecto() != null) {
            commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TAG, comment.getEtiquetadocumentosproyecto().getCodEtiqueta());
        }
        else
            commentactivityContentValues.putNull(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TAG);
        commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_SOURCE_ID, comment.getCodComentario());
        // Dirty is cleared because the values come from the server, so the row is not picked up
        // again as a local change to send.
        commentactivityContentValues.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_DIRTY, 0);
        return commentactivityContentValues;
    }
}
