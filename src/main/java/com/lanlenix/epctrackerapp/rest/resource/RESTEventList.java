/*
 * Holds one JSON object text and draws two lists from it: Evento entries under "events" and
 * EventoVisto entries under "seen_events". Each getter re-parses the text with org.json, takes its
 * key back out as JSON text and binds it with a fresh Jackson ObjectMapper, so the two calls are
 * independent.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Evento;
import com.lanlenix.epctrackerapp.entities.EventoVisto;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RESTEventList implements IResource
{
	private String mEventsData;
	private static final String TAG = "RESTEventList";

	public RESTEventList(String data)
	{
		Log.v(TAG, "RESTEventList");
		mEventsData = data;
	}

	public List<Evento> getEvents() throws IOException, JSONException
	{
		
		ObjectMapper objectMapper = new ObjectMapper();
		List<Evento> eventList;
		
		JSONObject json = new JSONObject(mEventsData);
		// getString returns the nested array as JSON text; a missing "events" key throws
		// JSONException.
		String jsonEvents = json.getString("events");

		
		eventList = objectMapper.readValue(jsonEvents,  objectMapper.getTypeFactory().constructCollectionType(List.class, Evento.class));
		
		return eventList;
	}
	
	public List<EventoVisto> getSeenEvents() throws IOException, JSONException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		List<EventoVisto> eventSeenList;
		
		JSONObject json = new JSONObject(mEventsData);
		// Only this key is checked here, so a payload without "seen_events" still serves
		// getEvents.
		String jsonEvents = json.getString("seen_events");

		
		eventSeenList = objectMapper.readValue(jsonEvents,  objectMapper.getTypeFactory().constructCollectionType(List.class, EventoVisto.class));
		
		return eventSeenList;
	}
}
