/*
 * Posts the incident sync request and parses the reply into a RESTIncidentList. Both constructors
 * read the endpoint from a string resource. The three-argument form also stores the headers and
 * parameters that buildRequest sends in a POST RESTRequest. parseResponseBody logs the response,
 * then wraps it in the list resource.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTIncidentList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * This class implements the invocation of the Activity Sync  REST service and
 * handles the response from the server
 *
 */
public class PostIncidentSyncRESTMethod extends AbstractRESTMethod<RESTIncidentList> {

	private static final String TAG = "PostIncSyncRESTMethod";
	private final URI mSyncIncidentUri;
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;
	
	/**
	 * Context-only form: headers and parameters are left null, and a request built from this
	 * instance carries null for both.
	 */
	public PostIncidentSyncRESTMethod(Context context) {
		Log.v(TAG, "PostIncidentSyncRESTMethod");
		mContext = context;
		mSyncIncidentUri= URI.create(mContext.getString(R.string.web_service_incidence_sync));
	}
	
	public PostIncidentSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params){
		Log.v(TAG, "PostIncidentSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params)");
		Log.d(TAG, "PostIncidentSyncRESTMethod: params = " + params);
		mContext = context;
		mParams = params;
		mHeaders = headers;
		mSyncIncidentUri= URI.create(mContext.getString(R.string.web_service_incidence_sync));
	}
	
	@Override
	protected Context getContext() {
		return mContext;
	}

	@Override
	protected RESTRequest buildRequest() {
		return (new RESTRequest(mContext, RESTMethods.POST, mSyncIncidentUri, mHeaders, mParams, null)); 
	}
	
	@Override
	protected RESTIncidentList parseResponseBody(String result) {
		Log.d(TAG, "parseResponseBody: result = " + result);
		// This method is declared without throws, so the RESTIncidentList constructor can only
		// fail with an unchecked exception, and callers catching checked exceptions from it will
		// see none.
		return (new RESTIncidentList(result));
	}

}
