/*
 * Shows the logged-in user's incidences in a list that a CursorLoader fills from the content
 * provider, filtered by deletion flag, active project, locale, status, user and mention count.
 * onCreate checks the login, builds the adapter and starts the loader. onResume registers one
 * content observer on five URIs, and any change it sees restarts the loader; onPause unregisters
 * it. Users can swipe an unread row to mark it read, toggle a mention filter in a quick dialog
 * that reloads the list when closed, or confirm a dialog that clears new and pending flags in
 * several tables. A search screen started for a result makes the host activity switch to the
 * search results view. The mention filter and whether each dialog was showing are kept across
 * recreation through the saved instance state.
 */
package com.lanlenix.epctrackerapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.adapter.IncidenceListCursorAdapter;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;
import com.lanlenix.epctrackerapp.utils.FragmentUtils;
import com.lanlenix.epctrackerapp.utils.Incidences;
import com.lanlenix.epctrackerapp.utils.MenuType;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;
import com.lanlenix.epctrackerapp.widgets.SwipeDismissListViewTouchListener;

import java.util.EnumSet;

public class IncidenceListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

/**
 * Log tag used by every Log call here, including those in the inner observer class.
 */
private static String TAG = "IncidenceListActivity";

/**
 * Created in fillData with no cursor. onLoadFinished swaps each loaded cursor into it, and the
 * swipe callbacks map list positions to row ids through it.
 */
private IncidenceListCursorAdapter mAdapter = null;

/**
 * Bound in onCreateView. onLoadFinished treats a null text_list as a view that is not created yet
 * and skips updating it.
 */
private TextView text_list, text_no_incidents;
/**
 * Kept so that onSaveInstanceState can check whether it is showing and onDestroy can dismiss it.
 */
private Dialog mMarkedAsReadDialog;
/**
 * Built with a null Handler, so onChange runs on whatever thread delivers the notification. That
 * is why onChange posts the loader restart to the UI thread.
 */
private IncidentListObserver mObserverChanges;
// Indica si está activo el filtro por menciones
private boolean mFilterMention = false;
/**
 * Same role as mMarkedAsReadDialog, for the mention filter dialog.
 */
private Dialog mQuickFilterDialog;
/**
 * Set when the filter dialog is built and not cleared afterwards, so onSaveInstanceState also
 * checks isShowing before saving it as true.
 */
private boolean mShowQuickFilterDialog;
/**
 * Set when the mark-as-read dialog is built and cleared by its OK or Cancel button.
 */
private boolean mShowMarkAsReadDialog;

/**
 * Required empty public constructor
 */
public IncidenceListFragment() {
}

/**
 * If the logged flag in the private preferences is false, a toast is shown, the activity is
 * finished and the method returns early. In that case no adapter, loader or observer is created.
 */
public void onCreate(Bundle savedInstanceState) {
    Log.v(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

    if (!sp.getBoolean(getString(R.string.logged), false)) {
        String mensaje = getString(R.string.no_login_message);
        Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();
        getActivity().finish();
        return;
    }
    // The filter is restored before fillData so that the first query the loader runs already
    // applies it.
    if (savedInstanceState != null) {
        // Obtiene el valor de activar filtro por menciones
        mFilterMention = savedInstanceState.getBoolean(getString(R.string.active_mention_filter_incidence), false);
    }
    // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
    // fragment.
    setHasOptionsMenu(true);
    fillData();
    // Registration happens in onResume rather than here, so changes made while the fragment is
    // paused are not observed.
    mObserverChanges = new IncidentListObserver(null);

}

@Override
public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.v(TAG, "onCreateView");
    // attachToRoot is false because ListFragment adds the returned view itself. getListView in
    // onViewCreated needs this layout to contain the list view that ListFragment looks up.
    View rootView = inflater.inflate(R.layout.incidence_list_layout, container, false);
    text_list = (TextView) rootView.findViewById(R.id.incidence_list_name);
    text_list.setText(R.string.buttonIncident);
    text_no_incidents = (TextView) rootView.findViewById(R.id.no_incidents);
    // The filter button opens the same mention dialog that is reopened after recreation.
    ImageButton imgBt = (ImageButton) rootView.findViewById(R.id.img_btn_filter_activities);
    imgBt.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            createQuickFilterDialog();
        }
    });
    return rootView;
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
    Log.v(TAG, "onActivityCreated");
    super.onActivityCreated(savedInstanceState);
    // Dialogs that were showing when state was saved are rebuilt here, once the activity exists,
    // because both builders need getActivity().
    if (savedInstanceState != null) {
        // Revisa si mostrar el dialogo de marcar como leido
        mShowMarkAsReadDialog = savedInstanceState.getBoolean(getString(R.string.show_mark_as_read_dialog));
        if (mShowMarkAsReadDialog) {
            createMarkAsReadDialog();
        }
        //Revisa si mostrar el dialogo vacio de filtro rapido
        if (savedInstanceState.getBoolean(getString(R.string.show_no_quick_incidence_filter_dialog))) {
            createQuickFilterDialog();
        }
    }
}

