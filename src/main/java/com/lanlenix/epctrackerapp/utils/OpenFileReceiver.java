package com.lanlenix.epctrackerapp.utils;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lanlenix.epctrackerapp.R;

import java.io.File;

/**
 * Receives the ordered broadcast DocumentUtils sends when a requested download that is not an
 * image or video finishes, and opens the file if the screen that registered it is showing the
 * documents (getViendo). The first receiver that opens it sets "ya_lo_he_cogido" in the result
 * extras, so no other screen opens it again.
 */
public abstract class OpenFileReceiver extends BroadcastReceiver {

    private static final String TAG = "OpenFileReceiver";

    /** Must equal the value of R.string.NEW_DOCUMENT_DOWNLOADED, the action DocumentUtils sends. */
    public static final String ACTION_NEW_DOCUMENT_DOWNLOADED = "com.lanlenix.epctrackerapp.NEW_DOCUMENT_DOWNLOADED";

    public static final IntentFilter FILTRO_OPENFILE_RECEIVER = new IntentFilter(ACTION_NEW_DOCUMENT_DOWNLOADED);

    private final Context mContext;

    public OpenFileReceiver(Context context) {
        mContext = context;
    }

    /**
     * @return {@code true} while the owner shows the list the download was started from
     */
    public abstract boolean getViendo();

    /**
     * Uri under which a viewer app reads the file: from Android 7 on the file provider's, with read
     * granted on the view intent; before that a file Uri.
     */
    public static Uri viewUri(Context context, Intent view, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".utils", file);
        }
        return Uri.fromFile(file);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle result = getResultExtras(true);
        String path = intent.getStringExtra("path");
        if (!getViendo() || result.getBoolean("ya_lo_he_cogido", false) || path == null) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        Intent open = new Intent(Intent.ACTION_VIEW);
        Uri uri = viewUri(mContext, open, file);
        String extension = path.toLowerCase().substring(path.toLowerCase().lastIndexOf('.') + 1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        open.setDataAndType(uri, mimeType == null ? "text/plain" : mimeType);

        result.putBoolean("ya_lo_he_cogido", true);
        setResultExtras(result);
        try {
            mContext.startActivity(open);
        } catch (ActivityNotFoundException e) {
            Log.i(TAG, "No app opens " + path);
            Toast.makeText(mContext, R.string.imposibleVerArchivo, Toast.LENGTH_LONG).show();
        }
    }
}
