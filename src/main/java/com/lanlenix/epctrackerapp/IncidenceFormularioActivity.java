/*
 * Creates a new incidence tied to a parent activity, or edits an existing one, and saves it
 * through EPCTrackerContentProvider before requesting a sync. onCreate reads the intent extras to
 * pick the mode, finds the project and applies view permissions. onPostCreate then fills every
 * spinner with name/id pairs, lets leerIncidenceYMostrar load the stored record or set
 * new-incidence defaults, and finally restores saved state. Spinner listeners keep the chosen ids
 * in fields that validarCampos and saveToBDIncidence read when the menu's create item is tapped. A
 * location checkbox leads through a permission request to a map-picking screen, whose coordinates
 * are drawn on the embedded map. An edit that moves the status from 3 or 4 back to 1 or 2 needs a
 * confirmation dialog and a mandatory comment before onActivityResult writes the update.
 */
package com.lanlenix.epctrackerapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.search.SearchLocationMap;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.utils.ApplyViewPermission;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.FragmentUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements the checkbox listener so onCheckedChanged reacts to the location checkbox. Implements
 * OnMapReadyCallback so the map fragment's asynchronously created map reaches onMapReady.
 */
public class IncidenceFormularioActivity extends FragmentActivity implements
        CompoundButton.OnCheckedChangeListener, OnMapReadyCallback {

    private static final String TAG = "IncFormularioActivity";
    /**
     * Extra key holding the parent activity reference. It is read only when ID_INCIDENCE is
     * absent, and its last path segment is used as the local activity _id.
     */
    public static final String ID_ACTIVITY = "la.id.de.la.actividad";
    /**
     * Extra key whose presence switches the screen to edit mode. Its last path segment is the
     * incidence _id, but several queries and updates also use the whole value directly.
     */
    public static final String ID_INCIDENCE = "la.id.de.la.incidencia";
    /**
     * Request code for the map-picking screen. onActivityResult compares against it to tell a
     * picked location apart from a mandatory-comment result.
     */
    private static final int SEARCH_MAP = 171;

    /**
     * Each of these lists pairs a display name (getName) with an id (getValue). Spinner positions
     * index straight into them, so a list must stay in the same order as the adapter built from
     * its getTitles output.
     */
    private List<NameValuePair> listEstado;
    private List<NameValuePair> listResponsables;
    private List<NameValuePair> listCreadores;
    private List<NameValuePair> listProyectos;
    private List<NameValuePair> listEmplazamiento;
    /**
     * Holds the activity reference in create mode or the incidence reference in edit mode, so
     * every query that uses it must know which mode is active.
     */
    private String elID;
    private Usuario mUser;
    /**
     * True when no ID_INCIDENCE extra was given. It selects insert or update in saveToBDIncidence,
     * and it also decides which spinners and lists are filled.
     */
    private boolean create_incendece;
    /**
     * Set once the project lookup in onCreate finds a cursor. It hides the project picker and
     * makes a new incidence store the link to its activity.
     */
    private boolean from_activity;
    /**
     * True after the map picker returns RESULT_OK. leerIncidenceYMostrar then keeps the picked
     * coordinates instead of overwriting them with the stored ones.
     */
    private boolean eligioUsuario;
    /**
     * Read by leerIncidenceYMostrar in create mode to decide the first checkbox state. It is set
     * back to true when the picker is cancelled.
     */
    private boolean primeraVez;
    private GoogleMap mapa;
    /**
     * A latitude of 0.0 stands for "no location": initMap draws nothing for it, and unchecking the
     * box resets both values to zero.
     */
    private double latitudeUser, longitudeUser;
    private CheckBox checkUbication;
    /**
     * Selected ids kept as strings, matching the NameValuePair values. onNothingSelected sets all
     * four to "-1", and saveToBDIncidence checks creatorId against that value.
     */
    private String emplazamientoId, responsibleId, statusId, creatorId, projectSelected;
    /**
     * Copied from the text fields by validarCampos and written by saveToBDIncidence, so validation
     * has to run before saving.
     */
    private String title, desc;
    /**
     * Last path segment of the URI returned by the insert. It is the local id used for participant
     * rows and for the detail screen opened after creation.
     */
    private String id_local;
    //Comprobar permisos
    private Dialog mNoPermissionsDialog;
    /**
     * Set while the missing-permission dialog is up. It is cleared by that dialog's button, by its
     * cancel listener, or when permission turns out to be granted already.
     */
    private boolean mShowingNoPermissionsDialog;

    /**
     * Filled by filterListsByPosition from the participant row's ESMANAGER column.
     */
    private boolean mIsManager;
    /**
     * Only when this flag is set and mReopenIncidentdDialog is still showing does
     * onSaveInstanceState store true, so a rotation recreates the dialog.
     */
    private boolean mShowReopenIncidentDialog;
    private Dialog mReopenIncidentdDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_incidence_formulario);
        // Reset to true on every creation. A restored state later sets it to false when a location
        // had been kept.
        primeraVez = true;
        // The map arrives later in onMapReady. initMap can be called before then because it
        // returns while mapa is null.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapLocation);
        mapFragment.getMapAsync(this);
        checkUbication = (CheckBox) findViewById(R.id.FieldCheckUbication);
        Bundle bundle = getIntent().getExtras();
        // Without extras, elID stays null and create mode is assumed.
        elID = null;
        create_incendece = true;
        if (bundle != null) {
            elID = bundle.getString(ID_INCIDENCE, null);
            // Edit mode is chosen only by the presence of an incidence id in the extras.
            create_incendece = (elID == null);
            if (create_incendece) {
                elID = bundle.getString(ID_ACTIVITY);
                // Looks up the parent activity's PROYECTO to preselect the project spinner. For
                // example, an extra ending in "/42" queries the activity row with _id "42".
                Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
                        new String[]{"PROYECTO"}, "_id = ? ",
                        new String[]{Uri.parse(elID).getLastPathSegment()}, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    projectSelected = Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow("PROYECTO")));
                    // Unlike the edit branch, from_activity is set here whenever the cursor is
                    // non-null.
                    from_activity = true;
                    cursor.close();
                }
            } else {
                // In edit mode the creator cannot be changed, so its label and spinner are hidden.
                findViewById(R.id.LabelCreadorIncidence).setVisibility(View.GONE);
                findViewById(R.id.FieldCreadorIncidence).setVisibility(View.GONE);
                Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, new String[]{"PROYECTO"},
                        "_id = ? ", new String[]{Uri.parse(elID).getLastPathSegment()}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        projectSelected = Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow("PROYECTO")));
                        from_activity = true;
                    }
                    cursor.close();
                }
            }
        }
        // mUser supplies the creator entry, the modifier id and the participant lookups, and later
        // code dereferences it.
        mUser = UtilUsuario.getUsuario(this);
        // Reads PROYECTO again, this time as a Long, for the permission check. It stays null when
        // the row is missing, and then no view permission is applied.
        Long idProject = null;
        if (create_incendece) {
            Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String[]{"PROYECTO"}, "_id = ?",
                    new String[]{Uri.parse(elID).getLastPathSegment()}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    idProject = cursor.getLong(cursor.getColumnIndexOrThrow("PROYECTO"));
                }
                cursor.close();
            }
        } else {
            Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, new String[]{"PROYECTO"}, "_id = ?",
                    new String[]{Uri.parse(elID).getLastPathSegment()}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    idProject = cursor.getLong(cursor.getColumnIndexOrThrow("PROYECTO"));
                }
                cursor.close();
            }
        }
        if (idProject != null) {
            // The project id string is passed to ApplyViewPermission. When it returns an object,
            // applyView receives this activity before the spinners are filled.
            ApplyViewPermission applyViewPermission = ApplyViewPermission.getApplyViewPermission(this, idProject.toString());
            if (applyViewPermission != null) {
                applyViewPermission.applyView(this);
            }
        }
        // Relies on projectSelected having been set by the lookups above, and it runs before
        // onPostCreate loads any lists.
        filterListsByPosition();
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key comes from the same string resource that onSaveInstanceState writes under.
        boolean showReopenIncidentDialog = savedInstanceState.getBoolean(getString(R.string.show_reopen_incident_dialog));
        if (showReopenIncidentDialog) {
            // onRestoreInstanceState runs before onPostCreate, so the dialog is created before the
            // form fields are refilled.
            createReopenDialog();
        }
    }

    /**
     * Devuelve los proyectos en los que participo; con isActiveProject solo los activos
     *
     * @return list
     */
    private List<NameValuePair> getAllProjects(boolean isActiveProject) {
        List<NameValuePair> list = new ArrayList<>();
        String[] projProjection = {"PROYECTO"};//obtenemos todos los proyecto donde pertenezco
        String SELECTION;
        String[] ARGS;
        int id;
        // First collects every project id from the participants table with no selection, then
        // looks each one up in the project table for its name.
        Cursor c = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, projProjection, null, null, null);//select de todos los proyectos donde pertenezco
        if (c != null) {
            String[] nameProjection = {"NOMBREPROYECTO"};
            // With isActiveProject the project row must also have ACTIVO = 1, so an inactive
            // project returns no rows and never reaches the list.
            SELECTION = isActiveProject ? "SOURCEID=? " + " AND " + "ACTIVO" + "= ? " : "SOURCEID=? ";
            while (c.moveToNext()) {
                id = c.getInt(c.getColumnIndexOrThrow("PROYECTO"));
                ARGS = isActiveProject ? new String[]{Integer.toString(id), Integer.toString(1)} : new String[]{Integer.toString(id)};
                Cursor a = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT, nameProjection, SELECTION, ARGS, null);//select del id de algun proyecto para devolver su nombre
                //si algun proyecto esta inactivos entonces no mostrarlo
                if (a != null) {
                    while (a.moveToNext()) {
                        String value = a.getString(a.getColumnIndexOrThrow("NOMBREPROYECTO"));
                        // The name is the project name and the value is the project id; for
                        // example, project 7 gives the pair (name, "7").
                        NameValuePair valueItem = new BasicNameValuePair(value, Integer.toString(id));
                        list.add(valueItem);
                    }
                    a.close();
                }
            }
            c.close();
        }
        return list;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Projects load first so projectSelected can be selected; the emplacement query below uses
        // projectSelected in its selection.
        listProyectos = getAllProjects(true);
        cargarASpinner(getTitles(listProyectos), R.id.add_incidence_spinnerProject);
        if (projectSelected != null) {
            selectedSpinner(projectSelected, R.id.add_incidence_spinnerProject);
        }
        // Only emplacements of projectSelected that are not deleted come back. A null
        // projectSelected becomes the text "= null" in SQL, which matches no row.
        listEmplazamiento = getValuesOf("DESCEMPLAZAMIENTO", "SOURCEIDEMP", EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT);
        cargarASpinner(getTitles(listEmplazamiento), R.id.FieldEmplazamientoIncidence);
        // In create mode this list holds only the parent activity's responsible. In edit mode it
        // starts empty and leerIncidenceYMostrar appends the current responsible.
        listResponsables = getValuesOfContact(true);
        cargarASpinner(getTitles(listResponsables), R.id.FieldResponsibleIncidence);
        // In create mode the creator list holds only the logged-in user. In edit mode it starts
        // empty.
        listCreadores = getValuesOfContact(false);
        cargarASpinner(getTitles(listCreadores), R.id.FieldCreadorIncidence);
        // Statuses are limited to the language named by the R.string.locale resource.
        listEstado = getValuesOf("DESCESTADO", "_idstatus", EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS);
        cargarASpinner(getTitles(listEstado), R.id.FieldStatusIncidence);
        // Runs after every list is loaded, because it selects spinner entries by id and may append
        // the current contacts.
        leerIncidenceYMostrar();
        // Restored values are applied after the stored record is loaded, so edits made before a
        // rotation replace the database values.
        if (savedInstanceState != null) {
            ((EditText) findViewById(R.id.FieldTitleIncidence)).setText(savedInstanceState.getString("nombre.incidencia"));
            ((EditText) findViewById(R.id.FieldDescripcionIncidence)).setText(savedInstanceState.getString("descripcion.incidencia"));
            selectedSpinner(savedInstanceState.getString("emplazamiento.id_selected"), R.id.FieldEmplazamientoIncidence);
            selectedSpinner(savedInstanceState.getString("responsable.id_selected"), R.id.FieldResponsibleIncidence);
            selectedSpinner(savedInstanceState.getString("estado.id_selected"), R.id.FieldStatusIncidence);
            selectedSpinner(savedInstanceState.getString("creador.id_selected"), R.id.FieldCreadorIncidence);
            selectedSpinner(savedInstanceState.getString("el.proyecto.id.selected"), R.id.add_incidence_spinnerProject);
            // The listener is detached while the saved state is restored. Otherwise
            // onCheckedChanged would fire and start the permission and map-picker flow again.
            checkUbication.setOnCheckedChangeListener(null);
            checkUbication.setChecked(savedInstanceState.getBoolean("decir_donde_ocurrio", false));
            checkUbication.setOnCheckedChangeListener(this);
            findViewById(R.id.panelMap).setVisibility(checkUbication.isChecked() ? View.VISIBLE : View.GONE);
            if (checkUbication.isChecked()) {
                latitudeUser = savedInstanceState.getDouble("latitude.incidence.formulario");
                longitudeUser = savedInstanceState.getDouble("longitude.incidence.formulario");
                // A restored location counts as already chosen, so primeraVez is cleared before
                // the map is drawn.
                primeraVez = false;
                initMap();
            } else {
                latitudeUser = 0d;
                longitudeUser = 0d;
            }
            if (savedInstanceState.getBoolean("focus_title")) {
                findViewById(R.id.FieldTitleIncidence).requestFocus();
            }
            if (savedInstanceState.getBoolean("focus_descripcion")) {
                findViewById(R.id.FieldDescripcionIncidence).requestFocus();
            }
        }
        // The project picker and its separators show only when creating an incidence without a
        // parent activity.
        int visibility = create_incendece && !from_activity ? View.VISIBLE : View.GONE;
        findViewById(R.id.etqAddIncidenceTitle).setVisibility(visibility);
        findViewById(R.id.add_incidence_spinnerProject).setVisibility(visibility);
        findViewById(R.id.v0).setVisibility(visibility);
        findViewById(R.id.v1).setVisibility(visibility);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Focus flags let onPostCreate give focus back to the same text field after recreation.
        outState.putBoolean("focus_title", findViewById(R.id.FieldTitleIncidence).isFocused());//tiene el focus
        outState.putBoolean("focus_descripcion", findViewById(R.id.FieldDescripcionIncidence).isFocused());
        outState.putDouble("latitude.incidence.formulario", latitudeUser);
        outState.putDouble("longitude.incidence.formulario", longitudeUser);
        outState.putString("nombre.incidencia", ((EditText) findViewById(R.id.FieldTitleIncidence)).getText().toString());
        outState.putString("descripcion.incidencia", ((EditText) findViewById(R.id.FieldDescripcionIncidence)).getText().toString());
        outState.putString("responsable.id_selected", responsibleId);
        outState.putString("creador.id_selected", creatorId);
        outState.putString("emplazamiento.id_selected", emplazamientoId);
        outState.putString("estado.id_selected", statusId);
        outState.putBoolean("decir_donde_ocurrio", checkUbication.isChecked());
        outState.putBoolean("primera.vez", primeraVez);
        outState.putString("el.proyecto.id.selected", projectSelected);
        String reopenDialogKey = getString(R.string.show_reopen_incident_dialog);
        // The flag alone is not enough: a dialog dismissed by touching outside keeps the flag set
        // but is no longer showing, and is not restored.
        boolean reopenDialogShow = mShowReopenIncidentDialog && (mReopenIncidentdDialog != null && mReopenIncidentdDialog.isShowing());
        outState.putBoolean(reopenDialogKey, reopenDialogShow);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from the map picker started by requestLocationPermission.
        if (requestCode == SEARCH_MAP) {
            eligioUsuario = (resultCode == RESULT_OK);
            if (eligioUsuario) {
                // Missing extras default to 0, which initMap treats as no location.
                latitudeUser = data.getDoubleExtra("ubicacion.latitud", 0d);
                longitudeUser = data.getDoubleExtra("ubicacion.longitud", 0d);
                initMap();
                findViewById(R.id.panelMap).setVisibility(View.VISIBLE);
            } else {
                // A cancelled pick unchecks the box. Because the listener is attached,
                // onCheckedChanged then hides the panel and zeroes the coordinates.
                primeraVez = true;
                checkUbication.setChecked(false);
            }
        } else if ((requestCode == NewCommentActivity.RC_MANDATORY_COMMENT) && (resultCode == RESULT_OK)) {
            String date = DateFormat.getNow();
            EditText title = (EditText) findViewById(R.id.FieldTitleIncidence);
            EditText descripcion = (EditText) findViewById(R.id.FieldDescripcionIncidence);
            ContentValues cv = new ContentValues();

            cv.put("DESCINCIDENCIA", descripcion.getText().toString());
            cv.put("NOMBREINCIDENCIA", title.getText().toString());

            Spinner spinner = (Spinner) findViewById(R.id.FieldEmplazamientoIncidence);
            int position = spinner.getSelectedItemPosition();
            // The selected spinner position indexes straight into listEmplazamiento.
            NameValuePair value = listEmplazamiento.get(position);
            emplazamientoId = value.getValue();
            cv.put("EMPLAZAMIENTO", emplazamientoId);
            cv.put("FECHAREGISTRO", date);

            if (checkUbication.isChecked()) {
                cv.put("COORDLATITUD", latitudeUser);
                cv.put("COORDLONGITUD", longitudeUser);
            } else {
                cv.putNull("COORDLATITUD");
                cv.putNull("COORDLONGITUD");
                longitudeUser = 0.0;
                latitudeUser = 0.0;
            }

            Spinner responsibleSpinner = (Spinner) findViewById(R.id.FieldResponsibleIncidence);
            int posicion = responsibleSpinner.getSelectedItemPosition();
            // With no selection the first responsible entry is used. The creator block below
            // follows the same rule.
            if (posicion != Spinner.INVALID_POSITION) {
                value = listResponsables.get(responsibleSpinner.getSelectedItemPosition());
                responsibleId = value.getValue();
            } else {
                value = listResponsables.get(0);
                responsibleId = value.getValue();
            }
            cv.put("CODUSUARIORESPONSABLE", responsibleId);

            Spinner creatorSpinner = (Spinner) findViewById(R.id.FieldCreadorIncidence);
            posicion = creatorSpinner.getSelectedItemPosition();
            if (posicion != Spinner.INVALID_POSITION) {
                value = listCreadores.get(creatorSpinner.getSelectedItemPosition());
                creatorId = value.getValue();
            } else {
                value = listCreadores.get(0);
                creatorId = value.getValue();
            }
            cv.put("CODUSUARIOCREADOR", creatorId);

            Spinner spStatus = (Spinner) findViewById(R.id.FieldStatusIncidence);
            value = listEstado.get(spStatus.getSelectedItemPosition());
            statusId = value.getValue();
            cv.put("ESTADOINCIDENCIA", statusId);
            // FLAGDIRTY "1" marks the row for the next sync, which is requested right after the
            // update.
            cv.put("FLAGDIRTY", "1");
            cv.put("_id", elID);

            // The selection is built by joining elID into the text rather than passing it as a
            // selection argument.
            getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, cv, "_id" + "=" + elID, null);
            EPCTrackerServiceHelper trackerServiceHelper = EPCTrackerServiceHelper.getInstance(this);
            trackerServiceHelper.getIncidenceSync();
            finish();
        }
    }

    private void initMap() {
        // el mapa puede no estar listo todavía; onMapReady vuelve a llamar a initMap
        if (latitudeUser == 0.0 || mapa == null) return;
        // Gestures and the location button are turned off, so the map is only a static preview of
        // the chosen point at zoom 17.
        UiSettings uiSettings = mapa.getUiSettings();
        uiSettings.setAllGesturesEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);//para que no se pueda ir a mi locacion(mas bien que no se vea)
        LatLng latLng = new LatLng(latitudeUser, longitudeUser);
        mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        mapa.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        // Clearing first keeps a single marker when the location changes several times.
        mapa.clear();

        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .title(getString(R.string.location_incidence))
                .snippet(getString(R.string.descripcion_incidence))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_epct));

        mapa.addMarker(markerOptions);
    }

    //menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.v(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.addincidence_fragment_menu, menu);
        // In edit mode the same create item is renamed for updating, and onOptionsItemSelected
        // handles both cases under one id.
        if (!create_incendece) {
            MenuItem menuItem = menu.findItem(R.id.create_incidence);
            if (menuItem != null)
                menuItem.setTitle(R.string.incidence_menu_update);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            // Cancelling sets RESULT_CANCELED with an empty intent, the same result as
            // onBackPressed.
            case R.id.cancelate_incidence://cancelar
                setResult(RESULT_CANCELED, new Intent());
                finish();
                break;
            case R.id.create_incidence:
                // saveToBDIncidence runs only when validation passes. It returns false when the
                // reopen dialog has been shown, so the screen stays open for the comment.
                if (validarCampos() && saveToBDIncidence()) {
                    if (create_incendece) { //NEW
                        // After the toast, checkParentActivity may change the parent activity's
                        // ESTADO, and only then is an activity sync requested.
                        Toast.makeText(this, getString(R.string.incidence_message_insert_ok), Toast.LENGTH_LONG).show();
                        //update flag parent activity of incidence
                        if (checkParentActivity())
                            EPCTrackerServiceHelper.getInstance(this).getActivitySync();

                        // Opens the pager screen on the detail page of the new incidence, using
                        // the local id from the insert.
                        Intent intent = new Intent(IncidenceFormularioActivity.this, ActivityPagerActivity.class);
                        intent.putExtra(getString(R.string.itemType), QueuedMessage.RoomType.INCIDENCE.name());
                        intent.putExtra("tipo.de.chat.a.poner", QueuedMessage.RoomType.INCIDENCE.name());
                        // The message URI for the new incidence is the per-incidence message URI
                        // with id_local appended.
                        Uri data = ContentUris.
                                withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_INCIDENCE,
                                        Long.valueOf(id_local));
                        intent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getPagesIncidence(this));
                        // The source id is looked up from the local id and passed to the pager
                        // screen.
                        long source_id_incidence = DBIncidence.lookupSourceIncident(getContentResolver(), Long.valueOf(id_local));
                        intent.putExtra(getString(R.string.sourceId), source_id_incidence);
                        if (data != null) {
                            intent.putExtra("vnd.android.cursor.item", data.toString());
                        }
                        intent.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
                        startActivity(intent);
                    }
                    // Both create and edit paths request an incidence sync and finish with
                    // RESULT_OK.
                    EPCTrackerServiceHelper helper = EPCTrackerServiceHelper.getInstance(IncidenceFormularioActivity.this);
                    helper.getIncidenceSync();
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {//boton atras
        // Going back reports RESULT_CANCELED, the same as the cancel item.
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }

    //fin menu
    private boolean saveToBDIncidence() {
        // Builds one ContentValues for both insert and update. It reads title and desc as set by
        // validarCampos, so it must run after that method.
        String date = DateFormat.getNow();
        ContentValues cv = new ContentValues();
        cv.put("DESCINCIDENCIA", desc);
        cv.put("EMPLAZAMIENTO", emplazamientoId);
        cv.put("FECHAREGISTRO", date);
        cv.put("IDUSUARIOMODIFICADOR", mUser.getIdUsuario());
        // An unchecked box writes NULL coordinates and resets the fields to the zero sentinel.
        if (checkUbication.isChecked()) {//si
            cv.put("COORDLATITUD", latitudeUser);
            cv.put("COORDLONGITUD", longitudeUser);
        } else {//no
            cv.putNull("COORDLATITUD");
            cv.putNull("COORDLONGITUD");
            longitudeUser = 0.0;
            latitudeUser = 0.0;
        }
        cv.put("CODUSUARIORESPONSABLE", responsibleId);
        cv.put("CODUSUARIOCREADOR", creatorId);

        // A chosen status is always written. In create mode with none chosen the first status in
        // the list is used, and in edit mode the column is left unchanged.
        if (statusId != null) {
            cv.put("ESTADOINCIDENCIA", statusId);
        } else if (create_incendece) {
            cv.put("ESTADOINCIDENCIA", listEstado.get(0).getValue());
        }
        cv.put("NOMBREINCIDENCIA", title);
        cv.put("FLAGDIRTY", "1");

        if (create_incendece) {
            if (from_activity) {
                // Links the incidence to the local activity id and, when DBActivity finds it, to
                // the activity's source id; ACTIVITY_NOT_FOUND leaves that column out.
                cv.put("CODACTIVIDADASOCIADALOCAL", Uri.parse(elID).getLastPathSegment());

                long source_id_activity = DBActivity.lookupSourceActivity(getContentResolver(), Long.parseLong(Uri.parse(elID).getLastPathSegment()));
                if (source_id_activity != DBActivity.ACTIVITY_NOT_FOUND) {
                    cv.put("CODACTIVIDADASOCIADA", source_id_activity);
                }
            }
            // FLAGNUEVO marks the row as newly created. PROYECTO and FECHACREACION are set only on
            // insert.
            cv.put("FLAGNUEVO", "1");
            cv.put("PROYECTO", projectSelected);
            cv.put("FECHACREACION", date);
            Uri a = getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, cv);
            if (a != null) {
                // Participant rows need the local id, so they are inserted only when the insert
                // returned a URI.
                id_local = a.getLastPathSegment();
                // Insertar participante
                // 1. El creador, si no es el responsable
                if (!creatorId.equals(responsibleId) && !creatorId.equals("-1")) {
                    // The creator is added unless it is also the responsible or is "-1". For
                    // example, creator "5" and responsible "8" give two rows, while creator "8"
                    // and responsible "8" give one.
                    Log.d(TAG, "Annadiendo creador como participante " + creatorId + " en incidencia local: " + id_local);
                    cv.clear();
                    cv.put("CODUSUARIO", creatorId);
                    cv.put("DIRTY", 1);
                    cv.put("INCIDENCIAASOCIADALOCAL", id_local);
                    getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, cv);
                }

                // 2. El responsable
                if (responsibleId != null) {
                    // The responsible is always added when known, so the
                    // creator-equals-responsible case still gets a single participant row.
                    Log.d(TAG, "Annadiendo responsable como participante " + responsibleId + " en incidencia local: " + id_local);
                    cv.clear();
                    cv.put("INCIDENCIAASOCIADALOCAL", id_local);
                    cv.put("CODUSUARIO", responsibleId);
                    cv.put("DIRTY", 1);
                    getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, cv);
                    cv.clear();
                }
            }
        } else {
            //para actualizar
            cv.put("_id", elID);
            // FLAGACTUALIZADO marks the row as modified rather than new.
            cv.put("FLAGACTUALIZADO", "1");
            //Comprobar, si se seleccionó uno nuevo, Participante
            boolean isNewParticipant = newResponsibleParticipant();

            // newResponsibleParticipant returns true when a participant row for the responsible
            // already exists, so a row is inserted only when none is found.
            if (!isNewParticipant)
                addIncidentParticipant();

            // The participant insert above has already happened when this check stops the update.
            // The status change is written later by onActivityResult once the comment is given.
            if (checkReopenedIncident(cv)) {
                createReopenDialog();
                return false;
            }
            // Like onActivityResult, the selection joins elID into the text.
            getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, cv, "_id" + "=" + elID, null);
        }
        return true;
    }

    private boolean validarCampos() {
        // Hides the keyboard, clears old errors, copies the text into the title and desc fields,
        // and fills missing ids with defaults.
        EditText title = (EditText) findViewById(R.id.FieldTitleIncidence);
        EditText descripcion = (EditText) findViewById(R.id.FieldDescripcionIncidence);

        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(title.getWindowToken(), 0);//oculta el teclado
            manager.hideSoftInputFromWindow(descripcion.getWindowToken(), 0);
        }

        title.setError(null);
        descripcion.setError(null);
        this.title = title.getText().toString();
        this.desc = descripcion.getText().toString();
        boolean valid = true;
        View focusView = null;
        // An empty title or one shorter than 4 characters fails. For example, "abc" fails and
        // "abcd" passes. The description is not checked.
        if (TextUtils.isEmpty(this.title)) {
            title.setError(getString(R.string.incidence_invalid_title));
            focusView = title;
            valid = false;
        } else if (this.title.length() < 4) {
            title.setError(getString(R.string.incidence_short_title));
            focusView = title;
            valid = false;
        }

        // If no responsible was picked, the first entry is used. An empty list leaves
        // responsibleId null.
        if (this.responsibleId == null) {
            if (listResponsables.size() != 0) {
                this.responsibleId = listResponsables.get(0).getValue();//el primero cargó
            }
        }
        // An empty creator list shows a fixed message and finishes the screen. Otherwise the first
        // creator is used.
        if (this.creatorId == null) {
            if (listCreadores.size() == 0) {
                Toast.makeText(this, "No existe un usuario con mayor responsabilidad que usted en su mismo departamento", Toast.LENGTH_LONG).show();
                finish();
            } else {
                this.creatorId = listCreadores.get(0).getValue();//el primero cargó
            }
        }
        // Focus goes to the field that failed, so its error is visible.
        if (focusView != null) {
            focusView.requestFocus();
        }
        return valid;
    }

    private void leerIncidenceYMostrar() {
        // In create mode the status and responsible pickers are hidden. The status comes from the
        // default in saveToBDIncidence and the responsible from validarCampos.
        if (create_incendece) {
            Spinner spinner = (Spinner) findViewById(R.id.FieldStatusIncidence);
            spinner.setVisibility(View.GONE);
            spinner.setSelection(0);
            findViewById(R.id.LabelStatusIncidence).setVisibility(View.GONE);
            findViewById(R.id.LabelResponsableIncidence).setVisibility(View.GONE);
            findViewById(R.id.FieldResponsibleIncidence).setVisibility(View.GONE);
            // On first creation with no coordinates this gives false, leaving the box unchecked
            // and the panel hidden. Non-zero coordinates, or primeraVez already false, check the
            // box and show the map.
            boolean mostrarPanelMap = (latitudeUser == 0) && (longitudeUser == 0) && primeraVez;
            mostrarPanelMap = !mostrarPanelMap;
            primeraVez = false;
            // The checkbox listener is attached only at the end of this method, so this setChecked
            // does not start the permission flow.
            checkUbication.setChecked(mostrarPanelMap);
            if (mostrarPanelMap) {
                initMap();
                findViewById(R.id.panelMap).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.panelMap).setVisibility(View.GONE);
            }
        } else {
            final EditText title = (EditText) findViewById(R.id.FieldTitleIncidence);
            title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                //coloca el cursor al final del texto al recibir el foco
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        title.setSelection(title.getText().length());
                    }
                }
            });

            EditText descripcion = (EditText) findViewById(R.id.FieldDescripcionIncidence);
            String[] nameProjection =
                    {
                            "DESCINCIDENCIA",
                            "EMPLAZAMIENTO",
                            "ESTADOINCIDENCIA",
                            "NOMBREINCIDENCIA",
                            "CODUSUARIOCREADOR",
                            "_id",
                            "COORDLATITUD",
                            "COORDLONGITUD",
                            "CODUSUARIORESPONSABLE",
                            "CODUSUARIOCREADOR",
                    };
            // The row is fetched by appending elID to the incidence URI path rather than by a
            // selection.
            Cursor c = getContentResolver().query(
                    Uri.parse(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE.toString() + "/" + elID),
                    nameProjection,
                    null,
                    null,
                    null);
            if (c != null) {
                c.moveToFirst();
                int indexTitulo = c.getColumnIndexOrThrow("NOMBREINCIDENCIA");
                int indexDescription = c.getColumnIndexOrThrow("DESCINCIDENCIA");

                String val = c.getString(indexTitulo);
                title.setText(val);

                val = c.getString(indexDescription);
                descripcion.setText(val);

                // Stored coordinates are used unless the user has just picked a location. NULL
                // coordinates reset both to zero.
                if (!c.isNull(c.getColumnIndexOrThrow("COORDLATITUD"))) {
                    if (!eligioUsuario) {
                        latitudeUser = c.getDouble(c.getColumnIndexOrThrow("COORDLATITUD"));
                        longitudeUser = c.getDouble(c.getColumnIndexOrThrow("COORDLONGITUD"));
                    }
                } else {
                    longitudeUser = 0.0;
                    latitudeUser = 0.0;
                }
                // The panel shows only when both coordinates are non-zero. For example, latitude
                // 40.4 with longitude 0.0 hides it.
                boolean mostrarPanelMap = (latitudeUser != 0) && (longitudeUser != 0);
                findViewById(R.id.panelMap).setVisibility(mostrarPanelMap ? View.VISIBLE : View.GONE);
                checkUbication.setChecked(mostrarPanelMap);

                // Ids are read as longs and turned into strings, so they match spinner values
                // written the same way, such as "12".
                responsibleId = String.valueOf(c.getLong(c.getColumnIndexOrThrow("CODUSUARIORESPONSABLE")));
                creatorId = String.valueOf(c.getLong(c.getColumnIndexOrThrow("CODUSUARIOCREADOR")));

                String emplazamientoId = String.valueOf(c.getLong(c.getColumnIndexOrThrow("EMPLAZAMIENTO")));
                String statusId = String.valueOf(c.getLong(c.getColumnIndexOrThrow("ESTADOINCIDENCIA")));
                //Funcion para obstener propiedades(el nombre) del contacto
                NameValuePair responsable = getContact(this.responsibleId);
                NameValuePair creador = getContact(this.creatorId);
                //comprobar si el creador y responsable actual están en lista de creadores y responsables.

                if (!listResponsables.contains(responsable)) {
                    listResponsables.add(responsable);
                    cargarASpinner(getTitles(listResponsables), R.id.FieldResponsibleIncidence);
                }
                if (!listCreadores.contains(creador)) {//creador id
                    listCreadores.add(creador);
                    cargarASpinner(getTitles(listCreadores), R.id.FieldCreadorIncidence);
                }
                // Points each spinner at the stored value. selectedSpinner skips spinners that are
                // GONE.
                selectedSpinner(emplazamientoId, R.id.FieldEmplazamientoIncidence);//poner por default en el select emplazamiento el que se tiene
                selectedSpinner(this.responsibleId, R.id.FieldResponsibleIncidence);
                selectedSpinner(statusId, R.id.FieldStatusIncidence);
                selectedSpinner(this.creatorId, R.id.FieldCreadorIncidence);
                c.close();
            }
            // In edit mode status and responsible are also hidden, so they keep their stored
            // values unless a spinner callback changes them.
            findViewById(R.id.LabelStatusIncidence).setVisibility(View.GONE);
            findViewById(R.id.FieldStatusIncidence).setVisibility(View.GONE);
            findViewById(R.id.LabelResponsableIncidence).setVisibility(View.GONE);
            findViewById(R.id.FieldResponsibleIncidence).setVisibility(View.GONE);
        }
        // Attached last so the setChecked calls above do not trigger onCheckedChanged.
        checkUbication.setOnCheckedChangeListener(this);
    }

    /**
     * Devuelve el nombre y el id del contacto con ese id de usuario
     *
     * @param mUserId id del usuario
     * @return par nombre/id; nombre desconocido si no se encuentra
     */
    private NameValuePair getContact(String mUserId) {
        // Finds the raw contact whose SOURCE_ID is the user id under the app's account type and
        // returns its primary display name.
        String nombre = null;
        //nombre usuario responsable
        Cursor cursor = getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,   // URI
                new String[]{//columnas
                        ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                },
                ContactsContract.RawContacts.SOURCE_ID + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?",           // SELECT
                new String[]{//selection args
                        mUserId,
                        "com.lanlenix.epctrackerapp"
                },
                null                    // sort order
        );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                nombre = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY));
            }
            cursor.close();
        }
        if (nombre == null) nombre = getString(android.R.string.unknownName);
        // Integer.valueOf turns the id into a plain number, so "007" becomes "7", and it throws
        // NumberFormatException for non-numeric ids.
        return new BasicNameValuePair(nombre, Integer.valueOf(mUserId).toString());
    }

    private void selectedSpinner(String valueSelect, int spinnerInt) {
        Spinner spinner = (Spinner) findViewById(spinnerInt);
        // Hidden spinners are skipped, so restoring a value into a GONE spinner has no effect.
        if (spinner.getVisibility() == View.GONE) return;
        int posSpinner = 0;
        // Maps the spinner id to the list that backs it. Any other id leaves position 0.
        switch (spinnerInt) {
            case R.id.add_incidence_spinnerProject:
                posSpinner = getPosicion(listProyectos, valueSelect);
                break;
            case R.id.FieldEmplazamientoIncidence:
                posSpinner = getPosicion(listEmplazamiento, valueSelect);
                break;
            case R.id.FieldResponsibleIncidence:
                posSpinner = getPosicion(listResponsables, valueSelect);
                break;
            case R.id.FieldStatusIncidence:
                posSpinner = getPosicion(listEstado, valueSelect);
                break;
            case R.id.FieldCreadorIncidence:
                posSpinner = getPosicion(listCreadores, valueSelect);
                break;
        }
        // A value not in the list, including null, gives -1 and leaves the current selection
        // unchanged.
        if (posSpinner != -1) {
            spinner.setSelection(posSpinner);
        }
    }

    /**
     * Linear search on getValue that returns the first match. A null list or no match gives -1.
     */
    private int getPosicion(List<NameValuePair> lista, String valueASeleccionar) {
        if (lista == null) return -1;
        for (int i = 0; i < lista.size(); i++) {
            if (lista.get(i).getValue().equals(valueASeleccionar)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps the names in list order, so adapter position i matches list index i.
     */
    private List<String> getTitles(List<NameValuePair> list) {
        List<String> listaResponse = new ArrayList<>();
        for (NameValuePair valueItem : list) {
            listaResponse.add(valueItem.getName());//ponemos el mensaje
        }
        return listaResponse;
    }

    /**
     * Builds the contact lists for the responsible and creator spinners. It returns an empty list
     * in edit mode or when mUser is null.
     */
    private List<NameValuePair> getValuesOfContact(boolean isResponsable) {
        List<NameValuePair> list = new ArrayList<>();
        if (mUser != null) {
            if (isResponsable) {//caso responsable
                if (create_incendece) {
                    String[] nameProjection = {"RESPONSABLE"};
                    // The activity's local id from elID is used to read its RESPONSABLE column.
                    // That value is stored in a variable named proyectoId.
                    String name = Uri.parse(elID).getLastPathSegment();
                    Long proyectoId = null;

                    Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, nameProjection, "_id = ?", new String[]{name}, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            proyectoId = cursor.getLong(cursor.getColumnIndexOrThrow("RESPONSABLE"));
                        }
                        cursor.close();
                    }
                    // With no matching contact the responsible list stays empty, and validarCampos
                    // then leaves responsibleId null.
                    if (proyectoId != null) {
                        Cursor cursorResponsable = getContentResolver().query(//para el responsable
                                ContactsContract.RawContacts.CONTENT_URI,   // URI
                                new String[]{//columnas
                                        ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                                },
                                ContactsContract.RawContacts.SOURCE_ID + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?",           // SELECT
                                new String[]{//selection args
                                        proyectoId.toString(),
                                        "com.lanlenix.epctrackerapp"
                                },
                                null                    // sort order
                        );
                        if (cursorResponsable != null) {
                            if (cursorResponsable.moveToFirst()) {
                                String responsable = cursorResponsable.getString(cursorResponsable.getColumnIndexOrThrow(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY));
                                NameValuePair valueItem = new BasicNameValuePair(responsable, proyectoId.toString());
                                list.add(valueItem);
                            }
                            cursorResponsable.close();
                        }
                    }
                }
            } else {//caso creador
                if (create_incendece) {
                    // The creator entry is the logged-in user's name and surname, with the user id
                    // as value.
                    String nombreCompleto = mUser.getNombre() + " " + mUser.getApellidos();
                    NameValuePair valueItem = new BasicNameValuePair(nombreCompleto, String.valueOf(mUser.getIdUsuario()));
                    list.add(valueItem);
                }
            }
        }
        return list;
    }

    /**
     * Picks a selection by comparing the URI string with known provider URIs, then returns name/id
     * pairs for the given columns.
     */
    private List<NameValuePair> getValuesOf(String colName, String colId, Uri CONTENT_URI) {
        List<NameValuePair> listaResponse = new ArrayList<>();
        String[] projection;
        String select = null;

        if (CONTENT_URI.toString().equals(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT.toString())) {//pues puede ser diferentes todos los emplazamientos
            projection = new String[]{colName, colId,};
            // The emplacement filter joins projectSelected straight into the SQL text.
            select = "EMPLAZAMIENTO.FLAGBORRADO = 0 AND EMPLAZAMIENTO.ID_PROYECTO = " + projectSelected;
        } else if (CONTENT_URI.toString().equals(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE.toString())) {
            projection = new String[]{colName, colId,};
            select = "INCIDENCIA.FLAGBORRADO = 0";
        } else if (CONTENT_URI.toString().equals(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS.toString())) {
            projection = new String[]{colName, colId,};
            // Status rows are filtered by a language column compared with the R.string.locale
            // resource.
            select = "ESTADOINCIDENCIA.language" + "= '" + getString(R.string.locale) + "'";
        } else {//devuelve todos los valores
            projection = new String[]{colName, colId,};
        }
        Cursor c = getContentResolver().query(CONTENT_URI,
                projection,
                select,
                null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int indiceValue = c.getColumnIndexOrThrow(colName);
                int indiceId = c.getColumnIndexOrThrow(colId);
                do {
                    // String.valueOf turns a null id into the text "null".
                    String id = String.valueOf(c.getString(indiceId));
                    String value = c.getString(indiceValue);
                    NameValuePair valueItem = new BasicNameValuePair(value, id);

                    // Rows with a null name and exact duplicate pairs are skipped. The
                    // non-short-circuit & still evaluates both sides.
                    if (!listaResponse.contains(valueItem) & (value != null)) {
                        listaResponse.add(valueItem);
                    }

                } while (c.moveToNext());
            }
            c.close();
        }
        return listaResponse;
    }

    /**
     * Sets an adapter of the given titles, selects position 0 and attaches a listener. That
     * listener copies the selected list value into the matching id field.
     */
    private <T> void cargarASpinner(List<T> lista, final int elSpinnerInt) {
        ArrayAdapter<T> adapter = new ArrayAdapter<>(
                this,
                R.layout.search_activity_custom_spinner_arrow_right,
                lista);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//cada uno de los elemento de la lista

        Spinner spinner = (Spinner) findViewById(elSpinnerInt);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);

        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {

                        // Checks that the event comes from the spinner this listener was created
                        // for before indexing the list that backs it.
                        if (arg0.getId() == elSpinnerInt) {
                            switch (elSpinnerInt) {
                                case R.id.add_incidence_spinnerProject:
                                    NameValuePair value = listProyectos.get(position);
                                    // projectSelected is read later when saving and is passed to
                                    // the map picker.
                                    projectSelected = value.getValue();
                                    break;
                                case R.id.FieldEmplazamientoIncidence:
                                    value = listEmplazamiento.get(position);
                                    emplazamientoId = value.getValue();
                                    // While no location is chosen, choosing an emplacement loads
                                    // its coordinates. Those coordinates then become the picker's
                                    // start point once the box is checked.
                                    if (!checkUbication.isChecked()) {
                                        leerCoordenadas(emplazamientoId);
                                    }
                                    initMap();
                                    break;
                                case R.id.FieldResponsibleIncidence:
                                    value = listResponsables.get(position);
                                    responsibleId = value.getValue();
                                    break;
                                case R.id.FieldStatusIncidence:
                                    value = listEstado.get(position);
                                    statusId = value.getValue();
                                    break;
                                case R.id.FieldCreadorIncidence:
                                    value = listCreadores.get(position);
                                    creatorId = value.getValue();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        // All four ids become "-1" whichever spinner lost its selection.
                        emplazamientoId = responsibleId = statusId = creatorId = "-1";
                    }
                }
        );
    }

    /**
     * Reads the coordinates of the emplacement with this _id into the shared location fields. With
     * several rows the last one wins, and with none the fields keep their values.
     */
    protected void leerCoordenadas(String lId) {
        String[] coord = {"COORDLATITUD", "COORDLONGITUD"};
        Cursor c = getContentResolver().
                query(
                        EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT,
                        coord,
                        "_id" + "=" + lId,//id del emplazamiento seleccionado
                        null,
                        null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    latitudeUser = c.getDouble(c.getColumnIndexOrThrow(coord[0]));
                    longitudeUser = c.getDouble(c.getColumnIndexOrThrow(coord[1]));
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {//ocurre cundo se marca el checkButton
        // Checking the box starts the permission and picker flow. Unchecking hides the map and
        // resets both coordinates to the zero sentinel.
        if (isChecked) {//si quire drop la ubicacion
            requestLocationPermission();
        } else {//no
            findViewById(R.id.panelMap).setVisibility(View.GONE);
            longitudeUser = 0.0;
            latitudeUser = 0.0;
        }
    }

    private void requestLocationPermission() {
        // Without fine location permission, both location permissions are requested under code
        // 10005. Otherwise the picker opens at once with the current coordinates and project.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 10005);
        } else {
            mShowingNoPermissionsDialog = false;
            Intent intent = new Intent(this, SearchLocationMap.class);
            intent.putExtra("ubicacion.latitud", latitudeUser);
            intent.putExtra("ubicacion.longitud", longitudeUser);
            intent.putExtra("id.project", projectSelected);
            startActivityForResult(intent, SEARCH_MAP);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 10005) {
            // Only the first grant result, fine location, is checked. A denial unchecks the box
            // through the dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, SearchLocationMap.class);
                intent.putExtra("ubicacion.latitud", latitudeUser);
                intent.putExtra("ubicacion.longitud", longitudeUser);
                intent.putExtra("id.project", projectSelected);
                startActivityForResult(intent, SEARCH_MAP);
            } else {
                createNoPermissionsDialog();
            }
        }
    }

    private void createNoPermissionsDialog() {
        // Unchecking here fires onCheckedChanged, which hides the map and clears the coordinates.
        checkUbication.setChecked(false);
        mShowingNoPermissionsDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_permissions_dialog_title);
        builder.setMessage(getString(R.string.error_invalid_permissions_location));
        // The dialog cannot be dismissed by back or by touching outside. OK opens this app's
        // system settings page.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mShowingNoPermissionsDialog = false;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                final Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mShowingNoPermissionsDialog = false;
            }
        });
        mNoPermissionsDialog = builder.create();
        mNoPermissionsDialog.setCanceledOnTouchOutside(false);
        mNoPermissionsDialog.show();
    }

    /**
     * Se comprueban si la actividad padre no esta en en estado cierto, de ser asi se pone.
     *
     * @return devuelve si la actividad padre fue actualizada para establecer sincronizacion.
     */
    private boolean checkParentActivity() {
        // In create mode elID names the parent activity, so its last segment is the activity _id.
        String activityId = Uri.parse(elID).getLastPathSegment();
        Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, Long.parseLong(activityId)),
                new String[]{"ESTADO"}, null, null, null);
        if ((cursor != null) && (cursor.moveToFirst())) {
            // ESTADO values other than 1 are changed to 1 and marked dirty, and true is returned
            // so the caller requests an activity sync. For example, 2 becomes 1 and gives true,
            // while a missing row or 1 gives false.
            if (cursor.getInt(cursor.getColumnIndexOrThrow("ESTADO")) != 1) {
                cursor.close();
                ContentValues contentValues = new ContentValues();
                contentValues.put("ESTADO", 1);
                contentValues.put("FLAGDIRTY", 1);
                getContentResolver().update(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, Long.parseLong(activityId)), contentValues, null, null);
                return true;
            }
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public boolean checkReopenedIncident(ContentValues cv) {
        // Returns true only when the new status is "1" or "2" and the stored status is 3 or 4. For
        // example, stored 4 and new "1" give true, while stored 2 and new "1" give false.
        if ((cv.get("ESTADOINCIDENCIA") != null)) {//update
            String estado = cv.getAsString("ESTADOINCIDENCIA");
            if (estado.equals("1") ||
                    estado.equals("2")) {
                long status;
                // Long.parseLong(elID) requires elID to be a plain number at this point.
                Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, Long.parseLong(elID)),
                        new String[]{"ESTADOINCIDENCIA"}, null, null, null);
                if ((cursor != null) && cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndexOrThrow("ESTADOINCIDENCIA"));
                    cursor.close();
                    return status == 3 ||
                            status == 4;
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return false;
    }

    private void createReopenDialog() {
        // The flag is set before showing, and onSaveInstanceState checks it together with
        // isShowing.
        mShowReopenIncidentDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_reopen_incident));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mShowReopenIncidentDialog = false;
                        // OK opens NewCommentActivity with the mandatory-comment flag, the
                        // incidence and the item type. Its RESULT_OK comes back to
                        // onActivityResult and writes the update.
                        Intent newMessage = new Intent(IncidenceFormularioActivity.this,
                                NewCommentActivity.class);
                        newMessage.putExtra(getString(R.string.mandatory_comment), String.valueOf(Boolean.TRUE));
                        newMessage.putExtra("vnd.android.cursor.item", elID);
                        newMessage.putExtra(getString(R.string.itemType), QueuedMessage.RoomType.INCIDENCE.name());
                        startActivityForResult(newMessage, NewCommentActivity.RC_MANDATORY_COMMENT);
                    }
                }
        );
        builder.setNegativeButton(R.string.actionbar_list_message_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears the flag and closes the dialog, leaving the incidence
                        // unchanged.
                        mShowReopenIncidentDialog = false;
                        dialog.cancel();
                    }
                }
        );

        mReopenIncidentdDialog = builder.create();
        // Touching outside closes the dialog without clearing the flag, so only isShowing stops it
        // from being restored.
        mReopenIncidentdDialog.setCanceledOnTouchOutside(true);
        mReopenIncidentdDialog.show();
    }

    /**
     * Comprueba si soy manager del proyecto seleccionado
     */
    private void filterListsByPosition() {
        // Reads the current user's participant row for projectSelected, skipping deleted rows.
        // mIsManager becomes true only when the first row has ESMANAGER = 1.
        mIsManager = false;//asumo aqui que no soy
        Cursor cursor = getContentResolver().query(
                EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, //tabla
                new String[]{//projeccion
                        "ESMANAGER",
                },
                "PROYECTO" + " = ? AND " +
                        "USUARIO" + " = ? AND " +
                        "BORRADO" + "= ?",
                //SELECT
                new String[]{//selection args
                        projectSelected,
                        mUser.getIdUsuario().toString(),
                        "0"
                },
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mIsManager = cursor.getInt(cursor.getColumnIndexOrThrow("ESMANAGER")) == 1;
            }
            cursor.close();
        }
    }

    /**
     * Devuelve el manager de mi departamento en el proyecto seleccionado
     *
     * @return the manager, or null
     */
    public NameValuePair getMyManager() {
        // Works in three steps: the user's department in the project, then the first non-deleted
        // manager of that department, then that manager's contact name. Either -1 sentinel ends
        // the search with null.
        int foundDepartment = -1;
        //Obteniendo mi departamento
        Cursor mCursor = getContentResolver().query(
                EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, //tabla
                new String[]{//projeccion
                        "DEPARTAMENTO",
                },
                "USUARIO" + " = ? AND " + "PROYECTO" + " = ? ",
                //SELECT
                new String[]{//selection args
                        mUser.getIdUsuario().toString(),
                        projectSelected
                },
                null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                foundDepartment = mCursor.getInt(mCursor.getColumnIndexOrThrow("DEPARTAMENTO"));
            }
            mCursor.close();
        }
        if (foundDepartment == -1) return null;

        //Nombre de mi manager
        int foundManager = -1;
        Cursor cursor = getContentResolver().query(
                EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, //tabla
                new String[]{//projeccion
                        "USUARIO",
                },
                "DEPARTAMENTO" + " = ? AND " +
                        "PROYECTO" + " = ?  AND " +
                        "ESMANAGER" + " = ? AND " +
                        "BORRADO" + " = ?",
                //SELECT
                new String[]{//selection args
                        Integer.valueOf(foundDepartment).toString(),
                        projectSelected,
                        "1", // flag manager=true
                        "0"// flag borrado false
                },
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                foundManager = cursor.getInt(cursor.getColumnIndexOrThrow("USUARIO"));
            }
            cursor.close();
        }
        if (foundManager == -1) return null;

        String nombre = null;
        Cursor cursorUser = getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,   // URI
                new String[]{//columnas
                        ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                },
                ContactsContract.RawContacts.SOURCE_ID + " = ? AND " +
                        ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?",           // SELECT
                new String[]{//selection args
                        Integer.valueOf(foundManager).toString(),
                        "com.lanlenix.epctrackerapp"
                },
                null                    // sort order
        );
        if (cursorUser != null) {
            if (cursorUser.moveToFirst()) {
                nombre = cursorUser.getString(cursorUser.getColumnIndexOrThrow(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY));
            }
            cursorUser.close();
        }
        // A manager with no matching contact still comes back, under the platform's unknown-name
        // text.
        if (nombre == null) nombre = getString(android.R.string.unknownName);
        return new BasicNameValuePair(nombre, Integer.valueOf(foundManager).toString());
    }

    /**
     * Devuelve los usuarios de mi departamento o encargado
     *
     * @return lista con los usuarios
     */
    public List<NameValuePair> getMyUsersDepartment() {
        // Collects the users of the caller's department plus the managers of its parent and child
        // departments in projectSelected. It returns null when the department or the users cannot
        // be found.
        List<NameValuePair> list = new ArrayList<>();
        List<Long> elementos = new ArrayList<>();
        List<Integer> departments = new ArrayList<>();
        String[] ARGS;
        int foundDepartment = -1;
        //Obteniendo mi departamento
        StringBuilder SELECTION;

        Cursor mCursor = getContentResolver().query(
                EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, //tabla
                new String[]{//projeccion
                        "DEPARTAMENTO",
                },
                "USUARIO" + " = ? AND " +
                        "PROYECTO" + " = ? AND " +
                        "BORRADO" + " = ?",
                //SELECT
                new String[]{//selection args
                        mUser.getIdUsuario().toString(),
                        projectSelected,
                        "0"
                },
                null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                foundDepartment = mCursor.getInt(mCursor.getColumnIndexOrThrow("DEPARTAMENTO"));
            }
            mCursor.close();
        }
        if (foundDepartment == -1) return null;
        //Obtener la lista de depErtamentos
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT,
                new String[]{"DEPARTAMENTOPADRE"},
                "SOURCEIDDEPARTAMENTO" + " = ? AND " + "FLAGBORRADO" + " = ?",
                new String[]{Integer.valueOf(foundDepartment).toString(), "0"},
                null);
        // Adds the parent department when it is not NULL.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("DEPARTAMENTOPADRE"))) {
                    departments.add(cursor.getInt(cursor.getColumnIndexOrThrow("DEPARTAMENTOPADRE")));
                }
            }

            cursor.close();
        }

        // Adds every non-deleted child department of the caller's department.
        cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT,
                new String[]{"SOURCEIDDEPARTAMENTO"},
                "DEPARTAMENTOPADRE" + " = ? AND " + "FLAGBORRADO" + " = ?",
                new String[]{Integer.valueOf(foundDepartment).toString(), "0"},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("SOURCEIDDEPARTAMENTO"))) {
                        departments.add(cursor.getInt(cursor.getColumnIndexOrThrow("SOURCEIDDEPARTAMENTO")));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // For department 3 with related departments [1, 5, 6], the text becomes (DEPARTAMENTO = ?
        // OR (DEPARTAMENTO IN (1, 5, 6) AND ESMANAGER = ?)) AND PROYECTO = ? AND BORRADO = ?, with
        // arguments 3, 1, project, 0.
        SELECTION = new StringBuilder("(");

        SELECTION.append("DEPARTAMENTO" + " = ?");
        if (departments.size() > 0) {
            SELECTION.append(" OR " +
                    "(" +
                    "DEPARTAMENTO" + " IN (");
            // Appending from index 1 to length-1 removes the brackets of List.toString; for
            // example, "[1, 5, 6]" becomes "1, 5, 6".
            SELECTION.append(departments.toString(), 1, departments.toString().length() - 1);
            SELECTION.append(") AND " +
                    "ESMANAGER" + " = ?" +
                    ")");
            // The argument order must match the placeholders: own department, manager flag,
            // project, deleted flag. Without related departments the manager placeholder is absent
            // and so is its argument.
            ARGS = new String[]{
                    Integer.valueOf(foundDepartment).toString(),
                    "1",
                    projectSelected,
                    "0"

            };
        } else {
            ARGS = new String[]{
                    Integer.valueOf(foundDepartment).toString(),
                    projectSelected,
                    "0"

            };
        }
        SELECTION.append(") " +
                "AND " +
                "PROYECTO" + " = ? " +
                " AND " +
                "BORRADO" + " = ?");

        Log.v(TAG, "SELECTION = " + SELECTION.toString());

        //Obteniendo los usuarios
        Cursor cursorDepartmentUsers = getContentResolver().query(
                EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, //tabla
                new String[]{//projeccion
                        "USUARIO",
                },
                SELECTION.toString(),
                //SELECT
                ARGS,//selection args
                null);
        if (cursorDepartmentUsers != null) {
            if (cursorDepartmentUsers.moveToFirst()) {
                do {
                    elementos.add(cursorDepartmentUsers.getLong(cursorDepartmentUsers.getColumnIndexOrThrow("USUARIO")));
                } while (cursorDepartmentUsers.moveToNext());
            }
            cursorDepartmentUsers.close();
        }

        // No matching participants gives null rather than an empty list.
        if (elementos.size() == 0) return null;
        //Obteniendo el cursor de contactos
        Cursor contactCursor = getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,   // URI
                new String[]{//columnas
                        ContactsContract.RawContacts.SOURCE_ID,
                        ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                },
                ContactsContract.RawContacts.SOURCE_ID + " IN (" + elementos.toString().substring(1, elementos.toString().length() - 1) + ") " +
                        " AND " +
                        ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?",           // SELECT
                new String[]{//selection args
                        "com.lanlenix.epctrackerapp"
                },
                null                    // sort order
        );
        //si encuentro el usuario lo elimino del array
        if (contactCursor != null) {
            if (contactCursor.moveToFirst()) {
                do {
                    list.add(new BasicNameValuePair(contactCursor.getString(contactCursor.getColumnIndexOrThrow(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY)), contactCursor.getString(contactCursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SOURCE_ID))));
                    // Boxing to Long makes this call List.remove(Object), removing the id value
                    // rather than an index. It drops each id that has a contact.
                    elementos.remove(Long.valueOf(Long.parseLong(contactCursor.getString(contactCursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SOURCE_ID)))));
                } while (contactCursor.moveToNext());
            }
            contactCursor.close();
        }

        // Ids left without a contact are still returned, under the platform's unknown-name text.
        if (elementos.size() > 0) {
            for (Long elemento : elementos) {
                list.add(new BasicNameValuePair(getString(android.R.string.unknownName), elemento.toString()));
            }
        }
        return list;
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
    public void onDestroy() {
        super.onDestroy();

        // Both dialogs are dismissed so no dialog window outlives the activity.
        if (mReopenIncidentdDialog != null) {
            mReopenIncidentdDialog.dismiss();
            mReopenIncidentdDialog = null;
        }

        if (mNoPermissionsDialog != null) {
            mNoPermissionsDialog.dismiss();
            mNoPermissionsDialog = null;
        }

    }

    private boolean newResponsibleParticipant() {
        // Uses the local insert id in create mode and elID in edit mode. It returns true when a
        // participant row for the responsible already exists.
        String idIncidence = create_incendece ? id_local : elID;
        // Comprobar, si se seleccionó uno nuevo, Participante
        Cursor cursorParticipante = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, new String[]{"CODUSUARIO"},
                "INCIDENCIAASOCIADALOCAL" + " = ? AND " + "CODUSUARIO" + " = ?", new String[]{idIncidence,
                        Long.valueOf(responsibleId).toString()}, null);
        boolean isNewParticipant = false;
        if (cursorParticipante != null) {
            try {
                isNewParticipant = cursorParticipante.moveToFirst();
            } finally {
                cursorParticipante.close();
            }
        }
        return isNewParticipant;
    }

    private void addIncidentParticipant() {
        // Inserts the responsible as a dirty participant of the incidence, then requests a
        // participant sync.
        ContentValues values = new ContentValues();
        String idIncidence = create_incendece ? id_local : elID;
        values.put("INCIDENCIAASOCIADALOCAL", idIncidence);
        values.put("CODUSUARIO", responsibleId);
        values.put("DIRTY", 1);

        // INCIDENCIAASOCIADA is set to the incidence's source id, or to NULL when the lookup gives
        // INCIDENT_NOT_FOUND. The lookup runs twice when found.
        if (DBIncidence.lookupSourceIncident(getContentResolver(), Long.valueOf(idIncidence)) == DBIncidence.INCIDENT_NOT_FOUND) {
            values.putNull("INCIDENCIAASOCIADA");
        } else {
            values.put("INCIDENCIAASOCIADA", DBIncidence.lookupSourceIncident(getContentResolver(), Long.valueOf(idIncidence)));
        }

        getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, values);
        EPCTrackerServiceHelper helper = EPCTrackerServiceHelper.getInstance(this);
        helper.getIncidentParticipantsSync();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Draws the marker if coordinates arrived before the map did, since earlier initMap calls
        // returned while mapa was null.
        mapa = googleMap;
        initMap();
    }
}
