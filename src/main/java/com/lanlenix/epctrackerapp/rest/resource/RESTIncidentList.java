/*
 * Stores a JSON array text and deserializes it with Jackson into a list of Incidencia on request.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Incidencia;

import java.io.IOException;
import java.util.List;

public class RESTIncidentList implements IResource
{
	private String mIncidentListData;
	private final static String TAG = "RESTIncidenceList";
	
	public RESTIncidentList(String incidentListData)
	{
		Log.v(TAG, "RESTIncidentList");
		mIncidentListData = incidentListData;
	}
	
	public List<Incidencia> getIncidentList() throws IOException
	{
		// The payload is logged before parsing, so it is visible when readValue throws.
		Log.d(TAG, "mIncidentListData: " + mIncidentListData);
		ObjectMapper objectMapper = new ObjectMapper();
		List<Incidencia> incList = objectMapper.readValue(mIncidentListData, objectMapper.getTypeFactory().constructCollectionType(List.class, Incidencia.class));
		
		return incList;
	}
}
