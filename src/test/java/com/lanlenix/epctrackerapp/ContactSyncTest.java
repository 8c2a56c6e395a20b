/*
 * Robolectric tests of the app's contact sync against an in-memory contacts provider, using
 * accounts added by a log-in through StubServerRule. A sync is started through
 * ContactSyncService's binder as the system would, and completion is detected when the adapter
 * stores its sync marker in the account's user data. One test checks that a "newUser" push
 * requests a contact sync and that running it fills the account's raw contacts. The other edits a
 * contact locally and marks it dirty, syncs it up, then clears the marker to force a full download
 * and checks that the edited name comes back from the server.
 */
package com.lanlenix.epctrackerapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import com.lanlenix.epctrackerapp.adapter.ContactSyncAdapter;
import com.lanlenix.epctrackerapp.adapter.MyContact;
import com.lanlenix.epctrackerapp.services.ContactSyncService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * The Robolectric application, whose content resolver and account manager the tests and the
     * app share.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric has no contacts provider: the tables and columns the app's contacts use, in memory. */
    public static class ContactsProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // This database lives in memory, so the tables exist only for this provider instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, contact_id, account_name, account_type, sourceid TEXT, sync1, sync2,"
                    + " dirty DEFAULT 0, deleted DEFAULT 0, display_name)");
            db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, data1, data2, data3, data4, data5, data15)");
            db.execSQL("CREATE TABLE groups(_id INTEGER PRIMARY KEY, account_name, account_type, title, group_visible, deleted DEFAULT 0)");
            db.execSQL("CREATE TABLE settings(account_name, account_type, ungrouped_visible)");
            db.execSQL("CREATE TABLE status_updates(presence_data_id, status)");
            db.execSQL("CREATE TABLE profile(photo_thumb_uri)");
            // data_view joins in the account type and name of each row's raw contact, so data
            // queries can filter on them.
            db.execSQL("CREATE VIEW data_view AS SELECT data.*, account_type, account_name FROM data JOIN raw_contacts r ON r._id = raw_contact_id");
            // As on a device, each raw contact gets a contact_id equal to its own _id.
            db.execSQL("CREATE TRIGGER contact AFTER INSERT ON raw_contacts BEGIN UPDATE raw_contacts SET contact_id = new._id WHERE _id = new._id; END");
            // Copies data1 of a structured-name row into the raw contact's display_name, but only
            // on insert; later updates of the data row leave display_name unchanged.
            db.execSQL("CREATE TRIGGER name AFTER INSERT ON data WHEN new.mimetype = 'vnd.android.cursor.item/name'"
                    + " BEGIN UPDATE raw_contacts SET display_name = new.data1 WHERE _id = new.raw_contact_id; END");
            return true;
        }

        private static String where(Uri uri, String selection) {
            // parseId reads the last path segment. For example, raw_contacts/5 with "dirty = 1"
            // gives "_id = 5 AND (dirty = 1)".
            String id = uri.getPathSegments().size() > 1 ? "_id = " + ContentUris.parseId(uri) : null;
            return id == null ? selection : selection == null ? id : id + " AND (" + selection + ")";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String table = uri.getPathSegments().get(0);
            // Any first path segment is used as the table name. A table that does not exist makes
            // SQLite throw.
            return db.query(table.equals("data") ? "data_view" : table, projection, where(uri, selection), args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // insertOrThrow raises SQLException instead of returning -1. The table comes from the
            // first path segment only, so query parameters do not affect it.
            long id = db.insertOrThrow(uri.getPathSegments().get(0), null, values);
            // The query parameters of the caller's URI are dropped, so the result is a plain
            // table/id URI.
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Writes go straight to the real table, so raw_contacts here is writable without a
            // view.
            return db.update(uri.getPathSegments().get(0), values, where(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getPathSegments().get(0), where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void newUserPushSyncsTheParticipantsIntoContacts() throws Exception {
        // Registers the provider inside the test before the log-in, so the app's contact work
        // reaches it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ActivityLogin login = StubServerRule.logIn(null, "ana", "ana123");
        // The log-in adds the account, so the first account of the package's type is this user's.
        Account account = AccountManager.get(app).getAccountsByType(app.getPackageName())[0]; // added by the log-in
        assertEquals("demo.ana", account.name);

        Robolectric.buildService(FCMIntentService.class, new Intent(app, FCMIntentService.class).putExtra("messageType", "newUser"))
                .create().startCommand(0, 1);
        // Waits until the push has asked for exactly one sync of this account on the contacts
        // authority.
        StubServerRule.waitFor(() -> ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY, true).syncRequests == 1);

        startSync(account);
        // The adapter sets the sync marker when a sync ends, so a non-null marker means the sync
        // has finished.
        StubServerRule.waitFor(() -> AccountManager.get(app).getUserData(account, ContactSyncAdapter.SYNC_MARKER_KEY) != null);
        try (Cursor c = app.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts.SYNC1},
                RawContacts.ACCOUNT_TYPE + " = ?", new String[]{account.type}, RawContacts.SOURCE_ID)) {
            // Four raw contacts of the account are expected after the first sync.
            assertEquals(4, c.getCount());
        }
        // The contact with source id "2" must carry the full name sent by the server.
        assertEquals("Luis Martín Sanz", new MyContact(app).getContacto("2").profile_name);
    }

    /** Luis's contact renamed on the phone goes up with the next sync: the server keeps the name, so a sync from scratch brings it back. */
    @Test
    public void contactChangedOnThePhoneReachesTheServer() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        StubServerRule.logIn(null, "ana", "ana123");
        AccountManager accounts = AccountManager.get(app);
        Account account = accounts.getAccountsByType(app.getPackageName())[0];
        startSync(account);
        StubServerRule.waitFor(() -> accounts.getUserData(account, ContactSyncAdapter.SYNC_MARKER_KEY) != null);
        String luis = RawContacts.SOURCE_ID + " = '2'";
        long id;
        try (Cursor c = app.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID}, luis, null, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
        }
        // Only the given name is changed; the data1 full name stays as it was until a download
        // rewrites it.
        ContentValues name = new ContentValues();
        name.put(StructuredName.GIVEN_NAME, "Lucho");
        app.getContentResolver().update(ContactsContract.Data.CONTENT_URI, name, ContactsContract.Data.RAW_CONTACT_ID + " = " + id
                + " AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[]{StructuredName.CONTENT_ITEM_TYPE});
        ContentValues dirty = new ContentValues();
        dirty.put(RawContacts.DIRTY, 1);
        // The in-memory provider does not set DIRTY on edits, so the test marks the raw contact
        // dirty as the platform would.
        app.getContentResolver().update(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id), dirty, null, null);

        startSync(account);
        // DIRTY back at 0 shows the sync has uploaded the change.
        StubServerRule.waitFor(() -> count(luis + " AND " + RawContacts.DIRTY + " = 0") == 1);
        // Clearing the marker makes the next sync start from scratch, downloading every contact
        // again.
        accounts.setUserData(account, ContactSyncAdapter.SYNC_MARKER_KEY, null);
        startSync(account);
        StubServerRule.waitFor(() -> accounts.getUserData(account, ContactSyncAdapter.SYNC_MARKER_KEY) != null);
        try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{StructuredName.DISPLAY_NAME},
                ContactsContract.Data.RAW_CONTACT_ID + " = " + id + " AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{StructuredName.CONTENT_ITEM_TYPE}, null)) {
            assertTrue(c.moveToFirst());
            // data1 was untouched by the local edit, so this name can only come from the server's
            // copy.
            assertEquals("Lucho Martín Sanz", c.getString(0));
        }
    }

    /** The system's start of a sync of the app's contacts account. */
    private void startSync(Account account) throws Exception {
        // Binding with the sync-adapter action returns the adapter's binder; it is wrapped as an
        // ISyncAdapter proxy.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(ContactSyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));
        // The calling uid is set to the system's for the start call, as the system starts syncs,
        // and restored right after so later calls run as the app.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(null, ContactsContract.AUTHORITY, account, new Bundle());
        ShadowBinder.setCallingUid(Process.myUid());
    }

    private int count(String where) {
        // Counts raw contacts matching the selection; try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(RawContacts.CONTENT_URI, null, where, null, null)) {
            return c.getCount();
        }
    }
}
