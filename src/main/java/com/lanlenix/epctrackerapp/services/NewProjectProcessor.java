/*
 * Fetches one project's full data set from the server and writes it into the app's content
 * provider. The data covers the project row, its participants, emplacements, activities and
 * incidents, and their documents, comments and participants. getNewProject serializes the project
 * held locally with Jackson, sends it as the "project" parameter of a GET built by
 * RESTMethodFactory, and on status 200 passes the result to updateContentProvider.
 * updateContentProvider unpacks each list from RESTNewProject and calls one add method per entity
 * in a fixed order. Each add method builds ContentValues through its matching
 * get...ContentValuesFromObject helper, resolves a local row id, then inserts or updates, and new
 * activities and incidents back-fill their local id into related rows.
 */
package com.lanlenix.epctrackerapp.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Actividad;
import com.lanlenix.epctrackerapp.entities.Comentariosactividad;
import com.lanlenix.epctrackerapp.entities.Comentariosincidencia;
import com.lanlenix.epctrackerapp.entities.Documentomultimediaactividad;
import com.lanlenix.epctrackerapp.entities.Documentomultimediaincidencia;
import com.lanlenix.epctrackerapp.entities.Emplazamiento;
import com.lanlenix.epctrackerapp.entities.Incidencia;
import com.lanlenix.epctrackerapp.entities.Participanteproyecto;
import com.lanlenix.epctrackerapp.entities.Participantesactividad;
import com.lanlenix.epctrackerapp.entities.Participantesincidencia;
import com.lanlenix.epctrackerapp.entities.Proyecto;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTNewProject;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBActivityComment;
import com.lanlenix.epctrackerapp.sqlite.DBDocument;
import com.lanlenix.epctrackerapp.sqlite.DBEmplacement;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsActivity;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBProject;
import com.lanlenix.epctrackerapp.sqlite.DBProjectParticipants;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Created only through the package-private constructor below, so only code in this package builds
 * one; getNewProject is the entry point, while the public updateContentProvider can also be given
 * a result fetched elsewhere.
 */
public class NewProjectProcessor {

	protected static final String TAG = "NewProjectProcessor";
	
	/**
	 * Source of the ContentResolver, string resources, ordered broadcasts and service starts used
	 * by every method here; it is kept for the whole life of the processor.
	 */
	private Context mContext;
	/**
	 * Selects the project passed to DBMapper.getNewProject and is appended to the project content
	 * URI given to the REST factory; for example, 7 gives that URI with "/7" appended.
	 */
	private int mProjectId;
	
	/**
	 * Stores both arguments without checking them; a null context would only fail later, at the
	 * first resolver, resource or service call.
	 */
	NewProjectProcessor ( Context context, int projectId ) {
		Log.v(TAG, "NewProjectProcessor");
		this.mContext = context;
		this.mProjectId = projectId;
	}


	/**
	 * Runs the whole exchange on the calling thread: the REST call returns its result directly,
	 * and on success every provider write finishes before mRestCallback.send is reached, so the
	 * callback always comes last.
	 */
	void getNewProject(
			final IRESTBaseCallback mRestCallback) {
		Log.v(TAG,"getNewProject");

		// A null project skips serialization entirely and leaves the request without a project
		// parameter, so the params list is sent empty.
		Proyecto project = DBMapper.getNewProject(mProjectId);
		ObjectMapper mapper = new ObjectMapper();

		// Map entries whose value is null are left out of the JSON, which matches the non-null
		// inclusion rule set just below for ordinary bean properties.
		mapper.configure( SerializationFeature.WRITE_NULL_MAP_VALUES, false );

		//Only non-null
		mapper.setSerializationInclusion( JsonInclude.Include.NON_NULL );
		StringWriter writer = new StringWriter();
		// If canSerialize is false or writeValue throws, the problem is only printed or skipped
		// and the request still goes out; when project is non-null it carries whatever text the
		// writer holds.
		if( mapper.canSerialize( Proyecto.class ) ) 
		{
			if (project != null) {
				try {
					mapper.writeValue(writer, project);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Log.d(TAG, "writer.toString(): " + writer.toString());
		}

		// The server receives the project JSON under the key "project"; when the project is null
		// this list stays empty.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (project != null) {
			params.add(new BasicNameValuePair("project", writer.toString()));
		}
		RESTMethodFactory instance = RESTMethodFactory.getInstance(mContext);
		// Builds a GET for the project URI with mProjectId appended, passing only the params list
		// and leaving the other arguments null, and executes it at once with the context.
		RESTMethodResult result = instance.getRestMethod(ContentUris
				.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_PROJECT,
						mProjectId), RESTMethods.GET, null, params, null).execute( mContext );
		
		// Only a 200 result is written into the local database; any other status, including -1,
		// skips all provider writes.
		if ( result.getStatusCode() == 200 ) {			
			updateContentProvider(result);
		} 
        // A status of -1 is reported to the callback as 200; every other status is passed through
        // unchanged, so 200 stays 200 and a 404 reaches the callback as 404.
        if ( result.getStatusCode() == -1 ) {
        	mRestCallback.send(200);
        } else {
        	mRestCallback.send(result.getStatusCode());
        }
	}
	/**
	 * Returns without doing anything for a null result or a null resource. Nothing is written
	 * unless the project and its server id are present; child lists are written only when non-null
	 * and non-empty.
	 */
	public void updateContentProvider(RESTMethodResult<RESTNewProject> restMethodResult) {
		if (restMethodResult != null && restMethodResult.getResource() != null) {
			RESTNewProject newProject = restMethodResult.getResource();
			Proyecto project = null;
			List<Participanteproyecto> participantesproyecto = null;
			List<Emplazamiento> emplazamientos = null;
			List<Actividad> actividades = null;
			List<Incidencia> incidencias = null;
			List<Documentomultimediaactividad> documentosActividad = null;
			List<Participantesactividad> participantesActividad = null;
			List<Participantesincidencia> participantesIncidencia = null;
			List<Documentomultimediaincidencia> documentosIncidencia = null;
			List<Comentariosincidencia> comentariosIncidencia = null;
			List<Comentariosactividad> comentariosActividad = null;

			// An IOException or JSONException is only printed: getters called before the failing
			// one keep their lists and the rest stay null, so a failure in getProjectInfo stops
			// all storage while a later failure still lets the project and earlier lists be
			// written.
			try {
				//Datos de un proyecto localmente nunca descargado
				project = newProject.getProjectInfo();
				participantesproyecto = newProject.getProjectParticipants();				
				actividades = newProject.getProjectActivities();
				documentosActividad = newProject.getProjectActivityDocuments();
				comentariosActividad = newProject.getProjectActivityComments();
				emplazamientos = newProject.getProjectEmplacements();				
				incidencias = newProject.getProjectIncidents();				
				participantesIncidencia = newProject.getProjectIncidentParticipants();
				documentosIncidencia = newProject.getProjectIncidentDocuments();
				comentariosIncidencia = newProject.getProjectIncidentComments();
				participantesActividad = newProject.getProjectActivityParticipants();
				
			} catch (IOException | JSONException e) {				
				e.printStackTrace();
			}	
			// A project without a server id is not stored at all, and none of its child lists are
			// processed or sent to the provider.
			if(project != null && project.getCodProyecto() != null){	
				// The project row is written first. Activities come before incidents and before
				// their own documents and comments, so the value helpers can find local activity
				// ids by server id. Each newly inserted activity or incident also back-fills its
				// local id into rows already stored that reference its server id; that is how
				// activities get the local id of incidents stored after them.
				addProjectInfo(project);
				
				// Each child list goes through the same null and size check, so an empty or
				// missing list never reaches its add method.
				if (participantesproyecto != null && participantesproyecto.size() > 0){
					addProjectParticipants(participantesproyecto);
				}
				
				if (emplazamientos != null && emplazamientos.size() > 0){
					addProjectEmplacements(emplazamientos);				
				}
				
				if (actividades != null && actividades.size() > 0){
					addProjectActivities(actividades);	
				}
				
				if (documentosActividad != null && documentosActividad.size() > 0){
					addActivityDocuments(documentosActividad);	
				}
				
				if (comentariosActividad != null && comentariosActividad.size() > 0){
					addActivityComments(comentariosActividad);	
				}
				
				if (incidencias != null && incidencias.size() > 0){
					addProjectIncidents(incidencias);				
				}	
				
				if (participantesIncidencia != null && participantesIncidencia.size() > 0){
					addIncidentParticipants(participantesIncidencia);
				}	
				
				if (documentosIncidencia != null && documentosIncidencia.size() > 0){
					addIncidentDocuments(documentosIncidencia);
				}	
				if (comentariosIncidencia != null && comentariosIncidencia.size() > 0){
					addIncidentComments(comentariosIncidencia);
				}
				// Activity participants are written last; their values hold only the server
				// activity id, so storing them does not depend on looking up a local activity.
				if (participantesActividad != null && participantesActividad.size() > 0){
					addActivityParticipants(participantesActividad);
				}				
				// Solicitamos una sincronizacion de contactos para la cuenta del usuario
				Account mAccount = new Account(UtilUsuario.getUsuario(mContext).getUsername(), "com.lanlenix.epctrackerapp");
				// The extras bundle carries the account name, the account type and the stored
				// password converted with new String, keyed by the AccountManager constants.
				Bundle userData = new Bundle();
		    	userData.putString(AccountManager.KEY_ACCOUNT_NAME, mAccount.name);
		    	userData.putString(AccountManager.KEY_ACCOUNT_TYPE, mAccount.type);
		    	userData.putString(AccountManager.KEY_PASSWORD, new String(UtilUsuario.getUsuario(mContext).getClave()));
		    	
		    	  // A contacts sync already pending or running for this account is cancelled
		    	  // first, and a new sync is then requested with the extras bundle for the same
		    	  // account and authority.
		    	  if (ContentResolver.isSyncPending(mAccount, ContactsContract.AUTHORITY) || 
		    	      ContentResolver.isSyncActive(mAccount, ContactsContract.AUTHORITY)) {
		    	    Log.i("ContentResolver", "SyncPending, canceling");
		    	    ContentResolver.cancelSync(mAccount, ContactsContract.AUTHORITY);
		    	  }
		    	  ContentResolver.requestSync(mAccount, ContactsContract.AUTHORITY, userData); 
			}			
		}
	}

	
	/**
	 * The branch adds a flag to the mapped values. Example: with codProyectoMovil null and a
	 * lookup that returns the not-found sentinel, the row is inserted with NEWPROJECT set to 1; a
	 * lookup that returns 3 instead updates row _id 3 with UPDATEPROJECT set to 1.
	 */
	private void addProjectInfo( Proyecto newProject) {
		/*Si el id local es null buscamos si el proyecto ya existe en la bd local, en caso de que este 
		 * exista actualizamos sus datos. 
		 * Si el proyecto no existe localmente lo insertamos*/
		ContentValues values = getProjectContentValuesFromObject(newProject);

		Integer projectId = newProject.getCodProyectoMovil();
		
		if (projectId == null) {
			ContentResolver resolver = mContext.getContentResolver();
			projectId = DBProject.lookupRawProject(resolver,
					newProject.getCodProyecto());
		}
		
		// A mobile id sent by the server is also compared with the not-found sentinel, so it goes
		// through the same insert-or-update choice as an id found by lookup.
		if (projectId.equals(DBProject.RAW_PROJECT_NOT_FOUND)) {			
			Uri projectUri = EPCTrackerContentProvider.CONTENT_URI_PROJECT;
			
			// NEWPROJECT and UPDATEPROJECT are not set by getProjectContentValuesFromObject; they
			// are added only here, one per branch, and travel to the provider together with the
			// column values.
			values.put("NEWPROJECT", Integer.valueOf(1));
			mContext.getContentResolver().insert(projectUri, values);
		} else {
			Uri projectUri = EPCTrackerContentProvider.CONTENT_URI_PROJECT;
			values.put("UPDATEPROJECT", Integer.valueOf(1));
			// The project row is updated through a selection on _id rather than through an
			// id-suffixed URI, which is what the child tables below use.
			mContext.getContentResolver().update(projectUri,
					values, "_id = ?",
					new String[] {projectId.toString()});
		}
	}

