/*
 * Converts the REST string of personnel assigned to a work order into CostesPartePersonal
 * entities.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.CostesPartePersonal;

import java.io.IOException;
import java.util.List;

//* Carga el personal asignado a un parte desde la cadena devuelta por REST
	 
public class RESTCostAssignedPersonnelList implements IResource {
	private static final String TAG = "RESTCostAssigPerList";
	
	private String mAssignedPersonnelData;

	public RESTCostAssignedPersonnelList (String assignedPeopleData) {
		Log.v(TAG, "RESTCostAssignedPersonnelList");
		mAssignedPersonnelData = assignedPeopleData;
	}
	
	/**
	 * A fresh ObjectMapper is built and the whole stored text parsed on each call. An empty JSON
	 * array yields an empty list, and malformed input throws IOException.
	 */
	public List<CostesPartePersonal> getAssignedPersonnelList() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		List<CostesPartePersonal> allocationsList;
		
		Log.d(TAG, "getAssignedPersonnelList: " + mAssignedPersonnelData);
		
		allocationsList = mapper.readValue(mAssignedPersonnelData, 
				mapper.getTypeFactory().constructCollectionType(List.class, CostesPartePersonal.class));
		
		return allocationsList;
	}
}
