/*
 * Pushes locally changed cost work orders to the server and merges the work orders it returns into
 * the local content provider. syncWorkOrders serializes the rows DBMapper reports as updated and
 * posts them with the last sync timestamp kept in shared preferences. On HTTP 200 it hands the
 * typed result to updateContentProvider. That method inserts or updates each returned order and
 * relinks the assigned materials, personnel, machinery and pending-signature rows between local
 * and server ids. It then stores the newest update time it saw as the next last_sync. The whole
 * exchange runs synchronously on the caller's thread and ends with one callback.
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
import com.lanlenix.epctrackerapp.entities.CostesFirmantesPartes;
import com.lanlenix.epctrackerapp.entities.CostesPartes;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.IRESTMethod;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostWorkOrdersList;
import com.lanlenix.epctrackerapp.sqlite.DBCostParts;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class CostWorkOrdersSyncProcessor {
    private static final String TAG = "CostWOSyncProcessor";
    /**
     * Used for preferences, resources, the content resolver and the REST factory; every sync step
     * depends on it.
     */
    private Context mContext;

    CostWorkOrdersSyncProcessor(Context context) {
        Log.v(TAG, "CostWorkOrdersSyncProcessor");
        mContext = context;

    }

    /**
     * Runs one full push-and-pull cycle. The callback fires only after any provider merge has
     * finished, so listeners see the merged data.
     */
    void syncWorkOrders(final IRESTBaseCallback onSyncCallback) {
        Log.v(TAG, "syncWorkOrders");

        List<CostesPartes> workOrdersToUpdate = DBMapper.getUpdatedWorkOrders(mContext);
        // Nulls are dropped both as map values and as bean properties, so the JSON carries only
        // fields that are set.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        StringWriter writer = new StringWriter();
        if (mapper.canSerialize(CostesFirmantesPartes.class)) {

            // A null or empty list leaves the writer empty. An IOException is only printed, and
            // the request is still sent.
            if (workOrdersToUpdate != null && workOrdersToUpdate.size() > 0) {
                try {
                    mapper.writeValue(writer, workOrdersToUpdate);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "writer.toString(): " + writer.toString());
        }

        List<NameValuePair> params = new ArrayList<>();
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        // The work_orders parameter is sent only when there is something to push; otherwise the
        // request is a pure pull driven by last_sync.
        if (workOrdersToUpdate != null && workOrdersToUpdate.size() > 0) {
            params.add(new BasicNameValuePair("work_orders", writer.toString()));
        }

        // last_sync is the newest server update time already merged, in milliseconds; "0" on the
        // first run asks for everything.
        params.add(new BasicNameValuePair("last_sync",
                sharedPreferences.getString(mContext.getString(R.string.last_update_cost_work_orders), "0")));

        Log.d(TAG, "params = " + params.toString());

        Map<String, List<String>> headers = new HashMap<>();
        List<String> acceptHeaders = new ArrayList<>();
        acceptHeaders.add("application/json");
        headers.put("Accept", acceptHeaders);
        List<String> contentTypeHeaders = new ArrayList<>();
        contentTypeHeaders.add("application/json");
        headers.put("Content-type", contentTypeHeaders);

        // Built as a POST against the work orders URI; the factory picks the concrete method for
        // that URI.
        IRESTMethod sendPartes = RESTMethodFactory.getInstance(mContext).getRestMethod(
                EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS,
                RESTMethods.POST, headers, params, null
        );

        RESTMethodResult result = sendPartes.execute(mContext);

        Log.d(TAG, "syncWorkOrders result code = " + result.getStatusCode());

        // Only a 200 carries a body worth merging; other statuses leave the provider and the
        // stored timestamp untouched.
        if (result.getStatusCode() == HttpStatus.SC_OK) {
            updateContentProvider(result);
        }

        // A status of -1 is reported as SC_OK
        if (result.getStatusCode() == -1) {
            onSyncCallback.send(HttpStatus.SC_OK);
        } else {
            // Any other status is forwarded as it is, so the callback is called once per sync.
            onSyncCallback.send(result.getStatusCode());
        }
    }

    /**
     * Merges the server's work orders. It starts from the stored timestamp, so the saved value can
     * only grow. With a stored "0" and orders updated at 1000 and 2500, the method saves "2500"; a
     * later response holding only 1800 keeps 2500.
     */
    private void updateContentProvider(RESTMethodResult<RESTCostWorkOrdersList> restCostWorkOrdersList) {
        Long maxFechaActualizacionFirmas = Long.valueOf(mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE).getString(mContext.getString(R.string.last_update_cost_work_orders), "0"));
        Integer codIdMovil = null;

        // A null result or resource means there is nothing to merge, and the timestamp is not
        // rewritten.
        if (restCostWorkOrdersList == null) {
            return;
        }

        if (restCostWorkOrdersList.getResource() == null) {
            return;
        }

        try {
            for (CostesPartes costesPartes : restCostWorkOrdersList.getResource().getWorkOrderList()) {

                ContentValues workOrderValues = getWorkOrdersFromObject(costesPartes);
                boolean updateMaterials = false;
                // The server may echo back the local row id it was sent; when it does not, the row
                // is found through its server id.
                codIdMovil = costesPartes.getCodIdMovil();

                if (codIdMovil == null) {
                    codIdMovil = DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), costesPartes.getId());
                }

                // Update maxFechaActualización
                if (costesPartes.getFechaActualizacion() != null &&
                        (maxFechaActualizacionFirmas < costesPartes.getFechaActualizacion().getTime())
                        ) {
                    maxFechaActualizacionFirmas = costesPartes.getFechaActualizacion().getTime();
                }

                // The order is not present locally, so it is inserted, and children that so far
                // knew only the server id are pointed at the new local row.
                if (codIdMovil.equals(DBCostParts.WORK_ORDER_NOT_FOUND)) {
                    // The provider's insert returns a URI whose last segment is the new row id.
                    String idAux = mContext.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, workOrderValues).getLastPathSegment();

                    ContentValues values = new ContentValues();
                    values.put("PARTE_LOCAL", idAux);
                    mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS, values,
                            "PARTE_SOURCE = ?",
                            new String[]{costesPartes.getId().toString()}
                    );

                    // Cleared before each reuse so that only PARTE_LOCAL reaches the next table.
                    values.clear();
                    values.put("PARTE_LOCAL", idAux);
                    mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL, values,
                            "PARTE_SOURCE = ?",
                            new String[]{costesPartes.getId().toString()}
                    );

                    values.clear();
                    values.put("PARTE_LOCAL", idAux);
                    mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY, values,
                            "PARTE_SOURCE = ?",
                            new String[]{costesPartes.getId().toString()}
                    );

                    values.clear();
                    values.put("PARTE_LOCAL", idAux);
                    // Pending signatures store the server id in PARTE rather than in PARTE_SOURCE.
                    mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES, values,
                            "PARTE = ?",
                            new String[]{costesPartes.getId().toString()}
                    );

                } else {

                    // A local row with no server id yet was created on the device and has just
                    // been accepted. Its children get the server id and FLAG_DIRTY 1, so their own
                    // syncs push them again.
                    if (DBCostParts.lookupSourceWorkOrder(mContext.getContentResolver(), codIdMovil) == DBCostParts.WORK_ORDER_NOT_FOUND) {
                        updateMaterials = true;

                        ContentValues values = new ContentValues();
                        values.put("PARTE_SOURCE", costesPartes.getId());
                        values.put("FLAG_DIRTY", 1);
                        mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS, values,
                                "PARTE_LOCAL = ?",
                                new String[]{codIdMovil.toString()}
                        );

                        values.clear();
                        values.put("PARTE_SOURCE", costesPartes.getId());
                        values.put("FLAG_DIRTY", 1);
                        mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL, values,
                                "PARTE_LOCAL = ?",
                                new String[]{codIdMovil.toString()}
                        );

                        values.clear();
                        values.put("PARTE_SOURCE", costesPartes.getId());
                        values.put("FLAG_DIRTY", 1);
                        mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY, values,
                                "PARTE_LOCAL = ?",
                                new String[]{codIdMovil.toString()}
                        );

                        values.clear();
                        values.put("PARTE", costesPartes.getId());
                        values.put("FLAG_DIRTY", 1);
                        mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES, values,
                                "PARTE_LOCAL = ?",
                                new String[]{codIdMovil.toString()}
                        );
                    }

                    // The work order row itself is always overwritten with the server values,
                    // which also resets its FLAG_DIRTY to 0.
                    mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS,
                            workOrderValues,
                            "_id=  ?",
                            new String[]{codIdMovil.toString()}
                    );

                }


                // Child syncs start only after the relinking above, so they see the server ids.
                if (updateMaterials) {
                    EPCTrackerServiceHelper.getInstance(mContext).getCostAssignedMaterialSync();
                    EPCTrackerServiceHelper.getInstance(mContext).getCostAssignedPersonnelSync();
                    EPCTrackerServiceHelper.getInstance(mContext).getCostAssignedMachinerySync();
                    EPCTrackerServiceHelper.getInstance(mContext).getCostSignaturesSync();
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
            return;
        }


        // The value is written back unless it is -1. apply lets the write finish in the
        // background.
        if (maxFechaActualizacionFirmas != -1)
            mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                    Context.MODE_PRIVATE)
                    .edit()
                    .putString(mContext.getString(R.string.last_update_cost_work_orders),
                            maxFechaActualizacionFirmas.toString())
                    .apply();
    }

    /**
     * Maps a server work order to provider columns. Booleans become 1 or 0 and dates become
     * milliseconds, while FLAG_DIRTY 0 marks the row as matching the server. The department, user
     * and project must be present, because their ids are read without checks.
     */
    private ContentValues getWorkOrdersFromObject(CostesPartes costesPartes) {
        ContentValues workOrdersValues = new ContentValues();

        workOrdersValues.put("BORRADO", costesPartes.isBorrado() ? 1 : 0);
        workOrdersValues.put("FIRMADO", costesPartes.isFirmado() ? 1 : 0);
        workOrdersValues.put("FINALIZADO", costesPartes.isFinalizado() ? 1 : 0);
        workOrdersValues.put("FLAG_DIRTY", 0);
        workOrdersValues.put("SOURCE_ID", costesPartes.getId());
        workOrdersValues.put("DEPARTAMENTO", costesPartes.getDepartamento().getCodDepartamento());
        workOrdersValues.put("RESPONSABLE", costesPartes.getUsuario().getIdUsuario());
        workOrdersValues.put("ID_PROYECTO", costesPartes.getProyecto().getCodProyecto());
        workOrdersValues.put("FECHA_FIN", DateFormat.getMilisegundos(costesPartes.getFecha()));
        workOrdersValues.put("TIMESTAMP_GENERAL", DateFormat.getMilisegundos(costesPartes.getFechaActualizacion()));

        return workOrdersValues;
    }

}
