/*
 * Binds a JSON array text of project participants to a list of Participanteproyecto with Jackson.
 * The constructor only keeps the text; getProjectParticipants logs it and parses it on each call,
 * throwing an IOException subtype when the array or its fields do not match.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Participanteproyecto;

import java.io.IOException;
import java.util.List;

public class RESTProjectParticipantsList implements IResource
{
	private static final String TAG = ".RESTPartProjectList";
	private String				mProjectListData;

	public RESTProjectParticipantsList(String _participants)
	{
		Log.v(TAG, "RESTProjectParticipantsList");
		this.mProjectListData = _participants;
	}

	@SuppressWarnings("unchecked")
	public List<Participanteproyecto> getProjectParticipants() throws IOException
	{
		ObjectMapper mapper = new ObjectMapper();
		Log.d(TAG,"getProjectParticipants: " + mProjectListData);
		List<Participanteproyecto> list = mapper.readValue(mProjectListData,
				mapper.getTypeFactory().constructCollectionType(List.class, Participanteproyecto.class));
		return list;
	}
}
