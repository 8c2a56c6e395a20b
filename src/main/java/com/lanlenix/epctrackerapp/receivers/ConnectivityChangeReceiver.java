package com.lanlenix.epctrackerapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.services.XMPPService;
import com.lanlenix.epctrackerapp.utils.ConnectionDetector;

/**
 * Registered in code by XMPPService for ConnectivityManager.CONNECTIVITY_ACTION. Tells the service
 * "connectivity_on" or "connectivity_off" so it reconnects and resumes pending uploads, or marks
 * the connection as lost.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectivityChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered on registration is the current state, not a change; the
        // service handles its own start.
        if (isInitialStickyBroadcast()) {
            return;
        }
        boolean connected = new ConnectionDetector(context).isConnectingToInternet();
        Log.d(TAG, "connected = " + connected);
        // The app's flight mode keeps the chat disconnected until the user turns it off.
        if (connected && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_connection_flight_mode", false)) {
            return;
        }

        Intent xmppIntent = new Intent(context, XMPPService.class);
        xmppIntent.setAction(context.getString(R.string.bootAction));
        xmppIntent.putExtra(context.getString(R.string.actionXMPP), connected ? "connectivity_on" : "connectivity_off");
        context.startService(xmppIntent);
    }
}
