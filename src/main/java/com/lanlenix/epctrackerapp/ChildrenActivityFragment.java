/*
 * Shows the child activities of one parent activity as a list and lets the user add a child or
 * open one. onCreate reads the parent's URI from the host intent, starts the cursor loader, and
 * builds the adapter and content observer. onCreateLoader builds a query with per-row counts, and
 * onLoadFinished swaps the result into the adapter and toggles the empty-list text. onResume
 * forces a reload and registers the observer on four provider URIs, and onPause unregisters it.
 * While registered, any change restarts the loader on the UI thread.
 */
package com.lanlenix.epctrackerapp;

import android.content.ContentResolver;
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
import androidx.annotation.Nullable;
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

/**
 * Serves as a pager page through IPagerFragment, but only the title methods do anything; both
 * editable hooks are empty.
 */
public class ChildrenActivityFragment extends ListFragment implements IPagerFragment,
        LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = "ChildActivityFragment";

    /**
     * Created in onCreate with no cursor; only the loader callbacks give it rows or take them
     * away.
     */
    private ActivitiesFromIncidenceCursorAdapter mAdapter;
    // Observa el content provider en busca de cambios
    private ActivityFromParentObserver mObserver;
    /**
     * Only the last path segment is ever used, as the parent activity's local id for queries,
     * intents and permission lookups.
     */
    private Uri mActivityParentLocal;
    private TextView mTxtNoActivity;
    private String mActivityName;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        Log.v(TAG, "onCreateView");

        // onCreate runs before this method, so mActivityParentLocal is already set when the
        // listener and permission lookups below read it.
        View rootView = inflater.inflate(R.layout.activity_from_incidence_layout, container, false);
        if (rootView != null) {
            // Texto de 'sin actividades asociadas'
            mTxtNoActivity = (TextView) rootView.findViewById(R.id.no_activities_from_incident);

            // Botón de añadir una nueva actividad
            ImageButton addAct = (ImageButton) rootView.findViewById(R.id.act_fab_image_button);
            addAct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays empty if the parent row is not found, so the form still opens, with a
                    // blank parent name.
                    String nameParent = "";
                    String[] projection = new String[]{"NOMBREACTIVIDAD"};
                    // Pillo el nombre de la actividad padre
                    Cursor cursor = getActivity().getContentResolver()
                            .query(Uri.parse(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY.toString() + "/" + mActivityParentLocal.getLastPathSegment()),
                                    projection, null, null, null);
                    // The query may return null, and the cursor is closed once the single name
                    // column has been read.
                    if (null != cursor) {
                        if (cursor.moveToFirst())
                            nameParent = cursor.getString(0);
                        cursor.close();
                    }
                    // Creo el formulario para la creación de una actividad asociada a la actividad seleccionada
                    Intent newIntent = new Intent(getActivity(), ActivityFormulario.class);
                    // The parent id goes as the string path segment, not as a long.
                    newIntent.putExtra(ActivityFormulario.ID_PARENT_ACT_ORIGEN, mActivityParentLocal.getLastPathSegment());
                    newIntent.putExtra(ActivityFormulario.NAME_PARENT_ACT_ORIGEN, nameParent);
                    startActivity(newIntent);
                }
            });
        }

        Long projectId = EPCTrackerUtils.getProjectFromActivityId(getActivity(), mActivityParentLocal.getLastPathSegment());
        boolean isManagerInProject = EPCTrackerUtils.managerInThisProjectFromActivityId(getActivity(), mActivityParentLocal.getLastPathSegment());

        ApplyViewPermission applyViewPermission = ApplyViewPermission.getApplyViewPermission(getActivity(), projectId.toString());
        // View restrictions run only when a permission set exists for the project and the user is
        // not its manager; managers see the full layout.
        if (null!=applyViewPermission && !isManagerInProject) applyViewPermission.applyViewFragment(this, rootView);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Descripción del fragmento
        mActivityName = getString(R.string.children_activities_from_activity_fragment_name);
        // Activar el menu
        setHasOptionsMenu(true);

        if (null != getActivity()) {
            // The parent URI string comes from the host intent's extras under
            // CURSOR_ITEM_BASE_TYPE, the same key onListItemClick uses to pass a URI to the pager.
            String uriString = (String) getActivity().getIntent().getExtras().get(ContentResolver.CURSOR_ITEM_BASE_TYPE);
            // Must be set before initLoader below, because onCreateLoader parses this URI's last
            // segment.
            mActivityParentLocal = Uri.parse(uriString);

            // Se inicializa el cargador de la lista de actividades hijas
            LoaderManager.getInstance(this).initLoader(EnumLoaderType.LOADER_CHILDREN_ACTIVITY_LIST.ordinal(),
                    null, this);

            mAdapter = new ActivitiesFromIncidenceCursorAdapter(getActivity(), null);
            // With a null Handler, onChange is called on a binder thread, not the main thread, so
            // the observer posts its work to the UI thread.
            mObserver = new ActivityFromParentObserver(null);
        }


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, "onActivityCreated");
        // Attaches the adapter built in onCreate; until the first load finishes it has no cursor
        // and the list is empty.
        setAdapter();
    }

    /**
     * Cada vez que se vuelve al pager se actualiza
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        // Forzar carga del cursor
        LoaderManager.getInstance(this).getLoader(EnumLoaderType.LOADER_CHILDREN_ACTIVITY_LIST.ordinal()).forceLoad();
        // notifyForDescendants is true, so changes to any child URI of these four (for example a
        // single activity id) also trigger the observer.
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, true, mObserver);
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, true, mObserver);
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY, true, mObserver);
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_PER_ACTIVITY, true, mObserver);
    }

    @Override
    public void setEditableListener(IEditableActivity iEditable) {

    }

    @Override
    public void updateEditable(boolean editable) {

    }

    @Override
    public String getTitle() {
        // A null name is returned as an empty string so callers never get null.
        return mActivityName == null ? "" : mActivityName;
    }

    @Override
    public void setTitle(String title) {
        mActivityName = title;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The projection adds count subqueries per row. DOC_COUNT and COM_COUNT count new,
        // non-deleted documents and comments, and the _TOTAL_ variants count every non-deleted
        // one. TOTAL_CHATS matches MENSAJE.CODACTIVIDAD against ACTIVIDAD.SOURCEID rather than
        // _id.
        Log.v(TAG, "onCreateLoader");

        // Definir un projection
        String projection[] = {"ACTIVIDAD._id",

                // ¿Tiene la actividad documentos nuevos?
                "(SELECT COUNT(*) "
                + "FROM DOCUMENTOS_MULTIMEDIA "
                + "WHERE "
                + "DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA = ACTIVIDAD._id "
                + "AND DOCUMENTOS_MULTIMEDIA.DOCUNUEVO = 1 "
                + "AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_COUNT",

                // ¿Cuántos documentos registrados hay en la actividad?
                "(SELECT COUNT(*) "
                        + "FROM DOCUMENTOS_MULTIMEDIA "
                        + "WHERE "
                        + "DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA = ACTIVIDAD._id "
                        + "AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_TOTAL_COUNT",

                // ¿Tiene la actividad comentarios nuevos?
                "(SELECT COUNT(*) "
                + "FROM " + DBActivityComment.TABLE_ACTIVITY_COMMENT + " "
                + "WHERE "
                + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " = ACTIVIDAD._id "
                + "AND " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW + " = 1 "
                + "AND " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED + " = 0) AS COM_COUNT",

                // ¿Cuántos comentarios registrados hay en la actividad?
                "(SELECT COUNT(*) "
                + "FROM " + DBActivityComment.TABLE_ACTIVITY_COMMENT + " "
                + "WHERE "
                + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " = ACTIVIDAD._id "
                + "AND " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED + " = 0) AS COM_TOTAL_COUNT",

                "ACTIVIDAD.NOMBREACTIVIDAD",
                "ACTIVIDAD.RESPONSABLE",
                "ACTIVIDAD.MENSAJESPENDIENTES",
                // Número de chats
                "(SELECT COUNT(*)"
                + " FROM MENSAJE"
                + " WHERE MENSAJE.CODACTIVIDAD = ACTIVIDAD.SOURCEID)"
                + " AS TOTAL_CHATS",

                "ACTIVIDAD.DEPARTAMENTO",
                "ACTIVIDAD.ESTADO",
                "ACTIVIDAD.FECHAINICIO",
                "ACTIVIDAD.FECHAFIN",
                "ACTIVIDAD.ACTIVIDADDESTACADA",
                "ACTIVIDAD.NUMEROMENCIONES",
                "ACTIVIDAD.MENCIONPENDIENTE",
                "ESTADOACTIVIDAD.DESCESTADOACTIVIDAD",
                "ESTADOACTIVIDAD.PERSONALIZADO",
                "ESTADOACTIVIDAD.COLOR",
                "DEPARTAMENTO.NOMBREDEPARTAMENTO"
        };

        // Newest registration first, with creation date breaking ties between rows with the same
        // FECHAREGISTRO.
        String sortOrder = "ACTIVIDAD.FECHAREGISTRO DESC,"
                + "ACTIVIDAD." + DBActivity.COLUMN_ACTIVITY_CREATION_DATE + " DESC ";

        // Long.parseLong throws NumberFormatException if the last segment is not numeric. With a
        // parent URI ending in /42, the query URI is CONTENT_URI_ACTIVITY_FROM_PARENT/42.
        Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_FROM_PARENT, Long.parseLong(mActivityParentLocal.getLastPathSegment()));
        // Two placeholders filled in order: FLAGBORRADO = "0" keeps only non-deleted rows, and
        // language must equal the R.string.locale value for the current configuration.
        return new CursorLoader(getActivity(),
                uri,
                projection,
                "ACTIVIDAD.FLAGBORRADO"
                        + " = ?"
                        + " AND"
                        + " language"
                        + "= ?",
                new String[]{"0",
                        getString(R.string.locale)
                },
                sortOrder);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        Log.v(TAG, "onLoadFinished");
        if (mAdapter != null) {
            if (cursor != null) {
                // swapCursor returns the cursor the adapter held before, which is closed here if
                // still open.
                Cursor oldCursor = mAdapter.swapCursor(cursor);
                if ((oldCursor != null) && (!oldCursor.isClosed())) {
                    oldCursor.close();
                }
                // Si no hay ninguna actividad, cargar un mensaje informativo
                int visibility = cursor.getCount() > 0 ? View.GONE : View.VISIBLE;
                mTxtNoActivity.setVisibility(visibility);
            } else {
                // Hay una mala lectura del cursor
                mTxtNoActivity.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        Log.v(TAG, "onLoaderReset");
        if (mAdapter != null) {
            // Detaches the cursor so the adapter holds no reference to data the loader is
            // releasing.
            Cursor oldCursor = mAdapter.swapCursor(null);
            if ((oldCursor != null) && (!oldCursor.isClosed())) {
                oldCursor.close();
            }
        }
    }

    /**
     * Settear el adapter al fragment
     */

    public void setAdapter() {
        // Public so the list can be rebound to mAdapter from outside the lifecycle as well.
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Log.v(TAG, "onListItemClick");

        // The id is the row's ACTIVIDAD._id from the projection, checked against the current
        // user's participation in that activity.
        if (DBParticipantsActivity.isActiveParticipant(getActivity(), UtilUsuario.getIDUsuario(getActivity()), id)) {
            // Sólo un participante activo puede abrir la ventana de una actividad
            // Crear un intent para ir al pager, con la Uri del chat
            Intent newIntent = new Intent(v.getContext(), ActivityPagerActivity.class);
            // The pager gets the activity's message URI, for example
            // CONTENT_URI_MESSAGE_PER_ACTIVITY/42, under the same key this fragment reads its own
            // parent URI from.
            newIntent.putExtra(ContentResolver.CURSOR_ITEM_BASE_TYPE, ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY, id).toString());
            newIntent.putExtra("tipo.de.chat.a.poner", QueuedMessage.RoomType.ACTIVITY.name());//Con esto abrimos el pager con la pestaña a seleccionar

            newIntent.putExtra(getString(R.string.itemType), "ACTIVITY");
            // The pager sees the enum name ACTIVITY under itemType, because this put replaces the
            // literal stored by the previous line.
            newIntent.putExtra(getString(R.string.itemType), QueuedMessage.RoomType.ACTIVITY.name());
            // The DETAIL ordinal tells the pager which fragment to show first.
            newIntent.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
            newIntent.putExtra(getString(R.string.notification), 1);
            newIntent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getChildActivityPages(getActivity()));
            // The server-side source id is looked up from the local id so the pager can match
            // remote data.
            newIntent.putExtra(getString(R.string.sourceId), DBActivity.lookupSourceActivity(getActivity().getContentResolver(), id));
            startActivity(newIntent);
        } else {
            // El usuario no es participante, por tanto, no puede ingresar a esa actividad
            Toast.makeText(getActivity(), getString(R.string.not_participant_activity), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
        // Dejar de observar los cambios
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Observa los cambios en la BD y recarga la lista de actividades hijas.
     */
    private class ActivityFromParentObserver extends ContentObserver {

        ActivityFromParentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning false tells the framework this observer does not want notifications caused
            // by its own changes.
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // This two-argument override replaces the one-argument onChange. The super call
            // forwards to the base no-op, which is why the reload below is triggered here.
            Log.d(TAG, "onChange: ActivityFromParentObserver" + selfChange + " uri = " + uri);
            super.onChange(selfChange);

            // Loader calls must run on the main thread. restartLoader drops the current load and
            // calls onCreateLoader again, so the list reflects the change.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoaderManager.getInstance(ChildrenActivityFragment.this).restartLoader(EnumLoaderType.LOADER_CHILDREN_ACTIVITY_LIST.ordinal(), null, ChildrenActivityFragment.this);
                }
            });
        }

    }


}
