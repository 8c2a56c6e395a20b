package com.lanlenix.epctrackerapp.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBProject;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts sync requests on EPCTrackerService and handles their results through a ResultReceiver.
 * The queues, retry flags and counters are static and shared by every instance. mPendingRequests
 * belongs to each instance.
 */
public class EPCTrackerServiceHelper {

  	/**
  	 * Used to build every service intent and to send broadcasts. It must be set before any request
  	 * method is called.
  	 */
  	private Context mContext;  	

  	// Lista con los IDs de las actividades que se tienen que sincronizar
  	private static List<Long> mPendingNewActivitySyncId = new ArrayList<Long>();

  	// Lista con los IDs de las incidencias que se tienen que sincronizar
  	private static List<Long> mPendingNewIncidentSyncId = new ArrayList<Long>();

  	// Lista con los IDs de los proyectos que se tienen que sincronizar
  	private static List<Integer> mPendingNewProjectSyncId = new ArrayList<Integer>();
  	

  	// Lista con las peticiones que se mandan al servicio
  	private List<String> mPendingRequests = new ArrayList<String>();

	/**
	 * Set when a call is skipped because a request of the same kind is still pending. Nothing in
	 * these methods clears them.
	 */
	private static boolean mRetryActivityCommentSync;
	
	private static boolean mRetryIncidentCommentSync;

	private static boolean mRetryIncidentDocumentSync;

	private static boolean mRetryProjectSync;

	private static boolean mRetryProjectParticipantSync;

	private static boolean mRetryMentionSync;

	private static boolean mRetryCommentMentionSync;

	private static boolean mRetryChatSync;

	private static boolean mRetryChatMentionSync;

	private static boolean mRetryActivityStatusSync;

	/**
	 * Count failed results in a row for each queue. They are incremented on each failure and set
	 * to 0 on the first success.
	 */
	private static int newActivitySyncRetriesInARow;

	private static int newIncidentSyncRetriesInARow;

	private static int newProjectSyncRetriesInARow;
	
	// Ejecuta el mecanismo para obtener
	// los comentarios de las actividades
	// ID = 14
	public void getActivityCommentSync() {

		Log.v("EPCTrackerServiceHelper", "getActivityCommentSync");

		// A request is skipped while its key is in mPendingRequests. If the key is never removed,
		// every later call only logs and sets the retry flag.
		if (mPendingRequests.contains("ACTIVITY_COMMENT_SYNC")) {
			Log.w("EPCTrackerServiceHelper", "getActivityCommentSync: no se realiza la peticion " +
				"porque hay una sin terminar");
			mRetryActivityCommentSync = true;
			return;
		} else {
			mPendingRequests.add("ACTIVITY_COMMENT_SYNC");
		}

		// Inicia el callback para recuperar los datos del servicio	  
	    ResultReceiver cb = new ResultReceiver(null) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {						
				// The receiver holds a reference to this helper, which keeps the helper reachable
				// for as long as the service keeps the callback.
				EPCTrackerServiceHelper.this.
					handleActivityCommentSyncInfo(resultCode, resultData);				
			}
		};

