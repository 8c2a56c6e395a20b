/*
 * Robolectric tests that drive the documents feature end to end against the server run by
 * StubServerRule. Some tests first seed the server over HTTPS as a second account, through asLuis,
 * luisPosts and luisAddsDocument, so that the first sync already sees that data. Each test then
 * logs in and syncs with logInAndSync and opens an activity or incidence page with openPager. It
 * acts through the UI, sometimes with pickFile to attach a file. Results are checked in three
 * places: the views, the content provider (documentColumn) and the server's lists (serverList).
 * runServices runs EPCTrackerService work on the test thread, so calls to it must follow any
 * action that queues syncs or uploads.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanlenix.epctrackerapp.filetransferhttp.explorerfile.FileBrowserActivity;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerService;
import com.lanlenix.epctrackerapp.utils.FragmentUtils;
import com.lanlenix.epctrackerapp.widgets.OptionalSwipableViewPager;
import com.lanlenix.epctrackerapp.widgets.PlayPauseVideoView;
import com.lanlenix.epctrackerapp.widgets.ZoomableImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import java.lang.reflect.Method;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /**
     * JUnit requires a rule to be a public field. Its static logIn and waitFor helpers are also
     * used directly by the methods below.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * The application context from Robolectric, shared by the test methods and by documentColumn.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test. Passing null to getExternalStoragePublicDirectory returns the public
     * root, so the Download and DCIM folders the tests write into sit directly under the external
     * storage directory.
     */
    @Before
    public void freshStatics() throws Exception {
        // As on a phone, the public folders (DCIM, Download) lie in the external storage that FileProvider's external-path names.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
    }

    /** Runs the EPCTrackerService requests the app started, and those they start, until none is left. */
    static void runServices() throws Exception {
        // onHandleIntent is not public, so it is reached by reflection and called synchronously on
        // the test thread instead of on a worker thread.
        Method handle = EPCTrackerService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The loop ends only after three empty polls in a row. Each empty poll idles the main
        // looper and sleeps 50 ms so background work can queue more services, and any intent found
        // resets the count. The shortest tail is therefore about 150 ms after the last service
        // ran.
        for (int idle = 0; idle < 3; ) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next == null) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
                idle++;
                continue;
            }
            idle = 0;
            // Intents aimed at other services are taken off the queue and not run. Each
            // EPCTrackerService intent gets a freshly created service instance.
            if (EPCTrackerService.class.getName().equals(next.getComponent().getClassName()))
                handle.invoke(Robolectric.buildService(EPCTrackerService.class, next).create().get(), next);
        }
    }

    /** Logs ana in from the launcher and lets the first sync run. */
    static PrincipalView logInAndSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume. With nobody logged in, the first activity
        // PrincipalView starts is taken to be the login screen.
        PrincipalView main = Robolectric.buildActivity(PrincipalView.class).setup().get();
        Intent loginIntent = shadowOf(main).getNextStartedActivity();
        // logIn fills the login screen. Its result code and data are then fed back with
        // receiveResult, as the system would deliver them to onActivityResult.
        ActivityLogin login = StubServerRule.logIn(loginIntent, "ana", "ana123");
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // Lets the first full sync, queued by the login, finish before the caller looks at any
        // data.
        runServices();
        return main;
    }

    /** Opens an activity or incidence (server id) on a page, with the extras its list passes. */
    static ActivityPagerActivity openPager(Activity from, boolean incidence, long serverId, ActivityPagerActivity.SelectFragment page) {
        Context context = RuntimeEnvironment.getApplication();
        long id;
        // The pager's URI needs the provider's local _id, so the server id is looked up in the
        // SOURCEID column. The first sync must already have stored that row.
        try (Cursor c = context.getContentResolver().query(incidence ? EPCTrackerContentProvider.CONTENT_URI_INCIDENCE : EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
                new String[]{"_id"}, "SOURCEID = ?", new String[]{String.valueOf(serverId)}, null)) {
            c.moveToFirst();
            id = c.getLong(0);
        }
        String type = incidence ? "INCIDENCE" : "ACTIVITY";
        Intent i = new Intent(from, ActivityPagerActivity.class);
        // The cursor extra is a messages-per-item URI with the local id appended, for either the
        // incidence or the activity table.
        i.putExtra("vnd.android.cursor.item", ContentUris.withAppendedId(incidence ? EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_INCIDENCE
                : EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY, id).toString());
        i.putExtra("tipo.de.chat.a.poner", type);
        i.putExtra(context.getString(R.string.itemType), type);
        // The start fragment extra says DETAIL. The page the test wants is selected on the
        // ViewPager after setup instead.
        i.putExtra(context.getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
        i.putExtra(context.getString(R.string.notification), 1);
        i.putExtra(context.getString(R.string.roomType), type);
        i.putExtra(context.getString(R.string.sourceId), serverId);
        // Incidences and activities get different page bundles, so the SelectFragment ordinal must
        // exist in the bundle of the kind being opened.
        i.putExtra(context.getString(R.string.bundle_pages), incidence ? FragmentUtils.getPagesIncidence(context) : FragmentUtils.getActivityPages(context));
        ActivityPagerActivity pager = Robolectric.buildActivity(ActivityPagerActivity.class, i).setup().get();
        ((ViewPager) pager.findViewById(R.id.activitypager)).setCurrentItem(page.ordinal(), false);
        // Idling lets the selected page's fragment load its data before the caller reads its
        // views.
        ShadowLooper.idleMainLooper();
        return pager;
    }

    /** The documents page's attach menu, up to the confirmation of a file picked in the device's file browser. */
    static FileTransferHTTPActivity pickFile(ActivityPagerActivity pager, File file) {
        return pickFileController(pager, file).get();
    }

    /**
     * Drives the whole pick. The attach menu opens FileTransferHTTPActivity, the file button opens
     * a chooser dialog, and its first entry starts FileBrowserActivity. The browser's result is
     * handed back to the transfer screen. The controller is returned so callers can run lifecycle
     * steps on the transfer screen.
     */
    static ActivityController<FileTransferHTTPActivity> pickFileController(ActivityPagerActivity pager, File file) {
        shadowOf(pager).clickMenuItem(R.id.attach_file);
        ActivityController<FileTransferHTTPActivity> controller = Robolectric.buildActivity(FileTransferHTTPActivity.class, shadowOf(pager).getNextStartedActivity()).setup();
        FileTransferHTTPActivity transfer = controller.get();
        transfer.findViewById(R.id.imageButtonArchivo).performClick();
        // Item 0 of the chooser is the one that leads to the file browser, as the started intent
        // read next shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent browserIntent = shadowOf(transfer).getNextStartedActivity();
        ListActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browserIntent).setup().get();
        while (!browser.getTitle().toString().equals(file.getParentFile().getParent())) pick(browser, "..");
        // The loop above climbs with ".." until the browser title equals the file's grandparent
        // path. Then the parent folder, listed with a trailing slash, and the file are picked.
        // Example: for Download/informe.pdf the browser climbs to the external root, then picks
        // "Download/" and "informe.pdf".
        pick(browser, file.getParentFile().getName() + "/");
        pick(browser, file.getName());
        // Delivering the browser's result fills the transfer screen with the picked file; idling
        // lets it show name and preview.
        shadowOf(transfer).receiveResult(browserIntent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Opens the browser entry whose name the list shows. */
    static void pick(ListActivity browser, String name) {
        // Scans the adapter items by equality with the shown name and clicks the first match. If
        // nothing matches, the AssertionError names the folder that was shown, which fails the
        // test.
        ListAdapter a = browser.getListAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i).equals(name)) {
                shadowOf(browser.getListView()).performItemClick(i);
                return;
            }
        throw new AssertionError(name + " not in " + browser.getTitle());
    }

    /** The documents page's attach menu: a file picked in the device's Download folder goes to the server, then gets a tag. */
    @Test
    public void uploadFileWithTag() throws Exception {
        // Upload and tagging run against activity server id 1, which the first sync brings down.
        PrincipalView main = logInAndSync();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        // A few bytes with a PDF header. The file downloaded from the server at the end must match
        // them byte for byte.
        byte[] pdf = "%PDF-1.4 informe de obra".getBytes();
        Files.write(new File(dir, "informe.pdf").toPath(), pdf);

        ActivityPagerActivity pager = openPager(main, false, 1, ActivityPagerActivity.SelectFragment.DOCUMENTS);
        FileTransferHTTPActivity transfer = pickFile(pager, new File(dir, "informe.pdf"));
        assertEquals("informe.pdf", ((EditText) transfer.findViewById(R.id.file_transfer_activity_nameFile)).getText().toString());
        // Clicking upload finishes the transfer screen with a result. Passing that result to the
        // pager, as onActivityResult would, starts the real upload.
        transfer.findViewById(R.id.btnUpload).performClick();
        shadowOf(pager).receiveResult(transfer.getIntent(), shadowOf(transfer).getResultCode(), shadowOf(transfer).getResultIntent());
        // The local row gets RUTAREMOTA once the upload is done. Only then can runServices send
        // the document record to the server.
        StubServerRule.waitFor(() -> documentColumn("RUTAREMOTA") != null);
        runServices();

        DocumentsFragment docs = (DocumentsFragment) pager.getAdapter().getItem(ActivityPagerActivity.SelectFragment.DOCUMENTS.ordinal());
        // Position 1 is the document row. Position 0 is not a document: the incidence test
        // subtracts header views from the count.
        View row = listRow(docs.getListView(), 1);
        assertEquals("informe.pdf", ((TextView) row.findViewById(R.id.document_title)).getText().toString());
        row.findViewById(R.id.select_document).performClick();
        // The action mode callback is called directly, with no mode and a fake menu item, after
        // the row's checkbox selected the document.
        docs.mActionModeCallback.onActionItemClicked(null, new RoboMenuItem(R.id.document_tag));
        AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        // The project's second tag is "Planos", and the server confirms it below as codEtiqueta 1.
        assertEquals("Planos", tags.getListView().getAdapter().getItem(1));
        shadowOf(tags).clickOnItem(1);
        // Confirming the dialog queues a sync. runServices sends it, and the row then shows the
        // tag.
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runServices();
        assertEquals("Planos", ((TextView) listRow(docs.getListView(), 1).findViewById(R.id.txt_tag)).getText().toString());

        // A from-scratch sync list from the server holds only the one document uploaded here, so
        // index 0 is that document.
        JsonNode doc = serverList(R.string.web_service_activity_documents_sync).get(0);
        assertEquals("informe.pdf", doc.path("nombreDocumento").asText());
        assertEquals(1, doc.path("actividad").path("codActividad").asLong());
        assertEquals(1, doc.path("etiquetadocumentosproyecto").path("codEtiqueta").asLong());
        // The download URL is the server prefix plus the stored rutaDocumento, fetched as the
        // second account.
        assertArrayEquals(pdf, asLuis(context.getString(R.string.server_download_prefix) + doc.path("rutaDocumento").asText(), null, null));
    }

    /** A large photo picked in the file browser keeps its preview through the background and a rotation, and its saved state fits the system's 1 MB transaction. */
    @Test
    public void largePicturePreviewSurvivesBackgroundAndRotation() throws Exception {
        PrincipalView main = logInAndSync();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "fachada.jpg");
        file.getParentFile().mkdirs();
        // A 1024 by 1024 JPEG is written with the JVM's ImageIO, since this code runs outside
        // Android.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(1024, 1024, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);

        ActivityController<FileTransferHTTPActivity> transfer = pickFileController(openPager(main, false, 1, ActivityPagerActivity.SelectFragment.DOCUMENTS), file);
        Bundle saved = new Bundle();
        // pause, stop and save mirror the app going to the background, which fills the Bundle the
        // system would keep.
        transfer.pause().stop().saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // Parcelling the Bundle measures what would cross the binder. The limit is 1024 * 1024 =
        // 1,048,576 bytes, and a failure message shows the actual size.
        assertTrue(parcel.dataSize() + " bytes", parcel.dataSize() < 1024 * 1024);
        parcel.recycle();
        // Returning to the foreground and then recreating mirrors a rotation after the stay in the
        // background.
        transfer.restart().start().resume().recreate();
        ImageView preview = transfer.get().findViewById(R.id.adjunto_imgPreView);
        // A width of 512, half the 1024 source, shows that the downscaled preview came back after
        // recreation.
        assertEquals(512, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
    }

    /**
     * JSON fragment used as the owner argument of luisAddsDocument, linking a document to activity
     * code 1.
     */
    static final String ACTIVITY_1 = "\"actividad\":{\"codActividad\":1}";

    /** Luis's phone puts a file (project 1) on an activity or incidence: the upload, then the document sync; more: further JSON fields. */
    static void luisAddsDocument(int syncUrl, String owner, String name, byte[] bytes, String more) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Hand-built multipart body with a fixed boundary: a name field, idProyecto set to 1, and
        // the file part holding the raw bytes. Each part ends in CRLF, and the closing boundary
        // carries a trailing "--".
        String b = "----b0undary", head = "--" + b + "\r\nContent-Disposition: form-data; name=";
        java.io.ByteArrayOutputStream form = new java.io.ByteArrayOutputStream();
        form.write((head + "\"name\"\r\n\r\n" + name + "\r\n" + head + "\"idProyecto\"\r\n\r\n1\r\n" + head
                + "\"image\"; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
        form.write(bytes);
        form.write(("\r\n--" + b + "--\r\n").getBytes());
        // The upload reply is JSON whose "url" field becomes the document's rutaDocumento in the
        // record posted next.
        String url = new com.fasterxml.jackson.databind.ObjectMapper().readTree(asLuis(context.getString(R.string.server_upload_url),
                "multipart/form-data; boundary=" + b, form.toByteArray())).path("url").asText();
        // The record is authored by user id 2. more is pasted just before the closing brace, so it
        // must start with a comma, e.g. ",\"borrado\":true" in the incidence test.
        luisPosts(syncUrl, "documents", "[{" + owner + ",\"usuario\":{\"idUsuario\":2},\"nombreDocumento\":\"" + name + "\",\"rutaDocumento\":\""
                + url + "\",\"version\":1,\"subidoEnWeb\":false,\"borrado\":false,\"fechaCreacion\":1717200000000" + more + "}]");
    }

    /** Luis's phone sends a list (JSON) under a form field to a sync url string. */
    static void luisPosts(int syncUrl, String field, String json) throws Exception {
        // Sends field=JSON as a form body, with the JSON URL-encoded as UTF-8 so quotes and braces
        // survive.
        asLuis(RuntimeEnvironment.getApplication().getString(syncUrl), "application/x-www-form-urlencoded",
                (field + "=" + java.net.URLEncoder.encode(json, "UTF-8")).getBytes());
    }

    /** A document another user put on the activity shows on its documents page; a tap downloads it and opens it in a viewer. */
    @Test
    public void documentIsListedDownloadedAndOpened() throws Exception {
        byte[] pdf = "%PDF-1.4 plano de cimentacion".getBytes();
        // Seeded before login, so the first sync lists the document with its file not yet on the
        // phone.
        luisAddsDocument(R.string.web_service_activity_documents_sync, ACTIVITY_1, "plano.pdf", pdf, "");
        PrincipalView main = logInAndSync();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        ActivityPagerActivity pager = openPager(main, false, 1, ActivityPagerActivity.SelectFragment.DOCUMENTS);
        DocumentsFragment docs = (DocumentsFragment) pager.getAdapter().getItem(ActivityPagerActivity.SelectFragment.DOCUMENTS.ordinal());
        View row = listRow(docs.getListView(), 1);
        assertEquals("plano.pdf", ((TextView) row.findViewById(R.id.document_title)).getText().toString());
        // The status icon is visible while the file is not downloaded. After the tap has
        // downloaded it, it is GONE.
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_status).getVisibility());

        shadowOf(docs.getListView()).performItemClick(1);
        // The tap first downloads the file, so the test waits until the viewer intent has been
        // started.
        StubServerRule.waitFor(() -> shadowOf(pager).peekNextStartedActivity() != null);
        Intent view = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // After the download, RUTADOCUMENTO holds the local path, and that file holds the server's
        // bytes.
        File local = new File(documentColumn("RUTADOCUMENTO"));
        assertArrayEquals(pdf, Files.readAllBytes(local.toPath()));
        // The viewer gets a content URI under the package name plus ".utils" rather than a file
        // path, and it ends with the local file name.
        assertEquals(context.getPackageName() + ".utils", view.getData().getAuthority());
        assertEquals(local.getName(), view.getData().getLastPathSegment());
        assertEquals(View.GONE, listRow(docs.getListView(), 1).findViewById(R.id.image_status).getVisibility());
    }

    /** The gallery page shows another user's photo and video; a tap downloads and shows each: the photo zooms, the video plays and pauses. */
    @Test
    public void galleryShowsPhotoAndVideo() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 40 by 30 PNG made with ImageIO. Its width comes back as the drawable's intrinsic width
        // after download.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        luisAddsDocument(R.string.web_service_activity_documents_sync, ACTIVITY_1, "obra.png", png.toByteArray(), "");
        // A few bytes saved under an .mp4 name, enough for the gallery to list it as a video.
        luisAddsDocument(R.string.web_service_activity_documents_sync, ACTIVITY_1, "visita.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}, "");
        PrincipalView main = logInAndSync();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        ActivityPagerActivity pager = openPager(main, false, 1, ActivityPagerActivity.SelectFragment.GALLERY);
        GridView grid = pager.getAdapter().getItem(ActivityPagerActivity.SelectFragment.GALLERY.ordinal()).getView().findViewById(R.id.grid_list);
        // Called only to let the grid lay out; the returned row is not used.
        listRow(grid, 0);
        assertEquals(2, grid.getCount());

        GalleryPagerActivity photo = openInGallery(pager, grid, "obra.png");
        ZoomableImageView image = photo.findViewById(R.id.img_item);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        OptionalSwipableViewPager photos = photo.findViewById(R.id.pager);
        // Events at 0 and 120 ms are DOWN (t % 120 == 0) and those at 60 and 180 ms are UP. That
        // makes two quick taps on the same point, after which the photo pager must block swiping.
        for (long t : new long[]{0, 60, 120, 180})
            image.dispatchTouchEvent(MotionEvent.obtain(0, t, t % 120 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(photos.getBlocked());

        GalleryPagerActivity video = openInGallery(pager, grid, "visita.mp4");
        PlayPauseVideoView player = video.findViewById(R.id.video_item);
        assertEquals(View.VISIBLE, player.getVisibility());
        OptionalSwipableViewPager videos = video.findViewById(R.id.pager);
        // While the video plays, the pager blocks swiping, and pausing releases it.
        player.start();
        assertTrue(videos.getBlocked());
        player.pause();
        assertFalse(videos.getBlocked());
    }

    private GalleryPagerActivity openInGallery(ActivityPagerActivity pager, GridView grid, String name) throws Exception {
        // RUTAPREVIEWDOCUMENTO holds the shown file name here, so positions are walked until it
        // matches. Each getItem call moves the shared cursor to that position.
        int position = 0;
        while (!((Cursor) grid.getAdapter().getItem(position)).getString(((Cursor) grid.getAdapter().getItem(position)).getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO")).equals(name)) position++;
        shadowOf(grid).performItemClick(position);
        // The tap downloads the item before starting the gallery viewer, hence the wait for a
        // started activity.
        StubServerRule.waitFor(() -> shadowOf(pager).peekNextStartedActivity() != null);
        GalleryPagerActivity gallery = Robolectric.buildActivity(GalleryPagerActivity.class, shadowOf(pager).getNextStartedActivity()).setup().get();
        // Idling 100 ms lets the viewer's page load its photo or video before checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return gallery;
    }

    /** A PDF shared from another app: the app's share target lists the activities, the one picked gets the file, uploaded, and opens on its documents. */
    @Test
    public void sharedFileGoesToPickedActivity() throws Exception {
        logInAndSync();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        File shared = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "acta.pdf");
        shared.getParentFile().mkdirs();
        byte[] pdf = "%PDF-1.4 acta de replanteo".getBytes();
        Files.write(shared.toPath(), pdf);
        // A share intent carrying a file URI, as another app would send it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        java.util.List<android.content.pm.ResolveInfo> targets = context.getPackageManager().queryIntentActivities(send, 0);
        // Exactly one activity of this app answers the share. Its class is set so Robolectric can
        // build it from the same intent.
        assertEquals(1, targets.size());
        send.setClassName(context, targets.get(0).activityInfo.name);

        SharedFileReceiverFragment receiver = Robolectric.buildActivity(SharedFileReceiverFragment.class, send).setup().get();
        ((ViewPager) receiver.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The second fragment in the manager's list is the activities page, selected on the
        // ViewPager above.
        ListView activities = receiver.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.exp_list);
        listRow(activities, 0);
        assertEquals(1, activities.getCount());
        // Picking the only listed activity starts its detail screen and queues the upload of the
        // shared file.
        shadowOf(activities).performItemClick(0);

        Intent detail = shadowOf(receiver).getNextStartedActivity();
        // The detail intent asks for the documents page and carries eight page names.
        assertEquals(ActivityPagerActivity.SelectFragment.DOCUMENTS.ordinal(), detail.getIntExtra(context.getString(R.string.activity_pager_fragment), -1));
        assertEquals(8, detail.getBundleExtra(context.getString(R.string.bundle_pages)).getStringArrayList(context.getString(R.string.pagerName)).size());
        // Waits for the upload to store a remote path, then lets the services send the record
        // before the pager is built.
        StubServerRule.waitFor(() -> documentColumn("RUTAREMOTA") != null);
        runServices();
        ActivityPagerActivity pager = Robolectric.buildActivity(ActivityPagerActivity.class, detail).setup().get();
        DocumentsFragment docs = (DocumentsFragment) pager.getAdapter().getItem(ActivityPagerActivity.SelectFragment.DOCUMENTS.ordinal());
        assertEquals("acta.pdf", ((TextView) listRow(docs.getListView(), 1).findViewById(R.id.document_title)).getText().toString());
        JsonNode doc = serverList(R.string.web_service_activity_documents_sync).get(0);
        assertEquals("acta.pdf", doc.path("nombreDocumento").asText());
        assertArrayEquals(pdf, asLuis(context.getString(R.string.server_download_prefix) + doc.path("rutaDocumento").asText(), null, null));
    }

    /** Documents of an incidence sync with their project's tags; one deleted on the server stays off the list. */
    @Test
    public void incidenceDocumentsSyncWithTags() throws Exception {
        // Creates incidence 1 in project 1 on the server, created by user 2 with user 1 as
        // responsible.
        luisPosts(R.string.web_service_incidence_sync, "incidents", "[{\"codIncidenciaMovil\":1,\"tituloIncidencia\":\"Fisura en zapata\","
                + "\"descIncidencia\":\"Zapata 3\",\"proyecto\":{\"codProyecto\":1},\"estadoincidencia\":{\"codEstado\":1},"
                + "\"usuarioByCodCreador\":{\"idUsuario\":2},\"usuarioByCodResponsable\":{\"idUsuario\":1},\"fechaCreacion\":1717200000000,\"borrado\":false}]");
        String incidence = "\"incidencia\":{\"codIncidencia\":1}";
        // parte.pdf carries tag code 2, while borrador.pdf is sent already marked deleted.
        luisAddsDocument(R.string.web_service_incidence_documents_sync, incidence, "parte.pdf", "%PDF-1.4 parte".getBytes(), ",\"etiquetadocumentosproyecto\":{\"codEtiqueta\":2}");
        luisAddsDocument(R.string.web_service_incidence_documents_sync, incidence, "borrador.pdf", "%PDF-1.4 borrador".getBytes(), ",\"borrado\":true");
        PrincipalView main = logInAndSync();
        ActivityPagerActivity pager = openPager(main, true, 1, ActivityPagerActivity.SelectFragment.DOCUMENTS);
        ListView list = ((DocumentsFragment) pager.getAdapter().getItem(ActivityPagerActivity.SelectFragment.DOCUMENTS.ordinal())).getListView();
        View row = listRow(list, 1);
        // Excluding header views, the list shows exactly one document, so the deleted one was not
        // listed.
        assertEquals(1, list.getCount() - list.getHeaderViewsCount());
        assertEquals("parte.pdf", ((TextView) row.findViewById(R.id.document_title)).getText().toString());
        // Tag code 2 shows as "Fotos de obra", a name that comes from the project's tags synced at
        // login.
        assertEquals("Fotos de obra", ((TextView) row.findViewById(R.id.txt_tag)).getText().toString());
    }

    /** Refusals: another user's document cannot be deleted, a file needs a name, and an upload the server does not take stays pending. */
    @Test
    public void refusedDeleteUnnamedFileAndFailedUpload() throws Exception {
        luisAddsDocument(R.string.web_service_activity_documents_sync, ACTIVITY_1, "plano.pdf", "%PDF-1.4 plano".getBytes(), "");
        PrincipalView main = logInAndSync();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        ActivityPagerActivity pager = openPager(main, false, 1, ActivityPagerActivity.SelectFragment.DOCUMENTS);
        DocumentsFragment docs = (DocumentsFragment) pager.getAdapter().getItem(ActivityPagerActivity.SelectFragment.DOCUMENTS.ordinal());
        // Selects the other user's document and confirms delete through the action mode and the
        // dialog.
        listRow(docs.getListView(), 1).findViewById(R.id.select_document).performClick();
        docs.mActionModeCallback.onActionItemClicked(null, new RoboMenuItem(R.id.delete_document));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.cant_delete_not_owned_documents), ShadowToast.getTextOfLatestToast());
        // With the only document in the table, the unfiltered query reads its row: the deleted
        // flag stays "0".
        assertEquals("0", documentColumn("DOCUBORRADO"));

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "croquis.pdf");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "%PDF-1.4 croquis".getBytes());
        FileTransferHTTPActivity transfer = pickFile(pager, file);
        EditText name = transfer.findViewById(R.id.file_transfer_activity_nameFile);
        // With an empty name, the upload click sets an error on the field and the transfer screen
        // does not finish.
        name.setText("");
        transfer.findViewById(R.id.btnUpload).performClick();
        assertEquals(context.getString(R.string.file_name_cannot_be_empty), name.getError().toString());
        assertFalse(transfer.isFinishing());

        name.setText("croquis.pdf");
        // Stopping the server makes the next upload fail.
        com.lanlenix.epctrackerapp.stubserver.StubServer.stop();
        transfer.findViewById(R.id.btnUpload).performClick();
        shadowOf(pager).receiveResult(transfer.getIntent(), shadowOf(transfer).getResultCode(), shadowOf(transfer).getResultIntent());
        String mine = "AUTORDOCUMENTO = 1";
        // Waits until the user's own row stops sending. It must then still be pending upload and
        // have no remote path.
        StubServerRule.waitFor(() -> "0".equals(documentColumn("ENVIANDO", mine)) );
        assertEquals("1", documentColumn("FLAGPENDIENTESUBIR", mine));
        assertEquals(null, documentColumn("RUTAREMOTA", mine));
    }

    /** Pictures picked together in the gallery while in flight mode wait as pending uploads, and no "sending" notice stays up. */
    @Test
    public void picturesAttachedInFlightModeLeaveNoSendingNotice() throws Exception {
        PrincipalView main = logInAndSync();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        String[] names = {"foto1.jpg", "foto2.jpg"}, paths = new String[2];
        for (int i = 0; i < 2; i++) {
            paths[i] = new File(dir, names[i]).getPath();
            Files.write(new File(paths[i]).toPath(), "jpeg".getBytes());
        }
        // commit() writes the flight-mode preference synchronously, before the page that reads it
        // opens.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_connection_flight_mode", true).commit();
        ActivityPagerActivity pager = openPager(main, false, 1, ActivityPagerActivity.SelectFragment.DOCUMENTS);
        shadowOf(pager).clickMenuItem(R.id.attach_file);
        // What FileTransferHTTPActivity hands back for several pictures picked at once in the gallery.
        shadowOf(pager).receiveResult(shadowOf(pager).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(FileTransferHTTPActivity.URL_PATH, paths).putExtra(FileTransferHTTPActivity.FILE_NAME, names));
        // Idling lets the pager store the two files returned by the transfer screen.
        ShadowLooper.idleMainLooper();

        // Both pictures must be saved as rows waiting for upload.
        try (Cursor c = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, null, "FLAGPENDIENTESUBIR = 1", null, null)) {
            assertEquals(2, c.getCount());
        }
        // No notification may keep the sending title formatted with 0 and 2, the form it would
        // take for these two files.
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            assertFalse(context.getString(R.string.notif_sending_files, 0, 2).equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))));
    }

    /** The list's row at a position, once the list is laid out. */
    static View listRow(android.widget.AbsListView list, int position) {
        // Idling 100 ms lets the adapter lay out its children. getChildAt counts from the first
        // visible position, so a row off screen gives null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String documentColumn(String column) {
        return documentColumn(column, null);
    }

    /**
     * Returns the column of the first matching document as a string, or null when no row matches.
     * Integer flags come back as "0" or "1". A null where reads all documents.
     */
    private String documentColumn(String column, String where) {
        try (Cursor c = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, new String[]{column}, where, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Calls the stand-in as luis's phone would (GET without body). */
    static byte[] asLuis(String url, String type, byte[] body) throws Exception {
        // The connection uses the app's own SSL socket factory with its extra key stores, the same
        // setup the app uses for its own calls.
        javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL(url).openConnection();
        c.setSSLSocketFactory(com.lanlenix.epctrackerapp.utils.AdditionalKeyStoresSSLSocketFactory.createAdditionalCertsSSLSocketFactory(RuntimeEnvironment.getApplication()));
        // Basic authentication as the second account, whose user id is 2 in the records it posts.
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("demo.luis:luis123".getBytes()));
        // A body turns the request into a POST with the given content type. With no body the
        // request is a plain GET.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body);
        }
        // Reads the whole reply. An error status makes getInputStream throw, which fails the
        // calling test.
        try (java.io.InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The stand-in's list (documents, tags ...) behind a sync url string, as a sync from scratch gets it. */
    static com.fasterxml.jackson.databind.JsonNode serverList(int url) throws Exception {
        // last_sync=0 asks for everything since the start, so the list holds all records on the
        // server.
        return new com.fasterxml.jackson.databind.ObjectMapper().readTree(asLuis(RuntimeEnvironment.getApplication().getString(url),
                "application/x-www-form-urlencoded", "last_sync=0".getBytes()));
    }
}
