package com.lanlenix.epctrackerapp;

import android.accounts.Account;
import android.content.ContentResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric's ContentResolver lacks isSyncPending, which the participants sync asks of the app's account after a
 * log-in: no sync is ever pending here. Every test uses it (robolectric.properties).
 */
@Implements(ContentResolver.class)
public class SyncPendingShadow extends ShadowContentResolver {
    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return false;
    }
}
