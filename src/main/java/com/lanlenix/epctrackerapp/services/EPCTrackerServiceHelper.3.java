package com.lanlenix.epctrackerapp.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts EPCTrackerService requests and routes each result to a handler. Each request kind is kept
 * to one in flight per instance through mPendingRequests.
 */
public class EPCTrackerServiceHelper {

    /**
     * Must be set before any request method runs, since each one uses it to start the service.
     */
    private Context mContext;
    /**
     * Guard keys for requests in flight, one string per request kind. A kind is skipped while its
     * key is present, so whatever removes a key must use exactly the same string, including
     * "ACTIVITY_DOCUMENY_SYNC".
     */
    private List<String> mPendingRequests = new ArrayList<>();
    /**
     * Maps each resource type to its done flag for the current full sync. It is reset at the start
     * of each accepted getAllSync.
     */
    private Map<Integer, Boolean> mPendingSyncs  = new HashMap<>();


    /**
     * Requests all 34 resource types in one batch and tracks each one's completion in
     * mPendingSyncs. Does nothing if a previous full sync is still pending.
     */
    public void getAllSync() {

        Log.v("EPCTrackerServiceHelper", "getAllSync");

        Intent intent;
        ResultReceiver resultReceiver;

        // While "ALL_SYNC" stays in the list, every further call returns here without touching the
        // map or starting any request. The entry is added below, and this method does not remove
        // it.
        if (mPendingRequests.contains("ALL_SYNC")) {

            Log.w("EPCTrackerServiceHelper", "getAllSync: no se realiza la peticion porque hay una sin terminar");

            return;
        }

        // Cleared only after the guard passes, so an all-sync still in flight keeps its progress
        // map. Each new run starts from a fresh set of flags.
        mPendingSyncs.clear();

        mPendingRequests.add("ALL_SYNC");

        // Built with a null Handler, so onReceiveResult runs on whichever thread calls send() on
        // it, not on the main thread. This one receiver is shared by all 34 requests below, so
        // every result reaches handleAllSyncInfo.
        resultReceiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleAllSyncInfo(resultCode, resultData);
            }
        };

        // One entry per resource type requested below, all starting false. The 34 keys match the
        // 34 RESOURCE_TYPE_EXTRA values sent, so adding or dropping a request means changing both
        // lists. The map is filled before any service start, so no result can arrive for a key
        // that is not there yet.
        mPendingSyncs.put(12, false);
        mPendingSyncs.put(13, false);
        mPendingSyncs.put(9, false);
        mPendingSyncs.put(8, false);
        mPendingSyncs.put(5, false);
        mPendingSyncs.put(6, false);
        mPendingSyncs.put(18, false);
        mPendingSyncs.put(3, false);
        mPendingSyncs.put(7, false);
        mPendingSyncs.put(10, false);
        mPendingSyncs.put(14, false);
        mPendingSyncs.put(15, false);
        mPendingSyncs.put(17, false);
        mPendingSyncs.put(19, false);
        mPendingSyncs.put(21, false);
        mPendingSyncs.put(22, false);
        mPendingSyncs.put(23, false);
        mPendingSyncs.put(27, false);
        mPendingSyncs.put(25, false);
        mPendingSyncs.put(26, false);
        mPendingSyncs.put(42, false);
        mPendingSyncs.put(38, false);
        mPendingSyncs.put(34, false);
        mPendingSyncs.put(41, false);
        mPendingSyncs.put(35, false);
        mPendingSyncs.put(31, false);
        mPendingSyncs.put(29, false);
        mPendingSyncs.put(30, false);
        mPendingSyncs.put(32, false);
        mPendingSyncs.put(33, false);
        mPendingSyncs.put(28, false);
        mPendingSyncs.put(37, false);
        mPendingSyncs.put(36, false);
        mPendingSyncs.put(43, false);

        // Marca en preferencias que hay una sincronizacion completa en curso
        mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0).edit()
                .putBoolean(mContext.getString(R.string.allsync_pulltorefresh), true).apply();

        // Every intent carries the same POST method and the shared callback and differs only in
        // resource type. startService returns without waiting, so the whole batch is queued before
        // any result comes back.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 19);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 3);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 5);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 6);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 18);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 9);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 8);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 7);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 10);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 12);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 13);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 14);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 15);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 17);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 21);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 22);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 23);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 27);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 25);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 26);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 38);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 34);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 41);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 35);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 32);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 28);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 33);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 29);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 30);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 31);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 37);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 36);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 42);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 43);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);


    }
    /**
     * Static, so one flag is shared by every helper instance even though the pending list belongs
     * to each instance. It is set when a call is dropped because a related-activities request is
     * still pending.
     */
    private static boolean mRetryRelatedActSync;
    /**
     * Requests resource type 25 alone, with results going to handleRelatedActSyncInfo.
     */
    public void getRelatedActivitiesSync() {

        Log.v("EPCTrackerServiceHelper", "getRelatedActivitiesSync");

        Intent intent;
        ResultReceiver resultReceiver;

        // Only its own key is checked, so this request can still start while an all-sync that also
        // requests resource type 25 is pending.
        if (mPendingRequests.contains("RELATED_ACT_SYNC")) {

            Log.w("EPCTrackerServiceHelper", "getRelatedActivitiesSync: no se realiza la peticion porque hay una sin terminar");

            mRetryRelatedActSync = true;

            return;
        }


        // Added before the service starts, so a second call made before the result comes back is
        // dropped and flagged for retry.
        mPendingRequests.add("RELATED_ACT_SYNC");

        resultReceiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleRelatedActSyncInfo(resultCode, resultData);
}
        };

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 25);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);
    }
    /**
     * Static and shared by every instance. It is set when a call is dropped because a
     * related-incidents request is still pending.
     */
    private static boolean mRetryRelatedIncSync;
    /**
     * Requests resource type 26 alone, with results going to handleRelatedIncSyncInfo.
     */
    public void getRelatedIncidentsSync() {

        Log.v("EPCTrackerServiceHelper", "getRelatedIncidentsSync");

        Intent intent;
        ResultReceiver resultReceiver;

        // Only its own key is checked, so this request can still start while an all-sync that also
        // requests resource type 26 is pending.
        if (mPendingRequests.contains("RELATED_INC_SYNC")) {

            Log.w("EPCTrackerServiceHelper", "getRelatedIncidentsSync: no se realiza la peticion porque hay una sin terminar");

            mRetryRelatedIncSync = true;

            return;
        }


        // Added before the service starts, so a second call made before the result comes back is
        // dropped and flagged for retry.
        mPendingRequests.add("RELATED_INC_SYNC");

        resultReceiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleRelatedIncSyncInfo(resultCode, resultData);
            }
        };

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 26);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);
    }

    /**
     * Static and shared by every instance. It is set when a call is dropped because an incidence
     * request is still pending.
     */
    private static boolean mRetryIncidentSync;
    /**
     * Requests resource type 3 alone, with results going to handleIncidenceSyncInfo.
     */
    public void getIncidenceSync() {

        Log.v("EPCTrackerServiceHelper", "getIncidenceSync");

        Intent intent;
        ResultReceiver resultReceiver;

        // Only its own key is checked, so this request can still start while an all-sync that also
        // requests resource type 3 is pending.
        if (mPendingRequests.contains("INCIDENCE_SYNC")) {

            Log.w("EPCTrackerServiceHelper", "getIncidenceSync: no se realiza la peticion porque hay una sin terminar");

            mRetryIncidentSync = true;

            return;
        }


        // Added before the service starts, so a second call made before the result comes back is
        // dropped and flagged for retry.
        mPendingRequests.add("INCIDENCE_SYNC");

        resultReceiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleIncidenceSyncInfo(resultCode, resultData);
            }
        };


        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 3);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);
    }

    /**
     * Static and shared by every instance. It is set when a call is dropped because an
     * activity-document request is still pending.
     */
    private static boolean mRetryActivityDocumentSync;
    /**
     * Requests resource type 6 alone, with results going to handleActivityDocumentSyncInfo.
     */
    public void getActivityDocumentSync() {

        Log.v("EPCTrackerServiceHelper", "getActivityDocumentSync");

        ResultReceiver resultReceiver;
        Intent intent;

        // Only its own key is checked, so this request can still start while an all-sync that also
        // requests resource type 6 is pending.
        if (mPendingRequests.contains("ACTIVITY_DOCUMENY_SYNC")) {

            Log.w("EPCTrackerServiceHelper", "getActivityDocumentSync: no se realiza la peticion porque hay una sin terminar");

            mRetryActivityDocumentSync = true;

            return;
        }

        // Added before the service starts, so a second call made before the result comes back is
        // dropped and flagged for retry.
        mPendingRequests.add("ACTIVITY_DOCUMENY_SYNC");

        resultReceiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleActivityDocumentSyncInfo(resultCode, resultData);
            }
        };

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 6);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", resultReceiver);
        mContext.startService(intent);
    }

}
