/*
 * Requests new incidents for sync with an HTTP GET. The constructor resolves the endpoint from a
 * string resource and stores the headers and parameters. buildRequest combines them when the
 * inherited execute runs, and the UTF-8 reply body becomes a RESTNewIncident.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTNewIncident;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class GetNewIncidentRESTMethod extends AbstractRESTMethod<RESTNewIncident> {

	private static final String TAG = "GetNewActRESTMethod";
	
	private final URI mIncidentUri;
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;

    public GetNewIncidentRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
    	
    	Log.v(TAG, "GetNewIncidentProcessor");

    	mContext = context;
    	mParams = params;
    	mHeaders = headers;
    	
    	// The endpoint is resolved at construction, so a null context or a malformed URI string
    	// fails here rather than during the request.
    	mIncidentUri = URI.create(mContext.getString(R.string.web_service_incidence_new_incidence_sync));
    }

    @Override
    protected RESTRequest buildRequest() {
        // The fields hold the caller's own map and list references, so any changes the caller
        // makes to them before execute appear in this request.
        return new RESTRequest(mContext, RESTMethods.GET, mIncidentUri, mHeaders, mParams, null);
    }

    @Override
    protected RESTNewIncident parseResponseBody(String response) throws Exception {
        Log.d(TAG, "parseResponseBody: result = " + response);
        // If the RESTNewIncident constructor throws, buildResult reports status 506 and keeps the
        // exception message.
        return new RESTNewIncident(response);
    }

	@Override
	protected Context getContext() {
		return mContext;
	}
}
