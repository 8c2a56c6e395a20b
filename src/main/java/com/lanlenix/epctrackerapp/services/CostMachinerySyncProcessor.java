/*
 * Pulls changes to the machinery cost catalogue from the server and upserts them into the local
 * content provider. syncMachinery sends no records, only a "last_sync" value from shared
 * preferences. On HTTP 200 it passes the reply to updateContentProvider. That method maps each
 * record with getCostMachineryDBFromObject, looks up the local row by server id, inserts or
 * updates it, and stores the newest update time seen. That stored time becomes the next call's
 * last_sync.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.CostesMaquinaria;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostMachineryList;
import com.lanlenix.epctrackerapp.sqlite.DBCostMachinery;
import com.lanlenix.epctrackerapp.utils.DateFormat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The class is public, but its constructor is package-private, so instances can only be made
 * within this package.
 */
public class CostMachinerySyncProcessor {
    private static final String TAG = "CostMachSyncProcessor";

    private Context mContext;

    CostMachinerySyncProcessor(Context context){
        Log.v(TAG,"CostProvidersSyncProcessor");
        mContext = context;
    }

    /**
     * The callback receives exactly one status per call, with -1 turned into 200.
     */
    void syncMachinery(IRESTBaseCallback callback){
        Log.v(TAG,"syncMachinery");

        //No data to send back to server, so build params:
        List<NameValuePair> params = new ArrayList<>();
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        // The last_sync value comes from the machinery-specific preference key and defaults to "0"
        // when nothing has been stored.
        params.add(new BasicNameValuePair("last_sync", prefs.getString(mContext.getString(R.string.last_update_cost_machinery), "0")));

        Log.d(TAG,"params = "+params.toString());

        //Build headers:
        Map<String, List<String>> headers = new HashMap<>();
        // The request is sent with JSON Accept and Content-type headers.
        List<String> acceptEncodingList = new ArrayList<>();
        acceptEncodingList.add("application/json");
        headers.put("Accept", acceptEncodingList);

        List<String> typeEncodingList = new ArrayList<>();
        typeEncodingList.add("application/json");
        headers.put("Content-type", typeEncodingList);

        // The request is sent as a POST with a null final argument and runs synchronously via
        // execute.
        RESTMethodResult<RESTCostMachineryList> result = RESTMethodFactory.getInstance(mContext).getRestMethod(
                EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MACHINERY,
                RESTMethods.POST,
                headers,
                params,
                null
        ).execute(mContext);

		Log.d(TAG,"sync result code = "+result.getStatusCode());
        // Only 200 writes to the database. Any other status goes to the callback unchanged, apart
        // from -1.
        if(result.getStatusCode()==HttpURLConnection.HTTP_OK) {
            //Update DB
            updateContentProvider(result);
        }
        // -1 skips the merge and is reported as 200, so callers carry on with local data. The
        // return prevents a second send.
        if(result.getStatusCode()==-1) {
            //No connection, so we can continue using local data
            callback.send(HttpURLConnection.HTTP_OK);
            return;
        }

        callback.send(result.getStatusCode());
    }

    /**
     * newMax is seeded from the stored cursor and rises only on later update times. With a stored
     * "2000" and records at 1500 and 2500, "2500" is saved.
     */
    private void updateContentProvider(RESTMethodResult<RESTCostMachineryList> result) {
        Long newMax;
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        //get local timestamp
        newMax = Long.valueOf(
                sharedPrefs.getString(mContext.getString(R.string.last_update_cost_machinery), "0")
        );
        //Check that we have data to process:
        if(result==null)
            return;
        // When there is no resource, nothing is written and the cursor stays as it was.
        if (result.getResource() == null)
            return;

        // An IOException in the loop returns before the cursor is saved, so the next sync asks
        // again from the old point.
        try {
            for(CostesMaquinaria singleCostMachinery: result.getResource().getMachineryList()){

                // Null entries in the list are skipped, and they do not affect the cursor.
                if(singleCostMachinery!=null) {
                    ContentValues stationValue = getCostMachineryDBFromObject(singleCostMachinery);

                    // The match is always made by server id. A result of -1 means no local row,
                    // and the record is inserted.
                    Integer machineryId = DBCostMachinery.lookForRawMachinery(mContext.getContentResolver(),singleCostMachinery.getId());

                    // Records without an update time are still stored, but they cannot advance the
                    // cursor.
                    if(singleCostMachinery.getFechaActualizacion()!=null && newMax<singleCostMachinery.getFechaActualizacion().getTime()) {
                        newMax = singleCostMachinery.getFechaActualizacion().getTime();
                    }

                    if(machineryId.equals(-1)) {
                        //INSERT
                        mContext.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MACHINERY, stationValue);
                    } else {
                        //UPDATE
                        mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MACHINERY,
                                stationValue,
                                "_id = ?",
                                new String[]{machineryId.toString()});
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The cursor is stored whenever it is not -1, even if it is unchanged.
        if(newMax!=-1) {
            //Store the newest timestamp received
            mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE)
                    .edit()
                    .putString(mContext.getString(R.string.last_update_cost_machinery),
                            newMax.toString())
                    .apply();
        }
    }

    /**
     * The measure and provider are stored as their server ids, and the date is stored in
     * milliseconds.
     */
    private ContentValues getCostMachineryDBFromObject(CostesMaquinaria singleCostMachinery) {
        ContentValues result = new ContentValues();

        result.put("SOURCE_ID", singleCostMachinery.getId());
        // The boolean deletion flag is stored as 0 or 1.
        result.put("BORRADO", singleCostMachinery.isBorrado() == false ? 0 : 1);
        result.put("CODIGO", singleCostMachinery.getCodigo());
        result.put("FECHA", DateFormat.getMilisegundos(singleCostMachinery.getFecha()));
        result.put("ID_MEDIDA", singleCostMachinery.getCostesMedidas().getId());
        result.put("NOMBRE", singleCostMachinery.getNombre());
        result.put("ID_PROVEEDOR", singleCostMachinery.getCostesProveedores().getId());
        result.put("DESCRIPCION", singleCostMachinery.getDescripcion());

        return result;
    }

}
