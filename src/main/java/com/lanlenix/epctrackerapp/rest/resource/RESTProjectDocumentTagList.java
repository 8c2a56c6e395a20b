/*
 * Binds a JSON array text to a list of Etiquetadocumentosproyecto entities with Jackson. The
 * constructor only stores the text; getProjectDocumentList logs it and parses it again on every
 * call, and throws an IOException subtype when the text is malformed or does not match.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Etiquetadocumentosproyecto;

import java.io.IOException;
import java.util.List;

public class RESTProjectDocumentTagList implements IResource
{
	private static final String TAG = "RESTProjDocumentTagList";
	private String				mTagsData;
	
	public RESTProjectDocumentTagList(String _projectdocuments)
	{
		Log.v(TAG, "RESTDepartmentList");
		this.mTagsData = _projectdocuments;
	}

	@SuppressWarnings("unchecked")
	public List<Etiquetadocumentosproyecto> getProjectDocumentList() throws IOException
	{
		Log.d(TAG,"getProjectDocumentList: " + mTagsData);
		ObjectMapper mapper = new ObjectMapper();
		List<Etiquetadocumentosproyecto> list = mapper.readValue(mTagsData,
				mapper.getTypeFactory().constructCollectionType(List.class, Etiquetadocumentosproyecto.class));
		return list;
	}
}
