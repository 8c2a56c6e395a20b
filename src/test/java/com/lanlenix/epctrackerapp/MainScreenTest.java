/*
 * Robolectric tests of the main screen from launch onward against the test server rule loaded with
 * a full data file. login() creates the screen from the launcher intent, passes through the log-in
 * form and hands its result back; sync() then drives the rest of the lifecycle and pumps queued
 * services until the first full sync's progress dialog closes. Tests that do not need that sync
 * use loggedIn(), which writes the session and clears the first-sync flag directly. Services
 * started by the app are recorded in services.started and advance only when a test calls
 * services.run(), which the wait loops do on each poll.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlenix.epctrackerapp.costs.WorkOrderListFragment;
import com.lanlenix.epctrackerapp.config.PreferencesApplication;
import com.lanlenix.epctrackerapp.services.EPCTrackerService;
import com.lanlenix.epctrackerapp.utils.Crypto;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen (PrincipalView / PrincipalViewTablet) from the app's start: log-in, first full sync, menu, project list, log-out. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** A server holding an item of each kind, so that every processor of the full sync stores something. */
    @Rule
    public StubServerRule server = new StubServerRule(java.nio.file.Paths.get("src/test/resources/stub-data-full.json"));

    /**
     * Application context used for preferences, content queries and string lookups.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /** XMPPService is not run. */
    private final StubServerRule.KeptServices services = new StubServerRule.KeptServices(EPCTrackerService.class);

    /** StubServerRule.waitFor with room for a whole sync on a busy machine. */
    private void waitLong(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Each round is a full waitFor, and only the sixth failure is rethrown, so the total wait
        // can reach six times waitFor's own timeout.
        for (int i = 0; ; i++) {
            try {
                StubServerRule.waitFor(condition);
                return;
            } catch (AssertionError e) {
                if (i == 5) throw e;
            }
        }
    }

    /**
     * The app's private preferences file, read and written by the tests to check or preset session
     * flags.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
    }

    /**
     * The cursor is closed right away, since only the row count is used.
     */
    private int count(Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Launches the app logged out from its launcher intent (a tablet's start hands over to its own main screen), logs in as
     * ana through the log-in screen the main screen opens and hands its answer back.
     */
    private <A extends Activity> ActivityController<A> login(Class<A> screen) throws Exception {
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // For a tablet screen, the phone screen is created first from the launcher intent; it must
        // finish at once and start the tablet screen, whose intent is then used.
        if (screen != PrincipalView.class) {
            PrincipalView phone = Robolectric.buildActivity(PrincipalView.class, start).create().get();
            assertTrue(phone.isFinishing());
            start = shadowOf(phone).getNextStartedActivity();
        }
        // Only create() runs here, so the progress dialog of the first sync appears later, in
        // sync().
        ActivityController<A> main = Robolectric.buildActivity(screen, start).create();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        // The log-in is done through the intent the main screen started, so the form sees the same
        // extras.
        ActivityLogin login = StubServerRule.fillLogIn(next, "demo", "ana", "ana123");
        StubServerRule.waitFor(login::isFinishing);
        // The log-in's result code is delivered to the main screen as its activity result, with no
        // data intent.
        shadowOf(main.get()).receiveResult(next, shadowOf(login).getResultCode(), null);
        return main;
    }

    /** Shows the screen and runs its first full sync until the progress dialog is gone. */
    private <A extends Activity> A sync(ActivityController<A> main) throws Exception {
        // Resuming and showing the screen starts the first full sync and its progress dialog.
        main.start().postCreate(null).resume().visible();
        // The newest dialog must be a showing ProgressDialog, or the sync did not start from this
        // screen.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitLong(() -> {
            // Each poll runs the queued services, otherwise the sync would never advance and the
            // dialog would stay up.
            services.run();
            return !progress.isShowing();
        });
        return main.get();
    }

    /** The state after the first sync, without running it: logged in as ana (user JSON as the stand-in answers it). */
    private PrincipalView loggedIn() throws Exception {
        // The user JSON is read from the server's data file, so the stored user matches what the
        // server would return at log-in.
        com.fasterxml.jackson.databind.JsonNode data = new com.fasterxml.jackson.databind.ObjectMapper()
                .readTree(new java.io.File("stubs/server/data.json"));
        // The first entry of users supplies the usuario object, stored as its JSON text.
        StubServerRule.loggedInAs("demo", "ana", "ana123", data.path("users").get(0).path("usuario").toString());
        // With this flag false the screen does not start the first full sync, as if it had already
        // run.
        prefs().edit().putBoolean(context.getString(R.string.principalview_dialog_update), false).commit();
        return Robolectric.buildActivity(PrincipalView.class).setup().get();
    }

    /** Clicks the drawer row whose title starts with the given text, as a user does. */
    private android.app.Fragment open(Activity main, int listId, int frameId, String title) {
        ListView list = main.findViewById(listId);
        // Starts after the header views, because adapter positions count headers too.
        for (int p = list.getHeaderViewsCount(); p < list.getAdapter().getCount(); p++) {
            TextView row = list.getAdapter().getView(p, null, list).findViewById(R.id.row_title);
            // The row title only has to start with the given text, so a row with extra text after
            // it still matches.
            if (row.getText().toString().startsWith(title)) {
                shadowOf(list).performItemClick(p);
                // Idling lets the fragment transaction commit, so the frame holds the new fragment
                // when it is read.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return main.getFragmentManager().findFragmentById(frameId);
            }
        }
        // No row title started with the text.
        throw new AssertionError("no menu row " + title);
    }

    /** The title of the drawer's first row (the profile row once the user is known). */
    private static String firstMenuRow(Activity main, int listId) {
        ListView list = main.findViewById(listId);
        // Position getHeaderViewsCount() is the first non-header row.
        return ((TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.row_title)).getText().toString();
    }

    private android.app.Fragment open(Activity main, int listId, int frameId, int title) {
        return open(main, listId, frameId, context.getString(title));
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idle so the button's handlers and whatever they post have run before the caller checks
        // state.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void firstSyncAfterLoginFillsEveryTable() throws Exception {
        // Logs in and runs the full first sync before any check.
        sync(login(PrincipalView.class));
        // Both flags are false once the first full sync has completed.
        assertFalse(prefs().getBoolean(context.getString(R.string.principalview_dialog_update), true));
        assertFalse(prefs().getBoolean(context.getString(R.string.allsync_pulltorefresh), true));
        // A successful sync ends by starting the messaging service with the check_and_relogin
        // action.
        assertTrue(services.started.stream().anyMatch(i -> "check_and_relogin".equals(i.getStringExtra(context.getString(R.string.actionXMPP)))));
        Uri[] uris = {CONTENT_URI_PROJECT, CONTENT_URI_PROJECT_PARTICIPANTS, CONTENT_URI_DEPARTMENT, CONTENT_URI_EMPLACEMENT,
                CONTENT_URI_ACTIVITY, CONTENT_URI_INCIDENCE, CONTENT_URI_ACTIVITY_COMMENT, CONTENT_URI_INCIDENCE_COMMENT,
                CONTENT_URI_DOCUMENT, CONTENT_URI_PARTICIPANTS_ACTIVITY, CONTENT_URI_PARTICIPANTS_INCIDENCE,
                CONTENT_URI_ACTIVITY_HIGHLIGHTED, CONTENT_URI_MENTIONED_DOCUMENTS, CONTENT_URI_MENTIONED_COMMENTS, CONTENT_URI_MESSAGE,
                CONTENT_URI_CUSTOM_TILES, CONTENT_URI_DOCUMENT_TAGS, CONTENT_URI_WORK_ORDERS, CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL, CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
                CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES, CONTENT_URI_WORK_ORDER_PROVIDERS, CONTENT_URI_WORK_ORDER_PERSONNEL,
                CONTENT_URI_WORK_ORDER_MACHINERY, CONTENT_URI_WORK_ORDER_MATERIALS, CONTENT_URI_WORK_ORDER_MEASURES,
                CONTENT_URI_WORK_ORDER_ALLOCATIONS, CONTENT_URI_WORK_ORDER_PARTICIPANTS};
        StringBuilder counts = new StringBuilder();
        // Each entry is written as path=count followed by a space, so one comparison reports every
        // table at once.
        for (Uri u : uris) counts.append(u.getPath()).append('=').append(count(u)).append(' ');
        // The expected counts are the rows each table gets from the full data file, for example 2
        // departments and 3 activity participants.
        assertEquals("/PROJECT=1 /PROJECT_PARTICIPANTS=2 /DEPARTMENT=2 /EMPLACEMENT=1 /ACTIVITY=2 /INCIDENCE=1 /ACTIVITY_COMMENT=1 "
                + "/INCIDENCE_COMMENT=1 /DOCUMENT=2 /PARTICIPANTS_ACTIVITY=3 /PARTICIPANTS_INCIDENCE=2 /ACTIVITY_HIGHLIGHTED=1 "
                + "/MENT_DOCS=1 /MENT_COMS=1 /MESSAGE=1 /CUSTOM_TILES=1 /DOCUMENTTAGS=2 /WORK_ORDERS=1 /WORK_ORDERS/MATERIALS=1 "
                + "/WORK_ORDERS/PERSONNEL=1 /WORK_ORDERS/MACHINERY=1 /WORK_ORDERS/SIGNATURES=1 /PROVIDERS=1 /PERSONNEL=1 "
                + "/MACHINERY=1 /MATERIALS=1 /MEASURES=2 /ALLOCATIONS=1 /PARTICIPANTS=2 ", counts.toString());
    }

    @Test
    public void projectListOpensDetailAndStatistics() throws Exception {
        PrincipalView main = sync(login(PrincipalView.class));
        ProjectListFragment list = (ProjectListFragment) open(main, R.id.left_drawer, R.id.content_frame, R.string.buttonProject);
        // The project list loads asynchronously; the full data holds one project.
        StubServerRule.waitFor(() -> list.getListView().getCount() == 1);
        ListView rows = list.getListView();
        rows.measure(0, 0);
        // Measuring and laying out at 480 by 800 gives the list a size, so its row exists for the
        // click.
        rows.layout(0, 0, 480, 800);
        shadowOf(rows).performItemClick(0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        // The project row starts an activity whose class name is ProjectDetailFragment.
        assertEquals(ProjectDetailFragment.class.getName(), detail.getComponent().getClassName());
        ProjectDetailFragment screen = Robolectric.buildActivity(ProjectDetailFragment.class, detail).setup().get();
        // The profile fields fill in after loading, so the name is awaited before the other fields
        // are read.
        StubServerRule.waitFor(() -> text(screen, R.id.projectProfileFieldName).equals("Ampliación nave norte"));
        assertEquals("OBR-001", text(screen, R.id.projectProfileFieldIdentificador));
        assertEquals("Jefe de Proyecto", text(screen, R.id.projectProfileFieldRol));
        // The graph menu item starts the statistics screen through an intent.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.id_project_graph_menu));
        ProjectStatistics stats = Robolectric.buildActivity(ProjectStatistics.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Three counters are joined with spaces so a single assert shows all three on failure.
        assertEquals("1 0 1", text(stats, R.id.id_act_enCurso) + " " + text(stats, R.id.id_act_cerradas) + " " + text(stats, R.id.id_inc_enCurso));
    }

    /** Opens Projects, Incidences and Work orders from the menu again and again, leaves the screen and comes back, and reads each list. */
    @Test
    public void listsOpenedAgainReadTheirRows() throws Exception {
        ActivityController<PrincipalView> screen = login(PrincipalView.class);
        PrincipalView main = sync(screen);
        int[] rows = {R.string.buttonProject, R.string.buttonIncident, R.string.buttonCosts, R.string.buttonNovedades};
        // Three rounds over four menu rows, twelve openings in all.
        for (int round = 0; round < 3; round++)
            for (int row : rows) {
                android.app.ListFragment frg = (android.app.ListFragment) open(main, R.id.left_drawer, R.id.content_frame, row);
                // The news row is only opened, and its list is not counted.
                if (row == R.string.buttonNovedades) continue;
                StubServerRule.waitFor(() -> frg.getListView().getCount() == 1);
                // A full pause, stop, restart, start and resume cycle, after which the fragment
                // already on screen must still serve its rows.
                screen.pause().stop().restart().start().resume();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                ListView list = frg.getListView();
                // Building the first row view must succeed after the cycle.
                assertTrue(list.getAdapter().getView(0, null, list) != null);
            }
    }

    /** The first search after the first log-in: the drawer built before the log-in gets the profile row the search rows sit after. */
    @Test
    public void firstIncidenceSearchAfterTheFirstLoginListsItsRows() throws Exception {
        PrincipalView main = sync(login(PrincipalView.class));
        open(main, R.id.left_drawer, R.id.content_frame, R.string.buttonIncident);
        // The search menu item starts the search form through an intent, which is taken from the
        // recorded starts.
        shadowOf(main).clickMenuItem(R.id.menu_search_incidence);
        Intent request = shadowOf(main).getNextStartedActivity();
        SearchIncidence form = Robolectric.buildActivity(SearchIncidence.class, request).setup().get();
        ((TextView) form.findViewById(R.id.search_advance_incidence_nombre)).setText("en");
        shadowOf(form).clickMenuItem(R.id.search_button_menu);
        // The form's result code and intent are delivered to the main screen, which opens the
        // result list.
        shadowOf(main).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The results page is found by its fragment tag.
        ResultSearchIncidenceListFragment page = (ResultSearchIncidenceListFragment) main.getFragmentManager().findFragmentByTag("SERCH_RESUL_INC_TAG");
        StubServerRule.waitFor(() -> page.getListView().getCount() == 1);
        // The drawer built before log-in must now start with the profile row, after which the
        // section rows follow.
        assertTrue(firstMenuRow(main, R.id.left_drawer).startsWith("Ana García López"));
    }

    @Test
    public void pullToRefreshRunsTheSyncAgainWithoutDialog() throws Exception {
        PrincipalView main = sync(login(PrincipalView.class));
        // The first sync's progress dialog, kept to prove no new dialog appears.
        Dialog first = ShadowDialog.getLatestDialog();
        ListView drawer = main.findViewById(R.id.left_drawer);
        long t = android.os.SystemClock.uptimeMillis();
        // Touch events with action codes 0 (down), 2 (move), 2 (move) and 1 (up) at x 100 drag the
        // drawer list from y 10 to y 700, a pull of 690 pixels.
        for (float[] e : new float[][]{{0, 10}, {2, 10}, {2, 700}, {1, 700}})
            drawer.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, (int) e[0], 100, e[1], 0));
        // The pull sets this flag at once, before any service has run.
        assertTrue(prefs().getBoolean(context.getString(R.string.allsync_pulltorefresh), false));
        waitLong(() -> {
            services.run();
            // Done when the flag is cleared again and the stored sync progress reads 100.
            return !prefs().getBoolean(context.getString(R.string.allsync_pulltorefresh), true)
                    && prefs().getInt(context.getString(R.string.all_sync_progress), -1) == 100;
        });
        // The latest dialog is still the first sync's one, so the refresh showed no progress
        // dialog.
        assertEquals(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuOpensEachScreen() throws Exception {
        PrincipalView main = loggedIn();
        // The profile row opens the user details screen.
        assertEquals(UserDetailsFragment.class, open(main, R.id.left_drawer, R.id.content_frame, "Ana García López").getClass());
        int[] rows = {R.string.buttonNovedades, R.string.buttonProject, R.string.buttonActivity, R.string.buttonIncident,
                R.string.buttonCosts, R.string.activity_preferences};
        Class<?>[] screens = {NewsFragment.class, ProjectListFragment.class, ActivityListFragment.class,
                IncidenceListFragment.class, WorkOrderListFragment.class, PreferencesApplication.class};
        // Each menu row is paired by index with the fragment class it must put in the content
        // frame.
        for (int i = 0; i < rows.length; i++)
            assertEquals(screens[i], open(main, R.id.left_drawer, R.id.content_frame, rows[i]).getClass());
    }

    /** The main screen opened from the launcher, without a section in its intent, comes back after a rotation. */
    @Test
    public void mainScreenSurvivesRotation() throws Exception {
        // Only the session state is needed; the screen built by loggedIn() is not used.
        loggedIn();
        ActivityController<PrincipalView> main = Robolectric.buildActivity(PrincipalView.class).setup();
        // recreate() runs the destroy and create cycle of a rotation on the same controller.
        main.recreate();
        // With no section in the intent, the rebuilt screen must show the news fragment again.
        assertEquals(NewsFragment.class, main.get().getFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    @Test
    public void profileShowsTheUser() throws Exception {
        PrincipalView main = loggedIn();
        // The profile is opened from its drawer row, and the fields are then read on the main
        // screen.
        open(main, R.id.left_drawer, R.id.content_frame, "Ana García López");
        assertEquals("Ana García López", text(main, R.id.UserProfileFieldCompleteName));
        assertEquals("ana@demo.example", text(main, R.id.UserProfileFieldEmail));
        assertEquals("600100201", text(main, R.id.UserProfileFieldTelefono));
        assertEquals("Obra civil", text(main, R.id.UserProfileFieldDepartaments));
    }

    @Test
    public void companyNameIsChangedFromTheLoginScreen() throws Exception {
        // A stored company name that the edit screen must show as its starting value.
        prefs().edit().putString(context.getString(R.string.nombre_empresa_pref), "old").commit();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.findViewById(R.id.login_change_company).performClick();
        Intent edit = shadowOf(login).getNextStartedActivity();
        EditNameCompanyActivityLogin editor = Robolectric.buildActivity(EditNameCompanyActivityLogin.class, edit).setup().get();
        EditText name = editor.findViewById(R.id.nombre_empresa);
        assertEquals("old", name.getText().toString());
        name.setText("demo");
        // Accepting finishes the editor with a result that carries the new name.
        editor.findViewById(R.id.btnAceptar_editname).performClick();
        assertTrue(editor.isFinishing());
        // Delivering the editor's result to the log-in screen updates the company field.
        shadowOf(login).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("demo", text(login, R.id.login_company));

        // A second editor from the same intent is cancelled, and the field must keep "demo".
        EditNameCompanyActivityLogin cancelled = Robolectric.buildActivity(EditNameCompanyActivityLogin.class, edit).setup().get();
        cancelled.findViewById(R.id.btnCancel_editname).performClick();
        shadowOf(login).receiveResult(edit, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
        assertEquals("demo", text(login, R.id.login_company));
        // Logging in with the company taken from the field is what the stored-name check below
        // relies on.
        StubServerRule.fillLogIn(new Intent(context, ActivityLogin.class).putExtra(context.getString(R.string.login_request), "true"),
                text(login, R.id.login_company), "ana", "ana123");
        StubServerRule.waitFor(() -> prefs().getBoolean(context.getString(R.string.logged), false));
        // The stored name is read only after the log-in, so this passes whether it was saved on
        // accept or at log-in.
        assertEquals("demo", prefs().getString(context.getString(R.string.nombre_empresa_pref), ""));
    }

    @Test
    public void logoutAsksThenClearsTheSession() throws Exception {
        PrincipalView main = loggedIn();
        // Runs the services started while the screen came up, so the logout checks below only see
        // new starts.
        services.run();
        open(main, R.id.left_drawer, R.id.content_frame, R.string.logout);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer keeps the session and the screen.
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        assertTrue(prefs().getBoolean(context.getString(R.string.logged), false));

        open(main, R.id.left_drawer, R.id.content_frame, R.string.logout);
        // Confirming clears the session, finishes the screen and opens the log-in form.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean(context.getString(R.string.logged), true));
        assertFalse(prefs().getBoolean(context.getString(R.string.alarm_set), true));
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        // The log-in form is started with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Running the services lets the logout's started intents be recorded and checked.
        services.run();
        assertTrue(services.started.stream().anyMatch(i -> "stopXMPP".equals(i.getStringExtra(context.getString(R.string.actionXMPP)))));
        // Logout starts the messaging service with stopXMPP and the sync service with the logout
        // resource type.
        assertTrue(services.started.stream().anyMatch(i -> i.getIntExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, 0) == EPCTrackerService.RESOURCE_TYPE_LOGOUT));
    }

    /** A logout that the server refuses (her password was changed meanwhile) is sent again a few times in a row, not for ever. */
    @Test
    public void refusedLogoutIsNotResentForever() throws Exception {
        PrincipalView main = loggedIn();
        services.run();
        // A different stored password makes the server refuse the logout request.
        prefs().edit().putString(context.getString(R.string.USER_PASSWORD), Crypto.toEncode("changed")).commit();
        open(main, R.id.left_drawer, R.id.content_frame, R.string.logout);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        java.util.function.Supplier<Long> logouts = () -> services.started.stream()
                .filter(i -> i.getIntExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, 0) == EPCTrackerService.RESOURCE_TYPE_LOGOUT).count();
        // Waits until five logout starts have been recorded, running services on each poll.
        StubServerRule.waitFor(() -> services.run() && logouts.get() >= 5);
        // Fifty rounds of 20 ms, about a second, in which a sixth start would be recorded if the
        // retries had no limit.
        for (int i = 0; i < 50; i++) { // a second for one more to come
            Thread.sleep(20);
            services.run();
        }
        // Exactly five starts means the retries stopped at five.
        assertEquals(5, (long) logouts.get());
    }

    @Test
    public void refusedSyncEndsInErrorDialogAndLogsOut() throws Exception {
        ActivityController<PrincipalView> main = login(PrincipalView.class);
        // Changing the password after log-in but before the first sync makes the server refuse the
        // sync.
        prefs().edit().putString(context.getString(R.string.USER_PASSWORD), Crypto.toEncode("changed")).commit();
        sync(main);
        // Waits until the newest dialog is no longer the progress dialog, that is until the error
        // dialog has replaced it.
        StubServerRule.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.message_sync_error_msg), shadowOf(error).getMessage().toString());
        // The first-sync flag stays true because the full sync never completed.
        assertTrue(prefs().getBoolean(context.getString(R.string.principalview_dialog_update), true));
        // A failed sync must not start the messaging service's check_and_relogin.
        assertFalse(services.started.stream().anyMatch(i -> "check_and_relogin".equals(i.getStringExtra(context.getString(R.string.actionXMPP)))));
        // Confirming the error dialog logs out and sends the user back to the log-in form.
        press(error, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean(context.getString(R.string.logged), true));
        assertEquals(ActivityLogin.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletSyncsAndShowsTheProjectList() throws Exception {
        assertTrue(context.getResources().getBoolean(R.bool.is_tablet));
        // login() passes through the phone screen to reach the tablet screen.
        PrincipalViewTablet main = sync(login(PrincipalViewTablet.class));
        assertTrue(firstMenuRow(main, R.id.left_drawer_tablet).startsWith("Ana García López"));
        // On a tablet the drawer has its own id and the list opens in the right-hand frame.
        ProjectListFragment list = (ProjectListFragment) open(main, R.id.left_drawer_tablet, R.id.content_right, R.string.buttonProject);
        StubServerRule.waitFor(() -> list.getListView().getCount() == 1);
        // The full sync also filled the incidence table with its one row.
        assertEquals(1, count(CONTENT_URI_INCIDENCE));
    }
}
