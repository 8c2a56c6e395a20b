/*
 * Turns a JSON array text into a list of Tilespersonalizados entities with Jackson. The
 * constructor stores the text unchanged, and getTileList logs and parses it on each call, throwing
 * an IOException subtype if it is not a matching array.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Tilespersonalizados;

import java.io.IOException;
import java.util.List;

public class RESTTileList implements IResource
{
	private static final String TAG = "RESTTileList";
	private String				mTileData;

	public RESTTileList(String _projectdocuments)
	{
		Log.v(TAG, "RESTTileList");
		this.mTileData = _projectdocuments;
	}

	@SuppressWarnings("unchecked")
	public List<Tilespersonalizados> getTileList() throws IOException
	{
		Log.d(TAG,"mTileData: "+mTileData);
		ObjectMapper mapper = new ObjectMapper();
		List<Tilespersonalizados> list = mapper.readValue(mTileData,
				mapper.getTypeFactory().constructCollectionType(List.class, Tilespersonalizados.class));
		return list;
	}
}
