/*
 * Lists the incidences created from one activity, whose URI arrives in the host intent, and opens
 * a chosen incidence in the pager screen when the user takes part in it. onCreate reads that URI,
 * starts the loader and creates an empty adapter. onActivityCreated attaches the adapter, and
 * onResume forces a reload. Each loaded cursor is swapped into the adapter, and the empty-state
 * label follows the row count. The view also has a button that starts a new incidence for the same
 * activity, and it applies ApplyViewPermission for the activity's project.
 */
package com.lanlenix.epctrackerapp;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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

import com.lanlenix.epctrackerapp.adapter.IncidencesFromActivityCursorAdapter;
import com.lanlenix.epctrackerapp.fragment.IPagerFragment;
import com.lanlenix.epctrackerapp.interfaces.IEditableActivity;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsIncidence;
import com.lanlenix.epctrackerapp.utils.ApplyViewPermission;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;
import com.lanlenix.epctrackerapp.utils.FragmentUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

/**
 * Lista las incidencias generadas desde una actividad
 */
public class IncidencesFromActivityFragment extends ListFragment implements IPagerFragment,
															LoaderManager.LoaderCallbacks<Cursor> {
																 
	private static final String TAG = "IncFromActFragment";
	private IncidencesFromActivityCursorAdapter mAdapter;
	
	/**
	 * Default pager title; setTitle may replace it, and getTitle turns a null title into an empty
	 * string.
	 */
	private String mActivityName = "Incidencias generadas";
	/**
	 * URI of the source activity. Its last path segment is the activity id used for the loader URI
	 * and the project lookup; the full URI is passed to the new-incidence form.
	 */
	private Uri mActivityId;
	
	private TextView mTxtNoIncdent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Expects the host intent to carry this extra as a string; mActivityId is set here, before
		// the loader or the view need it.
		mActivityId = Uri.parse((String) getActivity().getIntent().getExtras().
				get("vnd.android.cursor.item"));
		// The adapter is only created on the next line, which is why onLoadFinished checks
		// mAdapter for null.
		LoaderManager.getInstance(this).initLoader(EnumLoaderType.LOADER_INCIDENTS_FROM_ACTIVITY.ordinal(), null, this);
		
		// Cargamos el adaptador vacío; el cursor llega en onLoadFinished.
		mAdapter = new IncidencesFromActivityCursorAdapter(getActivity(), null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG,"onResume");

		
		/*
		 * Se fuerza la recarga del loader que ya está creado.
		 */
		LoaderManager.getInstance(this).getLoader(EnumLoaderType.LOADER_INCIDENTS_FROM_ACTIVITY.ordinal()).forceLoad();
				
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v(TAG,"onActivityCreated");
		// The adapter is attached here rather than in onCreate because the list exists only after
		// onCreateView.
		setAdapter();
			
	}

	
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG,"onCreateView");
		View v = inflater.inflate(R.layout.incidence_from_activity_layout, container,false);
		if (v != null) {			
			mTxtNoIncdent = (TextView) v.findViewById(R.id.no_incidents_from_activity);
			ImageButton mImgButtonAdd = (ImageButton) v.findViewById(R.id.inc_fab_image_button);
			mImgButtonAdd.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The form receives the full activity URI as a string, the same value read
					// from the intent in onCreate.
					Intent incidenceForm = new Intent(getActivity(),IncidenceFormularioActivity.class);
					incidenceForm.putExtra(IncidenceFormularioActivity.ID_ACTIVITY, mActivityId.toString());
					startActivity(incidenceForm);			
				}
			});
		}	
		
		
		/*
		 * Aplicamos los permisos que tiene el usuario en este proyecto.
		 */
		Long projectId =  EPCTrackerUtils.getProjectFromActivityId(getActivity(),mActivityId.getLastPathSegment());
		// The project is looked up from the activity id. Permissions are applied only when an
		// ApplyViewPermission is returned for that project; otherwise the view is returned as
		// inflated.
		ApplyViewPermission permission  = ApplyViewPermission.getApplyViewPermission(getActivity(), projectId.toString());
		if(permission!=null)
			permission.applyViewFragment(this,v);

			
		return v;
	}
	@Override
	public String getTitle() {
		return mActivityName == null ? "" : mActivityName;
	}
	@Override
	public void setTitle(String title) {
		mActivityName = title;
	}
	
	/**
	 * Does nothing; no listener is stored.
	 */
	@Override
	public void setEditableListener(IEditableActivity editableListener) {
		
	}
	
	@Override
	public void updateEditable(boolean editable) {
		
	}
	/**
	 * Filters only by non-deleted incidences and a status text in the app locale, with no project
	 * or user condition. The activity id is appended to the provider URI, so an mActivityId ending
	 * in /42 queries the incidences-from-activity URI ending in /42. Documents and comments are
	 * matched on INCIDENCIA._id, while messages are matched on SOURCEID.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.v(TAG,"onCreateLoader");
	
		String [] projection ={
				"INCIDENCIA._id",
				"(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA WHERE DOCUMENTOS_MULTIMEDIA.CODINCIDENCIAASOCIADA = INCIDENCIA._id AND DOCUMENTOS_MULTIMEDIA.DOCUNUEVO = 1 AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_COUNT",
				"(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA WHERE DOCUMENTOS_MULTIMEDIA.CODINCIDENCIAASOCIADA = INCIDENCIA._id AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_TOTAL_COUNT",
				"(SELECT COUNT(*) FROM " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + " WHERE " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE + " = INCIDENCIA._id AND " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." +DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW+" = 1 AND " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED + " = 0) AS COM_COUNT",
				"(SELECT COUNT(*) FROM " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + " WHERE " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE + " = INCIDENCIA._id AND " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED + " = 0) AS COM_TOTAL_COUNT",
				"INCIDENCIA.NOMBREINCIDENCIA",
				"INCIDENCIA.CODUSUARIOCREADOR",
				"INCIDENCIA.CODUSUARIORESPONSABLE",
				"INCIDENCIA.EMPLAZAMIENTO",
				"INCIDENCIA.FECHACREACION",
				"INCIDENCIA.MENSAJESPENDIENTES",
				"(SELECT COUNT(*) FROM MENSAJE WHERE MENSAJE.CODINCIDENCIA = INCIDENCIA.SOURCEID) AS TOTAL_CHATS",
				"INCIDENCIA.MENCIONPENDIENTE",
				"INCIDENCIA.NUMEROMENCIONES",
				"ESTADOINCIDENCIA.DESCESTADO",
				"EMPLAZAMIENTO.DESCEMPLAZAMIENTO"
				

				
		};
		
		String selection = "INCIDENCIA.FLAGBORRADO= ? AND ESTADOINCIDENCIA.language = ?";
		
		String[] selArgs = {"0",getString(R.string.locale)};
		
		// Newest registration first, then newest creation; unread flags do not affect the order
		// here.
		String Order =  "INCIDENCIA.FECHAREGISTRO DESC,INCIDENCIA.FECHACREACION DESC ";
		
		
		Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_FROM_ACTIVITY, 
				Long.parseLong(mActivityId.getLastPathSegment()));
		return new CursorLoader(getActivity(),uri,projection,selection,selArgs,Order);
		
	}
	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		Log.v(TAG,"onLoadFinished");
		if(mAdapter!=null){
			if(data != null){
				// swapCursor hands back the previous cursor without closing it, so it is closed
				// here.
				Cursor oldCursor = mAdapter.swapCursor(data);
				if(oldCursor != null && !oldCursor.isClosed())
					oldCursor.close();
				
				mTxtNoIncdent.setVisibility(data.getCount()>0?View.GONE:View.VISIBLE);
			}else{
				// A null cursor leaves the current rows in the adapter but shows the empty-state
				// label.
				mTxtNoIncdent.setVisibility(View.VISIBLE);
			}
		}


		
	}
	
	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
		Log.v(TAG,"onLoaderReset");
		if (mAdapter != null) {
			// The adapter gives up its cursor before the loader releases it, and the old cursor is
			// closed if still open.
			Cursor oldCursor = mAdapter.swapCursor(null);
			if(oldCursor!=null){
				if(!oldCursor.isClosed())
					oldCursor.close();			
			}
		}		
	}
	
	private void setAdapter(){
		setListAdapter(mAdapter);
	}
	

	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Log.v(TAG,"onListItemClick");
		
		// Only an active participant, checked by the current user id and the row _id, may open the
		// incidence; anyone else gets a toast.
		if(DBParticipantsIncidence.isActiveParticipant(getActivity(),
				UtilUsuario.getIDUsuario(getActivity()),id)){
			
			Intent pagerIntent = new Intent(v.getContext(), ActivityPagerActivity.class);
			// The pager receives both the local row id, inside the message-per-incidence URI, and
			// the source incident id looked up from that row id.
			long incidentID = DBIncidence.lookupSourceIncident(v.getContext().getContentResolver(), id);
			Uri uriIncidence = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_INCIDENCE, id);
			QueuedMessage.RoomType roomType =  QueuedMessage.RoomType.INCIDENCE;
			pagerIntent.putExtra("vnd.android.cursor.item", uriIncidence.toString());
			pagerIntent.putExtra(getString(R.string.itemType), "INCIDENCE");
			pagerIntent.putExtra("tipo.de.chat.a.poner", roomType.name());
			// Opens on the detail page, with the page list built for incidences and the chat type
			// set to INCIDENCE.
			pagerIntent.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
			pagerIntent.putExtra(getString(R.string.notification), 1);
			pagerIntent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getPagesIncidence(getActivity()));
			pagerIntent.putExtra(getString(R.string.sourceId),incidentID);
			startActivity(pagerIntent);
			
		
		}else{
			Toast.makeText(getActivity(), getString(R.string.not_participant_incident), Toast.LENGTH_LONG).show();
		}

	}


}
