/*
 * Builds the settings screen from R.xml.preferences and reacts when the user changes options.
 * onCreate looks up the preferences and attaches click handlers for the contact email and the help
 * guide. Between onResume and onPause the fragment listens on the default SharedPreferences, and
 * onSharedPreferenceChanged dispatches by key to helpers. These helpers rewrite summaries, stop or
 * restart the XMPP service, or delete confirmed documents. The ringtone summary is handled
 * separately through the per-preference onPreferenceChange callback. refresh() can be called later
 * to reload the active-projects list and repeat the action-bar setup.
 */
package com.lanlenix.epctrackerapp.config;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanlenix.epctrackerapp.ActivityHelp;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.io.TalkSmackAPI;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.services.XMPPService;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

public class PreferencesApplication extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener{

    // ------------------------------------------------------------------------
    // Variables (miembros) de la Clase:
    private final static String TAG = "PreferencesApplication";

    /**
     * Keys shared by findPreference and SharedPreferences lookups; each must match the android:key
     * of its entry in R.xml.preferences, or findPreference returns null and the switch in
     * onSharedPreferenceChanged never matches.
     */
    public static final String CONTACT_US = "contact_epctracker_preferences",
            FLIGHT_MODE = "pref_connection_flight_mode",
            NOTIFICATION_SHOW = "pref_toggle_notification_key",
            NOTIFICATION_LED = "pref_toggle_led_key",
            NOTIFICATION_TONE = "notification_tone",
            FILE_TRANSFER_QUALITY_IMG = "pref_quality_img_key",
            FILE_TRANSFER_QUALITY_VIDEO = "pref_quality_video_key",
            FILE_TRANSFER_CONNECTION = "connection_document_key",
            AUTO_DELETE_FILES = "pref_auto_delete_files",
            ACTIVE_PROJECTS = "active_projects",
            NOTIFICATION_VIBRATE = "pref_toggle_vibration_key";

    /**
     * Preference handles looked up once in onCreate; the three summary helpers null-check their
     * handle before writing to it.
     */
    private Preference mCalidadIMG;
    private Preference mCalidadVideo;
    private Preference mConexionSeleccionada;
    private Preference mFlightPreference;
    private Preference mNotificationRingtone;
    private Preference mGuideUserStarted;
    private Preference mDeletePreference;
    private Preference mContactPreference;


    // ------------------------------------------------------------------------
    // Metodos para la manipulacion del Activity:

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate");
        // The XML must be inflated before any findPreference call below, since the lookups only
        // search preferences already added to this fragment.
        addPreferencesFromResource(R.xml.preferences);

        mNotificationRingtone = findPreference(NOTIFICATION_TONE);

        // onPreferenceChange runs before the new value is stored, so updateRingtone receives the
        // incoming value directly instead of reading SharedPreferences.
        if(mNotificationRingtone!=null)
            mNotificationRingtone.setOnPreferenceChangeListener(this);

        mCalidadIMG = findPreference(FILE_TRANSFER_QUALITY_IMG);
        mCalidadVideo = findPreference(FILE_TRANSFER_QUALITY_VIDEO);
        mConexionSeleccionada = findPreference(FILE_TRANSFER_CONNECTION);
        mFlightPreference = findPreference(FLIGHT_MODE);
        mDeletePreference = findPreference(AUTO_DELETE_FILES);

