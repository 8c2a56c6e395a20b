/*
 * Uploads locally changed incident participants to the server and merges the server's page of
 * participants into the content provider. syncIncidentParticipants serializes the participants
 * returned by DBMapper.getUpdatedIncidentParticipants to JSON and posts them with the last_sync,
 * last_id and page_size cursors read from shared preferences. On HTTP 200 it calls
 * updateContentProvider, which turns each returned participant into an insert or an update and
 * applies them all as one batch. Only after that batch succeeds does it advance the cursors in
 * shared preferences. A page of at least HTTP_PAGE_SIZE entries makes the callback receive
 * HTTP_NEXT_PAGE, so the caller can ask again with the advanced cursors.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Participantesincidencia;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.IRESTMethod;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTIncidentParticipantsList;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsIncidence;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class IncidentParticipantsSyncProcessor  {
	
	protected static final String TAG = "IncPartSyncProcessor";
	private Context mContext;
	
	/**
	 * The context supplies the shared preferences, string resources and content resolver that
	 * every method here uses.
	 */
	IncidentParticipantsSyncProcessor(Context context){
		mContext = context;
	}
	
	/**
	 * Runs one request and response round and reports exactly one code to the callback: HTTP_OK
	 * for a -1 status, HTTP_NEXT_PAGE for a 200 whose page held HTTP_PAGE_SIZE entries or more,
	 * otherwise the raw status. When the factory returns no method, the callback is never called.
	 */
	void syncIncidentParticipants(IRESTBaseCallback callback){
    	Log.d(TAG,"syncIncidentParticipants");
    	
    	List<Participantesincidencia> incParts = DBMapper.getUpdatedIncidentParticipants(mContext);
		
		// Null fields and null map values are left out of the JSON, so only the attributes
		// actually set on each participant are uploaded.
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		
		StringWriter writer = new StringWriter(); // JSON data to send to server
		
		// JSON is written only when there is at least one updated participant. An IOException is
		// printed and the request still goes ahead.
		if(mapper.canSerialize(Participantesincidencia.class)){
	    	try {
	    		if(incParts!=null && incParts.size()>0)
	    			mapper.writeValue(writer, incParts);
					
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	Log.d(TAG,"writer.toString(): "+ writer.toString());
	    }
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
		// Si hay participantes para enviar los añadimos como parámetro
		if(incParts!=null && incParts.size()>0)
			params.add(new BasicNameValuePair("participants",writer.toString()));
	    // Both cursors default to "0" when nothing has been stored yet. last_id holds the server
	    // id of the last server-originated participant that updateContentProvider stored.
	    params.add(new BasicNameValuePair("last_sync",pref.getString(mContext.getString(R.string.last_update_incident_participants), "0")));
	    params.add(new BasicNameValuePair("last_id", pref.getString(mContext.getString(R.string.last_update_incident_participants_sent_id), "0")));
	    params.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));
	    
	    Log.d(TAG, "params = "+params.toString());

	    Map<String, List<String>> headers = new HashMap<String,List<String>>();
	    List<String> valuesAccept = new ArrayList<String>();
	    valuesAccept.add("application/json");
	    List<String> valuesContentType = new ArrayList<String>();
	    valuesContentType.add("application/json");
	    headers.put("Accept", valuesAccept);
	    headers.put("Content-type", valuesContentType);
	    
        // The factory chooses the REST call from the participants content URI and the POST method;
        // a null result means no call is made.
        IRESTMethod m = RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, RESTMethods.POST, headers, params, null);
        if(m != null){
            RESTMethodResult<RESTIncidentParticipantsList> result = null;
            result = m.execute(mContext);
            Log.d(TAG,"RESULT CODE = "+ result.getStatusCode());
            int updated = 0;
            // The local tables and the cursors are touched only for a 200 response; any other
            // status leaves updated at 0.
            if(result.getStatusCode()==HttpURLConnection.HTTP_OK){
            	updated = updateContentProvider(result);
            }
            // A -1 status is reported to the callback as HTTP_OK rather than passed through.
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
	 * Method that populates the content provider with the participants returned by the server
	 * @param result result of the request
	 * @return number of participants received
	 */
	private int updateContentProvider(RESTMethodResult<RESTIncidentParticipantsList> result){
        // lastUpdate starts at the stored last_sync, so it can only move forward. lastMovilUpdate
        // starts at -1, meaning no device-originated participant has been seen, and lastIdUpdate
        // starts at 0, meaning no server-originated one.
        String strLastUpdate = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),Context.MODE_PRIVATE).getString(mContext.getString(R.string.last_update_incident_participants), "0");
    	Long lastUpdate = Long.valueOf(strLastUpdate);
		Long lastMovilUpdate = Long.valueOf(-1);
		Long lastIdUpdate = 0L;
    	ArrayList<ContentProviderOperation> batch;
    	
    	batch = new ArrayList<ContentProviderOperation>();
    	// A null result or resource returns 0, so syncIncidentParticipants reports the status code
    	// and does not ask for another page.
    	if(result==null)
    		return 0;
    	if(result.getResource()==null)
    		return 0;
		int number = 0;
	    try{
	    	List<Participantesincidencia> incidents = result.getResource().getIncidentParticipants();
	    	// The count includes null entries, which are skipped below but still count toward the
	    	// full-page test in the caller.
	    	number = incidents.size();
	    	for(Participantesincidencia incident : incidents){
	    		if(incident!=null){
	    			ContentValues values = getParticipantsIncidenceContentValuesFromObject(incident);
	            	// A participant that carries a mobile id already has a local row and advances
	            	// only lastMovilUpdate. A participant without one is looked up by its server
	            	// id and advances lastUpdate and lastIdUpdate.
	            	Long id = incident.getCodParticipantesIncidenciaMovil();
					if(id==null){
						id = DBParticipantsIncidence.lookupRawIncParticipant(mContext.getContentResolver(), incident.getCodParticipantesIncidencia());
					    if(incident.getFechaActualizacion()!=null && lastUpdate < incident.getFechaActualizacion().getTime()){
							lastUpdate = incident.getFechaActualizacion().getTime();
		    			}
						// This is overwritten on each server-originated participant, so it ends as
						// the id of the last one in response order, not the largest.
						lastIdUpdate = incident.getCodParticipantesIncidencia();
					}
					else if(incident.getFechaActualizacion()!=null && lastMovilUpdate < incident.getFechaActualizacion().getTime()){
						lastMovilUpdate = incident.getFechaActualizacion().getTime();
	    			}
	            	// An id of -1 queues an insert; any other id queues an update of that local
	            	// row.
	            	if (id == -1) {//El participante todavía no existe
	            		Uri u = EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE;
	            		// PART_INC_NEW is 1 only when the principalview_dialog_update preference
	            		// is false; the preference defaults to true when unset.
	            		if(!mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true))
	            			values.put("PART_INC_NEW", 1);
	            		else
	            			values.put("PART_INC_NEW", 0);
	            		
	            		// Yield points let the provider commit and reopen its transaction between
	            		// operations of a long batch.
	            		Builder builder = ContentProviderOperation
	            				.newInsert(u)
	            				.withValues(values)
	            				.withYieldAllowed(true);
	            		batch.add(builder.build());
	            	
	            	} else {//El participante ya existía en la db
	            		// The local row id is appended to the URI so that the update hits only
	            		// that participant.
	            		Uri u = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, id);
	            		if(!mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true))
	            			values.put("PART_INC_UPDATED", 1);
	            		else
	            			values.put("PART_INC_UPDATED", 0);
	            		Builder builder = ContentProviderOperation
	            				.newUpdate(u)
	            				.withValues(values)
	            				.withYieldAllowed(true);
	            		batch.add(builder.build());
	            	}
	    		}
	    	}
	    } catch (IOException e1) {
			e1.printStackTrace();
			return 0;
		}
        try {
			// The whole page goes in one batch. On a failure the cursors below are left as they
			// were, so the page is asked for again on the next sync.
			mContext.getContentResolver().applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", batch);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return 0;
		}
        
        // Grabamos el último momento de actualización global y de envio
	    if(lastUpdate!=-1 || lastMovilUpdate != -1){
			SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
			long prefLastMovilUpdate = Long.valueOf(pref.getString(mContext.getString(R.string.last_update_incident_participants_sent), "0"));
			// The sent cursor only moves forward. On a partial page, last_sync is raised to the
			// newest device timestamp; for example, with server 1000 and device 1500 it stores
			// 1500. On a full page it keeps the server time so the next page continues from there.
			if(lastMovilUpdate > prefLastMovilUpdate)
				pref.edit().putString(mContext.getString(R.string.last_update_incident_participants_sent), lastMovilUpdate.toString()).apply();
			//Guardamos el último updated
			if(number < EPCTrackerUtils.HTTP_PAGE_SIZE && lastUpdate < lastMovilUpdate)
					lastUpdate = lastMovilUpdate;
			// last_id is written only when at least one server-originated participant was in the
			// page.
			if (lastIdUpdate != 0)
				pref.edit().putString(mContext.getString(R.string.last_update_incident_participants_sent_id), lastIdUpdate.toString()).apply();
			
	    	// last_sync is rewritten every time this block runs, even when its value has not
	    	// changed.
	    	pref.edit().putString(mContext.getString(R.string.last_update_incident_participants), lastUpdate.toString()).apply();
	    }
	    return number;
	}
	
	/** Method that generates a Content Values object from a given Participantesincidencia object. This object will be passed to the ContentProvider to
	 * insert the given information into the CONTENT_URI_PARTICIPANTS_INCIDENCE.
	 * @param obj
	 * @return ContentValues
	 */
	private ContentValues getParticipantsIncidenceContentValuesFromObject(Participantesincidencia obj){
		// Only non-null attributes are put, so an update leaves every column that the server
		// omitted as it was.
		ContentValues values = new ContentValues();
			
		if(obj.getBorrado() != null)
			values.put("PART_INC_DELETED", obj.getBorrado() ? 1 : 0);
		// The local incident link comes from the mobile incident id when present. Otherwise it is
		// looked up from the server incident id, and it is left out, with an error logged, when no
		// local incident matches.
		if(obj.getIncidencia()!=null){
			Long id=null;
			if(obj.getIncidencia().getCodIncidenciaMovil()!=null){
				id = obj.getIncidencia().getCodIncidenciaMovil();
				values.put("INCIDENCIAASOCIADALOCAL", id);
			}
			if(obj.getIncidencia().getCodIncidencia()!= null){
				values.put("INCIDENCIAASOCIADA", obj.getIncidencia().getCodIncidencia());
				if(id==null){
					Long idInc = DBIncidence.lookupRawIncident(mContext.getContentResolver(), obj.getIncidencia().getCodIncidencia()); 
					if(idInc.equals(DBIncidence.INCIDENT_NOT_FOUND)){
						Log.e(TAG, "No se ha encontrado incidencia localmente con el id "+obj.getIncidencia().getCodIncidencia());
					}
					else
						values.put("INCIDENCIAASOCIADALOCAL", idInc);
				}
				 
			}
		}
		
		if(obj.getCodParticipantesIncidencia() != null)
			values.put("SOURCE_ID", obj.getCodParticipantesIncidencia());
		if(obj.getFechaActualizacion() != null)
			values.put("PART_INC_DATE", DateFormat.getMilisegundos(obj.getFechaActualizacion()));
		if(obj.getUsuario() != null && obj.getUsuario().getIdUsuario()!=null)
			values.put("CODUSUARIO", obj.getUsuario().getIdUsuario());

		// DIRTY is cleared because these values come straight from the server's response.
		values.put("DIRTY", 0);
		return values;
	}
}
