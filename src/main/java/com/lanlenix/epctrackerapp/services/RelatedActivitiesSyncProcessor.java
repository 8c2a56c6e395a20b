/*
 * Downloads related activities changed on the server since the last stored cursor and writes them
 * into the local activity table. syncRelatedActivities sends only the cursors and page size, runs
 * the POST and passes a 200 response to updateContentProvider. updateContentProvider looks up each
 * activity's local row, queues an insert or update in one batch, applies it and then moves the
 * cursors in shared preferences. getRelatedActivitiesFromObject maps each activity to column
 * values and resolves its linked incident and parent activity to local ids where those rows
 * already exist. The callback gets HTTP_NEXT_PAGE instead of 200 when a full page arrived.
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

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Actividad;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.IRESTMethod;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTActivityList;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class RelatedActivitiesSyncProcessor {
    protected static final String TAG = "RelActSyncProcessor";
    /**
     * Context used for preferences, string resources, the content resolver and the REST factory.
     */
    private Context mContext;

    RelatedActivitiesSyncProcessor(Context context) {
        mContext = context;
    }

    /**
     * <p>Requests from the server the related activities changed since the last sync and stores them
     * in the local database.</p>
     * <p>Calls the callback with the HTTP status code, or with <code>HTTP_NEXT_PAGE</code> when a full
     * page was received.</p>
     * @param callback a <code>IRESTBaseCallback</code> to be called with the result code of the operation
     */
    void syncRelatedActivities(final IRESTBaseCallback callback) {
        Log.d(TAG, "syncRelatedActivities");

        // No local changes are uploaded here, so the request carries only the three cursor and
        // paging parameters.
        List<NameValuePair> params = new ArrayList<>();

        IRESTMethod restObject;
        RESTMethodResult result;

        // Read once for all three parameters, whose stored strings default to "0" when nothing has
        // been stored yet.
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
        int affectedRows = 0;

        params.add(new BasicNameValuePair("last_sync", prefs.getString(mContext.getString(R.string.last_update_related_activities), "0")));
        params.add(new BasicNameValuePair("last_id", prefs.getString(mContext.getString(R.string.last_update_related_activities_sent_id), "0")));
        params.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));
        Log.d(TAG, "params = " + params.toString());

        Map<String, List<String>> headers = new HashMap<>();
        List<String> acceptValues = new ArrayList<>();
        acceptValues.add("application/json");
        headers.put("Accept", acceptValues);

        List<String> contentTypeValues = new ArrayList<>();
        contentTypeValues.add("application/json");
        headers.put("Content-type", contentTypeValues);

        // Set up the object that will perform the REST call
        final RESTMethodFactory methodFactory = RESTMethodFactory.getInstance(mContext);
        // The request uses the related-activities URI, while rows are written through the activity
        // URI below.
        restObject = methodFactory.getRestMethod(
                EPCTrackerContentProvider.CONTENT_URI_REL_ACTIVITIES,
                RESTMethods.POST,
                headers,
                params,
                null);

        // A null method object skips both the call and the callback.
        if (restObject != null) {
            // Execute the call and yield the result
            result = restObject.execute(mContext);
            Log.d(TAG, "RESULT CODE = " + result.getStatusCode());

            // Only a 200 response writes rows or moves cursors.
            if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {//Hemos sincronizado con el servidor
                affectedRows = updateContentProvider(result);
            }
            // A status code of -1 is reported as a successful sync
            if (result.getStatusCode() == -1) {
                callback.send(HttpURLConnection.HTTP_OK);
            } else if (result.getStatusCode() == HttpURLConnection.HTTP_OK &&
                    affectedRows >= EPCTrackerUtils.HTTP_PAGE_SIZE) {
                // Example: if the page size were 50, receiving 50 activities sends HTTP_NEXT_PAGE
                // and receiving 49 sends 200.
                callback.send(EPCTrackerUtils.HTTP_NEXT_PAGE);
            } else {
                // Any other status, including 200 with a short page, is passed on unchanged.
                callback.send(result.getStatusCode());
            }
        }
    }

    /**
     * <p>Updates the local database with the information received from the server</p>
     * <p>Updates the last update timestamp in native preferences</p>
     * @param restMethodResult a <code>RestMethodResult</code> object containing information of the REST call
     * @return int affectedRows
     */
    private int updateContentProvider(RESTMethodResult<RESTActivityList> restMethodResult) {

        SharedPreferences pref = mContext.getSharedPreferences(
                mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
        int affectedRows = 0;
        // Fixed -1 baselines, compared at the end to decide whether the cursor block runs.
        long lastSourceCreatedRelatedActivity = -1;
        // Not raised in the loop. The cursor block sets it from lastUpdatedRelatedActivity before
        // storing it.
        long lastCreatedRelatedActivity = -1;
        long lastSourceUpdatedRelatedActivity = -1;
        // Starts at the stored cursor and grows to the newest update time received. Long.valueOf
        // throws on a non-numeric stored value.
        long lastUpdatedRelatedActivity = Long.valueOf(pref.getString(
                mContext.getString(R.string.last_update_related_activities), "0"));
        // Server code of the last non-null activity in list order. 0 leaves last_id as stored.
        Long activityId = 0L;

        // Every insert and update queues here and is applied together in one batch after the loop.
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();

        if (restMethodResult == null) {
            return affectedRows;
        }

        RESTActivityList restResource = restMethodResult.getResource();
        if (restResource == null) {
            return affectedRows;
        }

        try {
            List<Actividad> activitiesList = restMethodResult.getResource().getActivityList();
            // Counts all entries, null ones included, and this is the number compared with the
            // page size.
            affectedRows = activitiesList.size();
            Long sourceId = -1L;

            for (Actividad activity : activitiesList) {
                ContentProviderOperation.Builder builder;

                if (activity != null) {
                    // Mapping runs before the row lookup and does its own lookups for the incident
                    // and parent activity.
                    ContentValues values = getRelatedActivitiesFromObject(activity);
                    // Always resolved by server code. The lookup sees only rows already in the
                    // database, because queued operations are applied after the loop.
                    sourceId = DBActivity.lookupRawActivity(mContext.getContentResolver(), activity.getCodActividad());

                    // Track the latest update timestamp received
                    if (activity.getFechaActualizacion() != null
                            && lastUpdatedRelatedActivity < activity.getFechaActualizacion().getTime()) {
                        lastUpdatedRelatedActivity = activity.getFechaActualizacion().getTime();
                    }
                    // Overwritten for each activity, so it keeps the last one.
                    activityId = activity.getCodActividad();

                    // If the activity is not present in local database, got to create the activity
                    if (sourceId.equals(DBActivity.ACTIVITY_NOT_FOUND)) {
                        /*
                            We insert the activity
                         */
                        builder = ContentProviderOperation
                                .newInsert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY);

                        // We set the activity as old
                        values.put("FLAGNUEVO",0);

                        // Yield points let a long batch give way between operations.
                        contentProviderOperations.add(builder.withValues(values)
                                .withYieldAllowed(true).build());
                        continue; //Next activity
                    }

                    //If we have activity local source id, then we update local activity
                    builder = ContentProviderOperation
                            .newUpdate(ContentUris.withAppendedId(
                                    EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, sourceId));

                    // Updates carry the same mapped values, and FLAGNUEVO is set only on inserts.
                    contentProviderOperations.add(builder.withValues(values)
                            .withYieldAllowed(true).build());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException while reading the list returns 0, with nothing applied and no cursor
            // moved.
            return 0;
        }

        try {
            // Operations apply in list order. A failed batch returns 0 before the cursors below
            // move.
            mContext.getContentResolver().applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", contentProviderOperations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            return 0;
        }

        // The stored cursor defaults to "0", so lastUpdatedRelatedActivity is not -1. The block is
        // skipped only if the stored value is "-1" and nothing newer arrived.
        if (lastUpdatedRelatedActivity != lastSourceUpdatedRelatedActivity
                || lastCreatedRelatedActivity != lastSourceCreatedRelatedActivity) {
            SharedPreferences prefs = mContext.getSharedPreferences(
                    mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            long lastCreatedProjectSent = Long.valueOf(prefs.getString(mContext.getString(R.string.last_update_related_activities_sent), "0"));
            if (lastCreatedRelatedActivity > lastCreatedProjectSent) {
                prefs.edit().putString(mContext.getString(R.string.last_update_related_activities_sent), "" + lastCreatedRelatedActivity).apply();
            }
            // Example: stored 1000 and newest received update 1800 set lastCreatedRelatedActivity
            // to 1800, which becomes the next last_sync. An empty page writes the stored 1000
            // back.
            if (affectedRows >= EPCTrackerUtils.HTTP_PAGE_SIZE || lastUpdatedRelatedActivity >= lastCreatedRelatedActivity) {
                lastCreatedRelatedActivity = lastUpdatedRelatedActivity;
            }
            if (activityId != 0) {
                // Sent as last_id on the next request together with the timestamp.
                prefs.edit().putString(mContext.getString(R.string.last_update_related_activities_sent_id), activityId.toString()).apply();
            }
            prefs.edit().putString(mContext.getString(R.string.last_update_related_activities), "" + lastCreatedRelatedActivity).apply();
        }
        return affectedRows;
    }

    /**
     * Builds the values for one activity, where SOURCEID always holds the server code.
     */
    private ContentValues getRelatedActivitiesFromObject (Actividad activity) {

        ContentValues values = new ContentValues();
        values.put("SOURCEID", activity.getCodActividad());
        if (activity.getUsuarioByCodUsuarioCreador() != null)
            values.put("CREADOR", activity.getUsuarioByCodUsuarioCreador().getIdUsuario());
        // The incident's server code is always stored. The local incident id comes from its mobile
        // code when present, otherwise from a lookup by server code.
        if (activity.getIncidencia() != null) {
            values.put("CODINCIDENCIAASOCIADA", activity.getIncidencia().getCodIncidencia());
            Long relatedIncidenceLocalId = null;
            if (activity.getIncidencia().getCodIncidenciaMovil() != null) {
                relatedIncidenceLocalId = activity.getIncidencia().getCodIncidenciaMovil();
                values.put("CODINCIDENCIAASOCIADALOCAL", relatedIncidenceLocalId);
            }
            if (relatedIncidenceLocalId == null) {
                Long localId = DBIncidence.lookupRawIncident(mContext.getContentResolver(),
                        activity.getIncidencia().getCodIncidencia());
                // If the incident is not stored locally, only a warning is logged and
                // CODINCIDENCIAASOCIADALOCAL is left out.
                if (localId.equals(DBIncidence.INCIDENT_NOT_FOUND)) {
                    Log.w(TAG, "No se ha encontrado incidencia localmente con el id " + activity.getIncidencia().getCodIncidencia());
                } else {
                    values.put("CODINCIDENCIAASOCIADALOCAL", localId);
                }
            }
        }
        if (activity.getActividad() != null) {
            // The parent's server code is always kept, but CODACTIVIDADPADRE is set only when the
            // parent already has a local row. A parent queued earlier in the same batch is not yet
            // found.
            values.put("CODACTIVIDADPADRESOURCE", activity.getActividad().getCodActividad());
            Long localId = DBActivity.lookupRawActivity(mContext.getContentResolver(),
                    activity.getActividad().getCodActividad());
            if (!localId.equals(DBActivity.ACTIVITY_NOT_FOUND))
                values.put("CODACTIVIDADPADRE", localId);
        }
        if (activity.getUsuarioByCodUsuarioResponsable() != null)
            values.put("RESPONSABLE", activity.getUsuarioByCodUsuarioResponsable().getIdUsuario());
        if (activity.getDepartamento() != null)
            values.put("DEPARTAMENTO", activity.getDepartamento().getCodDepartamento());
        if (activity.getPrioridad() != null)
            values.put("PRIORIDAD", activity.getPrioridad());
        if (activity.getPorcentajeAvance() != null)
            values.put("PROGRESO", activity.getPorcentajeAvance());
        if (activity.getProyecto() != null)
            values.put("PROYECTO", activity.getProyecto().getCodProyecto());
        // FECHAREGISTRO takes the update time, and the creation-date column takes the registration
        // time.
        values.put("FECHAREGISTRO", DateFormat.getMilisegundos(activity.getFechaActualizacion()));
        values.put(DBActivity.COLUMN_ACTIVITY_CREATION_DATE, DateFormat.getMilisegundos(activity.getFechaRegistro()));
        // The name, comment and deleted flag are written without a null check, unlike most fields
        // here.
        values.put("NOMBREACTIVIDAD", activity.getTituloActividad());
        if (activity.getEstadoactividad() != null)
            values.put("ESTADO", activity.getEstadoactividad().getCodEstado());
        if (activity.getFechaInicio() != null)
            values.put("FECHAINICIO", DateFormat.getMilisegundos(activity.getFechaInicio()));
        if (activity.getFechaFin() != null)
            values.put("FECHAFIN", DateFormat.getMilisegundos(activity.getFechaFin()));
        values.put("COMENTARIO", activity.getDescripcion());
        values.put("FLAGBORRADO", activity.getBorrado());
        if (activity.getEmplazamiento() != null)
            values.put("EMPLAZAMIENTO", activity.getEmplazamiento().getCodEmplazamiento());
        if (activity.getUsuarioByCodUsuarioModificador() != null)
            values.put("IDUSUARIOMODIFICADOR", activity.getUsuarioByCodUsuarioModificador().getIdUsuario());
        return values;
    }
}
