package com.lanlenix.epctrackerapp.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;

import java.util.ArrayList;
import java.util.List;

/*
 * Handlers that process the results of the cost sync requests: each one clears its
 * pending request, handles retries and failure counts, and sends a sync result broadcast.
 */
public class EPCTrackerServiceHelper {

    /**
     * Each flag is read and cleared only on a successful result of its kind, which then starts
     * that sync once more. A failing result leaves the flag set for the next success.
     */
    private static boolean mRetrySignatureSync;
    private static boolean mRetryCostMaterialsSync;
    private static boolean mRetryCostMachinerySync;
    private static boolean mRetryCostPersonnelSync;
    private static boolean mRetryCostProvidersSync;
    private static boolean mRetryCostMeasuresSync;
    private static boolean mRetryCostSignaturesSync;

    private static boolean mRetryCostParticipantsSync;
    private static boolean mRetryCostAllocationsSync;

    /**
     * These counters are static, so all instances share them. Each counts consecutive failed
     * responses for one kind. It is reset at 5, so between calls it stays in 0..4.
     */
    private static int costMaterialsSyncRetriesInARow;
    private static int costMachinerySyncRetriesInARow;
    private static int costPersonnelSyncRetriesInARow;
    private static int costProvidersSyncRetriesInARow;
    private static int costMeasuresSyncRetriesInARow;
    private static int costSignaturesSyncRetriesInARow;

    private static int costParticipantsSyncRetriesInARow;
    private static int costAllocationsSyncRetriesInARow;

    /**
     * Handlers remove their key with remove(Object). That drops only the first matching entry and
     * does nothing if the key is absent.
     */
    private List<String> mPendingRequests = new ArrayList<>();
    private Context mContext;

    /**
     * Handles one allocations sync response. A next-page code fetches the next page and returns at
     * once: no broadcast is sent and the retry counter is not reset. A failing code retries right
     * away up to four times without broadcasting. On the fifth failure in a row it counts one
     * failed round in preferences and falls through to broadcast.
     */
    private void handleCostAllocationsSyncInfo(final int resultCode, Bundle resultData) {

        final Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

        // Without the original intent there is no request id to report, so nothing else happens.
        // The pending entry is left in the list and no broadcast is sent.
        if (originalIntent == null) {
            return;
        }

        // A missing REQUEST_ID yields 0, which is then broadcast as the request id.
        long requestId = originalIntent.getLongExtra("REQUEST_ID", 0L);
        mPendingRequests.remove("ALLOCATIONS_SYNC");
        final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        // Paging is checked before the failure test, so a next-page code is never counted as a
        // failure.
        if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
            getCostAllocationSync();
            return;
        }
        // Both 200 and -1 count as success here; every other code counts as a failure.
        if (resultCode != 200 && resultCode != -1) {
            costAllocationsSyncRetriesInARow++;
            // The test relies on the reset to 0 at 5, so the count can never pass 5. Example:
            // failures 1 to 4 each retry; the 5th resets the count, adds 1 to the stored fail
            // count and broadcasts.
            if(costAllocationsSyncRetriesInARow != 5) {
                getCostAllocationSync();
                return;
            }else{
                costAllocationsSyncRetriesInARow = 0;
                // apply() updates the in-memory preferences at once, so the read just below
                // already sees the new value.
                preferences.edit().putLong(mContext.getString(R.string.cost_allocations_mention_syncFail), preferences.getLong(mContext.getString(R.string.cost_allocations_mention_syncFail), 0) + 1).apply();

                // The stored count grows by one per round of five failures and is cleared only by
                // a success. The first error_sync therefore goes out after 10 rounds, that is 50
                // failed responses. Every later failed round sends another while no success
                // intervenes.
                if (preferences.getLong(mContext.getString(R.string.cost_allocations_mention_syncFail), 0) >= 10) {
                    Intent sendErrorXmppService = new Intent(mContext, XMPPService.class);
                    sendErrorXmppService.setAction(mContext.getString(R.string.bootAction));
                    sendErrorXmppService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    sendErrorXmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(sendErrorXmppService);
                }
            }
        } else {
            // A success clears both the in-memory streak and the persisted round count, so the
            // next error message again needs 10 fresh failed rounds.
            costAllocationsSyncRetriesInARow = 0;
            preferences.edit().putLong(mContext.getString(R.string.cost_allocations_mention_syncFail), 0).apply();

            // This runs before the broadcast below, so listeners may hear of this result while the
            // repeated sync is already under way.
            if (mRetryCostAllocationsSync) {
                mRetryCostAllocationsSync = false;
                getCostAllocationSync();
            }
        }

