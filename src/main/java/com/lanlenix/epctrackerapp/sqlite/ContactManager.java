/*
 * Mirrors the server's user list into raw contacts of the app's account through the Contacts
 * provider, and reads back what the phone changed. ensureSampleGroupExists provides the group, and
 * getDirtyContacts collects phone-side edits. updateContacts turns each server user into delete,
 * insert or update operations (writeContact builds the last two), queues them in batches and runs
 * them through apply. updateStatusMessages reads the profile rows written by updateContacts, so it
 * only finds new contacts after that batch has been applied. clearSyncFlags resets the rows that
 * getDirtyContacts returned. Every write goes through the shared apply helper, which empties the
 * operation list whether or not the batch succeeded.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.provider.ContactsContract.StatusUpdates;
import android.text.TextUtils;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.adapter.ContactSyncAdapterColumns;
import com.lanlenix.epctrackerapp.domain.RawContact;
import com.lanlenix.epctrackerapp.io.ContactSyncManager;
import com.lanlenix.epctrackerapp.utils.HttpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the users sent by the contacts web service as raw contacts of the app's account
 * (SOURCE_ID = user id, SYNC1 = lowercase username, SYNC2 = avatar file name). Writes go through
 * the sync adapter URIs, so they do not mark the contacts dirty.
 */
public class ContactManager {

    private static final String TAG = "ContactManager";
    /**
     * updateContacts and updateStatusMessages filter on this constant rather than on an Account's
     * type, so raw contacts stored under any other type are not matched by them.
     */
    private static final String ACCOUNT_TYPE = "com.lanlenix.epctrackerapp";
    /**
     * Groups are found by this title, so changing it makes getEPCTrackerGroupId miss an existing
     * group and ensureSampleGroupExists create a second one.
     */
    private static final String GROUP_NAME = "EPC Tracker";
    /**
     * updateContacts applies the queued operations once at least this many are waiting, so a batch
     * holds 50 operations plus the rest of the contact that crossed the limit.
     */
    private static final int BATCH_SIZE = 50;
    /** Data kinds rebuilt from the server on every update (the photo only when the avatar changes). */
    private static final Set<String> SERVER_KINDS = new HashSet<>(Arrays.asList(
            StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
            ContactSyncAdapterColumns.MIME_PROFILE, ContactSyncAdapterColumns.MIME_ROLE,
            ContactSyncAdapterColumns.MIME_DEPARTMENT));

    /**
     * With CALLER_IS_SYNCADAPTER=true the Contacts provider leaves DIRTY untouched and lets a
     * delete remove the row at once instead of only flagging it DELETED.
     */
    private static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /**
     * Inserts a Settings row for the account, so contacts that belong to no group are shown (1) or
     * hidden (0) by contact apps.
     */
    public static void setAccountContactsVisibility(Context context, Account account, boolean visible) {
        ContentValues values = new ContentValues();
        values.put(Settings.ACCOUNT_NAME, account.name);
        values.put(Settings.ACCOUNT_TYPE, account.type);
        values.put(Settings.UNGROUPED_VISIBLE, visible ? 1 : 0);
        context.getContentResolver().insert(Settings.CONTENT_URI, values);
    }

