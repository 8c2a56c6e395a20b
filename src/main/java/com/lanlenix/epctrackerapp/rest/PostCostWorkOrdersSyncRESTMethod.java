/*
 * Sends a POST with the caller's headers and form parameters to the URI in the
 * web_service_work_orders string resource, and wraps the reply text in a RESTCostWorkOrdersList.
 * The three overrides give AbstractRESTMethod its request, its parser and its Context.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostWorkOrdersList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PostCostWorkOrdersSyncRESTMethod extends AbstractRESTMethod<RESTCostWorkOrdersList> {
    private static final String TAG = "PostCostWORESTMethod";
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;
    private final URI woURI;

    /**
     * The parameters shadow the fields, so the this. prefixes are needed for the assignments to
     * reach the fields. getString uses the parameter, which holds the same Context.
     */
    PostCostWorkOrdersSyncRESTMethod(Context mContext, Map<String, List<String>> mHeaders, List<NameValuePair> mParams) {
        Log.v(TAG, "PostCostWorkOrdersSyncRESTMethod");
        this.mContext = mContext;
        this.mParams = mParams;
        this.mHeaders = mHeaders;
        woURI = URI.create(mContext.getString(R.string.web_service_work_orders));
    }

    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.POST,
                woURI, mHeaders, mParams, null);
    }

    @Override
    protected RESTCostWorkOrdersList parseResponseBody(String responseBody) throws Exception {
        return new RESTCostWorkOrdersList(responseBody);
    }

    @Override
    protected Context getContext() {
        return mContext;
    }
}
