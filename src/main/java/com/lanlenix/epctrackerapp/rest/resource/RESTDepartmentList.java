/*
 * Stores a JSON array text and binds it with Jackson to a list of Departamento objects when
 * requested.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Departamento;

import java.io.IOException;
import java.util.List;

public class RESTDepartmentList implements IResource
{
	private String mDepartmentListData;
	private final static String TAG = "RESTDepartmentList";
	
	public RESTDepartmentList(String personnelListData)
	{
		Log.v(TAG, "RESTDepartmentList");
		mDepartmentListData = personnelListData;
	}
	
	public List<Departamento> getDepartmentsList() throws IOException
	{
		
		// Logged first, so the raw payload shows in the log even if the parse below throws.
		Log.d(TAG, "getDepartmentsList: " + mDepartmentListData);
		
		ObjectMapper objectMapper = new ObjectMapper();
		// Parsing waits until this call, so a bad payload is found here rather than in the
		// constructor.
		List<Departamento> departmentList = objectMapper.readValue(mDepartmentListData, objectMapper.getTypeFactory().constructCollectionType(List.class, Departamento.class));
		
		return departmentList;
	}
}
