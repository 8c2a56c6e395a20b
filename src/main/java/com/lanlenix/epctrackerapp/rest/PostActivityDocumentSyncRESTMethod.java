/*
 * Sends activity documents to the document sync endpoint with an HTTP POST. Both constructors
 * resolve the endpoint from a string resource, and only the three-argument one stores headers and
 * parameters. The inherited execute calls buildRequest, sends the request and parses the UTF-8
 * reply into a RESTActivityDocumentList. A transport failure instead gives status -1, and a parse
 * failure gives 506.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTActivityDocumentList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Synchronizes the activity documents by posting the given parameters to the documents sync web service.
 */
public class PostActivityDocumentSyncRESTMethod extends AbstractRESTMethod<RESTActivityDocumentList> {

    private static final String TAG = "PostActDocSyncREST";
	
	private final URI mSyncDocumentUri;

    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;

    /**
     * This constructor leaves mParams and mHeaders null, so buildRequest passes null for both to
     * RESTRequest.
     */
    public PostActivityDocumentSyncRESTMethod(Context context) {
    	Log.v(TAG, "PostDocumentSyncRESTMethod");
        mContext = context;
        mSyncDocumentUri = URI.create(mContext.getString(R.string.web_service_activity_documents_sync));
    }

    public PostActivityDocumentSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
    	Log.v(TAG, "PostDocumentSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params)");
    	// The whole parameter list is written to the debug log through the list's toString.
    	Log.d(TAG, "PostDocumentSyncRESTMethod: params = " + params);

    	mContext = context;
        mParams = params;
        mHeaders = headers;
        // Resolving the endpoint here means a null context or a malformed URI string fails
        // construction, not execute.
        mSyncDocumentUri = URI.create(mContext.getString(R.string.web_service_activity_documents_sync));
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

    @Override
    protected RESTRequest buildRequest() {
        // The stored references are read now, so the request reflects the list and map contents at
        // execute time, not at construction time.
        return new RESTRequest(mContext, RESTMethods.POST, mSyncDocumentUri, mHeaders, mParams, null);
    }

    @Override
    protected RESTActivityDocumentList parseResponseBody(String response) {
        // The body is logged and parsed for every status except -1, so error replies from the
        // server are parsed too.
        Log.d(TAG, "parseResponseBody: result = " + response);
        return new RESTActivityDocumentList(response);
    }

    /**
     * Exposes the endpoint resolved at construction.
     */
    public URI getSyncDocumentUri() {
        return mSyncDocumentUri;
    }

}
