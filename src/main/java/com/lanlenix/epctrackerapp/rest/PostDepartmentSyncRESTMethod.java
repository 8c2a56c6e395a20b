/*
 * Sends a POST with the caller's headers and form parameters to the URI in the
 * web_service_department_sync string resource, and wraps the reply text in a RESTDepartmentList.
 * The three overrides give AbstractRESTMethod its request, its parser and its Context.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTDepartmentList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PostDepartmentSyncRESTMethod extends AbstractRESTMethod<RESTDepartmentList> {
    private static final String TAG = "PostDepSyncRESTMethod";
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;
    private final URI deparmentUri;

    /**
     * Unlike the constructors of its sibling classes, this one is public, so code outside this
     * package can create the method. A malformed URI string throws IllegalArgumentException here.
     */
    public PostDepartmentSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
        Log.v(TAG, "PostDepartmentSyncRESTMethod");
        mContext = context;
        mParams = params;
        mHeaders = headers;
        this.deparmentUri = URI.create(mContext.getString(R.string.web_service_department_sync));
    }

    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.POST, deparmentUri, mHeaders, mParams, null);
    }

    @Override
    protected RESTDepartmentList parseResponseBody(String responseBody) throws Exception {
        return new RESTDepartmentList(responseBody);
    }

    @Override
    protected Context getContext() {
        return mContext;
    }
}
