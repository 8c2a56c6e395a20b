/*
 * Shows the user's activities that match a search as an expandable list, backed by a CursorLoader
 * over the activities-by-user content URI. The extra SQL condition arrives as an intent extra or
 * from a SearchActivity result. It is kept in sqlSelection and folded into the loader's WHERE
 * clause, and onLoadFinished hands the resulting cursor to the shared adapter. Clicking a group or
 * child opens ActivityPagerActivity on the detail page, and a long click toggles the row's
 * highlighted flag, stores it in the highlighted table and starts a highlight sync. Users who are
 * not logged in get a toast and the host activity is finished, and mAdapter then stays null, which
 * the other callbacks check for.
 */
package com.lanlenix.epctrackerapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.adapter.ExpandableActivityListCursorAdapter;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBActivityComment;
import com.lanlenix.epctrackerapp.sqlite.DBActivityHighlighted;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;
import com.lanlenix.epctrackerapp.utils.FragmentUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

public class ResultSearchActivityListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Key under which the search screen's boolean result flag is copied onto the host activity's
     * intent.
     */
    public static String IS_SEARCH_ACTIVITY = "es.un.buscador.de.actividades";
    /**
     * Key used for the SQL condition in intents and in the saved-state bundle.
     */
    public static String SQL_SELECTION = "sentencia.sql.activitidad.a.ejecutar";

    private static String TAG = "SearchActListFragment";
    private ExpandableListView mExpListView;

    private ExpandableActivityListCursorAdapter mAdapter;
    /**
     * Extra WHERE condition appended after the fixed filters in onCreateLoader; null or empty
     * means no extra filter.
     */
    private String sqlSelection ;
 

    /**
     * Reads the login flag from the app's private preferences; only a logged-in user gets a
     * selection, an options menu and a started loader.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        String name = getActivity().getString(R.string.PREFERENCES_EPCTRACKER);
        SharedPreferences settings = getActivity().getSharedPreferences(name, Context.MODE_PRIVATE);
        boolean success = settings.getBoolean(getString(R.string.logged), false);
        if (!success) {
            Toast.makeText(getActivity(), getString(R.string.no_login_message), Toast.LENGTH_LONG).show();
            getActivity().finish();
        } else {
            // A saved bundle takes priority over the launching intent, so a recreated fragment
            // keeps the last search rather than the original one.
            sqlSelection = getActivity().getIntent().getStringExtra(SQL_SELECTION);
            if (savedInstanceState != null) {
                sqlSelection = savedInstanceState.getString(SQL_SELECTION);
            }

            setHasOptionsMenu(true);

            // Must run before onCreateView, which attaches mAdapter to the list.
            fillData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the selection both to the bundle and to the host intent, so a later read of the
        // intent (as in refresh) also sees the latest search.
        if (outState != null) {
            outState.putString(SQL_SELECTION, sqlSelection);
            getActivity().getIntent().putExtra(SQL_SELECTION, sqlSelection);
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.activity_list_layout, container, false);

        TextView title = ((TextView) v.findViewById(R.id.nombre_lista));
        title.setText(R.string.search_activity_titleResultados);

        //Mensaje a mostrar cuando no hay actividades
        text_no_activities = ((TextView) v.findViewById(R.id.no_activitites));
        text_no_activities.setText(R.string.search_activity_noResult);

        mExpListView = (ExpandableListView) v.findViewById(R.id.exp_list);
        // A null indicator removes the default expand/collapse arrow from group rows.
        mExpListView.setGroupIndicator(null);

        // mAdapter is null here when the login check failed in onCreate.
        mExpListView.setAdapter(mAdapter);

        return v;
    }


    private TextView text_no_activities;
    /**
     * Shows the "no results" text while the adapter has zero groups and hides it otherwise; it is
     * registered in onResume and removed in onPause.
     */
    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            int groupCount = mAdapter.getGroupCount();
            text_no_activities.setVisibility(groupCount > 0 ? View.GONE : View.VISIBLE);
        }
    };


    @Override
    public void onPause() {
        if (mAdapter != null) {
            // Pairs with the registration in onResume, so the observer is attached only while the
            // fragment is resumed.
            mAdapter.unregisterDataSetObserver(observer);
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");

        super.onResume();
        if (mAdapter == null) {
            // Nothing to show or reload when onCreate finished the activity without creating an
            // adapter.
            return;
        }

        mAdapter.registerDataSetObserver(observer);

        // The observer only reacts to later changes, so the empty label is set once by hand for
        // the data already in the adapter.
        int groupCount = mAdapter.getGroupCount();
        text_no_activities.setVisibility(groupCount > 0 ? View.GONE : View.VISIBLE);


        // Forces a fresh query each time the fragment resumes, so changes made on other screens
        // show up.
        getLoaderManager().getLoader(EnumLoaderType.LOADER_ACTIVITY_SEARCH_LIST.ordinal()).forceLoad();
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            // Resets any tab or list navigation another screen may have set on the shared action
            // bar.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.v(TAG, "onCreateOptionsMenu");

        // The search menu supplies search_button_menu, handled in onOptionsItemSelected.
        inflater.inflate(R.menu.search_menu, menu);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);
        // Listeners are attached only when a view was created.
        if (mExpListView != null) {
            mExpListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                // The row kind comes from id, while the group and child indexes come from
                // getExpandableListPosition, because position counts every visible row. For
                // example, with group 0 expanded to two children, flat position 3 is group 1.
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View view,
                                               int position, long id) {
                    // check the item type to begin with
                    if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                        ExpandableListView exList = (ExpandableListView) arg0;

                        // get the position in the exList, position cannot be used, it is a
                        // translated one
                        long packedPos = exList.getExpandableListPosition(position);

                        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
                        int childPosition = ExpandableListView.getPackedPositionChild(packedPos);

                        // Toggles the highlight flag on the activity row and returns the new
                        // value; 0 means it is now not highlighted, which picks the toast text
                        // below.
                        int destacada = DBActivity.changeHighlightedActivity(getActivity().getContentResolver(), mAdapter.getChildId(groupPosition, childPosition));

                        //Persistimos el cambio
                        updateHighlightedActivityDB(mAdapter.getChildId(groupPosition, childPosition), destacada);

                        Toast.makeText(getActivity(), (destacada == 0) ? getString(R.string.activity_no_longer_highlighted) : getString(R.string.activity_now_highlighted), Toast.LENGTH_LONG).show();
                        return true;
                    } else if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                        // Same toggle-and-persist steps as the child branch, keyed by the group's
                        // id.
                        ExpandableListView exList = ((ExpandableListView) arg0);
                        long packedPos = exList.getExpandableListPosition(position);
                        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);

                        //Cambiamos booleano destacado
                        int destacada = DBActivity.changeHighlightedActivity(getActivity().getContentResolver(), mAdapter.getGroupId(groupPosition));

                        //Persistimos el cambio
                        updateHighlightedActivityDB(mAdapter.getGroupId(groupPosition), destacada);

                        Toast.makeText(getActivity(), (destacada == 0) ? getString(R.string.activity_no_longer_highlighted) : getString(R.string.activity_now_highlighted), Toast.LENGTH_LONG).show();
                    }
                    // The long click is consumed for every row kind.
                    return true;
                }

            });
            mExpListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {

                    // Returning true consumes the click, so a group click opens the detail pager
                    // instead of expanding the group.
                    Intent i = new Intent(v.getContext(), ActivityPagerActivity.class);
                    // Opens the pager on the detail page for this activity's message URI, marking
                    // an activity room and passing the activity's source id.
                    i.putExtra("vnd.android.cursor.item", ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY,
                            id).toString());
                    i.putExtra("tipo.de.chat.a.poner", QueuedMessage.RoomType.ACTIVITY.name());
                    i.putExtra(getString(R.string.itemType), "ACTIVITY");
                    i.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
                    //indicamos que es la reapertura de la notificacion
                    i.putExtra(getString(R.string.notification), 1);
                    //Persistimos el roomType
                    i.putExtra(getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
                    //Guardamos la actividad que se ha seleccionado
                    i.putExtra(getString(R.string.sourceId), DBActivity.lookupSourceActivity(getActivity().getContentResolver(), id));

                    // The page set depends on the activity: solving pages first, then
                    // child-activity pages, else the default activity pages.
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

            mExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition, int childPosition, long id) {
                    // Builds the same detail intent as a group click, using the child row's id.
                    Intent i = new Intent(v.getContext(), ActivityPagerActivity.class);
                    i.putExtra("vnd.android.cursor.item", ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY,
                            id).toString());
                    i.putExtra("tipo.de.chat.a.poner", QueuedMessage.RoomType.ACTIVITY.name());
                    i.putExtra(getString(R.string.itemType), "ACTIVITY");
                    i.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
                    //indicamos que es la reapertura de la notificacion
                    i.putExtra(getString(R.string.notification), 1);
                    //Persistimos el roomType
                    i.putExtra(getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
                    //Guardamos la actividad que se ha seleccionado
                    i.putExtra(getString(R.string.sourceId), DBActivity.lookupSourceActivity(getActivity().getContentResolver(), id));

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


        }

    }

    /**
     * Stores a highlight change for the current user, updating that user's existing highlighted
     * row if there is one and inserting a new one otherwise, then asks the service helper to sync
     * highlights.
     */
    private void updateHighlightedActivityDB(Long sourceOrLocalActivityId, int destacada) {
        ContentValues insertDestacada = new ContentValues();
        // DIRTY = 1 marks the row as changed locally.
        insertDestacada.put("DIRTY", 1);
        insertDestacada.put("ACTIVIDAD_LOCAL", sourceOrLocalActivityId);
        insertDestacada.put("USUARIO", UtilUsuario.getIDUsuario(getActivity()));
        insertDestacada.put("DESTACADO", destacada);


        // The source id is added only when the local activity maps to one; otherwise the row
        // carries just the local id.
        if (DBActivity.lookupSourceActivity(getActivity().getContentResolver(), sourceOrLocalActivityId) != DBActivity.ACTIVITY_NOT_FOUND.longValue())
            insertDestacada.put("ACTIVIDAD_SOURCE",
                    DBActivity.lookupSourceActivity(getActivity().getContentResolver(), sourceOrLocalActivityId));

        // A null id means this user has no highlighted row for the activity yet, which selects
        // insert over update.
        Long id_destacado = DBActivityHighlighted.getHighlightedId(getActivity().getContentResolver(),
                sourceOrLocalActivityId, UtilUsuario.getIDUsuario(getActivity()));
        if (null != id_destacado)
            getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_HIGHLIGHTED,
                    insertDestacada, "_id = ?", new String[]{id_destacado.toString()});
        else
            getActivity().getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_HIGHLIGHTED, insertDestacada);

        //lanzamos el pushDestacadas
        EPCTrackerServiceHelper.getInstance(getActivity()).getActivityHighlightsSync();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "onOptionsItemsSelected");
        // Request code 0 here must match the check in onActivityResult.
        switch (item.getItemId()) {
            case R.id.search_button_menu:
                Intent i = new Intent(getActivity(), SearchActivity.class);
                startActivityForResult(i, 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the search screen started in onOptionsItemSelected are handled.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // The new condition is copied to the host intent, together with the search flag
                // (defaulting to false), so later recreation or refresh reads the latest search.
                sqlSelection = data.getStringExtra(SQL_SELECTION);
                getActivity().getIntent().putExtra(IS_SEARCH_ACTIVITY, data.getBooleanExtra(IS_SEARCH_ACTIVITY, false));

                getActivity().getIntent().putExtra(SQL_SELECTION, sqlSelection);
                // restartLoader, unlike initLoader, drops the old loader so onCreateLoader runs
                // again with the new sqlSelection.
                getLoaderManager().restartLoader(EnumLoaderType.LOADER_ACTIVITY_SEARCH_LIST.ordinal(), null, this);


            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.v(TAG, "onCreateLoader");
        // Correlated subqueries count new and total documents and comments that are not deleted,
        // plus all chat messages per activity. TOTAL_CHILDREN and UPDATED_CHILDREN are fixed at 0
        // for every row.
        String[] PROJECTION = new String[]{
                "ACTIVIDAD._id",
                "(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA WHERE DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA = ACTIVIDAD._id AND DOCUMENTOS_MULTIMEDIA.DOCUNUEVO = 1 AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_COUNT",
                "(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA WHERE DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA = ACTIVIDAD._id AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_TOTAL_COUNT",
                "(SELECT COUNT(*) FROM " + DBActivityComment.TABLE_ACTIVITY_COMMENT + " WHERE " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " = ACTIVIDAD._id AND " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW + " = 1 AND " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED + " = 0)" + " AS COM_COUNT",
                "(SELECT COUNT(*) FROM " + DBActivityComment.TABLE_ACTIVITY_COMMENT + " WHERE " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " = ACTIVIDAD._id AND " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED + " = 0)" + " AS COM_TOTAL_COUNT",
                "0 AS  TOTAL_CHILDREN",
                "0 AS  UPDATED_CHILDREN",
                "ACTIVIDAD.NOMBREACTIVIDAD",
                "ACTIVIDAD.RESPONSABLE",
                "ACTIVIDAD.MENSAJESPENDIENTES",
                "(SELECT COUNT(*) FROM MENSAJE WHERE MENSAJE.CODACTIVIDAD = ACTIVIDAD.SOURCEID) AS TOTAL_CHATS",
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
                "DEPARTAMENTO.NOMBREDEPARTAMENTO"};

        // Updated activities come first, then the newest by general timestamp, then by creation
        // date.
        String sortOrder = "FLAGACTUALIZADO DESC," +
                "ACTIVIDAD.GENERALTIMESTAMP DESC, " +
                "ACTIVIDAD." + DBActivity.COLUMN_ACTIVITY_CREATION_DATE + " DESC ";



        String selection;
        // The five fixed conditions keep rows that are not deleted, in active projects, with state
        // text in the app locale, where the current user is a participant that is not deleted; any
        // search condition is ANDed after them.
        if (null != this.sqlSelection && this.sqlSelection.length() > 0)
            selection = "ACTIVIDAD.FLAGBORRADO = ? AND " +
                    "PROYECTOS.ACTIVO = ? AND " +
                    "ESTADOACTIVIDAD.language = ? AND " +
                    "PARTICIPANTES_ACTIVITY.PART_ACT_DELETED = ? AND " +
                    "PARTICIPANTES_ACTIVITY.CODUSUARIO = ?  AND " + this.sqlSelection;
        else
            selection = "ACTIVIDAD.FLAGBORRADO = ? AND " +
                    "PROYECTOS.ACTIVO = ? AND " +
                    "ESTADOACTIVIDAD.language = ? AND " +
                    "PARTICIPANTES_ACTIVITY.PART_ACT_DELETED = ? AND " +
                    "PARTICIPANTES_ACTIVITY.CODUSUARIO = ? ";

        // Arguments bind in order to the five placeholders: 0, 1, locale, "0", user id.
        // sqlSelection gets no arguments of its own, so it must carry no ? placeholders.
        return new CursorLoader(getActivity(), EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_BY_USER, PROJECTION, selection, new String[]{String.valueOf(0), String.valueOf(1), getString(R.string.locale), "0", String.valueOf(UtilUsuario.getIDUsuario(getActivity()))}, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.v(TAG, "onLoadFinished");
        // Skipped while mAdapter is null, which happens when the user was not logged in.
        ExpandableActivityListCursorAdapter activityListAdapter = mAdapter;
        // Groups are reset only when there was no previous cursor or the row count changed; with
        // the same count the current group state is kept.
        if (null != activityListAdapter) {
            //Para que refresque bien
            if (null == activityListAdapter.getCursor() || cursor.getCount() != activityListAdapter.getCursor().getCount())
                activityListAdapter.resetGroups();

            // changeCursor, not swapCursor, so the previous cursor is closed when it is replaced.
            activityListAdapter.changeCursor(cursor);
            activityListAdapter.clearChildrenCursor();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.v(TAG, "onLoaderReset");
        ExpandableActivityListCursorAdapter activityListAdapter = mAdapter;
        if (null != activityListAdapter) {
            // Detaches the cursor the loader is about to release and drops the child cursors.
            activityListAdapter.changeCursor(null);
            activityListAdapter.clearChildrenCursor();
        }
    }

    private void fillData() {

        Log.v(TAG, "fillData");
        // Starts with no cursor; the loader started next fills it in onLoadFinished.
        mAdapter = new ExpandableActivityListCursorAdapter(getActivity(), null, false, false, false, null);
        // The loader id is the enum ordinal, the same id used by onResume, refresh and
        // onActivityResult.
        getLoaderManager().initLoader(EnumLoaderType.LOADER_ACTIVITY_SEARCH_LIST.ordinal(), null, this);
    }

    public void refresh(Activity activity) {
        // Takes the selection from the given activity's intent, discarding the one held so far.
        sqlSelection = activity.getIntent().getStringExtra(SQL_SELECTION);

        getLoaderManager().getLoader(EnumLoaderType.LOADER_ACTIVITY_SEARCH_LIST.ordinal()).forceLoad();
        // Restarting makes onCreateLoader build a new query from the updated sqlSelection.
        getLoaderManager().restartLoader(EnumLoaderType.LOADER_ACTIVITY_SEARCH_LIST.ordinal(), null, this);
    }
}