        // Reached on success and on the fifth failure in a row. The result code lets receivers
        // tell those two cases apart.
        Intent resultIntent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
        resultIntent.putExtra("EXTRA_REQUEST_ID", requestId);
        resultIntent.putExtra("EXTRA_RESULT_CODE", resultCode);
        resultIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_ALLOCATIONS);
        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Same flow as the allocations handler, using the measures counter, flag, preference key and
     * broadcast type.
     */
    private void handleCostMeasuresSyncInfo(final int resultCode, Bundle resultData) {

        final Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

        if (originalIntent == null) {
            return;
        }

        long requestId = originalIntent.getLongExtra("REQUEST_ID", 0L);
        // This key must match the one added when the measures request was queued, or the entry
        // stays pending.
        mPendingRequests.remove("MEASURES_SYNC");
        final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
            getCostMeasuresSync();
            return;
        }
        if (resultCode != 200 && resultCode != -1) {
            costMeasuresSyncRetriesInARow++;
            if(costMeasuresSyncRetriesInARow != 5) {
                getCostMeasuresSync();
                return;
            }else{
                costMeasuresSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.cost_measures_mention_syncFail), preferences.getLong(mContext.getString(R.string.cost_measures_mention_syncFail), 0) + 1).apply();

                if (preferences.getLong(mContext.getString(R.string.cost_measures_mention_syncFail), 0) >= 10) {
                    Intent sendErrorXmppService = new Intent(mContext, XMPPService.class);
                    sendErrorXmppService.setAction(mContext.getString(R.string.bootAction));
                    sendErrorXmppService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    sendErrorXmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(sendErrorXmppService);
                }
            }
        } else {
            costMeasuresSyncRetriesInARow = 0;
            preferences.edit().putLong(mContext.getString(R.string.cost_measures_mention_syncFail), 0).apply();

            if (mRetryCostMeasuresSync) {
                mRetryCostMeasuresSync = false;
                getCostMeasuresSync();
            }
        }

        Intent resultIntent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
        resultIntent.putExtra("EXTRA_REQUEST_ID", requestId);
        resultIntent.putExtra("EXTRA_RESULT_CODE", resultCode);
        resultIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_MEASURES);
        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Same flow as the allocations handler, for providers.
     */
    private void handleCostProvidersSyncInfo(final int resultCode, Bundle resultData) {

        final Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

        if (originalIntent == null) {
            return;
        }

        long requestId = originalIntent.getLongExtra("REQUEST_ID", 0L);
        mPendingRequests.remove("PROVIDERS_SYNC");
        final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
            getCostProvidersSync();
            return;
        }
        if (resultCode != 200 && resultCode != -1) {
            costProvidersSyncRetriesInARow++;
            if(costProvidersSyncRetriesInARow != 5) {
                getCostProvidersSync();
                return;
            }else{
                costProvidersSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.cost_providers_syncFail), preferences.getLong(mContext.getString(R.string.cost_providers_syncFail), 0) + 1).apply();

                if (preferences.getLong(mContext.getString(R.string.cost_providers_syncFail), 0) >= 10) {
                    Intent sendErrorXmppService = new Intent(mContext, XMPPService.class);
                    sendErrorXmppService.setAction(mContext.getString(R.string.bootAction));
                    sendErrorXmppService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    sendErrorXmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(sendErrorXmppService);
                }
            }
        } else {
            costProvidersSyncRetriesInARow = 0;
            preferences.edit().putLong(mContext.getString(R.string.cost_providers_syncFail), 0).apply();

            if (mRetryCostProvidersSync) {
                mRetryCostProvidersSync = false;
                getCostProvidersSync();
            }
        }

        Intent resultIntent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
        resultIntent.putExtra("EXTRA_REQUEST_ID", requestId);
        resultIntent.putExtra("EXTRA_RESULT_CODE", resultCode);
        resultIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_PROVIDERS);
        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Same flow as the allocations handler, for participants. The pending key here is
     * COST_PARTICIPANTS_SYNC.
     */
    private void handleCostParticipantsSyncInfo(final int resultCode, Bundle resultData) {

        final Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

        if (originalIntent == null) {
            return;
        }

        long requestId = originalIntent.getLongExtra("REQUEST_ID", 0L);
        mPendingRequests.remove("COST_PARTICIPANTS_SYNC");
        final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
            getCostParticipantsSync();
            return;
        }
        if (resultCode != 200 && resultCode != -1) {
            costParticipantsSyncRetriesInARow++;
            if(costParticipantsSyncRetriesInARow != 5) {
                getCostParticipantsSync();
                return;
            }else{
                costParticipantsSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.cost_participants_syncFail), preferences.getLong(mContext.getString(R.string.cost_participants_syncFail), 0) + 1).apply();

                if (preferences.getLong(mContext.getString(R.string.cost_participants_syncFail), 0) >= 10) {
                    Intent sendErrorXmppService = new Intent(mContext, XMPPService.class);
                    sendErrorXmppService.setAction(mContext.getString(R.string.bootAction));
                    sendErrorXmppService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    sendErrorXmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(sendErrorXmppService);
                }
            }
        } else {
            costParticipantsSyncRetriesInARow = 0;
            preferences.edit().putLong(mContext.getString(R.string.cost_participants_syncFail), 0).apply();

            if (mRetryCostParticipantsSync) {
                mRetryCostParticipantsSync = false;
                getCostParticipantsSync();
            }
        }

        Intent resultIntent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
        resultIntent.putExtra("EXTRA_REQUEST_ID", requestId);
        resultIntent.putExtra("EXTRA_RESULT_CODE", resultCode);
        resultIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_PARTICIPANTS);
        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Same flow as the allocations handler, for signatures.
     */
    private void handleCostSignaturesSyncInfo(final int resultCode, Bundle resultData) {

        final Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

        if (originalIntent == null) {
            return;
        }

        long requestId = originalIntent.getLongExtra("REQUEST_ID", 0L);
        // Removal only works if this exact string matches the one used when the request was
        // queued.
        mPendingRequests.remove("SINGATURES_SYNC");
        final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
            getCostSignaturesSync();
            return;
        }
        if (resultCode != 200 && resultCode != -1) {
            costSignaturesSyncRetriesInARow++;
            if(costSignaturesSyncRetriesInARow != 5) {
                getCostSignaturesSync();
                return;
            }else{
                costSignaturesSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.cost_signatures_syncFail), preferences.getLong(mContext.getString(R.string.cost_signatures_syncFail), 0) + 1).apply();

                if (preferences.getLong(mContext.getString(R.string.cost_signatures_syncFail), 0) >= 10) {
                    Intent sendErrorXmppService = new Intent(mContext, XMPPService.class);
                    sendErrorXmppService.setAction(mContext.getString(R.string.bootAction));
                    sendErrorXmppService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    sendErrorXmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(sendErrorXmppService);
                }
            }
        } else {
            costSignaturesSyncRetriesInARow = 0;
            preferences.edit().putLong(mContext.getString(R.string.cost_signatures_syncFail), 0).apply();

            if (mRetryCostSignaturesSync) {
                mRetryCostSignaturesSync = false;
                getCostSignaturesSync();
            }
        }

        Intent resultIntent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
        resultIntent.putExtra("EXTRA_REQUEST_ID", requestId);
        resultIntent.putExtra("EXTRA_RESULT_CODE", resultCode);
        resultIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_SIGNATURES);
        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Same flow as the allocations handler, for materials.
     */
    private void handleCostMaterialsSyncInfo(final int resultCode, Bundle resultData) {

        final Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

        if (originalIntent == null) {
            return;
        }

        long requestId = originalIntent.getLongExtra("REQUEST_ID", 0L);
        mPendingRequests.remove("MATERIALS_SYNC");
        final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
            getCostMaterialsSync();
            return;
        }
        if (resultCode != 200 && resultCode != -1) {
            costMaterialsSyncRetriesInARow++;
            if(costMaterialsSyncRetriesInARow != 5) {
                getCostMaterialsSync();
                return;
            }else{
                costMaterialsSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.cost_materials_syncFail), preferences.getLong(mContext.getString(R.string.cost_materials_syncFail), 0) + 1).apply();

                if (preferences.getLong(mContext.getString(R.string.cost_materials_syncFail), 0) >= 10) {
                    Intent sendErrorXmppService = new Intent(mContext, XMPPService.class);
                    sendErrorXmppService.setAction(mContext.getString(R.string.bootAction));
                    sendErrorXmppService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    sendErrorXmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(sendErrorXmppService);
                }
            }
        } else {
            costMaterialsSyncRetriesInARow = 0;
            preferences.edit().putLong(mContext.getString(R.string.cost_materials_syncFail), 0).apply();

            if (mRetryCostMaterialsSync) {
                mRetryCostMaterialsSync = false;
                getCostMaterialsSync();
            }
        }

        Intent resultIntent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
        resultIntent.putExtra("EXTRA_REQUEST_ID", requestId);
        resultIntent.putExtra("EXTRA_RESULT_CODE", resultCode);
        resultIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_MATERIALS);
        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Same flow as the allocations handler, for personnel.
     */
    private void handleCostPersonnelSyncInfo(final int resultCode, Bundle resultData) {

        final Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

        if (originalIntent == null) {
            return;
        }

        long requestId = originalIntent.getLongExtra("REQUEST_ID", 0L);
        mPendingRequests.remove("PERSONNEL_SYNC");
        final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
            getCostPersonnelSync();
            return;
        }
        if (resultCode != 200 && resultCode != -1) {
            costPersonnelSyncRetriesInARow++;
            if(costPersonnelSyncRetriesInARow != 5) {
                getCostPersonnelSync();
                return;
            }else{
                costPersonnelSyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.cost_personnel_syncFail), preferences.getLong(mContext.getString(R.string.cost_personnel_syncFail), 0) + 1).apply();

                if (preferences.getLong(mContext.getString(R.string.cost_personnel_syncFail), 0) >= 10) {
                    Intent sendErrorXmppService = new Intent(mContext, XMPPService.class);
                    sendErrorXmppService.setAction(mContext.getString(R.string.bootAction));
                    sendErrorXmppService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    sendErrorXmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(sendErrorXmppService);
                }
            }
        } else {
            costPersonnelSyncRetriesInARow = 0;
            preferences.edit().putLong(mContext.getString(R.string.cost_personnel_syncFail), 0).apply();

            if (mRetryCostPersonnelSync) {
                mRetryCostPersonnelSync = false;
                getCostPersonnelSync();
            }
        }

        Intent resultIntent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
        resultIntent.putExtra("EXTRA_REQUEST_ID", requestId);
        resultIntent.putExtra("EXTRA_RESULT_CODE", resultCode);
        resultIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_PERSONNEL);
        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Same flow as the allocations handler, for machinery.
     */
    private void handleCostMachinerySyncInfo(final int resultCode, Bundle resultData) {

        final Intent originalIntent = resultData.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");

        if (originalIntent == null) {
            return;
        }

        long requestId = originalIntent.getLongExtra("REQUEST_ID", 0L);
        mPendingRequests.remove("MACHINERY_SYNC");
        final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        if (resultCode == EPCTrackerUtils.HTTP_NEXT_PAGE) {
            getCostMachinerySync();
            return;
        }
        if (resultCode != 200 && resultCode != -1) {
            costMachinerySyncRetriesInARow++;
            if(costMachinerySyncRetriesInARow != 5) {
                getCostMachinerySync();
                return;
            }else{
                costMachinerySyncRetriesInARow = 0;
                preferences.edit().putLong(mContext.getString(R.string.cost_machinery_syncFail), preferences.getLong(mContext.getString(R.string.cost_machinery_syncFail), 0) + 1).apply();

                if (preferences.getLong(mContext.getString(R.string.cost_machinery_syncFail), 0) >= 10) {
                    Intent sendErrorXmppService = new Intent(mContext, XMPPService.class);
                    sendErrorXmppService.setAction(mContext.getString(R.string.bootAction));
                    sendErrorXmppService.putExtra(mContext.getString(R.string.actionXMPP), "error_sync");
                    sendErrorXmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startService(sendErrorXmppService);
                }
            }
        } else {
            costMachinerySyncRetriesInARow = 0;
            preferences.edit().putLong(mContext.getString(R.string.cost_machinery_syncFail), 0).apply();

            if (mRetryCostMachinerySync) {
                mRetryCostMachinerySync = false;
                getCostMachinerySync();
            }
        }

        Intent resultIntent = new Intent("com.lanlenix.epctrackerapp.action.SYNC_RESULT");
        resultIntent.putExtra("EXTRA_REQUEST_ID", requestId);
        resultIntent.putExtra("EXTRA_RESULT_CODE", resultCode);
        resultIntent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(), TypeBroadCast.SYNC_WO_MACHINERY);
        mContext.sendBroadcast(resultIntent);
    }


}
