/*
 * Posts the pending messages request and parses the reply into a RESTPendingList. The single
 * constructor resolves the endpoint from a string resource and keeps the given headers and
 * parameters. buildRequest sends all three as a POST RESTRequest, and parseResponseBody wraps the
 * response text.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTPendingList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * This class implements the invocation of the  Pending Messages  REST service and
 * handles the response from the server
 *
 */
public class PostPendingMessagesSyncRESTMethod extends AbstractRESTMethod<RESTPendingList> {

	private static final String TAG = "PostPendMessRESTMethod";
	private final URI pendingURI;
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;
	
	public PostPendingMessagesSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params){
		Log.v(TAG, "PostPendingMessagesSyncRESTMethod");
		mContext = context;
		mParams = params;
		mHeaders = headers;
		pendingURI = URI.create(mContext.getString(R.string.web_service_pending_messages));
	}
	
	@Override
	protected RESTRequest buildRequest() {
		
		return (new RESTRequest(mContext, RESTMethods.POST, pendingURI, mHeaders, mParams, null)); 
	}

	@Override
	protected RESTPendingList parseResponseBody(String result) throws Exception {
		
		return (new RESTPendingList(result));
	}
	
	protected Context getContext(){
		return mContext;
	}

}
