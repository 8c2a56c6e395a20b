/*
 * Wraps a JSON array text and, on demand, maps it with Jackson to a list of CostesPartes entries.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.CostesPartes;

import java.io.IOException;
import java.util.List;

public class RESTCostWorkOrdersList implements IResource
{
	private String mWorkOrderData;
	private static final String TAG = "RESTCostWOList";
	
	public RESTCostWorkOrdersList(String data)
	{

		Log.v(TAG, "RESTCostWorkOrdersList");
		mWorkOrderData = data;
	}

	public List<CostesPartes> getWorkOrderList() throws IOException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		Log.d(TAG, "getWorkOrderList: " + mWorkOrderData);
		// Under Jackson's default settings, a JSON field with no matching CostesPartes property
		// fails the read unless the entity class relaxes that.
		List<CostesPartes> costWorkOrderList = objectMapper.readValue(mWorkOrderData, objectMapper.getTypeFactory().constructCollectionType(List.class, CostesPartes.class));
		return costWorkOrderList;
	}
}
