/*
 * Uploads locally changed cost-assigned personnel records as JSON, then merges the server's reply
 * into the local content provider. syncAssignedPersonnel reads the changed rows through DBMapper
 * and posts them with a "last_sync" value taken from shared preferences. On HTTP 200 it hands the
 * result to updateContentProvider, which turns each returned record into a row with
 * getAssignedPersonnelFromObject. That method then inserts or updates the row and stores the
 * newest update time it saw under the same preference key. The next call sends that stored time as
 * last_sync, so the two methods share that key as their sync cursor.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.CostesPartePersonal;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostAssignedPersonnelList;
import com.lanlenix.epctrackerapp.sqlite.DBCostAssignedPersonnel;
import com.lanlenix.epctrackerapp.sqlite.DBCostParts;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class CostAssignedPersonnelSyncProcessor {

    private static final String TAG = "CostAssPerSyncProcessor";

    /**
     * Supplies the preferences, string resources and content resolver for every step, so it must
     * outlive each sync call.
     */
    private Context mContext;

    CostAssignedPersonnelSyncProcessor(Context context){
        Log.v(TAG,"CostAssignedPersonnelSyncProcessor");
        mContext = context;
    }

    /**
     * Reports its outcome only through callback.send, which is called exactly once per call: with
     * 200 when the status is -1, otherwise with the raw status code.
     */
    void syncAssignedPersonnel(IRESTBaseCallback callback){
        Log.v(TAG,"syncPersonnel");

        // The list may be null or empty, and then the "personnel" parameter is left out, so the
        // request carries only last_sync.
        List<CostesPartePersonal> personnelList = DBMapper.getUpdatedCostAssignedPersonnel(mContext);
        ObjectMapper objectMapper = new ObjectMapper();
        // Null fields and null map values are dropped from the JSON, so fields the record lacks
        // are absent from the payload rather than sent as null.
        objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        StringWriter writer = new StringWriter();
        //Check that we can serialize correctly
        if(objectMapper.canSerialize(CostesPartePersonal.class)){

            if(personnelList!=null && personnelList.size()>0) {
                try {
                    // If writing throws, the exception is only printed and the request still goes
                    // out, using whatever the writer holds.
                    objectMapper.writeValue(writer, personnelList);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG,"writer.toString(): "+writer.toString());
        }

        //Build params
        List<NameValuePair> params = new ArrayList<>();
        // Opens the same preferences file that updateContentProvider writes to, so the cursor read
        // here is the one the last successful merge stored.
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

        if(personnelList!=null && personnelList.size()>0)
            params.add(new BasicNameValuePair("personnel", writer.toString()));
        // The stored value is a millisecond count kept as a string; "0" is sent when no merge has
        // stored one yet.
        params.add(new BasicNameValuePair("last_sync", prefs.getString(mContext.getString(R.string.last_update_cost_assigned_personnel), "0")));


        Log.d(TAG,"params = "+params.toString());

        //Build headers:
        Map<String, List<String>> headers = new HashMap<>();
        // Both Accept and Content-type are set to application/json for the request.
        List<String> acceptEncodingList = new ArrayList<>();
        acceptEncodingList.add("application/json");
        headers.put("Accept", acceptEncodingList);

        List<String> typeEncodingList = new ArrayList<>();
        typeEncodingList.add("application/json");
        headers.put("Content-type", typeEncodingList);

        // execute returns the result directly, so this method waits for the POST to finish before
        // it reaches the callback.
        RESTMethodResult<RESTCostAssignedPersonnelList> result = RESTMethodFactory.getInstance(mContext).getRestMethod(
                EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                RESTMethods.POST,
                headers,
                params,
                null
        ).execute(mContext);

		Log.d(TAG,"syncAssignedPersonnel result code = "+result.getStatusCode());
        // Only 200 merges the reply. Any other code leaves the local data untouched, and for 500
        // the callback receives 500.
        if(result.getStatusCode()==HttpURLConnection.HTTP_OK) {
            //Update DB
            updateContentProvider(result);
        }
        // Status -1 never reaches the merge, because -1 is not 200. It is still reported as 200,
        // and the return stops a second send.
        if(result.getStatusCode()==-1) {
            //No connection, so we can continue using local data
            callback.send(HttpURLConnection.HTTP_OK);
            return;
        }

        callback.send(result.getStatusCode());
    }

    /**
     * newMax starts from the stored cursor and only moves forward. With a stored "1000" and
     * records updated at 900 and 1500, it ends at 1500 and is saved as "1500". A reply holding
     * only older records keeps 1000.
     */
    private void updateContentProvider(RESTMethodResult<RESTCostAssignedPersonnelList> result) {
        Long newMax;
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        //get local timestamp
        newMax = Long.valueOf(
                sharedPrefs.getString(mContext.getString(R.string.last_update_cost_assigned_personnel), "0")
        );
        //Check that we have data to process:
        if(result==null)
            return;
        // A result with no resource leaves both the table and the stored cursor unchanged.
        if (result.getResource() == null)
            return;

        // An IOException during the loop returns before the cursor is saved. Rows already written
        // stay, and the next sync sends the old last_sync again.
        try {
            for(CostesPartePersonal singlePersonnel: result.getResource().getAssignedPersonnelList()) {

                ContentValues personnelValues = getAssignedPersonnelFromObject(singlePersonnel);

                // A record that carries getCodIdMovil already names its local row. Otherwise the
                // local row is found from the server id, and -1 means there is none.
                Integer personnelId = singlePersonnel.getCodIdMovil();
                if(personnelId==null){
                    //Without a local id, look up the local row by the server id
                    personnelId = DBCostAssignedPersonnel.lookUpForRawAssignedPersonnel(mContext.getContentResolver(),singlePersonnel.getId());
                }

                if(singlePersonnel.getFechaActualizacion()!=null && newMax<singlePersonnel.getFechaActualizacion().getTime()) {
                    newMax = singlePersonnel.getFechaActualizacion().getTime();
                }

                // equals(-1) compares the boxed value, so a lookup returning -1 selects the insert
                // path.
                if (personnelId.equals(-1)) {
                    //Perform insert
                    mContext.getContentResolver().insert(
                            EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                            personnelValues);
                    // After the insert, the parent cost part's general timestamp is raised to this
                    // record's update time in milliseconds. It only changes if the new time is
                    // later.
                    DBCostParts.updateGeneralTimestampIfNewer(
                            mContext.getContentResolver(),
                            singlePersonnel.getCostesPartes().getId(),
                            DateFormat.getMilisegundos(singlePersonnel.getFechaActualizacion())
                    );
                } else {
                    //Perform update
                    mContext.getContentResolver().update(
                            EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                            personnelValues,
                            "_id=  ?",
                            new String[]{personnelId.toString()});
                    // The update path raises the parent timestamp in the same way, so both paths
                    // keep the cost part as new as its newest personnel entry.
                    DBCostParts.updateGeneralTimestampIfNewer(
                            mContext.getContentResolver(),
                            singlePersonnel.getCostesPartes().getId(),
                            DateFormat.getMilisegundos(singlePersonnel.getFechaActualizacion())
                    );
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The cursor is written back whenever it is not -1, even if no record moved it.
        if(newMax!=-1) {
            //Store the newest timestamp received
            mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE)
                    .edit()
                    .putString(mContext.getString(R.string.last_update_cost_assigned_personnel),
                            newMax.toString())
                    .apply();
        }
    }

    /**
     * Builds one row from a server record. FLAG_DIRTY is always 0 here, which separates rows that
     * came from the server from rows changed locally.
     */
    private ContentValues getAssignedPersonnelFromObject(CostesPartePersonal singleWorkOrderAssignedPersonnel) {
        ContentValues result = new ContentValues();

        result.put("SOURCE_ID", singleWorkOrderAssignedPersonnel.getId());
        result.put("ID_IMPUTACION", singleWorkOrderAssignedPersonnel.getCostesImputaciones().getId());
        // The boolean deletion flag is stored as 0 or 1.
        result.put("BORRADO", singleWorkOrderAssignedPersonnel.isBorrado() == false ? 0 : 1);
        if(singleWorkOrderAssignedPersonnel.getComentario()!=null)
            result.put("COMENTARIO", singleWorkOrderAssignedPersonnel.getComentario());
        result.put("FLAG_DIRTY", 0);
        result.put("MAQUINARIA_SOURCE", singleWorkOrderAssignedPersonnel.getCostesPersonal().getId());
        result.put("ALBARAN", singleWorkOrderAssignedPersonnel.getCodigoAlbaran());
        if(singleWorkOrderAssignedPersonnel.getPkz()!=null)
            result.put("PKZ", singleWorkOrderAssignedPersonnel.getPkz());
        if(singleWorkOrderAssignedPersonnel.getPrecio()!=null)
            result.put("PRECIO", singleWorkOrderAssignedPersonnel.getPrecio().doubleValue());

        // Only one time form is stored. A quantity wins. Without one, a start date stores
        // FECHA_INICIO and FECHA_FIN in milliseconds. Without either, the four morning and
        // afternoon hour fields are stored. For example, a null quantity with a start date set
        // writes only the two date columns.
        if(singleWorkOrderAssignedPersonnel.getCantidad() != null)
            result.put("CANTIDAD", singleWorkOrderAssignedPersonnel.getCantidad());
        else if(singleWorkOrderAssignedPersonnel.getFechaInicio()!=null) {
            result.put("FECHA_INICIO", DateFormat.getMilisegundos(singleWorkOrderAssignedPersonnel.getFechaInicio()));
            result.put("FECHA_FIN", DateFormat.getMilisegundos(singleWorkOrderAssignedPersonnel.getFechaFin()));
        } else {
            result.put("HORA_MANANA_INICIO", singleWorkOrderAssignedPersonnel.getHoraInicioManana());
            result.put("HORA_MANANA_FIN", singleWorkOrderAssignedPersonnel.getHoraFinManana());
            result.put("HORA_TARDE_INICIO", singleWorkOrderAssignedPersonnel.getHoraInicioTarde());
            result.put("HORA_TARDE_FIN", singleWorkOrderAssignedPersonnel.getHoraFinTarde());
        }

        result.put("RUTA_REMOTA", singleWorkOrderAssignedPersonnel.getRutaDocumento());
        result.put("PARTE_SOURCE", singleWorkOrderAssignedPersonnel.getCostesPartes().getId());
        // PARTE_LOCAL is put only when the server's cost part id matches a local work order.
        // Otherwise the row carries only PARTE_SOURCE.
        if (DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), singleWorkOrderAssignedPersonnel.getCostesPartes().getId()) != DBCostParts.WORK_ORDER_NOT_FOUND) {
            result.put("PARTE_LOCAL", DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), singleWorkOrderAssignedPersonnel.getCostesPartes().getId()));
        }

        return result;
    }


}
