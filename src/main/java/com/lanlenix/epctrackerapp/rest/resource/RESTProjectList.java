/*
 * Parses a JSON array text of projects into Proyecto entities with Jackson. The text is stored
 * unparsed, and each getProjects call logs it and binds it anew, so an invalid payload fails there
 * with an IOException subtype.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Proyecto;

import java.io.IOException;
import java.util.List;

public class RESTProjectList implements IResource
{
	private static final String TAG = "RESTProjectList";
	private String				mProjectListData;

	public RESTProjectList(String _projects)
	{
		Log.v(TAG, "RESTProjectList");
		this.mProjectListData = _projects;
	}

	@SuppressWarnings("unchecked")
	public List<Proyecto> getProjects() throws IOException
	{
		ObjectMapper mapper = new ObjectMapper();
		Log.d(TAG,"mProjectListData: "+mProjectListData);
		List<Proyecto> list = mapper.readValue(mProjectListData,
				mapper.getTypeFactory().constructCollectionType(List.class, Proyecto.class));
		return list;
	}
}
