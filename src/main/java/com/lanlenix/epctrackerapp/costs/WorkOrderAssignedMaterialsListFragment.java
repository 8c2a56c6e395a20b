/*
 * Shows the materials assigned to one work order and lets the user attach a document to each
 * material. The work order id and the starting editable state come from the host activity's intent
 * extras. A CursorLoader queries the content provider for the rows, and the list is reloaded on
 * resume and whenever the observer sees the materials URI change. The adapter calls sendDocument,
 * which opens a picker activity, after a confirmation dialog when the material already has a
 * document. onActivityResult then stores the chosen path and may upload it right away.
 */
package com.lanlenix.epctrackerapp.costs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.lanlenix.epctrackerapp.FileTransferHTTPActivity;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.costs.adapter.WorkOrderAssignedMaterialsCursorAdapter;
import com.lanlenix.epctrackerapp.fragment.IPagerFragment;
import com.lanlenix.epctrackerapp.interfaces.IEditableActivity;
import com.lanlenix.epctrackerapp.interfaces.ISendDocument;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBCostParts;
import com.lanlenix.epctrackerapp.utils.ConnectionDetector;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;

/**
 * Lista de materiales asignados para un parte
 *
 */
public class WorkOrderAssignedMaterialsListFragment extends ListFragment implements IPagerFragment, LoaderManager.LoaderCallbacks<Cursor>, ISendDocument {

    /**
     * Registered in onResume and unregistered in onPause, so changes are only watched while the
     * fragment is in the foreground.
     */
    private MaterialObserver mMatObserver;
    /**
     * Stays -1 when the intent carries no work order id, and -1 then goes into the loader URI and
     * the work order query.
     */
    private int mWorkOrderId = -1;
    private String mTitle;
    private boolean mEditable = false;
    /**
     * Set by updateEditable so that a later onCreate keeps the forced value instead of reading it
     * again from the intent.
     */
    private boolean mEditableForceChanged = false;
    private WorkOrderAssignedMaterialsCursorAdapter mAdapter;
    /**
     * Shown when the loaded cursor is null or empty, and also before the first load finishes.
     */
    private TextView text_no_assigned_mats;

    private static String TAG = "AssignedMatsFragment";

    // Request code for picking the document to attach to a material
    private static final int GALLERY_ACTIVITY = 1000;

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public void setTitle(String title) {
       mTitle = title;
    }

