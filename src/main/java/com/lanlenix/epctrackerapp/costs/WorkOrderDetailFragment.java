/*
 * Shows the details of one work order and runs its two-step close: first it is finished, then
 * every assigned signer signs it. The work order's local id comes from the launching activity's
 * intent extras. fillData pulls counts, the responsible person, the department and status from
 * content provider queries, and sets the status icon and buttons from the FIRMADO and FINALIZADO
 * flags. Finishing writes a signed row for the current user and an unsigned row for each other
 * signer on the project; signing marks the user's own row. After either action,
 * checkIfWorkOrderNeedsToBeFinished closes the order once no unsigned rows remain.
 */
package com.lanlenix.epctrackerapp.costs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.adapter.MyContact;
import com.lanlenix.epctrackerapp.fragment.IPagerFragment;
import com.lanlenix.epctrackerapp.interfaces.IEditableActivity;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.sqlite.DBCostParts;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.util.ArrayList;
import java.util.List;

/**
 * Used as a pager page: the host sets the title and the editable listener through IPagerFragment.
 * mListener must be set before the finish dialog is accepted, because finishWorkOrder calls it
 * without a null check.
 */
public class WorkOrderDetailFragment extends Fragment implements IPagerFragment {

    /**
     * Log tag for the verbose lifecycle and fillData traces.
     */
    private static String TAG = "WorkOrderDetail";

    /**
     * Gets CLOSED or EDITABLE at the end of finishWorkOrder, depending on whether any signatures
     * are still pending.
     */
    private IEditableActivity mListener;
    private String mTitle;

    /**
     * The view fields are bound in onCreateView and written by fillData, so fillData can only run
     * once the view exists; calling it from onResume ensures that.
     */
    private Button mBtnFinish;
    private LinearLayout mLlSignatures;
    private ImageView mIVState;
    private ImageView mIVResponsible;
    private Button mBtnSign;

    private TextView mTxtPers;
    private TextView mTxtMach;
    private TextView mTxtMats;
    private TextView mTxtWorkOrder;
    private TextView mTxtResponsible;
    private TextView mTxtDate;

    /**
     * These references let the cancel buttons and onDestroy dismiss the dialogs; a cancel button
     * also sets its own reference back to null.
     */
    private AlertDialog mDialogFinish;
    private AlertDialog mDialogSign;
    private AlertDialog mDialogWODone;

    /**
     * Each flag is true from the moment its dialog is built until a button or a cancel clears it;
     * onSaveInstanceState saves it only while the dialog is also still showing.
     */
    private boolean mShowingDialogFinish;
    private boolean mShowingDialogSign;
    private boolean mShowingWODone;

    // Variable global, el id del item que se pulsó
    private int intent_work_order_id = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the work order id with -1 as the default, so a missing extra leaves the -1 that
        // fillData checks for.
        super.onCreate(savedInstanceState);
        Bundle bundle = getActivity().getIntent().getExtras();
        intent_work_order_id = bundle.getInt(getString(R.string.intent_work_order_id), -1);

