/*
 * Sends a POST with the caller's headers and form parameters to the URI in the
 * web_service_tile_sync string resource, and wraps the reply text in a RESTTileList. The class
 * itself is package-private, so only code in this package can use it.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTTileList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

class PostCustomTilesSyncRESTMethod extends AbstractRESTMethod<RESTTileList> {
    private static final String TAG = "PostTilesSyncRESTMethod";
    private Context mContext;
    private List<NameValuePair> mParams;
    private Map<String, List<String>> mHeaders;
    private final URI tileUri;

    /**
     * The URI is parsed once here, so an invalid resource string makes URI.create throw
     * IllegalArgumentException at construction. The headers and params are kept by reference.
     */
    PostCustomTilesSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params) {
        Log.v(TAG, "PostCustomTilesSyncRESTMethod");
        mContext = context;
        mParams = params;
        mHeaders = headers;
        this.tileUri = URI.create(mContext.getString(R.string.web_service_tile_sync));
    }

    @Override
    protected RESTRequest buildRequest() {
        return new RESTRequest(mContext, RESTMethods.POST, tileUri, mHeaders, mParams, null);
    }

    @Override
    protected RESTTileList parseResponseBody(String responseBody) throws Exception {
        return new RESTTileList(responseBody);
    }

    @Override
    protected Context getContext() {
        return mContext;
    }
}
