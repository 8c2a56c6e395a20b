/*
 * Uploads locally changed material cost assignments and stores the server's reply in the local
 * content provider. syncAssignedMaterials writes the changed records as a JSON "materials"
 * parameter, adds the last_sync value kept in shared preferences, and posts both. Only a 200
 * response goes on to updateContentProvider. That method maps each returned entity through
 * getAssignedMaterialsFromObject, inserts or updates the local row, and refreshes the parent work
 * order timestamp. It finally stores the highest update time seen, which the next sync sends as
 * last_sync.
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
import com.lanlenix.epctrackerapp.entities.CostesParteRecursos;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostAssignedMaterialsList;
import com.lanlenix.epctrackerapp.sqlite.DBCostAssignedMaterials;
import com.lanlenix.epctrackerapp.sqlite.DBCostParts;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class CostAssignedMaterialsSyncProcessor {

    private static final String TAG = "CostAssMatSyncProcessor";

    /**
     * Every method uses this context for preferences, string resources and the content resolver.
     */
    private Context mContext;

    /**
     * @param context the context used to reach the preferences and the content resolver.
     */
    CostAssignedMaterialsSyncProcessor(Context context) {
        Log.v(TAG, "CostAssignedMaterialsSyncProcessor");
        mContext = context;
    }

    /**
     * Negotiates the local and remote information.
     * <p>
     * Sends the information we have modified to the REST method and updates
     * the Content Provider with the information we get in return from the
     * REST method.
     * </p>
     *
     * @param listener a listener to send the results.
     */
    void syncAssignedMaterials(IRESTBaseCallback listener) {
        Log.v(TAG, "syncAssignedMaterials");
        // May be null or empty. In that case the request omits the materials parameter and sends
        // only last_sync.
        List<CostesParteRecursos> updatedCostAssignedMaterials = DBMapper.getUpdatedCostAssignedMaterials(this.mContext);

        ObjectMapper mapper = new ObjectMapper();

        // Null fields and null map values are dropped from the JSON, so absent optional values add
        // no keys.
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        StringWriter writer = new StringWriter();
        // Serialization happens only if Jackson can handle the entity class and at least one
        // record is pending. A failed write is only logged, and the request still goes out.
        if (mapper.canSerialize(CostesParteRecursos.class)) {
            if (updatedCostAssignedMaterials != null && updatedCostAssignedMaterials.size() > 0) {
                try {
                    mapper.writeValue(writer, updatedCostAssignedMaterials);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "writer.toString(): " + writer.toString());
        }

        List<NameValuePair> listaValoresPost = new ArrayList<>();

        SharedPreferences preferences = this.mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

        if (updatedCostAssignedMaterials != null && updatedCostAssignedMaterials.size() > 0) {
            listaValoresPost.add(new BasicNameValuePair("materials", writer.toString()));
        }
        // Sent on every call, with "0" when no sync time has been stored yet.
        listaValoresPost.add(new BasicNameValuePair("last_sync", preferences.getString(mContext.getString(R.string.last_update_cost_assigned_materials), "0")));

        Log.d(TAG, "params = " + listaValoresPost.toString());

        // Accept and Content-type each hold the single value application/json.
        Map<String, List<String>> requestHeaders = new HashMap<>();
        List<String> listaTiposAceptados = new ArrayList<>();
        listaTiposAceptados.add("application/json");
        requestHeaders.put("Accept", listaTiposAceptados);
        List<String> contentType = new ArrayList<>();
        contentType.add("application/json");
        requestHeaders.put("Content-type", contentType);

        // The materials URI picks the REST method from the factory. execute hands back the result
        // directly, so the status is read only after the call completes.
        RESTMethodResult<RESTCostAssignedMaterialsList> result = RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS, RESTMethods.POST, requestHeaders, listaValoresPost, null).execute(mContext);
        Log.d(TAG, "syncAssignedMaterials result code = " + result.getStatusCode());

        // Local rows and last_sync change only on 200. Any other code, including -1, leaves them
        // untouched.
        if (result.getStatusCode() == 200) {
            updateContentProvider(result);
        }

        // A status of -1 is reported as 200
        if (result.getStatusCode() == -1) {
            listener.send(200);
        } else {
            // Any other status is forwarded as it is, so the listener is called once per sync.
            listener.send(result.getStatusCode());
        }
    }

    /**
     * We update the fields that have changed locally and insert new values that we don't have yet.
     *
     * @param result the result from executing the method.
     */
    private void updateContentProvider(RESTMethodResult<RESTCostAssignedMaterialsList> result) {
        List<CostesParteRecursos> listaMaterialesImputados;
        // Seeded with the stored sync time, so the value written back is never lower than the one
        // read. With a stored 2000 and entities at 1800 and 2500, 2500 is saved.
        Long greaterTimestamp = Long.valueOf(this.mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getString(mContext.getString(R.string.last_update_cost_assigned_materials), "0"));

        // Reached after the preference read, so a missing result or resource simply ends the
        // method with nothing written.
        if (result == null) {
            return;
        }

        if (result.getResource() == null) {
            return;
        }

        // If an IOException is raised inside the loop, the method returns without saving
        // last_sync, but rows already written in this pass remain.
        try {
            listaMaterialesImputados = result.getResource().getAssignedMaterialsList();

            for (CostesParteRecursos materialImputado : listaMaterialesImputados) {
                ContentValues dataAssignedMaterial = getAssignedMaterialsFromObject(materialImputado);
                // A non-null CodIdMovil is treated as the local _id. Otherwise the local row is
                // found by server id, where -1 signals that none exists.
                Integer idLocal = materialImputado.getCodIdMovil();

                if (idLocal == null) {
                    idLocal = DBCostAssignedMaterials.lookUpForRawAssignedMaterial(mContext.getContentResolver(), materialImputado.getId());
                }

                // An entity with no update time is still stored but cannot raise the timestamp.
                if (materialImputado.getFechaActualizacion() != null && greaterTimestamp < materialImputado.getFechaActualizacion().getTime()) {
                    greaterTimestamp = materialImputado.getFechaActualizacion().getTime();
                }

                // Inserted or updated, each entity also passes its work order's server id and
                // update time in milliseconds to DBCostParts.updateGeneralTimestampIfNewer.
                if (idLocal == -1) {
                    // Insert a row
                    this.mContext.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS, dataAssignedMaterial);
                    DBCostParts.updateGeneralTimestampIfNewer(this.mContext.getContentResolver(), materialImputado.getCostesPartes().getId(), DateFormat.getMilisegundos(materialImputado.getFechaActualizacion()));
                } else {
                    // Update the row
                    this.mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS, dataAssignedMaterial, "_id=  ?", new String[]{idLocal + ""});
                    DBCostParts.updateGeneralTimestampIfNewer(this.mContext.getContentResolver(), materialImputado.getCostesPartes().getId(), DateFormat.getMilisegundos(materialImputado.getFechaActualizacion()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // apply stores the new last_sync asynchronously; the next request reads it as its starting
        // point.
        if (greaterTimestamp != -1) {
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            preferences.edit().putString(mContext.getString(R.string.last_update_cost_assigned_materials), greaterTimestamp.toString()).apply();
        }

    }

    /**
     * Builds the database values of an assigned material row from the REST entity.
     *
     * @param material the assigned material entitiy.
     * @return a ContentValues object with the information from the entity.
     */
    private ContentValues getAssignedMaterialsFromObject(CostesParteRecursos material) {
        ContentValues data = new ContentValues();
        data.put("SOURCE_ID", material.getId());
        data.put("ID_IMPUTACION", material.getCostesImputaciones().getId());
        data.put("BORRADO", material.isBorrado() ? 1 : 0);
        // DESTINO, PKZ and PRECIO are put only when present, while CANTIDAD, ALBARAN and
        // RUTA_REMOTA are always put, even when null.
        if (material.getDestino() != null) {
            data.put("DESTINO", material.getDestino());
        }
        // Rows stored from the server response always get FLAG_DIRTY 0, whether inserted or
        // updated.
        data.put("FLAG_DIRTY", 0);
        data.put("MATERIAL_SOURCE", material.getCostesMateriales().getId());
        data.put("ALBARAN", material.getCodigoAlbaran());
        if (material.getPkz() != null)
            data.put("PKZ", material.getPkz());
        if (material.getPrecio() != null) {
            data.put("PRECIO", material.getPrecio().doubleValue());
        }
        data.put("ID_PROVEEDOR", material.getCostesProveedores().getId());
        data.put("RUTA_REMOTA", material.getRutaDocumento());
        data.put("CANTIDAD", material.getCantidad());
        data.put("PARTE_SOURCE", material.getCostesPartes().getId());
        // PARTE_LOCAL is added only when the server's work order id maps to a local work order
        // row. Otherwise the column is absent from the values and not overwritten by them.
        if (DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), material.getCostesPartes().getId()) != DBCostParts.WORK_ORDER_NOT_FOUND)
            data.put("PARTE_LOCAL", DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), material.getCostesPartes().getId()));
        return data;
    }
}
