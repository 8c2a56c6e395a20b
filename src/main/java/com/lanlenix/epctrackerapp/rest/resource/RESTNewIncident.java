/*
 * Splits one JSON object text for a new incident into an Incidencia record under "incident" and
 * three lists under "comments", "documents" and "participants". The constructor only stores the
 * text. Each getter re-parses it with org.json, pulls its key back out as JSON text and binds that
 * text with a fresh Jackson ObjectMapper, so the getters are independent and each call yields new
 * objects.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Comentariosincidencia;
import com.lanlenix.epctrackerapp.entities.Documentomultimediaincidencia;
import com.lanlenix.epctrackerapp.entities.Incidencia;
import com.lanlenix.epctrackerapp.entities.Participantesincidencia;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RESTNewIncident implements IResource
{

	
	/**
	 * Unparsed JSON object text that all four getters read; it is never changed after
	 * construction.
	 */
	private String mIncidentListdata;
	private final static String TAG = "RestNewIncident";
	
	public RESTNewIncident(String incidentListData)
	{
		Log.v(TAG, "RESTNewIncident");
		mIncidentListdata = incidentListData;
	}
    
	public List<Comentariosincidencia> getNewIncidentComments() throws IOException, JSONException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		List<Comentariosincidencia> newIncCommList;
		
		JSONObject json = new JSONObject(mIncidentListdata);
		// getString returns the nested "comments" array as JSON text; without the key,
		// JSONException is thrown.
		String jsonIncComm = json.getString("comments");
		
		newIncCommList = objectMapper.readValue(jsonIncComm, objectMapper.getTypeFactory().constructCollectionType(List.class, Comentariosincidencia.class));
		return newIncCommList;
	}
	
	public List<Documentomultimediaincidencia> getNewIncidentDocuments() throws IOException, JSONException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		List<Documentomultimediaincidencia> newActDocList;
		
		JSONObject json = new JSONObject(mIncidentListdata);
		String jsonIncDoc = json.getString("documents");
		
		// The "documents" array text becomes one Documentomultimediaincidencia per entry, and "[]"
		// gives an empty list.
		newActDocList = objectMapper.readValue(jsonIncDoc, objectMapper.getTypeFactory().constructCollectionType(List.class, Documentomultimediaincidencia.class));
		
		return newActDocList;
	}
	
	public Incidencia getNewIncidentInfo() throws IOException, JSONException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		Incidencia newIncInfo;
		
		JSONObject json = new JSONObject(mIncidentListdata);
		String jsonInc = json.getString("incident");

		
		// This binds one object rather than a list, so "incident" must hold a JSON object; an
		// array or malformed text makes Jackson throw an IOException subclass.
		newIncInfo = objectMapper.readValue(jsonInc,  Incidencia.class);
		
		return newIncInfo;
	}
	
	public List<Participantesincidencia> getNewIncidentParticipants() throws IOException, JSONException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		List<Participantesincidencia> newIncPartList;
		
		JSONObject json = new JSONObject(mIncidentListdata);
		// Only this key is checked here, so a payload without "participants" still serves the
		// other three getters.
		String jsonIncPart = json.getString("participants");
				
		newIncPartList = objectMapper.readValue(jsonIncPart, objectMapper.getTypeFactory().constructCollectionType(List.class, Participantesincidencia.class));
		
		return newIncPartList;
	}
}
