/*
 * Robolectric end-to-end tests of comments and mentions on activities and incidences. Each test
 * logs a user in through the launcher, waits for the full sync, runs the contacts sync adapter
 * against an in-memory contacts provider, and then drives the comments page of a pager opened from
 * the drawer. Results are checked three ways: the app's content-provider rows, the text of the
 * visible list rows, and what the stub server returns over HTTPS when queried as another user.
 * Server pushes are simulated by starting FCMIntentService with a message type. Because the work
 * runs on background services, helpers poll until a condition holds, and the @After method drains
 * pending requests before destroying every service.
 */
package com.lanlenix.epctrackerapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlenix.epctrackerapp.adapter.ContactSyncAdapter;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerService;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.widgets.RichEditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /**
     * JUnit applies this rule around every test method; log-in, menu opening and polling all go
     * through StubServerRule.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * This is the Robolectric application. It is shared by the content-resolver queries, the
     * notification lookups and the services the tests start.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the controllers of every service started by push(), so that stopServices can destroy
     * each one after the test.
     */
    private final java.util.List<ServiceController<?>> services = new java.util.ArrayList<>();
    /**
     * Kept EPCTrackerService instances. drive() calls run() on every poll and stopServices calls
     * destroy() once the pending requests are gone.
     */
    private final StubServerRule.KeptServices sync = new StubServerRule.KeptServices(EPCTrackerService.class);

    /** The phone's contacts provider, as far as the app's contact sync (ContactManager) and its readers use it. */
    public static class Contacts extends ContentProvider {
        /**
         * This database lives in memory, so each new provider instance starts with empty tables.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The data table gets columns data1 to data14 as TEXT and data15 as BLOB; the ternary
            // picks BLOB only when i reaches 15.
            StringBuilder data = new StringBuilder("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data_version INTEGER");
            for (int i = 1; i <= 15; i++) data.append(", data").append(i).append(i < 15 ? " TEXT" : " BLOB");
            // raw_contacts is a view over raw that adds contact_id equal to the raw _id, and
            // display_name taken from the structured-name data row's data1. data_view joins in
            // account_type so that data queries can filter by account type.
            for (String sql : new String[]{data + ")",
                    "CREATE TABLE raw(_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, sourceid TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0)",
                    "CREATE TABLE groups(_id INTEGER PRIMARY KEY, account_name, account_type, title, group_visible, deleted INTEGER DEFAULT 0)",
                    "CREATE TABLE settings(account_name, account_type, ungrouped_visible)",
                    "CREATE TABLE status_updates(presence_data_id, status)",
                    "CREATE VIEW raw_contacts AS SELECT raw.*, raw._id AS contact_id, (SELECT data1 FROM data WHERE raw_contact_id = raw._id"
                            + " AND mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM raw",
                    "CREATE VIEW data_view AS SELECT data.*, account_type FROM data JOIN raw ON raw._id = raw_contact_id"})
                db.execSQL(sql);
            return true;
        }

        /**
         * Writes must target the base table raw because SQLite views reject insert, update and
         * delete. A raw_contacts path is therefore mapped to raw, and every other first segment is
         * used as the table name.
         */
        private static String table(Uri uri) {
            String t = uri.getPathSegments().get(0);
            return t.equals("raw_contacts") ? "raw" : t;
        }

        /**
         * An id segment narrows the selection. For example, raw_contacts/7 with "dirty = 1" gives
         * "_id = 7 AND (dirty = 1)". The parentheses keep an OR inside the caller's selection from
         * escaping the id test. A non-numeric segment throws NumberFormatException.
         */
        private static String where(Uri uri, String selection) {
            if (uri.getPathSegments().size() < 2) return selection;
            String id = "_id = " + Long.parseLong(uri.getPathSegments().get(1));
            return selection == null ? id : id + " AND (" + selection + ")";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String t = uri.getPathSegments().get(0);
            // Only raw_contacts, data and groups are readable. Any other path gets a null cursor
            // rather than an error, so callers must handle null.
            if (!t.equals("raw_contacts") && !t.equals("data") && !t.equals("groups")) return null;
            // Reads of data go to data_view so that account_type is available; raw_contacts is
            // read through its view.
            return db.query(t.equals("data") ? "data_view" : t, projection, where(uri, selection), args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the caller's URI. SQLiteDatabase.insert returns -1
            // when the insert fails, so such a URI ends in -1.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates go to the base table. An id segment in the URI limits the update to that
            // row, combined with any selection.
            return db.update(table(uri), values, where(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes are removed from the base table outright; this provider does not mark rows
            // as deleted.
            return db.delete(table(uri), where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** A phone with the contacts provider; the app's singletons and caches of an earlier test in this JVM dropped. */
    @Before
    public void phone() throws Exception {
        // Registers the in-memory provider under the contacts authority before every test, so the
        // app's contact reads and writes reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        com.lanlenix.epctrackerapp.utils.SecurityUtils.deleteSyncSharedPref(context);
    }

    /** Lets the syncs under way end and stops the services: Robolectric's providers are static, work left over would write into the next test's. */
    @org.junit.After
    public void stopServices() throws Exception {
        // mPendingRequests is private, so it is read by reflection. The helper's requests must all
        // be finished before the services are destroyed below.
        java.lang.reflect.Field pending = EPCTrackerServiceHelper.class.getDeclaredField("mPendingRequests");
        pending.setAccessible(true);
        // Keeps running the kept sync services until the helper singleton's pending-request
        // collection is empty.
        drive(() -> ((java.util.Collection<?>) pending.get(EPCTrackerServiceHelper.getInstance(context))).isEmpty());
        // Destroys every service a push started, waiting for each one.
        for (ServiceController<?> c : services) StubServerRule.destroyAndWait(c.get());
        sync.destroy();
    }

    private void drive(Callable<Boolean> done) throws Exception {
        // The && short-circuits: done is evaluated only on polls where sync.run() returned true.
        StubServerRule.waitFor(() -> sync.run() && done.call());
    }

    /**
     * Launcher, log-in as ana, the full sync that follows it and its end shown on the main screen, then the phone's
     * sync of the app's contacts account, which a phone runs later.
     */
    private ActivityController<PrincipalView> startLoggedIn() throws Exception {
        // setup() runs create, start and resume. The launcher then starts the log-in screen for a
        // result, which the next line takes.
        ActivityController<PrincipalView> mainC = Robolectric.buildActivity(PrincipalView.class).setup();
        PrincipalView main = mainC.get();
        Intent toLogin = shadowOf(main).getNextStartedActivityForResult().intent;
        // Logs in with the ana credentials.
        ActivityLogin login = StubServerRule.logIn(toLogin, "ana", "ana123");
        // Hands the log-in screen's result intent back to the main screen as RESULT_OK, as the
        // system would deliver it.
        shadowOf(main).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        // Waits until no sync is running and the update-dialog preference reads false. Its default
        // is true, so a missing key keeps the wait going.
        drive(() -> !StubServerRule.syncing() && !context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE).getBoolean(context.getString(R.string.principalview_dialog_update), true));
        // The account name and type must match what the contacts sync expects for this user.
        Account account = new Account("demo.ana", "com.lanlenix.epctrackerapp");
        AccountManager.get(context).addAccountExplicitly(account, "ana123", null);
        // Runs the contact sync synchronously with an empty extras bundle, so the provider holds
        // the account's contacts before the test goes on.
        new ContactSyncAdapter(context, true).onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
        return mainC;
    }

    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // Each visible TextView adds its text followed by '|'. Tests can then look for "|text|" to
        // match one whole TextView, for example "Ana|Hola|" contains "|Hola|".
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append('|');
        // Visibility is checked only on the TextView itself. The children of an invisible group
        // are still visited.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The drawer's section with the label, its first activity or incidence, and the comments page of its pager. */
    private ActivityController<ActivityPagerActivity> openComments(ActivityController<PrincipalView> mainC, int label) throws Exception {
        PrincipalView main = mainC.get();
        StubServerRule.openMenu(main, label);
        // Activities are listed in an expandable list, and incidences in a plain list inside an
        // IncidenceListFragment.
        if (label == R.string.buttonActivity) {
            StubServerRule.waitFor(() -> main.findViewById(R.id.exp_list) != null
                    && ((ExpandableListView) main.findViewById(R.id.exp_list)).getExpandableListAdapter().getGroupCount() > 0);
            ExpandableListView list = main.findViewById(R.id.exp_list);
            // The first group's flat position is after any header views, so the click passes the
            // header count as the position.
            list.performItemClick(list, list.getHeaderViewsCount(), list.getExpandableListAdapter().getGroupId(0));
        } else {
            StubServerRule.waitFor(() -> incidences(main) != null && incidences(main).getAdapter().getCount() > 0);
            ListView list = incidences(main);
            // The row view is built from the adapter because performItemClick needs a view, and
            // the row may not be laid out yet.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        }
        Intent open = shadowOf(main).getNextStartedActivity();
        // Pausing the main screen before the pager is set up, and stopping it after, follows the
        // order in which an activity starting another goes through its lifecycle.
        mainC.pause();
        ActivityController<ActivityPagerActivity> pagerC = Robolectric.buildActivity(ActivityPagerActivity.class, open).setup();
        mainC.stop();
        ((androidx.viewpager.widget.ViewPager) pagerC.get().findViewById(R.id.activitypager)).setCurrentItem(ActivityPagerActivity.SelectFragment.COMMENTS.ordinal());
        // The comments fragment is created by the pager after the page change, so the helper polls
        // until its view exists.
        StubServerRule.waitFor(() -> comments(pagerC.get()) != null);
        return pagerC;
    }

    private static ListView incidences(PrincipalView main) {
        for (android.app.Fragment f : main.getFragmentManager().getFragments())
            if (f instanceof IncidenceListFragment && f.getView() != null) return ((IncidenceListFragment) f).getListView();
        return null;
    }

    private static CommentFragment comments(ActivityPagerActivity pager) {
        for (androidx.fragment.app.Fragment f : pager.getSupportFragmentManager().getFragments())
            if (f instanceof CommentFragment && f.getView() != null) return (CommentFragment) f;
        return null;
    }

    private static String shown(ActivityController<ActivityPagerActivity> pagerC) {
        // Only valid while the comments fragment has a view; this is called after openComments has
        // waited for it.
        return texts(comments(pagerC.get()).getListView());
    }

    /** Starts the screen the intent names over the pager, with its window shown and focused as on a phone. */
    private static <T extends Activity> ActivityController<T> over(ActivityController<ActivityPagerActivity> pagerC, Class<T> type) {
        Intent i = shadowOf(pagerC.get()).getNextStartedActivity();
        // Fails the test if the screen started over the pager is not of the expected type.
        assertEquals(type.getName(), i.getComponent().getClassName());
        pagerC.pause();
        ActivityController<T> c = Robolectric.buildActivity(type, i).setup();
        // Gives the new screen window focus and app visibility, then idles the main looper so
        // posted work runs before the caller touches its views.
        c.windowFocusChanged(true);
        ((android.view.ViewRootImpl) c.get().getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** The comments page's menu item opens the editor. */
    private ActivityController<NewCommentActivity> newComment(ActivityController<ActivityPagerActivity> pagerC) {
        // Clicking this menu item starts the editor for a result; over() takes that intent.
        shadowOf(pagerC.get()).clickMenuItem(R.id.new_ativity_comment_menu_item);
        return over(pagerC, NewCommentActivity.class);
    }

    private static RichEditText editor(ActivityController<NewCommentActivity> c) {
        return c.get().findViewById(R.id.RichEditText);
    }

    /** Types the text, then the start of a name, and picks the first participant the editor suggests, as a keyboard does. */
    private static void typeWithMention(RichEditText edit, String text, String namePrefix) throws Exception {
        edit.requestFocus();
        // The cursor is moved to the end so that the appended prefix follows the text, as it would
        // when typed.
        edit.setText(text);
        edit.setSelection(edit.length());
        edit.getText().append(namePrefix);
        // Appending the prefix starts the editor's suggestion lookup; the next step waits until
        // the popup shows.
        StubServerRule.waitFor(edit::isPopupShowing);
        // A completion at position 0 commits the first suggestion in the popup.
        edit.onCommitCompletion(new CompletionInfo(0, 0, null));
    }

    /** The editor's accept item and yes in the dialog it asks; back on the pager. */
    private void accept(ActivityController<NewCommentActivity> editor, ActivityController<ActivityPagerActivity> pagerC) throws Exception {
        shadowOf(editor.get()).clickMenuItem(R.id.accept_new_comment_activity_item);
        // Accepting asks for confirmation, and the positive button saves the comment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StubServerRule.waitFor(editor.get()::isFinishing);
        // The finished editor is torn down before the pager resumes, so the pager reloads its list
        // as it would on returning to it.
        editor.pause().stop().destroy();
        pagerC.resume();
    }

    private int count(Uri uri, String where, String... args) {
        // try-with-resources closes the cursor. A provider that returns null for the URI would
        // make getCount throw.
        try (Cursor c = context.getContentResolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    /** What the stand-in answers the app of user (demo, password user123) on the sync path of the string, for the form fields given. */
    private JsonNode post(int path, String user, String... form) throws Exception {
        // The path comes from a string resource, so the tests call the same sync URLs the app
        // uses.
        HttpsURLConnection c = (HttpsURLConnection) new URL(context.getString(path)).openConnection();
        // Uses the same socket factory the app builds, so the HTTPS handshake succeeds against the
        // stub server.
        c.setSSLSocketFactory(com.lanlenix.epctrackerapp.utils.AdditionalKeyStoresSSLSocketFactory.createAdditionalCertsSSLSocketFactory(context));
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                .encodeToString(("demo." + user + ":" + user + "123").getBytes(StandardCharsets.UTF_8)));
        c.setDoOutput(true);
        // last_sync=0 asks for everything since the start, so the answer holds every row the
        // server has for the path.
        StringBuilder body = new StringBuilder("last_sync=0");
        // The form is read as name/value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException. Only the values are URL-encoded.
        for (int i = 0; i < form.length; i += 2)
            body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new ObjectMapper().readTree(c.getInputStream());
    }

    /** A push from the server with the message type, as Firebase hands it to the app. */
    private void push(String messageType) {
        Intent i = new Intent(context, FCMIntentService.class).putExtra("messageType", messageType);
        // startCommand(0, 1) delivers the intent as start id 1. The controller is kept so that
        // stopServices destroys it.
        services.add(Robolectric.buildService(FCMIntentService.class, i).create().startCommand(0, 1));
    }

    private static JsonNode only(JsonNode list) {
        // On a size mismatch the failure message shows the whole JSON list.
        assertEquals(list.toString(), 1, list.size());
        return list.get(0);
    }

    /**
     * Ana writes a comment on the activity that mentions Luis, picked from the participants the editor suggests; it is
     * listed, and the comment and the mention reach the stand-in. She then gives it the document tag "Planos" from the
     * row's menu, which the row shows and the stand-in keeps.
     */
    @Test
    public void activityCommentWithMentionAndTag() throws Exception {
        ActivityController<ActivityPagerActivity> pagerC = openComments(startLoggedIn(), R.string.buttonActivity);
        ActivityController<NewCommentActivity> editor = newComment(pagerC);
        typeWithMention(editor(editor), "Revisad las zapatas ", "@Lu");
        // The chosen participant is inserted as "@" plus the full name without spaces, followed by
        // a space.
        assertEquals("Revisad las zapatas @LuisMartínSanz ", editor(editor).getText().toString());
        accept(editor, pagerC);
        StubServerRule.waitFor(() -> shown(pagerC).contains("Ana García López|") && shown(pagerC).contains("|Revisad las zapatas @LuisMartínSanz|"));
        // DIRTY = 0 together with a SOURCE_ID means the mention was sent and the server's id was
        // stored.
        drive(() -> count(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS, "DIRTY = 0 AND SOURCE_ID IS NOT NULL") == 1);
        JsonNode comment = only(post(R.string.web_service_activity_comments_sync, "luis"));
        // User id 1 is the logged-in author and 2 is the mentioned participant, matching the ids
        // the other tests' payloads use.
        assertEquals(1, comment.at("/usuarioByCodUsuario/idUsuario").asLong());
        assertEquals(1, comment.at("/actividad/codActividad").asLong());
        assertTrue(comment.path("comentario").asText().contains("Revisad las zapatas @LuisMartínSanz"));
        JsonNode mention = only(post(R.string.web_service_mention_comments_sync, "luis"));
        assertEquals(2, mention.at("/usuario/idUsuario").asLong());
        // The mention refers to the comment by the code the server gave it.
        assertEquals(comment.path("codComentario").asLong(), mention.at("/comentariosactividad/codComentario").asLong());

        // Row 0 is the first visible comment row; its popup button opens the row menu.
        comments(pagerC.get()).getListView().getChildAt(0).findViewById(R.id.popup).performClick();
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.edit_comment_tag));
        android.app.AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second entry of the tag list. The test then expects tag code 1 on the server
        // and "Planos" in the row.
        shadowOf(tags).clickOnItem(1);
        tags.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the server each round until the tag has been uploaded with the next sync.
        drive(() -> post(R.string.web_service_activity_comments_sync, "luis").at("/0/etiquetadocumentosproyecto/codEtiqueta").asLong() == 1);
        StubServerRule.waitFor(() -> shown(pagerC).contains("|Planos|"));
    }

    /** Ana comments on the incidence mentioning Luis; the comment is listed and it and the mention reach the stand-in. */
    @Test
    public void incidenceCommentWithMention() throws Exception {
        ActivityController<ActivityPagerActivity> pagerC = openComments(startLoggedIn(), R.string.buttonIncident);
        ActivityController<NewCommentActivity> editor = newComment(pagerC);
        typeWithMention(editor(editor), "Sigue saliendo agua ", "@Lu");
        accept(editor, pagerC);
        StubServerRule.waitFor(() -> shown(pagerC).contains("|Sigue saliendo agua @LuisMartínSanz|"));
        // The mention only has a server id after the comment it points at has been sent.
        drive(() -> count(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS, "DIRTY = 0 AND SOURCE_ID IS NOT NULL") == 1);
        JsonNode comment = only(post(R.string.web_service_incidence_comments_sync, "luis"));
        // Incidence comments name their incidence instead of an activity.
        assertEquals(1, comment.at("/incidencia/codIncidencia").asLong());
        assertEquals(1, comment.at("/usuarioByCodUsuario/idUsuario").asLong());
        JsonNode mention = only(post(R.string.web_service_mention_comments_sync, "luis"));
        assertEquals(2, mention.at("/usuario/idUsuario").asLong());
        assertEquals(comment.path("codComentario").asLong(), mention.at("/comentariosincidencia/codComentario").asLong());
    }

    private boolean mentionNotified() {
        // The expected title is the mentions string formatted for a count of 1.
        String title = context.getString(R.string.notif_mentions_activities, 1);
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (title.equals(n.extras.getString(android.app.Notification.EXTRA_TITLE))) return true;
        return false;
    }

    /**
     * Luis comments on the activity mentioning Ana, and mentions her in a document of it. The pushes the server sends bring
     * the comment to her open comments page and both mentions to her phone, each with the notification of a new mention.
     */
    @Test
    public void othersMentionsComeBackWithNotification() throws Exception {
        ActivityController<ActivityPagerActivity> pagerC = openComments(startLoggedIn(), R.string.buttonActivity);
        // Posting as the second user creates the comment on the server. Its returned code is then
        // used to link the mention below.
        JsonNode comment = only(post(R.string.web_service_activity_comments_sync, "luis", "comments", "[{\"actividad\":{\"codActividad\":1},"
                + "\"usuarioByCodUsuario\":{\"idUsuario\":2},\"comentario\":\"@AnaGarcíaLópez mira el plano\",\"esHtml\":true,\"borrado\":false,\"fechaRegistro\":1704153600000}]"));
        post(R.string.web_service_mention_comments_sync, "luis", "mentions", "[{\"tipoEntidad\":\"ACTIVITY\",\"usuario\":{\"idUsuario\":1},"
                + "\"borrado\":false,\"comentariosactividad\":{\"codComentario\":" + comment.path("codComentario") + "}}]");
        // Each push starts one service run that syncs its own kind of data.
        push("updateActivityComments");
        push("updateCommentMentions");
        // Waits until the mention of user 1, tied to an activity, is stored and marked clean.
        drive(() -> count(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS, "USUARIO = 1 AND ACTIVIDAD_RELACIONADA IS NOT NULL AND DIRTY = 0") == 1);
        StubServerRule.waitFor(() -> shown(pagerC).contains("Luis Martín Sanz|") && shown(pagerC).contains("|@AnaGarcíaLópez mira el plano|"));
        StubServerRule.waitFor(this::mentionNotified); // raised by the comment sync, on the service's thread

        ((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A document is created first so that its server code can be put into the document
        // mention.
        JsonNode doc = only(post(R.string.web_service_activity_documents_sync, "luis", "documents", "[{\"actividad\":{\"codActividad\":1},"
                + "\"usuario\":{\"idUsuario\":2},\"nombreDocumento\":\"plano.pdf\",\"rutaDocumento\":\"/files/1/plano.pdf\",\"borrado\":false}]"));
        post(R.string.web_service_mentions_sync, "luis", "mentions", "[{\"tipoEntidad\":\"ACTIVITY\",\"usuario\":{\"idUsuario\":1},\"borrado\":false,"
                + "\"documentomultimediaactividad\":{\"codDocumento\":" + doc.path("codDocumento") + ",\"actividad\":{\"codActividad\":1}}}]");
        push("updateDocumentMentions");
        // The stored document mention is matched by the document's server code.
        drive(() -> count(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS, "USUARIO = 1 AND ACTIVIDAD_RELACIONADA_SOURCE = ?",
                doc.path("codDocumento").asText()) == 1);
        // The notifications were cancelled above, so this match can only come from the
        // document-mention sync.
        StubServerRule.waitFor(this::mentionNotified);
    }

    /** More document mentions than one page holds: the sync asks for the next page until all of them are on the phone. */
    @Test
    public void documentMentionsBeyondAPageAllArrive() throws Exception {
        startLoggedIn();
        JsonNode doc = only(post(R.string.web_service_activity_documents_sync, "luis", "documents", "[{\"actividad\":{\"codActividad\":1},"
                + "\"usuario\":{\"idUsuario\":2},\"nombreDocumento\":\"plano.pdf\",\"rutaDocumento\":\"/files/1/plano.pdf\",\"borrado\":false}]"));
        String mention = "{\"tipoEntidad\":\"ACTIVITY\",\"usuario\":{\"idUsuario\":1},\"borrado\":false,"
                + "\"documentomultimediaactividad\":{\"codDocumento\":" + doc.path("codDocumento") + ",\"actividad\":{\"codActividad\":1}}}";
        // One mention more than a page forces at least a second page request.
        int mentions = com.lanlenix.epctrackerapp.utils.EPCTrackerUtils.HTTP_PAGE_SIZE + 1;
        // The copies are identical, so the count only reaches HTTP_PAGE_SIZE + 1 if each copy is
        // stored as its own row.
        post(R.string.web_service_mentions_sync, "luis", "mentions", "[" + String.join(",", java.util.Collections.nCopies(mentions, mention)) + "]");
        push("updateDocumentMentions");
        drive(() -> count(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS, "USUARIO = 1") == mentions);
    }

    /** Accept on an empty editor (here emptied with its clear button) saves and sends nothing and asks nothing. */
    @Test
    public void emptyCommentIsRefused() throws Exception {
        ActivityController<ActivityPagerActivity> pagerC = openComments(startLoggedIn(), R.string.buttonActivity);
        ActivityController<NewCommentActivity> editor = newComment(pagerC);
        editor(editor).setText("Borrador");
        // The clear button asks for confirmation; the next line confirms it.
        editor.get().findViewById(R.id.ClearButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", editor(editor).getText().toString());
        // The clear dialog is kept so that the check below can show that accepting opened no new
        // dialog.
        android.app.AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(editor.get()).clickMenuItem(R.id.accept_new_comment_activity_item);
        // Accepting an empty editor finishes it straight away.
        assertTrue(editor.get().isFinishing());
        assertSame(clear, ShadowAlertDialog.getLatestAlertDialog());
        // Lets the kept sync services run once, so anything they would send is sent before the
        // checks.
        drive(() -> true);
        assertEquals(0, count(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, null));
        // The server holds no activity comments, since none was sent.
        assertEquals(0, post(R.string.web_service_activity_comments_sync, "luis").size());
        // The empty-list text stays shown on the comments page.
        assertEquals(View.VISIBLE, comments(pagerC.get()).getView().findViewById(R.id.no_comments_text).getVisibility());
    }

    /** A comment written while the server is out of reach stays marked for sync on the phone and goes with the next sync. */
    @Test
    public void commentWrittenOfflineIsSentLater() throws Exception {
        ActivityController<ActivityPagerActivity> pagerC = openComments(startLoggedIn(), R.string.buttonActivity);
        // Stops the stub server so that the app's requests fail.
        com.lanlenix.epctrackerapp.stubserver.StubServer.stop();
        // Clears earlier broadcasts, so the count below only sees sync results sent after the
        // server stopped.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        ActivityController<NewCommentActivity> editor = newComment(pagerC);
        editor(editor).setText("Sin cobertura en la nave");
        accept(editor, pagerC);
        // Waits until at least two sync-result broadcasts have been sent since the server stopped.
        drive(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.lanlenix.epctrackerapp.action.SYNC_RESULT".equals(i.getAction())).count() >= 2);
        // The comment stays dirty and has no server id, because no upload succeeded.
        assertEquals(1, count(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, "DIRTY = 1 AND COMENTARIO_SOURCE_ID IS NULL"));
        assertTrue(shown(pagerC).contains("|Sin cobertura en la nave|"));

        // Restarts the stub server; the push that follows starts a new comment sync.
        com.lanlenix.epctrackerapp.stubserver.StubServer.start(8443);
        push("updateActivityComments");
        // Once sent, the comment is marked clean and holds the server's id.
        drive(() -> count(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, "DIRTY = 0 AND COMENTARIO_SOURCE_ID IS NOT NULL") == 1);
        assertTrue(only(post(R.string.web_service_activity_comments_sync, "luis")).path("comentario").asText().contains("Sin cobertura en la nave"));
    }

    /** Editing her comment from the row's menu without the mention of Luis deletes that mention, on the phone and the stand-in. */
    @Test
    public void editWithoutMentionDeletesIt() throws Exception {
        ActivityController<ActivityPagerActivity> pagerC = openComments(startLoggedIn(), R.string.buttonActivity);
        ActivityController<NewCommentActivity> editor = newComment(pagerC);
        typeWithMention(editor(editor), "Mirad esto ", "@Lu");
        accept(editor, pagerC);
        drive(() -> count(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS, "DIRTY = 0 AND SOURCE_ID IS NOT NULL") == 1);
        StubServerRule.waitFor(() -> shown(pagerC).contains("|Mirad esto @LuisMartínSanz|"));

        comments(pagerC.get()).getListView().getChildAt(0).findViewById(R.id.popup).performClick();
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The edit entry of the row menu opens the same editor, filled with the comment's text.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.edit_popup_comment));
        ActivityController<NewCommentActivity> edit = over(pagerC, NewCommentActivity.class);
        // trim() drops the trailing space the mention inserted.
        assertEquals("Mirad esto @LuisMartínSanz", editor(edit).getText().toString().trim());
        // Replacing the text drops the mention of the second user.
        editor(edit).setText("Mirad esto todos");
        accept(edit, pagerC);
        // The mention is kept as a row marked BORRADO = 1. It is clean once the deletion has been
        // sent.
        drive(() -> count(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS, "BORRADO = 1 AND DIRTY = 0") == 1);
        // The server keeps the mention too, with borrado true rather than removing it.
        assertTrue(only(post(R.string.web_service_mention_comments_sync, "luis")).path("borrado").asBoolean());
        StubServerRule.waitFor(() -> shown(pagerC).contains("|Mirad esto todos|"));
    }
}
