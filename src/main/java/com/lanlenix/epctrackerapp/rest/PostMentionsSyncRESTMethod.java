/*
 * Posts the mentions sync request and parses the reply into a RESTDocumentMentionList. The
 * endpoint is resolved from a string resource in either constructor. The three-argument form also
 * stores headers and parameters, which buildRequest sends in a POST RESTRequest. parseResponseBody
 * wraps the response text in the list resource.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTDocumentMentionList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * This class implements the invocation of the Activity Mentions Sync  REST service and
 * handles the response from the server
 *
 */
public class PostMentionsSyncRESTMethod extends AbstractRESTMethod<RESTDocumentMentionList> {

	/**
	 * Exactly 23 characters, the upper limit Log.isLoggable allows for tags on older Android
	 * versions.
	 */
	private static final String TAG = "PostMentionSyncRESTMeth";
	private final URI mSyncMentionsUri;
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;

	public PostMentionsSyncRESTMethod(Context context) {
		Log.v(TAG, "PostMentionsSyncRESTMethod");
		mContext = context;
		mSyncMentionsUri= URI.create(mContext.getString(R.string.web_service_mentions_sync));
	}
	
	public PostMentionsSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params){
		mContext = context;
		mParams = params;
		mHeaders = headers;
		mSyncMentionsUri= URI.create(mContext.getString(R.string.web_service_mentions_sync));
	}
	
	@Override
	protected Context getContext() {
		return mContext;
	}

	@Override
	protected RESTRequest buildRequest() {
		return (new RESTRequest(mContext, RESTMethods.POST, mSyncMentionsUri, mHeaders, mParams, null)); 
	}
	
	@Override
	protected RESTDocumentMentionList parseResponseBody(String result) {
		// With no throws clause, a parse failure from RESTDocumentMentionList can only reach the
		// caller as an unchecked exception.
		return (new RESTDocumentMentionList(result));
	}

}
