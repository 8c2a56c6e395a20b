/*
 * Posts the highlighted activities sync request and parses the reply into a RESTHighlightedList.
 * Either constructor resolves the endpoint from a string resource. Only the three-argument form
 * also keeps headers and parameters. buildRequest sends whatever those two fields hold, null
 * included, as a POST RESTRequest. parseResponseBody wraps the raw response text in the list
 * resource.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTHighlightedList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * This class invokes the service to sync the highlighted activities list.
 * 
 */
public class PostHighlightedActivitiesSyncRESTMethod extends AbstractRESTMethod<RESTHighlightedList> {
	private static final String TAG = "HighlightedActREST";
	private final URI mSyncHighlightedActivitesUri;
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;

	/**
	 * Set up.
	 */
	public PostHighlightedActivitiesSyncRESTMethod(Context context) {
		Log.v(TAG, "PostHighlightedActivitiesSyncRESTMethod");
		mContext = context;
		// This constructor leaves mParams and mHeaders null, so buildRequest then passes null for
		// both.
		mSyncHighlightedActivitesUri= URI.create(mContext.getString(R.string.web_service_highlighted_sync));
	}
	
	/**
	 * Set up.
	 * 
	 * @param context   Context
	 * @param headers   Dict of headers
	 * @param params    List of parameters
	 */
	public PostHighlightedActivitiesSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params){
		mContext = context;
		mParams = params;
		mHeaders = headers;
		mSyncHighlightedActivitesUri= URI.create(mContext.getString(R.string.web_service_highlighted_sync));
	}

	@Override
	protected Context getContext() {
		return mContext;
	}

	@Override
	protected RESTRequest buildRequest() {
		return (new RESTRequest(mContext, RESTMethods.POST, mSyncHighlightedActivitesUri, mHeaders, mParams, null));
	}

	@Override
	protected RESTHighlightedList parseResponseBody(String result) {
		// There is no throws clause here, so the RESTHighlightedList constructor cannot raise a
		// checked exception. Any parse failure can surface only as an unchecked one.
		return (new RESTHighlightedList(result));
	}

}
