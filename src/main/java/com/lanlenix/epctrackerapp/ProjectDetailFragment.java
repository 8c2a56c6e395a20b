/*
 * Shows one project's details for the logged-in user, keyed by the project source id held as a
 * string in project_view. createView binds the views and takes that id from saved state or the
 * launching intent. onResume runs fillData, which reads the first joined
 * project/participant/status row and asks nombreDpto and jefeDeProyecto for the department name
 * and the manager list. While resumed, a content observer on the project URI reruns fillData on
 * the UI thread, and onPause unregisters it. Toggling the switch writes ACTIVO back for this
 * project's SOURCEID.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.MenuType;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import org.apache.http.message.BasicNameValuePair;

public class ProjectDetailFragment extends Activity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Extra checked by the Up button: an absent or empty value makes Up relaunch the main screen,
     * while ProjectListFragment puts its own class name here so Up just finishes back to the list.
     */
    public static final String FROM = "ProjectDetailFragment.FROM";
    /**
     * One key serves two stores: the launching intent holds the id as an int, and saved state
     * holds it as the string in project_view.
     */
    public static final String PROJECT_SOURCE_ID = "el_id_source_del_proyecto";
    private static final String TAG = "ProjectDetailFragment" ;
    private TextView mEstado;
    private TextView mDescripcion;
    private TextView mRol;
    private TextView mRegistro;
    private TextView mProjectName;
    private TextView mFinPrevisto;
    private TextView mIniPrevisto;
    private TextView mInicio;
    private TextView mFin;
    private ProjectDetailObserver mObserverChanges;
    /**
     * Decimal string of the project source id, used as the selection argument by every query and
     * by the ACTIVO update; it stays null when neither saved state nor intent extras exist.
     */
    protected String project_view;
    private TextView mJefeProyecto;
    private Switch mActivo;
    private TextView mDpto;
    private LinearLayout mLayoutFecPrevista;
    private LinearLayout mLayoutFecReal;
    private TextView mTvFieldFecPrev;
    private TextView mTvfieldFecReal;
    private TextView mProyectShortName;
    private View mIvSeparador;

    @Override
    public void onSaveInstanceState(@NonNull Bundle icicle) {
        // Saving the string lets a recreated activity restore the id without reading the intent
        // again.
        icicle.putString(PROJECT_SOURCE_ID, project_view);
        super.onSaveInstanceState(icicle);
    }

    private void createView(Bundle savedInstanceState) {
        mProjectName = (TextView) findViewById(R.id.projectProfileFieldName);
        mProyectShortName = (TextView) findViewById(R.id.projectProfileFieldIdentificador);
        mIniPrevisto = (TextView) findViewById(R.id.projectProfileFieldPrevistoInicia);
        mFinPrevisto = (TextView) findViewById(R.id.projectProfileFieldPrevistoTermina);
        mInicio = (TextView) findViewById(R.id.projectProfileFieldInicia);
        mFin = (TextView) findViewById(R.id.projectProfileFieldTermina);
        mRegistro = (TextView) findViewById(R.id.projectProfileFieldRegistro);
        mEstado = (TextView) findViewById(R.id.projectProfileFieldEstado);
        mDescripcion = (TextView) findViewById(R.id.projectProfileFieldDesc);
        mJefeProyecto = (TextView) findViewById(R.id.projectProfileFieldJefeProyecto);
        mRol = (TextView) findViewById(R.id.projectProfileFieldRol);
        mDpto = (TextView) findViewById(R.id.projectProfileFieldDepartamento);
        mActivo = (Switch) findViewById(R.id.projectProfileFieldActivo);

        mLayoutFecPrevista = (LinearLayout) findViewById(R.id.layout_fechaprevista);
        mLayoutFecReal = (LinearLayout) findViewById(R.id.layout_fechareal);
        mIvSeparador = findViewById(R.id.view_separador_fechas);
        mTvFieldFecPrev = (TextView) findViewById(R.id.field_fechaprevista);
        mTvfieldFecReal = (TextView) findViewById(R.id.field_fechareal);

        // Saved state wins over the intent, so a recreated activity keeps the id it already had.
        if (savedInstanceState != null) {
            project_view = savedInstanceState.getString(PROJECT_SOURCE_ID);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Bundle.getInt returns 0 for a missing key, so extras without this key give
                // project_view the value "0".
                project_view = Integer.toString(extras.getInt(PROJECT_SOURCE_ID));
            }else{
                //No se puede mostrar un proyecto sin ID
                Log.d("ProjectDetailFragment","Necesita agregar el ID SOURCE del proyecto para ver el detalle");
                // Finishing only ends the activity after onCreate returns, so the rest of onCreate
                // still runs with project_view null.
                Toast.makeText(this,getString(R.string.error_intent_message), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The layout must be inflated before createView, because every findViewById there searches
        // it.
        setContentView(R.layout.project_detail_layout);
        createView(savedInstanceState);

        if(getActionBar()!=null){
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // With a null Handler, onChange arrives on a binder thread rather than the main thread,
        // which is why the observer posts fillData through runOnUiThread.
        mObserverChanges = new ProjectDetailObserver(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so no reloads run while the activity is in the
        // background.
        getContentResolver().unregisterContentObserver(mObserverChanges);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.v(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.project_graph_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected");
        int i = item.getItemId();
        if (i == android.R.id.home) {
            // An empty FROM means there is no list underneath this activity to return to, so the
            // main screen is started on the project list. The tablet resource picks which main
            // activity to use, and NEW_TASK with CLEAR_TASK replaces the current task. In both
            // cases this activity then finishes.
            if(getIntent().getExtras().getString(FROM,"").equals("")){
                Intent intent;
                if(!getResources().getBoolean(R.bool.is_tablet)){
                    intent = new Intent(this, PrincipalView.class);
                }else{
                    intent = new Intent(this, PrincipalViewTablet.class);
                }
                intent.putExtra(PrincipalView.INIT_FRAGMENT,MenuType.PROJECT_LIST.name());
                intent.putExtra(getString(R.string.ItemSelectedMenuMain),MenuType.PROJECT_LIST.ordinal());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            finish();
            return true;
        } else if (i == R.id.id_project_graph_menu) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Intent intent = new Intent(this, ProjectStatistics.class);
                // Forwards the int from the intent rather than project_view, so the statistics
                // screen gets the id in the same int form this activity expects.
                intent.putExtra(PROJECT_SOURCE_ID, extras.getInt(PROJECT_SOURCE_ID));
                startActivity(intent);
            } else {
                Log.w(TAG,"Necesita agregar el ID SOURCE del proyecto para acceder a las estad\ufffdsticas");
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The data is loaded before the observer is registered, so the first fill never depends on
        // a change notification.
        fillData();
        getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_PROJECT,true,mObserverChanges);
    }

    /**
     * Returns the project's managers as newline-separated text, taken from participants with
     * BORRADO 0, PROYECTO equal to project_view and ESMANAGER 1. The logged-in user is shown as
     * the localized "you" string, and each other user is looked up in RawContacts by SOURCE_ID
     * under this app's account type. Users with no contact are logged and left out. For example,
     * managers 7 (logged in) and 12 (contact "X") give the "you" string, a newline, then "X".
     */
    private String jefeDeProyecto() {
        String[] projections = new String[]{
                "USUARIO",
                "ESMANAGER"};
        String where = "BORRADO = ? AND PROYECTO = ? AND ESMANAGER = ?";
        String order = null;
        String[] selectionArgs = new String[]{"0", project_view, "1"};
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, projections, where, selectionArgs, order);
        StringBuilder nombres = new StringBuilder();

        if (cursor != null) {
            // The logged-in id is read once, before the loop, and compared as a long against each
            // int user id.
            long idUsuarioLogeado = UtilUsuario.getIDUsuario(this);
            while (cursor.moveToNext()) {
                int usuario = cursor.getInt(cursor.getColumnIndexOrThrow("USUARIO"));
                if (idUsuarioLogeado == usuario) {
                    //Si el usuario logeado es el Jefe del proyecto
                    nombres.append(getString(R.string.projectprofile_JefeProyectoTU)).append("\n");
                } else {
                    //si es otro usuario el Jefe del proyecto
                    Cursor cVerificar = getContentResolver().query(RawContacts.CONTENT_URI,
                            null,
                            RawContacts.SOURCE_ID + " = \'" + usuario + "\' and " + RawContacts.ACCOUNT_TYPE + " = \'com.lanlenix.epctrackerapp\'",
                            null,
                            RawContacts.DISPLAY_NAME_PRIMARY + " ASC ");

                    // Rows are sorted by DISPLAY_NAME_PRIMARY ascending, so if a user has several
                    // raw contacts, the alphabetically first name is used.
                    if (cVerificar != null && cVerificar.moveToFirst()) {
                        String nombreUsuario = cVerificar.getString(cVerificar.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY));
                        // A name is skipped if it already appears as a whole line in the text, so two
                        // managers resolving to one contact name are listed once.
                        if (("\n" + nombres).indexOf("\n" + nombreUsuario + "\n") == -1) {
                            nombres.append(nombreUsuario).append("\n");
                        }
                        cVerificar.close();
                    } else {
                        Log.d(TAG,"El usuario "+usuario + " No est\ufffd en la lista de contactos");

                        if(cVerificar!=null){
                            cVerificar.close();
                        }
                    }
                }
            }
            cursor.close();
            // Drops the final newline. A null cursor or no managers leaves the text empty, so an
            // empty string is returned.
            if (nombres.length() > 0) {
                nombres.deleteCharAt(nombres.length() - 1);
            }
        }
        return nombres.toString();
    }

    /**
     * Only the first row of the result is used, matched on the logged-in user, SOURCEID equal to
     * project_view, and the status language from R.string.locale. If there is no row, only a log
     * line is written and the views keep their earlier values.
     */
    private void fillData() {
        /*
         * Obtenemos todos los datos de un propietario un proyecto por el SOURCE ID del proyecto
         */
        String[] projections = new String[]{
                "PROYECTOS._id",
                "PROYECTOS.ACTIVO",
                "PROYECTOS.FECHAINICIO",
                "PROYECTOS.DESCRIPCION",
                "PROYECTOS.FECHAFIN",
                "PROYECTOS.FECHAPREVISTAINICIO",
                "PROYECTOS.FECHAPREVISTAFIN",
                "PROYECTOS.FECHAREGISTRO",
                "PROYECTOS.NOMBREPROYECTO",
                "PROYECTOS.ESTADOPROYECTO",
                "PROYECTOS.IDENTIFICADOR",
                "PROYECTOS.SOURCEID",
                "PARTICIPANTESPROYECTO.ESMANAGER",
                "PARTICIPANTESPROYECTO.USUARIO",
                "PARTICIPANTESPROYECTO.DEPARTAMENTO",
                "PARTICIPANTESPROYECTO.ROL",
                "ESTADOPROYECTO._idstatus",
                "ESTADOPROYECTO.NAMEPROJECTESTADO",
                "ESTADOPROYECTO.DESCESTADO"};

        String where = "PARTICIPANTESPROYECTO.USUARIO= ? AND SOURCEID = ? AND ESTADOPROYECTO.language = ? ";
        String order = null;
        String[] selectionArgs = new String[]{Long.toString(UtilUsuario.getIDUsuario(this)), project_view, getString(R.string.locale)};
        Cursor c = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT_DETAIL, projections, where, selectionArgs, order);

        if (c != null && c.moveToFirst()) {
            String str_estado = c.getString(c.getColumnIndexOrThrow("NAMEPROJECTESTADO"));
            String desc_estado = c.getString(c.getColumnIndexOrThrow("DESCESTADO"));
            // The status name and its description are shown on two lines.
            mEstado.setText(str_estado + "\n" + desc_estado);
            mDpto.setText(nombreDpto(c.getString(c.getColumnIndexOrThrow("DEPARTAMENTO"))));
            mRol.setText(c.getString(c.getColumnIndexOrThrow("ROL")));
            // The listener is detached while setChecked runs. Otherwise every reload would call
            // onCheckedChanged and write ACTIVO back to the provider.
            mActivo.setOnCheckedChangeListener(null);
            // Only the value 1 checks the switch; any other stored value leaves it unchecked.
            mActivo.setChecked(c.getInt(c.getColumnIndexOrThrow("ACTIVO")) == 1 ? true : false);
            mActivo.setOnCheckedChangeListener(this);
            String sFechaInicial = c.getString(c.getColumnIndexOrThrow("FECHAINICIO"));
            String sFechaFinal = c.getString(c.getColumnIndexOrThrow("FECHAFIN"));
            sFechaInicial = DateFormat.getStringDate(this,sFechaInicial,true);
            sFechaFinal = DateFormat.getStringDate(this,sFechaFinal,true);
            // The real-dates block hides only when both formatted dates are null, and it sets the
            // separator visible or gone.
            if(sFechaInicial == null && sFechaFinal == null){
                mTvfieldFecReal.setVisibility(View.GONE);
                mLayoutFecReal.setVisibility(View.GONE);
                mIvSeparador.setVisibility(View.GONE);
            }else {
                mTvfieldFecReal.setVisibility(View.VISIBLE);
                mLayoutFecReal.setVisibility(View.VISIBLE);
                mIvSeparador.setVisibility(View.VISIBLE);
                mInicio.setText(sFechaInicial);
                mFin.setText(sFechaFinal);
            }

            String sFechaPrevistaInicial = c.getString(c.getColumnIndexOrThrow("FECHAPREVISTAINICIO"));
            String sFechaPrevistaFinal = c.getString(c.getColumnIndexOrThrow("FECHAPREVISTAFIN"));

            sFechaPrevistaInicial = DateFormat.getStringDate(this,sFechaPrevistaInicial,true);
            sFechaPrevistaFinal = DateFormat.getStringDate(this,sFechaPrevistaFinal,true);
            // The planned-dates block hides when both formatted dates are empty, and it can only
            // hide the separator, never show it. So the separator stays visible only when both
            // blocks are shown: real dates present and planned dates not both empty.
            if(sFechaPrevistaInicial.equalsIgnoreCase("") && sFechaPrevistaFinal.equalsIgnoreCase("")) {
                mTvFieldFecPrev.setVisibility(View.GONE);
                mLayoutFecPrevista.setVisibility(View.GONE);
                mIvSeparador.setVisibility(View.GONE);
            }else{
                mTvFieldFecPrev.setVisibility(View.VISIBLE);
                mLayoutFecPrevista.setVisibility(View.VISIBLE);
                mIniPrevisto.setText(sFechaPrevistaInicial);
                mFinPrevisto.setText(sFechaPrevistaFinal);
            }
            mDescripcion.setText(c.getString(c.getColumnIndexOrThrow("DESCRIPCION")));
            String fechaRegistro = c.getString(c.getColumnIndexOrThrow("FECHAREGISTRO"));
            fechaRegistro = DateFormat.getStringDate(this,fechaRegistro,true);
            mRegistro.setText(fechaRegistro);
            mProjectName.setText(c.getString(c.getColumnIndexOrThrow("NOMBREPROYECTO")));

            mProyectShortName.setText(c.getString(c.getColumnIndexOrThrow("IDENTIFICADOR")));

            // The manager list is rebuilt on every fill, including each observer-triggered reload,
            // with one contacts query per manager who is not the logged-in user.
            mJefeProyecto.setText(jefeDeProyecto());
            // The cursor is closed only after every column has been read.
            c.close();
        } else {
            Log.d(TAG,"No se encontraron datos para el proyecto: " + project_view);
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Looks up a department name by its source id among departments with FLAGBORRADO 0. A null id
     * yields the localized R.string.none text. If no department matches, the method returns null;
     * otherwise it returns the first match.
     */
    private String nombreDpto(String sourceID) {
        if(sourceID == null){
            return getString(R.string.none);
        }
        String[] projections = new String[]{
                "NOMBREDEPARTAMENTO"
        };

        String where = "FLAGBORRADO = ? AND SOURCEIDDEPARTAMENTO = ? ";
        String order = null;
        String[] selectionArgs = new String[]{"0", sourceID};
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, projections, where, selectionArgs, order);
        String departamento = null;
        if (cursor != null && cursor.moveToNext()) {
            departamento = cursor.getString(cursor.getColumnIndexOrThrow("NOMBREDEPARTAMENTO"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return departamento;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ContentValues cv = new ContentValues();
        cv.put("ACTIVO",isChecked?1:0);
        getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_PROJECT,
                cv,
                "SOURCEID = ? ",
                new String[]{
                        project_view});
        cv.clear();

        Log.d(TAG,"Se ha cambiado el activo a "+isChecked);
    }

    /**
     * toString returns only the name, so any display that relies on toString shows the name
     * without its value.
     */
    class NameValuePair extends BasicNameValuePair {
        public NameValuePair(String name, String value) {
            super(name, value);
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    /**
     * Listens on the project URI and its descendants from onResume until onPause.
     */
    private class ProjectDetailObserver extends ContentObserver{


        public ProjectDetailObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG,"onChange: ProjectDetailObserver "+selfChange + " uri = "+uri);
            // The newer two-argument callback forwards to the one-argument form, keeping the base
            // behaviour.
            super.onChange(selfChange);
            //Se recargan los datos en el UIThread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillData();
                }
            });
        }
    }
}
