/*
 * Sends a POST with the caller's headers and form parameters to the URI in the
 * web_service_work_order_materials string resource, and wraps the reply text in a
 * RESTCostMaterialsList. The three overrides give AbstractRESTMethod its request, its parser and
 * its Context.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostMaterialsList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PostCostMaterialsSyncRESTMethod extends AbstractRESTMethod<RESTCostMaterialsList>{
    private static final String TAG = "PostMatsRESTMethod";
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;
    private final URI matURI;

    /**
     * The URI is fixed at construction, so a malformed resource string fails here with
     * IllegalArgumentException rather than when the request is built. The headers and params lists
     * are stored as given.
     */
    PostCostMaterialsSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
        Log.v(TAG, "PostCostMaterialsSyncRESTMethod");
        mContext = context;
        mParams = params;
        mHeaders = headers;
        this.matURI = URI.create(mContext.getString(R.string.web_service_work_order_materials));
    }

    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.POST, matURI, mHeaders, mParams, null);
    }

    @Override
    protected RESTCostMaterialsList parseResponseBody(String responseBody) throws Exception {
        return new RESTCostMaterialsList(responseBody);
    }

    @Override
    protected Context getContext() {
        return mContext;
    }
}
