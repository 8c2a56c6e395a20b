/*
 * Sends a POST with the caller's headers and form parameters to the URI in the
 * web_service_work_order_participants string resource, and wraps the reply text in a
 * RESTCostParticipantsList. The three overrides give AbstractRESTMethod its request, its parser
 * and its Context.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostParticipantsList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PostCostParticipantsSyncRESTMethod extends AbstractRESTMethod<RESTCostParticipantsList>{
    private static final String TAG = "PostCostPartRESTMethod";
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;
    private final URI partURI;

    /**
     * The constructor is package-private, so only classes in this package can create it. A null
     * context throws NullPointerException at getString, and a malformed URI string throws
     * IllegalArgumentException.
     */
    PostCostParticipantsSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
        Log.v(TAG, "PostCostMaterialsSyncRESTMethod");
        mContext = context;
        mParams = params;
        mHeaders = headers;
        this.partURI = URI.create(mContext.getString(R.string.web_service_work_order_participants));
    }

    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.POST, partURI, mHeaders, mParams, null);
    }

    @Override
    protected RESTCostParticipantsList parseResponseBody(String responseBody) throws Exception {
        return new RESTCostParticipantsList(responseBody);
    }

    @Override
    protected Context getContext() {
        return mContext;
    }
}
