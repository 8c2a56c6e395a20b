/*
 * Pushes one locally created work order to the server and stores what the server sends back.
 * getNewWorkOrder loads the work order through DBMapper, serializes it to JSON, and POSTs it as
 * the work_order parameter. On HTTP 200, updateContentProvider unpacks the returned resource and
 * upserts five things into their content provider tables: the work order, its assigned materials,
 * its personnel, its machinery and its pending signatures. Each upsert looks the row up by its
 * server id; when nothing is found it inserts, otherwise it updates the row whose SOURCE_ID
 * matches. The work order is written before its children so that their mappers can resolve
 * PARTE_LOCAL from it. The caller learns the outcome only through a single IRESTBaseCallback.send.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.entities.CostesFirmantesPartes;
import com.lanlenix.epctrackerapp.entities.CostesParteMaquinaria;
import com.lanlenix.epctrackerapp.entities.CostesPartePersonal;
import com.lanlenix.epctrackerapp.entities.CostesParteRecursos;
import com.lanlenix.epctrackerapp.entities.CostesPartes;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostNewWorkOrder;
import com.lanlenix.epctrackerapp.sqlite.DBCostAssignedMachinery;
import com.lanlenix.epctrackerapp.sqlite.DBCostAssignedMaterials;
import com.lanlenix.epctrackerapp.sqlite.DBCostAssignedPersonnel;
import com.lanlenix.epctrackerapp.sqlite.DBCostParts;
import com.lanlenix.epctrackerapp.sqlite.DBCostSignParticipants;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import static com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS;
import static com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY;
import static com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS;
import static com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL;
import static com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_NEW;
import static com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES;

/**
 * Each instance is bound at construction to one context and one work order id, and no method
 * changes either, so one instance serves exactly one upload.
 */
public class CostNewWorkOrderSyncProcessor {

    /**
     * Supplies the content resolver for every lookup, insert and update, and is passed to the REST
     * factory and the notification manager.
     */
    private Context mContext;
    /**
     * Id of the work order to upload: it is given to DBMapper to build the outgoing object and to
     * DBCostParts.lookupRawWorkOrder for the notification.
     */
    private int mWorkOrderId;

    protected static final String TAG = "NewWorkOrderProcessor";

    /**
     * Package-private, so only classes in the services package can create a processor.
     */
    CostNewWorkOrderSyncProcessor(Context ctx, int workOrderId){
        Log.v(TAG, "CostNewWorkOrderSyncProcessor");

        mContext = ctx;
        mWorkOrderId = workOrderId;
    }

