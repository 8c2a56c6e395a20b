/*
 * Requests new projects for sync with an HTTP GET. The endpoint is resolved from a string resource
 * in the constructor, and the caller's headers and parameters are stored for buildRequest. The
 * inherited execute sends the request and parses the UTF-8 body into a RESTNewProject.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTNewProject;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class GetNewProjectRESTMethod extends AbstractRESTMethod<RESTNewProject> {

	private static final String TAG = "GetNewProjRESTMethod";
	
    private final URI PROJECT_URI;
    
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;

    public GetNewProjectRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
    	
    	Log.v(TAG, "GetNewProjectRESTMethod");

    	mContext = context;
    	mParams = params;
    	mHeaders = headers;
    	
    	// URI.create throws IllegalArgumentException if the resource string is not a valid URI, so
    	// an instance is never created without an endpoint.
    	PROJECT_URI = URI.create(mContext.getString(R.string.web_service_project_new_project_sync));
    }


    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.GET, PROJECT_URI, mHeaders, mParams, null);
    }

    @Override
    protected RESTNewProject parseResponseBody(String response) throws Exception {
        Log.d(TAG, "parseResponseBody: result = " + response);
        // Parsing runs for any status other than -1, and an exception here turns the result into
        // status 506 with a null resource.
        return new RESTNewProject(response);
    }

	@Override
	protected Context getContext() {
		return mContext;
	}
}
