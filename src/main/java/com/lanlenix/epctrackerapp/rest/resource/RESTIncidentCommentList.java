/*
 * Stores a JSON array text and turns it on demand, via Jackson, into a list of
 * Comentariosincidencia.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Comentariosincidencia;

import java.io.IOException;
import java.util.List;

public class RESTIncidentCommentList implements IResource
{
	private String mIncidentListData;
	private static final String TAG = "RESTIncidentCommentList";
	
	public RESTIncidentCommentList(String data)
	{
		Log.v(TAG, "RESTIncidentCommentList");
		mIncidentListData = data;
	}

	public List<Comentariosincidencia> getIncidentCommentList() throws IOException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		Log.d(TAG, "getIncidentCommentList: " + mIncidentListData);
		// The stored text must be a top-level JSON array, with each entry mapping to one
		// Comentariosincidencia; a mismatch raises an IOException subclass.
		List<Comentariosincidencia> commentsList = objectMapper.readValue(mIncidentListData, objectMapper.getTypeFactory().constructCollectionType(List.class, Comentariosincidencia.class));
		return commentsList;
	}
}
