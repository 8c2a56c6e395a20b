/*
 * Mirrors the signed-in user's synced raw contact into the device's own profile contact.
 * createOrUpdateUserProfile is the entry point. It first confirms that the user's raw contact
 * exists under the app's account type. If no profile raw contact of that type exists, it inserts
 * one and then one data row per field: nickname, phone, email, name, group, role, department,
 * photo and a profile link. If one already exists, the update helpers copy each field from the
 * user's raw contact onto it. The role and department use custom MIME types with their values in
 * DATA4 and DATA5, and the insert and update helpers must agree on those columns.
 */
package com.lanlenix.epctrackerapp.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.sqlite.ContactManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

/**
 * Copies the signed-in user's own raw contact (account type "com.lanlenix.epctrackerapp", SOURCE_ID =
 * user id) into the device profile. Every method is static, so instances hold no state.
 */
public class ContactProfileInformation {

    private static final String TAG = "ContactProfileInfo";

    public ContactProfileInformation() {
    }

    /**
     * Writes every column name and string value of every row under the profile raw contacts URI to
     * the verbose log, one line per column. A profile with 2 raw contacts and 40 columns produces
     * 80 lines.
     */
    public static void showUserInformation(Context context) {
        Log.v(TAG, "showUserInformation");

        ContentResolver resolver = context.getContentResolver();
        Uri uri;
        uri = ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI;

        Cursor cursor = resolver.query(uri, null, null, null, null);
        String[] cols = cursor.getColumnNames();
        if (cursor.moveToFirst()) {
            do {
                for (String cname : cols) {
                    // Values are read as strings, so numeric columns appear as text and null
                    // values are logged as the word "null" by the concatenation below.
                    String contactData = cursor.getString(cursor.getColumnIndex(cname));
                    String logtxt = cname + " =  " + contactData;
                    Log.v(TAG, logtxt);
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Syncs the profile from the user that UtilUsuario.getUsuario returns. Nothing is written
     * unless a raw contact already exists with the app's account type and a SOURCE_ID equal to the
     * user id. That raw contact's ACCOUNT_NAME is reused for the new profile raw contact and for
     * the group lookup.
     */
    public static void createOrUpdateUserProfile(Context context) {
        Log.v(TAG, "createOrUpdateUserProfile");

        Usuario currentUser = UtilUsuario.getUsuario(context);

        String accountName = null;
        boolean accountExists = false;

        ContentResolver resolver = context.getContentResolver();

        // SOURCE_ID is a text column, so the user id is passed as a string argument; user 42 is
        // matched as "42".
        Cursor cursor = resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                null,
                ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.SOURCE_ID + " = ? ",
                new String[]{
                        "com.lanlenix.epctrackerapp", currentUser.getIdUsuario().toString()
                },
                null);

        if (cursor != null) {
            // Only the first row is read. If several raw contacts share the id, the account name
            // comes from whichever one the provider returns first.
            if (cursor.moveToFirst()) {
                accountExists = true;
                accountName = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME)
                );
            }
            cursor.close();
        }

        if (accountExists) {

            // Checks whether a profile raw contact already belongs to the app's account type. Its
            // presence decides between the update path and the create path.
            cursor = context.getContentResolver().query(
                    ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                    null,
                    ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?",
                    new String[]{
                            "com.lanlenix.epctrackerapp"
                    },
                    null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
                    // This is the profile raw contact id saved when the profile was created. 0 is
                    // the default when nothing is stored under this key.
                    long idProfileRawContact = preferences.getLong(context.getString(R.string.profile_raw_contact_id), 0);

                    // With no stored id, the existing profile rows are left as they are and
                    // nothing is inserted either.
                    if (idProfileRawContact != 0) {

                        // This is the source of every copied value except the nickname, which
                        // updateProfileNickName looks up itself from the user id. When no raw
                        // contact is found, 0 is passed on and logged by getRawContactId.
                        long rawContactId = getRawContactId(context, currentUser.getIdUsuario());

                        // Each helper only updates profile rows of its own MIME type that already
                        // exist. A field that was never inserted stays missing, and an absent
                        // source value leaves the profile value unchanged.
                        updateProfileNickName(context, currentUser.getIdUsuario(), idProfileRawContact);
                        updateProfilePhoneNumber(context, rawContactId, idProfileRawContact);
                        updateProfileEmail(context, rawContactId, idProfileRawContact);
                        updateProfileName(context, rawContactId, idProfileRawContact);
                        updateProfileRole(context, rawContactId, idProfileRawContact);
                        updateProfileDepartment(context, rawContactId, idProfileRawContact);
                        updateProfileAvatar(context, rawContactId, idProfileRawContact);

                    }
                } else {
                    // No profile raw contact of this account type exists yet, so one is created
                    // and filled.
                    long idPerfil = insertProfileRawContact(context, currentUser.getIdUsuario(), accountName);

                    SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("PROFILE_RAW_CONTACT_ID", idPerfil);
                    editor.apply();

                    // The data rows must come after the raw contact insert because each needs
                    // idPerfil as its RAW_CONTACT_ID.
                    insertProfileNickName(context, currentUser, idPerfil);
                    insertProfilePhoneNumber(context, currentUser, idPerfil);
                    insertProfileEmail(context, currentUser, idPerfil);
                    insertProfileName(context, currentUser, idPerfil);
                    insertProfileGroup(context, idPerfil, accountName);
                    insertProfileRole(context, currentUser, idPerfil);
                    insertProfileDepartment(context, currentUser, idPerfil);
                    insertProfileAvatar(context, currentUser, idPerfil);
                    insertProfileId(context, currentUser, idPerfil);
                }

                cursor.close();
            } else {
                // A null cursor from the profile query takes the same creation path as an empty
                // result.
                long idPerfil = insertProfileRawContact(context, currentUser.getIdUsuario(), accountName);

                SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong(context.getString(R.string.profile_raw_contact_id), idPerfil);
                editor.apply();

                insertProfileNickName(context, currentUser, idPerfil);
                insertProfilePhoneNumber(context, currentUser, idPerfil);
                insertProfileEmail(context, currentUser, idPerfil);
                insertProfileName(context, currentUser, idPerfil);
                insertProfileGroup(context, idPerfil, accountName);
                insertProfileRole(context, currentUser, idPerfil);
                insertProfileDepartment(context, currentUser, idPerfil);
                insertProfileAvatar(context, currentUser, idPerfil);
                insertProfileId(context, currentUser, idPerfil);
            }
        }

    }

