/*
 * Posts the given form parameters and headers to the related-activities sync web service and turns
 * the reply body into a RESTActivityList. The target URI comes from a string resource read once in
 * the constructor. The buildRequest, parseResponseBody and getContext overrides supply
 * AbstractRESTMethod with the request, the parsed result and the context, all built from the
 * values stored at construction.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTActivityList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PostRelatedActivitiesSyncRESTMethod extends AbstractRESTMethod<RESTActivityList>{
	
	private static final String TAG = "PostRelActSyncRESTMeth";
	private final URI relatedActUri;
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;
	
	public PostRelatedActivitiesSyncRESTMethod(Context ctx, Map<String, List<String>> headers, List<NameValuePair> params) {
		super();
		Log.v(TAG, "PostRelatedActivitiesSyncRESTMethod");
		mContext = ctx;
		mParams = params;
		mHeaders = headers;
		// A malformed resource string makes URI.create throw IllegalArgumentException here, at
		// construction time.
		relatedActUri = URI.create(mContext.getString(R.string.web_service_related_act_sync));
	}
	
	@Override
	protected RESTRequest buildRequest() {
		// RESTClient puts POST parameters in a URL-encoded form body rather than the URL.
		return new RESTRequest(mContext, RESTMethods.POST, relatedActUri, mHeaders, mParams, null);
	}

	@Override
	protected RESTActivityList parseResponseBody(String responseBody)
			throws Exception {
		return new RESTActivityList(responseBody);
	}

	@Override
	protected Context getContext() {
		return mContext;
	}

}
