/*
 * Turns the REST string of measures allowed for a material unit into a list of CostesMedidas
 * entities.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.CostesMedidas;

import java.io.IOException;
import java.util.List;

//* Carga las medidas posibles para una unidad de material desde la cadena devuelta por REST
	 
public class RESTCostMeasuresList implements IResource {
private static final String TAG = RESTCostMeasuresList.class.getSimpleName();
	
	private String mMeasureData;

	public RESTCostMeasuresList (String measureData) {
		Log.v(TAG, "RESTCostMeasuresList");
		mMeasureData = measureData;
	}
	
	/**
	 * Builds a new mapper and parses the stored text on each call; the result holds one entity per
	 * array element, and malformed input raises IOException.
	 */
	public List<CostesMedidas> getMeasuresList() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		List<CostesMedidas> machinaryList;
		
		Log.d(TAG, "getMeasuresList: " + mMeasureData);
		
		machinaryList = mapper.readValue(mMeasureData, 
				mapper.getTypeFactory().constructCollectionType(List.class, CostesMedidas.class));
		
		return machinaryList;
	}
}
