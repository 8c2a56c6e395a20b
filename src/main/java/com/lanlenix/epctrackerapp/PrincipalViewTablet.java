/*
 * Runs the tablet main screen, with a pull-to-refresh drawer menu on the left and a content pane
 * on the right whose fragment is chosen by MenuType. On creation it sends users who are not logged
 * in to the login screen, checks database integrity after an app upgrade, seeds the status tables,
 * and makes sure the XMPP service is running and a full sync has been requested. Sync progress
 * comes back as broadcasts carrying EXTRA_PROGRESS. One receiver drives the initial-sync progress
 * dialog and another stops the pull-to-refresh spinner. Progress and flags live in the app's
 * private preferences, so they survive restarts. Logging out, or confirming the sync-error dialog,
 * clears the logged flag, stops the service and reopens the login screen.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lanlenix.epctrackerapp.adapter.MyContact;
import com.lanlenix.epctrackerapp.config.PreferencesApplication;
import com.lanlenix.epctrackerapp.costs.WorkOrderListFragment;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.io.TalkSmackAPI;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.search.ListenerDrawable;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.services.XMPPService;
import com.lanlenix.epctrackerapp.sqlite.EPCTrackerSQLiteHelper;
import com.lanlenix.epctrackerapp.utils.ConnectionDetector;
import com.lanlenix.epctrackerapp.utils.ContactUtils;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;
import com.lanlenix.epctrackerapp.utils.MenuType;
import com.lanlenix.epctrackerapp.utils.OpenFileReceiver;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;
import com.lanlenix.epctrackerapp.widgets.PullToRefreshListView;

import java.io.FileNotFoundException;

/**
 * Fragments are found by tags[MenuType.ordinal()], and mItemSelected holds the highlighted row
 * index that MenuMainAdapter.getView compares with each row position. Several methods cast mDList
 * to PullToRefreshListView without checking, so the layout must supply that widget.
 */
public class PrincipalViewTablet extends Activity {

	//Fragment actual
	private MenuType currentFrame;
	/**
	 * Null whenever no initial-sync dialog exists. createDialog builds it, onStart or
	 * onActivityResult shows it, and it is dismissed and set back to null once progress reaches
	 * 100.
	 */
	private ProgressDialog	dialog;//Dialog de sincronizacion para cuando se entra la primera vez
	/**
	 * A new instance is built on each createErrorDialog call, after the previous one is dismissed;
	 * onDestroy dismisses it as well.
	 */
	private AlertDialog		dialogError;//Dialog cuando se produce un error al sincronizar 
	public static final String TAG = "PrincipalView";
	/**
	 * Tag used in the fragment transaction so that findFragmentByTag can find the same fragment
	 * later; getFragment always sets it from tags.
	 */
	private String						mCurrentTag;
	/**
	 * Left drawer list. It wraps the menu adapter with header support, so click positions include
	 * the header row.
	 */
	private ListView					mDList;
	/**
	 * Filled in onCreate. getFragment reads a slot by ordinal before creating a fragment and,
	 * after creating one, overwrites that slot with the tag chosen in its switch.
	 */
	private String[]					tags;

	//Extras para el intent que nos indican el fragment a arrancar al instante
	public static final String 	INIT_FRAGMENT = "fragment.inicial.ordenado.a.arrancar";
	public static final String 	CLEAN_ERASED_INCIDENCES_EXTRA = "";
	/**
	 * Boolean extra; when it is true on a fresh start (no saved state), activities flagged as
	 * deleted are marked as not updated.
	 */
	public static final String 	CLEAN_ERASED_ACTIVITIES_EXTRA = "CLEAN_ERASED_ACTIVITIES_EXTRA";
	
	/**
	 * Static, so it outlives this instance. createAdapter sets it only when the username contains
	 * a dot, and mSyncReceiver reads it to refresh the profile picture after a sync.
	 */
	private static MenuMainItem menu_res_user_profile;
	/**
	 * Compared with the adapter position in getView to pick the highlight colour; selectItem,
	 * switchContent and the row-removal callback keep it in line with the rows.
	 */
	private int					mItemSelected	= 0;
	/**
	 * Created once and compared by identity (!= and ==) in switchContent, so inserting and
	 * removing always have to use this same instance.
	 */
	private MenuMainItem		menu_res_activity		= new MenuMainItem(
														MenuType.SEARCH_RESULT_ACTIVITY,
														R.string.buttonResultSearchActivity,
														R.drawable.ic_action_busqueda_actividades);
	private MenuMainItem		menu_res_incidence		= new MenuMainItem(
				MenuType.SEARCH_RESULT_INCIDENCIAS, R.string.buttonResultSearchIncidence,
				R.drawable.ic_action_busqueda_incidencias);
	
	//Receiver para abrir ficheros
	private OpenFileReceiver openFile  = new OpenFileReceiver(this) {
		// True only while the news fragment is current; currentFrame is set in onCreate before
		// onStart registers this receiver.
		@Override
		public boolean getViendo() {
			return currentFrame.equals(MenuType.NOVEDADES);
		}
	};

	/**
	 * Matches the registerReceiver call in onStart, so the receiver is registered only while the
	 * activity is visible.
	 */
	@Override
	public void onStop() {
		unregisterReceiver(openFile);
		super.onStop();
	}
	