    @Override
    public void updateEditable(boolean editable) {
        // If this runs before onCreate, the activity or adapter is null, so only the fields change
        // and onCreate uses them when it builds the adapter.
        mEditable = editable;
        mEditableForceChanged = true;
        if(getActivity() != null && mAdapter != null){
            mAdapter.updateEditable(mEditable);
            // Starts the loader if it doesn't exist yet, otherwise restarts it so onCreateLoader
            // runs again and the list picks up the new state.
            Loader<Cursor> loader = getActivity().getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MATERIALS.ordinal());
            if(loader == null){
                getActivity().getLoaderManager().initLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MATERIALS.ordinal(), null, this);
            }
            else{
                getActivity().getLoaderManager().restartLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MATERIALS.ordinal(), null, this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMatObserver = new MaterialObserver(null);

        if(getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null){
            mWorkOrderId = getActivity().getIntent().getExtras().getInt(getString(R.string.intent_work_order_id), -1);

            if(!mEditableForceChanged){
                // The extra is read as an ordinal into WorkOrderAccess and defaults to 0, the
                // first constant; every access value other than CLOSED makes the list editable.
                mEditable = DBCostParts.WorkOrderAccess.values()[getActivity().getIntent().getExtras().getInt(getString(R.string.intent_work_order_editable), 0)] != DBCostParts.WorkOrderAccess.CLOSED;
            }
        }

        // The adapter is given this fragment as its ISendDocument, which sends its document
        // requests back to sendDocument. It starts with a null cursor until onLoadFinished swaps
        // one in.
        mAdapter = new WorkOrderAssignedMaterialsCursorAdapter(getActivity(), mEditable, mWorkOrderId, null, this);
        setListAdapter(mAdapter);
        // Uses the same start-or-restart rule as updateEditable, since the activity's
        // LoaderManager may still hold this loader from an earlier instance.
        Loader<Cursor> loader = getActivity().getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MATERIALS.ordinal());
        if(loader == null){
            getActivity().getLoaderManager().initLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MATERIALS.ordinal(), null, this);
        }
        else{
            getActivity().getLoaderManager().restartLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MATERIALS.ordinal(), null, this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");

        View myView = inflater.inflate(R.layout.cost_work_order_assigned_material_layout, container, false);
        text_no_assigned_mats = (TextView)myView.findViewById(R.id.no_assigned_materials);
        text_no_assigned_mats.setVisibility(View.VISIBLE);

        return myView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult");

        // Only handles a successful return from the picker started with GALLERY_ACTIVITY; other
        // results are ignored.
        if (requestCode == GALLERY_ACTIVITY && resultCode == Activity.RESULT_OK) {
            String [] uriPaths = data.getStringArrayExtra(FileTransferHTTPActivity.URL_PATH);

            for(String path: uriPaths){
                ContentValues cv = new ContentValues();
                // FALTA_SUBIR = 1 marks the row as still needing an upload, and RUTA_LOCAL records
                // where the file is on the device.
                cv.put("FALTA_SUBIR", 1);
                cv.put("RUTA_LOCAL", path);

                // The material id is the same on every pass; if it is -1, the method returns and
                // none of the remaining paths is saved.
                long idMaterial = data.getLongExtra(getString(R.string.entity_id), -1);
                if(idMaterial == -1){
                    Log.v(TAG, "ID MATERIAL A -1 = MAL");
                    return;
                }
                // Removes the material's old document before the update. With several paths, each
                // pass overwrites RUTA_LOCAL, so with paths a, b, c the row ends up holding c.
                DocumentUtils.removeWorkOrderDocumentIfExists("material", idMaterial, getActivity());
                getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                        cv, "_id= ?", new String[]{Long.toString(idMaterial)});

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
                // "1" allows uploading on any connection, "0" only over Wi-Fi, and the default is
                // "1" when the preference is unset.
                String prefConf = prefs.getString("connection_document_key", "1");

                ConnectionDetector cd = new ConnectionDetector(getActivity());
                // An upload starts only when exactly one file was picked. For example, with
                // prefConf "0" on mobile data, or with two paths, the row stays marked FALTA_SUBIR
                // and nothing is uploaded here.
                if (cd.isConnectingToInternet() && (prefConf.equals("1") || (prefConf.equals("0") && cd.isConnectedByWifi())) && uriPaths.length == 1) {
                    // The upload needs the project id, which is looked up from the work order row.
                    Cursor workOrderCursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, new String[]{"ID_PROYECTO"}, "_id = ? ", new String[]{String.valueOf(mWorkOrderId)}, null);
                    if (workOrderCursor != null) {
                        if (workOrderCursor.moveToFirst()) {
                            int idProject = workOrderCursor.getInt(workOrderCursor.getColumnIndexOrThrow("ID_PROYECTO"));

                            DocumentUtils.uploadSingleWorkOrderFile(idMaterial, "material", path, getActivity(), idProject);
                        }
                        // Closed whether or not a row was found.
                        workOrderCursor.close();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
        // Expects the loader created in onCreate. forceLoad refreshes the list with changes made
        // while the fragment was paused, when no observer was registered.
        getActivity().getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MATERIALS.ordinal()).forceLoad();
        // With notifyForDescendants true, changes to URIs under the materials URI also trigger a
        // reload.
        getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS, true, mMatObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(mMatObserver);
    }

    @Override
    public void onDestroy(){
        // Closes the dialog if it is still showing, so it doesn't stay attached to a window that
        // is going away.
        if(mOverwriteDialog != null && mOverwriteDialog.isShowing()){
            mOverwriteDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Log.v(TAG, "onCreateLoader");
        // The projection joins supplier, imputation, unit and material tables. The supplier name
        // is aliased to PROV_NAME so it doesn't clash with the other name columns.
        String[] sMatFromDb = new String[]{"COSTE_PARTES_MATERIAL._id",
                                            "COSTE_PARTES_MATERIAL.DESTINO",
                                            "COSTE_PARTES_MATERIAL.PKZ",
                                            "COSTE_PARTES_MATERIAL.PRECIO",
                                            "COSTE_PARTES_MATERIAL.CANTIDAD",
                                            "COSTE_PARTES_MATERIAL.ALBARAN",
                                            "COSTE_PARTES_MATERIAL.RUTA_LOCAL",
                                            "COSTE_PARTES_MATERIAL.RUTA_REMOTA",
                                            "COSTE_PARTES_MATERIAL.ENVIANDO_RECIBIENDO",
                                            "COSTE_PARTES_MATERIAL.FALTA_SUBIR",
                                            "COSTE_PROVEEDORES.NOMBRE AS PROV_NAME",
                                            "COSTE_IMPUTACIONES.CODIGO",
                                            "COSTE_MEDIDAS.NOMBRE_UNIDAD",
                                            "MATERIALES.NOMBRE"};

        Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS_LIST, mWorkOrderId);

        // BORRADO = 0 leaves out soft-deleted rows. Sorting by _id DESC shows the most recently
        // added materials first.
        return new CursorLoader(getActivity(), uri, sMatFromDb, "COSTE_PARTES_MATERIAL.BORRADO= ? ",
                new String[]{"0"}, "COSTE_PARTES_MATERIAL._id DESC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        Log.v(TAG, "onLoadFinished");

        if (cursor != null) {
            // swapCursor hands back the previous cursor instead of closing it, so it is closed
            // here once it is no longer shown.
            Cursor oldCursor = mAdapter.swapCursor(cursor);
            if (oldCursor != null && !oldCursor.isClosed())
                oldCursor.close();

            // For example, a count of 3 hides the empty message and a count of 0 shows it.
            text_no_assigned_mats.setVisibility(cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
        }
        else{
            text_no_assigned_mats.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        Log.v(TAG, "onLoaderReset");
        // Detaches the cursor before the loader releases its data, so the adapter no longer reads
        // from it.
        Cursor oldCursor = mAdapter.swapCursor(null);
        if (oldCursor != null && !oldCursor.isClosed())
            oldCursor.close();
    }

    @Override
    public void sendDocument(Intent intent, boolean overwrite) {
        // When overwrite is true, the material already has a document, so the user is asked before
        // the picker opens.
        if(overwrite){
            createOverwriteDialog(intent);
        }
        else{
            startActivityForResult(intent, GALLERY_ACTIVITY);
        }
    }

    private Dialog mOverwriteDialog;
    private void createOverwriteDialog(final Intent intent){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_overwrite_document);
        builder.setCancelable(false);

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closes the dialog without starting the picker, so the existing document is kept.
                dialog.cancel();
            }
        });

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reuses the adapter's intent, so the result arrives in onActivityResult with the
                // same extras.
                startActivityForResult(intent, GALLERY_ACTIVITY);
            }
        });

        // Kept in a field so onDestroy can dismiss it.
        mOverwriteDialog = builder.create();
        mOverwriteDialog.setCanceledOnTouchOutside(true);
        mOverwriteDialog.show();
    }

    /**
     * Editable state reaches this fragment only through updateEditable.
     */
    @Override
    public void setEditableListener(IEditableActivity listener) {}

    /*****************************************************
     * Observer to update the list on the fly when data changes
     ****************************************************/
    private class MaterialObserver extends ContentObserver {

        /**
         * Called with a null handler, so onChange can run off the UI thread; this is why it posts
         * the reload with runOnUiThread.
         */
        MaterialObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange: MaterialObserver" + selfChange + " uri = " + uri);
            final Activity activity = getActivity();
            // When the fragment is detached, nothing reloads.
            if (activity == null) {
                super.onChange(selfChange);
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the Runnable because the fragment may detach between
                    // posting and running.
                    if(getActivity() != null){
                        Loader<Cursor> loader = getActivity().getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MATERIALS.ordinal());
                        // Restarts the loader if it is missing, otherwise forces the existing one
                        // to reload.
                        if(loader == null){
                            getActivity().getLoaderManager().restartLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MATERIALS.ordinal(), null, WorkOrderAssignedMaterialsListFragment.this);
                        }
                        else{
                            getActivity().getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MATERIALS.ordinal()).forceLoad();
                        }
                    }
                }
            });
            super.onChange(selfChange);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning false means the observer is not told about changes it reports itself.
            return false;
        }
    }
}
