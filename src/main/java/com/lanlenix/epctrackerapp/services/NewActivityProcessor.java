/*
 * Fetches one activity from the server and mirrors it, with its documents, comments and
 * participants, into the device's content provider. getNewActivity sends the locally stored
 * activity as JSON in a GET request. On a 200 reply it hands the result to updateContentProvider,
 * then reports a status to the callback. updateContentProvider writes the activity row first
 * through addActivityInfo, which chooses between update and insert, records the local row id in
 * mLocalActivityId and returns whether the row already existed. That flag and that id then decide
 * how the document, comment and participant rows are written, using ContentValues built by the
 * four getXContentValuesFromObject helpers.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Actividad;
import com.lanlenix.epctrackerapp.entities.Comentariosactividad;
import com.lanlenix.epctrackerapp.entities.Documentomultimediaactividad;
import com.lanlenix.epctrackerapp.entities.Participantesactividad;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTNewActivity;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBActivityComment;
import com.lanlenix.epctrackerapp.sqlite.DBDocument;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsActivity;
import com.lanlenix.epctrackerapp.utils.Activities;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Keeps the context, the activity id to fetch, and the local row id found while writing; the local
 * id is set by addActivityInfo and read by the document and comment builders later in the same
 * updateContentProvider call.
 */
class NewActivityProcessor {

    protected static final String TAG = "NewActivityProcessor";

    private Context mContext;

    /**
     * Used both to load the local activity from DBMapper and as the id appended to the activity
     * URI of the GET request.
     */
    private long mActivityId;
    /**
     * Set by addActivityInfo in each branch where the server id is present; before that it holds
     * 0, and the document and comment builders copy whatever value it has into their rows.
     */
    private long mLocalActivityId;

    /**
     * mLocalActivityId is left at its default 0 here and only gets a real value once
     * addActivityInfo runs.
     */
    NewActivityProcessor(Context ctx, long activityId) {
        Log.v(TAG, "NewActivityProcessor");

        this.mContext = ctx;
        this.mActivityId = activityId;
    }

    /**
     * Sends the current local copy of the activity as a request parameter and applies the reply.
     * The callback always receives one status: the HTTP code, except that -1 is passed on as 200.
     */
    void getNewActivity(IRESTBaseCallback callback) {
        Log.v(TAG, "getNewActivity");
        Actividad newActivity = DBMapper.getNewActivity(mActivityId);

        // Null fields and null map values are left out of the JSON, so only properties the local
        // activity actually has are sent.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES,false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        StringWriter sw = new StringWriter();

        // If Jackson reports it cannot serialize Actividad, or writeValue throws, sw stays empty;
        // the parameter below is still added whenever an activity was loaded, carrying whatever
        // the writer holds.
        if(mapper.canSerialize(Actividad.class)) {
            try {
                if(newActivity!=null) {
                    mapper.writeValue(sw, newActivity);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "writer.toString(): " + sw.toString());
        }
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // With no local activity the request goes out with an empty parameter list.
        if(newActivity!=null) {
            nvps.add(new BasicNameValuePair("activity", sw.toString()));
        }

        // The request URI is the activity URI with mActivityId appended, so id 42 ends in /42; it
        // is passed to the factory together with GET and the parameters and executed at once.
        RESTMethodResult methodResult = RESTMethodFactory.getInstance(
                mContext).getRestMethod(
                ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, mActivityId),
                RESTMethods.GET, null, nvps, null).execute(mContext);

        // Only a 200 reply touches the local database; every other code, -1 included, leaves it
        // unchanged.
        if (methodResult.getStatusCode() == 200) {
            updateContentProvider(methodResult);
        }

        // A status of -1 reaches the caller as 200, so the caller sees it like success even though
        // nothing was stored.
        if (methodResult.getStatusCode() == -1) {
            callback.send(200);
        } else {
            callback.send(methodResult.getStatusCode());
        }
    }

