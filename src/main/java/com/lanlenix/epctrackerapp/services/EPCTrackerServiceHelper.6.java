package com.lanlenix.epctrackerapp.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the result codes of the sync requests into next-page requests, retries, stored failure
 * counts and a SYNC_RESULT broadcast. Every handler follows the same pattern with its own request
 * key, in-memory counter, preference key and broadcast type.
 */
public class EPCTrackerServiceHelper {

    private Context mContext;

    /**
     * The retry flags are static as well. A handler reads its flag only after a successful result,
     * then clears it and starts that sync once more.
     */
    private static boolean mRetryTilesSync = false;

    private static boolean mRetryEmplacementSync = false;

    private static boolean mRetryEventSync = false;

    private static boolean mRetryIncidentParticipantSync = false;

    private static boolean mRetryActivityParticipantSync = false;

    private static boolean mRetryActivityHighlightedSync = false;

    private static boolean mRetryIncidentCommentSync = false;

    private static boolean mRetryIncidentDocumentSync = false;

    private List<String> mPendingRequests = new ArrayList<>();

    /**
     * These counters are static, so every instance of this helper in the process shares them. Each
     * is reset to 0 on a success and on the fifth failure in a row, so between results it stays in
     * 0..4.
     */
    private static int tilesSyncRetriesInARow = 0;
    private static int activityHighlightedSyncRetriesInARow = 0;
    private static int activityCommentSyncRetriesInARow = 0;
    private static int activityParticipantsSyncRetriesInARow = 0;
    private static int incidentCommentSyncRetriesInARow = 0;
    private static int incidentParticipantsSyncRetriesInARow = 0;
    private static int incidentDocSyncRetriesInARow = 0;
    private static int emplacementSyncRetriesInARow = 0;
    private static int eventSyncRetriesInARow = 0;

