/*
 * Posts activities to the activity sync endpoint. The constructor resolves the URI from a string
 * resource and keeps the caller's headers and parameters. When the inherited execute runs,
 * buildRequest sends them as a POST, and the UTF-8 reply body is parsed into a RESTActivityList.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTActivityList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PostActivitySyncRESTMethod extends AbstractRESTMethod<RESTActivityList> {

	private static final String TAG = "PostActSyncRESTMethod";

    private final URI ACTIVITY_URI;
    
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;

    public PostActivitySyncRESTMethod(Context context, Map<String, List<String>> headers,  List<NameValuePair> params) {
    	
    	Log.v(TAG, "PostActivitySyncRESTMethod");
    	
    	mContext = context;
    	mParams = params;
    	mHeaders = headers;
    	
    	// The endpoint is looked up once at construction, so the context must be non-null and the
    	// string must be a valid URI.
    	ACTIVITY_URI = URI.create(mContext.getString(R.string.web_service_activity_sync));
    }

    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.POST, ACTIVITY_URI, mHeaders, mParams, null);
    }

    @Override
    protected RESTActivityList parseResponseBody(String response) throws Exception {
    	// The full body is logged at verbose level before it is parsed, and any parse exception
    	// becomes status 506 in buildResult.
    	Log.v(TAG,"parseResponseBody :"+response);
        return new RESTActivityList(response);
    }

	@Override
	protected Context getContext() {
		return mContext;
	}
}
