package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.rest.resource.IResource;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

/**
 * Base class of the RESTMethods.
 * 
 * @param <T>
 *            {@link IResource} type that will be represent the response document
 */
public abstract class AbstractRESTMethod<T extends IResource> implements IRESTMethod<T> {

    /**
     * Response bodies are always decoded with this charset, whatever the server's headers declare.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    private static final String TAG = "AbstractRESTMethod";

    /**
     * Builds the request, sends it and turns the reply into a RESTMethodResult. Exceptions from
     * sending or from buildResult are caught below, so callers get a result object. Exceptions
     * from buildRequest are not caught and reach the caller.
     */
    @Override
    /**
     *  It performs a HTTP request
     */
    public RESTMethodResult<T> execute(Context context) {
    	RESTResponse response = null;
    	RESTMethodResult<T> methodResult = null;
    	Log.v(TAG, "execute");
    	
    	RESTRequest request = buildRequest();
    	
        requiresAuthorization();
    	
        try {
        	response = doRequest(request, context);
        	methodResult = buildResult(response);
        }
        catch(Exception ex) {
        	ex.printStackTrace();
        	// A null response makes buildResult return status -1 with an empty message and no
        	// resource.
        	methodResult = buildResult(null);
        }
        
        return methodResult;
    }

    /**
     * Convenience method that handles createion of RESTMethodResult objects.
     * 
     * @param response
     *            {@link RESTResponse} to be parsed.
     * @return {@link RESTMethodResult} object.
     */
    protected RESTMethodResult<T> buildResult(RESTResponse response) {
        T resource = null;
        String message = "";
        String encoding;
        // -1 marks a request that produced no response. The body is then never read, and the
        // result carries -1, an empty message and a null resource.
        int statusCode = response != null ? response.getStatus() : -1;
        if (statusCode != -1) {
            // The body is parsed whatever the HTTP status is, so parseResponseBody also receives
            // error bodies.
            try {
                encoding = getCharacterEncoding(response.getHeaders());
                
                resource = parseResponseBody(new String(response.getBody(), encoding));
            } catch (Exception e) {
                // 506 marks a body that could not be decoded or parsed. The exception message
                // becomes the result message and the resource stays null.
                statusCode = 506;
                message = e.getMessage();
            }
        }
        return new RESTMethodResult<T>(statusCode, message, resource);
    }

    /**
     * Convenience method that wrapps the call to RESTClient.
     * 
     * @param request
     *            {@link RESTRequest} object.
     * @return {@link RESTResponse} result of the request.
     * @throws IOException
     *             if there is an error communicating with the server.
     * @throws KeyManagementException
     *             if there is an error setting the trust in the HTTP transport layer.
     * @throws NoSuchAlgorithmException
     *             if there is an error setting the trust in the HTTP transport layer.
     * @throws KeyStoreException
     *             if there is an error setting the trust in the HTTP transport layer.
     * @throws CertificateException
     *             if there is an error loading the certificates.
     */
    private RESTResponse doRequest(RESTRequest request, Context context) throws CertificateException,
            NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
        // Each request uses a new RESTClient built from the given context.
        RESTResponse response = new RESTClient(context).execute(request, context);
        return response;
    }

    /**
     * Returns the character encoding used to read the response; always the default encoding.
     * 
     * @param headers
     *            response headers.
     * @return a {@code String} object with the current encoding.
     */
    private String getCharacterEncoding(Map<String, List<String>> headers) {
        String encoding;
        encoding = DEFAULT_ENCODING;
        return encoding;
    }

    /**
     * Builds the request based on the HTTP method and URI provided.
     * 
     * @return a newly built {@link RESTRequest} object.
     */
    protected abstract RESTRequest buildRequest();

    /**
     * Parses the response body from the server's answer.
     * 
     * @param response
     *            string representing the response body.
     * @return a specific {@link IResource} object representing the response from the server.
     */
    protected abstract T parseResponseBody(String response) throws Exception;

    /**
     * Defines whether this method requires the authentication. By default is FALSE so anonymous request will be allowed
     * to be processed.
     * 
     * @return true if the method requires authentication.
     */
    protected boolean requiresAuthorization() {
        return false;
    }
    
    protected abstract Context getContext();
}
