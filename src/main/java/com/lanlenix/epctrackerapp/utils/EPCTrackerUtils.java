/*
 * Holds app-wide helpers over the content provider and system services: role-name translation,
 * checks of the current user's manager flag and project lookups from a local activity or incident
 * id, and start and stop of a repeating alarm that sends a relogin request to XMPPService.
 * applySingleCriticalDBUpdates runs a chain of one-time data repairs, each gated by its own
 * SharedPreferences flag. The repairs share a step order: the MULTIMEDIA column must exist before
 * updateMultimediaDocumentsFieldInDB writes it. The only shared mutable state is the in-memory
 * flag that keeps the chat alarm from being registered twice in the same process.
 */
package com.lanlenix.epctrackerapp.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.XMPPService;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class  EPCTrackerUtils {
	public static final Integer HTTP_PAGE_SIZE = 300;
	public static final Integer HTTP_NEXT_PAGE = 275; 
	public static final int FLAG_DOCUMENT_DOWNLOADED_NOTIFICATION = 100;
	
	// Roles de usuario.
	private static Map<String, Map<String, String>> mRoleTranslation = new HashMap<String, Map<String,String>>();
	static {
		// Each outer key is a role name as stored in Spanish; its inner map is keyed by the value
		// of R.string.locale, either "English" or "espanol". A new inner map is built for every
		// role so the entries never share one map.
		Map<String, String> data = new HashMap<String, String>();
		data.put("English", "Supervisor");
		data.put("espanol", "Supervisor");
		mRoleTranslation.put("Supervisor", data);
		data = new HashMap<String, String>();
		data.put("English", "Head of Department");
		data.put("espanol", "Jefe de Departamento");
		mRoleTranslation.put("Jefe de Departamento", data);
		data = new HashMap<String, String>();
		data.put("English", "Project Manager");
		data.put("espanol", "Jefe de Proyecto");
		mRoleTranslation.put("Jefe de Proyecto", data);
		data = new HashMap<String, String>();
		data.put("English", "Client");
		data.put("espanol", "Cliente");
		mRoleTranslation.put("Cliente", data);
		data = new HashMap<String, String>();
		data.put("English", "Guest");
		data.put("espanol", "Invitado");
		mRoleTranslation.put("Invitado", data);
	}

	/**
	 * Looks up the role first, then the language from the current locale string. A role outside
	 * the five keys gives a null inner map, so the chained get throws NullPointerException rather
	 * than returning null.
	 */
	public static String getTranslatedPosition(Context context, String role) {
		return mRoleTranslation.get(role).get(context.getString(R.string.locale));
	}

	/**
	 * Takes two queries: it reads PROYECTO from the activity row with this local _ID, then reads
	 * ESMANAGER from the non-deleted participant row that matches that project and the current
	 * user. Only the first participant row counts, and only a value of exactly 1 gives true.
	 */
	public static boolean managerInThisProjectFromActivityId(Context context, String activityLocalId) {
		// En DB el proyecto
		Long projectId = null;
		boolean isManager = false;
		Cursor cursorActivity = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, 
				new String[]{"PROYECTO"}, 
				BaseColumns._ID + " = ?", new String[]{activityLocalId}, null);
		if (cursorActivity != null) {
			if (cursorActivity.moveToFirst()) {
				projectId = cursorActivity.getLong(cursorActivity.getColumnIndexOrThrow("PROYECTO"));
			}
			cursorActivity.close();
		}
		
		// A missing activity row leaves projectId null, and a project of 0 is also skipped; both
		// cases return false without the second query.
		if (null != projectId && 0 !=projectId) {
			Cursor participantsCursor = context.getContentResolver().query(
				EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, 
				new String[]{"ESMANAGER"},
				"PROYECTO = ? "+
					"AND USUARIO = ? "+
					"AND BORRADO = ?", 	
				new String[]{projectId.toString(),
					Long.valueOf(UtilUsuario.getIDUsuario(context)).toString(),
					"0"}, null);
			if (null != participantsCursor) {
				if (participantsCursor.moveToFirst()) {
					int esManager = participantsCursor.getInt(participantsCursor.getColumnIndexOrThrow("ESMANAGER"));
					if (1 == esManager) {
						isManager = true;
					}
				}
				participantsCursor.close();
			}
		}
		return isManager;
	}

	/**
	 * Works the same way as the activity variant, but reads PROYECTO from the incidence table, so
	 * a local incident id is expected here.
	 */
	public static boolean managerInThisProjectFromIncidentId(Context context, String incidentLocalId) {
		// En DB la incidencia y en esta, el proyecto
		Long projectId = null;
		boolean isManager = false;
		Cursor cursorActivity = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, 
				new String[]{"PROYECTO"}, 
				BaseColumns._ID + " = ?", new String[]{incidentLocalId}, null);
		if (cursorActivity != null) {
			if (cursorActivity.moveToFirst()) {
				projectId = cursorActivity.getLong(cursorActivity.getColumnIndexOrThrow("PROYECTO"));
			}
			cursorActivity.close();
		}
		
		if (null != projectId && 0 !=projectId) {
			Cursor participantsCursor = context.getContentResolver().query(
				EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, 
				new String[]{"ESMANAGER"},
				"PROYECTO = ? " +
					"AND USUARIO = ? " +
					"AND BORRADO = ?", 	
				new String[]{projectId.toString(), 
					Long.valueOf(UtilUsuario.getIDUsuario(context)).toString(),
					"0"}, null);
			if (null != participantsCursor) {
				if (participantsCursor.moveToFirst()) {
					int esManager = participantsCursor.getInt(participantsCursor.getColumnIndexOrThrow("ESMANAGER"));
					if (1 == esManager) {
						isManager = true;
					}
				}
				participantsCursor.close();
			}
		}
		return isManager;
	}
	
	/**
	 * Returns null when the cursor is null or no incidence row has this _ID; otherwise it returns
	 * the first row's PROYECTO.
	 */
	public static Long getProjectFromIncidentId (Context context, String incidentLocalId) {
		// En DB la incidencia y en esta, el proyecto
		Long projectId = null;
		Cursor cursorActivity = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, 
				new String[]{"PROYECTO"}, 
				BaseColumns._ID + " = ?", new String[]{incidentLocalId}, null);
		if (cursorActivity != null) {
			if (cursorActivity.moveToFirst()) {
				projectId = cursorActivity.getLong(cursorActivity.getColumnIndexOrThrow("PROYECTO"));
			}
			cursorActivity.close();
		}
		return projectId;
	}
	
	/**
	 * The activity counterpart of getProjectFromIncidentId, with the same null result when no row
	 * matches.
	 */
	public static Long getProjectFromActivityId (Context context, String activityLocalId) {
		// En DB la actividad y en esta, el proyecto
		Long projectId = null;
		Cursor cursorActivity = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, 
				new String[]{"PROYECTO"}, 
				BaseColumns._ID + " = ?", new String[]{activityLocalId}, null);
		if (cursorActivity != null) {
			if (cursorActivity.moveToFirst()) {
				projectId = cursorActivity.getLong(cursorActivity.getColumnIndexOrThrow("PROYECTO"));
			}
			cursorActivity.close();
		}
		return projectId;
	}
	
	/**
	 * Kept only in process memory, so it resets when the process restarts; stopChatAlarmManager
	 * clears it so the next start registers the alarm again.
	 */
	private static boolean mAlarmRegistered = false;
	
	/**
	 * Registrar alarma del chat
	 * @param context
	 */
	public static void startChatAlarmManager(Context context) {
		Log.v("EPCTrackerUtils", "Start ChatAlarmManager");
		if (!EPCTrackerUtils.mAlarmRegistered) {
			EPCTrackerUtils.mAlarmRegistered = true;
			Intent intent = new Intent(context, XMPPService.class);
			intent.setAction(context.getString(R.string.bootAction));
			intent.putExtra(context.getString(R.string.actionXMPP), "check_and_relogin");
			// Request code 0 plus the same component, action and extra lets stopChatAlarmManager
			// rebuild a matching PendingIntent. PendingIntent matching ignores extras and flags,
			// so the action and target class are what make the later cancel work.
			PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The alarm first fires 3 * 60 * 1000 = 180000 ms (three minutes) after the current
			// elapsed time and repeats every 180000 ms. Because it uses elapsed time with wakeup,
			// wall-clock changes do not shift it and it wakes the device.
			alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+ 3 * 60 * 1000, 3 * 60 * 1000, pintent);
		}
	}
	
	/**
	 * Para el alarmManager del chat
	 * @param context
	 */
	public static void stopChatAlarmManager(Context context) {
		// Clears the flag before cancelling, so a later startChatAlarmManager call registers again
		// even if no alarm was active.
		Log.v("EPCTrackerUtils", "Stop ChatAlarmManager");
		EPCTrackerUtils.mAlarmRegistered = false;
		Intent intent = new Intent(context, XMPPService.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(context.getString(R.string.bootAction));
		intent.putExtra(context.getString(R.string.actionXMPP), "check_and_relogin");
		PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pintent);
	}

	
	/**
	 * Marks as MULTIMEDIA = 1 every document whose file extension maps to an image MIME type, or
	 * to a video MIME type when the extension is not 3gpp. Rows without either path are skipped,
	 * and no row is ever set back to 0 here.
	 */
	private static void updateMultimediaDocumentsFieldInDB(Context context) {
		Cursor cursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, new String[]{
				BaseColumns._ID, "RUTAREMOTA", "RUTADOCUMENTO"}, null, null, null);
		
		List<Long> ids = new ArrayList<Long>();
		
		if (cursor!=null) {
			String path, extension;
			while(cursor.moveToNext()) {
				
				// RUTAREMOTA takes priority; RUTADOCUMENTO is read only when the remote path is
				// null. Both are lower-cased so the extension lookup sees, for example, "jpg"
				// rather than "JPG".
				if (!cursor.isNull(cursor.getColumnIndexOrThrow("RUTAREMOTA"))) {
					path = cursor.getString(cursor.getColumnIndexOrThrow("RUTAREMOTA")).toLowerCase();
				} else if (!cursor.isNull(cursor.getColumnIndexOrThrow("RUTADOCUMENTO"))) {
					path = cursor.getString(cursor.getColumnIndexOrThrow("RUTADOCUMENTO")).toLowerCase();
				} else {
					continue;
				}
				// For "/docs/Foto.JPG" this yields "jpg", which MimeTypeMap maps to "image/jpeg",
				// so the row is selected. A path with no dot gives lastIndexOf -1, so the whole
				// path becomes the extension; a trailing dot gives an empty one, which the next
				// check skips.
				extension = path.substring(path.lastIndexOf('.')+1);
				
				if (!extension.isEmpty()) {
					String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);					
					// The && binds tighter than ||: the test is (not 3gpp AND video) OR image, all
					// guarded by the mime null check.
					if (mime != null && (!extension.equalsIgnoreCase("3gpp") && 
								mime.contains("video") || mime.contains("image"))) {
						ids.add(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
					}
				}
			}
			cursor.close();
		}
		
		// Se ha completado la lista de ID con documentos a considerar.
		if (ids.size() > 0) {
			Object[] idArray = ids.toArray();
			// Turns, for example, [3, 7, 12] into "(3, 7, 12)" so the ids can be placed straight
			// into an SQL IN clause; the ids are Longs, so the text holds digits, commas and
			// spaces only.
			String strIds =	Arrays.toString(idArray)
					.replace('[', '(').replace(']', ')');
			
			ContentValues cv = new ContentValues();
			cv.put("MULTIMEDIA", 1);
			context.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, cv, 
					BaseColumns._ID + " IN " + strIds, null);
		} 
	}
	
	/**
	 * Each block runs only when the principalview_dialog_update preference is false (it counts as
	 * true when absent) and that block's own one-time flag is still unset. The flag is then set,
	 * so each repair happens once per install. Order matters: the column is added before the
	 * multimedia update writes into it.
	 */
	public static void applySingleCriticalDBUpdates(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				context.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
				
		// Solo se realiza la actualización la primera vez que se ejecute la nueva versión.
		if (!pref.getBoolean(context.getString(R.string.principalview_dialog_update), true) && 
				!pref.getBoolean(context.getString(R.string.update_only_one_time_multimedia_column_exists), false)) {
			
			// A null projection returns every column, so a getColumnIndex of -1 means the
			// provider's document table does not yet have MULTIMEDIA.
			Cursor cursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, null, null, null, null);
			if(cursor!=null) {
				if (cursor.getColumnIndex("MULTIMEDIA") == -1) {
					cursor.close();
					// La columna no existe y no exite el campo "MULTIMEDIA".
					SQLiteDatabase epctrackerdb = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("epctracker.db"), null);
					
					/* Añadir la columna MULTIMEDIA a la tabla de documentos */
					String tabla = "ALTER TABLE DOCUMENTOS_MULTIMEDIA ADD COLUMN " + 
							"MULTIMEDIA INTEGER DEFAULT 0; ";
					// Opens the database file directly by name, bypassing the provider, to add the
					// column with a default of 0. The one-time flag below is set even when the
					// cursor was null and nothing was altered.
					epctrackerdb.execSQL(tabla);
					// las actualizaciones posteriores de datos proveen los datos válidos para la columna.
					
					epctrackerdb.close();
					
				} else {
					cursor.close();
				}
			}
			
			// Marcar la actualización como completa
			pref.edit().putBoolean(context.getString(R.string.update_only_one_time_multimedia_column_exists), true).apply();
		}
		
		// Actualizar valor para el campo MULTIMEDIA en los documentos multimedia.
		if (!pref.getBoolean(context.getString(R.string.principalview_dialog_update), true) && 
				!pref.getBoolean(context.getString(R.string.update_only_one_time_document_multimedia), false)) {
			
			// The one-time flag is set right after the call, so documents added later are not
			// re-scanned by this routine.
			updateMultimediaDocumentsFieldInDB(context);
			
			// No volver a correr el ciclo para correcciones de versiones ulteriores.
			pref.edit().putBoolean(context.getString(R.string.update_only_one_time_document_multimedia), true).apply();
		}
		
		// Actualizar campo de traducción para los estados de las entidades.
		if (!pref.getBoolean(context.getString(R.string.principalview_dialog_update), true) && 
				!pref.getBoolean(context.getString(R.string.update_only_one_time_entity_status_translation), false)) {
			
			updateEntityStatusTranslationInDB(context);
			
			// No volver a correr el ciclo para correcciones de versiones ulteriores.
			pref.edit().putBoolean(context.getString(R.string.update_only_one_time_entity_status_translation), true).apply();
		}
		
		// Borrar participantes duplicados en actividades.
		List<Long> duplicateParticipantsID = new ArrayList<Long>();
		if (!pref.getBoolean(context.getString(R.string.principalview_dialog_update), true) && 
				!pref.getBoolean(context.getString(R.string.update_only_one_time_delete_participants_activity), false)) {
					
			// Sorting by activity then user puts duplicate (activity, user) pairs next to each
			// other, which the single-pass comparison below depends on.
			Cursor cursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_NOTIFY_ACTIVITY_PARTICIPANTS, 
					new String[]{"CODUSUARIO", 
					"ACTIVIDAD__LOCAL",
					"PARTICIPANTES_ACTIVITY." + BaseColumns._ID}, null, null, 
					"ACTIVIDAD__LOCAL, CODUSUARIO");
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					Long previus_activityLID = null, previous_usuarioID = null;
					Long activityLID, usuarioID;
					do {
						usuarioID = cursor.getLong(cursor.getColumnIndexOrThrow("CODUSUARIO"));
						activityLID = cursor.getLong(cursor.getColumnIndexOrThrow("ACTIVIDAD__LOCAL"));
						
						// Only a row equal to the one just before it is collected, so the first
						// row of each run is kept. For example, (A5,U2,id10), (A5,U2,id11),
						// (A5,U3,id12) deletes only id11. The first row never matches because both
						// previous values start as null.
						if (activityLID.equals(previus_activityLID) && usuarioID.equals(previous_usuarioID)) {
							// Adicionar para elminación.
							duplicateParticipantsID.add(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
						}
						previus_activityLID = activityLID;
						previous_usuarioID = usuarioID;
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			
			// Eliminar participantes de actividad duplicados.
			if (duplicateParticipantsID.size() > 0) {
				// The same bracket-to-parenthesis trick builds the IN list. The column is
				// qualified with the table name to match the qualified _ID used in the query.
				Object[] idArray = duplicateParticipantsID.toArray();
				String strIds =	Arrays.toString(idArray)
						.replace('[', '(').replace(']', ')');
				context.getContentResolver()
					.delete(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, "PARTICIPANTES_ACTIVITY." + BaseColumns._ID + " IN " + strIds, null);
			} 

			pref.edit().putBoolean(context.getString(R.string.update_only_one_time_delete_participants_activity), true).apply();
		}
		
		// Borrar participantes duplicados en incidencias.
		duplicateParticipantsID.clear();
		// Repeats the activity duplicate sweep for incident participants. The list was cleared
		// above, so ids from the activity pass are not deleted from the incident table.
		if (!pref.getBoolean(context.getString(R.string.principalview_dialog_update), true) && 
				!pref.getBoolean(context.getString(R.string.update_only_one_time_delete_participants_incident), false)) {
					
			Cursor cursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_NOTIFY_INCIDENCE_PARTICIPANTS, 
					new String[]{"CODUSUARIO", 
					"INCIDENCIAASOCIADALOCAL",
					"PARTICIPANTESINCIDENCIA." + BaseColumns._ID},
					null, null, "INCIDENCIAASOCIADALOCAL, " + 
						"CODUSUARIO");
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					Long previus_incidentLID = null, previous_usuarioID = null;
					Long incidentLID, usuarioID;
					do {
						usuarioID = cursor.getLong(cursor.getColumnIndexOrThrow("CODUSUARIO"));
						incidentLID = cursor.getLong(cursor.getColumnIndexOrThrow("INCIDENCIAASOCIADALOCAL"));
						
						if (incidentLID.equals(previus_incidentLID) && usuarioID.equals(previous_usuarioID)) {
							// Adicionar para elminación.
							duplicateParticipantsID.add(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
						}
						previus_incidentLID = incidentLID;
						previous_usuarioID = usuarioID;
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			
			// Eliminar participantes de incidencia duplicados.
			if (duplicateParticipantsID.size() > 0) {
				Object[] idArray = duplicateParticipantsID.toArray();
				String strIds =	Arrays.toString(idArray)
						.replace('[', '(').replace(']', ')');
				context.getContentResolver()
					.delete(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, "PARTICIPANTESINCIDENCIA." + BaseColumns._ID + " IN " + strIds, null);
			} 

			pref.edit().putBoolean(context.getString(R.string.update_only_one_time_delete_participants_incident), true).apply();
		}
		
		// Actualizar los datos de los participantes de actividades que no se sepa con que actividad asociarlo.
		if (!pref.getBoolean(context.getString(R.string.principalview_dialog_update), true) && 
				!pref.getBoolean(context.getString(R.string.update_only_one_time_activity_participants_NOT_FOUND), false)) {
			
			// Borrar el valor de todos los códigos menores a cero.
			ContentValues cv = new ContentValues();
			// Negative ACTIVIDADASOCIADA values are first set to null, so the next query picks
			// them up together with the rows that were already null.
			cv.putNull("ACTIVIDADASOCIADA");
			context.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, cv,
					"ACTIVIDADASOCIADA < ?", new String[]{"0"});
			
			// Rows with no associated server activity are re-resolved from their local activity id
			// through DBActivity.lookupSourceActivity.
			Cursor cursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, 
					new String[]{BaseColumns._ID, "ACTIVIDAD__LOCAL"},
					"ACTIVIDADASOCIADA IS NULL ", null, null);

			Map<Long, Long> mapActivityRelation = new HashMap<Long, Long>();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					Long activityIDServer;
					do {
						// Ids equal to DBActivity.ACTIVITY_NOT_FOUND are left out of the map, so
						// those rows stay null. Keying by local activity id means several rows of
						// one activity produce one map entry.
						activityIDServer = DBActivity.lookupSourceActivity(context.getContentResolver(), 
								cursor.getLong(cursor.getColumnIndexOrThrow("ACTIVIDAD__LOCAL")));
						
						if (!activityIDServer.equals(DBActivity.ACTIVITY_NOT_FOUND))
							mapActivityRelation.put(
								cursor.getLong(cursor.getColumnIndexOrThrow("ACTIVIDAD__LOCAL")), 
								activityIDServer);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			
			// Modificar DB con las actividades encontradas.
			cv = new ContentValues();
			// One update per local activity writes its resolved server id to every participant row
			// with that ACTIVIDAD__LOCAL, including rows that were not null.
			for(Long localActivityID : mapActivityRelation.keySet()) {
				cv.clear();
				cv.put("ACTIVIDADASOCIADA", mapActivityRelation.get(localActivityID));
				context.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, cv,
						"ACTIVIDAD__LOCAL = ?", new String[]{localActivityID.toString()});
			}
			
			pref.edit().putBoolean(context.getString(R.string.update_only_one_time_activity_participants_NOT_FOUND), true).apply();
		}
	}

	/**
	 * Rewrites any status-table language value that starts with "espa" to "espanol", the same key
	 * the role map uses. SQLite's LIKE ignores ASCII case, so "Espa..." values are also matched.
	 * It runs once over three tables: project, activity and incidence.
	 */
	private static void updateEntityStatusTranslationInDB(Context context) {
		// Proyectos
		ContentValues cv = new ContentValues();
		cv.put("language", "espanol");
		context.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_PROJECT_STATUS, 
				cv, 
				"language LIKE 'espa%'", null);
		
		// Actividades
		cv.clear();
		cv.put("language", "espanol");
		context.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, 
				cv, 
				"language LIKE 'espa%'", null);
		
		// Incidencias
		cv.clear();
		cv.put("language", "espanol");
		context.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, 
				cv, 
				"language LIKE 'espa%'", null);
	}
}
