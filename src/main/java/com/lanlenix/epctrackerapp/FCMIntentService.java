/*
 * Receives Firebase Cloud Messaging pushes and turns each one into local work. onMessageReceived
 * reads the messageType extra and the optional activityId, incidentId, projectId and workOrderId
 * extras, then picks a branch by case-insensitive match. Most branches ask the
 * EPCTrackerServiceHelper singleton to sync one kind of data. The delete branches flag rows
 * through the content provider, broadcast a notice and tell XMPPService to leave the room, while
 * the wipe and force-logout branches stop XMPPService, clear notifications and transfers and open
 * ActivityLogin. onNewToken posts each new token, with the installed version code, to the login
 * web service using the credentials kept in the shared preferences.
 */
package com.lanlenix.epctrackerapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.serverconectionhttp.RESTServerConection;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.services.XMPPService;
import com.lanlenix.epctrackerapp.sqlite.EPCTrackerSQLiteHelper;
import com.lanlenix.epctrackerapp.utils.ConnectionDetector;
import com.lanlenix.epctrackerapp.utils.Crypto;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.ProjectUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.SecurityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds no instance state of its own: every call reads what it needs from the message extras,
 * string resources and the shared preferences file, so no call order between the callbacks is
 * required.
 */
public class FCMIntentService extends FirebaseMessagingService {

	// FCM CONSTANTS
	public final static String SENDER_ID = "YOUR_FCM_SENDER_ID";

	public static final String ACTION_GCM_REGISTRATION = "ACTION_GCM_REGISTRATION";
	public static final String ACTION_GCM_UNREGISTRATION = "ACTION_GCM_UNREGISTRATION";
	public static final String GCM_ID = "GCM_ID";
	public static final String ERROR_REGISTRATION_GCM = "ERROR_REGISTRATION_GCM";

