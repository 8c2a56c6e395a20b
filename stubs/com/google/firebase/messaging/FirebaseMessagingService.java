// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging, not served by any registry).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service receiving pushes. An intent started on it with a message's data as extras (any action
 * but ACTION_NEW_TOKEN) is handed to onMessageReceived as a RemoteMessage; one with action
 * ACTION_NEW_TOKEN calls onNewToken with the current token (FirebaseInstanceId's); onNewToken is
 * also called with the first intent that reaches the service. Both callbacks run on a background
 * thread, one intent at a time, as in the real service.
 */
public class FirebaseMessagingService extends Service {

    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    private static boolean sTokenSent;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mExecutor.execute(() -> {
            if (!sTokenSent || ACTION_NEW_TOKEN.equals(intent.getAction())) {
                sTokenSent = true;
                onNewToken(FirebaseInstanceId.getInstance().getToken());
            }
            if (!ACTION_NEW_TOKEN.equals(intent.getAction()) && intent.getExtras() != null) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
