package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsSyncTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private EPCTrackerService service;
    private int startId;

    /** Hands the EPCTrackerService intents the app started to one running service, as the system does. */
    private boolean runServices() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!EPCTrackerService.class.getName().equals(i.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(EPCTrackerService.class).create().get();
            service.onStartCommand(i, 0, ++startId);
        }
        return true;
    }

    private int syncProgress() {
        return context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), 0)
                .getInt(context.getString(R.string.all_sync_progress), -1);
    }

    /** The launcher, the log-in form as ana, and the full sync the main screen starts after it. */
    private PrincipalView logInAndSync() throws Exception {
        PrincipalView main = Robolectric.buildActivity(PrincipalView.class).setup().get();
        Intent loginIntent = shadowOf(main).getNextStartedActivity();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, loginIntent).setup().get();
        ((TextView) login.findViewById(R.id.login_company)).setText("demo");
        ((EditText) login.findViewById(R.id.login_user)).setText("ana");
        ((EditText) login.findViewById(R.id.login_password)).setText("ana123");
        login.findViewById(R.id.login_button).performClick();
        StubServerRule.waitFor(login::isFinishing);
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        StubServerRule.waitFor(() -> runServices() && syncProgress() >= 100);
        return main;
    }

    private static void openMenu(PrincipalView main, int title) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (((TextView) row.findViewById(R.id.row_title)).getText().toString().equals(main.getString(title))) {
                drawer.performItemClick(row, i, drawer.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no menu entry " + main.getString(title));
    }

    private static String tileTitle(ListView list, int position) {
        View tile = list.getAdapter().getView(position, null, list);
        return ((TextView) tile.findViewById(R.id.textViewNewsTitle)).getText().toString();
    }

    @Test
    public void newsShowWhatTheSyncBrought() throws Exception {
        PrincipalView main = logInAndSync();
        openMenu(main, R.string.buttonNovedades);
        StubServerRule.waitFor(() -> {
            NewsFragment news = (NewsFragment) main.getFragmentManager().findFragmentByTag("NOVEDADES_TAG");
            return news != null && news.getListAdapter() != null && news.getListAdapter().getCount() > 0;
        });
        NewsFragment news = (NewsFragment) main.getFragmentManager().findFragmentByTag("NOVEDADES_TAG");
        assertEquals(1, news.getListAdapter().getCount());
        assertEquals("Replanteo de cimentación", tileTitle(news.getListView(), 0));
    }

    /** Every URI the screens and loaders query answers on the freshly created database. */
    @Test
    public void providerAnswersTheScreensUris() throws Exception {
        List<String> notQueried = Arrays.asList("CONTENT_URI_CONTACT", "CONTENT_URI_QUEUED_MESSAGES", "CONTENT_URI_CUSTOM_TILES_ID",
                "CONTENT_URI_PENDING_MESSAGES", "CONTENT_URI_REL_ACTIVITIES", "CONTENT_URI_REL_INCIDENTS",
                "CONTENT_URI_WORK_ORDER_NEW", "CONTENT_URI_WORK_ORDER_NEW_PROJECT");
        for (Field f : EPCTrackerContentProvider.class.getFields()) {
            if (f.getType() != Uri.class || notQueried.contains(f.getName()) || f.getName().contains("MENTION_")) continue;
            String uri = f.get(null).toString().replace("#", "1");
            try (Cursor c = query(uri, null)) {
                assertNotNull(uri, c);
            } catch (IllegalArgumentException unmatched) {
                try (Cursor c = query(uri + "/1", null)) {
                    assertNotNull(uri, c);
                }
            }
        }
        for (CharSequence uri : context.getResources().getTextArray(R.array.filter_news_uri)) {
            try (Cursor c = query(uri.toString(), "NEWS_NEW_COLUMN DESC, NEWS_NEW_COLUMN DESC, NEWSDATE_COLUMN DESC LIMIT 30")) {
                assertEquals(uri.toString(), 0, c.getCount());
            }
        }
    }

    private Cursor query(String uri, String sortOrder) {
        return context.getContentResolver().query(Uri.parse(uri), null, null, null, sortOrder);
    }
}
