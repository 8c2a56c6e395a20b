/*
 * Stores a JSON array text and, on request, binds it with Jackson to a list of Emplazamiento
 * objects.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Emplazamiento;

import java.io.IOException;
import java.util.List;

public class RESTEmplacementList implements IResource
{
	private final static String TAG = "RESTEmplacementList";
	/**
	 * Holds the array text given to the constructor; only getEmplacementList reads it.
	 */
	private String mActivityListData; 
	
	public RESTEmplacementList(String emplacementListData)
	{
		Log.v(TAG, "RESTEmplacementList");
		mActivityListData = emplacementListData;
	}
	
	public List<Emplazamiento> getEmplacementList() throws IOException
	{
		Log.d(TAG, "getEmplacementList: " + mActivityListData);
		
	    ObjectMapper objectMapper = new ObjectMapper();
	    // An empty array "[]" gives an empty list rather than null, and malformed text throws an
	    // IOException subclass.
	    List<Emplazamiento> emplList = objectMapper.readValue(mActivityListData, objectMapper.getTypeFactory().constructCollectionType(List.class, Emplazamiento.class));
	    
	    return emplList;
	}
}
