/*
 * Pulls one page of related incidents from the server and stores them in the local incidence
 * table. syncRelatedIncidents posts the stored last_sync time and last_id as cursors and passes a
 * 200 response to updateContentProvider. It then tells the callback either the status code or
 * HTTP_NEXT_PAGE when a full page arrived. updateContentProvider converts each incident with
 * getRelatedIncidentsContentValuesFromObject and applies all inserts and updates in one batch.
 * Only after the batch succeeds does it advance the cursors in SharedPreferences, and the next
 * call reads those values back.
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
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements the REST sync of related incidents
 */

class RelatedIncidentsSyncProcessor {
    protected final static String TAG = "RelIncSyncProcessor";
    private Context mContext;

    RelatedIncidentsSyncProcessor(Context context) {
        this.mContext = context;
    }

    /**
     * Sends exactly one callback when the factory returns a method. When the factory returns null,
     * no request is made and the callback is never called.
     */
    void syncRelatedIncidents(IRESTBaseCallback finalCallback) {
        Log.d(TAG, "syncRelatedIncidents");

        // Stays 0 unless a 200 response is written, so every other status goes straight to the
        // callback as it is.
        int related_incidents_loaded = 0;
        //Set request parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        // Both cursors default to "0" when nothing has been stored yet. updateContentProvider
        // writes them back after a successful page.
        params.add(new BasicNameValuePair("last_sync",sharedPreferences.getString(mContext.getString(R.string.last_update_related_incidents),"0" )));
        params.add(new BasicNameValuePair("last_id",sharedPreferences.getString(mContext.getString(R.string.last_update_related_incidents_sent_id),"0" )));
        // The same constant is compared with the returned count below to decide whether another
        // page is needed.
        params.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));

        Log.d(TAG, "params = " + params.toString());

        //Set headers
        Map<String,List<String>> headers = new HashMap<String, List<String>>();
        List<String> accept  = new ArrayList<String>();
        accept.add("application/json");
        headers.put("Accept",accept);

        List<String> content_type  = new ArrayList<String>();
        content_type.add("application/json");
        headers.put("Content-type",content_type);


        //Perform REST sync as a POST
        IRESTMethod method = RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_REL_INCIDENTS, RESTMethods.POST, headers, params, null);
        if(method != null){
            RESTMethodResult result = method.execute(mContext);
            Log.d(TAG, "RESULT CODE = " + result.getStatusCode());

            // Only a 200 touches the database, so any other code leaves the stored cursors where
            // they were.
            if(result.getStatusCode() == 200){
                // If HTTP_PAGE_SIZE were 50, a count of 50 sends HTTP_NEXT_PAGE and 49 sends the
                // status code. A failed write returns 0, so it reports 200 rather than asking for
                // the next page.
                related_incidents_loaded = updateContentProvider(result);
            }
            if(result.getStatusCode() == -1){
                //Method didn't run. Fake a 200 response
                finalCallback.send(200);
            }else{
                //if a full page was loaded there may be more data, request a next page
                if(related_incidents_loaded >= EPCTrackerUtils.HTTP_PAGE_SIZE){
                    //There were items that could not fit in the response. Request next page
                    finalCallback.send(EPCTrackerUtils.HTTP_NEXT_PAGE);
                }else{
                    //Return the status code to the callback
                    finalCallback.send(result.getStatusCode());
                }
            }
        }
    }


    /**
     * Turns each incident into an insert or update on CONTENT_URI_INCIDENCE, applies them as one
     * batch, then moves the stored cursors forward. Returns the page size, or 0 on a null result,
     * a null resource, an IOException or a failed batch.
     */
    private int updateContentProvider(RESTMethodResult<RESTIncidentList> result) {
        // Starts from the stored cursor and only moves forward. With a stored 1000 and update
        // times 800, 1500 and 1200, it ends at 1500.
        Long maxdate = Long.valueOf(mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),Context.MODE_PRIVATE).getString(mContext.getString(R.string.last_update_related_incidents),"0" ));
        // Overwritten by each non-null incident, so it ends as the code of the last incident in
        // list order, not the largest code.
        Long lastIncidentId = 0L;
        Long lastMaxDate = -1L;
        int aux = 0;
        ArrayList<ContentProviderOperation> incidentCPO = new ArrayList<ContentProviderOperation>();
        if(result == null)
            return 0;
        if(result.getResource() == null)
            return 0;

        try {
            List<Incidencia> incidentList = result.getResource().getIncidentList();
            // Counts every list entry, null ones included, and this is the number the caller
            // compares with the page size.
            aux = incidentList.size();
            //move all the incidents to the content provider
            for (Incidencia incidencia : incidentList) {
                if (incidencia != null) {
                    ContentValues contentValues = getRelatedIncidentsContentValuesFromObject(incidencia);
                    // The lookup runs before the batch is applied. If an unknown code appears
                    // twice in one page, both entries therefore become inserts.
                    Long localIncidentId = DBIncidence.lookupRawIncident(mContext.getContentResolver(), incidencia.getCodIncidencia());

                    if(incidencia.getFechaActualizacion() != null) {
                        if (maxdate < incidencia.getFechaActualizacion().getTime())
                            maxdate = incidencia.getFechaActualizacion().getTime();
                    }

                    lastIncidentId = incidencia.getCodIncidencia();
                    if (localIncidentId.equals(DBIncidence.INCIDENT_NOT_FOUND)) {
                        //If it's a new incident
                        contentValues.put("FLAGNUEVO", 0);
                        // Yield points let the provider yield its transaction between operations
                        // during a long batch.
                        incidentCPO.add(ContentProviderOperation
                                .newInsert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE)
                                .withValues(contentValues)
                                .withYieldAllowed(true)
                                .build());
                    } else {
                        //Point the Uri to the incident we are going to update
                        Uri incidentUri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, localIncidentId);

                        //Write to content provider
                        incidentCPO.add(ContentProviderOperation
                                .newUpdate(incidentUri)
                                .withValues(contentValues)
                                .withYieldAllowed(true)
                                .build());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // getIncidentList failed before anything was queued, so nothing is written and the
            // cursors stay as they were.
            return 0;
        }

        //Write all updates to content provider
        try {
            // Everything is applied in one call. On a failure no cursor moves, so the page is
            // requested again on the next sync.
            mContext.getContentResolver().applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", incidentCPO);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            return 0;
        }

        //save max update date
        if(maxdate != -1L) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),Context.MODE_PRIVATE);
            Long maxdatesended = Long.valueOf(sharedPreferences.getString(mContext.getString(R.string.last_update_related_incidents_sent), "0"));
            if(lastMaxDate > maxdatesended) {
                sharedPreferences.edit().putString(mContext.getString(R.string.last_update_related_incidents_sent), lastMaxDate.toString()).apply();
            }
            if(aux < EPCTrackerUtils.HTTP_PAGE_SIZE && maxdate < lastMaxDate) {
                maxdate = lastMaxDate;
            }
            // An empty page keeps the previous last_id, because no incident code was seen.
            if(lastIncidentId != 0) {
                sharedPreferences.edit().putString(mContext.getString(R.string.last_update_related_incidents_sent_id), lastIncidentId.toString()).apply();
            }
            // This becomes the last_sync value of the next request. It is only reached after the
            // batch succeeded.
            sharedPreferences.edit().putString(mContext.getString(R.string.last_update_related_incidents), maxdate.toString()).apply();
        }

        return aux;
    }

    /**
     * Builds the column values for one incident. Most fields are put only when non-null, so an
     * update leaves those columns unchanged. Both coordinates are always written, as SQL NULL when
     * absent.
     */
    private ContentValues getRelatedIncidentsContentValuesFromObject(Incidencia incidence) {
        ContentValues cv = new ContentValues();
        if(incidence.getBorrado() != null)
            cv.put("FLAGBORRADO", incidence.getBorrado()? 1 : 0);
        if(incidence.getEstadoincidencia() != null)
            cv.put("ESTADOINCIDENCIA", incidence.getEstadoincidencia().getCodEstado());
        if(incidence.getActividad() != null) {
            Long activityId = null;
            // The mobile-side activity id takes priority. The server activity id is resolved
            // through DBActivity only when no mobile id came back. If that lookup fails, only an
            // error is logged and CODACTIVIDADASOCIADALOCAL is left out.
            if(incidence.getActividad().getCodActividadMovil() != null) {
                activityId = incidence.getActividad().getCodActividadMovil();
                cv.put("CODACTIVIDADASOCIADALOCAL", activityId);
            }
            if(incidence.getActividad().getCodActividad() != null) {
                cv.put("CODACTIVIDADASOCIADA", incidence.getActividad().getCodActividad());
                if(activityId == null) {
                    Long localActivityId = DBActivity.lookupRawActivity(mContext.getContentResolver(), incidence.getActividad().getCodActividad());
                    if(localActivityId.longValue() == DBActivity.ACTIVITY_NOT_FOUND.longValue())
                        Log.e(TAG, "No se ha encontrado actividad localmente con el id " + incidence.getActividad().getCodActividad());
                    else
                        cv.put("CODACTIVIDADASOCIADALOCAL", localActivityId);

                }
            }
        }

        if(incidence.getCoordLatitud() != null)
            cv.put("COORDLATITUD", incidence.getCoordLatitud());
        else
            cv.putNull("COORDLATITUD");

        if(incidence.getCoordLongitud() != null)
            cv.put("COORDLONGITUD", incidence.getCoordLongitud());
        else
            cv.putNull("COORDLONGITUD");

        if(incidence.getDescIncidencia() != null)
            cv.put("DESCINCIDENCIA", incidence.getDescIncidencia());

        if(incidence.getEmplazamiento() != null)
            cv.put("EMPLAZAMIENTO", incidence.getEmplazamiento().getCodEmplazamiento());

        if(incidence.getFechaCreacion() != null)
            cv.put("FECHACREACION", DateFormat.getMilisegundos(incidence.getFechaCreacion()));

        // Unlike FECHACREACION, this column is written without a null check on the update date.
        cv.put("FECHAREGISTRO", DateFormat.getMilisegundos(incidence.getFechaActualizacion()));

        if(incidence.getTituloIncidencia() != null)
            cv.put("NOMBREINCIDENCIA", incidence.getTituloIncidencia());

        if(incidence.getUsuarioByCodCreador() != null)
            cv.put("CODUSUARIOCREADOR", incidence.getUsuarioByCodCreador().getIdUsuario());

        if(incidence.getUsuarioByCodResponsable() != null)
            cv.put("CODUSUARIORESPONSABLE", incidence.getUsuarioByCodResponsable().getIdUsuario());

        // SOURCEID keeps the server incident code alongside the local row id.
        if(incidence.getCodIncidencia() != null)
            cv.put("SOURCEID", incidence.getCodIncidencia());

        if(incidence.getProyecto() != null)
            cv.put("PROYECTO", incidence.getProyecto().getCodProyecto());

        if(incidence.getUsuarioByCodUsuarioModificador() != null)
            cv.put("IDUSUARIOMODIFICADOR", incidence.getUsuarioByCodUsuarioModificador().getIdUsuario());

        // Every row written by this sync gets FLAGDIRTY 0, whether it is inserted or updated.
        cv.put("FLAGDIRTY", 0);

        return  cv;
    }


}
