package com.lanlenix.epctrackerapp.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContactUtils {

    /**
     * Returns null instead of a URI when the contact has no photo, so callers can test the result
     * before opening it.
     */
    public static Uri getPhotoUri(Context context, long contactId) {

        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        // Opening the stream fails when the contact has no photo
        try (InputStream photoStream = context.getContentResolver().openInputStream(photoUri)) {
            Drawable.createFromStream(photoStream, null);
            return photoUri;
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return photoUri;
        }

    }

    /**
     * Resolves to exactly the same URI as getPhotoUri.
     */
    public static Uri getLargerPhotoUri(Context context, long contactId) {
        return getPhotoUri(context, contactId);
    }

}
