/*
 * Reports network reachability through the system ConnectivityManager: isConnectingToInternet is
 * true when any network of any type is in the CONNECTED state, and isConnectedByWifi checks only
 * the Wi-Fi network.
 */
package com.lanlenix.epctrackerapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionDetector {

    public static String TAG = "ConnectionDetector";

    /**
     * Used only to fetch the connectivity service on each call.
     */
    private Context _context;

    public ConnectionDetector(Context context){
        this._context = context;
    }

    public boolean isConnectingToInternet(){
        Log.v(TAG, "isConnectingToInternet");
        boolean conectado = false;

        ConnectivityManager connectivity = (ConnectivityManager)
                _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            // The loop has no early exit, so every network is inspected. The result stays false
            // when the service or the array is missing, or when no network is CONNECTED.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (NetworkInfo anInfo : info)
                    if (anInfo.getState() == NetworkInfo.State.CONNECTED)
                    {
                        conectado = true;
                    }
        }

        return conectado;
    }

    public boolean isConnectedByWifi(){
        boolean conectado = false;

        ConnectivityManager connectManager =	(ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectManager != null) {
            NetworkInfo	mWifi = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A missing Wi-Fi entry counts as not connected.
            conectado =	mWifi != null && mWifi.isConnected();
        }
        return conectado;
    }

}
