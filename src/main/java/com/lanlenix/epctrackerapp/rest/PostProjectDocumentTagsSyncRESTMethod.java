/*
 * Posts the project document tags sync request and parses the reply into a
 * RESTProjectDocumentTagList. The constructor reads the endpoint from a string resource and stores
 * headers and parameters. buildRequest sends these as a POST RESTRequest, and parseResponseBody
 * wraps the raw text in the list resource.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.rest.resource.RESTProjectDocumentTagList;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * This class implements the invocation of the project document tags sync REST service and
 * handles the response from the server
 *
 */
public class PostProjectDocumentTagsSyncRESTMethod extends AbstractRESTMethod<RESTProjectDocumentTagList> {

	/**
	 * The same tag string is used by PostProjectParticipantsSyncRESTMethod and
	 * PostProjectStatusSyncRESTMethod, so a logcat filter on it shows lines from all three classes
	 * together.
	 */
	private static final String TAG = "PostProjPartRESTMethod";
	private final URI projectDocTagsUri;
	private Context mContext;
	private List<NameValuePair> mParams;
	private Map<String, List<String>> mHeaders;
	
	public PostProjectDocumentTagsSyncRESTMethod(Context context, Map<String, List<String>> headers, List<NameValuePair> params){
		Log.v(TAG, "PostProjectParticipantsSyncRESTMethod");
		mContext = context;
		mParams = params;
		mHeaders = headers;
		projectDocTagsUri = URI.create(mContext.getString(R.string.web_service_project_document_tags_sync));
	}
	
	@Override
	protected RESTRequest buildRequest() {
		
		return (new RESTRequest(mContext, RESTMethods.POST, projectDocTagsUri, mHeaders, mParams, null)); 
	}

	@Override
	protected RESTProjectDocumentTagList parseResponseBody(String result) throws Exception {
		
		return (new RESTProjectDocumentTagList(result));
	}
	
	protected Context getContext(){
		return mContext;
	}

}
