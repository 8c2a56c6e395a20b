/*
 * Fetches a newly created incidence from the web server by its server id and stores it, with its
 * participants, documents and comments, in the app's local tables through the content provider.
 * getNewIncident sends the locally mapped incidence as JSON on a GET request and, on status 200,
 * hands the parsed result to updateContentProvider before reporting the status to the callback.
 * updateContentProvider runs addIncidentInfo first; it finds or inserts the local incidence row,
 * stores that row id in mLocalIncidentId and returns whether the row already existed. That flag
 * decides whether child rows are inserted directly or first looked up for update, and the
 * ContentValues builders copy mLocalIncidentId into each child's local link column.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Comentariosincidencia;
import com.lanlenix.epctrackerapp.entities.Documentomultimediaincidencia;
import com.lanlenix.epctrackerapp.entities.Incidencia;
import com.lanlenix.epctrackerapp.entities.Participantesincidencia;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTNewIncident;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBDocument;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsIncidence;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Esta clase obtiene los datos de una nueva incidencia, una vez obtenidos los
 * datos se guardan en la BBDD de la aplicación haciendo uso de su
 * ContentProvider.
 * 
 * @see EPCTrackerContentProvider
 * 
 */

public class NewIncidentProcessor {

	protected final static String TAG = "NewIncidentProcessor";
	private Context mContext;
	/**
	 * Server id of the incidence, appended to the incidence URI for the REST call and passed to
	 * DBMapper to build the request body.
	 */
	private long mIncidentId;
	/**
	 * Local row id of the incidence, set only by addIncidentInfo; it keeps the Java default 0
	 * until then, and the child ContentValues builders read it.
	 */
	private long mLocalIncidentId;

	/**
	 * Leaves mLocalIncidentId unset, so addIncidentInfo must run before any child row is built.
	 */
	NewIncidentProcessor(Context context, long incidentId) {
		Log.v(TAG, "NewIncidentProcessor");
		mContext = context;
		mIncidentId = incidentId;
	}