@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Swiping a row marks that incidence as read instead of removing it.
    ListView listView = getListView();

    SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(listView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
        @Override
        public boolean canDismiss(int position) {
            // Only unread rows may be swiped. The read state is looked up for each row by its id,
            // not taken from the cursor.
            final long incidenceId = mAdapter.getItemId(position);
            return !(Incidences.isRead(getActivity(), incidenceId));
        }

        @Override
        public void onDismiss(ListView listView, int[] ids) {
            // The array holds list positions. Each one is turned into a row id through the adapter
            // and marked read in every value of Incidences.Module.
            for (int position : ids) {
                final long incidenceId = mAdapter.getItemId(position);
                Incidences.markAsRead(getActivity(), incidenceId, EnumSet.allOf(Incidences.Module.class));
                Log.d(TAG, "onDismiss: position = " + position);
            }
            Toast.makeText(getActivity(), R.string.incedence_marked_as_read, Toast.LENGTH_SHORT)
                    .show();
            // Redraws the rows from the current cursor. A new query comes only through the
            // observer or a loader restart.
            mAdapter.notifyDataSetChanged();
        }
    });
    // The scroll listener from the same touch listener stops swipes from starting while the list
    // is scrolling.
    listView.setOnTouchListener(touchListener);
    //Desactivar interferencia entre el scrolling y lo de borrar
    listView.setOnScrollListener(touchListener.makeScrollListener());
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Request code 0 matches the startActivityForResult call in onOptionsItemSelected. The search
    // flag and SQL selection are copied from the result into the host activity's own intent.
    if (requestCode == 0) {
        if (resultCode == Activity.RESULT_OK) {
            //Intent de indicar al fragment search que lanzar la nueva busqueda
            Intent i = getActivity().getIntent();
            i.putExtra(ResultSearchIncidenceListFragment.IS_SEARCH_INCIDENCE, intent.getBooleanExtra(ResultSearchIncidenceListFragment.IS_SEARCH_INCIDENCE, false));
            i.putExtra(ResultSearchIncidenceListFragment.SQL_SELECTION, intent.getStringExtra(ResultSearchIncidenceListFragment.SQL_SELECTION));
            // The host is cast to PrincipalView on phones and to PrincipalViewTablet when the
            // is_tablet resource is true. Any other host class makes the cast throw.
            if (!getActivity().getResources().getBoolean(R.bool.is_tablet)) {

                ((PrincipalView) getActivity()).switchContent(MenuType.SEARCH_RESULT_INCIDENCIAS);
            } else {
                ((PrincipalViewTablet) getActivity()).switchContent(MenuType.SEARCH_RESULT_INCIDENCIAS);

            }

        }
    }
    super.onActivityResult(requestCode, resultCode, intent);
}

@Override
public void onResume() {
    Log.v(TAG, "onResume");
    super.onResume();
    if (getActivity() != null) {
        ActionBar bar = getActivity().getActionBar();
        if (bar != null) {
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            bar.setDisplayShowTitleEnabled(true);
        }
    } else {
        Log.e(TAG, "onResume: getActivity() is null");
    }
    // Register observer of changes of associated data to Incidence list
    getActivity().getContentResolver()
            .registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT, true,
                    mObserverChanges);
    getActivity().getContentResolver()
            .registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, true,
                    mObserverChanges);
    getActivity().getContentResolver()
            .registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_INCIDENCE, true,
                    mObserverChanges);
    getActivity().getContentResolver()
            .registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_PER_INCIDENCE, true,
                    mObserverChanges);
    getActivity().getContentResolver()
            .registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT, true,
                    mObserverChanges);
    // Force a reload of the list
    getLoaderManager().getLoader(EnumLoaderType.LOADER_INCIDENCE_LIST.ordinal()).forceLoad();
}

