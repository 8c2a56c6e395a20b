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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.adapter.SearchNameArrayAdapter;
import com.lanlenix.epctrackerapp.dialogs.DatePickerFragment;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.search.ListenerDrawable;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;
import com.lanlenix.epctrackerapp.widgets.SpinnerMultiSelection;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Search form for incidences. It collects name, responsible, creator, project, source activity,
 * state, location, mentions and a creation date range. From these it builds the text of an SQL
 * WHERE condition and returns it to the caller as the activity result.
 */
public class SearchIncidence extends Activity {

    private static final String TAG = "SearchIncidence";
    /**check box limitado las menciones*/
    private CheckBox mCheckMentions;
    /**Código de proyecto que corresponde a solo proyectos Activos*/
    private static final String SOLO_PROYECTOS_ACTIVOS = "-2";
    /**Posición de lo seleccionado en el spinner de proyectos*/
    private int projectSelectedSpinner;
    /**Posición de lo seleccionado en el spinner de actividad origen*/
    private int actividadOriSpinner;
    /**Posición de lo seleccionado en el spinner de localización*/
    private int localiSelectedSpinner;
    /**Posiciones de lo seleccionado en el spinner de estado*/
    private int[] estadoSelectedSpinner, estadoTempSelectedSpinner;
    /** proyectos */
    private List<NameValuePair> listProyectos ;
    /** actividad origen */
    private List<NameValuePair> listActivityOrigen ;
    /**Lista de los estados de las incidencias */
    private List<NameValuePair> listEstado;
    /** emplazamiento */
    private List<NameValuePair> listLocalizacion ;
    /**Proyecto seleccionado*/
    protected String projectSelected = "-1";
    private List<String> itemsResponsables;
    private List<String> itemsCreadores;
    private List<String> itemsNombresIncidencias;
    /**Fecha de creación*/
    protected Date fechaCreation;
    /**Fecha de creación hasta*/
    protected Date fechaCreationHasta;
    /**Fecha de creación en formato String*/
    protected String fechaCrecion;
    /**Fecha de creación hasta en formato String*/
    protected String fechaCreacionHasta;
    /**
     * "-1" in these code fields means the field adds no condition to the search.
     */
    protected String activityOrigenSelected = "-1";
    /**Código de proyecto que corresponde a mis proyectos*/
    private final static String MIS_PROYECTOS = "-3";
    protected String localiSelected = "-1";
    protected String estadoSelected = "-1";
    /**Marca si el spinner de estado está abierto o cerrado*/
    private boolean showEstado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_incidence_layout);

        if (null != getActionBar()) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.TITLE_SEARCH_INCIDENCE_LAYOUT);

        mCheckMentions = findViewById(R.id.search_incidence_mentions);

        // These values are applied to the widgets in onResume, once the lists and adapters exist.
        if ((null != savedInstanceState)) {
            fechaCrecion = savedInstanceState.getString("fcreacion", "");
            fechaCreacionHasta = savedInstanceState.getString("fcreacionhasta", "");
            projectSelectedSpinner = savedInstanceState.getInt("spinnerProject");
            actividadOriSpinner = savedInstanceState.getInt("spinnerActividad");
            localiSelectedSpinner = savedInstanceState.getInt("spinnerLocalizacion");
            estadoSelectedSpinner = savedInstanceState.getIntArray("spinnerEstado");
            if (savedInstanceState.getBoolean("spinEstadoDialog")) {
                estadoTempSelectedSpinner = savedInstanceState.getIntArray("spinnerEstado_temp");
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs before onResume, so this flag is set in time for onResume to
        // reopen the state dialog.
        showEstado = savedInstanceState.getBoolean("spinEstadoDialog");

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Dates are saved as the displayed text and are parsed only when a search is run.
        TextView editText = findViewById(R.id.search_advance_incidence_editTextFechaCreation);
        outState.putString("fcreacion", editText.getText().toString());

        editText = findViewById(R.id.search_advance_incidence_editTextFechaCreationHasta);
        outState.putString("fcreacionhasta", editText.getText().toString());

        Spinner project = findViewById(R.id.search_advance_incidence_spinnerProject);
        outState.putInt("spinnerProject", project.getSelectedItemPosition());

        Spinner activity = findViewById(R.id.search_advance_incidence_spinnerActividadOrigen);
        outState.putInt("spinnerActividad", activity.getSelectedItemPosition());

        Spinner spinnerEmplazamiento = findViewById(R.id.search_advance_incidence_spinnerEmplazamiento);
        outState.putInt("spinnerLocalizacion", spinnerEmplazamiento.getSelectedItemPosition());

        SpinnerMultiSelection spinnerEstado = findViewById(R.id.search_advance_incidence_spinnerEstado);
        // Both the committed and the in-dialog state selections are stored, along with whether the
        // dialog was open.
        outState.putIntArray("spinnerEstado", spinnerEstado.getSelectedIndicies());
        outState.putIntArray("spinnerEstado_temp", spinnerEstado.getTempSelectedIndicies());
        outState.putBoolean("spinEstadoDialog", spinnerEstado.isShowDialog());

        super.onSaveInstanceState(outState);
    }

    /**
     * mostrar el dialogo de seleccionar fecha
     * @param view view que pide el cuadro del dialogo
     */
    public void showDatePickerDialog(View view) {
        Log.v(TAG, "showDatePickerDialog");
        DialogFragment newFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        // The id of the tapped field goes under "text_id". DatePickerFragment has to read the same
        // key to know which field receives the date.
        bundle.putInt("text_id", view.getId());
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), "datePicker");
    }

    @Override
    protected void onResume() {

        //obtenemos los datos de proyectos, actividad origen, estado y emplazamientos
        listProyectos = getAllProjects(true);
        listActivityOrigen = getValuesOf("NOMBREACTIVIDAD",
                                         "_id",
                                         EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
                                         true);
        listEstado = getValuesOf("DESCESTADO",
                                 "_idstatus",
                                 EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS,
                                 true);

        listLocalizacion = getValuesOf("DESCEMPLAZAMIENTO",
                                       "SOURCEIDEMP",
                                       EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT,
                                       true);
        //lista con nombres de la incidencias
        String[] keyNombre = new String[] {"NOMBREINCIDENCIA"};
        String id = "INCIDENCIA._id";
        List<NameValuePair> itemsNoTranformadosResponsables = getValuesOf(keyNombre[0],
                                                                          id,
                                                                          EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_BY_RESPONSIBLE,
                                                                          false);
        itemsNombresIncidencias = getTitles(itemsNoTranformadosResponsables);
        //lista con responsables
        List<NameValuePair> responsables = getValuesOfContact(true);
        itemsResponsables = getTitles(responsables);
        //lista con creadores
        List<NameValuePair> creadores = getValuesOfContact(false);
        itemsCreadores = getTitles(creadores);
        //cargamos los datos obtenidos a cada uno de los correspondientes spinner
        cargarASpinner(getTitles(listActivityOrigen),
                       R.id.search_advance_incidence_spinnerActividadOrigen,
                       actividadOriSpinner);
        cargarASpinnerMultiSelection(listEstado,
                                     R.id.search_advance_incidence_spinnerEstado,
                                     estadoSelectedSpinner);
        cargarASpinner(getTitles(listLocalizacion),
                       R.id.search_advance_incidence_spinnerEmplazamiento,
                       localiSelectedSpinner);
        cargarASpinner(getTitles(listProyectos),
                       R.id.search_advance_incidence_spinnerProject,
                       projectSelectedSpinner);

        super.onResume();
        eventos();
        //si el spinner de estados estaba abierto al pausar la Activity, se vuelve a mostrar
        if (showEstado) {
            SpinnerMultiSelection spinnerEstado = findViewById(R.id.search_advance_incidence_spinnerEstado);
            spinnerEstado.performClick();
        }

    }

    /**
     * obtener una lista con todos los proyectos, donde se incluyen los proyectos:
     * -"mis proyectos" y "proyectos activos
     * @param ui si es verdadero, solo se incluyen los proyectos activos
     * @return lista de nombres y códigos de proyectos
     */
    private List<NameValuePair> getAllProjects(boolean ui) {

        List<NameValuePair> list = new ArrayList<>();

        // The two fixed entries take positions 0 and 1, ahead of the real projects. This list has
        // no "-1" entry, so any reported selection here adds a project condition.
        list.add(new BasicNameValuePair(getString(R.string.search_activity_SoloProyectosActivos), SOLO_PROYECTOS_ACTIVOS));

        list.add(new BasicNameValuePair(getString(R.string.search_activity_hintMisProyectos), MIS_PROYECTOS));

        String[] projection1 = {"PROYECTO"};
        String selection1 = "USUARIO=?";
        String[] whereArg1 = { Long.toString(UtilUsuario.getIDUsuario(this)) };

        //obtener de la DB todos los proyectos con los cuales el usuario se puede asociar
        Cursor cursorProjectParticpant = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS,
                                                         projection1, selection1, whereArg1,
                                                         null);

        if (null != cursorProjectParticpant) {

            String[] projection = {"NOMBREPROYECTO"};
            String selection = "SOURCEID=? ";
            if (ui) {
                //en esta selección, se realiza solo si el valor de la variable ui es verdadera
                selection += " AND ACTIVO= ? ";
            }

            String[] arg;
            while (cursorProjectParticpant.moveToNext()) {
                int idx = cursorProjectParticpant.getColumnIndexOrThrow("PROYECTO"); // Get the position
                int idProject = cursorProjectParticpant.getInt(idx); // Get the project
                if (ui) {
                    // The argument count must match the placeholders: two when " AND ACTIVO= ? "
                    // was added, one otherwise.
                    arg = new String[]{Integer.toString(idProject), Integer.toString(1)};
                } else {
                    arg = new String[]{Integer.toString(idProject)};
                }

                // This runs one query per participant project. When ui is true a project yields a
                // row only if it is active.
                Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT,
                                                           projection, selection, arg, null);
                if (null != cursor) {
                    while (cursor.moveToNext()) {

                        int indice = cursor.getColumnIndexOrThrow("NOMBREPROYECTO");
                        String nombreProyecto = cursor.getString(indice);
                        list.add(new BasicNameValuePair(nombreProyecto, Integer.toString(idProject)));
                    }
                    cursor.close();
                }
            }

            cursorProjectParticpant.close();
        }
        return list;
    }

    /**
     * obtener títulos de la lista
     * @param list lista con la que se necesita obtener los nombre
     * @return lista de nombres
     */
    private List<String> getTitles(List<NameValuePair> list) {

        List<String> listTtitulo = new ArrayList<>();

        for (NameValuePair nvp:list) {
            listTtitulo.add(nvp.getName());
        }

        return listTtitulo;
    }

    /**
     * obtener list de nombres y códigos de usuarios
     * @param responsible verdadero si es para el responsable, falso si es para el creador
     * @return lista
     */
    private List<NameValuePair> getValuesOfContact(boolean responsible) {
        List<NameValuePair> list = new ArrayList<>();

        String[] proyection = {ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                               ContactsContract.RawContacts.SOURCE_ID};

        // Only raw contacts of the app's own account type are listed. Rows without a display name
        // are skipped further down.
        Cursor cursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                                                   proyection,
                                                   ContactsContract.RawContacts.ACCOUNT_TYPE +" = 'com.lanlenix.epctrackerapp'",
                                                   null,
                                                   null);

        if (null != cursor) {

            if (cursor.moveToFirst()) {

                int columNombre = cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY);
                int columSourceId = cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SOURCE_ID);

                String nombre;
                String sourceId;

                do {
                    nombre = cursor.getString(columNombre);
                    sourceId = String.valueOf(cursor.getLong(columSourceId));

                    if (null != nombre) {
                        list.add(new BasicNameValuePair(nombre, sourceId));
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        return list;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.v(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.search_button_menu);
        if (null != item) {
            item.setTitle(R.string.search_incidence_txtButtonSearch);
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, @NonNull MenuItem item) {
        Log.v(TAG, "onMenuItemSelected");
        int idItem = item.getItemId();
        switch (idItem) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.search_button_menu:
                TextView fecha = findViewById(R.id.search_advance_incidence_editTextFechaCreation);
                fechaCreation = null;
                fechaCreationHasta = null;
                try {
                    // A ParseException from either date lands in the catch, which marks the field
                    // that failed to parse and leaves the activity open with no result set.
                    if (!TextUtils.isEmpty(fecha.getText().toString())) {
                        fechaCreation =  DateFormat.getDateNoHours(SearchIncidence.this,
                                                                   fecha.getText().toString());
                    }
                    fecha = findViewById(R.id.search_advance_incidence_editTextFechaCreationHasta);
                    if (!TextUtils.isEmpty(fecha.getText().toString())) {
                        fechaCreationHasta =  DateFormat.getDateNoHours(SearchIncidence.this,
                                                                        fecha.getText().toString());
                    }
                    String whCond = createSelection();
                    //enviar lo necesario para que en el fragmento listar correctamente las incidencias
                    Intent data = new Intent();
                    // The caller receives RESULT_OK with the search flag and the WHERE text.
                    // finish() then hands it back.
                    data.putExtra(ResultSearchIncidenceListFragment.IS_SEARCH_INCIDENCE, true);
                    data.putExtra(ResultSearchIncidenceListFragment.SQL_SELECTION, whCond);
                    setResult(RESULT_OK, data);
                    finish();
                } catch (ParseException e) {
                    fecha.requestFocus();
                    fecha.setError(getString(R.string.search_activity_fechaDesconocida));
                    e.printStackTrace();
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * configurar los campos de texto: adaptadores de autocompletado, listeners y fechas
     */
    private void eventos() {
        //para el nombre
        AutoCompleteTextView textView = findViewById(R.id.search_advance_incidence_nombre);
        textView.setOnTouchListener(new ListenerDrawable(textView));
        SearchNameArrayAdapter adapter = new SearchNameArrayAdapter(
                this,
                android.R.layout.select_dialog_item,
                R.id.search_advance_incidence_nombre,
                itemsNombresIncidencias);
        textView.setAdapter(adapter);

        //para el responsable
        AutoCompleteTextView edResponsable = findViewById(R.id.search_advance_incidence_responsable);
        edResponsable.setOnTouchListener(new ListenerDrawable(edResponsable));
        ArrayAdapter<String> adapterResponsable = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, itemsResponsables);
        edResponsable.setAdapter(adapterResponsable);
        //para el creador
        AutoCompleteTextView edCreador = findViewById(R.id.search_advance_incidence_creador);
        ArrayAdapter<String> adapterCreador = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, itemsCreadores);
        edCreador.setAdapter(adapterCreador);
        edCreador.setOnTouchListener(new ListenerDrawable(edCreador));

        //fecha creación
        TextView fechaCreation = findViewById(R.id.search_advance_incidence_editTextFechaCreation);
        fechaCreation.setOnTouchListener(new ListenerDrawable(fechaCreation));
        fechaCreation.setText(fechaCrecion);

        //fecha creación hasta
        TextView fechaCreationHasta = findViewById(R.id.search_advance_incidence_editTextFechaCreationHasta);
        fechaCreationHasta.setOnTouchListener(new ListenerDrawable(fechaCreationHasta));
        fechaCreationHasta.setText(this.fechaCreacionHasta);
    }

    /**
     * se genera el SQL de búsqueda
     * @return sentencia SQL basada en las condiciones seleccionadas en la interface de usuario
     */
    protected String createSelection() {
        // Every condition except the name one is appended with a leading " and ". A leading " and
        // " is stripped at the end when it comes first.
        StringBuilder sql = new StringBuilder();
        //se construye la consulta SQL con lo referente a los nombres de las incidencias
        String nombreIncidencia = getStringValue(R.id.search_advance_incidence_nombre);
        if (!TextUtils.isEmpty(nombreIncidencia)) {
            sql.append(formate("NOMBREINCIDENCIA", nombreIncidencia));
        }
        //se verifica si la consulta se hizo por responsable
        String responsable = getStringValue(R.id.search_advance_incidence_responsable);
        if (!TextUtils.isEmpty(responsable)) {
            sql.append(" and ");
            String key = "INCIDENCIA.CODUSUARIORESPONSABLE";
            sql.append(formatingContact(key, responsable));
        }
        //se verifica si la consulta se hizo por creador
        String creador = getStringValue(R.id.search_advance_incidence_creador);
        if (!TextUtils.isEmpty(creador)) {
            sql.append(" and ");
            String key = "INCIDENCIA.CODUSUARIOCREADOR";
            sql.append(formatingContact(key, creador));
        }
        //se verifica si se necesita consultar por nombre de proyecto
        if (projectSelected.compareTo("-1") != 0) {
            sql.append(" and ");

            if (projectSelected.compareTo(SOLO_PROYECTOS_ACTIVOS) == 0) {
                sql.append("PROYECTOS");
                sql.append(".");
                sql.append("ACTIVO");
                sql.append("=");
                sql.append("1");
            } else {
                sql.append("INCIDENCIA");
                sql.append(".");
                sql.append("PROYECTO");
                if (projectSelected.compareTo(MIS_PROYECTOS) == 0) {
                    sql.append(" IN ");
                    sql.append(" ( ");
                    // getAllProjects always starts with the two fixed entries, so the IN list also
                    // carries their codes "-2" and "-3" besides the user's project ids. With
                    // false, inactive projects are included as well.
                    List<NameValuePair> projectParticipant = getAllProjects(false);
                    int sizeParticipants = projectParticipant.size();
                    if (sizeParticipants == 0) {
                        Log.d(TAG, "El usuario no est\ufffd participando en ning\ufffdn proyecto, el resultado ser\ufffd vac\ufffdo");
                        sql.append(projectSelected);
                    } else {
                        for (int i = 0; i < sizeParticipants; i++) {
                            sql.append(projectParticipant.get(i).getValue());
                            sql.append(", ");
                        }
                        // This removes the comma of the trailing ", " and keeps its space. For
                        // example, "12, 15, " becomes "12, 15 ", so the list closes as "( 12, 15
                        // ) ".
                        sql.deleteCharAt(sql.length() - 2);
                    }
                    sql.append(" ) ");
                } else {
                    sql.append(" = ");
                    sql.append(projectSelected);
                }
            }
        }
        //se verifica sí se va necesario consultar por actividad origen
        if (activityOrigenSelected.compareTo("-1") != 0) {
            sql.append(" and ");
            sql.append("INCIDENCIA");
            sql.append(".");
            sql.append("CODACTIVIDADASOCIADA");
            sql.append(" = ");
            sql.append(activityOrigenSelected);
        }


        // Only incidences with at least one mention are kept when the box is checked.
        if (mCheckMentions.isChecked()) {
            sql.append(" and ");
            sql.append("INCIDENCIA");
            sql.append(".");
            sql.append("NUMEROMENCIONES");
            sql.append(" > 0 ");
        }

        //se filtra por los estados seleccionados en el spinner de estados
        SpinnerMultiSelection spiner = findViewById(R.id.search_advance_incidence_spinnerEstado);
        List<String> aux = spiner.getSelectedValues();
        int tama = aux.size();
        if (tama > 0) {
            sql.append(" AND ( ");
            for (String a:aux) {
                sql.append("INCIDENCIA");
                sql.append(".");
                sql.append("ESTADOINCIDENCIA");
                sql.append(" = ");
                sql.append(a);
                sql.append(" OR ");
            }
            // Each state adds " OR ", which is four characters. Cutting three drops "OR " and
            // keeps the space, so "ESTADOINCIDENCIA = 2 OR " becomes "ESTADOINCIDENCIA = 2 "
            // before " ) " closes the group.
            sql.delete(sql.length() - 3, sql.length());
            sql.append(" ) ");
        }

        //sí se necesita verificar sí el emplazamiento es el mismo que el seleccionado en un inicio
        if (localiSelected.compareTo("-1") != 0) {
            sql.append(" and ");
            sql.append("INCIDENCIA");
            sql.append(".");
            sql.append("EMPLAZAMIENTO");
            sql.append(" = ");
            sql.append(localiSelected);
        }
        String aux1 = aplicarFormatoFecha();
        sql.append(aux1);
        //se quita el " and" inicial si la consulta empieza por él
        int s = sql.indexOf(" and ", 0) + 1;
        if (s > 0 & s < 4) {
            sql.replace(0, 4, "");
        }
        Log.i("Selection...", sql.toString());
        return sql.toString();
    }

    /**
     * This builds an OR group over every contact whose name contains contactName. For two matches
     * it gives "( K = 7 OR K = 9) ".
     */
    private String formatingContact(String key, String contactName) {
        StringBuilder sql = new StringBuilder();
        //obtener los sourceIds de los contactos cuyo nombre contiene "contactName"
        List<String> sourceIdsResponsible = obtenerIDResponsible(contactName);
        //construir la condición SQL con todos los usuarios encontrados
        if (null != sourceIdsResponsible) {
            Iterator<String> iter = sourceIdsResponsible.iterator();
            int tamano = sourceIdsResponsible.size();
            if (tamano > 0) {
                sql.append("( ");
                while (iter.hasNext()) {
                    String elem = iter.next();
                    sql.append(key);
                    sql.append(" = ");
                    sql.append(elem);
                    sql.append(" OR ");
                }

                // Here all four characters of the last " OR " go, giving "( K = 7 OR K = 9) " for
                // two matching contacts.
                sql.delete(sql.length() - 4, sql.length());
                sql.append(") ");
            }
        } else {
            // This runs only when no contact name matched, because obtenerIDResponsible returns
            // null instead of an empty list. The column condition stays in the query with the
            // value -1 rather than being dropped.
            sql.append(key);
            sql.append(" = ");
            sql.append(-1);
        }
        return sql.toString();
    }

    /**
     * obtener sourceIid
     * @param responsable nombre del usuario
     * @return lista de sourceIds, o null si no hay coincidencias
     */
    private List<String> obtenerIDResponsible(String responsable) {
        Cursor cursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                                                   null,
                                                   ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY +" like ? and "
                                                   + ContactsContract.RawContacts.ACCOUNT_TYPE +" = 'com.lanlenix.epctrackerapp'",
                                                   new String[]{"%" + responsable + "%"},
                                                   null);
        // This stays null when the cursor has no rows, and formatingContact depends on that null
        // rather than an empty list.
        List<String> nums = null;
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                nums = new ArrayList<>();
                while (cursor.moveToNext()) {
                    nums.add(cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.SOURCE_ID)));
                }
            }
            cursor.close();
        }
        return nums;
    }


    /**
     * aplicar el formato a las fechas de creación y la de creación hasta
     * @return el SQL con dichos formatos
     */
    private String aplicarFormatoFecha() {

        StringBuilder sql = new StringBuilder();

        if (null != fechaCreation) {
            // FECHACREACION is divided by 1000 because 'unixepoch' expects seconds, so the column
            // is taken as milliseconds: 86400000 / 1000 = 86400, one day after the epoch. date()
            // drops the time of day, so both bounds are inclusive whole days. Each fragment starts
            // with " and ", which createSelection strips when it ends up first.
            sql.append(" and date(INCIDENCIA.FECHACREACION/1000, 'unixepoch') >= date(");
            sql.append(DateFormat.getMilisegundos(fechaCreation));
            sql.append("/1000,'unixepoch') ");
        }

        if (null != fechaCreationHasta) {
            sql.append(" and date(");
            sql.append("INCIDENCIA");
            sql.append(".");
            sql.append("FECHACREACION");
            sql.append("/1000, 'unixepoch') <= date(");
            sql.append(DateFormat.getMilisegundos(fechaCreationHasta));
            sql.append("/1000,'unixepoch') ");
        }
        return sql.toString();
    }

    /**
     * formatear el nombre de la base de datos a buscar.
     * @param key nombre de la columna
     * @param value elemento a buscar
     * @return condición SQL "like" sobre la columna de INCIDENCIA
     */
    private String formate(String key, String value) {
        // Single quotes are doubled so the value stays inside the SQL string literal, and spaces
        // become % wildcards. For example, "bomba agua" gives INCIDENCIA.NOMBREINCIDENCIA like
        // '%bomba%agua%'. Each %% in the format yields one literal percent sign.
        String aux = value.replace("'", "''").replace(" ", "%");
        return String.format(Locale.getDefault(),"%s like '%%%s%%'",
                             "INCIDENCIA." + key,
                             aux);
    }

    /**
     * obtener el texto en un EdiText
     * @param id id del EditText
     * @return el texto contenido
     */
    private String getStringValue(int id) {
        String value = "";
        TextView nombre = findViewById(id);
        if (null != nombre) {
            value = nombre.getText().toString();
        } else {
            Log.i("Atenci\ufffdn!!!", "es un objeto nulo y no se pudo obtener el texto. Se envia vacio");
        }
        return value;
    }

    /**
     * cargar estados al spinner con multiselección
     * @param list lista con la información a cargar
     * @param elSpinnerInt id del spinner
     * @param selected item que se selecciono para mostralo como seleccionado
     */
    private void cargarASpinnerMultiSelection(List<NameValuePair> list, int elSpinnerInt, int[] selected) {
        SpinnerMultiSelection spiner = findViewById(elSpinnerInt);
        spiner.setItems(list);
        // The in-dialog choices saved when the activity paused with the dialog open win over the
        // committed ones, so the reopened dialog shows what was being edited.
        if (null != estadoTempSelectedSpinner) {
            spiner.setSelection(estadoTempSelectedSpinner);
        } else {
            spiner.setSelection(selected);
        }
    }

    /**
     * cargar ítems al spinner
     * @param items items del spinner
     * @param elSpinnerInt id del spinner
     * @param selected item que se selecciono para mostralo como seleccionado
     * @param <T> tipo de los ítems
     */
    private <T> void cargarASpinner(List<T> items, int elSpinnerInt, int selected) {
        ArrayAdapter<T> dataAdapter = new ArrayAdapter<>(this,R.layout.search_activity_custom_spinner_arrow_right, items);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = findViewById(elSpinnerInt);
        spinner.setAdapter(dataAdapter);
        //se recarga la opción que se había elejido antes de iniciar la Activity
        switch (elSpinnerInt) {
            case R.id.search_advance_incidence_spinnerActividadOrigen:
                // A position is restored only when a code was already chosen. On a fresh start the
                // codes are "-1" and the final setSelection below applies the position passed in.
                if (!activityOrigenSelected.equals("-1")) {
                    spinner.setSelection(actividadOriSpinner);
                }
                break;
            case R.id.search_advance_incidence_spinnerEmplazamiento:
                if (!localiSelected.equals("-1")) {
                    spinner.setSelection(localiSelectedSpinner);
                }
                break;
            case R.id.search_advance_incidence_spinnerProject:
                if (!projectSelected.equals("-1")) {
                    spinner.setSelection(projectSelectedSpinner);
                }
                break;
            default:
                break;
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int i, long l) {
                //si se ha seleccionado algún elemento del spinner
                if (adapterView.getId() == elSpinnerInt) {

                    switch (elSpinnerInt) {
                        case R.id.search_advance_incidence_spinnerActividadOrigen:
                            // Index i is used directly on the source list. This holds because the
                            // adapter was filled with getTitles of the same list, so positions
                            // match one to one, including the "-1" entry at position 0 when the
                            // list was built with hint.
                            NameValuePair item = listActivityOrigen.get(i);
                            activityOrigenSelected = item.getValue();
                            actividadOriSpinner = i;
                            break;
                        case R.id.search_advance_incidence_spinnerEstado:
                            NameValuePair estado = listEstado.get(i);
                            estadoSelected = estado.getValue();
                            break;
                        case R.id.search_advance_incidence_spinnerEmplazamiento:
                            NameValuePair localizacion = listLocalizacion.get(i);
                            localiSelected = localizacion.getValue();
                            localiSelectedSpinner = i;
                            break;
                        case R.id.search_advance_incidence_spinnerProject:
                            NameValuePair proyecto = listProyectos.get(i);
                            projectSelected = proyecto.getValue();
                            projectSelectedSpinner = i;
                            break;
                        default:
                            break;
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Resetting these codes to "-1" removes those filters from the next search.
                activityOrigenSelected = "-1";
                estadoSelected = "-1";
                localiSelected = "-1";
            }
        });
        // The stored position is applied after the listener is attached, so the listener sees the
        // selection and the code fields follow it.
        spinner.setSelection(selected);
    }

    /**
     * obtener los valores de Actividad origen, Emplazamiento, proyectos y estados
     * @param key nombre a la descripción de la columna que se quiere optener
     * @param id id de que se quiere optener
     * @param path uri del content provider a consultar
     * @param hint indica si se debe agregar el elemento (todos) con id "-1"
     * @return lista de nombres e identificadores
     */
    private List<NameValuePair> getValuesOf(String key, String id, Uri path, boolean hint) {

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        if (hint) {
            // Position 0 carries "-1", the code createSelection treats as no filter for that
            // field.
            nameValuePairs.add(new BasicNameValuePair(getString(R.string.search_activity_hintTodos), "-1"));
        }
        String[] proyection = {key, id};
        String selection = null;
        if (path.toString().equals(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY.toString())) {
            selection = "ACTIVIDAD.FLAGBORRADO = 0 ";
        } else if (path.toString().equals(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT.toString())) {
            selection = "EMPLAZAMIENTO.FLAGBORRADO = 0 ";
        } else if (path.toString().equals(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_STATUS.toString())) {
            // Status names are limited to the language given by the locale string resource.
            selection = "ESTADOINCIDENCIA.language =  '" + getString(R.string.locale) +"'";
        } else if (path.toString().equals(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_BY_RESPONSIBLE.toString())) {
            // Only the current user's incidences that are not flagged as deleted are read.
            selection = "INCIDENCIA.FLAGBORRADO= 0 AND ESTADOINCIDENCIA._idstatus <> 4 AND CODUSUARIO ="
                        + UtilUsuario.getIDUsuario(this);
        }

        // Rows come ordered by the description column, and they follow the fixed "-1" entry when
        // hint is true.
        Cursor cursor = getContentResolver().query(path, proyection, selection, null, key);
        if (null != cursor) {

            if (cursor.moveToFirst()) {
                int columNombre = cursor.getColumnIndexOrThrow(key);
                int columId = cursor.getColumnIndexOrThrow(id);

                String nombre;
                String identificador;

                do {
                    nombre = cursor.getString(columNombre);
                    identificador = cursor.getString(columId);

                    if (null != nombre) {
                        NameValuePair nvp = new BasicNameValuePair(nombre, identificador);
                        // BasicNameValuePair equality compares both name and value, so only rows
                        // repeating the same pair are dropped. Two rows with the same name and
                        // different ids are both kept. Rows with a null name are skipped, and
                        // spinner positions follow this filtered list.
                        if (!nameValuePairs.contains(nvp)) {
                            nameValuePairs.add(nvp);
                        }
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        return nameValuePairs;
    }

    @Override
    protected void onPause() {
        super.onPause();
        SpinnerMultiSelection spinnerEstado = findViewById(R.id.search_advance_incidence_spinnerEstado);
        // This runs on every pause. The flag and the in-dialog choices let onResume reopen the
        // state dialog with the same selection.
        if (null != spinnerEstado && spinnerEstado.isShowDialog()) {
            showEstado = true;
            estadoTempSelectedSpinner = spinnerEstado.getTempSelectedIndicies();
        } else {
            showEstado = false;
            estadoTempSelectedSpinner = null;
        }
        if (null != spinnerEstado) {
            estadoSelectedSpinner = spinnerEstado.getSelectedIndicies();
        }
        TextView fechaDesde = findViewById(R.id.search_advance_incidence_editTextFechaCreation);
        fechaCrecion = fechaDesde.getText().toString();
        TextView fechaHasta = findViewById(R.id.search_advance_incidence_editTextFechaCreationHasta);
        fechaCreacionHasta = fechaHasta.getText().toString();
    }

}