	/**
	 * Almacenamos los nuevos participantes de un proyecto	 
	 * @param newParticipants
	 * 		Lista de participantes localmente nula
	 */
	private void addProjectParticipants(List<Participanteproyecto> newParticipants) {
		// Null list entries are skipped; each participant is upserted with its own provider call,
		// one at a time in list order.
		for (Participanteproyecto participanteProyecto : newParticipants) {
			if (participanteProyecto != null) {
				ContentValues values = getPartProjectContentValuesFromObject(participanteProyecto);

				// getIdMovil is taken as the local row id when present; only when it is null is
				// the row searched for by the server id from getId.
				Long partProjectId = participanteProyecto.getIdMovil();
				
				if (partProjectId == null) {									
					// Lookup this participant project. 
					ContentResolver resolver = mContext.getContentResolver();
                    partProjectId = DBProjectParticipants.lookupRawPartProject(resolver,
                    		participanteProyecto.getId());
				}
				if (partProjectId.equals(DBProjectParticipants.RAW_PART_PROJECT_NOT_FOUND)) {
					// participant does not exist, insert it
					Uri participantsProjectUri = EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS;
					mContext.getContentResolver().insert(participantsProjectUri, values);
				} else {
					// An existing participant is updated through its local id appended to the
					// table URI, with no extra selection; for example, local id 12 updates the URI
					// ending in /12.
					Uri participantUri = ContentUris.withAppendedId(
							EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS,
							partProjectId);
					mContext.getContentResolver().update(participantUri, values,
							null, null);
				}
			}
		}
	}

