/*
 * Runs the phone main screen: a side drawer whose rows each map a MenuType to a fragment shown in
 * content_frame, plus the start-up work around logging in. On creation it hands tablets to another
 * screen and sends users who are not logged in to ActivityLogin. For users who are logged in, or
 * when the login returns, it seeds the status lookup tables, runs an integrity check after an app
 * upgrade, and starts the XMPP service and a full sync. Sync progress arrives as
 * ACTION_ALL_SYNC_PROGRESS broadcasts. One receiver drives a blocking progress dialog for the
 * first sync after login, and another ends the drawer's pull-to-refresh. The preference
 * principalview_dialog_update stays true until that first sync ends without error, and the
 * registration flags keep each unregisterReceiver call paired with an earlier register. The logout
 * and sync-error dialogs clear the logged flag, stop XMPP and go back to ActivityLogin; saved
 * state carries whether they were showing.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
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
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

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
 * The framework calls onCreate, onPostCreate, onStart and onResume in that order. onCreate builds
 * the drawer and the first fragment, onPostCreate brings back dialogs, and onStart and onResume
 * attach receivers and show sync progress.
 */
public class PrincipalView extends Activity 
{

    /**
     * When the launching intent carries this extra as true and there is no saved state, onCreate
     * marks every activity row with FLAGBORRADO "1" as not updated, with FLAGACTUALIZADO "0".
     */
    public static final String CLEAN_ERASED_ACTIVITIES_EXTRA = "CLEAN_ERASED_ACTIVITIES_EXTRA";
    /**
     * The value of this constant is the extra key that onCreate reads. When it is true, incidence
     * rows with FLAGBORRADO "1" get FLAGACTUALIZADO "0".
     */
    public static final String CLEAN_ERASED_INCIDENCES_EXTRA = "CLEAN_ERASED_INCIDENTS_EXTRA";


    /**
     * Holds a MenuType constant name. onDestroy writes currentFrame.name() here and onCreate turns
     * it back with MenuType.valueOf. valueOf throws IllegalArgumentException for any string that
     * is not an exact constant name.
     */
    public static final String INIT_FRAGMENT = "fragment.inicial.ordenado.a.arrancar";
    public static final String TAG = "PrincipalView";
    /**
     * Key under which onSaveInstanceState stores mErrorDuringDialog. onPostCreate restores it.
     */
    private static final String ERROR_DURING_DIALOG = "ERROR_DURING_DIALOG";
    /**
     * Request code for the ActivityLogin launch; onActivityResult acts only when this code comes
     * back.
     */
    private static final int RC_MUST_LOGIN = 22;

    /**
     * Tag that selectItem passes to the fragment transaction. getFragment always sets it from
     * tags[], so finding a fragment by tag later matches how it was added.
     */
    private String mCurrentTag;
    /**
     * MenuType currently shown. getFragment and onCreate set it; openFile and onDestroy read it.
     * It stays null on the tablet path, which finishes before any fragment is chosen.
     */
    private MenuType currentFrame;
    private DrawerLayout mDLayout;
    private ListView mDList;
    private ActionBarDrawerToggle mDToggle;
    /**
     * getFragment indexes this array by MenuType.ordinal(), so its order has to follow the order
     * of the MenuType constants. An ordinal of 9 or more would fall past its end.
     */
    private String[] tags;
    private ProgressDialog dialog;   //ProgressDialog de cargar todos los datos cuando se loguea ese usuario
    /**
     * Set when any progress broadcast carries EXTRA_ERROR. When progress reaches 100, it decides
     * between the error dialog and the XMPP relogin. After creation nothing in this class sets it
     * back to false.
     */
    private boolean mErrorDuringDialog;
    /**
     * True between registerReceiver in onResume and the matching unregister, done either by the
     * receiver itself on completion or by onDestroy.
     */
    private boolean mSyncReceiverRegistered;

    //Receiver para el Intent Filter y coger cuando ha terminado de cargar todos los datos s el dialog
    private BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        // Tracks the first full sync after login. Values below 100 only move the progress bar. At
        // 100 it optionally reloads the news list, clears the stored progress, unregisters itself,
        // closes the dialog and then shows the error dialog or starts XMPP.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.v(TAG, "onReceive dialog update");
            Bundle extras = intent.getExtras();
            // Broadcasts on the same action without a progress value are ignored, so a missing key
            // cannot be read as progress 0.
            if (extras == null || !extras.containsKey("EXTRA_PROGRESS"))
            {
                return;
            }

            // An error is only recorded here; it is acted on once the progress reaches 100, after
            // the dialog closes.
            if (extras.getBoolean(EPCTrackerServiceHelper.EXTRA_ERROR))
            {
                mErrorDuringDialog = true;
            }

