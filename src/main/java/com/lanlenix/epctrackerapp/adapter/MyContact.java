package com.lanlenix.epctrackerapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.utils.ContactUtils;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clase que gestiona la cache de fotos de perfil de usuarios registrados con la app:
 * <li>Verifica si un usuario desconocido(no esta en la cache) tiene registrado una foto de perfil,
 * sino tiene, se usa una foto por defecto</li>
 * <li>Si un usuario ya se a sido identificado con una foto de perfil, pues se registra a la cache</li>
 * <li>Si un usuario a sido identificado como no tener foto de perfil por lo tanto se usa uno por defecto
 * tambien se registra a la cache</li>
 */
public class MyContact {

	private static final String TAG = "adapter.MyContact";
	public static final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
	public static final String ACCOUNT_ID = "sourceid"; //Account column ID rawContact
	public static final String CONTACT_ID = "_id";
	private static final String ACCOUNT_TYPE = "account_type";
	/**
	 * Static, so it is shared by every instance and kept until cleanContactCache is called. It is
	 * keyed by account id.
	 */
	private static Map<String, ContactProfile> mCacheImage = Collections.synchronizedMap(new HashMap<String, ContactProfile>());
	Context mContext;

	public MyContact(Context context) {
		mContext = context;
	}

	/**
	 * An entry whose profile_name equals its key is treated as not cached, so it is looked up
	 * again.
	 */
	public static boolean contains (String account_id) {
		ContactProfile cached_contact = mCacheImage.get(account_id);
		return (cached_contact != null) && !(cached_contact.profile_name.equals(account_id));
	}

	public static ContactProfile getCacheContact(String account_id) {
		if (contains(account_id)) {
			return mCacheImage.get(account_id);
		} else {
			return null;
		}
	}


	/**
	 * Fills in the photo and names from the first raw contact matching the account id and app
	 * account type. If nothing matches, the fields are left as they were.
	 */
	private void readContact(final ContactProfile contacto){
		Cursor mContactCursor = mContext.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,
				new String[] {DISPLAY_NAME ,"sync2", "contact_id"}, //Columnas que va a recuperar de la tabla contact
				ACCOUNT_ID + " = ? AND " + ACCOUNT_TYPE + " = ?", //Condiciones para filtrar los datos de un contact
				new String[] {contacto.idContact, "com.lanlenix.epctrackerapp"}, //Argumentos para especificar los datos a buscar
				null);

		if (mContactCursor != null && mContactCursor.moveToNext()) {

			String contact_id = mContactCursor.getString(
					mContactCursor.getColumnIndex("contact_id"));

			// Photo and names are only read when contact_id is positive.
			if (contact_id != null && Integer.parseInt(contact_id) > 0) {
				try {
					if(ContactUtils.getPhotoUri(mContext, Integer.parseInt(contact_id))!=null){
						Uri uri = ContactUtils.getPhotoUri(mContext, Integer.parseInt(contact_id));
						if (uri != null) {
							// If the photo stream is not found, the picture stays null and the
							// default drawable is used later.
							contacto.profile_picture = ContactUtils.readPhoto(mContext, uri);
						}
					}
					contacto.profile_name = mContactCursor.getString(
							mContactCursor.getColumnIndex(DISPLAY_NAME)); //DISPLAY_NAME es el nombre de una persona
					// Same format as the adapter's convertResultToString, with every space removed
					// after the "@".
					contacto.mentionName = "@" + mContactCursor.getString(mContactCursor.getColumnIndexOrThrow(MyContact.DISPLAY_NAME))
							.replace(" ", "");

				} catch (NumberFormatException | FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		if (mContactCursor != null) {
			mContactCursor.close();
		}
	}

	public ContactProfile getContacto(String idContact){

		//recuperando contacto de la cache
		if(contains(idContact)){
			return getCacheContact(idContact);
		}
		ContactProfile contacto = new ContactProfile();
		if(idContact!=null && !idContact.isEmpty()) {
			contacto.idContact = idContact;
			readContact(contacto);
			// A contact with no display name gets an empty name rather than null.
			if(contacto.profile_name==null || contacto.profile_name.isEmpty()) contacto.profile_name = "";
		}else{
			Log.d(TAG , "Verificar que el user_id tenga algun valor");
			contacto.profile_name = "";
		}

		if (contacto.profile_picture == null) {
			contacto.profile_picture = ContextCompat.getDrawable(mContext, R.drawable.default_profile);
		}
		// Profiles for a null or empty id keep idContact as "" and are never cached, nor is a contact not found
		// (no name yet), so it is looked up again once the phone's contacts have synced.
		if(!contacto.idContact.isEmpty() && !contacto.profile_name.isEmpty()) {
			mCacheImage.put(idContact, contacto);
		}
		return contacto;
	}

	public static void cleanContactCache () {
		mCacheImage.clear();
	}

	public static class ContactProfile {
		public Drawable profile_picture;
		public String profile_name;
		public String mentionName;
		public String idContact;

		public ContactProfile() {
			profile_picture = null;
			idContact = "";
		}
	}

	public static Cursor getRawContactCursorForParticipants(Context mContext, List<Long> filteredList) {
		// Long ids only produce digits and separators, for example [3, 7] becomes "(3, 7)". An
		// empty list would give "()", but the caller only passes lists with at least one id.
		String participantsIds = Arrays.toString(filteredList.toArray()).replace('[', '(').replace(']', ')');
		return mContext.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,
				new String[]{MyContact.DISPLAY_NAME, CONTACT_ID, MyContact.ACCOUNT_ID, "sync2", "contact_id"},
				MyContact.ACCOUNT_ID + " IN " + participantsIds + " AND " + MyContact.ACCOUNT_TYPE + " = ? AND " +ContactsContract.RawContacts.DELETED+" = ?",
				new String[]{"com.lanlenix.epctrackerapp", "0"}, //Argumentos para especificar los datos a buscar
				null);
	}
}
