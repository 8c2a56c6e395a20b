/*
 * Downloads one file over HTTPS for a row of a work-order table and records where it was saved.
 * The entity type string picks which of three content-provider URIs (materials, machinery or
 * personnel) is updated, always by the row whose _id is mEntityId. onPreExecute sets
 * ENVIANDO_RECIBIENDO to 1 and builds the URL, doInBackground streams the body to a download
 * folder under the public DCIM directory and sets local_path, and onPostExecute sets the column
 * back to 0 and stores or clears RUTA_LOCAL. On success it then tries to open the file with a VIEW
 * intent. The fields url and local_path carry state between these phases, so onPreExecute must run
 * before doInBackground.
 */
package com.lanlenix.epctrackerapp.serverconectionhttp;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.filetransferhttp.explorerfile.AFile;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.utils.AdditionalKeyStoresSSLSocketFactory;
import com.lanlenix.epctrackerapp.utils.OpenFileReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Takes no parameters and no progress values; the Boolean result tells onPostExecute whether the
 * download reached its end without an IOException.
 */
public class DownloadFileWorkOrderAsyncTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "DlFileWorkOrderAsTask";
	private final Context mContext;

    /**
     * Stays empty until doInBackground creates the local file; on success onPostExecute writes it
     * to RUTA_LOCAL and opens it from there.
     */
    private String local_path = "";
    /**
     * Built in onPreExecute and read in doInBackground.
     */
    private URL url;
    private HttpsURLConnection urlConnection;

    private final Long mEntityId;
    private final String mEntityType;
    private final String mRemotePath;

     public DownloadFileWorkOrderAsyncTask(long entity_id, final String entity_type, final String remote_path, final Context context) {
		super();
		// Holding the application context keeps the task from referring to a caller Activity, and
		// it is used for the resolver, string resources and starting the viewer.
		mContext = context.getApplicationContext();
		mEntityId = entity_id;
		mEntityType = entity_type;
		mRemotePath = remote_path;

	}

	@Override
	public void onPreExecute() {

		super.onPreExecute();

        ContentValues downloading_file = new ContentValues();

        // Cancelling here happens before any row is marked, so onCancelled only sets back to 0 a
        // column that was never set to 1.
        if (mContext == null  || mRemotePath == null) {
            cancel(true);
            return;
        }

        // Any type other than the three known strings updates no row, but the download still goes
        // ahead.
        switch (mEntityType) {
            case "material":
                // A value of 1 marks the row as transferring; onCancelled or onPostExecute sets it
                // back to 0.
                downloading_file.put("ENVIANDO_RECIBIENDO", 1);
                mContext.getContentResolver()
                        .update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                                downloading_file,
                                "_id= ?",
                                new String[]{String.valueOf(mEntityId)});
                break;
            case "maquinaria":
                downloading_file.put("ENVIANDO_RECIBIENDO", 1);
                mContext.getContentResolver()
                        .update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
                        downloading_file,
                        "_id= ?",
                        new String[] {String.valueOf(mEntityId)});
                break;
            case "personal":
                downloading_file.put("ENVIANDO_RECIBIENDO", 1);
                mContext.getContentResolver()
                        .update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                                downloading_file,
                                "_id= ?",
                                new String[]{String.valueOf(mEntityId)});
                break;
        }

        try {
            // Only spaces are escaped, e.g. remote path "docs/plan A.pdf" becomes the server
            // prefix followed by "docs/plan%20A.pdf".
            final String url_str = mContext.getString(R.string.server_download_prefix) + mRemotePath.replaceAll(" ", "%20");
            url =  new URL(url_str);
            Log.d(TAG, url.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Cancelling on a malformed URL leads to onCancelled, which resets the row's transfer
            // column.
            cancel(true);
        }

	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
        ContentValues downloading_file_stop = new ContentValues();
		// Same mapping from type to URI as onPreExecute, but only ENVIANDO_RECIBIENDO is reset;
		// RUTA_LOCAL keeps whatever value it had.
		switch (mEntityType) {
            case "material":
                downloading_file_stop.put("ENVIANDO_RECIBIENDO", 0);
                mContext.getContentResolver()
                        .update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                                downloading_file_stop,
                                "_id= ?",
                                new String[] {String.valueOf(mEntityId)});
                break;
            case "maquinaria":
                downloading_file_stop.put("ENVIANDO_RECIBIENDO", 0);
                mContext.getContentResolver()
                        .update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
                                downloading_file_stop,
                                "_id= ?",
                                new String[] {String.valueOf(mEntityId)});
                break;
            case "personal":
                downloading_file_stop.put("ENVIANDO_RECIBIENDO", 0);
                mContext.getContentResolver()
                        .update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                                downloading_file_stop,
                                "_id= ?",
                                new String[] {String.valueOf(mEntityId)});
                break;
        }
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		super.onPostExecute(result);
		ContentValues download_updates = new ContentValues();

		// A true result means doInBackground reached its end, so local_path names the written
		// file.
		if(result) {
            switch (mEntityType) {
                case "material":
                    download_updates.put("ENVIANDO_RECIBIENDO", 0);
                    // Saving the path lets later reads of the row find the downloaded copy.
                    download_updates.put("RUTA_LOCAL", local_path);
                    mContext.getContentResolver()
                            .update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                                    download_updates,
                                    "_id= ?",
                                    new String[]{String.valueOf(mEntityId)});
                    break;
                case "maquinaria":
                    download_updates.put("ENVIANDO_RECIBIENDO", 0);
                    download_updates.put("RUTA_LOCAL", local_path);
                    mContext.getContentResolver()
                            .update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
                                    download_updates,
                                    "_id= ?",
                                    new String[]{String.valueOf(mEntityId)});
                    break;
                case "personal":
                    download_updates.put("ENVIANDO_RECIBIENDO", 0);
                    download_updates.put("RUTA_LOCAL", local_path);
                    mContext.getContentResolver()
                            .update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                                    download_updates,
                                    "_id= ?",
                                    new String[]{String.valueOf(mEntityId)});
                    break;
            }

        	//Abre archivo descargado.
        	final Intent intent = new Intent(Intent.ACTION_VIEW);
        	String path_str = local_path;
            final File path = new File(path_str);
        	// The file is opened only if it is still on disk; otherwise the row is updated and
        	// nothing is shown.
        	if (path.exists()) {
                // OpenFileReceiver.viewUri supplies the Uri the intent will carry as its data.
                final Uri path_uri = OpenFileReceiver.viewUri(mContext, intent, path);

				Log.d(TAG, "path str to open file = " + path_str);

				final String path_str_lowecase = path_str.toLowerCase();
				// The extension is the text after the last dot of the lowercased path, e.g.
				// "/x/download/Report.PDF" gives "pdf"; with no dot, lastIndexOf returns -1 and
				// the whole path is used.
				String extension = path_str_lowecase.substring(path_str_lowecase.lastIndexOf('.') + 1);

				MimeTypeMap singleton = MimeTypeMap.getSingleton();
				String mime_type = singleton.getMimeTypeFromExtension(extension);

				// Extensions MimeTypeMap does not know are opened as plain text.
				if (mime_type == null)
            		mime_type = "text/plain";

				intent.setDataAndType(path_uri, mime_type);
				// A new task flag is needed because the activity is started from the application
				// context, not from an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	try {
            		mContext.startActivity(intent);
            	}
            	catch(ActivityNotFoundException e) {
            		// Shown when no installed app can handle the type.
            		Toast.makeText(mContext, mContext.getString(R.string.imposibleVerArchivo), Toast.LENGTH_LONG).show();
            		Log.i(TAG, e.getMessage());
            	}
        	}
	    }
	    else {
            // On failure the path is cleared so the row does not point at a missing or partial
            // file.
            switch (mEntityType) {
                case "material":
                    download_updates.put("ENVIANDO_RECIBIENDO", 0);
                    download_updates.putNull("RUTA_LOCAL");
                    mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                            download_updates,
                            "_id= ?",
                            new String[] {String.valueOf(mEntityId)});
                    break;
                case "maquinaria":
                    download_updates.put("ENVIANDO_RECIBIENDO", 0);
                    download_updates.putNull("RUTA_LOCAL");
                    mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
                            download_updates,
                            "_id= ?",
                            new String[] {String.valueOf(mEntityId)});
                    break;
                case "personal":
                    download_updates.put("ENVIANDO_RECIBIENDO", 0);
                    download_updates.putNull("RUTA_LOCAL");
                    mContext.getContentResolver()
                            .update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                                    download_updates,
                                    "_id= ?",
                                    new String[] {String.valueOf(mEntityId)});
                    break;
            }
		}
	}

	@Override
	protected Boolean doInBackground(final Void... params) {
	    // Stays false unless every step below finishes without an IOException.
	    boolean success = false;
		try {

    		try {
                urlConnection = (HttpsURLConnection) url.openConnection();
                // Uses a socket factory from AdditionalKeyStoresSSLSocketFactory in place of the
                // connection's default.
                urlConnection.setSSLSocketFactory(AdditionalKeyStoresSSLSocketFactory.
						createAdditionalCertsSSLSocketFactory(mContext));
    		} catch (Resources.NotFoundException e) {
    		    e.printStackTrace();
            }

    		urlConnection.setRequestMethod("GET");
    		urlConnection.setDoOutput(false);
    		urlConnection.connect();

    		// AFile.escribeArchivo returns a File for ".nomedia" in
    		// DCIM/<app_name>/media/download/; only its parent folder is used to hold downloads.
    		final File local_files_path = AFile.escribeArchivo(
    		    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/"
                + mContext.getString(R.string.app_name) + "/media/download/",
                        ".nomedia");

            // A .nomedia file keeps the Android media scanner from indexing this folder.
            local_files_path.createNewFile();
            final File parent = local_files_path.getParentFile();
            // The local name is the text after the last '/' of the URL, still percent-encoded,
            // e.g. ".../files/plan%20A.pdf" is saved as "plan%20A.pdf".
            final String file_name = url.toString().substring(url.toString().lastIndexOf("/") + 1);
            Log.d(TAG, "file_name = " + file_name);
            final File local_file = new File(parent, file_name);
            // Opening the stream replaces any file of the same name left by an earlier download.
            final FileOutputStream file_out = new FileOutputStream(local_file);
            InputStream input_stream = null;
            try {

            // Set before reading so that onPostExecute has the path once the loop ends.
            local_path = local_file.getPath();

            //Input Stream.
            input_stream = urlConnection.getInputStream();

            // The length is only logged; HttpURLConnection reports -1 when the server sends none.
            final int total_size = urlConnection.getContentLength();

            Log.d(TAG, "totalSize = " + total_size);

            //Write file to disk.
            byte[] buffer = new byte[1024];

            int buf_len;

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ( (buf_len = input_stream.read(buffer)) > 0 ) {
                // Checking per chunk lets cancel(true) stop a large download between reads.
                if (isCancelled())
                    break;

                //Write to drive.
                file_out.write(buffer, 0, buf_len);
            }

            file_out.close();
            } catch (IOException e) {
                // A partly written file is closed and deleted, then the exception is rethrown to
                // the outer catch so the result stays false.
                file_out.close();
                if (local_file.exists())
                    local_file.delete();
                throw e;
            } finally {
                // Closing file_out again after it was already closed has no further effect on a
                // FileOutputStream.
                if (input_stream != null)
                    input_stream.close();
                file_out.close();
            }

            // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so the
            // partial file is removed here.
            if (isCancelled()) {
                if (urlConnection != null)
                    urlConnection.disconnect();

                if (local_file.exists() )
                    local_file.delete();
            }
            success = true;

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including after an IOException, to release the connection.
			if (urlConnection != null)
				urlConnection.disconnect();
		}


		return success;
	}


}
