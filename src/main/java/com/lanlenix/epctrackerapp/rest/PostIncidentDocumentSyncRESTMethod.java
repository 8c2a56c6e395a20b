/*
 * Posts the incident document sync request and parses the reply into a RESTIncidentDocumentList.
 * The endpoint comes from a string resource in both constructors. Headers and parameters are set
 * only by the three-argument one. buildRequest turns these fields into a POST RESTRequest.
 * parseResponseBody logs the response and hands it to the list resource.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTIncidentDocumentList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * This class implements the invocation of the Activity Document Sync  REST service and
 * handles the response from the server
 *
 */
public class PostIncidentDocumentSyncRESTMethod extends AbstractRESTMethod<RESTIncidentDocumentList> {

	private static final String TAG = "PostDocRESTMethod";
	/**
	 * This field is final and assigned in both constructors, so every instance has its endpoint
	 * before any request is built.
	 */
	private final URI mSyncDocumentUri;
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;

	/**
	 * Context-only form: the header and parameter fields remain null.
	 */
	public PostIncidentDocumentSyncRESTMethod(Context context) {
		Log.v(TAG, "PostDocumentSyncRESTMethod");
		mContext = context;
		mSyncDocumentUri= URI.create(mContext.getString(R.string.web_service_incidence_documents_sync));
	}
	
	public PostIncidentDocumentSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params){
		Log.v(TAG, "PostDocumentSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params)");
		Log.d(TAG, "PostDocumentSyncRESTMethod: params = " + params);
		mContext = context;
		mParams = params;
		mHeaders = headers;
		mSyncDocumentUri= URI.create(mContext.getString(R.string.web_service_incidence_documents_sync));
	}
	
	@Override
	protected Context getContext() {
		return mContext;
	}

	@Override
	protected RESTRequest buildRequest() {
		return (new RESTRequest(mContext, RESTMethods.POST, mSyncDocumentUri, mHeaders, mParams, null)); 
	}
	
	@Override
	protected RESTIncidentDocumentList parseResponseBody(String result) {
		Log.d(TAG, "parseResponseBody: result = " + result);
		return (new RESTIncidentDocumentList(result));
	}

	
	/**
	 * Public accessor for the endpoint that needs no request to be sent. It returns the same final
	 * URI that buildRequest posts to.
	 */
	public URI getSyncDocumentUri() {
		return mSyncDocumentUri;
	}
	
}
