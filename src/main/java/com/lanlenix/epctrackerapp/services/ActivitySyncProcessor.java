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
import com.lanlenix.epctrackerapp.entities.Actividad;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTActivityList;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBActivityComment;
import com.lanlenix.epctrackerapp.sqlite.DBActivityHighlighted;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.utils.Activities;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Handles one round of activity sync. Locally changed activities are uploaded in the same POST
 * that downloads server changes, the response is written to the content provider, and the XMPP
 * service is told which activity rooms to join or leave.
 */
class ActivitySyncProcessor {
    protected static final String TAG = "ActivitySyncProcessor";
    private Context mContext;

    /**
     * The context is used for preferences, the content resolver, broadcasts and starting services,
     * so it must stay valid while this processor is used.
     */
    ActivitySyncProcessor(Context context) {
        Log.v(TAG, "ActivitySyncProcessor");
        mContext = context;
    }

    /**
     * Obtiene actividades de nuestro servidor, tanto las creadas como las modificadas.
     * @param restBaseCall Instancia de la clase de comunicación entre peticiones REST asíncronas
     *                     e hilo principal que realiza la petición.
     */
    void getActivities(final IRESTBaseCallback restBaseCall){

        Log.v(TAG, "getActivities");

        //Lista de actividades locales que no han sido subidas al servidor y necesitamos subir
        List<Actividad> activityList = DBMapper.getUpdatedActivities(mContext);
        //Mapeador para pasar de POJO a string y mandar al servidor
        ObjectMapper mapperForSending = new ObjectMapper();
        mapperForSending.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false); //No escribir valores nulos de mapas al serializar la lista
        mapperForSending.setSerializationInclusion(JsonInclude.Include.NON_NULL);  //Omitir campos nulos al serializar
        StringWriter writer = new StringWriter(); //serializer convierte a JSON los datos
        int activitiesDownloaded = 0;
        // The writer stays empty when the list is null or empty; the "activities" parameter is
        // then left out below.
        if (mapperForSending.canSerialize(Actividad.class)) {
            //Escribimos la lista de actividades como cadena (writer) para pasarlo en la peticion REST
            if (activityList != null && activityList.size() > 0) {
                try {
                    mapperForSending.writeValue(writer, activityList);
                } catch (IOException e) {
                    e.printStackTrace();
                    // exception could occur while writing to target
                }
            }

            //writer.toString() es la lista de actividades a mandar en formato JSON
            Log.d(TAG, "writer.toString(): " + writer.toString());
        }

