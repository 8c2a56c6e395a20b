/*
 * Robolectric tests that drive the incidence screens end to end against the test server rule. Each
 * test logs in before the main screen starts and pulls a sync, so the local content provider holds
 * the server's rows before any list is read. Navigation helpers open a menu section, click a row,
 * turn the pager to a page or pick a fragment, and a recursive text collector reads what rows
 * show. The provider is queried or updated directly, either to check what a screen wrote and what
 * a sync sent and got back, or to change a row before a screen reads it.
 */
package com.lanlenix.epctrackerapp;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.utils.Incidences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Incidences: listed from the main menu, shown, created from an activity, related to activities, synced. */
@RunWith(RobolectricTestRunner.class)
public class IncidenceTest {

    /** The stand-in's data with a second activity, which incident 1 relates to. */
    @Rule
    public StubServerRule server = new StubServerRule(java.nio.file.Paths.get("src/test/resources/stub-data-related.json"));

    /**
     * Application context shared by the content resolver calls and string lookups below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so the main screen built in start() finds a session and does not
     * divert to the log-in form.
     */
    @Before
    public void logIn() throws Exception {
        StubServerRule.loggedInAsAna();
    }

    /** Launches the main screen logged in and syncs. */
    private PrincipalView start() {
        // setup() drives create, start, resume and visible in one call.
        PrincipalView main = Robolectric.buildActivity(PrincipalView.class).setup().get();
        // Without this sync the provider is empty and every list wait below would time out.
        StubServerRule.pullToSync(main);
        return main;
    }

    /**
     * Rows load asynchronously, so the list is only returned once it holds at least one row;
     * waitFor throws an AssertionError if that never happens.
     */
    private static ListView incidenceList(PrincipalView main) throws Exception {
        StubServerRule.openMenu(main, R.string.buttonIncident);
        // The list fragment is found by tag through the framework fragment manager, not the
        // support one.
        ListView list = ((IncidenceListFragment) main.getFragmentManager().findFragmentByTag("INCLIST_TAG")).getListView();
        StubServerRule.waitFor(() -> list.getCount() > 0);
        return list;
    }

    /** Opens the row of the list that shows the text. */
    private static ActivityPagerActivity click(android.app.Activity from, ListView list, String text) {
        // Each position gets a freshly built row view, and the first row with a TextView whose
        // whole text equals the given text is clicked; a partial match does not count.
        for (int i = 0; i < list.getCount(); i++)
            if (texts(list.getAdapter().getView(i, null, list), new ArrayList<>()).contains(text)) return click(from, list, i);
        // No row matched, so the test fails with the text it looked for.
        throw new AssertionError("no row " + text);
    }

