/*
 * Posts cost allocations to an endpoint read from a string resource. The constructor stores the
 * headers and parameters, and buildRequest sends them as a POST when the inherited execute runs.
 * The UTF-8 reply becomes a RESTCostAllocationsList, or a status-only result on failure.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostAllocationsList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PostCostAllocationsSyncRESTMethod extends AbstractRESTMethod<RESTCostAllocationsList> {

	private static final String TAG = "PostAllocRESTMethod";
	private final URI allocURI;
	
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;
	
	/**
	 * The constructor has package access, so instances can be created only from this package.
	 */
	PostCostAllocationsSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
		Log.v(TAG, "PostCostAllocationsSyncRESTMethod");
		mContext = context;
		mParams = params;
		mHeaders = headers;
		
		// The URI is resolved once and reused by every execute on this instance.
		allocURI = URI.create(mContext.getString(R.string.web_service_work_order_allocations));
	}
	

	@Override
	protected RESTRequest buildRequest() {
		return new RESTRequest(mContext, RESTMethods.POST, allocURI, mHeaders, mParams, null);
	}

	@Override
	protected RESTCostAllocationsList parseResponseBody(String response) throws Exception {
		// Parsing is attempted for any received status, and an exception here turns the result
		// into status 506.
		return new RESTCostAllocationsList(response);
	}

	@Override
	protected Context getContext() {
		return mContext;
	}
}