    /**
     * Handles event sync results with the same counters and thresholds as the other handlers, but
     * without following pages or re-requesting on failure.
     */
    private void handleEventsSync(int resultCode, Bundle resultData) {
        Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (originalIntent != null) {
            final long requestID = originalIntent.getLongExtra("REQUEST_ID", 0L);
            mPendingRequests.remove("EVENT_SYNC");

            //we get the preferences
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // In this handler a next-page result only returns. No further page is requested and
            // nothing is broadcast.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE.intValue()) {
                return;
            } else if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                eventSyncRetriesInARow++;
                //we want to sync with retry
                if (eventSyncRetriesInARow == 5) {
                    eventSyncRetriesInARow = 0;
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putLong(mContext.getString(R.string.event_syncFail), pref.getLong(mContext.getString(R.string.event_syncFail), 0) + 1).apply();
                    //after too many failed syncs we notify the XMPP service
                    if (pref.getLong(mContext.getString(R.string.event_syncFail), 0) >= 10) {
                        Intent actionAnswer = new Intent(mContext, XMPPService.class);
                        actionAnswer.setAction(mContext.getString(R.string.bootAction));
                        actionAnswer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionAnswer.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(actionAnswer);
                    }
                } else {
                    return;
                }

            } else {
                SharedPreferences.Editor editor = pref.edit();
                eventSyncRetriesInARow = 0;
                editor.putLong(mContext.getString(R.string.event_syncFail), 0).apply();
                // After a success with the flag set, the flag is only cleared, and no extra event
                // sync is started here.
                if (mRetryEventSync) {
                    mRetryEventSync = false;
                }
            }
            //done everything then broadcast
            final Intent sendRequest = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            sendRequest.putExtra("EXTRA_REQUEST_ID", requestID);
            sendRequest.putExtra("EXTRA_RESULT_CODE", resultCode);
            sendRequest.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_TILES);
            mContext.sendBroadcast(sendRequest);
        }
    }

    private void handleTilesSync(int resultCode, Bundle resultData) {
        Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        // Without the original intent nothing is done: no counter changes, no retry and no
        // broadcast.
        if (originalIntent != null) {
            // This falls back to 0 when the original intent carries no request id. The id is only
            // echoed back in the broadcast.
            final long requestID = originalIntent.getLongExtra("REQUEST_ID", 0L);
            // The key is removed whatever the result, including next-page and retry results that
            // start another request. It must match the string the request was queued under.
            mPendingRequests.remove("TILES_SYNC");

            //we get the preferences
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // For a next page, the following page is requested and the method returns. No
            // broadcast is sent, and the counters stay as they are until a later result.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE.intValue()) {
                //asking for the next page
                getTilesSync();
                return;
            } else if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                tilesSyncRetriesInARow++;
                //we want to sync with retry
                if (tilesSyncRetriesInARow == 5) {
                    tilesSyncRetriesInARow = 0;
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putLong(mContext.getString(R.string.tiles_syncFail), pref.getLong(mContext.getString(R.string.tiles_syncFail), 0) + 1).apply();
                    //after too many failed syncs we notify the XMPP service
                    if (pref.getLong(mContext.getString(R.string.tiles_syncFail), 0) >= 10) {
                        Intent actionAnswer = new Intent(mContext, XMPPService.class);
                        actionAnswer.setAction(mContext.getString(R.string.bootAction));
                        actionAnswer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionAnswer.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(actionAnswer);
                    }
                } else {
                    // The retry is requested before returning, so a failing sync keeps
                    // re-requesting until the fifth failure or a success ends the run.
                    getTilesSync();
                    return;
                }

            } else {
                SharedPreferences.Editor editor = pref.edit();
                tilesSyncRetriesInARow = 0;
                // A success clears both the in-memory run and the stored fail count, so the
                // notification threshold restarts from zero.
                editor.putLong(mContext.getString(R.string.tiles_syncFail), 0).apply();
                // The flag is cleared before the sync is started, so one set flag yields exactly
                // one extra run. The broadcast below still goes out for this result.
                if (mRetryTilesSync) {
                    mRetryTilesSync = false;
                    getTilesSync();
                }
            }
            //done everything then broadcast
            final Intent sendRequest = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            sendRequest.putExtra("EXTRA_REQUEST_ID", requestID);
            sendRequest.putExtra("EXTRA_RESULT_CODE", resultCode);
            sendRequest.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_TILES);
            mContext.sendBroadcast(sendRequest);
        }
    }

    /**
     * Same flow as handleTilesSync for incident comments, with the INCIDENT_COMMENT_SYNC key and
     * the inc_comm_syncFail stored count.
     */
    private void handleIncidentCommentSyncInfo(int resultCode, Bundle resultData) {
        Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (originalIntent != null) {
            final long requestID = originalIntent.getLongExtra("REQUEST_ID", 0L);
            mPendingRequests.remove("INCIDENT_COMMENT_SYNC");

            //we get the preferences
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE.intValue()) {
                //asking for the next page
                getIncidentCommentSync();
                return;
            } else if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                incidentCommentSyncRetriesInARow++;

                //we want to sync with retry
                if (incidentCommentSyncRetriesInARow == 5) {
                    incidentCommentSyncRetriesInARow = 0;
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putLong(mContext.getString(R.string.inc_comm_syncFail), pref.getLong(mContext.getString(R.string.inc_comm_syncFail), 0) + 1).apply();
                    //after too many failed syncs we notify the XMPP service
                    if (pref.getLong(mContext.getString(R.string.inc_comm_syncFail), 0) >= 10) {
                        Intent actionAnswer = new Intent(mContext, XMPPService.class);
                        actionAnswer.setAction(mContext.getString(R.string.bootAction));
                        actionAnswer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionAnswer.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(actionAnswer);
                    }
                } else {
                    getIncidentCommentSync();
                    return;
                }
            } else {
                SharedPreferences.Editor editor = pref.edit();
                incidentCommentSyncRetriesInARow = 0;
                editor.putLong(mContext.getString(R.string.inc_comm_syncFail), 0).apply();
                if (mRetryIncidentCommentSync) {
                    mRetryIncidentCommentSync = false;
                    getIncidentCommentSync();
                }
            }
            //done everything then broadcast
            final Intent sendRequest = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            sendRequest.putExtra("EXTRA_REQUEST_ID", requestID);
            sendRequest.putExtra("EXTRA_RESULT_CODE", resultCode);
            sendRequest.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_INCIDENT_COMMENTS);
            mContext.sendBroadcast(sendRequest);
        }
    }

    /**
     * Same flow as handleTilesSync for incident participants, with the INCIDENT_PARTICIPANTS_SYNC
     * key and the inc_part_syncFail stored count.
     */
    private void handleIncidentParticipantsSyncInfo(int resultCode, Bundle resultData) {
        Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (originalIntent != null) {
            final long requestID = originalIntent.getLongExtra("REQUEST_ID", 0L);
            mPendingRequests.remove("INCIDENT_PARTICIPANTS_SYNC");

            //we get the preferences
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE.intValue()) {
                //asking for the next page
                getIncidentParticipantsSync();
                return;
            } else if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                incidentParticipantsSyncRetriesInARow++;

                //we want to sync with retry
                if (incidentParticipantsSyncRetriesInARow == 5) {
                    incidentParticipantsSyncRetriesInARow = 0;
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putLong(mContext.getString(R.string.inc_part_syncFail), pref.getLong(mContext.getString(R.string.inc_part_syncFail), 0) + 1).apply();
                    //after too many failed syncs we notify the XMPP service
                    if (pref.getLong(mContext.getString(R.string.inc_part_syncFail), 0) >= 10) {
                        Intent actionAnswer = new Intent(mContext, XMPPService.class);
                        actionAnswer.setAction(mContext.getString(R.string.bootAction));
                        actionAnswer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionAnswer.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(actionAnswer);
                    }
                } else {
                    getIncidentParticipantsSync();
                    return;
                }
            } else {
                SharedPreferences.Editor editor = pref.edit();
                incidentParticipantsSyncRetriesInARow = 0;
                editor.putLong(mContext.getString(R.string.inc_part_syncFail), 0).apply();
                if (mRetryIncidentParticipantSync) {
                    mRetryIncidentParticipantSync = false;
                    getIncidentParticipantsSync();

                }
            }
            //done everything then broadcast
            final Intent sendRequest = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            sendRequest.putExtra("EXTRA_REQUEST_ID", requestID);
            sendRequest.putExtra("EXTRA_RESULT_CODE", resultCode);
            sendRequest.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_INCIDENT_PARTICIPANTS);
            mContext.sendBroadcast(sendRequest);
        }
    }

    /**
     * Same flow as handleTilesSync for highlighted activities, with the ACTIVITY_HIGHLIGHTED_SYNC
     * key and the act_high_syncFail stored count.
     */
    private void handleActivityHighlightsSyncInfo(int resultCode, Bundle resultData) {
        Log.d("EPCTrackerServiceHelper", "handleActivityHighlightsSyncInfo");
        Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (originalIntent != null) {
            final long requestID = originalIntent.getLongExtra("REQUEST_ID", 0L);
            mPendingRequests.remove("ACTIVITY_HIGHLIGHTED_SYNC");

            //we get the preferences
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE.intValue()) {
                //asking for the next page
                getActivityHighlightsSync();
                return;
            } else if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                activityHighlightedSyncRetriesInARow++;

                //we want to sync with retry
                if (activityHighlightedSyncRetriesInARow == 5) {
                    activityHighlightedSyncRetriesInARow = 0;
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putLong(mContext.getString(R.string.act_high_syncFail), pref.getLong(mContext.getString(R.string.act_high_syncFail), 0) + 1).apply();
                    //after too many failed syncs we notify the XMPP service
                    if (pref.getLong(mContext.getString(R.string.act_high_syncFail), 0) >= 10) {
                        Intent actionAnswer = new Intent(mContext, XMPPService.class);
                        actionAnswer.setAction(mContext.getString(R.string.bootAction));
                        actionAnswer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionAnswer.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(actionAnswer);
                    }
                } else {
                    getActivityHighlightsSync();
                    return;
                }

            } else {
                SharedPreferences.Editor editor = pref.edit();
                activityHighlightedSyncRetriesInARow = 0;
                editor.putLong(mContext.getString(R.string.act_high_syncFail), 0).apply();
                if (mRetryActivityHighlightedSync) {
                    mRetryActivityHighlightedSync = false;
                    getActivityHighlightsSync();
                }
            }
            //done everything then broadcast
            final Intent sendRequest = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            sendRequest.putExtra("EXTRA_REQUEST_ID", requestID);
            sendRequest.putExtra("EXTRA_RESULT_CODE", resultCode);
            sendRequest.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_ACTIVITY_HIGHLIGHTED);
            mContext.sendBroadcast(sendRequest);
        }
    }

    /**
     * Same flow as handleTilesSync for activity participants, with the ACTIVITY_PARTICIPANTS_SYNC
     * key and the act_part_syncFail stored count.
     */
    private void handleActivityParticipantsSyncInfo(int resultCode, Bundle resultData) {
        Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (originalIntent != null) {
            final long requestID = originalIntent.getLongExtra("REQUEST_ID", 0L);
            mPendingRequests.remove("ACTIVITY_PARTICIPANTS_SYNC");

            //we get the preferences
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE.intValue()) {
                //asking for the next page
                getActivityParticipantsSync();
                return;
            } else if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                activityParticipantsSyncRetriesInARow++;

                //we want to sync with retry
                if (activityParticipantsSyncRetriesInARow == 5) {
                    activityParticipantsSyncRetriesInARow = 0;
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putLong(mContext.getString(R.string.act_part_syncFail), pref.getLong(mContext.getString(R.string.act_part_syncFail), 0) + 1).apply();
                    //after too many failed syncs we notify the XMPP service
                    if (pref.getLong(mContext.getString(R.string.act_part_syncFail), 0) >= 10) {
                        Intent actionAnswer = new Intent(mContext, XMPPService.class);
                        actionAnswer.setAction(mContext.getString(R.string.bootAction));
                        actionAnswer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionAnswer.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(actionAnswer);
                    }
                } else {
                    getActivityParticipantsSync();
                    return;
                }
            } else {
                SharedPreferences.Editor editor = pref.edit();
                activityParticipantsSyncRetriesInARow = 0;
                editor.putLong(mContext.getString(R.string.act_part_syncFail), 0).apply();
                if (mRetryActivityParticipantSync) {
                    mRetryActivityParticipantSync = false;
                    getActivityParticipantsSync();


                }
            }
            //done everything then broadcast
            final Intent sendRequest = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            sendRequest.putExtra("EXTRA_REQUEST_ID", requestID);
            sendRequest.putExtra("EXTRA_RESULT_CODE", resultCode);
            sendRequest.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_ACTIVITY_PARTICIPANTS);
            mContext.sendBroadcast(sendRequest);
        }
    }

    /**
     * Same flow as handleTilesSync for incidence documents, with the inc_doc_syncFail stored
     * count.
     */
    private void handleIncidenceDocumentSyncInfo(int resultCode, Bundle resultData) {
        Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (originalIntent != null) {
            final long requestID = originalIntent.getLongExtra("REQUEST_ID", 0L);
            // The key is spelled "INCIDENCE_DOCUMENY_SYNC" and has to stay identical to the one
            // the request was queued under, or it is never removed.
            mPendingRequests.remove("INCIDENCE_DOCUMENY_SYNC");

            //we get the preferences
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE.intValue()) {
                //asking for the next page
                getIncidenceDocumentSync();
                return;
            } else if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                incidentDocSyncRetriesInARow++;

                //we want to sync with retry
                if (incidentDocSyncRetriesInARow == 5) {
                    incidentDocSyncRetriesInARow = 0;
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putLong(mContext.getString(R.string.inc_doc_syncFail), pref.getLong(mContext.getString(R.string.inc_doc_syncFail), 0) + 1).apply();
                    //after too many failed syncs we notify the XMPP service
                    if (pref.getLong(mContext.getString(R.string.inc_doc_syncFail), 0) >= 10) {
                        Intent actionAnswer = new Intent(mContext, XMPPService.class);
                        actionAnswer.setAction(mContext.getString(R.string.bootAction));
                        actionAnswer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionAnswer.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(actionAnswer);
                    }
                } else {
                    getIncidenceDocumentSync();
                    return;
                }
            } else {
                SharedPreferences.Editor editor = pref.edit();
                incidentDocSyncRetriesInARow = 0;
                editor.putLong(mContext.getString(R.string.inc_doc_syncFail), 0).apply();
                if (mRetryIncidentDocumentSync) {
                    mRetryIncidentDocumentSync = false;
                    getIncidenceDocumentSync();

                }
            }
            //done everything then broadcast
            final Intent sendRequest = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            sendRequest.putExtra("EXTRA_REQUEST_ID", requestID);
            sendRequest.putExtra("EXTRA_RESULT_CODE", resultCode);
            sendRequest.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_DOCUMENTS_INCIDENCE);
            mContext.sendBroadcast(sendRequest);
        }
    }

    /**
     * Same flow as handleTilesSync for emplacements, with the EMPLACEMENT_SYNC key and the
     * emp_syncFail stored count.
     */
    private void handleEmplacementSyncInfo(int resultCode, Bundle resultData) {
        Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (originalIntent != null) {
            final long requestID = originalIntent.getLongExtra("REQUEST_ID", 0L);
            mPendingRequests.remove("EMPLACEMENT_SYNC");

            //we get the preferences
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE.intValue()) {
                //asking for the next page
                getEmplacementSync();
                return;
            } else if (resultCode != HttpURLConnection.HTTP_OK && resultCode != -1) {
                emplacementSyncRetriesInARow++;

                //we want to sync with retry
                if (emplacementSyncRetriesInARow == 5) {
                    emplacementSyncRetriesInARow = 0;
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putLong(mContext.getString(R.string.emp_syncFail), pref.getLong(mContext.getString(R.string.emp_syncFail), 0) + 1).apply();
                    //after too many failed syncs we notify the XMPP service
                    if (pref.getLong(mContext.getString(R.string.emp_syncFail), 0) >= 10) {
                        Intent actionAnswer = new Intent(mContext, XMPPService.class);
                        actionAnswer.setAction(mContext.getString(R.string.bootAction));
                        actionAnswer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionAnswer.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(actionAnswer);
                    }
                } else {
                    getEmplacementSync();
                    return;
                }
            } else {
                SharedPreferences.Editor editor = pref.edit();
                emplacementSyncRetriesInARow = 0;
                editor.putLong(mContext.getString(R.string.emp_syncFail), 0).apply();
                if (mRetryEmplacementSync) {
                    mRetryEmplacementSync = false;
                    getEmplacementSync();
                }
            }
            //done everything then broadcast
            final Intent sendRequest = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            sendRequest.putExtra("EXTRA_REQUEST_ID", requestID);
            sendRequest.putExtra("EXTRA_RESULT_CODE", resultCode);
            sendRequest.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_EMPLACEMENTS);
            mContext.sendBroadcast(sendRequest);
        }
    }
}
