/*
 * Sends server sync requests to EPCTrackerService and handles each reply in a private handler that
 * the request's ResultReceiver calls back. A get method does not start a second request of a kind
 * already listed in mPendingRequests. Instead it sets a re-run flag or, for new activities,
 * incidents, projects and work orders, queues the ID. The handler removes the key, then asks for
 * the next page, retries, re-runs or drains the queue, and broadcasts ACTION_REQUEST_RESULT.
 * Failure counters live in static fields, failed rounds in shared preferences. getAllSync launches
 * every kind through one receiver and broadcasts percentage progress.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBCostParts;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBProject;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class used to manage the requests to server and the responses.
 */
public class EPCTrackerServiceHelper {

    /**
     * Boolean extra on the ACTION_ALL_SYNC_PROGRESS broadcast. handleAllSyncInfo sets it to true
     * only on the broadcast sent right after a resource type has used up its full-sync retries,
     * and false on every other progress broadcast.
     */
    public static final String EXTRA_ERROR = "com.lanlenix.epctrackerapp.action.RETURN_WITH_ERROR";

    // Indica el porcentaje de progreso
    public static final String EXTRA_PROGRESS = "EXTRA_PROGRESS";

    /**
     * Action of the progress broadcast that handleAllSyncInfo sends each time one resource type of
     * a full sync finishes. It carries EXTRA_PROGRESS as a whole percentage from 0 to 100,
     * EXTRA_REQUEST_ID and EXTRA_ERROR, and it is sent with sendBroadcast, so receivers get it
     * unordered.
     */
    public static final String ACTION_ALL_SYNC_PROGRESS = "com.lanlenix.epctrackerapp.action.SYNC_PROGRESS";

    /**
     * Action shared by the result broadcasts of every single-kind handler. The extras are
     * EXTRA_REQUEST_ID, EXTRA_RESULT_CODE and one TypeBroadCast value stored under the name of
     * TYPE_BROADCAST. Receivers tell the kinds apart by that value, not by the action.
     * handleLogout and handleAllSyncInfo never send this action.
     */
    private static final String ACTION_REQUEST_RESULT = "com.lanlenix.epctrackerapp.action.SYNC_RESULT";
    /**
     * Key of the raw result code in a result broadcast. The value is whatever code the service
     * returned, so a receiver can see 200, -1 or the failing code that ended a round of retries.
     */
    private static final String EXTRA_RESULT_CODE = "EXTRA_RESULT_CODE";
    /**
     * Key of the request ID in both result and progress broadcasts. The value is copied from the
     * original intent's REQUEST_ID extra, or 0 when that extra is absent.
     */
    private static final String EXTRA_REQUEST_ID = "EXTRA_REQUEST_ID";
    /**
     * Package-private extra for a project ID, written as an int by getNewProjectSync and
     * getNewWorkOrderProjectSync. The handlers read it back with getIntExtra, so the writer and
     * reader must keep the int type; a long stored under this key would read back as the default.
     */
    static final String EXTRA_PROJECT_ID = "EXTRA_PROJECT_ID";
    /**
     * Activity ID extra, written as a long by getNewActivitySync and read with getLongExtra,
     * falling back to DBActivity.ACTIVITY_NOT_FOUND when it is missing.
     */
    static final String EXTRA_ACTIVITY_ID = "EXTRA_ACTIVITY_ID";
    /**
     * Incident ID extra, written as a long by getNewIncidentSync and read with getLongExtra,
     * falling back to DBIncidence.INCIDENT_NOT_FOUND.
     */
    static final String EXTRA_INCIDENT_ID = "EXTRA_INCIDENT_ID";
    /**
     * Work order ID extra, written as an int by getNewWorkOrderSync and read with getIntExtra,
     * falling back to DBCostParts.WORK_ORDER_NOT_FOUND.
     */
    static final String EXTRA_WORK_ORDER_ID = "EXTRA_WORK_ORDER_ID";
    /**
     * Each of these string keys marks one kind of request as in flight while it sits in
     * mPendingRequests; only the text matters, since List.contains and List.remove compare with
     * equals. This one belongs to pending messages, the only kind that can be listed twice at
     * once.
     */
    private static final String pendingsHashKey = "PENDING_MESSAGES_SYNC";
    /**
     * Extra read from the original intent with default 0 and forwarded as EXTRA_REQUEST_ID.
     * handleAllSyncInfo copies it onto every request it resends, so a paged or retried full-sync
     * request keeps the same ID.
     */
    private static final String REQUEST_ID = "REQUEST_ID";
    private static final String TAG = "EPCTrackerServiceHelper";
    private static final String eventHashKey = "EVENT_SYNC";
    private static final String tilesHashKey = "TILES_SYNC";
    /**
     * While this key is listed, getNewActivitySync queues further activity IDs rather than sending
     * them, and handleGetNewActivitySync sends the queue head after a success.
     */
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
    /**
     * Held for the whole full sync: getAllSync adds it, and only handleAllSyncInfo removes it,
     * once every resource type in mPendingSyncs is marked finished.
     */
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
    /**
     * While listed, further work order IDs go into mPendingCostsNewWorkOrderSyncId instead of
     * being sent.
     */
    private static final String costNewWorkOrderHashKey = "NEW_WORK_ORDER_SYNC";
    /**
     * While listed, further project IDs for cost work orders go into mPendingCostsNewProjectSyncId
     * instead of being sent.
     */
    private static final String costNewProjectHashKey = "NEW_WORK_ORDER_PROJECT_SYNC";
    private static final String costAllocationHashKey = "ALLOCATIONS_SYNC";

    /**
     * Re-run flags are static booleans. A get method sets one when its kind is already in flight,
     * and the matching handler clears it on a successful reply and starts exactly one more sync.
     * Five calls made during one request therefore still cause only one extra request.
     */
    private static boolean mRetryRelatedIncSync;
    private static boolean mRetryRelatedActSync;

    /**
     * Limit for the single-kind handlers. Failures one to four in a row are resent at once; the
     * fifth resets the counter to 0, records one failed round in preferences and lets the
     * broadcast go out. Example: 200 after three failures resets the counter to 0.
     */
    private static final int maxTriesInARow = 5;
    /**
     * Limit for full-sync retries per resource type. handleAllSyncInfo compares with >=, so a type
     * that keeps failing is sent six times in all: the first request plus five retries, the sixth
     * failure giving up.
     */
    private static final int maxTriesInARowForAllSync = 5;

    // Se marca en true si se pide una sincronizacion mientras otra igual sigue pendiente
    private static boolean mRetryPendingSync;
    /**
     * Re-run flags for tiles and events, consumed by handleTilesSync and handleEventsSync on their
     * success paths.
     */
    private static boolean mRetryTilesSync;
    private static boolean mRetryEventSync;

    /**
     * Like the flags above, each of these is set by one get method and cleared by its handler on
     * success, which then calls the get method once more.
     */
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
    private static boolean mRetrySignatureSync;

    /**
     * Single shared helper created by getInstance; nothing in this class resets it.
     */
    private static EPCTrackerServiceHelper mInstance;
    /**
     * Counters of consecutive failures per kind. They are static and held only in memory, so they
     * start at 0 in a new process, unlike the failed-round counts kept in shared preferences.
     * Success and reaching the limit both set them back to 0.
     */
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
     * Activity IDs asked for while a new-activity request was out, in arrival order with no
     * duplicates. The head is sent after the current request succeeds, and an ID leaves the list
     * only when its own request succeeds.
     */
    private static List<Long> mPendingNewActivitySyncId = new ArrayList<>();
    /**
     * Incident IDs waiting behind an in-flight new-incident request; the same queue rules as the
     * activity list apply.
     */
    private static List<Long> mPendingNewIncidentSyncId = new ArrayList<>();
    /**
     * Project IDs waiting behind an in-flight new-project request. They are Integers, so removal
     * must go through remove(Object) and not the index overload.
     */
    private static List<Integer> mPendingNewProjectSyncId = new ArrayList<>();
    private static int emplacementSyncRetriesInARow;
    private static int incidentParticipantsSyncRetriesInARow;
    private static int departmentSyncRetriesInARow;
    private static int activityParticipantsSyncRetriesInARow;
    private static int activityHighlightedSyncRetriesInARow;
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
    /**
     * Work order IDs waiting behind an in-flight new-work-order request; drained one at a time by
     * handleGetNewWorkOrderSync.
     */
    private static List<Integer> mPendingCostsNewWorkOrderSyncId = new ArrayList<>();
    /**
     * Project IDs waiting behind an in-flight cost work-order project request; drained by
     * handleGetCostNewProjectWOSync.
     */
    private static List<Integer> mPendingCostsNewProjectSyncId = new ArrayList<>();
    private static int costAllocationsSyncRetriesInARow;
    /**
     * Consecutive logout failures; handleLogout resends the logout while this stays below
     * maxTriesInARow.
     */
    private static int logoutRetriesInARow;

    /**
     * Context given to the first getInstance call. It is used to start services, send broadcasts,
     * read string resources and open shared preferences for the whole lifetime of the helper.
     */
    private Context mContext;

    /**
     * In-flight markers. This is a List, not a Set, so contains scans every entry, one key can
     * appear more than once, and remove takes away only the first occurrence.
     */
    private List<String> mPendingRequests = new ArrayList<>();
    /**
     * Full-sync progress map from resource type to finished flag. getAllSync clears it and fills
     * it with false, handleAllSyncInfo sets entries to true, and progress is the share of true
     * values.
     */
    private Map<Integer, Boolean> mPendingSyncs = new HashMap<>();
    /**
     * Failed tries in a row of the full sync, kept per resource type.
     */
    private Map<Integer, Integer> mAllSyncRetries = new HashMap<>();

    /**
     * Set when one full-sync resource type gives up, and cleared right after the next progress
     * broadcast is sent. The flag therefore reaches only the broadcast of the call that set it.
     */
    private boolean mReturnWithErrors = false;

    /**
     * Types of broadcasts that will be sent to the views.
     */
    private enum TypeBroadCast {
        /**
         * Its name() is the extra key in result broadcasts. The other constants are the values
         * stored under that key, put as an enum, which is Serializable.
         */
        TYPE_BROADCAST,
        SYNC_NOVEDADES,
        SYNC_INCIDENCE,
        SYNC_ACTIVITY,
        SYNC_DOCUMENTS_ACTIVITY,
        SYNC_DOCUMENTS_INCIDENCE,
        SYNC_EMPLACEMENTS,
        SYNC_DEPARTMENTS,
        SYNC_ACTIVITY_PARTICIPANTS,
        SYNC_INCIDENT_PARTICIPANTS,
        SYNC_PROJECT_STATUS,
        SYNC_PROJECTS,
        SYNC_PROJECT_PARTICIPANTS,
        SYNC_ACTIVITY_COMMENTS,
        SYNC_INCIDENT_COMMENTS,
        SYNC_TILES,
        SYNC_PENDING_MESSAGES,
        SYNC_EVENTS,
        SYNC_MENTIONS,
        SYNC_ACTIVITY_HIGHLIGHTED,
        SYNC_COMM_MENTIONS,
        SYNC_CHAT_MENTIONS,
        SYNC_RELATED_ACTIVITIES,
        SYNC_RELATED_INCIDENTS,
        SYNC_CHATS,
        SYNC_WO_ALLOCATIONS,
        SYNC_WO_ASSIGNED_MATERIALS,
        SYNC_WO_ASSIGNED_PERSONNEL,
        SYNC_WO_ASSIGNED_MACHINERY,
        SYNC_WO_MEASURES,
        SYNC_WO_PROVIDERS,
        SYNC_WO_MATERIALS,
        SYNC_WO_PERSONNEL,
        SYNC_WO_MACHINERY,
        SYNC_WO_PARTICIPANTS,
        SYNC_WO_SIGNATURES,
        SYNC_WO_WORK_ORDERS,
        SYNC_PROJECT_DOCUMENT_TAGS,
        SYNC_ACTIVITY_STATUS
    }

