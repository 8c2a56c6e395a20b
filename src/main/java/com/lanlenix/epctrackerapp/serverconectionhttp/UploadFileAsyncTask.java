/*
 * Uploads one local file for a document row as an AsyncTask, keeping that row's ENVIANDO and
 * PORCENTAJE columns in step with the transfer. onPreExecute checks the path and the network,
 * marks the row as sending and builds the UploadFileHTTP client. doInBackground creates the
 * optional notification and runs the blocking upload, which feeds byte counts through the progreso
 * listener. onProgressUpdate throttles the resulting percentages into notification and provider
 * updates. Then onPostExecute or onCancelled resets the row and calls
 * DocumentUtils.clearUploadFileAsyncTask; document_id must parse as a long, since every provider
 * update appends it to a content URI.
 */
package com.lanlenix.epctrackerapp.serverconectionhttp;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.utils.ConnectionDetector;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;

import org.json.JSONException;

public class UploadFileAsyncTask extends AsyncTask<Void, Integer, UploadFileHTTP.UploadFileResult> {

	private static final String TAG = "UploadFileAsyncTask";
	private Context mContext;
	/**
	 * File length in bytes, used as the divisor for percentages; the constructor stores -1337 when
	 * path is null, and onPreExecute and onCancelled test for that exact value.
	 */
	private long totalSize;
	private UploadFileHTTP subeFile;
	private NotificationCompat.Builder mBuilder;
	private long interval = 1000, intervalNotif=500; // intervalo de tiempo
	private int mIdProject;
	private long currentTime = -1, currentTimeNotif = -1, lastTime = -1, lastTimeNotif = -1;

	private String document_id;
	private String path;
	private QueuedMessage.RoomType roomtype;
	/**
	 * Set on the worker thread at the start of doInBackground and read by cancelUpload on the
	 * caller's thread, hence volatile.
	 */
	private volatile boolean mStarted= false;
	private long mEntity_id;
	private boolean show_notif;

