/*
 * Pulls pending notifications from the server one page at a time and acts on each one.
 * syncPendingMessages posts the last_sync, last_id and page_size cursors from shared preferences
 * and maps the response status to a callback code, asking for another page when a full page was
 * processed. updateContentProvider advances the cursors over every notification. Only when the
 * principalview_dialog_update preference is false does it parse each notification's JSON action:
 * new-entity actions call the matching EPCTrackerServiceHelper get...Sync method, and deletions
 * queue flag updates or, for projects, call ProjectUtils directly. Incident and activity deletions
 * also broadcast to the UI and tell XMPPService to leave the room. Queued updates are applied in
 * one batch before the cursors are saved.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Notificacionpendiente;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.IRESTMethod;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTPendingList;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;
import com.lanlenix.epctrackerapp.utils.ProjectUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingSyncProcessor {
	
	protected static final String TAG = "PendingSyncProcessor";
	private Context mContext;
	
	PendingSyncProcessor(Context context){
		mContext = context;
	}
	
	/**
	 * Mirrors the participants sync but uploads nothing. The callback gets HTTP_OK for a -1
	 * status, HTTP_NEXT_PAGE for a 200 page of HTTP_PAGE_SIZE entries or more, and otherwise the
	 * raw status. It is never called when the factory returns no method.
	 */
	void syncPendingMessages(IRESTBaseCallback callback){
    	Log.d(TAG,"syncPendingMessages");
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
	    // Both cursors default to "0" before the first successful sync. last_id is the code of the
	    // last notification in the previous page.
	    params.add(new BasicNameValuePair("last_sync",pref.getString(mContext.getString(R.string.last_update_pendings), "0")));
	    params.add(new BasicNameValuePair("last_id", pref.getString(mContext.getString(R.string.last_update_pendings_sent_id), "0")));
	    params.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));
	    
	    Log.d(TAG, "params = "+params.toString());

	    Map<String, List<String>> headers = new HashMap<String,List<String>>();
	    List<String> valuesAccept = new ArrayList<String>();
	    valuesAccept.add("application/json");
	    List<String> valuesContentType = new ArrayList<String>();
	    valuesContentType.add("application/json");
	    headers.put("Accept", valuesAccept);
	    headers.put("Content-type", valuesContentType);
	    
        // The REST call is chosen from the pending-messages content URI and POST; null means
        // nothing is sent.
        IRESTMethod m = RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_PENDING_MESSAGES, RESTMethods.POST, headers, params, null);
        if(m != null){
            RESTMethodResult<RESTPendingList> result = null;
            result = m.execute(mContext);
            int updated = 0;
            // Notifications are processed only for a 200 response; any other status leaves updated
            // at 0.
            if(result.getStatusCode()==HttpURLConnection.HTTP_OK){
            	updated = updateContentProvider(result);
            }
            if(result.getStatusCode()==-1){
            	callback.send(HttpURLConnection.HTTP_OK);
            }
			else if(result.getStatusCode()==HttpURLConnection.HTTP_OK && updated>=EPCTrackerUtils.HTTP_PAGE_SIZE){
				callback.send( EPCTrackerUtils.HTTP_NEXT_PAGE );
			}
			else
				callback.send(result.getStatusCode());
           }
	}

	/**
	 * Method that processes the pending notifications returned by the server and populates the content provider with the result
	 * @param result result of the request
	 * @return number of pending notifications received
	 */
	private int updateContentProvider(RESTMethodResult<RESTPendingList> result){
    	// lastUpdateTime starts from the stored last_sync and only moves forward. lastSentId stays
    	// 0 when the page is empty.
    	String lastUpdate = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),Context.MODE_PRIVATE).getString(mContext.getString(R.string.last_update_pendings), "0");
    	Long lastUpdateTime = Long.valueOf(lastUpdate);
		Long lastSentId = 0L;
    	ArrayList<ContentProviderOperation> batch;
    	
    	batch = new ArrayList<ContentProviderOperation>();
    	if(result==null)
    		return 0;
    	if(result.getResource()==null)
    		return 0;
		int number = 0;
	    try{
	    	List<Notificacionpendiente> pending = result.getResource().getPendingList();
	    	// The count covers every notification in the page, whether or not its action is run,
	    	// and the caller compares it to HTTP_PAGE_SIZE.
	    	number = pending.size();
	    	for(Notificacionpendiente message : pending){
					// The cursors advance for every notification, even when the interface
					// preference means its action is skipped. lastSentId ends as the code of the
					// last notification in response order.
					if (message.getFechaActualizacion()!=null && lastUpdateTime < message.getFechaActualizacion().getTime()) {
						lastUpdateTime = message.getFechaActualizacion().getTime();
					}
					lastSentId = message.getCodNotificacion();
				//Si la interfaz no está abierta notificamos usuario
				if (!mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true)) {
					//CASOS DE ACTIVIDAD, INCIDENCIA, PROYECTO, OT O SUBPROYECTO CREADOS O ELIMINADOS
					JSONObject actionData = new JSONObject(message.getAccionPendiente());
					// An action string that matches no case has no effect.
					switch (actionData.getString("action")) {
						case("newIncident"):
							// New incidents, activities, projects, work orders and work-order
							// projects are fetched at once through the helper, outside the batch.
							String idInc = actionData.getString("incidentId");
							EPCTrackerServiceHelper helper = EPCTrackerServiceHelper.getInstance(mContext);
							helper.getNewIncidentSync(Long.parseLong(idInc));
							break;
						case("newActivity"):
							String idAct = actionData.getString("activityId");
                            EPCTrackerServiceHelper helper2 = EPCTrackerServiceHelper.getInstance(mContext);
							helper2.getNewActivitySync(Long.parseLong(idAct));
							break;
						// A deleted incident is flagged with FLAGBORRADO by its server id in
						// SOURCEID rather than removed. roomId is put as a String here, while the
						// deleteActivity branch puts a Long.
						case("deleteIncident"):
							String idIncDel = actionData.getString("incidentId");
							ContentValues values = new ContentValues();
							values.put("FLAGBORRADO", 1);
							Uri uri2 = (EPCTrackerContentProvider.CONTENT_URI_INCIDENCE);

							Builder builder2 = ContentProviderOperation
									.newUpdate(uri2)
									.withValues(values)
									.withSelection("SOURCEID = ?",
											new String[] { idIncDel });
							batch.add(builder2.build());
							//Enviamos un broadcast a la actividad para notificarle y que se cierre
							Intent intentX = new Intent();
							intentX.setAction(mContext.getString(R.string.activity_notification_delete_action));
							intentX.putExtra(mContext.getString(R.string.roomId), idIncDel);
							intentX.putExtra(mContext.getString(R.string.roomType), QueuedMessage.RoomType.INCIDENCE.name());
							intentX.putExtra(mContext.getString(R.string.message), mContext.getString(R.string.incidence_dialog_deleted_body));
							intentX.putExtra(mContext.getString(R.string.roomTitle), mContext.getString(R.string.incidence_dialog_deleted_title));
							// An ordered broadcast reaches receivers one at a time in priority
							// order; no permission is required to receive it.
							mContext.sendOrderedBroadcast(intentX, null);
							//Salimos del canal
							Intent xmppServiceIntent = new Intent(mContext, XMPPService.class);
							xmppServiceIntent.setAction(mContext.getString(R.string.bootAction));
							xmppServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							//Pass data to the XMPP service
							xmppServiceIntent.putExtra(mContext.getString(R.string.actionXMPP), "leave_channel");
							xmppServiceIntent.putExtra(mContext.getString(R.string.roomId), idIncDel);
							xmppServiceIntent.putExtra(mContext.getString(R.string.roomType), QueuedMessage.RoomType.INCIDENCE.name());
							mContext.startService(xmppServiceIntent);
							break;

						// Same steps as deleteIncident, but against the activity table, with the
						// room id sent as a Long and fixed message texts.
						case("deleteActivity"):
							String idActDel = actionData.getString("activityId");
							ContentValues values1 = new ContentValues();
							values1.put("FLAGBORRADO", 1);
							Uri uri = (EPCTrackerContentProvider.CONTENT_URI_ACTIVITY);

							Builder builder = ContentProviderOperation
									.newUpdate(uri)
									.withValues(values1)
									.withSelection("SOURCEID = ?",
											new String[] { idActDel });
							batch.add(builder.build());
							//Enviamos un broadcast a la actividad para notificarle y que se cierre
							Intent intent = new Intent();
							intent.setAction(mContext.getString(R.string.activity_notification_delete_action));
							intent.putExtra(mContext.getString(R.string.roomId), Long.parseLong(idActDel));
							intent.putExtra(mContext.getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
							intent.putExtra(mContext.getString(R.string.message), "La actividad en la que se encuentra ha sido eliminada desde el servidor.");
							intent.putExtra(mContext.getString(R.string.roomTitle), "Actividad eliminada");
							mContext.sendOrderedBroadcast(intent, null);
							//Salimos del canal
							Intent xmppService = new Intent(mContext, XMPPService.class);
							xmppService.setAction(mContext.getString(R.string.bootAction));
							xmppService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							//Pass data to the XMPP service
							xmppService.putExtra(mContext.getString(R.string.actionXMPP), "leave_channel");
							xmppService.putExtra(mContext.getString(R.string.roomId), Long.parseLong(idActDel));
							xmppService.putExtra(mContext.getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
							mContext.startService(xmppService);
							break;
						case("newProject"):
							String idPrj2New = actionData.getString("projectId");
							EPCTrackerServiceHelper helper7 = EPCTrackerServiceHelper.getInstance(mContext);
							helper7.getNewProjectSync(Integer.parseInt(idPrj2New));
							break;
						case("deleteProject"):
							String idPrjDel = actionData.getString("projectId");
							// Project deletion runs immediately through ProjectUtils and does not
							// join the batch, so it takes effect even if the batch later fails.
							ProjectUtils.deleteProjectInfo(mContext, Long.parseLong(idPrjDel));
							break;
						case("newWorkOrder"):
							String idWorkOrderNew = actionData.getString("workOrderId");
							EPCTrackerServiceHelper helper9 = EPCTrackerServiceHelper.getInstance(mContext);
							helper9.getNewWorkOrderSync(Integer.valueOf(idWorkOrderNew));
							break;
						case("newWorkOrderProject"):
							String idWorkOrderProjectNew = actionData.getString("workOrderProjectId");
							EPCTrackerServiceHelper helper8 = EPCTrackerServiceHelper.getInstance(mContext);
							helper8.getNewWorkOrderProjectSync(Integer.valueOf(idWorkOrderProjectNew));
							break;
						// Work-order deletion sets BORRADO on the row whose local _id equals the
						// given id, not on a SOURCEID match as for incidents and activities.
						case("deleteWorkOrder"):
							String idWorkOrderDel = actionData.getString("workOrderId");
							ContentValues valuesWO = new ContentValues();
							valuesWO.put("BORRADO", 1);
							Uri uriWO = (EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS);

							Builder builderWO = ContentProviderOperation
									.newUpdate(uriWO)
									.withValues(valuesWO)
									.withSelection("_id = ?",
											new String[]{idWorkOrderDel});
							batch.add(builderWO.build());
							break;
						// Every work order whose ID_PROYECTO equals the given id is flagged, on
						// the same work-orders URI as deleteWorkOrder.
						case("deleteWorkOrderProject"):
							String idWorkOrderProjectDel = actionData.getString("workOrderProjectId");
							ContentValues values3 = new ContentValues();
							values3.put("BORRADO", 1);
							Uri uri3 = (EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS);

							Builder builder3 = ContentProviderOperation
									.newUpdate(uri3)
									.withValues(values3)
									.withSelection("ID_PROYECTO = ?",
											new String[] { idWorkOrderProjectDel });
							batch.add(builder3.build());
							break;

					}
				}
	    	}
	    } catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        try {
			// One batch holds every deletion flag of the page. A failure returns 0 before the
			// cursors are written.
			mContext.getContentResolver().applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", batch);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return 0;
		}
        
        // Grabamos el último momento de actualización
	    if(lastUpdateTime!=-1){
			SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
			pref.edit().putString(mContext.getString(R.string.last_update_pendings), lastUpdateTime.toString()).apply();
			if (lastSentId != 0)
				pref.edit().putString(mContext.getString(R.string.last_update_pendings_sent_id), lastSentId.toString()).apply();

		}
	    // Returning the full count lets syncPendingMessages decide whether another page follows.
	    return number;
	}

}
