/*
 * Pulls activity statuses changed on the server since the stored last_update_activity_status time
 * and stores them locally, one page per call. syncStatus sends only that marker and a page size.
 * On a 200 response, updateContentProvider matches each status to a local row by status code and
 * language, and inserts or updates rows in one batch. After the batch succeeds, it stores the
 * newest update time seen. The callback gets 200 for a -1 status, HTTP_NEXT_PAGE when the response
 * holds at least a full page, and the raw status code otherwise. No local data is uploaded.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Estadoactividad;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.IRESTMethod;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTActivityStatusList;
import com.lanlenix.epctrackerapp.sqlite.DBActivityStatus;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The class ActivityStatusSyncProcessor syncronize activity status between the cellphone and the
 * server
 *
 */
public class ActivityStatusSyncProcessor {
    private static final String TAG = "ActStatusSyncProcessor";

    /**
     * This context supplies preferences, string resources and the ContentResolver for both the
     * request and the response handling.
     */
    private Context mContext;

    /**
     * Class Constructor
     *
     * @param context the context to use
     */
    ActivityStatusSyncProcessor(Context context) {
        Log.v(TAG, "ProjectDocumentTagsSyncProcessor");
        mContext = context;
    }

    /**
     * The method syncStatus syncronize activity status between the cellphone and the server
     *
     * @param iRESTBaseCallback the rest callback
     */
    void syncStatus(IRESTBaseCallback iRESTBaseCallback) {
        Log.v(TAG, "syncStatus");
        List<NameValuePair> paramsSyncTable = new ArrayList<>();
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

        // This is the millisecond time string stored by updateContentProvider; it is "0" before
        // the first successful sync.
        paramsSyncTable.add(new BasicNameValuePair("last_sync",
                prefs.getString(
                        mContext.getString(R.string.last_update_activity_status), "0")));

        paramsSyncTable.add(new BasicNameValuePair("page_size",
                EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));

        Log.d(TAG, "params = " + paramsSyncTable.toString());

        Map<String, List<String>> headers = new HashMap<>();

        List<String> acceptList = new ArrayList<>();
        acceptList.add("application/json");
        headers.put("Accept", acceptList);

        List<String> contentList = new ArrayList<>();
        contentList.add("application/json");
        headers.put("Content-type", contentList);

        IRESTMethod restMethodSyncTable =
                RESTMethodFactory.getInstance(mContext).
                        getRestMethod(
                                EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS,
                                RESTMethods.POST,
                                headers,
                                paramsSyncTable, null);

        // The result of the factory is used without a null check.
        RESTMethodResult result = restMethodSyncTable.execute(mContext);
        Log.d(TAG, "syncTags result code = " + result.getStatusCode());
        // The response is stored only on 200; the paging test below reads the same resource again
        // on its own.
        if (result.getStatusCode() == 200) {
            updateContentProvider(result);
        }

        if (result.getStatusCode() == -1) {
            iRESTBaseCallback.send(200);
        } else {
            try {
                // The page test uses the size of the response list, not the number stored. For
                // example, with a page size of 50 and 50 statuses returned, HTTP_NEXT_PAGE is sent
                // even if the batch failed.
                if (result.getStatusCode() == 200 &&
                        ((RESTActivityStatusList) result.getResource()).
                                getActivityStatus().size() >= EPCTrackerUtils.HTTP_PAGE_SIZE) {
                    iRESTBaseCallback.send(EPCTrackerUtils.HTTP_NEXT_PAGE);
                } else {
                    iRESTBaseCallback.send(result.getStatusCode());
                }
            } catch (IOException e) {
                e.printStackTrace();
                iRESTBaseCallback.send(result.getStatusCode());
            }
        }
    }