    /**
     * Runs synchronously on the calling thread: serialization, the blocking POST, any provider
     * writes and the notification all finish before the callback is called once. A null work order
     * skips serialization, and the POST then goes out with an empty parameter list.
     */
    void getNewWorkOrder(final IRESTBaseCallback mCallback){
        Log.v(TAG, "getNewWorkOrder");
        CostesPartes workOrder = DBMapper.getNewWorkOrder(mWorkOrderId);

        ObjectMapper mapper = new ObjectMapper();
        // Both settings leave nulls out of the JSON, so fields with null values and null map
        // entries are omitted rather than sent as explicit nulls.
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        StringWriter writer = new StringWriter();
        // canSerialize only gates the write and the debug log; the work_order parameter below is
        // added whenever the work order is non-null, carrying whatever the writer holds.
        if (mapper.canSerialize(CostesPartes.class)) {
            if(workOrder != null) {
                try {
                    mapper.writeValue(writer, workOrder);
                } catch (IOException e) {
                    // The exception is printed and not rethrown, so execution continues and the
                    // request below is still sent.
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "writer.toString(): " + writer.toString());
        }

        List<NameValuePair> params = new ArrayList<>();
        if(workOrder != null)
            params.add(new BasicNameValuePair("work_order", writer.toString()));

        // Blocking call whose result is typed to RESTCostNewWorkOrder, the resource that
        // updateContentProvider unpacks; no headers or extra argument are passed.
        RESTMethodResult<RESTCostNewWorkOrder> restMethodResult = RESTMethodFactory.getInstance(mContext).getRestMethod(CONTENT_URI_WORK_ORDER_NEW, RESTMethods.POST, null, params, null).execute(mContext);

        // Only a 200 stores server data locally; any other status leaves every table as it was.
        if(restMethodResult.getStatusCode() == 200) {
            updateContentProvider(restMethodResult);
        }

        // The notification is raised whatever the request's outcome, using the lookup result for
        // mWorkOrderId from the work order table.
        EPCTrackerNotificationManager.generateNotificationForNewWorkOrder(mContext, DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), mWorkOrderId));
        // A status of -1 is reported to the caller as 200, so the caller handles it the same way
        // as a success; every other code is forwarded unchanged.
        if(restMethodResult.getStatusCode() == -1)
            mCallback.send(200);
        else
            mCallback.send(restMethodResult.getStatusCode());
    }

    /**
     * Public and usable on its own with any result. A null result, or a result without a resource,
     * returns without touching any table.
     */
    public void updateContentProvider(RESTMethodResult<RESTCostNewWorkOrder> restMethodResult){

        if(restMethodResult == null) return;
        if(restMethodResult.getResource() == null) return;

        RESTCostNewWorkOrder newWorkOrder = restMethodResult.getResource();

        List<CostesParteRecursos> assignedMaterials = new ArrayList<>();
        List<CostesPartePersonal> assignedPersonnel = new ArrayList<>();
        List<CostesParteMaquinaria> assignedMachinery = new ArrayList<>();
        List<CostesFirmantesPartes> pendingSignatures = new ArrayList<>();
        // These empty defaults are replaced by the getters below; if a getter throws, the method
        // returns before any of them is read.
        CostesPartes createdWorkOrder = new CostesPartes();

        // The getters run in this order. If one throws, nothing is written to the provider.
        try {
            assignedMaterials = newWorkOrder.getAssignedMaterials();
            assignedPersonnel = newWorkOrder.getAssignedPersonnel();
            assignedMachinery = newWorkOrder.getAssignedMachinery();
            pendingSignatures = newWorkOrder.getPendingSignatures();
            createdWorkOrder = newWorkOrder.getWorkOrderInfo();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return;
        }

        // The parent goes first because every child mapper looks up the work order by its server
        // id to fill PARTE_LOCAL. That lookup can only succeed once the row exists, for example
        // for a work order inserted on this line. Null or empty lists are skipped, so nothing is
        // deleted locally when the server sends none.
        if(createdWorkOrder != null) addWorkOrderInfo(createdWorkOrder);
        if(assignedMaterials != null && assignedMaterials.size() > 0) addAssignedMaterialsInfo(assignedMaterials);
        if(assignedPersonnel != null && assignedPersonnel.size() > 0) addAssignedPersonnelInfo(assignedPersonnel);
        if(assignedMachinery != null && assignedMachinery.size() > 0) addAssignedMachineryInfo(assignedMachinery);
        if(pendingSignatures != null && pendingSignatures.size() > 0) addSignaturesInfo(pendingSignatures);

    }

    /**
     * Per material, a lookup result of -1 means there is no local row yet, so the values are
     * inserted. Otherwise the row matching the material's SOURCE_ID is updated with the same
     * values.
     */
    private void addAssignedMaterialsInfo(List<CostesParteRecursos> assignedMaterials){
        Uri assignedMaterialsContentProviderUri = CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS;

        for(CostesParteRecursos dbAssignedMaterialObject : assignedMaterials){
            ContentValues assignedMaterialsContentValues = getAssignedMaterialsFromDBObject(dbAssignedMaterialObject);

            if (Objects.equals(DBCostAssignedMaterials.lookUpForRawAssignedMaterial(mContext.getContentResolver(), dbAssignedMaterialObject.getId()), Integer.valueOf(-1))) {
                mContext.getContentResolver().insert(assignedMaterialsContentProviderUri, assignedMaterialsContentValues);
            } else {
                mContext.getContentResolver().update(assignedMaterialsContentProviderUri, assignedMaterialsContentValues, "SOURCE_ID = ?", new String[]{dbAssignedMaterialObject.getId().toString()});
            }
        }
    }

    /**
     * Maps one material to column values and sets FLAG_DIRTY to 0. DESTINO, PKZ, PRECIO and
     * RUTA_REMOTA are put only when non-null, so on update an absent value keeps what is stored.
     * The nested imputation, material, supplier and work order objects are dereferenced without
     * null checks.
     */
    private ContentValues getAssignedMaterialsFromDBObject(CostesParteRecursos dbObjectAssignedMaterial){
        ContentValues assignedMaterialsContentValues = new ContentValues();

        assignedMaterialsContentValues.put("SOURCE_ID", dbObjectAssignedMaterial.getId());
        assignedMaterialsContentValues.put("ID_IMPUTACION", dbObjectAssignedMaterial.getCostesImputaciones().getId());
        assignedMaterialsContentValues.put("BORRADO", dbObjectAssignedMaterial.isBorrado() ? 1 : 0);
        if(dbObjectAssignedMaterial.getDestino() != null) assignedMaterialsContentValues.put("DESTINO", dbObjectAssignedMaterial.getDestino());
        assignedMaterialsContentValues.put("FLAG_DIRTY", 0);
        assignedMaterialsContentValues.put("MATERIAL_SOURCE", dbObjectAssignedMaterial.getCostesMateriales().getId());
        assignedMaterialsContentValues.put("ALBARAN", dbObjectAssignedMaterial.getCodigoAlbaran());
        if(dbObjectAssignedMaterial.getPkz() != null) assignedMaterialsContentValues.put("PKZ", dbObjectAssignedMaterial.getPkz());
        // BigDecimal-style price converted with doubleValue before storing, so the column receives
        // a double.
        if(dbObjectAssignedMaterial.getPrecio() != null) assignedMaterialsContentValues.put("PRECIO", dbObjectAssignedMaterial.getPrecio().doubleValue());
        assignedMaterialsContentValues.put("ID_PROVEEDOR", dbObjectAssignedMaterial.getCostesProveedores().getId());
        if(dbObjectAssignedMaterial.getRutaDocumento() != null) assignedMaterialsContentValues.put("RUTA_REMOTA", dbObjectAssignedMaterial.getRutaDocumento());
        assignedMaterialsContentValues.put("CANTIDAD", dbObjectAssignedMaterial.getCantidad());
        assignedMaterialsContentValues.put("PARTE_SOURCE", dbObjectAssignedMaterial.getCostesPartes().getId());

        // PARTE_LOCAL receives the local row id of the parent work order, found by the parent's
        // server id. When the lookup gives WORK_ORDER_NOT_FOUND, the key is left out: an insert
        // leaves the column unset and an update keeps its previous value.
        if(DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), dbObjectAssignedMaterial.getCostesPartes().getId().intValue()) != DBCostParts.WORK_ORDER_NOT_FOUND.intValue())
            assignedMaterialsContentValues.put("PARTE_LOCAL", DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), dbObjectAssignedMaterial.getCostesPartes().getId().intValue()) );

        return assignedMaterialsContentValues;
    }

    /**
     * Same insert-or-update rule as for materials, keyed by the result of
     * lookUpForRawAssignedPersonnel.
     */
    private void addAssignedPersonnelInfo(List<CostesPartePersonal> assignedPersonnel){
        Uri assignedPersonnelContentProviderUri = CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL;

        for(CostesPartePersonal dbAssignedPersonnelObject : assignedPersonnel){
            ContentValues assignedPersonnelContentValues = getAssignedPersonnelFromDBObject(dbAssignedPersonnelObject);

            if (Objects.equals(DBCostAssignedPersonnel.lookUpForRawAssignedPersonnel(mContext.getContentResolver(), dbAssignedPersonnelObject.getId()), Integer.valueOf(-1))) {
                mContext.getContentResolver().insert(assignedPersonnelContentProviderUri, assignedPersonnelContentValues);
            } else {
                mContext.getContentResolver().update(assignedPersonnelContentProviderUri, assignedPersonnelContentValues, "SOURCE_ID = ?", new String[]{dbAssignedPersonnelObject.getId().toString()});
            }
        }
    }

    /**
     * Maps one personnel assignment, with FLAG_DIRTY set to 0. COMENTARIO, PKZ, PRECIO and
     * RUTA_REMOTA are put only when non-null, and the nested imputation, personnel and work order
     * objects must be present.
     */
    private ContentValues getAssignedPersonnelFromDBObject(CostesPartePersonal dbObjectAssignedPersonnel){
        ContentValues assignedPersonnelContentValues = new ContentValues();

        assignedPersonnelContentValues.put("SOURCE_ID", dbObjectAssignedPersonnel.getId());
        assignedPersonnelContentValues.put("ID_IMPUTACION", dbObjectAssignedPersonnel.getCostesImputaciones().getId());
        assignedPersonnelContentValues.put("BORRADO", dbObjectAssignedPersonnel.isBorrado() ? 1 : 0);
        if(dbObjectAssignedPersonnel.getComentario() != null) assignedPersonnelContentValues.put("COMENTARIO", dbObjectAssignedPersonnel.getComentario());
        assignedPersonnelContentValues.put("FLAG_DIRTY", 0);
        assignedPersonnelContentValues.put("MAQUINARIA_SOURCE", dbObjectAssignedPersonnel.getCostesPersonal().getId());
        assignedPersonnelContentValues.put("ALBARAN", dbObjectAssignedPersonnel.getCodigoAlbaran());
        if(dbObjectAssignedPersonnel.getPkz() != null) assignedPersonnelContentValues.put("PKZ", dbObjectAssignedPersonnel.getPkz());
        if(dbObjectAssignedPersonnel.getPrecio() != null) assignedPersonnelContentValues.put("PRECIO", dbObjectAssignedPersonnel.getPrecio().doubleValue());
        // Exactly one of three time forms is stored, chosen in this order: CANTIDAD when set; else
        // FECHA_INICIO and FECHA_FIN in milliseconds when a start date exists; else the four
        // morning and afternoon hour fields. Example: a null cantidad with a start date set writes
        // only the two date columns and no hour columns.
        if(dbObjectAssignedPersonnel.getCantidad() != null) {
            assignedPersonnelContentValues.put("CANTIDAD", dbObjectAssignedPersonnel.getCantidad());
        }else if(dbObjectAssignedPersonnel.getFechaInicio() != null){
            assignedPersonnelContentValues.put("FECHA_INICIO", DateFormat.getMilisegundos(dbObjectAssignedPersonnel.getFechaInicio()));
            assignedPersonnelContentValues.put("FECHA_FIN", DateFormat.getMilisegundos(dbObjectAssignedPersonnel.getFechaFin()));
        }else{
            assignedPersonnelContentValues.put("HORA_MANANA_INICIO", dbObjectAssignedPersonnel.getHoraInicioManana());
            assignedPersonnelContentValues.put("HORA_MANANA_FIN", dbObjectAssignedPersonnel.getHoraFinManana());
            assignedPersonnelContentValues.put("HORA_TARDE_INICIO", dbObjectAssignedPersonnel.getHoraInicioTarde());
            assignedPersonnelContentValues.put("HORA_TARDE_FIN", dbObjectAssignedPersonnel.getHoraFinTarde());
        }
        if(dbObjectAssignedPersonnel.getRutaDocumento() != null) assignedPersonnelContentValues.put("RUTA_REMOTA", dbObjectAssignedPersonnel.getRutaDocumento());
        assignedPersonnelContentValues.put("PARTE_SOURCE", dbObjectAssignedPersonnel.getCostesPartes().getId());

        // The same PARTE_LOCAL rule as for materials applies: the column is included only when the
        // parent work order is found locally.
        if(DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), dbObjectAssignedPersonnel.getCostesPartes().getId().intValue()) != DBCostParts.WORK_ORDER_NOT_FOUND.intValue())
            assignedPersonnelContentValues.put("PARTE_LOCAL", DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), dbObjectAssignedPersonnel.getCostesPartes().getId().intValue()));

        return assignedPersonnelContentValues;
    }

    /**
     * Same insert-or-update rule as for materials, keyed by the result of
     * lookUpForRawAssignedMachinery.
     */
    private void addAssignedMachineryInfo(List<CostesParteMaquinaria> assignedMachinery){
        Uri assignedMachineryContentProviderUri = CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY;

        for(CostesParteMaquinaria dbAssignedMachineryObject : assignedMachinery){
            ContentValues assignedMachineryContentValues = getAssignedMachineryFromDBObject(dbAssignedMachineryObject);

            if (Objects.equals(DBCostAssignedMachinery.lookUpForRawAssignedMachinery(mContext.getContentResolver(), dbAssignedMachineryObject.getId()), Integer.valueOf(-1))) {
                mContext.getContentResolver().insert(assignedMachineryContentProviderUri, assignedMachineryContentValues);
            } else {
                mContext.getContentResolver().update(assignedMachineryContentProviderUri, assignedMachineryContentValues, "SOURCE_ID = ?", new String[]{dbAssignedMachineryObject.getId().toString()});
            }
        }
    }

    /**
     * Builds the same column set as the personnel mapping, with the machinery id in
     * MAQUINARIA_SOURCE and FLAG_DIRTY set to 0.
     */
    private ContentValues getAssignedMachineryFromDBObject(CostesParteMaquinaria dbObjectAssignedMachinery){
        ContentValues assignedMachineryContentValues = new ContentValues();

        assignedMachineryContentValues.put("SOURCE_ID", dbObjectAssignedMachinery.getId());
        assignedMachineryContentValues.put("ID_IMPUTACION", dbObjectAssignedMachinery.getCostesImputaciones().getId());
        assignedMachineryContentValues.put("BORRADO", dbObjectAssignedMachinery.isBorrado() ? 1 : 0);
        if(dbObjectAssignedMachinery.getComentario() != null) assignedMachineryContentValues.put("COMENTARIO", dbObjectAssignedMachinery.getComentario());
        assignedMachineryContentValues.put("FLAG_DIRTY", 0);
        assignedMachineryContentValues.put("MAQUINARIA_SOURCE", dbObjectAssignedMachinery.getCostesMaquinaria().getId());
        assignedMachineryContentValues.put("ALBARAN", dbObjectAssignedMachinery.getCodigoAlbaran());
        if(dbObjectAssignedMachinery.getPkz() != null) assignedMachineryContentValues.put("PKZ", dbObjectAssignedMachinery.getPkz());
        if(dbObjectAssignedMachinery.getPrecio() != null) assignedMachineryContentValues.put("PRECIO", dbObjectAssignedMachinery.getPrecio().doubleValue());
        // Same three-way choice as for personnel: quantity first, then the start and end dates,
        // then the morning and afternoon hours.
        if(dbObjectAssignedMachinery.getCantidad() != null) {
            assignedMachineryContentValues.put("CANTIDAD", dbObjectAssignedMachinery.getCantidad());
        }else if(dbObjectAssignedMachinery.getFechaInicio() != null){
            assignedMachineryContentValues.put("FECHA_INICIO", DateFormat.getMilisegundos(dbObjectAssignedMachinery.getFechaInicio()));
            assignedMachineryContentValues.put("FECHA_FIN", DateFormat.getMilisegundos(dbObjectAssignedMachinery.getFechaFin()));
        }else{
            assignedMachineryContentValues.put("HORA_MANANA_INICIO", dbObjectAssignedMachinery.getHoraInicioManana());
            assignedMachineryContentValues.put("HORA_MANANA_FIN", dbObjectAssignedMachinery.getHoraFinManana());
            assignedMachineryContentValues.put("HORA_TARDE_INICIO", dbObjectAssignedMachinery.getHoraInicioTarde());
            assignedMachineryContentValues.put("HORA_TARDE_FIN", dbObjectAssignedMachinery.getHoraFinTarde());
        }
        // Unlike the other mappers, RUTA_REMOTA is put even when it is null, so an update writes
        // null over any stored path.
        assignedMachineryContentValues.put("RUTA_REMOTA", dbObjectAssignedMachinery.getRutaDocumento());
        assignedMachineryContentValues.put("PARTE_SOURCE", dbObjectAssignedMachinery.getCostesPartes().getId());

        // PARTE_LOCAL is included only when the parent work order is found by its server id.
        if(DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), dbObjectAssignedMachinery.getCostesPartes().getId().intValue()) != DBCostParts.WORK_ORDER_NOT_FOUND.intValue())
            assignedMachineryContentValues.put("PARTE_LOCAL", DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), dbObjectAssignedMachinery.getCostesPartes().getId().intValue()));

        return assignedMachineryContentValues;
    }

    /**
     * Same insert-or-update rule as for materials, keyed by the result of
     * lookForRawSignatureParticipant.
     */
    private void addSignaturesInfo(List<CostesFirmantesPartes> pendingSignatures){
        Uri pendingSignaturesContentProviderUri = CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES;

        for(CostesFirmantesPartes dbPendingSignatureObject : pendingSignatures){
            ContentValues pendingSignatureContentValues = getWOSignaturesFromDBObject(dbPendingSignatureObject);

            if (Objects.equals(DBCostSignParticipants.lookForRawSignatureParticipant(mContext.getContentResolver(), dbPendingSignatureObject.getId()), Integer.valueOf(-1))) {
                mContext.getContentResolver().insert(pendingSignaturesContentProviderUri, pendingSignatureContentValues);
            } else {
                mContext.getContentResolver().update(pendingSignaturesContentProviderUri, pendingSignatureContentValues, "SOURCE_ID = ?", new String[]{dbPendingSignatureObject.getId().toString()});
            }
        }
    }

    /**
     * Stores the signer's user id, the signed and deleted flags as 1 or 0, and the server ids of
     * the signature and its work order. PARTE always holds the work order's server id, while
     * PARTE_LOCAL holds its local row id only when that row is found.
     */
    private ContentValues getWOSignaturesFromDBObject(CostesFirmantesPartes dbObjectWOSign){
        ContentValues workOrderSignContentValues = new ContentValues();

        workOrderSignContentValues.put("FLAG_DIRTY", 0);
        workOrderSignContentValues.put("BORRADO", dbObjectWOSign.isBorrado() ? 1 : 0);
        workOrderSignContentValues.put("FIRMADOR", dbObjectWOSign.getUsuario().getIdUsuario());
        workOrderSignContentValues.put("FIRMADO", dbObjectWOSign.isFirmado() ? 1 : 0);
        workOrderSignContentValues.put("SOURCE_ID", dbObjectWOSign.getId());
        workOrderSignContentValues.put("PARTE", dbObjectWOSign.getCostesPartes().getId());

        if(DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), dbObjectWOSign.getCostesPartes().getId().intValue()) != DBCostParts.WORK_ORDER_NOT_FOUND.intValue())
            workOrderSignContentValues.put("PARTE_LOCAL", DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), dbObjectWOSign.getCostesPartes().getId().intValue()));

        return workOrderSignContentValues;
    }

    private void addWorkOrderInfo(CostesPartes workOrder){
        Uri workOrdersContentProviderUri = CONTENT_URI_WORK_ORDERS;
        ContentValues workOrderContentValues = getWorkOrderFromDBObject(workOrder);

        // The boxed lookup result is compared with WORK_ORDER_NOT_FOUND through Objects.equals,
        // which compares values. A match means no local row exists yet, so the values are
        // inserted; otherwise the row with the same SOURCE_ID is updated.
        if (Objects.equals(Integer.valueOf(DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), workOrder.getId().intValue())), DBCostParts.WORK_ORDER_NOT_FOUND)) {
            mContext.getContentResolver().insert(workOrdersContentProviderUri, workOrderContentValues);
        } else {
            mContext.getContentResolver().update(workOrdersContentProviderUri, workOrderContentValues, "SOURCE_ID = ?", new String[]{workOrder.getId().toString()});
        }
    }

    /**
     * Flags are stored as 1 or 0, and FLAG_DIRTY is set to 0. Department code, responsible user id
     * and project code come from nested objects that must be non-null. The work order's date is
     * stored in FECHA_FIN as milliseconds.
     */
    private ContentValues getWorkOrderFromDBObject(CostesPartes dbObjectWO){
        ContentValues workOrderContentValues = new ContentValues();

        workOrderContentValues.put("BORRADO", dbObjectWO.isBorrado() ? 1 : 0);
        workOrderContentValues.put("FIRMADO", dbObjectWO.isFirmado() ? 1 : 0);
        workOrderContentValues.put("FINALIZADO", dbObjectWO.isFinalizado() ? 1 : 0);
        workOrderContentValues.put("FLAG_DIRTY", 0);
        workOrderContentValues.put("SOURCE_ID", dbObjectWO.getId());
        workOrderContentValues.put("DEPARTAMENTO", dbObjectWO.getDepartamento().getCodDepartamento());
        workOrderContentValues.put("RESPONSABLE", dbObjectWO.getUsuario().getIdUsuario());
        workOrderContentValues.put("ID_PROYECTO", dbObjectWO.getProyecto().getCodProyecto());
        workOrderContentValues.put("FECHA_FIN", DateFormat.getMilisegundos(dbObjectWO.getFecha()));

        return workOrderContentValues;
    }

}