    /**
     * Creates the profile raw contact and returns its id, parsed from the last path segment of the
     * URI that the insert returns; a URI ending in /17 gives 17. SOURCE_ID is set to the user id,
     * so the profile row carries the same key as the user's own raw contact.
     */
    private static long insertProfileRawContact(Context context, long idUsuario, String accountName) {
        final ContentValues values = new ContentValues();

        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.lanlenix.epctrackerapp");
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
        values.put(ContactsContract.RawContacts.SOURCE_ID, idUsuario);

        Uri uri = ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI;

        ContentResolver resolver = context.getContentResolver();

        return ContentUris.parseId(resolver.insert(uri, values));
    }

    /**
     * Adds the user's telephone as a TYPE_WORK phone row. updateProfilePhoneNumber later matches
     * that same type when overwriting it.
     */
    private static void insertProfilePhoneNumber(Context context, Usuario usuario, long idPerfil) {
        final ContentValues phoneValues = new ContentValues();
        phoneValues.put(ContactsContract.Data.RAW_CONTACT_ID, idPerfil);
        phoneValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phoneValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, usuario.getTelefono());
        phoneValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        Uri uri = ContactsContract.Data.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        resolver.insert(uri, phoneValues);
    }

    /**
     * The nickname row holds the username. The update path refreshes it from the SYNC1 column of
     * the user's raw contact, not from a data row.
     */
    private static void insertProfileNickName(Context context, Usuario usuario, long idPerfil) {
        final ContentValues nickNameValues = new ContentValues();
        nickNameValues.put(ContactsContract.Data.RAW_CONTACT_ID, idPerfil);
        nickNameValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
        nickNameValues.put(ContactsContract.CommonDataKinds.Nickname.NAME, usuario.getUsername());
        Uri uri = ContactsContract.Data.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        resolver.insert(uri, nickNameValues);
    }

    /**
     * Only DISPLAY_NAME is set, built as nombre + " " + apellidos, so "A" and "B" give "A B". A
     * null part is concatenated as the text "null".
     */
    private static void insertProfileName(Context context, Usuario usuario, long idPerfil) {
        final ContentValues nameValues = new ContentValues();
        nameValues.put(ContactsContract.Data.RAW_CONTACT_ID, idPerfil);
        nameValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        nameValues.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, usuario.getNombre() + " " + usuario.getApellidos());
        Uri uri = ContactsContract.Data.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        resolver.insert(uri, nameValues);
    }

    /**
     * Adds membership in the app's group for this account name. The row is written only when
     * ContactManager returns a non-zero group id; otherwise the profile gets no group.
     */
    private static void insertProfileGroup(Context context, long idPerfil, String accountName) {
        long groupId = ContactManager.getEPCTrackerGroupId(context, "com.lanlenix.epctrackerapp", accountName);
        if (groupId != 0) {
            final ContentValues groupValues = new ContentValues();
            groupValues.put(ContactsContract.Data.RAW_CONTACT_ID, idPerfil);
            groupValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
            groupValues.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
            Uri uri = ContactsContract.Data.CONTENT_URI;
            ContentResolver resolver = context.getContentResolver();
            resolver.insert(uri, groupValues);
        }
    }

    /**
     * Stores the job title from getPuesto of the user's Jerarquia in DATA4 of a custom role MIME
     * type. updateProfileRole reads and writes the same column, so the two methods must change
     * together.
     */
    private static void insertProfileRole(Context context, Usuario usuario, long idPerfil) {
        final ContentValues roleValues = new ContentValues();
        roleValues.put(ContactsContract.Data.RAW_CONTACT_ID, idPerfil);
        roleValues.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.smm.epctracker.role");
        roleValues.put(ContactsContract.Data.DATA4, usuario.getJerarquia().getPuesto());
        Uri uri = ContactsContract.Data.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        resolver.insert(uri, roleValues);
    }

    /**
     * The department is optional. With a null user or a null department no row is inserted, and
     * updateProfileDepartment then has no profile row to update. The department name goes into
     * DATA5.
     */
    private static void insertProfileDepartment(Context context, Usuario usuario, long idPerfil) {
        if(usuario != null && usuario.getDepartamento() != null){
            final ContentValues departmentValues = new ContentValues();
            departmentValues.put(ContactsContract.Data.RAW_CONTACT_ID, idPerfil);
            departmentValues.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.smm.epctracker.department");
            departmentValues.put(ContactsContract.Data.DATA5, usuario.getDepartamento().getNombreDepartamento());
            Uri uri = ContactsContract.Data.CONTENT_URI;
            ContentResolver resolver = context.getContentResolver();
            resolver.insert(uri, departmentValues);
        }
    }

    /**
     * Email.DATA is the address column. The row is typed TYPE_WORK, which updateProfileEmail
     * filters on for both its source and its target.
     */
    private static void insertProfileEmail(Context context, Usuario usuario, long idPerfil) {
        final ContentValues emailValues = new ContentValues();
        emailValues.put(ContactsContract.Data.RAW_CONTACT_ID, idPerfil);
        emailValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        emailValues.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        emailValues.put(ContactsContract.CommonDataKinds.Email.DATA, usuario.getEmail());
        Uri uri = ContactsContract.Data.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        resolver.insert(uri, emailValues);
    }

    /**
     * Adds a row of a separate custom MIME type. DATA1 holds the user id, and DATA2 and DATA3 take
     * the R.string.accionPerfil and R.string.verPerfil texts. No update helper touches this row.
     */
    private static void insertProfileId(Context context, Usuario usuario, long idPerfil) {
        final ContentValues profileValues = new ContentValues();
        profileValues.put(ContactsContract.Data.RAW_CONTACT_ID, idPerfil);
        profileValues.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.samplesyncadapter.profile");
        profileValues.put(ContactsContract.Data.DATA2, context.getString(R.string.accionPerfil));
        profileValues.put(ContactsContract.Data.DATA3, context.getString(R.string.verPerfil));
        profileValues.put(ContactsContract.Data.DATA1, usuario.getIdUsuario());
        Uri uri = ContactsContract.Data.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        resolver.insert(uri, profileValues);
    }

    /**
     * Builds the profile photo from the photo of the aggregate contact that each of the user's raw
     * contacts belongs to, re-encoded as PNG bytes. The photo row is inserted only when at least
     * one such raw contact exists. When there are several, each one's bytes overwrite the previous
     * ones in photoValues, so the last one processed wins.
     */
    private static void insertProfileAvatar(Context context, Usuario usuario, long idPerfil) {
        final ContentValues photoValues = new ContentValues();
        photoValues.put(ContactsContract.Data.RAW_CONTACT_ID, idPerfil);
        photoValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

        ContentResolver cr = context.getContentResolver();

        // SOURCE_ID is compared as a quoted string, so user 42 matches '42'.
        Cursor rawContactsCursor = cr.query(
                ContactsContract.RawContacts.CONTENT_URI,
                null,
                ContactsContract.RawContacts.SOURCE_ID + " = '" + usuario.getIdUsuario() + "' and " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = '" + "com.lanlenix.epctrackerapp" + "'",
                null,
                null);

        try {
        int rawContactsCount = rawContactsCursor.getCount();
        if (rawContactsCount > 0) {
            while (rawContactsCursor.moveToNext()) {
                // CONTACT_ID is read as text and parsed with Integer.parseInt below. A non-int
                // value raises NumberFormatException, which is caught, so that raw contact
                // contributes no photo.
                String contactId = rawContactsCursor.getString(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                try {

                    // Tries the larger photo URI first, then the regular one. Each successful
                    // branch ends with continue, so the default image below is used only when
                    // neither URI resolves.
                    if (ContactUtils.getLargerPhotoUri(context, Integer.parseInt(contactId)) != null) {
                        Drawable d = ContactUtils.readPhoto(context,
                                ContactUtils.getLargerPhotoUri(context, Integer.parseInt(contactId)));

                        // A BitmapDrawable exposes its pixels directly. Any other drawable is
                        // drawn into an ARGB_8888 bitmap of its intrinsic size before encoding.
                        if(d instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable)d).getBitmap();

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality argument of 100 does not change the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                            photoValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());

                        } else {
                            Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            // Setting the bounds to the canvas size makes the drawable fill the
                            // whole bitmap when drawn.
                            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                            d.draw(canvas);

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                            photoValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());

                        }
                        continue;
                    }

                    if (ContactUtils.getPhotoUri(context, Integer.parseInt(contactId)) != null) {
                        Drawable d = ContactUtils.readPhoto(context,
                                ContactUtils.getPhotoUri(context, Integer.parseInt(contactId)));

                        if(d instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable)d).getBitmap();

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                            photoValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());

                        } else {
                            Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                            d.draw(canvas);

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                            photoValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());
                        }
                        continue;
                    }

                    // Reached only when no photo URI resolves; the bundled default_profile image
                    // is decoded and stored instead.
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_profile);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    photoValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());

                } catch (FileNotFoundException | NumberFormatException e) {
                    // A missing photo stream or an unparsable contact id skips only this raw
                    // contact, and the loop moves on to the next one.
                    e.printStackTrace();
                }

            }

            // The insert runs once after the loop. If every raw contact hit the catch, the row is
            // inserted without a PHOTO value.
            Uri uri = ContactsContract.Data.CONTENT_URI;
            ContentResolver resolver = context.getContentResolver();
            resolver.insert(uri, photoValues);

        }
        } finally {
            // The finally block closes the cursor even when decoding or the insert throws.
            rawContactsCursor.close();
        }
    }

    /**
     * Makes sure the device profile has at least one raw contact. When the profile query returns
     * no row, or no cursor at all, it inserts a local raw contact with a null account type and
     * name. An existing profile is left unchanged.
     */
    public static void createEmptyProfile(Context context) {
        Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
        if (c != null) {
            if (!c.moveToFirst()) {
                ContentValues values = new ContentValues();
                // The (String) cast selects one put overload; a bare null would be ambiguous among
                // the ContentValues overloads.
                values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, (String) null);
                values.put(ContactsContract.RawContacts.ACCOUNT_NAME, (String) null);
                context.getContentResolver().insert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, values);
            }
            c.close();
        } else {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, (String) null);
            values.put(ContactsContract.RawContacts.ACCOUNT_NAME, (String) null);
            context.getContentResolver().insert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, values);
        }
    }

    /**
     * Refreshes the profile nickname with the SYNC1 value of the user's own raw contact, which is
     * found by account type and SOURCE_ID rather than through a Nickname data row. When that raw
     * contact is not found, nothing changes.
     */
    private static void updateProfileNickName(Context context, long currentUserId, long profileRawContactId) {
        Cursor currentUserSyncData = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{
                        ContactsContract.RawContacts.SYNC1,
                        ContactsContract.RawContacts.SYNC2
                },
                ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.SOURCE_ID + " = ?",
                new String[]{
                        "com.lanlenix.epctrackerapp",
                        String.valueOf(currentUserId)
                },
                null);

        if (currentUserSyncData != null) {
            if (currentUserSyncData.moveToFirst()) {
                String username =
                        currentUserSyncData.getString(currentUserSyncData.getColumnIndexOrThrow(ContactsContract.RawContacts.SYNC1));

                final ContentValues nicknameValues = new ContentValues();
                nicknameValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
                nicknameValues.put(ContactsContract.CommonDataKinds.Nickname.NAME, username);
                Uri uri = ContactsContract.Data.CONTENT_URI;
                ContentResolver resolver = context.getContentResolver();
                // Matches by raw contact id and MIME type only, so every Nickname row of the
                // profile raw contact receives the value.
                resolver.update(uri, nicknameValues, ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[]{String.valueOf(profileRawContactId), ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE});
            }

            currentUserSyncData.close();
        }
    }

    /**
     * Copies the first mobile number of the user's raw contact into the profile's TYPE_WORK phone
     * row, the type insertProfilePhoneNumber used. If there is no mobile number, or no work row on
     * the profile, nothing changes; this method never inserts.
     */
    private static void updateProfilePhoneNumber(Context context, long currentUserRawContactId, long profileRawContactId) {
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = ?",
                new String[]{String.valueOf(currentUserRawContactId), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)},
                null);

        if (cursor != null) {
            String numeroTelefono = null;
            if (cursor.moveToFirst()) {
                numeroTelefono = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));

                ContentValues phoneValues = new ContentValues();
                phoneValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, numeroTelefono);
                // Restricting the target to TYPE_WORK leaves any other phone numbers on the
                // profile untouched.
                context.getContentResolver().update(
                        ContactsContract.Data.CONTENT_URI,
                        phoneValues,
                        ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = ?",
                        new String[]{String.valueOf(profileRawContactId), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK)});

            }
            cursor.close();
        }
    }

    /**
     * Follows the same pattern as the phone copy, but both the source and the target rows are
     * filtered as TYPE_WORK. DATA1 is the address column of an Email row.
     */
    private static void updateProfileEmail(Context context, long currentUserRawContactId, long profileRawContactId) {
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DATA1},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Email.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Email.TYPE + " = ?",
                new String[]{String.valueOf(currentUserRawContactId), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_WORK)},
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String email = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA1));

                ContentValues emailValues = new ContentValues();
                emailValues.put(ContactsContract.Data.DATA1, email);
                context.getContentResolver().update(
                        ContactsContract.Data.CONTENT_URI,
                        emailValues,
                        ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Email.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Email.TYPE + " = ?",
                        new String[]{String.valueOf(profileRawContactId), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_WORK)});

            }
            cursor.close();
        }
    }

    /**
     * Copies the name. DATA1 of a StructuredName row is its display name, the same column
     * insertProfileName filled, and only the first source row is used.
     */
    private static void updateProfileName(Context context, long currentUserRawContactId, long profileRawContactId) {
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DATA1},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(currentUserRawContactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String nombre = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA1));

                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.DATA1, nombre);
                context.getContentResolver().update(
                        ContactsContract.Data.CONTENT_URI,
                        values,
                        ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? ",
                        new String[]{String.valueOf(profileRawContactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});

            }
            cursor.close();
        }
    }

    /**
     * Copies the job title in DATA4 of the custom role MIME type from the user's raw contact to
     * the profile's row of that type.
     */
    private static void updateProfileRole(Context context, long currentUserRawContactId, long profileRawContactId) {
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DATA4},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(currentUserRawContactId), "vnd.android.cursor.item/vnd.com.smm.epctracker.role"},
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String puesto = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA4));

                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.DATA4, puesto);
                context.getContentResolver().update(
                        ContactsContract.Data.CONTENT_URI,
                        values,
                        ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? ",
                        new String[]{String.valueOf(profileRawContactId), "vnd.android.cursor.item/vnd.com.smm.epctracker.role"});

            }
            cursor.close();
        }
    }

    /**
     * Copies the department name from DATA5 of the custom department MIME type. If the profile got
     * no department row at creation, the update matches nothing.
     */
    private static void updateProfileDepartment(Context context, long currentUserRawContactId, long profileRawContactId) {
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DATA5},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(currentUserRawContactId), "vnd.android.cursor.item/vnd.com.smm.epctracker.department"},
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String departmento = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA5));

                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.DATA5, departmento);
                context.getContentResolver().update(
                        ContactsContract.Data.CONTENT_URI,
                        values,
                        ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? ",
                        new String[]{String.valueOf(profileRawContactId), "vnd.android.cursor.item/vnd.com.smm.epctracker.department"});

            }
            cursor.close();
        }
    }

    /**
     * Copies the photo bytes from the user's raw contact to the profile's photo row without
     * re-encoding them, unlike insertProfileAvatar, which reads photos through the aggregate
     * contact.
     */
    private static void updateProfileAvatar(Context context, long currentUserRawContactId, long profileRawContactId) {
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(currentUserRawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                byte[] photo = cursor.getBlob(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Photo.PHOTO));

                ContentValues values = new ContentValues();
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
                context.getContentResolver().update(
                        ContactsContract.Data.CONTENT_URI,
                        values,
                        ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? ",
                        new String[]{String.valueOf(profileRawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE});

            }
            cursor.close();
        }
    }

    /**
     * Returns the _ID of the first raw contact whose SOURCE_ID is the user id under the app's
     * account type. It returns 0 when none is found and logs that case as a warning.
     */
    private static long getRawContactId(Context context, long idUsuario) {
        long rawContactId = 0;
        Cursor c = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.SOURCE_ID + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? ",
                new String[]{String.valueOf(idUsuario), "com.lanlenix.epctrackerapp"},
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                rawContactId = c.getLong(c.getColumnIndexOrThrow(ContactsContract.RawContacts._ID));
            }
            c.close();
        }
        if (rawContactId == 0) {
            Log.w(TAG, "Error al obtener el contacto para actualizar tel\ufffdfono");
        }

        return rawContactId;
    }

}
