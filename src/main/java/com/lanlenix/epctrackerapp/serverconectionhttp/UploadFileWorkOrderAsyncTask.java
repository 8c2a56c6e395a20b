/*
 * Uploads a file tied to a work-order material, personnel or machinery row as an AsyncTask.
 * mEntityType chooses the table: "material", "personal" and "maquinaria" map to the
 * assigned-materials, personnel and machinery URIs, and each update matches the row by _id =
 * mEntity_id. onPreExecute sets ENVIANDO_RECIBIENDO to 1 and builds an UploadFileWorkOrderHTTP
 * client, doInBackground runs the blocking upload, and onPostExecute records the remote path and
 * starts the matching cost sync. A null path, no network or a failed upload all end in
 * onCancelled, which resets the sending flag and calls
 * DocumentUtils.clearWorkOrderUploadFileAsyncTask. No progress is published.
 */
package com.lanlenix.epctrackerapp.serverconectionhttp;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.utils.ConnectionDetector;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;

import org.json.JSONException;

public class UploadFileWorkOrderAsyncTask extends AsyncTask<Void, Integer, UploadFileWorkOrderHTTP.UploadFileWorkOrderResult> {

    /**
     * Same tag string as UploadFileAsyncTask, so log lines from both classes appear under one tag.
     */
    private static final String TAG = "UploadFileAsyncTask";
    private Context mContext;
    /**
     * Set to -1337 when path is null, otherwise to the file length; onPreExecute and onCancelled
     * compare against -1337.
     */
    private long totalSize;
    private UploadFileWorkOrderHTTP subeFile;

    private long mEntity_id;
    private String mPath;
    private String mEntityType;
	private int mProjectId;

    /**
     * volatile because doInBackground sets it on the worker thread while cancelUpload reads it on
     * the caller's thread.
     */
    private volatile boolean mStarted = false;

