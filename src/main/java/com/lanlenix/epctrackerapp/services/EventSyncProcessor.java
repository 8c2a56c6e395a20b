/*
 * Sends the seen-event changes made on the device to the server and stores the events and seen
 * events it returns. syncEvents turns the unsent seen events into JSON with Jackson, posts them
 * with the last_update_events cursor from shared preferences, and on HTTP 200 hands the response
 * to updateContentProvider. That method writes each row on its own through the content resolver,
 * tracks the newest timestamp over both lists and saves it as the next cursor. Parse failures come
 * back as IllegalStateException, which syncEvents reports to the callback as HTTP 500. No paging
 * parameters are sent.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Evento;
import com.lanlenix.epctrackerapp.entities.EventoVisto;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.IRESTMethod;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTEventList;
import com.lanlenix.epctrackerapp.sqlite.DBEvent;
import com.lanlenix.epctrackerapp.sqlite.DBSeenEvent;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class EventSyncProcessor {

    protected static final String TAG = "EventSyncProcessor";
    private Context mContext;

    EventSyncProcessor(Context context) {mContext = context;}

    /**
     * Runs one sync round and reports a single code: HTTP_OK for -1, HTTP_INTERNAL_ERROR when the
     * response could not be applied, or the server status. No callback is made when the factory
     * returns no method.
     */
    void syncEvents (IRESTBaseCallback callback) {

        Log.d(TAG, "syncEvents");

        // Only seen events are uploaded; events themselves are only downloaded.
        List<EventoVisto> seenEventPendingForUpdate = DBMapper.getUpdatedSeenEvents(mContext);

        //From  Java object to JSON representation. Converting seen events in a Json list
        ObjectMapper mapper = new ObjectMapper();
        // Null fields and null map entries are left out, so only the properties that are set get
        // sent.
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        StringWriter writer = new StringWriter();
        // JSON is built only when Jackson can handle EventoVisto and something is pending;
        // otherwise the writer stays empty.
        if(mapper.canSerialize(EventoVisto.class)) {
            if (seenEventPendingForUpdate != null && seenEventPendingForUpdate.size() > 0) {
                try {
                    mapper.writeValue(writer, seenEventPendingForUpdate);
                } catch (IOException e) {
                    // A failed write is only logged, and the sync goes on.
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "writer.toString(): " + writer.toString());
        }

        ArrayList params = new ArrayList<>();
        // Without pending seen events, the request carries only the cursor and works as a pure
        // download.
        if (seenEventPendingForUpdate != null && seenEventPendingForUpdate.size() > 0) {
            params.add(new BasicNameValuePair("events",writer.toString()));
        }

        SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        // A single cursor, "0" before any stored sync; no last_id or page_size is sent for events.
        params.add(new BasicNameValuePair("last_sync", settings.getString(mContext.getString(R.string.last_update_events), "0")));

        Log.d(TAG, "params = " + params.toString());

        Map<String,List<String>> headers = new HashMap<>();
        List<String> values = new ArrayList<>();
        values.add("application/json");
        headers.put("Accept", values);
        List<String> values2 = new ArrayList<>();
        values2.add("application/json");
        headers.put("Content-type", values2);

        RESTMethodFactory factory = RESTMethodFactory.getInstance(mContext);
        // If the factory returns null, no request is made.
        IRESTMethod myRestMethod = factory.getRestMethod(EPCTrackerContentProvider.CONTENT_URI_EVENTS, RESTMethods.POST, headers, params, null);
        if (myRestMethod != null) {
            RESTMethodResult result = myRestMethod.execute(mContext);
            int resultCode = result.getStatusCode();
            Log.d(TAG, "RESULT CODE = " + resultCode);
            if (resultCode == HttpURLConnection.HTTP_OK) {
                try {
                    // Failures while applying the response are caught here, so the caller still
                    // gets a code.
                    updateContentProvider(result);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Could not apply server response", e);
                    // Rows written before the failure stay in place, but the cursor has not moved,
                    // so the next round asks from the same point.
                    resultCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                }
            }
            // A result code of -1 is reported to the caller as success.
            if (resultCode == -1) {
                callback.send(HttpURLConnection.HTTP_OK);
            } else {
                callback.send(resultCode);
            }
        }
    }
    /**
     * Applies the response row by row instead of as a batch, so each insert or update takes effect
     * on its own. Example: with the cursor at "500", an event at 700 and a seen event at 900 leave
     * highDate at 900.
     */
    private void updateContentProvider(RESTMethodResult<RESTEventList> result) {
        SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        // A stored cursor that is not numeric makes Long.valueOf throw NumberFormatException.
        Long highDate = Long.valueOf(settings.getString(mContext.getString(R.string.last_update_events),"0"));

        if (result == null) return;
        if (result.getResource() == null) return;

        try {
            List<Evento> eventlist = result.getResource().getEvents();
            List<EventoVisto> seenEventslist = result.getResource().getSeenEvents();

            for (Evento e : eventlist) {
                if (e == null) continue;
                ContentValues cv = getEventsContentValuesFromObject(e);
                // The timestamp is counted before the id check, so an event that is skipped for
                // lack of an id can still move the cursor.
                if (e.getDatetime() != null && highDate < e.getDatetime().getTime()) {
                    highDate = e.getDatetime().getTime();
                }
                //The server id of the event is also its local primary key
                Integer id = e.getId();
                // Events without a server id are neither inserted nor updated.
                if (id != null) {
                    // An existing row with this id is updated; otherwise the event is inserted,
                    // and because cv carries _id the new row keeps the server id as its key.
                    if (DBEvent.lookUpForEvent(mContext.getContentResolver(), id)) {
                        Uri updateUri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_EVENTS, id);
                        mContext.getContentResolver().update(updateUri, cv, null, null);
                    } else {
                        mContext.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_EVENTS, cv);
                    }
                }
            }

            for (EventoVisto sev : seenEventslist) {
                if (sev == null) continue;
                ContentValues cv = getSeenEventsContentValuesFromObject(sev);

                // Seen events created on this device come back with their mobile id; the others
                // are looked up by their server id.
                Long local_seen_event_id = sev.getCodEventoMovil();
                if (local_seen_event_id == null) {
                    local_seen_event_id = DBSeenEvent.lookupRawSeenEvent(mContext.getContentResolver(), sev.getId());
                    Log.d(TAG, "local_seen_event_id lookupRawSeenEvent = " + local_seen_event_id);

                }
                // Seen-event timestamps move the same events cursor that the events list uses.
                if (sev.getDatetime() != null && highDate < sev.getDatetime().getTime()) {
                    highDate = sev.getDatetime().getTime();
                }
                // With no local match the seen event is inserted; otherwise the found row is
                // updated.
                if (local_seen_event_id.equals(DBSeenEvent.RAW_SEENEVENT_NOT_FOUND)) {
                    Log.d(TAG, "Updating values in CONTENT_URI_EVENT = " + cv.keySet());
                    mContext.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_SEEN_EVENTS, cv);
                } else {
                    Uri updateUri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_SEEN_EVENTS, local_seen_event_id);
                    mContext.getContentResolver().update(updateUri, cv, null, null);
                }
            }

            // The cursor is stored only after both lists were processed without an exception.
            if (highDate.longValue() != -1) {
                SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
                prefs.edit().putString(mContext.getString(R.string.last_update_events), highDate.toString()).apply();
            }

        } catch (JSONException | IOException e) {
            e.printStackTrace();
            // Rethrowing as an unchecked exception lets syncEvents turn the failure into HTTP 500.
            throw new IllegalStateException(e);
        }
    }
    /**
     * Maps every event property without null checks; _id is set to the server id, so the local key
     * matches the server's.
     */
    private ContentValues getEventsContentValuesFromObject (Evento eve){
        ContentValues cv = new ContentValues();

        //Put the values to the contentValues object
        //NO DIRTY values for events
        cv.put("ACCION", eve.getAction());
        cv.put("DISPOSITIVO", eve.getDevice());
        cv.put("TIMESTAMP", DateFormat.getMilisegundos(eve.getDatetime()));
        cv.put("TIPO_ENTIDAD", eve.getType());
        // _id is what lets the update in updateContentProvider address the row by the server id.
        cv.put("_id", eve.getId());
        cv.put("ID_ACCION", eve.getIdAction());
        cv.put("ID_ENTIDAD", eve.getIdType());
        cv.put("ID_USUARIO", eve.getIdUser());

        return cv;
    }
    /**
     * Maps a seen event. _id is set only when the server sent back a mobile id; otherwise the
     * column is left for the provider to fill.
     */
    private ContentValues getSeenEventsContentValuesFromObject (EventoVisto seenEvent){
        ContentValues cv = new ContentValues();

        //Put the values to the contentValues object
        cv.put("ID_USER", seenEvent.getIdUser());
        // The server id goes to SOURCE_ID, apart from the local _id.
        cv.put("SOURCE_ID", seenEvent.getId());
        cv.put("TIMESTAMP", DateFormat.getMilisegundos(seenEvent.getDatetime()));
        cv.put("DISPOSITIVO", seenEvent.getDevice());
        if (seenEvent.getCodEventoMovil() != null) {
            cv.put("_id", seenEvent.getCodEventoMovil());
        }
        // Links the seen event to the event it refers to.
        cv.put("ID_EVENTO_RELACIONADO", seenEvent.getIdEvento());
        cv.put("VECES_VISTO", seenEvent.getViews());

        //Always mark this raw as CLEAN.
        cv.put("DIRTY", 0);

        return cv;
    }


}
