/*
 * Lists the logged-in user's projects through a CursorLoader on the project-detail URI, sorted by
 * name, into a ProjectListCursorAdapter. onCreate finishes the host activity when the login
 * preference is false; otherwise it starts the loader and creates the observer. onResume registers
 * that observer, which forces a reload on any change, clears the project notification flags, and
 * forces a load; onPause unregisters it. Tapping a row opens ProjectDetailFragment, and returning
 * from it restarts the loader.
 */
package com.lanlenix.epctrackerapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.adapter.ProjectListCursorAdapter;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

public class ProjectListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static String TAG = "ProjectListFragment";
	/**
	 * Replaced by a new adapter with a null cursor on each fillData call; loader results are
	 * swapped into it.
	 */
	private ProjectListCursorAdapter mAdapter;
    /**
     * Stays null until onCreateView runs, and onLoadFinished ignores results while it is null.
     */
    private TextView text_list;
    private TextView text_no_project;
    /**
     * Stays null when onCreate returns early because the user is not logged in. onResume and
     * onPause use that null to skip their work.
     */
    private ProjectListObserver mObserverChanges;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		SharedPreferences preferences_logged = getActivity().getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
		boolean is_logged = preferences_logged.getBoolean(getString(R.string.logged), false);

		// Returning here skips the options menu, the loader and the observer.
		if (!is_logged) {//sino esta logeado
			Toast.makeText(getActivity(), getString(R.string.no_login_message), Toast.LENGTH_LONG).show();
			getActivity().finish();
			return;
		}

		setHasOptionsMenu(true);

		fillData();
		mObserverChanges = new ProjectListObserver(null);
    }

    /**
     * The update has no selection, so NEWPROJECT and UPDATEPROJECT become 0 on every project row,
     * and then both notification types are removed. Because this runs on each resume, opening the
     * list marks all projects as seen.
     */
    private void resetNotification() {
        // Resetamos el contador de notificaciones
        ContentValues cv = new ContentValues();
        cv.put("NEWPROJECT", 0);
        cv.put("UPDATEPROJECT", 0);
        Uri uri = EPCTrackerContentProvider.CONTENT_URI_PROJECT;
        getActivity().getContentResolver().update(uri, cv, null, null);
        EPCTrackerNotificationManager.deleteNotification(getActivity(),
                null,
                true,
                EPCTrackerNotificationManager.NotificationType.NEW_PROJECT,
                EPCTrackerNotificationManager.NotificationType.UPDATE_PROJECT);
    }

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		View contentView = inflater.inflate(R.layout.project_list_layout, container, false);
		
		if(contentView != null){
            text_list = (TextView) contentView.findViewById(R.id.project_list_title);
            text_list.setText(R.string.buttonProject);

            text_no_project = (TextView) contentView.findViewById(R.id.no_projects);
            text_no_project.setText(R.string.projectprofile_no_tienes_proyectos);
		}
		return contentView;
	}

	@Override
	public void onResume() {
    	Log.v(TAG,"onResume");
		super.onResume();
		ActionBar actionBar = getActivity().getActionBar();
		if(actionBar != null){
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
		}
        if(mObserverChanges == null){
            return;
        }
        //Registar el Observer
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_PROJECT_DETAIL,true,mObserverChanges);
		//Reseteamos las Notificaciones
        resetNotification();
        // Forcing a load fetches fresh rows on each resume, even when the loader already holds a
        // result.
        getLoaderManager().getLoader(EnumLoaderType.LOADER_PROJECT_DETAIL_LIST.ordinal()).forceLoad();
	}

    @Override
    public void onPause() {
        if(mObserverChanges != null){
            getActivity().getContentResolver().unregisterContentObserver(mObserverChanges);
        }
        super.onPause();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Restarts the loader after returning from the detail screen, whatever the result code.
		refresh(getActivity());
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent secondIntent = new Intent(getActivity(), ProjectDetailFragment.class);
		secondIntent.putExtra(ProjectDetailFragment.PROJECT_SOURCE_ID, ((ProjectListCursorAdapter.ViewProjectHolder) v.getTag()).getSourceIDProyecto());
        // A non-empty FROM makes the detail screen's Up button just finish and come back to this
        // list.
        secondIntent.putExtra(ProjectDetailFragment.FROM,getClass().getName());
		startActivityForResult(secondIntent, 0);
	}

	/**
	 * The id is not checked because this fragment uses a single loader. Rows match the logged-in
	 * participant, the status language from R.string.locale, BORRADO equal to "0", and
	 * ESTADOPROYECTO not equal to "3". The arguments are given in placeholder order.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.v(TAG,"onCreateLoader");
		String[] projections = new String[] {
				"PROYECTOS.ACTIVO",
				"PROYECTOS.NOMBREPROYECTO",
				"PROYECTOS.ESTADOPROYECTO",
				"PROYECTOS.IDENTIFICADOR",
				"PROYECTOS.SOURCEID",
                "PROYECTOS.FECHAMODIFICACION",
				"ESTADOPROYECTO._idstatus",
				"ESTADOPROYECTO._id"
		};

		String where = "PARTICIPANTESPROYECTO.USUARIO"
						+ "= ? AND "
						+ "ESTADOPROYECTO.language"
						+ " = ? AND "
						+ "PROYECTOS.BORRADO"
						+ " = ? AND "
						+ "PROYECTOS.ESTADOPROYECTO"
						+ " <> ?";

		String order = "PROYECTOS.NOMBREPROYECTO ASC ";

		String[] selectionArgs = new String[]{ Long.toString(UtilUsuario.getIDUsuario(getActivity())), getString(R.string.locale), "0", "3" };
        //busca todos los proyectos del usuario (ProjectParticipants.USUARIO) que esten en el idioma de la lista de Estados (Projects.ESTADOPROYECTO)
		return new CursorLoader(getActivity(), EPCTrackerContentProvider.CONTENT_URI_PROJECT_DETAIL, projections, where, selectionArgs, order);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.v(TAG,"onLoadFinished");
        if(text_list == null){
            return;
        }
		if (cursor != null) {
            // swapCursor hands back the previous cursor without closing it, so it is closed here.
            Cursor old = mAdapter.swapCursor(cursor);
            if(old != null && !old.isClosed()){
                old.close();
            }

            // The empty-state text shows when the cursor has zero rows, or when it is null.
            text_no_project.setVisibility(cursor.getCount()>0?View.GONE: View.VISIBLE);
		}else{
            text_no_project.setVisibility(View.VISIBLE);
        }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
        Log.v(TAG,"onLoaderReset");
		// Detaches the adapter from the cursor and closes it, since the loader is dropping its
		// data.
		Cursor cursor = mAdapter.swapCursor(null);
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
	}

	public void fillData() {
        Log.v(TAG,"fillData");
		// Field from database
		mAdapter = new ProjectListCursorAdapter(getActivity(), null);
		setListAdapter(mAdapter);
		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		Loader<Cursor> loader = getLoaderManager().getLoader(EnumLoaderType.LOADER_PROJECT_DETAIL_LIST.ordinal());

		// Reconnects to an existing loader by restarting it, or creates the loader the first time.
		if (loader == null) {
			getLoaderManager().initLoader(EnumLoaderType.LOADER_PROJECT_DETAIL_LIST.ordinal(),
                    null,
                    this);
		}else {
			getLoaderManager().restartLoader(EnumLoaderType.LOADER_PROJECT_DETAIL_LIST.ordinal(),
                    null,
                    this);
		}
	}
	
	/**
	 * Does the same start-or-restart through this fragment's own LoaderManager with the same
	 * loader id, so that one loader feeds the list.
	 */
	public void refresh(Activity activity){
		Loader<Cursor> loader = getLoaderManager().getLoader(EnumLoaderType.LOADER_PROJECT_DETAIL_LIST.ordinal());
		if(loader!=null){
			getLoaderManager().restartLoader(EnumLoaderType.LOADER_PROJECT_DETAIL_LIST.ordinal(), null, this);
		}else{
			getLoaderManager().initLoader(EnumLoaderType.LOADER_PROJECT_DETAIL_LIST.ordinal(), null, this);
		}
	}

    private class ProjectListObserver extends ContentObserver {

         ProjectListObserver(Handler handler){
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange,Uri uri) {
            Log.d(TAG,"onChange: ProjectListObserver "+selfChange + " uri = "+uri);
            super.onChange(selfChange);
            //Se recarga la lista en el UIThread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Loader<Cursor> loader = getLoaderManager().getLoader(EnumLoaderType.LOADER_PROJECT_DETAIL_LIST.ordinal());
                    // Runs on the UI thread because, with a null Handler, onChange arrives on a
                    // binder thread.
                    loader.forceLoad();
                }
            });
        }
    }
}
