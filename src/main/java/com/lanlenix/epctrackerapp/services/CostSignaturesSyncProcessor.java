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
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostSignaturesList;
import com.lanlenix.epctrackerapp.sqlite.DBCostParts;
import com.lanlenix.epctrackerapp.sqlite.DBCostSignParticipants;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Two-way sync of work-order signers. It sends locally changed signatures as JSON, applies the
 * server's list, then notifies the current user of new pending signatures.
 */
class CostSignaturesSyncProcessor {
    private static final String TAG = "CostSignSyncProcessor";

    private Context mContext;

    CostSignaturesSyncProcessor(Context context){
        Log.v(TAG,"CostSignaturesSyncProcessor");
        mContext = context;
    }

    /** Llama al servicio de sincronización de firmas de costes*/
    void syncSignatures(final IRESTBaseCallback pCallback){
        Log.v(TAG,"syncSignatures");

        // Local signatures to upload. A null or empty list means the participants parameter is
        // left out.
        List<CostesFirmantesPartes> costesFirmantesPartesList = DBMapper.getUpdatedWOSignatures(mContext);

        ObjectMapper objectMapper = new ObjectMapper();
        // Null fields and null map values are left out of the JSON.
        objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        StringWriter writer = new StringWriter();
        // The writer stays empty when there is nothing to send. The same non-empty check guards
        // the participants parameter below.
        if(objectMapper.canSerialize(CostesFirmantesPartes.class)){
            if((costesFirmantesPartesList != null) && (costesFirmantesPartesList.size()>0)) {
                try {
                    objectMapper.writeValue(writer, costesFirmantesPartesList);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG,"writer.toString(): " + writer.toString());
        }


        List<NameValuePair> params = new ArrayList<>();
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

        if((costesFirmantesPartesList != null) && (costesFirmantesPartesList.size()>0))
            params.add(new BasicNameValuePair("participants",writer.toString()));

        params.add(new BasicNameValuePair("last_sync",
                preferences.getString(mContext.getString(R.string.last_update_cost_signatures),"0")));


        Log.d(TAG,"params = " + params.toString());

        Map<String,List<String>> headerMap = new HashMap<>();
        List<String> acceptList = new ArrayList<>();
        acceptList.add("application/json");
        headerMap.put("Accept",acceptList);
        List<String> contentTypeList = new ArrayList<>();
        contentTypeList.add("application/json");
        headerMap.put("Content-type",contentTypeList);

        // The pending-signatures URI picks the endpoint. Uploaded participants and last_sync go in
        // the same POST.
        RESTMethodResult<RESTCostSignaturesList> restCallResult = RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES,
                RESTMethods.POST,
                headerMap,
                params,
                null).execute(mContext);
        Log.d(TAG,"syncSignatures result code = " + restCallResult.getStatusCode());
        // Local rows and notifications are handled before the callback. Status -1 reports 200
        // without touching the local store.
        if(restCallResult.getStatusCode() == 200) {
            updateContentProvider(restCallResult);
        }
        if(restCallResult.getStatusCode() == -1){
            //Con código -1 le decimos a la capa superior que todo ha sido correcto.
            pCallback.send(200);
            return;
        }
        pCallback.send(restCallResult.getStatusCode());
    }

