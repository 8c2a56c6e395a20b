package com.lanlenix.epctrackerapp.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The "active_projects" preference: lists the projects on the device (value = SOURCEID) with the
 * active ones checked. The PROYECTOS.ACTIVO column is the stored value, so the lists only show
 * the projects chosen here.
 */
public class MultiSelectListPreference extends android.preference.MultiSelectListPreference {

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        refresh();
    }

    public MultiSelectListPreference(Context context) {
        super(context);
        refresh();
    }

    /** Reloads the projects and which of them are active. */
    public void refresh() {
        List<String> names = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        Set<String> active = new HashSet<>();
        Cursor c = getContext().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT,
                new String[]{"NOMBREPROYECTO", "SOURCEID", "ACTIVO"}, "BORRADO = ? AND SOURCEID IS NOT NULL",
                new String[]{"0"}, "NOMBREPROYECTO");
        if (c != null) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
                ids.add(c.getString(1));
                if (c.getInt(2) == 1) {
                    active.add(c.getString(1));
                }
            }
            c.close();
        }
        setEntries(names.toArray(new CharSequence[0]));
        setEntryValues(ids.toArray(new CharSequence[0]));
        setValues(active);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The database, not the saved preference, says which projects are active
        refresh();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult) {
            return;
        }
        Set<String> active = getValues();
        for (CharSequence id : getEntryValues()) {
            ContentValues values = new ContentValues();
            values.put("ACTIVO", active.contains(id.toString()) ? 1 : 0);
            getContext().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_PROJECT, values,
                    "SOURCEID = ?", new String[]{id.toString()});
        }
    }
}
