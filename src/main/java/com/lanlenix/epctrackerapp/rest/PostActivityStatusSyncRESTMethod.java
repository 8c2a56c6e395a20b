/*
 * Sends activity status to the status sync endpoint with an HTTP POST. The constructors resolve
 * the endpoint from a string resource, and only the three-argument form stores headers and
 * parameters. The inherited execute sends the request built here and parses the UTF-8 reply into a
 * RESTActivityStatusList.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTActivityStatusList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Synchronizes the activity status by posting the given parameters to the status sync web service.
 */
public class PostActivityStatusSyncRESTMethod extends AbstractRESTMethod<RESTActivityStatusList> {

    private static final String TAG = "PostActPartRESTMethod";
	
	private final URI mSyncStatusUri;

    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;

    /**
     * This constructor leaves mParams and mHeaders null, so buildRequest passes null for both to
     * RESTRequest.
     */
    public PostActivityStatusSyncRESTMethod(Context context) {
    	Log.v(TAG, "PostActivityParticipantsSyncRESTMethod");
        mContext = context;
        mSyncStatusUri = URI.create(mContext.getString(R.string.web_service_activity_status_sync));
    }

    public PostActivityStatusSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
    	Log.v(TAG, "RESTActivityStatusList(Context context, Map<String, List<String>> headers, List<NameValuePair> params)");
    	// The whole parameter list is written to the debug log before the fields are set.
    	Log.d(TAG, "PostActivityStatusSyncRESTMethod: params = " + params);

    	mContext = context;
        mParams = params;
        mHeaders = headers;
        // URI.create throws IllegalArgumentException for a malformed resource string, which stops
        // construction.
        mSyncStatusUri = URI.create(mContext.getString(R.string.web_service_activity_status_sync));
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

    @Override
    protected RESTRequest buildRequest() {
        // The same context field supplies both this request and the endpoint lookup.
        return new RESTRequest(mContext, RESTMethods.POST, mSyncStatusUri, mHeaders, mParams, null);
    }

    @Override
    protected RESTActivityStatusList parseResponseBody(String response) {
        // Parsing runs whenever a response arrived, and an exception here gives status 506 and a
        // null resource.
        Log.d(TAG, "parseResponseBody: result = " + response);
        return new RESTActivityStatusList(response);
    }

}
