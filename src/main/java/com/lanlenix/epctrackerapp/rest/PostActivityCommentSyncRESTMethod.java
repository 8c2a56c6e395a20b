/*
 * Sends activity comments to the comment sync endpoint with an HTTP POST. Either constructor
 * resolves the endpoint from a string resource. buildRequest pairs it with the stored headers and
 * parameters when the inherited execute runs, and the UTF-8 reply is parsed into a
 * RESTActivityCommentList.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTActivityCommentList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Synchronizes the activity comments by posting the given parameters to the comments sync web service.
 */
public class PostActivityCommentSyncRESTMethod extends AbstractRESTMethod<RESTActivityCommentList> {

    private static final String TAG = "PostActCommSyncREST";
	
	private final URI mSyncCommentUri;
	
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;

    /**
     * This constructor leaves mParams and mHeaders null, so buildRequest passes null for both to
     * RESTRequest.
     */
    public PostActivityCommentSyncRESTMethod(Context context) {
    	Log.v(TAG, "PostActivityCommentSyncRESTMethod");
    	
        mContext = context;
        mSyncCommentUri = URI.create(mContext.getString(R.string.web_service_activity_comments_sync));
    }

    /**
     * The headers and parameters are kept by reference and read only when execute calls
     * buildRequest.
     */
    public PostActivityCommentSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
        mContext = context;
        mParams = params;
        mHeaders = headers;
        mSyncCommentUri = URI.create(mContext.getString(R.string.web_service_activity_comments_sync));
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.POST, mSyncCommentUri, mHeaders, mParams, null);
    }

    @Override
    protected RESTActivityCommentList parseResponseBody(String response) {
        return new RESTActivityCommentList(response);
    }

    /**
     * Returns the URI resolved at construction, which is the same one every request from this
     * instance uses.
     */
    public URI getSyncActivityCommenttUri() {
        return mSyncCommentUri;
    }

}
