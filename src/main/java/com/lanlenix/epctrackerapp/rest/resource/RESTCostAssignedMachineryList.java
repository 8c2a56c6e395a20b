/*
 * Keeps the REST text describing the machinery assigned to a work order and maps it to
 * CostesParteMaquinaria entities on request.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.CostesParteMaquinaria;

import java.io.IOException;
import java.util.List;

//* Carga la maquinaria asignada a un parte desde uno devuelto por REST
	 
public class RESTCostAssignedMachineryList implements IResource {
	private static final String TAG = "RESTCostAssigMachList";
	
	private String mAssignedMachineryData;

	public RESTCostAssignedMachineryList (String assignedMachineryData) {
		Log.v(TAG, "RESTCostAssignedMachineryList");
		mAssignedMachineryData = assignedMachineryData;
	}
	
	/**
	 * Logs the raw payload, then parses it as a JSON array into typed entities. No result is
	 * cached, so each call parses again. Parse failures reach the caller as IOException.
	 */
	public List<CostesParteMaquinaria> getAssignedMachineryList() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		List<CostesParteMaquinaria> allocationsList;
		
		Log.d(TAG, "getAssignedMachineryList: " + mAssignedMachineryData);
		
		allocationsList = mapper.readValue(mAssignedMachineryData, 
				mapper.getTypeFactory().constructCollectionType(List.class, CostesParteMaquinaria.class));
		
		return allocationsList;
	}
}
