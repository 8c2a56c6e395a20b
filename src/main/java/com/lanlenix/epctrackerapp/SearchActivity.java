/*
 * Builds the advanced search form for activities and turns the user's choices into an SQL
 * selection string that is returned to the caller as the activity result. On each resume, the
 * spinner and autocomplete data is reloaded from the app's content provider and the device
 * contacts, and the previous selections are restored. Selections live in two places: the chosen
 * values (the `*Selected` strings, read by `createSelection`) and the chosen spinner positions
 * (the `*SelectedSpinner` ints, used to restore the UI). `onPause` and `onSaveInstanceState`
 * capture the form state, and `onCreate`, `onPostCreate` and `onResume` put it back. Tapping the
 * search menu item validates the four date fields, builds the selection and finishes with
 * `RESULT_OK`.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.app.DialogFragment;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.adapter.SearchAutocompleteNameCursorAdapter;
import com.lanlenix.epctrackerapp.dialogs.DatePickerFragment;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.search.ListenerDrawable;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;
import com.lanlenix.epctrackerapp.widgets.SpinnerMultiSelection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchActivity extends Activity {

	private static final String TAG = "SearchActivity";
	
	/**
	 * Value of the second fixed entry in the project spinner; `createSelection` expands it into an
	 * IN list of the user's project ids.
	 */
	private static final String MIS_PROYECTOS = "-3";
	
	/**
	 * Value of the first fixed entry in the project spinner; `createSelection` turns it into a
	 * `PROYECTOS.ACTIVO=1` condition.
	 */
	private static final String SOLO_PROYECTOS_ACTIVOS = "-2";

	/**
	 * Means "no filter". It matches the "-1" value of the "all" entry that `getValuesOf` puts
	 * first, so picking that entry drops the condition from the query.
	 */
	private static final String NO_VALUE = "-1";

	/**
	 * Name/value pairs behind each spinner, in the same order as the spinner items, so a selected
	 * position indexes straight into them.
	 */
	private List<NameValuePair> listProyectos,listDpto, listEstado, 
		listPrioridad, listLocalizacion;
	
	/**
	 * Display strings for the three autocomplete fields. They are filled in `onResume`, and the
	 * responsable and creador lists are handed to `ArrayAdapter`s in `addFieldEvents`.
	 */
	private List<String> itemsNombresActividades, itemsResponsables, itemsCreadores;

	/**
	 * Parses the typed dates in `verifica`. The pattern comes from a string resource and the
	 * locale is fixed to Italy.
	 */
	protected SimpleDateFormat sdf;
	
	/**
	 * Parsed date bounds set by `buscarActividad` just before `createSelection` runs. A null bound
	 * adds no date condition.
	 */
	protected Date fechaInicio, fechaFin, fechaInicioHasta, fechaFinHasta;
	
	/**
	 * Filter values read by `createSelection`. They start as NO_VALUE and change only through the
	 * spinner listeners.
	 */
	protected String departSelected=NO_VALUE, localiSelected=NO_VALUE, 
			prioriSelected=NO_VALUE, estadoSelected=NO_VALUE, projectSelected=NO_VALUE;

	// Indices seleccionados en los spinners
	private int departSelectedSpinner,localiSelectedSpinner,
		prioriSelectedSpinner,projectSelectedSpinner;
	/**
	 * Checked indices of the multi-selection state spinner, as captured in `onPause` or restored
	 * from the saved bundle.
	 */
	private int[] estadoSelectedSpinner;

	// Indices seleccionados temporalmente en el dialogo del spinner de estado
	private int[] estadoTempSelectedSpinner;
	
	// Si se ha marcado fuera de plazo, los campos de fecha desde y hasta quedan desactivados.
	private boolean mOutOfDate;
	
	/**
	 * Text of the four date fields, kept across pause and recreation and written back into the
	 * fields by `addFieldEvents`.
	 */
	protected String finiciodesde, ffindesde,  finiciohasta, ffinhasta;
	
	private TextView txtFechaIniDesde, txtFechaFinDesde, txtFechaFinHasta, txtFechaIniHasta;
	private CheckBox checkFueraPlazo, checkActividadResolutoria, checkActivityHighlighted, checkActivityMentioned;
	
	/**
	 * True when the state selection dialog was open as the activity paused or was saved;
	 * `onResume` then reopens it.
	 */
	private boolean showEstado;

	/**
	 * Only restores plain fields and looks up views here. The adapters and listeners are attached
	 * in `onResume`, so the restored values are applied there.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity_layout);
		// Must exist before any search, because `verifica` parses with it.
		sdf = new SimpleDateFormat(getString(R.string.search_activity_txtFormatDate),	Locale.ITALY);
		
		// Keys here must match those written in `onSaveInstanceState`. Spinner positions default
		// to 0 when a key is absent.
		if (savedInstanceState != null) {
			mOutOfDate=savedInstanceState.getBoolean("fuera_plazo",false);
			finiciodesde=savedInstanceState.getString("finiciodesde","");
			ffindesde=savedInstanceState.getString("ffindesde","");
			finiciohasta=savedInstanceState.getString("finiciohasta","");
			ffinhasta=savedInstanceState.getString("ffinhasta","");
			projectSelectedSpinner = savedInstanceState.getInt("spinnerProject_selected");
			prioriSelectedSpinner = savedInstanceState.getInt("spinnerPrioridad_selected");
			estadoSelectedSpinner = savedInstanceState.getIntArray("spinnerEstado_selected");
			localiSelectedSpinner = savedInstanceState.getInt("spinnerLocalizacion_selected");
			departSelectedSpinner = savedInstanceState.getInt("spinnerDepart_selected");
			showEstado = savedInstanceState.getBoolean("spinEstadoDialog");
		}
		
		// The home arrow is handled in `onOptionsItemSelected`, which finishes without setting a
		// result.
		if (getActionBar()!=null) getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.TITLE_SEARCH_ACTIVITY_LAYOUT);

		checkActividadResolutoria = (CheckBox)findViewById(R.id.search_activity_esResolutoria);
		checkFueraPlazo = (CheckBox)findViewById(R.id.search_activity_esFueraPlazo);
		checkActivityHighlighted = (CheckBox)findViewById(R.id.search_activity_highlighted);
		checkActivityMentioned = (CheckBox)findViewById(R.id.search_activity_mentions);
		txtFechaIniDesde = (TextView)findViewById(R.id.search_advance_activity_editTextFechaInicio);
		txtFechaIniHasta = (TextView)findViewById(R.id.search_advance_activity_editTextFechaInicioHasta);
		txtFechaFinDesde = (TextView)findViewById(R.id.search_advance_activity_editTextFechaFin);
		txtFechaFinHasta = (TextView)findViewById(R.id.search_advance_activity_editTextFechaFinHasta);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The temporary state indices are read here, not in `onCreate`, but still before
		// `onResume`, where `cargarASpinnerMultiSelection` gives them priority over the committed
		// ones.
		if (savedInstanceState != null) {
			estadoTempSelectedSpinner = savedInstanceState.getIntArray("spinnerEstado_temp_selected");	
		}
		super.onPostCreate(savedInstanceState);
	}

	public void onStart() {
		super.onStart();
		Log.v(TAG, "onStart");
	}

	public void onStop() {
		super.onStop();
		Log.v(TAG, "onStop");
	}
	

	public void onResume() {
		// Every list is rebuilt from the providers on each resume, so data changed elsewhere shows
		// up when the user comes back. The spinners are then refilled with their stored positions.
		listProyectos = getAllProjects(true);
		listDpto = getValuesOf("NOMBREDEPARTAMENTO", 
				"SOURCEIDDEPARTAMENTO", EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, 
				"DEPARTAMENTO.FLAGBORRADO = 0 ",true);
		listPrioridad = getValuesOf("PRIORIDAD", "PRIORIDAD", EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
				"ACTIVIDAD.FLAGBORRADO = 0 ",true);
		listEstado = getValuesOf("DESCESTADOACTIVIDAD", "_idstatus", EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_STATUS,
				"language = '" + getString(R.string.locale) + "'",true);
		listLocalizacion = getValuesOf("DESCEMPLAZAMIENTO","SOURCEIDEMP",EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT,
				"EMPLAZAMIENTO.FLAGBORRADO = 0 ",true);
		
		// Only the names are kept, for activities that are not deleted and in which the current
		// user takes part.
		itemsNombresActividades = getTitles(getValuesOf("NOMBREACTIVIDAD", "ACTIVIDAD._id",
				EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_BY_USER,
				"ACTIVIDAD.FLAGBORRADO = 0 AND " +
					"PARTICIPANTES_ACTIVITY.CODUSUARIO" + 
					" = " + UtilUsuario.getIDUsuario(this),
					false));					
		
		itemsResponsables = getTitles(getValuesOfContact(true));
		itemsCreadores = getTitles(getValuesOfContact(false));
		
		// The spinners are filled with the titles, while the parallel pair lists keep the ids that
		// the listeners look up by position.
		cargarASpinner(getTitles(listDpto),R.id.search_advance_activity_spinnerDepartamento,departSelectedSpinner);
		cargarASpinner(getTitles(listPrioridad),R.id.search_advance_activity_spinnerPrioridad,prioriSelectedSpinner);
		// The state spinner gets the full pairs, because its selected values are read directly in
		// `createSelection`.
		cargarASpinnerMultiSelection(listEstado,R.id.search_advance_activity_spinnerEstado,estadoSelectedSpinner);
		cargarASpinner(getTitles(listLocalizacion),R.id.search_advance_activity_spinnerLocalizacion,localiSelectedSpinner);
		cargarASpinner(getTitles(listProyectos),R.id.search_advance_activity_spinnerProject,projectSelectedSpinner);

		// The framework `onResume` runs only after the spinners are loaded. The field listeners
		// and the reopening of the dialog follow it.
		super.onResume();

		addFieldEvents();
		
		// A `performClick` on the multi-selection spinner reopens its dialog, so an interrupted
		// state choice reappears after rotation.
		if (showEstado) {
			SpinnerMultiSelection sp = (SpinnerMultiSelection) findViewById(R.id.search_advance_activity_spinnerEstado);
			sp.performClick();
		}
		
	}



	/**
	 * Obtiene los proyectos en los que participa el usuario, precedidos de las opciones
	 * "solo proyectos activos" y "mis proyectos".
	 * Con a_active solo se devuelven los proyectos activos.
	 */
	private List<NameValuePair> getAllProjects(boolean a_active) {
		long idUsuario;
		Cursor projectsParticipancia;
		Cursor projects;
		
		String[] proProjection = {"NOMBREPROYECTO"};
		String colProSelec = "SOURCEID=? AND BORRADO = ? AND ESTADOPROYECTO <> ?";
	  // The list always starts with the two fixed entries, at positions 0 and 1, which is what
	  // `createSelection` relies on when it reads project ids.
	  List<NameValuePair> listadoProyectos = new ArrayList<NameValuePair>();
	  String[] search_args;

	  // Add the two first projects
		listadoProyectos.add(new BasicNameValuePair(getString(R.string.search_activity_SoloProyectosActivos), SearchActivity.SOLO_PROYECTOS_ACTIVOS));
		listadoProyectos.add(new BasicNameValuePair(getString(R.string.search_activity_hintMisProyectos), SearchActivity.MIS_PROYECTOS));
		
		
		idUsuario = UtilUsuario.getIDUsuario(this);
		
		String[] projection = {"PROYECTO"};
		String selection = "USUARIO=?";
		String[] selection_args = {Long.toString(idUsuario)};
		
		projectsParticipancia = getContentResolver().query(
				EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS,
				projection, selection,
				selection_args, null);
		
		// For each project the user participates in, a second query fetches its name. Only
		// projects passing the deleted, state and optional active checks are added, using the
		// project id as the value.
		if (projectsParticipancia != null) {
			// The extra `ACTIVO` placeholder is added once, before the loop, so that it lines up
			// with the fourth argument "1" built in the loop.
			if (a_active)
				colProSelec = colProSelec + " AND ACTIVO= ? ";
			String proyecto;
			while (projectsParticipancia.moveToNext()) {
				proyecto = projectsParticipancia.getString(projectsParticipancia.getColumnIndexOrThrow("PROYECTO"));
				if (a_active) 
					search_args = new String[]{ proyecto,"0","3","1"}; // no borrado, estado distinto de 3, activo
				else 
					search_args = new String[]{ proyecto,"0","3"}; // no borrado, estado distinto de 3
					// A project row that does not match the filters gives an empty cursor, so that
					// project is simply left out.
					projects = getContentResolver().query(
							EPCTrackerContentProvider.CONTENT_URI_PROJECT,
							proProjection, colProSelec,
							search_args, null);
					if (projects != null && projects.moveToFirst()) {
						String nombre = projects.getString(projects.getColumnIndexOrThrow("NOMBREPROYECTO"));
						listadoProyectos.add(new BasicNameValuePair(nombre, proyecto));
					}
					if (projects != null) projects.close();
				}
			projectsParticipancia.close();
		}
		return listadoProyectos;
	}

	/**
	 * Devuelve una lista con los nombres e identificadores de todos los contactos
	 * de la cuenta de la aplicación.
	 * 
	 * @param a_responsable
	 *            , no se tiene en cuenta
	 * @return
	 */
	private List<NameValuePair> getValuesOfContact(boolean a_responsable) {
		List<NameValuePair> listadoContacto = new ArrayList<NameValuePair>();
		final String[] proProjection = {"display_name","sourceid"};
	    final String colProSelec =  "account_type = 'com.lanlenix.epctrackerapp'";
	    Cursor contactos;
	    
		String name, idContact;
		
		// The contacts are queried from the raw contacts table, limited to this app's own account
		// type.
		contactos = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, proProjection, colProSelec, null,null);
		if (contactos != null) {
			if (contactos.moveToFirst()) {
				int displayName= contactos.getColumnIndexOrThrow("display_name");
				int sourceId = contactos.getColumnIndexOrThrow("sourceid");
				do {
					boolean add = false;
					name = contactos.getString(displayName);
					idContact = String.valueOf(contactos.getLong(sourceId));
					// Contacts with a null display name are skipped. A null `sourceid` still
					// yields "0", because `getLong` is used.
					if (name != null) add = true;
					if (add) {
						BasicNameValuePair item = new BasicNameValuePair(name, idContact);
						listadoContacto.add(item);
					}
				} while (contactos.moveToNext());
			}
			contactos.close();
		}
		return listadoContacto;
	}

	/**
	 * Devuelve una lista con los nombre obtenidos de una lista de tipo <BasicNamevalue>	
	 * 
	 * @param a_listaNamevalue
	 *            , La lista debe de ser del tipo List<BasicNamevalue>
	 */
	private List<String> getTitles(final List<NameValuePair> a_listaNamevalue) {
		List<String> listItems = new ArrayList<String>();
		for (NameValuePair item : a_listaNamevalue) {
			listItems.add(item.getName());
		}
		return listItems;
	}

	/**
	 * Runs on every resume, so each listener and adapter set here replaces the one from the
	 * previous resume.
	 */
	private void addFieldEvents() {
		
		// Obtenemos el campo text(name) del Layout -> Convertir en autoCompleteTextView
		AutoCompleteTextView autoCompleteNombre = (AutoCompleteTextView) findViewById(R.id.search_advance_activity_nombre);
		autoCompleteNombre.setOnTouchListener(new ListenerDrawable(autoCompleteNombre));
		// `CursorAdapter.changeCursor(null)` closes the cursor of the previous resume before a new
		// adapter with a fresh cursor takes its place.
		if (autoCompleteNombre.getAdapter() instanceof CursorAdapter)
			((CursorAdapter) autoCompleteNombre.getAdapter()).changeCursor(null);
		// The name suggestions come from a live cursor over the user's non-deleted activities. The
		// previous block closes it again on the next resume.
		autoCompleteNombre.setAdapter(new SearchAutocompleteNameCursorAdapter(this,
				getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_BY_USER,
				new String[]{"ACTIVIDAD._id","NOMBREACTIVIDAD","CODACTIVIDADPADRE"},
				"ACTIVIDAD.FLAGBORRADO = ? AND PARTICIPANTES_ACTIVITY.CODUSUARIO = ?",  
				new String[]{ "0", UtilUsuario.getUsuario(SearchActivity.this).getIdUsuario().toString()}, null)));

		AutoCompleteTextView autoCompleteResponsable = (AutoCompleteTextView) findViewById(R.id.search_advance_activity_responsable);
		autoCompleteResponsable.setOnTouchListener(new ListenerDrawable(autoCompleteResponsable));
		autoCompleteResponsable.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, itemsResponsables));

		AutoCompleteTextView autoCompleteCreador = (AutoCompleteTextView) findViewById(R.id.search_advance_activity_creador);
		autoCompleteCreador.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, itemsCreadores));
		autoCompleteCreador.setOnTouchListener(new ListenerDrawable(autoCompleteCreador));
		
		// The date fields get back their remembered text, and they stay disabled while "out of
		// date" was checked.
		txtFechaIniDesde.setOnTouchListener(new ListenerDrawable(txtFechaIniDesde));
		txtFechaIniDesde.setText(finiciodesde);
		txtFechaIniDesde.setEnabled(!mOutOfDate);
		
		txtFechaFinDesde.setOnTouchListener(new ListenerDrawable(txtFechaFinDesde));
		txtFechaFinDesde.setText(ffindesde);
		txtFechaFinDesde.setEnabled(!mOutOfDate);
		
		txtFechaIniHasta.setOnTouchListener(new ListenerDrawable(txtFechaIniHasta));
		txtFechaIniHasta.setText(finiciohasta);
		txtFechaIniHasta.setEnabled(!mOutOfDate);

		txtFechaFinHasta.setOnTouchListener(new ListenerDrawable(txtFechaFinHasta));
		txtFechaFinHasta.setText(ffinhasta);
		txtFechaFinHasta.setEnabled(!mOutOfDate);
		
		// Ticking "out of date" clears three date fields, sets the end-to field to today and locks
		// all four fields. The search therefore becomes "ends on or before today".
		checkFueraPlazo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if(isChecked) {
						txtFechaIniDesde.setText("");
						txtFechaIniHasta.setText("");
						txtFechaFinDesde.setText("");
						Calendar cal = Calendar.getInstance();
						txtFechaFinHasta.setText(DateFormat.getStringDateNoHours(SearchActivity.this, cal.getTime()));
					} else {
						txtFechaFinDesde.setText("");
					}

					txtFechaIniDesde.setEnabled(!isChecked);
					txtFechaIniHasta.setEnabled(!isChecked);
					txtFechaFinHasta.setEnabled(!isChecked);
					txtFechaFinDesde.setEnabled(!isChecked);
					
			}
		});
	}

	/**
	 * Re-reads the dialog flag from the bundle after restoration, so `onResume` sees the saved
	 * value.
	 */
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		showEstado = savedInstanceState.getBoolean("spinEstadoDialog");
	}
	
	/**
	 * Positions are read from the widgets themselves, so the state is correct even if no selection
	 * event fired. The state spinner saves both its committed indices and its in-dialog ones.
	 */
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		Log.v(TAG, "onSaveInstanceState");
		outState.putBoolean("fuera_plazo",checkFueraPlazo.isChecked());
		outState.putString("finiciodesde", txtFechaIniDesde.getText().toString());
		outState.putString("ffindesde", txtFechaFinDesde.getText().toString());
		outState.putString("finiciohasta", txtFechaIniHasta.getText().toString());
		outState.putString("ffinhasta", txtFechaFinHasta.getText().toString());
		
		Spinner sp = (Spinner) findViewById(R.id.search_advance_activity_spinnerProject);
		outState.putInt("spinnerProject_selected", sp.getSelectedItemPosition());
		sp = (Spinner) findViewById(R.id.search_advance_activity_spinnerPrioridad);
		outState.putInt("spinnerPrioridad_selected", sp.getSelectedItemPosition());
		SpinnerMultiSelection spm = (SpinnerMultiSelection) findViewById(R.id.search_advance_activity_spinnerEstado);
		outState.putIntArray("spinnerEstado_selected", spm.getSelectedIndicies());
		outState.putIntArray("spinnerEstado_temp_selected", spm.getTempSelectedIndicies());
		outState.putBoolean("spinEstadoDialog", spm.isShowDialog());
		sp = (Spinner) findViewById(R.id.search_advance_activity_spinnerLocalizacion);
		outState.putInt("spinnerLocalizacion_selected", sp.getSelectedItemPosition());
		sp = (Spinner) findViewById(R.id.search_advance_activity_spinnerDepartamento);
		outState.putInt("spinnerDepart_selected", sp.getSelectedItemPosition());
		super.onSaveInstanceState(outState);
	}	
	
	/*
	 * Comprueba si la fecha contiene errores. Si no los contiene la devuelve como objeto tipo Date
	 */
	private Date verifica(TextView textField) {
		Date fecha = null;
		// The error is cleared first, so an earlier bad value does not block a later search.
		// `buscarActividad` decides whether to proceed from these errors.
		textField.setError(null);
		String date = textField.getText().toString();
		try {
			// An empty field gives null with no error, meaning no bound. Unparseable text gives
			// null and sets an error on the field.
			if (!TextUtils.isEmpty(date)) fecha = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			textField.setError(getString(R.string.search_activity_fechaDesconocida));
		}
		return fecha;
	}

	/**
	 * Se define el query a aplicar en el buscador
	 * 
	 * @return
	 */
	protected String createSelection() {
		// Every clause except the name clause begins with " and ". The leading connector is
		// stripped at the end if the name clause is absent.
		String nombre = null;
		StringBuilder sbSelection = new StringBuilder();
		// The name clause is appended first, with no " and " before it.
		nombre = getStringValue(R.id.search_advance_activity_nombre);
		if (!TextUtils.isEmpty(nombre)) {
			sbSelection.append(formate("NOMBREACTIVIDAD", nombre));
		}
		// The responsable and creador names are matched against the contacts, and the match
		// becomes an OR of contact ids.
		nombre = getStringValue(R.id.search_advance_activity_responsable);
		if (!TextUtils.isEmpty(nombre)) {
			sbSelection.append(" and ");
			sbSelection.append(formatingContact("ACTIVIDAD.RESPONSABLE",
					nombre));
		}
		nombre = getStringValue(R.id.search_advance_activity_creador);
		if (!TextUtils.isEmpty(nombre)) {
			sbSelection.append(" and ");
			sbSelection.append(formatingContact("ACTIVIDAD.CREADOR",
					nombre));
		}
		// Filtro por proyecto: solo activos, los del usuario o uno concreto.
		if (projectSelected.compareTo(NO_VALUE) != 0) {
			// The " and " is appended before the branch, so every project option adds exactly one
			// condition.
			sbSelection.append(" and ");
			// Solo actividades de proyectos activos.
			if (projectSelected.compareTo(SearchActivity.SOLO_PROYECTOS_ACTIVOS)==0) {
				sbSelection.append("PROYECTOS");
				sbSelection.append(".");
				sbSelection.append("ACTIVO");
				sbSelection.append("=1");
			}else{
				sbSelection.append("ACTIVIDAD");
				sbSelection.append(".");
				sbSelection.append("PROYECTO");
				// The ids come from the user's non-deleted projects with state other than 3,
				// whether active or not, read from list position 1 onward.
				if (projectSelected.compareTo(SearchActivity.MIS_PROYECTOS)==0) {
				  sbSelection.append(" IN ");
				  sbSelection.append(" ( ");
					List<NameValuePair> listadoProyectos = getAllProjects(false);
					int size = listadoProyectos.size();
					if (size == 0) {
						Log.d(TAG, "El usuario no est\ufffd participando en ning\ufffdn proyecto, el resultado ser\ufffd vac\ufffdo");
						sbSelection.append(projectSelected);
					}else{
						// With appended values a and b, the builder ends in "a, b, ". Deleting the
						// character at length-2 removes the final comma, which gives "a, b ".
						for (int i = 1; i<size; i++) {
							sbSelection.append(listadoProyectos.get(i).getValue());
							sbSelection.append(", ");
						}
						sbSelection.deleteCharAt(sbSelection.length() - 2);
					}
					sbSelection.append(" ) ");
				}else{
				  // A specific project is compared by its numeric id.
				  sbSelection.append(" = ");
				  sbSelection.append(projectSelected);
				}
				
			}
		}
		if (departSelected.compareTo(NO_VALUE) != 0) {
			sbSelection.append(" and ");
			sbSelection.append("ACTIVIDAD");
			sbSelection.append(".");
			sbSelection.append("DEPARTAMENTO");
			sbSelection.append(" = ");
			sbSelection.append(departSelected);
		}
		// Priority is compared as a quoted string, unlike the other ids, which are written without
		// quotes.
		if (prioriSelected.compareTo(NO_VALUE) != 0) {
			sbSelection.append(" and ");
			sbSelection.append("ACTIVIDAD");
			sbSelection.append(".");
			sbSelection.append("PRIORIDAD");
			sbSelection.append(" = '");
			sbSelection.append(prioriSelected);
			sbSelection.append("'");
		}
		// The committed states are read from the widget, not from `estadoSelected`, so several
		// states join with OR inside parentheses.
		SpinnerMultiSelection spmEstado = (SpinnerMultiSelection) this.findViewById(R.id.search_advance_activity_spinnerEstado);
		List<String> lista = spmEstado.getSelectedValues();
		if (lista.size() > 0) {
			sbSelection.append(" and ( ");
			for (String estado : lista){
				sbSelection.append("ACTIVIDAD");
				sbSelection.append(".");
				sbSelection.append("ESTADO");
				sbSelection.append(" = ");
				sbSelection.append(estado);
				sbSelection.append(" OR ");
			}
			// The loop leaves a trailing " OR ". Deleting three characters removes "OR " and
			// leaves a space before the closing parenthesis.
			sbSelection.delete(sbSelection.length()-3,sbSelection.length());
			sbSelection.append(" ) ");
		}
		
		
		if (localiSelected.compareTo(NO_VALUE) != 0) {
			sbSelection.append(" and ");
			sbSelection.append("ACTIVIDAD");
			sbSelection.append(".");
			sbSelection.append("EMPLAZAMIENTO");
			sbSelection.append(" = ");
			sbSelection.append(localiSelected);
		}
		// Each checkbox adds its condition only while it is checked.
		if (checkActividadResolutoria.isChecked()) {
			sbSelection.append(" and ");
			sbSelection.append("ACTIVIDAD");
			sbSelection.append(".");
			sbSelection.append("CODINCIDENCIAASOCIADA");
			sbSelection.append(" IS NOT NULL ");
		}
		if (checkActivityHighlighted.isChecked()) {
			sbSelection.append(" and ");
			sbSelection.append("ACTIVIDAD");
			sbSelection.append(".");
			sbSelection.append("ACTIVIDADDESTACADA");
			sbSelection.append(" = 1");
		}

		if (checkActivityMentioned.isChecked()) {
			sbSelection.append(" and ");
			sbSelection.append("ACTIVIDAD");
			sbSelection.append(".");
			sbSelection.append("NUMEROMENCIONES");
			sbSelection.append(" > 0");
		}
		
		// The date clause, when present, starts with " and ( ", so it follows the same connector
		// rule as the other clauses.
		sbSelection.append(aplicarFormatoFecha());

		// Si la seleccion empieza por " and " se elimina el conector inicial
		if (sbSelection.indexOf(" and ", 0) + 1 > 0
				& sbSelection.indexOf(" and ", 0) + 1 < 4)
			sbSelection.replace(0, 4, "");
		// Example: with only department 5 set, the text " and ACTIVIDAD.DEPARTAMENTO = 5" has "
		// and " at index 0, so the first four characters are removed, leaving "
		// ACTIVIDAD.DEPARTAMENTO = 5". If nothing is set, the result is "".
		Log.i("Selection...", sbSelection.toString());
		return sbSelection.toString();
	}

	/**
	 * Builds "( FIELD = id1 OR FIELD = id2) " from the contacts whose name contains the typed
	 * text. When no contact matches, it builds "FIELD = -1" instead.
	 */
	private String formatingContact(String a_campoActividad, String a_valor) {
		StringBuilder fechaFormada = new StringBuilder();
		List<String> id = obtenerIDResponsible(a_valor);
		if (id != null) {
			Iterator<String> iterator = id.iterator();
			if (id.size() > 0) {
				fechaFormada.append("( ");
				
			while (iterator.hasNext()) {
				fechaFormada.append(a_campoActividad);
				fechaFormada.append(" = ");
				fechaFormada.append(iterator.next());
				fechaFormada.append(" OR ");
			}
			// This removes the trailing " OR " left by the loop, including its leading space.
			fechaFormada.delete(fechaFormada.length() - 4, fechaFormada.length());
			fechaFormada.append(") ");
			}			
		} else {
			// This is reached when `obtenerIDResponsible` returns null, which happens when no
			// contact matches or the query fails.
			fechaFormada.append(a_campoActividad);
			fechaFormada.append(" = ");
			fechaFormada.append(-1);
		}
		return fechaFormada.toString();
	}

	/**
	 * Devuelve los sourceid de los contactos de la aplicación cuyo nombre contiene el texto,
	 * o null si no hay ninguno.
	 */
	private List<String> obtenerIDResponsible(String a_text) {
		// The search is a substring match: the text is wrapped in % and bound as a parameter of
		// "display_name like ?".
		List<String> id = null;
		Cursor cursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
				null, "display_name like ? and "
						+ "account_type = 'com.lanlenix.epctrackerapp'",
				new String[]{ "%" + a_text + "%" }, null);

		if (cursor != null) {
			int columnaDisplayName = 0;
			// The list is created only when rows exist, so callers can treat null as "no match". A
			// non-null list always holds at least one id.
			if (cursor.getCount() > 0) {
				id = new ArrayList<String>();
				while (cursor.moveToNext()) {
					columnaDisplayName = cursor.getColumnIndex("sourceid");
					id.add(cursor.getString(columnaDisplayName));
				}
			}
			cursor.close();
		}
		return id;
	}

	/**
	 * Each bound that is set adds one comparison in epoch milliseconds from
	 * `DateFormat.getMilisegundos`. The comparisons are joined with AND, and the whole group is
	 * prefixed with " and ( ".
	 */
	private String aplicarFormatoFecha() {
		StringBuilder fechaFormada = new StringBuilder();
		if (fechaInicio != null || fechaFin != null || fechaInicioHasta != null || fechaFinHasta != null) {
			fechaFormada.append(" and ( ");
			boolean comparadorSegundo = false;
			// The first comparison uses the "( " opened above. Each later one opens its own
			// parenthesis through " AND (". Example: a start-from and an end-to bound give " and (
			// ACTIVIDAD.FECHAINICIO) >= (t1)  AND (ACTIVIDAD.FECHAFIN) <= (t2) ".
			if (fechaInicio != null) {
				comparadorSegundo = true;
				fechaFormada.append("ACTIVIDAD.FECHAINICIO" + ") >= ("
						+ DateFormat.getMilisegundos(fechaInicio) + ") ");
			}
			if (fechaInicioHasta != null) {
				// `comparadorSegundo` records that a comparison has already been written, so the
				// AND connector goes only between comparisons.
				if (comparadorSegundo)
					fechaFormada.append(" AND (");
				
				comparadorSegundo = true;
				fechaFormada.append("ACTIVIDAD.FECHAINICIO" + ") <= ("
						+ DateFormat.getMilisegundos(fechaInicioHasta) + ") ");
			}
			if (fechaFin != null) {
				if (comparadorSegundo)
					fechaFormada.append(" AND (");
				fechaFormada.append("ACTIVIDAD.FECHAFIN" + ") >= (");
				fechaFormada.append(DateFormat.getMilisegundos(fechaFin));
				fechaFormada.append(") ");
				comparadorSegundo = true;
			}
			if (fechaFinHasta != null){
				if (comparadorSegundo) 
					fechaFormada.append(" AND (");
				fechaFormada.append("ACTIVIDAD.FECHAFIN" + ") <= ("
						+ DateFormat.getMilisegundos(fechaFinHasta) + ") ");
			}
		}
		return fechaFormada.toString();
	}

	/**
	 * Produces "ACTIVIDAD.<column> like '%value%'". The `%%` in the pattern are `String.format`
	 * escapes for a literal percent sign.
	 */
	private String formate(String a_nombre, String a_valor) {
		StringBuilder selec = new StringBuilder();
		selec.append("%s");
		selec.append(" like ");
		selec.append("'%%%s%%'");
		// se escapan las comillas y los espacios se tratan como comodines
		a_valor = a_valor.replace("'", "''").replace(" ", "%");
		// Example: "informe final" becomes "informe%final", so the condition is
		// ACTIVIDAD.NOMBREACTIVIDAD like '%informe%final%'.
		return String.format(Locale.getDefault(), selec.toString(),	"ACTIVIDAD" + "." + a_nombre, a_valor);
	}

	/**
	 * A missing view gives an empty string, which the callers treat as "no condition".
	 */
	private String getStringValue(int idTv) {
		String str = "";
		TextView valorTv = (TextView) findViewById(idTv);
		if (valorTv != null) {
			str = valorTv.getText().toString();
		} else {
			Log.i("Atenci\ufffdn!!!",
					"es un objeto nulo y no se pudo obtener el texto. Se envia vacio");
		}
		return str;
	}

	/**
	 * Only the title of the search item is set here. The item's action is handled in
	 * `onOptionsItemSelected`.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.v(TAG, "onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_menu, menu);
		MenuItem item = menu.findItem(R.id.search_button_menu);
		if (item != null)
			item.setTitle(R.string.search_activity_txtButtonSearch);
		return true;
	}

	private void cargarASpinnerMultiSelection(List<NameValuePair> a_listadoAItemizar, int a_elSpinnerInt, int[] sels) {		
		// Obtenemos el objeto Spinner del interfaz
		SpinnerMultiSelection sp= (SpinnerMultiSelection) findViewById(a_elSpinnerInt);
    sp.setItems( a_listadoAItemizar );
    // The temporary indices of an open dialog take priority, so a choice not yet confirmed
    // survives recreation. Otherwise the committed indices are restored.
    if (estadoTempSelectedSpinner != null) {
    	sp.setSelection(estadoTempSelectedSpinner);
    }else{
    	sp.setSelection(sels);
    }
	}

	
	/**
	 * Carga los datos en un spinner y restaura la selección anterior.
	 * 
	 * @param <T>
	 */
	private <T> void cargarASpinner(List<T> a_listadoAItemizar, int a_elSpinnerInt, int a_elementoDelSpinner) {
		// Creamos el adaptador
		ArrayAdapter<T> adapter = new ArrayAdapter<T>(this,
				R.layout.search_activity_custom_spinner_arrow_right,
				a_listadoAItemizar);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Obtenemos el objeto Spinner del interfaz
		Spinner sp = (Spinner) findViewById(a_elSpinnerInt);
		// Asociamos el adaptador creado
		sp.setAdapter(adapter);

		// Definimos cual es el elemento seleccionado por defecto
		switch (a_elSpinnerInt) {
		// The stored position is applied only when a value was chosen earlier in this instance.
		// The unconditional `setSelection` at the end applies it in every case.
		case R.id.search_advance_activity_spinnerProject:
			if(!projectSelected.equals(NO_VALUE)) 
				sp.setSelection(projectSelectedSpinner);
			break;
		case R.id.search_advance_activity_spinnerDepartamento:
			if (!departSelected.equals(NO_VALUE))
				sp.setSelection(departSelectedSpinner);
			break;
		case R.id.search_advance_activity_spinnerPrioridad:
			if (!prioriSelected.equals(NO_VALUE))
				sp.setSelection(prioriSelectedSpinner);
			break;
		case R.id.search_advance_activity_spinnerLocalizacion:
			if (!localiSelected.equals(NO_VALUE))
				sp.setSelection(localiSelectedSpinner);
		default:
			break;
		}
		// The listener is attached after the adapter is set, and its first callback stores the
		// value and position of the restored selection.
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> a_parent, View a_view,
					int a_position, long a_id) {
				// `a_elSpinnerInt` is captured from the enclosing call, so each listener reacts
				// only to its own spinner. The position indexes the pair list that was loaded in
				// the same order.
				if (a_parent.getId() == a_elSpinnerInt)
					switch (a_parent.getId()) {
					case R.id.search_advance_activity_spinnerProject:
						NameValuePair project = listProyectos.get(a_position);
						projectSelected = project.getValue();
						projectSelectedSpinner = a_position;
						break;
					case R.id.search_advance_activity_spinnerPrioridad:
						NameValuePair prioridad = listPrioridad.get(a_position);
						prioriSelected = prioridad.getValue();
						prioriSelectedSpinner = a_position;
						break;
					case R.id.search_advance_activity_spinnerEstado:
						NameValuePair estado = listEstado.get(a_position);
						estadoSelected = estado.getValue();
						break;
					case R.id.search_advance_activity_spinnerLocalizacion:
						NameValuePair localizacion = listLocalizacion.get(a_position);
						localiSelected = localizacion.getValue();
						localiSelectedSpinner = a_position;
						break;
					case R.id.search_advance_activity_spinnerDepartamento:
						NameValuePair depart = listDpto.get(a_position);
						departSelected = depart.getValue();
						departSelectedSpinner = a_position;
						break;
					default:
						break;
					}
			}

			// This resets every filter value, not just this spinner's.
			public void onNothingSelected(AdapterView<?> a_parent) {
				departSelected = NO_VALUE;
				localiSelected = NO_VALUE;
				prioriSelected = NO_VALUE;
				estadoSelected = NO_VALUE;
				projectSelected = NO_VALUE;
			}

		});
		// The final selection is the position passed in: the saved one, or 0 (the "all" entry, or
		// "only active projects" for the project spinner).
		sp.setSelection(a_elementoDelSpinner);
	}

	/**
	 * Obtiene del provider los pares (valor, id) de las columnas especificadas, sin repetidos.
	 * Si a_todos es true, se inserta como primera opción TODOS.
	 * 
	 * @param vaColumn
	 * @param idColumn
	 * @param provider
	 * @param a_selec
	 * @param a_todos
	 * @return
	 */
	private List<NameValuePair> getValuesOf(String vaColumn, String idColumn,
			Uri provider, String a_selec, boolean a_todos) {
		Cursor cursor;
		String[] proProjection;
		int column, idCol;
		String resultado = "";
		String id;
		
		List<NameValuePair> listadoValoresDistintos = new ArrayList<NameValuePair>();
		BasicNameValuePair itemColumna;
		
		// The "all" entry uses "-1", which equals NO_VALUE, so choosing it leaves the filter
		// unset.
		if (a_todos) {
			itemColumna = new BasicNameValuePair(getString(R.string.search_activity_hintTodos), "-1");
			listadoValoresDistintos.add(itemColumna);
		}
		
		proProjection = new String[] { vaColumn, idColumn };
		// A qualified column such as "ACTIVIDAD._id" is requested as given, but the cursor names
		// it without the table prefix, so only the part after the dot is looked up.
		if (idColumn.contains("."))
			idColumn = idColumn.split("\\.")[1];
		
		// The rows are sorted by the display column, so the spinner items appear in that order
		// after the optional first entry.
		cursor = getContentResolver().query(provider, proProjection, a_selec, null, vaColumn);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				column = cursor.getColumnIndexOrThrow(vaColumn);
				idCol = cursor.getColumnIndexOrThrow(idColumn);
				do {
					boolean addItem = false;
					resultado = cursor.getString(column);
					id = cursor.getString(idCol);

					if (resultado != null) {
						addItem = true;
					}
					if (addItem) {
						itemColumna = new BasicNameValuePair(resultado, id);
						// `BasicNameValuePair` equality compares both name and value, so only
						// repeated name-and-id pairs are dropped. Rows with a null name are never
						// added.
						if (!listadoValoresDistintos.contains(itemColumna)) {
							listadoValoresDistintos.add(itemColumna);
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return listadoValoresDistintos;
	}

	/**
	 * Se crea el fragmento que contiene el calendario.
	 */
	public void showDatePickerDialog(View v) {
		// The id of the tapped view goes to the fragment under "text_id".
		DialogFragment newFragment = new DatePickerFragment(); // Se crea el fragmento
		Bundle args = new Bundle();
		args.putInt("text_id", v.getId());
		newFragment.setArguments(args); // Añadimos el id del TextView destino
		newFragment.show(getFragmentManager(), "datePicker"); // Se muestra el dialogo
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "onOptionsItemSelected");
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.search_button_menu:

			buscarActividad();
			return true;
		// Finishing here sets no result, unlike a completed search.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// `onPause` runs before `onSaveInstanceState` in the normal lifecycle, and it also covers
		// pauses without recreation. The temporary indices are cleared when the dialog is closed,
		// so only committed indices are restored.
		SpinnerMultiSelection spm = (SpinnerMultiSelection) this.findViewById(R.id.search_advance_activity_spinnerEstado);
		if (spm != null && spm.isShowDialog()) {
			showEstado = true;
			estadoTempSelectedSpinner = spm.getTempSelectedIndicies();  
		}else{
			showEstado = false;
			estadoTempSelectedSpinner = null;
		}		
		if (spm != null) estadoSelectedSpinner = spm.getSelectedIndicies();
		// The date text and checkbox state are kept so that `addFieldEvents` can restore them on
		// the next resume.
		finiciodesde = txtFechaIniDesde.getText().toString();
		ffindesde = txtFechaFinDesde.getText().toString();
		finiciohasta = txtFechaIniHasta.getText().toString();
		ffinhasta = txtFechaFinHasta.getText().toString();
		mOutOfDate = checkFueraPlazo.isChecked();
	}

	private void buscarActividad() {
		// Obtenemos las fechas introducidas en los campos correspondientes
		fechaFin = verifica(txtFechaFinDesde);
		fechaInicio = verifica(txtFechaIniDesde);
		fechaInicioHasta = verifica(txtFechaIniHasta);
		fechaFinHasta = verifica(txtFechaFinHasta);

		// Si se han producido errores las fechas no son correctas y no
		// devolvemos ningún resultado
		if ((txtFechaFinDesde.getError() == null) && (txtFechaIniDesde.getError() == null)
				&& (txtFechaIniHasta.getError() == null) && (txtFechaFinHasta.getError() == null)) {
			// The search runs only when no date field has a parse error. Otherwise the
			// activity stays open with the error shown.
			String selection = createSelection();
			// The caller receives a flag marking this as a search, plus the selection text built
			// above.
			Intent intent = new Intent();
			intent.putExtra(ResultSearchActivityListFragment.IS_SEARCH_ACTIVITY, true);
			intent.putExtra(ResultSearchActivityListFragment.SQL_SELECTION, selection);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
