/*
 * Robolectric tests that drive the app's map screens against the server run by StubServerRule:
 * each test logs in as ana, runs the first sync, then walks through an activity's pages, the
 * incidence form and the location picker. They check GoogleMap markers, camera, tile overlays and
 * the intents the screens start. The helpers must run in order: logInAndSync returns the main
 * screen, and openActivity stores the opened pager in the pager field, which newIncidenceForm and
 * the map assertions then read. Network, GPS and server data are changed through Robolectric
 * shadows, the network helper and serve, and the service holder in sync is destroyed after each
 * test.
 */
package com.lanlenix.epctrackerapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.lanlenix.epctrackerapp.filetransferhttp.explorerfile.AFile;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.search.SearchLocationMap;
import com.lanlenix.epctrackerapp.services.EPCTrackerService;
import com.lanlenix.epctrackerapp.stubserver.StubServer;
import com.lanlenix.epctrackerapp.widgets.OptionalSwipableViewPager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * JUnit applies the rule around every test method, so each test gets its own server setup and
     * teardown.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the EPCTrackerService that the tests drive by hand through sync.run(); stopService
     * tears down the same holder.
     */
    private final StubServerRule.KeptServices sync = new StubServerRule.KeptServices(EPCTrackerService.class);
    private ActivityPagerActivity pager;

    @After
    public void stopService() {
        sync.destroy();
    }

    /** The launcher, the log-in form as ana, and the first full sync. */
    private PrincipalView logInAndSync() throws Exception {
        // setup() takes the launcher through create, start and resume, and the next started
        // activity is the log-in intent that logIn then drives.
        PrincipalView main = Robolectric.buildActivity(PrincipalView.class).setup().get();
        Intent loginIntent = shadowOf(main).getNextStartedActivity();
        ActivityLogin login = StubServerRule.logIn(loginIntent, "ana", "ana123");
        // The launcher gets back RESULT_OK for the same intent it started, as it would when the
        // log-in screen finishes.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        // && short-circuits, so firstSyncOver is checked only on polls where sync.run() returned
        // true.
        StubServerRule.waitFor(() -> sync.run() && StubServerRule.firstSyncOver());
        // Idling the main looper runs UI work posted during the sync before the caller reads any
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Drawer → activity list → the first activity's pager (kept in pager), on the given page. */
    private ActivityPagerActivity openActivity(PrincipalView main, ActivityPagerActivity.SelectFragment page) throws Exception {
        StubServerRule.openMenu(main, R.string.buttonActivity);
        // The list may not be filled yet, so the check goes through the view, its adapter and a
        // non-empty group count in turn, any of which may still be missing.
        StubServerRule.waitFor(() -> {
            ExpandableListView l = main.findViewById(R.id.exp_list);
            return l != null && l.getExpandableListAdapter() != null && l.getExpandableListAdapter().getGroupCount() > 0;
        });
        ExpandableListView list = main.findViewById(R.id.exp_list);
        // ListView positions count header views, so the first group sits at getHeaderViewsCount();
        // with no headers that is position 0. The group's id is passed as the clicked item's id.
        list.performItemClick(list, list.getHeaderViewsCount(), list.getExpandableListAdapter().getGroupId(0));
        // The click only records an intent, so the pager is built from it here and kept in the
        // field for the later helpers.
        pager = Robolectric.buildActivity(ActivityPagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((ViewPager) pager.findViewById(R.id.activitypager)).setCurrentItem(page.ordinal(), false);
        // The page is chosen by enum ordinal, so SelectFragment's order must match the pager's
        // page order; the preceding setCurrentItem passes false to skip the smooth scroll.
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    /** The map a map fragment hands out, once it has one. */
    private static GoogleMap mapOf(SupportMapFragment fragment) {
        // A one-element array lets the lambda store the map, since a lambda cannot assign a local;
        // the result stays null if the callback is not delivered while the looper idles.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /**
     * Returns the first fragment of the given type that already has a view, or null; fragments
     * without a view yet are skipped, so callers can poll this until the page is laid out.
     */
    private static <T extends Fragment> T find(androidx.fragment.app.FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        return null;
    }

    /** The first activity's map page, once its marker is on the map. */
    private GoogleMap openMap(PrincipalView main) throws Exception {
        openActivity(main, ActivityPagerActivity.SelectFragment.MAP);
        // find is tested first, so mapOf is only given a non-null fragment, and the wait ends once
        // that map carries at least one marker.
        StubServerRule.waitFor(() -> find(pager, LocationFragment.class) != null && !mapOf(find(pager, LocationFragment.class)).getMarkers().isEmpty());
        return mapOf(find(pager, LocationFragment.class));
    }

    /**
     * The activity's map page shows its emplacement (synced from the stand-in) as a marker at zoom 17, over the project's
     * tile layer, whose tiles come from the stand-in; the marker's info window offers the way there.
     */
    @Test
    public void activityMapShowsPlaceTilesAndWayThere() throws Exception {
        GoogleMap map = openMap(logInAndSync());
        Marker marker = map.getMarkers().get(0);
        assertEquals(new LatLng(40.4168, -3.7038), marker.getPosition());
        assertEquals("Replanteo de cimentación", marker.getTitle());
        assertTrue(marker.getSnippet().startsWith("Acceso principal "));
        assertEquals(17, map.getCameraPosition().zoom, 0);
        assertFalse(map.getUiSettings().isScrollGesturesEnabled());
        assertEquals(1, map.getTileOverlays().size());
        TileOverlay layer = map.getTileOverlays().get(0);
        // The tile is polled until it is non-null before its width is read.
        StubServerRule.waitFor(() -> layer.getTile(64187, 49422, 17) != null);
        assertEquals(256, layer.getTile(64187, 49422, 17).width);

        // The info-window listener is called directly, as a tap on the window would; the pager
        // then records an ACTION_VIEW intent whose daddr holds the marker's coordinates.
        map.getOnInfoWindowClickListener().onInfoWindowClick(marker);
        Intent way = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, way.getAction());
        assertEquals("http://maps.google.com/maps?daddr=40.4168,-3.7038", way.getDataString());
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Accuracy, wall-clock time and the elapsed-realtime stamp are all set so the fix is a
        // complete Location.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** From the activity's menu, the new incidence form with its location box ticked: the picker it starts. */
    private IncidenceFormularioActivity newIncidenceForm() {
        // Fine location is granted before the picker starts, so the picker has the permission from
        // the outset.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(pager).clickMenuItem(R.id.create_new_incidence);
        IncidenceFormularioActivity form = Robolectric.buildActivity(IncidenceFormularioActivity.class,
                shadowOf(pager).getNextStartedActivity()).setup().get();
        // Ticking the location box is what starts the picker that the caller reads with
        // getNextStartedActivityForResult.
        form.findViewById(R.id.FieldCheckUbication).performClick();
        return form;
    }

    /**
     * A new incidence from the activity: the picker shows the user's position (GPS), follows it as it moves, takes the
     * point the user taps and hands it back; the form shows it, the incidence keeps it (up to the stand-in) and its detail
     * page shows it on the map with the way there. The project has the id 7, and the picker shows its layer.
     */
    @Test
    public void newIncidencePlacePickedOnTheMap() throws Exception {
        // \b stops the match after the digit 1, so "codProyecto": 1 becomes 7 while "codProyecto":
        // 12 is left as it is; the pattern also needs exactly one space after the colon.
        serve(new ObjectMapper().readTree(new String(Files.readAllBytes(StubServer.DEFAULT_DATA), "UTF-8")
                .replaceAll("\"codProyecto\": 1\\b", "\"codProyecto\": 7")));
        openActivity(logInAndSync(), ActivityPagerActivity.SelectFragment.DETAIL);
        ShadowLocationManager gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // GPS is enabled and given a fix before the picker exists, and the picker's first marker
        // is then expected at that fix, at zoom 19.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.simulateLocation(fix(40.4170, -3.7040));
        IncidenceFormularioActivity form = newIncidenceForm();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(SearchLocationMap.class.getName(), pick.intent.getComponent().getClassName());
        SearchLocationMap search = Robolectric.buildActivity(SearchLocationMap.class, pick.intent).setup().get();
        GoogleMap map = mapOf((SupportMapFragment) search.getSupportFragmentManager().findFragmentById(R.id.search_location_mapview));
        assertEquals(new LatLng(40.4170, -3.7040), map.getMarkers().get(0).getPosition());
        assertEquals(19, map.getCameraPosition().zoom, 0);
        assertEquals(1, map.getTileOverlays().size());

        // A second fix, while nothing has been tapped yet, moves the marker, which shows that the
        // picker follows the position.
        gps.simulateLocation(fix(40.4171, -3.7041));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(40.4171, -3.7041), map.getMarkers().get(0).getPosition());
        // After the tap, a further fix still leaves exactly one marker, and the point handed back
        // later is the tapped one, not the last fix.
        map.getOnMapClickListener().onMapClick(new LatLng(40.4169, -3.7036));
        gps.simulateLocation(fix(40.4172, -3.7042));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, map.getMarkers().size());
        shadowOf(search).clickMenuItem(R.id.menu_search_map_button_OK);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        // The picker's result intent is passed back to the form under the original request intent,
        // as the system does on return.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.panelMap).getVisibility());
        GoogleMap preview = mapOf((SupportMapFragment) form.getSupportFragmentManager().findFragmentById(R.id.mapLocation));
        assertEquals(new LatLng(40.4169, -3.7036), preview.getMarkers().get(0).getPosition());
        ((EditText) form.findViewById(R.id.FieldTitleIncidence)).setText("Zanja abierta");
        ((EditText) form.findViewById(R.id.FieldDescripcionIncidence)).setText("Sin vallar");
        // create_incidence finishes the form; the upload is then driven by sync.run() until the
        // stored incidence has a SOURCEID.
        shadowOf(form).clickMenuItem(R.id.create_incidence);
        assertTrue(form.isFinishing());
        StubServerRule.waitFor(() -> sync.run() && incidence("SOURCEID IS NOT NULL") == 1);
        // The coordinates are compared in SQL with the tapped point, so the form must store that
        // point exactly as picked.
        assertEquals(1, incidence("NOMBREINCIDENCIA = 'Zanja abierta' AND COORDLATITUD = 40.4169 AND COORDLONGITUD = -3.7036"));

        // The intent the form started on finishing opens the pager for the new incidence.
        ActivityPagerActivity opened = Robolectric.buildActivity(ActivityPagerActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        StubServerRule.waitFor(() -> find(opened, IncidenceDetailFragment.class) != null);
        // The detail map sits in IncidenceDetailFragment's child fragment manager, not in the
        // activity's own.
        GoogleMap itsMap = mapOf((SupportMapFragment) find(opened, IncidenceDetailFragment.class).getChildFragmentManager().findFragmentById(R.id.mapIncidencia));
        Marker marker = itsMap.getMarkers().get(0);
        assertEquals(new LatLng(40.4169, -3.7036), marker.getPosition());
        assertEquals("Zanja abierta", marker.getTitle());
        assertEquals(1, itsMap.getTileOverlays().size());
        itsMap.getOnInfoWindowClickListener().onInfoWindowClick(marker);
        assertEquals("http://maps.google.com/maps?daddr=40.4169,-3.7036", shadowOf(opened).getNextStartedActivity().getDataString());
    }

    /**
     * Counts incidence rows that match a raw SQL selection passed with no arguments, so the where
     * text is used as written; try-with-resources closes the cursor.
     */
    private int incidence(String where) {
        try (Cursor c = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, null, where, null, null)) {
            return c.getCount();
        }
    }

    /**
     * With no location provider the picker asks to turn one on, also when the map is tapped; back from the settings still
     * without one it closes, and the form drops the location. Picked again, turning GPS on shows the user's position.
     */
    @Test
    public void pickerWithoutLocationProvider() throws Exception {
        openActivity(logInAndSync(), ActivityPagerActivity.SelectFragment.DETAIL);
        ShadowLocationManager lm = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // Both providers are turned off, so the picker has no location source when it is created.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        IncidenceFormularioActivity form = newIncidenceForm();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        SearchLocationMap search = Robolectric.buildActivity(SearchLocationMap.class, pick.intent).setup().get();
        // The picker shows its dialog during setup(), so the latest dialog is the one asking to
        // turn location on.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.message_dialog_gps_desactivado), shadowOf(ask).getMessage().toString());
        GoogleMap map = mapOf((SupportMapFragment) search.getSupportFragmentManager().findFragmentById(R.id.search_location_mapview));
        // After the dialog is dismissed, a tap does not move the marker from (0, 0), and a new
        // dialog is shown instead.
        ask.dismiss();
        map.getOnMapClickListener().onMapClick(new LatLng(40.4169, -3.7036));
        assertEquals(new LatLng(0, 0), map.getMarkers().get(0).getPosition());
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // The positive button starts the system location settings for a result, which the picker
        // then receives.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Coming back with RESULT_CANCELED while no provider is on makes the picker show a toast
        // and finish with RESULT_CANCELED.
        shadowOf(search).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(context.getString(R.string.no_provider_available), ShadowToast.getTextOfLatestToast());
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        // The form, handed that cancel, unticks the box and hides the map panel.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertFalse(((CheckBox) form.findViewById(R.id.FieldCheckUbication)).isChecked());
        assertEquals(View.GONE, form.findViewById(R.id.panelMap).getVisibility());

        // Clicking the box again ticks it and starts a new picker.
        form.findViewById(R.id.FieldCheckUbication).performClick();
        search = Robolectric.buildActivity(SearchLocationMap.class, shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
        map = mapOf((SupportMapFragment) search.getSupportFragmentManager().findFragmentById(R.id.search_location_mapview));
        // The fix is set while GPS is still off and GPS is turned on after it; idling delivers the
        // change, and the marker moves to the fix.
        lm.simulateLocation(fix(40.4170, -3.7040));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(40.4170, -3.7040), map.getMarkers().get(0).getPosition());
    }

    /**
     * Map gestures start locked so swipes turn pages; the tilted and top views move the camera, unlocking the gestures
     * blocks the pager, and leaving the page locks the map again and frees the pager.
     */
    @Test
    public void mapPageLockTiltAndLeave() throws Exception {
        GoogleMap map = openMap(logInAndSync());
        OptionalSwipableViewPager swipe = pager.findViewById(R.id.activitypager);
        // v_inclinado sets tilt 70 and bearing 45 around the activity's point, and v_superior
        // brings the tilt back to 0 at zoom 17.
        shadowOf(pager).clickMenuItem(R.id.v_inclinado);
        assertEquals(70, map.getCameraPosition().tilt, 0);
        assertEquals(45, map.getCameraPosition().bearing, 0);
        assertEquals(new LatLng(40.4168, -3.7038), map.getCameraPosition().target);
        shadowOf(pager).clickMenuItem(R.id.v_superior);
        assertEquals(0, map.getCameraPosition().tilt, 0);
        assertEquals(17, map.getCameraPosition().zoom, 0);
        // Unlocking enables scroll gestures and blocks the pager's swiping, so drags move the map
        // instead of turning pages.
        shadowOf(pager).clickMenuItem(R.id.menu_map_desbloqueado);
        assertTrue(map.getUiSettings().isScrollGesturesEnabled());
        assertTrue(swipe.getBlocked());
        shadowOf(pager).clickMenuItem(R.id.m_satelite);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // Moving the pager to COMMENTS leaves the map page; after idling, the gestures are off and
        // the pager is free again.
        swipe.setCurrentItem(ActivityPagerActivity.SelectFragment.COMMENTS.ordinal(), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(map.getUiSettings().isScrollGesturesEnabled());
        assertFalse(swipe.getBlocked());
    }

    /**
     * Sets every NetworkInfo to connected or disconnected and broadcasts CONNECTIVITY_ACTION;
     * idling delivers the broadcast, and sync.run() lets the service act on the change.
     */
    private void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo())
            shadowOf(info).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        sync.run();
    }

    /** Offline the project layer has no tiles; online they come from the stand-in and are kept, so they show offline after. */
    @Test
    public void tilesOfflineThenDownloadedThenKept() throws Exception {
        PrincipalView main = logInAndSync();
        network(false);
        GoogleMap map = openMap(main);
        // kept is the path where the test expects the downloaded tile file: absent while offline,
        // present after the online load.
        File kept = new File(AFile.getAbsoluteFile("EPC tracker/media/tiles/demo/1", context), "white/17/64187/49422.png");
        // The pause leaves time for a tile load to be attempted, so the null that follows is not
        // just a tile that has not arrived yet.
        Thread.sleep(500);
        assertEquals(null, map.getTileOverlays().get(0).getTile(64187, 49422, 17));
        assertFalse(kept.exists());
        network(true);
        // menu_map_centrar is clicked after reconnecting, and the same tile is then polled until
        // it appears.
        shadowOf(pager).clickMenuItem(R.id.menu_map_centrar);
        StubServerRule.waitFor(() -> map.getTileOverlays().get(0).getTile(64187, 49422, 17) != null);
        assertTrue(kept.exists());
        network(false);
        // A new openMap with the network off builds a new overlay, which must still yield the tile
        // kept by the earlier load.
        TileOverlay again = openMap(main).getTileOverlays().get(0);
        StubServerRule.waitFor(() -> again.getTile(64187, 49422, 17) != null);
    }

    /**
     * Counts rows of the custom-tiles URI that match a raw SQL selection; null counts every row.
     */
    private int tiles(String where) {
        try (Cursor c = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_CUSTOM_TILES, null, where, null, null)) {
            return c.getCount();
        }
    }

    /** Restarts the stand-in with the given data in place of stubs/server/data.json. */
    private static void serve(JsonNode data) throws Exception {
        Path dir = Files.createTempDirectory("epctracker-maps");
        // The p12 file beside the default data is copied so that the new directory holds it next
        // to data.json.
        Files.copy(StubServer.DEFAULT_DATA.resolveSibling("server.p12"), dir.resolve("server.p12"));
        new ObjectMapper().writeValue(dir.resolve("data.json").toFile(), data);
        StubServer.start(8443, dir.resolve("data.json"), StubServer.DEFAULT_VALUES);
        // resolve("") is the directory itself, so both files are deleted first, because
        // Files.delete fails on a non-empty directory.
        for (String f : new String[]{"server.p12", "data.json", ""}) Files.delete(dir.resolve(f));
    }

    /**
     * The server (restarted with the layer's zoom 17 part deleted) pushes "updateTiles": the app marks that part deleted
     * and the rest of the layer stays as it was.
     */
    @Test
    public void pushedTileChangeTouchesOnlyThatPart() throws Exception {
        logInAndSync();
        ObjectNode data = (ObjectNode) new ObjectMapper().readTree(StubServer.DEFAULT_DATA.toFile());
        ((ObjectNode) data.path("kinds").path("tiles").get(1)).put("borrado", true);
        serve(data);
        FCMIntentService push = Robolectric.buildService(FCMIntentService.class).create().get();
        // The push service receives an intent whose messageType is updateTiles, as a delivered
        // push would carry it, with flags 0 and startId 1.
        push.onStartCommand(new Intent(context, FCMIntentService.class).putExtra("messageType", "updateTiles"), 0, 1);
        // The sync is repeated until at least one tile row has BORRADO = 1.
        StubServerRule.waitFor(() -> sync.run() && tiles("BORRADO = 1") > 0);
        // Afterwards no zoom-17 row is left undeleted, the zoom-16 row with MINTILEX 32092 is
        // untouched, and the table still holds 2 rows, so the deleted part is marked, not removed.
        assertEquals(0, tiles("ZOOM = 17 AND BORRADO = 0"));
        assertEquals(1, tiles("ZOOM = 16 AND BORRADO = 0 AND MINTILEX = 32092"));
        assertEquals(2, tiles(null));
    }
}