	// tipo de ordenes del server
	public static final String MESSAGE_TYPE_UPDATE_INCIDENT = "updateIncidents";
	/**
	 * Values the server sends in the messageType extra. onMessageReceived compares them with
	 * equalsIgnoreCase, so a value such as NEWINCIDENT selects the same branch as newIncident.
	 */
	public static final String MESSAGE_TYPE_NEW_INCIDENT = "newIncident";
	public static final String MESSAGE_TYPE_NEW_ACTIVITY = "newActivity";
	public static final String MESSAGE_TYPE_UPDATE_ACTIVITY = "updateActivity";
	public static final String MESSAGE_TYPE_UPDATE_TILES = "updateTiles";
	public static final String MESSAGE_TYPE_UPDATE_EVENTS = "updateEvents";
	public static final String MESSAGE_TYPE_UPDATE_PROJECT = "updateProjects";
	public static final String MESSAGE_TYPE_UPDATE_INCIDENT_DOCUMENTS = "updateIncidentDocuments";
	public static final String MESSAGE_TYPE_UPDATE_ACTIVITY_DOCUMENTS = "updateActivityDocuments";
	public static final String MESSAGE_TYPE_UPDATE_INCIDENT_PARTICIPANT = "updateIncidentParticipants";
	public static final String MESSAGE_TYPE_UPDATE_ACTIVITY_PARTICIPANT = "updateActivityParticipants";
	public static final String MESSAGE_TYPE_UPDATE_EMPLACEMENTS = "updateEmplacements";
	public static final String MESSAGE_TYPE_UPDATE_DEPARTMENTS= "updateDepartments";
	public static final String MESSAGE_TYPE_UPDATE_ACTIVITY_COMMENTS = "updateActivityComments";
	public static final String MESSAGE_TYPE_UPDATE_UPDATE_PROJECT_PARTICIPANTS = "updateProjectParticipants";
	public static final String MESSAGE_TYPE_UPDATE_INCIDENCE_COMMENTS = "updateIncidentComments";
	public static final String MESSAGE_TYPE_DELETE_INCIDENT = "deleteIncidents";
	public static final String MESSAGE_TYPE_DELETE_ACTIVITY = "deleteActivity";
	public static final String MESSAGE_TYPE_DELETE_INFO_USER = "deleteInfoUser";
	public static final String MESSAGE_TYPE_NEW_FILE_RECEIVE = "newFileReceived";
	public static final String MESSAGE_TYPE_NEW_USER = "newUser";
	public static final String MESSAGE_TYPE_NEW_PROJECT = "newProject";
	public static final String MESSAGE_TYPE_DELETE_PROJECT = "deleteProject";
	public static final String MESSAGE_TYPE_PENDING_MESSAGE = "updatePendings";
	public static final String MESSAGE_TYPE_DOCUMENT_MENTIONS = "updateDocumentMentions";
	public static final String MESSAGE_TYPE_ACTIVITY_HIGHLIGHTED = "updateHighlightedActivities";
	public static final String MESSAGE_TYPE_RELATED_ACTIVITIES = "updateRelatedActivities";
	public static final String MESSAGE_TYPE_RELATED_INCIDENTS = "updateRelatedIncidents";
	public static final String MESSAGE_TYPE_COMMENT_MENTIONS = "updateCommentMentions";
	public static final String MESSAGE_TYPE_NEW_WORK_ORDER = "newWorkOrder";
	public static final String MESSAGE_TYPE_NEW_WORK_ORDER_PROJECT = "newWorkOrderProject";
	public static final String MESSAGE_TYPE_WORK_ORDERS = "updateWorkOrders";
	public static final String MESSAGE_TYPE_ALLOCATIONS = "updateAllocations";
	public static final String MESSAGE_TYPE_MEASURES = "updateMeasures";
	public static final String MESSAGE_TYPE_PROVIDERS = "updateProviders";
	public static final String MESSAGE_TYPE_MATERIALS = "updateMaterials";
	public static final String MESSAGE_TYPE_PERSONNEL = "updatePersonnel";
	public static final String MESSAGE_TYPE_MACHINERY = "updateMachinery";
	public static final String MESSAGE_TYPE_ASSIGNED_MACHINERY = "updateAssignedMachinery";
	public static final String MESSAGE_TYPE_ASSIGNED_PERSONNEL = "updateAssignedPersonnel";
	public static final String MESSAGE_TYPE_ASSIGNED_MATERIALS = "updateAssignedMaterials";
	public static final String MESSAGE_TYPE_PENDING_SIGNATURES = "updateWorkOrderSignatures";
	public static final String MESSAGE_TYPE_WO_PARTICIPANTS = "updateWorkOrderParticipants";
	public static final String MESSAGE_TYPE_CHAT = "updateChats";
	/**
	 * A push of this type also carries a minVersion extra, which logoutFromApp compares with the
	 * installed version code.
	 */
	public static final String MESSAGE_FORCE_LOGOUT = "forceLogoutUser";
	public static final String MESSAGE_TYPE_ACTIVITY_STATUS = "updateActivityStatus";



	private static final String TAG = "FCMIntentService";


