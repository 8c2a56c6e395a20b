/*
 * Sends a POST with the caller's headers and form parameters to the URI in the
 * web_service_work_order_personnel string resource, and wraps the reply text in a
 * RESTCostPersonnelList. The three overrides give AbstractRESTMethod its request, its parser and
 * its Context.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostPersonnelList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PostCostPersonnelSyncRESTMethod extends AbstractRESTMethod<RESTCostPersonnelList>{
    private static final String TAG = "PostCostPersRESTMethod";
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;
    private final URI personnelURI;

    /**
     * The URI is fixed at construction, so a malformed resource string fails here with
     * IllegalArgumentException rather than at request time. The headers and params lists are
     * stored as given.
     */
    PostCostPersonnelSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
        Log.v(TAG, "PostCostMaterialsSyncRESTMethod");
        mContext = context;
        mParams = params;
        mHeaders = headers;
        this.personnelURI = URI.create(mContext.getString(R.string.web_service_work_order_personnel));
    }

    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.POST, personnelURI, mHeaders, mParams, null);
    }

    @Override
    protected RESTCostPersonnelList parseResponseBody(String responseBody) throws Exception {
        return new RESTCostPersonnelList(responseBody);
    }

    @Override
    protected Context getContext() {
        return mContext;
    }
}