@Override
public void onPause() {
    // Unregister observer of changes of associated data to Incidence list
    if (getActivity() != null) {
        // A single call removes the observer from all five URIs, because one instance was
        // registered for each of them.
        getActivity().getContentResolver().unregisterContentObserver(mObserverChanges);
    }
    super.onPause();
}

@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    Log.v(TAG, "onCreateOptionsMenu");
    inflater.inflate(R.menu.incidence_list_menu, menu);
}

@Override
public void onListItemClick(ListView listView, View cellView, int pos, long id) {
    Log.v(TAG, "onListItemClick");
    super.onListItemClick(listView, cellView, pos, id);

    // An item was clicked
    Intent i = new Intent(cellView.getContext(), ActivityPagerActivity.class);
    // Uri of the Incidence clicked
    Uri dataUri = ContentUris.withAppendedId(
            EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_INCIDENCE, id);
    QueuedMessage.RoomType roomType = QueuedMessage.RoomType.INCIDENCE;
    i.putExtra("vnd.android.cursor.item", dataUri.toString());
    i.putExtra(getString(R.string.itemType), "INCIDENCE");
    i.putExtra("tipo.de.chat.a.poner", roomType.name());
    i.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
    i.putExtra(getString(R.string.notification), 1);
    // The source id is looked up with a query on the calling thread before the activity starts.
    i.putExtra(getString(R.string.sourceId), DBIncidence
            .lookupSourceIncident(getActivity().getContentResolver(), id));
    i.putExtra(getString(R.string.bundle_pages), FragmentUtils.getPagesIncidence(getActivity()));
    i.putExtra(getString(R.string.roomType), QueuedMessage.RoomType.INCIDENCE.name());
    startActivity(i);
}

@Override
public Loader<Cursor> onCreateLoader(int pLoaderId, Bundle extras) {
    Log.v(TAG, "onCreateLoader");
    // Selection
    StringBuilder selection = new StringBuilder("INCIDENCIA.FLAGBORRADO= ? AND PROYECTOS.ACTIVO = ? AND ");
    selection.append("ESTADOINCIDENCIA.language = ? AND ESTADOINCIDENCIA._idstatus <> 4 AND CODUSUARIO = ?");
    // With the filter on, a row with NUMEROMENCIONES 0 is dropped because 0 > 0 is false. With it
    // off, the same row is kept because 0 >= 0, so only negative counts are filtered out.
    if (mFilterMention)
        selection.append(" AND NUMEROMENCIONES > ?");
    else {
        selection.append(" AND NUMEROMENCIONES >= ?");
    }

    // Each document count and comment count comes in a pair. DOC_COUNT and COM_COUNT count only
    // rows still flagged new, and the TOTAL columns count every non-deleted row. TOTAL_CHATS
    // matches messages by the incidence's server SOURCEID or by its local _id. Updated rows sort
    // first, then the newest timestamp and then the newest creation date.
    return new CursorLoader(getActivity(),
            // URI
            EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_BY_RESPONSIBLE,
            // Projection
            new String[]{
                    "INCIDENCIA._id",
                    "(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA" +
                            " WHERE DOCUMENTOS_MULTIMEDIA.CODINCIDENCIAASOCIADA = INCIDENCIA._id AND DOCUMENTOS_MULTIMEDIA.DOCUNUEVO = 1 AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_COUNT",
                    "(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA" +
                            " WHERE DOCUMENTOS_MULTIMEDIA.CODINCIDENCIAASOCIADA = INCIDENCIA._id AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_TOTAL_COUNT",
                    "(SELECT COUNT(*) FROM " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT +
                            " WHERE " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE + " = INCIDENCIA._id AND " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW + " = 1 AND " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED + " = 0) AS COM_COUNT",
                    "(SELECT COUNT(*) FROM " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT +
                            " WHERE " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE + " = INCIDENCIA._id AND " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED + " = 0) AS COM_TOTAL_COUNT",
                    "INCIDENCIA.NOMBREINCIDENCIA",
                    "INCIDENCIA.CODUSUARIOCREADOR",
                    "INCIDENCIA.CODUSUARIORESPONSABLE",
                    "INCIDENCIA.EMPLAZAMIENTO",
                    "INCIDENCIA.FECHACREACION",
                    "INCIDENCIA.PROYECTO",
                    "INCIDENCIA.MENSAJESPENDIENTES",
                    "(SELECT COUNT(*) FROM MENSAJE WHERE (MENSAJE.CODINCIDENCIA = INCIDENCIA.SOURCEID OR MENSAJE.CODINCIDENCIALOCAL = INCIDENCIA._id)) AS TOTAL_CHATS",
                    "INCIDENCIA.FLAGNUEVO",
                    "INCIDENCIA.FLAGACTUALIZADO",
                    "INCIDENCIA.NUMEROMENCIONES",
                    "INCIDENCIA.MENCIONPENDIENTE",
                    "PROYECTOS.IDENTIFICADOR",
                    "ESTADOINCIDENCIA.DESCESTADO",
                    "EMPLAZAMIENTO.DESCEMPLAZAMIENTO"}, selection.toString(),
            new String[]{"0", "1",
                    getString(R.string.locale), String.valueOf(UtilUsuario.getIDUsuario(getActivity())), "0"},
            // Sort
            "FLAGACTUALIZADO DESC, INCIDENCIA.GENERALTIMESTAMP DESC, INCIDENCIA.FECHACREACION DESC ");
}