    /**
     * Private, so getInstance is the only way to create the helper.
     */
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
        // getInstance is synchronized, so two threads making the first call together still create
        // a single instance. Once the instance exists, the context passed to later calls is
        // ignored and the first one stays in use.
        if (mInstance == null) {
            mInstance = new EPCTrackerServiceHelper(context);
        }
        return mInstance;
    }

    /* ************* *
     * HANDLE SYNCS*
     * ************* */

    public void getPendingSync() {
        // Unlike the other single-kind get methods, this one always starts a pending-messages
        // request, even when one is already out. handlePendingSync answers it and, on a next-page
        // code, calls this method again to fetch the following page.
        Log.v(TAG, "getPendingSync");

        // A diferencia de las demas, esta peticion se envia aunque haya otra pendiente
        if (mPendingRequests.contains(pendingsHashKey)) {
            // The flag makes the success handler run one more pending sync later, on top of the
            // request being sent right now.
            mRetryPendingSync = true;
        }

        // Because there is no return above, the key can be listed twice. Each handlePendingSync
        // call removes one occurrence, so the list is clear only after both replies have arrived.
        mPendingRequests.add(pendingsHashKey);

        // With a null handler, onReceiveResult runs on whichever thread delivers the result, so
        // the handler below runs on that thread and not on a looper chosen here.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handlePendingSync(resultCode, resultData);
            }
        };

        // Every handler reads this intent back from the result bundle under ORIGINAL_INTENT_EXTRA
        // and ignores a result that lacks it, so the method, resource type and callback extras set
        // here identify the reply.
        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_PENDING_MESSAGE);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, receiver);

        mContext.startService(intent);

    }

    /**
     * Requests event data unless an event request is already listed; in that case only
     * mRetryEventSync is set. handleEventsSync clears the key and, after a success, runs once more
     * if the flag was set.
     */
    public void getEventSync() {
        Log.v(TAG, "getEventSync");

        if (mPendingRequests.contains(eventHashKey)) {
            mRetryEventSync = true;
            return;
        }

        // The key is added before the service starts, so a call that arrives before the reply
        // finds it and is folded into the retry flag.
        mPendingRequests.add(eventHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleEventsSync(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_EVENT);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, receiver);

        mContext.startService(intent);

    }

    /**
     * Requests tile data under the same rule. A duplicate call sets mRetryTilesSync, and
     * handleTilesSync pages, retries or re-runs based on the reply.
     */
    public void getTilesSync() {
        Log.v(TAG, "getTilesSync");

        if (mPendingRequests.contains(tilesHashKey)) {
            mRetryTilesSync = true;
            return;
        }

        // The key stays listed until handleTilesSync removes it, which covers every page and every
        // retry of this round.
        mPendingRequests.add(tilesHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleTilesSync(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_TILE);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, receiver);

        mContext.startService(intent);

    }

    /**
     * Realiza el envio de una nueva actividad
     */
    public void getNewActivitySync(long currentActivityId) {
        // Sends one new activity per request, and it uses METHOD_GET where the list syncs use
        // POST. While a request is out, further IDs wait in mPendingNewActivitySyncId, and
        // handleGetNewActivitySync sends the head after each success. Example: A is sent; B and C
        // are queued; A succeeds, so B goes out, and so on.
        Log.v(TAG, "getNewActivitySync");

        if (mPendingRequests.contains(newActivityHashkey)) {
            // The in-flight ID itself is never added here, so the list holds only IDs that arrived
            // during a request. A repeat of a queued ID is dropped.
            if (!mPendingNewActivitySyncId.contains(currentActivityId)) {
                mPendingNewActivitySyncId.add(currentActivityId);
            }

            return;
        }

        mPendingRequests.add(newActivityHashkey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleGetNewActivitySync(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_GET);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_ACTIVITY);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, receiver);
        // The ID travels in the request and comes back in the original intent, where the handler
        // uses it to resend the same activity or to drop it from the queue.
        intent.putExtra(EXTRA_ACTIVITY_ID, currentActivityId);

        mContext.startService(intent);

    }

    /**
     * Realiza el envio de una nueva incidencia
     */
    public void getNewIncidentSync(long currentIncidenceId) {
        // Incident counterpart of getNewActivitySync: one incident per GET request, with later IDs
        // queued in mPendingNewIncidentSyncId while a request is out.
        Log.v(TAG, "getNewIncidentSync");

        if (mPendingRequests.contains(newIncidentHashKey)) {
            // Verifico que no haya sido registrada aun
            if (!mPendingNewIncidentSyncId.contains(currentIncidenceId)) {
                mPendingNewIncidentSyncId.add(currentIncidenceId);
            }
            return;
        }

        // Once this key is listed, every further call only queues its ID until
        // handleGetNewIncidentSync removes the key.
        mPendingRequests.add(newIncidentHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleGetNewIncidentSync(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_GET);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_INCIDENT);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, receiver);
        // Stored as a long, which the handler reads back with getLongExtra and the default
        // DBIncidence.INCIDENT_NOT_FOUND.
        intent.putExtra(EXTRA_INCIDENT_ID, currentIncidenceId);

        mContext.startService(intent);

    }

    /**
     * Realiza el envio de un nuevo proyecto
     */
    public void getNewProjectSync(int currentProjectId) {
        // Project counterpart of the queued new-item syncs. It takes an int ID, sends one GET per
        // project and queues later IDs in mPendingNewProjectSyncId while a request is out.
        Log.v(TAG, "getNewIncidentSync");

        if (mPendingRequests.contains(newProjectHashKey)) {
            // Verifico que no haya sido registrada aun
            if (!mPendingNewProjectSyncId.contains(currentProjectId)) {
                // List.contains boxes the int to an Integer, so the duplicate check compares
                // values, not identity.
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
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_GET);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_PROJECT);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, receiver);
        // Put as an int; handleGetNewProjectSync reads it with getIntExtra and the default
        // DBProject.RAW_PROJECT_NOT_FOUND.
        intent.putExtra(EXTRA_PROJECT_ID, currentProjectId);

        mContext.startService(intent);

    }

    /**
     * Requests activity data under the single-flight rule. A duplicate call sets
     * mRetryActivitySync; handleActivitySyncInfo pages, retries, re-runs and tracks failed rounds
     * in the act_syncFail preference.
     */
    public void getActivitySync() {
        Log.v(TAG, "getActivitySync");

        if (mPendingRequests.contains(activitySyncHashKey)) {
            mRetryActivitySync = true;
            return;
        }

        // This key also blocks the extra requests started by the handler itself until it removes
        // the key, which it does first on every reply.
        mPendingRequests.add(activitySyncHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleActivitySyncInfo(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_ACTIVITY_SYNC);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, receiver);

        mContext.startService(intent);

    }

    /**
     * Requests emplacement data. A duplicate call logs a warning and sets mRetryEmplacementSync,
     * and handleEmplacementSyncInfo handles paging, retries and the re-run.
     */
    public void getEmplacementSync() {
        Log.v(TAG, "getEmplacementSync");

        if (mPendingRequests.contains(emplacementSyncHashKey)) {
            Log.w(TAG, "getEmplacementSync: no se realiza la peticion porque hay una sin terminar");
            mRetryEmplacementSync = true;
            return;
        }

        // The key is listed from here until handleEmplacementSyncInfo removes it.
        mPendingRequests.add(emplacementSyncHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleEmplacementSyncInfo(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_EMPLACEMENT);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, receiver);

        mContext.startService(intent);

    }

    /**
     * Requests department data. A duplicate call sets mRetryDepartmentSync instead of sending, and
     * handleDepartmentSyncInfo decides on the next page, a retry or a re-run.
     */
    public void getDepartmentSync() {
        Log.v(TAG, "getDepartmentSync");

        if (mPendingRequests.contains(departmentSyncHashKey)) {
            Log.w(TAG, "getEmplacementSync: no se realiza la peticion porque hay una sin terminar");
            mRetryDepartmentSync = true;
            return;
        }

        // The key stays listed through the whole exchange with the service.
        mPendingRequests.add(departmentSyncHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleDepartmentSyncInfo(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_DEPARTMENT);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, receiver);

        mContext.startService(intent);

    }

    /**
     * Requests incident participants. A duplicate call sets mRetryIncidentParticipantSync, and
     * handleIncidentParticipantsSyncInfo answers the request.
     */
    public void getIncidentParticipantsSync() {
        Log.v(TAG, "getIncidentParticipantsSync");

        if (mPendingRequests.contains(incidentParticipantsHashKey)) {
            Log.w(TAG, "getIncidentParticipantsSync: no se realiza la peticion porque hay una sin terminar");
            mRetryIncidentParticipantSync = true;
            return;
        }

        // The key is removed only when handleIncidentParticipantsSyncInfo receives a reply that
        // carries the original intent.
        mPendingRequests.add(incidentParticipantsHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleIncidentParticipantsSyncInfo(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_INCIDENT_PARTICIPANTS);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, receiver);

        mContext.startService(intent);

    }

    /**
     * Requests highlighted activities under the RESOURCE_TYPE_HIGHLIGHTS type. A duplicate call
     * sets mRetryActivityHighlightedSync.
     */
    public void getActivityHighlightsSync() {
        Log.v(TAG, "getActivityHighlightsSync");

        if (mPendingRequests.contains(activityHighlightedHashKey)) {
            Log.w(TAG, "getActivityHighlightsSync: no se realiza la peticion porque hay una sin terminar");
            mRetryActivityHighlightedSync = true;
            return;
        }

        // The key stays listed until handleActivityHighlightsSyncInfo removes it.
        mPendingRequests.add(activityHighlightedHashKey);

        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleActivityHighlightsSyncInfo(resultCode, resultData);
            }
        };

        Intent intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_HIGHLIGHTS);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, receiver);

        mContext.startService(intent);

    }

	/** Sincronizacion de participantes - get **/
	
	public void getActivityParticipantsSync(){
		// Requests activity participants. A duplicate call sets mRetryActivityParticipantSync, and
		// handleActivityParticipantsSyncInfo handles paging, retries and the re-run.
		ResultReceiver rec;
		
		Log.v(TAG, "getActivityParticipantsSync");
		
		// While the key is listed this returns early, and only the flag records that a newer sync
		// was asked for.
		if(mPendingRequests.contains(activityParticipantsHashKey)){
			Log.w(TAG, "getActivityParticipantsSync: no se realiza la peticion porque hay una sin terminar");
			
			mRetryActivityParticipantSync = true;
			return;
		}
		
		// The key is listed before the receiver exists, so even a reply that arrives at once finds
		// it there to remove.
		mPendingRequests.add(activityParticipantsHashKey);
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleActivityParticipantsSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_ACTIVITY_PARTICIPANTS);
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, rec);
		mContext.startService(intent);
	
	}
	
	/** Sincronizacion de assignaciones costos- get **/
	
	public void getCostAllocationSync(){
		// Requests cost allocations. A duplicate call sets mRetryCostAllocationsSync without
		// logging, and handleCostAllocationsSyncInfo handles the reply.
		ResultReceiver rec;
		
		Log.v(TAG, "getCostsAllocationSync");
		
		// While the key is listed, no second request is sent; the flag asks for one extra run
		// after the next success.
		if(mPendingRequests.contains(costAllocationHashKey)){
			mRetryCostAllocationsSync = true;
			return;
		}
		mPendingRequests.add(costAllocationHashKey);
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostAllocationsSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_ALLOCATIONS);
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, rec);
		mContext.startService(intent);
	
	}
	/** Sincronizacion de montos asignaciones costos- get **/

	public void getCostAssignedMaterialSync(){
		// Requests assigned-material costs. A duplicate call sets mRetryCostAssignedMaterialsSync,
		// and handleCostAssignedMaterialSyncInfo handles the reply.
		ResultReceiver rec;
		
		Log.v(TAG, "getCostAssignedMaterialSync");
		
		if(mPendingRequests.contains(costAssignedMaterialsHashKey)){
			mRetryCostAssignedMaterialsSync = true;
			return;
		}
		// The key is listed until handleCostAssignedMaterialSyncInfo removes it at the start of
		// its work.
		mPendingRequests.add(costAssignedMaterialsHashKey);
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostAssignedMaterialSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_ASSIGNED_MATERIALS);
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, rec);
		mContext.startService(intent);
	
	}
	
	/**
	 * Requests assigned-personnel costs under the single-flight rule. The re-run flag is
	 * mRetryCostAssignedPersonnelSync.
	 */
	public void getCostAssignedPersonnelSync(){
		ResultReceiver rec;
		
		Log.v(TAG, "getCostAssignedPersonnelSync");
		
		if(mPendingRequests.contains(costAssignedPersonnelHashKey)){
			mRetryCostAssignedPersonnelSync = true;
			return;
		}
		// The key stays listed until handleCostAssignedPersonnelSyncInfo removes it.
		mPendingRequests.add(costAssignedPersonnelHashKey);
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostAssignedPersonnelSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_ASSIGNED_PERSONNEL);
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, rec);
		mContext.startService(intent);
	
	}
	
	/**
	 * Requests assigned-machinery costs. A duplicate call sets mRetryCostAssignedMachinerySync;
	 * the key text is costAssignedMachineryhashKey, which the handler must remove by the same
	 * constant.
	 */
	public void getCostAssignedMachinerySync(){
		ResultReceiver rec;
		
		Log.v(TAG, "getCostAssignedMachinerySync");
		
		if(mPendingRequests.contains(costAssignedMachineryhashKey)){
			mRetryCostAssignedMachinerySync = true;
			return;
		}
		// The key is added after the check, so only the first call in a burst sends a request.
		mPendingRequests.add(costAssignedMachineryhashKey);
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostAssignedMachinerySyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_ASSIGNED_MACHINERY);
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, rec);
		mContext.startService(intent);
	
	}
	
	/** Sincronizacion de Medidas - get **/
	
	public void getCostMeasuresSync(){
		// Requests cost measures. A duplicate call sets mRetryCostMeasuresSync, and
		// handleCostMeasuresSyncInfo pages, retries and re-runs.
		ResultReceiver rec;
		
		Log.v(TAG, "getCostMeasuresSync");
		
		if(mPendingRequests.contains(costMeasuresHashKey)){
			mRetryCostMeasuresSync = true;
			return;
		}
		// The key stays listed until the measures handler removes it.
		mPendingRequests.add(costMeasuresHashKey);
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostMeasuresSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_MEASURES);
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, rec);
		mContext.startService(intent);
	
	}
	
	/** Sincronizacion de Proveedores - get **/
	
	public void getCostProvidersSync(){
		// Requests cost providers. A duplicate call sets mRetryCostProvidersSync, and
		// handleCostProvidersSyncInfo handles the reply.
		ResultReceiver rec;
		
		Log.v(TAG, "getCostProvidersSync");
		
		if(mPendingRequests.contains(costProvidersHashKey)){
			mRetryCostProvidersSync = true;
			return;
		}
		// The key stays listed until the providers handler removes it.
		mPendingRequests.add(costProvidersHashKey);
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostProvidersSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_PROVIDERS);
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, rec);
		mContext.startService(intent);
	
	}
	
	/** Sincronizacion de Materiales - get **/
	
	public void getCostMaterialsSync(){
		// Requests cost materials. A duplicate call sets mRetryCostMaterialsSync, and
		// handleCostMaterialsSyncInfo handles the reply.
		ResultReceiver rec;
		
		Log.v(TAG, "getCostMaterialsSync");
		
		if(mPendingRequests.contains(costMaterialsHashKey)){
			mRetryCostMaterialsSync = true;
			return;
		}
		// The key stays listed until the materials handler removes it.
		mPendingRequests.add(costMaterialsHashKey);
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostMaterialsSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_MATERIALS);
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, rec);
		mContext.startService(intent);
	
	}
	
	/** Sincronizacion de Personal - get **/
	
	public void getCostPersonnelSync(){
		// Requests cost personnel. A duplicate call sets mRetryCostPersonnelSync, and
		// handleCostPersonnelSyncInfo handles the reply.
		ResultReceiver rec;
		
		Log.v(TAG, "getCostPersonnelSync");
		
		if(mPendingRequests.contains(costPersonnelHashKey)){
			mRetryCostPersonnelSync = true;
			return;
		}
		// The key stays listed until the personnel handler removes it.
		mPendingRequests.add(costPersonnelHashKey);
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostPersonnelSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_PERSONNEL);
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, rec);
		mContext.startService(intent);
	
	}
	
	/** Sincronizacion de Maquinaria - get **/
	
	public void getCostMachinerySync(){
		// Requests cost machinery. A duplicate call sets mRetryCostMachinerySync, and
		// handleCostMachinerySyncInfo handles the reply.
		ResultReceiver rec;
		
		Log.v(TAG, "getCostMachinerySync");
		
		if(mPendingRequests.contains(costMachineryHashKey)){
			mRetryCostMachinerySync = true;
			return;
		}
		// The key stays listed until the machinery handler removes it.
		mPendingRequests.add(costMachineryHashKey);
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostMachinerySyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_MACHINERY);
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, rec);
		mContext.startService(intent);
	
	}
	
	/** Sincronizacion de Participantes - get **/
	
	public void getCostParticipantsSync(){
		// Requests cost participants. A duplicate call sets mRetryCostParticipantsSync, and
		// handleCostParticipantsSyncInfo handles the reply.
		ResultReceiver rec;
		
		Log.v(TAG, "getCostParticipantsSync");
		
		if(mPendingRequests.contains(costParticipantsHashKey)){
			mRetryCostParticipantsSync = true;
			return;
		}
		// The key stays listed until the participants handler removes it.
		mPendingRequests.add(costParticipantsHashKey);
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostParticipantsSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_PARTICIPANTS);
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, rec);
		mContext.startService(intent);
	
	}
	
	/** Sincronizacion de Firmas - get **/
	
	public void getCostSignaturesSync(){
		// Requests cost signatures under costSignaturesHashKey. A duplicate call sets
		// mRetryCostSignaturesSync, which handleCostSignaturesSyncInfo consumes on success.
		ResultReceiver rec;
		
		Log.v(TAG, "getCostSignaturesSync");
		
		if(mPendingRequests.contains(costSignaturesHashKey)){
			mRetryCostSignaturesSync = true;
			return;
		}
		// The key stays listed until the signatures handler removes it.
		mPendingRequests.add(costSignaturesHashKey);
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostSignaturesSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_SIGNATURES);
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, rec);
		mContext.startService(intent);
	
	}
	
	/**  Sincronizacion de ordenes de trabajo para costos **/
	
	public void getCostWorkOrderSync(){
		// Requests cost work orders. A duplicate call sets mRetryCostWorkOrdersSync, and
		// handleCostWorkOrdersSyncInfo handles the reply.
		ResultReceiver rec;
		
		Log.v(TAG, "getCostWorkOrderSync");
		
		if(mPendingRequests.contains(costWorkOrdersHashKey)){
			mRetryCostWorkOrdersSync = true;
			return;
		}
		// The key stays listed until the work orders handler removes it.
		mPendingRequests.add(costWorkOrdersHashKey);
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostWorkOrdersSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_WORK_ORDERS);
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, rec);
		mContext.startService(intent);
	
	}
	
	/**  Sincronizacion de nueva orden de trabajo para costos **/
	
	public void getNewWorkOrderSync(int workOrderId){
		ResultReceiver rec;		
		
		// Sends one new work order per POST request. Later IDs queue in
		// mPendingCostsNewWorkOrderSyncId while one is out, and handleGetNewWorkOrderSync sends
		// the head after each success.
		Log.v(TAG, "getNewWorkOrderSync");
		
		// When a request is out, the ID is queued only if it is not already there, and nothing is
		// sent.
		if(mPendingRequests.contains(costNewWorkOrderHashKey)){
			if(!mPendingCostsNewWorkOrderSyncId.contains(workOrderId)){
				mPendingCostsNewWorkOrderSyncId.add(workOrderId);
			}
			
			return;
		}else{
			// Listing the key here is what makes the next call queue its ID, until the handler
			// removes the key.
			mPendingRequests.add(costNewWorkOrderHashKey);
		}	
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleGetNewWorkOrderSync(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_NEW_WORK_ORDER);
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, rec);	
		// An int extra; the handler reads it back with getIntExtra and the default
		// DBCostParts.WORK_ORDER_NOT_FOUND to resend or dequeue it.
		intent.putExtra(EXTRA_WORK_ORDER_ID, workOrderId);
		mContext.startService(intent);
	
	}
	
	/**  Sincronizacion de ordenes de trabajo de un proyecto para costos **/
	
	public void getNewWorkOrderProjectSync(int projectId){
		ResultReceiver rec;		
		
		// Sends one project's cost work orders per POST request, queueing later project IDs in
		// mPendingCostsNewProjectSyncId while one is out; handleGetCostNewProjectWOSync drains the
		// queue.
		Log.v(TAG, "getNewWorkOrderProjectSync");
		
		// Duplicates are kept out of the queue by value, since contains boxes the int to an
		// Integer.
		if(mPendingRequests.contains(costNewProjectHashKey)){
			if(!mPendingCostsNewProjectSyncId.contains(projectId)){
				mPendingCostsNewProjectSyncId.add(projectId);
			}
			
			return;
		}else{
			mPendingRequests.add(costNewProjectHashKey);
		}	
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleGetCostNewProjectWOSync(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_NEW_WORK_ORDER_PROJECT);
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, rec);	
		// The project ID uses the same EXTRA_PROJECT_ID key as getNewProjectSync, as an int.
		intent.putExtra(EXTRA_PROJECT_ID, projectId);
		mContext.startService(intent);
	
	}

    /**
     * Starts a full sync: one POST per resource type, all answered by handleAllSyncInfo through
     * one shared receiver. Progress is tracked in mPendingSyncs rather than in mPendingRequests,
     * so these requests do not block, and are not blocked by, the single-kind syncs of the same
     * types.
     */
    public void getAllSync() {

        Log.v(TAG, "getAllSync");

        Intent intent;
        ResultReceiver resultReceiver;

        // While allSyncHashKey stays in the list, every further call returns here without touching the
        // map or starting any request. The entry is added below, and this method does not remove
        // it.
        if (mPendingRequests.contains(allSyncHashKey)) {

            Log.w(TAG, "getAllSync: no se realiza la peticion porque hay una sin terminar");

            return;
        }

        // Clearing first drops finished flags left over from an earlier run, so progress starts
        // again from 0.
        mPendingSyncs.clear();

        // From here on, further getAllSync calls return early until handleAllSyncInfo sees every
        // type finished.
        mPendingRequests.add(allSyncHashKey);

        // One receiver serves all requests below. handleAllSyncInfo tells the replies apart by the
        // RESOURCE_TYPE_EXTRA read back from each original intent.
        resultReceiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleAllSyncInfo(resultCode, resultData);
            }
        };

        // Every type is entered as unfinished before any request starts. If a fast reply arrived
        // while the map was still partial, containsValue(false) could already be false and the
        // handler would report 100 too early. Each type put here also gets exactly one request
        // below.
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_PROJECT, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_PROJECT_PARTICIPANTS, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_DEPARTMENT, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_EMPLACEMENT, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_ACTIVITY_SYNC, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_ACTIVITY_DOCUMENT_SYNC, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_ACTIVITY_PARTICIPANTS, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_INCIDENCE_SYNC, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_INCIDENT_DOCUMENT_SYNC, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_INCIDENT_PARTICIPANTS, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_ACTIVITY_COMMENT, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_INCIDENT_COMMENT, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_TILE, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_PENDING_MESSAGE, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_MENTION, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_HIGHLIGHTS, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_COMMENT_MENTION, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_CHAT, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_RELATED_ACTIVITIES, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_RELATED_INCIDENTS, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_PROJECT_DOCUMENT_TAG, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_COST_WORK_ORDERS, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_COST_MATERIALS, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_COST_PERSONNEL, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_COST_MACHINERY, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_COST_ASSIGNED_MACHINERY, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_COST_ASSIGNED_MATERIALS, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_COST_ASSIGNED_PERSONNEL, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_COST_MEASURES, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_COST_PROVIDERS, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_COST_ALLOCATIONS, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_COST_SIGNATURES, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_COST_PARTICIPANTS, false);
        mPendingSyncs.put(EPCTrackerService.RESOURCE_TYPE_ACTIVITY_STATUS, false);

        // Marca en preferencias que hay una sincronizacion completa en curso
        mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0).edit()
                .putBoolean(mContext.getString(R.string.allsync_pulltorefresh), true).apply();

        // Requests are started one after another without waiting, so replies can come back in any
        // order; the map-based progress count does not depend on that order.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_PENDING_MESSAGE);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Incidences share the full-sync receiver; pages and retries of this type keep
        // RESOURCE_TYPE_INCIDENCE_SYNC as their type.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_INCIDENCE_SYNC);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Activity sync, under the same type that getActivitySync uses, but answered by the
        // full-sync handler.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_ACTIVITY_SYNC);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Activity documents; the type matches the map entry put for
        // RESOURCE_TYPE_ACTIVITY_DOCUMENT_SYNC.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_ACTIVITY_DOCUMENT_SYNC);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Activity participants for the full sync.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_ACTIVITY_PARTICIPANTS);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Departments for the full sync.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_DEPARTMENT);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Emplacements for the full sync.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_EMPLACEMENT);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Incident documents for the full sync.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_INCIDENT_DOCUMENT_SYNC);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Incident participants for the full sync.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_INCIDENT_PARTICIPANTS);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Projects for the full sync; the single-kind getProjectsSync runs independently of this.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_PROJECT);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Project participants for the full sync.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_PROJECT_PARTICIPANTS);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Activity comments for the full sync.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_ACTIVITY_COMMENT);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Incident comments for the full sync.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_INCIDENT_COMMENT);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Tiles for the full sync.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_TILE);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Document mentions for the full sync, under RESOURCE_TYPE_MENTION.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_MENTION);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Highlighted activities for the full sync.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_HIGHLIGHTS);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Comment mentions for the full sync.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COMMENT_MENTION);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Chat messages for the full sync; chat mentions have no entry in this run.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_CHAT);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Related activities for the full sync.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_RELATED_ACTIVITIES);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Related incidents for the full sync.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_RELATED_INCIDENTS);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // From here the requests cover the cost types, starting with work orders.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_WORK_ORDERS);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Cost materials.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_MATERIALS);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Cost personnel.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_PERSONNEL);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Cost machinery.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_MACHINERY);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Cost measures.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_MEASURES);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Cost allocations.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_ALLOCATIONS);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Cost providers.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_PROVIDERS);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Assigned cost materials.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_ASSIGNED_MATERIALS);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Assigned cost personnel.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_ASSIGNED_PERSONNEL);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Assigned cost machinery.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_ASSIGNED_MACHINERY);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Cost signatures.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_SIGNATURES);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Cost participants.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_COST_PARTICIPANTS);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Project document tags.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_PROJECT_DOCUMENT_TAG);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);

        // Activity status, the last of the map's types; once all these replies are marked,
        // handleAllSyncInfo reports 100 and clears the full-sync flag.
        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_ACTIVITY_STATUS);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);


    }

    /**
     * Requests related activities. A duplicate call logs a warning and sets mRetryRelatedActSync;
     * handleRelatedActSyncInfo pages, retries and tracks rounds in the rel_act_syncFail
     * preference.
     */
    public void getRelatedActivitiesSync() {

        Log.v(TAG, "getRelatedActivitiesSync");

        Intent intent;
        ResultReceiver resultReceiver;

        // Checking the list before adding keeps at most one related-activities request out at a
        // time.
        if (mPendingRequests.contains(relatedActivitiesHashKey)) {

            Log.w(TAG, "getRelatedActivitiesSync: no se realiza la peticion porque hay una sin terminar");

            mRetryRelatedActSync = true;

            return;
        }


        // The key is added before the service starts, so a quick second call is caught by the
        // check above.
        mPendingRequests.add(relatedActivitiesHashKey);

        // handleRelatedActSyncInfo removes the key before deciding anything, so its own re-calls
        // of this method are not blocked.
        resultReceiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleRelatedActSyncInfo(resultCode, resultData);
}
        };

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_RELATED_ACTIVITIES);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);
    }

    /**
     * Requests related incidents. A duplicate call sets mRetryRelatedIncSync;
     * handleRelatedIncSyncInfo tracks failed rounds in the rel_inc_syncFail preference.
     */
    public void getRelatedIncidentsSync() {

        Log.v(TAG, "getRelatedIncidentsSync");

        Intent intent;
        ResultReceiver resultReceiver;

        if (mPendingRequests.contains(relatedIncidentsHashKey)) {

            Log.w(TAG, "getRelatedIncidentsSync: no se realiza la peticion porque hay una sin terminar");

            mRetryRelatedIncSync = true;

            return;
        }


        // The key stays listed for the whole exchange and is removed by the handler on each reply.
        mPendingRequests.add(relatedIncidentsHashKey);

        resultReceiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleRelatedIncSyncInfo(resultCode, resultData);
            }
        };

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_RELATED_INCIDENTS);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);
    }

    /**
     * Requests incidences. A duplicate call sets mRetryIncidentSync; handleIncidenceSyncInfo
     * pages, retries and records rounds under inc_syncFail.
     */
    public void getIncidenceSync() {

        Log.v(TAG, "getIncidenceSync");

        Intent intent;
        ResultReceiver resultReceiver;

        if (mPendingRequests.contains(incidenceSyncHashKey)) {

            Log.w(TAG, "getIncidenceSync: no se realiza la peticion porque hay una sin terminar");

            mRetryIncidentSync = true;

            return;
        }


        // The key is listed until handleIncidenceSyncInfo receives a reply with its original
        // intent.
        mPendingRequests.add(incidenceSyncHashKey);

        resultReceiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleIncidenceSyncInfo(resultCode, resultData);
            }
        };


        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_INCIDENCE_SYNC);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);
    }

    /**
     * Requests activity documents. A duplicate call sets mRetryActivityDocumentSync;
     * handleActivityDocumentSyncInfo records failed rounds under act_doc_syncFail.
     */
    public void getActivityDocumentSync() {

        Log.v(TAG, "getActivityDocumentSync");

        ResultReceiver resultReceiver;
        Intent intent;

        if (mPendingRequests.contains(activityDocumentSyncHashKey)) {

            Log.w(TAG, "getActivityDocumentSync: no se realiza la peticion porque hay una sin terminar");

            mRetryActivityDocumentSync = true;

            return;
        }

        // The key keeps later callers from sending a second document request until the handler
        // removes it.
        mPendingRequests.add(activityDocumentSyncHashKey);

        resultReceiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleActivityDocumentSyncInfo(resultCode, resultData);
            }
        };

        intent = new Intent(mContext, EPCTrackerService.class);
        intent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
        intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, EPCTrackerService.RESOURCE_TYPE_ACTIVITY_DOCUMENT_SYNC);
        intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, resultReceiver);
        mContext.startService(intent);
    }

	// Ejecuta el mecanismo para obtener
	// los comentarios de las actividades
	// ID = 14
	public void getActivityCommentSync() {

		// Requests activity comments. A duplicate call sets mRetryActivityCommentSync;
		// handleActivityCommentSyncInfo records failed rounds under act_comm_syncFail.
		Log.v(TAG, "getActivityCommentSync");

		// When the key is already listed, only the flag changes, and the handler runs one more
		// sync after its next success.
		if (mPendingRequests.contains(activityCommentHashKey)) {
			Log.w(TAG, "getActivityCommentSync: no se realiza la peticion " +
				"porque hay una sin terminar");
			mRetryActivityCommentSync = true;
			return;
		} else {
			mPendingRequests.add(activityCommentHashKey);
		}

		// Inicia el callback para recuperar los datos del servicio	  
	    ResultReceiver cb = new ResultReceiver(null) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {						
				EPCTrackerServiceHelper.this.
					handleActivityCommentSyncInfo(resultCode, resultData);				
			}
		};

		// A POST for RESOURCE_TYPE_ACTIVITY_COMMENT, answered through the receiver above.
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA,
				EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA,
				EPCTrackerService.RESOURCE_TYPE_ACTIVITY_COMMENT);		
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, cb);

		mContext.startService(intent);		
	}

    // Consulta los nuevos comentarios de incidencia
	// ID = 15
    public void getIncidentCommentSync() {

		// Requests incident comments. A duplicate call sets mRetryIncidentCommentSync;
		// handleIncidentCommentSyncInfo records failed rounds under inc_comm_syncFail.
		Log.v(TAG, "getIncidentCommentSync");

		// At most one incident-comment request is out at a time; later callers only set the flag.
		if (mPendingRequests.contains(incidentCommentHashKey)) {
			Log.w(TAG, "getIncidentCommentSync: no se realiza la peticion " +
			"porque hay una sin terminar");
			mRetryIncidentCommentSync = true;
			return;
		} else {
			mPendingRequests.add(incidentCommentHashKey);
		}

		// Inicia el callback para recuperar los datos del servicio	  
	    ResultReceiver cb = new ResultReceiver(null) {
	    			
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {									
				EPCTrackerServiceHelper.this.
					handleIncidentCommentSyncInfo(resultCode, resultData);				
			}
		};
		
		// A POST for RESOURCE_TYPE_INCIDENT_COMMENT.
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra(EPCTrackerService.METHOD_EXTRA,
				EPCTrackerService.METHOD_POST);
		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA,
				EPCTrackerService.RESOURCE_TYPE_INCIDENT_COMMENT);		
		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, cb);

		mContext.startService(intent);		
	}

    // Consulta los nuevos documentos de incidencia
	// ID = 7
    public void getIncidenceDocumentSync() {
  	  	
  	  	// Requests incident documents. A duplicate call sets mRetryIncidentDocumentSync;
  	  	// handleIncidenceDocumentSyncInfo records failed rounds under inc_doc_syncFail.
  	  	Log.v(TAG, "getIncidenceDocumentSync");  		
  	  	
  	  	// When the key is listed, the call ends here after setting the flag.
  	  	if (mPendingRequests.contains(incidenceDocumentSyncHashKey)) {
  	  		Log.w(TAG, "getIncidenceDocumentSync: no se realiza la peticion " +
  				"porque hay una sin terminar");
  	  		mRetryIncidentDocumentSync = true;
  	  		return;
  	  	} else {
  	  		mPendingRequests.add(incidenceDocumentSyncHashKey);
  	  	}

  		// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {						
    			EPCTrackerServiceHelper.this.
    				handleIncidenceDocumentSyncInfo(resultCode, resultData);				
  			}
  		};

  		// A POST for RESOURCE_TYPE_INCIDENT_DOCUMENT_SYNC.
  		Intent intent = new Intent(mContext, EPCTrackerService.class);
  		intent.putExtra(EPCTrackerService.METHOD_EXTRA,
  				EPCTrackerService.METHOD_POST);
  		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA,
  				EPCTrackerService.RESOURCE_TYPE_INCIDENT_DOCUMENT_SYNC);		
  		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, cb);

  		mContext.startService(intent);		
  	}

    // Consulta el estado de los proyectos
	// ID = 11
  	private void getProjectStatusSync() {
	    		
  		// Private. Requests project status; handleProjectStatusSyncInfo pages and retries, and
  		// records failed rounds under proj_status_syncFail.
  		Log.v(TAG, "getProjectStatusSync");  		
  	  	
  	  	// This kind has no re-run flag, so a call made while a request is out is dropped after the
  	  	// warning.
  	  	if (mPendingRequests.contains(projectStatusHashKey)) {
  	  		Log.w(TAG, "getProjectStatusSync: no se realiza la peticion " +
  				"porque hay una sin terminar");  	  		
  	  		return;
  	  	} else {
  	  		mPendingRequests.add(projectStatusHashKey);
  	  	}

  	  	// Inicia el callback para recuperar los datos del servicio	  
  	  	ResultReceiver cb = new ResultReceiver(null) {
  			    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleProjectStatusSyncInfo(resultCode, resultData);				
  			}
  		};

  		// A POST for RESOURCE_TYPE_PROJECT_STATUS.
  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra(EPCTrackerService.METHOD_EXTRA,
  				EPCTrackerService.METHOD_POST);
  		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA,
  				EPCTrackerService.RESOURCE_TYPE_PROJECT_STATUS);		
  		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, cb);

  		mContext.startService(intent);
  		
  	}
  	
  	// ID = 44
  	public void logoutFromSystem() {
  		
  		// Starts a logout request on every call, with no pending-key check, so two calls send two
  		// requests. handleLogout calls this method again after a failure, up to maxTriesInARow
  		// failures in a row.
  		Log.v(TAG, "logoutFromSystem");  		
  	
  		// Inicia el callback para recuperar los datos del servicio	  
  		ResultReceiver cb = new ResultReceiver(null) {
  			    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleLogout(resultCode, resultData);				
  			}
  		};

  		// A POST for RESOURCE_TYPE_LOGOUT; the reply carries no broadcast from this helper.
  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra(EPCTrackerService.METHOD_EXTRA,
  				EPCTrackerService.METHOD_POST);
  		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA,
  				EPCTrackerService.RESOURCE_TYPE_LOGOUT);		
  		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, cb);

  		mContext.startService(intent);		
  	}

  	// ID = 12
  	// Consulta los proyectos actualizados
  	public void getProjectsSync() {

  		// Requests updated projects. A duplicate call sets mRetryProjectSync;
  		// handleProjectSyncInfo pages, retries and records rounds under project_syncFail.
  		Log.v(TAG, "getProjectsSync");  		
  	  	
	  	// While the key is listed, only the re-run flag is set.
	  	if (mPendingRequests.contains(projectHashKey)) {
	  		Log.w(TAG, "getProjectsSync: no se realiza la peticion " +
				"porque hay una sin terminar");
	  		mRetryProjectSync = true;		
			
	  		return;
	  	} else {
	  		mPendingRequests.add(projectHashKey);
	  	}

  		// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleProjectSyncInfo(resultCode, resultData);				
  			}
  		};

  		// A POST for RESOURCE_TYPE_PROJECT; the new-project path uses the same type with
  		// METHOD_GET and a project ID.
  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra(EPCTrackerService.METHOD_EXTRA,
  				EPCTrackerService.METHOD_POST);
  		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA,
  				EPCTrackerService.RESOURCE_TYPE_PROJECT);		
  		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, cb);

  		mContext.startService(intent);		
  	}
  	
  	// ID = 13
  	// Consulta los participantes de los proyectos
  	public void getProjectParticipantsSync() {

  		// Requests project participants. A duplicate call sets mRetryProjectParticipantSync;
  		// handleProjectParticipantsSyncInfo records failed rounds under proj_part_syncFail.
  		Log.v(TAG, "getProjectParticipantsSync");  		
  	  	
  	  	// One project-participants request at a time; later callers leave only the flag.
  	  	if (mPendingRequests.contains(projectParticipantsHashKey)) {
  	  		Log.w(TAG, "getProjectParticipantsSync: no se realiza la peticion "
  					+ "porque hay una sin terminar");
  	  		mRetryProjectParticipantSync = true;		
  			
  	  		return;
  	  	} else {
  	  		mPendingRequests.add(projectParticipantsHashKey);
  	  	}

  	  	// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleProjectParticipantsSyncInfo(resultCode, resultData);				
  			}
  		};

  		// A POST for RESOURCE_TYPE_PROJECT_PARTICIPANTS.
  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra(EPCTrackerService.METHOD_EXTRA,
  				EPCTrackerService.METHOD_POST);
  		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA,
  				EPCTrackerService.RESOURCE_TYPE_PROJECT_PARTICIPANTS);		
  		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, cb);

  		mContext.startService(intent);		
  	}

	// ID = 21
	// Menciones realizadas en los documentos
  	public void getDocumentMentionsSync() {

  		// Requests document mentions under mentionHashKey. A duplicate call sets
  		// mRetryMentionSync, and handleMentionsSyncInfo calls this method again for pages, retries
  		// and the re-run.
  		Log.v(TAG, "getDocumentMentionsSync");  		
  	  	
  	  	// While the key is listed, the call only sets the re-run flag.
  	  	if (mPendingRequests.contains(mentionHashKey)) {
  	  		Log.w(TAG, "getDocumentMentionsSync: no se realiza la peticion "
  					+ "porque hay una sin terminar");
  	  		mRetryMentionSync = true;		
  			
  	  		return;
  	  	} else {
  	  		mPendingRequests.add(mentionHashKey);
  	  	}

  	  	// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleMentionsSyncInfo(resultCode, resultData);				
  			}
  		};

  		// A POST for RESOURCE_TYPE_MENTION.
  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra(EPCTrackerService.METHOD_EXTRA,
  				EPCTrackerService.METHOD_POST);
  		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA,
  				EPCTrackerService.RESOURCE_TYPE_MENTION);		
  		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, cb);

  		mContext.startService(intent);		
  	}

	// ID = 23
	// Menciones realizadas en los comentarios
  	public void getCommentMentionsSync() {

  		// Requests comment mentions. A duplicate call sets mRetryCommentMentionSync;
  		// handleCommentMentionsSyncInfo records failed rounds under comment_mention_syncFail.
  		Log.v(TAG, "getCommentMentionsSync");  		
  	  	
  	  	// The key blocks a second comment-mention request until the handler removes it.
  	  	if (mPendingRequests.contains(commentMentionHashKey)) {
  	  		Log.w(TAG, "getCommentMentionsSync: no se realiza la peticion "
  					+ "porque hay una sin terminar");
  	  		mRetryCommentMentionSync = true;		
  			
  	  		return;
  	  	} else {
  	  		mPendingRequests.add(commentMentionHashKey);
  	  	}

  	  	// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleCommentMentionsSyncInfo(resultCode, resultData);				
  			}
  		};

  		// A POST for RESOURCE_TYPE_COMMENT_MENTION.
  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra(EPCTrackerService.METHOD_EXTRA,
  				EPCTrackerService.METHOD_POST);
  		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA,
  				EPCTrackerService.RESOURCE_TYPE_COMMENT_MENTION);		
  		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, cb);

  		mContext.startService(intent);		
  	}

	// ID = 24
	// Menciones realizadas en el chat
  	public void getChatMentionsSync() {

  		// Requests chat mentions, a type the full sync does not include. A duplicate call sets
  		// mRetryChatMentionSync; handleChatMentionsSyncInfo records failed rounds under
  		// chat_mention_syncFail.
  		Log.v(TAG, "getChatMentionsSync");

  	  	// While the key is listed, the call only sets the flag.
  	  	if (mPendingRequests.contains(chatMentionHashKey)) {
  	  		Log.w(TAG, "getChatMentionsSync: no se realiza la peticion "
  					+ "porque hay una sin terminar");
  	  		mRetryChatMentionSync = true;		
  			
  	  		return;
  	  	} else {
  	  		mPendingRequests.add(chatMentionHashKey);
  	  	}

  	  	// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleChatMentionsSyncInfo(resultCode, resultData);				
  			}
  		};

  		// A POST for RESOURCE_TYPE_CHAT_MENTION.
  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra(EPCTrackerService.METHOD_EXTRA,
  				EPCTrackerService.METHOD_POST);
  		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA,
  				EPCTrackerService.RESOURCE_TYPE_CHAT_MENTION);		
  		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, cb);

  		mContext.startService(intent);		
  	}

	// ID = 42
	// Etiquetas de los documentos de los proyectos
  	public void getProjectDocumentTagSync() {

  		// Requests project document tags. A duplicate call sets mRetryProjectDocumentsTagsSync;
  		// handleProjectDocumentTagsSyncInfo records failed rounds under
  		// project_document_tag_syncFail.
  		Log.v(TAG, "getProjectDocumentTagSync");

  	  	// One tag request at a time; later callers leave only the flag.
  	  	if (mPendingRequests.contains(projectDocumentTagHashKey)) {
  	  		Log.w(TAG, "getProjectDocumentTagSync: no se realiza la peticion "
  					+ "porque hay una sin terminar");
  	  		mRetryProjectDocumentsTagsSync = true;		
  			
  	  		return;
  	  	} else {
  	  		mPendingRequests.add(projectDocumentTagHashKey);
  	  	}

  	  	// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleProjectDocumentTagsSyncInfo(resultCode, resultData);				
  			}
  		};

  		// A POST for RESOURCE_TYPE_PROJECT_DOCUMENT_TAG.
  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra(EPCTrackerService.METHOD_EXTRA,
  				EPCTrackerService.METHOD_POST);
  		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA,
  				EPCTrackerService.RESOURCE_TYPE_PROJECT_DOCUMENT_TAG);		
  		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, cb);

  		mContext.startService(intent);		
  	}

  	// ID = 27
	// Consulta los mensajes del chat
  	public void getChatSync() {

  		// Requests chat messages. A duplicate call sets mRetryChatSync; handleChatSyncInfo records
  		// failed rounds under chat_syncFail.
  		Log.v(TAG, "getChatSync");

  	  	// While the key is listed, the call only sets the flag.
  	  	if (mPendingRequests.contains(chatHashKey)) {
  	  		Log.w(TAG, "getChatSync: no se realiza la peticion "
  					+ "porque hay una sin terminar");
  	  		mRetryChatSync = true;
  	  		return;
  	  	} else {
  	  		mPendingRequests.add(chatHashKey);
  	  	}

  	  	// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleChatSyncInfo(resultCode, resultData);				
  			}
  		};

  		// A POST for RESOURCE_TYPE_CHAT.
  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra(EPCTrackerService.METHOD_EXTRA,
  				EPCTrackerService.METHOD_POST);
  		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA,
  				EPCTrackerService.RESOURCE_TYPE_CHAT);		
  		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, cb);

  		mContext.startService(intent);		
  	}

  // ID = 43
  // Consulta el estado de las actividades
  public void getActivityStatusSync() {

  		// Requests activity status. A duplicate call sets mRetryActivityStatusSync;
  		// handleActivityStatusSyncInfo records failed rounds under act_status_syncFail.
  		Log.v(TAG, "getActivityStatusSync");

  	  	// While the key is listed, only the flag is set.
  	  	if (mPendingRequests.contains(activityStatusHashKey)) {
  	  		Log.w(TAG, "getIncidentCommentSync: no se realiza la peticion "
  					+ "porque hay una sin terminar");
  	  		mRetryActivityStatusSync = true;		
  			
  	  		return;
  	  	} else {
  	  		mPendingRequests.add(activityStatusHashKey);
  	  	}

  	  	// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    		
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleActivityStatusSyncInfo(resultCode, resultData);				
  			}
  		};
 
  		// A POST for RESOURCE_TYPE_ACTIVITY_STATUS.
  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra(EPCTrackerService.METHOD_EXTRA,
  				EPCTrackerService.METHOD_POST);
  		intent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA,
  				EPCTrackerService.RESOURCE_TYPE_ACTIVITY_STATUS);		
  		intent.putExtra(EPCTrackerService.SERVICE_CALLBACK, cb);

  		mContext.startService(intent);
  	}

	/**
	 * Handles one new-activity reply. It frees the key, resends the same activity on failure, and
	 * on success drops the finished ID from the queue, sends the next queued one and broadcasts
	 * SYNC_ACTIVITY. Nothing happens if the bundle has no original intent.
	 */
	private void handleGetNewActivitySync(int resultCode, Bundle resultData) {
		
		Intent originalIntent = (Intent) resultData
				.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
		long requestId;

		if (originalIntent != null) {			
			// The ID comes from the original intent with default 0 and is echoed in the broadcast.
			requestId = originalIntent.getLongExtra(REQUEST_ID, 0);

			// The key is removed before any resend. Otherwise getNewActivitySync would find it
			// still listed and only queue the ID.
			mPendingRequests.remove(newActivityHashkey);
						
			// Only 200 and -1 count as success. Any other code starts the same activity again at
			// once, up to maxTriesInARow failures in a row, with no delay and no broadcast, and the
			// ID stays queued.
			if (resultCode != HttpURLConnection.HTTP_OK
				&& resultCode != -1) {
				
				newActivitySyncRetriesInARow++;

				// The failed activity's ID is read from the original intent; NOT_FOUND means the
				// request carried none.
				long activityProviderId = originalIntent
						.getLongExtra(EXTRA_ACTIVITY_ID,
								DBActivity.ACTIVITY_NOT_FOUND);

				// Example: failures one to four resend at once, and the fifth resets the counter
				// to 0 and sends nothing. A NOT_FOUND ID is never resent, but the counter keeps
				// its count.
				if (newActivitySyncRetriesInARow >= maxTriesInARow) {
					newActivitySyncRetriesInARow = 0;
				} else if (activityProviderId != DBActivity.ACTIVITY_NOT_FOUND) {
					getNewActivitySync(activityProviderId);
				}
								
				return;
			}

			// Cuando termina la sincronización de una actividad, ésta
			// se quita de la lista de actividades pendientes por sincronizar
			mPendingNewActivitySyncId.remove((Object) originalIntent
					.getLongExtra(EXTRA_ACTIVITY_ID,
							DBActivity.ACTIVITY_NOT_FOUND));

			// A success ends the streak, so a later failure starts counting from 1 again.
			newActivitySyncRetriesInARow = 0;

			// Si todavia queda alguno mas que sincronizar, lo sincroniza
			if (mPendingNewActivitySyncId.size() > 0) {
				// The head is sent, not removed; it leaves the list only when its own reply
				// succeeds. With the key freed above, this call sends at once.
				getNewActivitySync(mPendingNewActivitySyncId.get(0));
			}

			// Sent as an ordered broadcast, so receivers get it one at a time in priority order.
			Intent intent = new Intent(
					ACTION_REQUEST_RESULT);			
			intent.putExtra(EXTRA_REQUEST_ID, requestId);
			intent.putExtra(EXTRA_RESULT_CODE, resultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_ACTIVITY);
			mContext.sendOrderedBroadcast(intent, null);
		}
	}

	/**
	 * Incident counterpart of handleGetNewActivitySync. It frees the key, resends on failure,
	 * drains mPendingNewIncidentSyncId on success and sends an ordered SYNC_INCIDENCE broadcast.
	 */
	private void handleGetNewIncidentSync(int resultCode, Bundle resultData) {
	
		Intent originalIntent = (Intent) resultData
				.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
		long requestId;

		if (originalIntent != null) {
			
			requestId = originalIntent.getLongExtra(REQUEST_ID, 0);

			// Removing the key first lets the resend or the next queued incident go out instead of
			// being queued again.
			mPendingRequests.remove(newIncidentHashKey);
			
			if (resultCode != HttpURLConnection.HTTP_OK
				&& resultCode != -1) {
				
				// The counter is shared by every incident ID, so failures of different IDs in a
				// row add up toward maxTriesInARow.
				newIncidentSyncRetriesInARow++;
				
				long incidentId = originalIntent
						.getLongExtra(EXTRA_INCIDENT_ID,
								DBIncidence.INCIDENT_NOT_FOUND);
				
				// On the fifth failure in a row the counter resets and the method returns before
				// the queue check, so the queued IDs wait for a later getNewIncidentSync call.
				if (newIncidentSyncRetriesInARow >= maxTriesInARow) {
					newIncidentSyncRetriesInARow = 0;
				} else if (incidentId != DBIncidence.INCIDENT_NOT_FOUND) {
					// Failure resends the same incidence right away, up to maxTriesInARow failures in
					// a row. The ID stays in the queue.
					getNewIncidentSync(incidentId);
				}
								
				return;
			}

			// Cuando termina la sincronización de una incidencia, 
			// ésta se quita de la lista de incidencias pendientes por sincronizar
			mPendingNewIncidentSyncId.remove((Object) originalIntent
					.getLongExtra(EXTRA_INCIDENT_ID,
							DBIncidence.INCIDENT_NOT_FOUND));

			// A success resets the failure streak for new incidents.
			newIncidentSyncRetriesInARow = 0;
			
			// Si todavia queda alguno mas que sincronizar, lo sincroniza
			if (mPendingNewIncidentSyncId.size() > 0) {
				// Sends the head of the queue, which stays listed until its own success.
				getNewIncidentSync(mPendingNewIncidentSyncId.get(0));
			}

			Intent intent = new Intent(
					ACTION_REQUEST_RESULT);			
			intent.putExtra(EXTRA_REQUEST_ID, requestId);
			intent.putExtra(EXTRA_RESULT_CODE, resultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_INCIDENCE);
			// Ordered broadcast, like the new-activity result.
			mContext.sendOrderedBroadcast(intent, null);
		}		
	}
	
	/**
	 * Project counterpart of the queued new-item handlers. It reads the ID as an int, resends on
	 * failure, drains mPendingNewProjectSyncId on success and broadcasts SYNC_PROJECTS unordered.
	 */
	private void handleGetNewProjectSync(int resultCode, Bundle resultData) {
		
		Intent originalIntent = (Intent) resultData
				.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
		long requestId;

		if (originalIntent != null) {
			requestId = originalIntent.getLongExtra(REQUEST_ID, 0);

			// The key is removed before the resend or queue step, so those calls are not turned
			// into queue entries.
			mPendingRequests.remove(newProjectHashKey);
			
			if (resultCode != HttpURLConnection.HTTP_OK
				&& resultCode != -1) {				

				newProjectSyncRetriesInARow++;

				// Read with getIntExtra because getNewProjectSync stored an int;
				// RAW_PROJECT_NOT_FOUND means no ID came back.
				int projectId = originalIntent
						.getIntExtra(EXTRA_PROJECT_ID,
								DBProject.RAW_PROJECT_NOT_FOUND);
				
				// Same limit as the other new-item handlers: four immediate resends, and the fifth
				// failure stops with the counter reset.
				if (newProjectSyncRetriesInARow >= maxTriesInARow) {
					newProjectSyncRetriesInARow = 0;
				} else if (projectId != DBProject.RAW_PROJECT_NOT_FOUND) {
					getNewProjectSync(projectId);
				}
				
				return;
			}

			// Cuando termina la sincronización de un proyecto, éste se
			// quita de la lista de proyectos pendientes por sincronizar
			if (mPendingNewProjectSyncId
					.contains(originalIntent.getIntExtra(
							EXTRA_PROJECT_ID,
							DBProject.RAW_PROJECT_NOT_FOUND))) {

				// The Object cast makes Java pick remove(Object) and not remove(int index).
				// Without it, ID 3 would remove the fourth element, or throw when the list is
				// shorter.
				mPendingNewProjectSyncId.remove((Object) (originalIntent
						.getIntExtra(EXTRA_PROJECT_ID,
								DBProject.RAW_PROJECT_NOT_FOUND)));
			}

			// Success resets the failure streak before the next queued project goes out.
			newProjectSyncRetriesInARow = 0;

			// Si todavia queda alguno mas que sincronizar, lo sincroniza
			if (mPendingNewProjectSyncId.size() > 0) {
				// The head stays in the list until its own request succeeds.
				getNewProjectSync(mPendingNewProjectSyncId.get(0));
			}

			Intent intent = new Intent(
					ACTION_REQUEST_RESULT);			
			intent.putExtra(EXTRA_REQUEST_ID, requestId);
			intent.putExtra(EXTRA_RESULT_CODE, resultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_PROJECTS);
			// Unlike the activity and incident results, this one is sent unordered.
			mContext.sendBroadcast(intent);
		}		
	}

    /**
     * Handles an activity sync reply: next page, success with optional re-run, or failure with
     * immediate retry. Every fifth failure in a row adds one to the act_syncFail preference, and a
     * count of 10 or more starts XMPPService. Paging and retries send no broadcast.
     */
    private void handleActivitySyncInfo(int code, @NonNull Bundle response) {
        int resultCode = code;
        Intent originalIntent = response.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (null != originalIntent) {
            long idRequest = originalIntent.getLongExtra(REQUEST_ID, 0);
            // The key is freed first, so getActivitySync can actually send when it is called below
            // for paging, retry or re-run.
            mPendingRequests.remove(activitySyncHashKey);
            // Mode 0 is MODE_PRIVATE. The failed-round count lives here so it survives a process
            // restart, while the in-a-row counter does not.
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            // Another page is waiting: the same sync is requested again and nothing is broadcast
            // until the last page. The failure counter is left as it is.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getActivitySync();
                return;
            }

            // 200 and -1 are both treated as success.
            if (resultCode == HttpURLConnection.HTTP_OK || resultCode == -1) {
                activitySyncRetriesInARow = 0;
                // Any success zeroes the persisted failed-round count, so XMPPService is only
                // started after ten failed rounds with no success between them.
                preferences.edit().putLong(mContext.getString(R.string.act_syncFail), 0).apply();
                // A call that arrived during this request is served now with one fresh sync.
                if (mRetryActivitySync) {
                    mRetryActivitySync = false;
                    getActivitySync();
                }
            } else {

                // Example: counter at 3; one more failure makes it 4, which is not 5, so the
                // request is resent with no broadcast. The next failure reaches 5 and falls
                // through.
                activitySyncRetriesInARow++;
                if (activitySyncRetriesInARow != maxTriesInARow) {
                    getActivitySync();
                    return;
                }
                // Five failures in a row count as one failed sync; after ten, the XMPP service is restarted
                activitySyncRetriesInARow = 0;
                // apply() updates the in-memory preferences at once, so the getLong on the next
                // line already sees the new count.
                preferences.edit().putLong(mContext.getString(R.string.act_syncFail), preferences.getLong(mContext.getString(R.string.act_syncFail), 0) + 1).apply();
                // The count is not reset here, so once it reaches 10 every further failed round
                // starts the service again until a success zeroes it.
                if (preferences.getLong(mContext.getString(R.string.act_syncFail), 0) >= 10) {
                    // XMPPService is started with the bootAction action and an error_sync value
                    // under the actionXMPP key.
                    Intent restartService = new Intent(mContext, XMPPService.class);
                    // This activity-launch flag is set on an intent used with startService.
                    restartService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    restartService.setAction(mContext.getString(R.string.bootAction));
                    restartService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    mContext.startService(restartService);
                }
            }

            // Only a final success or a fifth failure in a row reaches this broadcast, carrying
            // the last code.
            Intent broadcastIntent = new Intent(ACTION_REQUEST_RESULT);
            broadcastIntent.putExtra(EXTRA_REQUEST_ID, idRequest);
            broadcastIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
            broadcastIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_ACTIVITY);
            // Sent ordered, unlike most other result broadcasts here.
            mContext.sendOrderedBroadcast(broadcastIntent, null);
        }
    }

    /**
     * Handles every full-sync reply. A next page is re-requested, and a failure is resent up to
     * maxTriesInARowForAllSync times per type. Once a type is done, success or not, it is marked
     * finished, the percentage is saved and broadcast, and at 100 the full-sync flags are cleared.
     */
    private void handleAllSyncInfo(int code, @NonNull Bundle response) {
        int resultCode = code;

        Intent originalIntent = response.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (null != originalIntent) {
            // The type is read back from the original intent and becomes the key for both the
            // retry and progress maps. A missing extra reads as 0.
            Integer extras = originalIntent.getIntExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, 0);
            long idRequest = originalIntent.getLongExtra(REQUEST_ID, 0);
            // The next page is requested with the same type and request ID; neither the retry
            // count nor progress changes.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                // A fresh receiver is built for every resend, but it calls this same handler, so
                // pages and retries feed the same accounting.
                ResultReceiver serviceCallback = new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        handleAllSyncInfo(resultCode, resultData);
                    }
                };
                Intent serviceIntent = new Intent(mContext, EPCTrackerService.class);
                serviceIntent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
                serviceIntent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, extras);
                serviceIntent.putExtra(EPCTrackerService.SERVICE_CALLBACK, serviceCallback);
                // The original request ID is carried forward so every broadcast for this type
                // reports the same ID.
                serviceIntent.putExtra(REQUEST_ID, idRequest);
                mContext.startService(serviceIntent);
                return;
            }

            // A missing entry means no failures yet for this type.
            Integer retries = mAllSyncRetries.get(extras);
            int resourceRetries = retries == null ? 0 : retries;
            // A success forgets any earlier failures of this type.
            if (resultCode == HttpURLConnection.HTTP_OK || resultCode == -1) {
                mAllSyncRetries.remove(extras);
            } else {
                // Example: the stored count is 5 after five resends, so this sixth failure gives
                // up. The entry is removed and the type is still marked finished below.
                if (resourceRetries >= maxTriesInARowForAllSync) {
                    mAllSyncRetries.remove(extras);
                    // The error flag goes out only on this call's progress broadcast and is
                    // cleared right after it.
                    mReturnWithErrors = true;
                } else {
                    Log.v(TAG, "FALLO SYNC REINTENTAMOS " + extras + " CON CODE " + resultCode);
                    // The retry count is raised before the resend. Failure counts 0 through 4 lead
                    // to a resend.
                    mAllSyncRetries.put(extras, resourceRetries + 1);
                    ResultReceiver serviceCallback = new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            handleAllSyncInfo(resultCode, resultData);
                        }
                    };
                    Intent serviceIntent = new Intent(mContext, EPCTrackerService.class);
                    serviceIntent.putExtra(EPCTrackerService.METHOD_EXTRA, EPCTrackerService.METHOD_POST);
                    serviceIntent.putExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, extras);
                    serviceIntent.putExtra(EPCTrackerService.SERVICE_CALLBACK, serviceCallback);
                    serviceIntent.putExtra(REQUEST_ID, idRequest);
                    mContext.startService(serviceIntent);
                    return;
                }
            }

            Log.d(TAG, "handleAllSyncInfo, extras = " + extras);
            // The type is marked finished after success or after giving up, so one failing type
            // cannot hold the full sync below 100.
            mPendingSyncs.put(extras, true);
            Integer progress;
            // Progress is the percentage of pending syncs already finished
            if (mPendingSyncs.containsValue(false)) {
                // Example: if 34 distinct types are in the map and 17 are finished, 17 / 34.0 ×
                // 100 = 50. With one finished, 2.94 is cut to 2 by the int cast.
                float total = (float) mPendingSyncs.size();
                int truesFrequency = Collections.frequency(mPendingSyncs.values(), true);
                double progressFloat = (truesFrequency / total) * 100.0;
                progress = (int) progressFloat;
            } else {
                // No false value remains, so every type is done.
                progress = 100;
                // The full-sync key is removed only here, which lets getAllSync start again.
                mPendingRequests.remove(allSyncHashKey);
                SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
                // This clears the flag that getAllSync set in preferences when the run began.
                preferences.edit().putBoolean(mContext.getString(R.string.allsync_pulltorefresh), false).apply();
            }
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            // The latest percentage is also stored, so it can be read outside the broadcast.
            sharedPreferences.edit().putInt(mContext.getString(R.string.all_sync_progress), progress).apply();
            Intent broadcastIntent = new Intent(ACTION_ALL_SYNC_PROGRESS);
            broadcastIntent.putExtra(EXTRA_REQUEST_ID, idRequest);
            broadcastIntent.putExtra(EXTRA_PROGRESS, progress);
            // True only when this call's resource type gave up above.
            broadcastIntent.putExtra(EXTRA_ERROR, mReturnWithErrors);
            mContext.sendBroadcast(broadcastIntent);
            // The flag is cleared so later progress broadcasts report false unless another type
            // gives up.
            mReturnWithErrors = false;
        }
    }

    /**
     * Handles an incidence sync reply with the usual page, success, retry and failed-round steps.
     * It uses the inc_syncFail preference and broadcasts SYNC_INCIDENCE unordered.
     */
    private void handleIncidenceSyncInfo(int code, Bundle response) {
        int resultCode = code;
        Intent originalIntent = response.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (null != originalIntent) {
            long idRequest = originalIntent.getLongExtra(REQUEST_ID, 0);
            // The key is freed before any re-call, so getIncidenceSync sends instead of only
            // setting mRetryIncidentSync.
            mPendingRequests.remove(incidenceSyncHashKey);
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            // A next page is fetched at once, with no broadcast and no change to the failure
            // counter.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getIncidenceSync();
                return;
            }

            // Success zeroes both the in-memory streak and the persisted failed-round count.
            if (resultCode == HttpURLConnection.HTTP_OK || resultCode == -1) {
                incidentSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.inc_syncFail), 0).apply();
                // One more sync runs if a call came in while this one was out.
                if (mRetryIncidentSync) {
                    mRetryIncidentSync = false;
                    getIncidenceSync();
                }
            } else {
                // Failures one to four in a row resend at once; the fifth records a failed round.
                incidentSyncRetriesInARow++;
                if (incidentSyncRetriesInARow != maxTriesInARow) {
                    getIncidenceSync();
                    return;
                }
                incidentSyncRetriesInARow = 0;
                // The persisted count grows by one per five failures in a row. Example: 9 becomes
                // 10, and the check below starts XMPPService.
                preferences.edit().putLong(mContext.getString(R.string.inc_syncFail), preferences.getLong(mContext.getString(R.string.inc_syncFail), 0) + 1).apply();
                if (preferences.getLong(mContext.getString(R.string.inc_syncFail), 0) >= 10) {
                    // It is started with bootAction and the error_sync extra, and again on each
                    // later failed round while the count stays at 10 or more.
                    Intent restartService = new Intent(mContext, XMPPService.class);

                    restartService.setAction(mContext.getString(R.string.bootAction));
                    restartService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    restartService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(restartService);
                }
            }

            // The broadcast reports the final code: a success, or the fifth failure in a row.
            Intent broadcastIntent = new Intent(ACTION_REQUEST_RESULT);
            broadcastIntent.putExtra(EXTRA_REQUEST_ID, idRequest);
            broadcastIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
            broadcastIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_INCIDENCE);
            mContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Handles a related-activities reply: next page, success with optional re-run, or retry.
     * Failed rounds are counted under rel_act_syncFail, and the result is broadcast as
     * SYNC_RELATED_ACTIVITIES.
     */
    private void handleRelatedActSyncInfo(int code, Bundle response) {
        int resultCode = code;

        Intent originalIntent = response.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (null != originalIntent) {
            long idRequest = originalIntent.getLongExtra(REQUEST_ID, 0);
            // The key must go before the re-calls below, or getRelatedActivitiesSync would only
            // set mRetryRelatedActSync and send nothing.
            mPendingRequests.remove(relatedActivitiesHashKey);
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            // Paging re-requests at once and skips the broadcast.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getRelatedActivitiesSync();
                return;
            }

            // 200 or -1 counts as success and ends the failure streak.
            if (resultCode == HttpURLConnection.HTTP_OK || resultCode == -1) {
                relatedActivitiesSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.rel_act_syncFail), 0).apply();
                // A request that came in during this exchange is served by one extra sync.
                if (mRetryRelatedActSync) {
                    mRetryRelatedActSync = false;
                    getRelatedActivitiesSync();
                }
            } else {
                // Example: this fifth failure in a row resets the counter to 0 and adds one failed
                // round; earlier failures just resend.
                relatedActivitiesSyncRetriesInARow++;
                if (relatedActivitiesSyncRetriesInARow != maxTriesInARow) {
                    getRelatedActivitiesSync();
                    return;
                }
                relatedActivitiesSyncRetriesInARow = 0;
                // The count persists across restarts until a success zeroes it.
                preferences.edit().putLong(mContext.getString(R.string.rel_act_syncFail), preferences.getLong(mContext.getString(R.string.rel_act_syncFail), 0) + 1).apply();
                // Ten or more failed rounds with no success between them start XMPPService with
                // the error_sync extra.
                if (preferences.getLong(mContext.getString(R.string.rel_act_syncFail), 0) >= 10) {
                    Intent restartService = new Intent(mContext, XMPPService.class);

                    restartService.setAction(mContext.getString(R.string.bootAction));
                    restartService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    restartService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(restartService);
                }
            }

            // Reached only on a final success or a fifth failure in a row.
            Intent broadcastIntent = new Intent(ACTION_REQUEST_RESULT);
            broadcastIntent.putExtra(EXTRA_REQUEST_ID, idRequest);
            broadcastIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
            broadcastIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_RELATED_ACTIVITIES);
            mContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Handles a related-incidents reply the same way, using rel_inc_syncFail and the
     * SYNC_RELATED_INCIDENTS broadcast.
     */
    private void handleRelatedIncSyncInfo(int code, Bundle response) {
        int resultCode = code;
        Intent originalIntent = response.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (null != originalIntent) {
            long idRequest = originalIntent.getLongExtra(REQUEST_ID, 0);
            // The key is freed first so paging and retries can send.
            mPendingRequests.remove(relatedIncidentsHashKey);
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            // More pages: request again and stop here without a broadcast.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getRelatedIncidentsSync();
                return;
            }

            // Success resets the streak and the failed-round count.
            if (resultCode == HttpURLConnection.HTTP_OK || resultCode == -1) {
                relatedIncidentsSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.rel_inc_syncFail), 0).apply();
                // The re-run flag set by a duplicate call is served here.
                if (mRetryRelatedIncSync) {
                    mRetryRelatedIncSync = false;
                    getRelatedIncidentsSync();
                }
            } else {
                // Failures one to four resend; the fifth resets the counter and records a round.
                relatedIncidentsSyncRetriesInARow++;
                if (relatedIncidentsSyncRetriesInARow != maxTriesInARow) {
                    getRelatedIncidentsSync();
                    return;
                }
                relatedIncidentsSyncRetriesInARow = 0;
                // Adds one failed round; apply makes it visible to the read below at once.
                preferences.edit().putLong(mContext.getString(R.string.rel_inc_syncFail), preferences.getLong(mContext.getString(R.string.rel_inc_syncFail), 0) + 1).apply();
                // At ten rounds or more XMPPService is started with the error_sync extra.
                if (preferences.getLong(mContext.getString(R.string.rel_inc_syncFail), 0) >= 10) {
                    Intent restartService = new Intent(mContext, XMPPService.class);

                    restartService.setAction(mContext.getString(R.string.bootAction));
                    restartService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    restartService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(restartService);
                }
            }

            // The result broadcast is unordered, and its value is SYNC_RELATED_INCIDENTS.
            Intent broadcastIntent = new Intent(ACTION_REQUEST_RESULT);
            broadcastIntent.putExtra(EXTRA_REQUEST_ID, idRequest);
            broadcastIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
            broadcastIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_RELATED_INCIDENTS);
            mContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Handles an activity-document reply with page, success, retry and failed-round steps. It uses
     * act_doc_syncFail and broadcasts SYNC_DOCUMENTS_ACTIVITY.
     */
    private void handleActivityDocumentSyncInfo(int code, Bundle response) {
        int resultCode = code;
        Intent originalIntent = response.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (null != originalIntent) {
            long idRequest = originalIntent.getLongExtra(REQUEST_ID, 0);
            // The key is freed first so the re-calls below send rather than only setting the flag.
            mPendingRequests.remove(activityDocumentSyncHashKey);
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            // The next page is fetched at once; the broadcast waits for the last page.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getActivityDocumentSync();
                return;
            }

            // Success zeroes activityDocSyncRetriesInARow and the persisted act_doc_syncFail.
            if (resultCode == HttpURLConnection.HTTP_OK || resultCode == -1) {
                activityDocSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.act_doc_syncFail), 0).apply();
                // One extra run serves a call that arrived while this request was out.
                if (mRetryActivityDocumentSync) {
                    mRetryActivityDocumentSync = false;
                    getActivityDocumentSync();
                }
            } else {
                // The streak grows by one; only when it reaches 5 does the code fall through to
                // record a failed round.
                activityDocSyncRetriesInARow++;
                if (activityDocSyncRetriesInARow != maxTriesInARow) {
                    getActivityDocumentSync();
                    return;
                }
                activityDocSyncRetriesInARow = 0;
                // The persisted count grows by one per failed round of five.
                preferences.edit().putLong(mContext.getString(R.string.act_doc_syncFail), preferences.getLong(mContext.getString(R.string.act_doc_syncFail), 0) + 1).apply();
                // Ten or more rounds start XMPPService; the count is left as it is, so later
                // rounds start it again.
                if (preferences.getLong(mContext.getString(R.string.act_doc_syncFail), 0) >= 10) {
                    Intent restartService = new Intent(mContext, XMPPService.class);

                    restartService.setAction(mContext.getString(R.string.bootAction));
                    restartService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    restartService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    mContext.startService(restartService);
                }
            }

            // The broadcast reports the final code for this activity-document sync.
            Intent broadcastIntent = new Intent(ACTION_REQUEST_RESULT);
            broadcastIntent.putExtra(EXTRA_REQUEST_ID, idRequest);
            broadcastIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
            broadcastIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_DOCUMENTS_ACTIVITY);
            mContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Handles an activity-comment reply, with failed rounds under act_comm_syncFail and the
     * SYNC_ACTIVITY_COMMENTS broadcast.
     */
    private void handleActivityCommentSyncInfo(int code, Bundle response) {
        int resultCode = code;

        Intent originalIntent = response.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (null != originalIntent) {
            long idRequest = originalIntent.getLongExtra(REQUEST_ID, 0);
            // The key is removed before anything else, so getActivityCommentSync can send its
            // follow-up request.
            mPendingRequests.remove(activityCommentHashKey);
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            // Paging goes straight to the next request, with no broadcast and no counter change.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getActivityCommentSync();
                return;
            }

            // Success ends the streak and clears the failed-round count.
            if (resultCode == HttpURLConnection.HTTP_OK || resultCode == -1) {
                activityCommentSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.act_comm_syncFail), 0).apply();
                // A call made during this request is served by one more sync.
                if (mRetryActivityCommentSync) {
                    mRetryActivityCommentSync = false;
                    getActivityCommentSync();
                }
            } else {
                // Failures one to four resend at once; the fifth stops and records a round.
                activityCommentSyncRetriesInARow++;
                if (activityCommentSyncRetriesInARow != maxTriesInARow) {
                    getActivityCommentSync();
                    return;
                }
                activityCommentSyncRetriesInARow = 0;
                // One failed round added; the next line reads the updated value.
                preferences.edit().putLong(mContext.getString(R.string.act_comm_syncFail), preferences.getLong(mContext.getString(R.string.act_comm_syncFail), 0) + 1).apply();
                // From ten rounds on, every failed round starts XMPPService with the error_sync
                // extra.
                if (preferences.getLong(mContext.getString(R.string.act_comm_syncFail), 0) >= 10) {
                    Intent restartService = new Intent(mContext, XMPPService.class);

                    restartService.setAction(mContext.getString(R.string.bootAction));
                    restartService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    restartService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    mContext.startService(restartService);
                }
            }

            // Unordered result broadcast with the final code.
            Intent broadcastIntent = new Intent(ACTION_REQUEST_RESULT);
            broadcastIntent.putExtra(EXTRA_REQUEST_ID, idRequest);
            broadcastIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
            broadcastIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_ACTIVITY_COMMENTS);
            mContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Handles a pending-messages reply. Because getPendingSync can list its key twice, each reply
     * removes just one occurrence. Failed rounds go under pending_syncFail, and the broadcast is
     * SYNC_PENDING_MESSAGES.
     */
    private void handlePendingSync(int code, Bundle response) {
        int resultCode = code;

        Intent originalIntent = response.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (null != originalIntent) {
            long idRequest = originalIntent.getLongExtra(REQUEST_ID, 0);
            // List.remove takes away only the first occurrence, so a second in-flight pending
            // request keeps the key listed until its own reply.
            mPendingRequests.remove(pendingsHashKey);
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            // More pages: getPendingSync sends at once, whatever the key state, and no broadcast
            // is made yet.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getPendingSync();
                return;
            }

            // Success zeroes the streak and the persisted count.
            if (resultCode == HttpURLConnection.HTTP_OK || resultCode == -1) {
                pendingSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.pending_syncFail), 0).apply();
                // The flag set by an overlapping getPendingSync call causes one more request here.
                if (mRetryPendingSync) {
                    mRetryPendingSync = false;
                    getPendingSync();
                }
            } else {
                // Failures one to four resend; the fifth records a failed round.
                pendingSyncRetriesInARow++;
                if (pendingSyncRetriesInARow != maxTriesInARow) {
                    getPendingSync();
                    return;
                }
                pendingSyncRetriesInARow = 0;
                // The persisted count grows by one per five failures in a row.
                preferences.edit().putLong(mContext.getString(R.string.pending_syncFail), preferences.getLong(mContext.getString(R.string.pending_syncFail), 0) + 1).apply();
                // At ten or more rounds XMPPService is started with the error_sync extra.
                if (preferences.getLong(mContext.getString(R.string.pending_syncFail), 0) >= 10) {
                    Intent restartService = new Intent(mContext, XMPPService.class);

                    restartService.setAction(mContext.getString(R.string.bootAction));
                    restartService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    restartService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    mContext.startService(restartService);
                }
            }

            // The result broadcast carries the final code.
            Intent broadcastIntent = new Intent(ACTION_REQUEST_RESULT);
            broadcastIntent.putExtra(EXTRA_REQUEST_ID, idRequest);
            broadcastIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
            broadcastIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_PENDING_MESSAGES);
            mContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Handles an event reply. Unlike the other list handlers, a next-page code and failures one to
     * four return without a new request or broadcast. Only the fifth failure in a row and success
     * reach the broadcast.
     */
    private void handleEventsSync(int resultCode, Bundle resultData) {
        Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (originalIntent != null) {
            final long requestID = originalIntent.getLongExtra(REQUEST_ID, 0L);
            // The key is freed, so a later getEventSync call can send again.
            mPendingRequests.remove(eventHashKey);

            //we get the preferences
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // The next-page code ends handling here; no further page is requested by this method
            // and nothing is broadcast.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE.intValue()) {
                return;
            } else if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                // Each failure raises the streak; the request is not resent here.
                eventSyncRetriesInARow++;
                //we want to sync with retry
                if (eventSyncRetriesInARow == maxTriesInARow) {
                    // On the fifth failure in a row the streak resets and one failed round is
                    // recorded.
                    eventSyncRetriesInARow = 0;
                    SharedPreferences.Editor editor = pref.edit();
                    // The new value is applied before the threshold check below reads it.
                    editor.putLong(mContext.getString(R.string.event_syncFail), pref.getLong(mContext.getString(R.string.event_syncFail), 0) + 1).apply();
                    //after too many failed syncs we notify the XMPP service
                    if (pref.getLong(mContext.getString(R.string.event_syncFail), 0) >= 10) {
                        // Ten or more failed rounds start XMPPService with bootAction and the
                        // error_sync extra.
                        Intent actionAnswer = new Intent(mContext, XMPPService.class);
                        actionAnswer.setAction(mContext.getString(R.string.bootAction));
                        actionAnswer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionAnswer.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(actionAnswer);
                    }
                } else {
                    // Failures one to four end here silently, leaving the streak counting.
                    return;
                }

            } else {
                SharedPreferences.Editor editor = pref.edit();
                // Success clears the streak and the persisted event_syncFail count.
                eventSyncRetriesInARow = 0;
                editor.putLong(mContext.getString(R.string.event_syncFail), 0).apply();
                // After a success with the flag set, the flag is cleared and one extra event sync
                // is started.
                if (mRetryEventSync) {
                    mRetryEventSync = false;
                    getEventSync();
                }
            }
            //done everything then broadcast
            final Intent sendRequest = new Intent(ACTION_REQUEST_RESULT);
            // The broadcast carries the request ID and the final code under SYNC_EVENTS.
            sendRequest.putExtra(EXTRA_REQUEST_ID, requestID);
            sendRequest.putExtra(EXTRA_RESULT_CODE, resultCode);
            sendRequest.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_EVENTS);
            mContext.sendBroadcast(sendRequest);
        }
    }

    /**
     * Handles a tiles reply with the usual page, success, retry and failed-round steps. It uses
     * tiles_syncFail and broadcasts SYNC_TILES.
     */
    private void handleTilesSync(int resultCode, Bundle resultData) {
        Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (originalIntent != null) {
            final long requestID = originalIntent.getLongExtra(REQUEST_ID, 0L);
            // The key is removed first, so the getTilesSync calls below are not blocked.
            mPendingRequests.remove(tilesHashKey);

            //we get the preferences
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // More pages: fetch the next one now, and broadcast only after the last.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE.intValue()) {
                //asking for the next page
                getTilesSync();
                return;
            } else if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                // Failures one to four resend at once through the else branch below.
                tilesSyncRetriesInARow++;
                //we want to sync with retry
                if (tilesSyncRetriesInARow == maxTriesInARow) {
                    // The fifth failure in a row resets the streak and counts one failed round.
                    tilesSyncRetriesInARow = 0;
                    SharedPreferences.Editor editor = pref.edit();
                    // apply updates memory at once, so the threshold read sees this increment.
                    editor.putLong(mContext.getString(R.string.tiles_syncFail), pref.getLong(mContext.getString(R.string.tiles_syncFail), 0) + 1).apply();
                    //after too many failed syncs we notify the XMPP service
                    if (pref.getLong(mContext.getString(R.string.tiles_syncFail), 0) >= 10) {
                        // Ten or more rounds start XMPPService with the error_sync extra, and
                        // again on every later round until a success.
                        Intent actionAnswer = new Intent(mContext, XMPPService.class);
                        actionAnswer.setAction(mContext.getString(R.string.bootAction));
                        actionAnswer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionAnswer.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(actionAnswer);
                    }
                } else {
                    // Below the limit the request is sent again and no broadcast is made.
                    getTilesSync();
                    return;
                }

            } else {
                SharedPreferences.Editor editor = pref.edit();
                tilesSyncRetriesInARow = 0;
                editor.putLong(mContext.getString(R.string.tiles_syncFail), 0).apply();
                // One more sync runs if a call came in during this request.
                if (mRetryTilesSync) {
                    mRetryTilesSync = false;
                    getTilesSync();
                }
            }
            //done everything then broadcast
            final Intent sendRequest = new Intent(ACTION_REQUEST_RESULT);
            // The result is broadcast only on success or a fifth failure in a row.
            sendRequest.putExtra(EXTRA_REQUEST_ID, requestID);
            sendRequest.putExtra(EXTRA_RESULT_CODE, resultCode);
            sendRequest.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_TILES);
            mContext.sendBroadcast(sendRequest);
        }
    }

    /**
     * Handles an incident-comment reply with failed rounds under inc_comm_syncFail and the
     * SYNC_INCIDENT_COMMENTS broadcast.
     */
    private void handleIncidentCommentSyncInfo(int resultCode, Bundle resultData) {
        Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (originalIntent != null) {
            final long requestID = originalIntent.getLongExtra(REQUEST_ID, 0L);
            // The key is removed first so getIncidentCommentSync can send its follow-up request.
            mPendingRequests.remove(incidentCommentHashKey);

            //we get the preferences
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // The next page is requested at once and the broadcast is left for later.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE.intValue()) {
                //asking for the next page
                getIncidentCommentSync();
                return;
            } else if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                // The streak grows on each failure; at 5 it falls into the failed-round branch.
                incidentCommentSyncRetriesInARow++;

                //we want to sync with retry
                if (incidentCommentSyncRetriesInARow == maxTriesInARow) {
                    // The streak resets so the next failure starts a new round of five.
                    incidentCommentSyncRetriesInARow = 0;
                    SharedPreferences.Editor editor = pref.edit();
                    // Adds one persisted failed round, read again right below.
                    editor.putLong(mContext.getString(R.string.inc_comm_syncFail), pref.getLong(mContext.getString(R.string.inc_comm_syncFail), 0) + 1).apply();
                    //after too many failed syncs we notify the XMPP service
                    if (pref.getLong(mContext.getString(R.string.inc_comm_syncFail), 0) >= 10) {
                        // Ten or more rounds start XMPPService with the error_sync extra.
                        Intent actionAnswer = new Intent(mContext, XMPPService.class);
                        actionAnswer.setAction(mContext.getString(R.string.bootAction));
                        actionAnswer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionAnswer.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(actionAnswer);
                    }
                } else {
                    // Failures one to four resend without a broadcast.
                    getIncidentCommentSync();
                    return;
                }
            } else {
                SharedPreferences.Editor editor = pref.edit();
                incidentCommentSyncRetriesInARow = 0;
                editor.putLong(mContext.getString(R.string.inc_comm_syncFail), 0).apply();
                // A duplicate call during this request is served by one extra sync.
                if (mRetryIncidentCommentSync) {
                    mRetryIncidentCommentSync = false;
                    getIncidentCommentSync();
                }
            }
            //done everything then broadcast
            final Intent sendRequest = new Intent(ACTION_REQUEST_RESULT);
            sendRequest.putExtra(EXTRA_REQUEST_ID, requestID);
            sendRequest.putExtra(EXTRA_RESULT_CODE, resultCode);
            sendRequest.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_INCIDENT_COMMENTS);
            mContext.sendBroadcast(sendRequest);
        }
    }

    /**
     * Handles an incident-participants reply with failed rounds under inc_part_syncFail and the
     * SYNC_INCIDENT_PARTICIPANTS broadcast.
     */
    private void handleIncidentParticipantsSyncInfo(int resultCode, Bundle resultData) {
        Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (originalIntent != null) {
            final long requestID = originalIntent.getLongExtra(REQUEST_ID, 0L);
            // The key is freed so paging, retry and re-run calls can send.
            mPendingRequests.remove(incidentParticipantsHashKey);

            //we get the preferences
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // More pages: request at once and skip the broadcast.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE.intValue()) {
                //asking for the next page
                getIncidentParticipantsSync();
                return;
            } else if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                // Each failure adds to the streak toward maxTriesInARow.
                incidentParticipantsSyncRetriesInARow++;

                //we want to sync with retry
                if (incidentParticipantsSyncRetriesInARow == maxTriesInARow) {
                    // The fifth failure in a row resets the streak and records one round.
                    incidentParticipantsSyncRetriesInARow = 0;
                    SharedPreferences.Editor editor = pref.edit();
                    // The persisted count grows by one.
                    editor.putLong(mContext.getString(R.string.inc_part_syncFail), pref.getLong(mContext.getString(R.string.inc_part_syncFail), 0) + 1).apply();
                    //after too many failed syncs we notify the XMPP service
                    if (pref.getLong(mContext.getString(R.string.inc_part_syncFail), 0) >= 10) {
                        // At ten or more rounds XMPPService is started with the error_sync extra.
                        Intent actionAnswer = new Intent(mContext, XMPPService.class);
                        actionAnswer.setAction(mContext.getString(R.string.bootAction));
                        actionAnswer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionAnswer.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(actionAnswer);
                    }
                } else {
                    // Failures one to four are resent immediately.
                    getIncidentParticipantsSync();
                    return;
                }
            } else {
                SharedPreferences.Editor editor = pref.edit();
                incidentParticipantsSyncRetriesInARow = 0;
                editor.putLong(mContext.getString(R.string.inc_part_syncFail), 0).apply();
                // A call that arrived during this request triggers one more sync.
                if (mRetryIncidentParticipantSync) {
                    mRetryIncidentParticipantSync = false;
                    getIncidentParticipantsSync();

                }
            }
            //done everything then broadcast
            final Intent sendRequest = new Intent(ACTION_REQUEST_RESULT);
            sendRequest.putExtra(EXTRA_REQUEST_ID, requestID);
            sendRequest.putExtra(EXTRA_RESULT_CODE, resultCode);
            sendRequest.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_INCIDENT_PARTICIPANTS);
            mContext.sendBroadcast(sendRequest);
        }
    }

    /**
     * Handles a highlighted-activities reply with failed rounds under act_high_syncFail and the
     * SYNC_ACTIVITY_HIGHLIGHTED broadcast.
     */
    private void handleActivityHighlightsSyncInfo(int resultCode, Bundle resultData) {
        Log.d(TAG, "handleActivityHighlightsSyncInfo");
        Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (originalIntent != null) {
            final long requestID = originalIntent.getLongExtra(REQUEST_ID, 0L);
            // Removing the key first lets getActivityHighlightsSync send during paging and
            // retries.
            mPendingRequests.remove(activityHighlightedHashKey);

            //we get the preferences
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // The next page is fetched at once, with no broadcast.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE.intValue()) {
                //asking for the next page
                getActivityHighlightsSync();
                return;
            } else if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                // The failure streak grows; the fifth in a row records a failed round.
                activityHighlightedSyncRetriesInARow++;

                //we want to sync with retry
                if (activityHighlightedSyncRetriesInARow == maxTriesInARow) {
                    // The streak resets so counting restarts after this round.
                    activityHighlightedSyncRetriesInARow = 0;
                    SharedPreferences.Editor editor = pref.edit();
                    // One failed round is added to the persisted count.
                    editor.putLong(mContext.getString(R.string.act_high_syncFail), pref.getLong(mContext.getString(R.string.act_high_syncFail), 0) + 1).apply();
                    //after too many failed syncs we notify the XMPP service
                    if (pref.getLong(mContext.getString(R.string.act_high_syncFail), 0) >= 10) {
                        // Ten or more rounds start XMPPService with the error_sync extra.
                        Intent actionAnswer = new Intent(mContext, XMPPService.class);
                        actionAnswer.setAction(mContext.getString(R.string.bootAction));
                        actionAnswer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionAnswer.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(actionAnswer);
                    }
                } else {
                    // Failures one to four resend without a broadcast.
                    getActivityHighlightsSync();
                    return;
                }

            } else {
                SharedPreferences.Editor editor = pref.edit();
                activityHighlightedSyncRetriesInARow = 0;
                editor.putLong(mContext.getString(R.string.act_high_syncFail), 0).apply();
                // One extra sync serves a call that came in during this request.
                if (mRetryActivityHighlightedSync) {
                    mRetryActivityHighlightedSync = false;
                    getActivityHighlightsSync();
                }
            }
            //done everything then broadcast
            final Intent sendRequest = new Intent(ACTION_REQUEST_RESULT);
            sendRequest.putExtra(EXTRA_REQUEST_ID, requestID);
            sendRequest.putExtra(EXTRA_RESULT_CODE, resultCode);
            sendRequest.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_ACTIVITY_HIGHLIGHTED);
            mContext.sendBroadcast(sendRequest);
        }
    }

    /**
     * Handles an activity-participants reply with failed rounds under act_part_syncFail and the
     * SYNC_ACTIVITY_PARTICIPANTS broadcast.
     */
    private void handleActivityParticipantsSyncInfo(int resultCode, Bundle resultData) {
        Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (originalIntent != null) {
            final long requestID = originalIntent.getLongExtra(REQUEST_ID, 0L);
            // The key is freed so the re-calls below are not blocked.
            mPendingRequests.remove(activityParticipantsHashKey);

            //we get the preferences
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // Another page: request it now, broadcast later.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE.intValue()) {
                //asking for the next page
                getActivityParticipantsSync();
                return;
            } else if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                // Each failure raises the streak toward the limit of 5.
                activityParticipantsSyncRetriesInARow++;

                //we want to sync with retry
                if (activityParticipantsSyncRetriesInARow == maxTriesInARow) {
                    // The fifth failure in a row resets the streak and records one round.
                    activityParticipantsSyncRetriesInARow = 0;
                    SharedPreferences.Editor editor = pref.edit();
                    // The persisted count grows by one per round of five.
                    editor.putLong(mContext.getString(R.string.act_part_syncFail), pref.getLong(mContext.getString(R.string.act_part_syncFail), 0) + 1).apply();
                    //after too many failed syncs we notify the XMPP service
                    if (pref.getLong(mContext.getString(R.string.act_part_syncFail), 0) >= 10) {
                        // At ten rounds or more XMPPService is started with the error_sync extra.
                        Intent actionAnswer = new Intent(mContext, XMPPService.class);
                        actionAnswer.setAction(mContext.getString(R.string.bootAction));
                        actionAnswer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionAnswer.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(actionAnswer);
                    }
                } else {
                    // Failures one to four resend immediately.
                    getActivityParticipantsSync();
                    return;
                }
            } else {
                SharedPreferences.Editor editor = pref.edit();
                activityParticipantsSyncRetriesInARow = 0;
                editor.putLong(mContext.getString(R.string.act_part_syncFail), 0).apply();
                // A duplicate call made during this request is served now.
                if (mRetryActivityParticipantSync) {
                    mRetryActivityParticipantSync = false;
                    getActivityParticipantsSync();


                }
            }
            //done everything then broadcast
            final Intent sendRequest = new Intent(ACTION_REQUEST_RESULT);
            sendRequest.putExtra(EXTRA_REQUEST_ID, requestID);
            sendRequest.putExtra(EXTRA_RESULT_CODE, resultCode);
            sendRequest.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_ACTIVITY_PARTICIPANTS);
            mContext.sendBroadcast(sendRequest);
        }
    }

    /**
     * Handles an incident-document reply with failed rounds under inc_doc_syncFail and the
     * SYNC_DOCUMENTS_INCIDENCE broadcast.
     */
    private void handleIncidenceDocumentSyncInfo(int resultCode, Bundle resultData) {
        Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (originalIntent != null) {
            final long requestID = originalIntent.getLongExtra(REQUEST_ID, 0L);
            // The key is freed first so getIncidenceDocumentSync can send.
            mPendingRequests.remove(incidenceDocumentSyncHashKey);

            //we get the preferences
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // More pages are fetched at once, before any broadcast.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE.intValue()) {
                //asking for the next page
                getIncidenceDocumentSync();
                return;
            } else if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                // The streak grows; reaching 5 records a failed round.
                incidentDocSyncRetriesInARow++;

                //we want to sync with retry
                if (incidentDocSyncRetriesInARow == maxTriesInARow) {
                    // The streak resets after the fifth failure in a row.
                    incidentDocSyncRetriesInARow = 0;
                    SharedPreferences.Editor editor = pref.edit();
                    // Adds one persisted failed round.
                    editor.putLong(mContext.getString(R.string.inc_doc_syncFail), pref.getLong(mContext.getString(R.string.inc_doc_syncFail), 0) + 1).apply();
                    //after too many failed syncs we notify the XMPP service
                    if (pref.getLong(mContext.getString(R.string.inc_doc_syncFail), 0) >= 10) {
                        // Ten or more rounds start XMPPService with the error_sync extra.
                        Intent actionAnswer = new Intent(mContext, XMPPService.class);
                        actionAnswer.setAction(mContext.getString(R.string.bootAction));
                        actionAnswer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionAnswer.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(actionAnswer);
                    }
                } else {
                    // Failures one to four are resent without a broadcast.
                    getIncidenceDocumentSync();
                    return;
                }
            } else {
                SharedPreferences.Editor editor = pref.edit();
                incidentDocSyncRetriesInARow = 0;
                editor.putLong(mContext.getString(R.string.inc_doc_syncFail), 0).apply();
                // One more sync runs for a call that arrived meanwhile.
                if (mRetryIncidentDocumentSync) {
                    mRetryIncidentDocumentSync = false;
                    getIncidenceDocumentSync();

                }
            }
            //done everything then broadcast
            final Intent sendRequest = new Intent(ACTION_REQUEST_RESULT);
            sendRequest.putExtra(EXTRA_REQUEST_ID, requestID);
            sendRequest.putExtra(EXTRA_RESULT_CODE, resultCode);
            sendRequest.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_DOCUMENTS_INCIDENCE);
            mContext.sendBroadcast(sendRequest);
        }
    }

    /**
     * Handles an emplacement reply with failed rounds under emp_syncFail and the SYNC_EMPLACEMENTS
     * broadcast.
     */
    private void handleEmplacementSyncInfo(int resultCode, Bundle resultData) {
        Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (originalIntent != null) {
            final long requestID = originalIntent.getLongExtra(REQUEST_ID, 0L);
            // The key goes first so getEmplacementSync is not turned into a flag-only call below.
            mPendingRequests.remove(emplacementSyncHashKey);

            //we get the preferences
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // More pages: request again and return.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE.intValue()) {
                //asking for the next page
                getEmplacementSync();
                return;
            } else if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                // The failure streak grows; five in a row make one round.
                emplacementSyncRetriesInARow++;

                //we want to sync with retry
                if (emplacementSyncRetriesInARow == maxTriesInARow) {
                    // The streak resets after the fifth failure.
                    emplacementSyncRetriesInARow = 0;
                    SharedPreferences.Editor editor = pref.edit();
                    // One failed round is added to the persisted count.
                    editor.putLong(mContext.getString(R.string.emp_syncFail), pref.getLong(mContext.getString(R.string.emp_syncFail), 0) + 1).apply();
                    //after too many failed syncs we notify the XMPP service
                    if (pref.getLong(mContext.getString(R.string.emp_syncFail), 0) >= 10) {
                        // Ten or more rounds start XMPPService with the error_sync extra.
                        Intent actionAnswer = new Intent(mContext, XMPPService.class);
                        actionAnswer.setAction(mContext.getString(R.string.bootAction));
                        actionAnswer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionAnswer.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(actionAnswer);
                    }
                } else {
                    // Failures one to four resend immediately.
                    getEmplacementSync();
                    return;
                }
            } else {
                SharedPreferences.Editor editor = pref.edit();
                emplacementSyncRetriesInARow = 0;
                editor.putLong(mContext.getString(R.string.emp_syncFail), 0).apply();
                // A duplicate call made during this request is served by one extra sync.
                if (mRetryEmplacementSync) {
                    mRetryEmplacementSync = false;
                    getEmplacementSync();
                }
            }
            //done everything then broadcast
            final Intent sendRequest = new Intent(ACTION_REQUEST_RESULT);
            sendRequest.putExtra(EXTRA_REQUEST_ID, requestID);
            sendRequest.putExtra(EXTRA_RESULT_CODE, resultCode);
            sendRequest.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_EMPLACEMENTS);
            mContext.sendBroadcast(sendRequest);
        }
    }

	/**
	 * Handles a department reply with failed rounds under dep_syncFail and the SYNC_DEPARTMENTS
	 * broadcast.
	 */
	private void handleDepartmentSyncInfo(int httpResultCode,
			Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

		if (original != null) {

			long requestID = original.getLongExtra(REQUEST_ID, 0);

			// The key is removed first, so getDepartmentSync below sends and does not just set
			// mRetryDepartmentSync.
			mPendingRequests.remove(departmentSyncHashKey);

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			// More pages: fetch the next one and return before any broadcast.
			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getDepartmentSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					// Success zeroes the streak and the persisted dep_syncFail.
					departmentSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.dep_syncFail),
									0).apply();

					// Run the sync again if a retry was requested
					if (mRetryDepartmentSync) {
						mRetryDepartmentSync = false;

						getDepartmentSync();

					}

				} else {
					// The sync failed: retry it

					departmentSyncRetriesInARow++;

					// Example: the streak went from 4 to 5 on this failure, so the round ends; at
					// 1 to 4 the else branch resends.
					if (departmentSyncRetriesInARow == maxTriesInARow) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						departmentSyncRetriesInARow = 0;

						/*
						 * A department sync failed, notify in preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.dep_syncFail),
										preferences
												.getLong(
														mContext.getString(R.string.dep_syncFail),
														0) + 1).apply();

						// The read sees the increment just applied; ten or more rounds start
						// XMPPService.
						if (preferences
								.getLong(mContext.getString(R.string.dep_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						// Below the limit the sync is resent and the broadcast is skipped.
						getDepartmentSync();
						return;

					}

				}

			}

			// The result broadcast carries SYNC_DEPARTMENTS and the final code.
			Intent intent = new Intent(ACTION_REQUEST_RESULT);
			intent.putExtra(EXTRA_REQUEST_ID, requestID);
			intent.putExtra(EXTRA_RESULT_CODE, httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_DEPARTMENTS);
			mContext.sendBroadcast(intent);

		}

		return;
	}

	/**
	 * Handles a project-status reply. It pages and retries like the others, but it has no re-run
	 * flag to check after success. Failed rounds go under proj_status_syncFail, and the broadcast
	 * is SYNC_PROJECT_STATUS.
	 */
	private void handleProjectStatusSyncInfo(int httpResultCode,
			Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

		if (original != null) {

			long requestID = original.getLongExtra(REQUEST_ID, 0);

			// The key is freed so getProjectStatusSync can send its next page or retry.
			mPendingRequests.remove(projectStatusHashKey);

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			// More pages: request again now.
			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getProjectStatusSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					// Success zeroes the streak and the persisted count; nothing else is re-run.
					projectStatusSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.proj_status_syncFail),
									0).apply();

				} else {
					// The sync failed: retry it

					projectStatusSyncRetriesInARow++;

					// The fifth failure in a row records a failed round; earlier ones resend.
					if (projectStatusSyncRetriesInARow == maxTriesInARow) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						projectStatusSyncRetriesInARow = 0;

						/*
						 * A project status sync failed, notify in preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.proj_status_syncFail),
										preferences
												.getLong(mContext.getString(R.string.proj_status_syncFail),
														0) + 1).apply();

						// Ten or more rounds start XMPPService with the error_sync extra.
						if (preferences
								.getLong(mContext.getString(R.string.proj_status_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						// Failures one to four are resent immediately.
						getProjectStatusSync();
						return;

					}

				}

			}

			// The broadcast reports the final status code.
			Intent intent = new Intent(ACTION_REQUEST_RESULT);
			intent.putExtra(EXTRA_REQUEST_ID, requestID);
			intent.putExtra(EXTRA_RESULT_CODE, httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_PROJECT_STATUS);
			mContext.sendBroadcast(intent);

		}

		return;
	}

	/**
	 * Only a failed result, meaning anything other than HTTP_OK or -1, calls logoutFromSystem, up to
	 * maxTriesInARow failures in a row. A successful result, or a bundle without the original
	 * intent, does nothing further.
	 */
	private void handleLogout(int httpResultCode, Bundle resultData) {

		// The bundle must carry the original intent; otherwise the reply is ignored and the
		// counter is not touched.
		Intent original = (Intent) resultData
				.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

		if (original != null) {

			// The pre-increment runs only for failures, because && stops early. Example: failures
			// raise the counter to 1 through 4 and each resends; the fifth makes it 5, which is
			// not below 5, so the else branch resets it.
			if (httpResultCode != HttpURLConnection.HTTP_OK
					&& httpResultCode != -1 && ++logoutRetriesInARow < maxTriesInARow) {

				logoutFromSystem();

			} else {
				// Reached on success or on the fifth failure in a row; either way the streak
				// starts over.
				logoutRetriesInARow = 0;
			}

			return;
		}

	}

	/**
	 * Handles a project-participants reply with failed rounds under proj_part_syncFail and the
	 * SYNC_PROJECT_PARTICIPANTS broadcast.
	 */
	private void handleProjectParticipantsSyncInfo(int httpResultCode,
			Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

		if (original != null) {

			long requestID = original.getLongExtra(REQUEST_ID, 0);

			// The key is removed first, so getProjectParticipantsSync below sends.
			mPendingRequests.remove(projectParticipantsHashKey);

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			// More pages: fetch now, broadcast later.
			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getProjectParticipantsSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					// Success clears the streak and the persisted count.
					projectParticipantsSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.proj_part_syncFail),
									0).apply();

					// Run the sync again if a retry was requested
					if (mRetryProjectParticipantSync) {
						// The flag is cleared before the call, so the new request does not trigger
						// another re-run by itself.
						mRetryProjectParticipantSync = false;

						getProjectParticipantsSync();

					}

				} else {
					// The sync failed: retry it

					projectParticipantsSyncRetriesInARow++;

					// The fifth failure in a row ends the round; failures one to four resend in
					// the else branch.
					if (projectParticipantsSyncRetriesInARow == maxTriesInARow) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						projectParticipantsSyncRetriesInARow = 0;

						/*
						 * A project participants sync failed, notify in
						 * preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.proj_part_syncFail),
										preferences
												.getLong(mContext.getString(R.string.proj_part_syncFail),
														0) + 1).apply();

						// Ten or more failed rounds with no success between start XMPPService.
						if (preferences
								.getLong(mContext.getString(R.string.proj_part_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						// Below the limit the sync is resent without a broadcast.
						getProjectParticipantsSync();
						return;

					}

				}

			}

			Intent intent = new Intent(ACTION_REQUEST_RESULT);
			intent.putExtra(EXTRA_REQUEST_ID, requestID);
			intent.putExtra(EXTRA_RESULT_CODE, httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_PROJECT_PARTICIPANTS);
			mContext.sendBroadcast(intent);

		}

		return;
	}

	/**
	 * Handles a document-mention reply, calling getDocumentMentionsSync for pages, retries and
	 * re-runs. Failed rounds go under mention_syncFail, and the broadcast is SYNC_MENTIONS.
	 */
	private void handleMentionsSyncInfo(int httpResultCode, Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

		if (original != null) {

			long requestID = original.getLongExtra(REQUEST_ID, 0);

			// The key is removed first so getDocumentMentionsSync is not blocked.
			mPendingRequests.remove(mentionHashKey);

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			// More pages: request again and return.
			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getDocumentMentionsSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					// Success zeroes the streak and the persisted count.
					mentionSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.mention_syncFail),
									0).apply();

					// Run the sync again if a retry was requested
					if (mRetryMentionSync) {
						// The flag is cleared, then one more mention sync runs.
						mRetryMentionSync = false;

						getDocumentMentionsSync();

					}

				} else {
					// The sync failed: retry it

					mentionSyncRetriesInARow++;

					// Five failures in a row end the round; failures one to four resend.
					if (mentionSyncRetriesInARow == maxTriesInARow) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						mentionSyncRetriesInARow = 0;

						/*
						 * A mention sync failed, notify in preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.mention_syncFail),
										preferences
												.getLong(mContext.getString(R.string.mention_syncFail),
														0) + 1).apply();

						// Ten or more rounds start XMPPService with the error_sync extra.
						if (preferences
								.getLong(mContext.getString(R.string.mention_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						// Immediate resend for failures one to four.
						getDocumentMentionsSync();
						return;

					}

				}

			}

			Intent intent = new Intent(ACTION_REQUEST_RESULT);
			intent.putExtra(EXTRA_REQUEST_ID, requestID);
			intent.putExtra(EXTRA_RESULT_CODE, httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_MENTIONS);
			mContext.sendBroadcast(intent);

		}

		return;

	}

	/**
	 * Handles a comment-mention reply with failed rounds under comment_mention_syncFail and the
	 * SYNC_COMM_MENTIONS broadcast.
	 */
	private void handleCommentMentionsSyncInfo(int httpResultCode,
			Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

		if (original != null) {

			long requestID = original.getLongExtra(REQUEST_ID, 0);

			// The key is freed before any follow-up request.
			mPendingRequests.remove(commentMentionHashKey);

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			// More pages: fetch the next now.
			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getCommentMentionsSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					// Success resets the streak and the persisted count.
					commentMentionSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.comment_mention_syncFail),
									0).apply();

					// Run the sync again if a retry was requested
					if (mRetryCommentMentionSync) {
						// A call that came in meanwhile is served by one extra sync.
						mRetryCommentMentionSync = false;

						getCommentMentionsSync();

					}

				} else {
					// The sync failed: retry it

					commentMentionSyncRetriesInARow++;

					// The fifth failure in a row records one failed round.
					if (commentMentionSyncRetriesInARow == maxTriesInARow) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						commentMentionSyncRetriesInARow = 0;

						/*
						 * A comment mention sync failed, notify in preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.comment_mention_syncFail),
										preferences
												.getLong(mContext.getString(R.string.comment_mention_syncFail),
														0) + 1).apply();

						// Ten or more rounds start XMPPService with the error_sync extra.
						if (preferences
								.getLong(mContext.getString(R.string.comment_mention_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						// Failures one to four resend without a broadcast.
						getCommentMentionsSync();
						return;

					}

				}

			}

			Intent intent = new Intent(ACTION_REQUEST_RESULT);
			intent.putExtra(EXTRA_REQUEST_ID, requestID);
			intent.putExtra(EXTRA_RESULT_CODE, httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_COMM_MENTIONS);
			mContext.sendBroadcast(intent);

		}

		return;

	}

	/**
	 * Handles a chat-mention reply with failed rounds under chat_mention_syncFail and the
	 * SYNC_CHAT_MENTIONS broadcast.
	 */
	private void handleChatMentionsSyncInfo(int httpResultCode,
			Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

		if (original != null) {

			long requestID = original.getLongExtra(REQUEST_ID, 0);

			// The key is removed first so getChatMentionsSync below sends.
			mPendingRequests.remove(chatMentionHashKey);

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			// More pages: request again before any broadcast.
			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getChatMentionsSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					// Success clears the streak and the persisted count.
					chatMentionSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.chat_mention_syncFail),
									0).apply();

					// Run the sync again if a retry was requested
					if (mRetryChatMentionSync) {
						// One more chat-mention sync serves a duplicate call.
						mRetryChatMentionSync = false;

						getChatMentionsSync();

					}

				} else {
					// The sync failed: retry it

					chatMentionSyncRetriesInARow++;

					// Five failures in a row end the round and add to the persisted count.
					if (chatMentionSyncRetriesInARow == maxTriesInARow) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						chatMentionSyncRetriesInARow = 0;

						/*
						 * A chat mention sync failed, notify in preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.chat_mention_syncFail),
										preferences
												.getLong(mContext.getString(R.string.chat_mention_syncFail),
														0) + 1).apply();

						// Ten or more rounds start XMPPService with the error_sync extra.
						if (preferences
								.getLong(mContext.getString(R.string.chat_mention_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						// Failures one to four resend immediately.
						getChatMentionsSync();
						return;

					}

				}

			}

			Intent intent = new Intent(ACTION_REQUEST_RESULT);
			intent.putExtra(EXTRA_REQUEST_ID, requestID);
			intent.putExtra(EXTRA_RESULT_CODE, httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_CHAT_MENTIONS);
			mContext.sendBroadcast(intent);

		}

		return;
	}

	/**
	 * Handles a chat reply with failed rounds under chat_syncFail and the SYNC_CHATS broadcast.
	 */
	private void handleChatSyncInfo(int httpResultCode, Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

		if (original != null) {

			long requestID = original.getLongExtra(REQUEST_ID, 0);

			// The key is freed first, so getChatSync can send the next page or retry.
			mPendingRequests.remove(chatHashKey);

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			// More pages: fetch now.
			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getChatSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					// Success zeroes the streak and the persisted count.
					chatSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.chat_syncFail),
									0).apply();

					// Run the sync again if a retry was requested
					if (mRetryChatSync) {
						// A call made during this request is served by one more sync.
						mRetryChatSync = false;

						getChatSync();

					}

				} else {
					// The sync failed: retry it

					chatSyncRetriesInARow++;

					// The fifth failure in a row records a failed round.
					if (chatSyncRetriesInARow == maxTriesInARow) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						chatSyncRetriesInARow = 0;

						/*
						 * A chat sync failed, notify in preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.chat_syncFail),
										preferences
												.getLong(mContext.getString(R.string.chat_syncFail),
														0) + 1).apply();

						// Ten or more rounds start XMPPService with the error_sync extra.
						if (preferences
								.getLong(mContext.getString(R.string.chat_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						// Failures one to four are resent at once.
						getChatSync();
						return;

					}

				}

			}

			Intent intent = new Intent(ACTION_REQUEST_RESULT);
			intent.putExtra(EXTRA_REQUEST_ID, requestID);
			intent.putExtra(EXTRA_RESULT_CODE, httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_CHATS);
			mContext.sendBroadcast(intent);

		}

		return;
	}

	/**
	 * Handles an activity-status reply with failed rounds under act_status_syncFail and the
	 * SYNC_ACTIVITY_STATUS broadcast.
	 */
	private void handleActivityStatusSyncInfo(int httpResultCode,
			Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

		if (original != null) {

			long requestID = original.getLongExtra(REQUEST_ID, 0);

			// The key is removed first so getActivityStatusSync below sends.
			mPendingRequests.remove(activityStatusHashKey);

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			// More pages: request again now.
			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getActivityStatusSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					// Success resets the streak and the persisted count.
					activityStatusSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.act_status_syncFail),
									0).apply();

					// Run the sync again if a retry was requested
					if (mRetryActivityStatusSync) {
						// One more status sync serves a call that arrived meanwhile.
						mRetryActivityStatusSync = false;

						getActivityStatusSync();

					}

				} else {
					// The sync failed: retry it

					activityStatusSyncRetriesInARow++;

					// Five failures in a row end the round; earlier failures resend.
					if (activityStatusSyncRetriesInARow == maxTriesInARow) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						activityStatusSyncRetriesInARow = 0;

						/*
						 * An activity status sync failed, notify in preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.act_status_syncFail),
										preferences
												.getLong(mContext.getString(R.string.act_status_syncFail),
														0) + 1).apply();

						// Ten or more failed rounds start XMPPService with the error_sync extra.
						if (preferences
								.getLong(mContext.getString(R.string.act_status_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						// Immediate resend below the limit.
						getActivityStatusSync();
						return;

					}

				}

			}

			Intent intent = new Intent(ACTION_REQUEST_RESULT);
			intent.putExtra(EXTRA_REQUEST_ID, requestID);
			intent.putExtra(EXTRA_RESULT_CODE, httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_ACTIVITY_STATUS);
			mContext.sendBroadcast(intent);

		}

		return;
	}

	/**
	 * Handles a project-list reply with failed rounds under project_syncFail and the SYNC_PROJECTS
	 * broadcast. The new-project handler sends the same value, so receivers cannot tell the two
	 * apart by type.
	 */
	private void handleProjectSyncInfo(int httpResultCode, Bundle resultData) {

		Intent original = (Intent) resultData
				.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

		if (original != null) {

			long requestID = original.getLongExtra(REQUEST_ID, 0);

			// The key is freed so getProjectsSync below is not blocked.
			mPendingRequests.remove(projectHashKey);

			SharedPreferences preferences = this.mContext
					.getSharedPreferences(
							mContext.getString(R.string.PREFERENCES_EPCTRACKER),
							Context.MODE_PRIVATE);

			// More pages: fetch the next one now.
			if (httpResultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
				getProjectsSync();
				return;
			} else {
				if (httpResultCode == HttpURLConnection.HTTP_OK
						|| httpResultCode == -1) {

					// Success zeroes the streak and the persisted count.
					projectSyncRetriesInARow = 0;
					preferences
							.edit()
							.putLong(
									mContext.getString(R.string.project_syncFail),
									0).apply();

					// Run the sync again if a retry was requested
					if (mRetryProjectSync) {
						// A duplicate getProjectsSync call is served by one extra sync.
						mRetryProjectSync = false;

						getProjectsSync();

					}

				} else {
					// The sync failed: retry it

					projectSyncRetriesInARow++;

					// The fifth failure in a row records a failed round.
					if (projectSyncRetriesInARow == maxTriesInARow) {
						// Too many failed retries in a row: reset the counter
						// and record the failure

						projectSyncRetriesInARow = 0;

						/*
						 * A project sync failed, notify in preferences
						 */
						preferences
								.edit()
								.putLong(
										mContext.getString(R.string.project_syncFail),
										preferences
												.getLong(mContext.getString(R.string.project_syncFail),
														0) + 1).apply();

						// Ten or more rounds start XMPPService with the error_sync extra.
						if (preferences
								.getLong(mContext.getString(R.string.project_syncFail),
										0) >= 10) {
							// 10 SYNC FAILS IN A ROW
							Intent serviceIntent = new Intent(mContext,
									XMPPService.class);
							serviceIntent.setAction(mContext
									.getString(R.string.bootAction));
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							serviceIntent.putExtra(
									mContext.getString(R.string.actionXMPP),
									"error_sync");
							mContext.startService(serviceIntent);

						}
					} else {

						// Failures one to four resend without a broadcast.
						getProjectsSync();
						return;

					}

				}

			}

			Intent intent = new Intent(ACTION_REQUEST_RESULT);
			intent.putExtra(EXTRA_REQUEST_ID, requestID);
			intent.putExtra(EXTRA_RESULT_CODE, httpResultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_PROJECTS);
			mContext.sendBroadcast(intent);

		}

		return;
	}

    /**
     * Handles a cost-allocation reply. It returns at once without the original intent; otherwise
     * it pages, retries or re-runs, counts failed rounds under cost_allocations_mention_syncFail
     * and broadcasts SYNC_WO_ALLOCATIONS.
     */
    private void handleCostAllocationsSyncInfo(final int resultCode, Bundle resultData) {

        final Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

        // Without the original intent the key is not removed, so it stays listed.
        if (originalIntent == null) {
            return;
        }

        long requestId = originalIntent.getLongExtra(REQUEST_ID, 0L);
        // The key is removed before the re-calls below so they can send.
        mPendingRequests.remove(costAllocationHashKey);
        final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        // More pages: request again and return without a broadcast.
        if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
            getCostAllocationSync();
            return;
        }
        if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
            costAllocationsSyncRetriesInARow++;
            // Example: the streak at 1 to 4 resends; at 5 it resets and records a round.
            if(costAllocationsSyncRetriesInARow != maxTriesInARow) {
                getCostAllocationSync();
                return;
            }else{
                costAllocationsSyncRetriesInARow = 0;
                // The persisted count grows by one; apply makes the new value readable at once.
                preferences.edit().putLong(mContext.getString(R.string.cost_allocations_mention_syncFail), preferences.getLong(mContext.getString(R.string.cost_allocations_mention_syncFail), 0) + 1).apply();

                // Ten or more rounds start XMPPService with the error_sync extra.
                if (preferences.getLong(mContext.getString(R.string.cost_allocations_mention_syncFail), 0) >= 10) {
                    Intent sendErrorXmppService = new Intent(mContext, XMPPService.class);
                    sendErrorXmppService.setAction(mContext.getString(R.string.bootAction));
                    sendErrorXmppService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    sendErrorXmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(sendErrorXmppService);
                }
            }
        } else {
            // Success clears the streak and the persisted count.
            costAllocationsSyncRetriesInARow = 0;
            preferences.edit().putLong(mContext.getString(R.string.cost_allocations_mention_syncFail), 0).apply();

            // A call made during this request is served by one more sync.
            if (mRetryCostAllocationsSync) {
                mRetryCostAllocationsSync = false;
                getCostAllocationSync();
            }
        }

        // The broadcast carries the final code for allocations.
        Intent resultIntent = new Intent(ACTION_REQUEST_RESULT);
        resultIntent.putExtra(EXTRA_REQUEST_ID, requestId);
        resultIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
        resultIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_ALLOCATIONS);
        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Handles a cost-measure reply with failed rounds under cost_measures_mention_syncFail and the
     * SYNC_WO_MEASURES broadcast; a reply with no original intent is ignored.
     */
    private void handleCostMeasuresSyncInfo(final int resultCode, Bundle resultData) {

        final Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

        if (originalIntent == null) {
            return;
        }

        long requestId = originalIntent.getLongExtra(REQUEST_ID, 0L);
        // The key is freed so the re-calls below send.
        mPendingRequests.remove(costMeasuresHashKey);
        final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        // More pages: request again now.
        if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
            getCostMeasuresSync();
            return;
        }
        if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
            costMeasuresSyncRetriesInARow++;
            // Failures one to four resend; the fifth records a round.
            if(costMeasuresSyncRetriesInARow != maxTriesInARow) {
                getCostMeasuresSync();
                return;
            }else{
                costMeasuresSyncRetriesInARow = 0;
                // One failed round is added to the persisted count.
                preferences.edit().putLong(mContext.getString(R.string.cost_measures_mention_syncFail), preferences.getLong(mContext.getString(R.string.cost_measures_mention_syncFail), 0) + 1).apply();

                // Ten or more rounds start XMPPService.
                if (preferences.getLong(mContext.getString(R.string.cost_measures_mention_syncFail), 0) >= 10) {
                    Intent sendErrorXmppService = new Intent(mContext, XMPPService.class);
                    sendErrorXmppService.setAction(mContext.getString(R.string.bootAction));
                    sendErrorXmppService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    sendErrorXmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(sendErrorXmppService);
                }
            }
        } else {
            // Success resets the streak and the count.
            costMeasuresSyncRetriesInARow = 0;
            preferences.edit().putLong(mContext.getString(R.string.cost_measures_mention_syncFail), 0).apply();

            // One extra sync serves a duplicate call.
            if (mRetryCostMeasuresSync) {
                mRetryCostMeasuresSync = false;
                getCostMeasuresSync();
            }
        }

        Intent resultIntent = new Intent(ACTION_REQUEST_RESULT);
        resultIntent.putExtra(EXTRA_REQUEST_ID, requestId);
        resultIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
        resultIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_MEASURES);
        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Handles a cost-provider reply with failed rounds under cost_providers_syncFail and the
     * SYNC_WO_PROVIDERS broadcast.
     */
    private void handleCostProvidersSyncInfo(final int resultCode, Bundle resultData) {

        final Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

        if (originalIntent == null) {
            return;
        }

        long requestId = originalIntent.getLongExtra(REQUEST_ID, 0L);
        // The key is removed first so getCostProvidersSync below sends.
        mPendingRequests.remove(costProvidersHashKey);
        final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        // More pages: fetch now.
        if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
            getCostProvidersSync();
            return;
        }
        if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
            costProvidersSyncRetriesInARow++;
            // Below five failures in a row the request is resent without a broadcast.
            if(costProvidersSyncRetriesInARow != maxTriesInARow) {
                getCostProvidersSync();
                return;
            }else{
                costProvidersSyncRetriesInARow = 0;
                // The persisted count grows by one per round of five.
                preferences.edit().putLong(mContext.getString(R.string.cost_providers_syncFail), preferences.getLong(mContext.getString(R.string.cost_providers_syncFail), 0) + 1).apply();

                // Ten or more rounds start XMPPService with the error_sync extra.
                if (preferences.getLong(mContext.getString(R.string.cost_providers_syncFail), 0) >= 10) {
                    Intent sendErrorXmppService = new Intent(mContext, XMPPService.class);
                    sendErrorXmppService.setAction(mContext.getString(R.string.bootAction));
                    sendErrorXmppService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    sendErrorXmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(sendErrorXmppService);
                }
            }
        } else {
            // Success clears both counters.
            costProvidersSyncRetriesInARow = 0;
            preferences.edit().putLong(mContext.getString(R.string.cost_providers_syncFail), 0).apply();

            // A call that came in meanwhile is served now.
            if (mRetryCostProvidersSync) {
                mRetryCostProvidersSync = false;
                getCostProvidersSync();
            }
        }

        Intent resultIntent = new Intent(ACTION_REQUEST_RESULT);
        resultIntent.putExtra(EXTRA_REQUEST_ID, requestId);
        resultIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
        resultIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_PROVIDERS);
        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Handles a cost-participant reply with failed rounds under cost_participants_syncFail and the
     * SYNC_WO_PARTICIPANTS broadcast.
     */
    private void handleCostParticipantsSyncInfo(final int resultCode, Bundle resultData) {

        final Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

        if (originalIntent == null) {
            return;
        }

        long requestId = originalIntent.getLongExtra(REQUEST_ID, 0L);
        // The key is freed before any follow-up.
        mPendingRequests.remove(costParticipantsHashKey);
        final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        // More pages: request again.
        if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
            getCostParticipantsSync();
            return;
        }
        if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
            costParticipantsSyncRetriesInARow++;
            // Resend for failures one to four; the fifth ends the round.
            if(costParticipantsSyncRetriesInARow != maxTriesInARow) {
                getCostParticipantsSync();
                return;
            }else{
                costParticipantsSyncRetriesInARow = 0;
                // Adds one failed round.
                preferences.edit().putLong(mContext.getString(R.string.cost_participants_syncFail), preferences.getLong(mContext.getString(R.string.cost_participants_syncFail), 0) + 1).apply();

                // Ten or more rounds start XMPPService.
                if (preferences.getLong(mContext.getString(R.string.cost_participants_syncFail), 0) >= 10) {
                    Intent sendErrorXmppService = new Intent(mContext, XMPPService.class);
                    sendErrorXmppService.setAction(mContext.getString(R.string.bootAction));
                    sendErrorXmppService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    sendErrorXmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(sendErrorXmppService);
                }
            }
        } else {
            // Success resets the streak and the count.
            costParticipantsSyncRetriesInARow = 0;
            preferences.edit().putLong(mContext.getString(R.string.cost_participants_syncFail), 0).apply();

            // One extra sync for a duplicate call.
            if (mRetryCostParticipantsSync) {
                mRetryCostParticipantsSync = false;
                getCostParticipantsSync();
            }
        }

        Intent resultIntent = new Intent(ACTION_REQUEST_RESULT);
        resultIntent.putExtra(EXTRA_REQUEST_ID, requestId);
        resultIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
        resultIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_PARTICIPANTS);
        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Handles a cost-signature reply with failed rounds under cost_signatures_syncFail and the
     * SYNC_WO_SIGNATURES broadcast.
     */
    private void handleCostSignaturesSyncInfo(final int resultCode, Bundle resultData) {

        final Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

        if (originalIntent == null) {
            return;
        }

        long requestId = originalIntent.getLongExtra(REQUEST_ID, 0L);
        // The key is removed first so getCostSignaturesSync below sends.
        mPendingRequests.remove(costSignaturesHashKey);
        final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        // More pages: fetch the next now.
        if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
            getCostSignaturesSync();
            return;
        }
        if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
            costSignaturesSyncRetriesInARow++;
            // Failures one to four resend; the fifth records a round.
            if(costSignaturesSyncRetriesInARow != maxTriesInARow) {
                getCostSignaturesSync();
                return;
            }else{
                costSignaturesSyncRetriesInARow = 0;
                // The persisted count grows by one.
                preferences.edit().putLong(mContext.getString(R.string.cost_signatures_syncFail), preferences.getLong(mContext.getString(R.string.cost_signatures_syncFail), 0) + 1).apply();

                // Ten or more rounds start XMPPService with the error_sync extra.
                if (preferences.getLong(mContext.getString(R.string.cost_signatures_syncFail), 0) >= 10) {
                    Intent sendErrorXmppService = new Intent(mContext, XMPPService.class);
                    sendErrorXmppService.setAction(mContext.getString(R.string.bootAction));
                    sendErrorXmppService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    sendErrorXmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(sendErrorXmppService);
                }
            }
        } else {
            // Success clears both counters.
            costSignaturesSyncRetriesInARow = 0;
            preferences.edit().putLong(mContext.getString(R.string.cost_signatures_syncFail), 0).apply();

            // A duplicate call is served by one extra sync.
            if (mRetryCostSignaturesSync) {
                mRetryCostSignaturesSync = false;
                getCostSignaturesSync();
            }
        }

        Intent resultIntent = new Intent(ACTION_REQUEST_RESULT);
        resultIntent.putExtra(EXTRA_REQUEST_ID, requestId);
        resultIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
        resultIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_SIGNATURES);
        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Handles a cost-material reply with failed rounds under cost_materials_syncFail and the
     * SYNC_WO_MATERIALS broadcast.
     */
    private void handleCostMaterialsSyncInfo(final int resultCode, Bundle resultData) {

        final Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

        if (originalIntent == null) {
            return;
        }

        long requestId = originalIntent.getLongExtra(REQUEST_ID, 0L);
        // The key is freed so the calls below send.
        mPendingRequests.remove(costMaterialsHashKey);
        final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        // More pages: request again now.
        if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
            getCostMaterialsSync();
            return;
        }
        if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
            costMaterialsSyncRetriesInARow++;
            // Failures one to four resend; the fifth ends the round.
            if(costMaterialsSyncRetriesInARow != maxTriesInARow) {
                getCostMaterialsSync();
                return;
            }else{
                costMaterialsSyncRetriesInARow = 0;
                // One failed round is added.
                preferences.edit().putLong(mContext.getString(R.string.cost_materials_syncFail), preferences.getLong(mContext.getString(R.string.cost_materials_syncFail), 0) + 1).apply();

                // Ten or more rounds start XMPPService.
                if (preferences.getLong(mContext.getString(R.string.cost_materials_syncFail), 0) >= 10) {
                    Intent sendErrorXmppService = new Intent(mContext, XMPPService.class);
                    sendErrorXmppService.setAction(mContext.getString(R.string.bootAction));
                    sendErrorXmppService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    sendErrorXmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(sendErrorXmppService);
                }
            }
        } else {
            // Success resets the streak and the count.
            costMaterialsSyncRetriesInARow = 0;
            preferences.edit().putLong(mContext.getString(R.string.cost_materials_syncFail), 0).apply();

            // One more sync for a call made meanwhile.
            if (mRetryCostMaterialsSync) {
                mRetryCostMaterialsSync = false;
                getCostMaterialsSync();
            }
        }

        Intent resultIntent = new Intent(ACTION_REQUEST_RESULT);
        resultIntent.putExtra(EXTRA_REQUEST_ID, requestId);
        resultIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
        resultIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_MATERIALS);
        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Handles a cost-personnel reply with failed rounds under cost_personnel_syncFail and the
     * SYNC_WO_PERSONNEL broadcast.
     */
    private void handleCostPersonnelSyncInfo(final int resultCode, Bundle resultData) {

        final Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

        if (originalIntent == null) {
            return;
        }

        long requestId = originalIntent.getLongExtra(REQUEST_ID, 0L);
        // The key is removed first so getCostPersonnelSync below sends.
        mPendingRequests.remove(costPersonnelHashKey);
        final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        // More pages: fetch now.
        if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
            getCostPersonnelSync();
            return;
        }
        if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
            costPersonnelSyncRetriesInARow++;
            // Below five failures in a row the request is resent.
            if(costPersonnelSyncRetriesInARow != maxTriesInARow) {
                getCostPersonnelSync();
                return;
            }else{
                costPersonnelSyncRetriesInARow = 0;
                // The persisted count grows by one per round of five.
                preferences.edit().putLong(mContext.getString(R.string.cost_personnel_syncFail), preferences.getLong(mContext.getString(R.string.cost_personnel_syncFail), 0) + 1).apply();

                // Ten or more rounds start XMPPService with the error_sync extra.
                if (preferences.getLong(mContext.getString(R.string.cost_personnel_syncFail), 0) >= 10) {
                    Intent sendErrorXmppService = new Intent(mContext, XMPPService.class);
                    sendErrorXmppService.setAction(mContext.getString(R.string.bootAction));
                    sendErrorXmppService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    sendErrorXmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(sendErrorXmppService);
                }
            }
        } else {
            // Success clears both counters.
            costPersonnelSyncRetriesInARow = 0;
            preferences.edit().putLong(mContext.getString(R.string.cost_personnel_syncFail), 0).apply();

            // A duplicate call is served by one extra sync.
            if (mRetryCostPersonnelSync) {
                mRetryCostPersonnelSync = false;
                getCostPersonnelSync();
            }
        }

        Intent resultIntent = new Intent(ACTION_REQUEST_RESULT);
        resultIntent.putExtra(EXTRA_REQUEST_ID, requestId);
        resultIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
        resultIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_PERSONNEL);
        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Handles a cost-machinery reply with failed rounds under cost_machinery_syncFail and the
     * SYNC_WO_MACHINERY broadcast.
     */
    private void handleCostMachinerySyncInfo(final int resultCode, Bundle resultData) {

        final Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

        if (originalIntent == null) {
            return;
        }

        long requestId = originalIntent.getLongExtra(REQUEST_ID, 0L);
        // The key is freed before any follow-up.
        mPendingRequests.remove(costMachineryHashKey);
        final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        // More pages: request again now.
        if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
            getCostMachinerySync();
            return;
        }
        if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
            costMachinerySyncRetriesInARow++;
            // Failures one to four resend; the fifth records a round.
            if(costMachinerySyncRetriesInARow != maxTriesInARow) {
                getCostMachinerySync();
                return;
            }else{
                costMachinerySyncRetriesInARow = 0;
                // Adds one failed round.
                preferences.edit().putLong(mContext.getString(R.string.cost_machinery_syncFail), preferences.getLong(mContext.getString(R.string.cost_machinery_syncFail), 0) + 1).apply();

                // Ten or more rounds start XMPPService.
                if (preferences.getLong(mContext.getString(R.string.cost_machinery_syncFail), 0) >= 10) {
                    Intent sendErrorXmppService = new Intent(mContext, XMPPService.class);
                    sendErrorXmppService.setAction(mContext.getString(R.string.bootAction));
                    sendErrorXmppService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    sendErrorXmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(sendErrorXmppService);
                }
            }
        } else {
            // Success resets the streak and the count.
            costMachinerySyncRetriesInARow = 0;
            preferences.edit().putLong(mContext.getString(R.string.cost_machinery_syncFail), 0).apply();

            // One extra sync for a duplicate call.
            if (mRetryCostMachinerySync) {
                mRetryCostMachinerySync = false;
                getCostMachinerySync();
            }
        }

        Intent resultIntent = new Intent(ACTION_REQUEST_RESULT);
        resultIntent.putExtra(EXTRA_REQUEST_ID, requestId);
        resultIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
        resultIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_MACHINERY);
        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Handle assigned materials sync information.
     *
     * @param resultCode Result code of the work
     * @param resultData Result data
     */
    private void handleCostAssignedMaterialSyncInfo(int resultCode, Bundle resultData){
        // A reply without the original intent is skipped. Otherwise the key is freed, and the
        // reply follows the page, success, retry and failed-round steps under
        // cost_assigned_materials_syncFail.
        Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);

        if (originalIntent != null) {
            long requestId = originalIntent.getLongExtra(REQUEST_ID, 0);
            // The key is removed first so getCostAssignedMaterialSync below sends.
            mPendingRequests.remove(costAssignedMaterialsHashKey);
            SharedPreferences epctrackerPrefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // More pages: fetch now, no broadcast.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getCostAssignedMaterialSync();
                return;
            } else if (resultCode == HttpURLConnection.HTTP_OK || resultCode == -1) {
                // Success clears the streak and the persisted count.
                costAssignedMaterialsSyncRetriesInARow = 0;
                epctrackerPrefs.edit().putLong(mContext.getString(R.string.cost_assigned_materials_syncFail), 0).apply();
                if (mRetryCostAssignedMaterialsSync) {
                    // A call that came in meanwhile is served by one more sync.
                    mRetryCostAssignedMaterialsSync = false;
                    getCostAssignedMaterialSync();
                }
            } else {
                costAssignedMaterialsSyncRetriesInARow++;
                // The fifth failure in a row ends the round; earlier failures resend in the else
                // branch.
                if (costAssignedMaterialsSyncRetriesInARow == maxTriesInARow) {
                    costAssignedMaterialsSyncRetriesInARow = 0;
                    // The persisted count grows by one, read again on the next line.
                    epctrackerPrefs.edit().putLong(mContext.getString(R.string.cost_assigned_materials_syncFail),
                            (epctrackerPrefs.getLong(mContext.getString(R.string.cost_assigned_materials_syncFail), 0) + 1)).apply();
                    // Ten or more rounds start XMPPService with the error_sync extra.
                    if(epctrackerPrefs.getLong(mContext.getString(R.string.cost_assigned_materials_syncFail), 0) >= 10L){
                        Intent syncService = new Intent(mContext, XMPPService.class);
                        syncService.setAction(mContext.getString(R.string.bootAction));
                        syncService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        syncService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startService(syncService);
                    }
                } else {
                    // Failures one to four resend without a broadcast.
                    getCostAssignedMaterialSync();
                    return;
                }
            }

            // Send broadcast
            Intent broadCastResult = new Intent(ACTION_REQUEST_RESULT);
            // The broadcast value is SYNC_WO_ASSIGNED_MATERIALS.
            broadCastResult.putExtra(EXTRA_REQUEST_ID, requestId);
            broadCastResult.putExtra(EXTRA_RESULT_CODE, resultCode);
            broadCastResult.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_ASSIGNED_MATERIALS);

            // Send new broadcast
            mContext.sendBroadcast(broadCastResult);
        }
    }


    /**
     * Handles an assigned-personnel reply with failed rounds under
     * cost_assigned_personnel_syncFail and the SYNC_WO_ASSIGNED_PERSONNEL broadcast.
     */
    private void handleCostAssignedPersonnelSyncInfo(int resultCode, Bundle resultData){
        Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (originalIntent != null) {
            long requestId = originalIntent.getLongExtra(REQUEST_ID, 0);
            // The key is freed so paging and retries can send.
            mPendingRequests.remove(costAssignedPersonnelHashKey);
            SharedPreferences epctrackerPrefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // More pages: request again now.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getCostAssignedPersonnelSync();
                return;
            } else if (resultCode == HttpURLConnection.HTTP_OK || resultCode == -1) {
                // Success resets the streak and the count.
                costAssignedPersonnelSyncRetriesInARow = 0;
                epctrackerPrefs.edit().putLong(mContext.getString(R.string.cost_assigned_personnel_syncFail), 0).apply();
                if (mRetryCostAssignedPersonnelSync) {
                    // One extra sync for a duplicate call.
                    mRetryCostAssignedPersonnelSync = false;
                    getCostAssignedPersonnelSync();
                }
            } else {
                costAssignedPersonnelSyncRetriesInARow++;
                // Five failures in a row end the round.
                if (costAssignedPersonnelSyncRetriesInARow == maxTriesInARow) {
                    costAssignedPersonnelSyncRetriesInARow = 0;
                    // Adds one failed round to the persisted count.
                    epctrackerPrefs.edit().putLong(mContext.getString(R.string.cost_assigned_personnel_syncFail),
                            (epctrackerPrefs.getLong(mContext.getString(R.string.cost_assigned_personnel_syncFail), 0) + 1)).apply();
                    // Ten or more rounds start XMPPService.
                    if(epctrackerPrefs.getLong(mContext.getString(R.string.cost_assigned_personnel_syncFail), 0) >= 10L){
                        Intent syncService = new Intent(mContext, XMPPService.class);
                        syncService.setAction(mContext.getString(R.string.bootAction));
                        syncService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        syncService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startService(syncService);
                    }
                } else {
                    // Failures one to four resend immediately.
                    getCostAssignedPersonnelSync();
                    return;
                }
            }

            // Send broadcast
            Intent broadCastResult = new Intent(ACTION_REQUEST_RESULT);
            broadCastResult.putExtra(EXTRA_REQUEST_ID, requestId);
            broadCastResult.putExtra(EXTRA_RESULT_CODE, resultCode);
            broadCastResult.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_ASSIGNED_PERSONNEL);
            // Send new broadcast
            mContext.sendBroadcast(broadCastResult);
        }
    }


    /**
     * Handles an assigned-machinery reply with failed rounds under
     * cost_assigned_machinery_syncFail and the SYNC_WO_ASSIGNED_MACHINERY broadcast.
     */
    private void handleCostAssignedMachinerySyncInfo(int resultCode, Bundle resultData){
        Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (originalIntent != null) {
            long requestId = originalIntent.getLongExtra(REQUEST_ID, 0);
            // It removes the same costAssignedMachineryhashKey constant that
            // getCostAssignedMachinerySync added.
            mPendingRequests.remove(costAssignedMachineryhashKey);

            SharedPreferences epctrackerPrefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // More pages: fetch now.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getCostAssignedMachinerySync();
                return;
            } else if (resultCode == HttpURLConnection.HTTP_OK || resultCode == -1) {
                // Success clears both counters.
                costAssignedMachinerySyncRetriesInARow = 0;
                epctrackerPrefs.edit().putLong(mContext.getString(R.string.cost_assigned_machinery_syncFail), 0).apply();
                if (mRetryCostAssignedMachinerySync) {
                    // A call that came in meanwhile is served now.
                    mRetryCostAssignedMachinerySync = false;
                    getCostAssignedMachinerySync();
                }
            } else {
                costAssignedMachinerySyncRetriesInARow++;
                // The fifth failure in a row records a failed round.
                if (costAssignedMachinerySyncRetriesInARow == maxTriesInARow) {
                    costAssignedMachinerySyncRetriesInARow = 0;
                    // The persisted count grows by one.
                    epctrackerPrefs.edit().putLong(mContext.getString(R.string.cost_assigned_machinery_syncFail),
                            (epctrackerPrefs.getLong(mContext.getString(R.string.cost_assigned_machinery_syncFail), 0) + 1)).apply();
                    // Ten or more rounds start XMPPService with the error_sync extra.
                    if(epctrackerPrefs.getLong(mContext.getString(R.string.cost_assigned_machinery_syncFail), 0) >= 10L){
                        Intent syncService = new Intent(mContext, XMPPService.class);
                        syncService.setAction(mContext.getString(R.string.bootAction));
                        syncService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        syncService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startService(syncService);
                    }
                } else {
                    // Failures one to four resend without a broadcast.
                    getCostAssignedMachinerySync();
                    return;
                }
            }

            // Send broadcast
            Intent broadCastResult = new Intent(ACTION_REQUEST_RESULT);
            broadCastResult.putExtra(EXTRA_REQUEST_ID, requestId);
            broadCastResult.putExtra(EXTRA_RESULT_CODE, resultCode);
            broadCastResult.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_ASSIGNED_MACHINERY);
            // Send new broadcast
            mContext.sendBroadcast(broadCastResult);
        }
    }

    /**
     * Handles a cost work-order list reply with failed rounds under cost_work_orders_syncFail and
     * the SYNC_WO_WORK_ORDERS broadcast.
     */
    private void handleCostWorkOrdersSyncInfo(int resultCode, Bundle resultData){
        Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (originalIntent != null) {
            long requestId = originalIntent.getLongExtra(REQUEST_ID, 0);
            // The key is freed before any follow-up request.
            mPendingRequests.remove(costWorkOrdersHashKey);
            SharedPreferences epctrackerPrefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // More pages: request again now.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getCostWorkOrderSync();
                return;
            } else if (resultCode == HttpURLConnection.HTTP_OK || resultCode == -1) {
                // Success resets the streak and the count.
                costWorkOrderSyncRetriesInARow = 0;
                epctrackerPrefs.edit().putLong(mContext.getString(R.string.cost_work_orders_syncFail), 0).apply();
                if (mRetryCostWorkOrdersSync) {
                    // One extra sync for a duplicate call.
                    mRetryCostWorkOrdersSync = false;
                    getCostWorkOrderSync();
                }
            } else {
                costWorkOrderSyncRetriesInARow++;
                // The fifth failure in a row ends the round.
                if (costWorkOrderSyncRetriesInARow == maxTriesInARow) {
                    costWorkOrderSyncRetriesInARow = 0;
                    // Adds one failed round.
                    epctrackerPrefs.edit().putLong(mContext.getString(R.string.cost_work_orders_syncFail),
                            (epctrackerPrefs.getLong(mContext.getString(R.string.cost_work_orders_syncFail), 0) + 1)).apply();
                    // Ten or more rounds start XMPPService.
                    if(epctrackerPrefs.getLong(mContext.getString(R.string.cost_work_orders_syncFail), 0) >= 10L){
                        Intent syncService = new Intent(mContext, XMPPService.class);
                        syncService.setAction(mContext.getString(R.string.bootAction));
                        syncService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        syncService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startService(syncService);
                    }
                } else {
                    // Failures one to four resend immediately.
                    getCostWorkOrderSync();
                    return;
                }
            }

            // Send broadcast
            Intent broadCastResult = new Intent(ACTION_REQUEST_RESULT);
            broadCastResult.putExtra(EXTRA_REQUEST_ID, requestId);
            broadCastResult.putExtra(EXTRA_RESULT_CODE, resultCode);
            broadCastResult.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_WORK_ORDERS);
            // Send new broadcast
            mContext.sendBroadcast(broadCastResult);
        }
    }


    /**
     * Handles a new-work-order reply: resend on failure, or on success dequeue the finished ID,
     * send the next queued one and broadcast SYNC_WO_WORK_ORDERS. It keeps no persisted failure
     * count.
     */
    private void handleGetNewWorkOrderSync(int resultCode, Bundle resultData){
        Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (originalIntent != null) {
            long requestId = originalIntent.getLongExtra(REQUEST_ID, 0);
            // The key is removed first so the resend or next queued ID is sent and not queued
            // again.
            mPendingRequests.remove(costNewWorkOrderHashKey);
            // Any code other than 200 or -1 re-requests the same work order at once and returns
            // without a broadcast. After maxTriesInARow failures in a row the counter is reset and
            // the work order is not requested again here.
            if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                newWorkOrderSyncRetriesInARow++;
                // The failed ID comes from the original intent; WORK_ORDER_NOT_FOUND means none
                // came back and no resend is made.
                int workOrderId = originalIntent.getIntExtra(EXTRA_WORK_ORDER_ID, DBCostParts.WORK_ORDER_NOT_FOUND);
                // Example: the fifth failure in a row resets the counter and returns before the
                // queue step, so queued IDs wait for a later getNewWorkOrderSync call.
                if (newWorkOrderSyncRetriesInARow >= maxTriesInARow) {
                    newWorkOrderSyncRetriesInARow = 0;
                } else if (workOrderId != DBCostParts.WORK_ORDER_NOT_FOUND) {
                    getNewWorkOrderSync(workOrderId);
                }
                return;
            } else {
                if(mPendingCostsNewWorkOrderSyncId.contains(originalIntent.getIntExtra(EXTRA_WORK_ORDER_ID, DBCostParts.WORK_ORDER_NOT_FOUND))) {
                    // The Integer cast selects remove(Object), so the ID is removed by value and
                    // not treated as a list index.
                    mPendingCostsNewWorkOrderSyncId.remove((Integer) originalIntent.getIntExtra(EXTRA_WORK_ORDER_ID, DBCostParts.WORK_ORDER_NOT_FOUND));
                }
            }
            // A success ends the failure streak for new work orders.
            newWorkOrderSyncRetriesInARow = 0;

            if (mPendingCostsNewWorkOrderSyncId.size() > 0) {
                // The head is sent but stays queued until its own success.
                getNewWorkOrderSync(mPendingCostsNewWorkOrderSyncId.get(0));
            }

            // Send broadcast
            Intent broadCastResult = new Intent(ACTION_REQUEST_RESULT);
            // Same broadcast value as the work-order list sync.
            broadCastResult.putExtra(EXTRA_REQUEST_ID, requestId);
            broadCastResult.putExtra(EXTRA_RESULT_CODE, resultCode);
            broadCastResult.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_WORK_ORDERS);
            // Send new broadcast
            mContext.sendBroadcast(broadCastResult);
        }
    }

    /**
     * Handles a cost work-order project reply with the same queue logic as
     * handleGetNewWorkOrderSync, using project IDs in mPendingCostsNewProjectSyncId.
     */
    private void handleGetCostNewProjectWOSync(int resultCode, Bundle resultData){
        Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (originalIntent != null) {
            long requestId = originalIntent.getLongExtra(REQUEST_ID, 0);
            // The key is removed first so the resend or queued project is actually sent.
            mPendingRequests.remove(costNewProjectHashKey);
            if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                newWorOrderProjectSyncRetriesInARow++;
                // RAW_PROJECT_NOT_FOUND means the request carried no project ID, and no resend is
                // made.
                int projectId = originalIntent.getIntExtra(EXTRA_PROJECT_ID, DBProject.RAW_PROJECT_NOT_FOUND);
                // After the fifth failure in a row the counter resets and the method returns
                // without touching the queue.
                if (newWorOrderProjectSyncRetriesInARow >= maxTriesInARow) {
                    newWorOrderProjectSyncRetriesInARow = 0;
                } else if (projectId != DBProject.RAW_PROJECT_NOT_FOUND) {
                    getNewWorkOrderProjectSync(projectId);
                }
                return;
            } else {
                if(mPendingCostsNewProjectSyncId.contains(originalIntent.getIntExtra(EXTRA_PROJECT_ID, DBProject.RAW_PROJECT_NOT_FOUND))) {
                    // The Integer cast makes this remove by value, not by index.
                    mPendingCostsNewProjectSyncId.remove((Integer) originalIntent.getIntExtra(EXTRA_PROJECT_ID, DBProject.RAW_PROJECT_NOT_FOUND));
                }
            }
            // Success resets the failure streak before the next queued project goes out.
            newWorOrderProjectSyncRetriesInARow = 0;

            if (mPendingCostsNewProjectSyncId.size() > 0) {
                // Sends the queue head; it leaves the queue only when its own request succeeds.
                getNewWorkOrderProjectSync(mPendingCostsNewProjectSyncId.get(0));
            }

            // Send broadcast
            Intent broadCastResult = new Intent(ACTION_REQUEST_RESULT);
            broadCastResult.putExtra(EXTRA_REQUEST_ID, requestId);
            broadCastResult.putExtra(EXTRA_RESULT_CODE, resultCode);
            // The broadcast value is SYNC_WO_WORK_ORDERS, shared with the other work-order
            // handlers.
            broadCastResult.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_WORK_ORDERS);
            // Send new broadcast
            mContext.sendBroadcast(broadCastResult);
        }
    }

    /**
     * Handle project document tags sync information.
     * @param resultCode Result code of the work
     * @param resultData Result data
     */
    private void handleProjectDocumentTagsSyncInfo(int resultCode, Bundle resultData){
        // A reply without the original intent is skipped. Otherwise the key is freed and the reply
        // follows the page, success, retry and failed-round steps under
        // project_document_tag_syncFail.
        Intent originalIntent = resultData.getParcelable(EPCTrackerService.ORIGINAL_INTENT_EXTRA);
        if (originalIntent != null) {
            long requestId = originalIntent.getLongExtra(REQUEST_ID, 0);
            // The key is removed first so getProjectDocumentTagSync below sends.
            mPendingRequests.remove(projectDocumentTagHashKey);
            SharedPreferences epctrackerPrefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // More pages: fetch now, no broadcast.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getProjectDocumentTagSync();
                return;
            } else if (resultCode == HttpURLConnection.HTTP_OK || resultCode == -1) {
                // Success clears the streak and the persisted count.
                projectDocumentTagsSyncRetriesInARow = 0;
                epctrackerPrefs.edit().putLong(mContext.getString(R.string.project_document_tag_syncFail), 0).apply();
                if (mRetryProjectDocumentsTagsSync) {
                    // One extra sync serves a call made during this request.
                    mRetryProjectDocumentsTagsSync = false;
                    getProjectDocumentTagSync();
                }
            } else {
                projectDocumentTagsSyncRetriesInARow++;
                // The fifth failure in a row ends the round; earlier ones resend.
                if (projectDocumentTagsSyncRetriesInARow == maxTriesInARow) {
                    projectDocumentTagsSyncRetriesInARow = 0;
                    // The persisted count grows by one per round of five.
                    epctrackerPrefs.edit().putLong(mContext.getString(R.string.project_document_tag_syncFail),
                            (epctrackerPrefs.getLong(mContext.getString(R.string.project_document_tag_syncFail), 0) + 1)).apply();
                    // Ten or more rounds start XMPPService with the error_sync extra.
                    if (epctrackerPrefs.getLong(mContext.getString(R.string.project_document_tag_syncFail), 0) >= 10L) {
                        Intent syncService = new Intent(mContext, XMPPService.class);
                        syncService.setAction(mContext.getString(R.string.bootAction));
                        syncService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        syncService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(syncService);
                    }
                } else {
                    // Failures one to four are resent without a broadcast.
                    getProjectDocumentTagSync();
                    return;
                }
            }

            // Send broadcast
            Intent broadCastResult = new Intent(ACTION_REQUEST_RESULT);
            // The broadcast value is SYNC_PROJECT_DOCUMENT_TAGS, with the final code.
            broadCastResult.putExtra(EXTRA_REQUEST_ID, requestId);
            broadCastResult.putExtra(EXTRA_RESULT_CODE, resultCode);
            broadCastResult.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_PROJECT_DOCUMENT_TAGS);
            // Send new broadcast
            mContext.sendBroadcast(broadCastResult);
        }
    }

}
