/*
 * Keeps a JSON array text and deserializes it with Jackson into a list of Actividaddestacada, one
 * element per array entry.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Actividaddestacada;

import java.io.IOException;
import java.util.List;

public class RESTHighlightedList implements IResource
{
	private String mHighlightedListData;
	private final static String TAG = "RESTHighlightedList";
	
	
	public RESTHighlightedList(String highlightedListData)
	{
		Log.v(TAG, "RESTHighlightedList");
		mHighlightedListData = highlightedListData;
	}
	
	public List<Actividaddestacada> getHighlitedActivities() throws IOException
	{
		ObjectMapper objectMapper = new ObjectMapper();		
		
		Log.d(TAG, "getHighlightedActivities: " + mHighlightedListData);
		
		// Each call parses again with a new ObjectMapper, so every call returns a separate list
		// built from the same stored text.
		List<Actividaddestacada> highlightedList = objectMapper.readValue( mHighlightedListData, objectMapper.getTypeFactory().constructCollectionType(List.class, Actividaddestacada.class));

		
		return highlightedList;
	}
	
}
