/*
 * Downloads the project participants changed since the last stored sync time and upserts them into
 * the participants table. syncParticipants sends last_sync from shared preferences in a JSON POST.
 * On HTTP 200, updateContentProvider writes each participant and moves the stored timestamp
 * forward to the newest update date it saw, so the next call asks only for later changes. The
 * caller receives the status code through IRESTBaseCallback.send.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.CostesParticipantes;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostParticipantsList;
import com.lanlenix.epctrackerapp.sqlite.DBCostParticipants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import static android.content.Context.MODE_PRIVATE;
import static com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PARTICIPANTS;

public class CostParticipantsSyncProcessor {

    private static final String TAG = "CostPartSyncProcessor";

    private Context mContext;

    CostParticipantsSyncProcessor(Context ctx){
        Log.v(TAG, "CostProvidersSyncProcessor");
        mContext = ctx;
    }

    /**
     * Blocking; the callback is called once, after any writes. When no sync has been stored yet,
     * the preference is missing and "0" is sent as last_sync.
     */
    void syncParticipants(final IRESTBaseCallback callback){
        Log.v(TAG, "syncMachinery");
        List<NameValuePair> params = new ArrayList<>();

        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), MODE_PRIVATE);

        params.add(new BasicNameValuePair("last_sync", prefs.getString(mContext.getString(R.string.last_update_cost_participants), "0")));
        Log.d(TAG, "params = " + params.toString());

        Map<String, List<String>> headers = new HashMap<>();
        List<String> accepts = new ArrayList<>();
        accepts.add("application/json");
        headers.put("Accept", accepts);

        List<String> contentTypes = new ArrayList<>();
        contentTypes.add("application/json");
        headers.put("Content-type", contentTypes);

        RESTMethodResult<RESTCostParticipantsList> costParticipantsList = RESTMethodFactory.getInstance(mContext).getRestMethod(CONTENT_URI_WORK_ORDER_PARTICIPANTS, RESTMethods.POST, headers, params, null).execute(mContext);

        Log.d(TAG, "sync result code = " + costParticipantsList.getStatusCode());

        if(costParticipantsList.getStatusCode() == 200){
            updateContentProvider(costParticipantsList);
        }

        // A status of -1 is reported to the caller as 200; every other code is forwarded
        // unchanged.
        if(costParticipantsList.getStatusCode() == -1)
            callback.send(200);
        else
            callback.send(costParticipantsList.getStatusCode());
    }

    private void updateContentProvider(RESTMethodResult<RESTCostParticipantsList> result){
        // registro de ultima actualizacion en preferencias
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), MODE_PRIVATE);
        // Reads the current stored timestamp before the null checks, so the loop can compare each
        // participant's update time against it.
        Long lastServerUpdate = Long.valueOf(prefs.getString(mContext.getString(R.string.last_update_cost_participants), "0"));

        if(result == null) return;
        if(result.getResource() == null) return;

        List<CostesParticipantes> costParticipantsList = null;
        try {
            costParticipantsList = result.getResource().getParticipantsList();

            for(CostesParticipantes singleParticipant : costParticipantsList){
                // Null entries in the list are skipped without affecting the timestamp.
                if(singleParticipant == null) continue;

                ContentValues costParticipantsContentValues = getCostParticipantsDBFromObject(singleParticipant);

                // Participants are found by server id, but existing rows are then updated by the
                // local _id returned here.
                Integer rawParticipant = DBCostParticipants.lookForRawParticipant(mContext.getContentResolver(), singleParticipant.getId());

                //actualiza lastServerUpdate con la mayor fecha de actualizacion de todas las pedidas
                if(singleParticipant.getFechaActualizacion() != null && lastServerUpdate < singleParticipant.getFechaActualizacion().getTime()){
                    // Keeps the maximum. Example: a stored 1000 with participant dates of 1500,
                    // 1200 and null ends at 1500; a null date never changes the value.
                    lastServerUpdate = singleParticipant.getFechaActualizacion().getTime();
                }

                // A lookup result of -1 means there is no local row yet, so the participant is
                // inserted.
                if (rawParticipant.equals(-1)) {
                    mContext.getContentResolver().insert(CONTENT_URI_WORK_ORDER_PARTICIPANTS, costParticipantsContentValues);
                } else {
                    mContext.getContentResolver().update(CONTENT_URI_WORK_ORDER_PARTICIPANTS, costParticipantsContentValues, "_id = ?", new String[]{rawParticipant.toString()});
                }
            }

        } catch (IOException e) {
            // Returns before the timestamp is saved. Rows written before the failure stay, and the
            // next sync sends the same last_sync again.
            e.printStackTrace();
            return;
        }

        //actualiza última modifcación
        if(lastServerUpdate != -1) mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), MODE_PRIVATE).edit().putString(mContext.getString(R.string.last_update_cost_participants), lastServerUpdate.toString()).apply();
    }

    /**
     * Stores the deleted flag as 1 or 0. The project and user are nested objects, dereferenced
     * without null checks.
     */
    private ContentValues getCostParticipantsDBFromObject(CostesParticipantes dbParticipantObject){
        ContentValues costParticipantsContentValues = new ContentValues();

        costParticipantsContentValues.put("SOURCE_ID", dbParticipantObject.getId());
        costParticipantsContentValues.put("BORRADO", dbParticipantObject.isBorrado() ? 1 : 0);
        costParticipantsContentValues.put("ID_PROYECTO", dbParticipantObject.getProyecto().getCodProyecto());
        costParticipantsContentValues.put("ROLE", dbParticipantObject.getRol());
        costParticipantsContentValues.put("USUARIO", dbParticipantObject.getUsuario().getIdUsuario());

        return costParticipantsContentValues;
    }
}
