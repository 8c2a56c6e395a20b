/*
 * Presents the notification settings from notification_preferences: eight boolean preferences, one
 * for each pair of entity kind (activity or incidence) and event kind (update, document, comment,
 * chat), each with a summary stating its current setting. onCreate inflates the preferences and
 * registers this fragment as their change listener. onActivityCreated then reads the stored values
 * from the default SharedPreferences and sets the first summaries, and onPreferenceChange keeps
 * the summaries in step as the user toggles. Each event kind has one helper that picks a positive
 * or negative summary string, and the activity and incidence preferences of that kind share it.
 */
package com.lanlenix.epctrackerapp.config;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.lanlenix.epctrackerapp.R;

public class NotificationPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener{

    /**
     * Keys of the stored boolean values in the default SharedPreferences; those for the eight
     * listened preferences must match keys in notification_preferences for findPreference to
     * locate them.
     */
    public static final String UPDATE_ACTIVITY_NOTIF_KEY = "update_notif_activity_preference";
    public static final String DOCUMENT_ACTIVITY_NOTIF_KEY = "document_notif_activity_preference";
    public static final String COMMENT_ACTIVITY_NOTIF_KEY = "comment_notif_activity_preference";
    public static final String CHAT_ACTIVITY_NOTIF_KEY = "chat_notif_activity_preference";
    public static final String UPDATE_INCIDENCE_NOTIF_KEY = "update_notif_incidence_preference";
    public static final String DOCUMENT_INCIDENCE_NOTIF_KEY = "document_notif_incidence_preference";
    public static final String COMMENT_INCIDENCE_NOTIF_KEY = "comment_notif_incidence_preference";
    public static final String CHAT_INCIDENCE_NOTIF_KEY = "chat_notif_incidence_preference";
    public static final String GENERAL_ACTIVITIES_NOTIF_KEY = "general_notif_activity_preference";
    public static final String GENERAL_INCIDENCES_NOTIF_KEY = "general_notif_incidence_preference";

    /**
     * The eight preferences, set in onCreate and compared by identity in onPreferenceChange to
     * choose the summary helper.
     */
    private Preference mActUpdatePref = null;
    private Preference mActDocPref = null;
    private Preference mActCommPref = null;
    private Preference mActChatPref = null;
    private Preference mIncUpdatePref = null;
    private Preference mIncDocPref = null;
    private Preference mIncCommPref = null;
    private Preference mIncChatPref = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.notification_preferences);
        // Each key must exist in the XML resource: otherwise findPreference returns null and the
        // listener calls below throw.
        mActUpdatePref = findPreference(UPDATE_ACTIVITY_NOTIF_KEY);
        mActDocPref = findPreference(DOCUMENT_ACTIVITY_NOTIF_KEY);
        mActCommPref= findPreference(COMMENT_ACTIVITY_NOTIF_KEY);
        mActChatPref= findPreference(CHAT_ACTIVITY_NOTIF_KEY);
        mIncUpdatePref = findPreference(UPDATE_INCIDENCE_NOTIF_KEY);
        mIncDocPref = findPreference(DOCUMENT_INCIDENCE_NOTIF_KEY);
        mIncCommPref= findPreference(COMMENT_INCIDENCE_NOTIF_KEY);
        mIncChatPref= findPreference(CHAT_INCIDENCE_NOTIF_KEY);
        mActUpdatePref.setOnPreferenceChangeListener(this);
        mActDocPref.setOnPreferenceChangeListener(this);
        mActCommPref.setOnPreferenceChangeListener(this);
        mActChatPref.setOnPreferenceChangeListener(this);
        mIncUpdatePref.setOnPreferenceChangeListener(this);
        mIncDocPref.setOnPreferenceChangeListener(this);
        mIncCommPref.setOnPreferenceChangeListener(this);
        mIncChatPref.setOnPreferenceChangeListener(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A key that was never stored reads as false, which selects the negative summary for that
        // preference.
        boolean updateActNotifPref = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(UPDATE_ACTIVITY_NOTIF_KEY, false);
        boolean docActNotifPref = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(DOCUMENT_ACTIVITY_NOTIF_KEY, false);
        boolean commActNotifPref = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(COMMENT_ACTIVITY_NOTIF_KEY, false);
        boolean chatActNotifPref = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(CHAT_ACTIVITY_NOTIF_KEY, false);
        boolean updateIncNotifPref = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(UPDATE_INCIDENCE_NOTIF_KEY, false);
        boolean docIncNotifPref = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(DOCUMENT_INCIDENCE_NOTIF_KEY, false);
        boolean commIncNotifPref = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(COMMENT_INCIDENCE_NOTIF_KEY, false);
        boolean chatIncNotifPref = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(CHAT_INCIDENCE_NOTIF_KEY, false);
        // Runs after onCreate, so every preference field is already set when the summaries are
        // applied.
        updateEntityUpdatePref(mActUpdatePref, updateActNotifPref);
        updateEntityDocPref(mActDocPref, docActNotifPref);
        updateEntityCommPref(mActCommPref, commActNotifPref);
        updateEntityChatPref(mActChatPref, chatActNotifPref);
        updateEntityUpdatePref(mIncUpdatePref, updateIncNotifPref);
        updateEntityDocPref(mIncDocPref, docIncNotifPref);
        updateEntityCommPref(mIncCommPref, commIncNotifPref);
        updateEntityChatPref(mIncChatPref, chatIncNotifPref);
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {

        // newValue is cast to Boolean, so each listened preference must store a boolean; a
        // preference not matched here keeps its summary as it was.
        if(pref == mActUpdatePref || pref == mIncUpdatePref){
            updateEntityUpdatePref(pref, (Boolean) newValue);
        }else if(pref == mActDocPref || pref == mIncDocPref) {
            updateEntityDocPref(pref, (Boolean) newValue);
        }else if(pref == mActCommPref || pref == mIncCommPref) {
            updateEntityCommPref(pref, (Boolean) newValue);
        }else if(pref == mActChatPref || pref == mIncChatPref) {
            updateEntityChatPref(pref, (Boolean) newValue);
        }

        // Returning true lets the preference save newValue; the summary is built from newValue
        // because the stored value has not been updated yet when this listener runs.
        return true;
    }

    /**
     * Picks the enabled summary for true and the negative one for false; pref may be either the
     * activity or the incidence update preference.
     */
    private void updateEntityUpdatePref(Preference pref, boolean newValue) {

        if(newValue){
            pref.setSummary(getString(R.string.update_notif_preference_summary));
        }else{
            pref.setSummary(getString(R.string.update_notif_preference_negative_summary));
        }

    }

    /**
     * Same choice as for updates, using the document summaries for either entity kind.
     */
    private void updateEntityDocPref(Preference pref, boolean newValue) {

        if(newValue){
            pref.setSummary(getString(R.string.document_notif_preference_summary));
        }else{
            pref.setSummary(getString(R.string.document_notif_preference_negative_summary));
        }

    }

    /**
     * Same choice as for updates, using the comment summaries for either entity kind.
     */
    private void updateEntityCommPref(Preference pref, boolean newValue) {

        if(newValue){
            pref.setSummary(getString(R.string.comment_notif_preference_summary));
        }else{
            pref.setSummary(getString(R.string.comment_notif_preference_negative_summary));
        }

    }

    /**
     * Same choice as for updates, using the chat summaries for either entity kind.
     */
    private void updateEntityChatPref(Preference pref, boolean newValue) {

        if(newValue){
            pref.setSummary(getString(R.string.chat_notif_preference_summary));
        }else{
            pref.setSummary(getString(R.string.chat_notif_preference_negative_summary));
        }

    }

}
