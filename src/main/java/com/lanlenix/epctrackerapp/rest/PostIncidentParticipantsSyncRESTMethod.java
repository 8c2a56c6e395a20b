/*
 * Posts the incident participants sync request and parses the reply into a
 * RESTIncidentParticipantsList. Both constructors load the endpoint from a string resource. The
 * three-argument form also keeps the headers and parameters. buildRequest places these in a POST
 * RESTRequest together with the context. parseResponseBody logs the raw text before wrapping it in
 * the list resource.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTIncidentParticipantsList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * This class implements the invocation of the activity participants sync REST service and
 * handles the response from the server
 *
 */
public class PostIncidentParticipantsSyncRESTMethod extends AbstractRESTMethod<RESTIncidentParticipantsList> {

	/**
	 * At 21 characters this tag stays within the 23-character limit that Log.isLoggable enforces
	 * on older Android versions.
	 */
	private static final String TAG = "PostIncPartRESTMethod";
	private final URI mSyncParticipantsUri;
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;

	public PostIncidentParticipantsSyncRESTMethod(Context context) {
		Log.v(TAG, "PostIncidentParticipantsSyncRESTMethod");
		mContext = context;
		mSyncParticipantsUri= URI.create(mContext.getString(R.string.web_service_incidence_participants_sync));
	}
	
	public PostIncidentParticipantsSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params){
		Log.v(TAG, "RESTIncidentParticipantsList(Context context, Map<String, List<String>> headers, List<NameValuePair> params)");
		Log.d(TAG, "PostIncidentParticipantsSyncRESTMethod: params = " + params);
		mContext = context;
		mParams = params;
		mHeaders = headers;
		mSyncParticipantsUri= URI.create(mContext.getString(R.string.web_service_incidence_participants_sync));
	}
	
	@Override
	protected Context getContext() {
		return mContext;
	}

	@Override
	protected RESTRequest buildRequest() {
		// Each call builds a new RESTRequest from the same fields, so two calls give two separate
		// request objects with identical inputs.
		return (new RESTRequest(mContext, RESTMethods.POST, mSyncParticipantsUri, mHeaders, mParams, null)); 
	}
	
	@Override
	protected RESTIncidentParticipantsList parseResponseBody(String result) {
		Log.d(TAG, "parseResponseBody: result = " + result);
		return (new RESTIncidentParticipantsList(result));
	}

}
