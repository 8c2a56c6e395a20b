package com.lanlenix.epctrackerapp.adapter;

import android.provider.ContactsContract.Data;

/**
 * Column definitions for the raw service that is internal to the sync adapter framework.
 */
public class ContactSyncAdapterColumns {
	
    /**
     * Generic columns for use by sync adapters. For example, here's
     * the schema for a contact row:
     *
     *   RawContact.ACCOUNT_NAME (name of the account instance)
     *   + RawContact.ACOOUNT_TYPE (type of account)
     *   + Data.DATA_PID (ID in the context of the sync adapter)
     *   + Data.DATA_VERSION (version # for the data row)
     *   + Contacts.DIRTY (0/1 if raw contact needs to be synced)
     *   -------------------
     *   + Data.MIMETYPE (content type)
     *   + Data.DATA_SUMMARY (Used for contact status)
     *   + Data.DATA_DETAIL (Used to display package Info)
     *
     * Other generic columns are defined for specific data types below.
     */
	
	/**
	 * MIME type for the 'profile' entry in a contacts list.
	 */
	public static final String MIME_PROFILE = "vnd.android.cursor.item/vnd.samplesyncadapter.profile";
	
	/**
	 * MIME type for the 'role' entry in a contacts list.
	 */
	public static final String MIME_ROLE = "vnd.android.cursor.item/vnd.com.smm.epctracker.role";
	
	/**
	 * MIME type for the 'department' entry in a contacts list.
	 */
	public static final String MIME_DEPARTMENT = "vnd.android.cursor.item/vnd.com.smm.epctracker.department";

	
	/**
	 * Custom IM field used for Profile messages
	 */
	public static final String DATA_SUMMARY = Data.DATA2;
	
	/**
	 * Custom detail field used for Package Info
	 */
	public static final String DATA_DETAIL = Data.DATA3;
	
	/**
	 * Custom detail field used for RoleType.
	 */
	public static final String ROLE_NAME = Data.DATA4;
	
	/**
	 * Custom detail field used for Department.
	 */
	public static final String DEPARTMENT_NAME = Data.DATA5;

	/**
     * Custom detail field used as unique ID of the user that is not allowed to change here 
     */
    public static final String DATA_PID = Data.DATA1;



	
	/**
	 * Tiny col class to enforce not instantiating.
	 */
	private ContactSyncAdapterColumns() {}
}
