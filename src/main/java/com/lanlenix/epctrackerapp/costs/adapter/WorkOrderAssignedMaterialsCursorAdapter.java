/*
 * Shows the materials assigned to a work order as list rows, each with its allocation code, name,
 * quantity and unit, note, destination, PKZ, price, provider, and the state of an attached
 * document. newView inflates a row and caches its views and the cursor's column indexes in a
 * holder stored as the view tag. bindView fills the row from the current cursor position and puts
 * a Bundle with the row id, an overwrite flag and a pending-upload flag on the row's buttons, so
 * the click listeners read those values back at click time. The clicks open a popup menu (edit,
 * delete after confirmation, force upload), pass a file-picker intent to the ISendDocument
 * listener, or open or download the attached file through the content provider. mEditable decides
 * whether the editing buttons show.
 */
package com.lanlenix.epctrackerapp.costs.adapter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.lanlenix.epctrackerapp.FileTransferHTTPActivity;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.costs.WorkOrderAddResourceActivity;
import com.lanlenix.epctrackerapp.interfaces.ISendDocument;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.OpenFileReceiver;

import java.io.File;

public class WorkOrderAssignedMaterialsCursorAdapter extends CursorAdapter {

    //region fields
    private static final String TAG = "WorkOrderAssMatCurAdapt";

    public static final int SAVE_FILE_MATERIAL = 1000;

    private final LayoutInflater mInflater;
    /**
     * Receives the file-picker intent and the overwrite flag when the add-document button is
     * tapped; it is called without a null check, so it must be set whenever that button can be
     * clicked.
     */
    private ISendDocument mSenderListener ;
    /**
     * Context kept from construction. Activity starts, content resolver queries, popups and
     * dialogs use it, and getView also passes it to newView and bindView in place of the
     * framework's context.
     */
    private Context mContext;
    /**
     * Read only inside bindView, so a change made through updateEditable appears only after the
     * rows are bound again, for example after notifyDataSetChanged.
     */
    private boolean mEditable;
    /**
     * Passed unchanged as the "work_order" extra when the edit screen is opened from the popup
     * menu.
     */
    private final Integer mWorkOrderId;
    /**
     * Holds the confirmation dialog currently shown, so its negative button can dismiss it; each
     * call to createDeleteAssignedMaterialDialog replaces it.
     */
    private AlertDialog dialogo;
    //endregion

    public WorkOrderAssignedMaterialsCursorAdapter(Context context,
                                                 boolean editable, Integer workId, Cursor c, ISendDocument ltn) {
        super(context, c, 0);
        Log.v(TAG, "WorkOrderAssignedMaterialsCursorAdapter");
        mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mEditable = editable;
        this.mWorkOrderId = workId;
        this.mSenderListener = ltn;
    }

    public void updateEditable(boolean newState) {
        mEditable = newState;
    }

    // the XML defined views which the data will be bound to
    private static class ViewAssignedMaterialsHolder {
        TextView mTvAllocationCode;
        TextView mTvMaterialName;
        TextView mTvMeasureUnit;
        TextView mTvMeasureValue;
        TextView mTvNote;
        TextView mTvDestination;
        TextView mTvPKU;
        TextView mTvPrice;
        TextView mTvProviderName;
        ProgressBar mPBTransfer;
        ImageButton mIvPopup;
        ImageButton mIBAddDocument;
        ImageView mIvDocumentType;
        ImageView mIvPendingUpload;

        /**
         * Column indexes resolved once per inflated row in newView; they stay valid only while
         * every cursor bound to the row has the same column layout.
         */
        int mColId, mColMatName, mColAllocCode, mColQty, mColNote,
                mColDestination, mColPKZ, mColPrice, mColProvName,
                mColPendingUpload, mColMeasureName;

        int mColPath, mColRemotePath, mColTransfer;
        /**
         * Refreshed on every bind, because recycled rows move to other records.
         */
        long idAssignedMaterial;
    }