    public UploadFileWorkOrderAsyncTask(long entity_id, String entityType, String path, Context context, int mProjectId) {

        if (path == null) {
            totalSize = -1337;
        } else {
            File ruta = new File(path);
            totalSize = ruta.length();
        }

        mContext = context;

        mPath = path;
        mStarted = false;
        mEntity_id = entity_id;
        mEntityType = entityType;
		this.mProjectId=mProjectId;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (totalSize == -1337) {
            this.cancel(true);
            return;
        }

        // Comprobamos el acceso a internet
        ConnectionDetector con = new ConnectionDetector(mContext);
        boolean netAccess = con.isConnectingToInternet();
        if (!netAccess) {
            Toast.makeText(mContext, R.string.toast_no_conexion_internet, Toast.LENGTH_LONG).show();
            this.cancel(true);
        } else {

            ContentValues values = new ContentValues();

            // Any other entity type matches no case, so no row is marked as sending; a null
            // mEntityType makes this string switch throw NullPointerException.
            switch (mEntityType) {
                case "material":

                    values.put("ENVIANDO_RECIBIENDO", 1);

                    mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS
                            , values, "_id= ?", new String[]{String.valueOf(mEntity_id)});
                    break;
                case "personal":

                    values.put("ENVIANDO_RECIBIENDO", 1);

                    mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL
                            , values, "_id= ?", new String[]{String.valueOf(mEntity_id)});
                    break;
                case "maquinaria":

                    values.put("ENVIANDO_RECIBIENDO", 1);

                    mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY
                            , values, "_id= ?", new String[]{String.valueOf(mEntity_id)});
                    break;
            }
            //tratamos de subir el archivo
            String UPLOAD_FILE_ADDRESS_SERVER = mContext.getString(R.string.server_upload_url_work_order);

            try {
                // If construction throws, the task is cancelled and ends in onCancelled, which
                // resets the flag set just above.
                subeFile = new UploadFileWorkOrderHTTP(mContext, UPLOAD_FILE_ADDRESS_SERVER);
            } catch (IOException | KeyStoreException e) {
                e.printStackTrace();
                this.cancel(true);
            }

        }
    }

    @Override
    protected UploadFileWorkOrderHTTP.UploadFileWorkOrderResult doInBackground(Void... params) {
        try {
            mStarted = true;
            // Returns null on IOException or JSONException, and onPostExecute sends that case to
            // onCancelled.
            return subeFile.upload(mPath,mProjectId);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(UploadFileWorkOrderHTTP.UploadFileWorkOrderResult result) {
        super.onPostExecute(result);

        Log.v(TAG, "ON POST EXECUTE");

        // sin resultado, o rechazado por el servidor: se deja la fila como estaba antes de enviar
        if (result == null || !result._result) {
            // Calling onCancelled directly reuses its reset of ENVIANDO_RECIBIENDO and its
            // clearWorkOrderUploadFileAsyncTask call; with a non-null path the -1337 check there
            // fails, so no path_not_found toast is shown.
            onCancelled(null);
            return;
        }

        ContentValues values = new ContentValues();

        switch (mEntityType) {
            case "material":

                // On success the row stops showing as sending, FALTA_SUBIR is cleared, FLAG_DIRTY
                // becomes 1 and RUTA_REMOTA takes the URL the server returned; all three entity
                // types write these same four values.
                values.put("ENVIANDO_RECIBIENDO", 0);
                values.put("FALTA_SUBIR", 0);
                values.put("FLAG_DIRTY", 1);
                values.put("RUTA_REMOTA", result._pathToUrl);

                mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS, values, "_id= ?", new String[]{String.valueOf(mEntity_id)});

                // After its row update, each branch starts the cost sync for its own entity type:
                // materials here, then personnel and machinery below.
                EPCTrackerServiceHelper.getInstance(mContext).getCostAssignedMaterialSync();

                break;
            case "personal":

                values.put("ENVIANDO_RECIBIENDO", 0);
                values.put("FALTA_SUBIR", 0);
                values.put("FLAG_DIRTY", 1);
                values.put("RUTA_REMOTA", result._pathToUrl);

                mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL, values, "_id= ?", new String[]{String.valueOf(mEntity_id)});

                EPCTrackerServiceHelper.getInstance(mContext).getCostAssignedPersonnelSync();

                break;
            case "maquinaria":

                values.put("ENVIANDO_RECIBIENDO", 0);
                values.put("FALTA_SUBIR", 0);
                values.put("FLAG_DIRTY", 1);
                values.put("RUTA_REMOTA", result._pathToUrl);

                mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY, values, "_id= ?", new String[]{String.valueOf(mEntity_id)});

                EPCTrackerServiceHelper.getInstance(mContext).getCostAssignedMachinerySync();

                break;
        }
        // Reached only on success, while the failure path clears through onCancelled, so every
        // outcome ends with exactly one clear call.
        DocumentUtils.clearWorkOrderUploadFileAsyncTask(mEntityType, mEntity_id);
    }

    @Override
    protected void onCancelled(UploadFileWorkOrderHTTP.UploadFileWorkOrderResult result) {
        super.onCancelled(result);
        Log.v(TAG, "ON CANCELLED");
        ContentValues values = new ContentValues();

        // Only the sending flag is reset; FALTA_SUBIR, FLAG_DIRTY and RUTA_REMOTA keep their
        // earlier values.
        switch (mEntityType) {
            case "material":

                values.put("ENVIANDO_RECIBIENDO", 0);

                mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS, values, "_id= ?", new String[]{String.valueOf(mEntity_id)});
                break;
            case "personal":

                values.put("ENVIANDO_RECIBIENDO", 0);

                mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL, values, "_id= ?", new String[]{String.valueOf(mEntity_id)});
                break;
            case "maquinaria":

                values.put("ENVIANDO_RECIBIENDO", 0);

                mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY, values, "_id= ?", new String[]{String.valueOf(mEntity_id)});
                break;
        }
        DocumentUtils.clearWorkOrderUploadFileAsyncTask(mEntityType, mEntity_id);
        if (totalSize == -1337) {
            Toast.makeText(mContext, mContext.getString(R.string.path_not_found), Toast.LENGTH_LONG).show();
        }
    }

    public void cancelUpload() { // se llama cuando el uploadfileasynctask se cancela, con este metodo me aseguro que el uploadfile se cancele correctamente
        // Before doInBackground begins, the AsyncTask itself is cancelled and ends in onCancelled.
        // After that, only subeFile.setCancelled is called, the task keeps running, and its result
        // still arrives through onPostExecute.
        if (mStarted) {
            subeFile.setCancelled();
        } else {
            this.cancel(true);
        }
    }
}
