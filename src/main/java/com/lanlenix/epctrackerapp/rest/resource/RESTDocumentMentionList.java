/*
 * Keeps a JSON array text and deserializes it with Jackson into a list of Menciondocumentos when
 * getDocumentMentions is called.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Menciondocumentos;

import java.io.IOException;
import java.util.List;

public class RESTDocumentMentionList implements IResource
{
	/**
	 * Raw text, parsed only when getDocumentMentions runs.
	 */
	private String mDocMentionsData;
	private final static String TAG = "RESTDocumentMentionList";
	
	public RESTDocumentMentionList(String docsMentionsListData)
	{
		Log.v(TAG, "RESTDocumentMentionList");
		mDocMentionsData = docsMentionsListData;
	}
	
	public List<Menciondocumentos> getDocumentMentions() throws IOException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		
		Log.d(TAG, "getDocumentMentions: " + mDocMentionsData);
		// Each array entry becomes one Menciondocumentos; a top-level object instead of an array,
		// or malformed text, raises an IOException subclass.
		List<Menciondocumentos> docMentionsList = objectMapper.readValue(mDocMentionsData, objectMapper.getTypeFactory().constructCollectionType(List.class, Menciondocumentos.class));
		
		return docMentionsList;
	}
}
