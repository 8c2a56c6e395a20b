package com.lanlenix.epctrackerapp.rest;

import android.content.Context;

import com.lanlenix.epctrackerapp.rest.resource.IResource;

/**
 * Base interface for all the REST methods of this application.
 * 
 * @param <T>
 *            {@link IResource} object that will represent the response of the request.
 */
public interface IRESTMethod<T extends IResource> {

    /**
     * Performs the action defined by the method.
     * 
     * @param context
     *            Android context used to retrieved the associated data.
     * @return a {@link RESTMethodResult} object that will hold the answer retrieved from the server.
     */
    public RESTMethodResult<T> execute(Context context);

}
