/*
 * Turns the REST response text, a JSON array, into a list of Comentariosactividad entities with
 * Jackson. The constructor only stores the text; all parsing happens when the list is requested.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Comentariosactividad;

import java.io.IOException;
import java.util.List;

//* Carga los comentarios de una actividad desde una llamada al servicio REST
	 
public class RESTActivityCommentList implements IResource {
	private static final String TAG = RESTActivityCommentList.class.getSimpleName();
	private String mActivityListData;
	
	public RESTActivityCommentList (String activityListData) {
		Log.v(TAG, "RESTActivityCommentList");
		this.mActivityListData = activityListData;
	}
	
	/**
	 * Builds a fresh ObjectMapper and parses the whole stored text on each call, so every call
	 * returns a new list. Malformed JSON, or a shape Jackson cannot map, raises IOException.
	 */
	public List<Comentariosactividad> getActivityCommentList() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		List<Comentariosactividad> activityCommentList;
		
		Log.d(TAG, "getActivityCommentList: " + mActivityListData);
		
		activityCommentList = mapper.readValue(mActivityListData, 
				mapper.getTypeFactory().constructCollectionType(List.class, Comentariosactividad.class));
		
		return activityCommentList;
	}
}
