package com.lanlenix.epctrackerapp.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes sync replies from EPCTrackerService. It follows paging, retries failed requests and
 * broadcasts results or progress. It uses mContext for preferences, services and broadcasts, so
 * that must be set before any reply arrives.
 */
public class EPCTrackerServiceHelper {

    private Context mContext;
    /**
     * These flags are static, so every helper instance shares them. Each one asks for one more run
     * of its sync after the next success.
     */
    private static boolean mRetryRelatedActSync = false;
    private static boolean mRetryRelatedIncSync = false;
    private static boolean mRetryIncidentSync = false;
    private static boolean mRetryActivitySync = false;
    private static boolean mRetryActivityDocumentSync = false;
    private static boolean mRetryActivityCommentSync = false;
    private static boolean mRetryPendingSync = false;
    /**
     * Names of syncs in flight. Each single-sync handler removes its entry as soon as any reply
     * arrives, whatever the code. The full sync removes its entry only at 100%.
     */
    private List<String> mPendingRequests = new ArrayList<>();
    /**
     * Static counts of consecutive failed replies per sync, shared by every instance. Each resets
     * on success or once its limit is reached.
     */
    private static int activitySyncRetriesInARow = 0, relatedActivitiesSyncRetriesInARow = 0, relatedIncidentsSyncRetriesInARow = 0,
            incidentSyncRetriesInARow = 0, allSyncRetriesInARow = 0, activityDocSyncRetriesInARow = 0, activityCommentSyncRetriesInARow = 0,
            pendingSyncRetriesInARow = 0;
    /**
     * Maps resource type to a finished flag for the full sync. Progress is the share of true
     * values.
     */
    private Map<Integer, Boolean> mPendingSyncs = new HashMap<>();
    /**
     * Set when a resource gives up in the full sync, and carried on the next progress broadcast.
     */
    private boolean mReturnWithErrors = false;

