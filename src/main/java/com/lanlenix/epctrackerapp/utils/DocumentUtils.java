/*
 * Manages the device files behind document rows and work-order attachments. It starts and cancels
 * HTTPS downloads and uploads as AsyncTasks, and it deletes physical files while clearing their
 * stored paths through the content provider. Static maps, keyed by document id or by type plus
 * work-order id, record which transfers are in flight, so an upload or single-file download asked
 * for a key already in its map is ignored. uploadPendingFiles registers each started id in a
 * pending list; clearUploadFileAsyncTask and cancelUploadFile shrink that list and refresh a
 * multi-file notification, and when it empties they remove the notification and request document
 * syncs. Downloads report DESCARGANDO and PORCENTAJE on their row, and on success either open the
 * gallery or send an ordered broadcast.
 */
package com.lanlenix.epctrackerapp.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanlenix.epctrackerapp.GalleryPagerActivity;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.filetransferhttp.explorerfile.AFile;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.serverconectionhttp.DownloadFileWorkOrderAsyncTask;
import com.lanlenix.epctrackerapp.serverconectionhttp.UploadFileAsyncTask;
import com.lanlenix.epctrackerapp.serverconectionhttp.UploadFileHTTP;
import com.lanlenix.epctrackerapp.serverconectionhttp.UploadFileWorkOrderAsyncTask;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBDocument;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Clase para gestionar documentos: bajar, conservar, borrar..
 */

public class DocumentUtils {

	public static final String TAG = "utils.DocumentUtils";

	/**
	 * Set to true in a download's doInBackground and back to false in onPostExecute or
	 * onCancelled. cancelAllDownloadFiles reads it to decide whether to cancel
	 * mSingleFileDownloadTask.
	 */
	private static boolean mSingleDownloadExecuting = false;
	/**
	 * Holds only the download task created most recently, because each call to downloadSingleFile
	 * overwrites it. Earlier tasks stay reachable only through mExecutingAsyncTasks.
	 */
	private static AsyncTask<Void, Integer, Boolean> mSingleFileDownloadTask;
	/**
	 * Download tasks by document id. An entry is added just before execute and removed by the
	 * task's own onPostExecute or onCancelled, so while it is present a new download for that id
	 * is refused.
	 */
	private static Map<Long,AsyncTask<Void, Integer, Boolean>> mExecutingAsyncTasks = new HashMap<Long,AsyncTask<Void, Integer, Boolean>>();
	/**
	 * Upload tasks by document id. Its keys block duplicate uploads and are the only way
	 * cancelUploadFile finds a task.
	 */
	private static Map<Long,UploadFileAsyncTask> mExecutingUploadingAsyncTasks = new HashMap<Long,UploadFileAsyncTask>();
	/**
	 * Ids of the current uploadPendingFiles batch whose upload has not yet finished or been
	 * cancelled. When it becomes empty, the batch ends.
	 */
	private static List<Long> mExecutingPendingAsyncTasks = new ArrayList<Long>();
	/**
	 * Keyed by the type string joined to the work-order row id, for example "personal" and 42 give
	 * "personal42", so the same id in two tables does not collide.
	 */
	private static Map<String,UploadFileWorkOrderAsyncTask> mExecutingWorkOrderUploadingAsyncTasks = new HashMap<String, UploadFileWorkOrderAsyncTask>();
	static AsyncTask<Void, Integer, UploadFileHTTP.UploadFileResult> mSingleFileUploadTask;
	/**
	 * Size of the current batch and the denominator of the multi-file notification. It is lowered
	 * for each upload that does not start or is cancelled, and reset to 0 when the batch ends.
	 */
	private static int mPendingFilesSize = 0;