	/**
	 * Este método usa el componente RESTMethod para obtener los datos
	 * de la nueva incidencia añadida en el servidor web, una vez obtenidos
	 * serán insertados en la BBDD de la aplicación.
	 * 
	 * @param callback
	 */
	void getNewIncident(IRESTBaseCallback callback) {
		Log.v(TAG, "getNewIncident");
		// Builds the request entity for mIncidentId from local data; the null checks below let the
		// request still go out without a body parameter when nothing is returned.
		Incidencia incidencia = DBMapper.getNewIncident(mIncidentId);
		ObjectMapper mapperJSON = new ObjectMapper();
		// Null map values and null fields are dropped from the JSON, so only fields that are set
		// reach the server.
		mapperJSON.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		mapperJSON.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		StringWriter writer = new StringWriter();

		// An IOException while writing is only printed, and the request still goes out carrying
		// whatever the writer holds.
		if (mapperJSON.canSerialize(Incidencia.class)) {
			try {
				if (incidencia != null) {
					mapperJSON.writeValue(writer, incidencia);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "writer.toString(): " + writer.toString());

		}

		// With a null incidencia the list stays empty and the GET is sent with no "incident"
		// parameter.
		List<NameValuePair> additionalQueryParams = new ArrayList<NameValuePair>();
		if (incidencia != null) {
			additionalQueryParams.add(new BasicNameValuePair("incident", writer
					.toString()));
		}
		final RESTMethodFactory restMethodFactory = RESTMethodFactory
				.getInstance(mContext);

		// The REST method is chosen from the incidence URI with the server id appended, e.g. id 42
		// gives CONTENT_URI_INCIDENCE/42, together with the GET verb, and is executed
		// synchronously on the caller's thread.
		RESTMethodResult<RESTNewIncident> result = restMethodFactory
				.getRestMethod(ContentUris.withAppendedId(
						EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
						mIncidentId), RESTMethods.GET, null,
						additionalQueryParams, null)
				.execute(mContext);
		// Only a 200 response writes to the local database; any other status goes straight to the
		// callback.
		if (result.getStatusCode() == 200) {
			updateContentProvider(result);
		}
		// A status of -1 is reported to the callback as 200, so the caller sees success; every
		// other code, 200 included, is passed on unchanged.
		if (result.getStatusCode() == -1) {
			callback.send(200);
		} else {
			callback.send(result.getStatusCode());
		}
	}

	/**
	 * Este método analiza la respuesta de la llamada REST y guarda en la base
	 * de datos interna (BBDD de la applicación) los datos correspondientes.
	 * 
	 * @param result
	 */
	public void updateContentProvider(
			RESTMethodResult<RESTNewIncident> result) {
		// A null result or a result with no resource writes nothing.
		if (result != null && result.getResource() != null) {
			RESTNewIncident newIncident = result.getResource();
			List<Documentomultimediaincidencia> documentoIncidenciaList = null;
			List<Participantesincidencia> participanteIncidenciaList = null;
			Incidencia incidencia = null;
			List<Comentariosincidencia> comentIncidenceList = null;

			try {
				// The getters run in order and any one can throw; the first failure leaves that
				// list and every later one null, so they are skipped below while earlier ones are
				// still written. E.g. a comment parse error also leaves the documents list null,
				// yet the incidence and its participants are saved.
				incidencia = newIncident.getNewIncidentInfo();
				participanteIncidenciaList = newIncident
						.getNewIncidentParticipants();
				comentIncidenceList = newIncident.getNewIncidentComments();
				documentoIncidenciaList = newIncident.getNewIncidentDocuments();

			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}

			// addIncidentInfo has to run before any child list is written, because it sets
			// mLocalIncidentId, which the participant, document and comment builders copy into
			// their local link columns. Its result is true when the incidence was already found
			// locally by its server id or the server echoed its mobile id.
			if (incidencia != null && incidencia.getCodIncidencia() != null) {
				boolean UPDATE_INCIDENCE = addIncidentInfo(incidencia);
				// Each child list is written only when it is non-null and non-empty, always in the
				// order participants, documents, comments, and each receives the same existence
				// flag.
				if (participanteIncidenciaList != null
						&& participanteIncidenciaList.size() > 0) {
					addIncidentParticipants(participanteIncidenciaList,
							UPDATE_INCIDENCE);
				}
				if (documentoIncidenciaList != null
						&& documentoIncidenciaList.size() > 0) {
					addIncidentDocuments(documentoIncidenciaList,
							UPDATE_INCIDENCE);
				}
				if (comentIncidenceList != null && comentIncidenceList.size() > 0) {
					addIncidentComments(comentIncidenceList, UPDATE_INCIDENCE);
				}
			}
		}

	}

	/**
	 * Inserta/actualiza los participantes de la incidencia.
	 * 
	 * @param participanteIncidenciaList
	 * @param hasIncidence
	 */
	private void addIncidentParticipants(
			List<Participantesincidencia> participanteIncidenciaList,
			boolean hasIncidence) {
		// Null entries in the list are skipped.
		for (Participantesincidencia participant : participanteIncidenciaList) {

			if (participant != null) {
				// The values already carry INCIDENCIAASOCIADALOCAL from mLocalIncidentId when the
				// participant names its server incidence.
				ContentValues participanteValues = getParticipantsIncidenceContentValuesFromObject(participant);

				// For an incidence just inserted, every participant is inserted as new without any
				// lookup.
				if (!hasIncidence) {

					participanteValues.put("PART_INC_NEW", 1);
					Log.d(TAG, "Inserting new participante locally");
					mContext.getContentResolver().insert(
							EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE,
							participanteValues);
					continue;
				}

				Long part_inc_comment_id;
				// An id echoed back by the server for a row created on this device is trusted as
				// the local row id; otherwise the local row is searched for by the participant's
				// server id.
				part_inc_comment_id = participant
						.getCodParticipantesIncidenciaMovil();
				if (part_inc_comment_id == null) {
					part_inc_comment_id = DBParticipantsIncidence
							.lookupRawIncParticipant(
									mContext.getContentResolver(),
									participant
											.getCodParticipantesIncidencia());
				}

				// -1 means the participant was not found locally
				if (part_inc_comment_id.longValue() == -1L) {
					Uri uri = EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE;
					participanteValues.put("PART_INC_NEW", 1);
					Log.d(TAG, "Inserting new participante locally");
					mContext.getContentResolver().insert(uri,
							participanteValues);
				} else {
					Log.d(TAG,
							"Updating participante locally con id local = "
									+ part_inc_comment_id);
					Uri uri = ContentUris
							.withAppendedId(
									EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE,
									part_inc_comment_id);
					// Updated rows are marked with PART_INC_UPDATED and PART_INC_NEW is not in
					// these values.
					participanteValues.put("PART_INC_UPDATED", 1);
					mContext.getContentResolver().update(uri,
							participanteValues, null, null);
				}
			}
		}
	}

	/**
	 * Inserta/actualiza los documentos de la incidencia.
	 * 
	 * @param documentoIncidenciaList
	 * @param hasIncidence
	 */
	private void addIncidentDocuments(
			List<Documentomultimediaincidencia> documentoIncidenciaList,
			boolean hasIncidence) {
		// Becomes true as soon as one non-null document is handled, so a list of only null entries
		// raises no notification.
		boolean alert = false;
		for (Documentomultimediaincidencia document : documentoIncidenciaList) {

			if (document != null) {
				ContentValues documentValues = getDocumentIncidenceContentValuesFromObject(document);
				alert = true;
				if (!hasIncidence) {
					// New documents are inserted flagged as new with FLAGDOCUMENTOOFFLINE 0.
					documentValues.put("DOCUNUEVO", 1);

					documentValues.put("FLAGDOCUMENTOOFFLINE", 0);
					Log.d(TAG, "Inserting values in CONTENT_URI_DOCUMENT = "
							+ documentValues.keySet());
					mContext.getContentResolver().insert(
							EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
							documentValues);
					continue;
				}

				// Resolves the local row the same way as participants, with the lookup limited to
				// incident documents.
				Long local_document_id = document.getCodDocumentoMovil();
				if (local_document_id == null) {
					local_document_id = DBDocument.lookupRawDocument(
							mContext.getContentResolver(),
							document.getCodDocumento(),
							DBDocument.DocumentEntity.INCIDENT_DOCUMENT);
				}

				/*
				 * If Document NOT found on our local DB, insert this document.
				 */
				if (local_document_id.longValue() == DBDocument.RAW_DOCUMENT_NOT_FOUND.longValue()) {
					Uri uri = EPCTrackerContentProvider.CONTENT_URI_DOCUMENT;
					documentValues.put("DOCUNUEVO", 1);
					documentValues.put("FLAGDOCUMENTOOFFLINE", 0);
					Log.d(TAG, "Inserting values in CONTENT_URI_DOCUMENT = "
							+ documentValues.keySet());
					mContext.getContentResolver().insert(uri, documentValues);
				} else {
					Uri uri = ContentUris.withAppendedId(
							EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
							local_document_id);
					// Existing documents are updated with DOCUNUEVO cleared, and
					// FLAGDOCUMENTOOFFLINE is not in these values.
					documentValues.put("DOCUNUEVO", 0);
					mContext.getContentResolver().update(uri, documentValues,
							null, null);
				}

			}

		}
		if (alert) {
			// The document notification is raised only when the "logged" preference is true; a
			// missing preference counts as false.
			SharedPreferences settings = mContext.getSharedPreferences(
					mContext.getString(R.string.PREFERENCES_EPCTRACKER),
					Context.MODE_PRIVATE);
			if (settings.getBoolean(mContext.getString(R.string.logged), false))
				EPCTrackerNotificationManager
						.generateNotificationNewDocumentIncidence(mContext,
								true);
		}
	}

	/**
	 * Inserta/actualiza los comentarios de la incidencia.
	 * 
	 * @param comentarioIncidenciaList
	 * @param hasIncidence
	 */
	private void addIncidentComments(
			List<Comentariosincidencia> comentarioIncidenciaList,
			boolean hasIncidence) {
		// Null entries in the list are skipped.
		for (Comentariosincidencia comment : comentarioIncidenciaList) {

			if (comment != null) {
				ContentValues commentValues = getCommentIncidentContentValuesFromObject(comment);

				// If incidence has not been previously inserted
				if (!hasIncidence) {

					commentValues.put(
							DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW,
							1);
					Log.d(TAG,
							"Inserting values in CONTENT_URI_INCIDENCE_COMMENT = "
									+ commentValues.keySet());
					mContext.getContentResolver().insert(
							EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT,
							commentValues);
					continue;
				}

				Long local_comment_id;

				// Comments are always looked up by their server id; unlike participants and
				// documents, no echoed mobile id is checked first.
				local_comment_id = DBIncidenceComment.lookupRawComment(
						mContext.getContentResolver(),
						comment.getCodComentario());
				Log.d(TAG, "local_comment_id lookupRawComment = "
						+ local_comment_id);

				if (local_comment_id.longValue() == DBIncidenceComment.RAW_COMMENT_NOT_FOUND.longValue()) {
					commentValues.put(
							DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW,
							1);
					Log.d(TAG,
							"Inserting values in CONTENT_URI_INCIDENCE_COMMENT = "
									+ commentValues.keySet());
					mContext.getContentResolver().insert(
							EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT,
							commentValues);
				} else {
					Uri uri = ContentUris
							.withAppendedId(
									EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT,
									local_comment_id);
					// Updated comments get NEW set to 0 and UPDATED set to 1.
					commentValues.put(
							DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW,
							0);
					commentValues.put(
							DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_UPDATED,
							1);
					mContext.getContentResolver().update(uri, commentValues,
							null, null);
				}
			}
		}

		// Runs after the loop whatever it wrote, so the comment notification is raised even when
		// every entry was null, provided the "logged" preference is true.
		SharedPreferences settings = mContext.getSharedPreferences(
				mContext.getString(R.string.PREFERENCES_EPCTRACKER),
				Context.MODE_PRIVATE);
		if (settings.getBoolean(mContext.getString(R.string.logged), false))
			EPCTrackerNotificationManager.generateNotificationForActivityComments(
					mContext, true);
	}

	/**
	 * Inserta/actualiza los datos principales de la incidencia, tipo, estado,
	 * proyecto, responsable, etc...
	 * 
	 * @param incidencia
	 */
	private boolean addIncidentInfo(Incidencia incidencia) {
		// Check what info our ContentProvider has about the incidence
		Long global_incidence_id = incidencia.getCodIncidencia();
		// A non-null mobile id means the server is echoing an incidence that was created on this
		// device.
		Long local_incidence_id = incidencia.getCodIncidenciaMovil();

		Uri uriIncidentId = null;

		// Looks up the local row by server id; this runs even when a mobile id is present, and its
		// result is then used only for the existence flag.
		Long raw_incident = DBIncidence.lookupRawIncident(
				mContext.getContentResolver(), global_incidence_id);

		// This flag is true when the server echoes a mobile id or the server-id lookup finds the
		// incidence. When it is false, every participant, document and comment is inserted without
		// looking it up.
		boolean existsLocalRawIncident = local_incidence_id != null || !raw_incident
				.equals(DBIncidence.INCIDENT_NOT_FOUND);

		// The echoed mobile id takes priority over the server-id lookup, e.g. mobile id 7 and
		// lookup result 12 give row 7; when neither exists, Uri.EMPTY marks the incidence for
		// insertion.
		if (local_incidence_id != null) {
			uriIncidentId = ContentUris.withAppendedId(
					EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_ID,
					local_incidence_id);
			Log.d(TAG, "Incidencia actualizada por nosotros id del servidor = "
					+ global_incidence_id
					+ " ya deberia de existir en el movil con id = "
					+ local_incidence_id + ". Uri obtenido = " + uriIncidentId);
			mLocalIncidentId = local_incidence_id;

		} else if (existsLocalRawIncident) {
			Log.d(TAG, "Incidencia del servidor (" + global_incidence_id
					+ ")  ya existe en el movil con id = " + raw_incident);
			uriIncidentId = ContentUris.withAppendedId(
					EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_ID,
					raw_incident);
			mLocalIncidentId = raw_incident;
		} else {
			uriIncidentId = Uri.EMPTY;
			Log.w(TAG,
					"No se ha encontrado la incidencia con source id = "
							+ global_incidence_id + ". Luego se insertara.");
		}

		// GENERALTIMESTAMP is set to the current time on both the insert and the update path.
		ContentValues incidentValues = getIncidentContentValuesFromObject(incidencia);
		incidentValues.put("GENERALTIMESTAMP", System.currentTimeMillis());

		if (uriIncidentId.equals(Uri.EMPTY)) {

			// Boolean.TRUE.equals treats a null flag as not deleted, so only an incidence
			// explicitly marked deleted is inserted without the new and updated flags.
			if (!Boolean.TRUE.equals(incidencia.getBorrado())) {
				incidentValues.put("FLAGNUEVO", 1);
				incidentValues.put("FLAGACTUALIZADO", 1);
				incidentValues.put("FLAGACTUALIZADOPROPIO", 1);
			}

			// The pending-messages counter starts at 0, and only on insertion.
			incidentValues.put("MENSAJESPENDIENTES", 0);

			Uri insertedIncidenceInfo = mContext.getContentResolver().insert(
					EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
					incidentValues);

			// The provider returns a URI ending in the new row id, e.g. ".../35" gives
			// mLocalIncidentId 35 and lastPath "35".
			String lastPath = insertedIncidenceInfo.getLastPathSegment();
			mLocalIncidentId = Long.parseLong(lastPath);

			// Link records that point to this incidence by server id to its new local id
			ContentValues activityRelatedValues = new ContentValues();
			// Activities that reference this incidence by its server id in CODINCIDENCIAASOCIADA
			// receive the new local id in CODINCIDENCIAASOCIADALOCAL.
			activityRelatedValues.put("CODINCIDENCIAASOCIADALOCAL",
					lastPath);
			mContext.getContentResolver()
					.update(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
							activityRelatedValues, "CODINCIDENCIAASOCIADA = ?",
							new String[] { incidencia.getCodIncidencia()
									.toString() });

			// Clearing before each reuse keeps a column meant for one table out of the next
			// update, since each table names its link columns differently.
			activityRelatedValues.clear();
			// In documents the local link column is CODINCIDENCIAASOCIADA and the server id is
			// matched in CODINCIDENCIAASOCIADASOURCE.
			activityRelatedValues.put("CODINCIDENCIAASOCIADA",
					lastPath);
			mContext.getContentResolver()
					.update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
							activityRelatedValues, "CODINCIDENCIAASOCIADASOURCE = ?",
							new String[] { incidencia.getCodIncidencia()
									.toString() });

			activityRelatedValues.clear();
			// Comments store the local id in their associated-incidence column and match the
			// server id in CODINCIDENCIAASOCIADA_SOURCEID.
			activityRelatedValues.put(
					DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE,
					lastPath);
			mContext.getContentResolver()
					.update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT,
							activityRelatedValues,
							"CODINCIDENCIAASOCIADA_SOURCEID = ?",
							new String[] { incidencia.getCodIncidencia()
									.toString() });

			activityRelatedValues.clear();
			// Participants match the server id in INCIDENCIAASOCIADA and receive the local id in
			// INCIDENCIAASOCIADALOCAL.
			activityRelatedValues
					.put("INCIDENCIAASOCIADALOCAL",
							lastPath);
			mContext.getContentResolver()
					.update(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE,
							activityRelatedValues,
							"INCIDENCIAASOCIADA = ?",
							new String[] { incidencia.getCodIncidencia()
									.toString() });

		} else {
			// For an existing incidence, an ordered broadcast carrying the server id as room id
			// and the INCIDENCE room type is sent before the local row is updated.
			Intent activityUpdateIntent = new Intent();
			activityUpdateIntent
					.setAction(mContext
							.getString(R.string.activity_notification_update_action));
			activityUpdateIntent.putExtra(
					mContext.getString(R.string.roomId), global_incidence_id);
			activityUpdateIntent
					.putExtra(mContext.getString(R.string.roomType),
							QueuedMessage.RoomType.INCIDENCE.name());
			mContext.sendOrderedBroadcast(activityUpdateIntent, null);

			// The row id is taken from the CONTENT_URI_INCIDENCE_ID based URI and re-appended to
			// CONTENT_URI_INCIDENCE, e.g. id 12 updates CONTENT_URI_INCIDENCE/12.
			Long incidentIdLong = Long.parseLong(uriIncidentId
					.getLastPathSegment());
			Uri uriIncident = ContentUris.withAppendedId(
					EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
					incidentIdLong);
			mContext.getContentResolver().update(uriIncident, incidentValues,
					null, null);
		}

