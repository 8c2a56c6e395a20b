/*
 * Syncs incidences both ways between the local content provider and a REST endpoint. syncIncidents
 * turns locally changed incidences into JSON and posts them with the sync cursors kept in shared
 * preferences. On HTTP 200 it hands the returned page to updateContentProvider. That method
 * inserts new rows at once and queues other changes as ContentProviderOperations applied in one
 * batch after the loop. It also re-links child tables between local and server ids, tells
 * XMPPService which rooms to join or leave, and advances the cursors. The status passed to the
 * callback tells the caller whether a further page is expected.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Incidencia;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.IRESTMethod;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTIncidentList;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;
import com.lanlenix.epctrackerapp.utils.Incidences;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;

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
 * The only state is the context, so each call reads the cursors afresh from the preferences file
 * named by PREFERENCES_EPCTRACKER.
 */
public class IncidentSyncProcessor {

  /**
   * Every method goes through this context for preferences, string resources, the content
   * resolver, broadcasts and starting services.
   */
  private Context mContext;

  protected static final String TAG = "IncidentSyncProcessor";

  /**
   * The constructor is package-private, so instances are created from within the services package.
   */
  IncidentSyncProcessor(Context context){mContext = context;};
  
  /**
   * Sends one page request and reports the outcome through callback.send. A status of -1 is
   * reported as SC_OK. A 200 whose page held at least HTTP_PAGE_SIZE incidences is reported as
   * HTTP_NEXT_PAGE, and anything else as the raw status code. When the factory returns no method,
   * the callback is not called at all.
   */
  void syncIncidents(IRESTBaseCallback callback){
    Log.d(TAG, "syncIncidents");
    // The ordered list of incidences changed on the device; null or empty means nothing is
    // uploaded and only the cursors are sent.
    List<Incidencia> incidenciasActualizadasOrdenadas = DBMapper.getUpdatedIncidents(mContext);

    ObjectMapper mapper = new ObjectMapper();
    // Both settings drop null values, so absent fields are left out of the JSON instead of being
    // sent as null.
    mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    StringWriter sw = new StringWriter();
    if (mapper.canSerialize(Incidencia.class)) {
      if (incidenciasActualizadasOrdenadas != null && incidenciasActualizadasOrdenadas.size() > 0) {
        try {
          mapper.writeValue(sw, incidenciasActualizadasOrdenadas);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      Log.d(TAG, "writer.toString(): " + sw.toString());
    }

    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
    SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
    // The incidents parameter is added only when there is something to upload; last_sync, last_id
    // and page_size go with every request.
    if (incidenciasActualizadasOrdenadas != null && incidenciasActualizadasOrdenadas.size() > 0) {
      params.add(new BasicNameValuePair("incidents", sw.toString()));
    }

    // The cursors default to "0" when never stored. last_sync is the update time in milliseconds
    // that updateContentProvider saves, and last_id is the server id it saves as maxId.
    params.add(new BasicNameValuePair("last_sync", sharedPreferences.getString(mContext.getString(R.string.last_update_incidents), "0")));
    params.add(new BasicNameValuePair("last_id", sharedPreferences.getString(mContext.getString(R.string.last_update_incidents_sent_id), "0")));
    params.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));



    Log.d(TAG, "params = " + params.toString());
    Map<String, List<String>> headers = new HashMap<>();
    List<String> headerAccept = new ArrayList<String>();
    headerAccept.add("application/json");
    headers.put("Accept", headerAccept);
    List<String> headerContentType = new ArrayList<String>();
    headerContentType.add("application/json");
    headers.put("Content-type", headerContentType);

    // POST to the incidence URI; a null method from the factory skips all response handling below.
    IRESTMethod method = RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, RESTMethods.POST, headers, params, null);
    if (method != null) {
      // The cast relies on the factory returning a method whose resource is a RESTIncidentList for
      // this URI.
      RESTMethodResult<RESTIncidentList> result = (RESTMethodResult<RESTIncidentList>) method.execute(mContext);
      // count stays 0 for any non-200 status, so only a successful full page can yield
      // HTTP_NEXT_PAGE. updateContentProvider also returns 0 when its batch fails, which turns a
      // 200 into a plain SC_OK.
      int count = 0;
      Log.d(TAG, "RESULT CODE = " + result.getStatusCode());
      if (result.getStatusCode() == HttpStatus.SC_OK) {
        count = updateContentProvider(result);
      }
      if (result.getStatusCode() == -1) {
        // Sin conexion
        callback.send(HttpStatus.SC_OK);
      } else if (result.getStatusCode() == HttpStatus.SC_OK && count >= EPCTrackerUtils.HTTP_PAGE_SIZE) {
        // When the page holds exactly HTTP_PAGE_SIZE incidences it counts as full and
        // HTTP_NEXT_PAGE is sent; with one fewer, the status SC_OK is sent instead.
        callback.send(EPCTrackerUtils.HTTP_NEXT_PAGE);
      } else {
        callback.send(result.getStatusCode());
      }

    }
  }
  
  /**
   * Applies one page of server incidences to the local database and returns how many incidences
   * the page held, or 0 on a failed batch. Incidences with a mobile id move maxSentDate; the
   * others move maxRetrievedDate and maxId. Inserts happen immediately, while updates collect in
   * operationsList and run after the loop, followed by notifications and cursor writes.
   */
  private int updateContentProvider(RESTMethodResult<RESTIncidentList> result) {
    int count = 0;
    if (result != null && result.getResource() != null) {
      Long maxRetrievedDate;
      // -1 means no incidence with a mobile id was seen; the check before the cursors are saved
      // depends on this value.
      Long maxSentDate = -1L;
      Long maxId = 0L;
      // Comma-separated server ids of rooms to join or leave; each entry ends with a comma that is
      // stripped before use.
      StringBuilder participantIds = new StringBuilder();
      StringBuilder participantDeletedIds = new StringBuilder();
      ArrayList<ContentProviderOperation> operationsList = new ArrayList<ContentProviderOperation>();
      SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
      // Defaults to "" here, not "0" as in syncIncidents, so a missing value takes the
      // NumberFormatException path and both values start at 0.
      String lastUpdateRetrieved = sharedPreferences.getString(mContext.getString(R.string.last_update_incidents), "");
      long lastUpdateMillis;
      try {
        lastUpdateMillis = Long.valueOf(lastUpdateRetrieved);
        // maxRetrievedDate starts from the stored cursor, so it can only grow. lastUpdateMillis
        // keeps the old value as the threshold for rewriting existing rows.
        maxRetrievedDate = lastUpdateMillis;
      } catch (NumberFormatException e) {
        lastUpdateMillis = 0;
        maxRetrievedDate = 0L;
      }
      
      boolean addNotifications = false;
      // Se activa cuando una incidencia creada en el movil recibe su id del servidor
      boolean syncAssociated = false;

      try {
        List<Incidencia> incidentList = result.getResource().getIncidentList();
        // count is the raw number of incidences in the page, including those later skipped as not
        // newer.
        count = incidentList.size();
        for (Incidencia incidentObj : incidentList) {
          // Coger las incidencias con actualización más reciente
          Long sourceId = incidentObj.getCodIncidencia();
          Long localId = incidentObj.getCodIncidenciaMovil();
          // Worked example: the stored cursor is 1000. Incidence A has no mobile id, was updated
          // at 1500 and has server id 7; incidence B has a mobile id and was updated at 1200.
          // maxRetrievedDate becomes 1500, maxSentDate 1200 and maxId 7. maxId is the server id of
          // the last such incidence in list order, not the largest.
          if (incidentObj.getCodIncidenciaMovil() != null) {
            if (incidentObj.getFechaActualizacion().getTime() > maxSentDate) {
              maxSentDate = incidentObj.getFechaActualizacion().getTime();
            }
          } else {
            if (incidentObj.getFechaActualizacion().getTime() > maxRetrievedDate) {
              maxRetrievedDate = incidentObj.getFechaActualizacion().getTime();
            }
            maxId = incidentObj.getCodIncidencia();
          }
         
          // checkLocal is true when some local row already carries this server id.
          Long incidentSourceId = DBIncidence.lookupRawIncident(mContext.getContentResolver(), sourceId);
          boolean checkLocal = !incidentSourceId.equals(DBIncidence.INCIDENT_NOT_FOUND);
          Uri incidentoUri;
          // A mobile id takes precedence over the server-id lookup, and Uri.EMPTY marks an
          // incidence with neither. Reaching the update branch with checkLocal false therefore
          // implies localId is non-null.
          if (localId != null) {
            incidentoUri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_ID, localId);
          } else if (checkLocal) {
            Log.d(TAG, "Incidencia del servidor (" + sourceId + ")  ya existe en el movil con id = " + incidentSourceId);
            incidentoUri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_ID, incidentSourceId);
          } else {
            incidentoUri = Uri.EMPTY;
          }
          
          ContentValues incidentValues = getIncidentContentValuesFromObject(incidentObj);
          
          if (incidentoUri.equals(Uri.EMPTY)) {
            // nuevo, se inserta
            if (!Boolean.TRUE.equals(incidentObj.getBorrado())) {
              // The preference defaults to true, and only an explicit false stores the three flags
              // as 1. Incidences whose getBorrado() is TRUE always get 0 and do not set
              // addNotifications.
              boolean shouldUpdate = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true);
              if(!shouldUpdate) {
                incidentValues.put("FLAGACTUALIZADO", 1);
                incidentValues.put("FLAGACTUALIZADOPROPIO", 1);
                incidentValues.put("FLAGNUEVO", 1);
              }else {
                incidentValues.put("FLAGACTUALIZADO", 0);
                incidentValues.put("FLAGACTUALIZADOPROPIO", 0);
                incidentValues.put("FLAGNUEVO", 0);
              }
              addNotifications = true;

            } else {
              incidentValues.put("FLAGACTUALIZADO", 0);
              incidentValues.put("FLAGACTUALIZADOPROPIO", 0);
              incidentValues.put("FLAGNUEVO", 0);
            }
            incidentValues.put("MENSAJESPENDIENTES", 0);
            incidentValues.put("GENERALTIMESTAMP", DateFormat.getMilisegundos(incidentObj.getFechaActualizacion()));
            
            // The insert happens directly rather than in the batch because the new row id is
            // needed as the link value in the child-table updates queued below.
            Uri resultUri = mContext.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, incidentValues);
            // The URI returned by the provider ends with the new row id, which every update below
            // then uses as a string.
            String localIncidenceId = resultUri.getLastPathSegment();
            
            ContentValues activityValues = new ContentValues();
            activityValues.put("CODINCIDENCIAASOCIADALOCAL", localIncidenceId);
            // Child rows that arrived before their incidence hold only the server id. These six
            // updates write the new local id into each table's local link column, matched on that
            // server id.
            operationsList.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY)
                .withValues(activityValues)
                .withSelection("CODINCIDENCIAASOCIADA = ?", new String[]{incidentObj.getCodIncidencia().toString()})
                .withYieldAllowed(true)
                .build());
  
            activityValues.clear();
            activityValues.put("CODINCIDENCIAASOCIADA", localIncidenceId);
            operationsList.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT)
                .withValues(activityValues)
                .withSelection("CODINCIDENCIAASOCIADASOURCE = ?", new String[]{incidentObj.getCodIncidencia().toString()})
                .withYieldAllowed(true)
                .build());
          
            activityValues.clear();
            activityValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE, localIncidenceId);
            operationsList.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT)
                .withValues(activityValues)
                .withSelection("CODINCIDENCIAASOCIADA_SOURCEID = ?", new String[]{incidentObj.getCodIncidencia().toString()})
                .withYieldAllowed(true)
                .build());
  
            activityValues.clear();
            activityValues.put("INCIDENCIAASOCIADALOCAL", localIncidenceId);
            operationsList.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE)
                .withValues(activityValues)
                .withSelection("INCIDENCIAASOCIADA = ?", new String[]{incidentObj.getCodIncidencia().toString()})
                .withYieldAllowed(true)
                .build());

            // Link associated messages to the local incidence
            ContentValues messageValues = new ContentValues();
            messageValues.put("CODINCIDENCIALOCAL", localIncidenceId);
            operationsList.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_MESSAGE)
                .withValues(messageValues)
                .withSelection("CODINCIDENCIA = ?", new String[]{String.valueOf(sourceId)})
                .withYieldAllowed(true)
                .build());
  
            // Link associated mentioned chats to the local incidence
            ContentValues mentionedChatsValue = new ContentValues();
            mentionedChatsValue.put("CODINCIDENCIALOCAL", localIncidenceId);
            operationsList.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_CHATS)
                .withValues(mentionedChatsValue)
                .withSelection("CODINCIDENCIA = ?", new String[]{String.valueOf(sourceId)})
                .withYieldAllowed(true)
                .build());
            // Only incidences whose getBorrado() is not TRUE go into the join list for
            // XMPPService.
            if (!Boolean.TRUE.equals(incidentObj.getBorrado())) {
              participantIds.append(sourceId).append(",");
            }
          } else {
            // existe actualizamos solo si es mas moderno
            if (incidentObj.getFechaActualizacion().getTime() > lastUpdateMillis) {
              // Existing rows are rewritten only when the server update time is newer than the
              // cursor read at the start; older ones queue nothing. Unlike the insert branch,
              // FLAGNUEVO is written only when the preference is true, and otherwise keeps its
              // stored value.
              boolean shouldUpdate = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true);
              if(!shouldUpdate) {
                incidentValues.put("FLAGACTUALIZADO", 1);
                incidentValues.put("FLAGACTUALIZADOPROPIO", 1);
              } else {
                incidentValues.put("FLAGNUEVO", 0);
                incidentValues.put("FLAGACTUALIZADO", 0);
                incidentValues.put("FLAGACTUALIZADOPROPIO", 0);
              }
              // This timestamp update runs immediately, outside the batch.
              Incidences.updateGeneralTimestampOnly(mContext, incidentObj.getCodIncidencia(), incidentObj.getFechaActualizacion());

              // Here localId is the row id of an incidence created on the device, and no local row
              // holds sourceId yet. The updates queued below copy sourceId into each child table's
              // server-id column, select the rows by localId and mark them dirty.
              if (!checkLocal) {
                Log.d(TAG, "updateContentProvider: Metemos source id a las demas tablas");

                // PARTICIPANTES INCIDENCIA, asignamos el id del servidor
                ContentValues participantValues = new ContentValues();
                participantValues.put("INCIDENCIAASOCIADA", sourceId);
                participantValues.put("DIRTY", 1);
                operationsList.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE)
                    .withValues(participantValues)
                    .withSelection("INCIDENCIAASOCIADALOCAL = ?", new String[]{localId.toString()})
                    .withYieldAllowed(true)
                    .build());

                // DOCUMENTOS INCIDENCIA, asignamos el id del servidor
                Uri documentUri = Uri.withAppendedPath(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_PER_INCIDENCE, String.valueOf(localId));
                ContentValues documentValues = new ContentValues();
                documentValues.put("CODINCIDENCIAASOCIADASOURCE", sourceId);
                operationsList.add(ContentProviderOperation.newUpdate(documentUri)
                    .withValues(documentValues)
                    .withSelection("CODINCIDENCIAASOCIADA = ?", new String[]{localId.toString()})
                    .withYieldAllowed(true)
                    .build());

                // COMENTARIOS, asignamos el id del servidor
                String selection = DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE + " = ?";
                Uri commentUri = EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT;
                ContentValues incidentCommentValues = new ContentValues();
                incidentCommentValues.put("CODINCIDENCIAASOCIADA_SOURCEID", sourceId);
                incidentCommentValues.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DIRTY, 1);
                operationsList.add(ContentProviderOperation.newUpdate(commentUri)
                    .withValues(incidentCommentValues)
                    .withSelection(selection, new String[]{localId.toString()})
                    .withYieldAllowed(true)
                    .build());

                // ACTIVIDADES, asignamos el id del servidor
                Uri activityUri = EPCTrackerContentProvider.CONTENT_URI_ACTIVITY;
                ContentValues activityValues = new ContentValues();
                activityValues.put("CODINCIDENCIAASOCIADA", sourceId);
                activityValues.put("FLAGDIRTY", 1);
                operationsList.add(ContentProviderOperation.newUpdate(activityUri)
                    .withValues(activityValues)
                    .withSelection("CODINCIDENCIAASOCIADALOCAL = ?", new String[]{localId.toString()})
                    .withYieldAllowed(true)
                    .build());

                // MENSAJES, asignamos el id del servidor y la sala de chat
                Uri messageUri = EPCTrackerContentProvider.CONTENT_URI_MESSAGE;
                ContentValues addMessageValues = new ContentValues();
                addMessageValues.put("CODINCIDENCIA", sourceId);
                // The room name is built from the server id and the chat_server_address string;
                // server id 7 gives room.incidence.7@conference. followed by that address.
                addMessageValues.put("NOMBRE_SALA", "room.incidence." + sourceId + "@conference." + mContext.getString(R.string.chat_server_address));
                addMessageValues.put("DIRTY", 1);
                operationsList.add(ContentProviderOperation.newUpdate(messageUri)
                    .withValues(addMessageValues)
                    .withSelection("CODINCIDENCIALOCAL = ?", new String[]{localId.toString()})
                    .withYieldAllowed(true)
                    .build());

                // Link associated local mentioned chats to the server id
                Uri mentionChatsUri = EPCTrackerContentProvider.CONTENT_URI_MENTIONED_CHATS;
                ContentValues addMentionChatsValues = new ContentValues();
                addMentionChatsValues.put("CODINCIDENCIA", sourceId);
                addMentionChatsValues.put("DIRTY", 1);
                operationsList.add(ContentProviderOperation.newUpdate(mentionChatsUri)
                    .withValues(addMentionChatsValues)
                    .withSelection("CODINCIDENCIALOCAL = ?", new String[]{localId.toString()})
                    .withYieldAllowed(true)
                    .build());

                // Si la incidencia no esta borrada, unirse a su sala
                if (!Boolean.TRUE.equals(incidentObj.getBorrado())) {
                  participantIds.append(sourceId).append(",");
                }

                // This makes the code after the loop start the six child-table syncs through
                // EPCTrackerServiceHelper.
                syncAssociated = true;
              }
              
              // Both branches send an ordered broadcast with no receiver permission. The
              // delete-action branch also adds a message and title, and adds the id to the leave
              // list.
              if (Boolean.TRUE.equals(incidentObj.getBorrado())) {
                Intent intent = new Intent();
                intent.setAction(mContext.getString(R.string.activity_notification_delete_action));
                intent.putExtra(mContext.getString(R.string.roomId),sourceId);
                intent.putExtra(mContext.getString(R.string.roomType),QueuedMessage.RoomType.INCIDENCE.name());
                intent.putExtra(mContext.getString(R.string.message),mContext.getString(R.string.incidence_dialog_deleted_body));
                intent.putExtra(mContext.getString(R.string.roomTitle),mContext.getString(R.string.incidence_dialog_deleted_title));
                mContext.sendOrderedBroadcast(intent,null);
                participantDeletedIds.append(sourceId).append(",");
              } else {
                Intent intent = new Intent();
                intent.setAction(mContext.getString(R.string.activity_notification_update_action));
                intent.putExtra(mContext.getString(R.string.roomId),sourceId);
                intent.putExtra(mContext.getString(R.string.roomType),QueuedMessage.RoomType.INCIDENCE.name());
                mContext.sendOrderedBroadcast(intent,null);
              }
              // The local row id taken from incidentoUri travels inside the values, because the
              // operation has no selection.
              incidentValues.put("_id", Long.parseLong(incidentoUri.getLastPathSegment()));
              operationsList.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE)
                  .withValues(incidentValues)
                  .withYieldAllowed(true)
                  .build());
            }
            // This flag is set for every existing incidence in the page, whether or not it was
            // newer.
            addNotifications = true;
          }
        }

        // start the service in each case to change the channels
        Intent intent = new Intent(mContext, XMPPService.class);
        // XMPPService is started after every page that gets this far, even with empty lists, so
        // room membership is refreshed each time.
        intent.setAction(mContext.getString(R.string.bootAction));
        intent.putExtra(mContext.getString(R.string.actionXMPP), "change_channel");
        if (participantIds.length() > 0) {
          // substring drops the trailing comma, so "7,12," becomes "7,12".
          intent.putExtra(mContext.getString(R.string.roomIdJoin), participantIds.substring(0, participantIds.length() - 1));
        }
        if (participantDeletedIds.length() > 0) {
          intent.putExtra(mContext.getString(R.string.roomIdLeave), participantDeletedIds.substring(0, participantDeletedIds.length() - 1));
        }
        intent.putExtra(mContext.getString(R.string.roomType), QueuedMessage.RoomType.INCIDENCE.name());
        mContext.startService(intent);

        // These syncs are only requested when at least one device-created incidence received its
        // server id in this page.
        if (syncAssociated) {
          EPCTrackerServiceHelper.getInstance(mContext).getIncidenceDocumentSync();
          EPCTrackerServiceHelper.getInstance(mContext).getIncidentParticipantsSync();
          EPCTrackerServiceHelper.getInstance(mContext).getIncidentCommentSync();
          EPCTrackerServiceHelper.getInstance(mContext).getActivitySync();
          EPCTrackerServiceHelper.getInstance(mContext).getChatSync();
          EPCTrackerServiceHelper.getInstance(mContext).getChatMentionsSync();
        }
      } catch (IOException e) {
        // A failure while reading the page skips the rest of the loop and the XMPP call, but the
        // operations already queued still run below.
        e.printStackTrace();
      }

      try {
        // Runs after the loop. Inserts made above are already committed and are not undone if this
        // batch fails; a failure returns 0 before the cursors are saved.
        mContext.getContentResolver().applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", operationsList);
      } catch (RemoteException | OperationApplicationException e) {
        e.printStackTrace();
        // Returning 0 also skips notifications and leaves every cursor unchanged, so the next
        // request sends the same cursors.
        return 0;
      }
      // The notification reads the incidences from the database, so it follows the batch.
      if (addNotifications) {
        // Enviar notificación
        if(mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.logged), false)) {
          // This runs only when the logged preference, which defaults to false, is true.
          EPCTrackerNotificationManager.generateNotificationForIncidence(mContext, true);
        }
      }

      if (maxRetrievedDate != 0 || maxSentDate != -1L) {  // Se ha actualizado o obtenido algo
        // Guardar el id y fecha de la ultima incidencia
        long lastUpdateSent = Long.valueOf(sharedPreferences.getString(mContext.getString(R.string.last_update_incidents_sent), "0"));
        // The sent cursor only ever moves forward.
        if (maxSentDate > lastUpdateSent) {
          sharedPreferences.edit().putString(mContext.getString(R.string.last_update_incidents_sent), maxSentDate.toString()).apply();
        }
        // On a full page the retrieved cursor keeps the server-only maximum. On a partial page it
        // is raised to maxSentDate when that is larger: 1500 and 1800 give 1800 on a partial page
        // and 1500 on a full one.
        if (count < EPCTrackerUtils.HTTP_PAGE_SIZE) {
          maxRetrievedDate = (maxRetrievedDate < maxSentDate)? maxSentDate : maxRetrievedDate;
        }
        // maxId stays 0 unless a server-only incidence was seen, and in that case the stored
        // last_id is kept.
        if (maxId != 0) {
          sharedPreferences.edit().putString(mContext.getString(R.string.last_update_incidents_sent_id), maxId.toString()).apply();
        }
        sharedPreferences.edit().putString(mContext.getString(R.string.last_update_incidents), maxRetrievedDate.toString()).apply();
      }
    }
    return count;
  }

  /**
   * Maps an Incidencia to incidence-table columns. Most nullable fields are written only when
   * present, so an update leaves those columns as they are. The coordinates are written as NULL
   * when absent. FECHAREGISTRO and FLAGDIRTY are always set, so getFechaActualizacion() must be
   * non-null.
   */
  private ContentValues getIncidentContentValuesFromObject(Incidencia incidentObj) {
    ContentValues values = new ContentValues();

    if (incidentObj.getBorrado() != null) values.put("FLAGBORRADO", incidentObj.getBorrado()?1:0);
    if (incidentObj.getEstadoincidencia() != null) values.put("ESTADOINCIDENCIA", incidentObj.getEstadoincidencia().getCodEstado());

    if (incidentObj.getActividad() != null) {
      Long localId = null;
      // The mobile activity id is used when present; otherwise the local id is looked up from the
      // server activity id below.
      if (incidentObj.getActividad().getCodActividadMovil() != null) {
        localId = incidentObj.getActividad().getCodActividadMovil();
        values.put("CODACTIVIDADASOCIADALOCAL", localId);
      }
      if (incidentObj.getActividad().getCodActividad() != null) {
        
        values.put("CODACTIVIDADASOCIADA", incidentObj.getActividad().getCodActividad());
        
        // Si no me ha llegado id local, lo buscaremos por el source_id
        if (localId == null) {
          Long codActividadAsociadaLocal = DBActivity.lookupRawActivity(mContext.getContentResolver(), incidentObj.getActividad().getCodActividad());
          // Both sides are boxed Longs, so they are compared as long values. When the activity is
          // not found, only the error is logged and CODACTIVIDADASOCIADALOCAL is left out.
          if(codActividadAsociadaLocal.longValue() == DBActivity.ACTIVITY_NOT_FOUND.longValue()) {
            Log.e(TAG, "No se ha encontrado actividad localmente con el id " + incidentObj.getActividad().getCodActividad());
          } else {
            
            values.put("CODACTIVIDADASOCIADALOCAL", codActividadAsociadaLocal);
          }
        }
      }
    }
    // The explicit NULL means a coordinate missing from the server data clears the stored one on
    // update instead of keeping it.
    if (incidentObj.getCoordLatitud() != null) {
      values.put("COORDLATITUD", incidentObj.getCoordLatitud());
    } else {
      values.putNull("COORDLATITUD");
    }
    if (incidentObj.getCoordLongitud() != null) {
      values.put("COORDLONGITUD", incidentObj.getCoordLongitud());
    } else {
      values.putNull("COORDLONGITUD");
    }
    if (incidentObj.getDescIncidencia() != null) values.put("DESCINCIDENCIA", incidentObj.getDescIncidencia());
    if (incidentObj.getEmplazamiento() != null) values.put("EMPLAZAMIENTO", incidentObj.getEmplazamiento().getCodEmplazamiento());
    if (incidentObj.getFechaCreacion() != null) values.put("FECHACREACION", DateFormat.getMilisegundos(incidentObj.getFechaCreacion()));
    values.put("FECHAREGISTRO", DateFormat.getMilisegundos(incidentObj.getFechaActualizacion()));
    if (incidentObj.getTituloIncidencia() != null) values.put("NOMBREINCIDENCIA", incidentObj.getTituloIncidencia());
    if (incidentObj.getUsuarioByCodCreador() != null) values.put("CODUSUARIOCREADOR", incidentObj.getUsuarioByCodCreador().getIdUsuario());
    if (incidentObj.getUsuarioByCodResponsable() != null) values.put("CODUSUARIORESPONSABLE", incidentObj.getUsuarioByCodResponsable().getIdUsuario());
    if (incidentObj.getCodIncidencia() != null) values.put("SOURCEID", incidentObj.getCodIncidencia());
    if (incidentObj.getProyecto() != null) values.put("PROYECTO", incidentObj.getProyecto().getCodProyecto());
    if (incidentObj.getUsuarioByCodUsuarioModificador() != null) values.put("IDUSUARIOMODIFICADOR", incidentObj.getUsuarioByCodUsuarioModificador().getIdUsuario());

    // FLAGDIRTY is always 0 for values built from server data.
    values.put("FLAGDIRTY", 0);

    return values;
  }
}
