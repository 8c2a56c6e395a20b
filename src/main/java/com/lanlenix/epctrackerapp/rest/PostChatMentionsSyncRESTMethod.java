/*
 * Posts chat mentions to the mention sync endpoint. Both constructors resolve the endpoint from a
 * string resource, and only the three-argument one keeps headers and parameters. The inherited
 * execute sends the POST built here and turns the UTF-8 reply into a RESTChatMentionList, or into
 * a status-only result if sending or parsing fails.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTChatMentionList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PostChatMentionsSyncRESTMethod extends AbstractRESTMethod<RESTChatMentionList> {

	private static final String TAG = "PostMentComSyncRESTMeth";
	
	private final URI mSyncMentionsUri;
	
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;

    /**
     * This constructor leaves mParams and mHeaders null, so buildRequest passes null for both to
     * RESTRequest.
     */
    public PostChatMentionsSyncRESTMethod(Context context) {
    	Log.v(TAG, "PostMentionsSyncRESTMethod");
        mContext = context;
        mSyncMentionsUri = URI.create(mContext.getString(R.string.web_service_mention_chats_sync));
    }

    /**
     * The caller's map and list are stored by reference, and unlike the one-argument constructor,
     * this one logs nothing.
     */
    public PostChatMentionsSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
        mContext = context;
        mParams = params;
        mHeaders = headers;
        mSyncMentionsUri = URI.create(mContext.getString(R.string.web_service_mention_chats_sync));
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

    @Override
    protected RESTRequest buildRequest() {
        // This method runs on each execute, so every call builds a fresh request from the current
        // field values.
        return new RESTRequest(mContext, RESTMethods.POST, mSyncMentionsUri, mHeaders, mParams, null);
    }

    @Override
    protected RESTChatMentionList parseResponseBody(String response) {
        // An unchecked exception thrown here is caught by buildResult and reported as status 506.
        return new RESTChatMentionList(response);
    }

}
