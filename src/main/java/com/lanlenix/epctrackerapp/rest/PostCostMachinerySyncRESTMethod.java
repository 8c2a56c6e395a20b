/*
 * Sends a POST with the caller's headers and form parameters to the URI in the
 * web_service_work_order_machinery string resource, and wraps the reply text in a
 * RESTCostMachineryList. The three overrides give AbstractRESTMethod its request, its parser and
 * its Context.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostMachineryList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PostCostMachinerySyncRESTMethod extends AbstractRESTMethod<RESTCostMachineryList>{
    private static final String TAG = "PostMachineryRESTMethod";
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;
    private final URI machURI;

    /**
     * The URI is parsed once here, so an invalid resource string makes URI.create throw
     * IllegalArgumentException at construction. The headers and params are kept by reference, not
     * copied.
     */
    PostCostMachinerySyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
        Log.v(TAG, "PostCostMachinerySyncRESTMethod");
        mContext = context;
        mParams = params;
        mHeaders = headers;
        this.machURI = URI.create(mContext.getString(R.string.web_service_work_order_machinery));
    }

    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.POST, machURI, mHeaders, mParams, null);
    }

    @Override
    protected RESTCostMachineryList parseResponseBody(String responseBody) throws Exception {
        return new RESTCostMachineryList(responseBody);
    }

    @Override
    protected Context getContext() {
        return mContext;
    }
}
