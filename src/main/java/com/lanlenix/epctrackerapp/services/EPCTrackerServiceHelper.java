package com.lanlenix.epctrackerapp.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EPCTrackerServiceHelper {

    /**
     * Used as an extra key, although its text has the form of an action name.
     */
    public static final String EXTRA_ERROR = "com.lanlenix.epctrackerapp.action.RETURN_WITH_ERROR";

    // Indica el porcentaje de progreso
    public static final String EXTRA_PROGRESS = "EXTRA_PROGRESS";

    /**
     * Broadcast action for progress of the full sync. The percentage travels under EXTRA_PROGRESS.
     */
    public static final String ACTION_ALL_SYNC_PROGRESS = "com.lanlenix.epctrackerapp.action.SYNC_PROGRESS";

    /**
     * Private, so only this class builds or matches request-result intents and their result code
     * and request id extras.
     */
    private static final String ACTION_REQUEST_RESULT = "com.lanlenix.epctrackerapp.action.SYNC_RESULT";
    private static final String EXTRA_RESULT_CODE = "EXTRA_RESULT_CODE";
    private static final String EXTRA_REQUEST_ID = "EXTRA_REQUEST_ID";
    /**
     * Package-private so other classes in this package can use the same extra names when reading
     * the intent.
     */
    static final String EXTRA_PROJECT_ID = "EXTRA_PROJECT_ID";
    static final String EXTRA_ACTIVITY_ID = "EXTRA_ACTIVITY_ID";
    static final String EXTRA_INCIDENT_ID = "EXTRA_INCIDENT_ID";
    static final String EXTRA_WORK_ORDER_ID = "EXTRA_WORK_ORDER_ID";
    /**
     * Each key marks one kind of request in mPendingRequests. The keys must stay distinct, or two
     * different syncs would block each other. Their text is only compared, never sent.
     */
    private static final String pendingsHashKey = "PENDING_MESSAGES_SYNC";
    private static final String REQUEST_ID = "REQUEST_ID";
    private static final String TAG = "EPCTrackerServiceHelper";
    private static final String eventHashKey = "EVENT_SYNC";
    private static final String tilesHashKey = "TILES_SYNC";
    private static final String newActivityHashkey = "NEW_ACTIVITY";
    private static final String newIncidentHashKey = "NEW_INCIDENT";
    private static final String newProjectHashKey = "NEW_PROJECT";
    private static final String activitySyncHashKey = "ACTIVITY_SYNC";
    private static final String projectHashKey = "PROJECT_SYNC";
    private static final String projectParticipantsHashKey = "PROJECT_PARTICIPANTS_SYNC";
    private static final String projectStatusHashKey = "PROJECT_STATUS_SYNC";
    private static final String activityStatusHashKey = "ACTIVITY_STATUS_SYNC";
    private static final String chatHashKey = "CHAT_SYNC";
    private static final String chatMentionHashKey = "CHAT_MENTION_SYNC";
    private static final String projectDocumentTagHashKey = "PROJECT_DOCUMENT_TAGS_SYNC";
    private static final String mentionHashKey = "MENTION_SYNC";
    private static final String commentMentionHashKey = "COMMENT_MENTION_SYNC";
    private static final String relatedActivitiesHashKey = "RELATED_ACT_SYNC";
    private static final String relatedIncidentsHashKey = "RELATED_INC_SYNC";
    private static final String activityDocumentSyncHashKey = "ACTIVITY_DOCUMENY_SYNC";
    private static final String incidenceDocumentSyncHashKey = "INCIDENCE_DOCUMENY_SYNC";
    private static final String incidentCommentHashKey = "INCIDENT_COMMENT_SYNC";
    private static final String activityCommentHashKey = "ACTIVITY_COMMENT_SYNC";
    private static final String emplacementSyncHashKey = "EMPLACEMENT_SYNC";
    private static final String departmentSyncHashKey = "DEPARTMENT_SYNC";
    private static final String incidentParticipantsHashKey = "INCIDENT_PARTICIPANTS_SYNC";
    private static final String incidenceSyncHashKey = "INCIDENCE_SYNC";
    private static final String activityParticipantsHashKey = "ACTIVITY_PARTICIPANTS_SYNC";
    private static final String activityHighlightedHashKey = "ACTIVITY_HIGHLIGHTED_SYNC";
    private static final String allSyncHashKey = "ALL_SYNC";
    private static final String costWorkOrdersHashKey = "WORK_ORDERS_SYNC";
    private static final String costPersonnelHashKey = "PERSONNEL_SYNC";
    private static final String costMaterialsHashKey = "MATERIALS_SYNC";
    private static final String costMachineryHashKey = "MACHINERY_SYNC";
    private static final String costProvidersHashKey = "PROVIDERS_SYNC";
    private static final String costMeasuresHashKey = "MEASURES_SYNC";
    private static final String costAssignedMaterialsHashKey = "ASSIGNED_MATERIALS_SYNC";
    private static final String costAssignedPersonnelHashKey = "ASSIGNED_PERSONNEL_SYNC";
    private static final String costAssignedMachineryhashKey = "ASSIGNED_MACHINERY_SYNC";
    private static final String costSignaturesHashKey = "SINGATURES_SYNC";
    private static final String costParticipantsHashKey = "COST_PARTICIPANTS_SYNC";
    private static final String costNewWorkOrderHashKey = "NEW_WORK_ORDER_SYNC";
    private static final String costNewProjectHashKey = "NEW_WORK_ORDER_PROJECT_SYNC";
    private static final String costAllocationHashKey = "ALLOCATIONS_SYNC";

    /**
     * Retry flags and counters are static while mPendingRequests is an instance field. Since
     * getInstance only ever builds one instance, both live for the same time.
     */
    private static boolean mRetryRelatedIncSync;
    private static boolean mRetryRelatedActSync;

    /**
     * Upper limits for the InARow counters below, one for single syncs and one for the full sync.
     * Both are currently 5.
     */
    private static final int maxTriesInARow = 5;
    private static final int maxTriesInARowForAllSync = 5;

    // Se marca en true si se pide una sincronizacion mientras otra igual sigue pendiente
    private static boolean mRetryPendingSync;
    private static boolean mRetryTilesSync;
    private static boolean mRetryEventSync;

    private static boolean mRetryActivitySync;
    private static boolean mRetryProjectSync;
    private static boolean mRetryActivityStatusSync;
    private static boolean mRetryProjectParticipantSync;
    private static boolean mRetryChatSync;
    private static boolean mRetryChatMentionSync;
    private static boolean mRetryProjectDocumentsTagsSync;
    private static boolean mRetryMentionSync;
    private static boolean mRetryCommentMentionSync;
    private static boolean mRetryActivityDocumentSync;
    private static boolean mRetryIncidentDocumentSync;
    private static boolean mRetryIncidentCommentSync;
    private static boolean mRetryActivityCommentSync;
    private static boolean mRetryEmplacementSync;
    private static boolean mRetryIncidentParticipantSync;
    private static boolean mRetryIncidentSync;
    private static boolean mRetryDepartmentSync;
    private static boolean mRetryActivityParticipantSync;
    private static boolean mRetryActivityHighlightedSync;
    private static boolean mRetryCostWorkOrdersSync;
    private static boolean mRetryCostParticipantsSync;
    private static boolean mRetryCostAssignedMachinerySync;
    private static boolean mRetryCostAssignedMaterialsSync;
    private static boolean mRetryCostAssignedPersonnelSync;
    private static boolean mRetryCostSignaturesSync;
    private static boolean mRetryCostMeasuresSync;
    private static boolean mRetryCostProvidersSync;
    private static boolean mRetryCostMaterialsSync;
    private static boolean mRetryCostPersonnelSync;
    private static boolean mRetryCostAllocationsSync;
    private static boolean mRetryCostMachinerySync;

    private static EPCTrackerServiceHelper mInstance;
    private static int activitySyncRetriesInARow;
    private static int activityDocSyncRetriesInARow;
    private static int incidentDocSyncRetriesInARow;
    private static int activityCommentSyncRetriesInARow;
    private static int incidentCommentSyncRetriesInARow;
    private static int chatSyncRetriesInARow;
    private static int chatMentionSyncRetriesInARow;
    private static int eventSyncRetriesInARow;
    private static int tilesSyncRetriesInARow;
    private static int projectSyncRetriesInARow;
    private static int projectParticipantsSyncRetriesInARow;
    private static int mentionSyncRetriesInARow;
    private static int commentMentionSyncRetriesInARow;
    private static int projectStatusSyncRetriesInARow;
    private static int activityStatusSyncRetriesInARow;
    private static int relatedActivitiesSyncRetriesInARow;
    private static int relatedIncidentsSyncRetriesInARow;
    private static int incidentSyncRetriesInARow;
    private static int pendingSyncRetriesInARow;
    private static int projectDocumentTagsSyncRetriesInARow;
    private static int newIncidentSyncRetriesInARow;
    private static int newActivitySyncRetriesInARow;
    private static int newProjectSyncRetriesInARow;
    /**
     * Ids asked for while a new-item request of the same kind was in flight. Each list keeps an id
     * at most once.
     */
    private static List<Long> mPendingNewActivitySyncId = new ArrayList<>();
    private static List<Long> mPendingNewIncidentSyncId = new ArrayList<>();
    private static List<Integer> mPendingNewProjectSyncId = new ArrayList<>();
    private static int emplacementSyncRetriesInARow;
    private static int incidentParticipantsSyncRetriesInARow;
    private static int departmentSyncRetriesInARow;
    private static int activityParticipantsSyncRetriesInARow;
    private static int activityHighlightedSyncRetriesInARow;
    private static int allSyncRetriesInARow;
    private static int costWorkOrderSyncRetriesInARow;
    private static int costParticipantsSyncRetriesInARow;
    private static int costAssignedPersonnelSyncRetriesInARow;
    private static int costAssignedMachinerySyncRetriesInARow;
    private static int costAssignedMaterialsSyncRetriesInARow;
    private static int costMeasuresSyncRetriesInARow;
    private static int costProvidersSyncRetriesInARow;
    private static int costMaterialsSyncRetriesInARow;
    private static int costPersonnelSyncRetriesInARow;
    private static int costMachinerySyncRetriesInARow;
    private static int costSignaturesSyncRetriesInARow;
    private static int newWorkOrderSyncRetriesInARow;
    private static int newWorOrderProjectSyncRetriesInARow;
    private static List<Integer> mPendingCostsNewWorkOrderSyncId = new ArrayList<>();
    private static List<Integer> mPendingCostsNewProjectSyncId = new ArrayList<>();
    private static int costAllocationsSyncRetriesInARow;

    private Context mContext;

    /**
     * Keys of requests handed to the service and not yet taken out. It is a list, not a set, so a
     * key added twice stays present until both entries are removed. Nothing in these methods
     * removes a key, so a sync stays blocked until its key is taken out.
     */
    private List<String> mPendingRequests = new ArrayList<>();
    /**
     * Map from an int to a flag, kept per instance next to mPendingRequests.
     */
    private Map<Integer, Boolean> mPendingSyncs = new HashMap<>();

    private boolean mReturnWithErrors = false;

    private EPCTrackerServiceHelper(Context context) {
        mContext = context;
    }

    /**
     * Gets an instance of this helper. If helper is already instantiated, this method returns the previous instance.
     *
     * @param context the context that will own the helper
     * @return the instance of the helper
     */
    public static synchronized EPCTrackerServiceHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new EPCTrackerServiceHelper(context);
        }
        return mInstance;
    }

    /* ************* *
     * HANDLE SYNCS*
     * ************* */

    public void getPendingSync() {
        Log.v("EPCTrackerServiceHelper", "getPendingSync");

        // A diferencia de las demas, esta peticion se envia aunque haya otra pendiente
        if (mPendingRequests.contains(pendingsHashKey)) {
            mRetryPendingSync = true;
        }

        mPendingRequests.add(pendingsHashKey);

        // A null Handler makes onReceiveResult run directly on whichever thread calls send on the
        // receiver, not on the main thread. The handle methods must not assume UI-thread access.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handlePendingSync(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        // The service reads this number to choose the resource to sync. The value, the
        // METHOD_EXTRA verb and the callback key must match what EPCTrackerService reads, or the
        // request will not reach the intended handler.
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 19);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", receiver);

        // startService returns at once. The result arrives later through the receiver passed under
        // SERVICE_CALLBACK.
        mContext.startService(intent);

    }

    public void getEventSync() {
        Log.v("EPCTrackerServiceHelper", "getEventSync");

        // A second request for the same sync is not sent while one is outstanding. The retry flag
        // is set instead so the later call is remembered, and repeated calls collapse into one
        // flag.
        if (mPendingRequests.contains(eventHashKey)) {
            mRetryEventSync = true;
            return;
        }

        mPendingRequests.add(eventHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleEventsSync(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 20);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", receiver);

        mContext.startService(intent);

    }

    public void getTilesSync() {
        Log.v("EPCTrackerServiceHelper", "getTilesSync");

        if (mPendingRequests.contains(tilesHashKey)) {
            mRetryTilesSync = true;
            return;
        }

        mPendingRequests.add(tilesHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleTilesSync(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 17);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", receiver);

        mContext.startService(intent);

    }

    /**
     * Realiza el envio de una nueva actividad
     */
    public void getNewActivitySync(long currentActivityId) {
        Log.v("EPCTrackerServiceHelper", "getNewActivitySync");

        // While a new-activity request is in flight, a further id is not sent. It is queued once
        // in mPendingNewActivitySyncId and duplicates are dropped, so calling twice with the same
        // id while busy stores it only once.
        if (mPendingRequests.contains(newActivityHashkey)) {
            if (!mPendingNewActivitySyncId.contains(currentActivityId)) {
                mPendingNewActivitySyncId.add(currentActivityId);
            }

            return;
        }

        // The key is added before the intent is sent, so a call arriving while the service is
        // starting is already treated as busy.
        mPendingRequests.add(newActivityHashkey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleGetNewActivitySync(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "GET");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 1);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", receiver);
        // The id is sent as a long, so it must be read back as a long. Reading it as an int would
        // not find it.
        intent.putExtra(EXTRA_ACTIVITY_ID, currentActivityId);

        mContext.startService(intent);

    }

    /**
     * Realiza el envio de una nueva incidencia
     */
    public void getNewIncidentSync(long currentIncidenceId) {
        Log.v("EPCTrackerServiceHelper", "getNewIncidentSync");

        // Same rule as for new activities: a busy request queues the id instead of sending a
        // second intent, and an id already queued is not added again.
        if (mPendingRequests.contains(newIncidentHashKey)) {
            // Verifico que no haya sido registrada aun
            if (!mPendingNewIncidentSyncId.contains(currentIncidenceId)) {
                mPendingNewIncidentSyncId.add(currentIncidenceId);
            }
            return;
        }

        mPendingRequests.add(newIncidentHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleGetNewIncidentSync(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "GET");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 16);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", receiver);
        intent.putExtra(EXTRA_INCIDENT_ID, currentIncidenceId);

        mContext.startService(intent);

    }

    /**
     * Realiza el envio de un nuevo proyecto
     */
    public void getNewProjectSync(int currentProjectId) {
        Log.v(TAG, "getNewIncidentSync");

        // Same queueing rule as the other new-item syncs. Project ids are ints here, while
        // activity and incident ids are longs, and each list has the matching element type.
        if (mPendingRequests.contains(newProjectHashKey)) {
            // Verifico que no haya sido registrada aun
            if (!mPendingNewProjectSyncId.contains(currentProjectId)) {
                mPendingNewProjectSyncId.add(currentProjectId);
            }
            return;
        }

        mPendingRequests.add(newProjectHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleGetNewProjectSync(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "GET");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 12);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", receiver);
        // The project id goes in as an int, unlike the long activity and incident ids, and must be
        // read back with the same type.
        intent.putExtra(EXTRA_PROJECT_ID, currentProjectId);

        mContext.startService(intent);

    }

    public void getActivitySync() {
        Log.v(TAG, "getActivitySync");

        if (mPendingRequests.contains(activitySyncHashKey)) {
            mRetryActivitySync = true;
            return;
        }

        mPendingRequests.add(activitySyncHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleActivitySyncInfo(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 5);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", receiver);

        mContext.startService(intent);

    }

    public void getEmplacementSync() {
        Log.v("EPCTrackerServiceHelper", "getEmplacementSync");

        // The warning is logged each time a duplicate request is held back, besides setting the
        // retry flag.
        if (mPendingRequests.contains(emplacementSyncHashKey)) {
            Log.w(TAG, "getEmplacementSync: no se realiza la peticion porque hay una sin terminar");
            mRetryEmplacementSync = true;
            return;
        }

        mPendingRequests.add(emplacementSyncHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleEmplacementSyncInfo(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 8);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", receiver);

        mContext.startService(intent);

    }

    public void getDepartmentSync() {
        Log.v("EPCTrackerServiceHelper", "getDepartmentSync");

        if (mPendingRequests.contains(departmentSyncHashKey)) {
            Log.w(TAG, "getEmplacementSync: no se realiza la peticion porque hay una sin terminar");
            mRetryDepartmentSync = true;
            return;
        }

        mPendingRequests.add(departmentSyncHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleDepartmentSyncInfo(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 9);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", receiver);

        mContext.startService(intent);

    }

    public void getIncidentParticipantsSync() {
        Log.v("EPCTrackerServiceHelper", "getIncidentParticipantsSync");

        if (mPendingRequests.contains(incidentParticipantsHashKey)) {
            Log.w(TAG, "getIncidentParticipantsSync: no se realiza la peticion porque hay una sin terminar");
            mRetryIncidentParticipantSync = true;
            return;
        }

        mPendingRequests.add(incidentParticipantsHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleIncidentParticipantsSyncInfo(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 10);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", receiver);

        mContext.startService(intent);

    }

    public void getActivityHighlightsSync() {
        Log.v(TAG, "getActivityHighlightsSync");

        if (mPendingRequests.contains(activityHighlightedHashKey)) {
            Log.w(TAG, "getActivityHighlightsSync: no se realiza la peticion porque hay una sin terminar");
            mRetryActivityHighlightedSync = true;
            return;
        }

        mPendingRequests.add(activityHighlightedHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleActivityHighlightsSyncInfo(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
        intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 22);
        intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", receiver);

        mContext.startService(intent);

    }

}