    /**
     * The click makes the source activity start an intent, which Robolectric only records; that
     * recorded intent is then used to build the pager, and the looper is idled so its posted work
     * has run before it is returned.
     */
    private static ActivityPagerActivity click(android.app.Activity from, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        ActivityPagerActivity pager = Robolectric.buildActivity(ActivityPagerActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return pager;
    }

    /**
     * Idling after the page change lets the pager create and attach that page's fragment before a
     * test looks for it.
     */
    private static void page(ActivityPagerActivity pager, int position) {
        ((ViewPager) pager.findViewById(R.id.activitypager)).setCurrentItem(position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first attached support fragment of the requested type, or fails when that page
     * has not been created yet.
     */
    private static <T> T fragment(ActivityPagerActivity pager, Class<T> type) {
        for (Object f : pager.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Depth-first walk that appends each TextView's text in view order, buttons included since
     * they are TextViews; the list passed in is filled and returned, so callers pass a new one.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts(((android.view.ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /**
     * The view must exist and be a TextView, otherwise the cast or getText() throws.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The new-incidence form, opened from the incidences page of the first activity of the activities menu. */
    private IncidenceFormularioActivity openForm(PrincipalView main) throws Exception {
        // The form is reached through an activity rather than the incidence list, so the new
        // incidence gets that activity's data.
        StubServerRule.openMenu(main, R.string.buttonActivity);
        ExpandableListView activities = main.findViewById(R.id.exp_list);
        StubServerRule.waitFor(() -> activities.getCount() > 0);
        // ExpandableListView is a ListView, so the row-by-text click helper works on it as well.
        ActivityPagerActivity pager = click(main, activities, "Replanteo de cimentación");
        // The page index is the enum constant's ordinal, which holds only while the pager's page
        // order follows SelectFragment's order.
        page(pager, ActivityPagerActivity.SelectFragment.RELATED.ordinal());
        // The button starts the form through an intent, which is taken from the pager's recorded
        // starts.
        pager.findViewById(R.id.inc_fab_image_button).performClick();
        IncidenceFormularioActivity form = Robolectric.buildActivity(IncidenceFormularioActivity.class,
                shadowOf(pager).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return form;
    }

    /**
     * The cursor is moved to its first row, and the assertion fails when nothing matches; the
     * caller closes it.
     */
    private Cursor query(android.net.Uri uri, String selection, String... args) {
        Cursor c = app.getContentResolver().query(uri, null, selection, args, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    /**
     * The cursor is closed here, since only its row count is needed.
     */
    private int count(android.net.Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void syncedIncidenceIsListedAndShownWithItsPlace() throws Exception {
        PrincipalView main = start();
        ListView list = incidenceList(main);
        // getChildAt(0) is the first laid-out row view, which differs from building one through
        // the adapter.
        List<String> row = texts(list.getChildAt(0), new ArrayList<>());
        // Passing row.toString() as the message prints every text of the row when the check fails.
        assertTrue(row.toString(), row.contains("Fuga en arqueta") && row.contains("OBR-001/Acceso principal") && row.contains("Open"));

        // Opening the row by position shows the same incidence in the detail pager.
        ActivityPagerActivity pager = click(main, list, 0);
        assertEquals("Fuga en arqueta", text(pager, R.id.FieldIncidence_TITLE));
        assertEquals("Agua en la arqueta del acceso", text(pager, R.id.FieldIncidence_DESCRIPTION));
        assertEquals("Acceso principal", text(pager, R.id.FieldIncidence_EMPLACEMENT));
        assertEquals("Open", text(pager, R.id.FieldIncidence_STATUS));
        // The map lives in a child fragment of the detail page, so it is looked up through that
        // fragment's child manager.
        IncidenceDetailFragment detail = fragment(pager, IncidenceDetailFragment.class);
        List<Marker> markers = new ArrayList<>();
        ((SupportMapFragment) detail.getChildFragmentManager().findFragmentById(R.id.mapIncidencia)).getMapAsync(m -> markers.addAll(m.getMarkers()));
        // getMapAsync hands over the map in a posted callback, so the markers list stays empty
        // until the looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals(1, markers.size());
        // A tolerance of 1e-9 allows only rounding noise in the stored coordinates.
        assertEquals(40.417, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(-3.704, markers.get(0).getPosition().longitude, 1e-9);
    }

    @Test
    public void incidencePageListsItsActivitiesAndStartsANewOne() throws Exception {
        PrincipalView main = start();
        ActivityPagerActivity pager = click(main, incidenceList(main), 0);
        // Page 5 of an incidence's pager is the list of activities tied to it.
        page(pager, 5);
        ListView related = fragment(pager, ActivitiesFromIncidenceFragment.class).getListView();
        // That list loads on its own after the page appears, hence the wait before counting.
        StubServerRule.waitFor(() -> related.getCount() > 0);
        assertEquals(1, related.getCount());
        assertTrue(texts(related.getChildAt(0), new ArrayList<>()).contains("Reparar arqueta"));

        // The add button starts the new-activity form with the incidence as its origin, carried in
        // extras.
        pager.findViewById(R.id.act_fab_image_button).performClick();
        Intent form = shadowOf(pager).getNextStartedActivity();
        assertEquals(ActivityFormulario.class.getName(), form.getComponent().getClassName());
        assertEquals("Fuga en arqueta", form.getStringExtra(ActivityFormulario.NAME_INCIDENCE_ORIGEN));
        // The incidence with server SOURCEID 1 is looked up to get its local _id, which is what
        // the origin extra must carry rather than the server id.
        try (Cursor c = query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, "SOURCEID = ?", "1")) {
            assertEquals(c.getString(c.getColumnIndexOrThrow("_id")), form.getStringExtra(ActivityFormulario.ID_INCIDENCE_ORIGEN));
        }
    }

    @Test
    public void incidenceCreatedFromAnActivityReachesTheServerAndComesBack() throws Exception {
        PrincipalView main = start();
        IncidenceFormularioActivity form = openForm(main);
        ((TextView) form.findViewById(R.id.FieldTitleIncidence)).setText("Grieta en muro");
        ((TextView) form.findViewById(R.id.FieldDescripcionIncidence)).setText("Grieta vertical");
        // Clicking create validates the fields and inserts; on success the form finishes and shows
        // a toast.
        shadowOf(form).clickMenuItem(R.id.create_incidence);
        assertTrue(form.isFinishing());
        assertEquals(app.getString(R.string.incidence_message_insert_ok), ShadowToast.getTextOfLatestToast());

        String id;
        // The new row is found by its title column, and its location, status and linked local
        // activity all come from the activity the form was opened from, each equal to 1 here.
        try (Cursor c = query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, "NOMBREINCIDENCIA = ?", "Grieta en muro")) {
            id = c.getString(c.getColumnIndexOrThrow("_id"));
            assertEquals("1", c.getString(c.getColumnIndexOrThrow("EMPLAZAMIENTO")));
            assertEquals("1", c.getString(c.getColumnIndexOrThrow("ESTADOINCIDENCIA")));
            assertEquals("1", c.getString(c.getColumnIndexOrThrow("CODACTIVIDADASOCIADALOCAL")));
            // SOURCEID is null because the row has not yet been uploaded.
            assertTrue(c.isNull(c.getColumnIndexOrThrow("SOURCEID")));
        }
        // Running the queued services performs the upload, and the server's answer is written back
        // into the same local row.
        StubServerRule.runServices();
        try (Cursor c = query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, "_id = ?", id)) {
            // After the upload the row holds the server id 2 and its dirty flag is cleared to 0,
            // so it will not be sent again.
            assertEquals("2", c.getString(c.getColumnIndexOrThrow("SOURCEID")));
            assertEquals("0", c.getString(c.getColumnIndexOrThrow("FLAGDIRTY")));
        }
        // The upload also created a participant row that links the local incidence, the logged-in
        // user 1 and the server incidence 2, with its own server id filled in.
        try (Cursor c = query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, "INCIDENCIAASOCIADALOCAL = ?", id)) {
            assertEquals("1", c.getString(c.getColumnIndexOrThrow("CODUSUARIO")));
            assertEquals("2", c.getString(c.getColumnIndexOrThrow("INCIDENCIAASOCIADA")));
            assertFalse(c.isNull(c.getColumnIndexOrThrow("SOURCE_ID")));
        }
    }

    /** The description comes as HTML: its tags show as spaces and its entities as the characters they stand for. */
    @Test
    public void htmlDescriptionShowsItsAmpersand() throws Exception {
        PrincipalView main = start();
        ListView list = incidenceList(main);
        android.content.ContentValues html = new android.content.ContentValues();
        // The HTML is written straight into the synced row before the detail is opened, so the
        // detail reads the changed value.
        html.put("DESCINCIDENCIA", "<p>Agua &amp; barro</p>");
        app.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, html, "SOURCEID = ?", new String[]{"1"});
        // The paragraph tags each become a space, which gives the leading and trailing spaces in
        // the expected text, and &amp; becomes a plain ampersand.
        assertEquals(" Agua & barro ", text(click(main, list, 0), R.id.FieldIncidence_DESCRIPTION));
    }

    /** The status dialog preselects the incidence's status, so OK without a choice keeps it. */
    @Test
    public void statusDialogOkKeepsTheStatusItShows() throws Exception {
        PrincipalView main = start();
        ActivityPagerActivity pager = click(main, incidenceList(main), 0);
        // Status 4 is stored after the pager is already open, so the dialog's preselection must
        // follow the stored value at the moment the dialog opens.
        android.content.ContentValues closed = new android.content.ContentValues();
        closed.put("ESTADOINCIDENCIA", 4);
        app.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, closed, "SOURCEID = ?", new String[]{"1"});
        shadowOf(pager).clickMenuItem(R.id.change_incidence_status);
        // Pressing OK with no item touched keeps whatever the dialog preselected.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        try (Cursor c = query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, "SOURCEID = ?", "1")) {
            // Status 4 survives only if the dialog preselected 4 and wrote that back.
            assertEquals("4", c.getString(c.getColumnIndexOrThrow("ESTADOINCIDENCIA")));
        }
    }

    @Test
    public void formRefusesAMissingOrShortTitle() throws Exception {
        PrincipalView main = start();
        IncidenceFormularioActivity form = openForm(main);
        // Row count taken before any attempt, to prove that neither refused attempt inserted a
        // row.
        int before = count(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE);
        TextView title = form.findViewById(R.id.FieldTitleIncidence);
        // With an empty title the first attempt sets the missing-title error on the field.
        shadowOf(form).clickMenuItem(R.id.create_incidence);
        // String.valueOf turns a missing error into the text "null", so the check fails with a
        // plain mismatch instead of a NullPointerException.
        assertEquals(app.getString(R.string.incidence_invalid_title), String.valueOf(title.getError()));
        // Three characters are not empty but still below the minimum length, so the short-title
        // error replaces the first one.
        title.setText("Muy");
        shadowOf(form).clickMenuItem(R.id.create_incidence);
        assertEquals(app.getString(R.string.incidence_short_title), String.valueOf(title.getError()));
        assertFalse(form.isFinishing());
        assertEquals(before, count(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE));
    }

    /** What another user's phone sends: a form field holding JSON, posted to the stand-in as demo.luis. */
    private void postAsLuis(int url, String field, String json) throws Exception {
        // The url argument is a string resource id holding a sync endpoint of the server.
        HttpsURLConnection c = (HttpsURLConnection) new URL(app.getString(url)).openConnection();
        // The socket factory adds the app's extra certificates so the HTTPS connection to the test
        // server is accepted.
        c.setSSLSocketFactory(com.lanlenix.epctrackerapp.utils.AdditionalKeyStoresSSLSocketFactory.createAdditionalCertsSSLSocketFactory(app));
        // Writing to the output stream turns the request into a POST.
        c.setDoOutput(true);
        // Basic authentication as a second user, so the posted rows come from someone other than
        // the logged-in user.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("demo.luis:luis123".getBytes()));
        // The body is one form field whose value is the URL-encoded JSON array, for example
        // incidents=[...].
        c.getOutputStream().write((field + "=" + URLEncoder.encode(json, "UTF-8")).getBytes());
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void anotherUsersIncidenceArrivesUnreadAndASwipeMarksItRead() throws Exception {
        PrincipalView main = start();
        // The incidence is posted with a mobile id of 7, the logged-in user 1 as responsible and
        // user 2 as creator.
        postAsLuis(R.string.web_service_incidence_sync, "incidents", "[{\"codIncidenciaMovil\":7,\"tituloIncidencia\":\"Cable suelto\",\"descIncidencia\":\"Cable sin fijar\","
                + "\"proyecto\":{\"codProyecto\":1},\"estadoincidencia\":{\"codEstado\":1},\"emplazamiento\":{\"codEmplazamiento\":1},"
                + "\"usuarioByCodCreador\":{\"idUsuario\":2},\"usuarioByCodResponsable\":{\"idUsuario\":1},\"fechaCreacion\":1704240000000,\"borrado\":false}]");
        // The participant row adds user 1 to incidence 7, so that user's next sync brings it in.
        postAsLuis(R.string.web_service_incidence_participants_sync, "participants",
                "[{\"codParticipantesIncidenciaMovil\":7,\"incidencia\":{\"codIncidenciaMovil\":7},\"usuario\":{\"idUsuario\":1},\"borrado\":false}]");

        // Pulling the sync again downloads both rows posted above.
        StubServerRule.pullToSync(main);

        ListView list = incidenceList(main);
        // The list holds the incidence from the initial sync plus the new one, and the new one is
        // expected in the top row.
        StubServerRule.waitFor(() -> list.getCount() == 2);
        assertTrue(texts(list.getChildAt(0), new ArrayList<>()).contains("Cable suelto"));
        // The adapter's item id is the id under which the read state is kept.
        long id = list.getAdapter().getItemId(0);
        assertFalse(Incidences.isRead(app, id));

        // Vertical middle of the first row, for example a row at top 0 and height 100 gives y 50.
        int y = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2;
        // A horizontal drag from x 10 to 90% of the list width along that line is the swipe that
        // marks a row read.
        StubServerRule.drag(list, 10, y, list.getWidth() * 0.9f, y);
        // Idling one second of looper time lets the swipe's delayed work finish before the read
        // state is checked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(Incidences.isRead(app, id));
        assertEquals(app.getString(R.string.incedence_marked_as_read), ShadowToast.getTextOfLatestToast());
    }
}
