/*
 * Hosts NotificationPreferenceFragment in the preference_content container, and the action bar's
 * up button closes the screen. When the activity is recreated, the fragment already registered
 * under FRAGMENT_TAG is reused instead of a new one being built, and replace keeps a single
 * instance in the container.
 */
package com.lanlenix.epctrackerapp.config;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import com.lanlenix.epctrackerapp.R;

public class NotificationPreferenceActivity extends Activity {

    private static final String FRAGMENT_TAG = "NOTIFICATION_FRAGMENT_TAG";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.preference_layout_activity);

        // getActionBar returns null when the theme has no action bar, so the up arrow is enabled
        // only when one exists.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        NotificationPreferenceFragment settings =
                (NotificationPreferenceFragment)
                        getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        settings = settings != null ? settings : new NotificationPreferenceFragment();

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.preference_content, settings, FRAGMENT_TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
