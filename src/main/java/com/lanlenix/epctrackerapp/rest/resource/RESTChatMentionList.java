/*
 * Maps the REST text holding mentions from the general chat to a list of Mencionchats entities.
 * The text is stored on construction and parsed on demand.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Mencionchats;

import java.io.IOException;
import java.util.List;

//* Carga la lista de menciones del chat general desde los datos devueltos por REST
	  
public class RESTChatMentionList implements IResource {
	private static final String TAG = RESTChatMentionList.class.getSimpleName();

	private String mChatMentionsData;
	
	public RESTChatMentionList(String data) {
		Log.v(TAG, "RESTChatMentionList");
		mChatMentionsData = data;
	}
	
	/**
	 * The element type passed to the collection type decides what each array item becomes;
	 * malformed input raises IOException instead of returning null.
	 */
	public List<Mencionchats> getChatMentions() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		List<Mencionchats> chatList;
		
		Log.d(TAG, "getChatMentions: " + mChatMentionsData);
		
		chatList  = mapper.readValue(mChatMentionsData, 
				mapper.getTypeFactory().constructCollectionType(List.class, Mencionchats.class));
		
		return chatList;
	}
	
}
