/*
 * Stores a JSON array text and deserializes it on demand with Jackson into a list of
 * CostesPersonal, one per array entry.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.CostesPersonal;

import java.io.IOException;
import java.util.List;

public class RESTCostPersonnelList implements IResource
{
	private String mPersonnelData;
	private static final String TAG = "RESTCostPersonnelList";
	
	public RESTCostPersonnelList(String data)
	{
		Log.v(TAG, "RESTCostProvidersList");
		mPersonnelData = data;
	}

	public List<CostesPersonal> getPersonnelList() throws IOException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		// Logging comes before the parse, so the payload reaches the log even when readValue
		// throws.
		Log.d(TAG, "getPersonnelList: " + mPersonnelData);
		List<CostesPersonal> personnelList = objectMapper.readValue(mPersonnelData, objectMapper.getTypeFactory().constructCollectionType(List.class, CostesPersonal.class));
		return personnelList;
	}
}
