/*
 * Keeps a JSON array text and binds it with Jackson to a list of Participantesincidencia when
 * getIncidentParticipants runs.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Participantesincidencia;

import java.io.IOException;
import java.util.List;

public class RESTIncidentParticipantsList implements IResource
{
	/**
	 * Raw array text from the constructor, left unparsed until the getter runs.
	 */
	private String mPartActivityListData;
	private final static String TAG = "RESTIncidentPartList";
	
	public RESTIncidentParticipantsList(String participantsListData)
	{
		Log.v(TAG, "RESTIncidentList");
		mPartActivityListData = participantsListData;
	}
	
	public List<Participantesincidencia> getIncidentParticipants() throws IOException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		Log.d(TAG, "getIncidentParticipants: " + mPartActivityListData);
		// Each array entry becomes one Participantesincidencia; malformed JSON, or an object where
		// an array is expected, raises an IOException subclass.
		List<Participantesincidencia> participantsList = objectMapper.readValue(mPartActivityListData, objectMapper.getTypeFactory().constructCollectionType(List.class, Participantesincidencia.class));
		return participantsList;
	}
}
