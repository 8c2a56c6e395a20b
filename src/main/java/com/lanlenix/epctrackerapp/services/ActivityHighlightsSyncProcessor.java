/*
 * Sends this device's changed activity highlights to the server and writes the server's highlight
 * changes back into the local content provider. syncHighlights serializes the changed highlights
 * to JSON and POSTs them together with two sync cursors from SharedPreferences and the page size.
 * On a 200 response, updateContentProvider inserts or updates each returned highlight, sets the
 * highlight flag on the matching local activity, and moves the cursors forward. The callback then
 * gets the status code, or HTTP_NEXT_PAGE when a full page came back so the caller can ask for the
 * next one.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Actividaddestacada;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTHighlightedList;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBActivityHighlighted;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Performs the synchronization of the activities highlights system.
 * 
 */
class ActivityHighlightsSyncProcessor {

	/** Tag used for logging debug messages */
	private static final String TAG = "ActHighSyncProcessor";

	/** The context of the application */
	private Context mContext;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The application context
	 */
	ActivityHighlightsSyncProcessor(Context context) {
		Log.v(TAG, "ActivityHighlightsSyncProcessor");
		this.mContext = context;
	}

	/**
	 * Synchronizes the devices activity highlights system with the server. This
	 * method will look for new activities that have to be send to the server
	 * and new highlighted activities changes in the server and reflect them in
	 * the local database.
	 * 
	 * @param callback
	 *            The object that will process the result.
	 */
	void syncHighlights(final IRESTBaseCallback callback) {
		Log.v(TAG, "syncHighlights");
		List<Actividaddestacada> highlightedActivities = DBMapper.getUpdatedHighlightedActivities(mContext);
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		// Null fields and null map values are left out of the JSON, so only set properties reach
		// the server.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		StringWriter writer = new StringWriter();
		if (mapper.canSerialize(Actividaddestacada.class)) {
			try {
				// With nothing to send the writer stays empty, and the "highlights" parameter is
				// left out below, so the request carries only cursors and page size.
				if (highlightedActivities != null
						&& highlightedActivities.size() > 0)
					mapper.writeValue(writer, highlightedActivities);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "writer.toString(): " + writer.toString());
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		SharedPreferences prefs = this.mContext.getSharedPreferences(
				mContext.getString(R.string.PREFERENCES_EPCTRACKER),
				Context.MODE_PRIVATE);

		if (highlightedActivities != null
				&& highlightedActivities.size() > 0)
			params.add(new BasicNameValuePair("highlights", writer.toString()));
		// The stored cursor is a string of epoch milliseconds, and it defaults to "0" when no sync
		// has stored one yet.
		params.add(new BasicNameValuePair(
				"last_sync",
				prefs.getString(
						this.mContext.getString(R.string.last_update_highlights), "0")));
		params.add(new BasicNameValuePair(
				"last_id",
				prefs.getString(
						this.mContext.getString(R.string.last_update_highlights_sent_id), "0")));
		// The same page size is used later as the threshold that decides whether another page is
		// requested.
		params.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));
		Log.d(TAG, "params = " + params.toString());

