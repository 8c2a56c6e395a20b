/*
 * Holds the REST response text for the documents attached to an activity and maps it, only on
 * request, to a list of Documentomultimediaactividad entities.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Documentomultimediaactividad;

import java.io.IOException;
import java.util.List;

//* Carga los documentos adjuntos a una actividad desde una llamada al servicio REST
	 
public class RESTActivityDocumentList implements IResource {
	private static final String TAG = "RESTActDocumentList";
	private String mActivityListData;
	
	public RESTActivityDocumentList (String activityListData) {
		Log.v(TAG, "RESTActDocumentList");
		this.mActivityListData = activityListData;
	}
	
	public List<Documentomultimediaactividad> getActivityDocumentsList() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		List<Documentomultimediaactividad> activityDocumentsList;
		
		// The full raw payload goes to the debug log before parsing, so the input that made a
		// parse fail can be seen there.
		Log.d(TAG, "getActivityDocumentsList: " + mActivityListData);
		
		// A collection type is built because List.class alone loses the element type, and Jackson
		// would then fill the list with plain maps instead of entities.
		activityDocumentsList = mapper.readValue(mActivityListData, 
				mapper.getTypeFactory().constructCollectionType(List.class, Documentomultimediaactividad.class));
		
		return activityDocumentsList;
	}
}
