/*
 * Sends a POST with the caller's headers and form parameters to the URI in the
 * web_service_work_order_assigned_materials string resource, and wraps the reply text in a
 * RESTCostAssignedMaterialsList. The three overrides give AbstractRESTMethod its request, its
 * parser and its Context.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostAssignedMaterialsList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PostCostAssignedMaterialsSyncRESTMethod extends AbstractRESTMethod<RESTCostAssignedMaterialsList>{
    private static final String TAG = "PostAssigMatsRESTMethod";
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;
    private final URI assMatURI;

    /**
     * The URI is fixed at construction, so a malformed resource string fails here with
     * IllegalArgumentException rather than when the request is built. The headers and params lists
     * are stored as given.
     */
    PostCostAssignedMaterialsSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
        Log.v(TAG, "PostCostAssignedMaterialsSyncRESTMethod");
        mContext = context;
        mParams = params;
        mHeaders = headers;
        this.assMatURI = URI.create(mContext.getString(R.string.web_service_work_order_assigned_materials));
    }

    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.POST, assMatURI, mHeaders, mParams, null);
    }

    @Override
    protected RESTCostAssignedMaterialsList parseResponseBody(String responseBody) throws Exception {
        return new RESTCostAssignedMaterialsList(responseBody);
    }

    @Override
    protected Context getContext() {
        return mContext;
    }
}
