/*
 * Robolectric tests that work the app's settings screen the way a user would, through list rows,
 * dialogs and menu items, and then check what changed: content-provider rows, shown notifications,
 * started intents and files on storage. Each test runs with StubServerRule's server up, and logIn
 * stores ana's log-in before anything is built. start() opens the main screen and syncs,
 * settings() opens the settings fragment from the menu, and click() taps a preference row by its
 * key. Data that luis posts to the server reaches the phone only after pullToSync runs the queued
 * services.
 */
package com.lanlenix.epctrackerapp;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanlenix.epctrackerapp.config.NotificationPreferenceActivity;
import com.lanlenix.epctrackerapp.config.NotificationPreferenceFragment;
import com.lanlenix.epctrackerapp.config.PreferencesApplication;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.XMPPService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings from the main menu: what each setting changes in the app, the notification kinds, the help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Before each test this rule takes the machine-wide lock, resets the app's static state and
     * starts the server on port 8443 with fresh data; after the test it stops the server and
     * releases the lock.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Shared by the helpers for content-resolver queries, string lookups and the notification
     * manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A fresh start of the app, ana logged in earlier: no singleton keeps the last test's user, context or folders. */
    @Before
    public void logIn() throws Exception {
        // FileProvider keeps its path roots in a static map, so without this clear a later test
        // could reuse roots built for an earlier test's storage folders.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        // Robolectric's external storage root is set to the directory that
        // getExternalStoragePublicDirectory(null) returns, so the files the tests download or
        // write land under the storage the app is given.
        ShadowEnvironment.setExternalStorageDirectory(android.os.Environment.getExternalStoragePublicDirectory(null).toPath());
        // This runs before any activity is built, so the launcher finds the logged-in preferences
        // and goes straight to the main screen instead of the log-in form.
        StubServerRule.loggedInAsAna();
    }

    /** The launcher, logged in, and the sync the user pulls down. */
    private PrincipalView start() {
        // setup() takes the activity through create, start and resume, so its views and menu exist
        // before the sync is pulled.
        PrincipalView main = Robolectric.buildActivity(PrincipalView.class).setup().get();
        // The pull starts the sync, and runServices inside it handles every queued service intent
        // before returning, so the synced data is in the provider once start() returns.
        StubServerRule.pullToSync(main);
        return main;
    }

    private static PreferencesApplication settings(PrincipalView main) {
        StubServerRule.openMenu(main, R.string.activity_preferences);
        // Yields null if no fragment carries that tag; later calls then fail on that null instead
        // of at the menu tap.
        return (PreferencesApplication) main.getFragmentManager().findFragmentByTag("SETTINGS_TAG");
    }

    /** Clicks the row of the settings list that shows the preference with the key. */
    private static void click(PreferenceFragment screen, String key) {
        // Rows are compared by preference key rather than position, so adding or reordering
        // settings does not break the tests.
        ListView list = screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // getView with a null convertView builds a new row view, which is passed to
                // performItemClick as the clicked view.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                // Running the main looper lets the dialogs, activity starts and preference saves
                // posted by the click happen before the caller checks them.
                ShadowLooper.idleMainLooper();
                return;
            }
        // Reached only when no row has the key, for example when the preference is absent from
        // this screen.
        throw new AssertionError("no setting " + key);
    }

    private static ExpandableListView activityList(PrincipalView main) {
        // Reopening the section each time returns the list as rebuilt after any settings change.
        StubServerRule.openMenu(main, R.string.buttonActivity);
        return main.findViewById(R.id.exp_list);
    }

    /**
     * A one-element JSON array for the incidence sync: %d fills codIncidenciaMovil and %s the
     * title; the creator is user 2 and the responsible user is 1.
     */
    private static final String NEW_INCIDENCE = "[{\"codIncidenciaMovil\":%d,\"tituloIncidencia\":\"%s\",\"descIncidencia\":\"Aviso de obra\","
            + "\"proyecto\":{\"codProyecto\":1},\"estadoincidencia\":{\"codEstado\":1},\"emplazamiento\":{\"codEmplazamiento\":1},"
            + "\"usuarioByCodCreador\":{\"idUsuario\":2},\"usuarioByCodResponsable\":{\"idUsuario\":1},\"fechaCreacion\":1704240000000,\"borrado\":false}]";

    /** Luis opens an incidence with ana taking part. */
    private void luisOpensIncidence(int id, String title) throws Exception {
        // The incidence is posted first, then a participant row with the same id for both its own
        // code and the incidence code, naming user 1.
        DocumentsTest.luisPosts(R.string.web_service_incidence_sync, "incidents", String.format(NEW_INCIDENCE, id, title));
        DocumentsTest.luisPosts(R.string.web_service_incidence_participants_sync, "participants", String.format(
                "[{\"codParticipantesIncidenciaMovil\":%d,\"incidencia\":{\"codIncidenciaMovil\":%d},\"usuario\":{\"idUsuario\":1},\"borrado\":false}]", id, id));
    }

    private boolean incidenceOnPhone(String title) {
        // Looks the incidence up by its NOMBREINCIDENCIA column; any match at all counts as being
        // on the phone.
        try (Cursor c = app.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, null, "NOMBREINCIDENCIA = ?", new String[]{title}, null)) {
            return c.getCount() > 0;
        }
    }

    /** The text of the shown notification that names the title, or null. */
    private String notice(String title) {
        // Searches every notification Robolectric recorded and matches on the text part only; the
        // return joins title and text so one assertEquals can check both.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(title))
                return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return null;
    }

    @Test
    public void untickingAProjectInActiveProjectsHidesItsActivities() throws Exception {
        PrincipalView main = start();
        ExpandableListView list = activityList(main);
        // Waiting until groups appear proves the project's activities were listed at all, which
        // gives the empty list at the end its meaning.
        StubServerRule.waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);
        click(settings(main), PreferencesApplication.ACTIVE_PROJECTS);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView projects = dialog.getListView();
        // The stub data gives exactly one project, already ticked, so the click on row 0 unticks
        // it.
        assertEquals(1, projects.getCount());
        assertTrue(projects.isItemChecked(0));
        projects.performItemClick(projects.getAdapter().getView(0, null, projects), 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Turning the project off is saved as ACTIVO = 0 on the project row whose SOURCEID is 1.
        try (Cursor c = app.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT, new String[]{"ACTIVO"}, "SOURCEID = ?", new String[]{"1"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
        ExpandableListView after = activityList(main);
        StubServerRule.waitFor(() -> after.getExpandableListAdapter().getGroupCount() == 0);
    }

    @Test
    public void turningANotificationKindOffStopsThatNotification() throws Exception {
        PrincipalView main = start();
        click(settings(main), "notification_kinds_preference");
        Intent kinds = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationPreferenceActivity.class.getName(), kinds.getComponent().getClassName());
        // Robolectric only records the intent, so the screen is built from it by hand to reach its
        // preferences.
        NotificationPreferenceActivity screen = Robolectric.buildActivity(NotificationPreferenceActivity.class, kinds).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.preference_content);
        Preference updates = fragment.findPreference(NotificationPreferenceFragment.UPDATE_INCIDENCE_NOTIF_KEY);
        assertEquals(app.getString(R.string.update_notif_preference_summary), updates.getSummary());
        click(fragment, NotificationPreferenceFragment.UPDATE_INCIDENCE_NOTIF_KEY);
        // Tapping the row toggles the kind off, and the summary switches to the negative text.
        assertEquals(app.getString(R.string.update_notif_preference_negative_summary), updates.getSummary());

        luisOpensIncidence(7, "Cable suelto");
        StubServerRule.pullToSync(main);
        assertTrue(incidenceOnPhone("Cable suelto"));
        // With incidence notifications off, the incidence is stored but no notification names it.
        assertEquals(null, notice("Cable suelto"));

        click(fragment, NotificationPreferenceFragment.UPDATE_INCIDENCE_NOTIF_KEY);
        luisOpensIncidence(8, "Valla caída");
        StubServerRule.pullToSync(main);
        // After turning the kind back on, the one notification counts both incidences: the
        // resource formatted with 2, followed by ": Cable suelto, Valla caída".
        assertEquals(app.getString(R.string.notif_new_incidences, 2) + ": Cable suelto, Valla caída", notice("Valla caída"));

        // Toggling NOTIFICATION_SHOW at this point is followed by a sync after which the earlier
        // notification is gone, even though the new incidence is stored.
        click(settings(main), PreferencesApplication.NOTIFICATION_SHOW);
        luisOpensIncidence(9, "Zanja abierta");
        StubServerRule.pullToSync(main);
        assertTrue(incidenceOnPhone("Zanja abierta"));
        assertEquals(null, notice("Valla caída"));
    }

    @Test
    public void autoDeleteRemovesDownloadedFiles() throws Exception {
        DocumentsTest.luisAddsDocument(R.string.web_service_activity_documents_sync, DocumentsTest.ACTIVITY_1, "plano.pdf", "%PDF-1.4 plano".getBytes(), "");
        PrincipalView main = start();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        ActivityPagerActivity pager = documentsOfFirstActivity(main);
        DocumentsFragment docs = (DocumentsFragment) pager.getAdapter().getItem(ActivityPagerActivity.SelectFragment.DOCUMENTS.ordinal());
        // More than one row is needed before row 1 can be tapped, since row 1 is the first tapped
        // document.
        StubServerRule.waitFor(() -> docs.getListView().getCount() > 1);
        shadowOf(docs.getListView()).performItemClick(1);
        // peek leaves the started intent in place; the test only needs to know that the download
        // ended in opening the file.
        StubServerRule.waitFor(() -> shadowOf(pager).peekNextStartedActivity() != null);
        File local = new File(localDocument());
        assertTrue(local.exists());

        click(settings(main), PreferencesApplication.AUTO_DELETE_FILES);
        // Switching auto-delete on removes the downloaded file at once and clears the stored path,
        // which localDocument then returns as null.
        assertFalse(local.exists());
        assertEquals(null, localDocument());
    }

    /** Two documents on the server share one file: once both are downloaded, auto-delete leaves neither pointing at it. */
    @Test
    public void autoDeleteClearsEveryDocumentOfASharedFile() throws Exception {
        DocumentsTest.luisAddsDocument(R.string.web_service_activity_documents_sync, DocumentsTest.ACTIVITY_1, "plano.pdf", "%PDF-1.4 plano".getBytes(), "");
        // The second document reuses the first one's server path, so both rows point at one file.
        String url = DocumentsTest.serverList(R.string.web_service_activity_documents_sync).get(0).path("rutaDocumento").asText();
        DocumentsTest.luisPosts(R.string.web_service_activity_documents_sync, "documents", "[{" + DocumentsTest.ACTIVITY_1 + ",\"usuario\":{\"idUsuario\":2},"
                + "\"nombreDocumento\":\"copia.pdf\",\"rutaDocumento\":\"" + url + "\",\"version\":1,\"subidoEnWeb\":false,\"borrado\":false,\"fechaCreacion\":1717200000000}]");
        PrincipalView main = start();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        ActivityPagerActivity pager = documentsOfFirstActivity(main);
        DocumentsFragment docs = (DocumentsFragment) pager.getAdapter().getItem(ActivityPagerActivity.SelectFragment.DOCUMENTS.ordinal());
        StubServerRule.waitFor(() -> docs.getListView().getCount() > 2);
        for (int row = 1; row <= 2; row++) {
            shadowOf(docs.getListView()).performItemClick(row);
            // getNextStartedActivity removes the intent it returns, so on the second pass the wait
            // holds until the second document starts its own viewer.
            StubServerRule.waitFor(() -> shadowOf(pager).getNextStartedActivity() != null);
        }

        click(settings(main), PreferencesApplication.AUTO_DELETE_FILES);
        // Zero rows with a local path means every document that shared the file was cleared, not
        // just one.
        try (Cursor c = app.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, null, "RUTADOCUMENTO IS NOT NULL", null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void videoQualityAndWifiOnlyUploadsApplyToAttachedFiles() throws Exception {
        PrincipalView main = start();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        PreferencesApplication settings = settings(main);
        click(settings, PreferencesApplication.FILE_TRANSFER_QUALITY_VIDEO);
        // The second entry of the video quality list is chosen; the capture intent checked below
        // carries 1 as EXTRA_VIDEO_QUALITY.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(settings, PreferencesApplication.FILE_TRANSFER_CONNECTION);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        // Item 0 of the connection list is the Wi-Fi-only choice, and its label is shown inside
        // the summary.
        assertEquals(app.getString(R.string.adjunto_settings_file_wifi_3g_summary, "Wi-Fi only"),
                settings.findPreference(PreferencesApplication.FILE_TRANSFER_CONNECTION).getSummary());

        ActivityPagerActivity pager = documentsOfFirstActivity(main);
        shadowOf(pager).clickMenuItem(R.id.attach_file);
        FileTransferHTTPActivity transfer = Robolectric.buildActivity(FileTransferHTTPActivity.class, shadowOf(pager).getNextStartedActivity()).setup().get();
        transfer.findViewById(R.id.imageButtonVideo).performClick();
        Intent camera = shadowOf(transfer).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // The quality chosen in settings reaches the camera intent as EXTRA_VIDEO_QUALITY.
        assertEquals(1, camera.getIntExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, -1));

        File file = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "informe.pdf");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), "%PDF-1.4 informe".getBytes());
        transfer = DocumentsTest.pickFile(pager, file);
        transfer.findViewById(R.id.btnUpload).performClick();
        // The transfer screen's result is handed back to the pager by hand, as the system would
        // when the screen closes.
        shadowOf(pager).receiveResult(transfer.getIntent(), shadowOf(transfer).getResultCode(), shadowOf(transfer).getResultIntent());
        // About two seconds of looper runs and sleeps give any background upload time to act; a
        // waitFor would not suit, since the expected outcome is that nothing is sent.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        try (Cursor c = app.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                new String[]{"FLAGPENDIENTESUBIR", "ENVIANDO", "RUTAREMOTA"}, "AUTORDOCUMENTO = 1", null, null)) {
            assertTrue(c.moveToFirst());
            // Pending 1, sending 0 and no remote path: the document is queued for upload but has
            // not been sent.
            assertEquals("1 0 null", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        }
    }

    /** The activities list, a tap on its first activity, and that activity's documents page. */
    private static ActivityPagerActivity documentsOfFirstActivity(PrincipalView main) throws Exception {
        ExpandableListView activities = activityList(main);
        StubServerRule.waitFor(() -> activities.getCount() > 0);
        activities.performItemClick(activities.getAdapter().getView(0, null, activities), 0, activities.getAdapter().getItemId(0));
        // The pager is built from the intent the list tap recorded, then switched straight to the
        // documents page with no scroll animation.
        ActivityPagerActivity pager = Robolectric.buildActivity(ActivityPagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((ViewPager) pager.findViewById(R.id.activitypager)).setCurrentItem(ActivityPagerActivity.SelectFragment.DOCUMENTS.ordinal(), false);
        ShadowLooper.idleMainLooper();
        return pager;
    }

    private String localDocument() {
        // Finds ana's downloaded document by its preview name; the returned path is null once no
        // local copy is recorded.
        try (Cursor c = app.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, new String[]{"RUTADOCUMENTO"}, "RUTAPREVIEWDOCUMENTO = ?", new String[]{"plano.pdf"}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    @Test
    public void flightModeStopsSyncsUntilTurnedOff() throws Exception {
        PrincipalView main = start();
        PreferencesApplication settings = settings(main);
        click(settings, PreferencesApplication.FLIGHT_MODE);
        // Turning flight mode on sends XMPPService an intent whose action extra is "stopXMPP".
        Intent xmpp = shadowOf(app).getNextStartedService();
        assertEquals(XMPPService.class.getName(), xmpp.getComponent().getClassName());
        assertEquals("stopXMPP", xmpp.getStringExtra(app.getString(R.string.actionXMPP)));

        luisOpensIncidence(7, "Cable suelto");
        StubServerRule.pullToSync(main);
        // While flight mode is on, the pulled sync does not bring luis's incidence to the phone.
        assertFalse(incidenceOnPhone("Cable suelto"));

        click(settings, PreferencesApplication.FLIGHT_MODE);
        xmpp = shadowOf(app).getNextStartedService();
        assertEquals("connectivity_on", xmpp.getStringExtra(app.getString(R.string.actionXMPP)));
        // Turning flight mode off queues work that runServices carries out, and that work brings
        // the incidence down.
        StubServerRule.runServices();
        assertTrue(incidenceOnPhone("Cable suelto"));
    }

    @Test
    public void helpAndContactOpenFromSettings() throws Exception {
        PrincipalView main = start();
        PreferencesApplication settings = settings(main);
        click(settings, "guide_user_started_preference");
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityHelp.class.getName(), help.getComponent().getClassName());
        ActivityHelp helpScreen = Robolectric.buildActivity(ActivityHelp.class, help).setup().get();
        ViewPager pages = helpScreen.findViewById(R.id.pager_help);
        // The help pager has exactly one page for each tab title in the array.
        assertEquals(app.getResources().getStringArray(R.array.title_tabhost_help).length, pages.getAdapter().getCount());
        ShadowLooper.idleMainLooper();
        // The looper has to run first so the first page's text is filled in before it is read.
        assertTrue(((TextView) helpScreen.findViewById(R.id.textView1)).getText().toString().contains(app.getString(R.string.novedades_title)));

        click(settings, PreferencesApplication.CONTACT_US);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail is wrapped in a chooser, and its mailto address part begins with the support
        // address followed by a subject query.
        assertTrue(mail.getDataString(), mail.getData().getSchemeSpecificPart().startsWith("support@mail.example?subject="));
        // The mail's address part includes the logged-in user's name.
        assertTrue(mail.getData().getSchemeSpecificPart().contains("demo.ana"));
    }

}
