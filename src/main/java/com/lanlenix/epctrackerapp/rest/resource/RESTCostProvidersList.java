/*
 * Keeps a raw JSON array text and, when asked, binds it with Jackson to a list of
 * CostesProveedores.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.CostesProveedores;

import java.io.IOException;
import java.util.List;

public class RESTCostProvidersList implements IResource
{
	private String mProvidersData;
	private static final String TAG = "RESTCostProvidersList";
	
	public RESTCostProvidersList(String data)
	{
		Log.v(TAG, "RESTCostProvidersList");
		mProvidersData = data;
	}

	public List<CostesProveedores> getProvidersList() throws IOException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		Log.d(TAG, "getProvidersList: " + mProvidersData);
		// The whole text must be a top-level array, and "[]" gives an empty list; an object or
		// malformed text makes readValue throw an IOException subclass.
		List<CostesProveedores> providersList = objectMapper.readValue(mProvidersData, objectMapper.getTypeFactory().constructCollectionType(List.class, CostesProveedores.class));
		return providersList;
	}
}