		// For any incidence not marked deleted, new or existing, XMPPService is started with the
		// "new_channel" action for a room keyed by the server id.
		if (!Boolean.TRUE.equals(incidencia.getBorrado())) {
			final Intent createIntent = new Intent(mContext, XMPPService.class);
			createIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			createIntent.setAction(mContext.getString(R.string.bootAction));
			createIntent.putExtra(
					mContext.getString(R.string.actionXMPP),
					"new_channel");
			createIntent.putExtra(
					mContext.getString(R.string.roomId), global_incidence_id);
			createIntent.putExtra(mContext.getString(R.string.roomType),
					QueuedMessage.RoomType.INCIDENCE.name());
			mContext.startService(createIntent);

		}

		// The incidence notification is raised on every call, without the "logged" check used for
		// documents and comments.
		EPCTrackerNotificationManager.generateNotificationForIncidence(
				mContext, true);

		// True when the mobile id was echoed or the server-id lookup found a row, false after an
		// insertion.
		return existsLocalRawIncident;
	}

	/**
	 * Obtiene los datos del documento indicado en un ContentValues, mapeados en
	 * función de las columnas definidas en el ContentProvider
	 * 
	 * @param documentomultimediaincidencia
	 * @return
	 */
	private ContentValues getDocumentIncidenceContentValuesFromObject(
			Documentomultimediaincidencia documentomultimediaincidencia) {

		// Optional fields are added only when non-null, so a missing field adds no column to the
		// values.
		ContentValues toReturnVal = new ContentValues();
		if (documentomultimediaincidencia.getBorrado() != null) {
			toReturnVal
					.put("DOCUBORRADO",
							(documentomultimediaincidencia.getBorrado() ? 1
									: 0));
		}
		if (documentomultimediaincidencia.getIncidencia() != null) {
			if (documentomultimediaincidencia.getIncidencia()
					.getCodIncidenciaMovil() != null) {
				// CODINCIDENCIAASOCIADA is first set from the echoed mobile id and then
				// overwritten with mLocalIncidentId whenever a server incidence id is present;
				// e.g. mobile id 7, server id 42 and local id 12 store 12, so the mobile id is
				// kept only when the server id is null.
				toReturnVal
						.put("CODINCIDENCIAASOCIADA",
								documentomultimediaincidencia.getIncidencia()
										.getCodIncidenciaMovil());
			}
			if (documentomultimediaincidencia.getIncidencia()
					.getCodIncidencia() != null) {
				toReturnVal
						.put("CODINCIDENCIAASOCIADASOURCE",
								documentomultimediaincidencia.getIncidencia()
										.getCodIncidencia());

				toReturnVal
						.put("CODINCIDENCIAASOCIADA",
								mLocalIncidentId);
			} else {
				Log.e(TAG,
						"document.getIncidencia().getCodIncidencia() Viene a NULL");
			}

		} else {
			Log.e(TAG,
					"getDocumentIncidenceContentValuesFromObject: No llega incidencia");
		}

		if (documentomultimediaincidencia.getCodDocumento() != null) {
			toReturnVal.put("SOURCEID",
					documentomultimediaincidencia.getCodDocumento());
		}

		if (documentomultimediaincidencia.getFechaCreacion() != null) {
			toReturnVal.put("FECHADOCUMENTO",
					DateFormat
							.getMilisegundos(documentomultimediaincidencia
									.getFechaCreacion()));
		}

		if (documentomultimediaincidencia.getRutaDocumento() != null) {
			toReturnVal
					.put("RUTAREMOTA",
							documentomultimediaincidencia.getRutaDocumento());
		}
		if (documentomultimediaincidencia.getSubidoEnWeb() != null) {
			toReturnVal.put("FUENTEDOCUMENTO",
					documentomultimediaincidencia.getSubidoEnWeb());
		}

		if (documentomultimediaincidencia.getNombreDocumento() != null) {
			toReturnVal
					.put("RUTAPREVIEWDOCUMENTO",
							documentomultimediaincidencia.getNombreDocumento());
		}

		if (documentomultimediaincidencia.getUsuario() != null) {
			toReturnVal
					.put("AUTORDOCUMENTO",
							documentomultimediaincidencia.getUsuario()
									.getIdUsuario());
		}

		// Rows written from server data are marked not dirty.
		toReturnVal.put("FLAGDIRTY", 0);

		// The version is written on every call, null included.
		toReturnVal.put("VERSIONDOCUMENTO",
				documentomultimediaincidencia.getVersion());

		return toReturnVal;

	}

	/**
	 * Obtiene los datos del comentario indicado en un ContentValues, mapeados
	 * en función de las columnas definidas en el ContentProvider
	 * 
	 * @param comment
	 * @return
	 */
	private ContentValues getCommentIncidentContentValuesFromObject(
			Comentariosincidencia comment) {
		// Optional fields are added only when non-null; the deleted and HTML flags are stored as 1
		// or 0.
		ContentValues toReturnVal = new ContentValues();

		if (comment.getBorrado() != null) {
			toReturnVal.put(
					DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED,
					(comment.getBorrado() ? 1 : 0));
		}

		if (comment.getFechaRegistro() != null) {
			toReturnVal
					.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TIMEPOSTED,
							DateFormat.getMilisegundos(comment
									.getFechaRegistro()));
		}

		if (comment.getFechaActualizacion() != null) {
			toReturnVal
					.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TIME_UPDATED,
							DateFormat.getMilisegundos(comment
									.getFechaActualizacion()));

		}

		if (comment.getFechaResuelto() != null) {
			toReturnVal
					.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_RESOLVING_DATE,
							DateFormat.getMilisegundos(comment
									.getFechaResuelto()));
		}

		if (comment.getEsHtml() != null) {
			toReturnVal
					.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_IS_HTML,
							(comment.getEsHtml() ? 1 : 0));
		}

		if (comment.getIncidencia() != null) {
			// As with documents, the echoed mobile id is replaced by mLocalIncidentId whenever the
			// server incidence id is present.
			if (comment.getIncidencia().getCodIncidenciaMovil() != null) {
				Long codIncidenciaMovil = comment.getIncidencia()
						.getCodIncidenciaMovil();

				toReturnVal
						.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE,
								codIncidenciaMovil);
			}
			if (comment.getIncidencia().getCodIncidencia() != null) {
				toReturnVal
						.put("CODINCIDENCIAASOCIADA_SOURCEID",
								comment.getIncidencia().getCodIncidencia());

				toReturnVal
						.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE,
								mLocalIncidentId);
			}
		}

		if (comment.getComentario() != null) {
			toReturnVal
					.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_CONTENT,
							comment.getComentario());
		}

		if (comment.getUsuarioByCodUsuario() != null) {
			toReturnVal
					.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_USER,
							comment.getUsuarioByCodUsuario().getIdUsuario());
		}
		if (comment.getUsuarioByCodUsuarioResuelto() != null) {
			toReturnVal
					.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_RESOLVING_USER,
							comment.getUsuarioByCodUsuarioResuelto()
									.getIdUsuario());

		}

		if (comment.getDocumentomultimediaincidencia() != null) {
			// Documents attached to comments are not handled yet
			Log.i(TAG, "getDocumentomultimediaactividad: To be implemented");
		}

		// The server comment id is written on every call, even when null.
		toReturnVal.put(
				DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_SOURCE_ID,
				comment.getCodComentario());
		return toReturnVal;
	}

	/**
	 * Obtiene los datos de la incidencia indicada en un ContentValues,
	 * mapeados en función de las columnas definidas en el ContentProvider
	 * 
	 * @param incident
	 * @return
	 */
	private ContentValues getIncidentContentValuesFromObject(
			Incidencia incident) {
		// Optional fields are added only when non-null, and related entities are stored by their
		// ids.
		ContentValues toReturnVal = new ContentValues();

		if (incident.getBorrado() != null) {
			toReturnVal.put("FLAGBORRADO",
					(incident.getBorrado() ? 1 : 0));
		}

		if (incident.getEstadoincidencia() != null) {
			toReturnVal.put("ESTADOINCIDENCIA", incident
					.getEstadoincidencia().getCodEstado());
		}

		if (incident.getActividad() != null) {
			// The server activity id is always stored, and the local activity id comes from the
			// echoed mobile id or, failing that, from a lookup by server id.
			toReturnVal.put("CODACTIVIDADASOCIADA", incident
					.getActividad().getCodActividad());
			Long locIdActividad = null;
			if (incident.getActividad().getCodActividadMovil() != null) {
				locIdActividad = incident.getActividad().getCodActividadMovil();
				toReturnVal.put("CODACTIVIDADASOCIADALOCAL",
						incident.getActividad().getCodActividadMovil());
			}
			/*
			 * Without a local id, look up the local activity by its server id.
			 */
			if (locIdActividad == null) {
				locIdActividad = DBActivity.lookupRawActivity(
						mContext.getContentResolver(), incident.getActividad()
								.getCodActividad());
				// When the activity is not found locally, only an error is logged and
				// CODACTIVIDADASOCIADALOCAL stays out of the values.
				if (locIdActividad
						.equals(DBActivity.ACTIVITY_NOT_FOUND)) {
					Log.e(TAG,
							"No se ha encontrado actividad localmente con el id "
									+ incident.getActividad().getCodActividad());
				} else {
					toReturnVal.put(
							"CODACTIVIDADASOCIADALOCAL",
							locIdActividad);
				}

			}

		}

		if (incident.getCoordLatitud() != null) {
			toReturnVal.put("COORDLATITUD",
					incident.getCoordLatitud());
		}

		if (incident.getCoordLongitud() != null) {
			toReturnVal.put("COORDLONGITUD",
					incident.getCoordLongitud());
		}

		if (incident.getDescIncidencia() != null) {
			toReturnVal.put("DESCINCIDENCIA",
					incident.getDescIncidencia());
		}

		if (incident.getEmplazamiento() != null) {
			toReturnVal.put("EMPLAZAMIENTO", incident
					.getEmplazamiento().getCodEmplazamiento());
		}
		if (incident.getFechaCreacion() != null) {
			toReturnVal.put("FECHACREACION",
					DateFormat.getMilisegundos(incident.getFechaCreacion()));
		}

		toReturnVal.put("FECHAREGISTRO",
				DateFormat.getMilisegundos(incident.getFechaActualizacion()));
		if (incident.getTituloIncidencia() != null) {
			toReturnVal.put("NOMBREINCIDENCIA",
					incident.getTituloIncidencia());
		}
		if (incident.getUsuarioByCodCreador() != null) {
			toReturnVal.put("CODUSUARIOCREADOR",
					incident.getUsuarioByCodCreador().getIdUsuario());
		}
		if (incident.getUsuarioByCodResponsable() != null) {
			toReturnVal.put("CODUSUARIORESPONSABLE",
					incident.getUsuarioByCodResponsable().getIdUsuario());
		}

		if (incident.getCodIncidencia() != null) {
			toReturnVal.put("SOURCEID",
					incident.getCodIncidencia());
		}

		if (incident.getProyecto() != null) {
			toReturnVal.put("PROYECTO", incident
					.getProyecto().getCodProyecto());
		}

		// Rows written from server data are marked not dirty.
		toReturnVal.put("FLAGDIRTY", 0);

		toReturnVal.put("FLAGBORRADO",
				incident.getBorrado());
		if (incident.getUsuarioByCodUsuarioModificador() != null) {
			toReturnVal
					.put("IDUSUARIOMODIFICADOR", incident
							.getUsuarioByCodUsuarioModificador()
							.getIdUsuario());
		}

		return toReturnVal;
	}

	/**
	 * Obtiene los datos del paticipante indicado en un ContentValues,
	 * mapeados en función de las columnas definidas en el ContentProvider
	 * 
	 * @param participante
	 * @return
	 */
	private ContentValues getParticipantsIncidenceContentValuesFromObject(
			Participantesincidencia participante) {
		// Optional fields are added only when non-null; the deleted flag is stored as 1 or 0.
		ContentValues toReturnVal = new ContentValues();

		if (participante.getBorrado() != null) {
			toReturnVal.put("PART_INC_DELETED",
					(participante.getBorrado() ? 1 : 0));
		}

		if (participante.getIncidencia() != null) {
			// The local link is set only together with a server incidence id; unlike documents and
			// comments, an echoed mobile incidence id is not used here.
			if (participante.getIncidencia().getCodIncidencia() != null) {
				toReturnVal.put(
						"INCIDENCIAASOCIADA",
						participante.getIncidencia().getCodIncidencia());

				toReturnVal
						.put("INCIDENCIAASOCIADALOCAL",
								mLocalIncidentId);
			} else {
				Log.e(TAG,
						"No se ha recibido ningun tipo de identificador de incidencia");
			}
		}

		if (participante.getCodParticipantesIncidencia() != null) {
			Log.d(TAG,
					"getCodParticipantesIncidencia (source id) = "
							+ participante.getCodParticipantesIncidencia());
			toReturnVal.put(
					"SOURCE_ID",
					participante.getCodParticipantesIncidencia());

		}

		if (participante.getFechaActualizacion() != null) {
			toReturnVal.put(
					"PART_INC_DATE",
					DateFormat.getMilisegundos(participante
							.getFechaActualizacion()));
		}

		// The user column is written only when both the user and its id are present.
		if ((participante.getUsuario() != null)
				&& (participante.getUsuario().getIdUsuario() != null)) {
			toReturnVal.put("CODUSUARIO",
					participante.getUsuario().getIdUsuario());
		}

		// This table uses DIRTY rather than the FLAGDIRTY column of the other tables.
		toReturnVal.put("DIRTY", 0);

		return toReturnVal;
	}

}
