/*
 * Shows one incidence from the app's content provider as a detail screen: text fields, a small
 * fixed map, participant contact badges, and menu actions to edit, delete, change status or invite
 * users. onActivityCreated reads the incidence Uri from the host intent. onResume then checks that
 * the row still exists, clears its own-update flag and registers two content observers. fillData
 * fills the views and runs from onMapReady, or from a resume or an edit result once the map is
 * ready. fillData passes participant loading to fillParticipants, which queries on a worker thread
 * and builds badges on the UI thread. Edits, deletes and invites write dirty rows and then ask the
 * service helper to sync.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.lanlenix.epctrackerapp.fragment.IPagerFragment;
import com.lanlenix.epctrackerapp.interfaces.IEditableActivity;
import com.lanlenix.epctrackerapp.maptiler.CustomMapTileProvider;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBProject;
import com.lanlenix.epctrackerapp.utils.ApplyViewPermission;
import com.lanlenix.epctrackerapp.utils.ContactUtils;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;
import com.lanlenix.epctrackerapp.utils.FragmentUtils;
import com.lanlenix.epctrackerapp.utils.Incidences;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.StringUtils;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Serves as a pager page titled through getTitle/setTitle and listens for clicks on the origin
 * activity name. It also handles clicks on the map marker's info window and the map-ready
 * callback. The host activity's intent must carry the incidence Uri as a String extra under
 * CURSOR_ITEM_BASE_TYPE, because onActivityCreated casts and parses it.
 */
