/*
 * Keeps a JSON array text and, on request, deserializes it with Jackson into a list of
 * CostesParticipantes, one per array entry.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.CostesParticipantes;

import java.io.IOException;
import java.util.List;

public class RESTCostParticipantsList implements IResource
{
	private String mParticipantsData;
	private static final String TAG = "RESTCostPartList";
	
	public RESTCostParticipantsList(String data)
	{
		Log.v(TAG, "RESTCostParticipantsList");
		mParticipantsData = data;
	}

	public List<CostesParticipantes> getParticipantsList() throws IOException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		// The raw payload is logged before parsing, so it is still in the log when readValue
		// throws an IOException on malformed or mismatched JSON.
		Log.d(TAG, "getParticipantsList: " + mParticipantsData);
		List<CostesParticipantes> participantsList = objectMapper.readValue(mParticipantsData, objectMapper.getTypeFactory().constructCollectionType(List.class, CostesParticipantes.class));
		return participantsList;
	}
}
