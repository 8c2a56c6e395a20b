package com.lanlenix.epctrackerapp.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.sqlite.DBCostParts;
import com.lanlenix.epctrackerapp.sqlite.DBProject;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class used to manage the requests to server and the responses.
 */
public class EPCTrackerServiceHelper {

    /**
     * Types of broadcasts that will be sent to the views.
     */
    private enum TypeBroadCast {
        /**
         * This constant's name is used as the extra key. The other constants are the values sent
         * under that key, so renaming it changes the key every receiver reads.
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
     * List of pending requests to server.
     */
    private List<String> mPendingRequests = new ArrayList<>();

    /**
     * Context used to manage the service and the broadcasts.
     */
    private Context mContext;

    /**
     * List of new work orders sync ids so then we can send the next request using this ids.
     */
    private static List<Integer> mPendingCostsNewWorkOrderSyncId = new ArrayList<>();

    /**
     * List of new work orders project sync ids so then we can send the next request using this ids.
     */
    private static List<Integer> mPendingCostsNewProjectSyncId = new ArrayList<>();

    /**
     * Number of sync assigned material retries in a row
     */
    private static int costAssignedMaterialsSyncRetriesInARow = 0;

    /**
     * Number of sync assigned personnel retries in a row
     */
    private static int costAssignedPersonnelSyncRetriesInARow = 0;

    /**
     * Number of sync assigned machinery retries in a row
     */
    private static int costAssignedMachinerySyncRetriesInARow = 0;

    /**
     * Number of work order sync retries in a row
     */
    private static int costWorkOrderSyncRetriesInARow = 0;

    /**
     * Number of sync new work order retries in a row
     */
    private static int newWorkOrderSyncRetriesInARow = 0;

    /**
     * Number of sync new work order project retries in a row
     */
    private static int newWorOrderProjectSyncRetriesInARow = 0;

    /**
     * Number of sync project document tags retries in a row
     */
    private static int projectDocumentTagsSyncRetriesInARow = 0;

    /**
     * Flags telling whether a sync has to be requested again once the current one succeeds.
     */
    private static boolean mRetryCostAssignedMaterialsSync;
    private static boolean mRetryCostAssignedPersonnelSync;
    private static boolean mRetryCostAssignedMachinerySync;
    private static boolean mRetryCostWorkOrdersSync;
    private static boolean mRetryProjectDocumentsTagsSync;

    /**
     * Handle assigned materials sync information.
     *
     * @param resultCode Result code of the work
     * @param resultData Result data
     */
    private void handleCostAssignedMaterialSyncInfo(int resultCode, Bundle resultData){
        Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

        // Without the original intent nothing happens at all. The pending tag stays in the list
        // and no broadcast is sent.
        if (originalIntent != null) {
            // Listeners get 0 as the request id when the original intent carried none.
            long requestId = originalIntent.getLongExtra("REQUEST_ID", 0);
            // The pending tag is cleared before any branch runs, so it is gone whether the result
            // is a page, a success or a failure.
            mPendingRequests.remove("ASSIGNED_MATERIALS_SYNC");
            SharedPreferences epctrackerPrefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // A further page is requested at once and the method returns, so no broadcast goes out
            // until the last page arrives. Listeners see one result per full sync, not one per
            // page.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getCostAssignedMaterialSync();
                return;
            } else if (resultCode == 200 || resultCode == -1) {
                costAssignedMaterialsSyncRetriesInARow = 0;
                epctrackerPrefs.edit().putLong(mContext.getString(R.string.cost_assigned_materials_syncFail), 0).apply();
                // The flag is cleared before the new request is made, so one success triggers at
                // most one extra full sync per time the flag was set.
                if (mRetryCostAssignedMaterialsSync) {
                    mRetryCostAssignedMaterialsSync = false;
                    getCostAssignedMaterialSync();
                }
            } else {
                // Failures are counted in rounds of five. The first four re-request straight away
                // without a broadcast. The fifth resets the counter, adds one to the stored fail
                // count and falls through to broadcast the failing code.
                costAssignedMaterialsSyncRetriesInARow++;
                if (costAssignedMaterialsSyncRetriesInARow == 5) {
                    costAssignedMaterialsSyncRetriesInARow = 0;
                    epctrackerPrefs.edit().putLong(mContext.getString(R.string.cost_assigned_materials_syncFail),
                            (epctrackerPrefs.getLong(mContext.getString(R.string.cost_assigned_materials_syncFail), 0) + 1)).apply();
                    // apply() updates the in-memory preferences at once, so this read already sees
                    // the value just written. The stored count is cleared only by a success, so
                    // ten rounds means fifty failed requests in a row (10 × 5). After that, every
                    // further fifth failure starts the error sync again, because the test is >=
                    // 10.
                    if(epctrackerPrefs.getLong(mContext.getString(R.string.cost_assigned_materials_syncFail), 0) >= 10L){
                        Intent syncService = new Intent(mContext, XMPPService.class);
                        syncService.setAction(mContext.getString(R.string.bootAction));
                        syncService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        syncService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startService(syncService);
                    }
                } else {
                    getCostAssignedMaterialSync();
                    return;
                }
            }

            // Send broadcast
            Intent broadCastResult = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            broadCastResult.putExtra("EXTRA_REQUEST_ID", requestId);
            broadCastResult.putExtra("EXTRA_RESULT_CODE", resultCode);
            // Receivers tell the sync types apart by this value. The action and the request id and
            // result code extras are the same for every handler.
            broadCastResult.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_ASSIGNED_MATERIALS);