@Override
public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    Log.v(TAG, "onLoadFinished");
    // Loads can finish before onCreateView has bound the views, and text_no_incidents would be
    // null then.
    if (text_list == null) {
        return;
    }

    if (cursor != null) {
        // swapCursor hands back the previous cursor without closing it, so it is closed here
        // unless it is already closed.
        Cursor oldCursor = mAdapter.swapCursor(cursor);
        if (oldCursor != null && !oldCursor.isClosed()) {
            oldCursor.close();
        }

        // The empty-state text is shown for a null cursor or for zero rows, and hidden otherwise.
        if (cursor.getCount() > 0) {
            text_no_incidents.setVisibility(View.GONE);
        } else {
            text_no_incidents.setVisibility(View.VISIBLE);
        }
    } else {
        // No incidents
        text_no_incidents.setVisibility(View.VISIBLE);
    }
}

@Override
public void onLoaderReset(Loader<Cursor> loader) {
    Log.v(TAG, "onLoaderReset");
    // mAdapter is null when onCreate returned early on the login check.
    if (mAdapter != null) {
        Cursor oldCursor = mAdapter.swapCursor(null);
        if (oldCursor != null && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        case R.id.menu_leido_incidence:
            createMarkAsReadDialog();
            return true;
        case R.id.menu_search_incidence:
            // Request code 0 routes the result to the branch in onActivityResult.
            Intent search = new Intent(this.getActivity(), SearchIncidence.class);
            startActivityForResult(search, 0);
            return true;
        default:
            return super.onOptionsItemSelected(item);
    }
}

/**
 * The loader id is the ordinal of LOADER_INCIDENCE_LIST. Every getLoader and restartLoader call in
 * this class uses that same id, so they all act on the loader started here.
 */
private void fillData() {
    Log.v(TAG, "onLoaderReset");
    Usuario userLogged = UtilUsuario.getUsuario(getActivity());
    mAdapter = new IncidenceListCursorAdapter(getActivity(), null, userLogged);
    setListAdapter(mAdapter);
    LoaderManager lm = getLoaderManager();
    lm.initLoader(EnumLoaderType.LOADER_INCIDENCE_LIST.ordinal(), null, this);
}

/**
 * Pending message counters are set to zero, and only rows whose counter is above zero are written.
 */
private void resetAllRemainingChats() {
    ContentValues values = new ContentValues();
    values.put("MENSAJESPENDIENTES", 0);
    getActivity().getContentResolver()
            .update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, values,
                    "MENSAJESPENDIENTES > ?",
                    new String[]{"0"});
}