	/**
	 * Almacenamos los nuevos emplazamientos de un proyecto	 
	 * @param newEmplacements
	 * 		Lista de emplazamientos localmente nula
	 */
	private void addProjectEmplacements(List<Emplazamiento> newEmplacements) {
		// Null entries are skipped; every other emplacement is inserted or updated on its own,
		// following the same mobile-id-first rule as project participants.
		for (Emplazamiento emplazamiento : newEmplacements) {
			if (emplazamiento != null) {
				ContentValues values = getEmplacementContentValuesFromObject(emplazamiento);

				// The mobile id is taken as the local id when present; otherwise the row is
				// searched for by the server emplacement code.
				Integer emplacementId = emplazamiento.getCodEmplazamientoMovil();
				
				if (emplacementId == null) {									
					// Lookup this emplacement.
					ContentResolver resolver = mContext.getContentResolver();
					emplacementId = DBEmplacement.lookupRawEmplacement(resolver,
							emplazamiento.getCodEmplazamiento());
				}
				if (emplacementId.equals(DBEmplacement.RAW_EMPLACEMENT_NOT_FOUND)) {
					// Emplacement does not exist. Insert it
					// caso de nuevo emplazamiento				
					Uri emplacementsUri = EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT;
					mContext.getContentResolver().insert(emplacementsUri, values);
				} else {

					// Updates address the single row by appending the local id to the emplacement
					// URI, with no selection arguments.
					Uri emplacementUri = ContentUris.withAppendedId(
							EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT,
							emplacementId);
					mContext.getContentResolver().update(emplacementUri, values,
							null, null);
				}
			}
		}
	}
	/**
	 * Almacenamos las actividades para un proyecto nuevo
	 * @param activities
	 */
	private void addProjectActivities(List<Actividad> activities) {
		// Activities are handled in list order; only those with a server id are stored, but the
		// XMPP service start at the end of the loop body runs for every entry.
		for (Actividad activity : activities) {	
			Long codActividad = activity.getCodActividad();
			if(codActividad != null){				
				Long codActividadMovil = activity.getCodActividadMovil();

				// Lookup this activity. If this activity has not yet been
				// created inside
				// our local database, then it will not be found.
				Long activityId = DBActivity.lookupRawActivity(
						mContext.getContentResolver(), codActividad);

				// activityTrobada is true when the server id already has a local row; it is
				// consulted only when the server sent no mobile id, although the lookup above runs
				// in every case.
				boolean activityTrobada = !activityId.equals(DBActivity.ACTIVITY_NOT_FOUND);

				// Uri.EMPTY marks the lack of a local row: a mobile id wins over the looked-up id,
				// and only when neither exists is the activity inserted. Example: with no mobile
				// id and a lookup that finds row 42, the URI ends in /42 and the update branch
				// runs.
				Uri activityUri = Uri.EMPTY;
				if (codActividadMovil != null) {
					activityUri = ContentUris.withAppendedId(
							EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
							codActividadMovil);
				} else {
					if (activityTrobada) {
						activityUri = ContentUris
								.withAppendedId(
										EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
										activityId);
					}
				}

				ContentValues values = this
						.getActivityContentValuesFromObject(activity);
				// FLAGACTUALIZADO, FLAGNUEVO and FLAGDIRTY are reset to 0 in both branches; only
				// the insert branch also sets MENSAJESPENDIENTES.
				values.put("FLAGACTUALIZADO", 0);
				values.put("FLAGNUEVO", 0);
				values.put("FLAGDIRTY", 0);					

				if (activityUri.equals(Uri.EMPTY)) {
					// caso de nueva actividad que no hemos creado desde la
					// tablet
					values.put("MENSAJESPENDIENTES", 0);
					// The last path segment of the URI returned by insert is taken as the new
					// local row id, which the four back-fill updates below write into related
					// tables.
					Uri insert = mContext.getContentResolver().insert(
							EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, values);
					String activityLocalId = insert.getLastPathSegment();

					// Asociamos incidencias, documentos, comentarios y participantes a la nueva actividad
					values.clear();
					// Incidences that already name this activity's server id in
					// CODACTIVIDADASOCIADA receive the new local id in CODACTIVIDADASOCIADALOCAL.
					values.put("CODACTIVIDADASOCIADALOCAL", activityLocalId);
					String whereClause = "CODACTIVIDADASOCIADA = ?";
					mContext.getContentResolver().update(
							EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
							values, whereClause,
							new String[] { codActividad.toString() });

					values.clear();
					// For documents the column roles are reversed: CODACTIVIDADASOCIADASOURCE
					// holds the server id and CODACTIVIDADASOCIADA receives the local id, as in
					// getDocumentActivityContentValuesFromObject.
					values.put("CODACTIVIDADASOCIADA", activityLocalId);
					whereClause = "CODACTIVIDADASOCIADASOURCE = ?";
					mContext.getContentResolver().update(
							EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
							values, whereClause,
							new String[] { codActividad.toString() });

					values.clear();
					// Activity comments are matched on the server-id column and given the local
					// id, the same pair of DBActivityComment columns that
					// getCommentActivityContentValuesFromObject fills.
					values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL, activityLocalId);
					whereClause = DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY + " = ?";
					mContext.getContentResolver().update(
							EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT,
							values, whereClause,
							new String[] { codActividad.toString() });

					values.clear();
					// Activity participants are matched on ACTIVIDADASOCIADA, the server id
					// written by getParticipantsActivityContentValuesFromObject, and receive the
					// local id in ACTIVIDAD__LOCAL.
					values.put("ACTIVIDAD__LOCAL", activityLocalId);
					whereClause = "ACTIVIDADASOCIADA = ?";
					mContext.getContentResolver().update(
							EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
							values, whereClause,
							new String[] { codActividad.toString() });
					
				} else {
					// The update is keyed on SOURCEID, the server id, and not on activityUri,
					// which only decided between insert and update; the selection is built by
					// concatenating the number, e.g. SOURCEID = 905.
					mContext.getContentResolver().update(
							EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
							values, "SOURCEID = " + codActividad,
							null);
					// An ordered broadcast with the update action carries the activity's server id
					// and the ACTIVITY room type; it is sent only for activities that were
					// updated, not for inserted ones.
					Intent intent = new Intent();
					intent.setAction(mContext.getString(R.string.activity_notification_update_action));
					intent.putExtra(mContext.getString(R.string.roomId), codActividad);
					intent.putExtra(mContext.getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
			        mContext.sendOrderedBroadcast(intent, null);
				}
			}
			// XMPPService is started with the boot action and a new_channel request carrying the
			// activity's server id and room type, for each listed activity, whether it was
			// inserted or updated.
			Intent intent = new Intent(mContext, XMPPService.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(mContext.getString(R.string.bootAction));
			intent.putExtra(mContext.getString(R.string.actionXMPP),
					"new_channel");
			intent.putExtra(mContext.getString(R.string.roomId),
					codActividad);
			intent.putExtra(mContext.getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
			
			mContext.startService(intent);
		}
	}

	/**
	 * Almacenamos los documentos para una actividad
	 * @param newDocuments
	 */
	private void addActivityDocuments(List<Documentomultimediaactividad> newDocuments) {
		// Null entries are skipped; each activity document is inserted or updated separately, in
		// list order.
		for (Documentomultimediaactividad documentoActividad : newDocuments) {
			if (documentoActividad != null) {
				ContentValues values = getDocumentActivityContentValuesFromObject(documentoActividad);

				// The mobile id is taken as the local id when present; otherwise the document is
				// searched for by server id limited to activity documents, since both document
				// kinds are inserted through CONTENT_URI_DOCUMENT.
				Long documentId = documentoActividad.getCodDocumentoMovil();
				
				if (documentId == null) {							
					// Lookup this document. If document is not yet created inside
					// our local database, then it will not be found.			
					ContentResolver resolver = mContext.getContentResolver();
					Long docNewId = DBDocument.lookupRawDocument(resolver,
							documentoActividad.getCodDocumento(), DBDocument.DocumentEntity.ACTIVITY_DOCUMENT);
					documentId = docNewId;
				}
				// DOCUNUEVO is cleared in both branches; FLAGDOCUMENTOOFFLINE is added only on
				// insert, so these values carry no offline flag on an update.
				values.put("DOCUNUEVO", 0);
				if (documentId.equals(DBDocument.RAW_DOCUMENT_NOT_FOUND)) {
					Uri documentUri = EPCTrackerContentProvider.CONTENT_URI_DOCUMENT;
					values.put("FLAGDOCUMENTOOFFLINE", 0);
					mContext.getContentResolver().insert(documentUri, values);			
				} else {
					// Updates go through CONTENT_URI_DOCUMENT_ID with the local id appended,
					// whereas addIncidentDocuments uses CONTENT_URI_DOCUMENT for the same purpose.
					Uri documentUri = ContentUris.withAppendedId(
							EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_ID, documentId);
					mContext.getContentResolver().update(documentUri, values,
							null, null);
				}
			}
		}
	}
	/**
	 * Almacenamos los comentarios para una actividad
	 * @param newComments
	 */
	private void addActivityComments(List<Comentariosactividad> newComments) {
		// Null entries are skipped; each activity comment is upserted with its own provider call.
		for (Comentariosactividad comentarioActividad : newComments) {
			if (comentarioActividad != null) {
				ContentValues values = getCommentActivityContentValuesFromObject(comentarioActividad);

				// The mobile id is taken as the local id when present; otherwise the comment is
				// searched for by its server comment id.
				Long commentId = comentarioActividad.getCodComentarioMovil();

				// The NEW and UPDATED flags are cleared before the branch, so both an insert and
				// an update store the comment with those flags at 0.
				values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW, 0);
				values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_UPDATED, 0);				
				
				if (commentId == null) {

					// Lookup this comment. If comment is not yet created inside
					// our local database, then it will not be found.
					ContentResolver resolver = mContext.getContentResolver(); 
					commentId = DBActivityComment.lookupRawComment(resolver,
							comentarioActividad.getCodComentario());
				}

				if (commentId.equals(DBActivityComment.RAW_COMMENT_NOT_FOUND)) {
					Uri commentUri = EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT;
					mContext.getContentResolver().insert(commentUri, values);
				} else {
					// An existing comment is updated through CONTENT_URI_ACTIVITY_COMMENT_ID with
					// the local id appended, while a new one goes to the plain comment URI.
					Uri commentUri = ContentUris.withAppendedId(
							EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT_ID,
							commentId);
					mContext.getContentResolver().update(commentUri, values,
							null, null);
				}
			}
		}
	}

