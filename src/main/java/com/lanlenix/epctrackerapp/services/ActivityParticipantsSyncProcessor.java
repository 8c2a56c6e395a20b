/*
 * Sends this device's changed activity participants to the server and stores the participants the
 * server returns. syncActivityParticipants reads the changed rows through DBMapper and serializes
 * them to JSON. It posts them with the stored sync markers and a page size, then hands a 200
 * response to updateContentProvider. That method turns each returned participant into
 * ContentValues, applies all inserts and updates in one batch, and only then advances the markers.
 * The markers are the SharedPreferences keys for the last update time, the last time seen on this
 * device's own echoed records, and the last server id. The callback receives HTTP_NEXT_PAGE after
 * a full page so that the caller can run the sync again for the next page.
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
import com.lanlenix.epctrackerapp.entities.Participantesactividad;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.IRESTMethod;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTActivityParticipantsList;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsActivity;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The class ActivityParticipantsSyncProcessor syncronize local activity particpants with the server
 *
 */
class ActivityParticipantsSyncProcessor {
    protected static final String TAG = "ActPartSyncProcessor";

    /**
     * Used for every SharedPreferences read, string resource and ContentResolver call, in both the
     * request and the response handling.
     */
    private Context mContext;

    /**
     * Class Constructor
     * @param context the context to use
     */
    ActivityParticipantsSyncProcessor(Context context) {
        mContext = context;
    }

