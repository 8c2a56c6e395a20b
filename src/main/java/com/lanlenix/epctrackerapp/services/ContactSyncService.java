/*
 * Android service that creates a single ContactSyncAdapter in onCreate, guarded by a lock, and
 * returns that adapter's binder from onBind. Binding depends on onCreate having run first, which
 * the service lifecycle ensures.
 */
package com.lanlenix.epctrackerapp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lanlenix.epctrackerapp.adapter.ContactSyncAdapter;

/**
 * Manages any call to update data
 */
public class ContactSyncService extends Service {
    private static final String TAG = "ContactSyncService";

    private static final Object sSyncAdapterLock = new Object();
    private ContactSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate ContactSyncService");
        super.onCreate();
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new ContactSyncAdapter(this, true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