    /**
     * Per signature it updates or inserts the row, moves its part's general timestamp, and
     * collects local part ids for notification. Notifications run only after the loop ends and the
     * sync time is saved. An IOException skips both.
     */
    private void updateContentProvider(RESTMethodResult<RESTCostSignaturesList> pRestCallResult) {
        Long timestamp;
        List<Integer> newSignatures = new ArrayList<>();
        //Antes de nada comprobamos el timestamp de la última actualización
        SharedPreferences pf = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        String timeauxAux = pf.getString(mContext.getString(R.string.last_update_cost_signatures),"0");
        timestamp = Long.valueOf(timeauxAux);

        if(pRestCallResult == null)
            return;

        if(pRestCallResult.getResource() == null)
            return;
        try {
            Iterator<CostesFirmantesPartes> iterator = pRestCallResult.getResource().getSignaturesList().iterator();
            while (iterator.hasNext()) {
                CostesFirmantesPartes signature = iterator.next();
                ContentValues signatureDB = getWOSignaturesFromObject(signature);

                //Comprobamos si la firma que tenemos trae el id local del terminal.
                Integer idMovTerminal = signature.getCodIdMovil();
                // Signatures created on this device come back with their local _id. Others are
                // matched by server id.
                if(idMovTerminal == null){
                    //Si no lo trae, la buscamos en la base de datos por su id de servidor.
                    idMovTerminal = DBCostSignParticipants.lookForRawSignatureParticipant(mContext.getContentResolver(),signature.getId());
                }

                //Reutilizamos esta llamada para ir actualizando el timestamp, de forma que en cualquiera de los
                //casos aprovechamos para guardarnos el último cambio hecho por el servidor.
                if(signature.getFechaActualizacion() != null) {
                    if(timestamp < signature.getFechaActualizacion().getTime()) {
                        timestamp = signature.getFechaActualizacion().getTime();
                    }
                }

                // -1 means neither the returned local id nor the server id matched a row.
                if(idMovTerminal.equals(-1)) {
                    //No lo hemos encontrado en el provider local así que lo insertamos nuevo.
                    Integer newItemLocalId = Integer.valueOf(mContext.
                            getContentResolver().
                            insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES,signatureDB).getLastPathSegment());
                    //Actualizamos el timestamp del último cambio en el parte de cara a tenerlo actualizado también aquí.
                    DBCostParts.updateGeneralTimestampIfNewer(
                            mContext.getContentResolver(),
                            signature.getCostesPartes().getId(),
                            DateFormat.getMilisegundos(signature.getFechaActualizacion()));

                    //En caso de ser una nueva firma que compete al usuario actual generamos la notificaciones.
                    if(((signature.getUsuario().getIdUsuario().longValue() == UtilUsuario.getIDUsuario(mContext)) && (!signature.isFirmado())) && (!signature.isBorrado())){
                        // PARTE_LOCAL is absent when the part has no local row. getAsInteger then
                        // adds null to the list.
                        newSignatures.add(signatureDB.getAsInteger("PARTE_LOCAL"));
                    }
                }else{
                    //Hacemos una actualizacion normal del registro.
                    mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES,
                            signatureDB,
                            "_id=  ?",
                            new String[]{idMovTerminal.toString()});
                    //Actualizamos el timestamp del último cambio en el parte de cara a tenerlo actualizado también aquí.
                    DBCostParts.updateGeneralTimestampIfNewer(
                            mContext.getContentResolver(),
                            signature.getCostesPartes().getId(),
                            DateFormat.getMilisegundos(signature.getFechaActualizacion()));
                }
            }

        } catch (IOException pE) {
            pE.printStackTrace();
            return;
        }
        if(timestamp != -1){
            //Guardamos el timestamp del último cambio en las shared preferences.
            mContext.
                    getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).
                    edit().
                    putString(mContext.getString(R.string.last_update_cost_signatures), timestamp.toString()).
                    apply();
        }
        // One notification call per run covers every new pending signature together.
        if(newSignatures.size() > 0){
            EPCTrackerNotificationManager.generateNotificationForSignatures(mContext, newSignatures);
        }
    }

    /** Recibe una firma obtenida por API y la transforma en un ContentValues listo para actualizar la base de datos*/
    private ContentValues getWOSignaturesFromObject(CostesFirmantesPartes pSignature) {
        ContentValues values = new ContentValues();

        values.put("FLAG_DIRTY",0);//Le decimos que no está editada en el movil para no enviarla al backend.
        values.put("BORRADO",pSignature.isBorrado()?1:0);
        values.put("FIRMADOR",pSignature.getUsuario().getIdUsuario());
        values.put("FIRMADO",pSignature.isFirmado()?1:0);
        values.put("SOURCE_ID",pSignature.getId());
        values.put("PARTE",pSignature.getCostesPartes().getId());
        // PARTE always holds the server part id. PARTE_LOCAL is set only when the part exists
        // locally. On update, an existing PARTE_LOCAL is then left as it was.
        if(DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), pSignature.getCostesPartes().getId().intValue()) != DBCostParts.WORK_ORDER_NOT_FOUND.intValue())
            values.put("PARTE_LOCAL",DBCostParts.lookupRawWorkOrder(mContext.getContentResolver(), pSignature.getCostesPartes().getId().intValue()));

        return values;
    }
}
