/*
 * Sends a locally built project to the server and stores the related cost records that come back.
 * getNewProject loads the project for the id given at construction through DBMapper, serializes it
 * to JSON without null fields and posts it as the "project" parameter. A 200 response goes to
 * updateContentProvider, and the callback always receives a status code. updateContentProvider
 * reads seven lists from the response: allocations, materials, personnel, machinery, measures,
 * participants and providers. Each non-empty list goes to its own add method. Each add method
 * turns every item into ContentValues and either inserts it or updates the rows whose SOURCE_ID
 * equals the item's server id, depending on the local lookup.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.entities.CostesImputaciones;
import com.lanlenix.epctrackerapp.entities.CostesMaquinaria;
import com.lanlenix.epctrackerapp.entities.CostesMateriales;
import com.lanlenix.epctrackerapp.entities.CostesMedidas;
import com.lanlenix.epctrackerapp.entities.CostesParticipantes;
import com.lanlenix.epctrackerapp.entities.CostesPersonal;
import com.lanlenix.epctrackerapp.entities.CostesProveedores;
import com.lanlenix.epctrackerapp.entities.Proyecto;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostNewWorkOrderProject;
import com.lanlenix.epctrackerapp.sqlite.DBCostAllocations;
import com.lanlenix.epctrackerapp.sqlite.DBCostMachinery;
import com.lanlenix.epctrackerapp.sqlite.DBCostMaterials;
import com.lanlenix.epctrackerapp.sqlite.DBCostMeasures;
import com.lanlenix.epctrackerapp.sqlite.DBCostParticipants;
import com.lanlenix.epctrackerapp.sqlite.DBCostPersonnel;
import com.lanlenix.epctrackerapp.sqlite.DBCostProviders;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class CostNewWorkOrderProjectSyncProcessor {
    protected static final String TAG = "NewWOProjectProcessor";

    private Context mContext;

    /**
     * Read only by getNewProject to choose which project DBMapper loads.
     */
    private int mProjectId;

    CostNewWorkOrderProjectSyncProcessor(Context context, int projectId) {
        Log.v(TAG, "CostNewWorkOrderProjectSyncProcessor");

        mContext = context;
        mProjectId = projectId;
    }

    void getNewProject(final IRESTBaseCallback callback) {
        Log.v(TAG, "getNewProject");

        // proyecto may be null; then nothing is serialized and no "project" parameter is added, so
        // the POST goes out with an empty parameter list.
        Proyecto proyecto = DBMapper.getNewProject(mProjectId);
        ObjectMapper mapper = new ObjectMapper();

        //se guarda json con mapper
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        // Together with the setting above, null bean properties and null map values are left out
        // of the JSON, so the server receives only fields that are set.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        StringWriter writer = new StringWriter();

        // If canSerialize is false, or writeValue throws and the exception is only printed, the
        // request still goes ahead with whatever text the writer holds.
        if (mapper.canSerialize(Proyecto.class)) {
            try {
                if (proyecto != null) {
                    mapper.writeValue(writer, proyecto);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "writer.toString(): " + writer.toString());

        }

        List<NameValuePair> params = new ArrayList<>();

        if(proyecto!=null){
            params.add(new BasicNameValuePair("project", writer.toString()));
        }

        // No headers are passed here, unlike the measures sync, which sets Accept and
        // Content-type.
        RESTMethodResult<RESTCostNewWorkOrderProject> restMethodResult = RESTMethodFactory.getInstance(mContext).getRestMethod(
                EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_NEW_PROJECT, RESTMethods.POST, null, params, null).execute(mContext);

        // Only a 200 writes local rows; the callback below is still called for every code.
        if (restMethodResult.getStatusCode() == 200) {
            updateContentProvider(restMethodResult);
        }

        // -1 is reported to the caller as success
        if (restMethodResult.getStatusCode() == -1) {
            callback.send(200);
        } else {
            callback.send(restMethodResult.getStatusCode());
        }
    }

    public void updateContentProvider(RESTMethodResult<RESTCostNewWorkOrderProject> restMethodResult) {
        // A missing result or resource leaves the database untouched and returns quietly.
        if (restMethodResult == null || restMethodResult.getResource() == null) return;


        RESTCostNewWorkOrderProject restCostNewWorkOrderProject = restMethodResult.getResource();
        // Each list starts empty so that, when a getter throws, the lists assigned before it keep
        // their values. The rest stay empty, and the steps below still store what was read.
        List<CostesImputaciones> costesImputacioneses = new ArrayList<CostesImputaciones>();
        List<CostesMateriales> costesMateriales = new ArrayList<>();
        List<CostesPersonal> costesPersonals = new ArrayList<>();
        List<CostesMaquinaria> costesMaquinarias = new ArrayList<>();
        List<CostesParticipantes> costesParticipanteses = new ArrayList<>();
        List<CostesMedidas> costesMedidases = new ArrayList<>();
        List<CostesProveedores> costesProveedoreses = new ArrayList<>();

        // The getters can throw IOException or JSONException; both are only printed, so a partial
        // response is stored as far as it was read.
        try {
            costesImputacioneses = restCostNewWorkOrderProject.getAllocations();
            costesMateriales = restCostNewWorkOrderProject.getMaterials();
            costesPersonals = restCostNewWorkOrderProject.getPersonnel();
            costesMaquinarias = restCostNewWorkOrderProject.getMachinery();
            costesMedidases = restCostNewWorkOrderProject.getMeasures();
            costesParticipanteses = restCostNewWorkOrderProject.getParticipants();
            costesProveedoreses = restCostNewWorkOrderProject.getProviders();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null and empty lists are skipped; the others are written one after another in this fixed
        // order, each on its own with no shared transaction.
        if (costesImputacioneses != null && costesImputacioneses.size() > 0) {
            addAllocationInfo(costesImputacioneses);
        }
        if (costesMateriales != null && costesMateriales.size() > 0) {
            addMaterialInfo(costesMateriales);
        }
        if (costesPersonals != null && costesPersonals.size() > 0) {
            addPersonnelInfo(costesPersonals);
        }
        if (costesMaquinarias != null && costesMaquinarias.size() > 0) {
            addMachineryInfo(costesMaquinarias);
        }
        if (costesMedidases != null && costesMedidases.size() > 0) {
            addMeasuresInfo(costesMedidases);
        }
        if (costesParticipanteses != null && costesParticipanteses.size() > 0) {
            addParticipantsInfo(costesParticipanteses);
        }
        if (costesProveedoreses != null && costesProveedoreses.size() > 0) {
            addProvidersInfo(costesProveedoreses);
        }
    }


    /**
     * Each allocation is upserted; for example, an item whose id the lookup does not know is
     * inserted, while a known id updates the stored row.
     */
    private void addAllocationInfo(List<CostesImputaciones> costesImputacioneses) {
        Uri allocationInfoUri = EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ALLOCATIONS;

        for (int i = 0; i < costesImputacioneses.size(); i++) {

            CostesImputaciones imputacion = costesImputacioneses.get(i);
            ContentValues allocationItem = getAllocationsFromDBObject(imputacion);

            // The lookup goes by the server id and returns a local row id or
            // DBCostAllocations.RAW_ALLOCATION_NOT_FOUND.
            Integer rawId = DBCostAllocations.lookForRawAllocation(mContext.getContentResolver(), imputacion.getId());

            // Objects.equals compares the boxed values, so any Integer holding the marker's value
            // counts as not found.
            if (Objects.equals(rawId, DBCostAllocations.RAW_ALLOCATION_NOT_FOUND)) {
                mContext.getContentResolver().insert(allocationInfoUri, allocationItem);
            } else {
                // The update matches SOURCE_ID against the server id rather than the row id
                // returned above, so every row holding that SOURCE_ID is rewritten.
                mContext.getContentResolver().update(allocationInfoUri, allocationItem, "SOURCE_ID = ?", new String[]{imputacion.getId().toString()});
            }
        }
    }

    /**
     * getProyecto() must not be null, or building the row throws before any insert for this item.
     */
    private ContentValues getAllocationsFromDBObject(CostesImputaciones costesImputacion) {
        ContentValues allocationContentValues = new ContentValues();

        allocationContentValues.put("SOURCE_ID", costesImputacion.getId());
        allocationContentValues.put("ID_PROYECTO", costesImputacion.getProyecto().getCodProyecto());
        allocationContentValues.put("CODIGO", costesImputacion.getCodigo());
        allocationContentValues.put("BORRADO", costesImputacion.isBorrado() ? 1 : 0);
        allocationContentValues.put("DESCRIPCION", costesImputacion.getDescripcion());
        allocationContentValues.put("UGM", costesImputacion.getUgm());

        return allocationContentValues;
    }

    private void addMaterialInfo(List<CostesMateriales> costesMateriales) {
        Uri materialInfoUri = EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MATERIALS;

        for (int i = 0; i < costesMateriales.size(); i++) {
            CostesMateriales materiales = costesMateriales.get(i);
            ContentValues materialItem = getMaterialsFromDBObject(materiales);

            Integer rawId = DBCostMaterials.lookForRawMaterial(mContext.getContentResolver(), materiales.getId());

            // Here the literal -1 is taken as not found, where allocations, measures and providers
            // compare against named constants.
            if (Objects.equals(rawId, Integer.valueOf(-1))) {
                mContext.getContentResolver().insert(materialInfoUri, materialItem);
            } else {
                mContext.getContentResolver().update(materialInfoUri, materialItem, "SOURCE_ID = ?", new String[]{materiales.getId().toString()});
            }
        }
    }

    /**
     * Needs both a nested measure and a project; ID_MEDIDAS stores the measure's server id, not a
     * local row id.
     */
    private ContentValues getMaterialsFromDBObject(CostesMateriales costesMateriales) {
        ContentValues materialContentValues = new ContentValues();

        materialContentValues.put("SOURCE_ID", costesMateriales.getId());
        materialContentValues.put("BORRADO", costesMateriales.isBorrado() ? 1 : 0);
        materialContentValues.put("DESCRIPCION", costesMateriales.getDescripcion());
        materialContentValues.put("NOMBRE", costesMateriales.getNombre());
        materialContentValues.put("ID_MEDIDAS", costesMateriales.getCostesMedidas().getId());
        materialContentValues.put("CANTIDAD", costesMateriales.getCantidad());
        materialContentValues.put("ID_PROYECTO", costesMateriales.getProyecto().getCodProyecto());
        materialContentValues.put("CODIGO", costesMateriales.getCodigo());

        return materialContentValues;
    }

    private void addPersonnelInfo(List<CostesPersonal> costesPersonals) {
        Uri personnelInfoUri = EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PERSONNEL;

        for (int i = 0; i < costesPersonals.size(); i++) {
            CostesPersonal personal = costesPersonals.get(i);
            ContentValues personalItem = getPersonnelFromDBObject(personal);

            // Same lookup-then-insert-or-update pattern as the other lists, keyed on the personnel
            // server id.
            Integer rawId = DBCostPersonnel.lookForRawPersonnel(mContext.getContentResolver(), personal.getId());

            if (Objects.equals(rawId, Integer.valueOf(-1))) {
                mContext.getContentResolver().insert(personnelInfoUri, personalItem);
            } else {
                mContext.getContentResolver().update(personnelInfoUri, personalItem, "SOURCE_ID = ?", new String[]{personal.getId().toString()});
            }
        }
    }

    /**
     * Needs nested measure and provider objects; FECHA is converted by DateFormat.getMilisegundos
     * before it is stored.
     */
    private ContentValues getPersonnelFromDBObject(CostesPersonal costesPersonal) {
        ContentValues personalContentValues = new ContentValues();

        personalContentValues.put("SOURCE_ID", costesPersonal.getId());
        personalContentValues.put("BORRADO", costesPersonal.isBorrado() ? 1 : 0);
        personalContentValues.put("CODIGO", costesPersonal.getCodigo());
        personalContentValues.put("FECHA", DateFormat.getMilisegundos(costesPersonal.getFecha()));
        personalContentValues.put("ID_MEDIDA", costesPersonal.getCostesMedidas().getId());
        personalContentValues.put("NOMBRE", costesPersonal.getNombre());
        personalContentValues.put("ID_PROVEEDOR", costesPersonal.getCostesProveedores().getId());
        personalContentValues.put("DESCRIPCION", costesPersonal.getDescripcion());
        personalContentValues.put("CANTIDAD", costesPersonal.getCantidad());
        personalContentValues.put("TIPO", costesPersonal.getTipo());

        return personalContentValues;
    }

    /**
     * Machinery rows follow the personnel pattern, with -1 from the lookup leading to an insert.
     */
    private void addMachineryInfo(List<CostesMaquinaria> costesMaquinarias) {
        Uri machineryInfoUri = EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MACHINERY;

        for (int i = 0; i < costesMaquinarias.size(); i++) {
            CostesMaquinaria maquinaria = costesMaquinarias.get(i);
            ContentValues machineryItem = getMachineryFromDBObject(maquinaria);

            Integer rawId = DBCostMachinery.lookForRawMachinery(mContext.getContentResolver(), maquinaria.getId());

            if (Objects.equals(rawId, Integer.valueOf(-1))) {
                mContext.getContentResolver().insert(machineryInfoUri, machineryItem);
            } else {
                mContext.getContentResolver().update(machineryInfoUri, machineryItem, "SOURCE_ID = ?", new String[]{maquinaria.getId().toString()});
            }
        }
    }

    /**
     * Same shape as the personnel row without CANTIDAD and TIPO; getCostesMedidas() and
     * getCostesProveedores() must not be null.
     */
    private ContentValues getMachineryFromDBObject(CostesMaquinaria costesMachinery) {
        ContentValues machineryContentValues = new ContentValues();

        machineryContentValues.put("SOURCE_ID", costesMachinery.getId());
        machineryContentValues.put("BORRADO", costesMachinery.isBorrado() ? 1 : 0);
        machineryContentValues.put("CODIGO", costesMachinery.getCodigo());
        machineryContentValues.put("FECHA", DateFormat.getMilisegundos(costesMachinery.getFecha()));
        machineryContentValues.put("ID_MEDIDA", costesMachinery.getCostesMedidas().getId());
        machineryContentValues.put("NOMBRE", costesMachinery.getNombre());
        machineryContentValues.put("ID_PROVEEDOR", costesMachinery.getCostesProveedores().getId());
        machineryContentValues.put("DESCRIPCION", costesMachinery.getDescripcion());

        return machineryContentValues;
    }

    /**
     * Participants are upserted by server id; known ids are updated through SOURCE_ID.
     */
    private void addParticipantsInfo(List<CostesParticipantes> costesParticipanteses) {
        Uri participantsInfoUri = EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PARTICIPANTS;

        for (int i = 0; i < costesParticipanteses.size(); i++) {
            CostesParticipantes participante = costesParticipanteses.get(i);
            ContentValues participantItem = getParticipantFromDBObject(participante);

            Integer rawId = DBCostParticipants.lookForRawParticipant(mContext.getContentResolver(), participante.getId());

            if (Objects.equals(rawId, Integer.valueOf(-1))) {
                mContext.getContentResolver().insert(participantsInfoUri, participantItem);
            } else {
                mContext.getContentResolver().update(participantsInfoUri, participantItem, "SOURCE_ID = ?", new String[]{participante.getId().toString()});
            }
        }
    }

    /**
     * USUARIO holds the id taken from the nested user object, and ROLE is filled from getRol().
     */
    private ContentValues getParticipantFromDBObject(CostesParticipantes costesParticipante) {
        ContentValues participantContentValues = new ContentValues();

        participantContentValues.put("SOURCE_ID", costesParticipante.getId());
        participantContentValues.put("BORRADO", costesParticipante.isBorrado() ? 1 : 0);
        participantContentValues.put("ID_PROYECTO", costesParticipante.getProyecto().getCodProyecto());
        participantContentValues.put("ROLE", costesParticipante.getRol());
        participantContentValues.put("USUARIO", costesParticipante.getUsuario().getIdUsuario());

        return participantContentValues;
    }

    /**
     * Measures arriving with a new project go to the same URI that CostMeasuresSyncProcessor
     * writes. There the update is matched by local _id, while here it is matched by SOURCE_ID.
     */
    private void addMeasuresInfo(List<CostesMedidas> costesMedidases) {
        Uri costMeasuresInfoUri = EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MEASURES;

        for (int i = 0; i < costesMedidases.size(); i++) {
            CostesMedidas medida = costesMedidases.get(i);

            ContentValues medidasItem = getMeasuresFromDBObject(medida);

            Integer rawId = DBCostMeasures.lookForRawMeasure(mContext.getContentResolver(), medida.getId());

            if (Objects.equals(rawId, DBCostMeasures.RAW_MEASURE_NOT_FOUND)) {
                mContext.getContentResolver().insert(costMeasuresInfoUri, medidasItem);
            } else {
                mContext.getContentResolver().update(costMeasuresInfoUri, medidasItem, "SOURCE_ID = ?", new String[]{medida.getId().toString()});
            }
        }
    }

    /**
     * Builds the same columns as getCostMeasureDBFromObject in CostMeasuresSyncProcessor, so rows
     * stored by either path look alike.
     */
    private ContentValues getMeasuresFromDBObject(CostesMedidas costesMeasure) {
        ContentValues measuresContentValues = new ContentValues();

        measuresContentValues.put("SOURCE_ID", costesMeasure.getId());
        measuresContentValues.put("ID_PROYECTO", costesMeasure.getProyecto().getCodProyecto());
        measuresContentValues.put("NOMBRE_UNIDAD", costesMeasure.getUnidades());
        measuresContentValues.put("BORRADO", costesMeasure.isBorrado() ? 1 : 0);
        measuresContentValues.put("DESCRIPCION", costesMeasure.getDescripcion());
        measuresContentValues.put("TIPO", costesMeasure.getTipo());

        return measuresContentValues;
    }

    private void addProvidersInfo(List<CostesProveedores> costesProveedoreses) {
        Uri providersInfoUri = EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PROVIDERS;

        for (int i = 0; i < costesProveedoreses.size(); i++) {
            CostesProveedores proveedor = costesProveedoreses.get(i);

            ContentValues providerItem = getProvidersFromDBObject(proveedor);

            // The lookup returns a local row id or DBCostProviders.RAW_PROVIDER_NOT_FOUND, which
            // chooses the insert branch.
            Integer rawId = DBCostProviders.lookForRawProvider(mContext.getContentResolver(), proveedor.getId());

            if (Objects.equals(rawId, DBCostProviders.RAW_PROVIDER_NOT_FOUND)) {
                mContext.getContentResolver().insert(providersInfoUri, providerItem);
            } else {
                mContext.getContentResolver().update(providersInfoUri, providerItem, "SOURCE_ID = ?", new String[]{proveedor.getId().toString()});
            }
        }
    }

    /**
     * Only the project is required as a nested object; ACCESO_MATERIALES and BORRADO store the two
     * flags as 1 or 0, and FECHA goes through DateFormat.getMilisegundos.
     */
    private ContentValues getProvidersFromDBObject(CostesProveedores costesProveedore) {
        ContentValues providerContentValues = new ContentValues();

        providerContentValues.put("SOURCE_ID", costesProveedore.getId());
        providerContentValues.put("ACCESO_MATERIALES", costesProveedore.isUsaMateriales() ? 1 : 0);
        providerContentValues.put("CIF", costesProveedore.getCif());
        providerContentValues.put("FECHA", DateFormat.getMilisegundos(costesProveedore.getFecha()));
        providerContentValues.put("BORRADO", costesProveedore.isBorrado() ? 1 : 0);
        providerContentValues.put("CODIGO", costesProveedore.getCodigo());
        providerContentValues.put("NOMBRE", costesProveedore.getNombre());
        providerContentValues.put("ID_PROYECTO", costesProveedore.getProyecto().getCodProyecto());

        return providerContentValues;
    }
}
