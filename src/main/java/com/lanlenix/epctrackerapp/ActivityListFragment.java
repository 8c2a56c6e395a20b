/*
 * Shows the logged-in user's top-level activities in an expandable list, with child activities
 * under each group, and opens an activity's detail pager when one is tapped. onCreate checks the
 * login preference, restores the quick-filter flags and expanded groups, starts the list loader
 * and builds the adapter through fillData; onActivityCreated then attaches that adapter and the
 * click listeners, so fillData must have run first. onCreateLoader turns the two filter flags into
 * the SQL selection, and onLoadFinished swaps the resulting cursor into the adapter. A content
 * observer, registered in onResume and removed in onPause, restarts the loader when
 * activity-related data changes. Three dialogs keep "show" flags that onSaveInstanceState stores
 * and onActivityCreated reads back to reopen them.
 */
package com.lanlenix.epctrackerapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.adapter.ExpandableActivityListCursorAdapter;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBActivityComment;
import com.lanlenix.epctrackerapp.sqlite.DBActivityHighlighted;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsActivity;
import com.lanlenix.epctrackerapp.utils.ApplyViewPermission;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;
import com.lanlenix.epctrackerapp.utils.FragmentUtils;
import com.lanlenix.epctrackerapp.utils.MenuType;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

/**
 * Fragmento donde se muestran las actividades
 */
