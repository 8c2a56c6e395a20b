/*
 * Splits one JSON object text for a new work-order project into seven typed cost lists, one per
 * top-level key: allocations, materials, personnel, machinery, measures, participants and
 * providers. The constructor only stores the text. Each getter re-parses it with org.json, pulls
 * its own key back out as JSON text, and binds that text to a List of the matching entity with a
 * fresh Jackson ObjectMapper. Nothing is shared but the stored string, so the getters can run in
 * any order, and each call returns a new list.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.CostesImputaciones;
import com.lanlenix.epctrackerapp.entities.CostesMaquinaria;
import com.lanlenix.epctrackerapp.entities.CostesMateriales;
import com.lanlenix.epctrackerapp.entities.CostesMedidas;
import com.lanlenix.epctrackerapp.entities.CostesParticipantes;
import com.lanlenix.epctrackerapp.entities.CostesPersonal;
import com.lanlenix.epctrackerapp.entities.CostesProveedores;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RESTCostNewWorkOrderProject implements IResource
{
	/**
	 * Unparsed JSON object text that every getter reads afresh, so no parse result is cached
	 * between calls.
	 */
	private String mWorkOrderProjectData;
	private static final String TAG = "RESTCostNewWOProject";

	public RESTCostNewWorkOrderProject(String data)
	{
		Log.v(TAG, "RESTCostNewWorkOrderProject");
		mWorkOrderProjectData = data;
	}

	public List<CostesImputaciones> getAllocations() throws JSONException, IOException
	{	
		ObjectMapper objectMapper = new ObjectMapper();
		List<CostesImputaciones> allocationsList;
		// Text that is not a JSON object throws JSONException here, and does so again on every
		// getter call.
		JSONObject json = new JSONObject(mWorkOrderProjectData);
		// On Android, getString returns a nested array as its JSON text, so {"allocations":[...]}
		// gives "[...]"; a missing key throws JSONException instead of giving an empty list.
		String jsonWOProject = json.getString("allocations");
		// Jackson turns each array entry into one CostesImputaciones, and "[]" gives an empty
		// list; malformed JSON or a field mismatch raises an IOException subclass.
		allocationsList = objectMapper.readValue(jsonWOProject, objectMapper.getTypeFactory().constructCollectionType(List.class, CostesImputaciones.class));
		return allocationsList;
	}
	
	public List<CostesMateriales> getMaterials() throws JSONException, IOException
	{	
		ObjectMapper objectMapper = new ObjectMapper();
		List<CostesMateriales> materialsList;
		JSONObject json = new JSONObject(mWorkOrderProjectData);
		String jsonWOProject = json.getString("materials");
		materialsList = objectMapper.readValue(jsonWOProject, objectMapper.getTypeFactory().constructCollectionType(List.class, CostesMateriales.class));
		return materialsList;
	}
	
	public List<CostesPersonal> getPersonnel() throws JSONException, IOException
	{	
		ObjectMapper objectMapper = new ObjectMapper();
		List<CostesPersonal> personnelList;
		JSONObject json = new JSONObject(mWorkOrderProjectData);
		String jsonWOProject = json.getString("personnel");
		personnelList = objectMapper.readValue(jsonWOProject, objectMapper.getTypeFactory().constructCollectionType(List.class, CostesPersonal.class));
		return personnelList;
	}
	
	public List<CostesMaquinaria> getMachinery() throws JSONException, IOException
	{	
		ObjectMapper objectMapper = new ObjectMapper();
		List<CostesMaquinaria> machineryList;
		JSONObject json = new JSONObject(mWorkOrderProjectData);
		String jsonWOProject = json.getString("machinery");
		machineryList = objectMapper.readValue(jsonWOProject, objectMapper.getTypeFactory().constructCollectionType(List.class, CostesMaquinaria.class));
		return machineryList;
	}
	
	public List<CostesMedidas> getMeasures() throws JSONException, IOException
	{	
		ObjectMapper objectMapper = new ObjectMapper();
		List<CostesMedidas> measuresList;
		JSONObject json = new JSONObject(mWorkOrderProjectData);
		String jsonWOProject = json.getString("measures");
		measuresList = objectMapper.readValue(jsonWOProject, objectMapper.getTypeFactory().constructCollectionType(List.class, CostesMedidas.class));
		return measuresList;
	}
	
	public List<CostesParticipantes> getParticipants() throws JSONException, IOException
	{	
		ObjectMapper objectMapper = new ObjectMapper();
		List<CostesParticipantes> participantsList;
		JSONObject json = new JSONObject(mWorkOrderProjectData);
		String jsonWOProject = json.getString("participants");
		participantsList = objectMapper.readValue(jsonWOProject, objectMapper.getTypeFactory().constructCollectionType(List.class, CostesParticipantes.class));
		return participantsList;
	}
	
	public List<CostesProveedores> getProviders() throws JSONException, IOException
	{	
		ObjectMapper objectMapper = new ObjectMapper();
		List<CostesProveedores> providersList;
		JSONObject json = new JSONObject(mWorkOrderProjectData);
		// Each getter checks only its own key, so a payload without providers still serves the
		// other six lists.
		String jsonWOProject = json.getString("providers");
		providersList = objectMapper.readValue(jsonWOProject, objectMapper.getTypeFactory().constructCollectionType(List.class, CostesProveedores.class));
		return providersList;
	}
}
