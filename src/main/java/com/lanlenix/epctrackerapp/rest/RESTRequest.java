package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Class to represent a RESTRequest in HTTP.
 */
public class RESTRequest {
	
	/**
	 * Log tag for this class.
	 */
	public static final String TAG = "RESTRequest";
	
	private Context mContext; // Context 
	private RESTMethods mMethod; // HTTP method of the request
	private URI mRequestUri; // URL of the request
	private Map<String, List<String>> mHeaders; // Headers of the request, if needed
	private byte[] mBody; // Body of the request 
	private List<NameValuePair> mParameters; // Query parameter of the request
	
	/**
	 * Constructor of the RestRequest class.
	 * 
	 * @param context Context of the request
	 * @param method HTTP method of the request
	 * @param requestUri URL of the request
	 * @param headers Headers of the request, if needed
	 * @param parameters Query parameter of the request
	 * @param body Body of the request
	 */
	public RESTRequest(Context context, RESTMethods method, URI requestUri, Map<String, List<String>> headers, List<NameValuePair> parameters, byte[] body) {
		// The arguments are stored by reference, not copied. Changes the caller later makes to
		// headers, parameters or body are therefore visible through the getters.
		Log.v(TAG, "RESTRequest");
		
		
		this.mMethod = method;
		this.mRequestUri = requestUri;
		this.mHeaders = headers;
		this.mBody = body;
		this.mParameters = parameters;
		this.mContext = context;
	}
	
	/**
     * Get the request context.
     * 
     * @return Request context
     */
	public Context getContext() {
		return this.mContext;
	}
	
	/**
     * Get the request HTTP method.
     * 
     * @return HTTP method
     */
	public RESTMethods getMethod() {
		return this.mMethod;
	}
	
	/**
     * Get the request URI.
     * 
     * @return Request URI
     */
	public URI getRequestUri() {
		return this.mRequestUri;
	}
	
	/**
     * Get the request headers.
     * 
     * @return Request headers
     */
	public Map<String, List<String>> getHeaders() {
		// May be null until addHeader is called.
		return this.mHeaders;
	}
	
	/**
     * Get the request body.
     * 
     * @return Request body
     */
	public byte[] getBody() {
		return this.mBody;
	}
	
	/**
     * Get the query parameters.
     * 
     * @return Query parameters
     */
	public List<NameValuePair> getParameters() {
		return this.mParameters;
	}

	/**
	 * Add a header the request.
	 * @param key Header key
	 * @param values Header values
	 */
	public void addHeader(String key, List<String> values) {
		Log.v(TAG, "addHeader");
		// The map is created lazily, so a request built with null headers still accepts headers.
		if (this.mHeaders == null) {
			// If no headers are present at the moment, create the headers map
			this.mHeaders = new HashMap<String, List<String>>();
		}
		// Add the header to the map
		this.mHeaders.put(key, values);
	}
}
