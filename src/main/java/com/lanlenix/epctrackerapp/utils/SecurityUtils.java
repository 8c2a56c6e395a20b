/*
 * Wipes local session state on sign-out: it clears the two in-memory user caches, removes every
 * account of the app's account type from AccountManager, and empties the app's private preferences
 * file.
 */
package com.lanlenix.epctrackerapp.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.lanlenix.epctrackerapp.R;

/**
 *
 * Security helpers managers
 *
 */
public class SecurityUtils {

    public static void deleteSyncSharedPref(Context context){
        UtilUsuario.cleanCurrentUser();
        ApplyViewPermission.cleanCurrentUser();
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.lanlenix.epctrackerapp");
        for (Account account:accounts){
            // removeAccount runs asynchronously, and because no callback is passed its outcome is
            // never observed.
            accountManager.removeAccount(account, null, null);
        }
        context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), Context
                .MODE_PRIVATE)
                .edit().clear().apply();
    }
}
