/*
 * Shows the activities linked to one incidence as a list loaded by a CursorLoader from the app's
 * content provider, and opens either an activity's detail pager or a new-activity form. onCreate
 * reads the incidence URI from the host intent, starts the loader and builds the adapter and
 * observer, and onCreateView later relies on that URI being set. onResume forces a reload and
 * registers one observer on four provider URIs, onPause removes it, and any change the observer
 * sees restarts the loader on the UI thread. onLoadFinished swaps the new cursor into the adapter
 * and toggles the empty-list label.
 */
package com.lanlenix.epctrackerapp;

import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.lanlenix.epctrackerapp.adapter.ActivitiesFromIncidenceCursorAdapter;
import com.lanlenix.epctrackerapp.fragment.IPagerFragment;
import com.lanlenix.epctrackerapp.interfaces.IEditableActivity;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBActivityComment;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsActivity;
import com.lanlenix.epctrackerapp.utils.ApplyViewPermission;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;
import com.lanlenix.epctrackerapp.utils.FragmentUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

public class ActivitiesFromIncidenceFragment extends ListFragment implements IPagerFragment,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "ActFromIncidentFragment";

    /**
     * Empty-state label, made visible when the loaded cursor is null or has no rows and hidden
     * otherwise.
     */
    private TextView mTxtNoActivity;
    private ActivityFromIncidenceObserver mObserver;
    /**
     * Incidence item URI taken from the host intent in onCreate; only its last path segment, the
     * local id, is used, as a string in extras and queries and as a long in the loader URI.
     */
    private Uri mIncidenceIdLocal;
    private ActivitiesFromIncidenceCursorAdapter mAdapter;
    /**
     * Title handed to the pager through getTitle; filled from a resource in onCreate and
     * replaceable through setTitle.
     */
    private String mActivityName;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.activity_from_incidence_layout, container, false);
        if (rootView != null) {
            mTxtNoActivity = (TextView) rootView.findViewById(R.id.no_activities_from_incident);
            ImageButton fabButton = rootView.findViewById(R.id.act_fab_image_button);
            fabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stays empty when the query yields no cursor or no row, so the form still
                    // opens without a name.
                    String nombreIncidencia = "";
                    String[] projection = new String[]{
                            "NOMBREINCIDENCIA"
                    };
                    // The incidence row is addressed by appending its local id to the incidence
                    // URI, e.g. id 42 gives CONTENT_URI_INCIDENCE + "/42", and only the name
                    // column is requested.
                    Cursor itemCursor = getActivity().getContentResolver().query(
                            Uri.parse(
                                    EPCTrackerContentProvider.CONTENT_URI_INCIDENCE.toString() + "/" + mIncidenceIdLocal.getLastPathSegment()),
                            projection, null, null, null);
                    if (null != itemCursor) {
                        if (itemCursor.moveToFirst())
                            nombreIncidencia = itemCursor.getString(0);
                        itemCursor.close();
                    }
                    // The form receives the local incidence id as a string plus the name read
                    // above.
                    Intent intent = new Intent(getActivity(), ActivityFormulario.class);
                    intent.putExtra(ActivityFormulario.ID_INCIDENCE_ORIGEN, mIncidenceIdLocal.getLastPathSegment());
                    intent.putExtra(ActivityFormulario.NAME_INCIDENCE_ORIGEN, nombreIncidencia);
                    startActivity(intent);

                }
            });

        }

        // The incidence's project selects which view-permission set applies to this screen.
        Long projectId = EPCTrackerUtils.getProjectFromIncidentId(getActivity(), mIncidenceIdLocal.getLastPathSegment());
        // Managers of the incident's project are not restricted by view permissions
        boolean managerCharge = EPCTrackerUtils.managerInThisProjectFromIncidentId(getActivity(), mIncidenceIdLocal.getLastPathSegment());
        ApplyViewPermission perms = ApplyViewPermission.getApplyViewPermission(getActivity(), projectId.toString());
        // When no permission set is returned for the project, the view is left unrestricted.
        if (null != perms) {
            if (!managerCharge) {
                perms.applyViewFragment(this, rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Set before the pager can ask for getTitle.
        mActivityName = getString(R.string.Activities_from_incidence);
        setHasOptionsMenu(true);
        // The host intent must carry a string extra "vnd.android.cursor.item" with the incidence
        // URI, and it must be read before initLoader, because initLoader calls onCreateLoader,
        // which reads this field.
        mIncidenceIdLocal = Uri.parse((String) getActivity().getIntent().getExtras().get("vnd.android.cursor.item"));
        // The loader id is the enum ordinal, so it stays unique among loaders on the fragment's
        // loader manager only as long as that enum keeps distinct entries.
        LoaderManager.getInstance(this).initLoader(EnumLoaderType.LOADER_ACTIVITY_FRON_INCIDENCE_FRAGMENT.ordinal(), null, this);
        // The adapter starts without a cursor; onLoadFinished supplies one.
        mAdapter = new ActivitiesFromIncidenceCursorAdapter(getActivity(), null);
        // With a null handler, onChange is called on a binder thread, which is why the observer
        // posts its loader restart to the UI thread.
        mObserver = new ActivityFromIncidenceObserver(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, "onActivityCreated");
        // Attaches the adapter built in onCreate to the list view.
        setAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        // The observer is unregistered while paused, so this reload picks up changes made in the
        // meantime; the loader it fetches was created in onCreate.
        LoaderManager.getInstance(this).getLoader(EnumLoaderType.LOADER_ACTIVITY_FRON_INCIDENCE_FRAGMENT.ordinal()).forceLoad();
        // notifyForDescendants is true, so changes to any URI beneath these four base URIs also
        // reach the observer.
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, true, mObserver);
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, true, mObserver);
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY, true, mObserver);
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_PER_ACTIVITY, true, mObserver);
    }

    @Override
    public String getTitle() {
        return mActivityName == null ? "" : mActivityName;
    }

    @Override
    public void setTitle(String name) {
        mActivityName = name;
    }

    @Override
    public void setEditableListener(IEditableActivity listener) {
    }

    @Override
    public void updateEditable(boolean activate) {
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Log.v(TAG, "onCreateLoader");

        // DOC_COUNT and COM_COUNT count new, not-deleted documents and comments per activity; the
        // _TOTAL_ variants count all not-deleted ones; TOTAL_CHATS matches messages on the
        // activity's SOURCEID, not its local _id. The state and department columns resolve only if
        // the provider joins those tables for this URI.
        String[] projection = new String[]{
                "ACTIVIDAD._id",
                "(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA WHERE DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA = ACTIVIDAD._id AND DOCUMENTOS_MULTIMEDIA.DOCUNUEVO = 1 AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_COUNT",
                "(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA WHERE DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA = ACTIVIDAD._id AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_TOTAL_COUNT",
                "(SELECT COUNT(*) FROM " + DBActivityComment.TABLE_ACTIVITY_COMMENT + " WHERE " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " = ACTIVIDAD._id AND " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW + " = 1 AND " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED + " = 0) AS COM_COUNT",
                "(SELECT COUNT(*) FROM " + DBActivityComment.TABLE_ACTIVITY_COMMENT + " WHERE " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " = ACTIVIDAD._id AND " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED + " = 0) AS COM_TOTAL_COUNT",
                "ACTIVIDAD.NOMBREACTIVIDAD",
                "ACTIVIDAD.RESPONSABLE",
                "ACTIVIDAD.MENSAJESPENDIENTES",
                "(SELECT COUNT(*) FROM MENSAJE WHERE MENSAJE.CODACTIVIDAD = ACTIVIDAD.SOURCEID) AS TOTAL_CHATS",
                "ACTIVIDAD.DEPARTAMENTO",
                "ACTIVIDAD.ESTADO",
                "ACTIVIDAD.FECHAINICIO",
                "ACTIVIDAD.FECHAFIN",
                "ACTIVIDAD.ACTIVIDADDESTACADA",
                "ACTIVIDAD.NUMEROMENCIONES",
                "ACTIVIDAD.MENCIONPENDIENTE",
                "ESTADOACTIVIDAD.DESCESTADOACTIVIDAD",
                "ESTADOACTIVIDAD.COLOR",
                "ESTADOACTIVIDAD.PERSONALIZADO",
                "DEPARTAMENTO.NOMBREDEPARTAMENTO"
        };


        // Newest registration first, with creation date descending breaking ties.
        String sortOrder = "ACTIVIDAD.FECHAREGISTRO DESC," + "ACTIVIDAD." + DBActivity.COLUMN_ACTIVITY_CREATION_DATE + " DESC ";
        // Long.parseLong throws NumberFormatException if the incidence URI's last segment is not
        // numeric.
        Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_FROM_INCIDENCE, Long.parseLong(mIncidenceIdLocal.getLastPathSegment()));
        // Keeps rows not flagged deleted and whose language equals the app's locale resource
        // string, so the rows shown follow the current locale.
        return new CursorLoader(getActivity(), uri, projection, "ACTIVIDAD.FLAGBORRADO = ? AND language= ?",
                new String[]{"0", getString(R.string.locale)}, sortOrder);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        Log.v(TAG, "onLoadFinished");
        if (mAdapter != null) {
            if (cursor != null) {
                // swapCursor hands back the previous cursor without closing it, so it is closed
                // here.
                Cursor oldCur = mAdapter.swapCursor(cursor);
                if (oldCur != null && !oldCur.isClosed()) {
                    oldCur.close();
                }
                // The label shows exactly when the query returned zero rows.
                mTxtNoActivity.setVisibility((cursor.getCount() > 0) ? View.GONE : View.VISIBLE);
            } else {
                mTxtNoActivity.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        Log.v(TAG, "onLoaderReset");
        if (mAdapter != null) {
            // Detaches the cursor so the adapter holds none once the loader resets.
            Cursor oldCur = mAdapter.swapCursor(null);
            if (oldCur != null && !oldCur.isClosed()) {
                oldCur.close();
            }
        }
    }

    public void setAdapter() {
        setListAdapter(mAdapter);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Log.v(TAG, "onListItemClick");
        // The clicked row's id is ACTIVIDAD._id; only a user who is an active participant in that
        // activity may open it, everyone else gets a toast.
        if (DBParticipantsActivity.isActiveParticipant(getActivity(), UtilUsuario.getIDUsuario(getActivity()), id)) {
            Intent intent = new Intent(v.getContext(), ActivityPagerActivity.class);
            Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY, id);
            intent.putExtra("vnd.android.cursor.item", uri.toString());
            intent.putExtra("tipo.de.chat.a.poner", QueuedMessage.RoomType.ACTIVITY.name());
            intent.putExtra(getString(R.string.itemType), "ACTIVITY");
            // Same key as the line above, so this value replaces "ACTIVITY" and the receiver sees
            // the enum name.
            intent.putExtra(getString(R.string.itemType), QueuedMessage.RoomType.ACTIVITY.name());
            // The pager opens on its DETAIL page, passed as the enum ordinal.
            intent.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
            intent.putExtra(getString(R.string.notification), 1);
            intent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getSolvingActivityPages(getActivity()));
            // The activity's source id is looked up from its local row id and passed alongside it.
            intent.putExtra(getString(R.string.sourceId), DBActivity.lookupSourceActivity(getActivity().getContentResolver(), id));
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), getString(R.string.not_participant_activity), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reacts to provider changes by rerunning the list query.
     */
    private class ActivityFromIncidenceObserver extends ContentObserver {

        ActivityFromIncidenceObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning false means notifications this observer triggers itself are not delivered
            // to it.
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange: ActivityFromIncidenceListObserver " + selfChange + " uri = " + uri);
            super.onChange(selfChange);
            // restartLoader must be called on the main thread, while onChange runs on a binder
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Restarting drops the current loader and builds a new one through
                    // onCreateLoader, so the query reruns with its current selection.
                    LoaderManager.getInstance(ActivitiesFromIncidenceFragment.this).restartLoader(EnumLoaderType.LOADER_ACTIVITY_FRON_INCIDENCE_FRAGMENT.ordinal(), null, ActivitiesFromIncidenceFragment.this);
                }
            });

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
        // A single unregister removes the observer from all four URIs registered in onResume.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);


    }
}
