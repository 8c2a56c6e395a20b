/*
 * Turns the REST string of materials assigned to a work order into a list of CostesParteRecursos
 * entities.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.CostesParteRecursos;

import java.io.IOException;
import java.util.List;

//* Carga los materiales asignados a un parte desde el String devuelto en REST
		
public class RESTCostAssignedMaterialsList implements IResource {
	private static final String TAG = "RESTCostAssigMatList";
	
	private String mAssignedMaterialsData;

	public RESTCostAssignedMaterialsList (String assignedMaterialsData) {
		Log.v(TAG, "RESTCostAssignedMaterialsList");
		mAssignedMaterialsData = assignedMaterialsData;
	}
	
	public List<CostesParteRecursos> getAssignedMaterialsList() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		List<CostesParteRecursos> allocationsList;
		
		Log.d(TAG, "getAssignedMaterialsList: " + mAssignedMaterialsData);
		
		// A collection type is needed so that each array element becomes a CostesParteRecursos
		// object and not a generic map. Any JSON or mapping error raises IOException.
		allocationsList = mapper.readValue(mAssignedMaterialsData, 
				mapper.getTypeFactory().constructCollectionType(List.class, CostesParteRecursos.class));
		
		return allocationsList;
	}
}