	/**
	 * Comprueba el login, arranca el servicio XMPP si hace falta y almacena en la
	 * base de datos los estados de proyecto, actividad e incidencia.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		// Every login, sync and version flag below is read from this app-private preference file;
		// the auto-delete setting in onResume comes from the default preferences instead.
		SharedPreferences pref = getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), MODE_PRIVATE);
		//Comprobamos el usuario
		if (!pref.getBoolean(getString(R.string.logged), false)) {
			Log.i(TAG, "Usuario no esta logueado. Hacemos que se loguee.");
			Intent i = new Intent(PrincipalViewTablet.this, ActivityLogin.class);
			i.putExtra(getString(R.string.login_request), "true");
			// The rest of onCreate still runs after this call, so the drawer is built with no
			// profile row; onActivityResult rebuilds it once login succeeds.
			startActivityForResult(i, RC_MUST_LOGIN);
		}else {
			//Comprobamos la integridad de la base de datos tras una actualizacion de version
			try {
				// Compares the installed versionCode with the last one stored. The default of 0
				// makes the check run on the first start. Example: stored 41 and installed 42 runs
				// checkEntityIntegrity and then stores 42.
				if (this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode > pref.getInt(getString(R.string.last_version_number), 0)) {
					EPCTrackerSQLiteHelper.checkEntityIntegrity(this);
					// Stored only after the check, so the check runs once per version change.
					pref.edit().putInt(getString(R.string.last_version_number),this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode).apply();
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The initial-sync flag defaults to true and mSyncReceiver clears it only after a sync
			// that finished without error; offline mode skips seeding and the dialog.
			if (pref.getBoolean(getString(R.string.principalview_dialog_update), true) && !pref.getBoolean(getString(R.string.modo_offline), false)) {
				// Inserts the fixed bilingual project, activity and incidence status rows before
				// any sync data refers to them.
				PrincipalViewTablet.storeDBValues(this);//Guardo los posibles estados
				//Comprobamos si tenemos conexion a internet
				ConnectionDetector cd = new ConnectionDetector(this);

				if (cd.isConnectingToInternet()) {
					// Only builds the dialog. onStart shows it, because a new dialog reports
					// progress 0, which is below 100.
					createDialog();
				} else {
					Toast.makeText(this, R.string.toast_no_conexion_internet, Toast.LENGTH_LONG).show();
				}
			}
			// Comprobacion de las correcciones criticas de la base de datos
			EPCTrackerUtils.applySingleCriticalDBUpdates(this);
			// Only a fresh creation whose intent carries launch_service=true starts the service
			// and a full sync without checking; a recreation with saved state skips this.
			if ((savedInstanceState == null) && (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(getString(R.string.launch_service), false))) {
				Intent i = new Intent(this, XMPPService.class);
				i.setAction(getString(R.string.bootAction));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(i);
				TalkSmackAPI.refreshConnectionTime();
				EPCTrackerServiceHelper.getInstance(this).getAllSync();
			}
			//Arrancamos el servicio si no se esta ejecutando
			else if(getIntent().getExtras() != null && !getIntent().getExtras().getBoolean(getString(R.string.launch_service), false)){
				Log.v(PrincipalViewTablet.TAG,"CHECK XMPP");
				ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			    boolean servicio_launched = false;
			    // Scans all running services, since the limit is Integer.MAX_VALUE, and matches
			    // XMPPService by class name; the service and sync start only if no match is found.
			    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			        if (service.service.getClassName().equals(XMPPService.class.getName())) {
			        	servicio_launched = true;
			            break;
			        }
			    }
			    if (!servicio_launched) {
			    	Intent i = new Intent(this, XMPPService.class);
					i.setAction(getString(R.string.bootAction));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startService(i);
					TalkSmackAPI.refreshConnectionTime();
					EPCTrackerServiceHelper.getInstance(this).getAllSync();
			    }

			}
		}
		// Index i is the preset tag for the MenuType whose ordinal is i, and getFragment
		// overwrites the slot once it creates that fragment.
		tags = new String[]{"USER_PROFILE_TAG", "NOVEDADES_TAG", "PROJECT_TAG", "ACLIST_TAG", "INCLIST_TAG",
				"COST_LIST_TAG", "SERCH_RESUL_ACT_TAG", "SERCH_RESUL_INC_TAG", "SETTINGS_TAG"};

		// Must come before findViewById, which returns null until the layout is set.
		setContentView(R.layout.activity_principal_tablet_layout);

		// Provisional value; createAdapter, switchContent and the saved-state branch below can
		// replace it.
		mItemSelected = getIntent().getIntExtra(getString(R.string.ItemSelectedMenuMain), 0);
		
		mDList = (ListView)findViewById(R.id.left_drawer_tablet);
		// createAdapter also restores mItemSelected from the bundle when one is given.
		mDList.setAdapter(createAdapter(savedInstanceState));
		mDList.setOnItemClickListener(new DrawerItemClickListener());
		//Indicamos si necesitamos o no un Receiver que escuche cuando se esta sincronizando
		if (savedInstanceState != null) {
			// Restores whether a pull-to-refresh sync was running, so that onResume registers its
			// receiver again.
			mRefreshedRegistered = savedInstanceState.getBoolean(getString(R.string.pull_to_refreshed_sync));
		}

		if (mDList instanceof PullToRefreshListView) {
			((PullToRefreshListView) mDList).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				
				// Registers the completion receiver only if it is not already registered, which
				// avoids a double registration, but asks for a full sync on every pull.
				@Override
				public void onRefresh() {
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction(EPCTrackerServiceHelper.ACTION_ALL_SYNC_PROGRESS);
					intentFilter.setPriority(100);
					if (!mRefreshedRegistered) {
						// Priority 100 orders this receiver against other receivers of the same
						// broadcast.
						registerReceiver(mSyncReceiverPullToRefres, intentFilter);
						// Garantizamos que el XMPPService se esta ejecutando
						Intent i = new Intent(PrincipalViewTablet.this, XMPPService.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setAction(getString(R.string.bootAction));
						// The service receives the check_and_relogin action so that it reconnects
						// before the sync runs.
						i.putExtra(getString(R.string.actionXMPP), "check_and_relogin");
						startService(i);
					}
					EPCTrackerServiceHelper.getInstance(PrincipalViewTablet.this).getAllSync();		
					// Setting this makes onPause unregister the receiver and onSaveInstanceState
					// save the running state.
					mRefreshedRegistered = true;
				}
			});
		}
				
		// Whatever arrives in INIT_FRAGMENT must be an exact MenuType name, because
		// MenuType.valueOf throws IllegalArgumentException for any other string.
		String init_fragment = null;
		
		boolean clean_incidences = false;
		boolean clean_activities = false;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			init_fragment = extras.getString(INIT_FRAGMENT);//Fragment inicial en la vista
			//Cuando se borran incidencias pendientes por sincronizar
			if (getIntent().hasExtra(CLEAN_ERASED_INCIDENCES_EXTRA)) {
				clean_incidences = extras.getBoolean(CLEAN_ERASED_INCIDENCES_EXTRA);
			}
			
			//Cuando se borran actividades pendientes por sincronizar
			if (getIntent().hasExtra(CLEAN_ERASED_ACTIVITIES_EXTRA)) {
				clean_activities = extras.getBoolean(CLEAN_ERASED_ACTIVITIES_EXTRA);
			}

		}
		// Si no se ha indicado fragment inicial, ponemos las novedades.
		if (init_fragment == null) {
			init_fragment = MenuType.NOVEDADES.name();
		}

		// switchContent runs before currentFrame is assigned below; getFragment sets currentFrame
		// during this call anyway.
		Log.d(TAG, "init_fragment = " + MenuType.valueOf(init_fragment));
		switchContent(MenuType.valueOf(init_fragment));
		
		// On recreation, the saved row index replaces the one switchContent just computed.
		if(savedInstanceState != null){
			mItemSelected = savedInstanceState.getInt(getString(R.string.ItemSelectedMenuMain));
			currentFrame = MenuType.valueOf(init_fragment);
		}else{
			// On a fresh start the highlight index becomes the enum ordinal of the starting
			// fragment.
			mItemSelected = MenuType.valueOf(init_fragment).ordinal();
			currentFrame = MenuType.valueOf(init_fragment);
			
			// Marcamos como no actualizadas las incidencias borradas
			if (clean_incidences) {
				// Runs only on a fresh start, so a rotation does not repeat the update. Rows with
				// FLAGBORRADO=1 get FLAGACTUALIZADO set to 0 through the content provider.
				String where = "INCIDENCIA.FLAGBORRADO = ?";
				String[] args = {"1"};
				ContentValues cv = new ContentValues();
				cv.put("FLAGACTUALIZADO", "0");
				getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, cv, where, args);
			}

			// Marcamos como no actualizadas las actividades borradas
			if (clean_activities) {

				// Same marking as for incidences, applied through the activity content URI.
				String where = "ACTIVIDAD.FLAGBORRADO = ?";
				String[] args = {"1"};
				ContentValues cv = new ContentValues();
				cv.put("FLAGACTUALIZADO", "0");
				getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, cv, where, args);

			}
		}
		// Sets alarm_set to true once; the logout confirmation sets it back to false.
		if (!pref.getBoolean(getString(R.string.alarm_set), false)) {
			pref.edit().putBoolean(getString(R.string.alarm_set), true).apply();
		}
	}

	/**
	 * True from createErrorDialog until the user confirms it. While it is true, onResume does not
	 * register mSyncReceiver or build a progress dialog.
	 */
	private boolean mShowingDialogError;
	/**
	 * Latches true on any progress broadcast that carries EXTRA_ERROR and is never cleared during
	 * the sync. At completion it selects the error dialog instead of clearing the initial-sync
	 * flag. It is saved across recreation.
	 */
	private boolean	mErrorDuringDialog;
	private static final String ERROR_DURING_DIALOG = "ERROR_DURING_DIALOG";
	private static final String SHOW_SYNC_ERROR_DIALOG = "SHOW_SYNC_ERROR_DIALOG";
	