	/**
	 * Almacenamos las incidencias para un proyecto nuevo
	 * @param newIncidences
	 */
	private void addProjectIncidents(List<Incidencia> newIncidences) {
		// Follows the same mobile-id-first choice as addProjectActivities, but uses
		// CONTENT_URI_INCIDENCE_ID for the row URI and stores an inserted incident with FLAGNUEVO
		// 1, where a new activity gets 0.
		for (Incidencia incidence : newIncidences) {
			Long codIncidencia = incidence.getCodIncidencia();
			Long codIncidenciaMovil = incidence.getCodIncidenciaMovil();
		
			// Lookup this incidence. If this incidence has not yet been
			// created inside
			// our local database, then it will not be found.
			Long incidenceId = DBIncidence.lookupRawIncident(
					mContext.getContentResolver(), codIncidencia);

			boolean incidenciaTrobada = !incidenceId.equals(DBIncidence.INCIDENT_NOT_FOUND);

			// Example: mobile id 8 gives the ID URI ending in /8 whatever the lookup returned;
			// with no mobile id and a lookup miss the URI stays empty and the incident is
			// inserted.
			Uri incidenceUri = Uri.EMPTY;
			if (codIncidenciaMovil != null) {
				incidenceUri = ContentUris.withAppendedId(
						EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_ID,
						codIncidenciaMovil);
			} else {
				if (incidenciaTrobada) {
					incidenceUri = ContentUris
							.withAppendedId(
									EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_ID,
									incidenceId);
				}
			}

			ContentValues values = this
					.getIncidentContentValuesFromObject(incidence);
			if (incidenceUri.equals(Uri.EMPTY)) {
				// FLAGACTUALIZADO 0, FLAGNUEVO 1 and MENSAJESPENDIENTES 0 are added only on
				// insert; an update sends just the mapped columns.
				values.put("FLAGACTUALIZADO", 0);
				values.put("FLAGNUEVO", 1);
				// caso de nueva incidencia que no hemos creado desde la tablet
				values.put("MENSAJESPENDIENTES", 0);
				Uri insert = mContext.getContentResolver().insert(
						EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, values);
				// The last path segment of the returned URI is the new local id used by every
				// back-fill below.
				String incidenceLocalId = insert.getLastPathSegment();

				// Asociamos actividades, documentos, comentarios y participantes
				// a la nueva incidencia
				
				values.clear();
				// Activities already stored with this incident's server id in
				// CODINCIDENCIAASOCIADA get its local id; this supplies the link that
				// getActivityContentValuesFromObject could not find while the incident was not
				// stored yet.
				values.put(
						"CODINCIDENCIAASOCIADALOCAL",
						incidenceLocalId);
				String whereClause = "CODINCIDENCIAASOCIADA = ?";
				mContext.getContentResolver().update(
						EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, values,
						whereClause, new String[] { incidence.getCodIncidencia().toString() });
				
				values.put(
						"CODINCIDENCIAASOCIADALOCAL",
						incidenceLocalId);
				mContext.getContentResolver().update(
						EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, values,
						whereClause, new String[] { incidence.getCodIncidencia().toString() });

				values.clear();
				// Documents hold the incident's server id in CODINCIDENCIAASOCIADASOURCE and
				// receive the local id in CODINCIDENCIAASOCIADA, the same pair
				// getDocumentIncidenceContentValuesFromObject fills.
				values.put(
						"CODINCIDENCIAASOCIADA",
						incidenceLocalId);
				whereClause = "CODINCIDENCIAASOCIADASOURCE = ?";
				mContext.getContentResolver().update(
						EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, values,
						whereClause, new String[] { incidence.getCodIncidencia().toString() });

				values.clear();
				// Incident comments are matched on CODINCIDENCIAASOCIADA_SOURCEID, the server-id
				// column set by getCommentIncidentContentValuesFromObject, and receive the local
				// id in the associated-incidence column.
				values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE, incidenceLocalId);
				whereClause = "CODINCIDENCIAASOCIADA_SOURCEID = ?";
				mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT,
						values, whereClause, new String[] { incidence.getCodIncidencia().toString() });

				values.clear();
				// Asociamos el participante a la nueva incidencia
				values.put("INCIDENCIAASOCIADALOCAL", incidenceLocalId);
				// Incident participants are matched on INCIDENCIAASOCIADA, the only incidence
				// column their values helper writes.
				whereClause = "INCIDENCIAASOCIADA = ?";
				mContext.getContentResolver().update(
								EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE,
								values, whereClause, new String[] { incidence.getCodIncidencia().toString() });
				
				// Only a deleted flag of exactly TRUE skips the chat channel; null and FALSE both
				// start it, and channels are opened here only for incidents that were just
				// inserted.
				if (!Boolean.TRUE.equals(incidence.getBorrado())) {
					Intent intent = new Intent(mContext, XMPPService.class);
					intent.setAction(mContext.getString(R.string.bootAction));
					intent.putExtra(mContext.getString(R.string.actionXMPP),
							"new_channel");
					intent.putExtra(mContext.getString(R.string.roomId),
							codIncidencia);
					intent.putExtra(mContext.getString(R.string.roomType), QueuedMessage.RoomType.INCIDENCE.name());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					mContext.startService(intent);
				}
			} else {
				// An existing incident first triggers an ordered broadcast with its server id and
				// the INCIDENCE room type, and only then is its row written.
				Intent intent = new Intent();
				intent.setAction(mContext.getString(R.string.activity_notification_update_action));
				intent.putExtra(mContext.getString(R.string.roomId), codIncidencia);
				intent.putExtra(mContext.getString(R.string.roomType), QueuedMessage.RoomType.INCIDENCE.name());
		        mContext.sendOrderedBroadcast(intent, null);        
				
		        // The local id is parsed from the URI's last segment and put into the values as
		        // _id, e.g. a URI ending in /15 gives _id 15; the update passes neither a
		        // selection nor an id-suffixed URI.
		        values.put("_id", Long.valueOf(incidenceUri.getLastPathSegment()));
				mContext.getContentResolver().update(
						EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
						values, null, null);
			}
		}

	}
	/**
	 * Almacenamos los participantes asociados a una incidencia
	 * @param newIncidentParticipants
	 * 		Lista de participantes localmente nula
	 */
	private void addIncidentParticipants(List<Participantesincidencia> newIncidentParticipants) {		
		// Null entries are skipped; each incident participant is inserted or updated on its own.
		for (Participantesincidencia incidentParticipant : newIncidentParticipants) {
			if (incidentParticipant != null) {
				ContentValues values = getParticipantsIncidenceContentValuesFromObject(incidentParticipant);

				// The mobile id is taken as the local id when present; otherwise the row is
				// searched for by the server participant id.
				Long partIncId = incidentParticipant.getCodParticipantesIncidenciaMovil();
				
				if (partIncId == null) {							
					// Lookup this participant. If participant is not yet created inside
					// our local database, then it will not be found.
					ContentResolver resolver = mContext.getContentResolver();
					partIncId = DBParticipantsIncidence.lookupRawIncParticipant(resolver,
							incidentParticipant.getCodParticipantesIncidencia());
				}
				
				
				// -1 is compared directly here, where most other add methods use a named not-found
				// constant; the Long is unboxed for the comparison.
				if (partIncId == -1) {
					Uri documentUri = EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE;
					
					// A new row gets PART_INC_NEW 0 and an updated row gets PART_INC_UPDATED 1,
					// whereas addActivityParticipants sets PART_ACT_NEW to 1 on insert.
					values.put("PART_INC_NEW", 0);
					mContext.getContentResolver().insert(documentUri, values);
				} else {
					Uri participantUri = ContentUris.withAppendedId(
							EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE,
							partIncId);
					
					values.put("PART_INC_UPDATED", 1);
					mContext.getContentResolver().update(participantUri, values,
							null, null);
				}
			}
		}
	}
	
	/**
	 * Almacenamos los documentos para una incidencia
	 * @param newDocuments
	 */
	private void addIncidentDocuments(List<Documentomultimediaincidencia> newDocuments) {
		// Holds the latest modification time seen among the documents, starting at -1 so any real
		// time replaces it; e.g. times 1000 and 3000 leave 3000.
		Long updateTime = -1L;
		for (Documentomultimediaincidencia documentoIncidencia : newDocuments) {
			if (documentoIncidencia != null) {
				ContentValues values = getDocumentIncidenceContentValuesFromObject(documentoIncidencia);
				
				if (documentoIncidencia.getFechaModificacion() != null
						&& updateTime < documentoIncidencia.getFechaModificacion().getTime())
					updateTime = documentoIncidencia.getFechaModificacion().getTime();

				// The mobile id is taken as the local id when present; otherwise the document is
				// searched for by server id limited to incident documents.
				Long documentId = documentoIncidencia.getCodDocumentoMovil();
				
				if (documentId == null) {							
					// Lookup this document. If document is not yet created inside
					// our local database, then it will not be found.
					ContentResolver resolver = mContext.getContentResolver();
					documentId = DBDocument.lookupRawDocument(resolver,
							documentoIncidencia.getCodDocumento(), DBDocument.DocumentEntity.INCIDENT_DOCUMENT);				
				}
				if (documentId.longValue() == DBDocument.RAW_DOCUMENT_NOT_FOUND.longValue()) {
					Uri documentUri = EPCTrackerContentProvider.CONTENT_URI_DOCUMENT;
					// Both branches clear DOCUNUEVO; only the insert also clears
					// FLAGDOCUMENTOOFFLINE, and the update addresses CONTENT_URI_DOCUMENT with the
					// local id appended.
					values.put("DOCUNUEVO", 0);
					values.put("FLAGDOCUMENTOOFFLINE", 0);
					mContext.getContentResolver().insert(documentUri, values);
				} else {
					Uri documentUri = ContentUris.withAppendedId(
							EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
							documentId);
					values.put("DOCUNUEVO", 0);
					mContext.getContentResolver().update(documentUri, values,
							null, null);
				}
			}
		}
	}

	/**
	 * Almacenamos los comentarios para una incidencia
	 * @param newComments
	 */
	private void addIncidentComments(List<Comentariosincidencia> newComments) {
		// Null entries are skipped; each incident comment is upserted separately, following the
		// mobile-id-first rule.
		for (Comentariosincidencia comentarioIncidencia : newComments) {
			if (comentarioIncidencia != null) {
				ContentValues values = getCommentIncidentContentValuesFromObject(comentarioIncidencia);

				Long commentId = comentarioIncidencia.getCodComentarioMovil();
				
				if (commentId == null) {
					// Lookup this comment. If comment is not yet created inside
					// our local database, then it will not be found.					
					ContentResolver resolver = mContext.getContentResolver();
					commentId = DBIncidenceComment.lookupRawComment(resolver,
							comentarioIncidencia.getCodComentario());
				} 
				if (commentId.equals(DBIncidenceComment.RAW_COMMENT_NOT_FOUND)) {
					
					Uri commentUri = EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT;
					
					// On insert only the NEW flag is cleared; on update both NEW and UPDATED are
					// cleared, whereas addActivityComments clears both before choosing a branch.
					values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW, 0);
					mContext.getContentResolver().insert(commentUri, values);
				} else {
					Uri commentUri = ContentUris.withAppendedId(
							EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT_ID,
							commentId);
					
					values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW, 0);
					values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_UPDATED, 0);
					mContext.getContentResolver().update(commentUri, values,
							null, null);
				}
			}
		}
	}
	
	/**
	 * Almacenamos los participantes asociados a una actividad
	 * @param newActivityParticipants
	 * 		Lista de participantes localmente nula
	 */
	private void addActivityParticipants(List<Participantesactividad> newActivityParticipants) {		
		// Null entries are skipped; each activity participant is upserted with its own provider
		// call and its choice is logged.
		for (Participantesactividad activityParticipant : newActivityParticipants) {
			if (activityParticipant != null) {
				ContentValues values = getParticipantsActivityContentValuesFromObject(activityParticipant);

				// The mobile id is taken as the local id when present; otherwise the row is
				// searched for by the server participant id.
				Long partActId = activityParticipant.getCodParticipantesActividadMovil();
				
				if (partActId == null) {							
					// Lookup this participant. If participant is not yet created inside
					// our local database, then it will not be found.
					ContentResolver resolver = mContext.getContentResolver();
					partActId = DBParticipantsActivity.lookupRawActParticipant(resolver,
							activityParticipant.getCodParticipanteActividad());
				}				
				
				// -1 marks a participant not found; a new row gets PART_ACT_NEW 1 and an existing
				// row gets PART_ACT_UPDATED 1.
				if (partActId == -1) {
					Log.d(TAG, "Inserting new participante locally");
					Uri activityUri = EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY;		
					values.put("PART_ACT_NEW", 1);
					mContext.getContentResolver().insert(activityUri, values);
				} else {
					Log.d(TAG, "Updating participante locally con id local = " + partActId);
					Uri participantUri = ContentUris.withAppendedId(
							EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
							partActId);					
					values.put("PART_ACT_UPDATED", 1);
					mContext.getContentResolver().update(participantUri, values,
							null, null);
				}
			}
		}
	}
	
	/**
	 * 
	 * @param newProject
	 * 		Cada uno de los campos
	 * @return
	 * 		Un contentvalues para ser almacenado en BBDD local
	 */
	private ContentValues getProjectContentValuesFromObject(Proyecto newProject) {
		Log.d(TAG, "getProjectContentValuesFromObject");
		// Only non-null fields become keys, so the columns of missing fields are left out of the
		// write; BORRADO and DIRTY are always present.
		ContentValues values = new ContentValues();
		if (newProject.getCodProyecto() != null) {
			values.put("SOURCEID", newProject.getCodProyecto());
		}
		if (newProject.getDescripcion() != null) {
			values.put("DESCRIPCION", newProject.getDescripcion());
		}
		if (newProject.getEstadoproyecto() != null){
			// The project state is stored as its Byte code rather than as the state object.
			values.put("ESTADOPROYECTO", Byte.valueOf(newProject.getEstadoproyecto().getCodEstado()));
		}
		if (newProject.getFechaActualizacion() != null) {
			// Dates are stored as the millisecond values from DateFormat.getMilisegundos;
			// FECHAMODIFICACION comes from the update date and FECHAREGISTRO from the creation
			// date.
			values.put("FECHAMODIFICACION", DateFormat.getMilisegundos(newProject.getFechaActualizacion()));
		}
		if (newProject.getFechaCreacion() != null) {
			values.put("FECHAREGISTRO", DateFormat.getMilisegundos(newProject.getFechaCreacion()));
		}
		if (newProject.getFechaFin() != null) {
			values.put("FECHAFIN", DateFormat.getMilisegundos(newProject.getFechaFin()));
		}
		if (newProject.getFechaFinPrevisto() != null) {
			values.put("FECHAPREVISTAFIN", DateFormat.getMilisegundos(newProject.getFechaFinPrevisto()));
		}
		if (newProject.getFechaInicio() != null) {
			values.put("FECHAINICIO", DateFormat.getMilisegundos(newProject.getFechaInicio()));
		}
		if (newProject.getFechaInicioPrevisto() != null) {
			values.put("FECHAPREVISTAINICIO", DateFormat.getMilisegundos(newProject.getFechaInicioPrevisto()));
		}
		if (newProject.getIdentificador() != null) {
			values.put("IDENTIFICADOR", newProject.getIdentificador());
		}
		if (newProject.getNombre() != null) {
			values.put("NOMBREPROYECTO", newProject.getNombre());
		}
		if (newProject.getCapaPersonalizada() != null) {
			values.put("CAPAPERSONALIZADA", newProject.getCapaPersonalizada());
		}
		// isBorrado returns a primitive, so BORRADO is always written, and DIRTY is always reset
		// to 0 for rows built from server data.
		values.put("BORRADO", Boolean.valueOf(newProject.isBorrado()));
		values.put("DIRTY", 0);		
		return values;
	}

	/**
	 * 
	 * @param newParticipante
	 * 		Cada uno de los campos
	 * @return
	 * 		Un contentvalues para ser almacenado en BBDD local
	 */
	private ContentValues getPartProjectContentValuesFromObject(Participanteproyecto newParticipante) {
		Log.d(TAG, "getProjectContentValuesFromObject");
		// Each related object is reduced to one id: the department code, the project's server id
		// and the user id; ROL stores the hierarchy's puesto.
		ContentValues values = new ContentValues();
		if (newParticipante.getId() != null) {
			values.put("PARTPROJECTSOURCEID", newParticipante.getId());
		}
		if (newParticipante.getBorrado() != null) {
			values.put("BORRADO", newParticipante.getBorrado());
		}
		// ESMANAGER is written without the null check the neighbouring fields have.
		values.put("ESMANAGER", newParticipante.getEsManager());
		if (newParticipante.getDepartamento() != null) {
			values.put("DEPARTAMENTO", newParticipante.getDepartamento().getCodDepartamento());
		}
		if (newParticipante.getFechaActualizacion() != null) {
			values.put("FECHAACTUALIZACION", DateFormat.getMilisegundos(newParticipante.getFechaActualizacion()));
		}
		if (newParticipante.getFechaCreacion() != null) {
			values.put("FECHAREGISTRO", DateFormat.getMilisegundos(newParticipante.getFechaCreacion()));
		}		
		if (newParticipante.getJerarquia() != null){
			values.put("ROL", newParticipante.getJerarquia().getPuesto());
		}
		if (newParticipante.getProyecto() != null){
			values.put("PROYECTO", newParticipante.getProyecto().getCodProyecto());
		}
		if (newParticipante.getUsuario() != null){
			values.put("USUARIO", newParticipante.getUsuario().getIdUsuario());			
		}
		values.put("DIRTY", 0);
		return values;
	}
	
	/**
	 * 
	 * @param newDocument
	 * 		Cada uno de los campos
	 * @return
	 * 		Un contentvalues a almacenar en BBDD local
	 */
	private ContentValues getDocumentActivityContentValuesFromObject(Documentomultimediaactividad newDocument) {		
		// The associated activity is stored twice: its server id in CODACTIVIDADASOCIADASOURCE and
		// its local id in CODACTIVIDADASOCIADA, taken from the mobile id or found by server id.
		ContentValues values = new ContentValues();
		if (newDocument.getBorrado() != null) {
			values.put("DOCUBORRADO", newDocument.getBorrado() ? 1 : 0);
		}
		if (newDocument.getActividad() != null) {
			Long activityId = null;
			if (newDocument.getActividad().getCodActividadMovil() != null) {
				activityId = newDocument.getActividad().getCodActividadMovil();
				values.put("CODACTIVIDADASOCIADA", activityId);
			} 
			
			if (newDocument.getActividad().getCodActividad() != null) {
				values.put("CODACTIVIDADASOCIADASOURCE", newDocument.getActividad().getCodActividad());
				if (activityId == null) {
					//Lookup local activity with this id from server
					activityId = DBActivity.lookupRawActivity(mContext.getContentResolver(),
															  newDocument.getActividad().getCodActividad());
					// A lookup miss only logs an error and leaves CODACTIVIDADASOCIADA unset, so
					// the document keeps no local activity link unless a later activity insert
					// back-fills it through CODACTIVIDADASOCIADASOURCE.
					if (activityId.equals(DBActivity.ACTIVITY_NOT_FOUND))
						Log.e(TAG, "No se ha encontrado actividad localmente con el id " + newDocument.getActividad().getCodActividad());
					else
						values.put("CODACTIVIDADASOCIADA", activityId);
				}				
			}
		}
		if (newDocument.getCodDocumento() != null) {
			values.put("SOURCEID", newDocument.getCodDocumento());
		}
		if (newDocument.getFechaCreacion() != null) {
			values.put("FECHADOCUMENTO", DateFormat.getMilisegundos(newDocument.getFechaCreacion()));
		}
		if (newDocument.getRutaDocumento() != null) {
			values.put("RUTAREMOTA", newDocument.getRutaDocumento());
		}
		if (newDocument.getSubidoEnWeb() != null) {
			values.put("FUENTEDOCUMENTO", newDocument.getSubidoEnWeb());
		}
		if (newDocument.getNombreDocumento() != null) {
			values.put("RUTAPREVIEWDOCUMENTO", newDocument.getNombreDocumento());
		}
		if (newDocument.getUsuario() != null) {
			values.put("AUTORDOCUMENTO", newDocument.getUsuario().getIdUsuario());
		}
		// FLAGDIRTY is always 0 in values built from server data.
		values.put("FLAGDIRTY", 0);

		return values;
	}

	/**
	 * 
	 * @param newComment
	 * 		Cada uno de los campos
	 * @return
	 * 		Un contentvalues para ser almacenado en BBDD local
	 */
	private ContentValues getCommentActivityContentValuesFromObject(Comentariosactividad newComment) {
		ContentValues values = new ContentValues();
		if (newComment.getBorrado() != null) {
			values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED, newComment.getBorrado() ? 1 : 0);
		}
		if (newComment.getFechaRegistro() != null) {
			values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TIMEPOSTED, DateFormat.getMilisegundos(newComment.getFechaRegistro()));
		}
		if (newComment.getFechaActualizacion() != null) {
			values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TIME_UPDATED, DateFormat.getMilisegundos(newComment.getFechaActualizacion()));
		}
		if (newComment.getFechaResuelto() != null) {
			values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_RESOLVING_DATE, DateFormat.getMilisegundos(newComment.getFechaResuelto()));
		}
		if (newComment.getEsHtml() != null) {
			values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_IS_HTML, newComment.getEsHtml() ? 1 : 0);
		}
		if (newComment.getActividad() != null) {
			// The server activity id goes into the ASSOCIATED_ACTIVITY column and the local id
			// into ASSOCIATED_ACTIVITY_LOCAL, taken from the mobile id or found by server id.
			values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY, newComment.getActividad().getCodActividad());
			Long activityId = null;
			if (newComment.getActividad().getCodActividadMovil() != null) {
				activityId = newComment.getActividad().getCodActividadMovil();
				values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL, activityId);
			}
			
			if (activityId == null) {
				//Lookup local activity with this id from server
				activityId = DBActivity.lookupRawActivity(mContext.getContentResolver(),
														  newComment.getActividad().getCodActividad());
				if (activityId.equals(DBActivity.ACTIVITY_NOT_FOUND))
					Log.e(TAG, "No se ha encontrado actividad localmente con el id " + newComment.getActividad().getCodActividad());
				else
					values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL, activityId);
			}		
		}
		if (newComment.getComentario() != null) {
			// Plain text is wrapped as an HTML paragraph, e.g. "Done" becomes "<p
			// dir=ltr>Done</p>"; text that already starts with "<p" is stored unchanged.
			if (!newComment.getComentario().startsWith("<p"))
				values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_CONTENT, "<p dir=ltr>" + newComment.getComentario() + "</p>");
			else
				values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_CONTENT, newComment.getComentario());
		}
		if (newComment.getUsuarioByCodUsuario() != null) {
			values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_USER, newComment.getUsuarioByCodUsuario().getIdUsuario());
		}
		if (newComment.getUsuarioByCodUsuarioResuelto() != null) {
			values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_RESOLVING_USER, newComment.getUsuarioByCodUsuarioResuelto().getIdUsuario());
		}
		if (newComment.getDocumentomultimediaactividad() != null) {
			Log.i(TAG, "getDocumentomultimediaactividad: To be implemented");
		}		
		// The source id and DIRTY 0 are written without null checks, so every comment row carries
		// both keys.
		values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_SOURCE_ID, newComment.getCodComentario());
		values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_DIRTY, 0);

		return values;
	}

	/**
	 * 
	 * @param newActivity
	 * 		Cada uno de los campos
	 * @return
	 * 		 Un contentvalues para ser almacenado en BBDD local
	 */
	private ContentValues getActivityContentValuesFromObject(Actividad newActivity) {
		ContentValues values = new ContentValues();
		// SOURCEID is written without a null check; addProjectActivities calls this only for
		// activities that have a server id.
		values.put("SOURCEID", newActivity.getCodActividad());
		if (newActivity.getUsuarioByCodUsuarioCreador() != null) {
			values.put("CREADOR", newActivity.getUsuarioByCodUsuarioCreador().getIdUsuario());
		}
		if (newActivity.getIncidencia() != null) {
			// CODINCIDENCIAASOCIADA holds the incident's server id and CODINCIDENCIAASOCIADALOCAL
			// its local id; a lookup miss logs a warning and leaves the local column for
			// addProjectIncidents to back-fill.
			values.put("CODINCIDENCIAASOCIADA", newActivity.getIncidencia().getCodIncidencia());
			Long incidentId = null;
			if (newActivity.getIncidencia().getCodIncidenciaMovil() != null) {				
				incidentId = newActivity.getIncidencia().getCodIncidenciaMovil();
				values.put("CODINCIDENCIAASOCIADALOCAL", incidentId);
			} 			
			if (newActivity.getIncidencia().getCodIncidencia() != null && incidentId == null) {
				//Lookup local incidence with this id from server
				incidentId = DBIncidence.lookupRawIncident(mContext.getContentResolver(),
														  newActivity.getIncidencia().getCodIncidencia());
				if (incidentId.equals(DBIncidence.INCIDENT_NOT_FOUND))
					Log.w(TAG, "No se ha encontrado incidencia localmente con el id " + newActivity.getIncidencia().getCodIncidencia());
				else
					values.put("CODINCIDENCIAASOCIADALOCAL", incidentId);
			}				
		}
		if (newActivity.getUsuarioByCodUsuarioResponsable() != null) {
			values.put("RESPONSABLE", newActivity.getUsuarioByCodUsuarioResponsable().getIdUsuario());
		}
		if (newActivity.getDepartamento() != null) {
			values.put("DEPARTAMENTO", newActivity.getDepartamento().getCodDepartamento());
		}
		if (newActivity.getPrioridad() != null) {
			values.put("PRIORIDAD", newActivity.getPrioridad());
		}	
		if (newActivity.getPorcentajeAvance() != null) {
			values.put("PROGRESO", newActivity.getPorcentajeAvance());
		}	
		if (newActivity.getProyecto() != null) {
			values.put("PROYECTO",
					newActivity.getProyecto().getCodProyecto());
		}
		// FECHAREGISTRO is filled from the update date and the creation-date column from
		// fechaRegistro; both are converted without null checks, unlike the start and end dates
		// below.
		values.put("FECHAREGISTRO", DateFormat.getMilisegundos(newActivity.getFechaActualizacion()));
		values.put(DBActivity.COLUMN_ACTIVITY_CREATION_DATE, DateFormat.getMilisegundos(newActivity.getFechaRegistro()));
		values.put("NOMBREACTIVIDAD", newActivity.getTituloActividad());
		if(newActivity.getEstadoactividad() != null) {
			values.put("ESTADO", Integer.valueOf(newActivity.getEstadoactividad().getCodEstado()));
		}
		if (newActivity.getFechaInicio() != null) {
			values.put("FECHAINICIO", DateFormat.getMilisegundos(newActivity.getFechaInicio()));
		}
		if (newActivity.getFechaFin() != null) {
			values.put("FECHAFIN", DateFormat.getMilisegundos(newActivity.getFechaFin()));
		}
		// COMENTARIO takes the activity's description and FLAGBORRADO its deleted value, and both
		// are written without null checks.
		values.put("COMENTARIO", newActivity.getDescripcion());
		values.put("FLAGBORRADO", newActivity.getBorrado());				
		if (newActivity.getEmplazamiento() != null) {
			values.put("EMPLAZAMIENTO", newActivity.getEmplazamiento().getCodEmplazamiento());
		}
		if (newActivity.getUsuarioByCodUsuarioModificador() != null) {
			values.put("IDUSUARIOMODIFICADOR", newActivity.getUsuarioByCodUsuarioModificador().getIdUsuario());
		}
		return values;
	}
	
	/**
	 * 
	 * @param newEmplacement
	 * 		Cada uno de los campos
	 * @return
	 * 		Un contentvalues para ser almacenado en BBDD local
	 */
	private ContentValues getEmplacementContentValuesFromObject(
			Emplazamiento newEmplacement) {
		
		// Booleans are stored as 1 or 0, coordinates are logged before they are stored, and
		// ID_PROYECTO holds the project's server id; FLAGDIRTY is always reset to 0.
		ContentValues values = new ContentValues();
		if (newEmplacement.getBorrado() != null) {
			values.put("FLAGBORRADO", newEmplacement.getBorrado() ? 1 : 0);
		}
		if (newEmplacement.getDescEmplazamiento() != null) {
			values.put("DESCEMPLAZAMIENTO", newEmplacement.getDescEmplazamiento());
		}
		if (newEmplacement.getCodEmplazamiento() != null) {
			values.put("SOURCEIDEMP",
					newEmplacement.getCodEmplazamiento());
			
		}
		if (newEmplacement.getCoordLatitud() != null) {	
			Log.d(TAG, "getCoordLatitud = " + newEmplacement.getCoordLatitud());
			values.put("COORDLATITUD", newEmplacement.getCoordLatitud());
		}
		if (newEmplacement.getCoordLongitud() != null) {
			Log.d(TAG, "getCoordLongitud = " + newEmplacement.getCoordLongitud());
			values.put("COORDLONGITUD", newEmplacement.getCoordLongitud());
		}		
		if (newEmplacement.getFechaActualizacion() != null) {
			values.put("FECHAACTUALIZA", DateFormat.getMilisegundos(newEmplacement.getFechaActualizacion()));
		}		
		if (newEmplacement.getProyecto() != null) {
			values.put("ID_PROYECTO", newEmplacement.getProyecto().getCodProyecto());
		}
		values.put("FLAGDIRTY", 0);		
		return values;
	}

	/**
	 * 
	 * @param newIncidence
	 * 		Cada uno de los campos
	 * @return
	 * 		Un contentvalues para ser almacenado en BBDD local
	 */
	private ContentValues getIncidentContentValuesFromObject(Incidencia newIncidence) {
		ContentValues values = new ContentValues();
		if (newIncidence.getBorrado() != null) {
			values.put("FLAGBORRADO", newIncidence.getBorrado() ? 1 : 0);
		}		
		if (newIncidence.getEstadoincidencia() != null) {
			values.put("ESTADOINCIDENCIA", Integer.valueOf(newIncidence.getEstadoincidencia().getCodEstado()));
		}
		// The related activity's local id goes into CODACTIVIDADASOCIADALOCAL and its server id
		// into CODACTIVIDADASOCIADA; a lookup miss logs an error and leaves the local column
		// unset.
		if (newIncidence.getActividad() != null) {
			Long activityId = null;
			if (newIncidence.getActividad().getCodActividadMovil() != null) {
				activityId = newIncidence.getActividad().getCodActividadMovil();
				values.put("CODACTIVIDADASOCIADALOCAL", activityId);				
			}
			if (newIncidence.getActividad().getCodActividad() != null) {
				values.put("CODACTIVIDADASOCIADA", newIncidence.getActividad().getCodActividad());
			
				if (activityId == null) {
					//Lookup local activity with this id from server
					activityId = DBActivity.lookupRawActivity(mContext.getContentResolver(),
															  newIncidence.getActividad().getCodActividad());
					if (activityId.equals(DBActivity.ACTIVITY_NOT_FOUND))
						Log.e(TAG, "No se ha encontrado actividad localmente con el id " + newIncidence.getActividad().getCodActividad());
					else
						values.put("CODACTIVIDADASOCIADALOCAL", activityId);				
				}
			}
		}
		// Missing coordinates are put as explicit nulls rather than left out, so an update with
		// these values writes null to both coordinate columns; other missing fields are simply
		// omitted.
		if (newIncidence.getCoordLatitud() != null) {				
			values.put("COORDLATITUD",
					newIncidence.getCoordLatitud());			
			
		} else {
			values.putNull("COORDLATITUD");
		}
		if (newIncidence.getCoordLongitud() != null) {					
			values.put("COORDLONGITUD",
					newIncidence.getCoordLongitud());			
		} else {
			values.putNull("COORDLONGITUD");
		}
		if (newIncidence.getDescIncidencia() != null) {
			values.put("DESCINCIDENCIA", newIncidence.getDescIncidencia());
		}
		if (newIncidence.getEmplazamiento() != null) {
			values.put("EMPLAZAMIENTO", newIncidence.getEmplazamiento().getCodEmplazamiento());
		}
		if (newIncidence.getFechaCreacion() != null) {
			values.put("FECHACREACION",
					DateFormat.getMilisegundos(newIncidence.getFechaCreacion()));
		}
		// FECHAREGISTRO comes from the update date and is written without a null check;
		// FECHACREACION is written only when a creation date exists.
		values.put("FECHAREGISTRO", DateFormat.getMilisegundos(newIncidence.getFechaActualizacion()));
		if (newIncidence.getTituloIncidencia() != null) {
			values.put("NOMBREINCIDENCIA", newIncidence.getTituloIncidencia());
		}
		if (newIncidence.getUsuarioByCodCreador() != null) {
			values.put("CODUSUARIOCREADOR", newIncidence.getUsuarioByCodCreador().getIdUsuario());
		}
		if (newIncidence.getUsuarioByCodResponsable() != null) {
			values.put("CODUSUARIORESPONSABLE", newIncidence.getUsuarioByCodResponsable().getIdUsuario());
		}
		if (newIncidence.getCodIncidencia() != null) {			
			values.put("SOURCEID", newIncidence.getCodIncidencia());
		}
		
		if (newIncidence.getProyecto() != null) {			
			values.put("PROYECTO", newIncidence.getProyecto().getCodProyecto());
		}		
		
		if (newIncidence.getUsuarioByCodUsuarioModificador() != null){
			values.put("IDUSUARIOMODIFICADOR", newIncidence.getUsuarioByCodUsuarioModificador().getIdUsuario());
		}

		values.put("FLAGDIRTY", 0);
		return values;
	}

	/**
	 * 
	 * @param newParticipantIncidence
	 * 		Cada uno de los campos
	 * @return
	 * 		Un contentvalues para ser almacenado en BBDD local
	 */
	private ContentValues getParticipantsIncidenceContentValuesFromObject(Participantesincidencia newParticipantIncidence) {
		ContentValues values = new ContentValues();
		if (newParticipantIncidence.getBorrado() != null) {
			values.put("PART_INC_DELETED", newParticipantIncidence.getBorrado() ? 1 : 0);
		}
		// Only the server incidence id is stored; the local link INCIDENCIAASOCIADALOCAL is filled
		// by addProjectIncidents when it inserts that incident, and a related incidence without a
		// server id only logs an error.
		if (newParticipantIncidence.getIncidencia() != null) {
			if (newParticipantIncidence.getIncidencia().getCodIncidencia () != null){
				values.put("INCIDENCIAASOCIADA", newParticipantIncidence.getIncidencia().getCodIncidencia());
			}
			else {
				Log.e(TAG, "No se ha recibido ningun tipo de identificador de incidencia");
			}
		}
		if (newParticipantIncidence.getCodParticipantesIncidencia() != null) {
			values.put("SOURCE_ID", newParticipantIncidence.getCodParticipantesIncidencia());
		}		
		if (newParticipantIncidence.getFechaActualizacion() != null) {
			values.put("PART_INC_DATE", DateFormat.getMilisegundos(newParticipantIncidence.getFechaActualizacion()));
		}
		if (newParticipantIncidence.getUsuario() != null) {
			if (newParticipantIncidence.getUsuario().getIdUsuario() != null){
				values.put("CODUSUARIO", newParticipantIncidence.getUsuario().getIdUsuario());
			}
		}
		// DIRTY is always reset to 0 for participant rows built here.
		values.put("DIRTY", 0);	
		return values;
	}

	/**
	 * 
	 * @param newDocumentIncidence
	 * 		Cada uno de los campos
	 * @return
	 * 		Un contentvalues para ser almacenado en BBDD local
	 */
	private ContentValues getDocumentIncidenceContentValuesFromObject(Documentomultimediaincidencia newDocumentIncidence) {
		ContentValues values = new ContentValues();
		
		if (newDocumentIncidence.getBorrado() != null) {
			values.put("DOCUBORRADO", newDocumentIncidence.getBorrado() ? 1 : 0);
		}
		// The local incident id goes into CODINCIDENCIAASOCIADA and the server id into
		// CODINCIDENCIAASOCIADASOURCE; a lookup miss here leaves the local column unset without
		// logging.
		if (newDocumentIncidence.getIncidencia() != null) {
			Long incidentId = null;
			if (newDocumentIncidence.getIncidencia().getCodIncidenciaMovil() != null) {
				incidentId = newDocumentIncidence.getIncidencia().getCodIncidenciaMovil();
				values.put("CODINCIDENCIAASOCIADA", incidentId);
			}
			if (newDocumentIncidence.getIncidencia().getCodIncidencia () != null){
				values.put("CODINCIDENCIAASOCIADASOURCE", newDocumentIncidence.getIncidencia().getCodIncidencia());
				
				if (incidentId == null) {
					//Lookup local incidencia with this id from server
					incidentId = DBIncidence.lookupRawIncident(mContext.getContentResolver(),
															   newDocumentIncidence.getIncidencia().getCodIncidencia());
					if (!incidentId.equals(DBIncidence.INCIDENT_NOT_FOUND))
						values.put("CODINCIDENCIAASOCIADA", incidentId);
				}
			}
			else {
				Log.e (TAG, "document.getIncidencia().getCodIncidencia() Viene a NULL");
			}
		} else {
			Log.e(TAG, "getDocumentIncidenceContentValuesFromObject: No llega incidencia");
		}
		if (newDocumentIncidence.getCodDocumento() != null) {
			values.put("SOURCEID", newDocumentIncidence.getCodDocumento());
		}
		if (newDocumentIncidence.getFechaCreacion() != null) {
			values.put("FECHADOCUMENTO", DateFormat.getMilisegundos(newDocumentIncidence.getFechaCreacion()));
		}
		if (newDocumentIncidence.getRutaDocumento() != null) {
			values.put("RUTAREMOTA", newDocumentIncidence.getRutaDocumento());
		}
		if (newDocumentIncidence.getSubidoEnWeb() != null) {
			values.put("FUENTEDOCUMENTO", newDocumentIncidence.getSubidoEnWeb());
		}
		if (newDocumentIncidence.getNombreDocumento() != null) {
			values.put("RUTAPREVIEWDOCUMENTO", newDocumentIncidence.getNombreDocumento());
		}
		if (newDocumentIncidence.getUsuario() != null) {
			values.put("AUTORDOCUMENTO", newDocumentIncidence.getUsuario().getIdUsuario());
		}
		values.put("FLAGDIRTY", 0);

		return values;
	}

	/**
	 * 
	 * @param newIncidenceComment
	 * 		Cada uno de los campos
	 * @return
	 * 		Un contentvalues para ser almacenado en BBDD local
	 */
	private ContentValues getCommentIncidentContentValuesFromObject(Comentariosincidencia newIncidenceComment) {
		ContentValues values = new ContentValues();
		if (newIncidenceComment.getBorrado() != null) {
			values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED, newIncidenceComment.getBorrado() ? 1 : 0);
		}
		if (newIncidenceComment.getFechaRegistro() != null) {
			values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TIMEPOSTED, DateFormat.getMilisegundos(newIncidenceComment.getFechaRegistro()));
		}
		if (newIncidenceComment.getFechaActualizacion() != null) {
			values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TIME_UPDATED, DateFormat.getMilisegundos(newIncidenceComment.getFechaActualizacion()));
		}
		if (newIncidenceComment.getFechaResuelto() != null) {
			values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_RESOLVING_DATE, DateFormat.getMilisegundos(newIncidenceComment.getFechaResuelto()));
		}
		if (newIncidenceComment.getEsHtml() != null) {
			values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_IS_HTML, newIncidenceComment.getEsHtml() ? 1 : 0);
		}
		// The associated-incidence column takes the local id, from the mobile id or found by
		// server id, and CODINCIDENCIAASOCIADA_SOURCEID takes the server id that
		// addProjectIncidents matches when it back-fills.
		if (newIncidenceComment.getIncidencia() != null) {
			Long incidentId = null;
			
			if (newIncidenceComment.getIncidencia().getCodIncidenciaMovil() != null) {
				incidentId = newIncidenceComment.getIncidencia().getCodIncidenciaMovil();
				values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE, incidentId);
			}
			
			if (newIncidenceComment.getIncidencia().getCodIncidencia() != null) {
				values.put("CODINCIDENCIAASOCIADA_SOURCEID", newIncidenceComment.getIncidencia().getCodIncidencia());
			}
			
			if (incidentId == null) {
				//Lookup local incidencia with this id from server
				incidentId = DBIncidence.lookupRawIncident(mContext.getContentResolver(),
														   newIncidenceComment.getIncidencia().getCodIncidencia());
				if (incidentId.equals(DBIncidence.INCIDENT_NOT_FOUND))
					Log.e(TAG, "No se ha encontrado incidencia localmente con el id " + newIncidenceComment.getIncidencia().getCodIncidencia());
				else
					values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE, incidentId);
			}							
		}
		if (newIncidenceComment.getComentario() != null) {
			// Plain text is wrapped as an HTML paragraph in the same way as activity comments;
			// text already starting with "<p" is kept as sent.
			if (!newIncidenceComment.getComentario().startsWith("<p"))
				values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_CONTENT, "<p dir=ltr>" + newIncidenceComment.getComentario() + "</p>");
			else
				values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_CONTENT, newIncidenceComment.getComentario());
		}
		if (newIncidenceComment.getUsuarioByCodUsuario() != null) {
			values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_USER, newIncidenceComment.getUsuarioByCodUsuario().getIdUsuario());
		}
		if (newIncidenceComment.getUsuarioByCodUsuarioResuelto() != null) {
			values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_RESOLVING_USER, newIncidenceComment.getUsuarioByCodUsuarioResuelto().getIdUsuario());
		}
		if (newIncidenceComment.getDocumentomultimediaincidencia() != null) {
			Log.i(TAG, "getDocumentomultimediaactividad: To be implemented");
		}		
		// The source id and DIRTY 0 are written without null checks, so every incident comment row
		// carries both keys.
		values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_SOURCE_ID, newIncidenceComment.getCodComentario());
		values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DIRTY, 0);

		return values;
	}

	/**
	 * 
	 * @param newParticipantActivity
	 * 		Cada uno de los campos
	 * @return
	 * 		Un contentvalues para ser almacenado en BBDD local
	 */
	private ContentValues getParticipantsActivityContentValuesFromObject(Participantesactividad newParticipantActivity) {
		ContentValues values = new ContentValues();
		if (newParticipantActivity.getBorrado() != null) {
			Log.d(TAG, "Borrado = " + newParticipantActivity.getBorrado());
			values.put("PART_ACT_DELETED", newParticipantActivity.getBorrado() ? 1 : 0);
		}
		// Only the server activity id is stored, in ACTIVIDADASOCIADA; ACTIVIDAD__LOCAL is filled
		// by addProjectActivities when it inserts that activity.
		if (newParticipantActivity.getActividad() != null) {
			if (newParticipantActivity.getActividad().getCodActividad () != null){
				values.put("ACTIVIDADASOCIADA", newParticipantActivity.getActividad().getCodActividad());
			}
			else {
				Log.e(TAG, "No se ha recibido ningun tipo de identificador de incidencia");
			}
		}
		if (newParticipantActivity.getCodParticipanteActividad() != null) {
			values.put("SOURCE_ID", newParticipantActivity.getCodParticipanteActividad());				
		}
		if (newParticipantActivity.getFechaActualizacion() != null) {
			values.put("PART_ACT_DATE", DateFormat.getMilisegundos(newParticipantActivity.getFechaActualizacion()));
		}
		if (newParticipantActivity.getUsuario() != null) {
			if (newParticipantActivity.getUsuario().getIdUsuario() != null) {
				values.put("CODUSUARIO", newParticipantActivity.getUsuario().getIdUsuario());
			}
		}
		// The invited flag is stored as 1 or 0 and left out when absent; DIRTY is always reset to
		// 0.
		if (newParticipantActivity.getInvitado() != null) {
			values.put("PART_ACT_INVITADO", newParticipantActivity.getInvitado() ? 1 : 0);	
		}	
		values.put("DIRTY", 0);
		return values;
	}	
}