    /**
     * Actualiza la tabla de la actividad
     * En caso de que no existiera la inserta. En caso de que ya existiera la actualiza
     */
    public void updateContentProvider(RESTMethodResult<RESTNewActivity> methodResult) {

        // Nothing is written when there is no result or the reply carries no resource.
        if (methodResult == null || methodResult.getResource()== null) {
            return;
        }
        //Obtiene la actividad, comentarios, documentos y/o participantes de la actividad si vienen
        RESTNewActivity restNewActivity = methodResult.getResource();
        Actividad activity = null;
        List<Documentomultimediaactividad> lDocs = null;
        List<Comentariosactividad> lComments = null;
        List<Participantesactividad> lParticipants = null;
        // The four getters run in this order inside one try, so an exception in one leaves it and
        // every later part null; a JSONException in getNewActivityComments also drops documents
        // and participants while the activity itself is still written.
        try {
            activity = restNewActivity.getNewActivityInfo();
            lComments = restNewActivity.getNewActivityComments();
            lDocs = restNewActivity.getNewActivityDocuments();
            lParticipants = restNewActivity.getNewActivityParticipants();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The activity must be written first: addActivityInfo sets mLocalActivityId, which the
        // document and comment builders copy into their rows, and its return value tells the child
        // writers whether to resolve existing rows or insert everything.
        if(activity != null && activity.getCodActividad()!=null) {
            boolean repeated = addActivityInfo(activity);

            // Missing or empty lists skip their writer entirely.
            if(lDocs != null && lDocs.size()>0){
                addActivityDocuments(lDocs, repeated);
            }
            if(lComments != null && lComments.size()>0){
                addActivityComments(lComments, repeated);
            }
            if(lParticipants != null && lParticipants.size()>0){
                addActivityParticipants(lParticipants, repeated);
            }
        }
    }

    /**
     * Añade la actividad a la base de datos movil
     * @param activity Actividad
     * @return true si la actividad ya existia en el movil y se ha actualizado
     */
    private boolean addActivityInfo(Actividad activity) {
        // Never null when called from updateContentProvider, which checks it first; if it were
        // null the write and the notification would be skipped but the service start below would
        // still run.
        Long sourceActivityId = activity.getCodActividad();
        Log.d(TAG, "ACTIVIDAD RECOGIDA SERVIDOR CON ID =" + sourceActivityId);
        boolean activityAlreadyExists = false;
        boolean notifyUser = false;
        if(sourceActivityId!=null){
            notifyUser = true;

            // The row to update is chosen in this order: the local id echoed by the server, then
            // the row lookupRawActivity finds for the server id, then none, which means insert.
            // With server id 57, no echoed id and a local row 12 found for 57, row 12 is updated.
            Long clientActivityId = activity.getCodActividadMovil();
            Long localActivityId = DBActivity.lookupRawActivity(mContext.getContentResolver(), sourceActivityId);
            boolean foundLocally = !localActivityId.equals(DBActivity.ACTIVITY_NOT_FOUND);
            Uri uri;
            // When the server echoes a local id, the lookup result is ignored even if it names a
            // different row.
            if (clientActivityId != null) {
                uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, clientActivityId);
                mLocalActivityId = clientActivityId;
            } else if(foundLocally){
                //No hay id local pero existe una actividad con ese id de fuente
                Log.d(TAG, "Actividad del servidor (" +  sourceActivityId + ")  ya existe en el movil con id = " + localActivityId);
                uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, localActivityId);
                mLocalActivityId = localActivityId;
            }else{
                Log.w(TAG, "No se ha encontrado la actividad con source id = " + sourceActivityId +  ". Luego se insertara.");
                // Uri.EMPTY is only a marker meaning "insert". The URIs built above are compared
                // against it and used as update targets.
                uri = Uri.EMPTY;
            }

            // Both the update and the insert write FLAGDIRTY as 0 and stamp GENERALTIMESTAMP with
            // the current time in milliseconds.
            ContentValues cv = this.getActivityContentValuesFromObject(activity);
            cv.put("FLAGDIRTY", 0);
            cv.put("GENERALTIMESTAMP", System.currentTimeMillis());

            if(!uri.equals(Uri.EMPTY)){
                // The update targets the chosen local URI, so a row created on the device without
                // a server id still receives the values.
                mContext.getContentResolver().update(uri, cv, null, null);

                // The ordered broadcast carries the server id as roomId and the ACTIVITY room
                // type; it is sent only for an update, never for an insert.
                Intent updateIntent = new Intent();
                updateIntent.setAction(mContext.getString(R.string.activity_notification_update_action));
                updateIntent.putExtra(mContext.getString(R.string.roomId), sourceActivityId);
                updateIntent.putExtra(mContext.getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
                mContext.sendOrderedBroadcast(updateIntent, null);

                // true makes the child writers match each document, comment and participant
                // against existing rows instead of inserting them all.
                activityAlreadyExists = true;
            }else{
                //Solo se marca como nueva si no viene borrada
                if(!Boolean.TRUE.equals(activity.getBorrado())){
                    // A deleted activity is inserted without these three flags, so only
                    // non-deleted inserts carry them as 1.
                    cv.put("FLAGNUEVO", 1);
                    cv.put("FLAGACTUALIZADO", 1);
                    cv.put("FLAGACTUALIZACIONPROPIA", 1);
                }
                //Si la actividad tiene padre marco la actividad padre como desleida
                if(activity.getActividad() != null){
                    Activities.markAsUnread(mContext,  activity.getActividad().getCodActividad(), activity.getFechaActualizacion());
                }
                // The pending message count starts at 0 only for inserted rows; an update leaves
                // the stored count as it is.
                cv.put("MENSAJESPENDIENTES", 0);
                Uri u = mContext.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, cv);
                // The new local id is the last path segment of the returned URI, so a URI ending
                // in /12 gives "12".
                String idString =  u.getLastPathSegment();

                // Rows that were stored earlier with only this activity's server id are linked to
                // the new row: for server id 57 and new row 12, incidences with
                // CODACTIVIDADASOCIADA 57 get CODACTIVIDADASOCIADALOCAL 12, and the same is done
                // below for documents, comments, participants and child activities.
                ContentValues values = new ContentValues();
                values.put("CODACTIVIDADASOCIADALOCAL", idString);
                mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, values, "CODACTIVIDADASOCIADA = ?", new String[]{sourceActivityId.toString()});

                // Cleared between updates so each update writes only its own column.
                values.clear();
                values.put("CODACTIVIDADASOCIADA", idString);
                // For documents the match is on the server-id column and the local id goes into
                // CODACTIVIDADASOCIADA, unlike the incidence update above where the local id has
                // its own column.
                mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, values, "CODACTIVIDADASOCIADASOURCE = ?", new String[]{sourceActivityId.toString()});

