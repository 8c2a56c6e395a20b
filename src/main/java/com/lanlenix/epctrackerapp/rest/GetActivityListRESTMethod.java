/*
 * Fetches the activity list with an HTTP GET. The constructor resolves the endpoint once from a
 * string resource and keeps the caller's headers and parameters. AbstractRESTMethod.execute then
 * calls buildRequest, sends the request through RESTClient, decodes the reply body as UTF-8 and
 * passes it to parseResponseBody.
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

public class GetActivityListRESTMethod extends AbstractRESTMethod<RESTActivityList> {

	private static final String TAG = "GetActListRESTMethod";
	
    private final URI ACTIVITY_URI;
    
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;

    public GetActivityListRESTMethod(Context context, Map<String, List<String>> headers,  List<NameValuePair> params) {
    	
    	Log.v(TAG, "GetActivityListRESTMethod");

    	mContext = context;
    	mParams = params;
    	mHeaders = headers;
    	
    	// The URI is resolved during construction, so the context must be non-null at this point.
    	// URI.create throws IllegalArgumentException for a malformed resource string, which makes
    	// construction fail instead of execute.
    	ACTIVITY_URI = URI.create(mContext.getString(R.string.web_service_activity_list));
    }

    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.GET, ACTIVITY_URI, mHeaders, mParams, null);
    }

    @Override
    protected RESTActivityList parseResponseBody(String response) throws Exception {
        // buildResult catches any exception thrown here and returns status 506 with the exception
        // message and a null resource.
        return new RESTActivityList(response);
    }

	@Override
	protected Context getContext() {
		return mContext;
	}
}
