/*
 * Holds the JSON array text it is given and turns it, via Jackson, into a list of
 * CostesFirmantesPartes.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.CostesFirmantesPartes;

import java.io.IOException;
import java.util.List;

public class RESTCostSignaturesList implements IResource
{
	private String mSignaturesData;
	private static final String TAG = "RESTCostSignList";
	
	public RESTCostSignaturesList(String data)
	{
		Log.v(TAG, "RESTCostSignaturesList");
		mSignaturesData = data;
	}

	public List<CostesFirmantesPartes> getSignaturesList() throws IOException
	{
		// A new ObjectMapper is made per call and nothing is cached, so repeated calls re-parse
		// the same text and return distinct lists.
		ObjectMapper objectMapper = new ObjectMapper();
		Log.d(TAG, "getSignaturesList: " + mSignaturesData);
		List<CostesFirmantesPartes> signatureList = objectMapper.readValue(mSignaturesData, objectMapper.getTypeFactory().constructCollectionType(List.class, CostesFirmantesPartes.class));
		return signatureList;
	}
}
