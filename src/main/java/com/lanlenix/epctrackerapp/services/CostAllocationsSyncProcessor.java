/*
 * Pulls cost allocations changed since the stored last_sync timestamp and writes them into the
 * work-order allocations table. syncAllocations sends only that timestamp in a POST, then on 200
 * passes the result to updateContentProvider. That method inserts or updates each allocation
 * immediately, matched by server id, and then saves the newest update time as the next last_sync.
 * Nothing is uploaded and there is no paging: the callback gets 200 for a -1 status and the raw
 * status otherwise.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.CostesImputaciones;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostAllocationsList;
import com.lanlenix.epctrackerapp.sqlite.DBCostAllocations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Manages update processes for cost allocations
 */
public class CostAllocationsSyncProcessor {

    private static final String TAG = "CostAllocSyncProcessor";
    /**
     * Used for SharedPreferences, string resources and the ContentResolver in every method.
     */
    private Context mContext;

    /**
     * Constructor with the app context needed
     * @param ctx
     */
    CostAllocationsSyncProcessor(Context ctx){
        Log.v(TAG, "CostAllocationsSyncProcessor");
        this.mContext = ctx;
    }

    /**
     * Method to update cost allocations from the server
     * @param callback
     */
    void syncAllocations(IRESTBaseCallback callback) {
        Log.v(TAG, "syncAllocations");
        // The request carries only last_sync, with no page size, so all allocations changed since
        // then are expected in one response.
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        SharedPreferences preferences = this.mContext.getSharedPreferences(
                this.mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

        // "0" on the first run asks for every allocation.
        params.add(new BasicNameValuePair("last_sync",
                preferences.getString(this.mContext.getString(R.string.last_update_cost_allocations), "0")));
        Log.d(TAG, "params = " + params.toString());

        //Header management
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        List<String> lstAcceptedTypes = new ArrayList<String>();
        lstAcceptedTypes.add("application/json");
        headers.put("Accept", lstAcceptedTypes);
        List<String> lstContentType = new ArrayList<String>();
        lstContentType.add("application/json");
        headers.put("Content-type", lstContentType);

        //Methods creation
        RESTMethodResult<RESTCostAllocationsList> core = RESTMethodFactory.getInstance(mContext).getRestMethod(
                EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ALLOCATIONS, RESTMethods.POST,
                headers, params, null).execute(mContext);
        Log.d(TAG, "syncAlloactions result code = " + core.getStatusCode());

        // Only a 200 response updates the table; failures inside updateContentProvider are not
        // reflected in the status sent to the callback.
        if (core.getStatusCode() == HttpStatus.SC_OK)
            updateContentProvider(core);

        // The REST layer's -1 status is reported to the callback as 200; every other status is
        // passed through unchanged.
        if (core.getStatusCode() == -1)
            callback.send(HttpStatus.SC_OK);
        else
            callback.send(core.getStatusCode());
    }

    /**
     * Update the cost allocations table with data received from the server
     * @param core RESTMethodResult object result from {@link #syncAllocations}
     */
    private void updateContentProvider(RESTMethodResult<RESTCostAllocationsList> core) {
        // Starts from the stored last_sync and is only ever raised, so the saved timestamp never
        // moves backwards.
        Long dMaxUpdate;
        List<CostesImputaciones> lstCosall;
        SharedPreferences preferences = this.mContext.getSharedPreferences(
                this.mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        dMaxUpdate = Long.valueOf(
                preferences.getString(this.mContext.getString(R.string.last_update_cost_allocations), "0"));

        if (core == null) return;
        if (core.getResource() == null) return;

        try {
            // If this throws, the method returns before saving last_sync. Any rows already written
            // stay, and the next sync fetches them again.
            lstCosall = core.getResource().getAllocationsList();
            for (CostesImputaciones oCosall : lstCosall) {
                if (oCosall != null) {
                    ContentValues cv = getCostAllocationsFromDBObject(oCosall);
                    // The lookup returns the local _id for this server id, or the not-found
                    // sentinel.
                    Integer dRawCosall = DBCostAllocations.lookForRawAllocation(
                            this.mContext.getContentResolver(), oCosall.getId());
                    if (oCosall.getFechaActualizacion() != null) {
                        if (dMaxUpdate < oCosall.getFechaActualizacion().getTime())
                            dMaxUpdate = oCosall.getFechaActualizacion().getTime();
                    }
                    // An unknown allocation is inserted; a known one is updated by its local _id.
                    // Because of this, receiving the same allocation again updates it instead of
                    // duplicating it.
                    if (dRawCosall.equals(DBCostAllocations.RAW_ALLOCATION_NOT_FOUND)) {
                        mContext.getContentResolver().insert(
                                EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ALLOCATIONS, cv);
                    } else {
                        mContext.getContentResolver().update(
                                EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ALLOCATIONS,
                                cv,
                                "_id = ?",
                                new String[] {dRawCosall.toString()});
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // dMaxUpdate comes from preferences, so it is written back after every parsed response,
        // even when unchanged.
        if (dMaxUpdate != -1){
            preferences = this.mContext.getSharedPreferences(
                    this.mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                    Context.MODE_PRIVATE);
            preferences.edit().putString(this.mContext.getString(
                    R.string.last_update_cost_allocations), dMaxUpdate.toString()).apply();
        }
    }

    /**
     * Convert a CostesImputaciones object into ContentValues
     * @param oCosall Object to convert
     * @return ContentValues with the object transformed
     */
    private ContentValues getCostAllocationsFromDBObject(CostesImputaciones oCosall){
        ContentValues cv = new ContentValues();

        // SOURCE_ID holds the server id that lookForRawAllocation matches on.
        cv.put("SOURCE_ID", oCosall.getId());
        // This assumes proyecto is non-null; a null throws NullPointerException, which the
        // IOException handler does not catch.
        cv.put("ID_PROYECTO", oCosall.getProyecto().getCodProyecto());
        cv.put("CODIGO", oCosall.getCodigo());
        // The boolean flag is stored as 1 or 0.
        cv.put("BORRADO", oCosall.isBorrado()?1:0);
        cv.put("DESCRIPCION", oCosall.getDescripcion());
        cv.put("UGM", oCosall.getUgm());
        return cv;
    }
}
