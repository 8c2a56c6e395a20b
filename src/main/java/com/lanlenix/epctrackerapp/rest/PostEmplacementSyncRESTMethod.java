/*
 * Posts the emplacement sync request and turns the server's reply into a RESTEmplacementList. The
 * constructor fixes the endpoint from a string resource and keeps the caller's headers and
 * parameters. buildRequest packages these as a POST RESTRequest, and parseResponseBody hands the
 * raw response text to the list resource.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTEmplacementList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * This class implements the invocation of the  Emplacement Sync  REST service and
 * handles the response from the server
 *
 */
public class PostEmplacementSyncRESTMethod extends AbstractRESTMethod<RESTEmplacementList> {

	private static final String TAG = "PostEmplSyncRESTMethod";
	/**
	 * Resolved once in the constructor, so the endpoint stays the same for the life of this
	 * object.
	 */
	private final URI emplacementUri;
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;
	
	public PostEmplacementSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params){
		Log.v(TAG, "PostEmplacementSyncRESTMethod");
		mContext = context;
		mParams = params;
		mHeaders = headers;
		// URI.create throws IllegalArgumentException if the resource string is not a valid URI, so
		// a bad endpoint fails at construction.
		emplacementUri = URI.create(mContext.getString(R.string.web_service_emplacement_sync));
	}
	
	@Override
	protected RESTRequest buildRequest() {
		
		return (new RESTRequest(mContext, RESTMethods.POST, emplacementUri, mHeaders, mParams, null)); 
	}

	@Override
	protected RESTEmplacementList parseResponseBody(String result) throws Exception {
		
		return (new RESTEmplacementList(result));
	}
	
	protected Context getContext(){
		return mContext;
	}

}
