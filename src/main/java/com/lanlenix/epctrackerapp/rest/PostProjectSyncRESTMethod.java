/*
 * Posts the given form parameters and headers to the project sync web service and turns the reply
 * body into a RESTProjectList. The target URI comes from a string resource read once in the
 * constructor. buildRequest, parseResponseBody and getContext are the hooks this class fills in
 * for AbstractRESTMethod, and they work from the context, headers and parameters stored at
 * construction.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTProjectList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PostProjectSyncRESTMethod extends AbstractRESTMethod<RESTProjectList> {

	private static final String TAG = "PostProjSyncRESTMethod";
	private final URI projectUri;
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;
	
	public PostProjectSyncRESTMethod(Context ctx, Map<String, List<String>> headers, List<NameValuePair> params) {
		super();
		Log.v(TAG, "PostProjectSyncRESTMethod");
		mContext = ctx;
		mParams = params;
		mHeaders = headers;
		// URI.create throws IllegalArgumentException on a malformed resource string, so a bad
		// value fails here at construction rather than when the request is sent.
		projectUri = URI.create(mContext.getString(R.string.web_service_project_sync));
	}
	
	@Override
	protected RESTRequest buildRequest() {
		// RESTClient sends POST parameters as a URL-encoded form body, not in the query string.
		return new RESTRequest(mContext, RESTMethods.POST, projectUri, mHeaders, mParams, null);
	}

	@Override
	protected RESTProjectList parseResponseBody(String responseBody)
			throws Exception {
		Log.v(TAG, "parseResponseBody");
		return new RESTProjectList(responseBody);
	}

	@Override
	protected Context getContext() {
		return mContext;
	}

}
