/*
 * Sends a POST with the caller's headers and form parameters to the URI in the
 * web_service_work_order_assigned_personnel string resource, and wraps the reply text in a
 * RESTCostAssignedPersonnelList. The three overrides give AbstractRESTMethod its request, its
 * parser and its Context.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostAssignedPersonnelList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PostCostAssignedPersonnelSyncRESTMethod extends AbstractRESTMethod<RESTCostAssignedPersonnelList>{
    private static final String TAG = "PostAssigPersRESTMethod";
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;
    private final URI assPerURI;

    /**
     * The constructor is package-private, so only classes in this package can create it. A null
     * context throws NullPointerException at getString, and a malformed URI string throws
     * IllegalArgumentException.
     */
    PostCostAssignedPersonnelSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
        Log.v(TAG, "PostCostAssignedPersonnelSyncRESTMethod");
        mContext = context;
        mParams = params;
        mHeaders = headers;
        this.assPerURI = URI.create(mContext.getString(R.string.web_service_work_order_assigned_personnel));
    }

    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.POST, assPerURI, mHeaders, mParams, null);
    }

    @Override
    protected RESTCostAssignedPersonnelList parseResponseBody(String responseBody) throws Exception {
        return new RESTCostAssignedPersonnelList(responseBody);
    }

    @Override
    protected Context getContext() {
        return mContext;
    }
}
