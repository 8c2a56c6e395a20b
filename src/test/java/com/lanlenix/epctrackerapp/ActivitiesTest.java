/*
 * Robolectric tests that drive the real screens through log-in, sync and the activity flows, with
 * StubServerRule handling log-in, the sync state, menus and waiting. Each test builds its screens
 * through ActivityController. startLoggedIn or startWithStoredLogin reaches a synced main screen,
 * activityList and openFirstActivity go from the drawer to an activity's pager, and over() stacks
 * each newly started screen on the one that started it. drive() keeps the EPCTrackerService
 * instances running until a condition holds, so background uploads finish, and server() reads back
 * a fresh sync reply to check what the app sent.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    static {
        // Spinners select as on a phone: at layout, not by calling the listener from setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * JUnit needs rule fields to be public; the rule's static helpers are used throughout the
     * class.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Collects the EPCTrackerService instances the app starts, so that drive() can run them.
     */
    private final StubServerRule.KeptServices services = new StubServerRule.KeptServices(EPCTrackerService.class);

    private void drive(Callable<Boolean> done) throws Exception {
        // waitFor retries the lambda; because of the short-circuit, done is checked only in rounds
        // where services.run() returns true.
        StubServerRule.waitFor(() -> services.run() && done.call());
    }

    /** Starts the screen the intent names over the one below, which pauses and stops as on a phone. */
    private static <T extends Activity> ActivityController<T> over(ActivityController<?> below, Intent intent, Class<T> type) {
        // Checks that the intent targets the expected screen before building it, so a wrong
        // navigation fails here and not with a cast later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Pausing the screen below, setting up the new one, then stopping the one below follows
        // the lifecycle order of one screen opening over another.
        below.pause();
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        below.stop();
        return c;
    }

    private ActivityController<PrincipalView> startLoggedIn() throws Exception {
        return startLoggedIn("ana", "ana123");
    }

    /** Launcher, log-in, the full sync that follows it. */
    private ActivityController<PrincipalView> startLoggedIn(String user, String password) throws Exception {
        ActivityController<PrincipalView> mainC = Robolectric.buildActivity(PrincipalView.class).setup();
        PrincipalView main = mainC.get();
        // With no one logged in, the main screen starts log-in for a result; that intent goes to
        // logIn, and log-in's result intent comes back as RESULT_OK.
        Intent toLogin = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityLogin login = StubServerRule.logIn(toLogin, user, password);
        shadowOf(main).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        // The result must start a sync at once; drive then waits until it has ended.
        assertTrue(StubServerRule.syncing());
        drive(() -> !StubServerRule.syncing());
        return mainC;
    }

    /** Launcher with ana's log-in kept from an earlier run; the user pulls the drawer down to sync. */
    private ActivityController<PrincipalView> startWithStoredLogin() throws Exception {
        // Stores a log-in whose user record is the first entry under users in
        // stubs/server/data.json, as if kept from an earlier run.
        StubServerRule.loggedInAs("demo", "ana", "ana123", new com.fasterxml.jackson.databind.ObjectMapper()
                .readTree(new java.io.File("stubs/server/data.json")).path("users").get(0).path("usuario").toString());
        ActivityController<PrincipalView> mainC = Robolectric.buildActivity(PrincipalView.class).setup();
        ListView drawer = mainC.get().findViewById(R.id.left_drawer);
        // The drawer gets a fixed 480x800 measure and layout, so it has rows with known positions
        // for the touch events to act on.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 480, 800);
        // Three moves and an up, with no down event, drag from the top to the bottom of the 800 px
        // list.
        for (int y : new int[]{0, 400, 800})
            drawer.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 10, y, 0));
        drawer.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 800, 0));
        assertTrue(StubServerRule.syncing());
        drive(() -> !StubServerRule.syncing());
        return mainC;
    }

    /**
     * Joins the text of every TextView in the tree, each followed by '|', for use in assertions
     * and failure messages.
     */
    private static String texts(android.view.View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The Activities section of the drawer, laid out once it lists the synced activity. */
    private static ExpandableListView activityList(PrincipalView main) throws Exception {
        StubServerRule.openMenu(main, R.string.buttonActivity);
        // Waits for the list to exist and for its adapter to have a group, because the section
        // fills in after the sync.
        StubServerRule.waitFor(() -> main.findViewById(R.id.exp_list) != null
                && ((ExpandableListView) main.findViewById(R.id.exp_list)).getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListView list = main.findViewById(R.id.exp_list);
        // measure(0, 0) passes UNSPECIFIED specs; the layout then creates the rows that getChildAt
        // and performItemClick need.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(texts(list), texts(list).contains("Replanteo de cimentación"));
        return list;
    }

    /** Activities section of the drawer, then a click on the first listed activity: its pager, on the detail page. */
    private ActivityController<ActivityPagerActivity> openFirstActivity(ActivityController<PrincipalView> mainC) throws Exception {
        PrincipalView main = mainC.get();
        ExpandableListView list = activityList(main);
        // Clicks flat position 0, the first group row.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ActivityController<ActivityPagerActivity> pagerC = over(mainC, shadowOf(main).getNextStartedActivity(), ActivityPagerActivity.class);
        ActivityPagerActivity pager = pagerC.get();
        // The detail page fills its description later, so non-empty text shows that the activity
        // has loaded.
        StubServerRule.waitFor(() -> pager.findViewById(R.id.FieldDescripcionActividad) != null
                && ((TextView) pager.findViewById(R.id.FieldDescripcionActividad)).length() > 0);
        return pagerC;
    }

    private Cursor activityRow(String title) {
        // Callers read by index, so the projection order matters: SOURCEID is 1,
        // CODACTIVIDADPADRESOURCE is 3 and PROYECTO is 4.
        Cursor c = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
                new String[]{"_id", "SOURCEID", "CODACTIVIDADPADRE", "CODACTIVIDADPADRESOURCE", "PROYECTO"},
                "NOMBREACTIVIDAD = ?", new String[]{title}, null);
        // Fails when no row has the title; the cursor is left on the first match and the caller
        // closes it.
        assertTrue(c.moveToFirst());
        return c;
    }

    /** What the stand-in holds: a sync call of the user's with nothing posted and last_sync 0. */
    private static com.fasterxml.jackson.databind.JsonNode server(String user, String password, int pathString) throws Exception {
        // Posts over HTTPS with the app's extra certificates and Basic credentials built from the
        // prefixed user name and password, and parses the JSON reply.
        javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection)
                new java.net.URL(RuntimeEnvironment.getApplication().getString(pathString)).openConnection();
        c.setSSLSocketFactory(com.lanlenix.epctrackerapp.utils.AdditionalKeyStoresSSLSocketFactory.createAdditionalCertsSSLSocketFactory(RuntimeEnvironment.getApplication()));
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                .encodeToString(("demo." + user + ":" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        // Asks for everything since time 0, so the reply lists all the server holds for that user,
        // including what the app uploaded.
        c.getOutputStream().write("last_sync=0".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (java.io.InputStream in = c.getInputStream()) {
            return new com.fasterxml.jackson.databind.ObjectMapper().readTree(in);
        }
    }

    @Test
    public void syncedActivityIsListedAndOpens() throws Exception {
        ActivityPagerActivity pager = openFirstActivity(startLoggedIn()).get();
        assertEquals("Replanteo de cimentación", ((TextView) pager.findViewById(R.id.FieldTituloActividad)).getText().toString());
        assertEquals("Replanteo y marcado de zapatas", ((TextView) pager.findViewById(R.id.FieldDescripcionActividad)).getText().toString());
    }

    /** The form for a child of the first listed activity, opened from its detail page's menu. */
    private ActivityFormulario childForm() throws Exception {
        ActivityController<ActivityPagerActivity> pagerC = openFirstActivity(startLoggedIn());
        // The detail page's create-new-activity menu item opens the form for a child of the
        // activity shown.
        shadowOf(pagerC.get()).clickMenuItem(R.id.create_new_activity);
        return over(pagerC, shadowOf(pagerC.get()).getNextStartedActivity(), ActivityFormulario.class).get();
    }

    @Test
    public void childActivityFromFormReachesServer() throws Exception {
        ActivityFormulario form = childForm();
        ((EditText) form.findViewById(R.id.FieldTitleActivity)).setText("Hormigonado de zapatas");
        ((EditText) form.findViewById(R.id.FieldDescActivity)).setText("Vertido del hormigón");
        // Saving must finish the form at once; the upload happens later in the service, which
        // drive runs.
        shadowOf(form).clickMenuItem(R.id.create_activity);
        assertTrue(form.isFinishing());
        // Runs the service until the new row's SOURCEID column is no longer null.
        drive(() -> {
            try (Cursor c = activityRow("Hormigonado de zapatas")) {
                return !c.isNull(1);
            }
        });
        try (Cursor c = activityRow("Hormigonado de zapatas")) {
            // Column 3 is CODACTIVIDADPADRESOURCE and column 4 is PROYECTO: the child must point
            // to parent 1 in project 1.
            assertEquals(1, c.getLong(3));
            assertEquals(1, c.getLong(4));
        }
    }

    @Test
    public void longPressHighlightsActivityOnServer() throws Exception {
        ExpandableListView list = activityList(startLoggedIn().get());
        // performLongPress is not public, so it is called by reflection with the first row,
        // position 0 and that row's id.
        ReflectionHelpers.callInstanceMethod(android.widget.AbsListView.class, list, "performLongPress",
                ClassParameter.from(android.view.View.class, list.getChildAt(0)), ClassParameter.from(int.class, 0),
                ClassParameter.from(long.class, list.getItemIdAtPosition(0)));
        assertEquals(context.getString(R.string.activity_now_highlighted), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Polls the highlighted-sync endpoint until it returns an entry, and then checks that the
        // entry is activity 1 marked destacado.
        drive(() -> server("ana", "ana123", R.string.web_service_highlighted_sync).size() > 0);
        com.fasterxml.jackson.databind.JsonNode h = server("ana", "ana123", R.string.web_service_highlighted_sync).get(0);
        assertEquals(1, h.path("actividad").path("codActividad").asInt());
        assertTrue(h.path("destacado").asBoolean());
    }

    @Test
    public void responsibleRecordsProgress() throws Exception {
        // Logs in as the second user, who is the one the progress and status tests act as
        // responsible.
        ActivityPagerActivity pager = openFirstActivity(startLoggedIn("luis", "luis123")).get();
        shadowOf(pager).clickMenuItem(R.id.update_progress);
        // The sync progress dialog of the log-in came first; the menu's dialog follows it.
        StubServerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.SeekBar) dialog.findViewById(R.id.dialogProgressSlider)).setProgress(40);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        drive(() -> server("luis", "luis123", R.string.web_service_activity_sync).get(0).path("porcentajeAvance").asInt() == 40);
        StubServerRule.waitFor(() -> "40%".equals(((TextView) pager.findViewById(R.id.FieldProgressActividad)).getText().toString()));
    }

    /** The responsible changes the status in the status dialog, which lists the company's statuses (stubs/server/data.json). */
    @Test
    public void responsibleChangesStatusFromDialog() throws Exception {
        ActivityPagerActivity pager = openFirstActivity(startLoggedIn("luis", "luis123")).get();
        shadowOf(pager).clickMenuItem(R.id.change_activity_status);
        StubServerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The adapter yields Cursor rows whose column 0 is the status id, so the loop finds status
        // 2 whatever order the rows are in.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        int inProgress = 0; // the row of status 2 (the dialog's first column is _idstatus)
        while (((Cursor) dialog.getListView().getAdapter().getItem(inProgress)).getInt(0) != 2) inProgress++;
        shadowOf(dialog).clickOnItem(inProgress);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Passes once the server reports status code 2 for the first activity.
        drive(() -> server("luis", "luis123", R.string.web_service_activity_sync).get(0).path("estadoactividad").path("codEstado").asInt() == 2);
    }

    /** Text typed into the form survives a rotation before it is saved. */
    @Test
    public void formKeepsTypedTextAcrossRotation() throws Exception {
        ActivityController<ActivityPagerActivity> pagerC = openFirstActivity(startLoggedIn());
        shadowOf(pagerC.get()).clickMenuItem(R.id.create_new_activity);
        ActivityController<ActivityFormulario> formC = over(pagerC, shadowOf(pagerC.get()).getNextStartedActivity(), ActivityFormulario.class);
        ((EditText) formC.get().findViewById(R.id.FieldTitleActivity)).setText("Hormigonado de zapatas");
        ((EditText) formC.get().findViewById(R.id.FieldDescActivity)).setText("Vertido del hormigón");
        // recreate destroys and rebuilds the form as a configuration change does, so only saved
        // state can carry the typed text over.
        formC.recreate();
        assertEquals("Hormigonado de zapatas", ((EditText) formC.get().findViewById(R.id.FieldTitleActivity)).getText().toString());
        assertEquals("Vertido del hormigón", ((EditText) formC.get().findViewById(R.id.FieldDescActivity)).getText().toString());
    }

    /** Marking all activities read also clears their comments' new flag. */
    @Test
    public void markAllAsReadClearsNewComments() throws Exception {
        PrincipalView main = startWithStoredLogin().get();
        activityList(main);
        // A comment on local activity 1 with FLAGNUEVO 1, inserted straight into the provider so
        // the menu action has something to clear.
        android.content.ContentValues comment = new android.content.ContentValues();
        comment.put("CODACTIVIDADASOCIADALOCAL", 1);
        comment.put("CODUSUARIOASOCIADO", 2);
        comment.put("CONTENIDOCOMENTARIO", "Revisado");
        comment.put("FECHAPOST", 0);
        comment.put("FECHAUPDATED", 0);
        comment.put("FLAGNUEVO", 1);
        context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, comment);
        shadowOf(main).clickMenuItem(R.id.ablist_activity_leidos);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the confirmation posted to the main looper before the query is made.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        try (Cursor c = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, null, "FLAGNUEVO = 1", null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void formRefusesBadTitleAndDates() throws Exception {
        ActivityFormulario form = childForm();
        EditText title = form.findViewById(R.id.FieldTitleActivity);
        TextView end = form.findViewById(R.id.FormActivity_editTextFechaFin);
        // Each save is refused in turn: an empty title gets the invalid-title error, "abc" gets
        // the short-title error, and a valid title with an end date before the start date gets the
        // end-date error.
        shadowOf(form).clickMenuItem(R.id.create_activity);
        assertEquals(form.getString(R.string.activity_invalid_title), String.valueOf(title.getError()));
        title.setText("abc");
        shadowOf(form).clickMenuItem(R.id.create_activity);
        assertEquals(form.getString(R.string.incidence_short_title), String.valueOf(title.getError()));
        title.setText("Encofrado");
        ((TextView) form.findViewById(R.id.FormActivity_editTextFechaInicio)).setText("22/01/2024");
        end.setText("08/01/2024");
        shadowOf(form).clickMenuItem(R.id.create_activity);
        assertEquals(form.getString(R.string.activity_invalid_fecha_fin), String.valueOf(end.getError()));
        // The form stays open and nothing is saved: the table still holds only the one synced
        // activity.
        assertFalse(form.isFinishing());
        try (Cursor c = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
                new String[]{"_id"}, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void incidenceFromActivityIsRelatedOnServer() throws Exception {
        ActivityController<ActivityPagerActivity> pagerC = openFirstActivity(startWithStoredLogin());
        ActivityPagerActivity pager = pagerC.get();
        ((androidx.viewpager.widget.ViewPager) pager.findViewById(R.id.activitypager)).setCurrentItem(ActivityPagerActivity.SelectFragment.RELATED.ordinal(), false);
        StubServerRule.waitFor(() -> pager.findViewById(R.id.inc_fab_image_button) != null);
        pager.findViewById(R.id.inc_fab_image_button).performClick();
        IncidenceFormularioActivity form = over(pagerC, shadowOf(pager).getNextStartedActivity(), IncidenceFormularioActivity.class).get();
        ((EditText) form.findViewById(R.id.FieldTitleIncidence)).setText("Zapata desplazada");
        ((EditText) form.findViewById(R.id.FieldDescripcionIncidence)).setText("La zapata 3 no coincide con el plano");
        shadowOf(form).clickMenuItem(R.id.create_incidence);
        assertTrue(form.isFinishing());
        // Waits until the incidence list holds more than one entry, then finds the new one by its
        // title.
        drive(() -> server("ana", "ana123", R.string.web_service_incidence_sync).size() > 1);
        com.fasterxml.jackson.databind.JsonNode inc = null;
        for (com.fasterxml.jackson.databind.JsonNode i : server("ana", "ana123", R.string.web_service_incidence_sync))
            if (i.path("tituloIncidencia").asText().equals("Zapata desplazada")) inc = i;
        // The incidence must be linked to activity 1, the one it was created from.
        assertEquals(1, inc.path("actividad").path("codActividad").asInt());
    }
}