            // Any value of 100 or more counts as done. For example, 100 takes this branch, while
            // 99 only updates the bar below.
            if (extras.getInt("EXTRA_PROGRESS") >= 100)
            {
                //ACTUALIZAMOS EL CONTENIDO DE LA LISTVIEW CON LAS NOVEDADES DADO QUE ACABAMOS DE SER INFORMADOS DE QUE SE HA ACTUALIZADO TODO
                SharedPreferences sharedPref = getSharedPreferences(
                        getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

                // The flag is read with a default of true, so a missing preference is treated as a
                // first sync still pending.
                if (sharedPref.getBoolean(getString(R.string.principalview_dialog_update), true))
                {
                    // getLoader returns null until the news screen has created its loader, for
                    // example when another menu entry is on screen. In that case nothing is
                    // reloaded and only a debug line is logged.
                    if (((Loader<?>) getLoaderManager().getLoader(EnumLoaderType.LOADER_NEWS_LIST.ordinal())) != null) {
                        getLoaderManager().getLoader(EnumLoaderType.LOADER_NEWS_LIST.ordinal()).forceLoad();
                    } else {
                        Log.d(TAG, "No se pudo forzar a mostrar el loader de novedades");
                    }
                }

                sharedPref = PrincipalView.this.getSharedPreferences(
                        getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

                // Borramos el progreso de todos los sync en las preferencias
                sharedPref.edit().remove(getString(R.string.all_sync_progress)).apply();

                // Dejamos de escuchar el progreso de la sincronizacion
                PrincipalView.this.unregisterReceiver(mSyncReceiver);
                // Cleared right after the self-unregister so that onDestroy skips its own
                // unregister for this receiver.
                mSyncReceiverRegistered = false;

                if (dialog != null)
                {
                    dialog.dismiss();
                    // Nulling the dialog keeps onDestroy from cancelling it again.
                    dialog = null;
                }

                // On error, principalview_dialog_update is left true. The next onResume may then
                // register this receiver again, but only once the error dialog is no longer marked
                // as showing.
                if (mErrorDuringDialog)
                {
                    createErrorDialog(PrincipalView.this);
                } else
                {
                    // Nos logueamos en el XMPP para estar en sincronizado también con ellos después de hacer login
                    sharedPref.edit().putBoolean(getString(R.string.principalview_dialog_update), false).apply();

                    // Passes "check_and_relogin" in the actionXMPP extra, so the service gets a
                    // relogin request rather than a plain boot start.
                    Intent loginXMPP = new Intent(PrincipalView.this, XMPPService.class);
                    loginXMPP.setAction(getString(R.string.bootAction));
                    loginXMPP.putExtra(getString(R.string.actionXMPP), "check_and_relogin");
                    loginXMPP.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(loginXMPP);
                }

                // The profile row exists only when createAdapter built one, which needs a username
                // with a dot in it. The field is static, so it can still refer to a row from an
                // earlier instance.
                if (menu_res_user_profile != null)
                {
                    MyContact.ContactProfile cp = null;
                    try
                    {
                        // Any failure while looking up the contact is swallowed; cp then stays
                        // null and the else branch only logs.
                        cp = new MyContact(context).getContacto(menu_res_user_profile.userID);
                    } catch (Exception e)
                    {
                    }
                    if (cp != null)
                    {
                        Drawable icon = cp.profile_picture;

                        // applyDimension turns dp into pixels by multiplying by the display
                        // density. For example, 100 dp at density 2.0 gives 200 px, and the bounds
                        // become 0,0,200,200.
                        int dimenssionDP = 100;
                        Resources resources = PrincipalView.this.getResources();
                        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimenssionDP, resources.getDisplayMetrics());
                        icon.setBounds(0, 0, (int) px, (int) px);

                        // findViewById returns the first view with the row_title id in the
                        // activity's view tree. The picture goes on that view.
                        TextView text = (TextView)findViewById(R.id.row_title);
                        text.setCompoundDrawables(icon, null, null, null);
                    } else
                    {
                        Log.i(TAG, "Mala suerte, imposible actualizar la imagen del perfil de usuario");
                    }
                }

            } else
            {
                // Seteamos el progreso en el dialog
                if (dialog != null)
                {
                    // Values from 0 to 99 only move the bar, and only while a dialog exists.
                    // Without one, for example after a configuration change, the value is dropped.
                    dialog.setProgress(extras.getInt("EXTRA_PROGRESS"));
                }
            }

        }
    };

    /**
     * True while mSyncReceiverPullToRefres should be listening. It is saved across recreation
     * under pull_to_refreshed_sync so that a refresh in progress is picked up again in onResume.
     */
    private boolean mRefreshedRegistered;
    /**
     * Listens for the same sync-progress action as mSyncReceiver, but only to stop the
     * pull-to-refresh spinner. At 100 or more it calls onRefreshComplete and unregisters itself,
     * clearing the flag so onPause does not unregister it a second time.
     */
    private BroadcastReceiver mSyncReceiverPullToRefres = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.v(TAG, "onReceive mSyncReceiverPullToRefres");
            Bundle extras = intent.getExtras();
            if (extras == null || !extras.containsKey("EXTRA_PROGRESS"))
            {
                return;
            }
            if (extras.getInt("EXTRA_PROGRESS") >= 100)
            {
                // The spinner can only be stopped when the drawer list is the pull-to-refresh
                // subclass; otherwise only the unregister happens.
                if (mDList instanceof PullToRefreshListView)
                {
                    ((PullToRefreshListView) mDList).onRefreshComplete();
                }
                PrincipalView.this.unregisterReceiver(mSyncReceiverPullToRefres);
                mRefreshedRegistered = false;
            }
        }
    };
    /**
     * Registered in onStart and unregistered in onStop. The override tells the receiver whether
     * the news screen is the one currently shown.
     */
    private OpenFileReceiver openFile = new OpenFileReceiver(this) {
        @Override
        public boolean getViendo()
        {
            return currentFrame.equals(MenuType.NOVEDADES);
        }
    };

    /**
     * Index of the highlighted drawer row. MenuMainAdapter.getView compares it with each row
     * position. getFragment, selectItem, switchContent, the click listener and the search-row
     * cancel handler all rewrite it.
     */
    private int mItemSelected = 0;
    /**
     * Static, so it outlives the activity instance and is replaced each time createAdapter builds
     * a profile row. mSyncReceiver reads its userID to refresh the profile picture.
     */
    private static MenuMainItem menu_res_user_profile; //Item del perfil de usuario en el menu lateral

    /**
     * Search-result rows are not part of the base menu. switchContent inserts them when a search
     * is active, and the cancel icon in getView removes them. Identity comparisons (!= and ==) on
     * these fields tell whether a row is already in place.
     */
    private MenuMainItem menu_res_activity = new MenuMainItem(MenuType.SEARCH_RESULT_ACTIVITY, R.string.buttonResultSearchActivity, R.drawable.ic_action_busqueda_actividades);
    private MenuMainItem menu_res_incidence = new MenuMainItem(MenuType.SEARCH_RESULT_INCIDENCIAS, R.string.buttonResultSearchIncidence, R.drawable.ic_action_busqueda_incidencias);

    /**
     * Set when the logout dialog is built and cleared by its buttons. onSaveInstanceState saves it
     * only if the dialog is also still showing.
     */
    private boolean mShowingLogoutDialog = false;
    private AlertDialog mLogoutDialog = null; //Variable para poder dejar persistente el diálogo cuando se acaba el ciclo de vida de la actividad

    /**
     * True from createErrorDialog until its button is pressed. While it is set, onResume does not
     * register mSyncReceiver and onDestroy does not unregister it.
     */
    private boolean mShowingDialogError;
    private AlertDialog dialogError;
    private static final String SHOW_SYNC_ERROR_DIALOG = "SHOW_SYNC_ERROR_DIALOG";

    /**
     * Pairs with the registerReceiver call in onStart, so openFile receives broadcasts only while
     * the activity is visible.
     */
    public void onStop() {
        unregisterReceiver(openFile);
        super.onStop();
    }

    /**
     * Builds the screen: the tablet redirect, the login check, and the upgrade, seeding and
     * service start for users already logged in. It then creates the drawer, the refresh listener
     * and the first fragment, and applies the clean-up extras from the intent.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        // On a tablet the start hands over to PrincipalViewTablet, which logs in and syncs itself.
        if (getResources().getBoolean(R.bool.is_tablet))
        {
            startActivity(new Intent(this, PrincipalViewTablet.class));
            finish();
            return;
        }

        SharedPreferences sharedPreferences = getSharedPreferences(
                getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

        // When not logged in, the login screen is opened for a result, but the rest of onCreate
        // still runs and builds the drawer without a profile row.
        boolean logged = sharedPreferences.getBoolean(getString(R.string.logged), false);
        if (!logged)
        {
            Log.i(TAG, "Usuario no esta logueado. Hacemos que se loguee.");
            Intent i = new Intent(this, ActivityLogin.class);
            i.putExtra(getString(R.string.login_request), "true");
            startActivityForResult(i, RC_MUST_LOGIN);
        } else
        {
            try
            {
                // The stored version defaults to 0, so on a first run any real versionCode is
                // higher. For example, a stored 0 against versionCode 12 runs checkEntityIntegrity
                // once and stores 12; the next start compares 12 with 12 and skips it.
                int lastVersionUsed = sharedPreferences.getInt(getString(R.string.last_version_number), 0);
                int currentVersion = (getPackageManager().getPackageInfo(getPackageName(),
                        0)).versionCode;
                if (currentVersion > lastVersionUsed)
                {
                    EPCTrackerSQLiteHelper.checkEntityIntegrity(this);
                    sharedPreferences.edit().putInt(getString(R.string.last_version_number),
                            (getPackageManager().getPackageInfo(getPackageName(),
                                    0)).versionCode).apply();
                }
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            // Seeding and the progress dialog happen only during the first-sync phase and never in
            // offline mode. Without a connection, only a toast appears and no dialog is built.
            if (sharedPreferences.getBoolean(getString(R.string.principalview_dialog_update), true)
                    && !sharedPreferences.getBoolean(getString(R.string.modo_offline), false))
            {
                storeDBValues(this);
                ConnectionDetector cd = new ConnectionDetector(this);
                if (cd.isConnectingToInternet())
                {
                    createDialog();
                } else
                {
                    Toast.makeText(this, R.string.toast_no_conexion_internet, Toast.LENGTH_LONG).show();
                }
            }

            EPCTrackerUtils.applySingleCriticalDBUpdates(this);

            // Lanzamos el servicio para que cargue el login XMPP si se debe lanzar por activarlo desde fuera de la applicación
            if (savedInstanceState == null && getIntent().getExtras() != null
                    && getIntent().getExtras().getBoolean(getString(R.string.launch_service), false))
            {
                Intent loginXMPP = new Intent(this, XMPPService.class);

                loginXMPP.setAction(getString(R.string.bootAction));
                loginXMPP.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(loginXMPP);

                TalkSmackAPI.refreshConnectionTime();

                EPCTrackerServiceHelper.getInstance(this).getAllSync();
            } else if (getIntent().getExtras() != null
                    && !getIntent().getExtras().getBoolean(getString(R.string.launch_service), false)) {
                // Any other launch with extras scans the running services and starts XMPP and a
                // full sync only if XMPPService is not among them. A launch with no extras does
                // neither.
                ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

                boolean serviceRunning = false;
                // The loop compares class names and keeps scanning after a match; one match is
                // enough to set the flag.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
                {
                    if (service.service.getClassName().equals(XMPPService.class.getName()))
                    {
                        serviceRunning = true;
                    }
                }
                if (!serviceRunning)
                {
                    Intent loginXMPP = new Intent(this, XMPPService.class);

                    loginXMPP.setAction(getString(R.string.bootAction));
                    loginXMPP.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(loginXMPP);
                    EPCTrackerServiceHelper.getInstance(this).getAllSync();

                    TalkSmackAPI.refreshConnectionTime();

                }
            }

        }

        // Rebuilt on every onCreate. getFragment reads these strings as fragment-manager tags, and
        // these are the same tags fragments restored after recreation carry, so they are found
        // again instead of being duplicated.
        tags = new String[]{
                "USER_PROFILE_TAG",
                "NOVEDADES_TAG",
                "PROJECT_TAG",
                "ACLIST_TAG",
                "INCLIST_TAG",
                "COST_LIST_TAG",
                "SERCH_RESUL_ACT_TAG",
                "SERCH_RESUL_INC_TAG",
                "SETTINGS_TAG"};

        setContentView(R.layout.content_frame);

        // This intent value is only provisional; it is overwritten further down from the saved
        // state or from the starting MenuType.
        mItemSelected = getIntent().getIntExtra(getString(R.string.ItemSelectedMenuMain), 0);

        mDLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The shadow is drawn on the START edge, the side the drawer list is attached to.
        mDLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);//Hace el efecto de sombra
        mDLayout.setFocusableInTouchMode(false);

        mDList = (ListView) findViewById(R.id.left_drawer);
        // switchContent later unwraps getAdapter() as a HeaderViewListAdapter. ListView returns
        // one when the list has header or footer views, so this adapter has to end up wrapped that
        // way.
        mDList.setAdapter(createAdapter(savedInstanceState));
        mDList.setOnItemClickListener(new DrawerItemClickListener());

        if (getActionBar() != null)
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }

        // Opening or closing the drawer asks for the options menu to be rebuilt.
        mDToggle = new ActionBarDrawerToggle(this, mDLayout, R.drawable.ic_drawer, R.string.open, R.string.close) {

            public void onDrawerClosed(View view)
            {
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView)
            {
                invalidateOptionsMenu();
            }
        };

        // Init up the drawer layout
        mDLayout.setDrawerListener(mDToggle);

        // Restores the flag before the refresh listener is attached, so a refresh still running
        // when the activity was recreated is not registered twice.
        if (savedInstanceState != null) {
            // Lo usamos para ver si estamos haciendo un refresh
            mRefreshedRegistered = savedInstanceState.getBoolean(getString(R.string.pull_to_refreshed_sync));
        }

        if (mDList instanceof PullToRefreshListView)
        {
            ((PullToRefreshListView) mDList).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                public void onRefresh()
                {
                    // The filter uses the same action and priority as the one in onResume.
                    IntentFilter syncFilter = new IntentFilter();
                    syncFilter.addAction(EPCTrackerServiceHelper.ACTION_ALL_SYNC_PROGRESS);
                    syncFilter.setPriority(100);
                    // The receiver and the XMPP relogin are set up only when no refresh is already
                    // being tracked, so pulling twice does not register the receiver twice. A full
                    // sync is still requested on every pull.
                    if (!mRefreshedRegistered)
                    {
                        registerReceiver(mSyncReceiverPullToRefres, syncFilter);
                        Intent loginXMPP = new Intent(PrincipalView.this, XMPPService.class);
                        loginXMPP.setAction(getString(R.string.bootAction));
                        loginXMPP.putExtra(getString(R.string.actionXMPP), "check_and_relogin");
                        loginXMPP.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startService(loginXMPP);
                    }
                    EPCTrackerServiceHelper.getInstance(PrincipalView.this).getAllSync();

                    mRefreshedRegistered = true;

                }
            });
        }

        // A null value here means the intent did not name a starting screen, and the news screen
        // is used.
        String lastC = null;

        boolean eraseEliminatedInc = false;
        boolean eraseEliminatedAct = false;
        if (getIntent().getExtras() != null)
        {
            Bundle b = getIntent().getExtras();
            lastC = b.getString(INIT_FRAGMENT);

            // hasExtra is checked first so that an extra that is missing and one that is set to
            // false both leave the flag false.
            if (getIntent().hasExtra(CLEAN_ERASED_INCIDENCES_EXTRA)) {
                eraseEliminatedInc = b.getBoolean(CLEAN_ERASED_INCIDENCES_EXTRA);
            }
            if (getIntent().hasExtra(CLEAN_ERASED_ACTIVITIES_EXTRA)) {
                eraseEliminatedAct = b.getBoolean(CLEAN_ERASED_ACTIVITIES_EXTRA);
            }
        }

        MenuType initPos;
        if (lastC == null)
        {
            initPos = MenuType.NOVEDADES;
        } else
        {
            // The string comes from INIT_FRAGMENT, which onDestroy fills with currentFrame.name().
            initPos = MenuType.valueOf(lastC);
        }

        // Shows the starting fragment before mItemSelected and currentFrame are finalised below.
        // On a fresh start, selecting NOVEDADES leaves mItemSelected at NOVEDADES.ordinal().
        switchContent(initPos);

        if (savedInstanceState != null) {
            // After recreation, the saved row index wins over the one switchContent just set,
            // because search rows inserted earlier can shift row indexes away from enum ordinals.
            mItemSelected = savedInstanceState.getInt(getString(R.string.ItemSelectedMenuMain));
            currentFrame = initPos;
        } else {
            mItemSelected = initPos.ordinal();
            currentFrame = initPos;

            // Runs only on a fresh start, so a rotation does not repeat the database update.
            if (eraseEliminatedInc) {
                // Hacemos los cambios necesarios para que se sincronice en el siguiente sync todo (en caso de que se borraran incidencias)
                ContentValues cvUpdate = new ContentValues();
                // FLAGACTUALIZADO is written as the string "0"; only rows whose FLAGBORRADO equals
                // "1" are touched.
                cvUpdate.put("FLAGACTUALIZADO", "0");

                String selectionUpdateInc = "INCIDENCIA.FLAGBORRADO = ?";
                String[] selectionArgsUpdateInc = {"1"};
                getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, cvUpdate,
                        selectionUpdateInc, selectionArgsUpdateInc);
            }

            if (eraseEliminatedAct) {
                String selectionUpdateAct = "ACTIVIDAD.FLAGBORRADO = ?";
                String[] selectionArgsUpdateAct = {"1"};

                // Hacemos los cambios necesarios para que se sincronice en el siguiente sync todo (en caso de que se borraran actividades)
                ContentValues ca  = new ContentValues();
                ca.put("FLAGACTUALIZADO", "0");

                getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,ca,
                        selectionUpdateAct, selectionArgsUpdateAct);
            }
        }

        // Sets alarm_set to true on first use. Logout writes it back to false.
        if (!sharedPreferences.getBoolean(getString(R.string.alarm_set), false)) {
            sharedPreferences.edit().putBoolean(getString(R.string.alarm_set), true).apply();
        }

    }

    /**
     * Each dialog flag is saved only if its dialog is actually showing. A dialog closed by an
     * outside touch therefore does not come back after recreation.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle state)
    {
        state.putBoolean(getString(R.string.show_logout_dialog), (mShowingLogoutDialog && mLogoutDialog != null && mLogoutDialog.isShowing()));
        state.putBoolean(SHOW_SYNC_ERROR_DIALOG, (mShowingDialogError && dialogError != null && dialogError.isShowing()));
        state.putInt(getString(R.string.ItemSelectedMenuMain), mItemSelected);
        state.putBoolean(getString(R.string.pull_to_refreshed_sync), mRefreshedRegistered);
        state.putBoolean(ERROR_DURING_DIALOG, mErrorDuringDialog);

        //No guardamos el fragmento. El gestor de fragmentos de android lo guarda todo automaticamente
        super.onSaveInstanceState(state);
    }

    /**
     * While the first sync is pending, this listens for progress and builds or updates the dialog
     * from the stored progress. It also restores the pull-to-refresh spinner and its receiver, and
     * deletes confirmed documents when that setting is on.
     */
    protected void onResume()
    {
        Log.d(TAG, "onResume");
        final SharedPreferences pref = getSharedPreferences(
                getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

        boolean justLoggedIn = pref.getBoolean(getString(R.string.principalview_dialog_update), true);
        // mSyncReceiver is not registered while the sync error dialog is open, since that dialog
        // leads to logout anyway.
        if (justLoggedIn && !mShowingDialogError)
        {
            IntentFilter syncFilter = new IntentFilter();
            syncFilter.addAction(EPCTrackerServiceHelper.ACTION_ALL_SYNC_PROGRESS);
            syncFilter.setPriority(100);
            registerReceiver(mSyncReceiver, syncFilter);
            mSyncReceiverRegistered = true;

            // A default of -1 means no progress has been stored. A dialog is built only for 0 to
            // 99. For example, 40 builds one and sets it to 40, -1 builds none, and 100 closes an
            // existing one.
            int progress = pref.getInt(getString(R.string.all_sync_progress), -1);
            if (dialog == null && progress < 100 && progress >= 0)
            {
                createDialog();
            }

            if (dialog != null)
            {
                if (progress >= 100)
                {
                    dialog.dismiss();
                    dialog = null;
                } else
                {

                    dialog.setProgress(progress);
                }
            }
        }

        // allsync_pulltorefresh marks a refresh started elsewhere. The casts below assume the
        // drawer list is a PullToRefreshListView.
        if (pref.getBoolean(getString(R.string.allsync_pulltorefresh), false))
        {
            ((PullToRefreshListView) mDList).prepareForRefresh();
            mRefreshedRegistered = true;
        } else
        {
            ((PullToRefreshListView) mDList).onRefreshComplete();
        }

        // Registers again after onPause dropped the receiver. The delayed check ends the spinner
        // after 5000 ms if the preference no longer reports a refresh, in case the completion
        // broadcast came while the activity was paused.
        if (mRefreshedRegistered)
        {
            IntentFilter syncFilter = new IntentFilter();
            syncFilter.addAction(EPCTrackerServiceHelper.ACTION_ALL_SYNC_PROGRESS);
            syncFilter.setPriority(100);
            registerReceiver(mSyncReceiverPullToRefres, syncFilter);

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run()
                {
                    if (!pref.getBoolean(getString(R.string.allsync_pulltorefresh), false))
                    {
                        ((PullToRefreshListView) mDList).onRefreshComplete();
                    }
                }
            }, 5000);
        } else
        {
            ((PullToRefreshListView) mDList).onRefreshComplete();
        }

        // This setting lives in the default shared preferences, not in the PREFERENCES_EPCTRACKER
        // file used elsewhere in this class.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (sp.getBoolean("pref_auto_delete_files", false))
        {
            DocumentUtils.removeAllConfirmedDocuments(this);
        }

        super.onResume();
    }

    /**
     * Only the pull-to-refresh receiver is dropped here; mRefreshedRegistered stays true so
     * onResume registers it again.
     */
    protected void onPause()
    {
        Log.d(TAG, "onPause");
        if (mRefreshedRegistered)
        {
            unregisterReceiver(mSyncReceiverPullToRefres);
        }
        super.onPause();
    }

    /**
     * Returns the fragment already held under the tag for pos and refreshes it, or creates a new
     * one when none exists. Either way it sets currentFrame, mCurrentTag and mItemSelected to this
     * type's ordinal; selectItem then replaces mItemSelected with the real row index.
     */
    private Fragment getFragment(MenuType pos)
    {
        Log.d(TAG, "getFragment = " + pos.ordinal() + tags[pos.ordinal()]);

        Fragment frg = getFragmentManager().findFragmentByTag(tags[pos.ordinal()]); // Restore the fragment
        mItemSelected = pos.ordinal();

        if (frg == null)
        {
            Log.v(TAG, "FRAGMENT NULL");
            // Each case pairs a fragment class with the same tag string used in tags[].
            switch (pos)
            {
                case USER_PROFILE:
                    frg = Fragment.instantiate(this, UserDetailsFragment.class.getName());
                    mCurrentTag = "USER_PROFILE_TAG";
                    break;
                case NOVEDADES:
                    frg = Fragment.instantiate(this, NewsFragment.class.getName());
                    mCurrentTag = "NOVEDADES_TAG";
                    break;
                case PROJECT_LIST:
                    frg = Fragment.instantiate(this, ProjectListFragment.class.getName());
                    mCurrentTag = "PROJECT_TAG";
                    break;
                case LIST_ACTIVITY:
                    frg = Fragment.instantiate(this, ActivityListFragment.class.getName());
                    mCurrentTag = "ACLIST_TAG";
                    break;
                case LIST_INCIDENCE:
                    frg = Fragment.instantiate(this, IncidenceListFragment.class.getName());
                    mCurrentTag = "INCLIST_TAG";
                    break;
                case SEARCH_RESULT_ACTIVITY:
                    frg = Fragment.instantiate(this, ResultSearchActivityListFragment.class.getName());
                    mCurrentTag = "SERCH_RESUL_ACT_TAG";
                    break;
                case SEARCH_RESULT_INCIDENCIAS:
                    frg = Fragment.instantiate(this, ResultSearchIncidenceListFragment.class.getName());
                    mCurrentTag = "SERCH_RESUL_INC_TAG";
                    break;
                case COST_PART_LISTS:
                    frg = Fragment.instantiate(this, WorkOrderListFragment.class.getName());
                    mCurrentTag = "COST_LIST_TAG";
                    break;
                case SETTINGS:
                    frg = Fragment.instantiate(this, PreferencesApplication.class.getName());
                    mCurrentTag = "SETTINGS_TAG";
                    break;
                // An unlisted type, LOGOUT for example, leaves frg null; selectItem then only logs
                // a warning.
                default:
                    Log.e(TAG, "Numero de fragment invalido!!");
                    break;
            }
            // For the listed cases, this writes back the same string tags[] already held, so the
            // lookup key and the transaction tag stay equal.
            tags[pos.ordinal()] = mCurrentTag;
        } else
        {
            Log.v(TAG, "FRAGMENT FINDBYTAG");
            // Existing fragments get their data reloaded before being shown again. A reused news
            // or profile fragment is shown as it is.
            if (frg instanceof ActivityListFragment)
            {
                ((ActivityListFragment) frg).refresh(this);
            } else if (frg instanceof IncidenceListFragment)
            {
                ((IncidenceListFragment) frg).refresh(this);
            } else if (frg instanceof ResultSearchActivityListFragment)
            {
                ((ResultSearchActivityListFragment) frg).refresh(this);
            } else if (frg instanceof ResultSearchIncidenceListFragment)
            {
                ((ResultSearchIncidenceListFragment) frg).refresh(this);
            } else if (frg instanceof PreferencesApplication)
            {
                ((PreferencesApplication) frg).refresh();
            } else if (frg instanceof ProjectListFragment)
            {
                ((ProjectListFragment) frg).refresh(this);
            } else if (frg instanceof WorkOrderListFragment) {
                ((WorkOrderListFragment) frg).refresh(this);
            }

        }
        currentFrame = pos;
        mCurrentTag = tags[pos.ordinal()];
        return frg;
    }

    /**
     * Before selecting pos, this makes sure the search-result rows are in the drawer when pos is a
     * search type or the intent still flags an active search. posToSet becomes the row index of
     * the inserted incidence row when that differs from the enum ordinal.
     */
    public void switchContent(MenuType pos)
    {
        Intent intent = getIntent();
        int posToSet = pos.ordinal();

        MenuMainAdapter ma1;
        MenuMainItem itemm;

        // Initialize Search - Activity
        if (pos.equals(MenuType.SEARCH_RESULT_ACTIVITY) ||
                intent.getBooleanExtra(ResultSearchActivityListFragment.IS_SEARCH_ACTIVITY, false))
        {
            // Sacamos el wrapedAdapter de la lista para poder editarlo
            ma1 = (MenuMainAdapter) ((HeaderViewListAdapter) mDList.getAdapter()).getWrappedAdapter();
            // Sacamos el item si es necesario
            itemm = ma1.getItem(MenuType.SEARCH_RESULT_ACTIVITY.ordinal());

            // Rows are compared by identity. The activity search row is inserted at its ordinal
            // only when a different item sits there, and the rows after it move down by one.
            if (itemm != menu_res_activity)
            {
                // Al añadir uno movemos el resto
                ma1.insert(menu_res_activity, MenuType.SEARCH_RESULT_ACTIVITY.ordinal());
                ma1.notifyDataSetChanged();

            }
        }

        // Initialize Search - Incidence
        if (pos.equals(MenuType.SEARCH_RESULT_INCIDENCIAS) ||
                intent.getBooleanExtra(ResultSearchIncidenceListFragment.IS_SEARCH_INCIDENCE, false))
        {
            // Sacamos el wrapedAdapter de la lista para poder editarlo
            ma1 = (MenuMainAdapter) ((HeaderViewListAdapter) mDList.getAdapter()).getWrappedAdapter();

            // The incidence row may sit at its own ordinal or, when there is no activity search
            // row, at the activity slot. It is inserted only when it is at neither.
            if (ma1.getItem(MenuType.SEARCH_RESULT_INCIDENCIAS.ordinal()) != menu_res_incidence &&
                    ma1.getItem(MenuType.SEARCH_RESULT_ACTIVITY.ordinal()) != menu_res_incidence)
            {
                // For example, with the activity search row already at its slot, the incidence row
                // goes in right after it at SEARCH_RESULT_INCIDENCIAS.ordinal(). Without it, the
                // incidence row takes the activity slot, and that index becomes the highlighted
                // row.
                int idPos = MenuType.SEARCH_RESULT_ACTIVITY.ordinal();

                if (ma1.getItem(MenuType.SEARCH_RESULT_ACTIVITY.ordinal()) == menu_res_activity)
                {
                    idPos = MenuType.SEARCH_RESULT_INCIDENCIAS.ordinal();
                }
                posToSet = idPos;

                ma1.insert(menu_res_incidence, idPos);
                ma1.notifyDataSetChanged();
            } else if (ma1.getItem(MenuType.SEARCH_RESULT_ACTIVITY.ordinal()) == menu_res_incidence)
            {
                posToSet = MenuType.SEARCH_RESULT_ACTIVITY.ordinal();
            }

        }
        mItemSelected = posToSet;
        // pos picks the fragment, while mItemSelected picks the highlighted row; the two differ
        // when search rows shift the indexes.
        selectItem(pos, mItemSelected);
    }

    /**
     * Back never pops the fragment back stack here. With the drawer closed it opens the drawer,
     * and with the drawer open it finishes the activity.
     */
    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (mDLayout.isDrawerOpen(mDList))
            {
                finish();
                return true;
            } else
            {
                mDLayout.openDrawer(mDList);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    protected void onStart()
    {
        Log.d(TAG, "onStart");
        // createDialog only builds the dialog. It appears here after each start while progress is
        // below 100.
        if (dialog != null && dialog.getProgress() < 100)
        {
            dialog.show();
        }

        // Pairs with unregisterReceiver in onStop.
        registerReceiver(openFile, OpenFileReceiver.FILTRO_OPENFILE_RECEIVER);

        super.onStart();
    }

    /**
     * Builds a progress dialog from 0 to 100 that back and outside touches cannot close. It is not
     * shown here; callers show it or rely on onStart.
     */
    private void createDialog()
    {
        dialog = new ProgressDialog(this, R.style.Theme_Transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setMax(100);
        dialog.setMessage(getString(R.string.syncroniced_broadcast_dialog));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

    }

    /**
     * Inserts fixed rows into the project, activity and incidence status tables: one Spanish and
     * one English row per status, with explicit _id values. What a second insert with the same _id
     * does depends on the content provider. The method is static and needs only a Context for the
     * content resolver.
     */
    public static void storeDBValues(Context cntx) {
        //INSERTAR LOS VALORES DE LAS TABLAS EN LA BD LOCAL POR SI EL USUARIO LAS QUIERE USAR MÁS ADELANTE
        //tabla proyecto_estados
        ContentValues cv = new ContentValues();
        // For the project and activity rows, _id equals 2 × (_idstatus − 1), plus 1 for English.
        // For example, project status 3 gives _id 4 in Spanish and 5 in English.
        cv.put("_id", 0);
        cv.put("DESCESTADO", "Proyecto sin comenzar");
        cv.put("NAMEPROJECTESTADO", "Sin comenzar");
        cv.put("_idstatus", 1);
        cv.put("language", "espanol");
        cv.put("DIRTY", 0);
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PROJECT_STATUS, cv);

        cv.clear();
        cv.put("_id", 1);
        cv.put("DESCESTADO", "The project has not started");
        cv.put("NAMEPROJECTESTADO", "Not started");
        cv.put("_idstatus", 1);
        cv.put("language", "English");
        cv.put("DIRTY", 0);
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PROJECT_STATUS, cv);

        cv.clear();
        cv.put("_id", 2);
        cv.put("DESCESTADO", "Proyecto en curso");
        cv.put("NAMEPROJECTESTADO", "En curso");
        cv.put("_idstatus", 2);
        cv.put("language", "espanol");
        cv.put("DIRTY", 0);
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PROJECT_STATUS, cv);

        cv.clear();
        cv.put("_id", 3);
        cv.put("DESCESTADO", "Project started but not finished");
        cv.put("NAMEPROJECTESTADO", "On course");
        cv.put("_idstatus", 2);
        cv.put("language", "English");
        cv.put("DIRTY", 0);
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PROJECT_STATUS, cv);

        cv.clear();
        cv.put("_id", 4);
        cv.put("DESCESTADO", "Proyecto cerrado");
        cv.put("NAMEPROJECTESTADO", "Cerrado");
        cv.put("_idstatus", 3);
        cv.put("language", "espanol");
        cv.put("DIRTY", 0);
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PROJECT_STATUS, cv);

        cv.clear();
        cv.put("_id", 5);
        cv.put("DESCESTADO", "Project closed");
        cv.put("NAMEPROJECTESTADO", "Closed");
        cv.put("_idstatus", 3);
        cv.put("language", "English");
        cv.put("DIRTY", 0);
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PROJECT_STATUS, cv);
        // The values are cleared before each insert so that no column from the previous row or
        // table is carried into the next one.
        cv.clear();


        //tabla actividad_estados
        //espanol
        cv.put("_idstatus", 1);
        cv.put("_id", 0);
        cv.put("language", "espanol");
        cv.put("DESCESTADOACTIVIDAD", "Asignada");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, cv);
        cv.clear();
        //english
        cv.put("_idstatus", 1);
        cv.put("_id", 1);
        cv.put("language", "English");
        cv.put("DESCESTADOACTIVIDAD", "Assigned");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, cv);
        cv.clear();
        //espanol
        cv.put("_idstatus", 2);
        cv.put("_id", 2);
        cv.put("language", "espanol");
        cv.put("DESCESTADOACTIVIDAD", "Con Incidencia");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, cv);
        cv.clear();
        //english
        cv.put("_idstatus", 2);
        cv.put("_id", 3);
        cv.put("language", "English");
        cv.put("DESCESTADOACTIVIDAD", "With incident");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, cv);
        cv.clear();
        //espanol
        cv.put("_idstatus", 3);
        cv.put("_id", 4);
        cv.put("language", "espanol");
        cv.put("DESCESTADOACTIVIDAD", "En curso");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, cv);
        cv.clear();
        //english
        cv.put("_idstatus", 3);
        cv.put("_id", 5);
        cv.put("language", "English");
        cv.put("DESCESTADOACTIVIDAD", "On course");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, cv);
        cv.clear();
        //espanol
        cv.put("_idstatus", 4);
        cv.put("_id", 6);
        cv.put("language", "espanol");
        cv.put("DESCESTADOACTIVIDAD", "Pausada");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, cv);
        cv.clear();
        //english
        cv.put("_idstatus", 4);
        cv.put("_id", 7);
        cv.put("language", "English");
        cv.put("DESCESTADOACTIVIDAD", "Paused");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, cv);
        cv.clear();
        //espanol
        cv.put("_idstatus", 5);
        cv.put("_id", 8);
        cv.put("language", "espanol");
        cv.put("DESCESTADOACTIVIDAD", "Completada");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, cv);
        cv.clear();
        //english
        cv.put("_idstatus", 5);
        cv.put("_id", 9);
        cv.put("language", "English");
        cv.put("DESCESTADOACTIVIDAD", "Completed");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, cv);
        cv.clear();
        //espanol
        cv.put("_idstatus", 6);
        cv.put("_id", 10);
        cv.put("language", "espanol");
        cv.put("DESCESTADOACTIVIDAD", "Cancelada");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, cv);
        cv.clear();
        //english
        cv.put("_idstatus", 6);
        cv.put("_id", 11);
        cv.put("language", "English");
        cv.put("DESCESTADOACTIVIDAD", "Cancelled");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, cv);
        cv.clear();
        //espanol
        cv.put("_idstatus", 7);
        cv.put("_id", 12);
        cv.put("language", "espanol");
        cv.put("DESCESTADOACTIVIDAD", "Cerrada");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, cv);
        cv.clear();
        //english
        cv.put("_idstatus", 7);
        cv.put("_id", 13);
        cv.put("language", "English");
        cv.put("DESCESTADOACTIVIDAD", "Closed");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, cv);
        cv.clear();
        //espanol
        cv.put("_idstatus", 8);
        cv.put("_id", 14);
        cv.put("language", "espanol");
        cv.put("DESCESTADOACTIVIDAD", "Abierta");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, cv);
        cv.clear();
        //english
        cv.put("_idstatus", 8);
        cv.put("_id", 15);
        cv.put("language", "English");
        cv.put("DESCESTADOACTIVIDAD", "Open");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, cv);
        cv.clear();


        //tabla incidencia_estados
        //spanish
        cv.put("_idstatus", 1);
        cv.put("_id", 0);
        cv.put("language", "espanol");
        cv.put("DESCESTADO", "Abierta");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, cv);
        cv.clear();
        //english
        cv.put("_idstatus", 1);
        cv.put("_id", 1);
        cv.put("language", "English");
        cv.put("DESCESTADO", "Open");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, cv);
        cv.clear();
        //espanol
        cv.put("_idstatus", 2);
        cv.put("_id", 2);
        cv.put("language", "espanol");
        cv.put("DESCESTADO", "Asignada");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, cv);
        cv.clear();
        //english
        cv.put("_idstatus", 2);
        cv.put("_id", 3);
        cv.put("language", "English");
        cv.put("DESCESTADO", "Assigned");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, cv);
        cv.clear();
        //espanol
        cv.put("_idstatus", 3);
        cv.put("_id", 4);
        cv.put("language", "espanol");
        cv.put("DESCESTADO", "Completada");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, cv);
        cv.clear();
        //english
        cv.put("_idstatus", 3);
        cv.put("_id", 5);
        cv.put("language", "English");
        cv.put("DESCESTADO", "Completed");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, cv);
        cv.clear();
        //espanol
        cv.put("_idstatus", 4);
        cv.put("_id", 6);
        cv.put("language", "espanol");
        cv.put("DESCESTADO", "Cerrada");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, cv);
        cv.clear();
        //english
        cv.put("_idstatus", 4);
        cv.put("_id", 7);
        cv.put("language", "English");
        cv.put("DESCESTADO", "Closed");
        cntx.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS, cv);
        cv.clear();

    }

    /**
     * Handles the login screen's return. A cancel closes this screen. A success repeats the
     * logged-in work from onCreate: drawer rebuild, seeding, progress dialog, version check, XMPP
     * start and full sync.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        if (requestCode == RC_MUST_LOGIN)
        {
            SharedPreferences sharedPreferences = getSharedPreferences(
                    getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

            if (resultCode == Activity.RESULT_CANCELED)
            {
                finish();
            } else if (resultCode == Activity.RESULT_OK)
            {
                // The drawer was built before the log-in stored the user: build it again with the profile row.
                mDList.setAdapter(createAdapter(null));
                // Unlike onCreate, this path shows the dialog at once after building it.
                if (sharedPreferences.getBoolean(getString(R.string.principalview_dialog_update), true) && !sharedPreferences.getBoolean(getString(R.string.modo_offline), false))
                {
                    storeDBValues(this);
                    ConnectionDetector cd = new ConnectionDetector(this);
                    if (cd.isConnectingToInternet())
                    {
                        createDialog();
                        dialog.show();
                    } else
                    {
                        Toast.makeText(this, R.string.toast_no_conexion_internet, Toast.LENGTH_LONG).show();
                    }
                }

                try
                {
                    int lastVersionUsed = sharedPreferences.getInt(getString(R.string.last_version_number), 0);
                    int currentVersion = (getPackageManager().getPackageInfo(getPackageName(),
                            0)).versionCode;
                    // Same version comparison as in onCreate. Whichever path runs first stores the
                    // new versionCode, so the integrity check runs once per upgrade.
                    if (currentVersion > lastVersionUsed)
                    {
                        EPCTrackerSQLiteHelper.checkEntityIntegrity(this);
                        sharedPreferences.edit().putInt(getString(R.string.last_version_number),
                                (getPackageManager().getPackageInfo(getPackageName(),
                                        0)).versionCode).apply();

                    }
                } catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }

                // Lanzamos el servicio XMPP para que se loguee
                Intent loginXMPP = new Intent(this, XMPPService.class);
                loginXMPP.setAction(getString(R.string.bootAction));
                loginXMPP.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(loginXMPP);

                TalkSmackAPI.refreshConnectionTime();

                //Lanzamos la sincronizacion para que se sincronicen todos con todos si justamente acabamos de loguearnos
                EPCTrackerServiceHelper.getInstance(this).getAllSync();
            }
        }
        // Other request codes pass straight to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        Log.v(TAG, "onCreateOptionsMenu");
        // The options menu comes from R.menu.main; the drawer toggle's open and close callbacks
        // rebuild it.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle consumes the home button press to open or close the drawer; other
        // items go to the superclass.
        if (mDToggle.onOptionsItemSelected(item))
        {
            return true;
        } else
        {
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Resolves the fragment for position and swaps it into content_frame with a fade, adding the
     * swap to the back stack. itemRealSelected replaces the ordinal getFragment stored, because
     * drawer rows can be shifted by the profile and search rows.
     */
    private void selectItem(MenuType position, int itemRealSelected)
    {
        Fragment fragment = getFragment(position);
        if (fragment != null)
        {
            mItemSelected = itemRealSelected;
            // invalidateViews redraws the rows so the new highlight shows. restorePosition assumes
            // the drawer list is a PullToRefreshListView.
            mDList.invalidateViews();
            ((PullToRefreshListView) mDList).restorePosition();
            // commitAllowingStateLoss lets the commit go through even after state has been saved,
            // but then the swap is not in the saved state.
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment, mCurrentTag)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else
        {
            Log.w(TAG, "ENDFRAGMENT ES NULO CON POSITION = " + position.toString());
        }
    }

    /**
     * Runs after onCreate restored the drawer, so the toggle icon can match the drawer state. The
     * saved error flag and the dialogs marked as showing are restored here.
     */
    protected void onPostCreate(Bundle state) {
        super.onPostCreate(state);
        mDToggle.syncState();
        if (state != null) {
            mErrorDuringDialog = state.getBoolean(ERROR_DURING_DIALOG, false);
            if (state.getBoolean(getString(R.string.show_logout_dialog), false))
            {
                createLogoutDialog();
            }
            if (state.getBoolean(SHOW_SYNC_ERROR_DIALOG, false)) {
                createErrorDialog(this);
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Lets the drawer toggle update itself after a configuration change.
        mDToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the drawer rows in a fixed order, with an optional profile row first and LOGOUT last.
     * The click listener treats the last position as logout, so any new row has to go before
     * LOGOUT.
     */
    private MenuMainAdapter createAdapter(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
            mItemSelected = savedInstanceState.getInt(getString(R.string.ItemSelectedMenuMain));
        MenuMainAdapter ma = new MenuMainAdapter(this);

        Usuario user = UtilUsuario.getUsuario(this);

        if (user != null && user.getUsername() != null)
        {

            // The username is split on dots and every piece after the first is joined without
            // separators. For example, "team.user" gives "user", and "a.b.c" gives "bc". A
            // username without a dot has one piece, so no profile row is added.
            int cont = user.getUsername().split("\\.").length;
            if (user.getUsername().split("\\.").length > 1)
            {
                StringBuilder sTemp = new StringBuilder();
                for (int i = 1; i < cont; i++)
                {
                    sTemp.append(user.getUsername().split("\\.")[i]);
                }
                String usuario = sTemp.toString();

                String user_string = user.getNombre() + " " + user.getApellidos() + " (" + usuario + ")\n";

                // Without a hierarchy the label ends with the newline after the bracketed name and
                // shows no position line.
                if (user.getJerarquia() != null)
                {
                    user_string = user_string + EPCTrackerUtils.getTranslatedPosition(this, user.getJerarquia().getPuesto());
                }
                // Este item es especial: muestra el perfil del usuario
                menu_res_user_profile = new MenuMainItem(MenuType.USER_PROFILE, user_string, user.getIdUsuario().longValue());

                // The profile row uses the string-title constructor, so its tag and iconRes are
                // -1, and getView loads its picture from the contacts provider instead of a
                // resource.
                ma.add(menu_res_user_profile);
            }
        }
        ma.add(new MenuMainItem(MenuType.NOVEDADES, R.string.buttonNovedades, R.drawable.ic_home));

        ma.add(new MenuMainItem(MenuType.PROJECT_LIST, R.string.buttonProject, R.drawable.ic_action_projects));

        ma.add(new MenuMainItem(MenuType.LIST_ACTIVITY, R.string.buttonActivity, R.drawable.ic_book_open_bookmark));

        ma.add(new MenuMainItem(MenuType.LIST_INCIDENCE, R.string.buttonIncident, R.drawable.ic_question));

        ma.add(new MenuMainItem(MenuType.COST_PART_LISTS, R.string.buttonCosts, R.drawable.ic_new_document));

        ma.add(new MenuMainItem(MenuType.SETTINGS, R.string.activity_preferences, R.drawable.epc_tracker_ajustes));

        // LOGOUT is only handled by the click listener, which opens the logout dialog; it never
        // reaches getFragment.
        ma.add(new MenuMainItem(MenuType.LOGOUT, R.string.logout, R.drawable.ic_action_logout));

        return ma;
    }

    /**
     * Builds and shows the logout confirmation. In offline mode without a connection it only says
     * logout is not possible. Otherwise, confirming stops or logs out XMPP, clears notifications,
     * transfers, the contact cache and the sync preferences, and returns to ActivityLogin.
     */
    private void createLogoutDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        SharedPreferences sharedPreferences = getSharedPreferences(
                getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        // The information-only dialog has just an OK button, and the user stays logged in.
        if (sharedPreferences.getBoolean(getString(R.string.modo_offline), false)
                && !new ConnectionDetector(this).isConnectingToInternet()) {
            mShowingLogoutDialog = true;
            builder.setTitle(R.string.message_logout_title);
            builder.setMessage(R.string.message_logout_no_internet);
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.ok, new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mShowingLogoutDialog = false;
                }
            });
        } else {
            mShowingLogoutDialog = true;
            builder.setTitle(R.string.message_logout_title);
            builder.setMessage(R.string.message_logout);
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.no, new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mShowingLogoutDialog = false;
                }
            });
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    mShowingLogoutDialog = false;
                    SharedPreferences sharedPref = PrincipalView.this.getSharedPreferences(
                            getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);

                    ConnectionDetector cd = new ConnectionDetector(PrincipalView.this);

                    // In online mode a connection is needed so that the XMPP logout can reach the
                    // server. Without one, a toast is shown and nothing is changed.
                    if (!sharedPref.getBoolean(getString(R.string.modo_offline), false)
                            && !cd.isConnectingToInternet())
                    {
                        Toast toast = Toast.makeText(PrincipalView.this, R.string.message_logout_no_internet,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // The logged flag is cleared first, so that if the process dies from here on,
                    // the next onCreate sends the user to the login screen.
                    sharedPref.edit().putBoolean(getString(R.string.logged), false).apply();

                    // In offline mode the service is stopped outright. Otherwise it is sent
                    // "stopXMPP" so it can log out from the server itself.
                    if (sharedPref.getBoolean(getString(R.string.modo_offline), false))
                    {  //Si hay modo offline apagamos el servicio globalmente

                        // Paramos el servicio si estabamos usando el modo offline para no cargarmos los recursos con cosas que no vamos a pedir
                        Intent loginXMPP = new Intent(PrincipalView.this, XMPPService.class);
                        loginXMPP.setAction(getString(R.string.bootAction));
                        loginXMPP.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        stopService(loginXMPP);

                    } else
                    {

                        // Hacemos un logout XMPP manualmente para que se informe en el server de que estamos bajados
                        Intent logoutXMPP = new Intent(PrincipalView.this, XMPPService.class);
                        logoutXMPP.setAction(getString(R.string.bootAction));
                        logoutXMPP.putExtra(getString(R.string.actionXMPP), "stopXMPP");
                        logoutXMPP.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startService(logoutXMPP);
                    }

                    // Desactivamos las notificaciones al hacer logout (si había alguna)
                    EPCTrackerNotificationManager.deleteNotification(PrincipalView.this, null, false, EPCTrackerNotificationManager.NotificationType.NOTIFICATION_ALL);

                    // Cuando hacemos logout cancelamos todas las descargas y subidas de documentos en curso
                    DocumentUtils.cancelAllDownloadFiles(PrincipalView.this.getBaseContext());
                    DocumentUtils.cancelAllUploadFiles();

                    // Limpiamos la cache de contactos
                    MyContact.cleanContactCache();

                    //Borramos de las preferencias el progreso de todos los sync
                    sharedPref.edit().remove(getString(R.string.all_sync_progress)).apply();
                    // alarm_set goes back to false, the state onCreate sets to true.
                    sharedPref.edit().putBoolean(getString(R.string.alarm_set), false).apply();

                    Intent i = new Intent(PrincipalView.this, ActivityLogin.class);
                    // CLEAR_TOP clears the activities above an existing login screen instead of
                    // stacking a new one on top of them.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                    // finish only schedules the destruction, so this system logout still runs on
                    // the current instance.
                    EPCTrackerServiceHelper.getInstance(PrincipalView.this).logoutFromSystem();

                }
            });

        }
        // setCanceledOnTouchOutside(true) also makes the dialog cancelable, so an outside touch
        // closes it and the Yes handler does not run.
        mLogoutDialog = builder.create();
        mLogoutDialog.setCanceledOnTouchOutside(true);
        mLogoutDialog.show();
    }

    /**
     * Replaces any open sync-error dialog with a new one whose only button logs out like the
     * online logout path, without the transfer or cache clean-up. While it is open,
     * mShowingDialogError keeps onResume and onDestroy away from mSyncReceiver.
     */
    private void createErrorDialog(final Context context) {
        mShowingDialogError = true;
        if (dialogError != null) {
            dialogError.dismiss();
        }
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.app_name);
        b.setMessage(R.string.message_sync_error_msg);
        b.setCancelable(false);

        b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                mShowingDialogError = false;
                SharedPreferences sharedPref = PrincipalView.this.getSharedPreferences(
                        getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
                // The logged flag is cleared, so the next start goes to the login screen.
                sharedPref.edit().putBoolean(getString(R.string.logged), false).apply();

                // Hacemos logout XMPP
                Intent loginXMPP = new Intent(PrincipalView.this, XMPPService.class);
                loginXMPP.setAction(getString(R.string.bootAction));
                loginXMPP.putExtra(getString(R.string.actionXMPP), "stopXMPP");
                loginXMPP.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(loginXMPP);

                // Desactivamos las notificaciones al hacer logout (si había alguna)
                EPCTrackerNotificationManager.deleteNotification(PrincipalView.this, null, false, EPCTrackerNotificationManager.NotificationType.NOTIFICATION_ALL);


                // Borramos de las preferencias donde podemos el progreso de todos los sync
                sharedPref.edit().remove(getString(R.string.all_sync_progress)).apply();

                Intent i = new Intent(PrincipalView.this, ActivityLogin.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();

            }
        });

        dialogError = b.create();
        // Back and outside touches cannot close it; the button is the only way out.
        dialogError.setCanceledOnTouchOutside(false);
        dialogError.show();
    }

    /**
     * Dismisses the open dialogs so their windows are not left on a destroyed activity. It stores
     * the current screen in the launch intent for onCreate, and unregisters mSyncReceiver if it is
     * still listening.
     */
    @Override
    public void onDestroy() {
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
        // Skipped when no screen was chosen, as on the tablet redirect, so nothing is written or
        // unregistered in that case.
        if (i != null && currentFrame != null) {
            i.putExtra(INIT_FRAGMENT, currentFrame.name());
            // Desregistramos el BroadcastReceiver en caso de que aun estuviera en funcionamiento
            if (dialog != null) {
                // cancel closes the progress dialog. A dialog already dismissed by the receiver
                // was set to null, so it is not closed twice.
                dialog.cancel();
            }
            if (mSyncReceiverRegistered && !mShowingDialogError) {
                // mSyncReceiver clears this flag when it unregisters itself on completion, before
                // the error dialog can appear, so a second unregister cannot throw
                // IllegalArgumentException.
                unregisterReceiver(mSyncReceiver);
                mSyncReceiverRegistered = false;
            }
        }
    }
    /**
     * Treats the last list position as LOGOUT and opens the logout dialog. Any other position
     * closes the drawer and selects that row's fragment.
     */
    private class DrawerItemClickListener implements
            ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            //Abrimos un pop-up preguntando. Para cerrar simplemente dejamos de llamar a selectItem()

            if (position != mDList.getAdapter().getCount() - 1)
            {
                mDLayout.closeDrawer(mDList);
                mItemSelected = position;
                // The click position counts the list's header views. Subtracting one gives the row
                // index that getView compares with mItemSelected, which holds when exactly one
                // header comes before the rows.
                selectItem(((MenuMainItem) parent.getItemAtPosition(position)).id, position - 1);

            } else
            {
                //LOGOUT
                createLogoutDialog();
            }
        }
    }

    /**
     * Draws each drawer row with its icon, its title and the highlight. For search-result rows it
     * adds a cancel icon that removes the row and moves the selection.
     */
    private class MenuMainAdapter extends ArrayAdapter<MenuMainItem>
    {

        public MenuMainAdapter(Context context)
        {
            // A resource id of 0 is never used for inflation, because getView inflates
            // menu_row_main itself.
            super(context, 0);

        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent)
        {
            View row = convertView;
            // Recycled rows are reused. Every branch below sets the icon, text, background and,
            // for search rows, the touch handling again, so no state from an earlier row is left
            // behind.
            if (row == null)
            {
                row = LayoutInflater.from(getContext()).inflate(R.layout.menu_row_main, parent,
                        false);
            }

            MenuMainItem m = getItem(position);
            TextView title = (TextView) row.findViewById(R.id.row_title);
            Drawable icon = null;

            // A negative iconRes marks the profile row, whose picture comes from contacts rather
            // than a drawable resource.
            if (m.iconRes < 0)
            {
                // The same dp to pixel conversion as for the other rows. For example, 50 dp at
                // density 3.0 gives 150 px.
                int dimenssionDP = 50;
                Resources resources = PrincipalView.this.getResources();
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimenssionDP, resources.getDisplayMetrics());

                if (m.userID != null)
                {

                    Cursor cursor = null;
                    MyContact.ContactProfile cp = new MyContact.ContactProfile();
                    try
                    {
                        // Finds the raw contact whose SOURCE_ID is the user's id under this app's
                        // account type. Only the first match is used.
                        cursor = PrincipalView.this.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                                null,
                                ContactsContract.RawContacts.SOURCE_ID + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?",
                                new String[]{m.userID, "com.lanlenix.epctrackerapp"},
                                null);

                        if (cursor != null && cursor.moveToNext())
                        {
                            String contactId =
                                    cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                            try
                            {
                                // The larger photo is used when it exists, with the thumbnail URI
                                // as the fallback. The contact id is parsed again on each call.
                                if (ContactUtils.getLargerPhotoUri(PrincipalView.this,
                                        Integer.parseInt(contactId)) != null)
                                {
                                    cp.profile_picture =
                                            ContactUtils.readPhoto(PrincipalView.this,
                                                    ContactUtils.getLargerPhotoUri(
                                                            PrincipalView.this,
                                                            Integer.parseInt(contactId)));
                                } else if (ContactUtils.getPhotoUri(PrincipalView.this, Integer.parseInt(contactId)) != null)
                                {
                                    Uri uri = ContactUtils.getPhotoUri(PrincipalView.this, Integer.parseInt(contactId));
                                    if (uri != null)
                                    {
                                        cp.profile_picture =
                                                ContactUtils.readPhoto(PrincipalView.this, uri);
                                    }
                                }
                                cp.profile_name = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY));

                            } catch (NumberFormatException | FileNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e)
                    {

                    } finally
                    {
                        try
                        {
                            if (cursor != null)
                                cursor.close();
                        } catch (Exception e)
                        {
                        }
                    }
                    // Without a contact photo, the default_profile drawable is used at the same 50
                    // dp size.
                    icon = cp.profile_picture != null ? cp.profile_picture :
                            ContextCompat.getDrawable(PrincipalView.this, R.drawable.default_profile);
                    if (icon != null)
                    {
                        icon.setBounds(0, 0, (int) px, (int) px);
                    }
                    title.setCompoundDrawables(icon, null, null, null);
                } else
                {
                    Log.e(TAG, "m.url_image is NULL");
                    icon = ContextCompat.getDrawable(PrincipalView.this, R.drawable.default_profile);
                    if (icon != null)
                    {
                        icon.setBounds(0, 0, (int) px, (int) px);
                    }
                    title.setCompoundDrawables(icon, null, null, null);
                }
            } else
            {
                icon = ContextCompat.getDrawable(PrincipalView.this, m.iconRes);
                int dimenssionDP = 50;
                Resources resources = PrincipalView.this.getResources();
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimenssionDP, resources.getDisplayMetrics());
                if (icon != null)
                {
                    icon.setBounds(0, 0, (int) px, (int) px);
                }
                title.setCompoundDrawables(icon, null, null, null);
            }
            Log.d(TAG, "m.tag = " + m.tag);

            // A negative tag marks the profile row, which shows its built title string; other rows
            // show their string resource.
            if (m.tag < 0)
            {
                title.setText(m.title);

            } else
            {
                title.setText(m.tag);
            }

            // Only the row at mItemSelected gets the highlight colour; every other row is reset to
            // gris, which clears highlights left on recycled views.
            if (position == mItemSelected)
            {
                title.setBackgroundColor(0xAAA8F9FD);
            } else
            {
                title.setBackgroundColor(getResources().getColor(R.color.gris));
            }

            // Compares the row's MenuType to decide whether this row gets the cancel icon.
            final boolean isIncidenceSearch = m.id.equals(MenuType.SEARCH_RESULT_INCIDENCIAS);
            final boolean isActivitySearch = m.id.equals(MenuType.SEARCH_RESULT_ACTIVITY);

            if (isActivitySearch || isIncidenceSearch) {

                // This call sets the left icon again using its intrinsic size, in place of the
                // bounds set above, and puts the cancel icon on the right.
                title.setCompoundDrawablesWithIntrinsicBounds(icon, null, ContextCompat.getDrawable(PrincipalView.this, R.drawable.ic_action_cancel), null);
                // ListenerDrawable is given the title view; the override handles touches that land
                // on the cancel icon.
                title.setOnTouchListener(new ListenerDrawable(title) {
                    @Override
                    public boolean onDrawableTouch(MotionEvent e) {

                        // The search flag is cleared on the activity's intent, so later
                        // switchContent calls do not insert the row again.
                        Intent myIntent = getIntent();
                        if (isActivitySearch) {
                            // Desactivamos el flag de busqueda de actividades
                            myIntent.putExtra(ResultSearchActivityListFragment.IS_SEARCH_ACTIVITY, false);

                            // Removing the row moves later rows up by one. For example, with the
                            // row at 6 removed and row 7 highlighted, mItemSelected becomes 6.
                            remove(menu_res_activity);

                            // When the removed row was the one showing, the plain activity list
                            // replaces it and its ordinal becomes the highlighted row.
                            if (mItemSelected == position) {
                                switchContent(MenuType.LIST_ACTIVITY);
                                mItemSelected = MenuType.LIST_ACTIVITY.ordinal();
                                mDList.setItemChecked(mItemSelected, true);
                            } else if (mItemSelected > position) {
                                mItemSelected--;
                            }
                        } else {
                            // Desactivamos el flag de busqueda de incidencias
                            myIntent.putExtra(ResultSearchIncidenceListFragment.IS_SEARCH_INCIDENCE, false);

                            remove(menu_res_incidence);

                            // For the incidence row, switchContent sets mItemSelected itself when
                            // the plain incidence list takes over.
                            if (mItemSelected == position) {
                                switchContent(MenuType.LIST_INCIDENCE);
                            } else if (mItemSelected > position) {
                                mItemSelected--;
                            }
                        }
                        // The list redraws so the removed row and the new highlight are visible.
                        notifyDataSetChanged();

                        // The superclass result is what is returned to the touch listener.
                        return super.onDrawableTouch(e);
                    }
                });

            }

            return row;
        }

    }

    /**
     * One drawer row. id selects the fragment, and a tag or iconRes of -1 marks the profile row,
     * which has a title string and a user id instead of resources.
     */
    private class MenuMainItem
    {
        /**
         * The MenuType this row opens. getView compares it to spot the search-result rows, and the
         * click listener passes it to selectItem.
         */
        private MenuType id;
        private int tag, iconRes;  //El tag asi se le puede cambiar su nombre si se le quiere poner nombres contextuales
        /**
         * userID is the decimal text of the user's numeric id and is used as SOURCE_ID in the
         * contacts query; title is the built profile label.
         */
        private String userID, title;

        /**
         * For resource-based rows. title and userID stay null, and getView uses tag and iconRes
         * directly.
         */
        MenuMainItem(MenuType position, int tag, int iconRes)
        {
            id = position;
            this.tag = tag;
            this.iconRes = iconRes;
        }

        /**
         * For the profile row. Setting tag and iconRes to -1 makes getView show title and load the
         * picture for userID; Long.toString gives, for example, "42" for the id 42.
         */
        MenuMainItem(MenuType position, String title, long id)
        {
            this.id = position;
            this.title = title;
            this.userID = Long.toString(id);
            this.tag = -1;
            this.iconRes = -1;
        }
    }

}
