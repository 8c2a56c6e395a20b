/*
 * Wraps one activity as a JSON object and exposes its fields through getters that read the object
 * again on every call. Id, title, description and the two dates are top-level values. Location,
 * department, status, creator and responsible are nested objects, and only one inner field is
 * taken from each. Each getter catches JSONException, prints the stack trace and returns a
 * fallback instead of throwing, so callers must check for -1 or null.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

	//* Representa una Actividad devuelta por REST
	 
public class RESTActivity implements IResource  {
	private static final String TAG = RESTActivity.class.getSimpleName();
	
	/**
	 * Keys of the top-level activity object; ID_KEY is also reused as the inner key of the nested
	 * status object.
	 */
	private static final String ID_KEY = "id";
    private static final String TITLE_KEY = "title";
    private static final String DESCRIPTION_KEY = "description";
    private static final String LOCATION_KEY = "location";
    private static final String DEPARTMENT_KEY = "department";
    private static final String DATEINI_KEY = "dateIni";
    private static final String DATEEND_KEY = "dateEnd";
    private static final String STATUS_KEY = "status";
    private static final String CREATOR_KEY = "creator";
    private static final String RESPONSIBLE_KEY = "responsible";
	
	/**
	 * Stored as given and read lazily. A null here fails only when a getter is first called, with
	 * a NullPointerException, because the getters catch only JSONException.
	 */
	private JSONObject mActivityData;
	
	public RESTActivity(JSONObject actData) {
		Log.v(TAG, "RESTActivity");
		mActivityData = actData;
	}
	
	public long getActivityId() {
		long activityId;
		try {
			activityId = mActivityData.getLong(ID_KEY);
		} catch (JSONException e) {
			// -1 marks an id that is missing or cannot be read as a number, so a caller cannot
			// tell it apart from a real id of -1.
			activityId = -1;
			e.printStackTrace();
		}
		return activityId;
	}
	
	public String getActivityTitle() {
		String activityTitle;
		try {
			activityTitle = mActivityData.getString(TITLE_KEY);
		} catch (JSONException e) {
			activityTitle = null;
			e.printStackTrace();
		}
		return activityTitle;
	}
	
	public String getActivityDescription() {
		String activityDesc;
		try {
			activityDesc = mActivityData.getString(DESCRIPTION_KEY); 
		} catch (JSONException e) {
			activityDesc = null;
			e.printStackTrace();
		}
		return activityDesc;
	}
	
	public String getActivityDateBegin() {
		String activityDateBegin;
		try {
			activityDateBegin = mActivityData.getString(DATEINI_KEY);
		} catch (JSONException e) {
			activityDateBegin = null;
			e.printStackTrace();
		}
		return activityDateBegin;
	}
	
	public String getActivityDateEnd() {
		String activityDateEnd;
		try {
			activityDateEnd = mActivityData.getString(DATEEND_KEY); 
		} catch (JSONException e) {
			activityDateEnd = null;
			e.printStackTrace();
		}
		return activityDateEnd;
	}
	
	/**
	 * Location must be a nested object with a description field; if either is absent, the result
	 * is null.
	 */
	public String getActivityLocation() {
		String activityLocation;
		try {
			activityLocation = mActivityData.getJSONObject(LOCATION_KEY).getString("description");
		} catch (JSONException e) {
			activityLocation = null;
			e.printStackTrace();
		}
		return activityLocation;
	}
	
	public String getActivityDepartment() {
		String activityDept;
		try {
			activityDept = mActivityData.getJSONObject(DEPARTMENT_KEY).getString("description");
		} catch (JSONException e) {
			activityDept = null;
			e.printStackTrace();
		}
		return activityDept;
	}
	
	/**
	 * Returns the id of the nested status object as a string, not the status name.
	 */
	public String getActivityStatus() {
		String activityStatus;
		try {
			activityStatus = mActivityData.getJSONObject(STATUS_KEY).getString(ID_KEY);
		} catch (JSONException e) {
			activityStatus = null;
			e.printStackTrace();
		}
		return activityStatus;
	}
	
	public String getActivityStatusDesc() {
		String activityStatusDesc;
		try {
			// Reads the inner key nombre of the same status object; this key, unlike the others,
			// has no constant.
			activityStatusDesc = mActivityData.getJSONObject(STATUS_KEY).getString("nombre");
		} catch (JSONException e) {
			activityStatusDesc = null;
			e.printStackTrace();
		}
		return activityStatusDesc;
	}
	
	public String getActivityCreator() {
		String activityCreator;
		try {
			// Creator and responsible are both nested user objects, and only their username is
			// returned.
			activityCreator = mActivityData.getJSONObject(CREATOR_KEY).getString("username");
		} catch (JSONException e) {
			activityCreator = null;
			e.printStackTrace();
		}
		return activityCreator;
	}
	
	public String getActivityResponsible() {
		String activityResp;
		try {
			activityResp = mActivityData.getJSONObject(RESPONSIBLE_KEY).getString("username");
		} catch (JSONException e) {
			activityResp = null;
			e.printStackTrace();
		}
		return activityResp;
	}
}
