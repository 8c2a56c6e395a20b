/*
 * Sends a POST with the caller's headers and form parameters to the URI in the
 * web_service_work_order_measures string resource, and wraps the reply text in a
 * RESTCostMeasuresList. The three overrides give AbstractRESTMethod its request, its parser and
 * its Context.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostMeasuresList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PostCostMeasuresSyncRESTMethod extends AbstractRESTMethod<RESTCostMeasuresList>{
    private static final String TAG = "PostMeasuresRESTMethod";
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;
    private final URI measuresURI;

    /**
     * The URI is parsed once here, so an invalid resource string makes URI.create throw
     * IllegalArgumentException at construction. The headers and params are kept by reference, not
     * copied.
     */
    PostCostMeasuresSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
        Log.v(TAG, "PostCostMaterialsSyncRESTMethod");
        mContext = context;
        mParams = params;
        mHeaders = headers;
        this.measuresURI = URI.create(mContext.getString(R.string.web_service_work_order_measures));
    }

    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.POST, measuresURI, mHeaders, mParams, null);
    }

    @Override
    protected RESTCostMeasuresList parseResponseBody(String responseBody) throws Exception {
        return new RESTCostMeasuresList(responseBody);
    }

    @Override
    protected Context getContext() {
        return mContext;
    }
}
