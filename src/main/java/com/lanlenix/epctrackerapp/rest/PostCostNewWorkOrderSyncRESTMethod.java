/*
 * Sends a POST with the caller's headers and form parameters to the URI in the
 * web_service_work_order_new_work_order_entity string resource, and wraps the reply text in a
 * single RESTCostNewWorkOrder. The three overrides give AbstractRESTMethod its request, its parser
 * and its Context.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostNewWorkOrder;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PostCostNewWorkOrderSyncRESTMethod extends AbstractRESTMethod<RESTCostNewWorkOrder> {
    private static final String TAG = "PostCostNewWORESTMeth";
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;
    private final URI woURI;

    /**
     * The URI is parsed once here, so an invalid resource string makes URI.create throw
     * IllegalArgumentException at construction. The headers and params are kept by reference, not
     * copied.
     */
    PostCostNewWorkOrderSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
        Log.v(TAG, "PostCostMaterialsSyncRESTMethod");
        mContext = context;
        mParams = params;
        mHeaders = headers;
        this.woURI = URI.create(mContext.getString(R.string.web_service_work_order_new_work_order_entity));
    }

    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.POST, woURI, mHeaders, mParams, null);
    }

    @Override
    protected RESTCostNewWorkOrder parseResponseBody(String responseBody) throws Exception {
        return new RESTCostNewWorkOrder(responseBody);
    }

    @Override
    protected Context getContext() {
        return mContext;
    }
}