                values.clear();
                values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL, idString);
                mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, values,  DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY + " = ?", new String[]{sourceActivityId.toString()});

                values.clear();
                values.put("ACTIVIDAD__LOCAL", idString);
                mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, values, "ACTIVIDADASOCIADA = ?", new String[]{sourceActivityId.toString()});

                values.clear();
                values.put("CODACTIVIDADPADRE", idString);
                // Child activities stored before their parent get CODACTIVIDADPADRE here, since
                // getActivityContentValuesFromObject leaves that column out while the parent has
                // no local row.
                mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, values,  "CODACTIVIDADPADRESOURCE = ?", new String[]{sourceActivityId.toString()});

                // Set after the relinking so the document and comment builders that run next store
                // the new row id.
                mLocalActivityId = Long.parseLong(idString);
            }
        }

        // The XMPP service is started with a "new_channel" action for this activity's room after
        // every call, update or insert alike.
        Intent intent = new Intent(mContext, XMPPService.class);
        intent.setAction( mContext.getString(R.string.bootAction));
        intent.putExtra(mContext.getString(R.string.actionXMPP), "new_channel");
        intent.putExtra(mContext.getString(R.string.roomId), sourceActivityId);
        intent.putExtra(mContext.getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
        mContext.startService(intent);

        // A notification is generated only when the server id was present and the stored logged
        // flag is true; a missing flag counts as false.
        if(notifyUser){
            SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            boolean userLoggedIn = prefs.getBoolean(mContext.getString(R.string.logged), false);
            if (userLoggedIn) {
                EPCTrackerNotificationManager.generateNotificationForActivity(mContext, true);
            }
        }

        return activityAlreadyExists;
    }

    /**
     * Writes each non-null document from the server. For a newly inserted activity every document
     * becomes a new row; otherwise each is matched to a local row and then updated or inserted.
     */
    private void addActivityDocuments(List<Documentomultimediaactividad> list,  boolean activityAlreadyExists){
        for (Documentomultimediaactividad document : list) {
            if(document!=null){
                ContentValues cvDocument = this.getDocumentActivityContentValuesFromObject(document);
                // No lookup is done for a newly inserted activity; every document is inserted with
                // DOCUNUEVO 1 and FLAGDOCUMENTOOFFLINE 0.
                if(!activityAlreadyExists){
                    Uri uri = EPCTrackerContentProvider.CONTENT_URI_DOCUMENT;
                    cvDocument.put("DOCUNUEVO", 1);
                    cvDocument.put("FLAGDOCUMENTOOFFLINE", 0);
                    mContext.getContentResolver().insert(uri, cvDocument);
                }else{
                    // The local id echoed by the server wins; only without it is the row looked up
                    // by the server document id within the activity-document entity.
                    Long clientDocumentId = document.getCodDocumentoMovil();
                    if(clientDocumentId==null){
                        clientDocumentId = DBDocument.lookupRawDocument(mContext.getContentResolver(), document.getCodDocumento(), DBDocument.DocumentEntity.ACTIVITY_DOCUMENT);
                    }
                    if(clientDocumentId.equals(DBDocument.RAW_DOCUMENT_NOT_FOUND)){
                        Uri uri = EPCTrackerContentProvider.CONTENT_URI_DOCUMENT;
                        cvDocument.put("DOCUNUEVO", 1);
                        cvDocument.put("FLAGDOCUMENTOOFFLINE", 0);
                        mContext.getContentResolver().insert(uri, cvDocument);
                    }else{
                        // Updates go through CONTENT_URI_DOCUMENT_ID, not the insert URI;
                        // DOCUNUEVO drops to 0 and FLAGDOCUMENTOOFFLINE is not written, so its
                        // stored value stays.
                        Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_ID, clientDocumentId);
                        cvDocument.put("DOCUNUEVO", 0);
                        mContext.getContentResolver().update(uri, cvDocument, null, null);
                    }
                }
            }
        }
    }

    /**
     * Follows the same pattern as the documents: insert all for a new activity, otherwise resolve
     * each comment by echoed local id or by server comment id.
     */
    private void addActivityComments(List<Comentariosactividad> list, boolean activityAlreadyExists) {
        for (Comentariosactividad comment : list) {
            if(comment != null){
                ContentValues cvComment = this.getCommentActivityContentValuesFromObject(comment);
                if(!activityAlreadyExists){
                    Uri uri = EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT;
                    cvComment.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW, 1);
                    Log.d(TAG, "Inserting values in CONTENT_URI_ACTIVITY_COMMENT = " + cvComment.keySet());
                    mContext.getContentResolver().insert(uri, cvComment);
                }else{
                    Long clientCommentId = comment.getCodComentarioMovil();
                    if(clientCommentId == null){
                        clientCommentId = DBActivityComment.lookupRawComment(mContext.getContentResolver(), comment.getCodComentario());
                        Log.d(TAG, "local_comment_id lookupRawComment = " + clientCommentId);

                    }
                    // A comment with no local row is inserted as new; a known one is updated with
                    // NEW 0 and UPDATED 1, so a server change to an existing comment is flagged as
                    // updated rather than new.
                    if (clientCommentId.equals(DBActivityComment.RAW_COMMENT_NOT_FOUND)) {
                        Uri uri = EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT;
                        cvComment.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW, 1);
                        mContext.getContentResolver().insert(uri, cvComment);
                    } else {
                        Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, clientCommentId);
                        cvComment.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW, 0);
                        cvComment.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_UPDATED, 1);
                        mContext.getContentResolver().update(uri, cvComment, null, null);
                    }
                }
            }
        }
    }

    /**
     * Añade o actualiza los participantes de una actividad en la base de datos
     * @param list lista de participantes de tipo Participantesactividad del web service
     * @param activityAlreadyExists si existia previamente en la base de datos la actividad asociada a esta lista de usuarios
     */
    private void addActivityParticipants(List<Participantesactividad> list, boolean activityAlreadyExists) {
        // Null entries are skipped; the insert-or-update choice mirrors the document and comment
        // writers.
        for (Participantesactividad participant : list) {
            if(participant != null){
                ContentValues cvParticipant = this.getParticipantsActivityContentValuesFromObject(participant);
                if(!activityAlreadyExists){
                    cvParticipant.put("PART_ACT_NEW", 1);
                    Log.d(TAG, "Inserting new participant locally");
                    mContext.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, cvParticipant);
                }else{
                    Long clientParticipationId = participant.getCodParticipantesActividadMovil();
                    if(clientParticipationId == null){
                        clientParticipationId = DBParticipantsActivity.lookupRawActParticipant(mContext.getContentResolver(), participant.getCodParticipanteActividad());
                    }
                    // A resolved id of -1 means no local row; an update sets PART_ACT_UPDATED 1
                    // and leaves the stored PART_ACT_NEW as it is.
                    if (clientParticipationId.longValue() == -1L) {
                        Uri uri = EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY;
                        cvParticipant.put("PART_ACT_NEW", 1);
                        Log.d(TAG, "Inserting new participante locally");
                        mContext.getContentResolver().insert(uri, cvParticipant);
                    } else {
                        Log.d(TAG, "Updating participante locally con id local = " + clientParticipationId);

                        Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, clientParticipationId);
                        cvParticipant.put("PART_ACT_UPDATED", 1);
                        mContext.getContentResolver().update(uri, cvParticipant, null, null);
                    }
                }
            }
        }
    }

    /**
     * Obtiene los datos de la actividad como ContentValues
     * @param activity Actividad que inserta en la base de datos
     * @return ContentValues los datos de la actividad en base de datos
     */
    private ContentValues getActivityContentValuesFromObject(Actividad activity){
        ContentValues cvActivity = new ContentValues();

        // Optional references are written only when present, so on an update an absent reference
        // leaves the stored column unchanged rather than clearing it.
        cvActivity.put("SOURCEID", activity.getCodActividad());
        if (activity.getUsuarioByCodUsuarioCreador() != null) {
            cvActivity.put("CREADOR", activity.getUsuarioByCodUsuarioCreador().getIdUsuario());
        }
        if (activity.getIncidencia() != null) {
            // The server incidence id is stored as given; the local incidence id comes from the
            // echoed mobile id or, failing that, a lookup by server id, and if neither yields one
            // CODINCIDENCIAASOCIADALOCAL is left out.
            cvActivity.put("CODINCIDENCIAASOCIADA", activity.getIncidencia().getCodIncidencia());
            Long localIncident =  null;
            if (activity.getIncidencia().getCodIncidenciaMovil() != null) {
                localIncident = activity.getIncidencia().getCodIncidenciaMovil();
                cvActivity.put("CODINCIDENCIAASOCIADALOCAL", localIncident);
            }
            if (activity.getIncidencia().getCodIncidencia()!= null && localIncident == null) {
                localIncident = DBIncidence.lookupRawIncident(mContext.getContentResolver(), activity.getIncidencia().getCodIncidencia());
                if(localIncident.equals(DBIncidence.INCIDENT_NOT_FOUND)){
                    Log.w(TAG, "No se ha encontrado incidencia localmente con el id " + activity.getIncidencia().getCodIncidencia());
                }else {
                    cvActivity.put("CODINCIDENCIAASOCIADALOCAL", localIncident);
                }
            }
        }
        if (activity.getActividad() != null ) {
            // The parent's server id is always stored; the local parent id only when the parent
            // row already exists, otherwise addActivityInfo fills it when the parent is inserted
            // later.
            cvActivity.put("CODACTIVIDADPADRESOURCE", activity.getActividad().getCodActividad());
            Long localParentActivity = DBActivity.lookupRawActivity(mContext.getContentResolver(), activity.getActividad().getCodActividad());
            if (!localParentActivity.equals(DBActivity.ACTIVITY_NOT_FOUND)) {
                cvActivity.put("CODACTIVIDADPADRE", localParentActivity);
            }
        }
        if(activity.getUsuarioByCodUsuarioResponsable() != null){
            cvActivity.put("RESPONSABLE", activity.getUsuarioByCodUsuarioResponsable().getIdUsuario());
        }
        if(activity.getDepartamento() != null) {
            cvActivity.put("DEPARTAMENTO", activity.getDepartamento().getCodDepartamento());
        }
        if(activity.getPrioridad() != null) {
            cvActivity.put("PRIORIDAD", activity.getPrioridad());
        }
        if (activity.getPorcentajeAvance() != null) {
            cvActivity.put("PROGRESO", activity.getPorcentajeAvance());
        }
        if(activity.getProyecto() != null) {
            cvActivity.put("PROYECTO", activity.getProyecto().getCodProyecto());
        }
        // FECHAREGISTRO receives the server's update date, while the creation-date column receives
        // the server's registration date; both pass through DateFormat.getMilisegundos.
        cvActivity.put("FECHAREGISTRO", DateFormat.getMilisegundos(activity.getFechaActualizacion()));
        cvActivity.put(DBActivity.COLUMN_ACTIVITY_CREATION_DATE, DateFormat.getMilisegundos(activity.getFechaRegistro()));
        // Title, description and deleted flag are written unconditionally, so a null from the
        // server is stored as null.
        cvActivity.put("NOMBREACTIVIDAD", activity.getTituloActividad());
        if (activity.getEstadoactividad() != null) {
            cvActivity.put("ESTADO", Integer.valueOf(activity.getEstadoactividad().getCodEstado()));
        }
        if (activity.getFechaInicio()!= null) {
            cvActivity.put("FECHAINICIO", DateFormat.getMilisegundos(activity.getFechaInicio()));
        }
        if (activity.getFechaFin()!= null) {
            cvActivity.put("FECHAFIN", DateFormat.getMilisegundos(activity.getFechaFin()));
        }
        cvActivity.put("COMENTARIO", activity.getDescripcion());
        cvActivity.put("FLAGBORRADO", activity.getBorrado());
        if(activity.getEmplazamiento() != null){
            cvActivity.put("EMPLAZAMIENTO", activity.getEmplazamiento().getCodEmplazamiento());
        }
        if(activity.getUsuarioByCodUsuarioModificador() != null) {
            cvActivity.put("IDUSUARIOMODIFICADOR", activity.getUsuarioByCodUsuarioModificador().getIdUsuario());
        }

        return cvActivity;
    }

    /**
     * Obtiene los datos del comentario de la actividad como ContentValues
     * @param comment Comentario que inserta en la base de datos
     * @return ContentValues los datos del comentario en base de datos
     */
    private ContentValues getCommentActivityContentValuesFromObject(Comentariosactividad comment){
        // Each optional field, including the two booleans stored as 1 or 0, is written only when
        // the server sends it.
        ContentValues cvComment = new ContentValues();
        if(comment.getBorrado() != null) {
            cvComment.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED, comment.getBorrado()? 1 : 0);
        }
        if(comment.getFechaRegistro()!= null) {
            cvComment.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TIMEPOSTED, DateFormat.getMilisegundos(comment.getFechaRegistro()));
        }
        if(comment.getFechaActualizacion() != null){
            cvComment.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TIME_UPDATED, DateFormat.getMilisegundos(comment.getFechaActualizacion()));
        }
        if(comment.getFechaResuelto() != null) {
            cvComment.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_RESOLVING_DATE, DateFormat.getMilisegundos(comment.getFechaResuelto()));
        }
        if(comment.getEsHtml() != null) {
            cvComment.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_IS_HTML, comment.getEsHtml()? 1 : 0);
        }
        // When the linked activity has a server id, ASSOCIATED_ACTIVITY_LOCAL is overwritten with
        // mLocalActivityId, so the echoed mobile id survives only without a server id; echoed 9,
        // server 57 and mLocalActivityId 12 store 12.
        if(comment.getActividad() != null) {
            if(comment.getActividad().getCodActividadMovil()!=null){
                Long localIdActivity = comment.getActividad().getCodActividadMovil();
                cvComment.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL, localIdActivity);

            }
            if(comment.getActividad().getCodActividad()!=null){
                cvComment.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY, comment.getActividad().getCodActividad());
                cvComment.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL, mLocalActivityId);

            }
        }
        if(comment.getComentario() != null) {
            cvComment.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_CONTENT, comment.getComentario());
        }
        if(comment.getUsuarioByCodUsuario() != null) {
            cvComment.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_USER, comment.getUsuarioByCodUsuario().getIdUsuario());
        }
        if(comment.getUsuarioByCodUsuarioResuelto() != null) {
            cvComment.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_RESOLVING_USER, comment.getUsuarioByCodUsuarioResuelto().getIdUsuario());
        }
        // The embedded document is only logged, nothing about it is written.
        if(comment.getDocumentomultimediaactividad() != null) {
            Log.i(TAG, "getDocumentomultimediaactividad: To be implemented");
        }
        // The server comment id is written in every case, null included.
        cvComment.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_SOURCE_ID, comment.getCodComentario());

        return cvComment;
    }

    /**
     * Obtiene los datos del documento de la actividad como ContentValues
     * @param document Documento de la actividad que inserta en la base de datos
     * @return ContentValues los datos del documento en base de datos
     */
    private ContentValues getDocumentActivityContentValuesFromObject(Documentomultimediaactividad document) {
        ContentValues cvDocument = new ContentValues();
        if(document.getBorrado()!= null) {
            cvDocument.put("DOCUBORRADO", document.getBorrado()? 1 : 0);
        }
        // The local activity id is taken from mLocalActivityId, not from the document; a document
        // whose activity has no server id gets neither column.
        if( document.getActividad() != null){
            if( document.getActividad() .getCodActividad() != null){
                cvDocument.put("CODACTIVIDADASOCIADASOURCE", document.getActividad().getCodActividad());
                cvDocument.put("CODACTIVIDADASOCIADA", mLocalActivityId);
            }else{
                Log.e(TAG, "document.getActividad().getCodActividad() Viene a NULL");
            }
        }
        if(document.getCodDocumento() != null) {
            cvDocument.put("SOURCEID", document.getCodDocumento());
        }
        if(document.getFechaCreacion()!= null) {
            cvDocument.put("FECHADOCUMENTO", DateFormat.getMilisegundos(document.getFechaCreacion()));
        }
        if(document.getRutaDocumento() != null) {
            cvDocument.put("RUTAREMOTA", document.getRutaDocumento());
        }
        if(document.getSubidoEnWeb() != null) {
            // subidoEnWeb is stored in FUENTEDOCUMENTO and, below, the document name in
            // RUTAPREVIEWDOCUMENTO.
            cvDocument.put("FUENTEDOCUMENTO", document.getSubidoEnWeb());
        }
        if(document.getNombreDocumento() != null) {
            cvDocument.put("RUTAPREVIEWDOCUMENTO", document.getNombreDocumento());
        }
        if(document.getUsuario() != null) {
            cvDocument.put("AUTORDOCUMENTO", document.getUsuario().getIdUsuario());
        }
        // FLAGDIRTY 0 and the version are written every time; a null version is stored as null.
        cvDocument.put("FLAGDIRTY", 0);
        cvDocument.put("VERSIONDOCUMENTO", document.getVersion());

        return cvDocument;
    }

    /**
     * Obtiene los datos del participante de la actividad como ContentValues
     * @param participant Participante de la actividad que inserta en la base de datos
     * @return ContentValues los datos del participante en base de datos
     */
    private ContentValues getParticipantsActivityContentValuesFromObject(Participantesactividad participant) {
        ContentValues cvParticipant = new ContentValues();

        Log.d(TAG, "Borrado = " + participant.getBorrado() );
        // Written only when the server sends the flag; for the current user's own participation,
        // where the user id equals UtilUsuario.getIDUsuario, it is always stored as 0 whatever the
        // server says, while for others it mirrors the server as 1 or 0.
        if(participant.getBorrado()!= null) {
            if(participant.getUsuario().getIdUsuario().equals(UtilUsuario.getIDUsuario(mContext))){
                cvParticipant.put("PART_ACT_DELETED", 0);
            }else{
                cvParticipant.put("PART_ACT_DELETED", participant.getBorrado()? 1 : 0);
            }
        }
        // Only the server activity id is stored; this builder sets no local activity column.
        if(participant.getActividad() != null){
            if( participant.getActividad() .getCodActividad() != null){
                cvParticipant.put("ACTIVIDADASOCIADA", participant.getActividad().getCodActividad());
            }else{
                Log.e(TAG, "No se ha recibido ningun tipo de identificador de incidencia");
            }
        }
        if(participant.getCodParticipanteActividad() != null) {
            cvParticipant.put("SOURCE_ID", participant.getCodParticipanteActividad());
        }
        if(participant.getFechaActualizacion()!= null) {
            cvParticipant.put("PART_ACT_DATE", DateFormat.getMilisegundos(participant.getFechaActualizacion()));
        }
        if(participant.getUsuario() != null && participant.getUsuario().getIdUsuario() != null){
            cvParticipant.put("CODUSUARIO", participant.getUsuario().getIdUsuario());
        }
        if(participant.getInvitado() != null){
            cvParticipant.put("PART_ACT_INVITADO",  participant.getInvitado()? 1 : 0);
        }
        // DIRTY is written as 0 for every participant, whether inserted or updated.
        cvParticipant.put("DIRTY", 0);

        return cvParticipant;
    }

}