public class IncidenceDetailFragment extends Fragment implements IPagerFragment,					
																 View.OnClickListener,	     
																 GoogleMap.OnInfoWindowClickListener,
																 OnMapReadyCallback{

	private static final String TAG = "IncidenceDetailFragment";
	/**
	 * Request code for the edit form. onActivityResult refreshes only when this code comes back
	 * with RESULT_OK.
	 */
	public static int UPDATE_INCIDENT_REQUEST = 50;						//Constante utilizada para reconocer los resultados del formulario de edicion
	
	/**
	 * Starts as the default tab title; getTitle returns this until setTitle replaces it.
	 */
	private String mIncidenceName = "Detalle Incidencia"; 			//Titulo del tab
	private TextView mTitle,										//Campos de la incidencia
				     mActivityOrigen,				
				     mCreator,
				     mResponsible,
				     mEmplacement,
				     mCreationDate,
				     mStatus,
				     mDescription,
				     mProjectName;
	private ImageView mCreatorImage,
					  mResponsibleImage;
	private  ImageView mSplitLineMapa;
	private LinearLayout mLayoutActivityOrig,
						 mParticipantsLayout;
	private ProgressBar mPbView;
	/**
	 * Set only by getActivityOrigen, and only when the origin activity row has a name. onClick
	 * parses it as a long, and fillData attaches the click listener only after a non-empty name
	 * has been found.
	 */
	private String laActividad;										//Id de la actividad asociada a la incidencia
	/**
	 * Null until onMapReady. preparaCamara dereferences it, so every path into fillData is gated
	 * on smMapReady or comes from onMapReady itself.
	 */
	private GoogleMap mapa;											//Variable mapa
	/**
	 * Kept across onCreateView calls so a previous inflation can be detached from its old parent
	 * before a new one replaces it.
	 */
	private View view = null;										//Layout de la vista
	private DataChangeObserver mDataChangeObserver;											//Observa los cambios en los campos la incidencia mas relevantes
	private ParticipantChangeObserver mParticipantObserver;												//observa cambios en los participantes de la incidencia
	/**
	 * The last path segment is the local _id. Most queries pass it as a string argument, and some
	 * parse it with Long.parseLong.
	 */
	private Uri mIncidenceIdLocal;									//Uri de la incidencia a mostrar
	/**
	 * fillData fills these from the SOURCEID and _id columns, and onResume resets them to null
	 * before each refill. Participant queries prefer the source id and use the local id when the
	 * source id is null.
	 */
	private Long mSourceIncidentId = null,
				 mLocalIncidentId = null;
	/**
	 * Created in fillData the first time a row with a project is read, then reused. onResume and
	 * onDestroy forward lifecycle events to it, and preparaCamara adds it as a tile overlay.
	 */
	private CustomMapTileProvider layer_plano;													//Adaptador del proveedor de plano para el mapa
	/**
	 * Invite dialog state. mInitialParticipantsId, mInitialParticipantsName and
	 * mInitialIsParticipanting are parallel by index: entry i is one invitable user. mInvitedUsers
	 * collects only the ids newly ticked in the dialog.
	 */
	private List<Long> mInitialParticipantsId,  						//Listas para realizar el proceso de invitar a personas a la incidencia
		   			   mInvitedUsers;									
	private String[] mInitialParticipantsName;
	/**
	 * mDialogParticipants is the working copy of the checked flags handed to the dialog, so
	 * ticking boxes leaves mInitialIsParticipanting as it was when the dialog opened.
	 */
	private boolean[] mDialogParticipants,
					  mInitialIsParticipanting;
	private AlertDialog mInviteDialog = null,						//dialogos que pueden abrirse
			    		mDeleteDialog = null,
			    		mStatusDialog = null;
	
	/**
	 * These flags are written to the saved state only when the matching dialog also exists and is
	 * showing; onActivityCreated uses them to reopen the dialog.
	 */
	private boolean mShowingInviteDialog = false;					//booleanos que indican si hay dialogos abiertos
	private boolean mShowingDeleteDialog = false,
					mShowingStatusDialog = false,
					mAnimationCamera = false;
	/**
	 * Project id read from the PROYECTO column by setChangeStatusVisiblity and fillData. It stays
	 * 0 until one of them runs, and it feeds the permission lookup, the tile provider and the
	 * department queries.
	 */
	private int mIdProject;
	/**
	 * Selected index in the status dialog. applyStatusChange maps 0 to status 1 and any other
	 * index to status 4.
	 */
	private int mSelectedStatusDialog = 0;
	/**
	 * This flag belongs to each instance. onCreate resets it to false until
	 * this instance's map reports ready.
	 */
	private boolean smMapReady;

	@Override
	public String getTitle() {
		return mIncidenceName;
	}
	
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Log.v(TAG,"onPrepareOptionsMenu");
		boolean isManager = EPCTrackerUtils.managerInThisProjectFromIncidentId(getActivity(), mIncidenceIdLocal.getLastPathSegment());
		ApplyViewPermission mApply = ApplyViewPermission.getApplyViewPermission(getActivity(),Integer.valueOf(mIdProject).toString());
		if(mApply != null) mApply.applyMenu(menu, this.getClass().getSimpleName(),isManager);
	}
	
	@Override
	public void setTitle(String title) {		
		mIncidenceName = title;
	}
	
	/**
	 * The map is a child fragment declared in the inflated layout, so the lookup must go through
	 * the child fragment manager; the result is null if the layout has no such fragment.
	 */
	private SupportMapFragment getMapFragment(){
		Log.d(TAG, "using getChildFragmentManager");
		return (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapIncidencia);
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		Log.v(TAG,"onCreateView");
		// A view kept from an earlier onCreateView may still sit in its old container. Removing it
		// first keeps one view from having two parents.
		if(view != null){
			ViewGroup parent = (ViewGroup) view.getParent();
			if(parent != null)
				parent.removeView(view);
		}
				
		try{
			// The async map request is made right after inflation. onMapReady later triggers the
			// first fillData. If inflation throws, the trace is printed and the lookups below run
			// on whatever view already held.
			view = inflater.inflate(R.layout.incidence_detail_fragment, container, false);
			getMapFragment().getMapAsync(this);
		}catch(InflateException e){
			 e.printStackTrace();
		}
		
		mTitle = (TextView)view.findViewById(R.id.FieldIncidence_TITLE);
		mActivityOrigen = (TextView)view.findViewById(R.id.FieldIncidence_ACTIVITY_ORIGEN);
		mCreator = (TextView)view.findViewById(R.id.FieldIncidence_CREATOR);
		mResponsible = (TextView)view.findViewById(R.id.FieldIncidence_RESPONSIBLE);
		mEmplacement = (TextView)view.findViewById(R.id.FieldIncidence_EMPLACEMENT);
		mCreationDate = (TextView)view.findViewById(R.id.FieldIncidence_CREATION_DATE);
		mStatus = (TextView)view.findViewById(R.id.FieldIncidence_STATUS);
		mDescription = (TextView)view.findViewById(R.id.FieldIncidence_DESCRIPTION);
		mProjectName = (TextView) view.findViewById(R.id.FieldIncidence_PROJECT_NAME);
		
		mCreatorImage = (ImageView) view.findViewById(R.id.creatorImage);
		mResponsibleImage = (ImageView) view.findViewById(R.id.responsibleImage);
		mSplitLineMapa = (ImageView)view.findViewById(R.id.SplitLine_mapa);
		mLayoutActivityOrig = (LinearLayout)view.findViewById(R.id.layout_incidence_activity_origen);	
		mParticipantsLayout = (LinearLayout)view.findViewById(R.id.LinearLayoutParticipants);
		// The progress bar is shown by fillParticipants while the participant query runs, and is
		// hidden when the badges are added.
		mPbView = (ProgressBar) view.findViewById(R.id.pbParticipants);

		return view;
	}

	
	/**
	 * Unregisters both observers that onResume registered, pairing the calls so that no change
	 * notifications reach the fragment while it is paused.
	 */
	@Override
	public void onPause() {
		//se desregisteran los observadores al parar el fragment
		getActivity().getContentResolver().unregisterContentObserver(mDataChangeObserver);
		getActivity().getContentResolver().unregisterContentObserver(mParticipantObserver);
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		// The observers below get a null handler, so the platform calls onChange off the main
		// thread; that is why their onChange posts work to the UI thread.
		smMapReady = false;
		setHasOptionsMenu(true);
		//Se crean los observadores
		mDataChangeObserver = new DataChangeObserver(null);
		mParticipantObserver = new ParticipantChangeObserver(null);
		mInitialParticipantsId = new ArrayList<>();
		mInvitedUsers = new ArrayList<>();
		// Only the camera flag is restored here; onActivityCreated restores the dialog flags once
		// the host intent is available.
		if(savedInstanceState!=null){
			mAnimationCamera = savedInstanceState.getBoolean(getString(R.string.animation_camera), false);
		}
	}

	//Infla el menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.v(TAG,"onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);	
		inflater.inflate(R.menu.incidence_detail_menu, menu);
		// Visibility is computed from database queries each time the menu is built; the
		// invalidateOptionsMenu call at the end of fillData rebuilds it with fresh data.
		setMenuItemsVisibility(menu);
	}
	
	//Realiza las acciones relativas a cada boton del menu 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG,"onOptionsItemSelected");
		// Every handled item returns true. Unknown items fall through to the superclass.
		switch (item.getItemId()) {
			case R.id.menu_delete_incidence:
				createDeleteDialog();
				return true;
				
			case R.id.menu_invite_incidence:
				createInviteDialog();
				return true;
				
			case R.id.update_incidence:
				// The form receives the local id as a String extra and returns through
				// onActivityResult with UPDATE_INCIDENT_REQUEST.
				Intent updateIntent = new Intent(getActivity(), IncidenceFormularioActivity.class);
				updateIntent.putExtra(IncidenceFormularioActivity.ID_INCIDENCE,mIncidenceIdLocal.getLastPathSegment());
				startActivityForResult(updateIntent, UPDATE_INCIDENT_REQUEST);
				return true;
			case R.id.change_incidence_status:
				createChangeStatusDialog();
				return true;
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	//Define que botones estaran visibles o no
	private void setMenuItemsVisibility(Menu menu){
		// Edit/delete visibility is set first, then status visibility. The status step also loads
		// mIdProject from the incidence row.
		setEditDeteleVisibility(menu);
		setChangeStatusVisiblity(menu);
	}
	
	//Define la visibilidad de los botones editar y borrar
	private void setEditDeteleVisibility(Menu menu){
		if(getActivity()!=null){
			// Reads the responsible and creator user ids of this incidence to decide who may edit
			// or delete it.
			Cursor cursor = getActivity().getContentResolver().query(
					EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
					new String[]{"CODUSUARIORESPONSABLE", "CODUSUARIOCREADOR"}, 
					"_id = ?", 
					new String[]{mIncidenceIdLocal.getLastPathSegment()},
					null);
			
			if(cursor != null){
				// If the current user is neither the responsible nor the creator, delete and
				// update are hidden; otherwise both are shown. When no row matches, the items keep
				// their visibility from the menu resource.
				if(cursor.moveToFirst())
					if(cursor.getLong(cursor.getColumnIndexOrThrow("CODUSUARIORESPONSABLE")) != UtilUsuario.getIDUsuario(getActivity()) && 
					cursor.getLong(cursor.getColumnIndexOrThrow("CODUSUARIOCREADOR")) != UtilUsuario.getIDUsuario(getActivity())){
						menu.findItem(R.id.menu_delete_incidence).setVisible(false);
						menu.findItem(R.id.update_incidence).setVisible(false);
					}else{
						menu.findItem(R.id.menu_delete_incidence).setVisible(true);
						menu.findItem(R.id.update_incidence).setVisible(true);
					}
				cursor.close();
			}
		}		
	}
	
	//Define si el boton cambiar estado estara o no visible
	private void setChangeStatusVisiblity(Menu menu){
		if (getActivity()!=null){
			// Both ids stay -1 when the incidence row is missing, and they are still added to the
			// allowed list below.
			long idResp = -1,
				 idCrea = -1;
			Cursor cursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
					new String[]{"CODUSUARIORESPONSABLE", "PROYECTO", "CODUSUARIOCREADOR"},
					"_id = ?",
					new String[]{mIncidenceIdLocal.getLastPathSegment()}, null);  
			if (cursor != null){
				if (cursor.moveToFirst()) {
					idResp = cursor.getLong(cursor.getColumnIndexOrThrow("CODUSUARIORESPONSABLE"));	
					mIdProject = cursor.getInt(cursor.getColumnIndexOrThrow("PROYECTO"));
					idCrea = cursor.getLong(cursor.getColumnIndexOrThrow("CODUSUARIOCREADOR"));
				}
				cursor.close();
			}
			
			// Collects every user allowed to change the status: the responsible, the creator and
			// the qualifying managers found by the last query.
			List<Long> responsablesAndCreator = new ArrayList<>();
			responsablesAndCreator.add(idResp);
			responsablesAndCreator.add(idCrea);
			

			// The subquery picks the department the responsible belongs to in this project, and
			// this query reads that department's DEPARTAMETOIZDA and DEPARTAMENTODCHA bounds.
			cursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, 
					new String[] {"DEPARTAMETOIZDA", "DEPARTAMENTODCHA"}, 
					"SOURCEIDDEPARTAMENTO = ( SELECT DEPARTAMENTO" + 
					" FROM PARTICIPANTESPROYECTO WHERE " +
							"USUARIO = ? AND PROYECTO = ? )", 
					new String []{String.valueOf(idResp), String.valueOf(mIdProject)},  
					null);    
			
			long rangoIzda = -1, rangoDcha = -1;     
			if (cursor != null){
				if (cursor.moveToFirst()){     
					rangoIzda = cursor.getLong(cursor.getColumnIndexOrThrow("DEPARTAMETOIZDA"));  
					rangoDcha = cursor.getLong(cursor.getColumnIndexOrThrow("DEPARTAMENTODCHA"));
				}
				cursor.close();
			}
			
			// Without the responsible's department bounds the method returns at once, so the
			// status item keeps whatever visibility it already had.
			if (rangoIzda == -1 || rangoDcha == -1){
				Log.e(TAG,"Error obteniendo dpto del usuario, abortamos");
				return;
			}
			
			
			// Finds non-deleted managers of the project whose department has a smaller
			// DEPARTAMETOIZDA and a larger DEPARTAMENTODCHA than the responsible's department.
			// That means a range strictly enclosing it: for bounds (5,8), a department (1,12)
			// matches, while (5,8) itself or (9,10) does not. The responsible is excluded by id.
			cursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, 
					new String[]{"USUARIO",}, 
					"PROYECTO = ? AND " + 
					"ESMANAGER = ?  AND DEPARTAMENTO" + 
                            " IN (SELECT SOURCEIDDEPARTAMENTO FROM " + 
                            "DEPARTAMENTO WHERE " + 
                            "DEPARTAMETOIZDA < ? AND " + 
                            "DEPARTAMENTODCHA >  ?  ) AND USUARIO" + 
                            " NOT IN (" + idResp + ")" + " AND BORRADO = ?",
					new String []{String.valueOf(mIdProject), 
								  "1",
								  String.valueOf(rangoIzda), 
								  String.valueOf(rangoDcha),
								  "0"},
					null);
			     
			if (cursor != null){ 
				if (cursor.moveToFirst()){     
					do {
						responsablesAndCreator.add(cursor.getLong(cursor.getColumnIndexOrThrow("USUARIO")));

					} while (cursor.moveToNext());
				}  
	  
				cursor.close();
			}
			
			// The item shows only when the current user's id is one of the collected ids.
			menu.findItem(R.id.change_incidence_status).setVisible(responsablesAndCreator.contains(UtilUsuario.getIDUsuario(getActivity())));
		}else
			menu.findItem(R.id.change_incidence_status).setVisible(false);			
	}

	//resultado de la edicion de la incidencia
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		// Refreshes only after a successful edit while the map is ready. If the map is not ready,
		// onMapReady will fill the screen. Clearing mAnimationCamera lets preparaCamara re-center
		// the camera and redraw the marker with the possibly edited title and coordinates.
		if (requestCode == UPDATE_INCIDENT_REQUEST && resultCode == Activity.RESULT_OK){
			if(smMapReady) {
				mAnimationCamera = false;
				fillData();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
 	
	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG,"onResume");
		//marcamos la incidencia como leida
		Incidences.markAsRead(getActivity(), Long.valueOf(mIncidenceIdLocal.getLastPathSegment()),EnumSet.of(Incidences.Module.PENDING_MENTIONS));
		if (layer_plano != null)            //Informa al plano que se ha vuelto a la actividad
			layer_plano.onResumen();
		
		// existsIncidence ignores rows flagged as deleted, so an incidence deleted or removed
		// while the screen was away finishes the host activity instead of being shown.
		if(existsIncidence(mIncidenceIdLocal.getLastPathSegment())){
			// Clearing the ids makes fillData reload them from the current row, so
			// fillParticipants never uses values from an earlier load.
			mSourceIncidentId = null;
			mLocalIncidentId = null;
			// When the map is not ready yet, filling waits for onMapReady.
			if(smMapReady) fillData();
			//Ponemos a cero el flagactualizadopropio de la BBDD
			ContentValues contentValues = new ContentValues();
			// Clears the own-update flag of this incidence now that its detail is being shown.
			contentValues.put("FLAGACTUALIZADOPROPIO", 0);
			getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, 
					contentValues,
					"_id = ? ", 
					new String[]{mIncidenceIdLocal.getLastPathSegment()});		
		}else
			getActivity().finish();
		
		// Reopens the invite dialog after recreation. createInviteDialog returns early when its
		// dialog is already showing, so the earlier call from onActivityCreated does not produce a
		// second one.
		if(mShowingInviteDialog) createInviteDialog();
		
		//Nos registramos para detectar cambios
		try{
		// Observers are registered on the exact item Uris with notifyForDescendants false, so only
		// notifications for this incidence and its participant Uri arrive. A non-numeric id skips
		// registration and only logs.
		Uri uriIncidence = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_ID,
					Long.parseLong(mIncidenceIdLocal.getLastPathSegment())); 
		Uri uriIncidenceParticipants = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE_ID, 
				Long.parseLong(mIncidenceIdLocal.getLastPathSegment()));

		getActivity().getContentResolver().registerContentObserver(uriIncidence, false, mDataChangeObserver);
		getActivity().getContentResolver().registerContentObserver(uriIncidenceParticipants, false, mParticipantObserver);
		}catch(NumberFormatException e){
			e.printStackTrace();
			Log.i(TAG,"onResume: No se puede parsear el id de la incidencia");
		}	
	}
	
	/**
	 * Synchronized, so calls from different callbacks cannot interleave. It returns false only
	 * when the fragment is detached; in every other case it returns true, even when the row could
	 * not be read.
	 */
	public synchronized boolean fillData(){
		if(getActivity() == null){
			Log.i(TAG,"Fragment not attached, so leave fillData");
			return false;
		}
		
		String laActividadOrigen = null;
		// The projection names are qualified with the table name; the columns are read back below
		// by their bare names.
		String[]selection = new String []{"INCIDENCIA._id",
				   "INCIDENCIA.NOMBREINCIDENCIA",
				   "INCIDENCIA.CODUSUARIOCREADOR",
				   "INCIDENCIA.CODUSUARIORESPONSABLE",
				   "INCIDENCIA.DESCINCIDENCIA",
				   "INCIDENCIA.EMPLAZAMIENTO",
				   "INCIDENCIA.FECHACREACION",
				   "INCIDENCIA.ESTADOINCIDENCIA",
				   "INCIDENCIA.COORDLATITUD",
				   "INCIDENCIA.COORDLONGITUD",
			       "INCIDENCIA.PROYECTO",
			       "INCIDENCIA.CODACTIVIDADASOCIADALOCAL",
			       "INCIDENCIA.SOURCEID"};
		// Builds the single-item Uri by appending the parsed local id to the incidence content
		// Uri.
		Uri uriIncidenceId = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, 
				Long.parseLong(mIncidenceIdLocal.getLastPathSegment()));
		Cursor cursor = getActivity().getContentResolver().query(uriIncidenceId, 
		                                                    selection, 
		                                                    null, 
		                                                    null, 
		                                                    null);
		
		if(cursor != null){
			// An empty result closes the cursor and leaves the views untouched, but the
			// participant refresh and menu rebuild at the end still run.
			if (!cursor.moveToFirst())
				cursor.close();
			else {
				// The source and local ids are kept in fields because fillParticipants,
				// createInviteDialog and inviteUsers query participants by them.
				if (!cursor.isNull(cursor.getColumnIndexOrThrow("SOURCEID")))
					mSourceIncidentId = cursor.getLong(cursor.getColumnIndexOrThrow("SOURCEID"));
				if(!cursor.isNull(cursor.getColumnIndexOrThrow("_id")))
					mLocalIncidentId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				//titulo
				mTitle.setText(cursor.getString(cursor.getColumnIndexOrThrow("NOMBREINCIDENCIA")));
				//actividad origen
				if(!cursor.isNull(cursor.getColumnIndexOrThrow("CODACTIVIDADASOCIADALOCAL")))
					laActividadOrigen =  cursor.getString(cursor.getColumnIndexOrThrow("CODACTIVIDADASOCIADALOCAL"));
				//id proyecto para leer la capa
				if(!cursor.isNull(cursor.getColumnIndexOrThrow("PROYECTO"))) {
					// The tile provider is built once, with the first project id seen; a later
					// project change updates mIdProject but keeps the existing provider.
					mIdProject = cursor.getInt(cursor.getColumnIndexOrThrow("PROYECTO"));
					if (layer_plano == null)
						layer_plano = new CustomMapTileProvider(getActivity(), mIdProject);
				}
				// The origin-activity row and the map split line are hidden when the incidence has
				// no origin activity id, or when getActivityOrigen returns an empty name because
				// no non-deleted named activity matched.
				if(laActividadOrigen == null){
					mSplitLineMapa.setVisibility(View.GONE);
					mLayoutActivityOrig.setVisibility(View.GONE);
				}else{
					String actOrig = getActivityOrigen(laActividadOrigen);
					mActivityOrigen.setText(actOrig);
					
					if(actOrig.equals("")){
						mSplitLineMapa.setVisibility(View.GONE);
						mLayoutActivityOrig.setVisibility(View.GONE);
					}else{
						//se pone un listener para poder trasladarnos al chat de la actividad
						mActivityOrigen.setOnClickListener(this);
					}
				}
				//elimina posibles etiquetas html
				mDescription.setText(StringUtils.removeAllHTMLTags(cursor.getString(cursor.getColumnIndexOrThrow("DESCINCIDENCIA"))));				
				//fecha de creacion 
				mCreationDate.setText(DateFormat.getStringDate(getActivity(),
						cursor.getString(cursor.getColumnIndexOrThrow("FECHACREACION")),false));
				
				// The variable named longi receives the latitude column and is passed first to
				// preparaCamara, which uses its first argument as the latitude of the LatLng, so
				// the order stays latitude then longitude.
				String longi = null, lati = null;
				if (!cursor.isNull(cursor.getColumnIndexOrThrow("COORDLATITUD"))) 
					longi = cursor.getString(cursor.getColumnIndexOrThrow("COORDLATITUD"));
				if (!cursor.isNull(cursor.getColumnIndexOrThrow("COORDLONGITUD")))
					lati = cursor.getString(cursor.getColumnIndexOrThrow("COORDLONGITUD"));			
				
				// The emplacement id goes along as a fallback source of coordinates when the
				// incidence has none of its own.
				preparaCamara(longi, lati, cursor.getString(cursor.getColumnIndexOrThrow("EMPLAZAMIENTO")));	
				 								
				//creadores 
				ContentResolver cr = getActivity().getContentResolver(); 	  
				// The creator is matched to device raw contacts whose SOURCE_ID equals the user id
				// and whose account type is the app's own. If several rows match, the loop leaves
				// the name and photo of the last one.
				String creatorId = cursor.getString(cursor.getColumnIndexOrThrow("CODUSUARIOCREADOR"));							 		
				String where = ContactsContract.RawContacts.SOURCE_ID + " = ? and " + 
               				   ContactsContract.RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp'";
				Cursor cursorcontacto = cr.query(ContactsContract.RawContacts.CONTENT_URI, 
						null, 
						where, 
						new String[]{String.valueOf(creatorId)}, 
						null); 
				if (cursorcontacto != null && cursorcontacto.getCount() > 0){
					while (cursorcontacto.moveToNext()){					
						mCreator.setText(cursorcontacto.getString(cursorcontacto.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY)));												
					    String idContacto = cursorcontacto.getString(cursorcontacto.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
					    
					    try {				    	
					    	// With a photo Uri the drawable comes from ContactUtils.readPhoto;
					    	// otherwise the default profile image is used. A parse or file error
					    	// is only printed and leaves the previous image in place.
					    	if (ContactUtils.getPhotoUri(getActivity(), Integer.parseInt(idContacto)) != null){
					    		Uri photoUri = ContactUtils.getPhotoUri(getActivity(), Integer.parseInt(idContacto));
					    		Drawable imagen = null;
					    		if (photoUri != null) 
					    			imagen = ContactUtils.readPhoto(getActivity(), photoUri);
					    		mCreatorImage.setImageDrawable(imagen);
					    	}else{
								Drawable imagen = ContextCompat.getDrawable(getActivity(),
										R.drawable.default_profile);									
								mCreatorImage.setImageDrawable(imagen);						    	   						    		
					    	}
						} catch (FileNotFoundException | NumberFormatException e) {
							e.printStackTrace();
						} 
					}
				}
				if (cursorcontacto != null)
					cursorcontacto.close();
				
			
				//responsables
				String responsibleId = cursor.getString(cursor.getColumnIndexOrThrow("CODUSUARIORESPONSABLE"));			
				where = ContactsContract.RawContacts.SOURCE_ID + " = ? and " + 
    				    ContactsContract.RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp'";
				cursorcontacto = cr.query(ContactsContract.RawContacts.CONTENT_URI, 
						null, 
						where, 
						new String[]{String.valueOf(responsibleId)}, 
						null); 
				Log.d(TAG, "fillData: responsible_id = " + responsibleId);
				if (cursorcontacto != null && cursorcontacto.getCount() > 0){
					while (cursorcontacto.moveToNext()){
						mResponsible.setText(cursorcontacto.getString(cursorcontacto.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY)));
						String idContacto = cursorcontacto.getString(cursorcontacto.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
					    
					    try {				    										  			                                       
					                // The responsible's photo is decoded straight from the
					                // resolver stream, which try-with-resources closes. An
					                // IOException or a bad contact id is only printed.
					                Uri photoUri = ContactUtils.getPhotoUri(getActivity(), Integer.parseInt(idContacto));
					                    if (photoUri != null) {
									          Bitmap bitmap;
									          try (InputStream is = getActivity().getContentResolver().openInputStream(photoUri)) {
									              bitmap = BitmapFactory.decodeStream(is, null, null);
									          }
									          mResponsibleImage.setImageBitmap(bitmap);
					                    }else{								    		
								    		Drawable imagen = ContextCompat.getDrawable(getActivity(), R.drawable.default_profile);									
								    		mResponsibleImage.setImageDrawable(imagen);							    	   						    		
					                   }
							               
			                	    
						} catch (IOException | NumberFormatException e) {
								e.printStackTrace();
						}
					}				
				}
				if (cursorcontacto != null)
					cursorcontacto.close();
				//estado
				String statusId = cursor.getString(cursor.getColumnIndexOrThrow("ESTADOINCIDENCIA"));
				where = "_idstatus =  ? AND language= ?"; 
				cursorcontacto = cr.query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, 
						null, 
						where, 
						new String[]{statusId, getString(R.string.locale)}, 
						null);
				if (cursorcontacto != null && cursorcontacto.getCount() > 0){
					while (cursorcontacto.moveToNext()){
						mStatus.setText(cursorcontacto.getString(cursorcontacto.getColumnIndex("DESCESTADO")));
					}
				}
				if (cursorcontacto != null)
					cursorcontacto.close();
				//emplazamiento
				String emplacementId = cursor.getString(cursor.getColumnIndexOrThrow("EMPLAZAMIENTO"));
				where = "SOURCEIDEMP = ?";				
				// A null emplacement id skips the query, so the emplacement field keeps its
				// previous text.
				cursorcontacto = emplacementId == null ? null : cr.query(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT, 
						null, 
						where, 
						new String[]{emplacementId}, 
						null);
				if (cursorcontacto != null && cursorcontacto.getCount() > 0){
					while (cursorcontacto.moveToNext()){
						mEmplacement.setText(cursorcontacto.getString(cursorcontacto.getColumnIndex("DESCEMPLAZAMIENTO")));
					}
				}
				if (cursorcontacto != null)
					cursorcontacto.close();
				
				//proyecto
				where = "SOURCEID = " + mIdProject;
				cursorcontacto = cr.query(EPCTrackerContentProvider.CONTENT_URI_PROJECT,
						null,
						where,
						null,
						null);
				if (cursorcontacto != null && cursorcontacto.getCount() > 0){
					if(cursorcontacto.moveToFirst()) {
					mProjectName.setText(cursorcontacto.getString(
							cursorcontacto.getColumnIndex("NOMBREPROYECTO")) +
							" (" + cursorcontacto.getString(
							cursorcontacto.getColumnIndex("IDENTIFICADOR")) + ")");
				}
			}
				if (cursorcontacto != null)
					cursorcontacto.close();
								
				// The main cursor is closed only after every column it supplies has been read.
				cursor.close();
			}
			
		}else Log.e(TAG, "No se puede rellenar porque el cursor es nulo");
		Log.d(TAG, "fillData end");
		// Participants are reloaded and the options menu is rebuilt on every call, so the menu
		// sees the mIdProject just loaded.
		fillParticipants();
        getActivity().invalidateOptionsMenu();
		return true;
	}

	@Override
	public void onDestroy() {
		// Forwards destruction to the tile provider, then dismisses any open dialog and drops its
		// reference.
		if(layer_plano != null)
			layer_plano.onDestroy();
		
		if (mInviteDialog !=null){
    		mInviteDialog.dismiss();
    		mInviteDialog = null;
    	}   	
		if (mDeleteDialog !=null){
    		mDeleteDialog.dismiss();
    		mDeleteDialog = null;
    	}   
		if (mStatusDialog != null){
			mStatusDialog.dismiss();
			mStatusDialog = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Hides the badge row and shows the progress bar, then queries participants on a new thread.
	 * The finished badges are added to the layout on the UI thread. The method is synchronized
	 * only for the setup, because the thread runs after it returns.
	 */
	private synchronized void fillParticipants(){
		if(getActivity()==null) {
			Log.i(TAG, "Fragment not attached, so leave fillParticipants");
			return;
		}
		
		mParticipantsLayout.setVisibility(View.GONE);
		mPbView.setVisibility(View.VISIBLE);
		// The activity is captured before the thread starts, so the worker's queries do not depend
		// on getActivity at run time.
		final Activity activity = getActivity();
		new Thread(new Runnable(){
			@Override
			public void run() {
				
				List<Uri> uris = new ArrayList<Uri>();
				List<String> contacts = new ArrayList<String>();
				Cursor cursorCont = null;
				
				// Participants are queried by the source incidence id first. If that gives no
				// rows, the query is repeated by the local id.
				if(mSourceIncidentId != null){
					cursorCont = activity.getContentResolver().query(
							EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, 
							new String[]{"CODUSUARIO"}, 
							"INCIDENCIAASOCIADA = ?",
							new String[]{mSourceIncidentId.toString()}, 
							null);	
					
					if(cursorCont==null || !cursorCont.moveToFirst()){
						if(cursorCont != null)cursorCont.close();
						
						cursorCont = activity.getContentResolver().query(
								EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, 
								new String[]{"CODUSUARIO"}, 
								"INCIDENCIAASOCIADALOCAL = ?",
								new String[]{mLocalIncidentId.toString()}, 
								null);	
					}
				}else if(mLocalIncidentId != null){
					cursorCont = activity.getContentResolver().query(
							EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, 
							new String[]{"CODUSUARIO"}, 
							"INCIDENCIAASOCIADALOCAL = ?",
							new String[]{mLocalIncidentId.toString()}, 
							null);
				}
				
				if(cursorCont != null){
					if(cursorCont.moveToFirst()){					
						do{					
							try{
								// Each participant user id is matched to the app-account raw
								// contacts. Every match appends a contact id and its contact Uri,
								// so the two lists stay parallel by index for the badge loop.
								String userId = cursorCont.getString(cursorCont.getColumnIndex("CODUSUARIO"));  
								
								Cursor cu = activity.getContentResolver().query(
										ContactsContract.RawContacts.CONTENT_URI, 
										null, 
										ContactsContract.RawContacts.SOURCE_ID + " = ? and " + 
        				                ContactsContract.RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp'", 
										new String[]{String.valueOf(userId)}, 
										null); 
								if (cu != null && cu.getCount() > 0){
									while (cu.moveToNext()){
										contacts.add(cu.getString(cu.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID)));	
										uris.add(Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_URI,
												contacts.get(contacts.size()-1)));
									}					
								}
								if(cu!=null)cu.close();
							}catch(NumberFormatException e){
								Log.e(TAG,"No se ha podido convertir el id del partcipante");
							}
						}while(cursorCont.moveToNext());
					}
					
					
					cursorCont.close();
					// The UI step rechecks attachment, clears the old badges and adds one badge
					// per contact before swapping the progress bar for the row.
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(getActivity() == null) return;
							mParticipantsLayout.removeAllViews();
							for(int i=0;i<contacts.size();i++) 
								mParticipantsLayout.addView(getContactBadge(uris.get(i),contacts.get(i)));
							mParticipantsLayout.setVisibility(View.VISIBLE);
							mPbView.setVisibility(View.GONE);
						}
					});
				}
			}
		}).start();
	}
	/**
	 * Builds a fixed-size badge for one contact Uri. The contact's photo is used when ContactUtils
	 * gives a photo Uri for the numeric contact id; otherwise the default profile image is shown.
	 */
	private QuickContactBadge getContactBadge(Uri contactURI,String id){
		QuickContactBadge badge = new QuickContactBadge(getActivity());
		badge.assignContactUri(contactURI);
		// Converts 70 dp to pixels for the min and max sizes; at a display density of 3.0 this
		// gives 210 px. The layout params separately request 100 by 100 px.
		int dimen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getActivity().getResources().getDisplayMetrics());
		badge.setMinimumHeight(dimen);
		badge.setMinimumWidth(dimen);
		badge.setMaxHeight(dimen);
		badge.setMaxWidth(dimen);
		badge.setScaleType(ImageView.ScaleType.FIT_XY);
		badge.setLayoutParams(new ViewGroup.LayoutParams(100,100));
		badge.setMode(ContactsContract.QuickContact.MODE_LARGE);
		badge.setPadding(2, 2, 2, 2);
		badge.setBackgroundColor(Color.parseColor("#009ee0"));             				
								
		if(ContactUtils.getPhotoUri(getActivity(), Integer.parseInt(id)) != null)				           
			badge.setImageURI(ContactUtils.getPhotoUri(getActivity(), Integer.parseInt(id))); 
		else
			badge.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.default_profile));
		return badge;
	}

	/**
	 * Returns the coordinates of the non-deleted emplacement with the given source id. It returns
	 * null when the id is null, when no row matches or when either coordinate is null. If several
	 * rows match, the last one with both values wins.
	 */
	private  LatLng leerCoordenadas(String laOrden){							//Lee las coordenadas del objeto a centrar
		
		LatLng coordLatLon = null;										//Variable para las coordenadas	
		String [] selectionCoord = new String[] { "COORDLATITUD",
				 								  "COORDLONGITUD"};
		
		Cursor cu = laOrden == null ? null : getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT,
			    												selectionCoord, 
			    												"FLAGBORRADO=0 AND " +
			    												"SOURCEIDEMP=?", 		    												                                                                                                                                      
			    												new String[]{laOrden},    		    												
			    												null);             			
		if (cu != null) {
		    if (cu.moveToFirst()) {
		        do {	     
		        	if (!cu.isNull(cu.getColumnIndexOrThrow(selectionCoord[0])) &&
		        		!cu.isNull(cu.getColumnIndexOrThrow(selectionCoord[1])))   	     	
		        		coordLatLon = new LatLng(cu.getDouble(cu.getColumnIndexOrThrow(selectionCoord[0])),
		        						 cu.getDouble(cu.getColumnIndexOrThrow(selectionCoord[1])));
		        	else
		        		Log.i(TAG,"Lat/lon for emplacement " + laOrden + "is null");
		        } while (cu.moveToNext());
		    }
		    cu.close();
		}					
		
		return coordLatLon;
	}
	
	/**
	 * Returns the name of the non-deleted activity with the given local id, or an empty string
	 * when there is none or the name is null. As a side effect it stores that activity's _id in
	 * laActividad for onClick.
	 */
	private String getActivityOrigen(String laOrden){						//Devuelve el nombre de la actividad desde la que se creo la incidencia
		
		String laActividadSociada = "";	
	    String [] columnActSelect = new String[] { "NOMBREACTIVIDAD", 																			
				   							   	   "_id"};     		                                                                   			 
		
		String likeActivity = "_id = ? AND " +	         												                                                                                                                                              
                			  "FLAGBORRADO = 0";

		Cursor cu = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
				                                    	 	columnActSelect, 
				                                    	 	likeActivity, 
				                                    	 	new String[]{laOrden}, 
				                                    	 	null);             			
		if (cu != null) {
		    if (cu.moveToFirst()) {	     
		    	if (!cu.isNull(cu.getColumnIndexOrThrow("NOMBREACTIVIDAD"))){
		    		laActividadSociada = cu.getString(cu.getColumnIndexOrThrow("NOMBREACTIVIDAD"));
		        	laActividad = cu.getString(cu.getColumnIndexOrThrow("_id"));       	
		    	}
		    }
		    cu.close();
		}
		
		return laActividadSociada;
	}

	/**
	 * Gestures, compass and location button are disabled on every call. The coordinate strings are
	 * parsed into a LatLng; when they are missing or fail to parse, the emplacement's coordinates
	 * are used. If both are missing, the map fragment's view is hidden.
	 */
	private void preparaCamara(String longi, String lati, String laColocacion){   //Prepara el mapa
		
		LatLng coordLatLon;													//Variable con las coordenadas leidas

		UiSettings ui = this.mapa.getUiSettings();
		ui.setAllGesturesEnabled(false);
		ui.setCompassEnabled(false);
		ui.setMyLocationButtonEnabled(false);

		if(longi==null || lati==null)
			coordLatLon = null;
		else{
			coordLatLon = null;
			try{
				double la = Double.valueOf(longi);
				double lo = Double.valueOf(lati);
				coordLatLon = new LatLng(la, lo);
			}catch(NumberFormatException e){
				Log.i(TAG,"preparaCamara: lat lon recibidas da fallos de conversion a double lat = " +  longi + " lon = " + lati);
			}
		}
		
		if(coordLatLon == null){											//Sin coordenadas propias se leen las de su emplazamiento
			coordLatLon = leerCoordenadas(laColocacion);
			if(coordLatLon == null){
				Log.w(TAG, "La incidencia no tiene emplazamiento o puede que se haya borrado su emplazamiento, se usan valores por defecto");
				SupportMapFragment fm = (SupportMapFragment) getChildFragmentManager()
	                	  .findFragmentById(R.id.mapIncidencia);
	            if(fm != null && fm.getView() != null)
	                fm.getView().setVisibility(View.GONE);
			}
		}
		
		// The camera is moved only on the first successful placement: a 3000 ms animation to zoom
		// 18, bearing 45 and tilt 70 over a hybrid map.
		if (coordLatLon != null && !mAnimationCamera)   {									//Si se lee bien centramos el mapa								
				CameraUpdate miUbicacion = CameraUpdateFactory.newCameraPosition(
						new CameraPosition.Builder()
								.target(coordLatLon)
								.zoom(18)
								.bearing(45)
								.tilt(70)
								.build()
						);
				// Clearing first removes any earlier marker and overlay before new ones are added.
				this.mapa.clear();
				this.mapa.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				this.mapa.animateCamera(miUbicacion, 3000, null);
				mAnimationCamera = true;
				this.mapa.setOnInfoWindowClickListener(this);
				// The marker title is read from mTitle, so fillData must set the title before
				// calling this method, as it does.
				this.mapa.addMarker(new MarkerOptions().position(coordLatLon)
						.title(mTitle.getText().toString()) 
						.snippet((getString(R.string.how_to_get_there)))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_epct)));
				// The project's tile layer is overlaid only when DBProject reports that the
				// project has one.
				if (DBProject.containsLayer(getActivity().getContentResolver(), mIdProject))
					this.mapa.addTileOverlay(new TileOverlayOptions().tileProvider(layer_plano));
		}			
	}
	
	/**
	 * Returns true only when at least one non-deleted row has this local id. A null cursor or any
	 * exception gives false, which makes onResume finish the host activity.
	 */
	private boolean existsIncidence(String laIncidencia){               //Comprueba la existencia de la incidncia a mostrar en el detalle
			
		try{
			String likeIncidence  = "_id = ? AND " +      
                	   				"FLAGBORRADO = 0"; 
													

			Cursor cur = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
				                                                 new String[] { "_id"},
				                                                 likeIncidence,
												                 new String[] { laIncidencia },
												                 null);														
			if (cur != null) {
				boolean existeActividad = cur.getCount() > 0;
				cur.close();
				return existeActividad;
			}else
				return false;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Opens the activity pager on the origin activity. It passes the message Uri for laActividad,
	 * chat and item type extras, the detail page index and the activity's source id. The page set
	 * is chosen in order: solving-activity pages, then child-activity pages, then the default
	 * activity pages.
	 */
	@Override
	public void onClick(View vi) {				//Muestra el chat de la actividad si se detecta la pulsacion sobre el nombre de la actividad				
		Log.v(TAG,"onClick");
		Intent intent = new Intent(vi.getContext(),ActivityPagerActivity.class);		            
		
		intent.putExtra(ContentResolver.CURSOR_ITEM_BASE_TYPE, 
			            Uri.parse(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY 
			            		  + "/" + laActividad).toString());                     
		intent.putExtra("tipo.de.chat.a.poner", QueuedMessage.RoomType.ACTIVITY.name());
		intent.putExtra(getString(R.string.itemType), "ACTIVITY");	
		intent.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
		intent.putExtra(getString(R.string.notification), 1);
		intent.putExtra(getString(R.string.sourceId), DBActivity.lookupSourceActivity(getActivity().getContentResolver(), Long.parseLong(laActividad)));
		//comprobamos si es una actividad de resolucion
		if (FragmentUtils.isSolvingActivity(getActivity(), Long.parseLong(laActividad)))
			intent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getSolvingActivityPages(getActivity()));
		else if(FragmentUtils.isChildActivity(getActivity(), Long.parseLong(laActividad))) // Luego comprobamos si es una hija
			intent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getChildActivityPages(getActivity()));
		else
			intent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getActivityPages(getActivity()));
			
		startActivity(intent);
				         			         	
	}
	
	//Crea el dialogo de borrado
	public void createDeleteDialog(){
		// The flag is raised before the dialog is built, so onSaveInstanceState can reopen it
		// after recreation while it is showing.
		mShowingDeleteDialog = true;
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		
		alertDialogBuilder.setMessage(getString(R.string.delete_incidence_dialog_message));
		alertDialogBuilder.setTitle(getString(R.string.delete_incidence_dialog_title));
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mShowingDeleteDialog = false;
						//marcamos la incidencia como borrada y sucia
						ContentValues values = new ContentValues();
						// Soft delete: the row stays but is flagged deleted and dirty. The sync
						// pushes it, and existsIncidence treats it as gone from then on.
						values.put("FLAGBORRADO", 1);
						values.put("FLAGDIRTY", 1);
						getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
				                  							  values,
				                  							  "_id = ?",
				                  							  new String[]{mIncidenceIdLocal.getLastPathSegment()});							                                           
						//sincronizamos
						EPCTrackerServiceHelper.getInstance(getActivity()).getIncidenceSync();
						//avisamos al usuario
						Toast.makeText(getActivity(),R.string.deleting_incidence_toast,Toast.LENGTH_LONG).show();
						// The screen closes because its incidence is now deleted.
						getActivity().finish();
					}
				});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                    mShowingDeleteDialog = false;
		            		dialog.cancel();
		            }
		        });
		mDeleteDialog = alertDialogBuilder.create();
		mDeleteDialog.setCanceledOnTouchOutside(true);
		
		mDeleteDialog.show();
	}
	
	//Crea el dialogo de cambiar estado
	private void createChangeStatusDialog(){
		// Only two statuses are offered, ids 1 and 4. Sorting by _idstatus ascending puts status 1
		// at index 0 and status 4 at index 1, which is the mapping applyStatusChange uses.
		int [] sourceIdStatuses = {1, 4};
		String [] mStrStatuses = new String[2];
		Cursor c = getActivity().getContentResolver().query(
				EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS,
				new String[]{ "DESCESTADO"},
				"language = ? AND (_idstatus = ? OR " + 
				"_idstatus = ?)",
				new String[] {getString(R.string.locale), "1", "4"},
				"_idstatus ASC");  
				
			
		if(c != null){
			if(c.moveToFirst()){
				int i=0;
				do{
					mStrStatuses[i] = c.getString(c.getColumnIndexOrThrow("DESCESTADO"));
					i++;
				}while(c.moveToNext());
			}
			c.close();
		}
		
		// The preselected index is 0 when the current status is 1; any other status, including a
		// missing row's default handling, preselects index 1.
		int dialogIndex = 0;
		Cursor cursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, 
				new String[] {"ESTADOINCIDENCIA"}, 
				"_id = ?", 
				new String[]{mIncidenceIdLocal.getLastPathSegment()}, 
				null);
		if(cursor!=null){
			if(cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("ESTADOINCIDENCIA")) != 1) 
				dialogIndex =1;
			cursor.close();
		}
		
		// Resetting the selection to the preselected index means pressing OK without touching the
		// list applies the status already shown as chosen.
		mSelectedStatusDialog = dialogIndex;
		mShowingStatusDialog = true;
		mStatusDialog = new AlertDialog.Builder(getActivity())                                 //Generamos el dialogo
		.setTitle(getString(R.string.action_change_tag))
		.setSingleChoiceItems(mStrStatuses, dialogIndex, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int each) {
		    	mSelectedStatusDialog = each;
		    }
		})
		.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	//cambiamos el estado
		    	applyStatusChange();
		    	// The status is written before the dialog is cancelled, so the dirty row exists
		    	// when the sync starts.
		    	mStatusDialog.cancel(); 
		    }
		})
		.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	mStatusDialog.cancel();
		    	  
		    }
		})
		.create();
		
		mStatusDialog.setCanceledOnTouchOutside(true);		//generamos el dialogo
		mStatusDialog.show();  
	}
	//Aplica el cambio de estado
	 private void applyStatusChange(){
		 //actualizamos el estado y marcamos la incidencia como sucia 
		ContentValues values = new ContentValues();
		// Flagging the row dirty lets the sync pick it up. For example, selection index 1 writes
		// status 4, and index 0 writes status 1.
		values.put("FLAGDIRTY", 1);
		values.put("ESTADOINCIDENCIA", mSelectedStatusDialog == 0 ? 1 : 4);
		getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
	                  							  values, 
	                  							  "_id = ?",
	                  							  new String[]{mIncidenceIdLocal.getLastPathSegment()});							                                           
	   	//lanzamos la sincronizacion 
		EPCTrackerServiceHelper.getInstance(getActivity()).getIncidenceSync();
	 }
	
	//Crea un dialogo para ivitar personas a la incidencia
	private void createInviteDialog(){
		// Returns early if the dialog is already visible, which prevents duplicates when
		// onActivityCreated and onResume both ask to reopen it.
		if(mInviteDialog != null && mInviteDialog.isShowing()) return;
		
		Long projectId = null;
		// The project id comes from the incidence row; it stays null only when no row is found,
		// and then the dialog is not shown.
		Cursor c = getActivity().getContentResolver().query(
				ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, 
				              Long.parseLong(mIncidenceIdLocal.getLastPathSegment())),
				new String[]{"PROYECTO"}, 
				null, 
				null, 
				null);
		if(c != null){
			if(c.moveToFirst()){
				projectId = c.getLong(c.getColumnIndexOrThrow("PROYECTO"));                         			
			}
			c.close();
		}
		
		
		if(projectId == null){
			Log.w(TAG, "ERROR OBTENIENDO PROYECTO DE LA INCIDENCIA");
			return;
		}
		
		mShowingInviteDialog = true;
		
		// The project's permission helper lists the users who may be invited to an incidence. A
		// missing helper or a null list shows an error toast, and an empty list shows a no-users
		// toast.
		ApplyViewPermission mApply = ApplyViewPermission.getApplyViewPermission(getActivity(),projectId.toString());
		List<Pair<Long,String>> mAux = null;
		if (mApply != null) mAux = mApply.getInvitableUsers(getActivity(), projectId,QueuedMessage.RoomType.INCIDENCE);
		else{
			 Toast.makeText(getActivity(), R.string.error_getting_incident_participants,Toast.LENGTH_LONG).show();
			return;
		}
		if(mAux == null || mAux.size() == 0){
			if(mAux == null)
				Toast.makeText(getActivity(), R.string.error_getting_incident_participants,Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getActivity(), R.string.no_users_to_invite,Toast.LENGTH_LONG).show();
			
			return;
		}
		
		// Rebuilds the parallel arrays from the invitable pairs. For example, pairs (7,"A") and
		// (9,"B") give ids [7,9] and names ["A","B"], with both flags false.
		mInvitedUsers.clear();
		mInitialParticipantsId.clear();
		mInitialParticipantsName = new String[mAux.size()];
		mInitialIsParticipanting =  new boolean[mAux.size()];
		for(Pair<Long,String> par : mAux){
			mInitialParticipantsId.add(par.first);
			mInitialParticipantsName[mInitialParticipantsId.size()-1] = par.second;
		}

		//Rellenamos los participantes actuales de la incidencia
		c = null;
		
		// Current participants are read by source id when known, otherwise by local id. Unlike
		// fillParticipants, there is no retry by local id when the source id query finds nothing.
		if(mSourceIncidentId != null)
			c = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, 
				null, 
				"INCIDENCIAASOCIADA = ?", 
				new String[]{mSourceIncidentId.toString()}, 
				null, 
				null);
		else if(mLocalIncidentId != null)
			c = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, 
					null, 
					"INCIDENCIAASOCIADALOCAL = " + mLocalIncidentId, 
					null, 
					null); 
		if(c != null){
			if(c.moveToFirst()){
				do{
					long f = c.getLong(c.getColumnIndexOrThrow("CODUSUARIO"));
					// Marks the flag of each current participant who is also invitable;
					// participants outside the list are ignored. With ids [7,9] and participant 9,
					// the flags become [false,true].
					if(mInitialParticipantsId.contains(f))
						mInitialIsParticipanting[mInitialParticipantsId.indexOf(f)] = true;					
				}while(c.moveToNext());
			}
			c.close();			
			// The dialog gets a copy, so mInitialIsParticipanting keeps the state from opening
			// time for the click handler and inviteUsers.
			mDialogParticipants = Arrays.copyOf(mInitialIsParticipanting, mInitialIsParticipanting.length);
			
			mInviteDialog = new AlertDialog.Builder(getActivity())
		  
			.setTitle(getString(R.string.invite_users))
			
			.setMultiChoiceItems(mInitialParticipantsName, mDialogParticipants, new DialogInterface.OnMultiChoiceClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which,
						boolean isChecked) {
					// Ticking a user who was not a participant adds them to mInvitedUsers, and
					// unticking removes them. Unticking an existing participant is undone by
					// re-checking the list row, so this dialog can only add people.
					if(isChecked){
						if(!mInitialIsParticipanting[which])
							mInvitedUsers.add(mInitialParticipantsId.get(which));
					}else{
						if(!mInitialIsParticipanting[which])
							mInvitedUsers.remove(mInitialParticipantsId.get(which));
						else ((AlertDialog)dialog).getListView().setItemChecked(which, true);
					}
				}
			})						
			
			.setPositiveButton(getActivity().getString(android.R.string.ok), 
					new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int which) {	            
		            	// inviteUsers reads mInitialParticipantsId and mInitialIsParticipanting,
		            	// so the shared state is cleared only after it returns.
		            	inviteUsers(mInvitedUsers);
		            	mInitialParticipantsName = null;
		            	mInitialIsParticipanting = null;
		            	mDialogParticipants = null;
		            	mInitialParticipantsId.clear();
		            	mInvitedUsers.clear();
		            	
		            	mShowingInviteDialog = false;
		            }})
		    .setNegativeButton(getActivity().getString(android.R.string.cancel), 
		            new DialogInterface.OnClickListener(){
		                public void onClick(DialogInterface dialog, int which) {
		                	mInitialParticipantsName = null;
			            	mInitialIsParticipanting = null;
			            	mDialogParticipants = null;
			            	mInitialParticipantsId.clear();
			            	mInvitedUsers.clear();
			            	
			            	mShowingInviteDialog = false;
		                }})
		    .create();

			mInviteDialog.setCanceledOnTouchOutside(true);
			mInviteDialog.show();
		}else
			Toast.makeText(getActivity(), "No hay usuarios para invitar", Toast.LENGTH_LONG).show();		
	}

	/**
	 * Empty: editing goes through the menu and the form activity, not the pager's editable
	 * callbacks.
	 */
	@Override
	public void setEditableListener(IEditableActivity listener) {
	}

	@Override
	public void updateEditable(boolean isEditable) {
	}
	
	/**
	 * The flag and map reference are set before fillData because fillData reaches preparaCamara,
	 * which uses mapa.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		smMapReady = true;
		mapa = googleMap;
        fillData();
	}

	/**
	 * Chains three lookups: the current user's department in this project, that department's
	 * parent, and then the first manager of the project in the parent department. Each missing
	 * step leaves -1, which is passed on to the next query, and -1 is returned when no manager is
	 * found.
	 */
	private Long getNewIncidentParticipant() {
		long myDepartment = -1, idDepartmentResponsable = -1, responsablePadre = -1;
		Cursor cursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS,
				new String []{"DEPARTAMENTO"},
				"PROYECTO = ? AND USUARIO = ? AND BORRADO = ?", 
				new String []{String.valueOf(this.mIdProject), 
							  String.valueOf(UtilUsuario.getIDUsuario(getActivity())), 
							  "0"},
				null);
		if (cursor != null){
			if (cursor.moveToFirst()) {
				myDepartment = cursor.getLong(cursor.getColumnIndexOrThrow("DEPARTAMENTO"));
			}
			cursor.close();
		}

		cursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT,
				new String []{"DEPARTAMENTOPADRE"},
				"SOURCEIDDEPARTAMENTO = ?",
				new String []{Long.toString(myDepartment)},
				null);
		if (cursor != null){
			if (cursor.moveToFirst()) {
				idDepartmentResponsable = cursor.getLong(cursor.getColumnIndexOrThrow("DEPARTAMENTOPADRE"));
			}
			cursor.close();
		}
		
		cursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS,
				new String []{"USUARIO"},
				"DEPARTAMENTO = ? AND PROYECTO = ? AND ESMANAGER = ? ",
				new String []{String.valueOf(idDepartmentResponsable), Integer.toString(mIdProject), "1"},
				null);
		if(cursor!=null)
			if(cursor.moveToFirst())
				responsablePadre = cursor.getLong(cursor.getColumnIndexOrThrow("USUARIO"));
		if (cursor!= null)
			cursor.close();
			
			return responsablePadre;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v(TAG,"onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState != null){
			mShowingInviteDialog = savedInstanceState.getBoolean(getString(R.string.show_invite_dialog));
			mShowingDeleteDialog = savedInstanceState.getBoolean(getString(R.string.show_delete_incidence_dialog));
			mShowingStatusDialog = savedInstanceState.getBoolean(getString(R.string.show_status_dialog));	
		}
		mIncidenceIdLocal = Uri.parse((String)getActivity().getIntent().getExtras().get(ContentResolver.CURSOR_ITEM_BASE_TYPE));		                                               
		
		if(mShowingDeleteDialog) createDeleteDialog();
		if(mShowingStatusDialog) createChangeStatusDialog();
		if(mShowingInviteDialog) createInviteDialog();
	}
		
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {	
		savedInstanceState.putBoolean(getString(R.string.show_invite_dialog), mShowingInviteDialog && mInviteDialog != null && mInviteDialog.isShowing());
		savedInstanceState.putBoolean(getString(R.string.show_delete_incidence_dialog), mShowingDeleteDialog && mDeleteDialog != null && mDeleteDialog.isShowing());
		savedInstanceState.putBoolean(getString(R.string.show_status_dialog), mShowingStatusDialog && mStatusDialog != null && mStatusDialog.isShowing());
		savedInstanceState.putBoolean(getString(R.string.animation_camera),mAnimationCamera);
		
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * For each invited user not yet a participant, inserts a dirty participant row for the user
	 * and for every qualifying manager above them. Users already participating by source or local
	 * id are skipped. A user without department bounds makes the method return at once, skipping
	 * the remaining users and the sync step. The parameter shadows the field of the same name, and
	 * the dialog passes the field itself.
	 */
	public void inviteUsers(List<Long> mInvitedUsers){
		boolean first = false;
		boolean added = false;
		List<Long> insertados = new ArrayList<>();
		for(Long usuario : mInvitedUsers)
			try{
				ContentValues values = new ContentValues();
				//comprobamos si ya es participante de la incidencia
				first = false;
				// The existing-participant check by source id runs only when the source id is
				// known and is not DBIncidence.INCIDENT_NOT_FOUND.
				if(mSourceIncidentId != null && !mSourceIncidentId.equals(DBIncidence.INCIDENT_NOT_FOUND)){
					Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE_BY_INCIDENCE_ID,
							mSourceIncidentId);
								
					Cursor c = getActivity().getContentResolver().query(uri, 
							null, 
							"CODUSUARIO = " + usuario, 
							null, 
							null);
				
					if(c != null){
						if(c.moveToFirst())
							first = true;
						c.close();
					}
				}
				
				if(mLocalIncidentId != null){
					Cursor c = getActivity().getContentResolver().query(
							EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, 
							null, 
							"INCIDENCIAASOCIADALOCAL = ? AND CODUSUARIO = ?", 
							new String[]{mLocalIncidentId.toString(), usuario.toString()}, 
							null);
					if(c != null){
						if(c.moveToFirst())
							first = true;
						c.close();
					}
				}
				
			
				//Si ya es participante no lo volvemos a añadir.
				if(!first){
					//Comprobamos que incidencia estamos invitando para ver quien es el responsable en su departamento y hacia arriba.
					List<Long> idsAdd = new ArrayList<>();
					idsAdd.add(usuario);
					long rangoIzda = -1, rangoDcha = -1;
					// Reads the department bounds of the invited user in this project, as
					// setChangeStatusVisiblity does for the responsible.
					Cursor cursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, 
							new String[] {"DEPARTAMETOIZDA", "DEPARTAMENTODCHA"}, 
							"SOURCEIDDEPARTAMENTO = ( SELECT DEPARTAMENTO" + 
							" FROM PARTICIPANTESPROYECTO WHERE " +
									"USUARIO = ? AND PROYECTO = ? )", 
							new String []{String.valueOf(usuario), String.valueOf(mIdProject)},  
							null);    
					
					if (cursor != null){
						if (cursor.moveToFirst()){     
							rangoIzda = cursor.getLong(cursor.getColumnIndexOrThrow("DEPARTAMETOIZDA"));  
							rangoDcha = cursor.getLong(cursor.getColumnIndexOrThrow("DEPARTAMENTODCHA"));
						}
						cursor.close();
					}
					
					if (rangoIzda == -1 || rangoDcha == -1){
						Log.e(TAG,"Error obteniendo dpto del usuario, abortamos");
						return;
					}
					
					// Builds the exclusion list: users who were participants when the dialog
					// opened, plus everyone inserted earlier in this call.
					List<Long> mUsuarios = new ArrayList<>();
					for(int i=0;i<mInitialParticipantsId.size();i++)
						if(mInitialIsParticipanting[i]) mUsuarios.add(mInitialParticipantsId.get(i));
					mUsuarios.addAll(insertados);
					// Turns the list into an SQL tuple; for example [7, 9] becomes "(7, 9)".
					String noUsuarios = Arrays.toString(mUsuarios.toArray()).replace('[', '(').replace(']', ')');
	 
					// Finds non-deleted project managers whose department range strictly encloses
					// the invited user's department, excluding the users listed above. Each one
					// joins the invited user in idsAdd.
					cursor = getActivity().getContentResolver().query(
							EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, 
							new String[]{"USUARIO",}, 
							"PROYECTO = ? AND " + 
							"ESMANAGER = ?  AND DEPARTAMENTO" + 
                            " IN (SELECT SOURCEIDDEPARTAMENTO FROM " + 
                            "DEPARTAMENTO WHERE " + 
                            "DEPARTAMETOIZDA < ? AND " + 
                            "DEPARTAMENTODCHA >  ?  ) AND USUARIO" + 
                            " NOT IN " + noUsuarios + " AND BORRADO = ?",
							new String []{String.valueOf(mIdProject), 
										  "1",
										  String.valueOf(rangoIzda), 
										  String.valueOf(rangoDcha),
										  "0"},
							null);
							
					if (cursor != null){ 
						if (cursor.moveToFirst()){     
							do {
								idsAdd.add( cursor.getLong(cursor.getColumnIndexOrThrow("USUARIO")));
				
							} while (cursor.moveToNext());
						}  
				
						cursor.close();
					}
					added = true;
					// Each id gets its own row linked to the local id and, when known and valid,
					// the source id. The values are cleared after each insert so keys do not carry
					// over.
					for(Long nuevoUsuario: idsAdd){
						Log.d(TAG,"already participant mSourceLocalId = " + mLocalIncidentId + " mSourceIncidentId = " + mSourceIncidentId);
						if(mLocalIncidentId != null)
							values.put("INCIDENCIAASOCIADALOCAL", mLocalIncidentId);
						if (mSourceIncidentId != null && !mSourceIncidentId.equals(DBIncidence.INCIDENT_NOT_FOUND))
							values.put("INCIDENCIAASOCIADA", mSourceIncidentId);
						values.put("DIRTY", 1);
						values.put("PART_INC_NEW", 0);
						values.put("CODUSUARIO", nuevoUsuario);       // usuario
						getActivity().getContentResolver().insert(
								EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE,
								values);
						// Recording each insert keeps a manager added for one invitee from being
						// added again for the next one.
						insertados.add(nuevoUsuario);
						values.clear();
					}
				}
			}catch(NumberFormatException e){
				e.printStackTrace();
				Log.i(TAG,"elevateIncidence: Imposible parsear el id de la incidencia " + mIncidenceIdLocal.getLastPathSegment());
			}

		//si realmente hemos añadido a alguien a la participantes de la incidencia la sincronizamos
		if(mSourceIncidentId != null && added)
			EPCTrackerServiceHelper.getInstance(getActivity()).getIncidentParticipantsSync();
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Reads the incidence coordinates. When both are null, the emplacement's coordinates are
		// used instead. A directions request with latitude,longitude as the destination is then
		// opened through ACTION_VIEW; if nothing is found, both parts are the text null.
		Uri uriIncidence = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
				Long.parseLong(mIncidenceIdLocal.getLastPathSegment())); 
		Cursor cursor = getActivity().getContentResolver().query(uriIncidence,
				new String[] {"COORDLATITUD", "COORDLONGITUD", "EMPLAZAMIENTO"  },
				null, null, null);
		String laLatitud = null, laLongitud = null;
		
		if(cursor!=null){
			if (cursor.moveToFirst()){
				if(!cursor.isNull(cursor.getColumnIndexOrThrow("COORDLATITUD")))
					laLatitud = cursor.getString(cursor.getColumnIndexOrThrow("COORDLATITUD"));
				if(!cursor.isNull(cursor.getColumnIndexOrThrow("COORDLONGITUD")))
					laLongitud = cursor.getString(cursor.getColumnIndexOrThrow("COORDLONGITUD"));
				if(laLatitud == null && laLongitud == null){
					String idEmp = cursor.getString(cursor.getColumnIndexOrThrow("EMPLAZAMIENTO"));
					Cursor cursorEmp = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT,
							new String []{"COORDLATITUD", "COORDLONGITUD"},
							"SOURCEIDEMP = ?",
							new String []{idEmp},
							null);
					if(cursorEmp != null){
						if(cursorEmp.moveToFirst()){
							laLatitud = cursorEmp.getString(cursorEmp.getColumnIndexOrThrow("COORDLATITUD"));
							laLongitud = cursorEmp.getString(cursorEmp.getColumnIndexOrThrow("COORDLONGITUD")); 
						}
						cursorEmp.close();
					}
				}
			}	
			cursor.close();
		}
		
		String uri = "http://maps.google.com/maps?daddr=" + laLatitud + "," + laLongitud;
		startActivity(new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(uri)));
	}
	
	
	/** Cambios en los datos de la incidencia a mostrar */
   private class DataChangeObserver extends ContentObserver{
		 /**
		  * Watches the incidence item Uri. Because the handler is null, onChange posts to the UI
		  * thread, where it reloads only the participant badges, not the incidence fields. Self
		  * notifications are declined.
		  */
		 DataChangeObserver(Handler handler){
		    super(handler); 
		  }     
		        
		   @Override
		   public boolean deliverSelfNotifications() {
		        return false;
		   }     
		        
       
		  @Override           
		  public void onChange(boolean selfChange, Uri uri) {
			  Log.d(TAG,"onChange: DataChangeObserver detalles incidencia " + selfChange  + " uri = " + uri);
			  getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					fillParticipants();
				}});
		      super.onChange(selfChange);
		  }
	  }
	private class ParticipantChangeObserver extends ContentObserver{
		 /**
		  * Same behaviour as DataChangeObserver but registered on the incidence-participants Uri,
		  * so participant inserts or removals reload the badges.
		  */
		 ParticipantChangeObserver(Handler handler){
		    super(handler);  
		  } 
		@Override           
		  public void onChange(boolean selfChange, Uri uri) {
			  Log.d(TAG,"onChange: ParticipantChangeObserver detalles incidencia " + selfChange  + " uri = " + uri);
			  getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					fillParticipants();
				}});
		      super.onChange(selfChange);
		  }
		 @Override           
		   public boolean deliverSelfNotifications() {
		        return false;
		   }     
	}
}
