/*
 * Posts the given form parameters and headers to the related-incidents sync web service and turns
 * the reply body into a RESTIncidentList. The class and its constructor are package-private, so
 * only code in this package can create it. Its buildRequest, parseResponseBody and getContext
 * overrides all draw on the context, headers and parameters stored when it is built.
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

class PostRelatedIncidentsSyncRESTMethod extends
		AbstractRESTMethod<RESTIncidentList> {

	private static final String TAG = "PostRelIncSyncRESTMeth";
	private final URI relatedIncUri;
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;
	
	PostRelatedIncidentsSyncRESTMethod(Context ctx, Map<String, List<String>> headers, List<NameValuePair> params) {
		super();
		Log.v(TAG, "PostRelatedIncidentsSyncRESTMethod");
		mContext = ctx;
		mParams = params;
		mHeaders = headers;
		// URI.create throws IllegalArgumentException if the resource string is not a valid URI,
		// failing at construction.
		relatedIncUri = URI.create(mContext.getString(R.string.web_service_related_inc_sync));
	}
	
	@Override
	protected RESTRequest buildRequest() {
		return new RESTRequest(mContext, RESTMethods.POST, relatedIncUri, mHeaders, mParams, null);
	}

	@Override
	protected RESTIncidentList parseResponseBody(String responseBody)
			throws Exception {
		return new RESTIncidentList(responseBody);
	}

	@Override
	protected Context getContext() {
		return mContext;
	}

}