		Map<String, List<String>> requestProperties = new HashMap<String, List<String>>();
		List<String> listValues = new ArrayList<String>();
		listValues.add("application/json");
		requestProperties.put("Accept", listValues);
		List<String> listValuesContentType = new ArrayList<String>();
		listValuesContentType.add("application/json");
		requestProperties.put("Content-type", listValuesContentType);
		RESTMethodResult<RESTHighlightedList> result = RESTMethodFactory.getInstance(
				this.mContext)
				.getRestMethod(
						EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_HIGHLIGHTED,
						RESTMethods.POST, requestProperties, params,
						null).execute(this.mContext);
		Log.d(TAG, "syncHighligths result code = " + result.getStatusCode());
		int newActivities = 0;
		// Only a 200 response touches local data, and newActivities is the full list size,
		// including entries skipped as null.
		if (result.getStatusCode() == 200)
			newActivities = this.updateContentProvider(result);
		// A -1 status is reported to the callback as 200.
		if (result.getStatusCode() == -1)
			callback.send(200);
		else {
			// With a page size of 50, receiving 50 items sends HTTP_NEXT_PAGE, while 49 passes the
			// plain 200 through.
			if (result.getStatusCode() == 200
					&& newActivities >= EPCTrackerUtils.HTTP_PAGE_SIZE)
				callback.send(EPCTrackerUtils.HTTP_NEXT_PAGE);
			else {
				callback.send(result.getStatusCode());
			}
		}
	}

	/**
	 * Updates the Content Provider with new highlighted activities synced from
	 * the server.
	 * 
	 * @param result
	 *            The result obtained from the server.
	 * @return The number of results obtained.
	 */
	private int updateContentProvider(
			RESTMethodResult<RESTHighlightedList> result) {
		// Long.valueOf throws NumberFormatException if the stored cursor is not numeric.
		Long lastUpdate = Long.valueOf(mContext.getSharedPreferences(
				mContext.getString(R.string.PREFERENCES_EPCTRACKER),
				Context.MODE_PRIVATE).getString(
				this.mContext.getString(R.string.last_update_highlights), "0"));
		// Starting at -1 lets the timestamp of any echoed item exceed it.
		Long lastSent = -1L;
		// Zero means no server-originated item was seen, and then the sent-id preference is left
		// unchanged.
		Long lastSentId = 0L;
		int newData = 0;
		int resultSize = 0;
		ContentResolver cr = this.mContext.getContentResolver();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		if (result == null)
			return newData;
		if (result.getResource() == null)
			return newData;
		try {
			List<Actividaddestacada> highlightedActivities = result
					.getResource().getHighlitedActivities();
			resultSize = highlightedActivities.size();
			for (Actividaddestacada actHighlighted : highlightedActivities) {
				if (actHighlighted != null
						&& actHighlighted.getActividad() != null) {
					ContentValues cv = this.getHighlightedActivitiesValuesFromObject(actHighlighted);
					// Items that carry a mobile id are matched by that id. Items without one are
					// looked up by their server code and drive the update and id cursors.
					Long id = actHighlighted.getCodDestacadoMovil();
					if (id == null) {
						id = DBActivityHighlighted
								.lookUpForRawHighlight(
										this.mContext.getContentResolver(),
										actHighlighted.getCodDestacado());
						// For example, if the stored cursor is 1000 and an item is dated 1500,
						// lastUpdate becomes 1500, and a later item dated 1200 leaves it at 1500.
						if (actHighlighted.getFechaActualizacion() != null
								&& lastUpdate < actHighlighted
										.getFechaActualizacion().getTime()) {
							lastUpdate = actHighlighted
									.getFechaActualizacion().getTime();
						}
						// This takes the code of the last such item in list order, not the largest
						// code.
						lastSentId = actHighlighted.getCodDestacado();
					} else if (actHighlighted.getFechaActualizacion() != null
							&& lastSent < actHighlighted
									.getFechaActualizacion().getTime()) {
						lastSent = actHighlighted.getFechaActualizacion()
								.getTime();
					}
					long idAct = DBActivity.lookupRawActivity(
							this.mContext.getContentResolver(),
							actHighlighted.getActividad().getCodActividad());
					// The activity's highlight flag is set only when the activity already exists
					// locally; otherwise only the highlight row is written.
					if (idAct != DBActivity.ACTIVITY_NOT_FOUND)
						DBActivity
								.setHighlightedActivity(
										this.mContext.getContentResolver(),
										idAct, actHighlighted.isDestacado());
					// Unmatched rows are inserted at once, one by one, while matches are collected
					// for the batch after the loop, so the inserts stay in place even if the batch
					// fails.
					if (id.equals(DBActivityHighlighted.RAW_ACTIVITY_HIGHLIGHTED_NOT_FOUND))
						this.mContext.getContentResolver().insert(
								EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_HIGHLIGHTED,
								cv);
					else {
						ContentProviderOperation op = ContentProviderOperation
								.newUpdate(
										ContentUris
												.withAppendedId(
														EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_HIGHLIGHTED,
														id)).withValues(cv)
								.withYieldAllowed(true).build();
						ops.add(op);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return newData;
		}
		try {
			// Errors here return 0 before the cursors below are advanced.
			cr.applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", ops);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return 0;
		}

		// The block is skipped only when both values are -1, and lastUpdate starts from the stored
		// cursor, which defaults to 0.
		if (lastUpdate != -1 || lastSent != -1) {
			SharedPreferences prefs = this.mContext.getSharedPreferences(
					mContext.getString(R.string.PREFERENCES_EPCTRACKER),
					Context.MODE_PRIVATE);
			Long oldSent = Long.valueOf(prefs.getString(
					this.mContext
							.getString(R.string.last_update_highlights_sent),
					"0"));
			// The sent cursor only ever moves forward.
			if (lastSent > oldSent)
				prefs.edit()
						.putString(
								this.mContext
										.getString(R.string.last_update_highlights_sent),
								lastSent.toString()).apply();
			// For example, with a page size of 50, 10 items, lastUpdate 1000 and lastSent 1800,
			// lastUpdate becomes 1800. On a full page the update cursor is kept as it is, so later
			// pages are still fetched from it.
			if (resultSize < EPCTrackerUtils.HTTP_PAGE_SIZE && lastUpdate < lastSent)
				lastUpdate = lastSent;
			if (lastSentId != 0L)
				prefs.edit()
						.putString(
								this.mContext
										.getString(R.string.last_update_highlights_sent_id),
								lastSentId.toString()).apply();
			// The update cursor is written on each pass through this block, even when unchanged.
			prefs.edit()
					.putString(
							this.mContext
									.getString(R.string.last_update_highlights),
							lastUpdate.toString()).apply();
		}
		// The caller compares this count with the page size to decide on paging.
		return resultSize;
	}

	/**
	 * Creates a ContentValues object with the information of an highlighted activity.
	 * 
	 * @param highlighted
	 *            The object containing the information that will be inserted
	 *            into the ContentValues object.
	 * @return The ContentValues object filled with the information of an
	 *         activity.
	 */
	private ContentValues getHighlightedActivitiesValuesFromObject(
			Actividaddestacada highlighted) {
		ContentValues cv = new ContentValues();
		// The boolean is stored as 1 or 0.
		cv.put("DESTACADO",
				highlighted.isDestacado() ? 1 : 0);
		cv.put("SOURCE_ID",
				highlighted.getCodDestacado());
		cv.put("ACTIVIDAD_SOURCE",
				highlighted.getActividad().getCodActividad());
		Long idActividad = DBActivity.lookupRawActivity(this.mContext.getContentResolver(), 
				highlighted.getActividad().getCodActividad());
		// ACTIVIDAD_LOCAL is left out of the values when the activity is not stored locally.
		if (!idActividad.equals(DBActivity.ACTIVITY_NOT_FOUND))
			cv.put("ACTIVIDAD_LOCAL",
					idActividad);
		cv.put("USUARIO",
				highlighted.getUsuario().getIdUsuario());
		// The row is written as not dirty because its content came from the server.
		cv.put("DIRTY", 0);
		return cv;
	}
}
