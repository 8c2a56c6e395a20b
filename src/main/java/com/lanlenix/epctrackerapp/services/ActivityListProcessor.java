package com.lanlenix.epctrackerapp.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lanlenix.epctrackerapp.entities.Actividad;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTActivityList;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBEmplacement;
import com.lanlenix.epctrackerapp.utils.DateFormat;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Processor to obtain and process the list of activities associate to a user
 * 
 */
public class ActivityListProcessor {

	/** Tag used to log debug messages */
	protected static final String TAG = "ActivityListProcessor";
	/** The application context */
	private Context mContext;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The application context.
	 */
	public ActivityListProcessor(Context context) {
		Log.v(TAG, "ActivityListProcessor");
		this.mContext = context;
	}

	/**
	 * Obtains the activities of a user and updates the content provider with
	 * them.
	 * 
	 * @param callback
	 *            Class that will handle the obtained response.
	 */
	void getActivityList(final IRESTBaseCallback callback) {
		Log.v(TAG, "getActivityList");

		RESTMethodResult<RESTActivityList> result = RESTMethodFactory.getInstance(
				this.mContext).getRestMethod(
				EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
				RESTMethods.GET, null, null, null)
				.execute(this.mContext);

		Log.d(TAG, "getActivityList result code = " + result.getStatusCode());
		// Runs for every status. It returns early when there is no result or resource.
		this.updateContentProvider(result);
		// A status of -1 is reported to the callback as 200.
		if (result.getStatusCode() == -1)
			callback.send(200);
		else {
			callback.send(result.getStatusCode());
		}
	}

	/**
	 * Updates the ActivityProvider with the activities received from the
	 * server.
	 * 
	 * @param result
	 *            The result obtained from the server.
	 */
	private void updateContentProvider(RESTMethodResult<RESTActivityList> result) {
		// Collects every server id seen. Local activities not in this set are deleted afterwards.
		Set<Long> activitiesId = new HashSet<Long>();
		if (result == null)
			return;
		if (result.getResource() == null)
			return;
		try {
			List<Actividad> activityList = result.getResource()
					.getActivityList();
			for (Actividad activity : activityList) {
				long id = activity.getCodActividad();
				// Entries with code -1 are neither stored nor kept, so a local row with _id -1 is
				// removed.
				if (id != -1) {
					activitiesId.add(id);
					if (!this.activityExists(id)) {
						Log.d(TAG, "ANADIENDO ACTIVIDAD CON id= " + id);
						ContentValues cv = new ContentValues();
						// The server code becomes the local _id. activityExists and the update
						// below rely on that match.
						cv.put("_id", id);
						if (activity.getUsuarioByCodUsuarioCreador() != null)
							cv.put("CREADOR", activity
									.getUsuarioByCodUsuarioCreador()
									.getIdUsuario());
						if (activity.getUsuarioByCodUsuarioResponsable() != null)
							cv.put("RESPONSABLE",
									activity.getUsuarioByCodUsuarioResponsable()
											.getIdUsuario());
						if (activity.getDepartamento() != null)
							cv.put("DEPARTAMENTO",
									activity.getDepartamento()
											.getNombreDepartamento());
						// FECHAREGISTRO receives the update date, and the creation-date column
						// receives getFechaRegistro().
						cv.put("FECHAREGISTRO",
								DateFormat.getMilisegundos(activity
										.getFechaActualizacion()));
						cv.put(DBActivity.COLUMN_ACTIVITY_CREATION_DATE,
								DateFormat.getMilisegundos(activity
										.getFechaRegistro()));
						cv.put("NOMBREACTIVIDAD",
								activity.getTituloActividad());
						if (activity.getEstadoactividad() != null)
							cv.put("ESTADO", activity
									.getEstadoactividad().getCodEstado());
						cv.put("FECHAINICIO",
								DateFormat.getMilisegundos(activity
										.getFechaInicio()));
						cv.put("FECHAFIN",
								DateFormat.getMilisegundos(activity
										.getFechaFin()));
						cv.put("COMENTARIO",
								activity.getDescripcion());
						cv.put("MENSAJESPENDIENTES", 0);
						cv.put("FLAGBORRADO",
								activity.getBorrado());
						if (activity.getEmplazamiento() != null)
							cv.put("EMPLAZAMIENTO", 
									DBEmplacement.lookupRawEmplacement(mContext.getContentResolver(),
											activity.getEmplazamiento().getCodEmplazamiento()));
						this.mContext.getContentResolver().insert(
								EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
								cv);
					} else {
						// Updates leave FECHAINICIO, MENSAJESPENDIENTES and EMPLAZAMIENTO as
						// stored, so the local pending-message count survives a refresh.
						ContentValues cv = new ContentValues();
						if (activity.getUsuarioByCodUsuarioCreador() != null)
							cv.put("CREADOR",
									activity.getUsuarioByCodUsuarioCreador()
											.getIdUsuario());
						if (activity.getUsuarioByCodUsuarioResponsable() != null)
							cv.put("RESPONSABLE",
									activity.getUsuarioByCodUsuarioResponsable()
											.getIdUsuario());
						if (activity.getDepartamento() != null)
							cv.put("DEPARTAMENTO",
									activity.getDepartamento()
											.getNombreDepartamento());
						cv.put("FECHAREGISTRO",
								DateFormat.getMilisegundos(activity
										.getFechaActualizacion()));
						cv.put(DBActivity.COLUMN_ACTIVITY_CREATION_DATE,
								DateFormat.getMilisegundos(activity
										.getFechaRegistro()));
						cv.put("NOMBREACTIVIDAD",
								activity.getTituloActividad());
						if (activity.getEstadoactividad() != null)
							cv.put("ESTADO", activity
									.getEstadoactividad().getCodEstado());
						cv.put("FECHAFIN",
								DateFormat.getMilisegundos(activity
										.getFechaFin()));
						cv.put("COMENTARIO",
								activity.getDescripcion());
						cv.put("FLAGBORRADO",
								activity.getBorrado());
						this.mContext
								.getContentResolver()
								.update(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
										cv, "_id = "
												+ id, null);
					}
				}
			}
		} catch (IOException e) {
			// If reading the list fails, the set holds only the ids seen so far, so the deletion
			// pass below is skipped.
			e.printStackTrace();
			return;
		}
		/* Removing deleted activities */
		Set<Long> savedActivitiesId = this.getActivitiesId();
		// Null means the query failed, and nothing is deleted.
		if (savedActivitiesId != null) {
			savedActivitiesId.removeAll(activitiesId);
			if (savedActivitiesId.size() > 0)
				this.removeActivities(savedActivitiesId);
		}
	}

