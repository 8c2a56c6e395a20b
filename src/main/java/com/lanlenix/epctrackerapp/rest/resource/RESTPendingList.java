/*
 * Turns a JSON array text of pending notifications into a list of Notificacionpendiente with
 * Jackson. The constructor only stores the text, and getPendingList logs and parses it on each
 * call, throwing an IOException subtype if it is not a matching array.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Notificacionpendiente;

import java.io.IOException;
import java.util.List;

public class RESTPendingList implements IResource
{
	private static final String TAG = "RESTPendingList";
	private String				mPendingData;

	public RESTPendingList(String _pendingData)
	{
		Log.v(TAG, "RESTPendingList");
		this.mPendingData = _pendingData;
	}

	@SuppressWarnings("unchecked")
	public List<Notificacionpendiente> getPendingList() throws IOException
	{
		Log.d(TAG,"mPendingData: "+mPendingData);
		ObjectMapper mapper = new ObjectMapper();
		List<Notificacionpendiente> list = mapper.readValue(mPendingData,
				mapper.getTypeFactory().constructCollectionType(List.class, Notificacionpendiente.class));
		return list;
	}
}