    /**
     * Handles one reply for the activity sync. A missing original intent makes the call a no-op:
     * nothing is removed, retried or broadcast.
     */
    private void handleActivitySyncInfo(int code, @NonNull Bundle response) {
        int resultCode = code;
        Intent originalIntent = response.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (null != originalIntent) {
            // A reply without a request id is reported with id 0.
            long idRequest = originalIntent.getLongExtra("REQUEST_ID", 0);
            mPendingRequests.remove("ACTIVITY_SYNC");
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            // A next-page code fetches the following page and returns early. No result is
            // broadcast, and the retry counter stays as it is until the last page answers.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getActivitySync();
                return;
            }

            // -1 is accepted as success alongside HTTP 200. Either one clears both the in-memory
            // streak and the persisted failure count.
            if (resultCode == 200 || resultCode == -1) {
                activitySyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.act_syncFail), 0).apply();
                // The flag is cleared before the new call, so a successful follow-up does not run
                // the sync again.
                if (mRetryActivitySync) {
                    mRetryActivitySync = false;
                    getActivitySync();
                }
            } else {

                // Failures 1 to 4 retry at once and return without broadcasting; only the fifth
                // reaches the code below. For example, five failed replies give one broadcast and
                // one persisted failure.
                activitySyncRetriesInARow++;
                if (activitySyncRetriesInARow != 5) {
                    getActivitySync();
                    return;
                }
                // Five failures in a row count as one failed sync; after ten, the XMPP service is restarted
                activitySyncRetriesInARow = 0;
                // apply() updates the in-memory preferences at once, so the read on the next line
                // already sees the incremented value.
                preferences.edit().putLong(mContext.getString(R.string.act_syncFail), preferences.getLong(mContext.getString(R.string.act_syncFail), 0) + 1).apply();
                // The persisted count resets only on success. The restart therefore fires on the
                // tenth failed sync (the fiftieth failed reply) and again on every further one
                // until a success.
                if (preferences.getLong(mContext.getString(R.string.act_syncFail), 0) >= 10) {
                    Intent restartService = new Intent(mContext, XMPPService.class);
                    restartService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    restartService.setAction(mContext.getString(R.string.bootAction));
                    restartService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    mContext.startService(restartService);
                }
            }

            Intent broadcastIntent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            broadcastIntent.putExtra("EXTRA_REQUEST_ID", idRequest);
            broadcastIntent.putExtra("EXTRA_RESULT_CODE", resultCode);
            broadcastIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_ACTIVITY);
            // This one is ordered, unlike the other sync results, so receivers get it one at a
            // time by priority and may stop it.
            mContext.sendOrderedBroadcast(broadcastIntent, null);
        }
    }

    /**
     * Handles one resource reply of the full sync. Each resource type is paged, retried and then
     * marked finished in mPendingSyncs on its own. A missing original intent makes the call a
     * no-op.
     */
    private void handleAllSyncInfo(int code, @NonNull Bundle response) {
        int resultCode = code;

        Intent originalIntent = response.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (null != originalIntent) {
            // The resource type defaults to 0 when absent, and it keys both the resubmitted
            // request and the progress map.
            Integer extras = originalIntent.getIntExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 0);
            long idRequest = originalIntent.getLongExtra("REQUEST_ID", 0);
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                // The next page is requested with the same method, resource type and request id,
                // and its reply comes back to this method.
                ResultReceiver serviceCallback = new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        handleAllSyncInfo(resultCode, resultData);
                    }
                };
                Intent serviceIntent = new Intent(mContext, EPCTrackerService.class);
                serviceIntent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
                serviceIntent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", extras);
                serviceIntent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", serviceCallback);
                serviceIntent.putExtra("REQUEST_ID", idRequest);
                mContext.startService(serviceIntent);
                return;
            }

            if (resultCode == 200 || resultCode == -1) {
                allSyncRetriesInARow = 0;
            } else {
                // The limit is checked before incrementing, so one resource is tried at most six
                // times: the first call plus five retries. After that it counts as finished, and
                // the broadcast carries the error flag.
                if (allSyncRetriesInARow >= 5) {
                    allSyncRetriesInARow = 0;
                    mReturnWithErrors = true;
                } else {
                    Log.v("EPCTrackerServiceHelper", "FALLO SYNC REINTENTAMOS " + extras + " CON CODE " + resultCode);
                    allSyncRetriesInARow++;
                    ResultReceiver serviceCallback = new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            handleAllSyncInfo(resultCode, resultData);
                        }
                    };
                    Intent serviceIntent = new Intent(mContext, EPCTrackerService.class);
                    serviceIntent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
                    serviceIntent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", extras);
                    serviceIntent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", serviceCallback);
                    serviceIntent.putExtra("REQUEST_ID", idRequest);
                    mContext.startService(serviceIntent);
                    return;
                }
            }

            Log.d("EPCTrackerServiceHelper", "handleAllSyncInfo, extras = " + extras);
            // Resources that gave up are also marked true, so progress counts finished attempts,
            // not successful ones.
            mPendingSyncs.put(extras, true);
            Integer progress;
            // Progress is the percentage of pending syncs already finished
            if (mPendingSyncs.containsValue(false)) {
                float total = (float) mPendingSyncs.size();
                int truesFrequency = Collections.frequency(mPendingSyncs.values(), true);
                double progressFloat = (truesFrequency / total) * 100.0;
                progress = (int) progressFloat;
            } else {
                progress = 100;
                mPendingRequests.remove("ALL_SYNC");
                SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
                preferences.edit().putBoolean(mContext.getString(R.string.allsync_pulltorefresh), false).apply();
            }
            // Progress is kept in preferences as well as broadcast, so the last value stays
            // readable after the broadcast is gone.
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            sharedPreferences.edit().putInt(mContext.getString(R.string.all_sync_progress), progress).apply();
            Intent broadcastIntent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_PROGRESS");
            broadcastIntent.putExtra("EXTRA_REQUEST_ID", idRequest);
            broadcastIntent.putExtra("EXTRA_PROGRESS", progress);
            broadcastIntent.putExtra("com.lanlenix.epctrackerapp.action.RETURN_WITH_ERROR", mReturnWithErrors);
            mContext.sendBroadcast(broadcastIntent);
            // The error flag is cleared after each broadcast, so it is reported once, on the
            // progress update that follows the failing resource.
            mReturnWithErrors = false;
        }
    }

    /**
     * Same flow as the activity sync, for incidences. A next page gets no broadcast, and four
     * failures retry at once. The fifth persists a failure, and the tenth persisted failure
     * restarts the XMPP service. The result goes out as a normal, unordered broadcast.
     */
    private void handleIncidenceSyncInfo(int code, Bundle response) {
        int resultCode = code;
        Intent originalIntent = response.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (null != originalIntent) {
            long idRequest = originalIntent.getLongExtra("REQUEST_ID", 0);
            mPendingRequests.remove("INCIDENCE_SYNC");
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getIncidenceSync();
                return;
            }

            if (resultCode == 200 || resultCode == -1) {
                incidentSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.inc_syncFail), 0).apply();
                if (mRetryIncidentSync) {
                    mRetryIncidentSync = false;
                    getIncidenceSync();
                }
            } else {
                incidentSyncRetriesInARow++;
                if (incidentSyncRetriesInARow != 5) {
                    getIncidenceSync();
                    return;
                }
                incidentSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.inc_syncFail), preferences.getLong(mContext.getString(R.string.inc_syncFail), 0) + 1).apply();
                if (preferences.getLong(mContext.getString(R.string.inc_syncFail), 0) >= 10) {
                    Intent restartService = new Intent(mContext, XMPPService.class);

                    restartService.setAction(mContext.getString(R.string.bootAction));
                    restartService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    restartService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(restartService);
                }
            }

            Intent broadcastIntent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            broadcastIntent.putExtra("EXTRA_REQUEST_ID", idRequest);
            broadcastIntent.putExtra("EXTRA_RESULT_CODE", resultCode);
            broadcastIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_INCIDENCE);
            mContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Same flow as the activity sync, for related activities, with its own streak and its own
     * persisted failure count under rel_act_syncFail.
     */
    private void handleRelatedActSyncInfo(int code, Bundle response) {
        int resultCode = code;

        Intent originalIntent = response.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (null != originalIntent) {
            long idRequest = originalIntent.getLongExtra("REQUEST_ID", 0);
            mPendingRequests.remove("RELATED_ACT_SYNC");
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getRelatedActivitiesSync();
                return;
            }

            if (resultCode == 200 || resultCode == -1) {
                relatedActivitiesSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.rel_act_syncFail), 0).apply();
                if (mRetryRelatedActSync) {
                    mRetryRelatedActSync = false;
                    getRelatedActivitiesSync();
                }
            } else {
                relatedActivitiesSyncRetriesInARow++;
                if (relatedActivitiesSyncRetriesInARow != 5) {
                    getRelatedActivitiesSync();
                    return;
                }
                relatedActivitiesSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.rel_act_syncFail), preferences.getLong(mContext.getString(R.string.rel_act_syncFail), 0) + 1).apply();
                if (preferences.getLong(mContext.getString(R.string.rel_act_syncFail), 0) >= 10) {
                    Intent restartService = new Intent(mContext, XMPPService.class);

                    restartService.setAction(mContext.getString(R.string.bootAction));
                    restartService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    restartService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(restartService);
                }
            }

            Intent broadcastIntent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            broadcastIntent.putExtra("EXTRA_REQUEST_ID", idRequest);
            broadcastIntent.putExtra("EXTRA_RESULT_CODE", resultCode);
            broadcastIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_RELATED_ACTIVITIES);
            mContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Same flow as the activity sync, for related incidents, with its own streak and its own
     * persisted failure count under rel_inc_syncFail.
     */
    private void handleRelatedIncSyncInfo(int code, Bundle response) {
        int resultCode = code;
        Intent originalIntent = response.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (null != originalIntent) {
            long idRequest = originalIntent.getLongExtra("REQUEST_ID", 0);
            mPendingRequests.remove("RELATED_INC_SYNC");
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getRelatedIncidentsSync();
                return;
            }

            if (resultCode == 200 || resultCode == -1) {
                relatedIncidentsSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.rel_inc_syncFail), 0).apply();
                if (mRetryRelatedIncSync) {
                    mRetryRelatedIncSync = false;
                    getRelatedIncidentsSync();
                }
            } else {
                relatedIncidentsSyncRetriesInARow++;
                if (relatedIncidentsSyncRetriesInARow != 5) {
                    getRelatedIncidentsSync();
                    return;
                }
                relatedIncidentsSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.rel_inc_syncFail), preferences.getLong(mContext.getString(R.string.rel_inc_syncFail), 0) + 1).apply();
                if (preferences.getLong(mContext.getString(R.string.rel_inc_syncFail), 0) >= 10) {
                    Intent restartService = new Intent(mContext, XMPPService.class);

                    restartService.setAction(mContext.getString(R.string.bootAction));
                    restartService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    restartService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(restartService);
                }
            }

            Intent broadcastIntent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            broadcastIntent.putExtra("EXTRA_REQUEST_ID", idRequest);
            broadcastIntent.putExtra("EXTRA_RESULT_CODE", resultCode);
            broadcastIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_RELATED_INCIDENTS);
            mContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Same flow as the activity sync, for activity documents, with its own streak and its own
     * persisted failure count under act_doc_syncFail.
     */
    private void handleActivityDocumentSyncInfo(int code, Bundle response) {
        int resultCode = code;
        Intent originalIntent = response.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (null != originalIntent) {
            long idRequest = originalIntent.getLongExtra("REQUEST_ID", 0);
            mPendingRequests.remove("ACTIVITY_DOCUMENY_SYNC");
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getActivityDocumentSync();
                return;
            }

            if (resultCode == 200 || resultCode == -1) {
                activityDocSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.act_doc_syncFail), 0).apply();
                if (mRetryActivityDocumentSync) {
                    mRetryActivityDocumentSync = false;
                    getActivityDocumentSync();
                }
            } else {
                activityDocSyncRetriesInARow++;
                if (activityDocSyncRetriesInARow != 5) {
                    getActivityDocumentSync();
                    return;
                }
                activityDocSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.act_doc_syncFail), preferences.getLong(mContext.getString(R.string.act_doc_syncFail), 0) + 1).apply();
                if (preferences.getLong(mContext.getString(R.string.act_doc_syncFail), 0) >= 10) {
                    Intent restartService = new Intent(mContext, XMPPService.class);

                    restartService.setAction(mContext.getString(R.string.bootAction));
                    restartService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    restartService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    mContext.startService(restartService);
                }
            }

            Intent broadcastIntent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            broadcastIntent.putExtra("EXTRA_REQUEST_ID", idRequest);
            broadcastIntent.putExtra("EXTRA_RESULT_CODE", resultCode);
            broadcastIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_DOCUMENTS_ACTIVITY);
            mContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Same flow as the activity sync, for activity comments, with its own streak and its own
     * persisted failure count under act_comm_syncFail.
     */
    private void handleActivityCommentSyncInfo(int code, Bundle response) {
        int resultCode = code;

        Intent originalIntent = response.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (null != originalIntent) {
            long idRequest = originalIntent.getLongExtra("REQUEST_ID", 0);
            mPendingRequests.remove("ACTIVITY_COMMENT_SYNC");
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getActivityCommentSync();
                return;
            }

            if (resultCode == 200 || resultCode == -1) {
                activityCommentSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.act_comm_syncFail), 0).apply();
                if (mRetryActivityCommentSync) {
                    mRetryActivityCommentSync = false;
                    getActivityCommentSync();
                }
            } else {
                activityCommentSyncRetriesInARow++;
                if (activityCommentSyncRetriesInARow != 5) {
                    getActivityCommentSync();
                    return;
                }
                activityCommentSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.act_comm_syncFail), preferences.getLong(mContext.getString(R.string.act_comm_syncFail), 0) + 1).apply();
                if (preferences.getLong(mContext.getString(R.string.act_comm_syncFail), 0) >= 10) {
                    Intent restartService = new Intent(mContext, XMPPService.class);

                    restartService.setAction(mContext.getString(R.string.bootAction));
                    restartService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    restartService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    mContext.startService(restartService);
                }
            }

            Intent broadcastIntent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            broadcastIntent.putExtra("EXTRA_REQUEST_ID", idRequest);
            broadcastIntent.putExtra("EXTRA_RESULT_CODE", resultCode);
            broadcastIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_ACTIVITY_COMMENTS);
            mContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Same flow as the activity sync, for pending messages, with its own streak and its own
     * persisted failure count under pending_syncFail.
     */
    private void handlePendingSync(int code, Bundle response) {
        int resultCode = code;

        Intent originalIntent = response.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (null != originalIntent) {
            long idRequest = originalIntent.getLongExtra("REQUEST_ID", 0);
            mPendingRequests.remove("PENDING_MESSAGES_SYNC");
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getPendingSync();
                return;
            }

            // Only 200 or -1 count as success; any other code, including other 2xx codes, counts
            // toward the five-failure streak.
            if (resultCode == 200 || resultCode == -1) {
                pendingSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.pending_syncFail), 0).apply();
                if (mRetryPendingSync) {
                    mRetryPendingSync = false;
                    getPendingSync();
                }
            } else {
                pendingSyncRetriesInARow++;
                if (pendingSyncRetriesInARow != 5) {
                    getPendingSync();
                    return;
                }
                pendingSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.pending_syncFail), preferences.getLong(mContext.getString(R.string.pending_syncFail), 0) + 1).apply();
                if (preferences.getLong(mContext.getString(R.string.pending_syncFail), 0) >= 10) {
                    Intent restartService = new Intent(mContext, XMPPService.class);

                    restartService.setAction(mContext.getString(R.string.bootAction));
                    restartService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    restartService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    mContext.startService(restartService);
                }
            }

            Intent broadcastIntent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            broadcastIntent.putExtra("EXTRA_REQUEST_ID", idRequest);
            broadcastIntent.putExtra("EXTRA_RESULT_CODE", resultCode);
            broadcastIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_PENDING_MESSAGES);
            mContext.sendBroadcast(broadcastIntent);
        }
    }
}