    /** Id of the app's contact group of the account, or 0 if there is none. */
    public static long getEPCTrackerGroupId(Context context, String accountType, String accountName) {
        long groupId = 0;
        // Only groups with DELETED = 0 match, so a group that is flagged deleted but still stored
        // is ignored. A null or empty cursor leaves the result at 0.
        Cursor c = context.getContentResolver().query(Groups.CONTENT_URI, new String[]{Groups._ID},
                Groups.ACCOUNT_TYPE + " = ? AND " + Groups.ACCOUNT_NAME + " = ? AND " + Groups.TITLE + " = ? AND "
                        + Groups.DELETED + " = 0",
                new String[]{accountType, accountName, GROUP_NAME}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                groupId = c.getLong(0);
            }
            c.close();
        }
        return groupId;
    }

    /** Creates the app's visible group for the account if it is missing; 0 if it cannot be made. */
    public static long ensureSampleGroupExists(Context context, Account account) {
        // When a group is found no write is made. Otherwise the insert goes through the sync
        // adapter URI, and a null insert result leaves 0 as the returned id.
        long groupId = getEPCTrackerGroupId(context, account.type, account.name);
        if (groupId == 0) {
            ContentValues values = new ContentValues();
            values.put(Groups.ACCOUNT_NAME, account.name);
            values.put(Groups.ACCOUNT_TYPE, account.type);
            values.put(Groups.TITLE, GROUP_NAME);
            values.put(Groups.GROUP_VISIBLE, 1);
            Uri uri = context.getContentResolver().insert(asSyncAdapter(Groups.CONTENT_URI), values);
            if (uri != null) {
                groupId = ContentUris.parseId(uri);
            }
        }
        return groupId;
    }

    /** Raw contacts of the account changed or deleted on the phone since the last sync. */
    public static List<RawContact> getDirtyContacts(Context context, Account account) {
        List<RawContact> dirtyContacts = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        // DELETED is read so that contacts removed on the phone are reported together with the
        // edited ones. Only rows of this account with DIRTY = 1 are selected.
        Cursor c = resolver.query(asSyncAdapter(RawContacts.CONTENT_URI),
                new String[]{RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.SYNC1, RawContacts.SYNC2, RawContacts.DELETED},
                RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.DIRTY + " = 1",
                new String[]{account.type, account.name}, null);
        // A null cursor yields an empty list.
        if (c == null) {
            return dirtyContacts;
        }
        while (c.moveToNext()) {
            long rawContactId = c.getLong(0);
            // The slots follow the order in the note. A kind with no data row leaves its slot
            // null.
            String[] fields = new String[6]; // nombre, apellidos, email, telefono, puesto, departamento
            // One extra query runs per dirty contact. DATA1 to DATA5 are all fetched because each
            // kind keeps its value in a different column, which the switch picks.
            Cursor d = resolver.query(Data.CONTENT_URI,
                    new String[]{Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5},
                    Data.RAW_CONTACT_ID + " = ?", new String[]{String.valueOf(rawContactId)}, null);
            while (d != null && d.moveToNext()) {
                // Other MIME types, such as the profile row, the photo or the group membership,
                // match no case. When a kind has several rows, the last one read wins.
                switch (d.getString(0)) {
                    case StructuredName.CONTENT_ITEM_TYPE:
                        // For StructuredName, DATA2 and DATA3 are the given and family name
                        // columns.
                        fields[0] = d.getString(2);
                        fields[1] = d.getString(3);
                        break;
                    case Email.CONTENT_ITEM_TYPE:
                        // DATA1 is the address column for Email and the number column for Phone.
                        fields[2] = d.getString(1);
                        break;
                    case Phone.CONTENT_ITEM_TYPE:
                        fields[3] = d.getString(1);
                        break;
                    case ContactSyncAdapterColumns.MIME_ROLE:
                        fields[4] = d.getString(4);
                        break;
                    case ContactSyncAdapterColumns.MIME_DEPARTMENT:
                        fields[5] = d.getString(5);
                        break;
                }
            }
            if (d != null) {
                d.close();
            }
            // Outer columns 1 to 4 are SOURCE_ID, SYNC1, SYNC2 and DELETED. getLong gives 0 when
            // SOURCE_ID is null.
            dirtyContacts.add(new RawContact(rawContactId, c.getLong(1), c.getString(2), fields[0], fields[1],
                    fields[2], fields[3], fields[4], fields[5], c.getString(3), c.getInt(4) == 1, true));
        }
        c.close();
        return dirtyContacts;
    }

    /**
     * Adds, updates or deletes the account's raw contacts after the server's list, and returns the
     * sync marker to keep: the server's timemark, if newer than the last one.
     */
    public static synchronized long updateContacts(Context context, String accountName, List<RawContact> rawContacts,
                                                   long groupId, long lastSyncMarker) {
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Stays true only if every batch applied. A single failed batch makes the method return
        // lastSyncMarker unchanged.
        boolean applied = true;
        for (RawContact contact : rawContacts) {
            // SOURCE_ID is stored as text, so the server id is compared as a string. The query
            // uses the plain URI and skips rows flagged deleted. If several rows match, only the
            // first is used.
            Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID, RawContacts.SYNC2},
                    RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ? AND "
                            + RawContacts.SOURCE_ID + " = ? AND " + RawContacts.DELETED + " = 0",
                    new String[]{ACCOUNT_TYPE, accountName, String.valueOf(contact.getServerContactId())}, null);
            long rawContactId = 0;
            String storedAvatar = null;
            if (c != null) {
                if (c.moveToFirst()) {
                    rawContactId = c.getLong(0);
                    storedAvatar = c.getString(1);
                }
                c.close();
            }
            // A user that exists locally and is deleted on the server gets a delete. A user that
            // is not deleted is inserted (id 0) or updated. A user deleted on the server with no
            // local row produces no operation.
            if (rawContactId != 0 && contact.isDeleted()) {
                ops.add(ContentProviderOperation.newDelete(asSyncAdapter(
                        ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId))).build());
            } else if (!contact.isDeleted()) {
                writeContact(context, accountName, contact, rawContactId, storedAvatar, groupId, ops);
            }
            // The size check runs only between contacts, so all operations of one contact stay in
            // one batch. This includes the raw contact insert that its data rows back-reference.
            if (ops.size() >= BATCH_SIZE) {
                applied &= apply(context, ops);
            }
        }
        // Applies whatever remains. apply returns true for an empty list, so an empty rawContacts
        // list still lets the marker advance.
        applied &= apply(context, ops);
        // Math.max keeps the marker from going back: with a last marker of 1500 and a server
        // timemark of 1200, the method returns 1500.
        return applied ? Math.max(lastSyncMarker, ContactSyncManager.mNewTimeMark) : lastSyncMarker;
    }

    /**
     * Inserts the raw contact (rawContactId 0) or updates its rows: server kinds that are now empty
     * are deleted, missing ones inserted. The avatar is downloaded only when its file name changed.
     */
    private static void writeContact(Context context, String accountName, RawContact contact, long rawContactId,
                                     String storedAvatar, long groupId, List<ContentProviderOperation> ops) {
        // A LinkedHashMap keeps the order in which kinds are added. New data rows are therefore
        // inserted as name, phone, email, profile, role, department, photo and group membership.
        Map<String, ContentValues> rows = new LinkedHashMap<>();
        ContentValues v = new ContentValues();
        v.put(StructuredName.DISPLAY_NAME, contact.getFullName());
        v.put(StructuredName.GIVEN_NAME, contact.getFirstName());
        v.put(StructuredName.FAMILY_NAME, contact.getLastName());
        rows.put(StructuredName.CONTENT_ITEM_TYPE, v);
        // An empty phone, email, role or department adds no entry. Because the kind is still in
        // SERVER_KINDS, an existing row of that kind is deleted further down.
        if (!TextUtils.isEmpty(contact.getPhone())) {
            v = new ContentValues();
            v.put(Phone.NUMBER, contact.getPhone());
            v.put(Phone.TYPE, Phone.TYPE_MOBILE);
            rows.put(Phone.CONTENT_ITEM_TYPE, v);
        }
        if (!TextUtils.isEmpty(contact.getEmail())) {
            v = new ContentValues();
            v.put(Email.ADDRESS, contact.getEmail());
            v.put(Email.TYPE, Email.TYPE_WORK);
            rows.put(Email.CONTENT_ITEM_TYPE, v);
        }
        // The profile row is always written. Its DATA_PID holds the server id that
        // updateStatusMessages uses to find the row.
        v = new ContentValues();
        v.put(ContactSyncAdapterColumns.DATA_PID, contact.getServerContactId());
        v.put(ContactSyncAdapterColumns.DATA_SUMMARY, context.getString(R.string.accionPerfil));
        v.put(ContactSyncAdapterColumns.DATA_DETAIL, context.getString(R.string.verPerfil));
        rows.put(ContactSyncAdapterColumns.MIME_PROFILE, v);
        if (!TextUtils.isEmpty(contact.getRole())) {
            v = new ContentValues();
            v.put(ContactSyncAdapterColumns.ROLE_NAME, contact.getRole());
            rows.put(ContactSyncAdapterColumns.MIME_ROLE, v);
        }
        if (!TextUtils.isEmpty(contact.getDepartment())) {
            v = new ContentValues();
            v.put(ContactSyncAdapterColumns.DEPARTMENT_NAME, contact.getDepartment());
            rows.put(ContactSyncAdapterColumns.MIME_DEPARTMENT, v);
        }
        // The set is copied for each contact because the photo kind is added only when the avatar
        // changes. Otherwise existing photo rows are not touched.
        Set<String> kinds = new HashSet<>(SERVER_KINDS);
        String avatar = storedAvatar;
        // With stored 'a.png' and server 'b.png', a successful download stores b.png in SYNC2 and
        // updates or inserts the photo. If the server avatar is empty, the photo kind is added
        // with no value, so an existing photo row is deleted.
        if (!TextUtils.equals(storedAvatar, contact.getAvatar())) {
            byte[] photo = HttpUtils.downloadAvatar(contact.getAvatar(), context);
            // A failed download keeps the old photo and file name, so a later sync tries again.
            if (photo != null || TextUtils.isEmpty(contact.getAvatar())) {
                avatar = contact.getAvatar();
                kinds.add(Photo.CONTENT_ITEM_TYPE);
                if (photo != null) {
                    v = new ContentValues();
                    v.put(Photo.PHOTO, photo);
                    rows.put(Photo.CONTENT_ITEM_TYPE, v);
                }
            }
        }
        // Usernames are stored lowercase in SYNC1, and a null username stays null.
        String userName = contact.getUserName() == null ? null : contact.getUserName().toLowerCase();
        // This is the position the raw contact operation is about to take. Data inserts of a new
        // contact point to it through withValueBackReference, so it must be read before the add.
        int backReference = ops.size();
        if (rawContactId == 0) {
            ops.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI))
                    .withValue(RawContacts.ACCOUNT_NAME, accountName)
                    .withValue(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                    .withValue(RawContacts.SOURCE_ID, String.valueOf(contact.getServerContactId()))
                    .withValue(RawContacts.SYNC1, userName)
                    .withValue(RawContacts.SYNC2, avatar).build());
            // Group membership is only written for new contacts. Its kind is not in SERVER_KINDS,
            // so the memberships of an updated contact are left as they are.
            v = new ContentValues();
            v.put(GroupMembership.GROUP_ROW_ID, groupId);
            rows.put(GroupMembership.CONTENT_ITEM_TYPE, v);
        } else {
            ops.add(ContentProviderOperation.newUpdate(asSyncAdapter(
                    ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId)))
                    .withValue(RawContacts.SYNC1, userName)
                    .withValue(RawContacts.SYNC2, avatar).build());
            // Each existing row of a managed kind takes the waiting value for its kind and becomes
            // an update. If no value is waiting, the row is deleted. A second row of the same kind
            // finds the entry already taken, so it is deleted.
            Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data._ID, Data.MIMETYPE},
                    Data.RAW_CONTACT_ID + " = ?", new String[]{String.valueOf(rawContactId)}, null);
            if (c != null) {
                while (c.moveToNext()) {
                    if (kinds.contains(c.getString(1))) {
                        Uri uri = asSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, c.getLong(0)));
                        ContentValues values = rows.remove(c.getString(1));
                        ops.add(values != null ? ContentProviderOperation.newUpdate(uri).withValues(values).build()
                                : ContentProviderOperation.newDelete(uri).build());
                    }
                }
                c.close();
            }
        }
        // Entries still in rows had no existing row and are inserted. A new contact links them
        // through the back reference, and an existing one through its id.
        for (Map.Entry<String, ContentValues> row : rows.entrySet()) {
            ContentProviderOperation.Builder insert = ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
                    .withValue(Data.MIMETYPE, row.getKey()).withValues(row.getValue());
            ops.add((rawContactId == 0 ? insert.withValueBackReference(Data.RAW_CONTACT_ID, backReference)
                    : insert.withValue(Data.RAW_CONTACT_ID, rawContactId)).build());
        }
    }

    /** Shows each user's role as the status of the contact's profile row. */
    public static void updateStatusMessages(Context context, List<RawContact> rawContacts) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (RawContact contact : rawContacts) {
            // Deleted users and users without a role get no status operation.
            if (contact.isDeleted() || TextUtils.isEmpty(contact.getRole())) {
                continue;
            }
            // Finds the profile row that writeContact gave this server id. A contact whose insert
            // has not been applied yet has no such row and gets no status.
            Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data._ID},
                    Data.MIMETYPE + " = ? AND " + ContactSyncAdapterColumns.DATA_PID + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?",
                    new String[]{ContactSyncAdapterColumns.MIME_PROFILE, String.valueOf(contact.getServerContactId()), ACCOUNT_TYPE},
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Only the first matching profile row receives the role as its status.
                    ops.add(ContentProviderOperation.newInsert(StatusUpdates.CONTENT_URI)
                            .withValue(StatusUpdates.DATA_ID, c.getLong(0))
                            .withValue(StatusUpdates.STATUS, contact.getRole()).build());
                }
                c.close();
            }
        }
        // The result is not checked; a failed batch is only logged by apply.
        apply(context, ops);
    }

    /** Marks the sent contacts clean, and removes for good those deleted on the phone. */
    public static void clearSyncFlags(Context context, List<RawContact> dirtyContacts) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (RawContact contact : dirtyContacts) {
            // The list is expected to come from getDirtyContacts, since it uses local raw contact
            // ids. Rows deleted on the phone are removed for good through the sync adapter URI,
            // and the others get DIRTY 0.
            Uri uri = asSyncAdapter(ContentUris.withAppendedId(RawContacts.CONTENT_URI, contact.getRawContactId()));
            ops.add(contact.isDeleted() ? ContentProviderOperation.newDelete(uri).build()
                    : ContentProviderOperation.newUpdate(uri).withValue(RawContacts.DIRTY, 0).build());
        }
        apply(context, ops);
    }

    /** Applies and clears the operations; false if the provider rejected them. */
    private static boolean apply(Context context, ArrayList<ContentProviderOperation> ops) {
        if (ops.isEmpty()) {
            return true;
        }
        // All queued operations go to the provider in one applyBatch call.
        boolean ok = true;
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "applyBatch", e);
            ok = false;
        }
        // The list is cleared even after a failure, so failed operations are dropped, not carried
        // into the next batch. The caller learns of a failure only through the return value.
        ops.clear();
        return ok;
    }
}
