package com.lanlenix.epctrackerapp.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.CostesPersonal;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostPersonnelList;
import com.lanlenix.epctrackerapp.sqlite.DBCostPersonnel;
import com.lanlenix.epctrackerapp.utils.DateFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Pulls personnel cost records changed on the server since the last saved sync time and copies
 * them into the local content provider. Rows are matched by the server id stored in SOURCE_ID.
 */
public class CostPersonnelSyncProcessor {
    private static final String TAG = "CostPerSyncProcessor";

    private Context mContext;

    /**
     * Package-private, so only classes in this package create it. The context is kept for the
     * preferences and the content resolver.
     */
    CostPersonnelSyncProcessor(Context context){
        Log.v(TAG,"CostProvidersSyncProcessor");
        mContext = context;
    }

    /** Llama al servicio de sincronización de costes de personal*/
    void syncPersonnel(final IRESTBaseCallback pCallback){
        Log.v(TAG,"syncPersonnel");
        // last_sync is the newest server change time saved by an earlier run, in milliseconds. It
        // is "0" when nothing has been saved yet.
        List<NameValuePair> params = new ArrayList<>();
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        params.add(new BasicNameValuePair("last_sync",
                preferences.getString(mContext.getString(R.string.last_update_cost_personnel),"0")));
        Log.d(TAG,"params = " + params.toString());

        Map<String,List<String>> headerMap = new HashMap<>();
        List<String> acceptList = new ArrayList<>();
        acceptList.add("application/json");
        headerMap.put("Accept",acceptList);
        List<String> contentTypeList = new ArrayList<>();
        contentTypeList.add("application/json");
        headerMap.put("Content-type",contentTypeList);

        // The personnel content URI also picks the REST endpoint. The POST carries only last_sync.
        RESTMethodResult<RESTCostPersonnelList> restCallResult = RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PERSONNEL,
                RESTMethods.POST,
                headerMap,
                params,
                null).execute(mContext);
        Log.d(TAG,"sync result code = " + restCallResult.getStatusCode());
        // Rows are written before the callback fires, so the caller hears 200 only after the local
        // store holds the response.
        if(restCallResult.getStatusCode() == 200) {
            updateContentProvider(restCallResult);
        }
        // Status -1 skips the local update but is still reported as 200. Every other code, errors
        // included, is passed on unchanged.
        if(restCallResult.getStatusCode() == -1){
            //Con código -1 le decimos a la capa superior que todo ha sido correcto.
            pCallback.send(200);
            return;
        }
        pCallback.send(restCallResult.getStatusCode());
    }

    /**
     * Inserts or updates every non-null record, then moves the saved sync time to the newest
     * FechaActualizacion seen. The saved value must parse as a long, or Long.valueOf throws.
     */
    private void updateContentProvider(RESTMethodResult<RESTCostPersonnelList> pRestCallResult) {
        Long timestamp;
        //Antes de nada comprobamos el timestamp de la última actualización
        SharedPreferences pf = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        String timeauxAux = pf.getString(mContext.getString(R.string.last_update_cost_personnel),"0");
        timestamp = Long.valueOf(timeauxAux);

        if(pRestCallResult == null)
            return;

        if(pRestCallResult.getResource() == null)
            return;
        try {
            Iterator<CostesPersonal> iterator = pRestCallResult.getResource().getPersonnelList().iterator();
            while (iterator.hasNext()) {
                CostesPersonal costesPersonal = iterator.next();
                if(costesPersonal != null){

                    ContentValues pCostProviderCV = getCostPersonnelDBFromObject(costesPersonal);
                    //Buscamos el personal de cara a actualizar la base de datos (si es una actualizacion obtenemos un id_movil
                    //si no, es porque se ha descargado de la API y no se ha dado de alta en el terminal.
                    Integer idMovMovil = DBCostPersonnel.lookForRawPersonnel(mContext.getContentResolver(),costesPersonal.getId());

                    //Reutilizamos esta llamada para ir actualizando el timestamp, de forma que en cualquiera de los
                    //casos aprovechamos para guardarnos el último cambio hecho por el servidor.
                    if(costesPersonal.getFechaActualizacion() != null) {
                        // Keeps a running maximum. A saved 1000 with records at 900 and 1500 ends
                        // at 1500.
                        if(timestamp < costesPersonal.getFechaActualizacion().getTime()) {
                            timestamp = costesPersonal.getFechaActualizacion().getTime();
                        }
                    }

                    // -1 means no local row holds this server id.
                    if(idMovMovil.equals(-1)) {
                        //No lo hemos encontrado en el provider local así que lo insertamos nuevo.
                        mContext.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PERSONNEL,pCostProviderCV);
                    }else{
                        //Hacemos una actualizacion normal del registro.
                        mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PERSONNEL,
                                pCostProviderCV,
                                "_id = ?",
                                new String[]{idMovMovil.toString()});
                    }
                }
            }

        } catch (IOException pE) {
            // Rows already written stay, but the sync time is not moved forward, so the next run
            // asks again from the old value.
            pE.printStackTrace();
            return;
        }
        // With the "0" default this holds after every completed run, so the time is saved even for
        // an empty list.
        if(timestamp != -1){
            //Guardamos el timestamp del último cambio en las shared preferences.
            mContext.
                    getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).
                    edit().
                    putString(mContext.getString(R.string.last_update_cost_personnel), timestamp.toString()).
                    apply();
        }
    }

    /** Recibe un registro de personal obtenido por API y lo transforma en un ContentValues listo para actualizar la base de datos*/
    private ContentValues getCostPersonnelDBFromObject(CostesPersonal costesPersonal) {
        // Booleans are stored as 1 or 0. A null measure or provider throws out of the whole sync.
        // Earlier records stay written and the callback is not called.
        ContentValues values = new ContentValues();

        values.put("SOURCE_ID",costesPersonal.getId());
        values.put("BORRADO",costesPersonal.isBorrado()?1:0);
        values.put("CODIGO",costesPersonal.getCodigo());
        values.put("FECHA",DateFormat.getMilisegundos(costesPersonal.getFecha()));
        values.put("ID_MEDIDA",costesPersonal.getCostesMedidas().getId());
        values.put("NOMBRE",costesPersonal.getNombre());
        values.put("ID_PROVEEDOR",costesPersonal.getCostesProveedores().getId());
        values.put("DESCRIPCION",costesPersonal.getDescripcion());
        values.put("CANTIDAD",costesPersonal.getCantidad());
        values.put("TIPO",costesPersonal.getTipo());

        return values;
    }
}
