/*
 * Keeps the JSON array text of an activity listing and converts it with Jackson into Actividad
 * entities when getActivityList is called.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Actividad;

import java.io.IOException;
import java.util.List;

//* Carga las actividades desde una llamada al servicio REST
	 
public class RESTActivityList implements IResource {
	private static final String TAG = ".RESTActivityList";
	private String mActivityListData;
	
	public RESTActivityList (String activityListData) {
		Log.v(TAG, "RESTActivityList");
		this.mActivityListData = activityListData;
	}
	
	/**
	 * An empty JSON array gives an empty list. Text that is not a JSON array of mappable objects
	 * raises IOException, which is passed on to the caller.
	 */
	public List<Actividad> getActivityList() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		List<Actividad> activityList;
		
		Log.d(TAG, "getActivityList: " + mActivityListData);
		
		activityList = mapper.readValue(mActivityListData, 
				mapper.getTypeFactory().constructCollectionType(List.class, Actividad.class));
		
		return activityList;
	}
}
