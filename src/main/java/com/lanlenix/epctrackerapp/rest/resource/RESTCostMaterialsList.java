/*
 * Maps the REST text listing material categories to CostesMateriales entities, parsing only when
 * the list is requested.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.CostesMateriales;

import java.io.IOException;
import java.util.List;

//* Convierte los datos devueltos por REST en la lista de categorías de materiales necesarios para crear un parte
	   
public class RESTCostMaterialsList implements IResource {
private static final String TAG = RESTCostMaterialsList.class.getSimpleName();
	
	private String mMaterialData;

	public RESTCostMaterialsList (String materialData) {
		Log.v(TAG, "RESTCostMaterialsList");
		mMaterialData = materialData;
	}
	
	/**
	 * The log message here reuses the name getMachineryList, but the payload it prints is the
	 * materials text. Parsing errors are passed on as IOException.
	 */
	public List<CostesMateriales> getMaterialList() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		List<CostesMateriales> materialList;
		
		Log.d(TAG, "getMachineryList: " + mMaterialData);
		
		materialList = mapper.readValue(mMaterialData, 
				mapper.getTypeFactory().constructCollectionType(List.class, CostesMateriales.class));
		
		return materialList;
	}
}
