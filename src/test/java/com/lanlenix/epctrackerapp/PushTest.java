/*
 * Drives the app's push handling under Robolectric: a test starts FCMIntentService with the extras
 * a push carries, and until() then drains the services the app asked to start, runs the FCM and
 * EPCTrackerService ones, and repeats until a condition holds. Every drained intent is kept in
 * started, so tests can check which sync resource types were requested. Every built service is
 * kept in built, so stopServices can destroy it after the test. Results are read from the content
 * provider, posted notifications, shared preferences, started activities and broadcasts. postAs
 * writes data to the server's REST paths as another user would, before a push makes the app fetch
 * it.
 */
package com.lanlenix.epctrackerapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerService;
import com.lanlenix.epctrackerapp.stubserver.StubServer;
import com.lanlenix.epctrackerapp.utils.AdditionalKeyStoresSSLSocketFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes from the server, started on FCMIntentService as Firebase does, with the services they start run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service intents drained by until(), in start order. Tests index into it: after a single
     * push, entry 0 is the FCM intent itself and entry 1 is the first service that intent started.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Services created by until(), kept so each one can be destroyed after the test.
     */
    private final List<android.app.Service> built = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        // Logs the test user in before each test, with the user record given as JSON.
        StubServerRule.loggedInAs("demo", "ana", "ana123", "{\"idUsuario\":1,\"username\":\"demo.ana\",\"clave\":\"YW5hMTIz\"}");
    }

    /** A sync whose start a test waited for may still be running: it ends here, not in the next test. */
    @org.junit.After
    public void stopServices() {
        // Destroys each built service and waits for it, so background work from one test cannot
        // write into the next.
        for (android.app.Service s : built) StubServerRule.destroyAndWait(s);
    }

    /**
     * Extras come as key, value pairs: push("messageType", "newActivity", "activityId", "1") sets
     * two extras. An odd count reads past the end of the array and throws.
     */
    private void push(String... extras) {
        Intent push = new Intent(app, FCMIntentService.class);
        for (int i = 0; i < extras.length; i += 2) push.putExtra(extras[i], extras[i + 1]);
        // Under Robolectric this only records the start; nothing runs until until() takes the
        // intent from the queue.
        app.startService(push);
    }

    /** Runs the FCM and REST services the app starts until done holds; every started service is kept in started. */
    private void until(Callable<Boolean> done) throws Exception {
        StubServerRule.waitFor(() -> {
            // The queue is emptied on each pass, so a sync that a freshly built FCM service starts
            // is picked up on the same or a later pass. Intents for other components are recorded
            // but not run.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(next);
                String cls = next.getComponent().getClassName();
                if (cls.equals(FCMIntentService.class.getName()))
                    built.add(Robolectric.buildService(FCMIntentService.class, next).create().startCommand(0, 1).get());
                else if (cls.equals(EPCTrackerService.class.getName()))
                    built.add(Robolectric.buildService(EPCTrackerService.class, next).create().startCommand(0, 1).get());
            }
            // done is checked only after the queue has been emptied, so it sees the effects of
            // every service started so far.
            return done.call();
        });
    }

    /**
     * Intents without the extra read as -1 and are compared like any other value.
     */
    private boolean syncStarted(int resourceType) {
        for (Intent i : started)
            if (i.getIntExtra(EPCTrackerService.RESOURCE_TYPE_EXTRA, -1) == resourceType) return true;
        return false;
    }

    /** Pushes each type and waits for the REST request it starts. */
    private void pushAndExpectSync(Object... typeAndResource) throws Exception {
        // Arguments are pairs of message type and resource type. The pushes go one at a time, and
        // each waits for its sync before the next is sent.
        for (int i = 0; i < typeAndResource.length; i += 2) {
            // A pair given in the wrong order fails here with a ClassCastException.
            int resource = (Integer) typeAndResource[i + 1];
            push("messageType", (String) typeAndResource[i]);
            until(() -> syncStarted(resource));
        }
    }

    /**
     * Returns the text of the first posted notification whose title starts with the prefix, or
     * null if there is none. String.valueOf turns a missing title or text into "null" instead of
     * throwing.
     */
    private String notification(String titlePrefix) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (String.valueOf(n.extras.get(Notification.EXTRA_TITLE)).startsWith(titlePrefix))
                return String.valueOf(n.extras.get(Notification.EXTRA_TEXT));
        return null;
    }

    private int rows(android.net.Uri uri, String where, String... args) {
        try (Cursor c = app.getContentResolver().query(uri, null, where, args, null)) {
            // A null cursor counts as 0 rows, and try-with-resources closes a non-null cursor.
            return c == null ? 0 : c.getCount();
        }
    }

    /** What another user sends the server: the form field param (a JSON list) to the path of web_service_<name>. */
    private static void postAs(String user, String password, int urlString, String param, String json) throws Exception {
        // Opens HTTPS to the URL held in the string resource. It uses the socket factory built
        // with the app's additional certificates, Basic auth over user:password encoded as UTF-8
        // then Base64, and a body of one URL-encoded form field.
        Application app = RuntimeEnvironment.getApplication();
        HttpsURLConnection c = (HttpsURLConnection) new URL(app.getString(urlString)).openConnection();
        c.setSSLSocketFactory(AdditionalKeyStoresSSLSocketFactory.createAdditionalCertsSSLSocketFactory(app));
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write((param + "=" + URLEncoder.encode(json, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request. Any status other than 200 fails the test
        // here, before a push relies on the data.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void activityPushesFetchItAndNotify() throws Exception {
        push("messageType", "newActivity", "activityId", "1");
        until(() -> notification("New activities") != null);
        assertEquals("Replanteo de cimentación", notification("New activities"));
        // Entry 1 is the service that the newActivity push's FCM intent started: the request for
        // activity 1.
        Intent request = started.get(1);
        assertEquals(1L, request.getLongExtra("EXTRA_ACTIVITY_ID", 0));
        // The fetched activity is stored under its server id with FLAGNUEVO set to 1.
        assertEquals(1, rows(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, "SOURCEID = ? AND FLAGNUEVO = 1", "1"));
        // Each update message type must start an EPCTrackerService sync of the paired resource
        // type.
        pushAndExpectSync("updateActivity", EPCTrackerService.RESOURCE_TYPE_ACTIVITY_SYNC,
                "updateActivityDocuments", EPCTrackerService.RESOURCE_TYPE_ACTIVITY_DOCUMENT_SYNC,
                "updateActivityComments", EPCTrackerService.RESOURCE_TYPE_ACTIVITY_COMMENT,
                "updateActivityParticipants", EPCTrackerService.RESOURCE_TYPE_ACTIVITY_PARTICIPANTS,
                "updateHighlightedActivities", EPCTrackerService.RESOURCE_TYPE_HIGHLIGHTS,
                "updateRelatedActivities", EPCTrackerService.RESOURCE_TYPE_RELATED_ACTIVITIES,
                "updateActivityStatus", EPCTrackerService.RESOURCE_TYPE_ACTIVITY_STATUS,
                "updateChats", EPCTrackerService.RESOURCE_TYPE_CHAT);
    }

    @Test
    public void incidencePushesFetchItAndNotify() throws Exception {
        // The incidence is posted before the push, so the fetch that the push starts finds it on
        // the server.
        postAs("demo.luis", "luis123", R.string.web_service_incidence_sync, "incidents", "[{\"tituloIncidencia\":\"Fuga en arqueta\","
                + "\"proyecto\":{\"codProyecto\":1},\"estadoincidencia\":{\"codEstado\":1},\"usuarioByCodCreador\":{\"idUsuario\":2},"
                + "\"fechaCreacion\":1704067200000,\"borrado\":false}]");
        push("messageType", "newIncident", "incidentId", "1");
        until(() -> notification("New incidences") != null);
        assertEquals("Fuga en arqueta", notification("New incidences"));
        // As with activities, entry 1 is the request that the push's FCM intent started, carrying
        // incident id 1.
        assertEquals(1L, started.get(1).getLongExtra("EXTRA_INCIDENT_ID", 0));
        pushAndExpectSync("updateIncidents", EPCTrackerService.RESOURCE_TYPE_INCIDENCE_SYNC,
                "updateIncidentDocuments", EPCTrackerService.RESOURCE_TYPE_INCIDENT_DOCUMENT_SYNC,
                "updateIncidentComments", EPCTrackerService.RESOURCE_TYPE_INCIDENT_COMMENT,
                "updateIncidentParticipants", EPCTrackerService.RESOURCE_TYPE_INCIDENT_PARTICIPANTS,
                "updateRelatedIncidents", EPCTrackerService.RESOURCE_TYPE_RELATED_INCIDENTS);
    }

    @Test
    public void workOrderPushesFetchItAndNotify() throws Exception {
        // A work order posted as another user, fetched after the newWorkOrder push.
        postAs("demo.luis", "luis123", R.string.web_service_work_orders, "work_orders",
                "[{\"proyecto\":{\"codProyecto\":1},\"usuario\":{\"idUsuario\":2},\"departamento\":{\"codDepartamento\":2},\"fecha\":1704067200000,\"borrado\":false}]");
        push("messageType", "newWorkOrder", "workOrderId", "1");
        until(() -> notification("New work orders") != null);
        // The notification text is the work_order_literal format filled with the id 1.
        assertEquals(app.getString(R.string.work_order_literal, 1), notification("New work orders"));
        // A project-level work order push starts its own sync type rather than a fetch by id.
        push("messageType", "newWorkOrderProject", "projectId", "1");
        until(() -> syncStarted(EPCTrackerService.RESOURCE_TYPE_COST_NEW_WORK_ORDER_PROJECT));
        pushAndExpectSync("updateWorkOrders", EPCTrackerService.RESOURCE_TYPE_COST_WORK_ORDERS,
                "updateAllocations", EPCTrackerService.RESOURCE_TYPE_COST_ALLOCATIONS,
                "updateMeasures", EPCTrackerService.RESOURCE_TYPE_COST_MEASURES,
                "updateProviders", EPCTrackerService.RESOURCE_TYPE_COST_PROVIDERS,
                "updateMaterials", EPCTrackerService.RESOURCE_TYPE_COST_MATERIALS,
                "updatePersonnel", EPCTrackerService.RESOURCE_TYPE_COST_PERSONNEL,
                "updateMachinery", EPCTrackerService.RESOURCE_TYPE_COST_MACHINERY,
                "updateAssignedMachinery", EPCTrackerService.RESOURCE_TYPE_COST_ASSIGNED_MACHINERY,
                "updateAssignedPersonnel", EPCTrackerService.RESOURCE_TYPE_COST_ASSIGNED_PERSONNEL,
                "updateAssignedMaterials", EPCTrackerService.RESOURCE_TYPE_COST_ASSIGNED_MATERIALS,
                "updateWorkOrderSignatures", EPCTrackerService.RESOURCE_TYPE_COST_SIGNATURES,
                "updateWorkOrderParticipants", EPCTrackerService.RESOURCE_TYPE_COST_PARTICIPANTS);
    }

    @Test
    public void projectPushesSyncTheirParts() throws Exception {
        prefs().edit().putBoolean(app.getString(R.string.principalview_dialog_update), false).commit(); // first sync done
        push("messageType", "updateProjects");
        // The updateProjects sync must store project 1 with NEWPROJECT = 1 before its notification
        // is awaited.
        until(() -> rows(EPCTrackerContentProvider.CONTENT_URI_PROJECT, "SOURCEID = 1 AND NEWPROJECT = 1") == 1);
        until(() -> notification("New projects") != null); // raised once the sync stored the project
        push("messageType", "newProject", "projectId", "1");
        // The newProject push is recognised by the EXTRA_PROJECT_ID extra on any started intent,
        // not by a resource type.
        until(() -> started.stream().anyMatch(i -> i.getIntExtra("EXTRA_PROJECT_ID", 0) == 1));
        pushAndExpectSync("updateProjectParticipants", EPCTrackerService.RESOURCE_TYPE_PROJECT_PARTICIPANTS,
                "updateEmplacements", EPCTrackerService.RESOURCE_TYPE_EMPLACEMENT,
                "updateDepartments", EPCTrackerService.RESOURCE_TYPE_DEPARTMENT,
                "updateTiles", EPCTrackerService.RESOURCE_TYPE_TILE,
                "updateEvents", EPCTrackerService.RESOURCE_TYPE_EVENT,
                "updatePendings", EPCTrackerService.RESOURCE_TYPE_PENDING_MESSAGE,
                "updateDocumentMentions", EPCTrackerService.RESOURCE_TYPE_MENTION,
                "updateCommentMentions", EPCTrackerService.RESOURCE_TYPE_COMMENT_MENTION);
        // This push names its id extra incidenceId and must start the incident document sync.
        push("messageType", "newFileReceived", "incidenceId", "4");
        until(() -> syncStarted(EPCTrackerService.RESOURCE_TYPE_INCIDENT_DOCUMENT_SYNC));
    }

    /** A seen-event row that ana's other phone sends, and later updates, is kept once: the update finds it by its server id. */
    @Test
    public void seenEventFromAnotherPhoneIsUpdatedInPlace() throws Exception {
        // Template of one seen-event row, where %d is the view count.
        String seen = "{\"idEvento\":1,\"idUser\":1,\"device\":\"tablet\",\"views\":%d}";
        postAs("demo.ana", "ana123", R.string.web_service_event_sync, "events", "[" + String.format(seen, 1) + "]");
        push("messageType", "updateEvents");
        until(() -> rows(EPCTrackerContentProvider.CONTENT_URI_SEEN_EVENTS, "VECES_VISTO = 1") == 1);
        // The replace puts "id":1 at the start of the only object, e.g.
        // {"id":1,"idEvento":1,...,"views":2}, so the second row carries the server id of the
        // first.
        postAs("demo.ana", "ana123", R.string.web_service_event_sync, "events", "[" + String.format(seen, 2).replace("{", "{\"id\":1,") + "]");
        push("messageType", "updateEvents");
        until(() -> rows(EPCTrackerContentProvider.CONTENT_URI_SEEN_EVENTS, "VECES_VISTO = 2") == 1);
        // A single row in the table shows that the update replaced the stored row instead of
        // adding one.
        assertEquals(1, rows(EPCTrackerContentProvider.CONTENT_URI_SEEN_EVENTS, null));
    }

    @Test
    public void deletePushesMarkItAndLeaveItsChat() throws Exception {
        push("messageType", "newActivity", "activityId", "1");
        // The activity must be stored before the delete push, so the delete has a row to mark.
        until(() -> rows(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, "SOURCEID = 1") == 1);
        push("messageType", "deleteActivity", "activityId", "1");
        until(() -> rows(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, "SOURCEID = 1 AND FLAGBORRADO = 1") == 1);
        // The delete also starts a service intent whose actionXMPP extra is leave_channel; leave()
        // finds it in started.
        until(() -> leave() != null);
        assertEquals(1L, leave().getLongExtra(app.getString(R.string.roomId), 0));
        assertEquals("ACTIVITY", leave().getStringExtra(app.getString(R.string.roomType)));
        // A broadcast carrying the activity delete action must also have been sent.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> app.getString(R.string.activity_notification_delete_action).equals(i.getAction())));
    }

    private Intent leave() {
        // Returns the first recorded leave_channel intent, or null if there is none yet.
        for (Intent i : started)
            if ("leave_channel".equals(i.getStringExtra(app.getString(R.string.actionXMPP)))) return i;
        return null;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
    }

    @Test
    public void logOutPushesSendToTheLogIn() throws Exception {
        // Two logout pushes that differ only in minVersion. The checks below read just the next
        // login screen started.
        push("messageType", "forceLogoutUser", "minVersion", "1");
        push("messageType", "forceLogoutUser", "minVersion", "9999");
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(app.getString(R.string.force_logout_key), false));
        // A forced logout clears the logged flag but keeps the stored login name.
        assertFalse(prefs().getBoolean(app.getString(R.string.logged), true));
        assertEquals("ana", prefs().getString(app.getString(R.string.USER_LOGIN), null));

        // deleteInfoUser also opens the login screen, but without the force-logout extra, and
        // removes the stored login name.
        push("messageType", "deleteInfoUser");
        // The earlier login intent was consumed by getNextStartedActivity, so this waits for a new
        // one.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        login = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        assertFalse(login.hasExtra(app.getString(R.string.force_logout_key)));
        assertNull(prefs().getString(app.getString(R.string.USER_LOGIN), null));
    }

    @Test
    public void pushWithoutTypeOrWithBadIdStartsNothing() throws Exception {
        // Neither a push without messageType nor one whose id is not a number may start anything.
        // The updateChats push that follows gives until() something to wait for.
        push("activityId", "1");
        push("messageType", "newActivity", "activityId", "uno");
        push("messageType", "updateChats");
        until(() -> syncStarted(EPCTrackerService.RESOURCE_TYPE_CHAT));
        // Three FCM intents plus the one chat sync make four, so the first two pushes started no
        // service.
        assertEquals(4, started.size());
    }

    @Test
    public void newTokenReachesTheServer() throws Exception {
        // No token is stored on the server for the user before the new-token start.
        assertNull(StubServer.token("demo.ana"));
        // Starts the service with the new-token action, as Firebase does when a token is issued.
        // The token that FirebaseInstanceId reports must then reach the server for the logged-in
        // user.
        app.startService(new Intent(app, FCMIntentService.class).setAction(FirebaseMessagingService.ACTION_NEW_TOKEN));
        until(() -> StubServer.token("demo.ana") != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), StubServer.token("demo.ana"));
    }
}
