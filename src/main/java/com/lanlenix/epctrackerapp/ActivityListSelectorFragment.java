/*
 * Shows a searchable list of activities for the current user and reports which row the user taps
 * to the host activity. A CursorLoader runs the query against the app's content provider and hands
 * the cursor to the list adapter. Two things restart the load: each edit of the search text, and a
 * change notification from a ContentObserver that watches five provider URIs while the fragment is
 * resumed. onCreateView creates the adapter and the loader, and it must run before onResume, which
 * forces a reload of that loader.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.lanlenix.epctrackerapp.adapter.ActivityListCursorAdapter;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBActivityComment;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.util.Arrays;

public class ActivityListSelectorFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "ActListSelectorFragment";

    /**
     * Created with no cursor in fillData; the loader callbacks later swap query results in and
     * out.
     */
    private ActivityListCursorAdapter mAdapter;

    private EditText mEditSearchField;

    private TextView text_no_activities;

    /**
     * A single instance is kept so the exact object registered in onResume can be unregistered in
     * onPause.
     */
    private ActivityListObserver mObserverChanges;

    /**
     * Set in onAttach and cleared in onDetach, so item clicks reach the host only while the
     * fragment is attached.
     */
    private OnActivitySelectedListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        mObserverChanges = new ActivityListObserver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing true for notifyForDescendants means changes reported on sub-URIs of these paths
        // also trigger a reload.
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, true, mObserverChanges);
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, true, mObserverChanges);
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY, true, mObserverChanges);
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_PER_ACTIVITY, true, mObserverChanges);
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, true, mObserverChanges);
        // Refreshes the list each time the fragment resumes. getLoader returns the loader created
        // by initLoader in onCreateView, which runs earlier in the lifecycle.
        getActivity().getSupportLoaderManager().getLoader(EnumLoaderType.LOADER_ACTIVITY_LIST.ordinal()).forceLoad();
    }

    @Override
    public void onPause() {
        // One unregister call removes the observer from all five URIs it was registered on.
        getActivity().getContentResolver().unregisterContentObserver(mObserverChanges);
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "activity class = " + activity.getClass().toString());
        // A host activity that does not implement the callback fails here, at attach time, instead
        // of at the first click.
        if (activity instanceof OnActivitySelectedListener) {
            mListener = (OnActivitySelectedListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement ActivityListSelectorFragment.OnActivitySelectedListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.shared_activity_list_layout, container, false);

        TextView mTextTitle = v.findViewById(R.id.nombre_lista);
        mTextTitle.setText(R.string.buttonActivity);
        mEditSearchField = v.findViewById(R.id.edit_search_name);
        text_no_activities = v.findViewById(R.id.no_activitites);
        // Only onTextChanged acts; the other two callbacks are empty.
        mEditSearchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Restarting the loader builds a new query in onCreateLoader, which reads the
                // current text of the search field.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().getSupportLoaderManager().restartLoader(EnumLoaderType.LOADER_ACTIVITY_LIST.ordinal(), null, ActivityListSelectorFragment.this);
                    }
                });

            }
        });

        // Must run after mEditSearchField is assigned, because initLoader may call onCreateLoader,
        // which reads that field. It must also run before setAdapter, because it creates mAdapter.
        fillData();

        ListView lv = v.findViewById(R.id.exp_list);
        lv.setAdapter(mAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row view carries a holder in its tag, which gives the project id alongside
                // the row id.
                ActivityListCursorAdapter.ViewActivityholder holderActivity = (ActivityListCursorAdapter.ViewActivityholder) view.getTag();

                // The id argument is the adapter's row id, which comes from the ACTIVIDAD._id
                // column selected first in the projection.
                mListener.onActivitySelected(id, holderActivity.getIdProject());

            }
        });

        return v;
    }

    private void fillData() {
        Log.v(TAG, "onLoaderReset");
        mAdapter = new ActivityListCursorAdapter(getActivity(), null);
        this.getActivity().getSupportLoaderManager().initLoader(EnumLoaderType.LOADER_ACTIVITY_LIST.ordinal(), null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.v(TAG, "onCreateLoader");

        // Besides plain ACTIVIDAD columns, correlated subqueries compute per-row counts: new and
        // total documents and comments that are not deleted, chat messages, and child activities
        // that are not deleted. UPDATED_CHILDREN is a comparison, so SQLite returns it as 1 or 0.
        String[] projectionIn = new String[]{"ACTIVIDAD._id",
                "(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA WHERE DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA = ACTIVIDAD._id AND DOCUMENTOS_MULTIMEDIA.DOCUNUEVO = 1 AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_COUNT",
                "(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA WHERE DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA = ACTIVIDAD._id AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_TOTAL_COUNT",
                "(SELECT COUNT(*) FROM " + DBActivityComment.TABLE_ACTIVITY_COMMENT + " WHERE " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " = ACTIVIDAD._id AND " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW + " = 1 AND " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED + " = 0) AS COM_COUNT",
                "(SELECT COUNT(*) FROM " + DBActivityComment.TABLE_ACTIVITY_COMMENT + " WHERE " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " = ACTIVIDAD._id AND " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED + " = 0) AS COM_TOTAL_COUNT",
                "ACTIVIDAD.NOMBREACTIVIDAD",
                "ACTIVIDAD.RESPONSABLE",
                "ACTIVIDAD.MENSAJESPENDIENTES",
                "(SELECT COUNT(*) FROM MENSAJE WHERE MENSAJE.CODACTIVIDAD = ACTIVIDAD.SOURCEID) AS TOTAL_CHATS",
                "(SELECT COUNT(*) FROM ACTIVIDAD AS SUBACTIVIDAD WHERE SUBACTIVIDAD.CODACTIVIDADPADRE = ACTIVIDAD._id AND SUBACTIVIDAD.FLAGBORRADO = 0) AS  TOTAL_CHILDREN",
                "((SELECT COUNT(*) FROM ACTIVIDAD AS SUBACTIVIDAD WHERE SUBACTIVIDAD.CODACTIVIDADPADRE = ACTIVIDAD._id AND SUBACTIVIDAD.FLAGBORRADO = 0 AND (SUBACTIVIDAD.FLAGACTUALIZADO > 0 OR SUBACTIVIDAD.FLAGNUEVO > 0 ))  > 0) AS  UPDATED_CHILDREN",
                "ACTIVIDAD.DEPARTAMENTO",
                "ACTIVIDAD.CODACTIVIDADPADRE",
                "ACTIVIDAD.ESTADO",
                "ACTIVIDAD.FECHAINICIO",
                "ACTIVIDAD.FECHAFIN",
                "ACTIVIDAD.FLAGNUEVO",
                "ACTIVIDAD.FLAGACTUALIZADO",
                "ACTIVIDAD.PROYECTO",
                "ACTIVIDAD.CODINCIDENCIAASOCIADA",
                "ACTIVIDAD.NUMEROMENCIONES",
                "ACTIVIDAD.MENCIONPENDIENTE",
                "ACTIVIDAD.ACTIVIDADDESTACADA",
                "PROYECTOS.IDENTIFICADOR",
                "ESTADOACTIVIDAD.DESCESTADOACTIVIDAD",
                "ESTADOACTIVIDAD.PERSONALIZADO",
                "ESTADOACTIVIDAD.COLOR",
                "DEPARTAMENTO.NOMBREDEPARTAMENTO"
        };
        // These values bind by position to the seven placeholders shared by both selection
        // strings, in the same order.
        String[] selectionArgs = new String[]{"0", "1", getString(R.string.locale), "7", "6", "0", String.valueOf(UtilUsuario.getIDUsuario(getActivity()))};


        // The search branch adds one extra NOMBREACTIVIDAD LIKE placeholder. It is chosen by the
        // same isEmpty test that later extends selectionArgs, so the number of placeholders always
        // matches the number of arguments.
        String selectionSearch = !TextUtils.isEmpty(mEditSearchField.getText())
                ? "ACTIVIDAD.FLAGBORRADO = ? AND " +
                "PROYECTOS.ACTIVO = ? AND " +
                "ESTADOACTIVIDAD.language = ? AND " +
                "ESTADOACTIVIDAD._idstatus <> ? AND " +
                "ESTADOACTIVIDAD._idstatus <> ? AND " +
                "PARTICIPANTES_ACTIVITY.PART_ACT_DELETED = ? AND " +
                "PARTICIPANTES_ACTIVITY.CODUSUARIO = ? " +
                " AND NOMBREACTIVIDAD LIKE ?"
                :
                "ACTIVIDAD.FLAGBORRADO = ? AND " +
                        "PROYECTOS.ACTIVO = ? AND " +
                        "ESTADOACTIVIDAD.language = ? AND " +
                        "ESTADOACTIVIDAD._idstatus <> ? AND " +
                        "ESTADOACTIVIDAD._idstatus <> ? AND " +
                        "PARTICIPANTES_ACTIVITY.PART_ACT_DELETED = ? AND " +
                        "PARTICIPANTES_ACTIVITY.CODUSUARIO = ? ";

        // The search text is bound as an argument instead of being pasted into the SQL
        if (!TextUtils.isEmpty(mEditSearchField.getText())) {
            // For example, typing "pump" grows the array from 7 to 8 entries and sets index 7 to
            // "%pump%". This matches any name that contains pump.
            selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
            selectionArgs[selectionArgs.length - 1] = "%" + mEditSearchField.getText().toString() + "%";
        }


        // Rows with a higher FLAGACTUALIZADO come first. Ties are broken by the newest
        // GENERALTIMESTAMP, then by the newest creation date.
        String sortOrder = "FLAGACTUALIZADO DESC," +
                "ACTIVIDAD.GENERALTIMESTAMP" +
                " DESC, " +
                "ACTIVIDAD." +
                DBActivity.COLUMN_ACTIVITY_CREATION_DATE + " DESC ";


        // The query goes through the by-user activity URI, and the selection refers to
        // PARTICIPANTES_ACTIVITY, PROYECTOS and ESTADOACTIVIDAD columns from it.
        return new CursorLoader(getActivity(), EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_BY_USER, projectionIn,
                selectionSearch, selectionArgs, sortOrder);

    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        Log.v(TAG, "onLoadFinished");
        if (data != null) {
            mAdapter.changeCursor(data);
            // When the cursor is non-null, the empty-list message shows only for zero rows. A null
            // cursor always shows it.
            text_no_activities.setVisibility(data.getCount() > 0 ? View.GONE : View.VISIBLE);

        } else {
            text_no_activities.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        Log.v(TAG, "onLoaderReset");
        // Detaches the old cursor so the adapter holds no reference to data the loader is
        // releasing.
        mAdapter.changeCursor(null);
    }

    private class ActivityListObserver extends ContentObserver {

        private ActivityListObserver() {
            // With no Handler, onChange is called on whatever thread delivers the notification,
            // which is why it posts its work to the UI thread.
            super(null);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning false means this observer is not notified of changes it reports itself.
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange: ActivityListObserver " + selfChange + " uri = " + uri);
            super.onChange(selfChange);
            // Every notification on any of the five URIs triggers a full reload of the query,
            // which rebuilds all the counts.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().getSupportLoaderManager().restartLoader(EnumLoaderType.LOADER_ACTIVITY_LIST.ordinal(), null, ActivityListSelectorFragment.this);
                }
            });

        }
    }

    /**
     * Implemented by the host activity and called with the tapped row's activity id and its
     * project id.
     */
    public interface OnActivitySelectedListener {
        void onActivitySelected(Long activityID, int projectID);
    }
}
