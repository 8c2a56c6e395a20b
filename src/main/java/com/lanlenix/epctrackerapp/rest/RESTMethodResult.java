package com.lanlenix.epctrackerapp.rest;

import com.lanlenix.epctrackerapp.rest.resource.IResource;

/**
 * Holds the outcome of one REST call. The status, message and resource are stored exactly as
 * given, with no checks.
 */
public class RESTMethodResult <T extends IResource>{

	public static final String TAG = "RESTMethodResult";
    
    
    private int mStatusCode;
    private String mStatusMsg;
    private T mResource;


    /**
     * Constructor
     */
    public RESTMethodResult(int status, String message, T resource) {
        this.mStatusCode = status;
        this.mStatusMsg = message;
        this.mResource = resource;
    }


    /**
     * Get status code
     * @return Status Code
     */
    public int getStatusCode() {
        return mStatusCode;
    }
    
    /**
     * Get status message
     * @return Status Message
     */
    public String getStatusMsg() {
        return mStatusMsg;
    }
    
    /**
     * Get resource
     * @return Resource
     */
    public T getResource() {
        return mResource;
    }
}