    /**
     * The method syncActivityParticipants syncronize local activity particpants with the server
     * @param iRESTBaseCallback the rest callback
     */
    void syncActivityParticipants(IRESTBaseCallback iRESTBaseCallback) {
        Log.d(TAG, "syncActivityParticipants");
        // The result may be null or empty; then no participants parameter is sent and the request
        // carries only the markers and page size.
        List<Participantesactividad> participantesactividadList =
                DBMapper.getUpdatedActivityParticipants(mContext);
        ObjectMapper mapper = new ObjectMapper();
        // With both settings, null fields and null map values are left out of the JSON that is
        // sent.
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        StringWriter writer = new StringWriter();

        // An IOException here is only printed; the participants parameter below is still built
        // from whatever text the writer holds.
        if (mapper.canSerialize(Participantesactividad.class)) {
            if (participantesactividadList != null && participantesactividadList.size() > 0) {
                try {
                    mapper.writeValue(writer, participantesactividadList);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "writer.toString(): " + writer.toString());
        }

        List<NameValuePair> params = new ArrayList<>();

        SharedPreferences preferences = mContext.getSharedPreferences(
                mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

        // This is the same non-empty test used for serialization, so the JSON parameter is present
        // only when there were local changes.
        if (participantesactividadList != null && participantesactividadList.size() > 0) {
            params.add(new BasicNameValuePair("participants",
                    writer.toString()));
        }

        // This value is the timestamp string that updateContentProvider stores; it is "0" before
        // the first successful sync.
        params.add(new BasicNameValuePair("last_sync",
                preferences.getString(
                        mContext.getString(
                                R.string.last_update_activity_participants), "0")));

        // This value is the server id of the last returned record that had no local id, as stored
        // at the end of updateContentProvider; it defaults to "0".
        params.add(new BasicNameValuePair(
                "last_id",
                preferences
                        .getString(
                                mContext.getString(
                                        R.string.last_update_activity_participants_sent_id), "0")
        ));

        // The same page size is compared with the processed count below to decide whether another
        // page is requested.
        params.add(new BasicNameValuePair("page_size",
                EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));

        Log.d(TAG, "params = " + params.toString());

        Map<String, List<String>> headers = new HashMap<>();

        List<String> acceptList = new ArrayList<>();
        acceptList.add("application/json");
        headers.put("Accept", acceptList);

        List<String> contentList = new ArrayList<>();
        contentList.add("application/json");
        headers.put("Content-type", contentList);

        // When the factory returns null, no request is made and the callback is never invoked.
        IRESTMethod restMethod =
                RESTMethodFactory.getInstance(mContext).
                        getRestMethod(
                                EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
                                RESTMethods.POST,
                                headers,
                                params, null);

        // This stays 0 unless the status is 200 and the response was stored, so any other status
        // is passed through unchanged below.
        int processCount = 0;

        if (restMethod != null) {
            RESTMethodResult result = restMethod.execute(mContext);
            Log.d(TAG, "RESULT CODE = " + result.getStatusCode());
            if (result.getStatusCode() == 200) {
                processCount = updateContentProvider(result);
            }

            // A status of -1 is reported to the callback as 200.
            if (result.getStatusCode() == -1) {
                iRESTBaseCallback.send(200);
            } else {
                // A full page means more may remain. For example, with a page size of 50, 50
                // processed records send HTTP_NEXT_PAGE, while 49 send 200. A failed batch returns
                // 0 and therefore also ends paging.
                if (result.getStatusCode() == 200 &&
                        processCount >= EPCTrackerUtils.HTTP_PAGE_SIZE) {
                    iRESTBaseCallback.send(EPCTrackerUtils.HTTP_NEXT_PAGE);

                } else {
                    iRESTBaseCallback.send(result.getStatusCode());
                }
            }
        }
    }

    /**
     * The method updateContentProvider saves locally in the content provider the activity
     * particpants received from the server
     * @param result the result of the rest call
     * @return number of records synchronized
     */
    private int updateContentProvider(RESTMethodResult<RESTActivityParticipantsList> result) {
        // Long.valueOf throws NumberFormatException if the stored string is not numeric.
        Long lastUpdate =
                Long.valueOf(mContext.getSharedPreferences(
                        mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                        Context.MODE_PRIVATE).
                        getString(
                                mContext.getString(R.string.last_update_activity_participants), "0"));

        // -1 marks that no returned record carried a local id; the later `lastUpdateSent >
        // lastSent` test keeps it from being stored, because the stored value is at least "0".
        Long lastUpdateSent = -1L;

        // This counts every entry in the response, including null ones, because the size is taken
        // before the loop skips nulls; the count drives paging.
        int resultCount = 0;

        // 0 means no record without a local id was seen, so the stored last id is left as it is.
        Long lastSentId = 0L;

        //Generate list of operation
        ArrayList<ContentProviderOperation> toCommit = new ArrayList<>();

        if (result != null) {
            if (result.getResource() == null) {
                return resultCount;
            }
            try {
                List<Participantesactividad> activityParticipantsContent =
                        result.getResource().getActivityParticipants();
                resultCount = activityParticipantsContent.size();
                for (Participantesactividad item : activityParticipantsContent) {
                    if (item != null) {
                        ContentValues contentValues = getParticipantsActivityContentValuesFromObject(item);
                        // A record that carries a local id is used directly as the row id to
                        // update, and its time only feeds lastUpdateSent. A record without one is
                        // looked up by its server id, and a lookup result of -1 leads to an
                        // insert.
                        Long itemId = item.getCodParticipantesActividadMovil();

                        if (itemId == null) {
                            itemId = DBParticipantsActivity.lookupRawActParticipant(
                                    mContext.getContentResolver(), item.getCodParticipanteActividad());
                            if (item.getFechaActualizacion() != null) {
                                if (lastUpdate < item.getFechaActualizacion().getTime()) {
                                    lastUpdate = item.getFechaActualizacion().getTime();
                                }
                            }
                            // This holds the server id of the last such record in response order,
                            // which is not necessarily the largest id.
                            lastSentId = item.getCodParticipanteActividad();
                        } else {
                            if (item.getFechaActualizacion() != null) {
                                if (lastUpdateSent < item.getFechaActualizacion().getTime()) {
                                    lastUpdateSent = item.getFechaActualizacion().getTime();
                                }
                            }
                        }
                        ContentProviderOperation operation = null;

                        // Records are flagged only when the update dialog preference is off
                        boolean dialogUpdate = mContext.getSharedPreferences(
                                mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE)
                                .getBoolean(mContext.getString(R.string.principalview_dialog_update), true);

                        // Inserts set PART_ACT_NEW and updates set PART_ACT_UPDATED, each to 1
                        // only when the preference is false; that preference is re-read for every
                        // item.
                        if (itemId == -1) {
                            contentValues.put("PART_ACT_NEW", !dialogUpdate ? 1 : 0);
                            // Allowing a yield lets the provider yield between operations during a
                            // long batch.
                            operation = ContentProviderOperation
                                    .newInsert(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY)
                                    .withValues(contentValues)
                                    .withYieldAllowed(true)
                                    .build();
                        } else {
                            contentValues.put("PART_ACT_UPDATED", !dialogUpdate ? 1 : 0);
                            operation = ContentProviderOperation
                                    .newUpdate(
                                            ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, itemId))
                                    .withValues(contentValues)
                                    .withYieldAllowed(true)
                                    .build();
                        }
                        toCommit.add(operation);
                    }
                }
            } catch (IOException e) {
                // A failure while reading the list logs the raw response data and returns 0
                // without applying any operation or moving any marker.
                Log.d(TAG, result.getResource().mActivityListData);
                e.printStackTrace();
                return 0;
            }
        } else {
            return resultCount;
        }

        // A batch failure returns 0 before the markers below are advanced for this page.
        try {
            // All operations are applied in a single batch against the named authority; if every
            // entry was null, the list is empty.
            mContext.getContentResolver().applyBatch(
                    "com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider",
                    toCommit);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            return 0;
        }

        if (lastUpdate != -1L || lastUpdateSent != -1L) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // The sent-time marker only moves forward. For example, with 1000 stored, 1500 is
            // written, while 900 or -1 leaves it at 1000.
            Long lastSent = Long.valueOf(preferences.getString(
                    mContext.getString(R.string.last_update_activity_participants_sent), "0"));
            if (lastUpdateSent > lastSent) {
                preferences.edit().putString(
                        mContext.getString(R.string.last_update_activity_participants_sent),
                        lastUpdateSent.toString()).apply();
            }
            // On a short final page, last_sync is raised to cover this device's echoed records
            // too. For example, with 10 results, lastUpdate 1200 and lastUpdateSent 1500, 1500 is
            // stored. On a full page, 1200 would be kept.
            if (resultCount < EPCTrackerUtils.HTTP_PAGE_SIZE) {
                if (lastUpdate < lastUpdateSent) {
                    lastUpdate = lastUpdateSent;
                }
            }
            if (lastSentId != 0L) {
                preferences.edit().putString(
                        mContext.getString(R.string.last_update_activity_participants_sent_id),
                        lastSentId.toString()).apply();
            }
            // The last update time is written back even when it did not change.
            preferences.edit().putString(
                    mContext.getString(R.string.last_update_activity_participants),
                    lastUpdate.toString()).apply();
        }

        return resultCount;
    }

