/*
 * Wraps the REST response listing an activity's cost allocations and converts it into
 * CostesImputaciones entities when getAllocationsList is called.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.CostesImputaciones;

import java.io.IOException;
import java.util.List;

//* Carga las imputaciones de una actividad
	 
public class RESTCostAllocationsList implements IResource {
	private static final String TAG = RESTCostAllocationsList.class.getSimpleName();
	
	private String mAllocationData;

	public RESTCostAllocationsList (String allocationData) {
		Log.v(TAG, "RESTCostAllocationsList");
		mAllocationData = allocationData;
	}
	
	/**
	 * A JSON array of objects becomes an ArrayList of entities, one per array element in the same
	 * order. Malformed text raises IOException.
	 */
	public List<CostesImputaciones> getAllocationsList() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		List<CostesImputaciones> allocationsList;
		
		Log.d(TAG, "getAllocationsList: " + mAllocationData);
		
		allocationsList = mapper.readValue(mAllocationData, 
				mapper.getTypeFactory().constructCollectionType(List.class, CostesImputaciones.class));
		
		return allocationsList;
	}
}
