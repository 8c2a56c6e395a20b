/*
 * Turns a content-provider-style Uri plus an HTTP verb into the matching IRESTMethod object. One
 * shared instance, handed out by getInstance, builds a UriMatcher in its constructor that ties
 * each path under a single authority string to an integer code. getRestMethod matches the incoming
 * Uri, switches on that code, and creates a method object only when the verb is the one that path
 * supports. Each created object gets the stored Context and the caller's headers and parameters. A
 * path that doesn't match, or a verb the path doesn't support, gives null, so callers must check
 * the result before using it.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.util.Log;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class RESTMethodFactory {
	/**
	 * Log tag for the verbose trace lines written on every getInstance and getRestMethod call.
	 */
	public static final String TAG = "rest.RESTMethodFactory";
	
	/**
	 * Created on the first getInstance call and kept for the life of the process; only getInstance
	 * reads or writes it, under the class lock.
	 */
	private static RESTMethodFactory instance = null;
	
	/**
	 * The Context from the first getInstance call; later calls with another Context don't replace
	 * it. Every method object this factory builds receives this same Context.
	 */
	private Context mContext;
	
	/**
	 * Filled once in the constructor and only read afterwards, in getRestMethod.
	 */
	private UriMatcher uriMatcher;
	
	/**
	 * Match codes returned by uriMatcher.match and tested in the switch below. The numbers
	 * themselves carry no meaning, but they must all differ, and they must differ from
	 * UriMatcher.NO_MATCH (-1). Otherwise two paths would land in the same case, or an unknown
	 * path would look like a known one.
	 */
	private static final int ACTIVITY = 2;
	private static final int ACTIVITY_ID = 1;
    private static final int CONTACT = 3;
    private static final int INCIDENCE = 4;
    private static final int DOCUMENT_ACTIVITY = 5;
    private static final int DOCUMENT_INCIDENCE = 6;
    private static final int EMPLACEMENT = 7;
    private static final int DEPARTMENT = 8;
    private static final int INCIDENT_PARTICIPANTS = 9;
    private static final int PROJECT_STATUS = 10;
    private static final int PROJECT = 11;
    private static final int PROJECT_ID = 12;
    private static final int PROJECT_PARTICIPANTS = 13;
    private static final int ACTIVITY_COMMENT = 14;
    private static final int INCIDENT_COMMENT = 15;
    private static final int INCIDENT_ID = 16;
    private static final int CUSTOM_TILE = 17;
    private static final int ACTIVITY_PARTICIPANTS = 18;
    private static final int PENDING_MESSAGES = 19;
    private static final int EVENTS = 20;
    private static final int MENTIONS = 21;
    private static final int HIGHLIGHTS = 22;
    private static final int COMMENT_MENTIONS = 23;
    private static final int CHAT_MENTIONS = 24;
    private static final int RELATED_ACTIVITIES = 25;
    private static final int RELATED_INCIDENTS = 26;
    private static final int CHATS = 27;
    private static final int COST_ALLOCATIONS = 28;
    private static final int COST_PROVIDERS = 29;
    private static final int COST_MEASURES = 30;
    private static final int COST_SIGNATURES = 31;
    private static final int COST_PARTICIPANTS = 32;
    private static final int COST_WORK_ORDERS = 33;
    private static final int COST_MATERIALS = 34;
    private static final int COST_PERSONNEL = 35;
    private static final int COST_MACHINERY = 36;
    private static final int COST_ASSIGNED_MATERIALS = 37;
    private static final int COST_ASSIGNED_PERSONNEL = 38;
    private static final int COST_ASSIGNED_MACHINERY = 39;
    private static final int COST_NEW_WORK_ORDER = 40;
    private static final int COST_NEW_WORK_ORDER_PROJECT = 41;
    private static final int PROJECT_DOCUMENT_TAGS = 42;
    private static final int ACTIVITY_STATUS = 43;
	
	private RESTMethodFactory(Context context) {
		this.mContext = context;
		
		// NO_MATCH as the root code makes match() return -1 for any Uri that no addURI call
		// covers, which sends it to the default branch.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A Uri matches only if its authority equals this string exactly. "#" accepts one numeric
        // segment, so ".../ACTIVITY/42" gives ACTIVITY_ID, plain ".../ACTIVITY" gives ACTIVITY,
        // and ".../ACTIVITY/abc" gives no match.
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "ACTIVITY/#",
                ACTIVITY_ID);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "ACTIVITY",
                ACTIVITY);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "CONTACT",
                CONTACT);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "INCIDENCE",
                INCIDENCE);
        // Paths with two segments must match segment by segment, so a bare ".../DOCUMENT" is not
        // registered and gives no match.
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "DOCUMENT/ACTIVITY",
        		DOCUMENT_ACTIVITY);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "DOCUMENT/INCIDENCE",
        		DOCUMENT_INCIDENCE);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "EMPLACEMENT",
        		EMPLACEMENT);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "DEPARTMENT",
        		DEPARTMENT);
        // Segments are compared whole, so this path and the plain "PARTICIPANTS" path further down
        // map to different codes, even though one string starts with the other.
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "PARTICIPANTS_INCIDENCE",
        		INCIDENT_PARTICIPANTS);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "PROJECT",
                PROJECT);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "PROJECT/#",
                PROJECT_ID);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "PROJECT_STATUS",
                PROJECT_STATUS);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "PROJECT_PARTICIPANTS",
                PROJECT_PARTICIPANTS);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "ACTIVITY_COMMENT",
                ACTIVITY_COMMENT);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "INCIDENCE_COMMENT",
                INCIDENT_COMMENT);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "INCIDENCE/#",
                INCIDENT_ID);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "CUSTOM_TILES",
                CUSTOM_TILE);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "PARTICIPANTS_ACTIVITY",
                ACTIVITY_PARTICIPANTS);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "PENDING_MESSAGES",
                PENDING_MESSAGES);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "EVENTS",
                EVENTS);
        // From here the path strings don't always read like the constant names (for example
        // "MESSAGE" maps to CHATS), so look for a route by its path string, not by the constant.
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "MENT_DOCS",
                MENTIONS);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "ACTIVITY_HIGHLIGHTED",
                HIGHLIGHTS);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "MENT_COMS",
                COMMENT_MENTIONS);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "MENT_CHATS",
                CHAT_MENTIONS);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "REL_ACT",
                RELATED_ACTIVITIES);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "REL_INC",
                RELATED_INCIDENTS);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "MESSAGE",
                CHATS);
        // "WORK_ORDERS" and its two-segment children are separate routes, and the singular
        // "WORK_ORDER/..." paths below are different again; a Uri has to use the exact form
        // registered for the code it wants.
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "WORK_ORDERS",
                COST_WORK_ORDERS);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "WORK_ORDERS/MATERIALS",
                COST_ASSIGNED_MATERIALS);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "WORK_ORDERS/PERSONNEL",
                COST_ASSIGNED_PERSONNEL);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "WORK_ORDERS/MACHINERY",
                COST_ASSIGNED_MACHINERY);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "WORK_ORDERS/SIGNATURES",
                COST_SIGNATURES);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "MATERIALS",
                COST_MATERIALS);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "PERSONNEL",
                COST_PERSONNEL);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "MACHINERY",
                COST_MACHINERY);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "PROVIDERS",
                COST_PROVIDERS);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "ALLOCATIONS",
                COST_ALLOCATIONS);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "MEASURES",
                COST_MEASURES);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "PARTICIPANTS",
                COST_PARTICIPANTS);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "WORK_ORDER/NEW",
                COST_NEW_WORK_ORDER);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "WORK_ORDER/PROJECT",
                COST_NEW_WORK_ORDER_PROJECT);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "DOCUMENTTAGS",
                PROJECT_DOCUMENT_TAGS);
        uriMatcher.addURI("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", "ACTIVITY_STATUS",
                ACTIVITY_STATUS);
	}
	
	/**
	 * Synchronized so that two threads calling at the same time can't both see null and build two
	 * instances. The Context argument is used only on the first call.
	 */
	public static synchronized RESTMethodFactory getInstance(Context context) {
		Log.v(TAG, "getInstance");
		if (RESTMethodFactory.instance == null) {
			RESTMethodFactory.instance = new RESTMethodFactory(context);
		}
		
		return RESTMethodFactory.instance;
	}
	
	/**
	 * Picks the implementation in two steps: uriMatcher.match(uri) gives the route, then the verb
	 * test inside that route's case decides. Each call builds a new object; nothing is cached or
	 * reused between calls.
	 */
	public IRESTMethod getRestMethod(Uri uri, RESTMethods method, Map<String, List<String>> headers, 
			List<NameValuePair> parameters,	byte[] body) {
		Log.v(TAG, "getRestMethod");
		// Stays null unless a case below both matches the route and accepts the verb.
		IRESTMethod restMethod = null;
		
		// match() returns -1 for an unregistered Uri; every code registered in the constructor has
		// its own case below.
		switch(uriMatcher.match(uri)) {
        case ACTIVITY_ID:
        	// Only GET is handled for a single activity; POST, PUT or DELETE here leave the result
        	// null.
        	if(method == RESTMethods.GET) {
        		restMethod = new GetNewActivityRESTMethod(mContext, headers, parameters);
        	}
            break;
        // The only route that accepts two verbs: GET on ".../ACTIVITY" builds the list method,
        // POST builds the sync method, and PUT or DELETE give null.
        case ACTIVITY:
        	if(method == RESTMethods.GET) {
        		restMethod = new GetActivityListRESTMethod(mContext, headers, parameters);
        	}else if(method == RESTMethods.POST){
        		restMethod = new PostActivitySyncRESTMethod(mContext, headers, parameters);
        	}
            break;
        case CONTACT:
        	if(method == RESTMethods.GET) {
        		restMethod = new GetNewProjectRESTMethod(mContext, headers, parameters);
        	}
            break;
        // Only POST is handled on the incidence collection; a GET for one incidence goes through
        // the ".../INCIDENCE/#" route, INCIDENT_ID.
        case INCIDENCE:
        	if(method == RESTMethods.POST){
         		restMethod = new PostIncidentSyncRESTMethod(mContext, headers, parameters);
        	}
        	break;
        case DOCUMENT_ACTIVITY:
        	if(method == RESTMethods.POST){
         		restMethod = new PostActivityDocumentSyncRESTMethod(mContext, headers, parameters);
        	}
        	break;
        case DOCUMENT_INCIDENCE:
    		if(method == RESTMethods.POST){
     			restMethod = new PostIncidentDocumentSyncRESTMethod(mContext, headers, parameters);
    		}
            break;
        case EMPLACEMENT:
    		if(method == RESTMethods.POST){
     			restMethod = new PostEmplacementSyncRESTMethod(mContext, headers, parameters);
    		}
            break;
        case DEPARTMENT:
        	if(method == RESTMethods.POST){
         		restMethod = new PostDepartmentSyncRESTMethod(mContext, headers, parameters);
        	}
        	break;
        case INCIDENT_PARTICIPANTS:
        	if(method == RESTMethods.POST){
         		restMethod = new PostIncidentParticipantsSyncRESTMethod(mContext, headers, parameters);
        	}
        	break;
        case PROJECT_STATUS:
        	if(method == RESTMethods.POST){
         		restMethod = new PostProjectStatusSyncRESTMethod(mContext, headers, parameters);
        	}
        	break;
        // Like ACTIVITY, the project collection and its numeric-id form are separate routes: POST
        // is handled only on ".../PROJECT", and GET only on ".../PROJECT/#".
        case PROJECT:
        	if(method == RESTMethods.POST){
         		restMethod = new PostProjectSyncRESTMethod(mContext, headers, parameters);
        	}
        	break;
        case PROJECT_ID:
        	if(method == RESTMethods.GET) {
        		restMethod = new GetNewProjectRESTMethod(mContext, headers, parameters);
        	}
        	break;
        case PROJECT_PARTICIPANTS:
        	if(method == RESTMethods.POST){
         		restMethod = new PostProjectParticipantsSyncRESTMethod(mContext, headers, parameters);
        	}
        	break;
        case ACTIVITY_COMMENT:
    		if(method == RESTMethods.POST){
     			restMethod = new PostActivityCommentSyncRESTMethod(mContext, headers, parameters);
    		}
            break;
        case INCIDENT_COMMENT:
            if(method == RESTMethods.POST){
                restMethod = new PostIncidentCommentSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        // GET is the only verb handled on ".../INCIDENCE/#"; the numeric segment itself is not
        // passed to the method object here.
        case INCIDENT_ID:
            if(method == RESTMethods.GET) {
                restMethod = new GetNewIncidentRESTMethod(mContext, headers, parameters);
            }
            break;
        case CUSTOM_TILE:
            if(method == RESTMethods.POST){
                restMethod = new PostCustomTilesSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case ACTIVITY_PARTICIPANTS:
            if(method == RESTMethods.POST){
                restMethod = new PostActivityParticipantsSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case PENDING_MESSAGES:
            if(method == RESTMethods.POST){
                restMethod = new PostPendingMessagesSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case EVENTS:
        	if (method == RESTMethods.POST) {
        		restMethod = new PostEventSyncRESTMethod(mContext, headers, parameters);
        	}
        	break;
        case MENTIONS:
        	if (method == RESTMethods.POST) {
        		restMethod = new PostMentionsSyncRESTMethod(mContext, headers, parameters);
        	}
        	break;
        case HIGHLIGHTS:
            if (method == RESTMethods.POST) {
                restMethod = new PostHighlightedActivitiesSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case COMMENT_MENTIONS:
            if(method == RESTMethods.POST){
                restMethod = new PostMentionCommentsSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case CHAT_MENTIONS:
            if(method == RESTMethods.POST){
                restMethod = new PostChatMentionsSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case RELATED_ACTIVITIES:
            if(method == RESTMethods.POST){
                restMethod = new PostRelatedActivitiesSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case RELATED_INCIDENTS:
            if(method == RESTMethods.POST){
                restMethod = new PostRelatedIncidentsSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case CHATS:
            if(method == RESTMethods.POST){
                restMethod = new PostChatSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        // Every cost route from here down accepts only POST, and each builds its own sync class
        // from the same three arguments.
        case COST_ALLOCATIONS:
            if(method == RESTMethods.POST){
                restMethod = new PostCostAllocationsSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case COST_PROVIDERS:
            if(method == RESTMethods.POST){
                restMethod = new PostCostProvidersSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case COST_MEASURES:
            if(method == RESTMethods.POST){
                restMethod = new PostCostMeasuresSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case COST_SIGNATURES:
            if(method == RESTMethods.POST){
                restMethod = new PostCostSignaturesSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case COST_PARTICIPANTS:
            if(method == RESTMethods.POST){
                restMethod = new PostCostParticipantsSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case COST_WORK_ORDERS:
            if(method == RESTMethods.POST){
                restMethod = new PostCostWorkOrdersSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case COST_MATERIALS:
            if(method == RESTMethods.POST){
                restMethod = new PostCostMaterialsSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case COST_PERSONNEL:
            if(method == RESTMethods.POST){
                restMethod = new PostCostPersonnelSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case COST_MACHINERY:
            if(method == RESTMethods.POST){
                restMethod = new PostCostMachinerySyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case COST_ASSIGNED_MATERIALS:
            if(method == RESTMethods.POST){
                restMethod = new PostCostAssignedMaterialsSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case COST_ASSIGNED_PERSONNEL:
            if(method == RESTMethods.POST){
                restMethod = new PostCostAssignedPersonnelSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case COST_ASSIGNED_MACHINERY:
            if(method == RESTMethods.POST){
                restMethod = new PostCostAssignedMachinerySyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case COST_NEW_WORK_ORDER:
            if(method == RESTMethods.POST){
                restMethod = new PostCostNewWorkOrderSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case COST_NEW_WORK_ORDER_PROJECT:
            if(method == RESTMethods.POST){
                restMethod = new PostCostNewWorkOrderProjectSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case PROJECT_DOCUMENT_TAGS:
            if(method == RESTMethods.POST){
                restMethod = new PostProjectDocumentTagsSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        case ACTIVITY_STATUS:
            if(method == RESTMethods.POST){
                restMethod = new PostActivityStatusSyncRESTMethod(mContext, headers, parameters);
            }
            break;
        // Reached only for NO_MATCH, because every registered code has its own case; the result
        // stays null.
        default:
            break;
		}
		
		// Either a new method object or null; callers must handle null for unknown paths and for
		// verbs a path doesn't support.
		return restMethod;
	}
}
