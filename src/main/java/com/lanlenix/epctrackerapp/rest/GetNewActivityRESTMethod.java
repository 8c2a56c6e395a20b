/*
 * Requests new activities for sync with an HTTP GET to an endpoint read from a string resource.
 * The base class's execute builds the request from the stored headers and parameters and sends it.
 * It then turns the UTF-8 reply into a RESTNewActivity, or into a status-only result on failure.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTNewActivity;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class GetNewActivityRESTMethod extends AbstractRESTMethod<RESTNewActivity> {

	private static final String TAG = "GetNewActiRESTMethod";
	
    private final URI ACTIVITY_URI;
    
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;

    public GetNewActivityRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
    	
    	Log.v(TAG, "GetNewActivityRESTMethod");

    	mContext = context;
    	mParams = params;
    	mHeaders = headers;
    	
    	// The endpoint string is looked up once, here, and every later execute on this instance
    	// reuses the same URI.
    	ACTIVITY_URI = URI.create(mContext.getString(R.string.web_service_activity_new_activity_sync));
    }

    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.GET, ACTIVITY_URI, mHeaders, mParams, null);
    }

    @Override
    protected RESTNewActivity parseResponseBody(String response) throws Exception {
    	// The body is parsed whatever the HTTP status, because buildResult skips parsing only when
    	// the status is -1. For example, a 404 reply with a body still reaches this method, while
    	// a failed connection yields status -1, an empty message and no call here.
    	Log.d(TAG, "parseResponseBody: result = " + response);
        return new RESTNewActivity(response);
    }

	@Override
	protected Context getContext() {
		return mContext;
	}
}