	/**
	 * Checks if there is an activity with the received id in the local
	 * database.
	 * 
	 * @param id
	 *            The id of the query activity.
	 * @return True if the activity is in the database, false otherwise.
	 */
	private boolean activityExists(long id) {
		String selection = "_id = " + id;
		Cursor cursor = this.mContext.getContentResolver().query(
				EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
				new String[] {"_id"}, selection,
				null, null);
		// The cursor is closed on both the found and not-found paths.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	/**
	 * Gets the id of the saved activities.
	 * 
	 * @return A Set<Long> with the ids of the saved activities, or null if
	 *         the query failed.
	 */
	private Set<Long> getActivitiesId() {
		Set<Long> activitiesId = new HashSet<Long>();
		Cursor cursor = this.mContext.getContentResolver().query(
				EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
				new String[] {"_id"}, null,
				null, null);
		if (cursor != null) {
			// On an empty cursor, moveToFirst leaves it after the last row, so an empty set is
			// returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int index = cursor
						.getColumnIndexOrThrow("_id");
				activitiesId.add(cursor.getLong(index));
				cursor.moveToNext();
			}
			cursor.close();
			return activitiesId;
		}
		return null;
	}

	/**
	 * Removes a list of activities from the device's database.
	 * 
	 * @param ids
	 *            The ids of the activites to be removed
	 */
	private void removeActivities(Set<Long> ids) {
		StringBuilder idsList = new StringBuilder("_id IN (");
		for (Long id : ids) {
			idsList.append(id.longValue());
			idsList.append(",");
		}
		// Drops the trailing comma. For ids {4,7} the clause becomes "_id IN (4,7);". The set must
		// not be empty, or the "(" would be cut instead.
		String temp = idsList.substring(0, idsList.length() - 1) + ");";
		this.mContext.getContentResolver().delete(
				EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, temp, null);
	}

}
