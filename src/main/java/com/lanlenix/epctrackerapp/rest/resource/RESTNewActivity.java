/*
 * Splits one JSON object text for a new activity into an Actividad record under "activity" and
 * three lists under "comments", "documents" and "participants". The text is kept unparsed. Each
 * getter re-parses it with org.json, extracts its key as JSON text and binds that text with a
 * fresh Jackson ObjectMapper, so the four getters are independent and may run in any order.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Actividad;
import com.lanlenix.epctrackerapp.entities.Comentariosactividad;
import com.lanlenix.epctrackerapp.entities.Documentomultimediaactividad;
import com.lanlenix.epctrackerapp.entities.Participantesactividad;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RESTNewActivity implements IResource
{
	private String mActivityListData;
	private static final String TAG = "RESTNewActivity";

	public RESTNewActivity(String data)
	{
		Log.v(TAG, "RESTNewActivity");
		mActivityListData = data;
	}

	public List<Comentariosactividad> getNewActivityComments() throws IOException, JSONException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		List<Comentariosactividad> newActCommList;
		
		JSONObject json = new JSONObject(mActivityListData);
		// A missing "comments" key throws JSONException; a present one comes back as the array's
		// JSON text, ready for Jackson.
		String jsonActComm = json.getString("comments");
		
		newActCommList = objectMapper.readValue(jsonActComm, objectMapper.getTypeFactory().constructCollectionType(List.class, Comentariosactividad.class));
		
		return newActCommList;
	}
	
	public List<Documentomultimediaactividad> getNewActivityDocuments() throws IOException, JSONException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		List<Documentomultimediaactividad> newActDocList;
		
		JSONObject json = new JSONObject(mActivityListData);
		// getString turns the nested "documents" array into its JSON text, e.g. [{...},{...}],
		// which Jackson then reads as two entries.
		String jsonActDoc = json.getString("documents");
		
		newActDocList = objectMapper.readValue(jsonActDoc, objectMapper.getTypeFactory().constructCollectionType(List.class, Documentomultimediaactividad.class));
		
		return newActDocList;
	}
	
	public Actividad getNewActivityInfo() throws IOException, JSONException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		Actividad newActInfo;
		
		JSONObject json = new JSONObject(mActivityListData);
		String jsonAct = json.getString("activity");

		
		// Unlike the three list getters, this binds a single object, so "activity" must hold a
		// JSON object; an array there makes Jackson throw.
		newActInfo = objectMapper.readValue(jsonAct,  Actividad.class);
		
		return newActInfo;
	}
	
	public List<Participantesactividad> getNewActivityParticipants() throws IOException, JSONException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		List<Participantesactividad> newActPartList;
		
		JSONObject json = new JSONObject(mActivityListData);
		// Each getter checks only its own key, so a payload lacking "participants" still serves
		// the other three.
		String jsonActPart = json.getString("participants");
		
		newActPartList = objectMapper.readValue(jsonActPart, objectMapper.getTypeFactory().constructCollectionType(List.class, Participantesactividad.class));
		
		return newActPartList;
	}
}