            // Send new broadcast
            mContext.sendBroadcast(broadCastResult);
        }
    }


    /**
     * Same flow as the assigned materials handler: pages are requested back to back, failures
     * retry up to five in a row, and ten failed rounds since the last success start the error
     * sync.
     */
    private void handleCostAssignedPersonnelSyncInfo(int resultCode, Bundle resultData){
        Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (originalIntent != null) {
            long requestId = originalIntent.getLongExtra("REQUEST_ID", 0);
            mPendingRequests.remove("ASSIGNED_PERSONNEL_SYNC");
            SharedPreferences epctrackerPrefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getCostAssignedPersonnelSync();
                return;
            } else if (resultCode == 200 || resultCode == -1) {
                costAssignedPersonnelSyncRetriesInARow = 0;
                epctrackerPrefs.edit().putLong(mContext.getString(R.string.cost_assigned_personnel_syncFail), 0).apply();
                if (mRetryCostAssignedPersonnelSync) {
                    mRetryCostAssignedPersonnelSync = false;
                    getCostAssignedPersonnelSync();
                }
            } else {
                costAssignedPersonnelSyncRetriesInARow++;
                // Only the fifth failure in a row reaches the broadcast below. The four before it
                // re-request silently.
                if (costAssignedPersonnelSyncRetriesInARow == 5) {
                    costAssignedPersonnelSyncRetriesInARow = 0;
                    epctrackerPrefs.edit().putLong(mContext.getString(R.string.cost_assigned_personnel_syncFail),
                            (epctrackerPrefs.getLong(mContext.getString(R.string.cost_assigned_personnel_syncFail), 0) + 1)).apply();
                    if(epctrackerPrefs.getLong(mContext.getString(R.string.cost_assigned_personnel_syncFail), 0) >= 10L){
                        Intent syncService = new Intent(mContext, XMPPService.class);
                        syncService.setAction(mContext.getString(R.string.bootAction));
                        syncService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        syncService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startService(syncService);
                    }
                } else {
                    getCostAssignedPersonnelSync();
                    return;
                }
            }

            // Send broadcast
            Intent broadCastResult = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            broadCastResult.putExtra("EXTRA_REQUEST_ID", requestId);
            broadCastResult.putExtra("EXTRA_RESULT_CODE", resultCode);
            broadCastResult.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_ASSIGNED_PERSONNEL);
            // Send new broadcast
            mContext.sendBroadcast(broadCastResult);
        }
    }


    /**
     * Same flow as the assigned materials handler, using the machinery counter, flag and stored
     * fail key.
     */
    private void handleCostAssignedMachinerySyncInfo(int resultCode, Bundle resultData){
        Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (originalIntent != null) {
            long requestId = originalIntent.getLongExtra("REQUEST_ID", 0);
            mPendingRequests.remove("ASSIGNED_MACHINERY_SYNC");

            SharedPreferences epctrackerPrefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getCostAssignedMachinerySync();
                return;
            } else if (resultCode == 200 || resultCode == -1) {
                costAssignedMachinerySyncRetriesInARow = 0;
                epctrackerPrefs.edit().putLong(mContext.getString(R.string.cost_assigned_machinery_syncFail), 0).apply();
                if (mRetryCostAssignedMachinerySync) {
                    mRetryCostAssignedMachinerySync = false;
                    getCostAssignedMachinerySync();
                }
            } else {
                costAssignedMachinerySyncRetriesInARow++;
                // The counter is static, so it is shared by every instance of this helper, not
                // kept per object.
                if (costAssignedMachinerySyncRetriesInARow == 5) {
                    costAssignedMachinerySyncRetriesInARow = 0;
                    epctrackerPrefs.edit().putLong(mContext.getString(R.string.cost_assigned_machinery_syncFail),
                            (epctrackerPrefs.getLong(mContext.getString(R.string.cost_assigned_machinery_syncFail), 0) + 1)).apply();
                    if(epctrackerPrefs.getLong(mContext.getString(R.string.cost_assigned_machinery_syncFail), 0) >= 10L){
                        Intent syncService = new Intent(mContext, XMPPService.class);
                        syncService.setAction(mContext.getString(R.string.bootAction));
                        syncService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        syncService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startService(syncService);
                    }
                } else {
                    getCostAssignedMachinerySync();
                    return;
                }
            }

            // Send broadcast
            Intent broadCastResult = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            broadCastResult.putExtra("EXTRA_REQUEST_ID", requestId);
            broadCastResult.putExtra("EXTRA_RESULT_CODE", resultCode);
            broadCastResult.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_ASSIGNED_MACHINERY);
            // Send new broadcast
            mContext.sendBroadcast(broadCastResult);
        }
    }

    /**
     * Same flow as the assigned materials handler, using the work orders counter, flag and stored
     * fail key.
     */
    private void handleCostWorkOrdersSyncInfo(int resultCode, Bundle resultData){
        Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (originalIntent != null) {
            long requestId = originalIntent.getLongExtra("REQUEST_ID", 0);
            mPendingRequests.remove("WORK_ORDERS_SYNC");
            SharedPreferences epctrackerPrefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getCostWorkOrderSync();
                return;
            } else if (resultCode == 200 || resultCode == -1) {
                costWorkOrderSyncRetriesInARow = 0;
                epctrackerPrefs.edit().putLong(mContext.getString(R.string.cost_work_orders_syncFail), 0).apply();
                if (mRetryCostWorkOrdersSync) {
                    mRetryCostWorkOrdersSync = false;
                    getCostWorkOrderSync();
                }
            } else {
                costWorkOrderSyncRetriesInARow++;
                if (costWorkOrderSyncRetriesInARow == 5) {
                    costWorkOrderSyncRetriesInARow = 0;
                    epctrackerPrefs.edit().putLong(mContext.getString(R.string.cost_work_orders_syncFail),
                            (epctrackerPrefs.getLong(mContext.getString(R.string.cost_work_orders_syncFail), 0) + 1)).apply();
                    if(epctrackerPrefs.getLong(mContext.getString(R.string.cost_work_orders_syncFail), 0) >= 10L){
                        Intent syncService = new Intent(mContext, XMPPService.class);
                        syncService.setAction(mContext.getString(R.string.bootAction));
                        syncService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        syncService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startService(syncService);
                    }
                } else {
                    getCostWorkOrderSync();
                    return;
                }
            }

            // Send broadcast
            Intent broadCastResult = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            broadCastResult.putExtra("EXTRA_REQUEST_ID", requestId);
            broadCastResult.putExtra("EXTRA_RESULT_CODE", resultCode);
            broadCastResult.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_WORK_ORDERS);
            // Send new broadcast
            mContext.sendBroadcast(broadCastResult);
        }
    }


    /**
     * Unlike the paged syncs, this one works on one work order at a time. Ids queued in
     * mPendingCostsNewWorkOrderSyncId are sent one by one, each success starting the request for
     * the next.
     */
    private void handleGetNewWorkOrderSync(int resultCode, Bundle resultData){
        Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (originalIntent != null) {
            long requestId = originalIntent.getLongExtra("REQUEST_ID", 0);
            mPendingRequests.remove("NEW_WORK_ORDER_SYNC");
            // Any code other than 200 or -1 re-requests the same work order at once and returns
            // without a broadcast. The in-a-row counter is only raised here, and nothing in this
            // method compares it with a limit.
            if (resultCode != 200 && resultCode != -1) {
                newWorkOrderSyncRetriesInARow++;
                int workOrderId = originalIntent.getIntExtra("EXTRA_WORK_ORDER_ID", DBCostParts.WORK_ORDER_NOT_FOUND);
                // If the intent carried no work order id, no request is repeated, but the method
                // still returns without a broadcast.
                if (workOrderId != DBCostParts.WORK_ORDER_NOT_FOUND) {
                    getNewWorkOrderSync(workOrderId);
                }
                return;
            } else {
                // An id not in the queue is left alone, so a success for an id that was never
                // queued does not shorten it.
                if(mPendingCostsNewWorkOrderSyncId.contains(originalIntent.getIntExtra("EXTRA_WORK_ORDER_ID", DBCostParts.WORK_ORDER_NOT_FOUND))) {
                    // The cast makes this List.remove(Object), removing the id by value. With a
                    // bare int it would remove by index.
                    mPendingCostsNewWorkOrderSyncId.remove((Integer) originalIntent.getIntExtra("EXTRA_WORK_ORDER_ID", DBCostParts.WORK_ORDER_NOT_FOUND));
                }
            }
            newWorkOrderSyncRetriesInARow = 0;

            // The head of the queue is requested while this result is still being broadcast. The
            // queue drains through repeated callbacks, not a loop here.
            if (mPendingCostsNewWorkOrderSyncId.size() > 0) {
                getNewWorkOrderSync(mPendingCostsNewWorkOrderSyncId.get(0));
            }

            // Send broadcast
            Intent broadCastResult = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            broadCastResult.putExtra("EXTRA_REQUEST_ID", requestId);
            broadCastResult.putExtra("EXTRA_RESULT_CODE", resultCode);
            broadCastResult.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_WORK_ORDERS);
            // Send new broadcast
            mContext.sendBroadcast(broadCastResult);
        }
    }

    /**
     * This works like handleGetNewWorkOrderSync, but uses project ids from
     * mPendingCostsNewProjectSyncId. Its result goes out under the same broadcast type as the work
     * order syncs.
     */
    private void handleGetCostNewProjectWOSync(int resultCode, Bundle resultData){
        Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (originalIntent != null) {
            long requestId = originalIntent.getLongExtra("REQUEST_ID", 0);
            mPendingRequests.remove("NEW_WORK_ORDER_PROJECT_SYNC");
            if (resultCode != 200 && resultCode != -1) {
                newWorOrderProjectSyncRetriesInARow++;
                int projectId = originalIntent.getIntExtra("EXTRA_PROJECT_ID", DBProject.RAW_PROJECT_NOT_FOUND);
                if (projectId != DBProject.RAW_PROJECT_NOT_FOUND) {
                    getNewWorkOrderProjectSync(projectId);
                }
                return;
            } else {
                if(mPendingCostsNewProjectSyncId.contains(originalIntent.getIntExtra("EXTRA_PROJECT_ID", DBProject.RAW_PROJECT_NOT_FOUND))) {
                    // The cast to Integer removes the project id by value, not by index.
                    mPendingCostsNewProjectSyncId.remove((Integer) originalIntent.getIntExtra("EXTRA_PROJECT_ID", DBProject.RAW_PROJECT_NOT_FOUND));
                }
            }
            newWorOrderProjectSyncRetriesInARow = 0;

            // The next queued project is requested only after a success. A failure keeps retrying
            // the same project first.
            if (mPendingCostsNewProjectSyncId.size() > 0) {
                getNewWorkOrderProjectSync(mPendingCostsNewProjectSyncId.get(0));
            }

            // Send broadcast
            Intent broadCastResult = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            broadCastResult.putExtra("EXTRA_REQUEST_ID", requestId);
            broadCastResult.putExtra("EXTRA_RESULT_CODE", resultCode);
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
        Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
        if (originalIntent != null) {
            long requestId = originalIntent.getLongExtra("REQUEST_ID", 0);
            mPendingRequests.remove("PROJECT_DOCUMENT_TAGS_SYNC");
            SharedPreferences epctrackerPrefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // Same paging, retry and error-sync rules as the cost handlers, with their own
            // counter, flag and stored fail key.
            if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
                getProjectDocumentTagSync();
                return;
            } else if (resultCode == 200 || resultCode == -1) {
                projectDocumentTagsSyncRetriesInARow = 0;
                epctrackerPrefs.edit().putLong(mContext.getString(R.string.project_document_tag_syncFail), 0).apply();
                if (mRetryProjectDocumentsTagsSync) {
                    mRetryProjectDocumentsTagsSync = false;
                    getProjectDocumentTagSync();
                }
            } else {
                projectDocumentTagsSyncRetriesInARow++;
                if (projectDocumentTagsSyncRetriesInARow == 5) {
                    projectDocumentTagsSyncRetriesInARow = 0;
                    epctrackerPrefs.edit().putLong(mContext.getString(R.string.project_document_tag_syncFail),
                            (epctrackerPrefs.getLong(mContext.getString(R.string.project_document_tag_syncFail), 0) + 1)).apply();
                    // Reads the value written by apply() just above. Fifty failures in a row (ten
                    // rounds of five) reach this point.
                    if (epctrackerPrefs.getLong(mContext.getString(R.string.project_document_tag_syncFail), 0) >= 10L) {
                        Intent syncService = new Intent(mContext, XMPPService.class);
                        syncService.setAction(mContext.getString(R.string.bootAction));
                        syncService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        syncService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                        mContext.startService(syncService);
                    }
                } else {
                    getProjectDocumentTagSync();
                    return;
                }
            }

            // Send broadcast
            Intent broadCastResult = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
            broadCastResult.putExtra("EXTRA_REQUEST_ID", requestId);
            broadCastResult.putExtra("EXTRA_RESULT_CODE", resultCode);
            broadCastResult.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_PROJECT_DOCUMENT_TAGS);
            // Send new broadcast
            mContext.sendBroadcast(broadCastResult);
        }
    }
}
