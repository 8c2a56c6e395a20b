/*
 * Takes the REST response that lists the user's conversations and maps it with Jackson into
 * Chatroomhistory entities when requested.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.Chatroomhistory;

import java.io.IOException;
import java.util.List;

//* Recibe los datos devueltos por REST necesarios para cargar la lista de conversaciones del usuario
	
public class RESTChatList implements IResource {
	private static final String TAG = RESTChatList.class.getSimpleName();
	private String mChatData;

	public RESTChatList(String chatsData) {
		Log.v(TAG, "RESTActivityList");
		mChatData = chatsData;
	}
	
	/**
	 * Logs the raw text, then parses it as a JSON array; each call yields a freshly built list,
	 * and parse failures propagate as IOException.
	 */
	public List<Chatroomhistory> getChatsList() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		List<Chatroomhistory> chatRoomList;
		
		Log.d(TAG, "getChatList: " + mChatData);
		
		chatRoomList = mapper.readValue(mChatData,
				mapper.getTypeFactory().constructCollectionType(List.class, Chatroomhistory.class));
		
		return chatRoomList;
	}
}
