/*
 * Holds the REST text listing the available machinery types and maps it with Jackson into
 * CostesMaquinaria entities.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.CostesMaquinaria;

import java.io.IOException;
import java.util.List;

//* Carga la lista de tipos de maquinaria posibles desde su llamada REST
	  
public class RESTCostMachineryList implements IResource {
private static final String TAG = RESTCostMachineryList.class.getSimpleName();
	
	private String mMachinaryData;

	public RESTCostMachineryList (String machineryData) {
		Log.v(TAG, "RESTCostMachineryList");
		mMachinaryData = machineryData;
	}
	
	/**
	 * Parses the stored array text on every call. Each array element becomes one entity in the
	 * same order, and text Jackson cannot map throws IOException.
	 */
	public List<CostesMaquinaria> getMachineryList() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		List<CostesMaquinaria> machinaryList;
		
		Log.d(TAG, "getMachineryList: " + mMachinaryData);
		
		machinaryList = mapper.readValue(mMachinaryData, 
				mapper.getTypeFactory().constructCollectionType(List.class, CostesMaquinaria.class));
		
		return machinaryList;
	}
}
