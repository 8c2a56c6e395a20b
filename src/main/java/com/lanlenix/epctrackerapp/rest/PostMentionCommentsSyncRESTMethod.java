/*
 * Posts the comment mentions sync request and parses the reply into a RESTCommentMentionList. Both
 * constructors resolve the endpoint from a string resource. Only the three-argument form keeps
 * headers and parameters for buildRequest to send as a POST. parseResponseBody passes the raw
 * response straight to the list resource.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTCommentMentionList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * This class implements the invocation of the Activity Comment Mentions Sync  REST service and
 * handles the response from the server
 *
 */
public class PostMentionCommentsSyncRESTMethod extends AbstractRESTMethod<RESTCommentMentionList> {

	/**
	 * This tag is exactly 23 characters, the most Log.isLoggable accepts on older Android
	 * versions, so lengthening it would make that check throw there.
	 */
	private static final String TAG = "PostMentComSyncRESTMeth";
	private final URI mSyncMentionsUri;
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;
	
	public PostMentionCommentsSyncRESTMethod(Context context) {
		Log.v(TAG, "PostMentionsSyncRESTMethod");
		mContext = context;
		mSyncMentionsUri= URI.create(mContext.getString(R.string.web_service_mention_comments_sync));
	}
	
	/**
	 * Unlike the context-only constructor, this one writes nothing to the log.
	 */
	public PostMentionCommentsSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params){
		mContext = context;
		mParams = params;
		mHeaders = headers;
		mSyncMentionsUri= URI.create(mContext.getString(R.string.web_service_mention_comments_sync));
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
	protected RESTCommentMentionList parseResponseBody(String result) {
		return (new RESTCommentMentionList(result));
	}

}