    /**
     * Steps run in a fixed order: text fields, shared Bundle and listeners, the transfer/pending
     * indicator, the edit buttons, the document icon, and finally a collapse step that depends on
     * the visibilities set just before it.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // pull out the views from the tag
        ViewAssignedMaterialsHolder holder = (ViewAssignedMaterialsHolder) view.getTag();

        // Read first because the Bundle built below carries this id to all three click listeners.
        holder.idAssignedMaterial = cursor.getLong(holder.mColId);
        holder.mTvAllocationCode.setText(cursor.getString(holder.mColAllocCode));
        holder.mTvMaterialName.setText(cursor.getString(holder.mColMatName));
        holder.mTvMeasureUnit.setText(cursor.getString(holder.mColMeasureName));
        // Quantity is read with getInt and shown as plain integer text, for example 12 becomes
        // "12".
        holder.mTvMeasureValue.setText(String.valueOf(cursor.getInt(holder.mColQty)));
        holder.mTvNote.setText(cursor.getString(holder.mColNote));
        // Null columns are set to an empty string explicitly; otherwise a recycled row would keep
        // the previous record's text.
        if (!cursor.isNull(holder.mColDestination)) {
            holder.mTvDestination.setText(cursor.getString(holder.mColDestination));
        } else {
            holder.mTvDestination.setText("");
        }
        if (!cursor.isNull(holder.mColPKZ)) {
            holder.mTvPKU.setText(cursor.getString(holder.mColPKZ));
        } else {
            holder.mTvPKU.setText("");
        }
        if (!cursor.isNull(holder.mColPrice)) {
            // String.valueOf(double) always shows a decimal part: 12.5 becomes "12.5" and 3
            // becomes "3.0".
            holder.mTvPrice.setText(String.valueOf(cursor.getDouble(holder.mColPrice)));
        } else {
            holder.mTvPrice.setText("");
        }

        holder.mTvProviderName.setText(cursor.getString(holder.mColProvName));

        // set bundle to hold data which can be used by listener
        Bundle bundlePopup = new Bundle();
        // One Bundle is shared by the popup, add-document and document-icon views. "overwrite" is
        // true when a local path exists, and "pending_upload" is true only when FALTA_SUBIR equals
        // 1.
        bundlePopup.putLong("idMaterial", holder.idAssignedMaterial);
        bundlePopup.putBoolean("overwrite", !cursor.isNull(holder.mColPath));
        bundlePopup.putBoolean("pending_upload", cursor.getLong(holder.mColPendingUpload) == 1);
        holder.mIvPopup.setTag(bundlePopup);

        // set listeners
        holder.mIvPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundleit = (Bundle) v.getTag();
                // The id and flag come from the tag at click time, not from the cursor, whose
                // position will have moved by then.
                onPopupButtonClick(v, bundleit.getLong("idMaterial"), bundleit.getBoolean("pending_upload"));
            }
        });

        // set bundle to hold data which can be used by listener
        holder.mIBAddDocument.setTag(bundlePopup);

        holder.mIBAddDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = (Bundle) view.getTag();
                // The picker intent is not started here; it goes to the listener together with the
                // overwrite flag, and the extra keys are string resources.
                final Intent pickerIntent = new Intent(mContext, FileTransferHTTPActivity.class);
                pickerIntent.putExtra(mContext.getString(R.string.attach_work_order_file), true);
                pickerIntent.putExtra(mContext.getString(R.string.entity_id), args.getLong("idMaterial"));
                mSenderListener.sendDocument(pickerIntent, args.getBoolean("overwrite"));
            }
        });

        holder.mIvDocumentType.setTag(bundlePopup);
        holder.mIvDocumentType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "onClick Image");

                Bundle args = (Bundle) v.getTag();
                // The paths are queried fresh from the provider rather than taken from the
                // adapter's cursor, so a download or a cleared path since the last bind is seen.
                Cursor cur = mContext.getContentResolver()
                        .query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                                new String[]{
                                        "RUTA_LOCAL",
                                        "RUTA_REMOTA"
                                },
                                "_id = ?",
                                new String[]{args.getLong("idMaterial") + ""},
                                null
                        );
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        // With no local copy, the file is fetched by DocumentUtils from the stored
                        // remote path under the "material" type.
                        if (cur.isNull(cur.getColumnIndexOrThrow("RUTA_LOCAL"))) {
                            DocumentUtils.downloadWorkOrderFile(args.getLong("idMaterial"),
                                    "material",
                                    cur.getString(cur.getColumnIndexOrThrow("RUTA_REMOTA")),
                                    mContext
                            );
                        } else {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            // Busco el Path local
                            String strpath = cur.getString(cur.getColumnIndexOrThrow("RUTA_LOCAL"));

                            // Get URI and MIME type of file
                            File file = new File(strpath);
                            // If the file exists it is opened. If not, the else branch nulls
                            // RUTA_LOCAL, so the next tap takes the download branch.
                            if(file.exists()) {
                                Uri uri = OpenFileReceiver.viewUri(mContext, intent, file);

                                Log.d(TAG, "path str to open file = " + strpath);

                                // Extension example: "/data/Report.PDF" is lowercased to
                                // "/data/report.pdf", the text after the last dot is "pdf", and
                                // MimeTypeMap gives "application/pdf".
                                String extension = strpath.toLowerCase().substring(strpath.toLowerCase().lastIndexOf(".") + 1);
                                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                if (mime == null) {
                                    // If all else fails, default to text/plain
                                    mime = "text/plain";
                                }
                                // The URI comes from OpenFileReceiver.viewUri, which is also
                                // handed the intent before the data and type are set here.
                                intent.setDataAndType(uri, mime);

                                // Open file with user selected app
                                try {
                                    // If no installed app handles the type,
                                    // ActivityNotFoundException is caught and a toast is shown
                                    // instead of crashing.
                                    mContext.startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(mContext, mContext.getString(R.string.imposibleVerArchivo), Toast.LENGTH_LONG).show();
                                    Log.i(TAG, ex.getMessage());
                                }
                            }else{
                                // the local file is gone, forget its path
                                ContentValues cValues = new ContentValues();
                                cValues.putNull("RUTA_LOCAL");

                                mContext.getContentResolver()
                                        .update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                                                cValues,
                                                "_id= ?",
                                                new String[]{ Long.toString( args.getLong("idMaterial") ) }
                                        );
                            }

                        }
                    }
                    // Closed whether or not a row was found, since moveToFirst failing still
                    // leaves an open cursor.
                    cur.close();
                }
            }
        });


        // An active transfer takes priority: when ENVIANDO_RECIBIENDO and FALTA_SUBIR are both 1,
        // only the progress bar shows.
        if (cursor.getInt(holder.mColTransfer) == 1) {
            holder.mPBTransfer.setVisibility(View.VISIBLE);
            holder.mIvPendingUpload.setVisibility(View.GONE);
        } else if (cursor.getInt(holder.mColPendingUpload) == 1) {
            holder.mPBTransfer.setVisibility(View.GONE);
            holder.mIvPendingUpload.setVisibility(View.VISIBLE);
        } else {
            holder.mPBTransfer.setVisibility(View.GONE);
            holder.mIvPendingUpload.setVisibility(View.GONE);
        }


        if (!mEditable) {
            // INVISIBLE rather than GONE keeps the buttons' space, so read-only rows keep the same
            // layout as editable ones.
            holder.mIvPopup.setVisibility(View.INVISIBLE);
            holder.mIBAddDocument.setVisibility(View.INVISIBLE);
        } else {
            holder.mIvPopup.setVisibility(View.VISIBLE);
            holder.mIBAddDocument.setVisibility(View.VISIBLE);
        }


        // With neither path stored the icon is hidden. Otherwise the local path is preferred for
        // choosing the icon, and the remote path is used when no local one exists.
        if (cursor.isNull(holder.mColPath) && cursor.isNull(holder.mColRemotePath)) {
            holder.mIvDocumentType.setVisibility(View.INVISIBLE);
        } else {
            holder.mIvDocumentType.setVisibility(View.VISIBLE);
            String strpath = cursor.getString((cursor.isNull(holder.mColPath)) ?
                    holder.mColRemotePath : holder.mColPath).toLowerCase();

            // If the path has no dot, lastIndexOf returns -1, so the whole lowercased path is used
            // as the extension in the MIME lookup.
            String extension = strpath.substring(strpath.lastIndexOf(".") + 1);

            if (!extension.isEmpty()) {
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mime == null) {
                    holder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file));
                } else {
                    // Checks run in order: video (except 3gpp), then audio or any 3gpp, then
                    // image, then pdf. A file "memo.3gpp" therefore gets the music icon whatever
                    // its MIME type says.
                    if (!extension.equalsIgnoreCase("3gpp") && mime.contains("video")) {
                        holder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_video_file));
                    } else if (extension.equalsIgnoreCase("3gpp") || mime.contains("audio")) {
                        holder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_music_file));
                    } else if (mime.contains("image")) {
                        holder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pic_file));
                    } else if (extension.equalsIgnoreCase("pdf")) {
                        holder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pdf_file));
                    } else {
                        holder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file));
                    }
                }
            }
        }

        // A read-only row with no document has both views INVISIBLE; making them GONE frees their
        // space. The next bind resets them to VISIBLE or INVISIBLE first, so this check still
        // works on recycled rows.
        if (holder.mIvDocumentType.getVisibility() == View.INVISIBLE &&
                holder.mIBAddDocument.getVisibility() == View.INVISIBLE) {
            holder.mIvDocumentType.setVisibility(View.GONE);
            holder.mIBAddDocument.setVisibility(View.GONE);
        }

    }

    /**
     * Inflates without attaching to the parent; the ListView attaches the row itself.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The holder built below is what bindView reads through the view tag.
        View view = mInflater.inflate(R.layout.cost_work_order_assigned_material_row_layout, parent, false);

        // set up the holder
        ViewAssignedMaterialsHolder holder = new ViewAssignedMaterialsHolder();

        holder.mTvAllocationCode = (TextView) view.findViewById(R.id.txt_allocation_id);
        holder.mTvMaterialName = (TextView) view.findViewById(R.id.txt_mat_name);
        holder.mTvMeasureUnit = (TextView) view.findViewById(R.id.txt_measure_unit);
        holder.mTvMeasureValue = (TextView) view.findViewById(R.id.txt_measure_value);
        holder.mTvNote = (TextView) view.findViewById(R.id.txt_note);
        holder.mTvDestination = (TextView) view.findViewById(R.id.txt_destination);
        holder.mTvPKU = (TextView) view.findViewById(R.id.txt_pku_zone);
        holder.mTvPrice = (TextView) view.findViewById(R.id.txt_price);
        holder.mTvProviderName = (TextView) view.findViewById(R.id.txt_provider_name);
        holder.mIBAddDocument = (ImageButton) view.findViewById(R.id.img_add_document);
        holder.mIvDocumentType = (ImageView) view.findViewById(R.id.img_existing_document);
        holder.mIvPopup = (ImageButton) view.findViewById(R.id.popup_material);
        holder.mPBTransfer = (ProgressBar) view.findViewById(R.id.progress_bar_transfer);
        holder.mIvPendingUpload = (ImageView) view.findViewById(R.id.img_pending_upload);

        // get indexes (just do this part once)
        holder.mColId = cursor.getColumnIndexOrThrow("_id");
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor's projection lacks
        // any of these columns, so the query feeding this adapter must select all of them.
        holder.mColAllocCode = cursor.getColumnIndexOrThrow("CODIGO");
        holder.mColDestination = cursor.getColumnIndexOrThrow("DESTINO");
        holder.mColMatName = cursor.getColumnIndexOrThrow("NOMBRE");
        holder.mColMeasureName = cursor.getColumnIndexOrThrow("NOMBRE_UNIDAD");
        holder.mColPKZ = cursor.getColumnIndexOrThrow("PKZ");
        holder.mColProvName = cursor.getColumnIndexOrThrow("PROV_NAME");
        holder.mColPrice = cursor.getColumnIndexOrThrow("PRECIO");
        holder.mColQty = cursor.getColumnIndexOrThrow("CANTIDAD");
        holder.mColNote = cursor.getColumnIndexOrThrow("ALBARAN");
        holder.mColPath = cursor.getColumnIndexOrThrow("RUTA_LOCAL");
        holder.mColRemotePath = cursor.getColumnIndexOrThrow("RUTA_REMOTA");
        holder.mColPendingUpload = cursor.getColumnIndexOrThrow("FALTA_SUBIR");
        holder.mColTransfer = cursor.getColumnIndexOrThrow("ENVIANDO_RECIBIENDO");

        // Storing the holder on the view lets each later bind skip findViewById and the column
        // lookups.
        view.setTag(holder);

        return view;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Positions the shared cursor before binding, because bindView reads whatever row the
        // cursor is currently on.
        if (!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View v;
        if (view == null) {
            // A null convertView gets a fresh row from newView; any other view is reused as is and
            // simply bound again.
            v = newView(mContext, getCursor(), parent);
        } else {
            v = view;
        }

        bindView(v, mContext, getCursor());

        return v;
    }

    @Override
    public int getCount() {
        // Returns 0 when no cursor is set, so an adapter created with a null cursor shows an empty
        // list.
        return getCursor() == null ? 0 : getCursor().getCount();
    }



    /**
     * Shows the popup menu with the actions for an assigned material.
     *
     * @param view                 View the popup is anchored to
     * @param idAssignedMaterial    Identifies the assigned_material being viewed
     * @param pendingUpload         Whether the force upload option is shown
     */
    private void onPopupButtonClick(View view, final long idAssignedMaterial, boolean pendingUpload) {
        PopupMenu popup = new PopupMenu(mContext, view);
        // Inflate the menu from xml.
        popup.getMenuInflater().inflate(R.menu.popup_assigned_resource, popup.getMenu());
        // The force-upload item shows only when the row's FALTA_SUBIR flag was 1 at bind time.
        popup.getMenu().findItem(R.id.assigned_force_upload).setVisible(pendingUpload);

        // Setup menu item selection.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // set intent to edit
                if (item.getItemId() == R.id.edit_assigned_popup) {
                    // The edit screen receives "current_resource" 1 together with the work order
                    // and the material row id.
                    Intent assignedIntent = new Intent(mContext, WorkOrderAddResourceActivity.class);
                    assignedIntent.putExtra("current_resource", 1);
                    assignedIntent.putExtra("work_order", mWorkOrderId);
                    assignedIntent.putExtra("resource_id", idAssignedMaterial);
                    mContext.startActivity(assignedIntent);
                } else if (item.getItemId() == R.id.delete_assigned_popup) {
                    ContentValues cv = new ContentValues();
                    cv.put("BORRADO",
                            1);
                    cv.put("FLAG_DIRTY",
                            1);

                    // The delete itself happens only when the user confirms the dialog.
                    createDeleteAssignedMaterialDialog(String.valueOf(idAssignedMaterial));
                } else if (item.getItemId() == R.id.assigned_force_upload) {
                    // Force upload needs two lookups: the material row gives its local file path
                    // and the local work order id, and that work order gives the project id.
                    String localPath = null;
                    Cursor cur = mContext.getContentResolver()
                            .query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                                    new String[]{
                                            "PARTE_LOCAL",
                                            "RUTA_LOCAL"},
                                    "_id= ?",
                                    new String[]{ String.valueOf(idAssignedMaterial) },
                                    null
                            );
                    // -1 marks "not found" for both ids, so a missing row in either query leads to
                    // the toast below.
                    int localWorkOrder = -1;
                    if (cur != null){
                        if (cur.moveToFirst()){
                            localPath = cur.getString(cur.getColumnIndexOrThrow(
                                    "RUTA_LOCAL"
                            ));
                            localWorkOrder = cur.getInt(cur.getColumnIndexOrThrow(
                                    "PARTE_LOCAL"
                            ));
                        }
                        cur.close();
                    }

                    int projectId = -1;
                    if (localWorkOrder != -1){
                        cur = mContext.getContentResolver()
                                .query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS,
                                        new String[]{"ID_PROYECTO"},
                                        "_id = ?",
                                        new String[]{String.valueOf(localWorkOrder)},
                                        null);
                        if (cur != null){
                            if (cur.moveToFirst()){
                                projectId = cur.getInt(cur.getColumnIndexOrThrow(
                                        "ID_PROYECTO"
                                ));
                            }
                            cur.close();
                        }
                    }