        /**
         * Esta lista de Nombre/valor conforman los parámetros adicionales de la petición REST.
         * En este caso, serían: activities (actividades a guardar, en formato JSON), last_sync
         * (hora de la última sincronización), last_id (último id recibido) y page_size
         * (tamaño máximo de los datos a recibir).
         */
        List<NameValuePair> params = new ArrayList<>(); //Parámetros que enviaremos en la consulta
        // This is the same preferences file that updateContentProvider writes its cursors to, so
        // the values saved on one call are what the next call sends.
        SharedPreferences sp = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        if (activityList != null && activityList.size() > 0) {
            params.add(new BasicNameValuePair("activities", writer.toString()));
        }
        // With no stored cursor, "0" is sent for both last_sync and last_id, so the request starts
        // from the beginning.
        params.add(new BasicNameValuePair("last_sync", sp.getString(mContext.getString(R.string.last_update_activities), "0")));
        params.add(new BasicNameValuePair("last_id", sp.getString(mContext.getString(R.string.last_update_activities_sent_id), "0")));
        params.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));

        Log.d(TAG, "params = " + params.toString());
        
        Map<String,List<String>> headers = new HashMap<>();
        List<String> acceptList = new ArrayList<>();
        acceptList.add("application/json");
        headers.put("Accept", acceptList);
        List<String> contentTypeList = new ArrayList<>();
        contentTypeList.add("application/json");
        headers.put("Content-type", contentTypeList);

        RESTMethodResult result = RESTMethodFactory.getInstance(mContext)
                .getRestMethod(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, RESTMethods.POST, headers, params, null)
                .execute(mContext);
        Log.d(TAG, "getActivitySync result code = " + result.getStatusCode());

        // Only a 200 response writes to the database and moves the stored cursors forward.
        if(result.getStatusCode() == 200) {
            //Obtenemos el numero total de actividades para comprobar posteriormente si es posible pedir más páginas
            activitiesDownloaded = updateContentProvider(result);
        }

        //No se pudo conectar con el servidor, enviamos al activity nuestro propio código de error para evitar bugs
        if (result.getStatusCode() == -1) {
            // A status of -1 means the server could not be reached. The callback receives 200
            // instead and nothing else is sent, so the caller ends the round without an error and
            // without asking for another page.
            restBaseCall.send(200);
            return;
        }

        //Asignamos el código al callback correspondiente (si era la última página, quitamos el código de error)
        if (result.getStatusCode() == 200 && activitiesDownloaded >= EPCTrackerUtils.HTTP_PAGE_SIZE){
            restBaseCall.send(EPCTrackerUtils.HTTP_NEXT_PAGE);
        }
        else {
            restBaseCall.send(result.getStatusCode());
        }

    }

    /**
     * Sincroniza las actividades enviadas por el servidor con la BDD del teléfono.
     * @param result Resultado de invocar la petición REST de las actividades creadas o
     *               modificadas.
     * @return Retorna el total de actividades sincronizadas. En este caso, siempre será 0.
     */
    private int updateContentProvider(RESTMethodResult<RESTActivityList> result) {
        // This starts at -1 so that any real update time from a device-created activity replaces
        // it. If it is still -1 afterwards, the page held none.
        Long lastTimestampSent = (long)-1; //Hora de ultima actualizacion de las actividades creadas en el dispositivo
        // 0 means the page held no web-created activity, and the stored last_id is then left
        // untouched.
        Long lastIdUpdated = (long)0;
        // Both lists hold server activity ids, each followed by a comma. The trailing comma is cut
        // off before they are sent to the XMPP service.
        StringBuilder roomIdsJoin = new StringBuilder();
        StringBuilder roomIdsLeave = new StringBuilder();
        //Lista de operaciones en lote para insertar/actualizar actividades
        ArrayList<ContentProviderOperation> cpo = new ArrayList<>();

        //Obtenemos la fecha de ultima actualizacion (para no descargarnos los datos de nuevo y posterior comparacion)
        SharedPreferences sp = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        // The "" default makes Long.valueOf throw, which sends a first sync into the catch below.
        String lastTimestampFromDevice = sp.getString(mContext.getString(R.string.last_update_activities), "");
        Long lastTimestampUpdate; //Hora de ultima actualizacion de las actividades creadas en la web
        Long previousTimestampUpdate; //Hora guardada de la ultima sincronizacion, para comparar
        try {
            // For example, a stored "5000" sets both values to 5000. A missing or non-numeric
            // value sets the baseline to -1, so every existing activity counts as newer, and the
            // download cursor starts at 0.
            lastTimestampUpdate = Long.valueOf(lastTimestampFromDevice);
            previousTimestampUpdate = lastTimestampUpdate;
        }
        catch (NumberFormatException e) {
            previousTimestampUpdate = (long)-1;
            lastTimestampUpdate = (long)0;
        }

        //Si está vacio, significa que nos hemos quedado sin datos que descargar.
        if (result != null && result.getResource() != null) {
            boolean needPush = false;
            try {
                boolean relationsUpdated = false;
                //Itero sobre los posibles datos a actualizar/crear
                for (Actividad a : result.getResource().getActivityList()) {

                    // A non-null value means the server is returning an activity this device
                    // created, and the value is that row's local _id.
                    Long activityIdFromDevice = a.getCodActividadMovil();

                    if (a.getCodActividadMovil() == null) { //la activity se creo en la web
                        // Web-created activities move the download cursor. lastIdUpdated ends up
                        // holding the id of the last such activity in list order, not the largest
                        // id.
                        if (a.getFechaActualizacion().getTime() > lastTimestampUpdate) { //tiene lo mas reciente en fecha_actualizacion
                            lastTimestampUpdate = a.getFechaActualizacion().getTime();
                        }
                        lastIdUpdated = a.getCodActividad();
                    }
                    else if (a.getFechaActualizacion().getTime() > lastTimestampSent) { //tiene lo mas reciente en fecha_actualizacion
                        // Device-created activities are tracked separately and only merged into
                        // the download cursor after the loop.
                        lastTimestampSent = a.getFechaActualizacion().getTime();
                    }

                    //Hago busqueda para decidir la uri exactamente donde la vamos a insertar
                    long localId = DBActivity.lookupRawActivity(mContext.getContentResolver(), a.getCodActividad());
                    // This lookup is by server id. It misses when the server has just acknowledged
                    // a device-created activity for the first time.
                    boolean exists = localId != DBActivity.ACTIVITY_NOT_FOUND;
                    Uri existingUri = Uri.EMPTY;

                    // The local id sent back by the server takes priority over the lookup.
                    // existingUri stays empty only when neither is available, and that is the
                    // insert case.
                    if (activityIdFromDevice != null) {
                        //Actualizamos la actividad correspondiente a activityIdFromDevice usando un uri
                        existingUri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
                                activityIdFromDevice);
                    } else if (exists) {
                        existingUri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
                                localId);
                    }

                    //SI NO EXISTE, la insertamos en el ContentProvider
                    if (existingUri.equals(Uri.EMPTY)) {
                        //Guardamos los datos en activity
                        ContentValues values = new ContentValues();
                        values.put("SOURCEID", a.getCodActividad());
                        //Si no está borrada, habrá que notificar
                        if (!a.getBorrado()) {
                            // Only non-deleted new activities trigger the user notification after
                            // the loop.
                            needPush = true;
                        }

                        if (a.getUsuarioByCodUsuarioCreador() != null)
                            values.put("CREADOR", a.getUsuarioByCodUsuarioCreador().getIdUsuario()); //Este es el de la BDD

                        //Si la actividad cuelga de una incidencia
                        if (a.getIncidencia() != null) {
                            values.put("CODINCIDENCIAASOCIADA", a.getIncidencia().getCodIncidencia());
                            Long incidenceIdFromDevice = null;
                            if (a.getIncidencia().getCodIncidenciaMovil() != null) {
                                //Mantengo el id local de la incidencia para el if mas abajo
                                incidenceIdFromDevice = a.getIncidencia().getCodIncidenciaMovil();
                                values.put("CODINCIDENCIAASOCIADALOCAL", incidenceIdFromDevice);
                            }

                            // The local incidence id is resolved by server id only when the server
                            // did not send the device id. If the incidence is not stored locally
                            // yet, the local column is left unset.
                            if (a.getIncidencia().getCodIncidencia() != null && incidenceIdFromDevice == null) {
                                Long existingIncidenceId = DBIncidence.lookupRawIncident(mContext.getContentResolver(), a.getIncidencia().getCodIncidencia());
                                if (!existingIncidenceId.equals(DBIncidence.INCIDENT_NOT_FOUND)) {
                                    values.put("CODINCIDENCIAASOCIADALOCAL", existingIncidenceId);
                                }
                            }
                        }

                        //Si la actividad es una subactividad
                        if (a.getActividad() != null) {
                            values.put("CODACTIVIDADPADRESOURCE", a.getActividad().getCodActividad());
                            // If the parent is not stored locally yet, only its server id is kept.
                            // CODACTIVIDADPADRE is filled in later, when the parent itself is
                            // inserted and the CODACTIVIDADPADRESOURCE relink below runs for it.
                            Long existingActivityId = DBActivity.lookupRawActivity(mContext.getContentResolver(), a.getActividad().getCodActividad());
                            if (!existingActivityId.equals(DBActivity.ACTIVITY_NOT_FOUND)) {
                                values.put("CODACTIVIDADPADRE", existingActivityId);
                            }
                        }

                        if (a.getUsuarioByCodUsuarioResponsable() != null) //Este es el de la BDD
                            values.put("RESPONSABLE", a.getUsuarioByCodUsuarioResponsable().getIdUsuario());
                        else {
                            // This is written explicitly as null so that an activity with no
                            // responsible user stores NULL rather than omitting the column.
                            values.putNull("RESPONSABLE");
                        }

                        if (a.getDepartamento() != null)
                            values.put("DEPARTAMENTO", a.getDepartamento().getCodDepartamento());

                        if (a.getPrioridad() != null)
                            values.put("PRIORIDAD", a.getPrioridad());

                        if (a.getPorcentajeAvance() != null)
                            values.put("PROGRESO", a.getPorcentajeAvance());

                        if (a.getProyecto() != null)
                            values.put("PROYECTO", a.getProyecto().getCodProyecto());

                        values.put("PRIORIDAD", a.getPrioridad());

                        // FECHAREGISTRO receives the server update time. The server registration
                        // date goes to the creation-date column.
                        values.put("FECHAREGISTRO", DateFormat.getMilisegundos(a.getFechaActualizacion()));
                        values.put(DBActivity.COLUMN_ACTIVITY_CREATION_DATE, DateFormat.getMilisegundos(a.getFechaRegistro()));
                        values.put("NOMBREACTIVIDAD", a.getTituloActividad());

                        if (a.getEstadoactividad() != null)
                            values.put("ESTADO", a.getEstadoactividad().getCodEstado());
                        //Puede ser nulo las fechas
                        if (a.getFechaInicio() != null)
                            values.put("FECHAINICIO",
                                    DateFormat.getMilisegundos(a.getFechaInicio()));
                        if (a.getFechaFin() != null)
                            values.put("FECHAFIN",
                                    DateFormat.getMilisegundos(a.getFechaFin()));

                        if (a.getUsuarioByCodUsuarioModificador() != null)
                            values.put("IDUSUARIOMODIFICADOR", a.getUsuarioByCodUsuarioModificador().getIdUsuario());

                        values.put("COMENTARIO", a.getDescripcion());
                        values.put("FLAGBORRADO", a.getBorrado());
                        // The row reflects the server's state, so it is stored with no dirty flag
                        // and no pending messages.
                        values.put("FLAGDIRTY", 0);
                        values.put("MENSAJESPENDIENTES", 0);

                        if (a.getEmplazamiento() != null)
                            values.put("EMPLAZAMIENTO", a.getEmplazamiento().getCodEmplazamiento());

                        // The preference defaults to true, so these flags are set only after it
                        // has been explicitly stored as false. Deleted activities never get them.
                        if (!a.getBorrado() && !sp.getBoolean(mContext.getString(R.string.principalview_dialog_update), true)) {
                            //Marcamos como nueva y actualizada
                            values.put("FLAGNUEVO", 1);
                            values.put("FLAGACTUALIZADO", 1);
                            values.put("FLAGACTUALIZACIONPROPIA", 1);
                            //Marcamos que incrementemos el número de mensajes sin leer
                            if (a.getActividad() != null) {
                                // The unread mark goes on the parent activity, not on the one
                                // being inserted.
                                Activities.markAsUnread(mContext, a.getActividad().getCodActividad(), a.getFechaActualizacion());
                            }
                        } else {
                            values.put("FLAGNUEVO", 0);
                            values.put("FLAGACTUALIZADO", 0);
                            values.put("FLAGACTUALIZACIONPROPIA", 0);
                        }

                        values.put("GENERALTIMESTAMP", DateFormat.getMilisegundos(a.getFechaActualizacion()));

                        // The insert runs immediately instead of joining the batch because the new
                        // _id is needed by every relink operation built below.
                        Uri activityUri = mContext.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
                                values);
                        String codActividadLocal = activityUri.getLastPathSegment();

                        //Las incidencias asociadas a la actividad pasan a apuntar a su id local
                        values.clear();
                        values.put("CODACTIVIDADASOCIADALOCAL", codActividadLocal);
                        // Each of the following updates points rows that arrived earlier, keyed
                        // only by this server id, at the newly assigned local id.
                        cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE)
                                .withValues(values)
                                .withSelection("CODACTIVIDADASOCIADA = ?", new String[]{Long.valueOf(a.getCodActividad()).toString()})
                                .withYieldAllowed(true)
                                .build());
                        values.clear();

                        //Los documentos asociados a la actividad pasan a apuntar a su id local
                        values.put("CODACTIVIDADASOCIADA", codActividadLocal);
                        cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT)
                                .withValues(values)
                                .withSelection("CODACTIVIDADASOCIADASOURCE = ?", new String[]{Long.valueOf(a.getCodActividad()).toString()})
                                .withYieldAllowed(true)
                                .build());
                        values.clear();

                        //Aquellos comentarios de actividad que estaban asociados a la actividad anteriormente nula...
                        values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL, codActividadLocal);
                        cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT)
                                .withValues(values)
                                .withSelection(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY + " = ?", new String[]{Long.valueOf(a.getCodActividad()).toString()})
                                .withYieldAllowed(true)
                                .build());
                        values.clear();

                        values.put("ACTIVIDAD__LOCAL", codActividadLocal);
                        cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY)
                                .withValues(values)
                                .withSelection("ACTIVIDADASOCIADA = ?",
                                        new String[]{Long.valueOf(a.getCodActividad()).toString()})
                                .withYieldAllowed(true)
                                .build());
                        values.clear();

                        values.put("ACTIVIDAD_LOCAL", codActividadLocal);
                        cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_HIGHLIGHTED)
                                .withValues(values)
                                .withSelection("ACTIVIDAD_SOURCE = ?",
                                        new String[]{Long.valueOf(a.getCodActividad()).toString()})
                                .withYieldAllowed(true)
                                .build());
                        values.clear();

                        values.put("CODACTIVIDADPADRE", codActividadLocal);
                        // This links subactivities that were stored before their parent to the
                        // parent's new local row.
                        cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY)
                                .withValues(values)
                                .withSelection("CODACTIVIDADPADRESOURCE = ?",
                                        new String[]{String.valueOf(a.getCodActividad())})
                                .withYieldAllowed(true)
                                .build());
                        values.clear();

                        //Asignamos el id local de la actividad a sus mensajes
                        values.put("CODACTIVIDADLOCAL", codActividadLocal);
                        cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_MESSAGE)
                                .withValues(values)
                                .withSelection("CODACTIVIDAD = ?",
                                        new String[]{String.valueOf(a.getCodActividad())})
                                .withYieldAllowed(true)
                                .build());
                        values.clear();

                        values.put("CODACTIVIDADLOCAL", codActividadLocal);
                        cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_CHATS)
                                .withValues(values)
                                .withSelection("CODACTIVIDAD = ?",
                                        new String[]{String.valueOf(a.getCodActividad())})
                                .withYieldAllowed(true)
                                .build());
                        values.clear();

                        //Marcamos que se destaque en el listado
                        values.put("ACTIVIDADDESTACADA", DBActivityHighlighted.activityIsHighlighted(mContext.getContentResolver(), Long.valueOf(codActividadLocal)));
                        cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY)
                                .withValues(values)
                                .withSelection("_id = ?",
                                        new String[] { codActividadLocal })
                                .withYieldAllowed(true)
                                .build());

                        // Rooms are joined only for non-deleted activities.
                        if (!a.getBorrado()) {
                            roomIdsJoin.append(a.getCodActividad()).append(",");
                        }
                    }
                    //Si la activity ya estaba en el ContentProvider insertada -> UPDATE
                    else {
                        // The field update is skipped when the server time is not newer than the
                        // stored cursor. The relinking under !exists below still runs either way.
                        if (a.getFechaActualizacion().getTime() > previousTimestampUpdate) {
                            ContentValues values = new ContentValues();

                            if (a.getPorcentajeAvance() != null)
                                values.put("PROGRESO", a.getPorcentajeAvance());

                            if (a.getUsuarioByCodUsuarioCreador() != null)
                                values.put("CREADOR", a.getUsuarioByCodUsuarioCreador().getIdUsuario()); //Pongo el correspondiente de la BDD

                            //Si la actividad es una subactividad
                            if (a.getActividad() != null) {
                                values.put("CODACTIVIDADPADRESOURCE", a.getActividad().getCodActividad());
                                Long existingActivityId = DBActivity.lookupRawActivity(mContext.getContentResolver(), a.getActividad().getCodActividad());
                                if (!existingActivityId.equals(DBActivity.ACTIVITY_NOT_FOUND)) {
                                    values.put("CODACTIVIDADPADRE", existingActivityId);
                                }
                            }

                            //Actividad responsable
                            if (a.getUsuarioByCodUsuarioResponsable() != null) //Pongo el correspondiente de la BDD
                                values.put("RESPONSABLE", a.getUsuarioByCodUsuarioResponsable().getIdUsuario());
                            else {
                                values.putNull("RESPONSABLE");
                            }

                            if (a.getIncidencia() != null) {
                                values.put("CODINCIDENCIAASOCIADA", a.getIncidencia().getCodIncidencia());
                            }

                            if (a.getDepartamento() != null)
                                values.put("DEPARTAMENTO", a.getDepartamento().getCodDepartamento());

                            if (a.getUsuarioByCodUsuarioModificador() != null)
                                values.put("IDUSUARIOMODIFICADOR", a.getUsuarioByCodUsuarioModificador().getIdUsuario());

                            // Unlike the optional fields above, PRIORIDAD is written even when it
                            // is null, which clears the column.
                            values.put("PRIORIDAD", a.getPrioridad());
                            values.put("SOURCEID", a.getCodActividad()); //Source id
                            values.put("FLAGDIRTY", 0);
                            values.put("FECHAREGISTRO", DateFormat.getMilisegundos(a.getFechaActualizacion()));
                            if (a.getFechaRegistro() == null) {
                                // The current time is used as the creation date when the server
                                // sends none.
                                values.put(DBActivity.COLUMN_ACTIVITY_CREATION_DATE, System.currentTimeMillis()); //Fecha de hoy ya que no la tenemos
                            } else {
                                values.put(DBActivity.COLUMN_ACTIVITY_CREATION_DATE, DateFormat.getMilisegundos(a.getFechaRegistro()));
                            }
                            values.put("NOMBREACTIVIDAD", a.getTituloActividad());

                            if (a.getEstadoactividad() != null)
                                values.put("ESTADO", a.getEstadoactividad().getCodEstado());

                            values.put("FECHAINICIO",
                                    DateFormat.getMilisegundos(a.getFechaInicio()));
                            values.put("FECHAFIN",
                                    DateFormat.getMilisegundos(a.getFechaFin()));

                            values.put("COMENTARIO", a.getDescripcion());
                            values.put("FLAGBORRADO", a.getBorrado());

                            if (a.getEmplazamiento() != null)
                                values.put("EMPLAZAMIENTO", a.getEmplazamiento().getCodEmplazamiento());

                            // In this branch FLAGNUEVO is left unchanged when the preference is
                            // false; it is reset to 0 only in the else branch.
                            if (!sp.getBoolean(mContext.getString(R.string.principalview_dialog_update), true)) {
                                values.put("FLAGACTUALIZADO", 1);
                                values.put("FLAGACTUALIZACIONPROPIA", 1);
                                //Marcamos que incrementemos el número de mensajes sin leer
                                if (a.getActividad() != null) {
                                    Activities.markAsUnread(mContext, a.getActividad().getCodActividad(), a.getFechaActualizacion());
                                }
                            } else {
                                values.put("FLAGNUEVO", 0);
                                values.put("FLAGACTUALIZADO", 0);
                                values.put("FLAGACTUALIZACIONPROPIA", 0);
                            }

                            // This call acts immediately, outside the batch, so it runs even if
                            // the batch later fails.
                            Activities.updateGeneralTimestampOnly(mContext, a.getCodActividad(), a.getFechaActualizacion());

                            //Si se obtiene la actividad por id remoto la actualizamos
                            if (exists) {
                                // When the server id is found locally, that row is updated, even
                                // if the server also sent a device id.
                                cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY)
                                        .withValues(values)
                                        .withSelection("_id = ?",
                                                new String[]{Long.toString(localId)})
                                        .withYieldAllowed(true)
                                        .build());
                            }
                            //Si se obtiene la actividad por id local la actualizamos
                            else {
                                //Actualizamos SOURCE, FLAGS (actualizadas, nuevas), extras
                                cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY)
                                        .withValues(values)
                                        .withSelection("_id = ?",
                                                new String[]{Long.toString(activityIdFromDevice)})
                                        .withYieldAllowed(true)
                                        .build());
                            }
                            // This is set for every newer update, deleted ones included.
                            needPush = true;
                        }
                        // The server id is not known locally here, so this is the first time the
                        // server acknowledges a device-created activity. Related rows keyed by the
                        // local id receive the server id and are mostly marked dirty so they sync
                        // again.
                        if (!exists) {
                            //Si no existe actualizamos los códigos de actividades asociados de manera que apunten a la básica...
                            String whereClause = "CODACTIVIDADASOCIADA = " + activityIdFromDevice;
                            ContentValues values = new ContentValues();
                            values.put("CODACTIVIDADASOCIADASOURCE", a.getCodActividad());
                            cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT)
                                    .withValues(values)
                                    .withSelection(whereClause, null)
                                    .withYieldAllowed(true)
                                    .build());

                            //Si no existe actualizamos los códigos de comentarios de actividades asociados de manera que apunten a la básica...
                            whereClause = DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " = " + activityIdFromDevice;
                            values.clear();
                            values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY, a.getCodActividad());
                            values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_DIRTY, 1);
                            cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT)
                                    .withValues(values)
                                    .withSelection(whereClause, null)
                                    .withYieldAllowed(true)
                                    .build());

                            //Si no existe actualizamos los códigos de actividades destacadas de manera que apunten a la básica...
                            whereClause = "ACTIVIDAD_LOCAL = " + activityIdFromDevice;
                            values.clear();
                            values.put("ACTIVIDAD_SOURCE", a.getCodActividad());
                            values.put("DIRTY", 1);
                            cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_HIGHLIGHTED)
                                    .withValues(values)
                                    .withSelection(whereClause, null)
                                    .withYieldAllowed(true)
                                    .build());

                            //Si no existe actualizamos los códigos de incidencias asociadas de manera que apunten a la básica...
                            whereClause = "CODACTIVIDADASOCIADALOCAL = " + activityIdFromDevice;
                            values.clear();
                            values.put("CODACTIVIDADASOCIADA", a.getCodActividad());
                            values.put("FLAGDIRTY", 1);
                            cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE)
                                    .withValues(values)
                                    .withSelection(whereClause, null)
                                    .withYieldAllowed(true)
                                    .build());

                            whereClause = "ACTIVIDAD__LOCAL = " + activityIdFromDevice; //Si no existe actualizamos participantes con la correcta relación para ellos
                            values.clear();
                            values.put("ACTIVIDADASOCIADA", a.getCodActividad());
                            values.put("DIRTY", 1);
                            cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY)
                                    .withValues(values)
                                    .withSelection(whereClause, null)
                                    .withYieldAllowed(true)
                                    .build());

                            //Asignamos, si existen, los hijos correspondientes
                            whereClause = "CODACTIVIDADPADRE = " +
                                    activityIdFromDevice;
                            values.clear();
                            values.put("CODACTIVIDADPADRESOURCE", a.getCodActividad());
                            values.put("FLAGDIRTY", 1);
                            cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY)
                                    .withValues(values)
                                    .withSelection(whereClause, null)
                                    .withYieldAllowed(true)
                                    .build());

                            //Les asignamos a los mensajes el correspondiente room XMPP al que conectarse
                            whereClause = "CODACTIVIDADLOCAL = " + activityIdFromDevice;
                            values.clear();
                            values.put("CODACTIVIDAD", a.getCodActividad());
                            // For example, with server id 42 the room becomes
                            // "room.activity.42@conference." followed by the configured chat
                            // server address.
                            values.put("NOMBRE_SALA", "room.activity." + a.getCodActividad() + "@" + "conference." + mContext.getString(R.string.chat_server_address));
                            values.put("DIRTY", 1);
                            cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_MESSAGE)
                                    .withValues(values)
                                    .withSelection(whereClause, null)
                                    .withYieldAllowed(true)
                                    .build());

                            whereClause = "CODACTIVIDADLOCAL = " + activityIdFromDevice;
                            values.clear();
                            values.put("CODACTIVIDAD", a.getCodActividad());
                            values.put("DIRTY", 1);
                            cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_CHATS)
                                    .withValues(values)
                                    .withSelection(whereClause, null)
                                    .withYieldAllowed(true)
                                    .build());

                            //Marcamos que se destaque en el listado
                            values.clear();
                            values.put("ACTIVIDADDESTACADA", DBActivityHighlighted.activityIsHighlighted(mContext.getContentResolver(), activityIdFromDevice));
                            cpo.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY)
                                    .withValues(values)
                                    .withSelection("_id = ?",
                                            new String[] { Long.toString(activityIdFromDevice) })
                                    .withYieldAllowed(true)
                                    .build());

                            if (!a.getBorrado() && !sp.getBoolean(mContext.getString(R.string.principalview_dialog_update), true)) {
                                Intent intent = new Intent();
                                intent.setAction(mContext.getString(R.string.activity_notification_update_action));
                                intent.putExtra(mContext.getString(R.string.roomId), a.getCodActividad().longValue());
                                intent.putExtra(mContext.getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
                                mContext.sendOrderedBroadcast(intent, null);
                                // The room is joined only when the same conditions as the update
                                // broadcast above hold.
                                roomIdsJoin.append(a.getCodActividad()).append(",");
                            }

                            // This makes the dependent entities sync again after the loop.
                            relationsUpdated = true;
                        }

                        //SI ESTA BORRADA LANZAMOS LA NOTIFICACION
                        if (a.getBorrado() && !sp.getBoolean(mContext.getString(R.string.principalview_dialog_update), true)) {
                            Intent intent = new Intent();
                            intent.setAction(mContext.getString(R.string.activity_notification_delete_action));
                            intent.putExtra(mContext.getString(R.string.roomId), a.getCodActividad());
                            intent.putExtra(mContext.getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
                            intent.putExtra(mContext.getString(R.string.message), mContext.getString(R.string.activity_dialog_deleted_body));
                            intent.putExtra(mContext.getString(R.string.roomTitle), mContext.getString(R.string.activity_dialog_deleted_title));
                            mContext.sendOrderedBroadcast(intent, null);
                            roomIdsLeave.append(a.getCodActividad()).append(",");
                        } else if (!a.getBorrado() && !sp.getBoolean(mContext.getString(R.string.principalview_dialog_update), true)) {
                            Intent intent = new Intent();
                            intent.setAction(mContext.getString(R.string.activity_notification_update_action));
                            intent.putExtra(mContext.getString(R.string.roomId), a.getCodActividad().longValue());
                            intent.putExtra(mContext.getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
                            mContext.sendOrderedBroadcast(intent, null);
                        }
                    }
                }

                //Avisamos al servicio XMPP de las salas a las que unirse o abandonar
                Intent intent = new Intent(mContext, XMPPService.class);
                intent.setAction(mContext.getString(R.string.bootAction));
                intent.putExtra(mContext.getString(R.string.actionXMPP), "change_channel");
                if (roomIdsJoin.length() > 0) {
                    // For example, "12,15," is sent as "12,15".
                    intent.putExtra(mContext.getString(R.string.roomIdJoin), roomIdsJoin.substring(0, roomIdsJoin.length() - 1));
                }
                if (roomIdsLeave.length() > 0) {
                    intent.putExtra(mContext.getString(R.string.roomIdLeave), roomIdsLeave.substring(0, roomIdsLeave.length() - 1));
                }
                intent.putExtra(mContext.getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startService(intent);

                //Si se reasignaron relaciones de actividades locales, volvemos a sincronizar las entidades dependientes
                if (relationsUpdated) {
                    EPCTrackerServiceHelper.getInstance(mContext).getActivityCommentSync();
                    EPCTrackerServiceHelper.getInstance(mContext).getActivityDocumentSync();
                    EPCTrackerServiceHelper.getInstance(mContext).getIncidenceSync();
                    EPCTrackerServiceHelper.getInstance(mContext).getActivityParticipantsSync();
                    EPCTrackerServiceHelper.getInstance(mContext).getActivityHighlightsSync();
                    EPCTrackerServiceHelper.getInstance(mContext).getActivitySync();
                    EPCTrackerServiceHelper.getInstance(mContext).getChatSync();
                    EPCTrackerServiceHelper.getInstance(mContext).getChatMentionsSync();
                }
            } catch (IOException e) {
                e.printStackTrace();

            }

            try {
                // A failed batch returns 0 before the cursors below are updated.
                mContext.getContentResolver().applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", cpo);
            } catch (RemoteException | OperationApplicationException exception) {
                exception.printStackTrace();
                return 0;
            }

            // The notification is shown only when something new or newer arrived and the
            // stored "logged" flag is true; that flag defaults to false. It reads the activities
            // from the database, so it follows the batch.
            if (needPush && sp.getBoolean(mContext.getString(R.string.logged), false)) {
                EPCTrackerNotificationManager.generateNotificationForActivity(mContext, true);
            }

            if (lastTimestampUpdate != -1 || lastTimestampSent != -1) { //Si se obtuvieron valores actualizamos el last_sync y el id
                // The upload cursor only moves forward; an older time from this page never
                // replaces a newer stored one.
                Long lastUpdate = Long.valueOf(sp.getString(mContext.getString(R.string.last_update_activities_sent), "0"));
                if (lastTimestampSent > lastUpdate) {
                    sp.edit().putString(mContext.getString(R.string.last_update_activities_sent), lastTimestampSent.toString()).apply();
                }
                //Si el total de resultados por pagina es mayor que 0 obtenemos el mas actual por fecha actualizacion de la muestra
                if(EPCTrackerUtils.HTTP_PAGE_SIZE > 0) {
                    // The download cursor becomes the newer of the two times. For example,
                    // web-created 1000 and device-created 1500 store 1500 as last_sync.
                    lastTimestampUpdate = Math.max(lastTimestampUpdate, lastTimestampSent);
                }
                // last_id is kept from the previous sync when this page held no web-created
                // activity.
                if (lastIdUpdated != 0) {
                    sp.edit().putString(mContext.getString(R.string.last_update_activities_sent_id), lastIdUpdated.toString()).apply();
                }
                sp.edit().putString(mContext.getString(R.string.last_update_activities), lastTimestampUpdate.toString()).apply();
            }
        } else if (result == null) {
            Log.i(TAG, "RESULTADO NULO");
        } else {
            Log.i(TAG, "RECURSO NULO");
        }

        return 0;
    }
}