	/**
	 * Esta funcion recoje las referencias a archivos fisicos del movil de la tabla documents y lo borra del movil y luego lo actualiza poniendo los campos a null
	 * 
	 * @param context
	 * @param ids_to_delete ids que vienen de actividades o incidencias a borrar
	 *            que poseen un documento asociado
	 */
	public static void borrarArchivosFisicos(Context context,
                                             String ids_to_delete) {
		String[] columns = { "FLAGPENDIENTESUBIR",
				"RUTADOCUMENTO", "DOCUBORRADO",
				"SOURCEID", "_id" };
		String where;
		// ids_to_delete is pasted into the SQL unchanged, so it must be a comma-separated id list
		// such as "4,9". Both branches bind FLAGPENDIENTESUBIR to "0" and DOCUBORRADO to "1", so
		// only documents already marked deleted and not awaiting upload are touched.
		if (ids_to_delete == null)
			// Solo seleccionamos aquellos que tengan archivos fisicos y no se van a subir automaticamente
			where =  "FLAGPENDIENTESUBIR = ? AND DOCUBORRADO = ? AND RUTADOCUMENTO IS NOT NULL ";
		else
			// Solo seleccionamos aquellos que no se van a subir automaticamente y son los id que vienen del parametro
			where =  "FLAGPENDIENTESUBIR = ? AND DOCUBORRADO = ? AND _id IN (" + ids_to_delete + ") ";
			

		Cursor c = context.getContentResolver().query(
				EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, columns, where,
				new String[] { "0", "1" },
				null);

		if (c != null) {

			while (c.moveToNext()) {

				// Repeats the FLAGPENDIENTESUBIR = 0 filter of the query, so a row with a stored
				// path always reaches the deletion below.
				if (c.getInt(c
						.getColumnIndexOrThrow("FLAGPENDIENTESUBIR")) == 0) {

					if (!c.isNull(c
							.getColumnIndexOrThrow("RUTADOCUMENTO"))) {
						String file_path = c.getString(c
								.getColumnIndexOrThrow("RUTADOCUMENTO"));
						// When the file is already gone, nothing is deleted, but the stored path
						// is still nulled below.
						File f = new File(file_path);
						if (f.exists())
							Log.i(TAG,
									"Hemos borrado fisicamente este archivo: "
											+ file_path
											+ " "
											+ f.delete());
						// Ahora seteamos a null
						ContentValues cv = new ContentValues();
						// Only RUTADOCUMENTO is nulled; the row itself and its other flags stay.
						cv.putNull("RUTADOCUMENTO");
						// The update matches on SOURCEID, not on _id, so every row sharing this
						// row's source id loses its path in one go.
						context.getContentResolver()
								.update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
										cv,
										"SOURCEID = ?",
										new String[] { Integer.toString(c
												.getInt(c
														.getColumnIndexOrThrow("SOURCEID"))) });
					}

				}

			}
			// The cursor is closed only after the loop, because the updates inside the loop run
			// while it is still open.
			c.close();
		}
	}
	
	/**
	 * Removes a finished upload from the dedupe map. If the id belongs to the pending batch, it
	 * also advances the batch notification or ends the batch.
	 */
	public static void clearUploadFileAsyncTask(Context mContext,long ID_DOCUMENTO) {
		mExecutingUploadingAsyncTasks.remove(ID_DOCUMENTO);
		if (mExecutingPendingAsyncTasks.contains(ID_DOCUMENTO)){
			// The long argument cannot narrow to int, so it is boxed and List.remove(Object)
			// removes this id by value, not the element at an index.
			mExecutingPendingAsyncTasks.remove(ID_DOCUMENTO);
			// The notification shows finished against total: with 5 in the batch and 2 still
			// pending after this removal, it reads 3 of 5.
			if (mExecutingPendingAsyncTasks.size()>0)
				EPCTrackerNotificationManager.generateNotificationForSendingMultipleFile(mContext,ID_DOCUMENTO, mPendingFilesSize-mExecutingPendingAsyncTasks.size(), mPendingFilesSize);
			if (mExecutingPendingAsyncTasks.size()==0)
				endPendingBatch(mContext);
		}
	}

	/** The last id has left the pending batch: its notification goes, and the documents sync. */
	private static void endPendingBatch(Context mContext) {
		// Resetting the total lets the next uploadPendingFiles call start its count from its own
		// cursor size.
		mPendingFilesSize = 0;
		EPCTrackerNotificationManager.deleteNotification(mContext, null, true, EPCTrackerNotificationManager.NotificationType.SENDING_MULTIPLE_FILES);

		// ahora sincronizamos sin mostrar nada
		EPCTrackerServiceHelper.getInstance(mContext)
		.getActivityDocumentSync();
		// ahora sincronizamos sin mostrar nada
		EPCTrackerServiceHelper.getInstance(mContext)
		.getIncidenceDocumentSync();
	}
	
	/**
	 * Uses the same type-plus-id key built in uploadSingleWorkOrderFile; with any other spelling
	 * the entry would stay and block later uploads for that key.
	 */
	public static void clearWorkOrderUploadFileAsyncTask(String type,long workOrderId) {
		mExecutingWorkOrderUploadingAsyncTasks.remove(type+String.valueOf(workOrderId));
	}
	
	/**
	 * Public entry point that always passes true for the remove flag, which is handed on to
	 * UploadFileAsyncTask. Whether the upload started is not reported.
	 */
	public static void uploadSingleFile(String identifier,String filePath, Context context, QueuedMessage.RoomType roomType,long entityId,ProgressBar pb, int projectId){
		uploadSingleFile(identifier, filePath, context, roomType, entityId, pb, true, projectId);
	}
	
	/**
	 * Starts one work-order attachment upload unless one with the same type and id is already
	 * registered. Flight mode is not checked on this path.
	 */
	public static void uploadSingleWorkOrderFile(long workOrderId, String type, String filePath, Context context,int projectId){
		Log.v(TAG, "uploadSingleWorkOrderFile");
		// vemos si el archivo ya se esta subiendo
		if(mExecutingWorkOrderUploadingAsyncTasks.containsKey(type+String.valueOf(workOrderId))){
			return;
		}
		// The task is put in the map before execute, so a second call made before it finishes sees
		// the key and returns.
		UploadFileWorkOrderAsyncTask a = new UploadFileWorkOrderAsyncTask(workOrderId, type, filePath, context,projectId);	
		mExecutingWorkOrderUploadingAsyncTasks.put(type+String.valueOf(workOrderId), a);
		a.execute();
	}

	/**
	 * Returns true only when a new UploadFileAsyncTask was created and started. It returns false
	 * in flight mode or when the id is already uploading, and uploadPendingFiles relies on that
	 * result.
	 */
	private static boolean uploadSingleFile(String identifier,final String filePath,
			final Context context,final QueuedMessage.RoomType roomType,final long entityId,ProgressBar pb,boolean remove,final int projectId) {

		Log.v(TAG, "uploadSingleFile");
		// en modo avion no se sube nada
		if (PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("pref_connection_flight_mode", false))
			return false;
		
		// vemos si el documento ya se esta subiendo
		if(mExecutingUploadingAsyncTasks.containsKey(Long.parseLong(identifier))){
			// identifier is parsed with Long.parseLong, so a non-numeric identifier throws
			// NumberFormatException before any task exists.
			return false;
		}
		// The task is registered under the same parsed id that clearUploadFileAsyncTask and
		// cancelUploadFile later use.
		UploadFileAsyncTask a = new UploadFileAsyncTask(identifier, filePath, context, roomType, entityId,remove,projectId);	
		mExecutingUploadingAsyncTasks.put(Long.parseLong(identifier), a);
		a.execute();
		return true;
	}

	/**
	 * Returns false when no upload is registered for the id. Otherwise it stops the task and drops
	 * it from both the dedupe map and the batch.
	 */
	public static boolean cancelUploadFile(final Context mContext,long ID_DOCUMENTO) {
		if (mExecutingUploadingAsyncTasks.containsKey((ID_DOCUMENTO))) {
			// tenemos que eliminar le de la lista del multiple
			if (mExecutingPendingAsyncTasks.contains(ID_DOCUMENTO)){
				// Lowering the total as well as removing the id keeps the notification consistent:
				// with 4 in the batch, cancelling one makes later progress read out of 3.
				mPendingFilesSize--;
				mExecutingPendingAsyncTasks.remove(ID_DOCUMENTO);
				if (mExecutingPendingAsyncTasks.size()==0)
					endPendingBatch(mContext);
			}
			
			
			UploadFileAsyncTask a = mExecutingUploadingAsyncTasks.get((ID_DOCUMENTO));

			// A RUNNING task is stopped through its own cancelUpload, and a PENDING one through
			// AsyncTask.cancel. A FINISHED task is only removed from the map.
			if (a.getStatus() == AsyncTask.Status.RUNNING) {

				a.cancelUpload();

			} else if (a.getStatus() == AsyncTask.Status.PENDING) {
				a.cancel(true);
			}
			// The entry is removed here directly, so the id is free for a new upload even if the
			// task never reaches its own cleanup.
			mExecutingUploadingAsyncTasks.remove(ID_DOCUMENTO);
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Queues uploads for attachments of three work-order tables: materials, personnel, then
	 * machinery. Each table is filtered to rows still to upload, with a local path, not deleted
	 * and not already transferring. Each upload receives the project of the row's work order.
	 */
	public static void uploadWorkOrderPendingFiles(Context context) throws Exception{
		// agregamos la sincronizacion para proyectos - material

		Cursor mCursors = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
				new String[]{"_id", "RUTA_LOCAL","PARTE_LOCAL"},
				"FALTA_SUBIR = ? AND RUTA_LOCAL IS NOT NULL AND BORRADO = ? AND ENVIANDO_RECIBIENDO = ? ",
				new String[]{"1","0","0"},
				null);
		
		if (mCursors!=null){
			if (mCursors.moveToFirst()){
				
				do{
					
					long mId = mCursors.getLong(mCursors.getColumnIndexOrThrow("_id"));
					String mFile = mCursors.getString(mCursors.getColumnIndexOrThrow("RUTA_LOCAL"));
					
					// PARTE_LOCAL holds the _id of the work order in CONTENT_URI_WORK_ORDERS, and
					// that row supplies ID_PROYECTO.
					long PROYECTO = mCursors.getLong(mCursors.getColumnIndexOrThrow("PARTE_LOCAL"));

					
					// ahora obtenemos el id del proyecto
					Cursor cTrabajo = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, new String[]{"ID_PROYECTO"},
							"_id  = ?", new String[]{String.valueOf(PROYECTO)}, null);
					if (cTrabajo!=null){
						// A row whose work order is not found is skipped silently and stays
						// pending for the next call.
						if (cTrabajo.moveToFirst())
							uploadSingleWorkOrderFile(mId,"material", mFile,context,cTrabajo.getInt(cTrabajo.getColumnIndexOrThrow("ID_PROYECTO")));
						cTrabajo.close();
					}
						
					
				}while(mCursors.moveToNext());
			}
			mCursors.close();
		}
		
		// ahora sincronizamos personal

		
		mCursors = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
				new String[]{"_id", "RUTA_LOCAL","PARTE_LOCAL"},
				"FALTA_SUBIR = ? AND RUTA_LOCAL IS NOT NULL AND BORRADO = ? AND ENVIANDO_RECIBIENDO = ? ",
				new String[]{"1","0","0"},
				null);
		
		
		
		// Same steps as the materials block, with "personal" as the type key.
		if (mCursors!=null){
			if (mCursors.moveToFirst()){
				
				do{
					
					long mId = mCursors.getLong(mCursors.getColumnIndexOrThrow("_id"));
					String mFile = mCursors.getString(mCursors.getColumnIndexOrThrow("RUTA_LOCAL"));
					
					long PROYECTO = mCursors.getLong(mCursors.getColumnIndexOrThrow("PARTE_LOCAL"));

					// ahora obtenemos el id del proyecto
					Cursor cTrabajo = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, new String[]{"ID_PROYECTO"},
							"_id  = ?", new String[]{String.valueOf(PROYECTO)}, null);
					if (cTrabajo!=null){
						if (cTrabajo.moveToFirst())
							uploadSingleWorkOrderFile(mId,"personal", mFile,context,cTrabajo.getInt(cTrabajo.getColumnIndexOrThrow("ID_PROYECTO")));
						cTrabajo.close();
					}
						
					
				}while(mCursors.moveToNext());
			}
			mCursors.close();
		}
		
		
		
		// ahora sincronizamos maquinaria

		mCursors = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
				new String[]{"_id", "RUTA_LOCAL","PARTE_LOCAL"},
				"FALTA_SUBIR = ? AND RUTA_LOCAL IS NOT NULL AND BORRADO = ? AND ENVIANDO_RECIBIENDO = ? ",
				new String[]{"1","0","0"},
				null);
		
		
		
		// Same steps again for machinery, with "maquinaria" as the type key.
		if (mCursors!=null){
			if (mCursors.moveToFirst()){
				
				do{
					
					long mId = mCursors.getLong(mCursors.getColumnIndexOrThrow("_id"));
					String mFile = mCursors.getString(mCursors.getColumnIndexOrThrow("RUTA_LOCAL"));
					
					long PROYECTO = mCursors.getLong(mCursors.getColumnIndexOrThrow("PARTE_LOCAL"));
									
					// ahora obtenemos el id del proyecto
					Cursor cTrabajo = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, new String[]{"ID_PROYECTO"},
							"_id  = ?", new String[]{String.valueOf(PROYECTO)}, null);
					if (cTrabajo!=null){
						if (cTrabajo.moveToFirst())
							uploadSingleWorkOrderFile(mId,"maquinaria", mFile,context,cTrabajo.getInt(cTrabajo.getColumnIndexOrThrow("ID_PROYECTO")));
						cTrabajo.close();
					}
						
					
				}while(mCursors.moveToNext());
			}
			mCursors.close();
		}
	}

	/**
	 * Starts one upload for each document flagged pending, not being sent, not deleted and with a
	 * local path, and groups them into one notified batch. It throws and stops at the first
	 * document without a usable activity or incidence, or whose entity has a null project; uploads
	 * already started keep running.
	 */
	public static void uploadPendingFiles(Context contexto) throws Exception {
		// primero cargamos las estructuras con datos
		Cursor c = contexto.getContentResolver().query(
				EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
				new String[] { "_id", "RUTADOCUMENTO","RUTAPREVIEWDOCUMENTO", "CODACTIVIDADASOCIADA",
						"CODINCIDENCIAASOCIADA","CODINCIDENCIAASOCIADASOURCE", "CODACTIVIDADASOCIADASOURCE" },
				"FLAGPENDIENTESUBIR = ? AND " +
						"ENVIANDO = ? AND " + 
						"DOCUBORRADO =  ? AND "
						+ "RUTADOCUMENTO IS NOT NULL",
						new String[] { "1", "0" ,"0"}, null);

		if (c != null) {
			if (c.moveToFirst()){
				// These are declared outside the loop and overwritten for each row, so each row's
				// branch below must set all three before its upload is started.
				QueuedMessage.RoomType roomType = null;
				Long entityId = null;
				int projectId = 0;
				// The batch total is the cursor's row count; rows whose upload does not start are
				// subtracted again inside the loop.
				mPendingFilesSize = c.getCount();
				// The notification is created at 0 of N before any upload starts, and it is tagged
				// with the first row's id.
				EPCTrackerNotificationManager.generateNotificationForSendingMultipleFile(contexto, c.getLong(c.getColumnIndexOrThrow("_id")), 0, mPendingFilesSize);
				// The linked entity is chosen in a fixed order: direct incidence id, source
				// incidence id, direct activity id, then source activity id. The first non-null
				// column wins.
				do {
					// debe ser asociado a una actividad o a una incidencia
					if (!c.isNull(c
							.getColumnIndexOrThrow("CODINCIDENCIAASOCIADA"))) {
						roomType = QueuedMessage.RoomType.INCIDENCE;
						entityId = c
								.getLong(c
										.getColumnIndexOrThrow("CODINCIDENCIAASOCIADA"));
						
						// ahora obtenemos el id del proyecto
						Cursor cProyecto = contexto.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, new String[]{"PROYECTO"},
								"_id = ? ", new String[]{Long.toString(entityId)}, null);
						if (cProyecto!=null){
							// The result of moveToFirst is not checked, so an entity id with no
							// matching row leaves the cursor before its first row when PROYECTO is
							// read.
							cProyecto.moveToFirst();
							if (cProyecto.isNull(cProyecto.getColumnIndexOrThrow("PROYECTO"))) {
								cProyecto.close();
								c.close();
								// Both cursors are closed before throwing, because the exception
								// leaves the loop and skips the close at the end.
								throw new Exception("La incidencia no puede tener proyecto ID nulo!!!");
							}
							projectId = cProyecto.getInt(cProyecto.getColumnIndexOrThrow("PROYECTO"));
							cProyecto.close();
						}

					} else if (!c.isNull(c
							.getColumnIndexOrThrow("CODINCIDENCIAASOCIADASOURCE"))) {
						// The source id is mapped to the local incidence id through DBIncidence,
						// and that local id is used for the project lookup and the upload.
						entityId = DBIncidence
								.lookupRawIncident(
										contexto.getContentResolver(),
										c.getLong(c
												.getColumnIndexOrThrow("CODINCIDENCIAASOCIADASOURCE")));

						roomType = QueuedMessage.RoomType.INCIDENCE;
						
						// ahora obtenemos el id del proyecto
						Cursor cProyecto = contexto.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, new String[]{"PROYECTO"},
								"_id = ? ", new String[]{Long.toString(entityId)}, null);
						if (cProyecto!=null){
							cProyecto.moveToFirst();
							if (cProyecto.isNull(cProyecto.getColumnIndexOrThrow("PROYECTO"))) {
								cProyecto.close();
								c.close();
								throw new Exception("La incidencia no puede tener proyecto ID nulo!!!");
							}
							projectId = cProyecto.getInt(cProyecto.getColumnIndexOrThrow("PROYECTO"));
							cProyecto.close();
						}

					} else if (!c.isNull(c
							.getColumnIndexOrThrow("CODACTIVIDADASOCIADA"))) {
						roomType = QueuedMessage.RoomType.ACTIVITY;
						entityId = c
								.getLong(c
										.getColumnIndexOrThrow("CODACTIVIDADASOCIADA"));
						// ahora obtenemos el id del proyecto
						Cursor cProyecto = contexto.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String[]{"PROYECTO"},
								"_id = ? ", new String[]{Long.toString(entityId)}, null);
						if (cProyecto!=null){
							cProyecto.moveToFirst();
							if (cProyecto.isNull(cProyecto.getColumnIndexOrThrow("PROYECTO"))) {
								cProyecto.close();
								c.close();
								throw new Exception("La actividad no puede tener proyecto ID nulo!!!");
							}
							projectId = cProyecto.getInt(cProyecto.getColumnIndexOrThrow("PROYECTO"));
							cProyecto.close();
						}
					} else if (!c.isNull(c
							.getColumnIndexOrThrow("CODACTIVIDADASOCIADASOURCE"))) {
						// Activity counterpart of the incidence lookup: the source activity id is
						// mapped to the local activity id.
						entityId = DBActivity
								.lookupRawActivity(
										contexto.getContentResolver(),
										c.getLong(c
												.getColumnIndexOrThrow("CODACTIVIDADASOCIADASOURCE")));

						roomType = QueuedMessage.RoomType.ACTIVITY;
						
						// ahora obtenemos el id del proyecto
						Cursor cProyecto = contexto.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String[]{"PROYECTO"},
								"_id = ? ", new String[]{Long.toString(entityId)}, null);
						if (cProyecto!=null){
							cProyecto.moveToFirst();
							if (cProyecto.isNull(cProyecto.getColumnIndexOrThrow("PROYECTO"))) {
								cProyecto.close();
								c.close();
								throw new Exception("La actividad no puede tener proyecto ID nulo!!!");
							}
							projectId = cProyecto.getInt(cProyecto.getColumnIndexOrThrow("PROYECTO"));
							cProyecto.close();
						}
					} else {
						// A document tied to neither entity aborts the whole pass, not just this
						// row.
						Log.i(TAG,
								"El documento no esta relacionado con ninguna actividad ni incidencia");
						c.close();
						throw new Exception("El documento no esta relacionado con ninguna actividad ni incidencia");
					}
					
					// The id is registered before the upload starts, so that its completion or
					// cancellation can be counted against the batch. An upload that does not start
					// (flight mode, or already uploading) takes its id out again.
					long pendingId = c.getLong(c.getColumnIndexOrThrow("_id"));
					mExecutingPendingAsyncTasks.add(pendingId);
					// false is passed for the remove flag and no progress bar is given, unlike the
					// public single-file entry point.
					if (!DocumentUtils.uploadSingleFile(
							Long.valueOf(
									c.getLong(c
											.getColumnIndexOrThrow("_id"))).toString(),
							c.getString(c
									.getColumnIndexOrThrow("RUTADOCUMENTO")),
							contexto, roomType, entityId, null,false,projectId)) {
						mExecutingPendingAsyncTasks.remove(pendingId);
						mPendingFilesSize--;
					}
				} while (c.moveToNext());
				// When no upload started, for example in flight mode, no task will ever call
				// clearUploadFileAsyncTask, so the notification is removed here instead.
				if (mExecutingPendingAsyncTasks.isEmpty()) {
					mPendingFilesSize = 0;
					EPCTrackerNotificationManager.deleteNotification(contexto, null, true, EPCTrackerNotificationManager.NotificationType.SENDING_MULTIPLE_FILES);
				}
			}
			
			
			
			c.close();
		}
	}
	
	/**
	 * Stops every registered document and work-order upload, using cancelUpload when running and
	 * cancel when pending. It then empties the batch list and the work-order map without calling
	 * endPendingBatch.
	 */
	public static void cancelAllUploadFiles() {
		
		for (long key:mExecutingUploadingAsyncTasks.keySet()){
			UploadFileAsyncTask a = mExecutingUploadingAsyncTasks.get(key);
			if (a.getStatus() == AsyncTask.Status.RUNNING) {

				a.cancelUpload();

			} else if (a.getStatus() == AsyncTask.Status.PENDING) {
				a.cancel(true);
			}
		}
		// The batch list is cleared after the loop, so any clearUploadFileAsyncTask call for these
		// ids afterwards finds nothing and leaves the batch notification alone.
		mExecutingPendingAsyncTasks.clear();
		for (String key:mExecutingWorkOrderUploadingAsyncTasks.keySet()){
			UploadFileWorkOrderAsyncTask a = mExecutingWorkOrderUploadingAsyncTasks.get(key);
			if (a.getStatus() == AsyncTask.Status.RUNNING) {

				a.cancelUpload();

			} else if (a.getStatus() == AsyncTask.Status.PENDING) {
				a.cancel(true);
			}
		}
		mExecutingWorkOrderUploadingAsyncTasks.clear();
	}

	/**
	 * Returns true when a download for the id was registered. It cancels the task and, right away,
	 * resets the row's DESCARGANDO, PORCENTAJE and RUTADOCUMENTO, so the UI does not wait for
	 * onCancelled.
	 */
	public static boolean cancelDownloadFile(Context mContext,long document_id){

		if (mExecutingAsyncTasks.containsKey(document_id)){

			Log.v(TAG, "CANCELEMOS ASYNCTASK");
			// cancel(true) also interrupts the worker, and a task still waiting to start finds
			// DESCARGANDO at 0 when doInBackground checks it.
			mExecutingAsyncTasks.get(document_id).cancel(true);
			Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_ID,document_id); 
			if (mContext!=null && uri!=null){
				ContentValues cv = new ContentValues();
				cv.put("DESCARGANDO", 0);
				cv.put("PORCENTAJE", 0);
				cv.putNull("RUTADOCUMENTO");
				mContext.getContentResolver().update(uri, cv, null, null);

			}

			return true;
		}
		Log.v(TAG, "CANCELEMOS ASYNCTASK FALSE YA QUE EL ID " + document_id + " NO EXISTE");
		return false;
	}

	/**
	 * Cancels at most the one task held in mSingleFileDownloadTask. It then resets every row still
	 * marked as downloading, so the other tasks see DESCARGANDO at 0 if they have not yet passed
	 * their start check.
	 */
	public static void cancelAllDownloadFiles(Context mContext){

		if (mSingleDownloadExecuting){

			Log.v(TAG, "CANCELEMOS ASYNCTASK");
			mSingleFileDownloadTask.cancel(true);
		}

		ContentValues cv = new ContentValues();
		cv.put("DESCARGANDO", 0);
		cv.put("PORCENTAJE", 0);
		cv.putNull("RUTADOCUMENTO");
		// The reset applies to all rows with DESCARGANDO = 1, including rows of tasks not
		// cancelled above.
		mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, cv, "DESCARGANDO = ?", new String[]{Integer.toString(1)});

	}

	/**
	 * Downloads one document over HTTPS into the app's download folder and records the local path
	 * on its row. With andShow set, it opens the result afterwards. mEntidadId of -1 means the
	 * entity id is looked up from the document when the gallery opens.
	 */
	public static void  downloadSingleFile(final Long doc_id,final long mEntidadId, final String urlToFile, String id_entidad,final Context context,
			final QueuedMessage.RoomType room_type, final boolean andShow,final ProgressBar pb) {


		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_connection_flight_mode", false)) {

			// primero miramos si esta el modo avion habilitado
			Toast.makeText(context, R.string.you_are_in_flight_mode, Toast.LENGTH_LONG).show();
			return;

		}

		Log.v(TAG,"downloadSingleFile doc_id = "+doc_id +" urlToFile = "+urlToFile);
		// A second request for a document already downloading returns without any message.
		if (mExecutingAsyncTasks.containsKey(doc_id))
			return;
		// The task runs in this order: onPreExecute marks the row and builds the URL,
		// doInBackground streams the file, and then onPostExecute or onCancelled clears the mark
		// and the map entry.
		mSingleFileDownloadTask = new AsyncTask<Void, Integer, Boolean>() {

			private final static String TAG = "downloadSingleFile";
			final Context mContext = context;



			private URL url;
			// Starting at -1 makes the first progress value always pass the one-second check and
			// get written.
			private long lastTime = -1;
			final Long document_id = doc_id;
			private HttpsURLConnection urlConnection;
			// Empty until doInBackground picks the target file. onPostExecute stores it only when
			// the result is true.
			private String local_path = "";

			@Override
			public void onPreExecute() {

				super.onPreExecute();
				// Cancelling here sends the task to onCancelled instead of doInBackground, and no
				// row is marked.
				if (mContext == null || urlToFile == null) {
					cancel(true);
					return;
				}

				ContentValues cv = new ContentValues();
				cv.put("DESCARGANDO", 1);
				// PORCENTAJE is set to -1 only when a progress bar is given; otherwise the
				// previous value stays until the first progress update.
				if (pb!=null)
					cv.put("PORCENTAJE", -1);

				mContext.getContentResolver()
				.update(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_ID, document_id), cv,
						null, null);

				try {

					// The server prefix from resources is prepended and spaces are encoded:
					// "docs/a b.pdf" becomes "docs/a%20b.pdf". Other characters are left as they
					// are.
					String file_url = mContext.getString(R.string.server_download_prefix) + urlToFile.replaceAll(" ", "%20");

					url = new URL(file_url);
					Log.d(TAG, url.toString());
				} catch (MalformedURLException e) {
					e.printStackTrace();
					cancel(true);
					return;
				}



			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				int progress = values[0];
				if (pb!=null) {
					// The bar is made visible only once progress is above zero, but setProgress is
					// still applied at zero.
					if (progress>0)
						pb.setVisibility(View.VISIBLE);
					pb.setProgress(progress);
					
				}
				else
				{

					long currentTime = System.currentTimeMillis();
					// Without a bar, progress goes to the database at most about once per second,
					// because each write resets lastTime. Values in between are dropped.
					if (currentTime - lastTime > 1000 ){
							
					ContentValues cv = new ContentValues();
					cv.put("PORCENTAJE", progress);
					mContext.getContentResolver()
					.update(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_ID, document_id), cv,
							null, null);
					lastTime = currentTime;
					}
				}

			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				mExecutingAsyncTasks.remove(document_id);
				ContentValues cv = new ContentValues();
				cv.put("DESCARGANDO", 0);
				cv.putNull("RUTADOCUMENTO");
				mContext.getContentResolver()
				.update(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_ID, document_id), cv,
						null, null);
				EPCTrackerNotificationManager.deleteNotification(context, null, false, EPCTrackerNotificationManager.NotificationType.DOWNLOADING_SINGLE_FILE);

				mSingleDownloadExecuting = false;
			}

			@Override
			protected void onPostExecute(Boolean result) {

				super.onPostExecute(result);

				mExecutingAsyncTasks.remove(document_id);

				ContentValues cv = new ContentValues();

				cv.put("DESCARGANDO", 0);

				if (!result ) {
					cv.putNull("RUTADOCUMENTO");

				}
				else{
					cv.put("DOCUNUEVO", 0);	// ya no es nuevo el documento
					cv.put("RUTADOCUMENTO", local_path);
					
					 
					
				}

				mContext.getContentResolver()
				.update(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_ID, document_id), cv,
						null, null);
				// debemos enviar un broadcast para mostrar si ya se puede ver el documento


				mSingleDownloadExecuting = false;
				// The result is shown only when asked for and only after a successful download; a
				// failure writes the row and stops here.
				if (andShow && result) {
					// lo primero es mirar el tipo de documento
					// si es imagen empezamos por ahi


					String extension = local_path.toLowerCase().substring(
							local_path.toLowerCase().lastIndexOf('.') + 1);
					// The extension is the text after the last dot, lowercased: "Foto.JPG" gives
					// "jpg", then "image/jpeg", and the gallery opens. With no dot the whole name
					// is used. Because && binds tighter than ||, a .3gpp file reaching this check
					// goes to the broadcast unless its type is an image.
					String type = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(extension);

					// supuestamente es de tipo imagen o video
					if (type != null && (!extension.equalsIgnoreCase("3gpp")
							&& type.contains("video")
							|| type.contains("image"))) {
						// lo llamamos al visor

						Intent i = new Intent(context,
								GalleryPagerActivity.class);

						// For -1 the entity id comes from DBDocument by document id, and that
						// value is put as a Long extra.
						if (mEntidadId == -1){
							Long l = DBDocument.getEntityIdByDocId(context, doc_id);
							i.putExtra(context.getString(R.string.entity_id),
									l);
						}
						else{
							i.putExtra(context.getString(R.string.entity_id),
									mEntidadId);
						}



						i.putExtra(context.getString(R.string.roomType),
								room_type.name());
						// el resto de cosas GalleryImages lo hace por
						// defecto
						i.putExtra(context.getString(R.string.item_selected),
								doc_id);
						i.putExtra(context.getString(R.string.call_from_notification),
								true);


						context.startActivity(i);

					} else {

						// En caso de que sea de otro tipo avisamos mediante un broadcast ordenado
                        Intent intent = new Intent(context.getString(R.string.NEW_DOCUMENT_DOWNLOADED));
                        // The action comes from the same resource string passed to the
                        // constructor. Receivers get the local path, the room type's ordinal and
                        // the given entity id.
                        intent.setAction(context.getString(R.string.NEW_DOCUMENT_DOWNLOADED));
                        intent.putExtra("path",local_path);
                        intent.putExtra("room_type",room_type.ordinal());
                        intent.putExtra("mEntidadId",mEntidadId);
                        // The final receiver runs after all other receivers and only logs whether
                        // any of them set "ya_lo_he_cogido" in the result extras.
                        mContext.sendOrderedBroadcast(intent,null,new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {
								Log.d(TAG, "Alguno ya lo ha leido?: " + getResultExtras(true).getBoolean("ya_lo_he_cogido",false));
							}
						},null,Activity.RESULT_OK,null,null);
					}
				}

			}

			@Override
			protected Boolean doInBackground(Void... params) {

				// Comprobamos que no haya sido cancelado previamente dentro del
				// multitasking
				Cursor c = mContext
						.getContentResolver()
						.query(ContentUris
								.withAppendedId(
										EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
										document_id),
										new String[] { "DESCARGANDO" },
										null, null, null);

				if (c != null) {
					if (c.moveToFirst()) {
						// DESCARGANDO was set to 1 in onPreExecute, so a 0 here means a cancel
						// path reset the row in between, and the transfer is skipped.
						if (c.getLong(c
								.getColumnIndexOrThrow("DESCARGANDO")) == 0) {
							cancel(true);
							c.close();
							return false;
						}

					}
					c.close();
				}

				mSingleDownloadExecuting = true;
				FileOutputStream fileOutput = null;
				InputStream inputStream = null;
				try {

					try {
						urlConnection = (HttpsURLConnection) url.openConnection();
						// The SSL socket factory is built from the app's extra key stores. A
						// missing resource is only logged, and the connection then keeps its
						// default factory.
						urlConnection.setSSLSocketFactory(AdditionalKeyStoresSSLSocketFactory.createAdditionalCertsSSLSocketFactory(context));
					} catch (Resources.NotFoundException e1) {
						e1.printStackTrace();
					}
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoOutput(false);
					// connect
					urlConnection.connect();

					// A ".nomedia" file is created in the download folder so media scanners skip
					// it, and its parent folder becomes the target for the real file.
					File f = AFile
							.escribeArchivo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"/"+mContext.getString(R.string.app_name)+"/media/download/", ".nomedia");
					f.createNewFile();

					File parent_path = f.getParentFile();

					// The local name is the last URL segment, still with %20 for spaces. A later
					// download with the same name overwrites the earlier file.
					String file_name = url.toString().substring(url.toString().lastIndexOf("/")+1);
					Log.d(TAG, "file_name = " + file_name);
					f = new File(parent_path, file_name);
					fileOutput = new FileOutputStream(f);
					local_path = f.getPath();
					// download the file
					inputStream = urlConnection.getInputStream();
					// getContentLength gives -1 when the server sends no length. Progress is then
					// never published, and the loop still reads to the end.
					int totalSize = urlConnection.getContentLength();

					Log.d(TAG, "totalSize = " + totalSize);
					int downloadedSize = 0;
					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					// The loop ends at end of stream, or right after cancel is requested, so a
					// cancelled download leaves a partial file that is removed below.
					while ((bufferLength = inputStream.read(buffer)) > 0 && isCancelled() == false) {
						fileOutput.write(buffer, 0, bufferLength);
						downloadedSize += bufferLength;
						// The percentage uses long arithmetic so large files do not overflow: 512
						// of 2048 bytes gives 51200 / 2048 = 25.
						if (totalSize > 0)
							publishProgress((int) (downloadedSize * 100L / totalSize));
					}
					fileOutput.close();
					inputStream.close();

					if (isCancelled()) {
						if (urlConnection != null)
							urlConnection.disconnect();
						if (f.exists())
							f.delete();
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();

					return false;
				} finally {
					// The streams are closed again here, which also covers the exception paths
					// that skip the close calls above.
					AFile.closeQuietly(fileOutput);
					AFile.closeQuietly(inputStream);
					if (urlConnection != null)
						urlConnection.disconnect();
				}

				// true is also returned after a cancel, but AsyncTask then calls onCancelled
				// instead of onPostExecute, so the value is not used.
				return true;


			}
		};

		// The entry is registered before execute so a repeated call for the same document returns
		// at the dedupe check.
		mExecutingAsyncTasks.put(doc_id, mSingleFileDownloadTask);

		mSingleFileDownloadTask.execute();

	}
	
	/**
	 * Unlike the other transfers, it is not put in any map, so repeated calls start parallel
	 * downloads and none of the cancel methods reach them.
	 */
	public static void downloadWorkOrderFile(long workOrderId,String type,String filePath, Context context){
		new DownloadFileWorkOrderAsyncTask(workOrderId, type, filePath, context).execute();
	}
	
	/**
	 * Deletes the device file of one work-order attachment row when it exists. The row's
	 * RUTA_LOCAL is left as it is.
	 */
	public static void removeWorkOrderDocumentIfExists(String type,long workOrderId,Context context){
		String local_path = null;
		Cursor c = null;
		switch(type){
		case "maquinaria":
			c = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,new String[]{"RUTA_LOCAL"}, "_id = ?", new String[]{String.valueOf(workOrderId)}, null);
			break;
		case "personal":
			c = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,new String[]{"RUTA_LOCAL"}, "_id = ?", new String[]{String.valueOf(workOrderId)}, null);
			break;
		case "material":
		// Any type other than "maquinaria" or "personal" is looked up in the materials table.
		default:
			c = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,new String[]{"RUTA_LOCAL"}, "_id = ?", new String[]{String.valueOf(workOrderId)}, null);
			break;
		
		}
		if (c != null){
			if (c.moveToFirst()){
				// Only the first row is read; when there is no row, local_path stays null and
				// nothing is deleted.
				local_path = c.getString(c.getColumnIndexOrThrow("RUTA_LOCAL"));
			}
			c.close();
		}
		
		// check if file exists
		
		if (local_path != null){
			
			File f = new File(local_path);
			if (f.exists()){
				Log.d(TAG, "FILE DELETED = "+ f.delete());
			}
		}
	}

	/**
	 * Deletes the files of documents that are fully synced, meaning not pending upload, not
	 * sending, not downloading, not dirty and not deleted. It clears their paths, then empties the
	 * temp folder while keeping the download folder.
	 */
	public static  void removeAllConfirmedDocuments(Context context){

		List<String> paths = new ArrayList<String>();
		List<Integer> ids = new ArrayList<Integer>();

		Cursor c = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, new String[]{"RUTADOCUMENTO" ,"_id"}, "RUTADOCUMENTO IS NOT NULL AND FLAGPENDIENTESUBIR = ? AND ENVIANDO = ? AND DESCARGANDO = ? AND FLAGDIRTY = ? AND DOCUBORRADO = ?", new String[]{"0","0","0","0","0"}, null);
		if (c!=null){
			if (c.moveToFirst()){
				do{
					// Several rows may point at one file. Each path is deleted once, and the id of
					// every row is collected.
					if (!paths.contains(c.getString(c.getColumnIndexOrThrow("RUTADOCUMENTO")))){
						paths.add(c.getString(c.getColumnIndexOrThrow("RUTADOCUMENTO")));
					}
					ids.add(c.getInt(c.getColumnIndexOrThrow("_id")));

				}while(c.moveToNext());
			}
			c.close();
		}

		// The result of each delete is ignored, so paths are nulled below even for files that
		// could not be removed.
		for (String path:paths){
			// delete each element
			File f = new File(path);
			f.delete();
		}

		ContentValues cv = new ContentValues();
		cv.putNull("RUTADOCUMENTO");
		// The id list becomes an SQL IN list: ids 3 and 7 print as "[3, 7]" and turn into "(3,
		// 7)".
		String where = Arrays.toString(ids.toArray()).replace('[', '(').replace(']', ')');

		context.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, cv, "_id IN " +where, null);


		// true keeps the download folder, so only the temp folder is emptied here.
		DocumentUtils.removeForceAllDocuments(context, true);


	}

	/**
	 * Always empties the temp folder under DCIM/app name. When save_download is false it also
	 * empties media/download. Only direct children are deleted, and a non-empty subfolder stays
	 * because File.delete does not recurse.
	 */
	public static  void removeForceAllDocuments(Context context,boolean save_download){
		// Vaciamos la carpeta temporal
		File dir = new File(
				Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				+ "/"
				+ context.getString(R.string.app_name)
				+ "/temp");

		// listFiles can return null on an I/O error, which is why the list is checked before the
		// loop.
		if (dir.exists()) {
			File[] list = dir.listFiles();
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					list[i].delete();
				}
			}
		}

		//			Si la opcion save download está a true no borra los archivos de descarga
		
		
		if (!save_download){



			// Borramos todas las descargas tambien
			dir = new File(
					Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
					+ "/"
					+ context.getString(R.string.app_name)
					+ "/media/download");

			// This also deletes the ".nomedia" file that downloads create; the next download
			// creates it again.
			if (dir.exists()) {
				File[] list = dir.listFiles();
				if (list != null) {
					for (int i = 0; i < list.length; i++) {
						list[i].delete();
					}
				}
			}

		}

	}
	
	/**
	 * Marks every non-deleted document of one entity with BLOQUEARBORRADO = 1. ACTIVITY filters on
	 * the activity column, and any other room type filters on the incidence column.
	 */
	public static void blockDocumentsFromBeingDeleted(Context context, long entityId,QueuedMessage.RoomType roomType) {
		ContentValues cv = new ContentValues();
	    cv.put("BLOQUEARBORRADO", 1);
	    String selection;
	    // The ? takes entityId as a string, and documents linked only through a source id column
	    // are not matched.
	    if (roomType == QueuedMessage.RoomType.ACTIVITY)
	    	selection = "CODACTIVIDADASOCIADA = ? AND DOCUBORRADO  = ?";
	    else
	    	selection = "CODINCIDENCIAASOCIADA = ? AND DOCUBORRADO  = ?";
	    context.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, cv, selection, new String[]{String.valueOf(entityId),"0"});
		
	}
	
	/**
	 * Clears the block on every document row, whichever entity set it, since there is no
	 * selection.
	 */
	public static void unblockDocumentsFromBeingDeleted(Context context) {
		ContentValues cv = new ContentValues();
	    cv.put("BLOQUEARBORRADO", 0);
	    context.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, cv, null, null);
		
	}


}
