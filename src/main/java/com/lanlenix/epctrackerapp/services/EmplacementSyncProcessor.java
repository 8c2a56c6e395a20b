/*
 * Pushes locally changed emplacements to the server and pulls back the server's changes in one
 * POST, then writes the returned records into the content provider. syncEmplacements reads the
 * unsent rows through DBMapper and turns them into a JSON array with Jackson. It sends that array
 * with the last_sync timestamp, the last_id and the page size kept in the app's shared
 * preferences. On HTTP 200, updateContentProvider turns each returned record into an insert or an
 * update, applies them as one batch, and then moves both preference cursors forward so the next
 * call resumes after the newest record.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Emplazamiento;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.IRESTMethod;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTEmplacementList;
import com.lanlenix.epctrackerapp.sqlite.DBEmplacement;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class EmplacementSyncProcessor {
    protected static final String TAG = "EmplacementSyncProc";
    /**
     * Context used for shared preferences, string resources, the content resolver and the REST
     * factory; it is held for the processor's lifetime.
     */
    private Context mContext;

    EmplacementSyncProcessor(Context context){
        mContext = context;
    }

    /**
     * Runs one sync round. The callback receives HTTP_OK when the result is -1, HTTP_NEXT_PAGE
     * when a 200 response filled a whole page, or the raw status otherwise. Nothing is sent when
     * the factory returns no method.
     */
    void syncEmplacements(IRESTBaseCallback callback){
        Log.d(TAG, "syncEmplacements");
        List<Emplazamiento> emplacementPendingForUpdate = null;

        //First, read all the unSent changes in the local DB
        emplacementPendingForUpdate = DBMapper.getUpdatedEmplacements(mContext);

        //From  Java object to JSON representation. Converting emplacements in a Json list
        ObjectMapper mapper = new ObjectMapper();
        // Null fields and null map entries are left out of the JSON, so the server only sees the
        // properties each emplacement actually carries.
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        StringWriter writer = new StringWriter();
        // JSON is built only when Jackson can handle Emplazamiento and at least one row is
        // pending; otherwise the writer stays empty.
        if(mapper.canSerialize(Emplazamiento.class)) {
            if (emplacementPendingForUpdate != null && emplacementPendingForUpdate.size() > 0) {
                try {
                    mapper.writeValue(writer, emplacementPendingForUpdate);
                } catch (IOException e) {
                    // A failed write is only logged, and the sync goes on.
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "writer.toString(): " + writer.toString());
        }

        ArrayList params = new ArrayList<>();
        SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        // The emplacements parameter is added only when rows are pending, so a round with no local
        // changes is a pure download request.
        if (emplacementPendingForUpdate != null && emplacementPendingForUpdate.size() > 0)
            params.add(new BasicNameValuePair("emplacements", writer.toString()));
        // Both cursors default to "0" until a successful round has stored them;
        // updateContentProvider writes them back.
        params.add(new BasicNameValuePair("last_sync", settings.getString(mContext.getString(R.string.last_update_emplacements), "0")));
        params.add(new BasicNameValuePair("last_id", settings.getString(mContext.getString(R.string.last_update_emplacements_sent_id), "0")));
        // The page size is sent so that the number of returned records can be compared with it
        // below to decide on paging.
        params.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));
        Log.d(TAG, "params = " + params.toString());

        Map<String, List<String>> headers = new HashMap<>();
        List<String> values = new ArrayList<>();
        values.add("application/json");
        headers.put("Accept", values);
        List<String> values2 = new ArrayList<>();
        values2.add("application/json");
        headers.put("Content-type", values2);

        RESTMethodFactory factory = RESTMethodFactory.getInstance(mContext);
        // The factory builds the request for the emplacement URI. If it returns null, no request
        // is made and the callback is not invoked.
        IRESTMethod myRestMethod = factory.getRestMethod(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT, RESTMethods.POST, headers, params, null);
        int totalRecordsFromServer = 0;
        if (myRestMethod != null) {
            RESTMethodResult result = myRestMethod.execute(mContext);
            int resultCode = result.getStatusCode();
            Log.d(TAG, "RESULT CODE = " + resultCode);
            if(resultCode == HttpURLConnection.HTTP_OK) {
                // Only a 200 response is applied locally. The count is 0 when the response could
                // not be stored, so no further page is requested then.
                totalRecordsFromServer = updateContentProvider(result);
            }

            // A result code of -1 is reported to the caller as success.
            if (resultCode == -1) {
                callback.send(HttpURLConnection.HTTP_OK);
            } else if(resultCode == HttpURLConnection.HTTP_OK && totalRecordsFromServer >= EPCTrackerUtils.HTTP_PAGE_SIZE) {
                // A full page was received, so there may be more to fetch
                callback.send(EPCTrackerUtils.HTTP_NEXT_PAGE);
            } else {
                callback.send(resultCode);
            }
        }
    }
    /**
     * Turns the server's list into one batch of content provider operations and returns how many
     * records arrived. Example: with last_update_emplacements at "1000" and records dated 800 and
     * 3000, highDate ends at 3000, which becomes the next last_sync.
     */
    private int updateContentProvider(RESTMethodResult<RESTEmplacementList> result) {
        SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        // highDate starts from the stored cursor, so it can only grow; a stored value that is not
        // numeric makes Long.parseLong throw NumberFormatException.
        long highDate = Long.parseLong(settings.getString(mContext.getString(R.string.last_update_emplacements), "0"));
        Integer lastId = 0;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        if (result == null) return 0;
        if (result.getResource() == null) return 0;
        int totalRecordsFromServer = 0;
        try {
            List<Emplazamiento> mList = result.getResource().getEmplacementList();
            // The count includes null entries, which are skipped below, so the paging decision
            // reflects what the server sent.
            totalRecordsFromServer = mList.size();
            for (Emplazamiento e : mList) {
                if (e == null) continue;
                ContentValues cv = getEmplacementContentValuesFromObject(e);
                if (e.getFechaActualizacion() != null && highDate < e.getFechaActualizacion().getTime()) {
                    highDate = e.getFechaActualizacion().getTime();
                }
                // lastId ends as the server code of the last non-null record in list order, not
                // the largest code.
                lastId = e.getCodEmplazamiento();
                // A record that carries its mobile-side id targets that row directly; otherwise
                // the local row is looked up by the server code.
                Integer local_id = e.getCodEmplazamientoMovil();
                if (local_id == null) {
                    local_id = DBEmplacement.lookupRawEmplacement(mContext.getContentResolver(), e.getCodEmplazamiento());
                }
                // With no local match the record is new on this device and is inserted; otherwise
                // the matching row is updated in place.
                if (local_id.equals(DBEmplacement.RAW_EMPLACEMENT_NOT_FOUND))
                    operations.add(ContentProviderOperation.newInsert(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT).withYieldAllowed(true)
                            .withValues(cv).build());
                else
                    operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT, local_id)).withYieldAllowed(true)
                            .withValues(cv).build());
            }
        } catch (IOException e) {
            // A failure while reading the resource stores nothing and reports 0 records.
            e.printStackTrace();
            return 0;
        }

        try {
            // Batch errors return 0 before the preferences below are written.
            mContext.getContentResolver().applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            return 0;
        }

        // The cursors are written only after the batch has succeeded, so a failed batch is retried
        // from the same point in the next round.
        if (highDate != -1) {
            SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            prefs.edit().putString(mContext.getString(R.string.last_update_emplacements), Long.toString(highDate)).apply();
            // last_id keeps its previous value when lastId is 0.
            if (lastId != 0)
                prefs.edit().putString(mContext.getString(R.string.last_update_emplacements_sent_id), lastId.toString()).apply();
        }
        return totalRecordsFromServer;
    }

    /**
     * Maps an entity to column values and skips null properties, so an update leaves those columns
     * as they were.
     */
    private ContentValues getEmplacementContentValuesFromObject (Emplazamiento p){
        ContentValues cv = new ContentValues();

        //Put the values to the contentValues object
        if (p.getBorrado() != null) {
            // The boolean deleted flag is stored as 1 or 0.
            cv.put("FLAGBORRADO", (p.getBorrado())?1:0);
        }
        if (p.getDescEmplazamiento() != null) {
            cv.put("DESCEMPLAZAMIENTO", p.getDescEmplazamiento());
        }
        if (p.getCodEmplazamiento() != null) {
            // The server code is stored in its own column, apart from the local row id.
            cv.put("SOURCEIDEMP", p.getCodEmplazamiento());
        }
        if (p.getCoordLatitud() != null) {
            cv.put("COORDLATITUD", p.getCoordLatitud());
        }
        if (p.getCoordLongitud() != null) {
            cv.put("COORDLONGITUD", p.getCoordLongitud());
        }
        if (p.getFechaActualizacion() != null) {
            // The update date is stored in the form that DateFormat.getMilisegundos produces.
            cv.put("FECHAACTUALIZA", DateFormat.getMilisegundos(p.getFechaActualizacion()));
        }
        if (p.getProyecto() != null) {
            // Only the project's code is stored, as ID_PROYECTO.
            cv.put("ID_PROYECTO", p.getProyecto().getCodProyecto());
        }

        //Always mark this raw as CLEAN.
        cv.put("FLAGDIRTY", 0);

        return cv;
    }
}
