/*
 * Posts the project status sync request and parses the reply into a RESTProjectStatusList. The
 * constructor reads the endpoint from a string resource and stores headers and parameters.
 * buildRequest sends these in a POST RESTRequest, and parseResponseBody passes the response text
 * to the list resource.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTProjectStatusList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * This class implements the invocation of the project status sync REST service and
 * handles the response from the server
 *
 */
public class PostProjectStatusSyncRESTMethod extends AbstractRESTMethod<RESTProjectStatusList> {

	/**
	 * This tag is shared with the project participants and document tags classes, so logcat cannot
	 * tell their lines apart by tag.
	 */
	private static final String TAG = "PostProjPartRESTMethod";
	private final URI projectStatusUri;
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;
	
	public PostProjectStatusSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params){
		Log.v(TAG, "PostProjectStatusSyncRESTMethod");
		mContext = context;
		mParams = params;
		mHeaders = headers;
		projectStatusUri = URI.create(mContext.getString(R.string.web_service_project_status_sync));
	}
	
	@Override
	protected RESTRequest buildRequest() {
		
		// The URI is fixed per instance, so only the headers and parameters given at construction
		// vary between requests to this endpoint.
		return (new RESTRequest(mContext, RESTMethods.POST, projectStatusUri, mHeaders, mParams, null)); 
	}

	@Override
	protected RESTProjectStatusList parseResponseBody(String result) throws Exception {
		
		return (new RESTProjectStatusList(result));
	}
	
	protected Context getContext(){
		return mContext;
	}

}