	public UploadFileAsyncTask( String document_id, String path, Context context, QueuedMessage.RoomType roomtype, long entity_id, boolean show_notif, int mIdProject) {

		if (path==null)
		{
			totalSize=-1337;
		}
		else
		{
			File ruta = new File(path);
			// File.length() gives 0 for a file that does not exist, which the progress listener
			// treats as nothing to report.
			totalSize = ruta.length();
		}

		mContext = context;
		this.document_id=document_id;
		this.path=path;
		this.roomtype=roomtype;
		mStarted=false;
		this.mEntity_id=entity_id;
		this.show_notif=show_notif;
		this.mIdProject=mIdProject;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		if (totalSize==-1337)
		{
			// A task cancelled here ends in onCancelled rather than onPostExecute, and onCancelled
			// shows the path_not_found toast for this case.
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
			currentTime = System.currentTimeMillis();
			ContentValues values = new ContentValues();
			values.put("ENVIANDO", 1);
			mContext.getContentResolver().update(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, Long.parseLong(document_id)), values, null, null);

			//tratamos de subir el archivo
			String UPLOAD_FILE_ADDRESS_SERVER = mContext.getString(R.string.server_upload_url);
			try {
				subeFile= new UploadFileHTTP(mContext, UPLOAD_FILE_ADDRESS_SERVER);
			} catch (IOException | KeyStoreException e) {
				e.printStackTrace();
				this.cancel(true);
			}

		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		currentTimeNotif = System.currentTimeMillis();
		// Notification refreshes are limited to one per 500 ms and the provider write below to one
		// per 1000 ms; the last-time fields start at -1, so the first update always passes both
		// checks.
		if (((currentTimeNotif-lastTimeNotif)>intervalNotif) && show_notif ) {
			EPCTrackerNotificationManager.updateSingleFileNotification(mContext, values[0], mBuilder);
			lastTimeNotif = currentTimeNotif;
		}

		currentTime = System.currentTimeMillis();
		int porcentaje = values[0];

		if (((currentTime - lastTime ) > interval )) {

			ContentValues values0 = new ContentValues();
			values0.put("PORCENTAJE", porcentaje);

			mContext.getContentResolver().update(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_ID, Long.parseLong(document_id)), values0, null, null);
			lastTime = currentTime;
		}
	}

	private MiMultiPartEntity.ProgressListener progreso = new MiMultiPartEntity.ProgressListener() {

		@Override
		public void transferido(Integer num) {
			// Guards the division below, so an empty or missing file never publishes progress.
			if (totalSize == 0) {
				return;
			}
			// The 100L keeps the arithmetic in long so large counts do not overflow int:
			// 30,000,000 bytes of a 60,000,000-byte file gives 3,000,000,000 / 60,000,000 = 50.
			// Counts above the file length are clamped to 100.
			int porcentaje = (int) (num * 100L / totalSize);
			if (porcentaje > 100) {
				porcentaje = 100;
			}
			publishProgress(porcentaje);

		}

	};

	@Override
	protected UploadFileHTTP.UploadFileResult doInBackground(Void... params) {

		try {
			mStarted=true;
			if (show_notif){
				mBuilder = EPCTrackerNotificationManager.generateNotificationForSendingSingleFile(mContext,document_id,path,roomtype, mEntity_id);
			}

			// Blocks until the server answers; an IOException or JSONException yields null, which
			// onPostExecute handles like a failed upload.
			return subeFile.upload(path,progreso,mIdProject);
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(UploadFileHTTP.UploadFileResult result) {
		super.onPostExecute(result);

		Log.v(TAG,"ON POST EXECUTE");

		ContentValues values = new ContentValues();
		values.put("ENVIANDO", 0);
		values.put("PORCENTAJE", 0);
		// ENVIANDO and PORCENTAJE are reset on every outcome. Only a result with _result true
		// clears FLAGPENDIENTESUBIR and stores the returned URL in RUTAREMOTA, and only then, with
		// notifications on, starts the activity or incidence sync chosen by roomtype.
		if (result != null) {
			if (result._result) {
				values.put("FLAGPENDIENTESUBIR", 0);
				String cadena = result._pathToUrl;
				values.put("RUTAREMOTA", cadena);
				if (show_notif) {
					if (roomtype == QueuedMessage.RoomType.ACTIVITY) {

						EPCTrackerServiceHelper.getInstance(mContext).getActivityDocumentSync();
					}
					else {
						EPCTrackerServiceHelper.getInstance(mContext).getIncidenceDocumentSync();
					}
				}

			}
		}
		EPCTrackerNotificationManager.deleteNotification(mContext,null,false, EPCTrackerNotificationManager.NotificationType.SENDING_SINGLE_FILE);
		mContext.getContentResolver().update(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, Long.parseLong(document_id)), values, null, null);
		// Done last in both onPostExecute and onCancelled, after the row has been reset.
		DocumentUtils.clearUploadFileAsyncTask(mContext, Long.parseLong(document_id));
	}

	@Override
	protected void onCancelled(UploadFileHTTP.UploadFileResult result) {
		super.onCancelled(result);
		Log.v(TAG,"ON CANCELLED");
		ContentValues values = new ContentValues();
		values.put("ENVIANDO", 0);
		values.put("PORCENTAJE", 0);
		if (show_notif) {
			EPCTrackerNotificationManager.deleteNotification(mContext,null,false, EPCTrackerNotificationManager.NotificationType.SENDING_SINGLE_FILE);
		}
		mContext.getContentResolver().update(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, Long.parseLong(document_id)), values, null, null);
		DocumentUtils.clearUploadFileAsyncTask(mContext, Long.parseLong(document_id));	

		if(totalSize==-1337){
			Toast.makeText(mContext, mContext.getString(R.string.path_not_found), Toast.LENGTH_LONG).show();
		}
	}

	public void cancelUpload(){ // se llama cuando el uploadfileasynctask se cancela, con este metodo me aseguro que el uploadfile se cancele correctamente
		// Before doInBackground starts, the AsyncTask itself is cancelled. After that, only the
		// HTTP object's flag is set, the task is not cancelled, and its outcome still arrives
		// through onPostExecute.
		if(mStarted){
			subeFile.setCancelled(true);
		}
		else{
			this.cancel(true);
		}
	}
}
