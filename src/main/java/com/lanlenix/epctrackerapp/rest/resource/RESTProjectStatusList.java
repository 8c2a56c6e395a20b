/*
 * Converts a JSON array text of project states into Estadoproyecto entities with Jackson. The text
 * is held as given, and getProjectStatus logs it and parses it afresh on every call; malformed or
 * mismatched input raises an IOException subtype there.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Estadoproyecto;

import java.io.IOException;
import java.util.List;

public class RESTProjectStatusList implements IResource
{
	private static final String TAG = "RESTProjectStatusList";
	private String				mProjectListData;

	public RESTProjectStatusList(String _projects)
	{
		Log.v(TAG, "RESTProjectStatusList");
		this.mProjectListData = _projects;
	}

	@SuppressWarnings("unchecked")
	public List<Estadoproyecto> getProjectStatus() throws IOException
	{
		ObjectMapper            mapper = new ObjectMapper();
		Log.d(TAG,"getProjectStatus: " + mProjectListData);
		List<Estadoproyecto> list = mapper.readValue(mProjectListData,
				mapper.getTypeFactory().constructCollectionType(List.class, Estadoproyecto.class));
		return list;
	}
}
