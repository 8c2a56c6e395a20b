/*
 * Converts the REST text listing the possible activity statuses into Estadoactividad entities.
 * Nothing is parsed until getActivityStatus is called.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Estadoactividad;

import java.io.IOException;
import java.util.List;

//* Carga los estados posibles desde la base de datos
	
public class RESTActivityStatusList implements IResource {
	private static final String TAG = RESTActivityStatusList.class.getSimpleName();
	
	/**
	 * Public, mutable raw text; each call of getActivityStatus parses whatever value it holds at
	 * that moment.
	 */
	public String mActStatusData;
	
	public RESTActivityStatusList(String activityStatus) {
		Log.v(TAG, "RESTActivityStatusList");
		this.mActStatusData = activityStatus;
	}
	
	/**
	 * Parses the stored text on every call with a new ObjectMapper; bad JSON raises IOException.
	 */
	public List<Estadoactividad> getActivityStatus() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		List<Estadoactividad> activityStatus;
		
		Log.d(TAG, "getActivityStatus: " + mActStatusData);
		
		activityStatus  = mapper.readValue(mActStatusData, 
				mapper.getTypeFactory().constructCollectionType(List.class, Estadoactividad.class));
		
		return activityStatus;
	}
}
