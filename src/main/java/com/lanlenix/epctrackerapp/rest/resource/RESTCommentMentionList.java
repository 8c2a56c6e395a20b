/*
 * Holds the REST text with comment mentions and converts it with Jackson into Mencioncomentarios
 * entities.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Mencioncomentarios;

import java.io.IOException;
import java.util.List;

//* Carga la lista de menciones consultada en REST en los objetos apropiados
	  
	  
public class RESTCommentMentionList implements IResource {
	private static final String TAG = RESTCommentMentionList.class.getSimpleName();

	private String mComMentionsData;
	
	public RESTCommentMentionList(String data) {
		Log.v(TAG, "RESTCommentMentionList");
		mComMentionsData = data;
	}
	
	/**
	 * Parses the stored text anew on every call, so callers that need the list more than once
	 * should keep the result. Input that is not a mappable JSON array throws IOException.
	 */
	public List<Mencioncomentarios> getCommentMentions() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		List<Mencioncomentarios> chatList;
		
		Log.d(TAG, "getCommentMentions: " + mComMentionsData);
		
		chatList  = mapper.readValue(mComMentionsData, 
				mapper.getTypeFactory().constructCollectionType(List.class, Mencioncomentarios.class));
		
		return chatList;
	}
}
