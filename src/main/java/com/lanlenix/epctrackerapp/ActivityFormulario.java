/*
 * Form screen that creates or edits one activity row through EPCTrackerContentProvider and keeps
 * its participant rows in step. onCreate reads the intent extras to pick the mode (edit, new from
 * an incidence, new child of a parent activity, or plain new) and the project. onPostCreate then
 * loads the spinner lists, and in edit mode leerActivityYmostrar fills the form from the stored
 * row, while onItemSelected keeps the id fields in step with the spinners. The save menu item runs
 * validarCampos, saveToBDActivity and insertParticipants, then asks EPCTrackerServiceHelper to
 * sync. Reopening an activity first detours through a mandatory comment and is completed in
 * onActivityResult.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.dialogs.DatePickerFragment;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBActivityStatus;
import com.lanlenix.epctrackerapp.sqlite.DBDepartment;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsActivity;
import com.lanlenix.epctrackerapp.utils.ApplyViewPermission;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.FragmentUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The activity itself is the selection listener of every spinner; cargarASpinner registers it each
 * time it installs a new adapter.
 */
public class ActivityFormulario extends Activity implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "ActivityFormulario";
	/**
	 * Holds different values depending on mode: the activity's local _id when editing, or, when
	 * creating, the incidence URI string or parent-activity URI string from the extras, whose last
	 * path segment is the origin's local _id. Each reader parses it to match the mode it runs in.
	 */
	private String elIDActividad;
    /**
     * Local _id of a newly inserted activity, taken from the last segment of the URI returned by
     * insert; set only in create mode and parsed as a long by insertParticipants and by the
     * post-save navigation.
     */
    private String id_local_activity;
    private String title;
    private String desc;
    /**
     * Selected ids mirrored from the spinners by onItemSelected; each holds the value string of an
     * entry in the matching NameValuePair list, or "-1" after onNothingSelected.
     */
    private String departamentId;
    private String projectSelected;
    private String emplazamientoId;
    private String responsibleId;
    private String statusId;
    /**
     * Parsed from the two date text fields by validarCampos; null until validation has run in this
     * instance.
     */
    private Date fechaInicio;
    private Date fechaFin;
    private SimpleDateFormat sdf;
    /**
     * Each list pairs a display name (name) with an id (value) in the same order as its spinner's
     * adapter, so a spinner position indexes the list directly.
     */
    private List<NameValuePair> listEmplazamiento;
    private List<NameValuePair> listProyectos;
    private List<NameValuePair> listDepartamentos;
    private List<NameValuePair> listResponsables;
    private List<NameValuePair> listEstado;
    /**
     * True unless ID_ACTIVITY is present in the extras; chooses insert versus update in
     * saveToBDActivity and which defaults onPostCreate applies.
     */
    private boolean create_activity;
    /**
     * Set when the activity comes from, or in edit mode is linked to, an incidence or a parent
     * activity; they control the origin label and button, and from_parent_activity makes
     * insertParticipants copy participants to the parent.
     */
    private boolean from_incidence;
    private boolean from_parent_activity;
    /**
     * Set when the reopen dialog is built and cleared by either of its buttons;
     * onSaveInstanceState combines it with isShowing to decide whether the dialog is rebuilt after
     * recreation.
     */
    private boolean mShowReopenActivityDialog;
    private Dialog mReopenActivitydDialog;
    private Usuario mUser;
    /**
     * Id of the placeholder entry that getResponsable puts first in every responsible list;
     * validarCampos rejects it and saveToBDActivity writes it as SQL NULL.
     */
    private static final String NO_VALUE = "-1";
    /**
     * Intent extra keys: ID_ACTIVITY opens an existing activity by local _id, ID_INCIDENCE_ORIGEN
     * and ID_PARENT_ACT_ORIGEN carry a content URI string of the origin row, and the NAME_ keys
     * carry the text shown on the origin buttons.
     */
    public static final String NAME_PARENT_ACT_ORIGEN = "name_parent_activity";
    public static final String NAME_INCIDENCE_ORIGEN = "el.nombre.de.la.incidencia";
    public static final String ID_ACTIVITY = "la.id.de.la.actividad";
    public static final String ID_INCIDENCE_ORIGEN = "la.id.de.la.incidencia";
    public static final String ID_PARENT_ACT_ORIGEN = "id_parent_activity";
    /**
     * Bundle key under which onSaveInstanceState records whether the reopen dialog was on screen.
     */
    private static final String REOPEN_DIALOG_KEY = "com.lanlenix.epctracker.ActivityFormulario.java";
    /**
     * Set by saveToBDActivity on the update path when insertParticipants wrote any participant
     * row; onOptionsItemSelected then starts the participants sync.
     */
    private boolean mParticipantsModified;
	
	/**
	 * Works out mode, origin and project only; the spinner lists are loaded later in onPostCreate,
	 * once projectSelected is known.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_formulario);
		// Dates are formatted and parsed with a pattern from resources in the Italian locale;
		// verifica parses the date fields with this same formatter, so text written here must
		// round-trip through it.
		sdf = new SimpleDateFormat(getString(R.string.search_activity_txtFormatDate), Locale.ITALY);
		
		Bundle bundle = getIntent().getExtras();
		
		// These defaults describe a plain new activity, which is what a missing extras bundle
		// produces.
		elIDActividad = null;
		create_activity = true;
		
		if(bundle != null){
			elIDActividad = bundle.getString(ID_ACTIVITY);
			// Edit mode only when ID_ACTIVITY is present; otherwise elIDActividad is reused for an
			// origin URI.
			create_activity = (elIDActividad == null);
			if(create_activity) {	//Creamos actividad desde cero o desde incidencia
				// An incidence origin takes precedence: the parent-activity extra is read only
				// when the incidence extra is absent.
				elIDActividad = bundle.getString(ID_INCIDENCE_ORIGEN);
				from_incidence = (elIDActividad != null);
				
				if (elIDActividad != null) {
					Uri incidenceUri = Uri.parse(elIDActividad);
					ContentResolver cr = getContentResolver();

					// The new activity's project is copied from the incidence row, selected by the
					// local _id in the URI's last path segment; it preselects the project spinner
					// and drives the permission check below.
					Cursor c = cr.query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, new String[]{"PROYECTO"},
							"_id = ? ", new String[]{incidenceUri.getLastPathSegment()}, null);

					if (c != null) {
						try {
							c.moveToFirst();
							projectSelected = Integer.toString(c.getInt(c.getColumnIndexOrThrow("PROYECTO")));
						} finally {
							c.close();
						}
					}
				} else {	//Create Child Activity
					// Reached for both child activities and plain new ones; from_parent_activity
					// stays false when the parent extra is absent.
					elIDActividad = bundle.getString(ID_PARENT_ACT_ORIGEN);
					from_parent_activity = (elIDActividad != null);

					Uri parentActivityUri = Uri.parse(elIDActividad);
					ContentResolver cr = getContentResolver();
					Cursor c = cr.query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String[]{"PROYECTO"},
							"_id = ? ", new String[]{parentActivityUri.getLastPathSegment()}, null);
					if (c != null) {
						try {
							c.moveToFirst();
							projectSelected = Integer.toString(c.getInt(c.getColumnIndexOrThrow("PROYECTO")));
						} finally {
							c.close();
						}
					}
				}

                // New activities start with today as both start and end date in the text fields;
                // these locals shadow the fields of the same name, which stay null until
                // validarCampos parses the text.
                Date fechaInicio = new Date();
				Date fechaFin = new Date();
				TextView tvFechaInicio = (TextView) findViewById(R.id.FormActivity_editTextFechaInicio);
				TextView tvFechaFin = (TextView) findViewById(R.id.FormActivity_editTextFechaFin);
				tvFechaInicio.setText(sdf.format(fechaInicio));
				tvFechaFin.setText(sdf.format(fechaFin));


			} else {
				ContentResolver cr = getContentResolver();
				// Edit mode: the project and the origin links come from the stored row, selected
				// by its local _id.
				Cursor c = cr.query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String[]{"CODINCIDENCIAASOCIADALOCAL","PROYECTO","CODACTIVIDADPADRE"},
						"_id = ? ", new String[]{elIDActividad}, null);
				if (c != null) {
					try {
						c.moveToFirst();
						projectSelected = Integer.toString(c.getInt(c.getColumnIndexOrThrow("PROYECTO")));
						// Origin flags follow from whether the link columns are NULL, so an edited
						// activity shows its origin button even when no origin extras were passed;
						// the button text still comes from the NAME_ extras.
						from_incidence = (!c.isNull(c.getColumnIndexOrThrow("CODINCIDENCIAASOCIADALOCAL")));
						from_parent_activity = (!c.isNull(c.getColumnIndexOrThrow("CODACTIVIDADPADRE")));
					} finally {
						c.close();
					}

				}
			}
            if (from_incidence) {
				Button origen_incidencia = (Button) findViewById(R.id.FieldFormActivity_IncidenceORIGEN);
				origen_incidencia.setText(bundle.getString(NAME_INCIDENCE_ORIGEN));
			}
			if (from_parent_activity) {
				Button origen_parent_activity = (Button) findViewById(R.id.FieldFormActivity_ParentActivityORIGEN);
				origen_parent_activity.setText(bundle.getString(NAME_PARENT_ACT_ORIGEN));
			}
		}

		// Each origin label and its button share one flag; with no extras at all every flag is
		// false and all four views are hidden.
		findViewById(R.id.LabelFormActivity_IncidenceORIGEN).setVisibility(from_incidence ? View.VISIBLE : View.GONE);
		findViewById(R.id.FieldFormActivity_IncidenceORIGEN).setVisibility(from_incidence ? View.VISIBLE : View.GONE);
		findViewById(R.id.LabelFormActivity_ParentActivityORIGEN).setVisibility(from_parent_activity ? View.VISIBLE : View.GONE);
		findViewById(R.id.FieldFormActivity_ParentActivityORIGEN).setVisibility(from_parent_activity ? View.VISIBLE : View.GONE);
		mUser = UtilUsuario.getUsuario(this);
		// View permissions are applied only once a project is known, using that project's id.
		if(projectSelected != null) ApplyViewPermission.getApplyViewPermission(this, projectSelected).applyView(this);
	}

	/**
	 * Runs after onStart and before onPostCreate, so the reopen dialog is rebuilt before the
	 * spinners are reloaded; the saved flag is true only if the dialog was actually showing.
	 */
	@Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	if (savedInstanceState.getBoolean(REOPEN_DIALOG_KEY)) {
    	    createReopenDialog();
        }
	}

	/**
	 * Builds the project spinner list in two steps: first the project ids of the current user's
	 * non-deleted participant rows, then, for each id, its names from the project table excluding
	 * ESTADOPROYECTO 3 and, when the flag is set, requiring ACTIVO 1. Each pair maps a name to the
	 * project id as a string; ids with no matching project row are left out, so the result can be
	 * empty.
	 */
	private List<NameValuePair> getAllProjects(boolean showProyectsWhitActiveFlag) {
		List<NameValuePair> projects = new ArrayList<>();
        //Obtenemos los proyectos en los que participa el usuario
        String[] projectsProjection = new String[] { "PROYECTO" };
        final String ProjectWhere = "USUARIO=? AND BORRADO = ?";
        String Usuario = Long.toString(UtilUsuario.getIDUsuario(this));
        String[] whereArguments = {Usuario,"0"};
        Cursor IDs = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, projectsProjection, ProjectWhere, whereArguments, null);
        if (IDs != null) {
            String[] columns = new String[] { "NOMBREPROYECTO" };
            String COLUMN_SOURCE_ID_id= "SOURCEID=?  AND ESTADOPROYECTO <> ?";
            if(showProyectsWhitActiveFlag) {
                // The extra placeholder must match the third argument added inside the loop; both
                // depend on the same flag.
                COLUMN_SOURCE_ID_id = COLUMN_SOURCE_ID_id + " AND ACTIVO= ? ";
            }
            try {
                while (IDs.moveToNext()) {
                    String theIDProyecto = String.valueOf(IDs.getInt(IDs.getColumnIndexOrThrow("PROYECTO")));
                    // For project 12 with the flag set the arguments are {"12","3","1"}; without
                    // it they are {"12","3"}.
                    String[] args = showProyectsWhitActiveFlag ? new String[]{theIDProyecto, "3", Integer.toString(1)} : new String[]{theIDProyecto, "3"};
                    Cursor c = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT, columns, COLUMN_SOURCE_ID_id, args, null);
                    if (c != null) {
                            try {
                                while (c.moveToNext()) {
                                    String NOMBREPROYECTO = c.getString(c.getColumnIndexOrThrow("NOMBREPROYECTO"));
                                    projects.add(new BasicNameValuePair(NOMBREPROYECTO, theIDProyecto));
                                }
                            } finally {
                                c.close();
                            }
                        }
                }

            } finally {
                IDs.close();
            }
        }
        return projects;
    }


	/**
	 * Runs after onCreate and onRestoreInstanceState, so the mode flags and projectSelected are
	 * already set; it loads every spinner list, then the stored row in edit mode, and finally any
	 * saved state on top.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {


		// Only active projects are offered when creating; editing lists inactive ones too, so an
		// inactive stored project still appears.
		listProyectos = getAllProjects(create_activity);
		cargarASpinner(getTitles(listProyectos), R.id.AddActFormSpinnerProject, projectSelected);
		// With no preselected project the first listed one is used. With an empty list the method
		// returns before the status, department and responsible lists are loaded, leaving those
		// spinners empty and listEstado null.
		if (projectSelected == null && listProyectos.size() > 0) {
			projectSelected = listProyectos.get(0).getValue();
		}else if (listProyectos.size() == 0) {
			Log.i(TAG, "No tenemos proyectos para crear actividades");
			super.onPostCreate(savedInstanceState);
			return;
		}

		// The status list ignores in_project. The department list is requested with in_project
		// true only in edit mode, which makes getValuesOf set departamentId to the user's first
		// managed department.
		listEstado = getValuesOf("DESCESTADOACTIVIDAD", "_idstatus", EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS, false);
		listDepartamentos=getValuesOf("NOMBREDEPARTAMENTO", "SOURCEIDDEPARTAMENTO",EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, !create_activity);
		cargarASpinner(getTitles(listDepartamentos), R.id.FieldDepartamentoActivity, departamentId);
		// In create mode departamentId is still null here, so the defaults become the user's own
		// department and the user as responsible, and the responsible list is built for that
		// department. In edit mode departamentId is normally already set by getValuesOf; if the
		// user manages no department, the first listed one is taken.
		if (departamentId == null && listDepartamentos.size()>0) {
			if (create_activity) {
				departamentId = UtilUsuario.getUsuario(this).getDepartamento().getCodDepartamento().toString();
				responsibleId = String.valueOf(UtilUsuario.getIDUsuario(this));
			} else {
				departamentId = listDepartamentos.get(0).getValue();
			}

			listResponsables = getResponsable(departamentId);
			cargarASpinner(getTitles(listResponsables), R.id.FieldResponsibleActivity, responsibleId);
		}
		cargarASpinner(getTitles(listEstado), R.id.FieldStatusActivity, statusId);


		// The stored row is applied before the saved state below, so after recreation the user's
		// unsaved edits win over the database values.
		leerActivityYmostrar();
		if (savedInstanceState != null) {
			EditText titleField = (EditText) findViewById(R.id.FieldTitleActivity);
			titleField.setText(savedInstanceState.getString("nombre.actividad"));
			
			EditText descField = (EditText) findViewById(R.id.FieldDescActivity);
			descField.setText(savedInstanceState.getString("descripcion.actividad"));
			
			// Restoring a selection needs the lists loaded above; an id not present in its list
			// leaves that spinner unchanged, while a null id selects the first entry.
			selectedSpinner(savedInstanceState.getString("emplazamiento.id_selected"), R.id.FieldEmplazamientoActivity);
			selectedSpinner(savedInstanceState.getString("responsable.id_selected"), R.id.FieldResponsibleActivity);
			selectedSpinner(savedInstanceState.getString("estado.id_selected"), R.id.FieldStatusActivity);
			selectedSpinner(savedInstanceState.getString("el.proyecto.id.selected"), R.id.AddActFormSpinnerProject);
			
			if (savedInstanceState.getBoolean("focus_title")) {
				findViewById(R.id.FieldTitleActivity).requestFocus();
			}
			if (savedInstanceState.getBoolean("focus_descripcion")) {
				findViewById(R.id.FieldDescActivity).requestFocus();
			}
		}
		
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {		
		// Focus and live text are saved so onPostCreate can restore them; the ids come from the
		// fields kept in step by onItemSelected.
		outState.putBoolean("focus_title", findViewById(R.id.FieldTitleActivity).isFocused());
		outState.putBoolean("focus_descripcion", findViewById(R.id.FieldDescActivity).isFocused());
		
		// The title and description are read from the live field contents.
		outState.putString("nombre.actividad", ((EditText) findViewById(R.id.FieldTitleActivity)).getText().toString());
		outState.putString("descripcion.actividad", ((EditText) findViewById(R.id.FieldDescActivity)).getText().toString());
		outState.putString("responsable.id_selected", responsibleId);
		outState.putString("emplazamiento.id_selected", emplazamientoId);
		outState.putString("estado.id_selected", statusId);
		outState.putString("el.proyecto.id.selected", projectSelected);
        boolean shouldShowDialog;
        // isShowing is checked as well as the flag because touching outside cancels the dialog
        // without running either button listener, leaving the flag set.
        if (mShowReopenActivityDialog && mReopenActivitydDialog != null && mReopenActivitydDialog.isShowing()) {
            shouldShowDialog = true;
        } else {
            shouldShowDialog = false;
        }
        outState.putBoolean(REOPEN_DIALOG_KEY, shouldShowDialog);
		super.onSaveInstanceState(outState);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Second half of a reopening save. saveToBDActivity stopped before writing; the mandatory
        // comment has now been entered. The widget fields, dates and department are written here.
        if (requestCode == NewCommentActivity.RC_MANDATORY_COMMENT && resultCode == RESULT_OK) {

            // The registration time is taken when the comment screen returns, not when save was
            // first pressed.
            String fechaRegistro = DateFormat.getNow();

            EditText titleField = (EditText) findViewById(R.id.FieldTitleActivity);
            EditText descField = (EditText) findViewById(R.id.FieldDescActivity);
            ContentValues values = new ContentValues();
            values.put("COMENTARIO", descField.getText().toString());
            values.put("NOMBREACTIVIDAD", titleField.getText().toString());

            Spinner spinner = (Spinner) findViewById(R.id.FieldEmplazamientoActivity);
            // Spinner positions index the matching lists; listEmplazamiento was filled by
            // leerActivityYmostrar, since this path only follows a save in edit mode.
            emplazamientoId = listEmplazamiento.get(spinner.getSelectedItemPosition()).getValue();
            values.put("EMPLAZAMIENTO", emplazamientoId);

            values.put("FECHAREGISTRO", fechaRegistro);

            Spinner spinnerResp = (Spinner) findViewById(R.id.FieldResponsibleActivity);
            // With no valid selection the first entry is used, which getResponsable always makes
            // the NO_VALUE placeholder.
            if(spinnerResp.getSelectedItemPosition()!= AdapterView.INVALID_POSITION) {
                responsibleId = listResponsables.get(spinnerResp.getSelectedItemPosition()).getValue();
            } else {
                responsibleId = listResponsables.get(0).getValue();
            }

            values.put("RESPONSABLE", responsibleId);
            values.put("PROYECTO", projectSelected);

            Spinner spinnerStatus = (Spinner) findViewById(R.id.FieldStatusActivity);
            statusId = listEstado.get(spinnerStatus.getSelectedItemPosition()).getValue();
            values.put("ESTADO", statusId);
            values.put("FLAGDIRTY", "1");
            // The dates are the ones validarCampos parsed before the dialog appeared; they are
            // null-checked because they are not part of the saved instance state and are lost if
            // the activity was recreated.
            if (fechaFin != null)
                values.put("FECHAFIN", DateFormat.getMilisegundos(fechaFin));
            if (fechaInicio != null)
                values.put("FECHAINICIO", DateFormat.getMilisegundos(fechaInicio));
            // departamentId must hold a numeric string here, otherwise Integer.valueOf throws
            // NumberFormatException.
            values.put("DEPARTAMENTO", Integer.valueOf(departamentId));
            values.put("IDUSUARIOMODIFICADOR", mUser.getIdUsuario());
            values.put("_id", elIDActividad);
            //actualizamos el campo valores
            getContentResolver().
                    update(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, values, "_id=" + elIDActividad, null);

            EPCTrackerServiceHelper.getInstance(this).getActivitySync();
            // DEPARTAMENTO is also needed by getFutureActivityParticipants, which reads it from
            // these values;
            // _id is read by insertParticipants.
            // The participants sync is started only when some participant row was written or
            // revived.
            if (insertParticipants(values, true))
                EPCTrackerServiceHelper.getInstance(this).getActivityParticipantsSync();
            finish();
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.v(TAG, "onCreateOptionsMenu");
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.addactivity_fragment_menu, menu);
		// In edit mode the create_incidence item, when the inflated menu contains it, is
		// relabelled with the update text.
		if (!create_activity) {
			MenuItem item = menu.findItem(R.id.create_incidence);
            if (item != null)
                item.setTitle(R.string.incidence_menu_update);
		}
		return true; //return true: El menu debe mostrarse en la parte superior
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "onOptionsItemSelected");
		switch (item.getItemId()) {
			case R.id.create_activity: // La opcion seleccionada es el boton guardar.
				// Validation fills title, desc and both dates before saveToBDActivity reads them;
				// a false return from the save means the reopen dialog is showing, so the form
				// stays open.
				if (validarCampos()) {
                    if (saveToBDActivity()) {

                        //obtenemos las nuevas actividades
                        EPCTrackerServiceHelper.getInstance(this).getActivitySync();
                        if (mParticipantsModified) {
                            EPCTrackerServiceHelper.getInstance(this).getActivityParticipantsSync();
                        }

                        // After a first save the new activity is opened in ActivityPagerActivity
                        // on the detail page, with the page set chosen by
                        // FragmentUtils.isSolvingActivity, then isChildActivity, else the default
                        // activity pages.
                        if (create_activity) {
                            Toast.makeText(this, getString(R.string.Activity_message_insert_ok), Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(this, ActivityPagerActivity.class);
                            intent.putExtra(getString(R.string.itemType), QueuedMessage.RoomType.ACTIVITY.name());
                            intent.putExtra("tipo.de.chat.a.poner", QueuedMessage.RoomType.ACTIVITY.name());
                            intent.putExtra(getString(R.string.roomType), QueuedMessage.RoomType.ACTIVITY.name());
                            // The message URI, the source id and the page checks all derive from
                            // the local id taken from the insert result.
                            Uri uriToMessage = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY, Long.valueOf(id_local_activity));
                            long activitySourceId = DBActivity.lookupSourceActivity(getContentResolver(), Long.valueOf(id_local_activity));
                            intent.putExtra(getString(R.string.sourceId), activitySourceId);
                            if (uriToMessage != null)
                                intent.putExtra("vnd.android.cursor.item", uriToMessage.toString());
                            // En caso del ActivityPagerActivity abrir en el ActivityFragment
                            intent.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
                            intent.putExtra(getString(R.string.notification), 1);

                            if (FragmentUtils.isSolvingActivity(this, Long.parseLong(id_local_activity)))
                                intent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getSolvingActivityPages(this));
                            else if (FragmentUtils.isChildActivity(this, Long.parseLong(id_local_activity)))
                                intent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getChildActivityPages(this));
                            else
                                intent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getActivityPages(this));
                            startActivity(intent);
                        }
                        finish(); //actividad guardada correctamente
                    }
                }
				return true;
			case R.id.cancelate_activity:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Parses one date field with sdf and reports problems through the field's error, which
	 * validarCampos inspects afterwards. Empty or unparseable text sets an error and returns null;
	 * a date before fechaInicio sets an error but still returns the date. Because fechaInicio is
	 * nulled before the start field is checked, only the end field is compared: a start on the
	 * 10th and an end on the 9th of the same month flags the end field.
	 */
	private Date verifica(TextView tv) {
		Date fecha = null;
		//Limpiamos errores CON IMPORTANCIA
		tv.setError(null);
        String stringFecha = tv.getText()
                .toString();
		try {
            if (TextUtils.isEmpty(stringFecha)) {
				tv.setError(getString(R.string.activity_fecha_emtpy_o_error));
			} else {
				fecha = sdf.parse(stringFecha);
				if (fechaInicio != null && fecha.before(fechaInicio)) {
					tv.setError(getString(R.string.activity_invalid_fecha_fin));
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
			tv.setError(getString(R.string.search_activity_fechaDesconocida));
		}
		return fecha;
	}

	/**
	 * Writes the form into the activity table and returns false only when the reopen dialog is
	 * shown instead. Both paths set FLAGDIRTY, the modifier and all form values; inserts add
	 * creator, creation and timestamp columns, origin links and FLAGNUEVO 0, while updates add _id
	 * and FLAGACTUALIZADO. CREADOR is put only on insert, so on updates
	 * getFutureActivityParticipants starts from a null creator, which the participant loops skip.
	 */
	private boolean saveToBDActivity() {
        String fechaRegistro = DateFormat.getNow();

        mParticipantsModified = false;
        ContentValues values = new ContentValues();
        values.put("COMENTARIO", desc);
        values.put("EMPLAZAMIENTO", emplazamientoId);
        values.put("FECHAREGISTRO", fechaRegistro);
        // responsibleId must not be null here; validarCampos refuses null before any save reaches
        // this point.
        if (responsibleId.equals(NO_VALUE))
            values.putNull("RESPONSABLE");
        else
            values.put("RESPONSABLE", responsibleId);

        values.put("ESTADO", statusId);
        values.put("NOMBREACTIVIDAD", title);
        values.put("FLAGDIRTY", "1");
        values.put("FECHAFIN", DateFormat.getMilisegundos(fechaFin));
        values.put("FECHAINICIO", DateFormat.getMilisegundos(fechaInicio));

        values.put("DEPARTAMENTO", departamentId);
        values.put("IDUSUARIOMODIFICADOR", mUser.getIdUsuario());

        values.put("PROYECTO", projectSelected);

        if (create_activity) {
            if (from_incidence) {
                // The local link is the _id from the origin URI; the source link is added only
                // when DBIncidence.lookupSourceIncident does not return INCIDENT_NOT_FOUND,
                // otherwise that column is left out.
                values.put("CODINCIDENCIAASOCIADALOCAL", Uri.parse(elIDActividad).getLastPathSegment());

                long sourceIncidence = DBIncidence.lookupSourceIncident(getContentResolver(), Long.parseLong(Uri.parse(elIDActividad).getLastPathSegment()));
                if (sourceIncidence != DBIncidence.INCIDENT_NOT_FOUND.longValue())
                    values.put("CODINCIDENCIAASOCIADA", sourceIncidence);
            }
            if (from_parent_activity) {
                // Same pattern for a parent activity: local link always, source link only when
                // DBActivity.lookupSourceActivity finds one.
                values.put("CODACTIVIDADPADRE", Uri.parse(elIDActividad).getLastPathSegment());

                long sourceActivity = DBActivity.lookupSourceActivity(getContentResolver(), Long.parseLong(Uri.parse(elIDActividad).getLastPathSegment()));
                if (sourceActivity != DBActivity.ACTIVITY_NOT_FOUND.longValue())
                    values.put("CODACTIVIDADPADRESOURCE", sourceActivity);
            }

            values.put("CREADOR", Long.valueOf(UtilUsuario.getIDUsuario(this)));
            values.put(DBActivity.COLUMN_ACTIVITY_CREATION_DATE, fechaRegistro);
            values.put("FLAGNUEVO", "0");
            values.put("GENERALTIMESTAMP", fechaRegistro);
            // The new row's local _id is the last path segment of the returned URI;
            // insertParticipants and the post-save navigation both read it.
            Uri urlID = getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, values);
            if (urlID != null) {
                id_local_activity = urlID.getLastPathSegment();
            }
            // Create participants
            insertParticipants(values, false);
        } else {
            values.put("_id", elIDActividad);
            values.put("FLAGACTUALIZADO", "1");
            // The reopen check runs before the update, so the stored ESTADO is still the old one;
            // when it fires, nothing is written until the comment comes back through
            // onActivityResult.
            if (checkReopenedActivity(values)) {
                createReopenDialog();
                return false;
            }
            getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, values, "_id=" + elIDActividad, null);
            // The result decides whether onOptionsItemSelected also starts the participants sync.
            mParticipantsModified = insertParticipants(values, true);
        }

        return true;
	}
	
	/**
	 * Hides the keyboard, clears old errors, copies title and description into fields, then checks
	 * that the title is present and at least 4 characters ("abc" fails, "abcd" passes), that a
	 * responsible other than NO_VALUE is chosen, and that verifica accepts both dates. Date errors
	 * return false right away; the other failures only clear valid, so every field is still
	 * checked and marked.
	 */
	private boolean validarCampos() {

		//Nombre de la actividad:
		EditText actTitle = (EditText) findViewById(R.id.FieldTitleActivity);
		//Descripcion de la actividad:
		EditText actDesc = (EditText) findViewById(R.id.FieldDescActivity);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		 if (imm != null) {
			imm.hideSoftInputFromWindow(actTitle.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(actDesc.getWindowToken(), 0);
		}
		//Limpiamos errores CON IMPORTANCIA
		actTitle.setError(null);
		actDesc.setError(null);
		//Partiendo de que todo es correcto
		boolean valid = true;
		//Obtenemos valores
		//el nombre de la actividad
		title = actTitle.getText().toString();
		// con la descripcion de la actividad
		desc = actDesc.getText().toString();
		//se pulsó el boton y comprobamos los campos
		if (TextUtils.isEmpty(title)) {
			//Se muestra el error en el campo y se capturar el foco
			actTitle.setError(getString(R.string.activity_invalid_title));
			actTitle.requestFocus();
			valid = false;
		} else {
		       if (title.length() < 4) {
		            actTitle.setError(getString(R.string.incidence_short_title));
		            actTitle.requestFocus();
		            valid = false;
		       }
		}
        if (responsibleId == null || responsibleId.equals(NO_VALUE)) {
            Toast.makeText(this,R.string.responsible_mandatory_error, Toast.LENGTH_LONG).show();
            valid = false;
        }
		
		TextView tvFecha = (TextView) findViewById(R.id.FormActivity_editTextFechaInicio);
		TextView tvFecha2 = (TextView) findViewById(R.id.FormActivity_editTextFechaFin);
		// Clearing fechaInicio first keeps verifica from comparing the start field with a value
		// left from an earlier attempt; the end field is then compared with the start just parsed.
		fechaInicio = null;
		fechaInicio = verifica(tvFecha);
		fechaFin = verifica(tvFecha2);
		if (tvFecha.getError() != null || tvFecha2.getError() != null) {
			return false;
		}
		
		return valid;
	}
	
	
	
	//Obtenemos los datos de la actividad para mostrarlos en pantalla
	public void leerActivityYmostrar(){
		//si estamos modificando una actividad
		if(!create_activity){ 

			// Edit mode only: fills title, description, dates and all spinners from the stored
			// row, read by appending elIDActividad to the activity URI. It relies on listEstado
			// having been loaded by onPostCreate and rebuilds the emplacement, department and
			// responsible lists itself.
			EditText actTitle = (EditText) findViewById(R.id.FieldTitleActivity);
            // Focusing the title places the cursor after the loaded text.
            actTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        actTitle.setSelection(actTitle.getText().length());
                    }
                }
            });
			EditText actDesc = (EditText) findViewById(R.id.FieldDescActivity);
			TextView tvFechaInicio = (TextView) findViewById(R.id.FormActivity_editTextFechaInicio);
			TextView tvFechaFin = (TextView) findViewById(R.id.FormActivity_editTextFechaFin);

            String[] projection = new String[]{"COMENTARIO",
					"EMPLAZAMIENTO", "RESPONSABLE",
					"FECHAINICIO", "FECHAFIN",
                    "ESTADO", "NOMBREACTIVIDAD",
                    "CODINCIDENCIAASOCIADALOCAL","CODINCIDENCIAASOCIADA","DEPARTAMENTO"};
			// Ponemos en pantalla los datos de la actividad con su id
			Activity activity = this;
			// The date columns are read as strings and turned into display text by
			// DateFormat.getStringDate.
			Uri activityUri = Uri.parse(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY.toString()+"/"+elIDActividad);
			Cursor c = getContentResolver().query(
                    activityUri, projection, null, null, null);
			if (c != null) {
				try {
					c.moveToFirst();
					//mostramos el resto de campos
					actTitle.setText(c.getString(c.getColumnIndexOrThrow("NOMBREACTIVIDAD")));
					actDesc.setText(c.getString(c.getColumnIndexOrThrow("COMENTARIO")));
					tvFechaInicio.setText(DateFormat.getStringDate(activity.getApplicationContext(),
							c.getString(c.getColumnIndexOrThrow("FECHAINICIO")), false));
					tvFechaFin.setText(DateFormat.getStringDate(activity.getApplicationContext(),
							c.getString(c.getColumnIndexOrThrow("FECHAFIN")), false));
                    // A NULL responsible becomes NO_VALUE so the placeholder entry is selected.
                    int columnIndex = c.getColumnIndexOrThrow("RESPONSABLE");
                    if(c.isNull(columnIndex)) {
                        responsibleId = NO_VALUE;
                    } else {
                        responsibleId = String.valueOf(c.getLong(columnIndex));
                    }

					String departmentId = String.valueOf(c.getInt(c.getColumnIndexOrThrow("DEPARTAMENTO")));
					String emplacementId = String.valueOf(c.getLong(c.getColumnIndexOrThrow("EMPLAZAMIENTO")));
					String actStatus =  String.valueOf(c.getLong(c.getColumnIndexOrThrow("ESTADO")));
					// Status can be selected directly because listEstado was loaded before this
					// method runs.
					selectedSpinner(actStatus,R.id.FieldStatusActivity);

					//Meter los spinners de emplazamiento y departamento
					listEmplazamiento = getValuesOf("DESCEMPLAZAMIENTO", "SOURCEIDEMP", EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT, false);
					cargarASpinner(getTitles(listEmplazamiento), R.id.FieldEmplazamientoActivity, emplacementId);
			
					listDepartamentos = getValuesOf("NOMBREDEPARTAMENTO", "SOURCEIDDEPARTAMENTO", EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, false);
					cargarASpinner(getTitles(listDepartamentos), R.id.FieldDepartamentoActivity, departmentId);
                    departamentId = departmentId;
                    emplazamientoId = emplacementId;
                    listResponsables = getResponsable(departmentId);
                    cargarASpinner(getTitles(listResponsables), R.id.FieldResponsibleActivity, responsibleId);

				} finally {
					c.close();
				}
				//seleccionamos los departamentos en el spinner
                selectedSpinner(departamentId, R.id.FieldDepartamentoActivity);
				//seleccionamos los emplazamiento = a vacio o en su defecto el seleccionado
                selectedSpinner(emplazamientoId, R.id.FieldEmplazamientoActivity);

				Log.v(TAG, "DEPARTAMENTID = " + departamentId);

			}

		}
	}
	
	/*
	 * Selecionamos el objeto en cada spinner
	 */
    private void selectedSpinner(String theId, int spinnerId) {
        // Looks up theId in the list that belongs to spinnerId and selects that position. Hidden
        // (GONE) spinners are left alone, an unknown spinner id selects position 0, and an id
        // missing from its list leaves the current selection.
        Spinner spinner = (Spinner) findViewById(spinnerId);

		if(spinner.getVisibility() == View.GONE){
			return;
		}
		
		//seleccionamos el elemento
		int index = 0;
		switch (spinnerId) {
			case R.id.FieldEmplazamientoActivity:
				index = getPosicion(listEmplazamiento, theId);
				break;
			case R.id.FieldDepartamentoActivity:
				index = getPosicion(listDepartamentos, theId);
				break;
			case R.id.AddActFormSpinnerProject:
				index = getPosicion(listProyectos, theId);
				break;
			case R.id.FieldResponsibleActivity:
				index = getPosicion(listResponsables, theId);
				break;
			case R.id.FieldStatusActivity:
				index = getPosicion(listEstado, theId);
				break;
			default:
		}
		if (index != AdapterView.INVALID_POSITION) {
				spinner.setSelection(index);
		}
	}
	
	/*
	 * Obtenemos la posicion del elemento id dentro de la lista. (>=0) si esta
	 * en una posicion determinada. -1 si no lo encuentra
	 */
	private int getPosicion(List<NameValuePair> list, String theId) {
		// Linear search by pair value. A null list gives INVALID_POSITION (-1), a null id gives 0
		// so the first entry is chosen, and a miss gives -1; for values ["-1","7","9"] and id "9"
		// it returns 2.
		if(list==null) {
			return AdapterView.INVALID_POSITION;
		}
		if(theId==null) {
			return 0;
		}
		
		int index;
		
		for (index = 0; index < list.size(); index++) {
			if (list.get(index).getValue()
					.equals(theId))
				return index;
		}
		
		return AdapterView.INVALID_POSITION;
	}
	
	/*
	 * Devuelve la lista de todos lo nombres de la lista de elementos id_nombre
	 */
	private List<String> getTitles(List<NameValuePair> list) {
		// Names only, in list order, so adapter positions line up with the source list.
		List<String> titles = new ArrayList<String>();
		if (!list.isEmpty()) {
			for (NameValuePair e : list) {
					titles.add(e.getName());
			}
		}
		return titles;
	}

	/*
	* Devuelve la lista de posibles responsables del departamento en el proyecto
	*/

	private List<NameValuePair> getResponsable(String departmentId) {
		// Builds the responsible list for projectSelected and the given department: the NO_VALUE
		// placeholder first, then each non-deleted project participant of that department. Names
		// come from raw contacts of this app's account type whose sourceid matches; participants
		// without a contact row are appended under the system unknown-name label. Without a
		// current user only the placeholder is returned.
		List<NameValuePair> responsable = new ArrayList<NameValuePair>();
        responsable.add(new BasicNameValuePair(getString(R.string.activity_no_responsable),NO_VALUE));
        if(mUser != null) {
            List<Long> users = new ArrayList<Long>();
            Uri uri = EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS;
            String[] projection = new String[]{"USUARIO"};
            String where = "PROYECTO = ? AND DEPARTAMENTO = ? AND BORRADO = ? ";
            String[] args = new String[]{projectSelected,departmentId,"0"};
            String orderBy = null;

            Cursor c = getContentResolver().query(uri, projection, where, args, orderBy);
            if (c != null) {
                try {
                    if(c.moveToFirst()) {
                        do {
                            users.add(c.getLong(c.getColumnIndexOrThrow("USUARIO")));
                        } while (c.moveToNext());
                    }
                }finally {
                    c.close();
                }
            }

            // Returning here also avoids building an IN clause with no ids.
            if(users.size() == 0) {
                return responsable;
            }
            Uri uriContacts = ContactsContract.RawContacts.CONTENT_URI;
            String[] projectionContacts = {"sourceid","display_name"};
            // The ids are inlined by trimming the brackets from List.toString: [5, 9] becomes "5,
            // 9", giving sourceid IN (5, 9).
            String whereContacs =  "sourceid IN ("+users.toString().substring(1,users.toString().length()-1)+") " +
                    " AND account_type = ?";
            String[] argsContacts = {"com.lanlenix.epctrackerapp"};
            Cursor cursors = getContentResolver().query(uriContacts,projectionContacts,whereContacs,argsContacts,null);
            if(cursors != null) {
                try {
                    if (cursors.moveToFirst()) {
                        do {
                            String sourceId = cursors.getString(cursors.getColumnIndexOrThrow("sourceid"));
                            responsable.add(new BasicNameValuePair(cursors.getString(cursors.getColumnIndexOrThrow("display_name")),
                                    sourceId));
                            // Each matched id is removed so only users without a contact row
                            // remain for the loop below; a user with several contact rows is
                            // listed once per row.
                            users.remove(Long.valueOf(Long.parseLong(cursors.getString(cursors.getColumnIndexOrThrow("sourceid")))));
                        } while (cursors.moveToNext());
                    }
                } finally {
                    cursors.close();
                }
            }
            //metemos usuarios salen por nulos en el otro cursor
            if(users.size()>0) {
                for (Long idUsuario: users) {
                    responsable.add(new BasicNameValuePair(getString(android.R.string.unknownName), idUsuario.toString()));
                }
            }
        }
        return responsable;
    }

	//Obtiene los pares nombre/id de la uri indicada
	private List<NameValuePair> getValuesOf(String name, String id, Uri uri, boolean in_project) {
		// Returns name/id pairs from uri, with the selection chosen by comparing uri with known
		// provider URIs; any other URI is queried without a selection. Ids are read as strings,
		// rows with a null name are skipped and repeated name/id pairs are kept once. in_project
		// matters only for departments, where it also sets departamentId.
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		String[] projection;
		String where=null;

		projection = new String[] { name, id };
		
		if(uri.toString().equals(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY.toString())){
			where = "ACTIVIDAD.FLAGBORRADO = 0";
		}else if(uri.toString().equals(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT.toString())){
            where = "EMPLAZAMIENTO.FLAGBORRADO = 0 AND EMPLAZAMIENTO.ID_PROYECTO = " + projectSelected ;
		}else if(uri.toString().equals(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS.toString())){
            where = "ESTADOACTIVIDAD.language= '" + getString(R.string.locale) + "'";

            if (DBActivityStatus.existCustomActivityStatus (this.getContentResolver()))
                where += " AND ESTADOACTIVIDAD.PERSONALIZADO = 1";
            else
                where += " AND ESTADOACTIVIDAD.BORRADO = 0";
		}else if(uri.toString().equals(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT.toString())){
			// The department list is the user's first managed department in this project (by
			// DEPARTAMENTO ascending) plus every non-deleted department whose
			// DEPARTAMETOIZDA/DEPARTAMENTODCHA interval lies strictly inside that department's
			// interval.
			StringBuilder fragmentos = new StringBuilder();
			String selection = "USUARIO= ? AND ESMANAGER= ? AND PROYECTO = ? AND BORRADO = ? ";
			String[] selectionArs = new String[] {Long.toString(mUser.getIdUsuario().longValue()),"1",projectSelected,"0"};

			Cursor c = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS,
			new String[] {"DEPARTAMENTO"},
			selection,
			selectionArs,
					"DEPARTAMENTO ASC");

			if (c != null) {
				try {
					if(c.moveToFirst()) {
						// Only the first row is used, and with in_project it also becomes
						// departamentId.
						fragmentos.append(c.getString(0));
						if(in_project)
							departamentId = c.getString(c.getColumnIndexOrThrow("DEPARTAMENTO"));
					}
				}finally {
					c.close();
				}

			}

			c = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT,
			new String[] {"DEPARTAMETOIZDA", "DEPARTAMENTODCHA"},
			"SOURCEIDDEPARTAMENTO = ? AND FLAGBORRADO = ? ",
			new String[] {fragmentos.toString(), "0"},
			null);

			String izda="",dcha="";
			if (c != null) {
				try {
					if(c.moveToFirst()) {
						izda = c.getString(0);
						dcha = c.getString(1);
					}
				} finally {
					c.close();
				}
			}

			// Example: bounds 10 and 20 select departments with bounds 11..14 and 15..19 but not
			// 10..20 itself, which is already first in fragmentos; the final selection then reads
			// like IN (4,6,8).
			c = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT,
			new String[] {"SOURCEIDDEPARTAMENTO"},
			"DEPARTAMETOIZDA > ? AND DEPARTAMENTODCHA < ? AND FLAGBORRADO = ?",
			new String[] {izda, dcha, "0"},
			null);
			if (c != null) {
				try {
					while(c.moveToNext()) {
						fragmentos.append(",");
						fragmentos.append(c.getString(0));
					}
				}finally {
					c.close();
				}
			}
			where = "DEPARTAMENTO.SOURCEIDDEPARTAMENTO in ("+fragmentos.toString()+") ";
		}
		
		// No selection arguments are passed; every value the chosen branch needs was placed in the
		// where text above.
		Cursor c = getContentResolver().query(uri, projection, where, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {

					//con c, recorremos las id y nombres y los metemos en la lista anterior
					int nameColumnIndex = c.getColumnIndexOrThrow(name);
					int departColumnIndex = c.getColumnIndexOrThrow(id);

					String departmentId;
					String departmentName;
					BasicNameValuePair bs;
					do {
						departmentId = String.valueOf(c.getString(departColumnIndex));
						departmentName = c.getString(nameColumnIndex);
						bs = new BasicNameValuePair(departmentName,departmentId);
						// The duplicate check relies on BasicNameValuePair equality of both name
						// and value, and each contains call scans the whole list.
						if (departmentName != null & !values.contains(bs)) {
							values.add(bs);
						}
					} while (c.moveToNext());
				}
			} finally {
				c.close();
			}

		}

		return values;
	}
	
	/**
	 * Installs a new adapter on the spinner and registers this activity as listener, replacing any
	 * earlier list; a previous choice is carried over only through theId, which is applied only
	 * when the new list is non-empty.
	 */
	private <T> void cargarASpinner(List<T> info, int id, String theId){
		
		ArrayAdapter<T> dataAdapter;
		
		//////////////// ADD ACTIVITY SPINNER
		dataAdapter = new ArrayAdapter<T>(this, R.layout.search_activity_custom_spinner_arrow_right, info);
		
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		Spinner spinner = (Spinner)findViewById(id);
		spinner.setAdapter(dataAdapter);
		spinner.setOnItemSelectedListener(this);

		if (info.size() > 0) {
            selectedSpinner(theId, id);
		}
	}

	/**
	 * Returns true when the new ESTADO is "1" or "8" and the stored ESTADO of elIDActividad is 5
	 * or 6: stored 5 with new "8" gives true, stored 5 with new "2" gives false. A missing row
	 * returns false. values must contain ESTADO, and elIDActividad must be a plain numeric id, as
	 * it is in edit mode.
	 */
	public boolean checkReopenedActivity(ContentValues values) {
		if (values.getAsString("ESTADO").equals("1") || values.getAsString("ESTADO").equals("8")) {
			Cursor auxCursor = getContentResolver().query(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, Long.parseLong(elIDActividad)), new String[]{"ESTADO"}, null, null, null);
			if (auxCursor != null) {
				long currentStatus;
				try {
					if (auxCursor.moveToFirst())
						currentStatus = auxCursor.getInt(auxCursor.getColumnIndexOrThrow("ESTADO"));
					else
						return false;
				} finally {
					auxCursor.close();
				}
				if (currentStatus == 5 || currentStatus == 6)
					return true;
			}
		}
		return false;
	}

	private void createReopenDialog(){

		// The flag is set before showing, so a recreation while the dialog is up rebuilds it
		// through onRestoreInstanceState.
		mShowReopenActivityDialog = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFormulario.this);

		builder.setMessage(getString(R.string.confirm_reopen_activity));

		builder.setCancelable(false);

		// OK starts NewCommentActivity for a result; onActivityResult writes the update only for
		// RC_MANDATORY_COMMENT with RESULT_OK, so backing out of the comment leaves the row
		// unchanged.
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                        mShowReopenActivityDialog = false;
						Intent intent = new Intent(ActivityFormulario.this, NewCommentActivity.class);
						intent.putExtra(getString(R.string.mandatory_comment), "true");
						intent.putExtra("vnd.android.cursor.item", elIDActividad);
						intent.putExtra(ActivityFormulario.this.getString(R.string.itemType), QueuedMessage.RoomType.ACTIVITY.name());
						startActivityForResult(intent, NewCommentActivity.RC_MANDATORY_COMMENT);
					}
				});

        // Cancel clears the flag and closes the dialog, leaving the form open with the user's
        // edits.
        builder.setNegativeButton(R.string.actionbar_list_message_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                        mShowReopenActivityDialog = false;
						dialog.cancel();
					}
				});
		mReopenActivitydDialog = builder.create();
		mReopenActivitydDialog.setCanceledOnTouchOutside(true);
		mReopenActivitydDialog.show();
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
		// Dismissing here keeps the dialog window from outliving the activity, and the reference
		// is dropped.
		if (mReopenActivitydDialog != null) {
			mReopenActivitydDialog.dismiss();
			mReopenActivitydDialog = null;
		}
	}
	
	public void showDatePickerDialog(View v) {
		// Opens a DatePickerFragment under the tag "datePicker" and passes it the id of the
		// clicked view under "text_id".
		DialogFragment newFragment = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putInt("text_id", v.getId());
		newFragment.setArguments(args);
		newFragment.show(getFragmentManager(), "datePicker");
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
		switch (parent.getId()) {
			case R.id.FieldDepartamentoActivity: //SPINNER DE DEPARTAMENTOS

				departamentId = listDepartamentos.get(position).getValue();
				listResponsables = getResponsable(departamentId);
				cargarASpinner(getTitles(listResponsables), R.id.FieldResponsibleActivity, responsibleId);
				break;

            case R.id.FieldEmplazamientoActivity: //SPINNER DE EMPLAZAMIENTOS
                emplazamientoId = listEmplazamiento.get(position).getValue();
                break;

            case R.id.FieldResponsibleActivity: //SPINNER DE RESPONSABLE
                responsibleId = listResponsables.get(position).getValue();
                break;

			case R.id.FieldStatusActivity: //SPINNER DE ESTADO
				statusId = listEstado.get(position).getValue();
				break;

			case R.id.AddActFormSpinnerProject: //SPINNER DE PROYECTOS

				// getValuesOf reads projectSelected, so it must be updated before the lists are
				// reloaded.
				projectSelected = listProyectos.get(position).getValue();

				if (create_activity) {
					listEmplazamiento = getValuesOf("DESCEMPLAZAMIENTO", "SOURCEIDEMP", EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT, true);
					cargarASpinner(getTitles(listEmplazamiento), R.id.FieldEmplazamientoActivity, emplazamientoId);

					// With in_project true getValuesOf sets departamentId to the user's first
					// managed department; only when none is found does the block below fall back
					// to the user's own department and make the user responsible.
					listDepartamentos = getValuesOf("NOMBREDEPARTAMENTO", "SOURCEIDDEPARTAMENTO", EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, true);
					cargarASpinner(getTitles(listDepartamentos), R.id.FieldDepartamentoActivity, departamentId);

					if (departamentId == null && listDepartamentos.size()>0) {
						//responsable al crearlo será yo mismo
						departamentId = UtilUsuario.getUsuario(this).getDepartamento().getCodDepartamento().toString();
						listResponsables = getResponsable(departamentId);

						// le ponemos mi nombre
                        responsibleId = String.valueOf(UtilUsuario.getIDUsuario(this));
						cargarASpinner(getTitles(listResponsables), R.id.FieldResponsibleActivity, responsibleId);
					}
				}
				break;

			default:	 //OTROS SPINNERS
				break;

		}
		
	}
	
	/**
	 * Sets the matching id to "-1", the same string as NO_VALUE, so a responsible with nothing
	 * selected fails validarCampos.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		//ponemos -1 en cada uno de las selecciones
        switch (parent.getId()) {
            case R.id.FieldDepartamentoActivity:
                departamentId="-1";
                break;

            case R.id.AddActFormSpinnerProject:
                projectSelected="-1";
                break;

            case R.id.FieldEmplazamientoActivity:
                emplazamientoId="-1";
                break;

            case R.id.FieldResponsibleActivity:
                responsibleId="-1";
                break;

            case R.id.FieldStatusActivity:
                statusId="-1";
                break;
            default:
        }
	}

	/**
	 * Writes participant rows from getFutureActivityParticipants and returns whether any row was
	 * inserted or revived. On insert every computed user is added to id_local_activity. On update,
	 * users already active and null entries are skipped, and a previously deleted row is revived
	 * instead of inserted again. Afterwards participants are copied to the parent for linked
	 * activities, or to child activities on updates.
	 */
	private boolean insertParticipants(ContentValues cv,boolean isUpdate) {

        boolean insertUsers = false;
        List<Long> participants = getFutureActivityParticipants(cv);
        ContentValues contentValues = new ContentValues();
        Long activityID;

        if(!isUpdate){
            activityID = Long.parseLong(id_local_activity);
            for(Long userID: participants){
                contentValues.put("DIRTY",1);
                contentValues.put("CODUSUARIO",userID);
                contentValues.put("ACTIVIDAD__LOCAL",activityID);
                getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,contentValues);
                contentValues.clear();
                insertUsers = true;
            }
        }else {
            // On updates the activity id comes from the _id in cv, which both saveToBDActivity and
            // onActivityResult put there.
            activityID  = cv.getAsLong("_id");
            List<Long> activity_participants = getAlreadyActivityParticipants(activityID);
            for(Long userID: participants){
                if(!activity_participants.contains(userID) && userID != null){
                    // A row marked deleted is revived with PART_ACT_DELETED 0 and DIRTY 1 rather
                    // than inserted a second time.
                    if (!DBParticipantsActivity.isDeletedParticipant(this,userID,activityID)) {
                        contentValues.put("DIRTY", 1);
                        contentValues.put("CODUSUARIO", userID);
                        contentValues.put("ACTIVIDAD__LOCAL", activityID);
                        contentValues.put("PART_ACT_INVITADO", 1);
                        // ACTIVIDADASOCIADA holds the source id from
                        // DBActivity.lookupSourceActivity; the same lookup is repeated for the log
                        // line.
                        contentValues.put("ACTIVIDADASOCIADA", DBActivity.lookupSourceActivity(getContentResolver(), activityID));
                        Log.v(TAG, "ADD USUARIO ID = " + userID + " TO ACTIVITY ID = " + DBActivity.lookupSourceActivity(getContentResolver(), activityID));
                        getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, contentValues);
                        contentValues.clear();
                    } else {
                        contentValues.put("DIRTY", 1);
                        contentValues.put("PART_ACT_DELETED", 0);
                        getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, contentValues,
                                "ACTIVIDAD__LOCAL = ? AND CODUSUARIO = ?",
                                new String[]{activityID.toString(), userID.toString()});
                    }
                    insertUsers = true;

                }
            }
        }

        boolean updateUsers = false;
       // Parent propagation takes priority: an activity linked to a parent never updates its own
       // children here, and children are updated only on the update path.
       if (from_parent_activity) {

           updateUsers = updateParentParticipants(participants, activityID);
           // The non-short-circuit | only combines two values already computed above.
           return insertUsers | updateUsers;

       }else if(isUpdate){
           updateUsers = updateChildrenParticipants(cv.getAsLong("RESPONSABLE"),cv.getAsLong("_id"));
           return insertUsers | updateUsers;
       }

        return insertUsers;
    }

    /**
     * Ensures every non-null user in participants is an active participant of the parent named by
     * this activity's CODACTIVIDADPADRE: deleted rows are revived, missing rows are inserted as
     * invited, and active rows are left as they are. Returns false when the activity row cannot be
     * read, and true only if something was written.
     */
    private boolean updateParentParticipants(List<Long> participants,Long activityID){
        long parentActivityID = -1;
        Cursor c = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
                new String[]{"CODACTIVIDADPADRE"},
                "_id = ?",
                new String[]{activityID.toString()},
                null
        );
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    parentActivityID = c.getLong(c.getColumnIndexOrThrow("CODACTIVIDADPADRE"));
                }
            } finally {
                c.close();
            }

        }
        if (parentActivityID != -1) {
            Cursor mCursor;
            boolean insertUsers = false;
            for (Long userID: participants) {
                if (userID != null) {
                    ContentValues contentValues = new ContentValues();
                    mCursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
                            new String[]{"PART_ACT_DELETED"},
                            "ACTIVIDAD__LOCAL = ? AND CODUSUARIO= ?",
                            new String[]{Long.toString(parentActivityID), userID.toString()},
                            null
                    );
                    if (mCursor != null) {
                        try {
                            if (mCursor.moveToFirst()) {
                                if (mCursor.getInt(mCursor.getColumnIndexOrThrow("PART_ACT_DELETED")) == 1) {
                                    contentValues.put("DIRTY", 1);
                                    contentValues.put("PART_ACT_DELETED", 0);
                                    getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, contentValues,
                                            "ACTIVIDAD__LOCAL = ? AND CODUSUARIO = ?",
                                            new String[]{Long.toString(parentActivityID), userID.toString()});
                                    insertUsers = true;
                                }
                            } else {
                                // A new row on the parent is marked invited and dirty and carries
                                // the parent's source id.
                                contentValues.put("ACTIVIDAD__LOCAL", parentActivityID);
                                contentValues.put("CODUSUARIO", userID);
                                contentValues.put("ACTIVIDADASOCIADA", DBActivity.lookupSourceActivity(getContentResolver(), parentActivityID));
                                contentValues.put("PART_ACT_INVITADO", 1);
                                contentValues.put("DIRTY", 1);
                                getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, contentValues);
                                insertUsers = true;
                            }
                        } finally {
                            mCursor.close();
                        }
                    } else {
                        // With no lookup cursor the row is inserted without checking for an
                        // existing one.
                        contentValues.put("ACTIVIDAD__LOCAL", parentActivityID);
                        contentValues.put("CODUSUARIO", userID);
                        contentValues.put("ACTIVIDADASOCIADA", DBActivity.lookupSourceActivity(getContentResolver(), parentActivityID));
                        contentValues.put("PART_ACT_INVITADO", 1);
                        contentValues.put("DIRTY", 1);
                        getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, contentValues);
                        insertUsers = true;
                    }
                }
            }
            return insertUsers;
        } else {
            return false;
        }
    }

    /**
     * Pushes a participant set down to every non-deleted child of activityID: the new responsible
     * plus project participants whose department encloses the activity's department and who are
     * not already active on this activity itself. For each child, deleted rows are revived and
     * missing ones inserted as invited; returns true if anything was written.
     */
    private boolean updateChildrenParticipants(Long newTarget, Long activityID){

        List<Long> activity_participants = getAlreadyActivityParticipants(activityID);
        List<Long> participants = new ArrayList<Long>();
        List<Long> children_activities = new ArrayList<Long>();

        // The responsible is added unconditionally; a null value is skipped by the check inside
        // the loop below.
        participants.add(newTarget);

        Integer actDepartment = -1;
        Cursor auxCursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String[]{"DEPARTAMENTO"},
                "_id = ?",
                new String[]{activityID.toString()},
                null
        );
        if (auxCursor != null) {
            if(auxCursor.moveToFirst()){
                // The stored DEPARTAMENTO is converted with DBDepartment.lookupSourceDepartment
                // before its bounds are looked up by SOURCEIDDEPARTAMENTO; when no row is found
                // actDepartment stays -1.
                actDepartment = DBDepartment.lookupSourceDepartment(getContentResolver(),auxCursor.getInt(auxCursor.getColumnIndexOrThrow("DEPARTAMENTO")));
            }
            auxCursor.close();
        }
        int izda=-1,dcha=-1;
        Cursor c = getContentResolver().query(
                EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT,
                new String[]{"DEPARTAMETOIZDA", "DEPARTAMENTODCHA"},
                "SOURCEIDDEPARTAMENTO = ?",
                new String[] {actDepartment.toString()},
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                izda = c.getInt(c.getColumnIndexOrThrow("DEPARTAMETOIZDA"));
                dcha = c.getInt(c.getColumnIndexOrThrow("DEPARTAMENTODCHA"));
            }
            c.close();
        }
        //SELECT USUARIO FROM CATALOGO_PROYECTO_PARTICIPANTES WHERE BORRADO = '0' AND PROYECTO = '36' AND DEPARTAMENTO IN (SELECT SOURCEIDDEPARTAMENTO FROM DEPARTAMENTO WHERE DEPARTAMETOIZDA <=  27  AND DEPARTAMENTODCHA >= 33)
        c = getContentResolver().query(
                EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS,
                new String[]{"USUARIO"},
                "BORRADO = ? AND PROYECTO = ? AND DEPARTAMENTO IN (SELECT SOURCEIDDEPARTAMENTO FROM DEPARTAMENTO WHERE DEPARTAMETOIZDA <= ? AND DEPARTAMENTODCHA >=  ? )",
                new String[]{"0",projectSelected,String.valueOf(izda),String.valueOf(dcha)},
                null);
        // Users are compared with this activity's own active participants, not each child's, so
        // someone already on this activity is not pushed to children by this step.
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    Long aux;
                    do {
                        aux = c.getLong(c.getColumnIndexOrThrow("USUARIO"));
                        if(!activity_participants.contains(aux)){
                            participants.add(aux);
                        }
                    } while (c.moveToNext());
                }
            }finally {
                c.close();
            }
        }

        Cursor childrenCursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String[]{"_id"},
                "CODACTIVIDADPADRE= ? AND FLAGBORRADO = ?",
                new String[]{activityID.toString(),"0"},
                null);
        if (childrenCursor != null) {
            if (childrenCursor.moveToFirst()) {
                do {
                    children_activities.add(childrenCursor.getLong(childrenCursor.getColumnIndexOrThrow("_id")));
                } while (childrenCursor.moveToNext());
            }
            childrenCursor.close();
        }
        boolean insertUsers = false;
        for (Long activities: children_activities) {
            if (activities == null) {
                continue;
            }
            // contentValues is cleared after each user so one row's columns don't leak into the
            // next insert or update.
            ContentValues contentValues =  new ContentValues();
            for (Long user:participants) {
                if(user == null){
                    continue;
                }
                Cursor mCursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
                        new String[] { "PART_ACT_DELETED" },
                        "ACTIVIDAD__LOCAL = ? AND CODUSUARIO= ?",
                        new String[] { activities.toString(), user.toString()},
                        null);
                if(mCursor != null) {
                    if (mCursor.moveToFirst()) {
                        if(mCursor.getInt(mCursor.getColumnIndexOrThrow("PART_ACT_DELETED")) == 1){
                            contentValues.put("DIRTY", 1);
                            contentValues.put("PART_ACT_DELETED", 0);
                            getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, contentValues,
                                    "ACTIVIDAD__LOCAL = ? AND CODUSUARIO = ?",
                                    new String[]{activities.toString(), user.toString()});
                            insertUsers = true;
                        }
                    } else {
                        contentValues.put("ACTIVIDAD__LOCAL", activities);
                        contentValues.put("CODUSUARIO", user);
                        contentValues.put("ACTIVIDADASOCIADA", DBActivity.lookupSourceActivity(getContentResolver(), activities));
                        contentValues.put("PART_ACT_INVITADO",1);
                        contentValues.put("DIRTY", 1);
                        getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, contentValues);
                        insertUsers = true;
                    }
                    mCursor.close();
                } else {
                    contentValues.put("ACTIVIDAD__LOCAL", activities);
                    contentValues.put("CODUSUARIO", user);
                    contentValues.put("ACTIVIDADASOCIADA", DBActivity.lookupSourceActivity(getContentResolver(), activities));
                    contentValues.put("PART_ACT_INVITADO", 1);
                    contentValues.put("DIRTY", 1);
                    getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, contentValues);
                    insertUsers = true;
                }
                contentValues.clear();
            }

        }

        return insertUsers;

    }

    /**
     * Returns the user ids of the activity's participant rows not marked deleted; deleted rows are
     * excluded so callers revive them instead of counting them as present.
     */
    private List<Long> getAlreadyActivityParticipants(Long activityID) {

        List<Long> activityParticipants = new ArrayList<Long>();
        Cursor c = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,new String[]{"CODUSUARIO"},
                "ACTIVIDAD__LOCAL= ? AND PART_ACT_DELETED = ?",
                new String[]{activityID.toString(), "0"}, null);
        if(c!= null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        activityParticipants.add(c.getLong(c.getColumnIndexOrThrow("CODUSUARIO")));
                    } while (c.moveToNext());
                }
            }finally {
                c.close();
            }
        }

        return activityParticipants;

    }

    /**
     * Computes who should take part: CREADOR from cv (null on updates), the responsible if set and
     * not already listed, and every manager participant of cv's PROYECTO in any department whose
     * bounds enclose the activity's department, itself included. Example: department bounds 10..15
     * match departments 1..40, 8..20 and 10..15 but not 11..12.
     */
    private List<Long> getFutureActivityParticipants(ContentValues cv)  {
        int izda=0,dcha=0;
        List<Long> participants = new ArrayList<Long>();
        List<Long> departments_id = new ArrayList<Long>();
        participants.add(cv.getAsLong("CREADOR"));
        Long responsable = cv.getAsLong("RESPONSABLE");
        if (responsable != null && !participants.contains(responsable))
            participants.add(responsable);

        // cv must contain DEPARTAMENTO; a department with no bounds row leaves both bounds 0, so
        // only departments whose interval encloses 0 match.
        Integer actDepartment = cv.getAsInteger("DEPARTAMENTO");
        Cursor c = getContentResolver().query(
                EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT,
                new String[]{"DEPARTAMETOIZDA", "DEPARTAMENTODCHA"},
                "SOURCEIDDEPARTAMENTO = ?",
                new String[] {actDepartment.toString()},
                null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    izda = c.getInt(c.getColumnIndexOrThrow("DEPARTAMETOIZDA"));
                    dcha = c.getInt(c.getColumnIndexOrThrow("DEPARTAMENTODCHA"));
                }
            }finally {
                c.close();
            }
        }

        c = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT,
                new String[] {"SOURCEIDDEPARTAMENTO"}, "DEPARTAMETOIZDA <=  ?  AND DEPARTAMENTODCHA >= ? ",
            new String[]{String.valueOf(izda),String.valueOf(dcha)},null);
        if (c != null) {
            try {
                if(c.moveToFirst()) {
                    do{
                        departments_id.add(c.getLong(c.getColumnIndexOrThrow("SOURCEIDDEPARTAMENTO")));
                    }while (c.moveToNext());
                }
            }finally {
                c.close();
            }
        }

        // Arrays.toString gives [4, 7, 9]; swapping the brackets yields the SQL list (4, 7, 9).
        String tmp_departments_id = Arrays.toString(departments_id.toArray()).replace('[', '(').replace(']', ')');
        String manager_where = "BORRADO = ? AND ESMANAGER = ? AND PROYECTO = ? AND DEPARTAMENTO IN " + tmp_departments_id;
        String[] manager_selectionArgs = new String[] {"0","1",cv.getAsString("PROYECTO")};
        Cursor cur = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, new String[] {"USUARIO"},
                manager_where, manager_selectionArgs, null);
        if (cur != null) {
            try {
                if (cur.moveToFirst()) {
                    do {
                        // Users already in the list are not added again, so each id appears once.
                        if (!participants.contains(cur.getLong(cur.getColumnIndexOrThrow("USUARIO")))) {
                            participants.add(cur.getLong(cur.getColumnIndexOrThrow("USUARIO")));
                        }
                    } while (cur.moveToNext());
                }
            } finally {
                cur.close();
            }
        }

        return participants;
    }

    /**
     * Returns NOMBREDEPARTAMENTO for the given source id, or the id itself when no cursor or row
     * comes back.
     */
    private String getDepartmentName(String department_id) {
        String department_name = department_id;
        Cursor cursor =getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT,
                new String[]{"NOMBREDEPARTAMENTO"},
                "SOURCEIDDEPARTAMENTO = ?",
                new String[]{department_id},
                null);
        if(cursor != null){
            try {
                if(cursor.moveToFirst()){
                    return cursor.getString(cursor.getColumnIndexOrThrow("NOMBREDEPARTAMENTO"));
                }
            }finally {
                cursor.close();
            }
        }
        return department_name;
    }

    /**
     * Looks up a raw contact of this app's account type by sourceid and returns its display name,
     * falling back to the id string when none is found.
     */
    private String getResponsibleName(String responsible_id) {
        String responsible_name = responsible_id;

        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        String[] projection = {"sourceid","display_name"};
        String where = "sourceid = ? AND account_type = ?";
        String args[] = {responsible_id,"com.lanlenix.epctrackerapp"};
        String orderBy = null;

        Cursor c = getContentResolver().query(uri,projection,where,args,orderBy);

        if(c != null){
            try {
                if(c.moveToFirst()){
                    responsible_name = c.getString(c.getColumnIndexOrThrow("display_name"));
                }
            }finally {
                c.close();
            }
        }

        return responsible_name;
    }
}