/**
 * Only documents attached to an incidence and still flagged new are cleared. Documents with a null
 * CODINCIDENCIAASOCIADA are left as they are.
 */
private void resetIncidentDocuments() {
    ContentValues values = new ContentValues();
    values.put("DOCUNUEVO", 0);
    getActivity().getContentResolver()
            .update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, values,
                    "CODINCIDENCIAASOCIADA IS NOT NULL AND " +
                            "DOCUNUEVO = ?", new String[]{"1"});
}

/**
 * Both flags are cleared on comments that belong to an incidence and are new or updated. The two
 * "1" arguments bind the two placeholders of the OR.
 */
private void resetIncidentComments() {
    ContentValues values = new ContentValues();
    values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW, 0);
    values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_UPDATED, 0);
    getActivity().getContentResolver()
            .update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT, values,
                    DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE + " IS NOT NULL AND (" +
                            DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW + " = ? OR " +
                            DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_UPDATED + " = ?)", new String[]{"1", "1"});
}

/**
 * Unlike the other resets, this WHERE clause has no incidence condition, so it clears the flags on
 * every participant row that is new or updated under this URI.
 */
private void resetIncidentParticipants() {
    ContentValues values = new ContentValues();
    values.put("PART_INC_NEW", 0);
    values.put("PART_INC_UPDATED", 0);
    getActivity().getContentResolver()
            .update(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, values,
                    "PART_INC_NEW = ? OR " +
                            "PART_INC_UPDATED = ?", new String[]{"1", "1"});
}

/**
 * Crea el dialogo que se abre para el filtro por menciones
 */
private void createQuickFilterDialog() {
    // Used by onSaveInstanceState, together with isShowing, to decide whether to reopen the
    // dialog.
    mShowQuickFilterDialog = true;

    final String[] multiChoiceItems = new String[]{getActivity().getString(R.string.quick_filter_mention)};

    // The single checkbox starts from the current filter. Taps change mFilterMention at once, but
    // the list is requeried only when the dialog is cancelled.
    final boolean[] checkedItems = {mFilterMention};


    mQuickFilterDialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.quick_filter_dialog_title)).setMultiChoiceItems(multiChoiceItems, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Index 0 is the only item, the mention filter.
                    if (which == 0) {
                        //Marca el filtro por menciones
                        mFilterMention = isChecked;
                    }
                }
            }).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Calling cancel makes the OK button go through the same onCancel path as the
                    // back key and touches outside, so every way of closing the dialog restarts
                    // the loader with the new filter.
                    mQuickFilterDialog.cancel();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //Actualiza el fragmento con el filtrado
                    getLoaderManager().restartLoader(EnumLoaderType.LOADER_INCIDENCE_LIST.ordinal(), null, IncidenceListFragment.this);
                }
            }).create();

    mQuickFilterDialog.setCanceledOnTouchOutside(true);
    mQuickFilterDialog.show();

}

/**
 * Refresca el fragmento para actualizar los datos
 */
public void refresh(Activity activity) {
    // Restarts the loader if one exists, so the query is rebuilt. Otherwise it creates the loader
    // with the same id and callbacks.
    LoaderManager lm = getLoaderManager();
    if (lm.getLoader(EnumLoaderType.LOADER_INCIDENCE_LIST.ordinal()) != null) {
        lm.restartLoader(EnumLoaderType.LOADER_INCIDENCE_LIST.ordinal(), null, this);
    } else {
        lm.initLoader(EnumLoaderType.LOADER_INCIDENCE_LIST.ordinal(), null, this);
    }
}