	/**
	 * Registers the token with the server by POSTing a form with gcm_id and, when the package info
	 * can be read, minimum_version set to the installed version code. It returns true only when
	 * the server answers 200. An IOException from execute is printed and yields false, so the
	 * declared IOException and KeyStoreException can only come from the calls made before the
	 * final try block.
	 */
	private boolean updateFCMIdOnServer(String fcmid) throws IOException, KeyStoreException {
		Log.v(TAG, "updateGCMIdOnServer entering function");
		SharedPreferences preferences = getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

		String customerURL = getString(R.string.web_service_login);
		RESTServerConection connection = new RESTServerConection(customerURL, RESTServerConection.HttpType.REST_POST, this);
		// The user name sent is the enterprise name and the login joined by a dot: enterprise
		// north and login user1 give north.user1. Missing preferences fall back to empty strings,
		// which leaves just a single dot.
		String loginUser = preferences.getString(getString(R.string.USER_LOGIN), "");
		String passUser = Crypto.toDecode(preferences.getString(getString(R.string.USER_PASSWORD), ""));
		String enterpriseName = preferences.getString(getString(R.string.nombre_empresa_pref), "");
		connection.setCredentials(enterpriseName + "." + loginUser, passUser);

		List<NameValuePair> postData = new ArrayList<>(1);
		postData.add(new BasicNameValuePair("gcm_id", fcmid));

		PackageManager manager = this.getPackageManager();
		// A NameNotFoundException is only printed, and the form is then sent with gcm_id alone.
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			postData.add(new BasicNameValuePair("minimum_version", 
					Integer.valueOf(info.versionCode).toString()));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			// With both fields present the body is url-encoded as gcm_id=abc&minimum_version=37
			// for token abc and version code 37.
			connection.getHttppost().setEntity(new UrlEncodedFormEntity(postData));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		boolean resultConnection = false;
		try {
			// Any other status, including other 2xx codes such as 201, leaves the result false.
			if (connection.execute().getCode() == 200)
				resultConnection = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resultConnection;

	}

	/**
	 * Runs once for each incoming data message. The else-if chain is tested top to bottom and the
	 * first equalsIgnoreCase match wins. Unmatched types are logged as a warning and otherwise
	 * ignored, and a push with no extras at all is dropped before any extra is read.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {
		if (message.toIntent().getExtras() == null) {
			return;
		}
		String activityId = null;
		String messageType = null;
		String incidentId = null;
		String projectId = null;
		String workOrderId = null;
		// Every id extra is optional at this point. Each branch that parses one needs it present
		// and numeric, because parseLong, parseInt and valueOf throw NumberFormatException on null
		// or on non-numeric text.
		activityId = message.toIntent().getExtras().getString("activityId");
		messageType = message.toIntent().getExtras().getString("messageType");
		incidentId = message.toIntent().getExtras().getString("incidentId");
		projectId = message.toIntent().getExtras().getString("projectId");
		workOrderId = message.toIntent().getExtras().getString("workOrderId");

		
		Log.i(TAG, "Received message: " + messageType );
		// Without a messageType there is nothing to dispatch, so the method ends after logging.
		if (messageType == null) {
			Log.e(TAG, "GCM SIN MENSAJE");
			return;
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_UPDATE_INCIDENT)) {
			Log.v(TAG, MESSAGE_TYPE_UPDATE_INCIDENT);
			EPCTrackerServiceHelper.getInstance(this).getIncidenceSync();

		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_NEW_ACTIVITY)) {

			// Fetches only the single new activity by its numeric id, whereas updateActivity below
			// runs a full activity sync.
			EPCTrackerServiceHelper.getInstance(this).getNewActivitySync(Long.parseLong(activityId));
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_NEW_INCIDENT)) {

			EPCTrackerServiceHelper.getInstance(this).getNewIncidentSync(Long.parseLong(incidentId));
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_UPDATE_ACTIVITY)) {
			EPCTrackerServiceHelper.getInstance(this).getActivitySync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_UPDATE_ACTIVITY_DOCUMENTS)) {
			Log.d(TAG, "UPDATE ID = " + activityId);
			EPCTrackerServiceHelper.getInstance(this).getActivityDocumentSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_DELETE_INFO_USER)) {

			// Borra las credenciales almacenadas para no dar acceso.
			SecurityUtils.deleteSyncSharedPref(this);

			// Borra todos los datos existentes en la base de datos como mensajes,
			// incidencias y actividades.
			EPCTrackerSQLiteHelper.deleteAllRows(this);

			// Parar el servicio de XMPP
			Intent restartXMPPIntent = new Intent(this, XMPPService.class);
			restartXMPPIntent.setAction(getString(R.string.bootAction));
			restartXMPPIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			stopService(restartXMPPIntent);

			// Elimina todas las notificaciones existentes.
			EPCTrackerNotificationManager.deleteNotification(this, null, false,
					EPCTrackerNotificationManager.NotificationType.NOTIFICATION_ALL);

			// Cancelar todas las descargas y subidas pendientes.
			DocumentUtils.cancelAllDownloadFiles(this);
			DocumentUtils.cancelAllUploadFiles();

			// The login screen is opened last, after stored credentials, database rows, the XMPP
			// service, notifications and transfers are cleared. FLAG_ACTIVITY_NEW_TASK is needed
			// to start an activity from a service context, and CLEAR_TOP removes any activities
			// above an existing ActivityLogin in its task.
			Intent portal = new Intent(this, ActivityLogin.class);
			portal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(portal);
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_UPDATE_INCIDENT_DOCUMENTS)) {
			EPCTrackerServiceHelper.getInstance(this).getIncidenceDocumentSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_DELETE_ACTIVITY)) {
			// This is a soft delete: rows whose SOURCEID equals the pushed id get FLAGBORRADO set
			// to 1 instead of being removed. If no row matches, the table is left unchanged.
			ContentValues values = new ContentValues();
			values.put("FLAGBORRADO", Integer.valueOf(1));
			getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
					values, "SOURCEID = ?",
					new String[] { activityId });
			// The ordered broadcast reaches receivers one at a time by priority, so a
			// higher-priority receiver may abort it before the rest see it. The extras carry the
			// room id as a long, the room type, and the message and title shown to the user.
			Intent intent = new Intent();
			intent.setAction(getString(R.string.activity_notification_delete_action));
			intent.putExtra(getString(R.string.roomId), Long.parseLong(activityId));
			intent.putExtra(getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
			intent.putExtra(getString(R.string.message),
					"La actividad en la que se encuentra ha sido eliminada desde el servidor.");
			intent.putExtra(getString(R.string.roomTitle), "Actividad eliminada");

			sendOrderedBroadcast(intent, null);

			// startService delivers a leave_channel request for this activity's room to
			// XMPPService rather than stopping the service, unlike the deleteInfoUser branch.
			Intent stopActivityChannelIntent = new Intent(this, XMPPService.class);
			stopActivityChannelIntent.setAction(getString(R.string.bootAction));
			stopActivityChannelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			stopActivityChannelIntent.putExtra(getString(R.string.actionXMPP), "leave_channel");
			stopActivityChannelIntent.putExtra(getString(R.string.roomId), Long.parseLong(activityId));
			stopActivityChannelIntent.putExtra(getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
			startService(stopActivityChannelIntent);
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_DELETE_INCIDENT)) {
			ContentValues values = new ContentValues();
			values.put("FLAGBORRADO", Integer.valueOf(1));
			getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, 
					values, "SOURCEID = ?", 
					new String[]{incidentId});
			Intent intent = new Intent();
			intent.setAction(getString(R.string.activity_notification_delete_action));
			// Unlike the activity branch, roomId travels here as the raw String, both in this
			// broadcast and in the leave_channel request below.
			intent.putExtra(getString(R.string.roomId), incidentId);
			intent.putExtra(getString(R.string.roomType), QueuedMessage.RoomType.INCIDENCE.name());
			// The incident texts come from string resources, while the activity branch above uses
			// fixed Spanish literals.
			intent.putExtra(getString(R.string.message), getString(R.string.incidence_dialog_deleted_body));
			intent.putExtra(getString(R.string.roomTitle), getString(R.string.incidence_dialog_deleted_title));
			
			sendOrderedBroadcast(intent, null);
		
			Intent i = new Intent(this, XMPPService.class);
			i.setAction(getString(R.string.bootAction));
			i.putExtra(getString(R.string.actionXMPP), "leave_channel");
			i.putExtra(getString(R.string.roomId), incidentId);
			i.putExtra(getString(R.string.roomType), QueuedMessage.RoomType.INCIDENCE.name());
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(i);
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_UPDATE_INCIDENT_PARTICIPANT)) {
			EPCTrackerServiceHelper.getInstance(this).getIncidentParticipantsSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_UPDATE_ACTIVITY_PARTICIPANT)) {
			EPCTrackerServiceHelper.getInstance(this).getActivityParticipantsSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_UPDATE_EMPLACEMENTS)) {
			EPCTrackerServiceHelper.getInstance(this).getEmplacementSync();
		}  else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_UPDATE_DEPARTMENTS)) {
			EPCTrackerServiceHelper.getInstance(this).getDepartmentSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_UPDATE_ACTIVITY_COMMENTS)) {
			EPCTrackerServiceHelper.getInstance(this).getActivityCommentSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_UPDATE_UPDATE_PROJECT_PARTICIPANTS)) {
			EPCTrackerServiceHelper.getInstance(this).getProjectParticipantsSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_UPDATE_INCIDENCE_COMMENTS)) {
			EPCTrackerServiceHelper.getInstance(this).getIncidentCommentSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_NEW_FILE_RECEIVE)) {
			// This branch reads the key incidenceId, not the incidentId key read at the top. When
			// both ids are present, activity documents win. When neither is present, the push is
			// only logged.
			String activity_id = null;
			String incidence_id = null;
			activity_id = message.toIntent().getExtras().getString("activityId");
			incidence_id = message.toIntent().getExtras().getString("incidenceId");
			if (activity_id != null) {
				EPCTrackerServiceHelper.getInstance(this).getActivityDocumentSync();
			} else if (incidence_id != null) {
				EPCTrackerServiceHelper.getInstance(this).getIncidenceDocumentSync();
			} else {
				Log.e(TAG, "No se ha especificado a que pertenece el fichero transferido");
			}
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_UPDATE_TILES)) {
			EPCTrackerServiceHelper.getInstance(this).getTilesSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_UPDATE_EVENTS)) {
			EPCTrackerServiceHelper.getInstance(this).getEventSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_UPDATE_PROJECT)) {
			EPCTrackerServiceHelper.getInstance(this).getProjectsSync();
		}  else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_NEW_USER)) {
			// Each account of this type gets a new contacts sync: a sync that is already pending
			// or running is cancelled first, then a new one is requested with an empty extras
			// Bundle. With no such accounts, nothing happens.
			Account[] accountsByType = AccountManager.get(this).getAccountsByType(
					"com.lanlenix.epctrackerapp");
			for (Account account : accountsByType) {
				if (ContentResolver.isSyncPending(account, "com.android.contacts")
						|| ContentResolver.isSyncActive(account, "com.android.contacts")) {
					Log.i("ContentResolver", "SyncPending, canceling");
					ContentResolver.cancelSync(account, "com.android.contacts");
				}
				ContentResolver.requestSync(account, "com.android.contacts", new Bundle());
			}
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_NEW_PROJECT)) {
			// A new project is fetched by an id parsed as int, while deleteProject below parses
			// the same extra as long and removes the project's data locally through ProjectUtils.
			EPCTrackerServiceHelper.getInstance(this).getNewProjectSync(Integer.parseInt(projectId));
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_DELETE_PROJECT)) {
			ProjectUtils.deleteProjectInfo(this, Long.parseLong(projectId));
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_PENDING_MESSAGE)) {
			EPCTrackerServiceHelper.getInstance(this).getPendingSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_DOCUMENT_MENTIONS)) {
			EPCTrackerServiceHelper.getInstance(this).getDocumentMentionsSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_ACTIVITY_HIGHLIGHTED)) {
			EPCTrackerServiceHelper.getInstance(this).getActivityHighlightsSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_COMMENT_MENTIONS)) {
			EPCTrackerServiceHelper.getInstance(this).getCommentMentionsSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_RELATED_ACTIVITIES)) {
			EPCTrackerServiceHelper.getInstance(this).getRelatedActivitiesSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_RELATED_INCIDENTS)) {
			EPCTrackerServiceHelper.getInstance(this).getRelatedIncidentsSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_NEW_WORK_ORDER)) {
			EPCTrackerServiceHelper.getInstance(this).getNewWorkOrderSync(Integer.valueOf(workOrderId));
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_NEW_WORK_ORDER_PROJECT)) {
			// Fetches work orders for the project named by projectId; the workOrderId extra is not
			// read in this branch.
			EPCTrackerServiceHelper.getInstance(this).getNewWorkOrderProjectSync(Integer.valueOf(projectId));
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_WORK_ORDERS)) {
			// From here down to the assigned-machinery case, each cost-related push type maps to
			// exactly one helper sync call.
			EPCTrackerServiceHelper.getInstance(this).getCostWorkOrderSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_ALLOCATIONS)) {
			EPCTrackerServiceHelper.getInstance(this).getCostAllocationSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_MEASURES)) {
			EPCTrackerServiceHelper.getInstance(this).getCostMeasuresSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_PROVIDERS)) {
			EPCTrackerServiceHelper.getInstance(this).getCostProvidersSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_MATERIALS)) {
			EPCTrackerServiceHelper.getInstance(this).getCostMaterialsSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_PERSONNEL)) {
			EPCTrackerServiceHelper.getInstance(this).getCostPersonnelSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_MACHINERY)) {
			EPCTrackerServiceHelper.getInstance(this).getCostMachinerySync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_ASSIGNED_MATERIALS)) {
			EPCTrackerServiceHelper.getInstance(this).getCostAssignedMaterialSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_ASSIGNED_PERSONNEL)) {
			EPCTrackerServiceHelper.getInstance(this).getCostAssignedPersonnelSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_ASSIGNED_MACHINERY)) {
			EPCTrackerServiceHelper.getInstance(this).getCostAssignedMachinerySync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_PENDING_SIGNATURES)) {
			EPCTrackerServiceHelper.getInstance(this).getCostSignaturesSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_WO_PARTICIPANTS)) {
			EPCTrackerServiceHelper.getInstance(this).getCostParticipantsSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_CHAT)) {
			EPCTrackerServiceHelper.getInstance(this).getChatSync();
		} else if (messageType.equalsIgnoreCase(MESSAGE_FORCE_LOGOUT)) {
			// minVersion must be present and numeric. Integer.valueOf's result is unboxed into
			// logoutFromApp's int parameter.
			String minVersion = message.toIntent().getExtras().getString("minVersion");
			logoutFromApp(Integer.valueOf(minVersion));
		} else if (messageType.equalsIgnoreCase(MESSAGE_TYPE_ACTIVITY_STATUS)) {
			EPCTrackerServiceHelper.getInstance(this).getActivityStatusSync();
		} else {
			Log.w(TAG, "ACTION NOT ACKNOWLEDGED: " + messageType);
		}
	}

	/**
	 * Forces a logout only when the user is logged in and the installed version code is below
	 * servermin. For example, installed 40 with servermin 42 logs out, while servermin 40 or 38
	 * returns at once. If the package info cannot be read, the version check is skipped and the
	 * logout goes ahead. Unlike deleteInfoUser, it keeps the stored credentials and the database
	 * rows.
	 */
	private void logoutFromApp(int servermin){
		// Si no estamos logados no hace nada
		SharedPreferences prefs = getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
		if (!prefs.getBoolean(getString(R.string.logged), false)) {
			return;
		}

		// Solo si en el servidor min es mayor que en la app forzamos logout
		try {
			PackageManager manager = this.getPackageManager();

			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			if (info.versionCode >= servermin) {
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Parar el servicio de XMPP
		Intent restartXMPPIntent = new Intent(this, XMPPService.class);
		restartXMPPIntent.setAction(getString(R.string.bootAction));
		restartXMPPIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		stopService(restartXMPPIntent);

		// Elimina todas las notificaciones existentes.
		EPCTrackerNotificationManager.deleteNotification(this, null, false,
				EPCTrackerNotificationManager.NotificationType.NOTIFICATION_ALL);

		// Cancelar todas las descargas y subidas pendientes.
		DocumentUtils.cancelAllDownloadFiles(this);
		DocumentUtils.cancelAllUploadFiles();

		// The force_logout_key extra set to true marks this launch of ActivityLogin as a forced
		// logout, which the deleteInfoUser launch does not do.
		Intent portal = new Intent(this, ActivityLogin.class);
		portal.putExtra(getString(R.string.force_logout_key), true);
		portal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Solo se borra el logged en modo offline o con conexión a internet
		if (prefs.getBoolean(getString(R.string.modo_offline), false) || new ConnectionDetector(this).isConnectingToInternet())
			prefs.edit().putBoolean(getString(R.string.logged), false).apply();

		// The login screen is launched by sending a PendingIntent with request code 0 and no
		// flags. A CanceledException is only printed, and the logged flag has already been updated
		// by then.
		try {
			PendingIntent.getActivity(this, 0, portal, 0).send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called with each newly issued registration token and forwarded through updateFCMIdOnServer
	 * on the calling thread. The boolean result is not checked, and either exception is only
	 * logged, so a failed upload is not retried from here.
	 */
	@Override
	public void onNewToken(String fcmId) {
		super.onNewToken(fcmId);

		try {
			updateFCMIdOnServer(fcmId);
		} catch (KeyStoreException e) {
			Log.e(TAG, "ERROR UPDATING FCM ID");
		} catch (IOException e) {
			Log.e(TAG, "ERROR UPDATING FCM ID");
		}

	}
}
