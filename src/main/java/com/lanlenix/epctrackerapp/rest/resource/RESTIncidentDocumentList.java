/*
 * Holds a JSON array text and, when asked, binds it with Jackson to a list of
 * Documentomultimediaincidencia.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Documentomultimediaincidencia;

import java.io.IOException;
import java.util.List;

public class RESTIncidentDocumentList implements IResource
{
	private String mIncidentListData;
	private static final String TAG = "RESTIncidentDocList";
	
	public RESTIncidentDocumentList(String data)
	{
		Log.v(TAG, "RESTIncidentDocumentList");
		mIncidentListData = data;
	}

	public List<Documentomultimediaincidencia> getIncidentDocumentsList() throws IOException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		Log.d(TAG, "getIncidentDocumentsList: " + mIncidentListData);
		// The constructor checks nothing, so malformed or non-array text fails only here, as an
		// IOException subclass; "[]" gives an empty list.
		List<Documentomultimediaincidencia> incidentsDocsList = objectMapper.readValue(mIncidentListData, objectMapper.getTypeFactory().constructCollectionType(List.class, Documentomultimediaincidencia.class));
		return incidentsDocsList;
	}
}