public class ActivityListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Log tag shared by every Log call in this class, including the ones made from the inner
     * observer.
     */
    private static String TAG = "ActivityListFragment";

    /**
     * mAdapter is attached to this list, not to the ListFragment's own list, whose container is
     * still what setListShown toggles.
     */
    private ExpandableListView mExpListView;
    /**
     * Made visible when the loaded cursor is null or has no rows, and hidden otherwise.
     */
    private TextView text_no_activities;
    /**
     * Stays null until onCreateView runs, so onLoadFinished uses it as the sign that the views
     * exist.
     */
    private TextView text_list;
    /**
     * Expanded state per group, restored from saved state and passed to the adapter when fillData
     * builds it; null on a fresh start.
     */
    private boolean[] mExpandedListGroups;

    /**
     * Created in fillData during onCreate; onActivityCreated and every loader callback use it, so
     * it has to exist before they run.
     */
    private ExpandableActivityListCursorAdapter mAdapter;
    /**
     * One observer registered on five content URIs in onResume; a single unregister call in
     * onPause removes it from all of them.
     */
    private ActivityListObserver mObserverChanges;

    /**
     * Quick-filter flags: onCreateLoader reads them to build the where clause, the adapter
     * receives them, and they survive recreation through the saved state.
     */
    private boolean mFilterHighlight;
    private boolean mFilterMention;

    /**
     * Dialogo para confirmar el marcar todo como leido
     */
    private Dialog mMarkedAsReadDialog;
    /**
     * Set when the dialog is built and cleared by its buttons; it is saved only while the dialog
     * is also showing, so it reopens after recreation.
     */
    private boolean mShowMarkAsReadDialog;

    /**
     * Dialogo para indicar que no se tienen proyectos activos
     */
    private Dialog mNoActiveProjectsDialog;
    /**
     * Same pattern as mShowMarkAsReadDialog, for the dialog that reports no active projects.
     */
    private boolean mShowNoActiveProjectsDialog;

    /**
     * Dialogo para mostrar el filtro rapido
     */
    private Dialog mQuickFilterDialog;
    /**
     * Same pattern for the quick-filter dialog; since the save also checks isShowing, a closed
     * dialog is not reopened even though nothing here sets this back to false.
     */
    private boolean mShowQuickFilterDialog;

    /**
     * Fragments are re-instantiated by the framework through a public no-argument constructor, so
     * this one must stay.
     */
    public ActivityListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        //Comprobamos que el usuario se haya logado
        SharedPreferences preferences = getActivity().getSharedPreferences(
                getActivity().getString(R.string.PREFERENCES_EPCTRACKER),
                Activity.MODE_PRIVATE);
        // Without the logged preference the user gets a toast and the host activity is finished;
        // the early return means no loader, adapter or observer is created.
        if (!preferences.getBoolean(getString(R.string.logged), false)) {
            Toast.makeText(getActivity(), getString(R.string.no_login_message), Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }

        // Filters and expanded groups are restored before fillData below, because the adapter
        // receives them only at construction.
        if (savedInstanceState != null) {
            mFilterHighlight = savedInstanceState.getBoolean(getString(R.string.active_highlight_filter_activity),
                    false);
            mFilterMention = savedInstanceState.getBoolean(getString(R.string.active_mention_filter_activity),
                    false);
            mExpandedListGroups = savedInstanceState.getBooleanArray(getString(R.string.list_expanded_groups));
        } else {
            mExpandedListGroups = null;
        }

        // initLoader reuses an existing loader with the same id, so a recreated fragment picks up
        // the running query instead of starting another.
        getLoaderManager().initLoader(EnumLoaderType.LOADER_ACTIVITY_LIST.ordinal(), null, this);

        // Mostraremos las opciones del menu de opciones
        setHasOptionsMenu(true);
        // Must stay after the state restore above so the adapter starts with the restored filter
        // flags and expanded groups.
        fillData();
        // With a null Handler the callback is not posted to any looper, which is why onChange hops
        // to the UI thread itself.
        mObserverChanges = new ActivityListObserver(null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");

        // The ListFragment's standard view is inserted at index 0 of the custom layout so
        // setListShown still has its progress and list containers to toggle.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_list_layout, container, false);
        root.addView(view, 0);

        text_list = root.findViewById(R.id.nombre_lista);
        text_list.setText(R.string.buttonActivity);

        text_no_activities = root.findViewById(R.id.no_activitites);
        mExpListView = root.findViewById(R.id.exp_list);

        ImageButton quickFilterButton = root.findViewById(R.id.img_btn_filter_activities);
        quickFilterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createQuickFilterDialog();
            }
        });

        // Counts the user's non-deleted participations flagged as manager: the arguments bind the
        // user id, BORRADO = 0 and ESMANAGER = 1.
        Cursor c = getActivity().getContentResolver().query(
                EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, new String[]{
                        "PROYECTO"},
                "USUARIO = ? AND BORRADO = ? AND ESMANAGER = ? ", new String[]{
                        Long.valueOf(UtilUsuario.getIDUsuario(getActivity())).toString(),
                        "0", "1"}, null);

        boolean isActiveAnyProject = false;
        // A null cursor leaves the flag false; two matching rows, for example, give true, and zero
        // rows give false.
        if (c != null) {
            if (c.getCount() > 0) {
                isActiveAnyProject = true;
            } else  {
                isActiveAnyProject = false;
            }
            c.close();
        }

        // The flag and the root view go to ApplyViewPermission, which decides how they affect this
        // fragment's layout.
        ApplyViewPermission.getApplyViewPermission(getActivity(),null).applyNonSupportViewFragment(this,root,isActiveAnyProject);


        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // The list stays hidden behind the progress view until onLoadFinished shows it.
        setListShown(false);
        mExpListView.setAdapter(mAdapter);

        // Reopens each dialog whose flag onSaveInstanceState stored as showing.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(getString(R.string.show_mark_as_read_dialog))) {
                createMarkAsReadDialog();
            }

            if (savedInstanceState.getBoolean(getString(R.string.show_no_active_projects_dialog))) {
                createNoActiveProjectsDialog();
            }

            if (savedInstanceState.getBoolean(getString(R.string.show_no_quick_activity_filter_dialog))) {
                createQuickFilterDialog();
            }
        }

        if (mExpListView != null) {
            // listener para dar a una actividad como destacada con pulsación prolongada
            mExpListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    // The packed type is read from the id; the group and child indices are then
                    // recovered from the flat position through getExpandableListPosition.
                    if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                        long packedPos = ((ExpandableListView) parent).getExpandableListPosition(position);
                        int group = ExpandableListView.getPackedPositionGroup(packedPos);
                        int child = ExpandableListView.getPackedPositionChild(packedPos);

                        // changeHighlightedActivity toggles the highlight and returns the new
                        // value; 0 shows the "no longer highlighted" toast, anything else the "now
                        // highlighted" one, and the same value is stored as DESTACADO.
                        int success = DBActivity.changeHighlightedActivity(getActivity().getContentResolver(), mAdapter.getChildId(group, child));
                        updateHighlightedActivityDB(mAdapter.getChildId(group, child), success);
                        Toast.makeText(getActivity(), success == 0 ? getString(R.string.activity_no_longer_highlighted) :
                                getString(R.string.activity_now_highlighted), Toast.LENGTH_LONG).show();

                        return true;
                    } else if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {

                        long packedPos = ((ExpandableListView) parent).getExpandableListPosition(position);
                        int group = ExpandableListView.getPackedPositionGroup(packedPos);

                        int success = DBActivity.changeHighlightedActivity(getActivity().getContentResolver(), mAdapter.getGroupId(group));
                        updateHighlightedActivityDB(mAdapter.getGroupId(group), success);
                        Toast.makeText(getActivity(), success == 0 ? getString(R.string.activity_no_longer_highlighted) :
                                getString(R.string.activity_now_highlighted), Toast.LENGTH_LONG).show();

                        return true;
                    }
                    // Positions of any other type are consumed without doing anything.
                    return true;
                }
            });

            // listener para abrir una actividad padre
            mExpListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                // Returning true consumes the click, so tapping a group opens its detail pager and
                // never expands or collapses it.
                @Override
                public boolean onGroupClick(ExpandableListView v, View view, int groupPosition, long id) {

                    Intent i = new Intent(view.getContext(), ActivityPagerActivity.class);
                    // The id received here is the group's row _id; it becomes the item URI and is
                    // also used to look up the source id.
                    Uri uri_activity = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY, id);
                    i.putExtra("vnd.android.cursor.item", uri_activity.toString());
                    i.putExtra("tipo.de.chat.a.poner", QueuedMessage.RoomType.ACTIVITY.name());
                    i.putExtra(getString(R.string.itemType), "ACTIVITY");
                    i.putExtra(getString(R.string.activity_pager_fragment),
                            ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
                    i.putExtra(getString(R.string.notification), 1);
                    i.putExtra(getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
                    i.putExtra(getString(R.string.sourceId), DBActivity.lookupSourceActivity(
                            getActivity().getContentResolver(), id));

                    // Page set is chosen in order: solving activity first, then child activity,
                    // then the default activity pages.
                    if (FragmentUtils.isSolvingActivity(getActivity(), id))
                        i.putExtra(getString(R.string.bundle_pages), FragmentUtils.getSolvingActivityPages(getActivity()));
                    else if (FragmentUtils.isChildActivity(getActivity(), id))
                        i.putExtra(getString(R.string.bundle_pages), FragmentUtils.getChildActivityPages(getActivity()));
                    else
                        i.putExtra(getString(R.string.bundle_pages), FragmentUtils.getActivityPages(getActivity()));
                    startActivity(i);

                    return true;
                }
            });

            // listener para abrir una actividad hija
            mExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // A child opens only when the user is an active participant in it; otherwise
                    // only a toast is shown. The extras match the group click.
                    if (DBParticipantsActivity.isActiveParticipant(getActivity(), UtilUsuario.getIDUsuario(getActivity()), id)) {

                        Intent i = new Intent(v.getContext(), ActivityPagerActivity.class);
                        Uri uri_activity = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY, id);
                        i.putExtra("vnd.android.cursor.item", uri_activity.toString());
                        i.putExtra("tipo.de.chat.a.poner", QueuedMessage.RoomType.ACTIVITY.name());
                        i.putExtra(getString(R.string.itemType), "ACTIVITY");
                        i.putExtra(getString(R.string.activity_pager_fragment),
                                ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
                        i.putExtra(getString(R.string.notification), 1);
                        i.putExtra(getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
                        i.putExtra(getString(R.string.sourceId), DBActivity.lookupSourceActivity(
                                getActivity().getContentResolver(), id));


                        if (FragmentUtils.isSolvingActivity(getActivity(), id))
                            i.putExtra(getString(R.string.bundle_pages), FragmentUtils.getSolvingActivityPages(getActivity()));
                        else if (FragmentUtils.isChildActivity(getActivity(), id))
                            i.putExtra(getString(R.string.bundle_pages), FragmentUtils.getChildActivityPages(getActivity()));
                        else
                            i.putExtra(getString(R.string.bundle_pages), FragmentUtils.getActivityPages(getActivity()));
                        startActivity(i);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.not_participant_activity), Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Records a highlight change for the current user in the highlighted-activities table and
     * marks it DIRTY; an existing row for the activity and user is updated, otherwise a new one is
     * inserted.
     */
    private void updateHighlightedActivityDB(Long idActivity, int success) {
        ContentValues values = new ContentValues();
        values.put("DIRTY", 1);
        values.put("ACTIVIDAD_LOCAL", idActivity);
        values.put("USUARIO", UtilUsuario.getIDUsuario(getActivity()));
        values.put("DESTACADO", success);

        // ACTIVIDAD_SOURCE is added only when the activity has a known source id; for example, an
        // activity with no source is stored with only its local id.
        if (DBActivity.lookupSourceActivity(getActivity().getContentResolver(),
                idActivity) != DBActivity.ACTIVITY_NOT_FOUND) {
            values.put("ACTIVIDAD_SOURCE",
                    DBActivity.lookupSourceActivity(
                            getActivity().getContentResolver(), idActivity));
        }

        Long highlightedId = DBActivityHighlighted.getHighlightedId(getActivity().getContentResolver(),
                idActivity, UtilUsuario.getIDUsuario(getActivity()));
        if (highlightedId != null)
            getActivity().getContentResolver().update(
                    EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_HIGHLIGHTED, values, "_id = ?", new String[]{
                            highlightedId.toString()});
        else
            getActivity().getContentResolver().insert(
                    EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_HIGHLIGHTED, values);

        // After the local write, a highlights sync is requested through the service helper.
        EPCTrackerServiceHelper.getInstance(getActivity()).getActivityHighlightsSync();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();

        // Establecer el ActionBar con el título
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // Registramos el observer para volver a pedir el cursor cuando cambiemos la BBDD
        getActivity().getContentResolver().registerContentObserver(
                EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, true, mObserverChanges);
        getActivity().getContentResolver().registerContentObserver(
                EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, true, mObserverChanges);
        getActivity().getContentResolver().registerContentObserver(
                EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY, true, mObserverChanges);
        getActivity().getContentResolver().registerContentObserver(
                EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_PER_ACTIVITY, true, mObserverChanges);
        getActivity().getContentResolver().registerContentObserver(
                EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, true, mObserverChanges);

        // A load is forced on every resume so changes made while paused, when the observer was
        // unregistered, still appear; if no loader exists yet, one is created first.
        Loader loader = getLoaderManager().getLoader(EnumLoaderType.LOADER_ACTIVITY_LIST.ordinal());
        if (loader == null)
            getLoaderManager().initLoader(EnumLoaderType.LOADER_ACTIVITY_LIST.ordinal(), null, this).forceLoad();
        else
            getLoaderManager().getLoader(EnumLoaderType.LOADER_ACTIVITY_LIST.ordinal()).forceLoad();
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops onChange from restarting the loader while the
        // fragment is not in the foreground.
        getActivity().getContentResolver().unregisterContentObserver(mObserverChanges);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.v(TAG, "onCreateOptionsMenu");
        // Inflates the items that onOptionsItemSelected handles: mark all as read and search.
        inflater.inflate(R.menu.activity_list_menu, menu);
    }

    /**
     * Lanzamos la búsqueda de la actividad
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 0 matches the search started from the options menu. On RESULT_OK, the
        // search flag and SQL selection are copied into the host activity's intent, then the host
        // shows the search results; whether it is cast to PrincipalView or PrincipalViewTablet
        // depends on is_tablet.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = getActivity().getIntent();
                    intent.putExtra(ResultSearchActivityListFragment.IS_SEARCH_ACTIVITY, data.getBooleanExtra(
                            ResultSearchActivityListFragment.IS_SEARCH_ACTIVITY, false));
                    intent.putExtra(ResultSearchActivityListFragment.SQL_SELECTION, data.getStringExtra(
                            ResultSearchActivityListFragment.SQL_SELECTION));

                    if (!getActivity().getResources().getBoolean(R.bool.is_tablet))
                        ((PrincipalView) getActivity()).switchContent(MenuType.SEARCH_RESULT_ACTIVITY);
                    else
                        ((PrincipalViewTablet) getActivity()).switchContent(MenuType.SEARCH_RESULT_ACTIVITY);
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "onOptionsItemsSelected");
        switch (item.getItemId()) {
            case R.id.ablist_activity_leidos:
                //Marcar todos los mensajes como leidos
                createMarkAsReadDialog();
                return true;
            case R.id.ablist_activity_search:
                // Started with request code 0 so that onActivityResult can recognise the result.
                Intent i = new Intent(getActivity(), SearchActivity.class);
                startActivityForResult(i, 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Returns no loader when the fragment is not attached, because the query needs the
        // activity for the locale string and the user id.
        if (isAdded() && getActivity() != null) {
            Log.v(TAG, "onCreateLoader");

            // Trailing comments give each column's index; keep them in step with the order when
            // columns are added. DOC_COUNT and COM_COUNT count only new, non-deleted rows, while
            // the TOTAL variants count every non-deleted row.
            String[] projection = new String[]{
                    "ACTIVIDAD._id", // 0
                    "(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA WHERE DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA = ACTIVIDAD._id AND DOCUMENTOS_MULTIMEDIA.DOCUNUEVO = 1 AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_COUNT", // 1
                    "(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA WHERE DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA = ACTIVIDAD._id AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_TOTAL_COUNT", // 2
                    "(SELECT COUNT(*) FROM " + DBActivityComment.TABLE_ACTIVITY_COMMENT + " WHERE "
                            + DBActivityComment.TABLE_ACTIVITY_COMMENT + "."
                            + DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " = ACTIVIDAD._id AND "
                            + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW
                            + " = 1 AND " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "."
                            + DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED + " = 0) AS COM_COUNT", // 3
                    "(SELECT COUNT(*) FROM " + DBActivityComment.TABLE_ACTIVITY_COMMENT + " WHERE "
                            + DBActivityComment.TABLE_ACTIVITY_COMMENT + "."
                            + DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " = ACTIVIDAD._id AND "
                            + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED
                            + " = 0) AS COM_TOTAL_COUNT", // 4
                    "(SELECT COUNT(*) FROM ACTIVIDAD AS SUBACTIVIDAD, ESTADOACTIVIDAD, PARTICIPANTES_ACTIVITY WHERE SUBACTIVIDAD.PROYECTO = ACTIVIDAD.PROYECTO AND SUBACTIVIDAD.ESTADO = ESTADOACTIVIDAD._idstatus AND ESTADOACTIVIDAD.language = '"
                            + getString(R.string.locale)
                            + "' AND ESTADOACTIVIDAD._idstatus <> 7 AND ESTADOACTIVIDAD._idstatus <> 6 AND PARTICIPANTES_ACTIVITY.ACTIVIDAD__LOCAL = SUBACTIVIDAD._id AND PARTICIPANTES_ACTIVITY.CODUSUARIO = "
                            + UtilUsuario.getUsuario(getActivity()).getIdUsuario().toString()
                            + " AND SUBACTIVIDAD.CODACTIVIDADPADRE = ACTIVIDAD._id AND SUBACTIVIDAD.FLAGBORRADO = 0) AS  TOTAL_CHILDREN", // 5
                    "((SELECT COUNT(*) FROM ACTIVIDAD AS SUBACTIVIDAD, ESTADOACTIVIDAD WHERE SUBACTIVIDAD.PROYECTO = ACTIVIDAD.PROYECTO AND SUBACTIVIDAD.ESTADO = ESTADOACTIVIDAD._idstatus AND ESTADOACTIVIDAD.language = '"
                            + getString(R.string.locale)
                            + "' AND ESTADOACTIVIDAD._idstatus <> 7 AND ESTADOACTIVIDAD._idstatus <> 6 AND SUBACTIVIDAD.CODACTIVIDADPADRE = ACTIVIDAD._id AND SUBACTIVIDAD.FLAGBORRADO = 0 AND (SUBACTIVIDAD.FLAGACTUALIZADO > 0 OR SUBACTIVIDAD.FLAGNUEVO > 0 ))  > 0) AS  UPDATED_CHILDREN", // 6
                    "ACTIVIDAD.NOMBREACTIVIDAD", // 7
                    "ACTIVIDAD.RESPONSABLE", // 8
                    "ACTIVIDAD.MENSAJESPENDIENTES", //9
                    "(SELECT COUNT(*) FROM MENSAJE WHERE (MENSAJE.CODACTIVIDAD = ACTIVIDAD.SOURCEID OR MENSAJE.CODACTIVIDADLOCAL = ACTIVIDAD._id)) AS TOTAL_CHATS", //10
                    "ACTIVIDAD.DEPARTAMENTO", // 11
                    "ACTIVIDAD.CODACTIVIDADPADRE", // 12
                    "ACTIVIDAD.ESTADO", //13
                    "ACTIVIDAD.FECHAINICIO", //14
                    "ACTIVIDAD.FECHAFIN", //15
                    "ACTIVIDAD.FLAGNUEVO", //16
                    "ACTIVIDAD.FLAGACTUALIZADO", //17
                    "ACTIVIDAD.PROYECTO", //18
                    "ACTIVIDAD.CODINCIDENCIAASOCIADA", //19
                    "ACTIVIDAD.NUMEROMENCIONES", //20
                    "ACTIVIDAD.MENCIONPENDIENTE", //21
                    "ACTIVIDAD.ACTIVIDADDESTACADA", //22
                    "PROYECTOS.IDENTIFICADOR", //23
                    "ESTADOACTIVIDAD.DESCESTADOACTIVIDAD", //24
                    "ESTADOACTIVIDAD.PERSONALIZADO", //25
                    "ESTADOACTIVIDAD.COLOR", //26
                    "DEPARTAMENTO.NOMBREDEPARTAMENTO" //27
            };

            // Both variants keep only non-deleted, top-level activities (no local or source
            // parent) in active projects whose project state is not the bound value and whose
            // status is not 7 or 6, where the user is a participant. The highlight variant also
            // requires the activity or one of its non-deleted children to be highlighted.
            String where;
            if (mFilterHighlight) {
                where = "ACTIVIDAD.FLAGBORRADO = ? AND PROYECTOS.ACTIVO = ? AND ESTADOPROYECTO <> ? AND " +
                        "ESTADOACTIVIDAD.language = ? AND ESTADOACTIVIDAD._idstatus <> ? AND " +
                        "ESTADOACTIVIDAD._idstatus <> ? AND PARTICIPANTES_ACTIVITY.PART_ACT_DELETED = ? AND " +
                        "PARTICIPANTES_ACTIVITY.CODUSUARIO = ? AND ACTIVIDAD.CODACTIVIDADPADRE IS NULL AND " +
                        "CODACTIVIDADPADRESOURCE IS NULL" +
                        " AND (ACTIVIDADDESTACADA = ?  OR (SELECT COUNT(*) FROM ACTIVIDAD AS SUBACTIVIDAD WHERE " +
                        "SUBACTIVIDAD.CODACTIVIDADPADRE = ACTIVIDAD._id AND SUBACTIVIDAD.ACTIVIDADDESTACADA = 1 AND " +
                        "SUBACTIVIDAD.FLAGBORRADO = 0) > 0)";
            } else {
                where = "ACTIVIDAD.FLAGBORRADO = ? AND PROYECTOS.ACTIVO = ? AND ESTADOPROYECTO <> ? AND " +
                        "ESTADOACTIVIDAD.language = ? AND ESTADOACTIVIDAD._idstatus <> ? AND " +
                        "ESTADOACTIVIDAD._idstatus <> ? AND PARTICIPANTES_ACTIVITY.PART_ACT_DELETED = ? AND " +
                        "PARTICIPANTES_ACTIVITY.CODUSUARIO = ? AND ACTIVIDAD.CODACTIVIDADPADRE IS NULL AND " +
                        "CODACTIVIDADPADRESOURCE IS NULL" +
                        " AND ACTIVIDADDESTACADA <= ?";
            }
            // The mention clause is always appended last, so each of the four selection variants
            // has exactly ten placeholders in the same order as the argument array.
            if (mFilterMention) {
                where = where +
                        " AND (NUMEROMENCIONES > ?  OR (SELECT COUNT(*) FROM ACTIVIDAD AS SUBACTIVIDAD WHERE " +
                        "SUBACTIVIDAD.CODACTIVIDADPADRE = ACTIVIDAD._id AND SUBACTIVIDAD.NUMEROMENCIONES > 0 AND " +
                        "SUBACTIVIDAD.FLAGBORRADO = 0) > 0)";
            } else {
                where = where +
                        " AND NUMEROMENCIONES >= ?";
            }

            // Updated activities come first, then the newest general timestamp, then the newest
            // creation date.
            String order = "FLAGACTUALIZADO DESC,ACTIVIDAD.GENERALTIMESTAMP DESC, ACTIVIDAD."
                    + DBActivity.COLUMN_ACTIVITY_CREATION_DATE + " DESC";

            // Arguments bind in order: deleted flag 0, project active 1, excluded project state,
            // locale, excluded statuses 7 and 6, participant-deleted 0, user id, highlight value
            // 1, mentions 0.
            return new CursorLoader(getActivity(), EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_BY_USER,
                    projection, where, new String[]{"0", "1",
                    "3", getString(R.string.locale), "7",
                    "6", "0", String.valueOf(UtilUsuario.getIDUsuario(getActivity())), "1", "0"}, order);
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        Log.v(TAG, "onLoadFinished");
        // No views exist yet, so the result is not applied.
        if (text_list == null) {
            return;
        }

        if (data != null) {
            // Expanded-group state is cleared when there was no previous cursor or the row count
            // changed, for example 12 rows before and 11 now; with an equal count it is kept.
            if (mAdapter.getCursor() == null || (data.getCount() != mAdapter.getCursor().getCount())) {
                mAdapter.resetGroups();
            }

            mAdapter.changeCursor(data);
            // Child cursors are cleared after every swap, so no child list outlives the group
            // cursor it was built for.
            mAdapter.clearChildrenCursor();

            // The list is shown only when attached and the content view exists; the animation is
            // used only while resumed.
            if (isAdded() && getActivity() != null
                    && getActivity().findViewById(android.R.id.content) != null) {
                if (isResumed()) {
                    setListShown(true);
                } else {
                    setListShownNoAnimation(true);
                }
            }

            // The empty message shows for zero rows, for example after a filter excludes every
            // activity.
            text_no_activities.setVisibility(data.getCount() > 0 ? View.GONE : View.VISIBLE);

        } else {
            text_no_activities.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Establecer a null el cursor del adaptador
        Log.v(TAG, "onLoaderReset");
        // A reset loader's cursor is about to be closed, so the adapter must stop referring to it.
        mAdapter.changeCursor(null);
        mAdapter.clearChildrenCursor();

    }

    /**
     * Builds a new adapter with no cursor, using the current filter flags and expanded groups. A
     * later call replaces mAdapter without attaching it to mExpListView, which only happens in
     * onActivityCreated.
     */
    public void fillData() {

        Log.v(TAG, "fillData");
        mAdapter = new ExpandableActivityListCursorAdapter(getActivity(), null, mFilterMention, mFilterHighlight,
                true, mExpandedListGroups);
    }

    /**
     * Sets the pending-message count to zero on every activity; only rows with a count above zero
     * are touched.
     */
    private void resetAllRemainingChats() {
        ContentValues values = new ContentValues();
        values.put("MENSAJESPENDIENTES", 0);

        Uri uri = EPCTrackerContentProvider.CONTENT_URI_ACTIVITY;

        getActivity().getContentResolver().update(uri, values, "MENSAJESPENDIENTES > ?", new String[]{
                "0"});
    }

    /**
     * Clears the new flag on every document linked to any activity, not just the ones that are
     * listed.
     */
    private void resetActivityDocuments() {
        ContentValues values = new ContentValues();
        values.put("DOCUNUEVO", 0);

        getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, values,
                "CODACTIVIDADASOCIADA IS NOT NULL AND DOCUNUEVO = ?", new String[]{"1"});
    }

    /**
     * Clears both the new and updated flags on comments linked to an activity; a row qualifies
     * when either flag is 1.
     */
    private void resetActivityComments() {
        ContentValues values = new ContentValues();
        values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW, 0);
        values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_UPDATED, 0);

        getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, values,
                DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL +
                        " IS NOT NULL AND (" +
                        DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW + " = ? OR " +
                        DBActivityComment.COLUMN_ACTIVITY_COMMENT_UPDATED + " = ?)", new String[]{"1", "1"});
    }

    /**
     * The activity parameter is not read. The query reruns only while the fragment is added and
     * visible; restartLoader picks up the current filters, and initLoader is used when no loader
     * exists.
     */
    public void refresh(Activity activity) {
        if (isVisible() && isAdded()) {

            // Recargar el cursor.
            Loader l = getLoaderManager().getLoader(
                    EnumLoaderType.LOADER_ACTIVITY_LIST.ordinal());
            if (l != null)
                getLoaderManager().restartLoader(
                        EnumLoaderType.LOADER_ACTIVITY_LIST.ordinal(), null, this);
            else
                getLoaderManager().initLoader(
                        EnumLoaderType.LOADER_ACTIVITY_LIST.ordinal(), null, this);
        }
    }

    /**
     * Restarts the list loader whenever any of the observed activity-related URIs reports a
     * change.
     */
    private class ActivityListObserver extends ContentObserver {

        ActivityListObserver(Handler handler) {
            super(handler);
        }

        /**
         * Returning false means changes made through this observer itself are not delivered back
         * to it.
         */
        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange: ActivityListObserver " + selfChange + " uri = " + uri);
            super.onChange(selfChange);
            // The restart is posted to the UI thread; getActivity is checked again inside the
            // Runnable because the fragment can detach before it runs.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getLoaderManager().restartLoader(
                                EnumLoaderType.LOADER_ACTIVITY_LIST.ordinal(), null, ActivityListFragment.this);
                    }
                }
            });
        }
    }

    /**
     * The flag is set before the dialog is built so onSaveInstanceState can record it while the
     * dialog is showing.
     */
    private void createMarkAsReadDialog() {
        mShowMarkAsReadDialog = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.actionbar_list_message_marcarleido, getString(R.string.activity_title_plural)));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    // The observer is unregistered before the three bulk updates so each one does
                    // not trigger its own reload; after re-registering on the same five URIs, the
                    // loader is restarted once.
                    public void onClick(DialogInterface dialog, int id) {
                        mShowMarkAsReadDialog = false;
                        setListShown(false);
                        getActivity().getContentResolver().unregisterContentObserver(mObserverChanges);
                        resetAllRemainingChats();
                        resetActivityDocuments();
                        resetActivityComments();
                        // Removes the notifications of each listed activity-related type, in line
                        // with the counts that were just cleared.
                        EPCTrackerNotificationManager.deleteNotification(getActivity(), null,
                                true, EPCTrackerNotificationManager.NotificationType.MESSAGE_ACTIVITY,
                                EPCTrackerNotificationManager.NotificationType.NEW_ACTIVITY,
                                EPCTrackerNotificationManager.NotificationType.UPDATE_ACTIVITY,
                                EPCTrackerNotificationManager.NotificationType.DELETE_ACTIVITY,
                                EPCTrackerNotificationManager.NotificationType.DOCUMENT_ACTIVITY,
                                EPCTrackerNotificationManager.NotificationType.NEW_COMMENT_ACTIVITY,
                                EPCTrackerNotificationManager.NotificationType.UPDATE_COMMENT_ACTIVITY,
                                EPCTrackerNotificationManager.NotificationType.DELETE_COMMENT_ACTIVITY,
                                EPCTrackerNotificationManager.NotificationType.NEW_PENDING_MENTION_ACTIVITY);
                        getActivity().getContentResolver().registerContentObserver(
                                EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, true, mObserverChanges);
                        getActivity().getContentResolver().registerContentObserver(
                                EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, true, mObserverChanges);
                        getActivity().getContentResolver().registerContentObserver(
                                EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY, true, mObserverChanges);
                        getActivity().getContentResolver().registerContentObserver(
                                EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_PER_ACTIVITY, true, mObserverChanges);
                        getActivity().getContentResolver().registerContentObserver(
                                EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, true, mObserverChanges);
                        getLoaderManager().restartLoader(EnumLoaderType.LOADER_ACTIVITY_LIST.ordinal(),
                                null, ActivityListFragment.this);
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling clears the flag so the dialog is not restored after
                        // recreation.
                        mShowMarkAsReadDialog = false;
                        dialog.cancel();
                    }
                });

        mMarkedAsReadDialog = builder.create();
        mMarkedAsReadDialog.setCanceledOnTouchOutside(true);
        mMarkedAsReadDialog.show();
    }

    /**
     * Shows an informational dialog; the flag is cleared by OK, and the save also checks
     * isShowing, so a dismissed dialog is not reopened.
     */
    private void createNoActiveProjectsDialog() {
        mShowNoActiveProjectsDialog = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.no_active_projects_error));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mShowNoActiveProjectsDialog = false;
                        dialog.cancel();
                    }
                });

        mNoActiveProjectsDialog = builder.create();
        mNoActiveProjectsDialog.setCanceledOnTouchOutside(true);
        mNoActiveProjectsDialog.show();
    }

    private void createQuickFilterDialog() {
        mShowQuickFilterDialog = true;

        // Item 0 is the highlight filter and item 1 the mention filter; the checked states start
        // from the current flags.
        boolean[] checkedItems = new boolean[2];
        checkedItems[0] = mFilterHighlight;
        checkedItems[1] = mFilterMention;
        String highLight = getActivity().getString(R.string.quick_filter_highlight);
        String mention = getActivity().getString(R.string.quick_filter_mention);

        String title = getString(R.string.quick_filter_dialog_title);

        mQuickFilterDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMultiChoiceItems(new String[]{highLight, mention}, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Each toggle updates the flag and the adapter right away, but the query
                        // reruns only when the dialog is cancelled.
                        if (which == 0) {
                            mFilterHighlight = isChecked;
                            mAdapter.setFilterHighlight(mFilterHighlight);
                        } else {
                            mFilterMention = isChecked;
                            mAdapter.setFilterMentions(mFilterMention);
                        }
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK cancels the dialog instead of dismissing it, so the cancel listener
                        // below runs; back and touch outside also cancel, so every way out reloads
                        // the list.
                        mQuickFilterDialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // restartLoader calls onCreateLoader again, which rebuilds the where
                        // clause from the flags just changed.
                        getLoaderManager().restartLoader(EnumLoaderType.LOADER_ACTIVITY_LIST.ordinal(),
                                null, ActivityListFragment.this);
                    }
                })
                .create();

        mQuickFilterDialog.setCanceledOnTouchOutside(true);
        mQuickFilterDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // Each dialog flag is stored only if that dialog exists and is still showing, so a dialog
        // that was closed is not reopened.
        outState.putBoolean(getString(R.string.show_mark_as_read_dialog), mShowMarkAsReadDialog && mMarkedAsReadDialog != null
                && mMarkedAsReadDialog.isShowing());
        outState.putBoolean(getString(R.string.show_no_active_projects_dialog), mShowNoActiveProjectsDialog && mNoActiveProjectsDialog != null
                && mNoActiveProjectsDialog.isShowing());
        outState.putBoolean(getString(R.string.show_no_quick_activity_filter_dialog), mShowQuickFilterDialog && mQuickFilterDialog != null
                && mQuickFilterDialog.isShowing());
        outState.putBoolean(getString(R.string.active_highlight_filter_activity), mFilterHighlight);
        outState.putBoolean(getString(R.string.active_mention_filter_activity), mFilterMention);
        // The adapter's current expanded groups are stored here and read back into
        // mExpandedListGroups in onCreate.
        outState.putBooleanArray(getString(R.string.list_expanded_groups), mAdapter.getExpandedGroups());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Showing dialogs are dismissed so they do not outlive the fragment's window; the fields
        // are nulled so the dialogs are not kept.
        if (mMarkedAsReadDialog != null) {
            mMarkedAsReadDialog.dismiss();
            mMarkedAsReadDialog = null;
        }

        if (mQuickFilterDialog != null) {
            mQuickFilterDialog.dismiss();
            mQuickFilterDialog = null;
        }
    }
}
