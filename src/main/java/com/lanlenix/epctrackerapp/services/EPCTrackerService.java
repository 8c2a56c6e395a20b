/*
 * Runs queued requests on the IntentService worker thread, one intent at a time. Each intent names
 * an HTTP-style method and a numeric resource type, and onHandleIntent picks the matching
 * processor, hands it a callback and returns. Every callback factory builds an IRESTBaseCallback
 * whose send passes its status code to the ResultReceiver from SERVICE_CALLBACK, with the request
 * intent attached by getOriginalIntentBundle. The two instance fields hold the receiver and intent
 * of the request being handled, and each new intent replaces them. Flight mode answers 200 without
 * doing any work, and the logout type performs its own POST inline.
 */
package com.lanlenix.epctrackerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.serverconectionhttp.RESTServerConection;
import com.lanlenix.epctrackerapp.serverconectionhttp.ServerResponse;
import com.lanlenix.epctrackerapp.utils.Crypto;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class EPCTrackerService extends IntentService
{
	/**
	 * Log tag taken from the simple class name, so it reads EPCTrackerService in every Log call
	 * below.
	 */
	private static String TAG = EPCTrackerService.class.getSimpleName();

	//extras
	public static final String SERVICE_CALLBACK = "com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK";
	/**
	 * Read with getStringExtra; if it is absent, onHandleIntent only logs an error and sends
	 * nothing back to the caller.
	 */
	public static final String METHOD_EXTRA = "com.lanlenix.epctrackerapp.services.METHOD_EXTRA";
	/**
	 * Read with getIntExtra and a default of -1. No case uses -1, so an intent without this extra
	 * reaches the default branch and gets REQUEST_INVALID.
	 */
	public static final String RESOURCE_TYPE_EXTRA = "com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA";

	/**
	 * Key under which getOriginalIntentBundle puts the request intent, so a receiver can tell
	 * which request a result code belongs to.
	 */
	public static final String ORIGINAL_INTENT_EXTRA = "com.lanlenix.epctrackerapp.services.ORIGINAL_INTENT_EXTRA";

	//metodos
	public static final String METHOD_GET = "GET";
	/**
	 * Compared with equalsIgnoreCase, so "post" or "Get" from a caller match these values as well.
	 */
	public static final String METHOD_POST = "POST";

	//resourcetype
	//todo modify also in function onHandleIntent
	public static final int RESOURCE_TYPE_ACTIVITY = 1;
	/**
	 * Codes are listed out of numeric order, but each is distinct from 1 to 44, which the switch
	 * needs because Java rejects duplicate case labels. A new code with no case in onHandleIntent
	 * falls to the default branch and answers REQUEST_INVALID.
	 */
	public static final int RESOURCE_TYPE_ACTIVITY_LIST = 2;
	public static final int RESOURCE_TYPE_ACTIVITY_DOCUMENT_SYNC = 6;
	public static final int RESOURCE_TYPE_ACTIVITY_SYNC = 5;
	public static final int RESOURCE_TYPE_INCIDENCE_SYNC = 3;
	public static final int RESOURCE_TYPE_CONTACT = 4;
	public static final int RESOURCE_TYPE_INCIDENT_DOCUMENT_SYNC = 7;
	public static final int RESOURCE_TYPE_EMPLACEMENT = 8;
	public static final int RESOURCE_TYPE_DEPARTMENT = 9;
	public static final int RESOURCE_TYPE_INCIDENT_PARTICIPANTS = 10;
	public static final int RESOURCE_TYPE_PROJECT_STATUS = 11;
	public static final int RESOURCE_TYPE_PROJECT = 12;
	public static final int RESOURCE_TYPE_PROJECT_PARTICIPANTS = 13;
	public static final int RESOURCE_TYPE_ACTIVITY_COMMENT = 14;
	public static final int RESOURCE_TYPE_INCIDENT_COMMENT = 15;
	public static final int RESOURCE_TYPE_INCIDENT = 16;
	public static final int RESOURCE_TYPE_TILE = 17;
	public static final int RESOURCE_TYPE_ACTIVITY_PARTICIPANTS = 18;
	public static final int RESOURCE_TYPE_PENDING_MESSAGE = 19;
	public static final int RESOURCE_TYPE_EVENT = 20;
	public static final int RESOURCE_TYPE_MENTION = 21;
	public static final int RESOURCE_TYPE_HIGHLIGHTS = 22;
	public static final int RESOURCE_TYPE_COMMENT_MENTION = 23;
	public static final int RESOURCE_TYPE_CHAT_MENTION = 24;
	public static final int RESOURCE_TYPE_RELATED_ACTIVITIES = 25;
	public static final int RESOURCE_TYPE_RELATED_INCIDENTS = 26;
	public static final int RESOURCE_TYPE_CHAT = 27;
	public static final int RESOURCE_TYPE_COST_ALLOCATIONS = 28;
	public static final int RESOURCE_TYPE_COST_ASSIGNED_MATERIALS = 29;
	public static final int RESOURCE_TYPE_COST_ASSIGNED_PERSONNEL = 30;
	public static final int RESOURCE_TYPE_COST_ASSIGNED_MACHINERY = 31;
	public static final int RESOURCE_TYPE_COST_MEASURES = 32;
	public static final int RESOURCE_TYPE_COST_PROVIDERS = 33;
	public static final int RESOURCE_TYPE_COST_MATERIALS = 34;
	public static final int RESOURCE_TYPE_COST_MACHINERY = 35;
	public static final int RESOURCE_TYPE_COST_PARTICIPANTS = 36;
	public static final int RESOURCE_TYPE_COST_SIGNATURES = 37;
	public static final int RESOURCE_TYPE_COST_WORK_ORDERS = 38;
	public static final int RESOURCE_TYPE_COST_NEW_WORK_ORDER = 39;
	public static final int RESOURCE_TYPE_COST_NEW_WORK_ORDER_PROJECT = 40;
	public static final int RESOURCE_TYPE_COST_PERSONNEL = 41;
	public static final int RESOURCE_TYPE_PROJECT_DOCUMENT_TAG = 42;
	public static final int RESOURCE_TYPE_ACTIVITY_STATUS = 43;
	public static final int RESOURCE_TYPE_LOGOUT = 44;

	//errores
	public static final int REQUEST_INVALID = -1;

	/**
	 * Receiver of the request now being handled, and it may be null. Each intent overwrites it,
	 * and every send in this class checks it first.
	 */
	private ResultReceiver mCallback;
	/**
	 * Set before any branch runs, because getOriginalIntentBundle and the extra lookups in several
	 * cases read it.
	 */
	private Intent mOriginalRequestIntent;

	/**
	 * IntentService uses the name passed to super to name its worker thread.
	 */
	public EPCTrackerService()
	{
		super("EPCTrackerService");
		Log.v(TAG, "EPCTrackerService");
	}

	/**
	 * Runs on the worker thread. It checks the method, then flight mode, then dispatches on the
	 * resource type. Most sync cases act only on POST, and a GET for them falls through with no
	 * reply at all. Only ACTIVITY_LIST, ACTIVITY, INCIDENT and CONTACT send REQUEST_INVALID for a
	 * method they do not accept.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Stored in a field rather than passed around, because the callback objects read it later
		// through getOriginalIntentBundle.
		mOriginalRequestIntent = intent;

		String method = intent.getStringExtra(METHOD_EXTRA);
		int resource_type = intent.getIntExtra(RESOURCE_TYPE_EXTRA, -1);

		// A caller may omit the receiver. In that case processing still runs, but no result code
		// is delivered.
		mCallback = intent.getParcelableExtra(SERVICE_CALLBACK);

		Log.d(TAG, "onHandleIntent method = " + method + " resourceType = " + resource_type);

		if (method != null)
		{
			//Caso de Modo Avion
			SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Stored in default shared preferences and read on every request, so a change to the
			// setting takes effect from the next intent.
			boolean modoAvion = sPrefs.getBoolean("pref_connection_flight_mode", false);
			if(modoAvion)
			{
				// In flight mode the request is answered with 200 and the original intent, with no
				// processor or network call. A caller that checks for 200 therefore treats it like
				// a success.
				if (mCallback != null)
					mCallback.send(200, getOriginalIntentBundle());
				return;
			}

			// A missing or unknown resource type, including the -1 default, lands in the default
			// branch.
			switch (resource_type)
			{
				// Cost allocations sync runs only for POST. Any other method breaks out with no
				// callback sent.
				case RESOURCE_TYPE_COST_ALLOCATIONS:
					if(method.equalsIgnoreCase(METHOD_POST))
					{
						CostAllocationsSyncProcessor syncAllocation = new CostAllocationsSyncProcessor(this);
					    syncAllocation.syncAllocations(makeAllocationSyncCallback());
					}
					break;
				case RESOURCE_TYPE_COST_MEASURES:
					if(method.equalsIgnoreCase(METHOD_POST))
					{
						CostMeasuresSyncProcessor syncMeasures = new CostMeasuresSyncProcessor(this);
						syncMeasures.syncMeasures(makeMeasuresSyncCallback());
					}
					break;
				case RESOURCE_TYPE_COST_PROVIDERS:
					if(method.equalsIgnoreCase(METHOD_POST))
					{
						CostProvidersSyncProcessor syncProvider = new CostProvidersSyncProcessor(this);
						syncProvider.syncProviders(makeProvidersSyncCallback());
					}
					break;
				case RESOURCE_TYPE_COST_MATERIALS:
					if(method.equalsIgnoreCase(METHOD_POST))
					{
						CostMaterialsSyncProcessor syncMaterials = new CostMaterialsSyncProcessor(this);
						syncMaterials.syncMaterials(makeMaterialSyncCallback());
					}
					break;
				case RESOURCE_TYPE_COST_ASSIGNED_MATERIALS:
					if(method.equalsIgnoreCase(METHOD_POST))
					{
						CostAssignedMaterialsSyncProcessor syncAssignedMaterial = new CostAssignedMaterialsSyncProcessor(this);
						syncAssignedMaterial.syncAssignedMaterials(makeAssignedMaterialsCallBack());
					}
					break;
				case RESOURCE_TYPE_COST_ASSIGNED_PERSONNEL:
					if(method.equalsIgnoreCase(METHOD_POST))
					{
						CostAssignedPersonnelSyncProcessor syncAssignedPersonnel = new CostAssignedPersonnelSyncProcessor(this);
						syncAssignedPersonnel.syncAssignedPersonnel(makeAssignedPersonnelCallBack());
					}
					break;
				case RESOURCE_TYPE_COST_ASSIGNED_MACHINERY:
					if(method.equalsIgnoreCase(METHOD_POST))
					{
						CostAssignedMachinerySyncProcessor syncAssignedMachinery = new CostAssignedMachinerySyncProcessor(this);
						syncAssignedMachinery.syncAssignedMachinery(makeAssignedMachineryCallBack());
					}
					break;
				case RESOURCE_TYPE_COST_MACHINERY:
					if(method.equalsIgnoreCase(METHOD_POST))
					{
						CostMachinerySyncProcessor syncMachinery = new CostMachinerySyncProcessor(this);
						syncMachinery.syncMachinery(makeMachinerySyncCallback());
					}
					break;
				case RESOURCE_TYPE_COST_PARTICIPANTS:
					if(method.equalsIgnoreCase(METHOD_POST))
					{
						CostParticipantsSyncProcessor syncParticipants = new CostParticipantsSyncProcessor(this);
						syncParticipants.syncParticipants(makeCostParticipantsSyncCallback());
					}
					break;
				case RESOURCE_TYPE_COST_SIGNATURES:
					if(method.equalsIgnoreCase(METHOD_POST))
					{
						CostSignaturesSyncProcessor syncSignatures = new CostSignaturesSyncProcessor(this);
						syncSignatures.syncSignatures(makeCostSignaturesSyncCallBack());
					}
					break;
				case RESOURCE_TYPE_COST_WORK_ORDERS:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						CostWorkOrdersSyncProcessor syncWorkOrders = new CostWorkOrdersSyncProcessor(this);
						syncWorkOrders.syncWorkOrders(makeCostWorkOrderSyncCallback());
					}
					break;
				case RESOURCE_TYPE_COST_NEW_WORK_ORDER:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						// getExtras is not null here because the method and type were read from
						// extras. getInt returns 0 if EXTRA_WORK_ORDER_ID is missing, so the
						// processor is then built with id 0.
						Bundle myBundle = mOriginalRequestIntent.getExtras();
						int workOrderId = myBundle.getInt("EXTRA_WORK_ORDER_ID");
						CostNewWorkOrderSyncProcessor syncNewWorkOrder = new CostNewWorkOrderSyncProcessor(this, workOrderId);
						syncNewWorkOrder.getNewWorkOrder(makeCostNewWorkOrderSyncCallback());
					}
					break;
				case RESOURCE_TYPE_COST_NEW_WORK_ORDER_PROJECT:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						Bundle myBundle = mOriginalRequestIntent.getExtras();
						// Same pattern as the work order case: a missing EXTRA_PROJECT_ID yields 0
						// rather than an error.
						int projectId = myBundle.getInt("EXTRA_PROJECT_ID");
						CostNewWorkOrderProjectSyncProcessor syncProject = new CostNewWorkOrderProjectSyncProcessor(this, projectId);
						syncProject.getNewProject(makeCostNewWorkOrderProjectSyncCallback());
					}
					break;

				case RESOURCE_TYPE_COST_PERSONNEL:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						CostPersonnelSyncProcessor syncPersonnel = new CostPersonnelSyncProcessor(this);
						// Reuses makeAllocationSyncCallback. Every factory here builds the same
						// forwarding callback, so the receiver still gets this request's intent
						// and code.
						syncPersonnel.syncPersonnel(makeAllocationSyncCallback());
					}
					break;
				case RESOURCE_TYPE_CHAT:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						// Any chat POST goes straight to ChatSyncProcessor without reading further
						// extras.
						ChatSyncProcessor syncProject = new ChatSyncProcessor(this);
						syncProject.syncChats(makeChatSyncCallback());
					}
					break;
				case RESOURCE_TYPE_RELATED_ACTIVITIES:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						RelatedActivitiesSyncProcessor syncRelatedActivities = new RelatedActivitiesSyncProcessor(this);
						syncRelatedActivities.syncRelatedActivities(makeRelatedActivitiesSyncCallback());
					}
					break;
				case RESOURCE_TYPE_RELATED_INCIDENTS:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						RelatedIncidentsSyncProcessor syncRelatedIncidents = new RelatedIncidentsSyncProcessor(this);
						syncRelatedIncidents.syncRelatedIncidents(makeRelatedIncidentsSyncCallback());
					}
					break;
				case RESOURCE_TYPE_CHAT_MENTION:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						ChatMentionsSyncProcessor syncChatMention = new ChatMentionsSyncProcessor(this);
						syncChatMention.syncMentions(makeChatMentionsSyncCallback());
					}
					break;
				case RESOURCE_TYPE_COMMENT_MENTION:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						CommentMentionSyncProcessor syncCommentsMention = new CommentMentionSyncProcessor(this);
						syncCommentsMention.syncMentions(makeCommentMentionsSyncCallback());
					}
					break;
				case RESOURCE_TYPE_HIGHLIGHTS:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						ActivityHighlightsSyncProcessor syncHighlights = new ActivityHighlightsSyncProcessor(this);
						syncHighlights.syncHighlights(makeActivityHighlightsSyncCallback());
					}
					break;
				case RESOURCE_TYPE_MENTION:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						DocumentMentionSyncProcessor syncMentions = new DocumentMentionSyncProcessor(this);
						syncMentions.syncMentions(makeMentionsSyncCallback());
					}
					break;
				case RESOURCE_TYPE_DEPARTMENT:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						// Despite the local variable name, this builds a DepartmentSyncProcessor,
						// and the department callback reports its code.
						DepartmentSyncProcessor syncPendingMessages = new DepartmentSyncProcessor(this);
						syncPendingMessages.syncDepartments(makeNewDepartmentSyncCallback());
					}
					break;
				case RESOURCE_TYPE_EMPLACEMENT:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						EmplacementSyncProcessor syncEmplacements = new EmplacementSyncProcessor(this);
						syncEmplacements.syncEmplacements(makeNewEmplacementSyncCallback());
					}
					break;
				case RESOURCE_TYPE_EVENT:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						EventSyncProcessor syncEvents = new EventSyncProcessor(this);
						syncEvents.syncEvents(makeEventsSyncCallback());
					}
					break;
				case RESOURCE_TYPE_PENDING_MESSAGE:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						PendingSyncProcessor syncPendingMessages = new PendingSyncProcessor(this);
						syncPendingMessages.syncPendingMessages(makePendingSyncCallback());
					}
					break;
				case RESOURCE_TYPE_TILE:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						TileSyncProcessor syncTiles = new TileSyncProcessor(this);
						syncTiles.syncTiles(makeTileSyncCallback());
					}
					break;
				case RESOURCE_TYPE_INCIDENT_COMMENT:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						IncidenceCommentSyncProcessor syncIncidentComments = new IncidenceCommentSyncProcessor(this);
						syncIncidentComments.syncIncidentComments(makeIncidentCommentSyncCallback());
					}
					break;
				case RESOURCE_TYPE_ACTIVITY_COMMENT:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						ActivityCommentSyncProcessor syncActivityComments = new ActivityCommentSyncProcessor(this);
						syncActivityComments.syncActivityComments(makeActivityCommentSyncCallback());
					}
					break;
				case RESOURCE_TYPE_INCIDENCE_SYNC:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						IncidentSyncProcessor incidentsProcessor = new IncidentSyncProcessor(this);
						incidentsProcessor.syncIncidents( makeIncidentSyncCallback() );
					}
					break;
				case RESOURCE_TYPE_PROJECT_PARTICIPANTS:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						ProjectParticipantsSyncProcessor syncProjectParticipants = new ProjectParticipantsSyncProcessor(this);
						syncProjectParticipants.syncProjectParticipants(makeProjectParticipantsSyncCallback());
					}
					break;
				// Project is the one case handling both methods: POST runs a full project sync,
				// and GET fetches a single project by EXTRA_PROJECT_ID.
				case RESOURCE_TYPE_PROJECT:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						ProjectSyncProcessor syncProjects = new ProjectSyncProcessor(this);
						syncProjects.syncProjects(makeProjectSyncCallback());
					}
					else if (METHOD_GET.equalsIgnoreCase(method))
					{
						Bundle myBundle = mOriginalRequestIntent.getExtras();
						// A missing EXTRA_PROJECT_ID reads as 0 and is passed on as the project
						// id.
						int projectId = myBundle.getInt("EXTRA_PROJECT_ID");
						NewProjectProcessor newLoginProcessor = new NewProjectProcessor(this, projectId);
						newLoginProcessor.getNewProject(makeNewProjectCallback());
					}
					break;
				case RESOURCE_TYPE_PROJECT_STATUS:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						ProjectStatusSyncProcessor syncProjectStatus = new ProjectStatusSyncProcessor(this);
						syncProjectStatus.syncProjectStatus(makeProjectStatusSyncCallback());
					}
					break;
				case RESOURCE_TYPE_ACTIVITY_DOCUMENT_SYNC:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						ActivityDocumentSyncProcessor syncActivityDocument = new ActivityDocumentSyncProcessor(this);
						// Activity and incident document syncs share makeNewDocumentSyncCallback.
						// The receiver tells them apart by the resource type inside the returned
						// intent.
						syncActivityDocument.syncActivityDocuments(makeNewDocumentSyncCallback());
					}
					break;
				case RESOURCE_TYPE_INCIDENT_DOCUMENT_SYNC:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						IncidentDocumentSyncProcessor syncIncidentDocument = new IncidentDocumentSyncProcessor(this);
						syncIncidentDocument.syncIncidentDocuments(makeNewDocumentSyncCallback());
					}
					break;
				case RESOURCE_TYPE_INCIDENT_PARTICIPANTS:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						IncidentParticipantsSyncProcessor syncIncidentParticipants = new IncidentParticipantsSyncProcessor(this);
						syncIncidentParticipants.syncIncidentParticipants(makeIncidentParticipantsListCallback());
					}
					break;
				case RESOURCE_TYPE_ACTIVITY_PARTICIPANTS:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						ActivityParticipantsSyncProcessor syncActivityParticipants = new ActivityParticipantsSyncProcessor(this);
						syncActivityParticipants.syncActivityParticipants(makeActivityParticipantsListCallback());
					}
					break;
				case RESOURCE_TYPE_ACTIVITY_SYNC:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						ActivitySyncProcessor activityProcessor = new ActivitySyncProcessor(this);
						activityProcessor.getActivities( makeActivitySyncCallback() );
					}
					break;
				// The activity list is fetched only for GET. Any other method gets
				// REQUEST_INVALID, unlike the POST-only cases above, which reply nothing.
				case RESOURCE_TYPE_ACTIVITY_LIST:
					if (method.equalsIgnoreCase(METHOD_GET))
					{
						ActivityListProcessor activityListProcessor = new ActivityListProcessor(this);
						activityListProcessor.getActivityList( makeActivityListCallback() );
					}
					else
					{
						if (mCallback != null)
							mCallback.send(REQUEST_INVALID, getOriginalIntentBundle());
					}
					break;
				case RESOURCE_TYPE_ACTIVITY:
					if (method.equalsIgnoreCase(METHOD_GET))
					{
						Bundle myBundle = mOriginalRequestIntent.getExtras();
						// Read as a long, so the caller must put EXTRA_ACTIVITY_ID with
						// putExtra(long). An int extra under that key would read as the default
						// 0L.
						long idActivity = myBundle.getLong("EXTRA_ACTIVITY_ID");
						NewActivityProcessor newLoginProcessor = new NewActivityProcessor(this, idActivity);
						newLoginProcessor.getNewActivity(makeNewActivityCallback());
					}
					else
					{
						if (mCallback != null)
							mCallback.send(REQUEST_INVALID, getOriginalIntentBundle());
					}
					break;
				case RESOURCE_TYPE_INCIDENT:
					if (method.equalsIgnoreCase(METHOD_GET))
					{
						Bundle myBundle = mOriginalRequestIntent.getExtras();
						// Same long-typed rule as the activity case: EXTRA_INCIDENT_ID must be
						// stored as a long, or 0L is used.
						long idIncident = myBundle.getLong("EXTRA_INCIDENT_ID");
						NewIncidentProcessor newIncidentProcesor = new NewIncidentProcessor(this, idIncident);
						newIncidentProcesor.getNewIncident(makeNewIncidentCallback());
					}
					else
					{
						if (mCallback != null)
							mCallback.send(REQUEST_INVALID, getOriginalIntentBundle());
					}
					break;
				case RESOURCE_TYPE_CONTACT:
					// A GET for contacts breaks out without calling the receiver, so a caller
					// waiting on a result gets none. Only other methods get REQUEST_INVALID.
					if (method.equalsIgnoreCase(METHOD_GET))
					{
						// Contact requests are accepted but not processed
					}
					else
					{
						if (mCallback != null)
							mCallback.send(REQUEST_INVALID, getOriginalIntentBundle());
					}
					break;
				case RESOURCE_TYPE_PROJECT_DOCUMENT_TAG:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						ProjectDocumentTagsSyncProcessor syncTags = new ProjectDocumentTagsSyncProcessor(this);
						syncTags.syncTags(makeProjectDocumentTagsSyncCallback());
					}
					break;
				case RESOURCE_TYPE_ACTIVITY_STATUS:
					if (method.equalsIgnoreCase(METHOD_POST))
					{
						ActivityStatusSyncProcessor syncStatus = new ActivityStatusSyncProcessor(this);
						syncStatus.syncStatus(makeActivityStatusSyncCallback());
					}
					break;
				// Logout is handled inline, and the method extra is not checked here. It POSTs to
				// the login web service URL with the stored credentials, then forwards the
				// server's code. Each failure path below logs the stack trace and, except where
				// noted, still carries on.
				case RESOURCE_TYPE_LOGOUT:
					// Reads the app's private preferences file, whose name comes from a string
					// resource, not the default preferences used for flight mode.
					SharedPreferences sp = getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), MODE_PRIVATE);
					RESTServerConection con = null;
					try
					{
						con = new RESTServerConection(getString(R.string.web_service_login), RESTServerConection.HttpType.REST_POST, this);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						return;
					}
					catch (KeyStoreException e)
					{
						e.printStackTrace();
						return;
					}
					String login = sp.getString(getString(R.string.USER_LOGIN), "");
					String password = sp.getString(getString(R.string.USER_PASSWORD), "");
					// The stored password is passed through Crypto.toDecode before use. Missing
					// preferences give empty strings for both login and password.
					password = Crypto.toDecode(password);
					// The user name is the company preference, a dot, then the login. For example,
					// company "demo" and login "user1" give "demo.user1". With no company stored,
					// the name starts with a bare dot.
					con.setCredentials(sp.getString(getString(R.string.nombre_empresa_pref), "") + "." + login, password);
					List<NameValuePair> params = new ArrayList<NameValuePair>(1);
					// Sends gcm_id as an empty value together with the login request.
					params.add(new BasicNameValuePair("gcm_id", ""));
					PackageManager pckManager = this.getPackageManager();
					try
					{
						// Flag 0 asks only for basic package data, which is enough for
						// versionCode.
						PackageInfo packageInfo = pckManager.getPackageInfo(this.getPackageName(), 0);
						// versionCode is boxed to Integer to call toString. For example, version
						// code 57 is sent as "57". If the package lookup fails, this parameter is
						// left out and the request still goes ahead.
						params.add(new BasicNameValuePair("minimum_version", ((Integer) packageInfo.versionCode).toString()));
					}
					catch (PackageManager.NameNotFoundException e)
					{
						e.printStackTrace();
					}
					try
					{
						// UrlEncodedFormEntity encodes the list as a form body, such as
						// gcm_id=&minimum_version=57. If encoding throws, the POST is sent without
						// this entity.
						con.getHttppost().setEntity(new UrlEncodedFormEntity(params));
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					try
					{
						// The server's status code is passed to the receiver unchanged. An
						// IOException here ends the case with no callback.
						ServerResponse response = con.execute();
						if (mCallback != null)
							mCallback.send(response.getCode(), getOriginalIntentBundle());
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					break;
				// Catches -1 from a missing type extra and every other code without a case above.
				default:
					// Like the other branches, this checks mCallback before sending. Any
					// resource type without a case above ends up here.
					if (mCallback != null)
						mCallback.send(REQUEST_INVALID, getOriginalIntentBundle());
					break;
			}
		}
		else
		{
			// A null method gets no reply, even when a receiver was supplied.
			Log.e(TAG, "Error en EPCTRACKERSERVICE method = null");
		}

	}

	/**
	 * Factory for the single-activity fetch. The callback reads mCallback and
	 * mOriginalRequestIntent when send runs, not when it is built, so it must be called while this
	 * request's values are still in the fields.
	 */
	private IRESTBaseCallback makeNewActivityCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	/**
	 * Used only by the INCIDENT GET branch. The code from NewIncidentProcessor is forwarded as is.
	 */
	private IRESTBaseCallback makeNewIncidentCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	/**
	 * Pairs with the PROJECT GET branch. A code from NewProjectProcessor reaches the receiver with
	 * the request intent attached.
	 */
	private IRESTBaseCallback makeNewProjectCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	/**
	 * Built separately for each document sync branch, so each call gets its own callback object
	 * even though the bodies match.
	 */
	private IRESTBaseCallback makeNewDocumentSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	/**
	 * Forwards the pending message sync result. Nothing is sent if the request came without a
	 * receiver.
	 */
	private IRESTBaseCallback makePendingSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	/**
	 * Callback for tile sync. The code is not checked or changed before it is forwarded.
	 */
	private IRESTBaseCallback makeTileSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	/**
	 * Used by the emplacement branch. The receiver decides what the forwarded code means.
	 */
	private IRESTBaseCallback makeNewEmplacementSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeNewDepartmentSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	/**
	 * Only the GET branch of ACTIVITY_LIST creates this callback. Other methods reply directly
	 * with REQUEST_INVALID instead.
	 */
	private IRESTBaseCallback makeActivityListCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	/**
	 * Passed to ActivitySyncProcessor.getActivities for POST activity sync.
	 */
	private IRESTBaseCallback makeActivitySyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeIncidentParticipantsListCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeActivityParticipantsListCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}


	/**
	 * POST branch of PROJECT. The GET branch uses makeNewProjectCallback instead, but both forward
	 * the same way.
	 */
	private IRESTBaseCallback makeProjectSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeProjectStatusSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeProjectParticipantsSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}
			}
		};
	}

	/**
	 * Incident sync callback, created for RESOURCE_TYPE_INCIDENCE_SYNC with POST.
	 */
	private IRESTBaseCallback makeIncidentSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeActivityCommentSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeIncidentCommentSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeEventsSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	/**
	 * Document mention sync reports through this callback. Comment and chat mentions have their
	 * own factories below.
	 */
	private IRESTBaseCallback makeMentionsSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeActivityHighlightsSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeCommentMentionsSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeChatMentionsSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeRelatedActivitiesSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeRelatedIncidentsSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeChatSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	/**
	 * Shared by the COST_ALLOCATIONS and COST_PERSONNEL branches.
	 */
	private IRESTBaseCallback makeAllocationSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeMeasuresSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeProvidersSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeMaterialSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeAssignedMaterialsCallBack()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeAssignedPersonnelCallBack()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeAssignedMachineryCallBack()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeMachinerySyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeCostParticipantsSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeCostSignaturesSyncCallBack()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	private IRESTBaseCallback makeCostWorkOrderSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	/**
	 * Created for the new work order fetch, whose processor was built with the id read from
	 * EXTRA_WORK_ORDER_ID.
	 */
	private IRESTBaseCallback makeCostNewWorkOrderSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	/**
	 * Reports the result of the project fetch made for a new work order.
	 */
	private IRESTBaseCallback makeCostNewWorkOrderProjectSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}


	/**
	 * Tag sync for project documents reports through this factory.
	 */
	private IRESTBaseCallback makeProjectDocumentTagsSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	/**
	 * Last factory. It is used only by the ACTIVITY_STATUS POST branch.
	 */
	private IRESTBaseCallback makeActivityStatusSyncCallback()
	{
		return new IRESTBaseCallback()
		{
			@Override
			public void send(int code)
			{
				if (mCallback != null)
				{
					mCallback.send(code, getOriginalIntentBundle());
				}

			}
		};
	}

	/**
	 * Builds a fresh Bundle on each call and puts the current request intent in it under
	 * ORIGINAL_INTENT_EXTRA. Because it reads the field when called, its result reflects whichever
	 * intent onHandleIntent stored last.
	 */
	protected Bundle getOriginalIntentBundle() {
		Bundle returnBundle = new Bundle();
		returnBundle.putParcelable(ORIGINAL_INTENT_EXTRA, mOriginalRequestIntent);
		return returnBundle;
	}
}
