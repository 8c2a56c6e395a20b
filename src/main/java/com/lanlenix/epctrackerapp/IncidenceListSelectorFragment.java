/*
 * Shows the signed-in user's incidences as a list that can be filtered by name, and reports the
 * tapped incidence to the host activity. One loader supplies the list, and onCreateLoader builds
 * its query from the search box text. fillData creates the adapter and starts that loader when the
 * view is created. Every later reload reuses the same loader id through restartLoader or
 * forceLoad. While the fragment is resumed, one content observer registered on five provider URIs
 * restarts the loader whenever any of them changes. The host activity must implement
 * OnIncidenceSelectedListener.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.lanlenix.epctrackerapp.adapter.IncidenceListCursorAdapter;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

public class IncidenceListSelectorFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG="InciListSelectFragment";

    /**
     * Callback the host must implement; it receives the row _id of the tapped incidence and the
     * project id taken from that row's view holder.
     */
    public interface OnIncidenceSelectedListener{
        public void onIncidenceSelected(Long incidenceID,int projectID);
    }

    /**
     * Set to the host activity in onAttach and cleared in onDetach, so it is non-null only while
     * the fragment is attached.
     */
    private OnIncidenceSelectedListener mListener;


    private IncidenceListCursorAdapter mAdapter;
    private EditText mEditSearch;
    /**
     * One observer instance serves all five URI registrations; it is created in onCreate so that
     * onResume can register it.
     */
    private IncidentListObserver mObserverChanges;
    private TextView text_no_incidents;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG,"onCreate");

        super.onCreate(savedInstanceState);
        mObserverChanges = new  IncidentListObserver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each URI is registered with descendants included, so a change to any row URI under these
        // bases also triggers a reload.
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT, true, mObserverChanges);
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, true, mObserverChanges);
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_INCIDENCE, true, mObserverChanges);
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_PER_INCIDENCE, true, mObserverChanges);
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT, true, mObserverChanges);
        // The loader already exists here because onCreateView runs before onResume and calls
        // fillData, which calls initLoader; forcing a load picks up changes made while the
        // fragment was paused.
        getActivity().getSupportLoaderManager().getLoader(EnumLoaderType.LOADER_INCIDENCE_LIST.ordinal()).forceLoad();

    }

    @Override
    public void onPause() {
        // Unregistering the shared observer removes it from every URI it was registered on, so no
        // reloads are requested while the fragment is paused.
        getActivity().getContentResolver().unregisterContentObserver(mObserverChanges);
        super.onPause();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "activity class = " + activity.getClass().toString());
        // Fails at attach time, not at the first click, when the host does not implement the
        // callback.
        if(activity instanceof OnIncidenceSelectedListener){
            mListener = (OnIncidenceSelectedListener)activity;
        }else{
            throw new ClassCastException(activity.toString()+
                    " must implemenet IncidenceListSelectorFragment.OnItemSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG,"onActivityCreated");
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG,"onCreateView");
        View view = inflater.inflate(R.layout.shared_incidence_list_layout,container,false);
        TextView header = view.findViewById(R.id.incidence_list_name);
        header.setText(R.string.buttonIncident);
        mEditSearch = view.findViewById(R.id.edit_search_name);
        text_no_incidents = view.findViewById(R.id.no_incidents);


        // Every keystroke restarts the loader and drops the previous query, so onCreateLoader
        // reads the current search text; onTextChanged already runs on the UI thread, so
        // runOnUiThread executes the restart straight away.
        mEditSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s)
            {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                IncidenceListSelectorFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IncidenceListSelectorFragment.this.getActivity().getSupportLoaderManager().restartLoader(EnumLoaderType.LOADER_INCIDENCE_LIST.ordinal(),null, IncidenceListSelectorFragment.this);

                    }
                });
            }
        });

        // Must come after mEditSearch is assigned, because creating the loader may call
        // onCreateLoader, which reads the search field.
        fillData();
        return view;
    }

    /**
     * Creates the adapter with no cursor, attaches it to the list, then starts the incidence-list
     * loader with this fragment as callbacks; initLoader reuses an existing loader with the same
     * id instead of creating a new one.
     */
    void fillData(){
        Log.v(TAG,"onLoaderReset");
        Usuario usuario = UtilUsuario.getUsuario(getActivity());
        mAdapter = new IncidenceListCursorAdapter(getActivity(),null,usuario);
        setListAdapter(mAdapter);
        getActivity().getSupportLoaderManager().initLoader(EnumLoaderType.LOADER_INCIDENCE_LIST.ordinal(),null,this);
    }

    @Override
    public @NonNull
    Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.v(TAG,"onCreateLoader");

        // The cursor adapter needs the _id column, and its value arrives as id in onListItemClick.
        // DOC_COUNT and COM_COUNT count only rows flagged new and not deleted; the TOTAL variants
        // count every non-deleted row. Documents are matched on INCIDENCIA._id, while comments and
        // messages are matched on INCIDENCIA.SOURCEID.
        String [] projection ={
                "INCIDENCIA._id",
                "(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA WHERE DOCUMENTOS_MULTIMEDIA.CODINCIDENCIAASOCIADA = INCIDENCIA._id AND DOCUMENTOS_MULTIMEDIA.DOCUNUEVO = 1 AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_COUNT",
                "(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA WHERE DOCUMENTOS_MULTIMEDIA.CODINCIDENCIAASOCIADA = INCIDENCIA._id AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_TOTAL_COUNT",
                "(SELECT COUNT(*) FROM " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + " WHERE " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE + " = INCIDENCIA.SOURCEID AND " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." +DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW+" = 1 AND " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED + " = 0) AS COM_COUNT",
                "(SELECT COUNT(*) FROM " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + " WHERE " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE + " = INCIDENCIA.SOURCEID AND " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED + " = 0) AS COM_TOTAL_COUNT",
                "INCIDENCIA.NOMBREINCIDENCIA",
                "INCIDENCIA.CODUSUARIOCREADOR",
                "INCIDENCIA.CODUSUARIORESPONSABLE",
                "INCIDENCIA.PROYECTO",
                "INCIDENCIA.EMPLAZAMIENTO",
                "INCIDENCIA.FECHACREACION",
                "INCIDENCIA.MENSAJESPENDIENTES",
                "(SELECT COUNT(*) FROM MENSAJE WHERE MENSAJE.CODINCIDENCIA = INCIDENCIA.SOURCEID) AS TOTAL_CHATS",
                "INCIDENCIA.FLAGNUEVO",
                "INCIDENCIA.FLAGACTUALIZADO",
                "INCIDENCIA.NUMEROMENCIONES",
                "INCIDENCIA.MENCIONPENDIENTE",
                "ESTADOINCIDENCIA.DESCESTADO",
                "EMPLAZAMIENTO.DESCEMPLAZAMIENTO",
                "PROYECTOS.IDENTIFICADOR"
        };

        String selection = "";
        String[] selArgs;
        // Both branches keep only non-deleted incidences of active projects, with the status text
        // in the app locale, a status other than 4 and the current user. A non-empty search adds a
        // LIKE on the name: typing "pump" binds "%pump%", which matches any name containing pump.
        if(!(TextUtils.isEmpty(mEditSearch.getText()))){
            // El texto de búsqueda va como argumento para no concatenarlo en el SQL
            selection = "INCIDENCIA.FLAGBORRADO= ? AND PROYECTOS.ACTIVO = ? AND ESTADOINCIDENCIA.language = ? AND ESTADOINCIDENCIA._idstatus <> 4 AND CODUSUARIO = ? AND NOMBREINCIDENCIA LIKE ?";
            selArgs = new String[]{"0","1",getString(R.string.locale),String.valueOf(UtilUsuario.getIDUsuario(getActivity())),"%"+mEditSearch.getText().toString()+"%"};
        }else{
            selection = "INCIDENCIA.FLAGBORRADO= ? AND PROYECTOS.ACTIVO = ? AND ESTADOINCIDENCIA.language = ? AND ESTADOINCIDENCIA._idstatus <> 4 AND CODUSUARIO = ?";
            selArgs = new String[]{"0","1",getString(R.string.locale),String.valueOf(UtilUsuario.getIDUsuario(getActivity()))};
        }

        // Incidences flagged new, then updated, then those with pending messages, new documents
        // and new comments sort first; ties fall back to the newest registration date and then the
        // newest creation date. DOC_COUNT and COM_COUNT are the projection aliases.
        String Order = "INCIDENCIA.FLAGNUEVO DESC, INCIDENCIA.FLAGACTUALIZADO DESC, MENSAJESPENDIENTES DESC, DOC_COUNT DESC, COM_COUNT DESC, INCIDENCIA.FECHAREGISTRO DESC,INCIDENCIA.FECHACREACION DESC ";
        return new CursorLoader(getActivity(),EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_BY_RESPONSIBLE,projection,selection,selArgs,Order);

    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        Log.v(TAG,"onLoadFinished");
        // changeCursor also closes the cursor it replaces. The empty-state label is shown for a
        // null or zero-row cursor and hidden otherwise.
        if(data!=null){
            mAdapter.changeCursor(data);
            text_no_incidents.setVisibility(data.getCount()>0?View.GONE:View.VISIBLE);
        }else{
            text_no_incidents.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        Log.v(TAG,"onLoaderReset");
        if(mAdapter!=null){
            // swapCursor returns the previous cursor without closing it, so it is closed here once
            // the adapter no longer holds it.
            Cursor oldCursor= mAdapter.swapCursor(null);
            if(oldCursor!=null){
                if(!oldCursor.isClosed())
                    oldCursor.close();
            }
        }
    }


    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        super.onListItemClick(lv, v, position, id);
        // The click arguments lack the project id, so it is read from the view holder the adapter
        // stored as the row view's tag; when the view is null, no callback is sent.
        if(v!=null){
            IncidenceListCursorAdapter.ViewIncidenceHolder holder = (IncidenceListCursorAdapter.ViewIncidenceHolder)v.getTag();
            mListener.onIncidenceSelected(id,holder.getIDProject());
        }else{
            Log.d(TAG,"La view es nulo imposible acceder al id del proyecto");
        }

    }

    /**
     * Built with a null Handler, so onChange may arrive on a non-UI thread; for that reason the
     * loader restart is posted to the UI thread.
     */
    private class IncidentListObserver extends ContentObserver{
        private IncidentListObserver(){
            super(null);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG,"onChange: IncidentListObserver "+selfChange + " uri = "+ uri);
            super.onChange(selfChange);
            // Restarts rather than force-loads, so the query is rebuilt with the current search
            // text.
            IncidenceListSelectorFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IncidenceListSelectorFragment.this.getActivity().getSupportLoaderManager().restartLoader(EnumLoaderType.LOADER_INCIDENCE_LIST.ordinal(),null, IncidenceListSelectorFragment.this);

                }
            });
        }



    }



}
