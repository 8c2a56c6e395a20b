package com.lanlenix.epctrackerapp.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanlenix.epctrackerapp.domain.RawContact;
import com.lanlenix.epctrackerapp.io.ContactSyncManager;
import com.lanlenix.epctrackerapp.sqlite.ContactManager;

import java.io.IOException;
import java.security.KeyStoreException;
import java.util.List;

import org.apache.http.ParseException;
import org.apache.http.auth.AuthenticationException;

/**
 * Define a sync adapter for the app.
 */
public class ContactSyncAdapter extends AbstractThreadedSyncAdapter{

	private static final String TAG = "ContactSyncAdapter";
	private final AccountManager mAccountManager;
	private final Context mContext;
	/**
	 * AccountManager user-data key holding the last sync marker as a decimal string.
	 */
	public static final String SYNC_MARKER_KEY = "com.lanlenix.epctrackerapp.marker";

	/*#####################
	## CONSTRUCTOR
	#####################*/
	public ContactSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
		mAccountManager = AccountManager.get(context);
		Log.v(TAG, "ContactSyncAdapter");
	}

	/*#####################
	## onPerformSync
	#####################*/
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		// Order matters. Local contacts are updated first, then the marker is saved, then dirty
		// flags are cleared. An exception before the marker is saved leaves the old marker and the
		// dirty flags in place, so the next sync sends those changes again.
		Log.v(TAG, "onPerformSync");
		try {
			// see if we already have a sync-state attached to this account. By handing
			// This value to the server, we can just get the contacts that have
			// been updated on the server-side since our last sync-up
			long lastSyncMarker = getServerSyncMarker(account);

			// By default, contacts from a 3rd party provider are hidden in the contacts
			// list. So let's set the flag that causes them to be visible, so that users
			// can actually see these contacts.
			if (lastSyncMarker == 0) {
				ContactManager.setAccountContactsVisibility(getContext(), account, true);
			}

			List<RawContact> dirtyContacts;
			List<RawContact> updatedContacts;

			//Make ensure sample group exists
			long groupId = ContactManager.ensureSampleGroupExists(mContext, account);
			// Returns without touching the marker, the dirty flags or the sync stats.
			if(groupId == 0){
				//Cannot create our sample group... nothing really to do
				return;
			}

			//First, see if we have any 'dirty' contacts that need to be
			//synced up to the server.
			dirtyContacts = ContactManager.getDirtyContacts(mContext, account);
			updatedContacts = ContactSyncManager.syncContacts(mContext, account, lastSyncMarker, dirtyContacts);

			// Update the local contacts database with the changes. updateContacts()
			// returns a syncState value, indicating the new sync marker value.
			Log.d(TAG, "Calling contactManager's sync contacts");
			// The value returned here becomes the marker stored for the next sync.
			long newSyncState = ContactManager.updateContacts(mContext, account.name, updatedContacts, groupId, lastSyncMarker);
			
			//Look in the user raw contacts and do the necessary updates
			//(statusmessages, phone numbers, etc)
			ContactManager.updateStatusMessages(mContext, updatedContacts);
			
			
			
			//update sync marker
            setServerSyncMarker(account, newSyncState);
			
			// Clear the dirty flag in the locally-changed contacts, since the server
			// now has the current version. Note that this code does not prevent a
			// possible race condition, if the user modified a contact while this
			// sync adapter was executing...
            if(dirtyContacts.size() > 0)
            	ContactManager.clearSyncFlags(mContext, dirtyContacts);
			
			
		} catch (final IOException e) {
			Log.e(TAG, "IOException", e);
			syncResult.stats.numIoExceptions++;
		} catch (final AuthenticationException e) {
			Log.e(TAG, "AuthenticationException", e);
			syncResult.stats.numAuthExceptions++;
		} catch (final ParseException e) {
			Log.e(TAG, "ParseException", e);
			syncResult.stats.numParseExceptions++;
		} catch (final InterruptedException e) {
			Log.e(TAG, "InterruptedException", e);
			// An interrupted sync is counted as a detected conflict.
			syncResult.stats.numConflictDetectedExceptions++;
		} catch (KeyStoreException e) {
			// Counted as an I/O error so the sync is reported as failed and retried.
			e.printStackTrace();
			syncResult.stats.numIoExceptions++;
		}
	}
	
	/*#####################
	## SYNC SETTINGS
	#####################*/
    /**
     * This helper function fetches the last known high-water-mark
     * we received from the server - or 0 if we've never synced.
     * @param account the account we're syncing
     * @return the change high-water-mark
     */
    private long getServerSyncMarker(Account account) {
        // A missing or empty value yields 0. A non-numeric value throws NumberFormatException,
        // which onPerformSync does not catch.
        String markerString = mAccountManager.getUserData(account, SYNC_MARKER_KEY);
        if (!TextUtils.isEmpty(markerString)) {
            return Long.parseLong(markerString);
        }
        return 0;
    }
    
	/*#####################
	## SYNC SETTINGS
	#####################*/
    /**
     * Save off the high-water-mark we receive back from the server.
     *
     * @param account The account we're syncing
     * @param marker  The high-water-mark we want to save.
     */
    private void setServerSyncMarker(Account account, long marker) {
        mAccountManager.setUserData(account, SYNC_MARKER_KEY, Long.toString(marker));
    }
	

}