private void createMarkAsReadDialog() {

    mShowMarkAsReadDialog = true;
    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(getString(R.string.actionbar_list_message_marcarleido, getString(R.string.incidence_title_plural)));
    builder.setCancelable(false);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // User clicked OK button
            mShowMarkAsReadDialog = false;
            // Pause content observer while resetting the flags
            getActivity().getContentResolver().unregisterContentObserver(mObserverChanges);
            resetAllRemainingChats();
            resetIncidentDocuments();
            resetIncidentComments();
            resetIncidentParticipants();
            // Requeries after the resets so that the counts in the list reflect the cleared flags.
            getLoaderManager().restartLoader(EnumLoaderType.LOADER_INCIDENCE_LIST.ordinal(), null,
                    IncidenceListFragment.this);
            // Delete notifications
            EPCTrackerNotificationManager
                    .deleteNotification(
                            getActivity(),
                            null,
                            true,
                            EPCTrackerNotificationManager.NotificationType.MESSAGE_INCIDENCE, EPCTrackerNotificationManager.NotificationType.NEW_INCIDENCE, EPCTrackerNotificationManager.NotificationType.UPDATE_INCIDENCE, EPCTrackerNotificationManager.NotificationType.DELETE_INCIDENCE, EPCTrackerNotificationManager.NotificationType.DOCUMENT_INCIDENCE, EPCTrackerNotificationManager.NotificationType.NEW_COMMENT_INCIDENCE, EPCTrackerNotificationManager.NotificationType.UPDATE_COMMENT_INCIDENCE, EPCTrackerNotificationManager.NotificationType.DELETE_COMMENT_INCIDENCE, EPCTrackerNotificationManager.NotificationType.NEW_PENDING_MENTION_INCIDENCE);
            // Enable content observer again
            ContentResolver cr = getActivity().getContentResolver();
            // The observer is registered again on the same five URIs as in onResume. This must
            // stay in step with that list, or onPause will unregister a different set.
            cr.registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT, true,
                    mObserverChanges);
            cr.registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, true,
                    mObserverChanges);
            cr.registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_INCIDENCE, true,
                    mObserverChanges);
            cr.registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_PER_INCIDENCE, true,
                    mObserverChanges);
            cr.registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT, true,
                    mObserverChanges);
        }
    });
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // User cancelled the dialog
            mShowMarkAsReadDialog = false;
            // The flag is cleared before cancel, so onSaveInstanceState will not reopen the
            // dialog.
            dialog.cancel();
        }
    });
    mMarkedAsReadDialog = builder.create();
    // With this set, a touch outside the dialog closes it without running either button's
    // listener.
    mMarkedAsReadDialog.setCanceledOnTouchOutside(true);
    mMarkedAsReadDialog.show();
}


/**
 * Content Observer to notify changes of data associated to Incidences
 */
private class IncidentListObserver extends ContentObserver {

IncidentListObserver(Handler handler) {
    // A null handler makes onChange run on the thread that delivers the notification.
    super(handler);
}

@Override
public boolean deliverSelfNotifications() {
    // Changes reported with selfChange true are not delivered to this observer.
    return false;
}

@Override
public void onChange(boolean selfChange, final Uri uri) {
    super.onChange(selfChange);
    // Refresh incidence listview
    Log.d(TAG, "onChange: IncidentListObserver" + selfChange + " uri = " + uri);
    // The check skips the restart when the fragment is no longer attached. The restart is posted
    // to the UI thread because onChange runs on a different thread.
    if ((getActivity() != null) && (isAdded())) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // restartLoader is used so that the query is rebuilt with the current mention
                // filter.
                getLoaderManager().restartLoader(EnumLoaderType.LOADER_INCIDENCE_LIST.ordinal(), null,
                        IncidenceListFragment.this);
            }
        });
    }
}
}

@Override
public void onSaveInstanceState(Bundle outState) {
    Log.v(TAG, "onSaveInstanceState");


    super.onSaveInstanceState(outState);
    String propert = getString(R.string.show_mark_as_read_dialog);
    // A dialog is saved as showing only if its flag is set and it is actually on screen. For
    // example, the filter dialog keeps its flag after closing, but isShowing is false, so false is
    // saved.
    boolean value = mShowMarkAsReadDialog && mMarkedAsReadDialog != null && mMarkedAsReadDialog.isShowing();
    outState.putBoolean(propert, value);
    String propert2 = getString(R.string.show_no_quick_incidence_filter_dialog);

    value = (mShowQuickFilterDialog && mQuickFilterDialog != null && mQuickFilterDialog.isShowing());

    outState.putBoolean(propert2, value);
    // Guarda el filtro por menciones activo
    propert2 = getString(R.string.active_mention_filter_incidence);
    // Read back in onCreate before the first load.
    outState.putBoolean(propert2, mFilterMention);
}

@Override
public void onDestroy() {
    super.onDestroy();
    // Both dialogs are dismissed and dropped, so neither stays attached to the finished activity's
    // window.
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
