/*
 * Lists the incidences that match a search filter, loading them through a CursorLoader into an
 * IncidenceListCursorAdapter. onCreate checks the login flag in shared preferences and either
 * finishes the host activity or reads the extra SQL condition (from saved state, else from the
 * intent) and starts the loader through fillData. onCreateLoader ANDs that condition onto a fixed
 * selection, and onLoadFinished/onLoaderReset swap the resulting cursor in and out of the adapter.
 * The search menu item opens SearchIncidence for a result; the condition it returns replaces
 * sqlSelection and restarts the loader. A tap opens the incidence detail pager, and a long press
 * offers a logical delete that flags the row, reloads the list and asks the service helper to
 * sync.
 */
package com.lanlenix.epctrackerapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.adapter.IncidenceListCursorAdapter;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;
import com.lanlenix.epctrackerapp.utils.FragmentUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

/**
 * Fragmento que muestran todas los resultados de las incidencias recibidos tras
 * la búsqueda, del estilo de IncidenceListActivity.java.
 */
public class ResultSearchIncidenceListFragment extends ListFragment
	  implements LoaderManager.LoaderCallbacks<Cursor>,
	  AdapterView.OnItemLongClickListener {

    /**
     * Key under which the extra SQL condition travels through the saved-state bundle, the host
     * activity's intent and the search screen's result intent.
     */
    public static String SQL_SELECTION = "sentencia.sql.incidencia.a.ejecutar";
    /**
     * Key for a boolean copied from the search result onto the host intent; nothing here reads it
     * back.
     */
    public static String IS_SEARCH_INCIDENCE = "es.un.buscador.de.incidencias";
    /*
     * Variables de clase
     */
    private static String TAG = "IncidenceListActivity";
    /**
     * Empty-state label, kept visible exactly when the adapter has no rows.
     */
    private TextView text_no_incidents;
    private IncidenceListCursorAdapter mAdapter;
    /**
     * Extra WHERE condition ANDed onto the base selection in onCreateLoader; null or empty means
     * no extra filter. It is appended as literal SQL text, so it must be a valid boolean
     * expression over the queried tables.
     */
    private String sqlSelection;

    /**
     * Registered only between onResume and onPause, so the empty-state label follows each cursor
     * swap while the fragment is visible.
     */
    private DataSetObserver observer = new DataSetObserver() {

	  /*
	   * (non-Javadoc)
	   * @see android.database.DataSetObserver#onChanged()
	   */
	  @Override
	  public void onChanged() {
		// Example: a count of 0 shows the "no results" label, and a count of 3 hides it.
		text_no_incidents.setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
	  }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
	  Log.v(TAG, "onCreate");
	  super.onCreate(savedInstanceState);
	  SharedPreferences settings = getActivity().getSharedPreferences(
		    getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
	  boolean isLogged = settings.getBoolean(getString(R.string.logged), false);
	  // When not logged in, mAdapter is never created, so onResume returns early and the loader
	  // callbacks ignore their cursors.
	  if (!isLogged) {
		Toast.makeText(getActivity(), getString(R.string.no_login_message), Toast.LENGTH_LONG)
			  .show();
		getActivity().finish();
	  } else {
		sqlSelection = getActivity().getIntent().getStringExtra(SQL_SELECTION);
		// The saved-state value overrides the intent extra, so the filter from the last search
		// survives recreation.
		if (savedInstanceState != null) {
		    sqlSelection = savedInstanceState.getString(SQL_SELECTION);
		}
		setHasOptionsMenu(true);
		// The adapter and loader are set up here, before the view exists; the empty-state label is
		// first synced in onResume.
		fillData();
	  }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	  if (outState != null) {
		outState.putString(SQL_SELECTION, sqlSelection);
		// Also written back onto the host intent, so refresh() and a recreated fragment read the
		// same filter.
		getActivity().getIntent().putExtra(SQL_SELECTION, sqlSelection);
	  }
	  super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
	  Bundle savedInstanceState) {
	  Log.v(TAG, "onCreateView");

	  // Reuses the regular incidence list layout, overriding its title and empty text for search
	  // results.
	  View v = inflater.inflate(R.layout.incidence_list_layout, container, false);
	  TextView title = (TextView) v.findViewById(R.id.incidence_list_name);
	  title.setText(R.string.search_incidence_titleResultados);
	  text_no_incidents = (TextView) v.findViewById(R.id.no_incidents);
	  text_no_incidents.setText(R.string.search_incidence_noResult);
	  return v;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
	  if (mAdapter != null) {
		// Paired with the registration in onResume, so the observer is never registered twice.
		mAdapter.unregisterDataSetObserver(observer);
	  }
	  super.onPause();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
	  Log.v(TAG, "onResume");
	  super.onResume();
	  if (mAdapter == null) {
		return;
	  }
	  mAdapter.registerDataSetObserver(observer);
	  // The observer fires only on later changes, so the label is set here for the current count.
	  text_no_incidents.setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
	  // Re-queries on every resume so that edits made elsewhere, for example in the detail screen,
	  // appear. The loader exists because mAdapter is non-null only after fillData has called
	  // initLoader.
	  getLoaderManager().getLoader(EnumLoaderType.LOADER_INCIDENCE_SEARCH_LIST.ordinal()).forceLoad();
	  ActionBar bar = getActivity().getActionBar();
	  if (bar != null) {
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setDisplayShowTitleEnabled(true);
	  }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	  Log.v(TAG, "onActivityCreated");
	  // Long presses go to onItemLongClick; short taps go to onListItemClick.
	  getListView().setOnItemLongClickListener(this);
	  super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

	  switch (requestCode) {
	  // Request code 0 is the one onOptionsItemSelected uses to launch SearchIncidence.
	  case 0: // Search_Incidence;
		if (resultCode == getActivity().RESULT_OK) {
		    // The returned condition replaces the previous one entirely rather than narrowing it.
		    sqlSelection = data.getStringExtra(SQL_SELECTION);
		    Intent intent = getActivity().getIntent();
		    intent.putExtra(IS_SEARCH_INCIDENCE, data.getBooleanExtra(IS_SEARCH_INCIDENCE,
		    false));
		    // Copied onto the host intent for onSaveInstanceState and refresh(). The restart below
		    // is needed, rather than forceLoad, because the selection string is only built in
		    // onCreateLoader.
		    intent.putExtra(SQL_SELECTION, sqlSelection);
		    // Llamamos al loader para recargar
		    getLoaderManager().restartLoader(EnumLoaderType.LOADER_INCIDENCE_SEARCH_LIST.ordinal(), null,
			      this);
		}
	  }
	  super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	  Log.v(TAG, "onCreateOptionsMenu");
	  inflater.inflate(R.menu.search_menu, menu);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
	  Log.v(TAG, "onListItemClick");
	  super.onListItemClick(l, v, position, id);
	  Intent i = new Intent(v.getContext(), ActivityPagerActivity.class);
	  // id is the row's INCIDENCIA._id, the first projected column. It forms the item URI and is
	  // also used to look up the incidence's source id.
	  Uri incidence = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_INCIDENCE, id);
	  QueuedMessage.RoomType roomType = QueuedMessage.RoomType.INCIDENCE;
	  i.putExtra("vnd.android.cursor.item", incidence.toString());
	  i.putExtra(getString(R.string.itemType), "INCIDENCE");
	  i.putExtra("tipo.de.chat.a.poner", roomType.name());
	  i.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
	  i.putExtra(getString(R.string.notification), 1);
	  i.putExtra(getString(R.string.sourceId),
		    DBIncidence.lookupSourceIncident(getActivity().getContentResolver(), id));
	  i.putExtra(getString(R.string.bundle_pages),
		    FragmentUtils.getPagesIncidence(getActivity()));
	  i.putExtra(getString(R.string.roomType), QueuedMessage.RoomType.INCIDENCE.name());
	  startActivity(i);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,
     * android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	// The projection adds correlated subqueries per incidence: new and total non-deleted
	// documents, new and total non-deleted comments, and chat messages. The message subquery
	// matches on INCIDENCIA.SOURCEID, not on _id. The three placeholders bind in order to
	// FLAGBORRADO "0", the status language taken from the locale string, and the current user's
	// id. Statuses with _idstatus 4 are always excluded.
	Log.v(TAG, "onCreateLoader");
	//@formatter:off
	final String[] PROYECTION = new String[]{
			"INCIDENCIA._id", 
			"(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA" +
			" WHERE DOCUMENTOS_MULTIMEDIA.CODINCIDENCIAASOCIADA" + 
			" = INCIDENCIA._id AND " +
			"DOCUMENTOS_MULTIMEDIA.DOCUNUEVO = 1 AND " +
			"DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_COUNT",
			"(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA" +
			" WHERE DOCUMENTOS_MULTIMEDIA.CODINCIDENCIAASOCIADA" + 
			" = INCIDENCIA._id AND " +
			"DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_TOTAL_COUNT",
			"(SELECT COUNT(*) FROM " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT +
			" WHERE " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE + 
			" = INCIDENCIA._id AND " +
			DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW + " = 1 AND " +
			DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED + " = 0) AS COM_COUNT",					
			"(SELECT COUNT(*) FROM " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT +
			" WHERE " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE + 
			" = INCIDENCIA._id AND " +
			DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED + " = 0) AS COM_TOTAL_COUNT",
	   		"INCIDENCIA.NOMBREINCIDENCIA", 
	   		"INCIDENCIA.CODUSUARIOCREADOR", 
	   		"INCIDENCIA.CODUSUARIORESPONSABLE", 
	   		"INCIDENCIA.EMPLAZAMIENTO", 
	   		"INCIDENCIA.FECHACREACION",
	   		// Seleccionamos el nº de mensajes pendientes para esa incidencia.
	   		"INCIDENCIA.MENSAJESPENDIENTES",
	   		"(SELECT COUNT(*) FROM MENSAJE WHERE MENSAJE.CODINCIDENCIA = INCIDENCIA.SOURCEID) AS TOTAL_CHATS",
			"INCIDENCIA.FLAGNUEVO", 
			"INCIDENCIA.PROYECTO",
			"INCIDENCIA.FLAGACTUALIZADO",
			"PROYECTOS.IDENTIFICADOR",
			"PROYECTOS.NOMBREPROYECTO",
			"INCIDENCIA.NUMEROMENCIONES",
			"INCIDENCIA.MENCIONPENDIENTE",
			//To be able to display the state, required to check the status
			"ESTADOINCIDENCIA.DESCESTADO",
			"EMPLAZAMIENTO.DESCEMPLAZAMIENTO"
	};
	//@formatter:on
	String selection = "INCIDENCIA." 
	+ "FLAGBORRADO= ? AND " 
	+ "ESTADOINCIDENCIA." 
	+ "language = ? AND "
		+ "ESTADOINCIDENCIA." 
		+ "_idstatus <> 4 AND "
		+ "CODUSUARIO"
		+ " = ?";

	// Example: with sqlSelection "INCIDENCIA.PROYECTO = 5", the clause ends "... CODUSUARIO = ?
	// AND INCIDENCIA.PROYECTO = 5". No parentheses are added, so SQL AND/OR precedence applies
	// across the whole clause.
	if (sqlSelection != null && sqlSelection.length() > 0)
	    selection = selection + " AND " + sqlSelection;

	// Order: new rows first, then updated rows, then newest registration date, then newest
	// creation date.
	return new CursorLoader(getActivity(), EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_BY_RESPONSIBLE, PROYECTION,
		  selection,
		  new String[] {"0", getString(R.string.locale), String.valueOf(UtilUsuario.getIDUsuario(getActivity()))},
		  "FLAGNUEVO DESC, FLAGACTUALIZADO DESC, INCIDENCIA.FECHAREGISTRO DESC, "
			    + "INCIDENCIA.FECHACREACION DESC ");

    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.content
     * .Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	Log.v(TAG, "onLoadFinished");
	if (mAdapter != null) {
	    // swapCursor hands back the previous cursor without closing it, so it is closed here. The
	    // new cursor is dropped when mAdapter is null.
	    Cursor oldCursor = mAdapter.swapCursor(data);
	    if (oldCursor != null) {
		if (!oldCursor.isClosed()) {
		    oldCursor.close();
		}
	    }
	}
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.content
     * .Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
	Log.v(TAG, "onLoaderReset");
	if (mAdapter != null) {
	    // Detaches the adapter from the cursor the loader is about to release.
	    Cursor oldCursor = mAdapter.swapCursor(null);
	    if (oldCursor != null) {
		if (!oldCursor.isClosed()) {
		    oldCursor.close();
		}
	    }
	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

	switch (item.getItemId()) {
	case R.id.search_button_menu:
	    // Request code 0 selects the matching branch in onActivityResult.
	    startActivityForResult(new Intent(getActivity(), SearchIncidence.class), 0);
	    return true;

	default:
	    return super.onOptionsItemSelected(item);
	}
    }

    /**
     * The adapter starts with a null cursor, and rows arrive in onLoadFinished. initLoader reuses
     * an existing loader with this id instead of creating a new one.
     */
    private void fillData() {
	Log.v(TAG, "onLoaderReset");
	Usuario user = UtilUsuario.getUsuario(getActivity());
	mAdapter = new IncidenceListCursorAdapter(getActivity(), null, user);
	setListAdapter(mAdapter);
	LoaderManager manager = getLoaderManager();
	manager.initLoader(EnumLoaderType.LOADER_INCIDENCE_SEARCH_LIST.ordinal(), null, this);
    }

    /**
     * Función que logicamente borra una incidencia de la base de datos.
     * <p>
     * Para ello marcara el flag de borrado a 1 y el flag de dirty, con esto lo
     * verá el servicio al ejecutarse y se borrará logicamente del servidor.
     * 
     * @param id
     */
    protected void saveToBDIncidence(long id) {

	ContentValues values = new ContentValues();
	// primero db
	values.put("FLAGDIRTY", "1");
	// The new and updated flags are cleared as well. The row drops out of this list because the
	// loader's selection requires FLAGBORRADO = "0".
	values.put("FLAGNUEVO", "0");
	values.put("FLAGACTUALIZADO", "0");
	values.put("FLAGBORRADO", "1");

	// se actualiza en la base de datos
	int count = getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, values,
		  "_id=" + id, null);
	// count is the number of rows updated; it is 0 when no row has this _id, and it is only
	// logged.
	Log.d(TAG, "Fila: " + count);
	values.clear();
	LoaderManager lm = getLoaderManager();
	// Restarting re-runs the query, so the deleted row disappears from the list.
	lm.restartLoader(EnumLoaderType.LOADER_INCIDENCE_SEARCH_LIST.ordinal(), null, this);

    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android
     * .widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
	Log.v(TAG, "onItemLongClick");
	// A single-entry list: its only index, 0, triggers the delete, while dismissing the dialog or
	// touching outside it does nothing.
	String[] options = {getString(R.string.incidence_text_cancel)};
	AlertDialog dialog = new AlertDialog.Builder(getActivity())
		  .setTitle(R.string.incidence_list_delete)
		  .setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			    if (which == 0) {

				// The local flags are written first, so the sync started next sees the dirty row.
				saveToBDIncidence(id);
				EPCTrackerServiceHelper.getInstance(getActivity()).getIncidenceSync();
				Toast.makeText(getActivity(),
					  getString(R.string.incidence_message_deleted_ok),
					  Toast.LENGTH_SHORT).show();

			    }
			}
		  }).create();
	dialog.setCanceledOnTouchOutside(true);
	dialog.show();
	// Returning true consumes the long press, so no item click also fires.
	return true;
    }

    public void refresh(Activity activity) {
	// Takes the filter from the given activity's intent. The restart below rebuilds the loader
	// through onCreateLoader with the new selection.
	sqlSelection = activity.getIntent().getStringExtra(SQL_SELECTION);
	getLoaderManager().getLoader(EnumLoaderType.LOADER_INCIDENCE_SEARCH_LIST.ordinal()).forceLoad();
	getLoaderManager().restartLoader(EnumLoaderType.LOADER_INCIDENCE_SEARCH_LIST.ordinal(), null, this);
    }
}
