package com.lanlenix.epctrackerapp.rest;

import java.util.List;
import java.util.Map;

/**
 * Class to represent the response of a REST request.
 */
public class RESTResponse {
	
	/**
	 * -1 lies outside the HTTP status range of 100 to 599, so it cannot be mistaken for a real
	 * response code.
	 */
	public final static int NOT_LOGGED_RESPONSE = -1; // Not logged HTTP status
	
	private int mStatus; // HTTP status
	private byte[] mBody; // HTTP body
	private Map<String,List<String>> mHeaders; // HTTP headers
	
	/**
	 * Constructor of the RestResponse class.
	 * @param status Response code of the HTTP response.
	 * @param headers Response header
	 * @param body Response body
	 */
	protected RESTResponse(int status, Map<String, List<String>> headers, byte[] body) {
		// The values are stored as given. The setters below allow status, body and headers to be
		// replaced after construction.
		this.mStatus = status;
		this.mHeaders = headers;
		this.mBody = body;
	}
	
	/**
     * Get the response HTTP status.
     * 
     * @return Response HTTP status.
     */
	public int getStatus() {
		return this.mStatus;
	}
	
	/**
     * Set the response HTTP status.
     * 
     * @param status The new HTTP status.
     */
	public void setStatus(int status) {
		this.mStatus = status;
	}
	
	/**
     * Get the response HTTP body.
     * 
     * @return Response HTTP body.
     */
	public byte[] getBody() {
		return this.mBody;
	}
	
	/**
     * Set the response HTTP body.
     * 
     * @param body The new HTTP body.
     */
	public void setBody(byte[] body) {
		this.mBody = body;
	}
	
	/**
     * Get the response HTTP headers.
     * 
     * @return Response HTTP headers.
     */
	public Map<String, List<String>> getHeaders() {
		return this.mHeaders;
	}
	
	/**
     * Set the response HTTP headers.
     * 
     * @param headers The new HTTP headers.
     */
	public void setHeaders(Map<String, List<String>> headers) {
		this.mHeaders = headers;
	}
}
