/*
 * Resolves a content Uri, typically a picked image, to a file path by reading the MediaStore DATA
 * column. getRealPathFromURI takes the document-aware route on API 19 and later and the direct
 * query otherwise. The API 19 route falls back to the direct query for non-document Uris and for
 * document ids without a colon.
 */
package com.lanlenix.epctrackerapp.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 *
 * Image uri utilities managers
 *
 */

public class URIUtilities {
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        if (Build.VERSION.SDK_INT >= 19) {
            return getPathForV19AndUp(context, contentUri);
        } else
            return getPathForPreV19(context, contentUri);
    }

    @SuppressWarnings("deprecation")
    public static String getPathForPreV19(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj,
                null, null, null);
        String res = null;
        if (cursor == null) {
            return null;
        }

        // Only the first row is read; if there are no rows the result stays null.
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }

        cursor.close();

        return res;
    }

    @TargetApi(19)
    public static String getPathForV19AndUp(Context context, Uri contentUri) {
        if (DocumentsContract.isDocumentUri(context, contentUri)) {
            // A document id such as "image:42" splits into "image" and "42", and the second part
            // is used as the MediaStore _ID.
            String wholeID = DocumentsContract.getDocumentId(contentUri);
            // Split at colon, use second item in the array
            String[] idParts = wholeID.split(":");
            if (idParts.length < 2) {
                return getPathForPreV19(context, contentUri);
            }
            String id = idParts[1];

            String[] column = {MediaStore.Images.Media.DATA};
            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";

            // The lookup always targets external image storage, whichever provider the Uri came
            // from.
            Cursor cursor = context.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);
            if (cursor == null) {
                return null;
            }

            int columnIndex = cursor.getColumnIndex(column[0]);

            // Unlike the pre-19 path, a query with no matching row returns an empty string rather
            // than null.
            String filePath = "";

            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
            return filePath;
        } else
            return getPathForPreV19(context, contentUri);
    }
}