        //Comprobamos si estamos en medio de un cambio de pantalla
        if (savedInstanceState != null) { //Recuperamos los mensajes de alerta y sus estados
            // Rebuilds any dialog that was open before a configuration change; these keys must
            // match the ones written in onSaveInstanceState.
            if (savedInstanceState.getBoolean(getString(R.string.show_finish_wo_dialog))) {
                createFinishDialog();
            }
            if (savedInstanceState.getBoolean(getString(R.string.show_sign_wo_dialog))) {
                createSignDialog();
            }
            if (savedInstanceState.getBoolean(getString(R.string.show_done_wo_dialog))) {
                createWorkOrderDoneDialog();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads everything from the provider on every resume, so changes made while the page was
        // paused appear without extra wiring.
        fillData();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout, binds views and wires the buttons; the data is loaded later,
        // in onResume.
        Log.v(TAG, "onCreateView");

        View root = inflater.inflate(R.layout.cost_work_order_detail_layout, container, false);
        mBtnFinish = (Button) root.findViewById(R.id.btn_finish);
        mBtnSign = (Button) root.findViewById(R.id.btn_sign);

        mTxtMats = (TextView) root.findViewById(R.id.work_order_mat_txt);
        mTxtPers = (TextView) root.findViewById(R.id.work_order_per_txt);
        mTxtMach = (TextView) root.findViewById(R.id.work_order_mac_txt);
        mTxtWorkOrder = (TextView) root.findViewById(R.id.work_order_title_detail);
        mTxtResponsible = (TextView) root.findViewById(R.id.txt_resp_detail);
        mTxtDate = (TextView) root.findViewById(R.id.work_order_date_detail);
        mLlSignatures = (LinearLayout) root.findViewById(R.id.layout_signatures);

        mIVState = (ImageView) root.findViewById(R.id.work_order_state_detail);
        mIVResponsible = (ImageView) root.findViewById(R.id.img_resp_detail);

        // Finish and Sign both go through a confirmation dialog first; the database writes happen
        // only when the user accepts.
        mBtnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFinishDialog();
            }
        });


        mBtnSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createSignDialog();
            }
        });
        return root;
    }

    /**
     * Asks the user to confirm finishing the work order; accepting runs finishWorkOrder.
     */
    private void createFinishDialog(){
        mShowingDialogFinish = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.finish_work_order_dialog))
                .setCancelable(false)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // finishWorkOrder runs before the flag is cleared; AlertDialog dismisses
                        // itself after a button click, so no dismiss call is needed here.
                        finishWorkOrder();
                        mShowingDialogFinish = false;
                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Setting the reference to null after dismissing makes onSaveInstanceState
                        // record false for this dialog.
                        mDialogFinish.dismiss();
                        mDialogFinish = null;
                        mShowingDialogFinish = false;
                    }
                });

        // A cancel from a touch outside the dialog arrives here and clears only the flag; the
        // dialog reference is kept.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mShowingDialogFinish = false;
            }
        });

        mDialogFinish = builder.create();
        // Called after create, so touches outside the dialog cancel it and go to the onCancel
        // listener above.
        mDialogFinish.setCanceledOnTouchOutside(true);
        mDialogFinish.show();
    }

    /**
     * Asks the user to confirm signing the work order; accepting runs signWorkOrder. The flag and
     * cancel handling work the same way as in the finish dialog.
     */
    private void createSignDialog(){
        mShowingDialogSign = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.sign_work_order_dialog))
                .setCancelable(false)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // signWorkOrder may itself open the done dialog when this was the last
                        // pending signature.
                        signWorkOrder();
                        mShowingDialogSign = false;
                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Setting the reference to null after dismissing makes onSaveInstanceState
                        // record false for the sign dialog.
                        mDialogSign.dismiss();
                        mDialogSign = null;
                        mShowingDialogSign = false;
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mShowingDialogSign = false;
            }
        });
        mDialogSign = builder.create();
        mDialogSign.setCanceledOnTouchOutside(true);
        mDialogSign.show();
    }

    /**
     * AlertDialog que se abre cuando se firma la última firma, y la operación se da por terminada
     */
    private void createWorkOrderDoneDialog() {
        // Only one button: accepting closes the whole host activity, because the closed work order
        // has nothing left to do on this screen.
        mShowingWODone = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.work_order_done_dialog))
                .setCancelable(false)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mDialogWODone.dismiss();
                        mDialogWODone = null;
                        mShowingWODone = false;
                        // Ends the host activity, not just this page.
                        getActivity().finish();
                    }
                });

        // Cancelling by a touch outside only clears the flag; the activity stays open.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mShowingWODone = false;
            }
        });

        mDialogWODone = builder.create();
        mDialogWODone.setCanceledOnTouchOutside(true);
        mDialogWODone.show();
    }

    // Firmar parte de trabajo
    private void signWorkOrder(){
        // The update below marks the current user's signature row as signed and sets FLAG_DIRTY,
        // as every write in this class does.
        ContentValues insertValues = new ContentValues();
        insertValues.put("FLAG_DIRTY", 1);
        insertValues.put("FIRMADO", 1);
        insertValues.put("FIRMADOR", UtilUsuario.getIDUsuario(getActivity()));

        // Matches the row by both signer and local work order id; if the user has no row for this
        // order, no row is updated and the check below still runs.
        getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES,
                insertValues, "FIRMADOR= ? AND PARTE_LOCAL= ?",
                new String[]{String.valueOf(UtilUsuario.getIDUsuario(getActivity())), String.valueOf(intent_work_order_id)});

        // Asks the service helper to sync signatures after the local change.
        EPCTrackerServiceHelper.getInstance(getActivity()).getCostSignaturesSync();

        // The screen is refreshed before the completion check, so if the check closes the order,
        // it must update the status icon itself because fillData has already run.
        fillData();


        // The result is ignored here; unlike finishWorkOrder, signing does not notify mListener.
        checkIfWorkOrderNeedsToBeFinished();
    }

    // Finalizar parte de trabajo
    private void finishWorkOrder(){
        ///////////////////////////////
        // Finalizar parte de trabajo //
        ///////////////////////////////
        ContentValues insertValues = new ContentValues();
        // Marks the work order row as finished and dirty by its local _id.
        insertValues.put("FINALIZADO", 1);
        insertValues.put("FLAG_DIRTY", 1);

        getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS,
                insertValues, "_id = ?",
                new String[]{String.valueOf(intent_work_order_id)});

        // Syncs the work order before the signature rows are created; the same ContentValues
        // object is then cleared and reused.
        EPCTrackerServiceHelper.getInstance(getActivity()).getCostWorkOrderSync();
        insertValues.clear();

        ///////////////////////////////////////
        // Firma del parte de trabajo propio //
        ///////////////////////////////////////
        insertValues.put("FLAG_DIRTY", 1);
        // Every signature row stores the local id; the remote PARTE id is added only when the
        // lookup returns something other than WORK_ORDER_NOT_FOUND.
        insertValues.put("PARTE_LOCAL", intent_work_order_id);
        if (DBCostParts.lookupSourceWorkOrder(getActivity().getContentResolver(), intent_work_order_id) != DBCostParts.WORK_ORDER_NOT_FOUND){
            insertValues.put("PARTE", DBCostParts.lookupSourceWorkOrder(getActivity().getContentResolver(), intent_work_order_id));
        }
        // The user who finishes the order counts as having signed it, so their own row is inserted
        // already signed.
        insertValues.put("FIRMADO", 1);
        insertValues.put("FIRMADOR", UtilUsuario.getIDUsuario(getActivity()));

        getActivity().getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES, insertValues);
        insertValues.clear();

        // If the work order row is not found, id_project stays -1 and the participant query below
        // uses that value.
        int id_project = -1;
        // Obtener el proyecto del parte para buscar las personas que tienen rol de firmar
        Cursor c = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS,
                new String[]{"ID_PROYECTO"},
                "_id = ?",
                new String[]{String.valueOf(intent_work_order_id)}, null);
        if(c != null){
            if (c.moveToFirst()){
                // Reads ID_PROYECTO from the first matching row; it is needed to find the
                // project's signers.
                id_project = c.getInt(c.getColumnIndexOrThrow("ID_PROYECTO"));
            }
            c.close();
        }

        //ver las personas del proyecto (con rol=firmador que NO son el firmador actual
        c = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PARTICIPANTS,
                new String[]{"USUARIO"},
                "BORRADO= ? AND ROLE = ? AND ID_PROYECTO = ? AND USUARIO <> ?",
                new String[]{"0", "Firmador", String.valueOf(id_project), String.valueOf(UtilUsuario.getIDUsuario(getActivity()))},
                null);

        // Inserts one unsigned row per matching participant. For example, a project with three
        // signers, one of them the current user, ends with one signed row and two unsigned rows.
        if(c != null){
            if (c.moveToFirst()){
                do{
                    // Each row starts from empty values, so no key from an earlier row carries
                    // over.
                    insertValues.clear();

                    insertValues.put("FLAG_DIRTY", 1);
                    insertValues.put("PARTE_LOCAL", intent_work_order_id);
                    if (DBCostParts.lookupSourceWorkOrder(getActivity().getContentResolver(), intent_work_order_id) != DBCostParts.WORK_ORDER_NOT_FOUND) {
                        insertValues.put("PARTE", DBCostParts.lookupSourceWorkOrder(getActivity().getContentResolver(), intent_work_order_id));
                    }
                    insertValues.put("FIRMADO", 0);
                    // FIRMADOR comes from the participant's USUARIO column, read as a long.
                    insertValues.put("FIRMADOR", c.getLong(c.getColumnIndexOrThrow("USUARIO")));

                    // insertar en Firmas
                    getActivity().getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES, insertValues);

                } while(c.moveToNext());
            }
            c.close();
        }

        // Syncs the newly inserted signature rows.
        EPCTrackerServiceHelper.getInstance(getActivity()).getCostSignaturesSync();

        fillData();

        // With no other signers there are no unsigned rows, so the check closes the order straight
        // away and shows the done dialog.
        boolean todoFirmado = checkIfWorkOrderNeedsToBeFinished();

        // Tells the host that the order is now CLOSED when every signature is in, otherwise
        // EDITABLE.
        mListener.updateEditableActivity(todoFirmado ? DBCostParts.WorkOrderAccess.CLOSED: DBCostParts.WorkOrderAccess.EDITABLE);
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    /**
     * The host's editable toggle has no effect here; button states come only from fillData.
     */
    @Override
    public void updateEditable(boolean editable) {
    }

    @Override
    public void setEditableListener(IEditableActivity listener) {
        this.mListener = listener;
    }

    @Override
    public void setTitle(String title) {
        mTitle = title;
    }


    /**
     * Rellenar los datos de la pantalla con los datos del parte de trabajo
     */
    private void fillData(){

        // Reads counts, header, responsible person and state for the current work order and writes
        // them into the views.
        Log.v(TAG, "fillData");

        // -1 means the intent carried no work order id; the host activity is asked to finish.
        if (intent_work_order_id == -1) {
            // should never happen
            getActivity().finish();
        }

        // obtener los tres contajes
        Cursor c = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                new String[]{"_id"},
                "PARTE_LOCAL = ? AND BORRADO = ?",
                new String[]{String.valueOf(intent_work_order_id), "0"}, null);
        // The count is the cursor's row count over non-deleted rows. An empty or null cursor shows
        // 0; for example, three non-deleted material rows produce the literal formatted with 3.
        if(c != null){
            if(c.moveToFirst()){
                mTxtMats.setText(getString(R.string.work_order_material_literal, c.getCount()));
            } else {
                mTxtMats.setText(getString(R.string.work_order_material_literal, 0));
            }
            c.close();
        } else {
            mTxtMats.setText(getString(R.string.work_order_material_literal, 0));
        }
        // Same counting pattern for assigned personnel.
        c = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                new String[]{"_id"},
                "PARTE_LOCAL = ? AND BORRADO = ?",
                new String[]{String.valueOf(intent_work_order_id), "0"}, null);
        if(c != null){
            if(c.moveToFirst()){
                mTxtPers.setText(getString(R.string.work_order_personel_literal, c.getCount()));
            } else {
                mTxtPers.setText(getString(R.string.work_order_personel_literal, 0));
            }
            c.close();
        } else {
            mTxtPers.setText(getString(R.string.work_order_personel_literal, 0));
        }

        // Same counting pattern for assigned machinery.
        c = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
                new String[]{"_id"},
                "PARTE_LOCAL = ? AND BORRADO = ?",
                new String[]{String.valueOf(intent_work_order_id), "0"}, null);
        if(c != null){
            if(c.moveToFirst()){
                mTxtMach.setText(getString(R.string.work_order_machinery_literal, c.getCount()));
            } else {
                mTxtMach.setText(getString(R.string.work_order_machinery_literal, 0));
            }
            c.close();
        } else {
            mTxtMach.setText(getString(R.string.work_order_machinery_literal, 0));
        }

        // Filled from the work order row and then used for the department lookup; it stays -1 if
        // the row is missing.
        int id_project = -1;
        // One row by local _id gives every column the header and state logic need.
        c = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS,
                new String[]{ "RESPONSABLE",
                        "FIRMADO",
                        "FINALIZADO",
                        "FECHA_FIN",
                        "SOURCE_ID",
                        "ID_PROYECTO"},
                "_id = ?",
                new String[]{String.valueOf(intent_work_order_id)}, null);
        if (c != null) {
            if(c.moveToFirst()) {

                // The project id is read first because the department query further down needs it.
                id_project = c.getInt(c.getColumnIndexOrThrow("ID_PROYECTO"));


                // source id puede no estar sincronizado
                if (c.isNull(c.getColumnIndexOrThrow("SOURCE_ID"))) {
                    // Before sync there is no SOURCE_ID, so the title shows the local id with the
                    // not-synced literal; afterwards it shows the server id.
                    mTxtWorkOrder.setText(getString(R.string.work_order_literal_not_sync, intent_work_order_id));
                } else {
                    mTxtWorkOrder.setText(getString(R.string.work_order_literal, c.getLong(c.getColumnIndexOrThrow("SOURCE_ID"))));
                }
                // cargar responsable -> foto y nombre
                // cargar departamento del responsable
                Long id_respnsible = c.getLong(c.getColumnIndexOrThrow("RESPONSABLE"));

                // The responsible person's picture comes from MyContact, keyed by the responsible
                // id as a string.
                MyContact.ContactProfile resp = new MyContact(getActivity()).getContacto(id_respnsible.toString());
                mIVResponsible.setImageDrawable(resp.profile_picture);

                // Both strings stay empty when their lookups find nothing, so the header can show
                // blanks instead of failing.
                String nombre_respnsible = "";
                String departamento_respnsible = "";
                // Finds the raw contact whose sourceid is the responsible id under this app's
                // account type, and takes the display name of the first match.
                Cursor d = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null,
                        "sourceid =  ? and account_type = ?", new String[]{id_respnsible.toString(), "com.lanlenix.epctrackerapp"}, null);
                if (d!=null){
                    if (d.moveToFirst()) {
                        //devolvemos el display name
                        nombre_respnsible = d.getString(d.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY));
                    }
                    d.close();
                }

                // The department id comes from the responsible person's non-deleted participation
                // in this project; it stays -1 when there is none.
                Integer id_department = -1;
                d = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS,
                        new String[]{"DEPARTAMENTO"},
                        "PROYECTO= ? AND USUARIO = ? AND BORRADO = ?",
                        new String[]{ String.valueOf(id_project), id_respnsible.toString(), "0" },
                        null);

                if (d!=null){
                    if (d.moveToFirst()) {
                        //devolvemos el id del departamento
                        id_department = d.getInt(d.getColumnIndexOrThrow("DEPARTAMENTO"));
                    }
                    d.close();
                }

                // Looks up the department by SOURCEIDDEPARTAMENTO using the id as a string, so -1
                // becomes "-1".
                d = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT,
                        new String[]{"NOMBREDEPARTAMENTO"},
                        "SOURCEIDDEPARTAMENTO = ?",
                        new String[]{ id_department.toString() },
                        null);
                if (d != null) {
                    if (d.moveToFirst()) {
                        //devolvemos el nombre del departamento
                        departamento_respnsible = d.getString(d.getColumnIndexOrThrow("NOMBREDEPARTAMENTO"));
                    }
                    d.close();
                }


                // Formats the name and department together; either part may be empty.
                mTxtResponsible.setText( getString(R.string.name_and_department, nombre_respnsible, departamento_respnsible));

                // fecha
                mTxtDate.setText(DateFormat.getStringDate(getActivity(), c.getString(c.getColumnIndexOrThrow("FECHA_FIN")), false));

                // cargar y mostrar correcto estado

                boolean finalizado = c.getInt(c.getColumnIndexOrThrow("FINALIZADO")) > 0;
                // FIRMADO is tested before FINALIZADO, so an order that is both shows as signed.
                boolean firmado = c.getInt(c.getColumnIndexOrThrow("FIRMADO")) > 0;
                // Signed state: both buttons are disabled and the signer list shows every signer's
                // status.
                if (firmado) {
                    mIVState.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_cost_work_order_signed));
                    // deshabilitar botones
                    mBtnFinish.setEnabled(false);
                    mBtnSign.setEnabled(false);

                    // Passing true also redraws the signed status icon.
                    loadSignersAndSignButtonState(true);

                } else if (finalizado) {
                    // Finished but not fully signed: only signing is possible, and the signer list
                    // is loaded in the background.
                    mIVState.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_cost_work_order_not_signed));

                    loadSignersAndSignButtonState(false);

                    // solo se puede firmar
                    mBtnFinish.setEnabled(false);

                    // The sign button is enabled only if the current user's row is still unsigned;
                    // if the user has no row, the button keeps whatever enabled state it already
                    // had.
                    d = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES,
                            new String[]{"FIRMADO"},
                            "PARTE_LOCAL = ? AND FIRMADOR = ?",
                            new String[]{ String.valueOf(intent_work_order_id), String.valueOf(UtilUsuario.getIDUsuario(getActivity()))},
                            null);
                    if(d != null){
                        if (d.moveToFirst()){
                            // disable sign button if already been signed by this user
                            mBtnSign.setEnabled( (d.getInt(d.getColumnIndexOrThrow("FIRMADO")) == 0) );
                        }
                        d.close();
                    }
                } else {
                    // Neither finished nor signed: the signer list is hidden, Finish is enabled
                    // and Sign is disabled until the order is finished.
                    mIVState.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.mipmap.ic_cost_work_order_not_finished));
                    mLlSignatures.setVisibility(View.GONE);
                    mBtnFinish.setEnabled(true);
                    mBtnSign.setEnabled(false);
                }
            }
            // Closes the work order cursor whether or not a row was found.
            c.close();
        }
    }


    /**
     * Comprobar si todas las personas han firmado el parte de trabajo y cerrar el parte
     *
     * @return true si no quedan firmas pendientes
     */
    private boolean checkIfWorkOrderNeedsToBeFinished(){
        // Looks for any non-deleted signature row for this order that is still unsigned.
        Cursor c = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES,
                new String[]{"_id"},
                "PARTE_LOCAL = ? AND FIRMADO= ? AND BORRADO= ?",
                new String[]{ String.valueOf(intent_work_order_id), "0", "0"},
                null);

        // Defaults to true, so a null cursor is treated as everything signed.
        boolean todoFirmado = true;
        if(c != null){
            // A single unsigned row is enough to make the result false; the rows are never
            // counted.
            todoFirmado = !c.moveToFirst();
            c.close();
        }

        // Closes the order by setting FIRMADO on the work order row, with TIMESTAMP_GENERAL in
        // epoch milliseconds.
        if (todoFirmado) {
            // todos los que tienen que firmar ya lo han hecho: cerrar el parte
            ContentValues insertValues = new ContentValues();
            insertValues.put("FLAG_DIRTY", 1);
            insertValues.put("FIRMADO", 1);
            insertValues.put("TIMESTAMP_GENERAL", System.currentTimeMillis());
            getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, insertValues,
                    "_id= ?",
                    new String[]{String.valueOf(intent_work_order_id)});

            // Syncs the closed work order.
            EPCTrackerServiceHelper.getInstance(getActivity()).getCostWorkOrderSync();

            // done
            mIVState.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_cost_work_order_signed));

            // The done dialog ends the host activity when the user accepts it.
            createWorkOrderDoneDialog();
        }

        // Callers use this to choose between CLOSED and EDITABLE.
        return todoFirmado;
    }

    @Override
    public void onDestroy() {
        // Dismisses any open dialog so it does not outlive its activity; the flags were already
        // saved in onSaveInstanceState, so reopening still works.
        super.onDestroy();


        if (mDialogFinish != null) {
            mDialogFinish.dismiss();
            mDialogFinish = null;
        }

        if (mDialogSign != null) {
            mDialogSign.dismiss();
            mDialogSign = null;
        }

        if (mDialogWODone != null) {
            mDialogWODone.dismiss();
            mDialogWODone = null;
        }
    }


    /**
     * Guardar el estado de los dialogos en cambios de configuración
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // Saved as true only when the flag is set, the dialog exists and it is still showing. For
        // example, after a touch outside the dialog the flag is false, so the dialog is not
        // rebuilt.
        outState.putBoolean(getString(R.string.show_finish_wo_dialog), mShowingDialogFinish && mDialogFinish != null && mDialogFinish.isShowing());
        outState.putBoolean(getString(R.string.show_sign_wo_dialog), mShowingDialogSign && mDialogSign != null && mDialogSign.isShowing());
        outState.putBoolean(getString(R.string.show_done_wo_dialog), mShowingWODone && mDialogWODone != null && mDialogWODone.isShowing());
    }

    // CAMBIOS EN LA VISTA -> Cargar los nombres de los trabajadores que tienen que firmar,
    // si han firmado ya o no la op
    // importante tener en cuenta el estado del parte y quien firma y quien no

    private void loadSignersAndSignButtonState(final boolean firmado) {
        // Rebuilds the signer rows from the database on a background thread; the true path also
        // sets the signed status icon.
        if (firmado) {
            // mostrar firma
            mIVState.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_cost_work_order_signed));
        }

        // cargar nombres y su respectivo estado para mostrar en un growing list
        new AsyncTask<Integer, Void, List<Pair<MyContact.ContactProfile, Boolean>>>() {
            // Holds the work order id passed to execute, which is the fragment's id at the time of
            // the call.
            private Integer work_order_id;

            @Override
            protected void onPreExecute() {
                // The old rows are removed on the main thread before loading, so repeated fillData
                // calls do not stack duplicate rows.
                mLlSignatures.removeAllViews();
                super.onPreExecute();
            }

            @Override
            protected List<Pair<MyContact.ContactProfile, Boolean>> doInBackground(Integer... params) {
                List<Pair<MyContact.ContactProfile, Boolean>> signers = new ArrayList<>();
                work_order_id = params[0];
                final Activity activity = getActivity();
                // If the fragment has already been detached, the task returns an empty list
                // instead of querying.
                if (activity == null) {
                    return signers;
                }
                // buscar en work order signatures
                Cursor d = activity.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES,
                        new String[]{"FIRMADO", "FIRMADOR"},
                        "BORRADO= ? AND PARTE_LOCAL = ?",
                        new String[]{"0", work_order_id.toString() },
                        null);
                if(d != null){
                    if (d.moveToFirst()){
                        do {
                            MyContact.ContactProfile profile = new MyContact(activity).getContacto(d.getString(d.getColumnIndexOrThrow("FIRMADOR")));

                            // Any FIRMADO value greater than 0 counts as signed.
                            Boolean firmado = (d.getInt(d.getColumnIndexOrThrow("FIRMADO")) > 0);
                            signers.add(new Pair<>(profile, firmado));
                        } while (d.moveToNext());
                    }
                    d.close();
                }


                return signers;
            }

            @Override
            protected void onPostExecute(List<Pair<MyContact.ContactProfile, Boolean>> profiles) {
                // Skips building views if the fragment lost its activity while the query ran.
                if (getActivity() == null) {
                    return;
                }
                // An empty result adds no rows and leaves the container's visibility unchanged.
                if (profiles.size() >0 ){
                    mLlSignatures.setVisibility(View.VISIBLE);
                    // mostrar los items en la lista
                    LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    for (Pair<MyContact.ContactProfile, Boolean > pair : profiles) {
                        LinearLayout linearLayout = new LinearLayout(getActivity());
                        linearLayout.setLayoutParams(parentParams);
                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                        linearLayout.setPadding(8, 4, 8, 4);

                        ImageView profilePicture = new ImageView(getActivity());
                        // The picture copies the responsible image's layout params, background and
                        // scale type, so signer rows look like the header picture.
                        profilePicture.setLayoutParams(mIVResponsible.getLayoutParams());
                        profilePicture.setBackground(mIVResponsible.getBackground());
                        profilePicture.setScaleType(mIVResponsible.getScaleType());
                        profilePicture.setImageDrawable(pair.first.profile_picture);

                        TextView profileName = new TextView(getActivity());
                        // A weight of 1 lets the name take the space between the picture and the
                        // status icon.
                        profileName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        profileName.setText(pair.first.profile_name);
                        profileName.setGravity(Gravity.CENTER);

                        ImageView profileState = new ImageView(getActivity());
                        // The status icon reuses the main status icon's layout params and shows
                        // signed or unsigned based on the pair's flag.
                        profileState.setLayoutParams(mIVState.getLayoutParams());
                        if(pair.second) {
                            profileState.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_cost_work_order_signed));
                        } else {
                            profileState.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.mipmap.ic_cost_work_order_not_signed));
                        }

                        linearLayout.addView(profilePicture);
                        linearLayout.addView(profileName);
                        linearLayout.addView(profileState);
                        mLlSignatures.addView(linearLayout);
                    }
                }
            }
        }.execute(intent_work_order_id);
    }
}
