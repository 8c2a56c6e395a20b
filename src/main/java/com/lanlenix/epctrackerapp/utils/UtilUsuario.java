/*
 * Keeps the signed-in user in a static cache loaded from JSON stored in the app's shared
 * preferences, and derives the user's id, profile photo and @mention name from it. getUsuario
 * fills the cache, getIDUsuario reads the cache or parses the preferences without storing the
 * result, and cleanCurrentUser empties the cache so the next read reloads from preferences.
 */
package com.lanlenix.epctrackerapp.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Usuario;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase provee un m\u00e9todo para obtener el usuario actual que esta loggeado en el sistema
 * al cuan se le puede llamar desde cualquier Activity o fragment del aplicativo.
 * 
 */
public class UtilUsuario {
    /**
     * Usuario local para encapsular el usuario actualmente loggedo en el aplicativo
     */
    private static Usuario user = null;

    /**
     * M\u00e9todo para obtener el singleton del usuario loggeado en el apliacativo
     * @return Usuario Usuario loggeado
     * @param context Contexto desde donde se esta accediendo al metodo
     */
    public static Usuario getUsuario(Context context){

        // The cache counts as complete only once a profile image is set; until then the
        // preferences are parsed again on every call.
        if(user != null && user.getImagenPerfil() != null){
            return user;
        }else {
            JSONObject result = null;
            String imgLink = null;
            user = null;

            try{
                // When the preference is missing, the JSON "{}" is parsed instead.
                result = new JSONObject(context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER),
                        Context.MODE_PRIVATE).getString(context.getString(R.string.user_data_shared_pref),"{}"));
                user = new ObjectMapper().readValue( result.toString() , Usuario.class);
            }
            catch(IOException  e){
                e.printStackTrace();
            } catch (JSONException e) {
                Log.d("ooops!!", "El usuario est\ufffd en modo offline?. =>" + e.getMessage());
            }

            if(user != null){
                Cursor phones = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                        null, null, null, null);
                if (phones != null) {
                    // Every row of the device owner's profile is read, so the last row's thumbnail
                    // wins; with no rows the image stays null and the next call reloads
                    // everything.
                    while (phones.moveToNext()) {
                        imgLink = phones.getString(phones.getColumnIndexOrThrow(
                                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                    }
                    phones.close();
                    user.setImagenPerfil(imgLink);
                }
            }
        }
        return user;
    }

    public static long getIDUsuario(Context context) {
        // Uses the cache if present but never stores a freshly parsed user back into it.
        Usuario user = UtilUsuario.user;
        if(user == null){
            JSONObject result = null;
            try{
                result = new JSONObject(context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER),
                        Context.MODE_PRIVATE).getString(context.getString(R.string.user_data_shared_pref),"{}"));
                user = new ObjectMapper().readValue( result.toString() , Usuario.class);
            }
            catch(IOException  e){
                e.printStackTrace();
            } catch (JSONException e) {
                Log.d("ooops!!", "El usuario esta en modo offline?. =>" + e.getMessage());
            }
        }

        if(user != null && user.getIdUsuario() != null){
            return user.getIdUsuario();
        }else{
            // Returns -1 when there is no user or the user has no id.
            return -1;
        }
    }

    /**
     * After clearing, getUsuario reloads the user from preferences on its next call.
     */
    public static void cleanCurrentUser() {
        if(user != null)
            user = null;
    }
    public static String getOwnMentionName(
            Context context) {
        String mentionUserName = null;

        // getUsuario updates the static field, which the lines below then read.
        if (user == null) {
            getUsuario(context);
        }

        // Looks up this app's non-deleted raw contact whose source id equals the user id; without
        // a user or an id, no query runs.
        Cursor cur = (user == null || user.getIdUsuario() == null) ? null : context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY},
                ContactsContract.RawContacts.ACCOUNT_TYPE + " = '" + "com.lanlenix.epctrackerapp"
                        + "' and " + ContactsContract.RawContacts.DELETED + " <> 1 and "
                        + ContactsContract.RawContacts.SOURCE_ID + " = ? ",
                new String[]{user.getIdUsuario().toString()}, null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                // Uses the display name with spaces removed, so "A B" becomes "@AB".
                mentionUserName = "@" + cur.getString(cur.getColumnIndexOrThrow(
                        ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY))
                        .replace(" ", "");
            }
            cur.close();
        }

        // The fallback joins the first name and surnames with all spaces removed; if either is
        // missing, a fixed string is returned.
        if (mentionUserName == null && user != null && user.getNombre() != null && user.getApellidos() != null) {
            mentionUserName = "@" + user.getNombre().replace(" ", "")
                    + user.getApellidos().replace(" ", "");
        } else if (mentionUserName == null) {
            mentionUserName = "#$##";
        }

        return mentionUserName;
    }
}