        mContactPreference = findPreference(CONTACT_US);
        // Each part of the mailto URI is passed through Uri.encode so spaces, ampersands or
        // question marks in the translated subject and body cannot break the query string. The
        // body is filled with the current username and the name from getDeviceName.
        mContactPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                String uriText = "mailto:" + Uri.encode("support@mail.example") +
                        "?subject=" + Uri.encode(getString(R.string.report_a_problem_subject)) +
                        "&body=" + Uri.encode(getString(R.string.report_a_problem_body, UtilUsuario.getUsuario(getActivity()).getUsername(), getDeviceName()));
                emailIntent.setData(Uri.parse(uriText));
                // The chooser lets the user pick the mail app; returning true marks the click as
                // handled.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                return true;
            }
        });

        mGuideUserStarted = findPreference("guide_user_started_preference");
        mGuideUserStarted.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent i = new Intent(getActivity(), ActivityHelp.class);
                startActivity(i);
                return true;
            }
        });

        //agregar el actionbar de "bandera"
        setHasOptionsMenu(true);

        // The title and navigation mode are set again in refresh(), so a change here should be
        // mirrored there.
        ActionBar ab = getActivity().getActionBar();
        if (ab != null) {
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            // Show the title on actionbar
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.app_name);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here and removal in onPause must stay paired, so stored changes only
        // trigger service restarts or file deletion while this screen is in the foreground.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
    }


    // ------------------------------------------------------------------------
    // Clase principal:

    /**
     * <p>
     * Se encarga de actualizar el sumario de la opción "Calidad de Imagen" según el valor
     * elegido por el usuario
     * </p>
     */
    private void actualizarIMGSummary(){
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(getActivity());
        // "100" is the fallback when nothing is stored yet. The value and title arrays are
        // parallel: if the stored value equals valoresList[2], the loop stops at posicion 2 and
        // the summary shows titlesList[2]. Only onSharedPreferenceChanged calls this, so the
        // summary is rewritten after the user changes the option.
        String valor = sp.getString(FILE_TRANSFER_QUALITY_IMG, "100");
        String[] valoresList= getActivity().getResources().getStringArray(R.array.quality_img_value_list_preference);
        String[] titlesList= getActivity().getResources().getStringArray(R.array.quality_img_title_list_preference);
        int posicion=0;
        while(posicion< valoresList.length){
            if(valor.equals(valoresList[posicion]))
                break;
            posicion++;
        }
        String titulo = titlesList[posicion];
        //Actualizando el campo:
        if(mCalidadIMG==null)
            Log.d(TAG, "mCalidadIMG es NULO");
        else{
            if(titulo!=null)
                mCalidadIMG.setSummary(getActivity().getString(R.string.adjunto_settings_file_transfer_summary, titulo));
        }
    }

    /**
     * <p>
     * Se encarga de actualizar el sumario de la opción "Calidad de Video" según el valor
     * elegido por el usuario
     * </p>
     */
    private void actualizarVIDEOSummary(){
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Same lookup as the image summary, with "0" as the fallback and the video value/title
        // arrays, which must also be parallel.
        String valor = sp.getString(FILE_TRANSFER_QUALITY_VIDEO, "0");
        String[] valoresList= getActivity().getResources().getStringArray(R.array.quality_video_value_list_preference);
        String[] titlesList= getActivity().getResources().getStringArray(R.array.quality_video_title_list_preference);
        int posicion=0;
        while(posicion< valoresList.length){
            if(valor.equals(valoresList[posicion]))
                break;
            posicion++;
        }
        String titulo = titlesList[posicion];
        //Actualizando el campo:
        if(mCalidadVideo==null)
            Log.d(TAG, "mCalidadVideo es NULO");
        else{
            if(titulo!=null)
                mCalidadVideo.setSummary(getActivity().getString(R.string.adjunto_settings_file_transfer_summary, titulo));
        }
    }

    /**
     * <p>
     * Se encarga de actualizar el sumario de la opción "conexion utilizada" según el valor
     * elegido por el usuario
     * </p>
     */
    private void actualizarCONNECTIONSummary(){
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Same lookup again with "1" as the fallback; the connections_values and connections
        // arrays must share positions.
        String valor = sp.getString(FILE_TRANSFER_CONNECTION, "1");
        String[] valoresList= getActivity().getResources().getStringArray(R.array.connections_values);
        String[] titlesList= getActivity().getResources().getStringArray(R.array.connections);
        int posicion=0;
        while(posicion< valoresList.length){
            if(valor.equals(valoresList[posicion]))
                break;
            posicion++;
        }
        String titulo = titlesList[posicion];
        //Actualizando el campo:
        if(mConexionSeleccionada==null)
            Log.d(TAG, "mCalidadVideo es NULO");
        else{
            if(titulo!=null)
                mConexionSeleccionada.setSummary(getActivity().getString(R.string.adjunto_settings_file_wifi_3g_summary, titulo));
        }
    }

    /**
     * <p>
     * Borra los documentos confirmados si el borrado automatico esta activo
     * </p>
     */
    private void actualizarAutoDeleteFiles(){
        //Leer el valor verdadero o falso
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Only a switch to true triggers the deletion, and it happens at the moment of enabling;
        // switching the option off deletes nothing.
        boolean autoDelete = sp.getBoolean(AUTO_DELETE_FILES, false);

        if(autoDelete){
            //llamado a borrado de archivos
            DocumentUtils.removeAllConfirmedDocuments(getActivity());
        }
    }

    /**
     * <p>
     * Actualiza el estado de la conexion segun sea el requerimiento del usuario
     * </p>
     */
    private void actualizarFlightMode() {
        //Leer el valor verdadero o falso
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both branches send the same boot action to XMPPService and differ only in the command
        // extra: "stopXMPP" when flight mode turns on, "connectivity_on" when it turns off.
        boolean flightConfig = sp.getBoolean(FLIGHT_MODE, false);

        if(flightConfig){
            //Soy Verdadero
            //Actualizando el estado de la conexion segun corresponda...
            Intent xmppIntent = new Intent(getActivity()
                    , XMPPService.class);
            xmppIntent.setAction(getString(R.string.bootAction));
            xmppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            xmppIntent.putExtra(getString(R.string.actionXMPP), 
            		"stopXMPP");
            getActivity().startService(xmppIntent);
        }else{
            Intent xmppIntent = new Intent(getActivity(), XMPPService.class);
            xmppIntent.setAction(getString(R.string.bootAction));
            xmppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            xmppIntent.putExtra(getString(R.string.actionXMPP),
            		"connectivity_on");
            getActivity().startService(xmppIntent);
            // startService returns without waiting for the service, so the connection-time refresh
            // and the full sync request are issued before the reconnection has necessarily
            // finished.
            TalkSmackAPI.refreshConnectionTime();
            //Sync all
            EPCTrackerServiceHelper.getInstance(getActivity()).
            	getAllSync();     
        }
    }


    // ------------------------------------------------------------------------
    // Metodos Obligatorios:

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        Log.v(TAG, "onSharedPreferenceChanged");
        Log.d(TAG, "key = " + key);
        // Only these five keys cause work; other keys, such as the notification toggles, are just
        // logged. The ringtone is handled in onPreferenceChange instead.
        switch (key) {
            //Si se cambia alguna de las siguientes opciones:
            case PreferencesApplication.FILE_TRANSFER_QUALITY_IMG:
                actualizarIMGSummary();
                break;
            case PreferencesApplication.FILE_TRANSFER_QUALITY_VIDEO:
                actualizarVIDEOSummary();
                break;
            case PreferencesApplication.FILE_TRANSFER_CONNECTION:
                actualizarCONNECTIONSummary();
                break;
            case PreferencesApplication.FLIGHT_MODE:
                actualizarFlightMode();
                break;
            case PreferencesApplication.AUTO_DELETE_FILES:
                actualizarAutoDeleteFiles();
                break;
            default:
                Log.d(TAG, "No conozco otra preferencia :P");
                break;
        }
    }

    /**
     * Updates the summary on the notification_tone Preference.
     * @param value the value stored in the preference.
     */
    protected void updateRingtone(Object value) {
        Log.d(TAG, "updateRingtone: " + value);
        // A null value shows the title of the system default notification sound, an empty string
        // shows no_ringtone, and any other value is parsed as a URI and looked up. A URI that
        // resolves to no ringtone also falls back to no_ringtone. The value is cast to String, so
        // a non-String value would throw here.
        if (value == null) {
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION);
            Ringtone defaultRingtone = RingtoneManager.getRingtone(getActivity(),
                    defaultRingtoneUri);
            if (defaultRingtone != null) {
                mNotificationRingtone.setSummary(
                        defaultRingtone.getTitle(getActivity()));
            } else {
                mNotificationRingtone.setSummary(R.string.no_ringtone);
            }
        } else if (((String) value).equals("")) {
            mNotificationRingtone.setSummary(R.string.no_ringtone);
        } else {
            Uri ringtoneUri = Uri.parse((String) value);
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(),
                    ringtoneUri);
            if (ringtone != null) {
                mNotificationRingtone.setSummary(
                        ringtone.getTitle(getActivity()));
            } else {
                mNotificationRingtone.setSummary(R.string.no_ringtone);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        Log.v(TAG, "onPreferenceChange");
        Log.d(TAG, "key = " + preference.getKey());
        // Only the ringtone preference has this listener attached in onCreate. Returning false
        // tells the framework to reject the change, so any other preference routed here would not
        // be saved.
        boolean successful = true;
        if (preference.getKey().equals(NOTIFICATION_TONE)) {
            updateRingtone(value);
        } else {
            successful = false;
        }
        return successful;
    }

    // ------------------------------------------------------------------------
    // Metodos adicionales a los obligatorios:

    public void refresh() {
      // The cast assumes the active_projects entry in the XML is declared as this package's
      // MultiSelectListPreference; when the entry is missing, only the action-bar setup runs.
      MultiSelectListPreference pref = (MultiSelectListPreference) findPreference(ACTIVE_PROJECTS);
       if(pref != null) {
          pref.refresh();
       }
       //devemos tambien reconstruir el menu de opciones, por lo tanto:
       //agregar el actionbar de "bandera"
       setHasOptionsMenu(true);

       ActionBar ab = getActivity().getActionBar();
       if (ab != null) {
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            // Show the title on actionbar
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.app_name);
       }
    }

	/**
	 * Avoids repeating the brand when the model already contains it. Manufacturer "HTC" with model
	 * "HTC One" gives "HTC One", while "samsung" with "SM-G900" gives "Samsung SM-G900".
	 * startsWith is case-sensitive, so "lge" with model "LG-H815" yields "Lge LG-H815".
	 */
	private String getDeviceName() {
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	}
	/**
	 * Returns "" for null or empty input and leaves strings that already start uppercase
	 * unchanged; otherwise only the first character is uppercased, so "samsung" becomes "Samsung".
	 */
	private String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	}
}