    /**
     * The method getParticipantsActivityContentValuesFromObject help to construct the object
     * @param item The activity participant to build the content values
     * @return The processed content values
     */
    private ContentValues getParticipantsActivityContentValuesFromObject(
            Participantesactividad item) {
        // Only fields present on the item are put, so an update leaves the other columns of an
        // existing row unchanged.
        ContentValues tagProjectContentValues = new ContentValues();
        if (item.getBorrado() != null) {
            tagProjectContentValues.put("PART_ACT_DELETED",
                    item.getBorrado() ? 1 : 0);
        }

        if (item.getActividad() != null) {
            Long activityLocal = null;
            // The activity's local id is preferred. Otherwise the local activity is looked up by
            // its server id, and when the lookup returns ACTIVITY_NOT_FOUND, ACTIVIDAD__LOCAL is
            // left out.
            if (item.getActividad().getCodActividadMovil() != null) {
                activityLocal = item.getActividad().getCodActividadMovil();
                tagProjectContentValues.put("ACTIVIDAD__LOCAL",
                        activityLocal);
            }

            if (item.getActividad().getCodActividad() != null) {
                tagProjectContentValues.put("ACTIVIDADASOCIADA",
                        item.getActividad().getCodActividad());
                if (activityLocal == null) {
                    activityLocal = DBActivity.lookupRawActivity(
                            mContext.getContentResolver(), item.getActividad().getCodActividad());
                    if (!activityLocal.equals(DBActivity.ACTIVITY_NOT_FOUND)) {
                        tagProjectContentValues.put("ACTIVIDAD__LOCAL",
                                activityLocal);
                    }
                }
            }
        }

        // The server id is stored in SOURCE_ID.
        if (item.getCodParticipanteActividad() != null) {
            tagProjectContentValues.put("SOURCE_ID",
                    item.getCodParticipanteActividad());
        }

        if (item.getFechaActualizacion() != null) {
            // The date is stored in the form returned by DateFormat.getMilisegundos.
            tagProjectContentValues.put("PART_ACT_DATE",
                    DateFormat.getMilisegundos(item.getFechaActualizacion()));
        }

        if (item.getUsuario() != null) {
            if (item.getUsuario().getIdUsuario() != null) {
                tagProjectContentValues.put("CODUSUARIO",
                        item.getUsuario().getIdUsuario());
            }
        }

        if (item.getInvitado() != null) {
            tagProjectContentValues.put("PART_ACT_INVITADO",
                    item.getInvitado() ? 1 : 0);
        }

        // DIRTY is set to 0 on every row written from the server response, whether it is inserted
        // or updated.
        tagProjectContentValues.put("DIRTY", 0);

        return tagProjectContentValues;
    }
}
