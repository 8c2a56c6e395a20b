/*
 * Posts the project participants sync request and parses the reply into a
 * RESTProjectParticipantsList. The constructor resolves the endpoint from a string resource and
 * keeps the headers and parameters. buildRequest combines these with the context into a POST
 * RESTRequest. parseResponseBody wraps the response text.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTProjectParticipantsList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * This class implements the invocation of the project participants sync REST service and
 * handles the response from the server
 *
 */
public class PostProjectParticipantsSyncRESTMethod extends AbstractRESTMethod<RESTProjectParticipantsList> {

	private static final String TAG = "PostProjPartRESTMethod";
	private final URI projectParticipantsUri;
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;
	
	public PostProjectParticipantsSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params){
		Log.v(TAG, "PostProjectParticipantsSyncRESTMethod");
		mContext = context;
		// Headers and parameters are stored as the caller's references without copying, so they
		// are passed to RESTRequest exactly as they stand when buildRequest runs.
		mParams = params;
		mHeaders = headers;
		projectParticipantsUri = URI.create(mContext.getString(R.string.web_service_project_participants_sync));
	}
	
	@Override
	protected RESTRequest buildRequest() {
		
		return (new RESTRequest(mContext, RESTMethods.POST, projectParticipantsUri, mHeaders, mParams, null)); 
	}

	@Override
	protected RESTProjectParticipantsList parseResponseBody(String result) throws Exception {
		
		return (new RESTProjectParticipantsList(result));
	}
	
	/**
	 * Returns the context given at construction, which is also the one handed to each RESTRequest.
	 */
	protected Context getContext(){
		return mContext;
	}

}
