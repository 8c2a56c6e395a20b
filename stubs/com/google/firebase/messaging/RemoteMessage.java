// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging, not served by any registry).
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

/** A push message: its data as a Bundle of extras. */
public final class RemoteMessage {

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public Intent toIntent() {
        return new Intent().putExtras(mBundle);
    }
}
