/*
 * Posts the incident comment sync request and parses the reply into a RESTIncidentCommentList.
 * Both constructors resolve the same endpoint from a string resource. Only the three-argument one
 * stores headers and parameters for buildRequest to send as a POST. Responses are logged and then
 * wrapped in the list resource. The endpoint is also exposed through a public getter.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTIncidentCommentList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * This class implements the invocation of the Activity Comment Sync  REST service and
 * handles the response from the server
 *
 */
public class PostIncidentCommentSyncRESTMethod extends AbstractRESTMethod<RESTIncidentCommentList> {

	private static final String TAG = "PostIncCommRESTMethod";
	private final URI mSyncCommentUri;
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;
	
	/**
	 * In the context-only form, mParams and mHeaders stay null, and buildRequest passes them on as
	 * null.
	 */
	public PostIncidentCommentSyncRESTMethod(Context context) {
		Log.v(TAG, "PostActivityCommentSyncRESTMethod");
		mContext = context;
		mSyncCommentUri= URI.create(mContext.getString(R.string.web_service_incidence_comments_sync));
	}
	
	public PostIncidentCommentSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params){
		Log.v(TAG, "PostIncidentCommentSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params)");
		// String concatenation prints a null params list as the text null instead of throwing.
		Log.d(TAG, "PostIncidentCommentSyncRESTMethod: params = " + params);
		mContext = context;
		mParams = params;
		mHeaders = headers;
		mSyncCommentUri= URI.create(mContext.getString(R.string.web_service_incidence_comments_sync));
	}
	
	@Override
	protected Context getContext() {
		return mContext;
	}

	@Override
	protected RESTRequest buildRequest() {
		return (new RESTRequest(mContext, RESTMethods.POST, mSyncCommentUri, mHeaders, mParams, null)); 
	}
	
	@Override
	protected RESTIncidentCommentList parseResponseBody(String result) {
		// The whole raw response is logged at debug level before parsing, so a failing parse can
		// be matched to the exact text that caused it.
		Log.d(TAG, "parseResponseBody: result = " + result);
		return (new RESTIncidentCommentList(result));
	}

	
	public URI getSyncIncidentCommenttUri() {
		return mSyncCommentUri;
	}

}