                    // Uploads only when a local file path exists and the project was found; for
                    // example, a material with no local copy gets the cannot-upload toast.
                    if(localPath != null && projectId != -1){
                        DocumentUtils.uploadSingleWorkOrderFile(
                                idAssignedMaterial,
                                "material",
                                localPath, mContext, projectId
                        );
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.cannot_upload_file), Toast.LENGTH_LONG).show();
                    }
                }

                // Returns true for every item, so the click is always treated as handled.
                return true;
            }
        });

        popup.show();
    }


    /**
     * Builds and shows the confirmation dialog that soft-deletes one material row by its id, given
     * as a string.
     */
    private void createDeleteAssignedMaterialDialog(final String idAssignedMaterial) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setMessage(mContext.getString(R.string.delete_resource_dialog_confirm));
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row is flagged with BORRADO and FLAG_DIRTY set to 1 instead of being
                // deleted, and then the assigned-material cost sync is requested through the
                // service helper.
                ContentValues cv = new ContentValues();

                cv.put(
                        "BORRADO",
                        Integer.valueOf(1)
                );
                cv.put(
                        "FLAG_DIRTY",
                        Integer.valueOf(1)
                );
                mContext.getContentResolver().update(
                        EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                        cv,
                        "_id =? ",
                        new String[]{idAssignedMaterial}
                );
                EPCTrackerServiceHelper
                        .getInstance(mContext)
                        .getCostAssignedMaterialSync();
            }
        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses through the stored field and clears it, so no dialog reference is kept
                // after cancelling.
                dialogo.dismiss();
                dialogo = null;
            }
        });

        // Stored in the field before show so the negative-button listener, created earlier, can
        // reach this dialog.
        dialogo = builder.create();
        // Applied to the created dialog after the builder set it non-cancelable, so a touch
        // outside the dialog still closes it.
        dialogo.setCanceledOnTouchOutside(true);

        dialogo.show();
    }
}