    /**
     * The method updateContentProvider assign to the content provider the list of activity
     * statuses received from the server.
     *
     * @param result the result of the call rest
     */
    private void updateContentProvider(RESTMethodResult<RESTActivityStatusList> result) {
        // Long.parseLong throws NumberFormatException if the stored string is not numeric.
        long lastUpdate = Long.parseLong(mContext.getSharedPreferences(
                mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).
                getString(
                        mContext.getString(
                                R.string.last_update_activity_status), "0"));
        Uri activityStatusUri = EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS;

        //Generate list of operation
        ArrayList<ContentProviderOperation> toCommit = new ArrayList<>();

        if (result != null) {
            if (result.getResource() == null) {
                return;
            }
            try {
                // Null entries are skipped, and the marker becomes the largest update time among
                // the remaining ones.
                List<Estadoactividad> estadoactividadList = result.getResource().getActivityStatus();
                for (Estadoactividad item : estadoactividadList) {
                    if (item != null) {
                        ContentValues contentValues = getActivityStatusContentFromObject(item);

                        if (item.getFechaActualizacion() != null) {
                            if (lastUpdate < item.getFechaActualizacion().getTime()) {
                                lastUpdate = item.getFechaActualizacion().getTime();
                            }
                        }

                        // The match key is the server status code together with the translated
                        // language name; -1 means no local row exists, so the status is inserted.
                        Long itemId = DBActivityStatus.lookupForRawActivityStatus(
                                mContext.getContentResolver(), item.getCodEstado(),
                                getRemoteStatusToLocalStatus(item.getLenguaje()));
                        ContentProviderOperation operation = null;

                        if (itemId == -1) {
                            operation = ContentProviderOperation
                                    .newInsert(activityStatusUri)
                                    .withValues(contentValues)
                                    .withYieldAllowed(true)
                                    .build();
                        } else {
                            // The update is limited to the matched row through an _id selection
                            // instead of an id appended to the URI.
                            operation = ContentProviderOperation
                                    .newUpdate(activityStatusUri)
                                    .withValues(contentValues)
                                    .withSelection("_id = ?",
                                            new String[]{itemId.toString()})
                                    .withYieldAllowed(true)
                                    .build();
                        }
                        toCommit.add(operation);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        } else {
            return;
        }

        // A batch failure returns before the marker below is advanced.
        try {
            // All operations are applied in one batch; on failure the method returns before the
            // marker is written, so the same page is fetched again next time.
            mContext.getContentResolver().applyBatch(
                    "com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider",
                    toCommit);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            return;
        }

        // The marker is written back even when no item raised it.
        if (lastUpdate != -1L) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            preferences.edit().putString(
                    mContext.getString(R.string.last_update_activity_status),
                    Long.toString(lastUpdate)).apply();
        }
    }

    /**
     * The method getRemoteStatusToLocalStatus is to get the translation of the description of the
     * status grouping by language
     *
     * @param remoteStatus The status to translate
     * @return The translate status
     */
    private String getRemoteStatusToLocalStatus(String remoteStatus) {
        // "en" maps to "English", while "es" and every other code map to "espanol". For example,
        // "fr" gives "espanol".
        String localStatus = "espanol";
        switch (remoteStatus) {
            case "en":
                localStatus = "English";
                break;
            case "es":
            default:
                localStatus = "espanol";
        }
        return localStatus;
    }

    /**
     * The method getActivityStatusContentFromObject build content values from object for cell phone
     * purposes
     * @param estadoactividad The object to convert into data tabase
     * @return The content values of the activity status
     */
    private ContentValues getActivityStatusContentFromObject(Estadoactividad estadoactividad) {
        ContentValues tagProjectContentValues = new ContentValues();
        // Every row written from the server has PERSONALIZADO set to 1.
        tagProjectContentValues.put("PERSONALIZADO", 1);

        // Unlike the fields below, BORRADO is put without a null check.
        tagProjectContentValues.put("BORRADO", estadoactividad.getBorrado());

        if (estadoactividad.getNombre() != null) {
            tagProjectContentValues.put("DESCESTADOACTIVIDAD",
                    estadoactividad.getNombre());
        }

        if (estadoactividad.getColor() != null) {
            tagProjectContentValues.put("COLOR",
                    estadoactividad.getColor());
        }

        // The server status code is stored as an Integer in _idstatus.
        tagProjectContentValues.put("_idstatus",
                Integer.valueOf(estadoactividad.getCodEstado()));

        // The language is stored in the same translated form that the lookup in
        // updateContentProvider matches on, so later syncs find rows written here.
        tagProjectContentValues.put("language",
                getRemoteStatusToLocalStatus(estadoactividad.getLenguaje()));

        return tagProjectContentValues;
    }
}
