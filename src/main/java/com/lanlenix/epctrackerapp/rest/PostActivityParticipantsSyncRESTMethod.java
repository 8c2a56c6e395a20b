/*
 * Sends activity participants to the participants sync endpoint with an HTTP POST. Each
 * constructor resolves the endpoint from a string resource, and the three-argument one also keeps
 * headers and parameters. The inherited execute builds the request, sends it through RESTClient
 * and parses the UTF-8 body into a RESTActivityParticipantsList.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTActivityParticipantsList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Synchronizes the activity participants by posting the given parameters to the participants sync web service.
 */
public class PostActivityParticipantsSyncRESTMethod extends AbstractRESTMethod<RESTActivityParticipantsList> {

    private static final String TAG = "PostActPartRESTMethod";
	
	private final URI mSyncParticipantsUri;

    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;

    /**
     * This constructor leaves mParams and mHeaders null, so buildRequest passes null for both to
     * RESTRequest.
     */
    public PostActivityParticipantsSyncRESTMethod(Context context) {
    	Log.v(TAG, "PostActivityParticipantsSyncRESTMethod");
        mContext = context;
        mSyncParticipantsUri = URI.create(mContext.getString(R.string.web_service_activity_participants_sync));
    }

    public PostActivityParticipantsSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
    	Log.v(TAG, "RESTActivityParticipantsList(Context context, Map<String, List<String>> headers, List<NameValuePair> params)");
    	// The complete parameter list is logged at debug level when the object is created.
    	Log.d(TAG, "PostActivityParticipantsSyncRESTMethod: params = " + params);

    	mContext = context;
        mParams = params;
        mHeaders = headers;
        // The URI is fixed for the life of the instance, so repeated execute calls post to the
        // same endpoint.
        mSyncParticipantsUri = URI.create(mContext.getString(R.string.web_service_activity_participants_sync));
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

    @Override
    protected RESTRequest buildRequest() {
        // The stored map and list are read at execute time, so changes the caller makes before
        // that point are included in the request.
        return new RESTRequest(mContext, RESTMethods.POST, mSyncParticipantsUri, mHeaders, mParams, null);
    }

    @Override
    protected RESTActivityParticipantsList parseResponseBody(String response) {
        Log.d(TAG, "parseResponseBody: result = " + response);
        // buildResult catches any unchecked exception thrown by the list constructor and reports
        // it as status 506 with the exception message.
        return new RESTActivityParticipantsList(response);
    }

}
