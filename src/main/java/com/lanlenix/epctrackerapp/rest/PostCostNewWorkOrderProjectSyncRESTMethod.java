/*
 * Sends a POST with the caller's headers and form parameters to the URI in the
 * web_service_work_order_new_work_order_module string resource, and wraps the reply text in a
 * single RESTCostNewWorkOrderProject rather than a list. The three overrides give
 * AbstractRESTMethod its request, its parser and its Context.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostNewWorkOrderProject;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PostCostNewWorkOrderProjectSyncRESTMethod extends AbstractRESTMethod<RESTCostNewWorkOrderProject> {
    private static final String TAG = "PostCostNewProjRESTMeth";
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;
    private final URI woProjURI;

    /**
     * The URI is fixed at construction, so a malformed resource string fails here with
     * IllegalArgumentException. The headers and params are stored as given.
     */
    PostCostNewWorkOrderProjectSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
        Log.v(TAG, "PostCostNewWorkOrderProjectSyncRESTMethod");
        mContext = context;
        mParams = params;
        mHeaders = headers;
        this.woProjURI = URI.create(mContext.getString(R.string.web_service_work_order_new_work_order_module));
    }

    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.POST, woProjURI, mHeaders, mParams, null);
    }

    @Override
    protected RESTCostNewWorkOrderProject parseResponseBody(String responseBody) throws Exception {
        return new RESTCostNewWorkOrderProject(responseBody);
    }

    @Override
    protected Context getContext() {
        return mContext;
    }
}
