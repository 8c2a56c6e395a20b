/*
 * Robolectric tests of the news list, sync failure handling, offline comment upload and the
 * content provider's URIs, run against the server of StubServerRule. EPCTrackerService and
 * XMPPService share one holder, which the tests drive with services.run() and which is destroyed
 * after each test. The network helper flips every NetworkInfo and broadcasts the change, and
 * logInAndSync can cut the network before the launcher gets the log-in result, so that the first
 * sync runs offline. News rows are found by building each adapter view and reading its title text.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerService;
import com.lanlenix.epctrackerapp.services.XMPPService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsSyncTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both services are driven together, so one services.run() call advances sync and messaging
     * alike.
     */
    private final StubServerRule.KeptServices services = new StubServerRule.KeptServices(EPCTrackerService.class, XMPPService.class);

    @After
    public void stopServices() {
        services.destroy();
    }

    /** Turns every network on or off and broadcasts the change, as the system does. */
    private void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo())
            shadowOf(info).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        services.run();
    }

    /** The launcher, the log-in form as ana, and the full sync the main screen starts after it (with or without network). */
    private PrincipalView logInAndSync(boolean online) throws Exception {
        PrincipalView main = Robolectric.buildActivity(PrincipalView.class).setup().get();
        Intent loginIntent = shadowOf(main).getNextStartedActivity();
        ActivityLogin login = StubServerRule.logIn(loginIntent, "ana", "ana123");
        // The network is cut before the log-in result is handed back, so the sync that follows
        // already sees no connection.
        if (!online) network(false);
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        StubServerRule.waitFor(() -> services.run() && StubServerRule.firstSyncOver());
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String tileTitle(ListView list, int position) {
        // A fresh row view is built from the adapter with a null convertView, so rows that are not
        // on screen can be read too.
        View tile = list.getAdapter().getView(position, null, list);
        return ((TextView) tile.findViewById(R.id.textViewNewsTitle)).getText().toString();
    }

    /** The position of the news tile with this title. */
    private static int tile(ListView list, String title) {
        // The scan has no upper bound, so the title must be in the list; the first matching
        // position is returned.
        int p = 0;
        while (!tileTitle(list, p).equals(title)) p++;
        return p;
    }

    @Test
    public void newsShowWhatTheSyncBrought() throws Exception {
        PrincipalView main = logInAndSync(true);
        StubServerRule.openMenu(main, R.string.buttonNovedades);
        StubServerRule.waitFor(() -> {
            // The news screen is looked up in the platform fragment manager by NOVEDADES_TAG, and
            // fragment, adapter and row count are checked in turn.
            NewsFragment news = (NewsFragment) main.getFragmentManager().findFragmentByTag("NOVEDADES_TAG");
            return news != null && news.getListAdapter() != null && news.getListAdapter().getCount() > 0;
        });
        NewsFragment news = (NewsFragment) main.getFragmentManager().findFragmentByTag("NOVEDADES_TAG");
        assertEquals(2, news.getListAdapter().getCount());
        // tile() returns only once it finds the title, so these checks pass when both rows are
        // present.
        assertEquals("Replanteo de cimentación", tileTitle(news.getListView(), tile(news.getListView(), "Replanteo de cimentación")));
        assertEquals("Fuga en arqueta", tileTitle(news.getListView(), tile(news.getListView(), "Fuga en arqueta")));
    }

    @Test
    public void syncWithoutNetworkEndsInTheErrorDialog() throws Exception {
        PrincipalView main = logInAndSync(false);
        assertEquals(context.getString(R.string.toast_no_conexion_internet), ShadowToast.getTextOfLatestToast());
        StubServerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.message_sync_error_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, newsCount(main));
        // The default passed is true, so this also holds when the key is not stored.
        assertTrue(context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), 0)
                .getBoolean(context.getString(R.string.principalview_dialog_update), true));
    }

    /** ana writes a comment on the synced activity while offline; the app sends it when the network comes back. */
    @Test
    public void commentWrittenOfflineReachesServerOnceOnline() throws Exception {
        PrincipalView main = logInAndSync(true);
        // The network is cut only once news rows exist, so the activity's row can still be opened
        // offline.
        StubServerRule.waitFor(() -> services.run() && newsCount(main) > 0);
        network(false);
        NewsFragment news = (NewsFragment) main.getFragmentManager().findFragmentByTag("NOVEDADES_TAG");
        ListView list = news.getListView();
        int activity = tile(list, "Replanteo de cimentación");
        list.performItemClick(list.getAdapter().getView(activity, null, list), activity, list.getAdapter().getItemId(activity));
        Intent pagerIntent = shadowOf(main).getNextStartedActivity();
        ActivityPagerActivity pager = Robolectric.buildActivity(ActivityPagerActivity.class, pagerIntent).setup().get();
        ((androidx.viewpager.widget.ViewPager) pager.findViewById(R.id.activitypager)).setCurrentItem(ActivityPagerActivity.SelectFragment.COMMENTS.ordinal(), false);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(pager).clickMenuItem(R.id.new_ativity_comment_menu_item);
        Intent commentIntent = shadowOf(pager).getNextStartedActivity();
        NewCommentActivity write = Robolectric.buildActivity(NewCommentActivity.class, commentIntent).setup().get();
        ((EditText) write.findViewById(R.id.RichEditText)).setText("Zapatas marcadas");
        shadowOf(write).clickMenuItem(R.id.accept_new_comment_activity_item);
        // The confirmation dialog's positive button sends the comment; while offline, the wait
        // then expects a non-zero act_comm_syncFail value.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StubServerRule.waitFor(() -> services.run() && context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), 0)
                .getLong(context.getString(R.string.act_comm_syncFail), 0) > 0);
        // 0 means a comment row exists but has no server id yet; -1 would mean there is no row at
        // all.
        assertEquals(0, sourceIdOfComment());
        network(true);
        StubServerRule.waitFor(() -> services.run() && sourceIdOfComment() > 0);
    }

    private int newsCount(PrincipalView main) {
        NewsFragment news = (NewsFragment) main.getFragmentManager().findFragmentByTag("NOVEDADES_TAG");
        // Gives 0 while the fragment or its adapter is missing, so callers can poll it.
        return news == null || news.getListAdapter() == null ? 0 : news.getListAdapter().getCount();
    }

    private long sourceIdOfComment() {
        // Reads COMENTARIO_SOURCE_ID from the first comment row, or returns -1 when there are no
        // rows; getColumnIndexOrThrow throws if the column is absent.
        try (Cursor c = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, null, null, null, null)) {
            if (!c.moveToFirst()) return -1;
            return c.getLong(c.getColumnIndexOrThrow("COMENTARIO_SOURCE_ID"));
        }
    }

    /** Every URI the screens and loaders query answers on the freshly created database. */
    @Test
    public void providerAnswersTheScreensUris() throws Exception {
        // URIs in this list, and any field whose name contains MENTION_, are skipped.
        List<String> notQueried = Arrays.asList("CONTENT_URI_CONTACT", "CONTENT_URI_QUEUED_MESSAGES", "CONTENT_URI_CUSTOM_TILES_ID",
                "CONTENT_URI_PENDING_MESSAGES", "CONTENT_URI_REL_ACTIVITIES", "CONTENT_URI_REL_INCIDENTS",
                "CONTENT_URI_WORK_ORDER_NEW", "CONTENT_URI_WORK_ORDER_NEW_PROJECT");
        // Only the provider's public fields of type Uri are checked, and they are read statically
        // through get(null).
        for (Field f : EPCTrackerContentProvider.class.getFields()) {
            if (f.getType() != Uri.class || notQueried.contains(f.getName()) || f.getName().contains("MENTION_")) continue;
            // Each # becomes 1, so a pattern ending in /# is queried as /1.
            String uri = f.get(null).toString().replace("#", "1");
            try (Cursor c = query(uri, null)) {
                assertNotNull(uri, c);
            } catch (IllegalArgumentException unmatched) {
                try (Cursor c = query(uri + "/1", null)) {
                    assertNotNull(uri, c);
                }
            }
        }
        // Each news filter URI from the resources is queried with an order string that ends in
        // LIMIT 30, so the provider must accept a limit inside the sort order.
        for (CharSequence uri : context.getResources().getTextArray(R.array.filter_news_uri)) {
            try (Cursor c = query(uri.toString(), "NEWS_NEW_COLUMN DESC, NEWS_NEW_COLUMN DESC, NEWSDATE_COLUMN DESC LIMIT 30")) {
                assertNotNull(uri.toString(), c);
            }
        }
    }

    /**
     * No projection, selection or arguments are given, so the query asks for every column of every
     * row.
     */
    private Cursor query(String uri, String sortOrder) {
        return context.getContentResolver().query(Uri.parse(uri), null, null, null, sortOrder);
    }
}