		Intent intent = new Intent(mContext, EPCTrackerService.class);
		// These extra keys and values must match what EPCTrackerService reads. RESOURCE_TYPE_EXTRA
		// selects the operation by number.
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA",
				"POST");
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA",
				14);		
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", cb);

		// Returns at once. The result arrives later through cb.
		mContext.startService(intent);		
	}

    // Consulta los nuevos comentarios de incidencia
	// ID = 15
    public void getIncidentCommentSync() {

		Log.v("EPCTrackerServiceHelper", "getIncidentCommentSync");

		if (mPendingRequests.contains("INCIDENT_COMMENT_SYNC")) {
			Log.w("EPCTrackerServiceHelper", "getIncidentCommentSync: no se realiza la peticion " +
			"porque hay una sin terminar");
			mRetryIncidentCommentSync = true;
			return;
		} else {
			mPendingRequests.add("INCIDENT_COMMENT_SYNC");
		}

		// Inicia el callback para recuperar los datos del servicio	  
	    ResultReceiver cb = new ResultReceiver(null) {
	    			
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {									
				EPCTrackerServiceHelper.this.
					handleIncidentCommentSyncInfo(resultCode, resultData);				
			}
		};
		
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA",
				"POST");
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA",
				15);		
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", cb);

		mContext.startService(intent);		
	}

    // Consulta los nuevos documentos de incidencia
	// ID = 7
    public void getIncidenceDocumentSync() {
  	  	
  	  	Log.v("EPCTrackerServiceHelper", "getIncidenceDocumentSync");  		
  	  	
  	  	// The key must be spelled the same in the check, the add and any removal, or the request
  	  	// is never treated as pending.
  	  	if (mPendingRequests.contains("INCIDENCE_DOCUMENY_SYNC")) {
  	  		Log.w("EPCTrackerServiceHelper", "getIncidenceDocumentSync: no se realiza la peticion " +
  				"porque hay una sin terminar");
  	  		mRetryIncidentDocumentSync = true;
  	  		return;
  	  	} else {
  	  		mPendingRequests.add("INCIDENCE_DOCUMENY_SYNC");
  	  	}

  		// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {						
    			EPCTrackerServiceHelper.this.
    				handleIncidenceDocumentSyncInfo(resultCode, resultData);				
  			}
  		};

  		Intent intent = new Intent(mContext, EPCTrackerService.class);
  		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA",
  				"POST");
  		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA",
  				7);		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", cb);

  		mContext.startService(intent);		
  	}

    // Consulta el estado de los proyectos
	// ID = 11
  	private void getProjectStatusSync() {
	    		
  		Log.v("EPCTrackerServiceHelper", "getProjectStatusSync");  		
  	  	
  	  	if (mPendingRequests.contains("PROJECT_STATUS_SYNC")) {
  	  		Log.w("EPCTrackerServiceHelper", "getProjectStatusSync: no se realiza la peticion " +
  				"porque hay una sin terminar");  	  		
  	  		// A skip here sets no retry flag, so the missed request is not recorded.
  	  		return;
  	  	} else {
  	  		mPendingRequests.add("PROJECT_STATUS_SYNC");
  	  	}

  	  	// Inicia el callback para recuperar los datos del servicio	  
  	  	ResultReceiver cb = new ResultReceiver(null) {
  			    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleProjectStatusSyncInfo(resultCode, resultData);				
  			}
  		};

  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA",
  				"POST");
  		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA",
  				11);		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", cb);

  		mContext.startService(intent);
  		
  	}
  	
  	// ID = 44
  	public void logoutFromSystem() {
  		
  		// No pending-request check, so each call starts a new logout request.
  		Log.v("EPCTrackerServiceHelper", "logoutFromSystem");  		
  	
  		// Inicia el callback para recuperar los datos del servicio	  
  		ResultReceiver cb = new ResultReceiver(null) {
  			    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleLogout(resultCode, resultData);				
  			}
  		};

  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA",
  				"POST");
  		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA",
  				44);		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", cb);

  		mContext.startService(intent);		
  	}

  	// ID = 12
  	// Consulta los proyectos actualizados
  	public void getProjectsSync() {

  		Log.v("EPCTrackerServiceHelper", "getProjectsSync");  		
  	  	
	  	if (mPendingRequests.contains("PROJECT_SYNC")) {
	  		Log.w("EPCTrackerServiceHelper", "getProjectsSync: no se realiza la peticion " +
				"porque hay una sin terminar");
	  		mRetryProjectSync = true;		
			
	  		return;
	  	} else {
	  		mPendingRequests.add("PROJECT_SYNC");
	  	}

  		// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleProjectSyncInfo(resultCode, resultData);				
  			}
  		};

  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA",
  				"POST");
  		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA",
  				12);		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", cb);

  		mContext.startService(intent);		
  	}
  	
  	// ID = 13
  	// Consulta los participantes de los proyectos
  	public void getProjectParticipantsSync() {

  		Log.v("EPCTrackerServiceHelper", "getProjectParticipantsSync");  		
  	  	
  	  	if (mPendingRequests.contains("PROJECT_PARTICIPANTS_SYNC")) {
  	  		Log.w("EPCTrackerServiceHelper", "getProjectParticipantsSync: no se realiza la peticion "
  					+ "porque hay una sin terminar");
  	  		mRetryProjectParticipantSync = true;		
  			
  	  		return;
  	  	} else {
  	  		mPendingRequests.add("PROJECT_PARTICIPANTS_SYNC");
  	  	}

  	  	// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleProjectParticipantsSyncInfo(resultCode, resultData);				
  			}
  		};

  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA",
  				"POST");
  		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA",
  				13);		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", cb);

  		mContext.startService(intent);		
  	}

	// ID = 21
	// Menciones realizadas en los documentos
  	public void getDocumentMentionsSync() {

  		Log.v("EPCTrackerServiceHelper", "getDocumentMentionsSync");  		
  	  	
  	  	if (mPendingRequests.contains("MENTION_SYNC")) {
  	  		Log.w("EPCTrackerServiceHelper", "getDocumentMentionsSync: no se realiza la peticion "
  					+ "porque hay una sin terminar");
  	  		mRetryMentionSync = true;		
  			
  	  		return;
  	  	} else {
  	  		mPendingRequests.add("MENTION_SYNC");
  	  	}

  	  	// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleMentionsSyncInfo(resultCode, resultData);				
  			}
  		};

  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA",
  				"POST");
  		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA",
  				21);		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", cb);

  		mContext.startService(intent);		
  	}

	// ID = 23
	// Menciones realizadas en los comentarios
  	public void getCommentMentionsSync() {

  		Log.v("EPCTrackerServiceHelper", "getCommentMentionsSync");  		
  	  	
  	  	if (mPendingRequests.contains("COMMENT_MENTION_SYNC")) {
  	  		Log.w("EPCTrackerServiceHelper", "getCommentMentionsSync: no se realiza la peticion "
  					+ "porque hay una sin terminar");
  	  		mRetryCommentMentionSync = true;		
  			
  	  		return;
  	  	} else {
  	  		mPendingRequests.add("COMMENT_MENTION_SYNC");
  	  	}

  	  	// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleCommentMentionsSyncInfo(resultCode, resultData);				
  			}
  		};

  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA",
  				"POST");
  		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA",
  				23);		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", cb);

  		mContext.startService(intent);		
  	}

	// ID = 24
	// Menciones realizadas en el chat
  	public void getChatMentionsSync() {

  		Log.v("EPCTrackerServiceHelper", "getChatMentionsSync");

  	  	if (mPendingRequests.contains("CHAT_MENTION_SYNC")) {
  	  		Log.w("EPCTrackerServiceHelper", "getChatMentionsSync: no se realiza la peticion "
  					+ "porque hay una sin terminar");
  	  		mRetryChatMentionSync = true;		
  			
  	  		return;
  	  	} else {
  	  		mPendingRequests.add("CHAT_MENTION_SYNC");
  	  	}

  	  	// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleChatMentionsSyncInfo(resultCode, resultData);				
  			}
  		};

  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA",
  				"POST");
  		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA",
  				24);		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", cb);

  		mContext.startService(intent);		
  	}

	// ID = 42
	// Etiquetas de los documentos de los proyectos
  	public void getProjectDocumentTagSync() {

  		Log.v("EPCTrackerServiceHelper", "getProjectDocumentTagSync");

  	  	if (mPendingRequests.contains("PROJECT_DOCUMENT_TAGS_SYNC")) {
  	  		Log.w("EPCTrackerServiceHelper", "getProjectDocumentTagSync: no se realiza la peticion "
  					+ "porque hay una sin terminar");
  	  		// Skipping here sets the mention retry flag. The document tag request has no flag of
  	  		// its own.
  	  		mRetryMentionSync = true;		
  			
  	  		return;
  	  	} else {
  	  		mPendingRequests.add("PROJECT_DOCUMENT_TAGS_SYNC");
  	  	}

  	  	// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleProjectDocumentTagsSyncInfo(resultCode, resultData);				
  			}
  		};

  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA",
  				"POST");
  		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA",
  				42);		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", cb);

  		mContext.startService(intent);		
  	}

  	// ID = 27
	// Consulta los mensajes del chat
  	public void getChatSync() {

  		Log.v("EPCTrackerServiceHelper", "getChatSync");

  	  	if (mPendingRequests.contains("CHAT_SYNC")) {
  	  		Log.w("EPCTrackerServiceHelper", "getChatSync: no se realiza la peticion "
  					+ "porque hay una sin terminar");
  	  		mRetryChatSync = true;
  	  		return;
  	  	} else {
  	  		mPendingRequests.add("CHAT_SYNC");
  	  	}

  	  	// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    			
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleChatSyncInfo(resultCode, resultData);				
  			}
  		};

  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA",
  				"POST");
  		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA",
  				27);		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", cb);

  		mContext.startService(intent);		
  	}

  // ID = 43
  // Consulta el estado de las actividades
  public void getActivityStatusSync() {

  		Log.v("EPCTrackerServiceHelper", "getActivityStatusSync");

  	  	if (mPendingRequests.contains("ACTIVITY_STATUS_SYNC")) {
  	  		Log.w("EPCTrackerServiceHelper", "getIncidentCommentSync: no se realiza la peticion "
  					+ "porque hay una sin terminar");
  	  		mRetryActivityStatusSync = true;		
  			
  	  		return;
  	  	} else {
  	  		mPendingRequests.add("ACTIVITY_STATUS_SYNC");
  	  	}

  	  	// Inicia el callback para recuperar los datos del servicio	  
  	    ResultReceiver cb = new ResultReceiver(null) {
  	    		
  			@Override
  			protected void onReceiveResult(int resultCode, Bundle resultData) {        		
    			EPCTrackerServiceHelper.this.
    				handleActivityStatusSyncInfo(resultCode, resultData);				
  			}
  		};
 
  		Intent intent = new Intent(mContext, EPCTrackerService.class);          		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA",
  				"POST");
  		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA",
  				43);		
  		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", cb);

  		mContext.startService(intent);
  	}

	/**
	 * Handles the result of one new-activity upload. If the original intent is missing, the result
	 * is dropped completely: no key is cleared, no counter changes, no next item starts and
	 * nothing is broadcast.
	 */
	private void handleGetNewActivitySync(int resultCode, Bundle resultData) {
		
		Intent originalIntent = (Intent) resultData
				.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
		long requestId;

		if (originalIntent != null) {			
			// Defaults to 0 when the original intent has no REQUEST_ID. Receivers then get 0 as
			// EXTRA_REQUEST_ID.
			requestId = originalIntent.getLongExtra("REQUEST_ID", 0);

			// The key is cleared on every result, success or failure, before any follow-up request
			// is started here.
			mPendingRequests.remove("NEW_ACTIVITY");
						
			// Only 200 and -1 count as success. Any other code starts the same activity again at
			// once, with no delay and no broadcast, and the ID stays queued.
			if (resultCode != 200
				&& resultCode != -1) {
				
				newActivitySyncRetriesInARow++;

				long activityProviderId = originalIntent
						.getLongExtra("EXTRA_ACTIVITY_ID",
								DBActivity.ACTIVITY_NOT_FOUND);

				if (activityProviderId != DBActivity.ACTIVITY_NOT_FOUND) {
					// When the intent carries no activity ID, a failure retries nothing and the
					// queue is not advanced.
					getNewActivitySync(activityProviderId);
				}
								
				return;
			}

			// Cuando termina la sincronización de una actividad, ésta
			// se quita de la lista de actividades pendientes por sincronizar
			mPendingNewActivitySyncId.remove((Object) originalIntent
					.getLongExtra("EXTRA_ACTIVITY_ID",
							DBActivity.ACTIVITY_NOT_FOUND));

			// Any success ends the run of failures, even one for an ID that was not queued.
			newActivitySyncRetriesInARow = 0;

			// Si todavia queda alguno mas que sincronizar, lo sincroniza
			if (mPendingNewActivitySyncId.size() > 0) {
				// The finished ID was removed above, so the head of the queue is the next one. IDs
				// are sent one at a time in insertion order.
				getNewActivitySync(mPendingNewActivitySyncId.get(0));
			}

			// The result is broadcast only after the next queued item has been started.
			Intent intent = new Intent(
					"com.lanlenix.epctrackerapp.action.SYNC_RESULT");			
			intent.putExtra("EXTRA_REQUEST_ID", requestId);
			intent.putExtra("EXTRA_RESULT_CODE", resultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_ACTIVITY);
			// Ordered delivery hands the intent to one receiver at a time by priority. The null
			// permission lets any registered receiver get it.
			mContext.sendOrderedBroadcast(intent, null);
		}
	}

	/**
	 * Same flow as handleGetNewActivitySync, for incidences. A missing original intent drops the
	 * result, and only 200 or -1 counts as success.
	 */
	private void handleGetNewIncidentSync(int resultCode, Bundle resultData) {
	
		Intent originalIntent = (Intent) resultData
				.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
		long requestId;

		if (originalIntent != null) {
			
			requestId = originalIntent.getLongExtra("REQUEST_ID", 0);

			mPendingRequests.remove("NEW_INCIDENT");
			
			if (resultCode != 200
				&& resultCode != -1) {
				
				// Counts failures since the last success. On success it goes back to 0 below.
				newIncidentSyncRetriesInARow++;
				
				long incidentId = originalIntent
						.getLongExtra("EXTRA_INCIDENT_ID",
								DBIncidence.INCIDENT_NOT_FOUND);
				
				if (incidentId != DBIncidence.INCIDENT_NOT_FOUND) {
					// Failure resends the same incidence right away. The ID stays in the queue.
					getNewIncidentSync(incidentId);
				}
								
				return;
			}

			// Cuando termina la sincronización de una incidencia, 
			// ésta se quita de la lista de incidencias pendientes por sincronizar
			mPendingNewIncidentSyncId.remove((Object) originalIntent
					.getLongExtra("EXTRA_INCIDENT_ID",
							DBIncidence.INCIDENT_NOT_FOUND));

			newIncidentSyncRetriesInARow = 0;
			
			// Si todavia queda alguno mas que sincronizar, lo sincroniza
			if (mPendingNewIncidentSyncId.size() > 0) {
				// The head of the queue is the next pending incidence, because the finished one
				// was removed just above.
				getNewIncidentSync(mPendingNewIncidentSyncId.get(0));
			}

			Intent intent = new Intent(
					"com.lanlenix.epctrackerapp.action.SYNC_RESULT");			
			intent.putExtra("EXTRA_REQUEST_ID", requestId);
			intent.putExtra("EXTRA_RESULT_CODE", resultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_INCIDENCE);
			mContext.sendOrderedBroadcast(intent, null);
		}		
	}
	
	/**
	 * Same flow for projects. Project IDs are int here, unlike the long activity and incidence
	 * IDs.
	 */
	private void handleGetNewProjectSync(int resultCode, Bundle resultData) {
		
		Intent originalIntent = (Intent) resultData
				.getParcelable("com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA");
		long requestId;

		if (originalIntent != null) {
			requestId = originalIntent.getLongExtra("REQUEST_ID", 0);

			mPendingRequests.remove("NEW_PROJECT");
			
			if (resultCode != 200
				&& resultCode != -1) {				

				newProjectSyncRetriesInARow++;

				int projectId = originalIntent
						.getIntExtra("EXTRA_PROJECT_ID",
								DBProject.RAW_PROJECT_NOT_FOUND);
				
				if (projectId != DBProject.RAW_PROJECT_NOT_FOUND) {
					getNewProjectSync(projectId);
				}
				
				return;
			}

			// Cuando termina la sincronización de un proyecto, éste se
			// quita de la lista de proyectos pendientes por sincronizar
			if (mPendingNewProjectSyncId
					.contains(originalIntent.getIntExtra(
							"EXTRA_PROJECT_ID",
							DBProject.RAW_PROJECT_NOT_FOUND))) {

				// The cast boxes the int ID so List.remove(Object) is called. Without it
				// remove(int) would treat the ID as an index: ID 5 would drop the sixth queued
				// project, or throw when fewer than six are queued.
				mPendingNewProjectSyncId.remove((Object) (originalIntent
						.getIntExtra("EXTRA_PROJECT_ID",
								DBProject.RAW_PROJECT_NOT_FOUND)));
			}

			newProjectSyncRetriesInARow = 0;

			// Si todavia queda alguno mas que sincronizar, lo sincroniza
			if (mPendingNewProjectSyncId.size() > 0) {
				getNewProjectSync(mPendingNewProjectSyncId.get(0));
			}

			Intent intent = new Intent(
					"com.lanlenix.epctrackerapp.action.SYNC_RESULT");			
			intent.putExtra("EXTRA_REQUEST_ID", requestId);
			intent.putExtra("EXTRA_RESULT_CODE", resultCode);
			intent.putExtra(TypeBroadCast.TYPE_BROADCAST.name(),
					TypeBroadCast.SYNC_PROJECTS);
			// Sent as a normal broadcast, so receivers get it in no set order.
			mContext.sendBroadcast(intent);
		}		
	}
	
}
