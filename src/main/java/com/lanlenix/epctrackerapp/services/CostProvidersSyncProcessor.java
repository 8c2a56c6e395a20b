package com.lanlenix.epctrackerapp.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.CostesProveedores;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostProvidersList;
import com.lanlenix.epctrackerapp.sqlite.DBCostProviders;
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
 * Pulls provider cost records changed on the server since the last saved sync time and copies them
 * into the local content provider. Rows are matched by the server id stored in SOURCE_ID.
 */
public class CostProvidersSyncProcessor {
    private static final String TAG = "CostProvidersSync";

    private Context mContext;

    /**
     * Package-private, so only classes in this package create it. The context is kept for the
     * preferences and the content resolver.
     */
    CostProvidersSyncProcessor(Context context){
        Log.v(TAG,"CostProvidersSyncProcessor");
        mContext = context;
    }

    /** Llama al servicio de sincronización de costes de proveedores*/
    void syncProviders(final IRESTBaseCallback pCallback){
        Log.v(TAG,"syncProviders");
        // last_sync is the newest server change time saved by an earlier run, in milliseconds. It
        // is "0" before the first successful run.
        List<NameValuePair> params = new ArrayList<>();
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        params.add(new BasicNameValuePair("last_sync",
                preferences.getString(mContext.getString(R.string.last_update_cost_providers),"0")));
        Log.d(TAG,"params = " + params.toString());

        Map<String,List<String>> headerMap = new HashMap<>();
        List<String> acceptList = new ArrayList<>();
        acceptList.add("application/json");
        headerMap.put("Accept",acceptList);
        List<String> contentTypeList = new ArrayList<>();
        contentTypeList.add("application/json");
        headerMap.put("Content-type",contentTypeList);

        // The providers content URI also picks the REST endpoint. The POST carries only last_sync.
        RESTMethodResult<RESTCostProvidersList> restCallResult = RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PROVIDERS,
                RESTMethods.POST,
                headerMap,
                params,
                null).execute(mContext);
        Log.d(TAG,"sync result code = " + restCallResult.getStatusCode());
        // The local store is updated before the callback, so a 200 sent upward means the rows are
        // already written.
        if(restCallResult.getStatusCode() == 200) {
            updateContentProvider(restCallResult);
        }
        // Status -1 skips the local update but is still reported as 200. Any other code goes up
        // unchanged.
        if(restCallResult.getStatusCode() == -1){
            //Con código -1 le decimos a la capa superior que todo ha sido correcto.
            pCallback.send(200);
            return;
        }
        pCallback.send(restCallResult.getStatusCode());
    }

    /**
     * Inserts or updates each non-null provider, then saves the largest FechaActualizacion seen as
     * the next last_sync. The saved string must parse as a long.
     */
    private void updateContentProvider(RESTMethodResult<RESTCostProvidersList> pRestCallResult) {
        Long timestamp;
        //Antes de nada comprobamos el timestamp de la última actualización
        SharedPreferences pf = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        String timeauxAux = pf.getString(mContext.getString(R.string.last_update_cost_providers),"0");
        timestamp = Long.valueOf(timeauxAux);

        if(pRestCallResult == null)
            return;

        if(pRestCallResult.getResource() == null)
            return;
        try {
            Iterator<CostesProveedores> iterator = pRestCallResult.getResource().getProvidersList().iterator();
            while (iterator.hasNext()) {
                CostesProveedores costesProveedores = iterator.next();
                if(costesProveedores != null){

                    ContentValues pCostProviderCV = getCostProviderDBFromObject(costesProveedores);
                    //Buscamos el proveedor de cara a actualizar la base de datos (si es una actualizacion obtenemos un id_movil
                    //si no, es porque se ha descargado de la API y no se ha dado de alta en el terminal.
                    Integer idMovMovil = DBCostProviders.lookForRawProvider(mContext.getContentResolver(),costesProveedores.getId());

                    //Reutilizamos esta llamada para ir actualizando el timestamp, de forma que en cualquiera de los
                    //casos aprovechamos para guardarnos el último cambio hecho por el servidor.
                    if(costesProveedores.getFechaActualizacion() != null) {
                        // Running maximum: a saved 1000 with records at 1500 and 1200 saves 1500.
                        if(timestamp < costesProveedores.getFechaActualizacion().getTime()) {
                            timestamp = costesProveedores.getFechaActualizacion().getTime();
                        }
                    }

                    // The not-found marker means the server id has no local row yet.
                    if(idMovMovil.equals(DBCostProviders.RAW_PROVIDER_NOT_FOUND)) {
                        //No lo hemos encontrado en el provider local así que lo insertamos nuevo.
                        mContext.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PROVIDERS,pCostProviderCV);
                    }else{
                        //Hacemos una actualizacion normal del registro.
                        mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PROVIDERS,
                                pCostProviderCV,
                                "_id = ?",
                                new String[]{idMovMovil.toString()});
                    }
                }
            }

        } catch (IOException pE) {
            // Records already applied remain, but the sync time stays as it was, so they are
            // requested again next time.
            pE.printStackTrace();
            return;
        }
        // Starting from the "0" default this is true after any full pass, even an empty one.
        if(timestamp != -1){
            //Guardamos el timestamp del último cambio en las shared preferences.
            mContext.
                    getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).
                    edit().
                    putString(mContext.getString(R.string.last_update_cost_providers), timestamp.toString()).
                    apply();
        }
    }

    /** Recibe un proveedor obtenido por API y lo transforma en un ContentValues listo para actualizar la base de datos*/
    private ContentValues getCostProviderDBFromObject(CostesProveedores costesProveedores) {
        // Booleans become 1 or 0. ID_PROYECTO takes the project code, not an id. A null project
        // throws out of the sync before the callback.
        ContentValues values = new ContentValues();

        values.put("SOURCE_ID",costesProveedores.getId());
        values.put("ACCESO_MATERIALES",costesProveedores.isUsaMateriales()?1:0);
        values.put("CIF",costesProveedores.getCif());
        values.put("FECHA",DateFormat.getMilisegundos(costesProveedores.getFecha()));
        values.put("BORRADO",costesProveedores.isBorrado()?1:0);
        values.put("CODIGO",costesProveedores.getCodigo());
        values.put("NOMBRE",costesProveedores.getNombre());
        values.put("ID_PROYECTO",costesProveedores.getProyecto().getCodProyecto());

        return values;
    }
}
