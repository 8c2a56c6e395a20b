/*
 * Maps the JSON array text of an activity's participants to Participantesactividad entities.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Participantesactividad;

import java.io.IOException;
import java.util.List;

//* Carga los participantes de una actividad con sus datos
	  
public class RESTActivityParticipantsList implements IResource {
	private static final String TAG = "RESTActivityPartList";
	/**
	 * Public and not final, so callers can replace the text before asking for the list; the parse
	 * always uses the current value.
	 */
	public String mActivityListData;
	
	public RESTActivityParticipantsList(String activityListData) {
		Log.v(TAG, "RESTActivityList");
		this.mActivityListData = activityListData;
	}
	
	/**
	 * Unlike its sibling classes, this method parses without logging the payload and returns the
	 * Jackson result directly; a parse failure surfaces as IOException.
	 */
	public List<Participantesactividad> getActivityParticipants() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		
		return mapper.readValue(mActivityListData, 
				mapper.getTypeFactory().constructCollectionType(List.class, Participantesactividad.class));
	}
}
