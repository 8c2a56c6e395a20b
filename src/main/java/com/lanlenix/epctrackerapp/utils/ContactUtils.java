/*
 * Resolves and loads contact photos from the contacts provider. getPhotoUri builds a contact's
 * photo sub-URI and keeps it only if readPhoto can open it, and getLargerPhotoUri returns that
 * same result.
 */
package com.lanlenix.epctrackerapp.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContactUtils {

    private static final String TAG = "ContactUtils";

    public static Uri getPhotoUri(Context context, long contactId) {

        // For contact 7 this appends "7" and then "photo" to the Contacts content URI.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        try {
            // Opening the stream fails when the contact has no photo
            readPhoto(context, photoUri);
            // The decoded drawable is discarded, so a caller that wants the image calls readPhoto
            // again and the stream is opened a second time.
            return photoUri;
        } catch (FileNotFoundException e) {
            return null;
        }

    }

    /**
     * The photo at the URI as a drawable, with its stream closed; null when it cannot be decoded.
     */
    public static Drawable readPhoto(Context context, Uri uri) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return Drawable.createFromStream(in, null);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, "Error closing photo stream", e);
                }
            }
        }
    }

    public static Uri getLargerPhotoUri(Context context, long contactId) {
        return getPhotoUri(context, contactId);
    }

}
