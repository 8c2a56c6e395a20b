/*
 * Lets the user add a cost work order, either from a chosen project, department and end date, or
 * by duplicating an existing work order together with its assigned materials, personnel and
 * machinery. The boolean intent extra "copy_work_order" picks the mode in onCreate, before
 * loadViews hides the unused widgets, wires the spinner listeners and fills the spinners from
 * content-provider queries. Parallel id lists map each spinner position to a database id. Selected
 * positions, the date text and the dialog flags survive recreation through the saved-state bundle.
 * On accept, the new rows are inserted with FLAG_DIRTY set to 1, EPCTrackerServiceHelper sync
 * calls are made, and the activity finishes.
 */
package com.lanlenix.epctrackerapp.costs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.dialogs.DatePickerFragment;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.search.ListenerDrawable;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.sqlite.DBCostParts;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WorkOrderCreateFromScratchOrExistingActivity extends Activity {

    private static final String TAG = "CREATEWORKORDER";

    private Spinner mSpinProject;
    private Spinner mSpinDepartment;
    private Spinner mSpinWorkOrder;
    private TextView mTxtDate;
    private long mSelectedProject;
    private long mSelectedDepartment;
    /**
     * Parses the date text on accept. The pattern comes from a string resource, with Locale.ITALY
     * fixed. The format is built after loadViews, which is fine because it is only read inside the
     * accept click handler.
     */
    private SimpleDateFormat sdf;
    /**
     * Spinner positions kept across recreation. They index the parallel id lists mProjects,
     * mDepartments and mWorkOrders, so position i in a spinner maps to the id at index i.
     */
    private int mSelectedProjectPosition = 0;
    private int mSelectedDepartmentPosition = 0;
    private int mSelectedWorkOrderPosition = 0;
    /**
     * Each list is filled in the same row order as the label list handed to loadSpinner, so an
     * index in one matches the same index in the other.
     */
    private List<Long> mProjects = new ArrayList<>();
    private List<Long> mDepartments = new ArrayList<>();
    private List<Long> mWorkOrders = new ArrayList<>();
    /**
     * False when there are no extras. It is read before loadViews because loadViews branches on it
     * to choose which widgets and queries to use.
     */
    private boolean mCopyFromExisting;

    private Dialog mDialogNotPermission;
    private Dialog mDialogNoWorkOrdersToCopy;
    /**
     * These flags record that a dialog should be visible. They are saved in onSaveInstanceState so
     * onRestoreInstanceState can rebuild the dialog after recreation.
     */
    private boolean mShowDialogNotPermission;
    private boolean mShowDialogNoWorkOrdersToCopy;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.cost_create_work_order_layout);
        // The mode must be known before loadViews runs. A missing intent or missing extras leaves
        // it false, which means create from scratch.
        if (getIntent() != null && getIntent().getExtras() != null) {
            mCopyFromExisting = getIntent().getExtras().getBoolean("copy_work_order", false);
        }
        // The positions are restored here, not only in onRestoreInstanceState, because
        // loadProjects inside loadViews passes mSelectedProjectPosition to loadSpinner straight
        // away.
        if (savedState != null) {
            mSelectedProjectPosition = savedState.getInt("spin_proj_selected");
            mSelectedDepartmentPosition = savedState.getInt("spin_department_selected");
        }
        loadViews();
        sdf = new SimpleDateFormat(getString(R.string.search_activity_txtFormatDate), Locale.ITALY);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Position 0 is what a new adapter shows anyway, so only a non-zero project position needs
        // to be applied again. The department position is always reapplied.
        if (mSelectedProjectPosition != 0) {
            mSpinProject.setSelection(mSelectedProjectPosition);
        }
        mSpinDepartment.setSelection(mSelectedDepartmentPosition);
    }

    private void loadViews() {

        mSpinProject = (Spinner)findViewById(R.id.spin_cost_select_project);
        mSpinDepartment = (Spinner)findViewById(R.id.spin_cost_select_department);
        mTxtDate = (TextView) findViewById(R.id.txt_edit_select_date);
        Button btnAccept = (Button)findViewById(R.id.btn_accept);
        Button btnCancel = (Button)findViewById(R.id.btn_cancel);
        mSpinWorkOrder = (Spinner)findViewById(R.id.spin_cost_select_work_order);
        TextView mTxtWorkOrder = (TextView)findViewById(R.id.txt_work_order_title);
        TextView mTxtDateTitle = (TextView) findViewById(R.id.spin_cost_select_date_title);
        TextView mTxtProjectTitle = (TextView) findViewById(R.id.spin_cost_select_project_title);
        TextView mTxtDepartmentTitle = (TextView) findViewById(R.id.spin_cost_select_department_title);

        // Scratch mode shows project, department and date but hides the work-order picker. Copy
        // mode hides everything except the work-order picker.
        if (!mCopyFromExisting) {
            mSpinWorkOrder.setVisibility(View.GONE);
            mTxtWorkOrder.setVisibility(View.GONE);
            mTxtDate.setOnTouchListener(new ListenerDrawable(mTxtDate));
            mSpinProject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // Departments are not loaded directly from loadProjects. They fill in when
                    // this listener fires for the project spinner's selection, and again on every
                    // later project change.
                    mSelectedProject = mProjects.get(position);
                    mSelectedProjectPosition = position;
                    updateProjects();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            mSpinDepartment = (Spinner)findViewById(R.id.spin_cost_select_department);
            mSpinDepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    mSelectedDepartment = mDepartments.get(i);
                    mSelectedDepartmentPosition = i;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // If the user has no projects, this shows the no-permission dialog and leaves the
            // project spinner empty.
            loadProjects();
        } else {
            mTxtDate.setVisibility(View.GONE);
            mSpinProject.setVisibility(View.GONE);
            mSpinDepartment.setVisibility(View.GONE);
            mTxtDepartmentTitle.setVisibility(View.GONE);
            mTxtDateTitle.setVisibility(View.GONE);
            mTxtProjectTitle.setVisibility(View.GONE);
            mSpinWorkOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    mSelectedWorkOrderPosition = i;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            loadWorkOrders();
        }

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCopyFromExisting) {
                    // Looks up the local _id of the work order shown at the selected spinner
                    // position. Child rows are copied only after the parent insert returns a
                    // usable id, because they are linked to it through PARTE_LOCAL.
                    long mWorkOrderLocalId = mWorkOrders.get(mSelectedWorkOrderPosition);
                    long newId = insertCopiedWorkOrder(mWorkOrderLocalId);
                    if (newId != -1) {
                        insertAssignedMaterials(mWorkOrderLocalId, newId);
                        insertAssignedPersonnel(mWorkOrderLocalId, newId);
                        insertAssignedMachinery(mWorkOrderLocalId, newId);
                        // These sync calls are made only after all four tables have their new
                        // local rows.
                        EPCTrackerServiceHelper.getInstance(WorkOrderCreateFromScratchOrExistingActivity.this).getCostWorkOrderSync();
                        EPCTrackerServiceHelper.getInstance(WorkOrderCreateFromScratchOrExistingActivity.this).getCostAssignedPersonnelSync();
                        EPCTrackerServiceHelper.getInstance(WorkOrderCreateFromScratchOrExistingActivity.this).getCostAssignedMaterialSync();
                        EPCTrackerServiceHelper.getInstance(WorkOrderCreateFromScratchOrExistingActivity.this).getCostAssignedMachinerySync();
                    } else {
                        Log.e(TAG, "ERROR COPYING");
                    }
                } else {
                    ContentValues mCoValues = new ContentValues();
                    mCoValues.put("ID_PROYECTO", mSelectedProject);
                    mCoValues.put("RESPONSABLE", UtilUsuario.getIDUsuario(WorkOrderCreateFromScratchOrExistingActivity.this));
                    mCoValues.put("DEPARTAMENTO", mSelectedDepartment);
                    mCoValues.put("FLAG_DIRTY", 1);
                    mCoValues.put("TIMESTAMP_GENERAL", System.currentTimeMillis());
                    // An empty date field means the row is inserted without FECHA_FIN. A date that
                    // fails to parse is logged and also leaves FECHA_FIN out, while the insert
                    // still goes ahead.
                    if (!TextUtils.isEmpty(mTxtDate.getText())) {
                        try {
                            // Converts the parsed Date to milliseconds through
                            // DateFormat.getMilisegundos, the same numeric form that
                            // insertCopiedWorkOrder copies with getLong.
                            mCoValues.put("FECHA_FIN", DateFormat.getMilisegundos(sdf.parse(mTxtDate.getText().toString())));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, mCoValues);
                    EPCTrackerServiceHelper.getInstance(WorkOrderCreateFromScratchOrExistingActivity.this).getCostWorkOrderSync();
                }
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Runs in two steps: first it collects the project ids where the current user is a non-deleted
     * participant with ROLE "Creador", then it loads the names of those projects. An empty first
     * result shows the no-permission dialog and returns before any project query or adapter is
     * set.
     */
    void loadProjects() {

        List<String> mNamesProjects = new ArrayList<>();
        List<Long> mIdsProjects = new ArrayList<>();

        Cursor c1 = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PARTICIPANTS, new String[]{"ID_PROYECTO"}, "BORRADO  = ? AND USUARIO = ? AND ROLE = ?", new String[]{"0", String.valueOf(UtilUsuario.getIDUsuario(this)), "Creador"}, null);
        if (c1 != null) {
            if (c1.moveToFirst()) {
                do {
                    mIdsProjects.add(c1.getLong(c1.getColumnIndexOrThrow("ID_PROYECTO")));
                }while (c1.moveToNext());
            }
            c1.close();
        }
        if (mIdsProjects.size() == 0) {
            createNotPermissionCreateWorkOrder();
            return;
        }
        // Turns the id list into a SQL IN group from its toString form. For example, ids 3 and 7
        // give "[3, 7]", which becomes "(3, 7)". The ids are concatenated into the selection text,
        // and only BORRADO is bound as an argument.
        String proyectos = Arrays.toString(mIdsProjects.toArray()).replace('[','(').replace(']',')');
        Cursor c = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT, new String[]{"NOMBREPROYECTO", "SOURCEID"}, "BORRADO  = ? AND SOURCEID IN " + proyectos, new String[]{"0"}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    mNamesProjects.add(c.getString(c.getColumnIndexOrThrow("NOMBREPROYECTO")));
                    // The ids are stored as SOURCEID values, and the accept handler writes them as
                    // ID_PROYECTO. The participant query matched on that same ID_PROYECTO value.
                    mProjects.add(c.getLong(c.getColumnIndexOrThrow("SOURCEID")));
                }while (c.moveToNext());
            }
            c.close();
        }
        loadSpinner(mNamesProjects, mSpinProject, mSelectedProjectPosition);
    }

    /**
     * Called from the project listener on each project selection. It only reloads departments.
     */
    void updateProjects() {
        loadDepartments();
    }



    /**
     * Loads every department whose FLAGBORRADO is 0. The query does not depend on
     * mSelectedProject. mDepartments is cleared first so that repeated calls from project changes
     * keep the id list the same length and order as the new label list.
     */
    void loadDepartments() {
        List<String> mNamesDepartments = new ArrayList<>();
        mDepartments.clear();

        Cursor c = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT,
                new String[]{"NOMBREDEPARTAMENTO", "SOURCEIDDEPARTAMENTO"}, "FLAGBORRADO = ? ", new String[]{"0"}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    mNamesDepartments.add(c.getString(c.getColumnIndexOrThrow("NOMBREDEPARTAMENTO")));
                    mDepartments.add(c.getLong(c.getColumnIndexOrThrow("SOURCEIDDEPARTAMENTO")));
                }while (c.moveToNext());
            }
            c.close();
        }
        // Reapplies the stored department position. After recreation, this keeps the earlier
        // department instead of jumping back to the first one.
        loadSpinner(mNamesDepartments, mSpinDepartment, mSelectedDepartmentPosition);
    }

    /**
     * Used only in copy mode. It applies the same "Creador" participant filter as loadProjects,
     * then lists the non-deleted work orders of those projects, newest SOURCE_ID first. The dialog
     * that offers nothing to copy appears when there are no projects, when the cursor is null, or
     * when no work order matches.
     */
    private void loadWorkOrders(){
        List<String> workOrderList = new ArrayList<>();
        List<Long> mProjectsList = new ArrayList<>();
        Cursor c1 = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PARTICIPANTS, new String[]{"ID_PROYECTO"}, "BORRADO  = ? AND USUARIO = ? AND ROLE = ?", new String[]{"0", String.valueOf(UtilUsuario.getIDUsuario(this)), "Creador"}, null);
        if (c1 != null) {
            if (c1.moveToFirst()) {
                do {
                    mProjectsList.add(c1.getLong(c1.getColumnIndexOrThrow("ID_PROYECTO")));
                }while (c1.moveToNext());
            }
            c1.close();
        }
        if (mProjectsList.size() == 0) {
            createNoWorkOrdersToCopyDialog();
            return;
        }
        String proyectos = Arrays.toString(mProjectsList.toArray()).replace('[','(').replace(']',')');
        Cursor c = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS,
                new String[]{"BORRADO", "SOURCE_ID", "_id"},
                "BORRADO = ? AND ID_PROYECTO IN " + proyectos, new String[] {"0"},
                "SOURCE_ID DESC");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // A work order without SOURCE_ID is labelled with the not-synced string and
                    // its local _id. Otherwise it is labelled with its SOURCE_ID. In both cases
                    // mWorkOrders stores the local _id, which is what insertCopiedWorkOrder looks
                    // up.
                    if (c.isNull(c.getColumnIndexOrThrow("SOURCE_ID")))
                        workOrderList.add(getString(R.string.work_order_literal_not_sync, c.getLong(c.getColumnIndexOrThrow("_id"))));
                    else
                        workOrderList.add(getString(R.string.work_order_literal, c.getLong(c.getColumnIndexOrThrow("SOURCE_ID"))));
                    mWorkOrders.add(c.getLong(c.getColumnIndexOrThrow("_id")));
                }while (c.moveToNext());
                // In this branch the cursor is closed before the spinner is filled. The labels
                // have already been copied into workOrderList, so the cursor is no longer needed.
                c.close();
                loadSpinner(workOrderList, mSpinWorkOrder, mSelectedWorkOrderPosition);
            } else {
                c.close();
                createNoWorkOrdersToCopyDialog();
            }
        } else createNoWorkOrdersToCopyDialog();
    }

    /**
     * Generic over the label type, so any list whose toString values are the labels can be shown.
     * Setting the adapter replaces the old one, and setSelection applies the requested position
     * straight away.
     */
    private <T> void loadSpinner(List<T> names, Spinner spin, int position) {

        ArrayAdapter<T> dataAdapter = new ArrayAdapter<>(this, R.layout.search_activity_custom_spinner_arrow_right, names);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);
        spin.setSelection(position);
    }

    /**
     * Reads DEPARTAMENTO, FECHA_FIN and ID_PROYECTO from the source work order and inserts a new
     * row. The new row names the current user as RESPONSABLE, is marked dirty and gets a fresh
     * timestamp. It returns the id taken from the last path segment of the URI returned by insert,
     * or -1 when the cursor is null or the source row is missing.
     */
    private long insertCopiedWorkOrder(long workOrderLocalId){

        Cursor c = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS,
                new String[]{"DEPARTAMENTO", "FECHA_FIN", "ID_PROYECTO"},
                "_id = ?", new String[]{String.valueOf(workOrderLocalId)},null);
        if (c != null) {
            if (c.moveToFirst()) {
                ContentValues mNewWO = new ContentValues();
                mNewWO.put("RESPONSABLE", UtilUsuario.getIDUsuario(this));
                mNewWO.put("ID_PROYECTO", c.getLong(c.getColumnIndexOrThrow("ID_PROYECTO")));
                mNewWO.put("DEPARTAMENTO", c.getLong(c.getColumnIndexOrThrow("DEPARTAMENTO")));
                // A null FECHA_FIN is left out rather than copied, so the new row does not receive
                // a 0 from getLong.
                if (!c.isNull(c.getColumnIndexOrThrow("FECHA_FIN")))
                    mNewWO.put("FECHA_FIN", c.getLong(c.getColumnIndexOrThrow("FECHA_FIN")));
                mNewWO.put("FLAG_DIRTY", 1);
                mNewWO.put("TIMESTAMP_GENERAL", System.currentTimeMillis());
                long mNewSourceId = Long.valueOf(getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, mNewWO).getLastPathSegment());
                c.close();
                return mNewSourceId;
            } else {
                c.close();
            }
        }

        return -1;
    }

    /**
     * Copies each non-deleted personnel row of the source work order (PARTE_LOCAL = localId) into
     * a new dirty row whose PARTE_LOCAL is newId. For every row, the PARTE_SOURCE lookup runs
     * again with the same newId. PARTE_SOURCE is stored only when the lookup does not return
     * WORK_ORDER_NOT_FOUND.
     */
    private void insertAssignedPersonnel(long localId, long newId) {
        Cursor c = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                new String[]{"ID_IMPUTACION", "COMENTARIO", "SOURCE_ID", "ALBARAN", "MAQUINARIA_SOURCE",
                "RUTA_LOCAL", "RUTA_REMOTA", "PKZ", "PRECIO",
                "HORA_MANANA_INICIO", "HORA_MANANA_FIN", "HORA_TARDE_INICIO", "HORA_TARDE_FIN",
                "FECHA_INICIO", "FECHA_FIN", "CANTIDAD"},
                "PARTE_LOCAL = ? AND BORRADO = ?", new String[]{String.valueOf(localId), "0"}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    ContentValues mInsertStock = new ContentValues();
                    mInsertStock.put("FLAG_DIRTY", 1);
                    mInsertStock.put("PARTE_LOCAL", newId);
                    long proveedor = DBCostParts.lookupSourceWorkOrder(getContentResolver(), newId);
                    if (proveedor != DBCostParts.WORK_ORDER_NOT_FOUND) mInsertStock.put("PARTE_SOURCE", proveedor);
                    mInsertStock.put("COMENTARIO", c.getString(c.getColumnIndexOrThrow("COMENTARIO")));
                    mInsertStock.put("MAQUINARIA_SOURCE", c.getString(c.getColumnIndexOrThrow("MAQUINARIA_SOURCE")));
                    mInsertStock.put("ID_IMPUTACION", c.getString(c.getColumnIndexOrThrow("ID_IMPUTACION")));
                    mInsertStock.put("ALBARAN", c.getString(c.getColumnIndexOrThrow("ALBARAN")));
                    mInsertStock.put("PKZ", c.getString(c.getColumnIndexOrThrow("PKZ")));
                    mInsertStock.put("PRECIO", c.getDouble(c.getColumnIndexOrThrow("PRECIO")));
                    // Exactly one time form is copied. A non-null CANTIDAD wins. Otherwise a
                    // non-null FECHA_INICIO copies the date range. Otherwise the morning and
                    // afternoon hour strings are copied. For example, a row with CANTIDAD 8 and
                    // dates set copies only the 8.
                    if (!c.isNull(c.getColumnIndexOrThrow("CANTIDAD")))
                        mInsertStock.put("CANTIDAD", c.getInt(c.getColumnIndexOrThrow("CANTIDAD")));
                    else if (!c.isNull(c.getColumnIndexOrThrow("FECHA_INICIO"))) {
                        mInsertStock.put("FECHA_INICIO", c.getLong(c.getColumnIndexOrThrow("FECHA_INICIO")));
                        mInsertStock.put("FECHA_FIN", c.getLong(c.getColumnIndexOrThrow("FECHA_FIN")));
                    }else {
                        mInsertStock.put("HORA_MANANA_INICIO", c.getString(c.getColumnIndexOrThrow("HORA_MANANA_INICIO")));
                        mInsertStock.put("HORA_TARDE_INICIO", c.getString(c.getColumnIndexOrThrow("HORA_TARDE_INICIO")));
                        mInsertStock.put("HORA_TARDE_INICIO", c.getString(c.getColumnIndexOrThrow("HORA_TARDE_INICIO")));
                        mInsertStock.put("HORA_MANANA_FIN", c.getString(c.getColumnIndexOrThrow("HORA_MANANA_FIN")));
                        mInsertStock.put("HORA_TARDE_FIN", c.getString(c.getColumnIndexOrThrow("HORA_TARDE_FIN")));

                    }
                    // The file paths are added only when the source has them, so null columns are
                    // left unset instead of being written explicitly.
                    if (!c.isNull(c.getColumnIndexOrThrow("RUTA_REMOTA")))
                        mInsertStock.put("RUTA_REMOTA", c.getString(c.getColumnIndexOrThrow("RUTA_REMOTA")));
                    if (!c.isNull(c.getColumnIndexOrThrow("RUTA_LOCAL")))
                        mInsertStock.put("RUTA_LOCAL", c.getString(c.getColumnIndexOrThrow("RUTA_LOCAL")));
                    getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL, mInsertStock);
                }while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Copies each non-deleted material row of the source work order to newId. Unlike personnel and
     * machinery, there is no choice between quantity and time fields: destination, material,
     * supplier, price and quantity are always copied, and only the two paths are conditional.
     */
    private void insertAssignedMaterials(long localId, long newId) {
        Cursor c = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                new String[]{"ID_IMPUTACION", "DESTINO", "MATERIAL_SOURCE", "SOURCE_ID",
                "ALBARAN", "RUTA_LOCAL", "RUTA_REMOTA", "PKZ", "PRECIO",
                "ID_PROVEEDOR", "CANTIDAD"},
                "PARTE_LOCAL = ? AND BORRADO = ?", new String[]{String.valueOf(localId), "0"}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    ContentValues mInsertStock = new ContentValues();
                    mInsertStock.put("FLAG_DIRTY", 1);
                    mInsertStock.put("PARTE_LOCAL", newId);
                    long proveedor = DBCostParts.lookupSourceWorkOrder(getContentResolver(), newId);
                    if (proveedor != DBCostParts.WORK_ORDER_NOT_FOUND) mInsertStock.put("PARTE_SOURCE", proveedor);
                    mInsertStock.put("DESTINO", c.getString(c.getColumnIndexOrThrow("DESTINO")));
                    mInsertStock.put("MATERIAL_SOURCE", c.getLong(c.getColumnIndexOrThrow("MATERIAL_SOURCE")));
                    mInsertStock.put("ALBARAN", c.getString(c.getColumnIndexOrThrow("ALBARAN")));
                    mInsertStock.put("PKZ", c.getString(c.getColumnIndexOrThrow("PKZ")));
                    mInsertStock.put("PRECIO", c.getDouble(c.getColumnIndexOrThrow("PRECIO")));
                    mInsertStock.put("ID_PROVEEDOR", c.getLong(c.getColumnIndexOrThrow("ID_PROVEEDOR")));
                    mInsertStock.put("CANTIDAD", c.getInt(c.getColumnIndexOrThrow("CANTIDAD")));
                    mInsertStock.put("ID_IMPUTACION", c.getInt(c.getColumnIndexOrThrow("ID_IMPUTACION")));
                    if (!c.isNull(c.getColumnIndexOrThrow("RUTA_REMOTA")))
                        mInsertStock.put("RUTA_REMOTA", c.getString(c.getColumnIndexOrThrow("RUTA_REMOTA")));
                    if (!c.isNull(c.getColumnIndexOrThrow("RUTA_LOCAL")))
                        mInsertStock.put("RUTA_LOCAL", c.getString(c.getColumnIndexOrThrow("RUTA_LOCAL")));
                    getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS, mInsertStock);
                }while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Works like insertAssignedPersonnel on the machinery table, with the same query shape. Each
     * copied row is linked to newId through PARTE_LOCAL, gets PARTE_SOURCE only when the lookup
     * finds one, and carries exactly one of quantity, date range or hour strings.
     */
    private void insertAssignedMachinery(long localId, long newId) {
        Cursor c = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
                new String[]{"ID_IMPUTACION", "COMENTARIO", "MAQUINARIA_SOURCE", "SOURCE_ID",
                "ALBARAN", "RUTA_LOCAL", "RUTA_REMOTA", "PKZ", "PRECIO",
                "HORA_MANANA_INICIO", "HORA_MANANA_FIN", "HORA_TARDE_INICIO", "HORA_TARDE_FIN",
                "FECHA_INICIO", "FECHA_FIN", "CANTIDAD"},
                "PARTE_LOCAL = ? AND BORRADO = ?", new String[]{String.valueOf(localId), "0"}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    ContentValues mInsertStock = new ContentValues();
                    mInsertStock.put("FLAG_DIRTY", 1);
                    mInsertStock.put("PARTE_LOCAL", newId);
                    long proveedor = DBCostParts.lookupSourceWorkOrder(getContentResolver(), newId);
                    if (proveedor != DBCostParts.WORK_ORDER_NOT_FOUND) mInsertStock.put("PARTE_SOURCE", proveedor);
                    mInsertStock.put("COMENTARIO", c.getString(c.getColumnIndexOrThrow("COMENTARIO")));
                    mInsertStock.put("MAQUINARIA_SOURCE", c.getString(c.getColumnIndexOrThrow("MAQUINARIA_SOURCE")));
                    mInsertStock.put("ID_IMPUTACION", c.getString(c.getColumnIndexOrThrow("ID_IMPUTACION")));
                    mInsertStock.put("ALBARAN", c.getString(c.getColumnIndexOrThrow("ALBARAN")));
                    mInsertStock.put("PKZ", c.getString(c.getColumnIndexOrThrow("PKZ")));
                    mInsertStock.put("PRECIO", c.getDouble(c.getColumnIndexOrThrow("PRECIO")));
                    if (!c.isNull(c.getColumnIndexOrThrow("CANTIDAD")))
                        mInsertStock.put("CANTIDAD", c.getInt(c.getColumnIndexOrThrow("CANTIDAD")));
                    else if (!c.isNull(c.getColumnIndexOrThrow("FECHA_INICIO"))) {
                        mInsertStock.put("FECHA_INICIO", c.getLong(c.getColumnIndexOrThrow("FECHA_INICIO")));
                        mInsertStock.put("FECHA_FIN", c.getLong(c.getColumnIndexOrThrow("FECHA_FIN")));
                    }else {
                        mInsertStock.put("HORA_MANANA_INICIO", c.getString(c.getColumnIndexOrThrow("HORA_MANANA_INICIO")));
                        mInsertStock.put("HORA_TARDE_INICIO", c.getString(c.getColumnIndexOrThrow("HORA_TARDE_INICIO")));
                        mInsertStock.put("HORA_TARDE_INICIO", c.getString(c.getColumnIndexOrThrow("HORA_TARDE_INICIO")));
                        mInsertStock.put("HORA_MANANA_FIN", c.getString(c.getColumnIndexOrThrow("HORA_MANANA_FIN")));
                        mInsertStock.put("HORA_TARDE_FIN", c.getString(c.getColumnIndexOrThrow("HORA_TARDE_FIN")));

                    }
                    if (!c.isNull(c.getColumnIndexOrThrow("RUTA_REMOTA")))
                        mInsertStock.put("RUTA_REMOTA", c.getString(c.getColumnIndexOrThrow("RUTA_REMOTA")));
                    if (!c.isNull(c.getColumnIndexOrThrow("RUTA_LOCAL")))
                        mInsertStock.put("RUTA_LOCAL", c.getString(c.getColumnIndexOrThrow("RUTA_LOCAL")));
                    getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY, mInsertStock);
                }while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Sets the flag before showing the dialog so that a save during display records it. The
     * positive button calls cancel(), which runs the cancel listener, finishes the activity and
     * clears the flag.
     */
    private void createNotPermissionCreateWorkOrder() {
        mShowDialogNotPermission = true;
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);
        mDialogBuilder.setMessage(R.string.no_permission_to_create_work_orders);
        mDialogBuilder.setCancelable(false);
        mDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "createNotPermissionCreateWorkOrder Canceled = false");
                finish();
                mShowDialogNotPermission = false;
            }
        });
        mDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mShowDialogNotPermission = false;
                // Going through cancel() instead of dismiss() is what reaches the OnCancelListener
                // and so finishes the activity.
                mDialogNotPermission.cancel();
            }
        });
        mDialogNotPermission = mDialogBuilder.create();
        mDialogNotPermission.setCanceledOnTouchOutside(true);
        mDialogNotPermission.show();
    }

    /**
     * Same structure as the no-permission dialog, except that the flag is cleared only by the
     * positive button. Cancelling in any way runs the listener, which finishes the activity.
     */
    private void createNoWorkOrdersToCopyDialog() {
        mShowDialogNoWorkOrdersToCopy = true;
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);
        mDialogBuilder.setMessage(R.string.no_work_orders_to_copy);
        mDialogBuilder.setCancelable(false);
        mDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "createNotPermissionCreateWorkOrder Canceled = false");
                finish();
            }
        });
        mDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mShowDialogNoWorkOrdersToCopy = false;
                mDialogNoWorkOrdersToCopy.cancel();
            }
        });
        mDialogNoWorkOrdersToCopy = mDialogBuilder.create();
        mDialogNoWorkOrdersToCopy.setCanceledOnTouchOutside(true);
        mDialogNoWorkOrdersToCopy.show();
    }

    /**
     * DatePickerFragment receives the id of the view that opened it under "text_id".
     */
    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("text_id", v.getId());
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Runs after onCreate and before onResume, so onResume applies the restored spinner positions.
     * The null checks stop a second dialog when loadProjects or loadWorkOrders has already created
     * one during onCreate.
     */
    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        mSelectedProjectPosition = savedInstanceState.getInt("spin_proj_selected");
        mSelectedDepartmentPosition = savedInstanceState.getInt("spin_department_selected");
        mSelectedWorkOrderPosition = savedInstanceState.getInt("spin_work_order_selected");
        mTxtDate.setText(savedInstanceState.getString("txt_date"));
        mShowDialogNoWorkOrdersToCopy = savedInstanceState.getBoolean("show_no_copy_dialog");
        mShowDialogNotPermission = savedInstanceState.getBoolean("show_perm_dialog");
        if (mShowDialogNotPermission && mDialogNotPermission == null) createNotPermissionCreateWorkOrder();
        if (mShowDialogNoWorkOrdersToCopy && mDialogNoWorkOrdersToCopy == null) createNoWorkOrdersToCopyDialog();
        // The superclass call comes last, after the fields and the dialogs have been set up again.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("spin_department_selected", mSelectedDepartmentPosition);
        outState.putInt("spin_proj_selected", mSelectedProjectPosition);
        outState.putInt("spin_work_order_selected", mSelectedWorkOrderPosition);
        outState.putString("txt_date", mTxtDate.getText().toString());
        outState.putBoolean("show_perm_dialog", mShowDialogNotPermission);
        outState.putBoolean("show_no_copy_dialog", mShowDialogNoWorkOrdersToCopy);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDialogNotPermission != null) {
            mDialogNotPermission.dismiss();
            mDialogNotPermission = null;
        }
        if (mDialogNoWorkOrdersToCopy != null) {
            mDialogNoWorkOrdersToCopy.dismiss();
            mDialogNoWorkOrdersToCopy = null;
        }
    }
}
