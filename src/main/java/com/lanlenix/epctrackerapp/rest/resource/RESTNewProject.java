/*
 * Holds the JSON text of one whole project and turns each of its sections into entity objects on
 * demand. Every getter parses the stored text again with org.json, takes the value under one fixed
 * key as text, and gives that text to a new Jackson ObjectMapper to bind either a single Proyecto
 * or a List of one entity type. The getters share nothing but the stored string, so they can be
 * called in any order and any number of times.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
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

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RESTNewProject implements IResource
{
	private static final String TAG = "RESTNewProject";
	/**
	 * Raw JSON text as received; the constructor does not parse it, so malformed input first shows
	 * up as a JSONException from whichever getter is called first.
	 */
	private String				mProjectData;

	public RESTNewProject(String _projectData)
	{
		Log.v(TAG, "RESTNewProject");
		this.mProjectData = _projectData;
	}

	/**
	 * Binds the "project" member to one Proyecto. A missing key throws JSONException, and content
	 * that Jackson cannot map to Proyecto throws an IOException subtype.
	 */
	public Proyecto getProjectInfo() throws IOException, JSONException
	{
		ObjectMapper mapper = new ObjectMapper();
		JSONObject   object = new JSONObject(mProjectData);
		Proyecto	 proy   = mapper.readValue(object.getString("project"), Proyecto.class);
		return proy;
	}

	/**
	 * Like every list getter here, the named member must hold a JSON array, which Jackson binds
	 * element by element; an empty array gives an empty list.
	 */
	public List<Participanteproyecto> getProjectParticipants() throws IOException, JSONException
	{
		ObjectMapper mapper = new ObjectMapper();
		JSONObject   object = new JSONObject(mProjectData);
		// The collection type carries the element class at runtime. Passing plain List.class would
		// lose it to erasure, and Jackson would then build maps instead of entities.
		List<Participanteproyecto> list = mapper.readValue(object.getString("participants"),
				mapper.getTypeFactory().constructCollectionType(List.class, Participanteproyecto.class));
		return list;
	}

	public List<Actividad> getProjectActivities() throws IOException, JSONException
	{
		ObjectMapper mapper = new ObjectMapper();
		JSONObject   object = new JSONObject(mProjectData);
		List<Actividad> list = mapper.readValue(object.getString("activities"),
				mapper.getTypeFactory().constructCollectionType(List.class, Actividad.class));
		return list;
	}

	public List<Documentomultimediaactividad> getProjectActivityDocuments() throws IOException, JSONException
	{
		ObjectMapper mapper = new ObjectMapper();
		JSONObject   object = new JSONObject(mProjectData);
		List<Documentomultimediaactividad> list = mapper.readValue(object.getString("projectactivitydocuments"),
				mapper.getTypeFactory().constructCollectionType(List.class, Documentomultimediaactividad.class));
		return list;
	}

	public List<Comentariosactividad> getProjectActivityComments() throws IOException, JSONException
	{		   
		ObjectMapper mapper = new ObjectMapper();
		JSONObject   object = new JSONObject(mProjectData);
		List<Comentariosactividad> list = mapper.readValue(object.getString("projectactivitycomments"),
				mapper.getTypeFactory().constructCollectionType(List.class, Comentariosactividad.class));
		return list;
	}

	public List<Emplazamiento> getProjectEmplacements() throws IOException, JSONException
	{
		ObjectMapper mapper = new ObjectMapper();
		JSONObject   object = new JSONObject(mProjectData);
		List<Emplazamiento> list = mapper.readValue(object.getString("emplacements"),
				mapper.getTypeFactory().constructCollectionType(List.class, Emplazamiento.class));
		return list;
	}
	
	/**
	 * Incidents and their documents, comments and participants are read from separate arrays;
	 * nothing here links them, so any matching by id is left to the caller.
	 */
	public List<Incidencia> getProjectIncidents() throws IOException, JSONException
	{
		ObjectMapper mapper = new ObjectMapper();
		JSONObject   object = new JSONObject(mProjectData);
		List<Incidencia> list = mapper.readValue(object.getString("incidents"),
				mapper.getTypeFactory().constructCollectionType(List.class, Incidencia.class));
		return list;
	}

	public List<Documentomultimediaincidencia> getProjectIncidentDocuments() throws IOException, JSONException
	{
		ObjectMapper mapper = new ObjectMapper();
		JSONObject   object = new JSONObject(mProjectData);
		List<Documentomultimediaincidencia> list = mapper.readValue(object.getString("projectincidentdocuments"),
				mapper.getTypeFactory().constructCollectionType(List.class, Documentomultimediaincidencia.class));
		return list;
	}
	
	public List<Comentariosincidencia> getProjectIncidentComments() throws IOException, JSONException
	{
		ObjectMapper mapper = new ObjectMapper();
		JSONObject   object = new JSONObject(mProjectData);
		List<Comentariosincidencia> list = mapper.readValue(object.getString("projectincidentcomments"),
				mapper.getTypeFactory().constructCollectionType(List.class, Comentariosincidencia.class));
		return list;
	}
	
	public List<Participantesincidencia> getProjectIncidentParticipants() throws IOException, JSONException
	{
		ObjectMapper mapper = new ObjectMapper();
		JSONObject   object = new JSONObject(mProjectData);
		List<Participantesincidencia> list = mapper.readValue(object.getString("incidentparticipants"),
				mapper.getTypeFactory().constructCollectionType(List.class, Participantesincidencia.class));
		return list;
	}

	/**
	 * Activity participants sit under "projectactivityparticipants", while incident participants
	 * use "incidentparticipants", so each getter depends on the exact key the server sends.
	 */
	public List<Participantesactividad> getProjectActivityParticipants() throws IOException, JSONException
	{
		ObjectMapper mapper = new ObjectMapper();
		JSONObject   object = new JSONObject(mProjectData);
		List<Participantesactividad> list = mapper.readValue(object.getString("projectactivityparticipants"),
				mapper.getTypeFactory().constructCollectionType(List.class, Participantesactividad.class));
		return list;
	}
}
