/*
 * Pulls changes to the materials cost catalogue from the server and upserts them into the local
 * content provider. syncMaterials posts only a "last_sync" value read from shared preferences. On
 * HTTP 200 it hands the reply to updateContentProvider. That method maps each material with
 * getCostMaterialDBFromObject, finds the local row by server id, and inserts or updates it. It
 * then stores the newest update time seen as the cursor for the next sync, and status -1 is
 * reported to the callback as 200.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.CostesMateriales;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostMaterialsList;
import com.lanlenix.epctrackerapp.sqlite.DBCostMaterials;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CostMaterialsSyncProcessor {
    private static final String TAG ="CostMatSyncProcessor";

    private Context mContext;

    CostMaterialsSyncProcessor(Context context){
        Log.v(TAG,"CostProvidersSyncProcessor");
        mContext = context;
    }

    /**
     * Each call ends in exactly one callback.send.
     */
    void syncMaterials(IRESTBaseCallback callback){
        Log.v(TAG,"syncMaterials");

      //No data to send back to server, so build params:
        List<NameValuePair> params = new ArrayList<>();
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        // The last_sync value is read from the materials-specific key, with "0" used before the
        // first stored merge.
        params.add(new BasicNameValuePair("last_sync", prefs.getString(mContext.getString(R.string.last_update_cost_materials), "0")));

        Log.d(TAG,"params = "+params.toString());

        //Build headers:
        Map<String, List<String>> headers = new HashMap<>();
        // The request declares JSON for both Accept and Content-type.
        List<String> acceptEncodingList = new ArrayList<>();
        acceptEncodingList.add("application/json");
        headers.put("Accept", acceptEncodingList);

        List<String> typeEncodingList = new ArrayList<>();
        typeEncodingList.add("application/json");
        headers.put("Content-type", typeEncodingList);

        // execute returns the result in the same thread, so the method blocks until the POST
        // completes.
        RESTMethodResult<RESTCostMaterialsList> result = RESTMethodFactory.getInstance(mContext).getRestMethod(
                EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MATERIALS,
                RESTMethods.POST,
                headers,
                params,
                null
        ).execute(mContext);

		Log.d(TAG,"sync result code = "+result.getStatusCode());
        // Only a 200 reply updates the table. Other statuses except -1 are passed to the callback
        // as they are.
        if(result.getStatusCode()==HttpURLConnection.HTTP_OK) {
            //Update DB
            updateContentProvider(result);
        }
        // -1 bypasses the merge and is reported as 200. The return keeps the callback from firing
        // twice.
        if(result.getStatusCode()==-1) {
            //No connection, so we can continue using local data
            callback.send(HttpURLConnection.HTTP_OK);
            return;
        }

        callback.send(result.getStatusCode());
    }

    /**
     * newMax starts at the stored cursor and takes the largest update time found. With a stored
     * "0" and materials at 300 and 700, "700" is saved.
     */
    private void updateContentProvider(RESTMethodResult<RESTCostMaterialsList> result) {
        Long newMax;
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        //get local timestamp
        newMax = Long.valueOf(
                sharedPrefs.getString(mContext.getString(R.string.last_update_cost_materials), "0")
        );
        //Check that we have data to process:
        if(result==null)
            return;
        // A missing resource ends the merge with no rows written and the cursor untouched.
        if (result.getResource() == null)
            return;

        // If an IOException is raised in the loop, the method returns without storing the cursor.
        // Rows already written remain.
        try {
            for(CostesMateriales singleCostMaterial: result.getResource().getMaterialList()){

                // Null list entries are ignored entirely.
                if(singleCostMaterial!=null) {
                    ContentValues materialsValues = getCostMaterialDBFromObject(singleCostMaterial);

                    // A return of -1 from the server-id lookup sends the material down the insert
                    // path. Any other value is the _id to update.
                    Integer materialId = DBCostMaterials.lookForRawMaterial(mContext.getContentResolver(),singleCostMaterial.getId());

                    // Only materials that have an update time can advance the cursor.
                    if(singleCostMaterial.getFechaActualizacion()!=null && newMax<singleCostMaterial.getFechaActualizacion().getTime()) {
                        newMax = singleCostMaterial.getFechaActualizacion().getTime();
                    }

                    if(materialId.equals(-1)) {
                        //INSERT
                        mContext.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MATERIALS, materialsValues);
                    } else {
                        //UPDATE
                        mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MATERIALS, materialsValues, "_id = ?",
                                new String[]{materialId.toString()});
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The cursor is written back unless it is -1, including when it did not change.
        if(newMax!=-1) {
            //Store the newest timestamp received
            mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE)
                    .edit()
                    .putString(mContext.getString(R.string.last_update_cost_materials),
                            newMax.toString())
                    .apply();
        }
    }

    /**
     * BORRADO is stored as 0 or 1. ID_PROYECTO holds the project's getCodProyecto value, not an
     * entity id.
     */
    private ContentValues getCostMaterialDBFromObject(CostesMateriales singleCostMaterial) {
        ContentValues result = new ContentValues();

        result.put("SOURCE_ID", singleCostMaterial.getId());
        result.put("BORRADO", singleCostMaterial.isBorrado() == false ? 0 : 1);
        result.put("DESCRIPCION", singleCostMaterial.getDescripcion());
        result.put("NOMBRE", singleCostMaterial.getNombre());
        result.put("ID_MEDIDAS", singleCostMaterial.getCostesMedidas().getId());
        result.put("CANTIDAD", singleCostMaterial.getCantidad());
        result.put("ID_PROYECTO", singleCostMaterial.getProyecto().getCodProyecto());
        result.put("CODIGO", singleCostMaterial.getCodigo());

        return result;
    }
}