	/**
	 * Saves whether each dialog is really on screen, checked with isShowing, rather than the
	 * intent flags alone; onPostCreate rebuilds the dialogs from these values.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		boolean logout = false;
		if (mShowingLogoutDialog && mLogoutDialog !=  null) {
			logout =mLogoutDialog.isShowing();
		}
		boolean error = false;
		if (mShowingDialogError && dialogError != null) {
			error = dialogError.isShowing();
		}
		outState.putBoolean(getString(R.string.show_logout_dialog), logout); 
		outState.putBoolean(SHOW_SYNC_ERROR_DIALOG, error);
		outState.putInt(getString(R.string.ItemSelectedMenuMain), mItemSelected);
		outState.putBoolean(getString(R.string.pull_to_refreshed_sync), mRefreshedRegistered);
		outState.putBoolean(ERROR_DURING_DIALOG, mErrorDuringDialog);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Drives the initial-sync dialog. onResume registers it while the initial sync is pending, and
	 * it unregisters itself when it receives progress 100 or more.
	 */
	private BroadcastReceiver	mSyncReceiver	= new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("Sync Act", "onReceive dialog update");
			Bundle b = intent.getExtras();
			// Broadcasts without EXTRA_PROGRESS are ignored; a progress below 100 only moves the
			// bar.
			if (b != null && b.containsKey("EXTRA_PROGRESS")) {
				if (b.getBoolean(EPCTrackerServiceHelper.EXTRA_ERROR)) {
					mErrorDuringDialog = true;
				}
				if (b.getInt("EXTRA_PROGRESS") >= 100) {
					//finished
					if (getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), MODE_PRIVATE).getBoolean(
									getString(R.string.principalview_dialog_update), true)) {
						// Reloads the news loader so the freshly synced data appears without user
						// action; nothing happens if the loader does not exist yet.
						Loader<?> loader = getLoaderManager().getLoader(EnumLoaderType.LOADER_NEWS_LIST.ordinal());
						if (loader != null) {
							getLoaderManager().getLoader(EnumLoaderType.LOADER_NEWS_LIST.ordinal()).forceLoad();
						} else {
							Log.d(TAG, "No se pudo forzar a mostrar el loader de novedades");
						}
					}
					// Removing the stored progress makes onResume read the default -1, so it does
					// not build a dialog for a sync that has already finished.
					getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), MODE_PRIVATE).edit()
							.remove(getString(R.string.all_sync_progress)).apply();
					// Unregisters itself at completion and clears the flag at the same time.
					unregisterReceiver(mSyncReceiver);
					mSyncReceiverRegistered = false;
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					// On error the initial-sync flag stays true, so the next onResume or onCreate
					// still treats the initial sync as pending.
					if(mErrorDuringDialog){
						createErrorDialog(PrincipalViewTablet.this);
					}else{
						// cuando acabe ponemos a false el update inicial
						getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), MODE_PRIVATE).edit().putBoolean(getString(R.string.principalview_dialog_update), false).apply();
						Intent i = new Intent(PrincipalViewTablet.this, XMPPService.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setAction(getString(R.string.bootAction));
						i.putExtra(getString(R.string.actionXMPP), "check_and_relogin");
						// Asks the service to check its connection and log in again now that the
						// data is in place.
						startService(i);
					}
					// Refreshes the profile picture after the sync; runs only when createAdapter
					// built a profile row.
					if (menu_res_user_profile != null) {
						MyContact.ContactProfile cp = null;

						try {
							// Any exception while reading the contact leaves cp null, which only
							// logs.
							cp = new MyContact(context).getContacto(menu_res_user_profile.userID);
						}catch (Exception ignored){}

						if(cp != null){
							Drawable d = cp.profile_picture;
							// Converts 100dp to pixels for the display density; for example,
							// density 2.0 gives 200px. setCompoundDrawables needs these explicit
							// bounds.
							int sizeInDp = 100;
							int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
									sizeInDp, getResources().getDisplayMetrics());
							d.setBounds(0, 0, dp, dp);
							((TextView)findViewById(R.id.row_title)).setCompoundDrawables(d, null, null, null);
						}else {
							Log.i(TAG, "Mala suerte, imposible actualizar la imagen del perfil de usuario");
						}
					}
				} else {
					if (dialog != null) {
						// Progress values are percentages, matching the dialog's max of 100 set in
						// createDialog.
						dialog.setProgress(b.getInt("EXTRA_PROGRESS"));
					}
				}

			}

		}
	};

	/**
	 * True while mSyncReceiverPullToRefres should be registered. onPause and onResume read it to
	 * unregister and register again, and it is saved in the instance state.
	 */
	private boolean mRefreshedRegistered = false;
	/**
	 * Read by onDestroy so that mSyncReceiver is unregistered only while it is still registered.
	 */
	private boolean mSyncReceiverRegistered = false;

	/**
	 * Reacts only to progress of 100 or more: it stops the spinner and unregisters itself.
	 */
	private BroadcastReceiver mSyncReceiverPullToRefres = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("Sync Act", "onReceive mSyncReceiverPullToRefres");
			Bundle b = intent.getExtras();
			if (b != null && b.containsKey("EXTRA_PROGRESS")
					&& b.getInt("EXTRA_PROGRESS") >= 100) {

				if (mDList instanceof PullToRefreshListView) {
					((PullToRefreshListView) mDList).onRefreshComplete();
				}
				unregisterReceiver(mSyncReceiverPullToRefres);
				// Keeps onPause from unregistering the receiver a second time.
				mRefreshedRegistered = false;
			}
		}
	};

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		// Si hay sincronizacion inicial pendiente mostramos su progreso
		final SharedPreferences pref = getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), MODE_PRIVATE);
		// While the initial sync is pending, onResume rebuilds the dialog state from the progress
		// stored in preferences.
		if ((pref.getBoolean(getString(R.string.principalview_dialog_update), true))) {
			// Skipped while the sync-error dialog is up, so the progress dialog does not cover it.
			if (!mShowingDialogError) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(EPCTrackerServiceHelper.ACTION_ALL_SYNC_PROGRESS);
				intentFilter.setPriority(100);
				// Registered on every resume that gets this far; completion or onDestroy
				// unregisters it.
				registerReceiver(mSyncReceiver, intentFilter);
				mSyncReceiverRegistered = true;
				// -1 means no progress is stored. A dialog is built only for 0 to 99; for example,
				// a stored 40 builds it at 40, and a stored 100 dismisses any dialog that exists.
				int progress = pref.getInt(getString(R.string.all_sync_progress), -1);
				if (dialog == null && progress < 100 && progress >= 0) {
					createDialog();
				}
				if (dialog != null) {
					if (progress >= 100) {
						dialog.dismiss();//Ocultar el dialog si se ha acabado la sincronizacion
						dialog = null;
					} else {
						dialog.setProgress(progress);
					}
				}
			}
		}
		//Si hay una sincronizacion por pull to refresh en curso
		if (pref.getBoolean(getString(R.string.allsync_pulltorefresh), false)) {
			((PullToRefreshListView) mDList).prepareForRefresh();
			// The allsync_pulltorefresh preference shows that a pull-to-refresh sync is still
			// running, possibly one started before this instance existed.
			mRefreshedRegistered = true;
		} else {
			((PullToRefreshListView) mDList).onRefreshComplete();
		}
		// onPause unregistered this receiver, so it is registered again while the refresh is
		// considered active.
		if (mRefreshedRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(EPCTrackerServiceHelper.ACTION_ALL_SYNC_PROGRESS);
			intentFilter.setPriority(100);
			registerReceiver(mSyncReceiverPullToRefres, intentFilter);
			// After 5000 ms, hides the spinner if the preference says the sync is over, in case
			// the completion broadcast was sent while the activity was paused.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (!pref.getBoolean(getString(R.string.allsync_pulltorefresh), false)) {
						((PullToRefreshListView) mDList).onRefreshComplete();
					}	
				}
			}, 5000);//RUN 5 SEG
		}else{
			((PullToRefreshListView) mDList).onRefreshComplete();
		}
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		//Borramos los documentos confirmados si asi se ha configurado
		if (sharedPref.getBoolean("pref_auto_delete_files", false)) {
			// Deletes confirmed documents on every resume when the user turned on auto-delete in
			// the default preferences.
			DocumentUtils.removeAllConfirmedDocuments(this);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		
		// Only the pull-to-refresh receiver is unregistered here; mSyncReceiver stays registered
		// across pauses until it completes or onDestroy runs.
		if (mRefreshedRegistered) {
			unregisterReceiver(mSyncReceiverPullToRefres);
		}

		super.onPause();
	}

	/**
	 * Returns the fragment for a menu type. It reuses a fragment found by tag after refreshing it,
	 * or instantiates a new one. For a type outside the switch, such as LOGOUT, it returns null,
	 * and selectItem then only logs. It also sets currentFrame, mCurrentTag and a provisional
	 * mItemSelected.
	 */
	private Fragment getFragment(MenuType position) {
		Log.d(TAG, "getFragment = " + position.ordinal() + tags[position
				.ordinal()]);

		FragmentManager fragmentManager = getFragmentManager();
		Fragment fragment = null;
		Fragment prev = fragmentManager.findFragmentByTag(tags[position.ordinal()]);
		// Provisional: selectItem replaces it with the adapter position it receives.
		mItemSelected = position.ordinal();
		if (prev == null) {
			Log.v(TAG, "FRAGMENT NULL");
			switch (position) {
			case USER_PROFILE:
				fragment = Fragment.instantiate(this,
						UserDetailsFragment.class.getName());
				mCurrentTag = "USER_PROFILE_TAG";
				break;
			case NOVEDADES:
				fragment = Fragment.instantiate(this,
						NewsFragment.class.getName());
				mCurrentTag = "NOVEDADES_TAG";
				break;
			case PROJECT_LIST:
				fragment = Fragment.instantiate(this,
						ProjectListFragment.class.getName());
				mCurrentTag = "PROJECT_TAG";
				break;
			case LIST_ACTIVITY:
				fragment = Fragment.instantiate(this,
						ActivityListFragment.class.getName());
				mCurrentTag = "ACLIST_TAG";
				break;
			case LIST_INCIDENCE:
				fragment = Fragment.instantiate(this,
						IncidenceListFragment.class.getName());
				mCurrentTag = "INCLIST_TAG";
				break;
			case SEARCH_RESULT_ACTIVITY:
				fragment = Fragment.instantiate(this,
						ResultSearchActivityListFragment.class.getName());
				mCurrentTag = "SERCH_RESUL_ACT_TAG";
				break;
			case SEARCH_RESULT_INCIDENCIAS:
				fragment = Fragment.instantiate(this,
						ResultSearchIncidenceListFragment.class.getName());
				mCurrentTag = "SERCH_RESUL_INC_TAG";
				break;
			case SETTINGS:
				fragment = Fragment.instantiate(this,
						PreferencesApplication.class.getName());
				mCurrentTag = "SETTINGS_TAG";
				break;
			case COST_PART_LISTS:
				fragment = Fragment.instantiate(this, WorkOrderListFragment.class.getName());
				mCurrentTag = "COST_LIST_TAG";
				break;
			default:
				Log.e(TAG, "Numero de fragment invalido!!");
				break;
			}
			// Stores the tag the new fragment will be committed under, so the next call finds it
			// with findFragmentByTag.
			tags[position.ordinal()] = mCurrentTag;
		} else {
			Log.v(TAG, "FRAGMENT FINDBYTAG");
			// A reused fragment is refreshed so that it reloads its data before being shown again.
			if (prev instanceof ActivityListFragment) {
				((ActivityListFragment) prev).refresh(this);
			}
			else if (prev instanceof IncidenceListFragment) {
				((IncidenceListFragment) prev).refresh(this);
			}
			else if (prev instanceof ResultSearchActivityListFragment) {
				((ResultSearchActivityListFragment) prev).refresh(this);
			}
			else if (prev instanceof ResultSearchIncidenceListFragment) {
				((ResultSearchIncidenceListFragment) prev).refresh(this);
			}
			else if (prev instanceof PreferencesApplication) {
				((PreferencesApplication) prev).refresh();
			}
			else if (prev instanceof ProjectListFragment) {
				((ProjectListFragment) prev).refresh(this);
			}else if(prev instanceof WorkOrderListFragment){
				((WorkOrderListFragment)prev).refresh(this);
			}
			
			fragment = prev;
		}
		this.currentFrame = position;
		// Reads the tag from the array, so the same tag is used for a new or a reused fragment.
		mCurrentTag = tags[position.ordinal()];
		return fragment;

	}

	/**
	 * Makes sure the search-result rows exist when a search type is requested or the intent still
	 * carries a search flag, works out which drawer row to highlight, and then swaps the fragment.
	 */
	public void switchContent(MenuType pos) {
		Intent i = getIntent();
		int selectPosition = pos.ordinal();
		// Anadimos al menu los resultados de busqueda si hace falta
		if (pos.equals(MenuType.SEARCH_RESULT_ACTIVITY) || i.getBooleanExtra(ResultSearchActivityListFragment.IS_SEARCH_ACTIVITY, false)){
			// The list wraps the menu adapter in a HeaderViewListAdapter, so the real
			// MenuMainAdapter has to be unwrapped before rows are inserted.
			MenuMainAdapter mmAdapter = (MenuMainAdapter)((HeaderViewListAdapter)mDList.getAdapter()).getWrappedAdapter();
			// Identity check on the slot for activity results, so the row is inserted only once.
			if (mmAdapter.getItem(MenuType.SEARCH_RESULT_ACTIVITY.ordinal()) != menu_res_activity) {
				mmAdapter.insert(menu_res_activity, MenuType.SEARCH_RESULT_ACTIVITY.ordinal());
				mmAdapter.notifyDataSetChanged();
			}
		}
		if (pos.equals(MenuType.SEARCH_RESULT_INCIDENCIAS) || i.getBooleanExtra(ResultSearchIncidenceListFragment.IS_SEARCH_INCIDENCE, false)) {	
			MenuMainAdapter mmAdapter = (MenuMainAdapter)((HeaderViewListAdapter)mDList.getAdapter()).getWrappedAdapter();
			// Checks both search slots, because the incidence results row can sit in either one.
			if (mmAdapter.getItem(MenuType.SEARCH_RESULT_INCIDENCIAS.ordinal()) != menu_res_incidence && 
					mmAdapter.getItem(MenuType.SEARCH_RESULT_ACTIVITY.ordinal()) != menu_res_incidence) {
				//En que posicion insertar
				int pos_insert = - 1;
				//Si tenemos ya una busqueda no vamos a insertar la busqueda de incidencias de primeras
				if (mmAdapter.getItem(MenuType.SEARCH_RESULT_ACTIVITY.ordinal()) == menu_res_activity) {
					pos_insert = MenuType.SEARCH_RESULT_INCIDENCIAS.ordinal();
				}else {
					pos_insert = MenuType.SEARCH_RESULT_ACTIVITY.ordinal(); 
				}
				//Insertamos la busqueda en la posicion indicada
				mmAdapter.insert(menu_res_incidence, pos_insert);
				mmAdapter.notifyDataSetChanged();
			} else {
				// Si la busqueda de incidencias ocupa la primera posicion de busqueda, la seleccionamos
				if (mmAdapter
						.getItem(MenuType.SEARCH_RESULT_ACTIVITY.ordinal()) == menu_res_incidence) {
					// The incidence row moved up into the first search slot, so that position is
					// highlighted instead of the enum ordinal.
					selectPosition = MenuType.SEARCH_RESULT_ACTIVITY.ordinal();
				}
			}
		}
		mItemSelected = selectPosition;
		// selectItem replaces the fragment and applies the computed highlight position.
		selectItem(pos, selectPosition);
	}
		

	/**
	 * Back finishes the activity instead of popping the fragment transactions that selectItem adds
	 * to the back stack.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Atiendo solo si se trata de la tecla Back
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		// Shows a dialog built in onCreate or onResume; a new dialog reports 0, so it is shown.
		if (dialog != null && dialog.getProgress() < 100) {
			dialog.show();
		}
		// Registered here and unregistered in onStop, so getViendo is asked only while the
		// activity is visible.
		registerReceiver(openFile, OpenFileReceiver.FILTRO_OPENFILE_RECEIVER);
		super.onStart();
	}

	/**
	 * Builds the progress dialog without showing it. The user cannot cancel it by touch or back,
	 * and its max of 100 matches the percentages in EXTRA_PROGRESS.
	 */
	private void createDialog() {
		dialog = new ProgressDialog(this, R.style.Theme_Transparent);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setMax(100);
		dialog.setMessage(getString(R.string.syncroniced_broadcast_dialog));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}

	// Almacenamos los valores de las tablas de estado de proyecto, actividad e incidencia.
	public static void storeDBValues(Context context) {
		// Only the project status rows carry a DIRTY column, always 0.
		ContentValues projectStatusValues = new ContentValues();
		projectStatusValues.put("_id", 0);
		projectStatusValues.put("DESCESTADO", "Proyecto sin comenzar");
		projectStatusValues.put("NAMEPROJECTESTADO", "Sin comenzar");
		projectStatusValues.put("_idstatus", 1);
		projectStatusValues.put("language", "espanol");
		projectStatusValues.put("DIRTY", 0);
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PROJECT_STATUS, projectStatusValues);
		// The same ContentValues object is cleared and refilled for each row.
		projectStatusValues.clear();
		projectStatusValues.put("_id", 1);
		projectStatusValues.put("DESCESTADO", "The project has not started");
		projectStatusValues.put("NAMEPROJECTESTADO", "Not started");
		projectStatusValues.put("_idstatus", 1);
		projectStatusValues.put("language", "English");
		projectStatusValues.put("DIRTY", 0);
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PROJECT_STATUS, projectStatusValues);
		projectStatusValues.clear();
		projectStatusValues.put("_id", 2);
		projectStatusValues.put("DESCESTADO", "Proyecto en curso");
		projectStatusValues.put("NAMEPROJECTESTADO", "En curso");
		projectStatusValues.put("_idstatus", 2);
		projectStatusValues.put("language", "espanol");
		projectStatusValues.put("DIRTY", 0);
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PROJECT_STATUS, projectStatusValues);
		projectStatusValues.clear();
		projectStatusValues.put("_id", 3);
		projectStatusValues.put("DESCESTADO", "Project started but not finished");
		projectStatusValues.put("NAMEPROJECTESTADO", "On course");
		projectStatusValues.put("_idstatus", 2);
		projectStatusValues.put("language", "English");
		projectStatusValues.put("DIRTY", 0);
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PROJECT_STATUS, projectStatusValues);
		projectStatusValues.clear();
		projectStatusValues.put("_id", 4);
		projectStatusValues.put("DESCESTADO", "Proyecto cerrado");
		projectStatusValues.put("NAMEPROJECTESTADO", "Cerrado");
		projectStatusValues.put("_idstatus", 3);
		projectStatusValues.put("language", "espanol");
		projectStatusValues.put("DIRTY", 0);
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PROJECT_STATUS, projectStatusValues);
		projectStatusValues.clear();
		projectStatusValues.put("_id", 5);
		projectStatusValues.put("DESCESTADO", "Project closed");
		projectStatusValues.put("NAMEPROJECTESTADO", "Closed");
		projectStatusValues.put("_idstatus", 3);
		projectStatusValues.put("language", "English");
		projectStatusValues.put("DIRTY", 0);
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PROJECT_STATUS, projectStatusValues);
		projectStatusValues.clear();

		// inicializo los valores de tipo estado para la tabla ACTIVIDAD
		ContentValues activityStatusValues = new ContentValues();
		activityStatusValues.put("_idstatus", 1);
		activityStatusValues.put("_id", 0);
		activityStatusValues.put("language","espanol");
		activityStatusValues.put("DESCESTADOACTIVIDAD", "Asignada");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, activityStatusValues);
		activityStatusValues.clear();

		activityStatusValues.put("_idstatus", 1);
		activityStatusValues.put("_id", 1);
		activityStatusValues.put("language","English");
		activityStatusValues.put("DESCESTADOACTIVIDAD","Assigned");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, activityStatusValues);
		activityStatusValues.clear();

		activityStatusValues.put("_idstatus", 2);
		activityStatusValues.put("_id", 2);
		activityStatusValues.put("language","espanol");
		activityStatusValues.put("DESCESTADOACTIVIDAD","Con Incidencia");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, activityStatusValues);
		activityStatusValues.clear();

		activityStatusValues.put("_idstatus", 2);
		activityStatusValues.put("_id", 3);
		activityStatusValues.put("language","English");
		activityStatusValues.put("DESCESTADOACTIVIDAD","With incident");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, activityStatusValues);
		activityStatusValues.clear();

		activityStatusValues.put("_idstatus", 3);
		activityStatusValues.put("_id", 4);
		activityStatusValues.put("language","espanol");
		activityStatusValues.put("DESCESTADOACTIVIDAD","En curso");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, activityStatusValues);
		activityStatusValues.clear();

		activityStatusValues.put("_idstatus", 3);
		activityStatusValues.put("_id", 5);
		activityStatusValues.put("language","English");
		activityStatusValues.put("DESCESTADOACTIVIDAD","On course");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, activityStatusValues);
		activityStatusValues.clear();

		activityStatusValues.put("_idstatus", 4);
		activityStatusValues.put("_id", 6);
		activityStatusValues.put("language","espanol");
		activityStatusValues.put("DESCESTADOACTIVIDAD","Pausada");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, activityStatusValues);
		activityStatusValues.clear();

		activityStatusValues.put("_idstatus", 4);
		activityStatusValues.put("_id", 7);
		activityStatusValues.put("language","English");
		activityStatusValues.put("DESCESTADOACTIVIDAD","Paused");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, activityStatusValues);
		activityStatusValues.clear();

		activityStatusValues.put("_idstatus", 5);
		activityStatusValues.put("_id", 8);
		activityStatusValues.put("language","espanol");
		activityStatusValues.put("DESCESTADOACTIVIDAD","Completada");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, activityStatusValues);
		activityStatusValues.clear();

		activityStatusValues.put("_idstatus", 5);
		activityStatusValues.put("_id", 9);
		activityStatusValues.put("language","English");
		activityStatusValues.put("DESCESTADOACTIVIDAD","Completed");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, activityStatusValues);
		activityStatusValues.clear();

		activityStatusValues.put("_idstatus", 6);
		activityStatusValues.put("_id", 10);
		activityStatusValues.put("language","espanol");
		activityStatusValues.put("DESCESTADOACTIVIDAD", "Cancelada");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, activityStatusValues);
		activityStatusValues.clear();

		activityStatusValues.put("_idstatus", 6);
		activityStatusValues.put("_id", 11);
		activityStatusValues.put("language","English");
		activityStatusValues.put("DESCESTADOACTIVIDAD", "Cancelled");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, activityStatusValues);
		activityStatusValues.clear();

		activityStatusValues.put("_idstatus", 7);
		activityStatusValues.put("_id", 12);
		activityStatusValues.put("language","espanol");
		activityStatusValues.put("DESCESTADOACTIVIDAD", "Cerrada");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, activityStatusValues);
		activityStatusValues.clear();

		activityStatusValues.put("_idstatus", 7);
		activityStatusValues.put("_id", 13);
		activityStatusValues.put("language","English");
		activityStatusValues.put("DESCESTADOACTIVIDAD", "Closed");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, activityStatusValues);
		activityStatusValues.clear();

		activityStatusValues.put("_idstatus", 8);
		activityStatusValues.put("_id", 14);
		activityStatusValues.put("language","espanol");
		activityStatusValues.put("DESCESTADOACTIVIDAD", "Abierta");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, activityStatusValues);
		activityStatusValues.clear();

		activityStatusValues.put("_idstatus", 8);
		activityStatusValues.put("_id", 15);
		activityStatusValues.put("language","English");
		activityStatusValues.put("DESCESTADOACTIVIDAD", "Open");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, activityStatusValues);
		activityStatusValues.clear();

		// inicializo los valores de tipo estado para la tabla INCIDENCIA
		ContentValues incidenceStatusValues = new ContentValues();
		incidenceStatusValues.put("_idstatus", 1);
		incidenceStatusValues.put("_id", 0);
		incidenceStatusValues.put("language","espanol");
		incidenceStatusValues.put("DESCESTADO", "Abierta");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, incidenceStatusValues);
		incidenceStatusValues.clear();

		incidenceStatusValues.put("_idstatus", 1);
		incidenceStatusValues.put("_id", 1);
		incidenceStatusValues.put("language","English");
		incidenceStatusValues.put("DESCESTADO", "Open");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, incidenceStatusValues);
		incidenceStatusValues.clear();

		incidenceStatusValues.put("_idstatus", 2);
		incidenceStatusValues.put("_id", 2);
		incidenceStatusValues.put("language","espanol");
		incidenceStatusValues.put("DESCESTADO", "Asignada");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, incidenceStatusValues);
		incidenceStatusValues.clear();

		incidenceStatusValues.put("_idstatus", 2);
		incidenceStatusValues.put("_id", 3);
		incidenceStatusValues.put("language","English");
		incidenceStatusValues.put("DESCESTADO", "Assigned");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, incidenceStatusValues);
		incidenceStatusValues.clear();

		incidenceStatusValues.put("_idstatus", 3);
		incidenceStatusValues.put("_id", 4);
		incidenceStatusValues.put("language","espanol");
		incidenceStatusValues.put("DESCESTADO", "Completada");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, incidenceStatusValues);
		incidenceStatusValues.clear();

		incidenceStatusValues.put("_idstatus", 3);
		incidenceStatusValues.put("_id", 5);
		incidenceStatusValues.put("language","English");
		incidenceStatusValues.put("DESCESTADO", "Completed");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, incidenceStatusValues);
		incidenceStatusValues.clear();

		incidenceStatusValues.put("_idstatus", 4);
		incidenceStatusValues.put("_id", 6);
		incidenceStatusValues.put("language","espanol");
		incidenceStatusValues.put("DESCESTADO", "Cerrada");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, incidenceStatusValues);
		incidenceStatusValues.clear();

		incidenceStatusValues.put("_idstatus", 4);
		incidenceStatusValues.put("_id", 7);
		incidenceStatusValues.put("language","English");
		incidenceStatusValues.put("DESCESTADO", "Closed");
		context.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, incidenceStatusValues);
		incidenceStatusValues.clear();

	}
	
	/**
	 * Resultado del login obligatorio
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only the forced login started by onCreate.
		if (requestCode == RC_MUST_LOGIN) {
			SharedPreferences pref = getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), MODE_PRIVATE);
			// 0 is Activity.RESULT_CANCELED, so backing out of login closes this screen too.
			if (resultCode == 0) {
				finish();
			}else if (resultCode == Activity.RESULT_OK) {
				// The drawer was built before the log-in stored the user: build it again with the profile row.
				mDList.setAdapter(createAdapter(null));
				// Same seeding as in onCreate, but the dialog is shown at once, because onStart
				// has already run for this instance.
				if (pref.getBoolean(getString(R.string.principalview_dialog_update), true) && !pref.getBoolean(getString(R.string.modo_offline), false)) {
					PrincipalViewTablet.storeDBValues(this);
					//Comprobamos si tenemos conexion a internet
					ConnectionDetector cd = new ConnectionDetector(this);
					
					if (cd.isConnectingToInternet()) {
						createDialog();
						dialog.show();
					}else {
						Toast.makeText(this, R.string.toast_no_conexion_internet, Toast.LENGTH_LONG).show();
					}
				}
				//Comprobamos la integridad de la base de datos tras una actualizacion de version
				try {
					// Same upgrade check as in onCreate, which skipped it while the user was not
					// logged in.
					if (this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode > pref.getInt(getString(R.string.last_version_number), 0)) {
						EPCTrackerSQLiteHelper.checkEntityIntegrity(this);
						pref.edit().putInt(getString(R.string.last_version_number),this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode).apply();
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				//Arrancamos el servicio XMPP
				Intent i = new Intent(PrincipalViewTablet.this, XMPPService.class);
				i.setAction(getString(R.string.bootAction));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(i);
				TalkSmackAPI.refreshConnectionTime();
				EPCTrackerServiceHelper.getInstance(this).getAllSync();
				TalkSmackAPI.refreshConnectionTime();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Drawer click handler: the last row opens the logout dialog and every other row swaps the
	 * content fragment.
	 */
	private class DrawerItemClickListener implements	AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getCount includes the list header, so count minus 1 is the last row, which is the
			// logout item added last in createAdapter.
			if (position == mDList.getAdapter().getCount()-1) {
				createLogoutDialog();
			}else{
				mItemSelected = position;
				// position counts the header row; position - 1 is the index inside
				// MenuMainAdapter, which getView compares with mItemSelected.
				selectItem(((MenuMainItem)parent.getItemAtPosition(position)).id,position - 1);
			}
		}
	}

	/**
	 * Swaps the content pane to the fragment for pos and highlights adapter row selected; it does
	 * nothing except log when getFragment returns null.
	 */
	private void selectItem(MenuType pos, int selected) {
		// update the main content by replacing fragments
		Fragment fragment = getFragment(pos);
		if (fragment != null) {
			// Overrides the ordinal that getFragment stored, because row positions shift with the
			// optional profile row and the inserted search rows.
			mItemSelected = selected;
			// Redraws the rows so getView applies the new highlight.
			mDList.invalidateViews();
			((PullToRefreshListView) mDList).restorePosition();
			FragmentManager fragmentManager = getFragmentManager();
			// The fragment is committed under mCurrentTag so that getFragment can find it later.
			// commitAllowingStateLoss lets the change happen after the state has been saved, for
			// example from a broadcast or a row callback.
			fragmentManager
					.beginTransaction()
					.replace(R.id.content_right, fragment, mCurrentTag)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.addToBackStack(null)
					.commitAllowingStateLoss();

		} else {
			Log.w(TAG, "ENDFRAGMENT ES NULO CON POSITION = " + pos);
		}
	}

	/**
	 * Dialogs are rebuilt here, after onCreate has set up the views, from the flags saved in
	 * onSaveInstanceState.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restored before the dialogs, so a sync that completes later still sees an error
			// recorded before recreation.
			mErrorDuringDialog = savedInstanceState.getBoolean(ERROR_DURING_DIALOG, false);
			if (savedInstanceState.getBoolean(getString(R.string.show_logout_dialog), false)) {
				createLogoutDialog();
			}
			if(savedInstanceState.getBoolean(SHOW_SYNC_ERROR_DIALOG, false)){
				createErrorDialog(this);
			}
		}
	}

	/**
	 * Request code that links the login started in onCreate to onActivityResult.
	 */
	private static final int RC_MUST_LOGIN = 22;
	
	/**
	 * Builds the drawer rows in a fixed order: an optional profile row, then news, projects,
	 * activities, incidences, costs, settings and logout, which stays last. When the profile row
	 * is missing, every later position moves up one.
	 */
	private MenuMainAdapter createAdapter(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mItemSelected = savedInstanceState.getInt(getString(R.string.ItemSelectedMenuMain));

		}
		MenuMainAdapter adapter = new MenuMainAdapter(this);

		Usuario u = UtilUsuario.getUsuario(this);
		if (u != null && u.getUsername() != null) {
			String nombre_completo = "";
			// Example: username "a.b.c" splits into a, b and c; the parts after the first are
			// joined with no separator, giving "bc".
			int longitud = u.getUsername().split("\\.").length;
			// Si hay apellido en el nombre de usuario
			if (u.getUsername().split("\\.").length > 1) {
				for (int i = 1; i < longitud; i++) {
					nombre_completo += u.getUsername().split("\\.")[i];
				}

				// The row text is given name and surnames, the joined username parts in brackets
				// and a newline, followed by the translated job position when one is known.
				String nombre = u.getNombre() + " " + u.getApellidos() + " (" + nombre_completo + ")\n";
				String puesto = "";
				// Si se conoce el puesto del usuario
				if (u.getJerarquia() != null) {
					puesto = EPCTrackerUtils.getTranslatedPosition(this,u.getJerarquia().getPuesto());
					nombre += puesto;
				}
				menu_res_user_profile = new MenuMainItem(MenuType.USER_PROFILE, nombre,u.getIdUsuario());
				adapter.add(menu_res_user_profile);
			}
		}
		MenuMainItem noticias = new MenuMainItem(
				MenuType.NOVEDADES,
				R.string.buttonNovedades, R.drawable.ic_home);
		adapter.add(noticias);
		MenuMainItem project = new MenuMainItem(
				MenuType.PROJECT_LIST,
				R.string.buttonProject,
				R.drawable.ic_action_projects);
		adapter.add(project);
		MenuMainItem activity = new MenuMainItem(
				MenuType.LIST_ACTIVITY,
				R.string.buttonActivity, R.drawable.ic_book_open_bookmark);
		adapter.add(activity);
		MenuMainItem incident = new MenuMainItem(
				MenuType.LIST_INCIDENCE,
				R.string.buttonIncident, R.drawable.ic_question);
		adapter.add(incident);
		MenuMainItem costs = new MenuMainItem(MenuType.COST_PART_LISTS, R.string.buttonCosts, R.drawable.ic_new_document);
		adapter.add(costs);
		MenuMainItem settings = new MenuMainItem(MenuType.SETTINGS,
				R.string.activity_preferences, R.drawable.epc_tracker_ajustes);
		adapter.add(settings);
		MenuMainItem logout = new MenuMainItem(MenuType.LOGOUT,
				R.string.logout, R.drawable.ic_action_logout);
		adapter.add(logout);
		return adapter;
	}
	
	/**
	 * Kept so onSaveInstanceState can ask isShowing and onDestroy can dismiss it.
	 */
	private AlertDialog	mLogoutDialog		= null;
	/**
	 * Set when the dialog is built and cleared by its buttons. Touching outside closes the dialog
	 * without running a listener, so it can stay true; onSaveInstanceState therefore also checks
	 * isShowing.
	 */
	private boolean		mShowingLogoutDialog	= false;
	private void createLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		SharedPreferences pref = getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), MODE_PRIVATE);
		// In offline mode without internet the dialog only informs the user, and its single OK
		// button does not log out.
		if (pref.getBoolean(getString(R.string.modo_offline), false) && !new ConnectionDetector(this).isConnectingToInternet()) {
			mShowingLogoutDialog = true;
			builder.setTitle(R.string.message_logout_title);
			builder.setMessage(R.string.message_logout_no_internet);
			builder.setCancelable(false);
			builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dlg, int which) { 
					// Solo cierra el dialogo
				}
			});
		}else{
			mShowingLogoutDialog = true;
			builder.setTitle(R.string.message_logout_title);
			builder.setMessage(R.string.message_logout);
			builder.setCancelable(false);
			// Defino el boton de 'negativo'
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() { 
				// Defino el comportamiento del boton cuando se hace clic sobre el 
				public void onClick(DialogInterface dlg, int which) { 
					mShowingLogoutDialog = false;
				}
			});
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mShowingLogoutDialog = false;
					SharedPreferences pref = getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), MODE_PRIVATE);
					// In online mode logout needs internet. In offline mode this branch is reached
					// only with internet, and logout goes ahead.
					if (!pref.getBoolean(getString(R.string.modo_offline), false) && !(new ConnectionDetector(PrincipalViewTablet.this).isConnectingToInternet())) {
						Toast.makeText(PrincipalViewTablet.this, R.string.message_logout_no_internet, Toast.LENGTH_LONG).show();
					}else {
						pref.edit().putBoolean(getString(R.string.logged), false).apply();
						// parar el servicio
						if (pref.getBoolean(getString(R.string.modo_offline), false)) {
							Intent i = new Intent(PrincipalViewTablet.this, XMPPService.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setAction(getString(R.string.bootAction));
							stopService(i);        						
						}else {
							Intent i = new Intent(PrincipalViewTablet.this, XMPPService.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setAction(getString(R.string.bootAction));
							i.putExtra(getString(R.string.actionXMPP), "stopXMPP");
							startService(i);        						
						}
						
						// Clears every notification, pending transfers, the contact cache and the
						// stored sync progress before returning to login.
						EPCTrackerNotificationManager.deleteNotification(PrincipalViewTablet.this, null, false, EPCTrackerNotificationManager.NotificationType.NOTIFICATION_ALL);
						// cancelamos todas las descargas y subidas por si
						// hubiera alguna en ejecucion
						DocumentUtils.cancelAllDownloadFiles(getBaseContext());
						DocumentUtils.cancelAllUploadFiles();
						MyContact.cleanContactCache();
						PrincipalViewTablet.this.getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), MODE_PRIVATE).edit().remove(getString(R.string.all_sync_progress)).apply();
						pref.edit().putBoolean(getString(R.string.alarm_set), false).apply();
						Intent pv = new Intent(PrincipalViewTablet.this, ActivityLogin.class);
						// CLEAR_TOP brings the login screen to the top, and finish closes this
						// screen.
						pv.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(pv);
						finish(); // Salimos
					}
				}
			});
		}
		mLogoutDialog = builder.create();
		mLogoutDialog.setCanceledOnTouchOutside(true);
		mLogoutDialog.show();
	}

	/**
	 * Dialogo a mostrar al usuario ante fallo de la sincronizacion de datos.
	 * 
	 * @param context
	 */
	private void createErrorDialog(Context context) {
		mShowingDialogError = true;
		// A new dialog replaces the old one, so a restore after recreation does not leave two
		// stacked dialogs.
		if(dialogError != null) dialogError.dismiss();//Cerramos el anterior si existe
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.message_sync_error_msg);
		builder.setCancelable(false);
		// Defino el boton de 'positivo'
		builder.setPositiveButton(android.R.string.yes,  new DialogInterface.OnClickListener() { 
			// Defino el comportamiento del boton cuando se hace clic sobre el 
			public void onClick(DialogInterface dlg, int which) { 
				mShowingDialogError = false;
				// desloguear
				PrincipalViewTablet.this.getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), MODE_PRIVATE).edit().putBoolean(getString(R.string.logged), false).apply();
				// parar los servicios si estuvieran siendo ejecutados
				Intent i = new Intent(PrincipalViewTablet.this, XMPPService.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(getString(R.string.bootAction));
				i.putExtra(getString(R.string.actionXMPP), "stopXMPP");
				PrincipalViewTablet.this.startService(i);        						
				// eliminar los mensajes de notificacion
				EPCTrackerNotificationManager.deleteNotification(PrincipalViewTablet.this, null, false, EPCTrackerNotificationManager.NotificationType.NOTIFICATION_ALL);
				// borramos el progreso de sincronizacion
				PrincipalViewTablet.this.getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), MODE_PRIVATE).edit().remove(getString(R.string.all_sync_progress)).apply();
				// ir al login
				Intent pv = new Intent(PrincipalViewTablet.this, ActivityLogin.class);
				pv.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(pv);
				finish();
			}
		});
		dialogError = builder.create();
		// Cannot be closed by touch or back, so confirming it is the only way out.
		dialogError.setCanceledOnTouchOutside(false);
		dialogError.show();
	}

	/**
	 * Builds drawer rows from MenuMainItem: a contact photo or a default image for the profile
	 * row, a resource icon for other rows, and a highlight for the selected position. It also adds
	 * a removal icon to the search rows.
	 */
	private class MenuMainAdapter extends ArrayAdapter<MenuMainItem> {

		public MenuMainAdapter(Context context) {
			// Resource 0 is passed because getView inflates menu_row_main itself.
			super(context, 0);
		}

		@Override
		@NonNull
		public View getView(final int position, View convertView,
				@NonNull ViewGroup parent) {
			// Recycled views are reused, so every branch below sets the icon, text and background
			// again.
			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = inflater.inflate(R.layout.menu_row_main, parent, false);
			}
			Drawable d = null ;
			final MenuMainItem m = getItem(position);
			TextView tv = (TextView) view.findViewById(R.id.row_title);
			//Menu del usuario

			if (m.iconRes < 0) {
				// Icons are scaled to 50dp in pixels; for example, density 1.5 gives 75px.
				int sizeInDp = 50;
				int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						sizeInDp, PrincipalViewTablet.this.getResources().getDisplayMetrics());

				if(m.userID != null){
					Drawable profile_picture = null;
					String name = null;
					MyContact.ContactProfile cp = new MyContact.ContactProfile();
					Cursor cContacts = null;
					
					try{
						// Looks for the raw contact this app stored with SOURCE_ID equal to the
						// user id under the app's account type; only the first match is used.
						cContacts = PrincipalViewTablet.this.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.SOURCE_ID + " =  ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?", new String[]{ m.userID, "com.lanlenix.epctrackerapp" }, null);
						if(cContacts != null && cContacts.moveToNext()){
							String contactId = cContacts.getString(cContacts.getColumnIndex(ContactsContract.Data.CONTACT_ID));
							try{
								// Prefers the larger photo and falls back to the thumbnail URI; a
								// missing file or a contact id that is not a number leaves the
								// picture null.
								if(ContactUtils.getLargerPhotoUri(PrincipalViewTablet.this,Integer.parseInt(contactId)) != null){
									profile_picture = ContactUtils.readPhoto(PrincipalViewTablet.this, ContactUtils.getLargerPhotoUri(PrincipalViewTablet.this,Integer.parseInt(contactId)));
								}
								else if(ContactUtils.getPhotoUri(PrincipalViewTablet.this,Integer.parseInt(contactId)) != null) {
									Uri mUri = ContactUtils.getPhotoUri((PrincipalViewTablet.this), Integer.parseInt(contactId));
									if (mUri != null) {
										profile_picture = ContactUtils.readPhoto(PrincipalViewTablet.this, mUri);
									} else {
										Log.w(TAG, "PROBLEMA AL OBTENER FOTO USUARIO");
									}
								}
								name = cContacts.getString(cContacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							}catch (FileNotFoundException | NumberFormatException e) {
								e.printStackTrace();
							}
						}
						cp.profile_name = name;
						cp.profile_picture = profile_picture;

					}catch (Exception e) {
						e.printStackTrace();
					}finally{
						if(cContacts != null){
							try{
								cContacts.close();
							}catch (Exception er) {
								er.printStackTrace();
							}
						}
					}

					// Falls back to the default profile image when no contact photo was found.
					if(cp.profile_picture != null){
						d = cp.profile_picture;
					}else{
						d = ContextCompat.getDrawable(PrincipalViewTablet.this,R.drawable.default_profile);
					}
					// Bounds are required because setCompoundDrawables does not use the drawable's
					// intrinsic size.
					if(d != null) d.setBounds(0, 0, dp, dp);
					tv.setCompoundDrawables(d, null, null, null);


				}else {
					// Profile row without a user id: it shows the default image only.
					Log.e(TAG, "m.url_image is NULL");
					d = ContextCompat.getDrawable(PrincipalViewTablet.this, R.drawable.default_profile);
					if(d != null) d.setBounds(0, 0, dp, dp);
					tv.setCompoundDrawables(d, null, null, null);
				}				
			}
			//No menu del usuario
			else{
				// Other rows take their icon from the drawable resource in iconRes.
				d = ContextCompat.getDrawable(PrincipalViewTablet.this, m.iconRes);
				int sizeInDp = 50;
				int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						sizeInDp, PrincipalViewTablet.this.getResources().getDisplayMetrics());
				if(d != null) d.setBounds(0, 0, dp, dp);
				tv.setCompoundDrawables(d, null, null, null);
			}

			Log.d(TAG, "m.tag = " + m.tag);

			// A tag of -1 marks the profile row, whose text is a plain string; other rows pass tag
			// to setText as a string resource id.
			if(m.tag < 0){
				tv.setText(m.title);
			}else {
				tv.setText(m.tag);
			}

			// Fixed colour for the selected row and the gris colour for all others.
			if (position == mItemSelected) {
				tv.setBackgroundColor(0xAAA8F9FD);
			} else {
				tv.setBackgroundColor(getResources().getColor(R.color.gris));
			}
			// Search-result rows get a cancel icon on the right through the intrinsic-bounds call;
			// touching it removes the row.
			final boolean result_actividad = m.id.equals(MenuType.SEARCH_RESULT_ACTIVITY);
			final boolean isIncidence = m.id.equals(MenuType.SEARCH_RESULT_INCIDENCIAS);
			if (result_actividad || isIncidence) {
				tv.setCompoundDrawablesWithIntrinsicBounds(d, null,	ContextCompat.getDrawable(PrincipalViewTablet.this, R.drawable.ic_action_cancel), null);
				tv.setOnTouchListener(new ListenerDrawable(tv) {
					
					@Override
					public boolean onDrawableTouch(MotionEvent event) {
						// Clearing the intent flag stops switchContent from inserting the row
						// again on a later call or recreation.
						Intent i = getIntent();
						if (result_actividad) {
							i.putExtra(ResultSearchActivityListFragment.IS_SEARCH_ACTIVITY,	false);
							remove(menu_res_activity);
							// If the removed row was selected, the screen goes back to the plain
							// activity list and that row is highlighted.
							if (mItemSelected == position) {
								switchContent(MenuType.LIST_ACTIVITY);
								mItemSelected = MenuType.LIST_ACTIVITY.ordinal();
								mDList.setItemChecked(mItemSelected, true);
							}else{
								//Si el menu seleccion por encima del que hago click la posicion tengo que cambiarla
								if (mItemSelected > position) {
									mItemSelected--;
								}
							}
						} else {
							i.putExtra(ResultSearchIncidenceListFragment.IS_SEARCH_INCIDENCE, false);
							remove(menu_res_incidence);
							if (mItemSelected == position) {
									// Same handling for the incidence results row; here the
									// highlight comes from switchContent.
									switchContent(MenuType.LIST_INCIDENCE);
							}else{
								if (mItemSelected > position) {
									mItemSelected--;
								}
							}
						}
						// Redraws the list after the removal and the highlight change.
						notifyDataSetChanged();
						return super.onDrawableTouch(event);
					}
				});
			} 
			return view;
		}
	}
	
	/**
	 * Drawer row data in two shapes. The resource form holds a string id in tag and a drawable id
	 * in iconRes. The profile form holds title and userID, with tag and iconRes set to -1 as
	 * markers that getView checks.
	 */
	private class MenuMainItem {

		/**
		 * Menu type passed to selectItem when the row is clicked.
		 */
		private MenuType id;
		private int tag;
		private String title;
		private int iconRes;
		private String userID;

		MenuMainItem(MenuType t, int tag, int i) {
			this.id = t;
			this.tag = tag;
			this.iconRes = i;
		}

		MenuMainItem(MenuType t,String title, long userID){
			this.id = t;
			this.title = title;
			// Stored as a string because it is passed as the SOURCE_ID argument of the contacts
			// query and to MyContact.getContacto.
			this.userID = Long.toString(userID);
			this.tag = -1;
			this.iconRes = -1;
		}
	}
	/**
	 * Dismisses dialogs and cancels the sync dialog, so no window outlives the activity, and
	 * unregisters mSyncReceiver if it is still registered.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		if (mLogoutDialog != null) {
			mLogoutDialog.dismiss();
			mLogoutDialog = null;
		}
		if (dialogError != null) {
			dialogError.dismiss();
			dialogError = null;
		}
		Intent i = getIntent();
		if (i != null) {			
			// Writes the current fragment into INIT_FRAGMENT, the extra onCreate reads to choose
			// the starting fragment; currentFrame must be set by this point.
			i.putExtra(INIT_FRAGMENT, currentFrame.name());
			// The sync receiver is unregistered here only while it is still registered. On
			// completion it has already unregistered itself in
			// onReceive.
			if (dialog != null) {
				// cancel closes the progress dialog that could not be cancelled by the user.
				dialog.cancel();
			}
			if (mSyncReceiverRegistered) {
				unregisterReceiver(mSyncReceiver);
				mSyncReceiverRegistered = false;
			}
		}
	}
	
}
