/*
 * Pushes locally changed machinery cost assignments to the server and merges what the server
 * returns into the local content provider. syncAssignedMachinery serializes the changed records
 * with Jackson and posts them together with the stored last_sync value. On a 200 result it passes
 * the response to updateContentProvider. That method turns each returned entity into column values
 * through getAssignedMachineryFromObject, inserts or updates the matching local row, and refreshes
 * the parent work order timestamp. It then saves the newest update time under the same preference
 * key that syncAssignedMachinery reads, so what one run saves is what the next run sends.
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
import com.lanlenix.epctrackerapp.entities.CostesParteMaquinaria;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostAssignedMachineryList;
import com.lanlenix.epctrackerapp.sqlite.DBCostAssignedMachinery;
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

class CostAssignedMachinerySyncProcessor {

    private static final String TAG = "CostAsMachSyncProcessor";

    /**
     * Held for the processor's lifetime; every method reaches shared preferences, string resources
     * and the content resolver through it.
     */
    private Context mContext;

    /**
     * @param context the context used to reach the preferences and the content resolver.
     */
    CostAssignedMachinerySyncProcessor(Context context) {
        Log.v(TAG, "CostAssignedMachinerySyncProcessor");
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
    void syncAssignedMachinery(IRESTBaseCallback listener) {
        Log.v(TAG, "syncAssignedMachinery");
        // Records pending upload. When this is null or empty, no machinery parameter is added and
        // the request carries only last_sync.
        List<CostesParteMaquinaria> updatedCostAssignedMachinery = DBMapper.getUpdatedCostAssignedMachinery(mContext);

        ObjectMapper mapper = new ObjectMapper();

        // Null fields and null map values are left out of the JSON, so a record with no comment
        // sends no comment key at all.
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        StringWriter writer = new StringWriter();
        // The writer is filled only when Jackson reports it can serialize the entity class and at
        // least one record exists; otherwise it stays empty.
        if (mapper.canSerialize(CostesParteMaquinaria.class)) {
            if (updatedCostAssignedMachinery != null && updatedCostAssignedMachinery.size() > 0) {
                try {
                    mapper.writeValue(writer, updatedCostAssignedMachinery);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "writer.toString(): " + writer.toString());
        }

        List<NameValuePair> listaValoresPost = new ArrayList<>();

        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

        if (updatedCostAssignedMachinery != null && updatedCostAssignedMachinery.size() > 0) {
            listaValoresPost.add(new BasicNameValuePair("machinery", writer.toString()));
        }
        // Always sent. Until a sync has stored a value, the default "0" is sent.
        listaValoresPost.add(new BasicNameValuePair("last_sync", preferences.getString(mContext.getString(R.string.last_update_cost_assigned_machinery), "0")));

        Log.d(TAG, "params = " + listaValoresPost.toString());

        // Both Accept and Content-type carry a single application/json value.
        Map<String, List<String>> requestHeaders = new HashMap<>();
        List<String> listaTiposAceptados = new ArrayList<>();
        listaTiposAceptados.add("application/json");
        requestHeaders.put("Accept", listaTiposAceptados);
        List<String> contentType = new ArrayList<>();
        contentType.add("application/json");
        requestHeaders.put("Content-type", contentType);

        // The machinery URI selects the REST method from the factory. execute returns the result
        // directly, so this method waits until the call finishes before reading the status.
        RESTMethodResult<RESTCostAssignedMachineryList> result = RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY, RESTMethods.POST,
                                                                                        requestHeaders, listaValoresPost, null).execute(mContext);
        Log.d(TAG, "syncAssignedMachinery result code = " + result.getStatusCode());

        // Only a 200 changes local data. Any other status, including -1, leaves the database and
        // last_sync as they were.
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
     * @param result the result from exercting the method.
     */
    private void updateContentProvider(RESTMethodResult<RESTCostAssignedMachineryList> result) {
        List<CostesParteMaquinaria> listaMaquinariaImputada;
        // Starts from the last saved sync time, so the stored value never decreases. With a stored
        // 1000 and entities updated at 1500 and 1200, the loop ends holding 1500.
        Long greaterTimestamp = Long.valueOf(mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getString(mContext.getString(R.string.last_update_cost_assigned_machinery), "0"));

        // These checks come after the preference read, so a null result or resource writes nothing
        // and keeps last_sync unchanged.
        if (result == null) {
            return;
        }

        if (result.getResource() == null) {
            return;
        }

        // An IOException anywhere in the loop stops processing and skips saving last_sync, while
        // rows already inserted or updated in this pass stay written.
        try {
            listaMaquinariaImputada = result.getResource().getAssignedMachineryList();

            for (CostesParteMaquinaria maquinariaImputada : listaMaquinariaImputada) {
                ContentValues dataAssignedMachinery = getAssignedMachineryFromObject(maquinariaImputada);
                // A non-null CodIdMovil is used directly as the local _id. Otherwise the row is
                // searched by server id, and -1 means no local copy exists.
                Integer idLocal = maquinariaImputada.getCodIdMovil();

                if (idLocal == null) {
                    idLocal = DBCostAssignedMachinery.lookUpForRawAssignedMachinery(mContext.getContentResolver(), maquinariaImputada.getId());
                }

                // Entities without an update time do not move the timestamp.
                if (maquinariaImputada.getFechaActualizacion() != null && greaterTimestamp < maquinariaImputada.getFechaActualizacion().getTime()) {
                    greaterTimestamp = maquinariaImputada.getFechaActualizacion().getTime();
                }

                // Both branches then pass the parent work order's server id and this entity's
                // update time in milliseconds to DBCostParts.updateGeneralTimestampIfNewer.
                if (idLocal == -1) {
                    // Insert a row
                    mContext.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY, dataAssignedMachinery);
                    DBCostParts.updateGeneralTimestampIfNewer(mContext.getContentResolver(), maquinariaImputada.getCostesPartes().getId(), DateFormat.getMilisegundos(maquinariaImputada.getFechaActualizacion()));
                } else {
                    // Update the row
                    mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY, dataAssignedMachinery, "_id=  ?", new String[]{idLocal + ""});
                    DBCostParts.updateGeneralTimestampIfNewer(mContext.getContentResolver(), maquinariaImputada.getCostesPartes().getId(), DateFormat.getMilisegundos(maquinariaImputada.getFechaActualizacion()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The saved value becomes the last_sync of the next request; apply writes it
        // asynchronously rather than blocking here.
        if (greaterTimestamp != -1) {
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            preferences.edit().putString(mContext.getString(R.string.last_update_cost_assigned_machinery), greaterTimestamp.toString()).apply();
        }

    }

    /**
     * Builds the database values of an assigned machinery row from the REST entity.
     *
     * @param assignedMachinery the assigned machinery entitiy.
     * @return a ContentValues object with the information from the entity.
     */
    private ContentValues getAssignedMachineryFromObject(CostesParteMaquinaria assignedMachinery) {
        ContentValues data = new ContentValues();
        data.put("SOURCE_ID", assignedMachinery.getId());
        data.put("ID_IMPUTACION", assignedMachinery.getCostesImputaciones().getId());
        data.put("BORRADO", assignedMachinery.isBorrado() ? 1 : 0);
        if (assignedMachinery.getComentario() != null)
            data.put("COMENTARIO", assignedMachinery.getComentario());
        // Every row built from a server response gets FLAG_DIRTY 0, whether it is then inserted or
        // updated.
        data.put("FLAG_DIRTY", 0);
        data.put("MAQUINARIA_SOURCE", assignedMachinery.getCostesMaquinaria().getId());
        data.put("ALBARAN", assignedMachinery.getCodigoAlbaran());
        if (assignedMachinery.getPkz() != null)
            data.put("PKZ", assignedMachinery.getPkz());
        if (assignedMachinery.getPrecio() != null)
            data.put("PRECIO", assignedMachinery.getPrecio().doubleValue());

        // Only one way of measuring use is stored: a quantity, else a start/end date pair in
        // milliseconds, else morning and afternoon hours. An entity with quantity 3 and a start
        // date gets only CANTIDAD; the date and hour columns are not put.
        if (assignedMachinery.getCantidad() != null) {
            data.put("CANTIDAD", assignedMachinery.getCantidad());
        } else if (assignedMachinery.getFechaInicio() != null) {
            data.put("FECHA_INICIO", DateFormat.getMilisegundos(assignedMachinery.getFechaInicio()));
            data.put("FECHA_FIN", DateFormat.getMilisegundos(assignedMachinery.getFechaFin()));
        } else {
            data.put("HORA_MANANA_INICIO", assignedMachinery.getHoraInicioManana());
            data.put("HORA_MANANA_FIN", assignedMachinery.getHoraFinManana());
            data.put("HORA_TARDE_INICIO", assignedMachinery.getHoraInicioTarde());
            data.put("HORA_TARDE_FIN", assignedMachinery.getHoraFinTarde());
        }

        data.put("RUTA_REMOTA", assignedMachinery.getRutaDocumento());
        data.put("PARTE_SOURCE", assignedMachinery.getCostesPartes().getId());
        // PARTE_LOCAL, the local work order row id, is put only when the server's work order id is
        // found locally. When it is not found, the column is left out of the values instead of
        // being set.
        if (DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), assignedMachinery.getCostesPartes().getId()) != DBCostParts.WORK_ORDER_NOT_FOUND)
            data.put("PARTE_LOCAL", DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), assignedMachinery.getCostesPartes().getId()));

        return data;
    }
}
