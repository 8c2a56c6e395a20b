/*
 * Posts the event sync request and wraps the server's reply in a RESTEventList. The constructor
 * reads the endpoint from a string resource and stores the headers and parameters it is given.
 * buildRequest combines them with the context into a POST RESTRequest. parseResponseBody only
 * passes the response string on to the list resource.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTEventList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * This class implements the invocation of the Event Sync  REST service and
 * handles the response from the server
 *
 */
public class PostEventSyncRESTMethod extends AbstractRESTMethod<RESTEventList> {

	private static final String TAG = "PostEventSyncRESTMethod";
	private final URI eventsURI;
	private Context mContext;

	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;
	
	public PostEventSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params){
		Log.v(TAG, "PostEventSyncRESTMethod");
		mContext = context;
		// The header map and parameter list are kept as the caller's own references, not copies,
		// so changes made to them before buildRequest runs are still seen when it passes them on.
		mParams = params;
		mHeaders = headers;
		eventsURI = URI.create(mContext.getString(R.string.web_service_event_sync));
	}
	
	@Override
	protected RESTRequest buildRequest() {
		
		return (new RESTRequest(mContext, RESTMethods.POST, eventsURI, mHeaders, mParams, null)); 
	}

	@Override
	protected RESTEventList parseResponseBody(String result) throws Exception {
		
		return (new RESTEventList(result));
	}
	
	protected Context getContext(){
		return mContext;
	}

}
