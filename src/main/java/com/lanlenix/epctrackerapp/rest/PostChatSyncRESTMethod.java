/*
 * Posts chats to the chat sync endpoint. The endpoint is resolved from a string resource when the
 * object is constructed. buildRequest pairs it with the stored headers and parameters when the
 * inherited execute runs, and the UTF-8 reply is parsed into a RESTChatList.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTChatList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * This class represents a REST Method used to Post Chats
 */
public class PostChatSyncRESTMethod extends AbstractRESTMethod<RESTChatList> {

	private static final String TAG = "PostRelIncSyncRESTMeth";

	private final URI chatUri;
	
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;
	
	/**
	 * The constructor has package access, so only classes in this package can create the method.
	 */
	PostChatSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
		Log.v(TAG, "PostChatSyncRESTMethod");
		mContext = context;
		mParams = params;
		mHeaders = headers;
		
		// A null context or a malformed URI string fails here, before any request is made.
		chatUri = URI.create(mContext.getString(R.string.web_service_chats_sync));
	}
	
	@Override
	protected RESTRequest buildRequest() {
		return new RESTRequest(mContext, RESTMethods.POST, chatUri, mHeaders, mParams, null);
	}

	@Override
	protected RESTChatList parseResponseBody(String response) throws Exception {
		// Any exception thrown while parsing makes buildResult return status 506 with the message
		// and a null list.
		return new RESTChatList(response);
	}

	@Override
	protected Context getContext() {
		return mContext;
	}
}
