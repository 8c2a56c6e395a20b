/*
 * Binds the rows of a work order's assigned-machinery cursor to list rows. Each row shows the
 * machinery name, allocation code, provider, price and note fields, a measure section that depends
 * on the row's TIPO value, and the state of its attached document. newView inflates a row once and
 * caches its child views and cursor column indices in a holder stored as the view's tag. bindView
 * fills that holder from the current cursor row and wires click handlers, which get their per-row
 * data from a Bundle tag. From a row the user can open or download the attached file, attach a new
 * one through the ISendDocument listener, or use a popup menu to edit the entry, flag it deleted
 * after confirmation, or force an upload of a pending file.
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
import android.widget.LinearLayout;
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
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.OpenFileReceiver;

import java.io.File;

/**
 * Overrides getView and getCount itself, so a row is created and bound in the order set by getView
 * below.
 */
public class WorkOrderAssignedMachineryAdapter extends CursorAdapter {
    private final static String TAG = "WorkOrderAssMachAdapt";

    public final static int SAVE_FILE_MACHINERY = 3000;
    /**
     * Built once from the constructor's context and reused by newView for every row it inflates.
     */
    private final LayoutInflater mInflater;

    //------------------ Members ----------------//
    private Context mContext;
    /**
     * Read on every bind to show or hide the popup and add-document buttons, so a change reaches a
     * row only when that row is bound again.
     */
    private boolean mEditable;
    /**
     * Passed as the "work_order" extra when the edit screen is opened from the popup menu.
     */
    private final Integer mWorkOrderId;
    /**
     * The delete confirmation that is currently open, kept so its cancel button and onPause can
     * dismiss it; null when none has been created or after a dismissal.
     */
    private AlertDialog dialogo;
    //------------------ Listener  Interface  ----------------//
    private ISendDocument mSendListener;

    /**
     * Flags 0 register no content observer and no auto-requery, so the list changes only when the
     * caller changes or swaps the cursor.
     */
    public WorkOrderAssignedMachineryAdapter(Context context, boolean editable, Integer workOrderId, Cursor c, ISendDocument sendListener) {
        super(context, c, 0);
        Log.v(TAG, "WorkOrderAssginedMachineryAdapter");
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mEditable = editable;
        mWorkOrderId = workOrderId;
        mSendListener = sendListener;
    }

    /**
     * Only stores the flag; visible rows pick it up the next time they are bound, for example
     * after notifyDataSetChanged.
     */
    public void updateEditable(boolean editable) {
        mEditable = editable;
    }

    /**
     * Per-row cache filled once in newView: the child views, plus column indices looked up at
     * inflate time so bindView avoids name lookups. mAssignedMachineryId is the only field
     * rewritten on every bind.
     */
    private static class ViewAssignedMachineryHolder {
        //------------------- TEXTVIEW -------------------//

        //--- General
        TextView mTvMachineryName;
        //--- Measure
        TextView mTvMeasureUnit;
        TextView mTvMeasureValue;
        TextView mTvMeasureUnitLabel;
        TextView mTvMeasureValueLabel;
        //--- Time Measure
        //--Dates
        TextView mTvDateBegin;
        TextView mTvDateEnd;
        LinearLayout mLlDates;
        //--Times
        TextView mTvMornBegin;
        TextView mTvMornEnd;
        TextView mTvNoonBegin;
        TextView mTvNoonEnd;
        LinearLayout mLlTimes;
        //--- Personal Data
        TextView mTvAllocationCode;
        TextView mTvNote;
        TextView mTvComment;
        TextView mTvPKU;
        TextView mTvPrice;
        TextView mTvProviderName;
        //--------- IMAGEVIEW BUTTONS ---------//
        ImageButton mIBPopUp;
        ImageButton mIBAddDocument;
        //------------------- IMAGEVIEW -------------------//
        ImageView mIvDocumentType;
        ImageView mIvPendingUpload;
        //------------------ PROGRESSBAR ---------------------//
        ProgressBar mPBTransfer;
        //------------------- COLUMNS -----------------------//
        long mAssignedMachineryId;
        //--- General
        int mColId;
        int mColAllocCode;
        int mColMachName;
        int mColProvName;
        //--- Measure
        int mColMeasureType;
        int mColMeasureName;
        int mColQty;
        //--- Personal Data
        int mColComment;
        int mColPKZ;
        int mColPrice;
        int mColNote;
        int mColDateBegin;
        int mColDateEnd;
        int mColMorningBegin;
        int mColMorningEnd;
        int mColNoonBegin;
        int mColNoonEnd;
        //--- Path and Remote Path
        int mColPath;
        int mColRemotePath;
        //--- Pending Upload
        int mColPendingUpload;
        int mColTransfer;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The holder is attached by newView, so every view passed here must have been created by
        // this adapter's newView.
        final ViewAssignedMachineryHolder assigMachHolder = (ViewAssignedMachineryHolder) view.getTag();

        //--- Items id, Allocation Code and Machinery Name
        assigMachHolder.mAssignedMachineryId = cursor.getLong(assigMachHolder.mColId);
        assigMachHolder.mTvMachineryName.setText(cursor.getString(assigMachHolder.mColMachName));
        assigMachHolder.mTvAllocationCode.setText(cursor.getString(assigMachHolder.mColAllocCode));

        //--------------Quantity -----------//
        //=====----- Measure Unit  and value -----===//
        assigMachHolder.mTvMeasureUnit.setText(cursor.getString(assigMachHolder.mColMeasureName));

        //=====----- Allocation Delivery Note -----====//
        assigMachHolder.mTvNote.setText(cursor.getString(assigMachHolder.mColNote));
        // Null comment, PKZ and price columns clear these fields.
        if (!cursor.isNull(assigMachHolder.mColComment)) {
            // Comment, PKZ and price are set on both branches because recycled views would
            // otherwise keep the previous row's text.
            assigMachHolder.mTvComment.setText(cursor.getString(assigMachHolder.mColComment));
        } else {
            assigMachHolder.mTvComment.setText(null);
        }
        if (!cursor.isNull(assigMachHolder.mColPKZ)) {
            assigMachHolder.mTvPKU.setText(cursor.getString(assigMachHolder.mColPKZ));
        } else {
            assigMachHolder.mTvPKU.setText(null);
        }
        if (!cursor.isNull(assigMachHolder.mColPrice)) {
            // The price is read as a double and shown with String.valueOf, so a stored 12 appears
            // as "12.0" and 12.5 as "12.5".
            assigMachHolder.mTvPrice.setText(String.valueOf(cursor.getDouble(assigMachHolder.mColPrice)));
        } else {
            assigMachHolder.mTvPrice.setText(null);
        }
        //====-----Provider Name -----=====//
        assigMachHolder.mTvProviderName.setText(cursor.getString(assigMachHolder.mColProvName));
        // A new Bundle is built on each bind and set as the tag of the popup button, the
        // add-document button and the document icon. Their listeners therefore read this row's id
        // and flags as captured now, not wherever the shared cursor points at click time.
        Bundle machBunble = new Bundle();
        machBunble.putLong("idMachinery", assigMachHolder.mAssignedMachineryId);
        // A non-null local path means a file is already attached, so the add-document listener is
        // told to overwrite it.
        boolean fileExists = !cursor.isNull(assigMachHolder.mColPath);
        machBunble.putBoolean("overwrite", fileExists);
        // Only a value of exactly 1 counts as pending; the flag later decides whether the popup
        // menu shows the force-upload item.
        boolean fileUpload = cursor.getLong(assigMachHolder.mColPendingUpload) == 1;
        machBunble.putBoolean("pending_upload", fileUpload);
        //--- Configuring Button for popup
        assigMachHolder.mIBPopUp.setTag(machBunble);
        assigMachHolder.mIBPopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = (Bundle) v.getTag();
                long idAssignedMachinery = bundle.getLong("idMachinery");
                boolean pendingUpload = bundle.getBoolean("pending_upload");
                // Hands the clicked view on as the popup's anchor, together with the id and
                // pending flag from the tag.
                onPopupButtonClick(v, idAssignedMachinery, pendingUpload);
            }
        });

        //--- Configuring Button Add Document
        assigMachHolder.mIBAddDocument.setTag(machBunble);
        assigMachHolder.mIBAddDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = (Bundle) v.getTag();
                // The intent carries an attach flag and the entity id under keys taken from string
                // resources. It is not started here: mSendListener receives it together with the
                // overwrite flag.
                Intent intentFileTransfer = new Intent(mContext, FileTransferHTTPActivity.class);
                intentFileTransfer.putExtra(mContext.getString(R.string.attach_work_order_file),
                        true);
                intentFileTransfer.putExtra(mContext.getString(R.string.entity_id),
                        bundle.getLong("idMachinery"));
                mSendListener.sendDocument(intentFileTransfer, bundle.getBoolean("overwrite"));
            }
        });


        //---------- set onclick and tags for existing document imageview ----------//
        assigMachHolder.mIvDocumentType.setTag(machBunble);
        assigMachHolder.mIvDocumentType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "onClick Image");
                //---- Obteniendo Id de la maquinaria
                Bundle machBundle = (Bundle) v.getTag();
                long machId = machBundle.getLong("idMachinery");
                String filePath = null;
                String fileRemotePath = null;
                // Paths are read again from the provider by row id rather than from the adapter's
                // cursor. That cursor has moved on by click time, and the stored paths may have
                // changed since the bind.
                Cursor cursor = mContext.getContentResolver().query(
                        EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
                        new String[]{"RUTA_LOCAL",
                                "RUTA_REMOTA"},
                        "_id = ?",
                        new String[]{String.valueOf(machId)}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        //-- Obteniendo la Ruta de la foto
                        if (!cursor.isNull(cursor.
                                getColumnIndexOrThrow("RUTA_LOCAL"))) {
                            // A local path takes priority: when RUTA_LOCAL is set the file is
                            // opened from disk, and RUTA_REMOTA is used only when RUTA_LOCAL is
                            // null.
                            Intent intentView = new Intent(Intent.ACTION_VIEW);
                            filePath = cursor.getString(cursor.
                                    getColumnIndexOrThrow("RUTA_LOCAL"));
                            File file = new File(filePath);
                            // When the stored file no longer exists, the local path is cleared in
                            // the database instead of being opened. The next click on this row
                            // then takes the download branch.
                            if (file.exists()) {
                                Uri path = OpenFileReceiver.viewUri(mContext, intentView, file);
                                Log.d(TAG, "path str to open file = " + filePath);
                                String mimeType;
                                // The extension is everything after the last dot of the
                                // lower-cased path, so "report.v2.PDF" gives "pdf" and an
                                // application/pdf type.
                                String extension = filePath.toLowerCase().substring(filePath.toLowerCase().lastIndexOf('.') + 1);
                                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                // An extension with no known MIME type falls back to text/plain,
                                // so a viewer can still be offered for it.
                                if (mimeType == null) {
                                    mimeType = "text/plain";
                                }
                                intentView.setDataAndType(path, mimeType);
                                try {
                                    mContext.startActivity(intentView);
                                } catch (ActivityNotFoundException e) {
                                    // Reached when no installed app handles the view intent for
                                    // this type; the user gets a toast instead of a crash.
                                    Toast toast = Toast.makeText(mContext,
                                            mContext.getString(R.string.imposibleVerArchivo), Toast.LENGTH_LONG);
                                    toast.show();
                                    Log.i(TAG, e.getMessage());
                                }
                            } else {
                                //-- El archivo se ha movido/eliminado.
                                ContentValues cValues = new ContentValues();
                                cValues.putNull("RUTA_LOCAL");
                                // Clears only RUTA_LOCAL for this id; the remote path and the
                                // other columns are left as they are.
                                mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
                                        cValues,
                                        "_id= ?",
                                        new String[]{String.valueOf(machId)});
                            }

                        } else {
                            //--- El archivo no está en local, se descarga de la máquina remota
                            fileRemotePath = cursor.getString(cursor.getColumnIndexOrThrow(
                                    "RUTA_REMOTA"));
                            // Downloads the remote file under the "maquinaria" kind for this
                            // machinery id; any result arrives outside this listener.
                            DocumentUtils.downloadWorkOrderFile(machId,
                                    "maquinaria", fileRemotePath, mContext);
                        }
                    }
                    // Closed only when the query returned a cursor, including when it had no row
                    // for the id.
                    cursor.close();
                }


            }
        });

        //---------------------- PROGRESSBAR Showing/hiding ----------//
        if (cursor.getInt(assigMachHolder.mColTransfer) == 1) {
            //-- Mostrando ProgressBar
            assigMachHolder.mPBTransfer.setVisibility(View.VISIBLE);
            // A transfer in progress takes precedence over a pending upload: when both flags are
            // 1, only the progress bar shows.
            assigMachHolder.mIvPendingUpload.setVisibility(View.GONE);
        } else if (cursor.getInt(assigMachHolder.mColPendingUpload) == 1) {
            //-- Mostrando ImageUpload
            assigMachHolder.mPBTransfer.setVisibility(View.GONE);
            assigMachHolder.mIvPendingUpload.setVisibility(View.VISIBLE);
        } else {
            //--- ambos son 0, Ocultando progressbar y ocultando upload
            assigMachHolder.mPBTransfer.setVisibility(View.GONE);
            assigMachHolder.mIvPendingUpload.setVisibility(View.GONE);
        }
        // The buttons become INVISIBLE rather than GONE so the row keeps its layout. Both states
        // are set on every bind because recycled views carry the previous row's visibility.
        if (!mEditable) {
            assigMachHolder.mIBPopUp.setVisibility(View.INVISIBLE);
            assigMachHolder.mIBAddDocument.setVisibility(View.INVISIBLE);
        } else {
            assigMachHolder.mIBPopUp.setVisibility(View.VISIBLE);
            assigMachHolder.mIBAddDocument.setVisibility(View.VISIBLE);

        }
        // The icon shows when either path is set. When both are set, the local path decides which
        // icon is drawn.
        if (cursor.isNull(assigMachHolder.mColPath) && cursor.isNull(assigMachHolder.mColRemotePath)) {
            assigMachHolder.mIvDocumentType.setVisibility(View.INVISIBLE);
        } else {
            assigMachHolder.mIvDocumentType.setVisibility(View.VISIBLE);
            String foto = cursor.getString(cursor.isNull(assigMachHolder.mColPath)
                    ? assigMachHolder.mColRemotePath : assigMachHolder.mColPath).toLowerCase();
            // With no dot in the path, lastIndexOf returns -1, so the whole lower-cased path is
            // used as the extension. A path ending in a dot gives an empty extension.
            String dotExtension = foto.substring(foto.lastIndexOf('.') + 1);
            // For an empty extension the drawable is not touched, so the view keeps whatever image
            // it already had.
            if (!dotExtension.isEmpty()) {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(dotExtension);
                if (mimeType == null) {
                    assigMachHolder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file));
                } else if (!dotExtension.equalsIgnoreCase("3gpp") && mimeType.contains("video")) {
                    assigMachHolder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_video_file));
                } else if (dotExtension.equalsIgnoreCase("3gpp") || mimeType.contains("audio")) {
                    assigMachHolder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_music_file));
                } else {
                    if (mimeType.contains("image")) {
                        assigMachHolder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pic_file));
                    } else {
                        // PDF gets its own icon only after the image check, because
                        // application/pdf contains none of "video", "audio" or "image". Any other
                        // known type gets the generic file icon.
                        if (dotExtension.equalsIgnoreCase("pdf")) {
                            assigMachHolder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pdf_file));
                        } else
                            assigMachHolder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file));
                    }

                }

            }
        }
        // This runs after both visibilities were set above. When the row has no document and is
        // not editable, both views collapse to GONE so they take no space. The next bind sets both
        // visibilities again.
        if ((assigMachHolder.mIvDocumentType.getVisibility() == View.INVISIBLE)
                && (assigMachHolder.mIBAddDocument.getVisibility() == View.INVISIBLE)) {
            assigMachHolder.mIvDocumentType.setVisibility(View.GONE);
            assigMachHolder.mIBAddDocument.setVisibility(View.GONE);
        }


        //---- Settting quantity
        //---- Obteniendo Tiempo de uso de la maquinaria
        String typeMeasure = cursor.getString(assigMachHolder.mColMeasureType);
        // Matches the exact stored strings. Any other value matches no case and leaves the measure
        // views as the previous bind of this view left them.
        switch (typeMeasure) {
            case "Numérico":
                //---- Showing measure value and unit
                assigMachHolder.mTvMeasureValue.setVisibility(View.VISIBLE);
                assigMachHolder.mTvMeasureValueLabel.setVisibility(View.VISIBLE);
                assigMachHolder.mTvMeasureUnitLabel.setVisibility(View.VISIBLE);
                assigMachHolder.mTvMeasureUnit.setVisibility(View.VISIBLE);
                assigMachHolder.mLlDates.setVisibility(View.GONE);
                assigMachHolder.mLlTimes.setVisibility(View.GONE);
                // The quantity is read with getInt, so it is shown without decimals.
                assigMachHolder.mTvMeasureValue.setText(String.valueOf(cursor.getInt(assigMachHolder.mColQty)));
                break;
            case "Fecha":
                assigMachHolder.mTvMeasureValue.setVisibility(View.GONE);
                assigMachHolder.mTvMeasureValueLabel.setVisibility(View.GONE);
                assigMachHolder.mTvMeasureUnitLabel.setVisibility(View.GONE);
                assigMachHolder.mTvMeasureUnit.setVisibility(View.GONE);
                // Dates mode shows only the dates layout. Both stored dates are formatted through
                // DateFormat.getStringDate with false as the last argument.
                assigMachHolder.mLlDates.setVisibility(View.VISIBLE);
                assigMachHolder.mLlTimes.setVisibility(View.GONE);
                //-------- Dates --------//
                assigMachHolder.mTvDateBegin.setText(DateFormat.getStringDate(
                        mContext, cursor.getString(assigMachHolder.mColDateBegin), false));
                assigMachHolder.mTvDateEnd.setText(DateFormat.getStringDate(
                        mContext, cursor.getString(assigMachHolder.mColDateEnd), false));

                break;
            case "Horario":
                // Time mode shows only the times layout, with the four stored time strings shown
                // as they are, without formatting.
                assigMachHolder.mTvMeasureValue.setVisibility(View.GONE);
                assigMachHolder.mTvMeasureValueLabel.setVisibility(View.GONE);
                assigMachHolder.mTvMeasureUnitLabel.setVisibility(View.GONE);
                assigMachHolder.mTvMeasureUnit.setVisibility(View.GONE);
                assigMachHolder.mLlDates.setVisibility(View.GONE);
                assigMachHolder.mLlTimes.setVisibility(View.VISIBLE);
                //------Times
                assigMachHolder.mTvMornBegin.setText(cursor.getString(assigMachHolder.mColMorningBegin));
                assigMachHolder.mTvMornEnd.setText(cursor.getString(assigMachHolder.mColMorningEnd));
                assigMachHolder.mTvNoonBegin.setText(cursor.getString(assigMachHolder.mColNoonBegin));
                assigMachHolder.mTvNoonEnd.setText(cursor.getString(assigMachHolder.mColNoonEnd));
                break;
        }


    }
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the returned row to its parent itself.
        View view = mInflater.inflate(
                R.layout.cost_work_order_assigned_machinery_row_layout, parent, false);

        final ViewAssignedMachineryHolder assMachHolder = new ViewAssignedMachineryHolder();
        //---- Textviews -----//
        //General
        assMachHolder.mTvAllocationCode = view.findViewById(R.id.txt_allocation_id);
        assMachHolder.mTvMachineryName = view.findViewById(R.id.txt_machinery_name);
        //Measure
        assMachHolder.mTvMeasureUnit = view.findViewById(R.id.txt_measure_unit);
        assMachHolder.mTvMeasureValue = view.findViewById(R.id.txt_measure_value);
        //------Personal Data
        assMachHolder.mTvNote = view.findViewById(R.id.txt_note);
        assMachHolder.mTvComment = view.findViewById(R.id.txt_pers_comment);
        assMachHolder.mTvPKU = view.findViewById(R.id.txt_pku_zone);
        assMachHolder.mTvPrice = view.findViewById(R.id.txt_price);
        assMachHolder.mTvProviderName = view.findViewById(R.id.txt_provider_name);
        //--- Dates
        assMachHolder.mTvDateBegin = view.findViewById(R.id.txt_date_begin);
        assMachHolder.mTvDateEnd = view.findViewById(R.id.txt_date_end);
        //--- Times
        assMachHolder.mTvMornBegin = view.findViewById(R.id.txt_morning_begin);
        assMachHolder.mTvMornEnd = view.findViewById(R.id.txt_morning_end);
        assMachHolder.mTvNoonBegin = view.findViewById(R.id.txt_noon_begin);
        assMachHolder.mTvNoonEnd = view.findViewById(R.id.txt_noon_end);
        //-- Textview labels
        assMachHolder.mTvMeasureUnitLabel = view.findViewById(R.id.txt_measure_unit_label);
        assMachHolder.mTvMeasureValueLabel = view.findViewById(R.id.txt_measure_value_label);
        //-- Linear Layouts
        assMachHolder.mLlDates = view.findViewById(R.id.layout_dates);
        assMachHolder.mLlTimes = view.findViewById(R.id.layout_times);

        //------------- ImageView Buttons -------------------//
        assMachHolder.mIBAddDocument = view.findViewById(R.id.img_add_document);
        //---------- ImageView existing document --------------//
        assMachHolder.mIvDocumentType = view.findViewById(R.id.img_existing_document);
        //--------ImageView Popup---------//
        assMachHolder.mIBPopUp = view.findViewById(R.id.popup_machinery);
        //---------- ProgressBar ----------//
        assMachHolder.mPBTransfer = view.findViewById(R.id.progress_bar_transfer);
        //---------- ImageView pending upload ------------//
        assMachHolder.mIvPendingUpload = view.findViewById(R.id.img_pending_upload);

        //-------  Columns --------//
        //--- General
        assMachHolder.mColId = cursor.getColumnIndexOrThrow("_id");
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the
        // cursor must include every column named here. The indices are cached per view, so every
        // cursor given to this adapter must share this column layout.
        assMachHolder.mColAllocCode = cursor.getColumnIndexOrThrow("CODIGO");
        assMachHolder.mColComment = cursor.getColumnIndexOrThrow("COMENTARIO");
        assMachHolder.mColMachName = cursor.getColumnIndexOrThrow("NOMBRE");
        assMachHolder.mColMeasureName = cursor.getColumnIndexOrThrow("NOMBRE_UNIDAD");
        assMachHolder.mColMeasureType = cursor.getColumnIndexOrThrow("TIPO");
        assMachHolder.mColPKZ = cursor.getColumnIndexOrThrow("PKZ");
        assMachHolder.mColProvName = cursor.getColumnIndexOrThrow("PROV_NAME");
        assMachHolder.mColPrice = cursor.getColumnIndexOrThrow("PRECIO");
        assMachHolder.mColQty = cursor.getColumnIndexOrThrow("CANTIDAD");
        assMachHolder.mColNote = cursor.getColumnIndexOrThrow("ALBARAN");
        assMachHolder.mColDateBegin = cursor.getColumnIndexOrThrow("FECHA_INICIO");
        assMachHolder.mColDateEnd = cursor.getColumnIndexOrThrow("FECHA_FIN");
        assMachHolder.mColMorningBegin = cursor.getColumnIndexOrThrow("HORA_MANANA_INICIO");
        assMachHolder.mColMorningEnd = cursor.getColumnIndexOrThrow("HORA_MANANA_FIN");
        assMachHolder.mColNoonBegin = cursor.getColumnIndexOrThrow("HORA_TARDE_INICIO");
        assMachHolder.mColNoonEnd = cursor.getColumnIndexOrThrow("HORA_TARDE_FIN");
        //--- Machinery Paths
        assMachHolder.mColPath = cursor.getColumnIndexOrThrow("RUTA_LOCAL");
        assMachHolder.mColRemotePath = cursor.getColumnIndexOrThrow("RUTA_REMOTA");
        //--- Machinery pending upload
        assMachHolder.mColPendingUpload = cursor.getColumnIndexOrThrow("FALTA_SUBIR");
        //--- Machinery Transfering
        assMachHolder.mColTransfer = cursor.getColumnIndexOrThrow("ENVIANDO_RECIBIENDO");
        // bindView reads the holder back from this tag, so the tag must not be replaced elsewhere.
        view.setTag(assMachHolder);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The shared cursor is moved first because newView and bindView both read from its current
        // position.
        if (!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View view;
        // newView runs only when there is no view to recycle; a reused view keeps its holder and
        // column indices, and bindView refreshes it.
        if (convertView == null) {
            view = newView(mContext, getCursor(), parent);
        } else {
            view = convertView;
        }
        bindView(view, mContext, getCursor());

        return view;
    }

    @Override
    public int getCount() {

        // A null cursor counts as an empty list, so the adapter can be created before data is
        // loaded.
        return getCursor() == null ? 0 : getCursor().getCount();
    }

    /**
     * Builds the row's popup menu. Edit opens the resource screen, delete asks for confirmation,
     * and force upload looks up the file and project before starting an upload. The force-upload
     * item is shown only while the file is pending upload.
     */
    private void onPopupButtonClick(View view, final long idMach, final boolean pendingUpload) {
        //creating a popup menu
        PopupMenu popup = new PopupMenu(mContext, view);
        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.popup_assigned_resource, popup.getMenu());
        //force upload only shown while the file is pending upload
        popup.getMenu().findItem(R.id.assigned_force_upload).setVisible(pendingUpload);
        //adding click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //handle menu item clicks here
                String filePath = null;
                // -1 marks "not found"; it stays -1 when the machinery row is missing, which also
                // skips the project lookup below.
                int idService = -1;

                // Edit opens WorkOrderAddResourceActivity with this machinery id and the adapter's
                // work order id; nothing is changed here.
                if (item.getItemId() == R.id.edit_assigned_popup) {
                    //Abrir la actividad para editar maquinaria con el id dado
                    Intent intentMach = new Intent(mContext, WorkOrderAddResourceActivity.class);
                    intentMach.putExtra("current_resource", 3);
                    intentMach.putExtra("work_order", mWorkOrderId);
                    intentMach.putExtra("resource_id", idMach);
                    mContext.startActivity(intentMach);
                } else if (item.getItemId() == R.id.delete_assigned_popup) {
                    // Deletion is only requested here; the row is flagged only after the user
                    // confirms in the dialog.
                    createDeleteAssignedMachineryDialog(String.valueOf(idMach));
                } else if (item.getItemId() == R.id.assigned_force_upload) {
                    // Force upload needs the row's local file path and its PARTE_LOCAL value.
                    // PARTE_LOCAL is then used as the work-order id to find ID_PROYECTO.
                    Cursor cursor = mContext.getContentResolver().query(
                            EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
                            new String[]{"PARTE_LOCAL",
                                    "RUTA_LOCAL"},
                            "_id= ?",
                            new String[]{String.valueOf(idMach)}, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            filePath = cursor.getString(cursor.getColumnIndexOrThrow("RUTA_LOCAL"));
                            idService = cursor.getInt(cursor.getColumnIndexOrThrow("PARTE_LOCAL"));
                        }
                        cursor.close();
                    }
                    // Stays -1 when PARTE_LOCAL is missing or the work order has no row, which
                    // leads to the cannot-upload toast.
                    int idProject = -1;
                    if (idService != -1) {
                        //--- Obtengo el idProject
                        cursor = mContext.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS,
                                new String[]{"ID_PROYECTO"},
                                "_id = ?",
                                new String[]{String.valueOf(idService)}, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                idProject = cursor.getInt(cursor.getColumnIndexOrThrow("ID_PROYECTO"));
                            }
                            cursor.close();
                        }
                    }
                    //--- Checking that there is a local file and a project
                    if ((filePath != null) && (idProject != -1)) {
                        //--- uploading machinery file
                        DocumentUtils.uploadSingleWorkOrderFile(idMach, "maquinaria",
                                filePath, mContext, idProject);
                    } else {
                        //--- file cannot be uploaded
                        Toast.makeText(mContext, mContext.getString(R.string.cannot_upload_file),
                                Toast.LENGTH_LONG).show();
                    }
                }

                // Returning true marks every menu click as handled, including items that match
                // none of the branches.
                return true;
            }
        });
        //displaying the popup
        popup.show();

    }

    /**
     * The confirmation uses the adapter's context. It is stored in dialogo so that cancel and
     * onPause can dismiss it.
     */
    private void createDeleteAssignedMachineryDialog(final String idAssignedMachinery) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.delete_resource_dialog_confirm));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //-- Seteando borrado lógico para macquinaria particular
                ContentValues cValues = new ContentValues();
                // The row is flagged rather than removed: BORRADO and FLAG_DIRTY are both set to 1
                // for this id only.
                cValues.put("BORRADO", 1);
                cValues.put("FLAG_DIRTY", 1);

                // The update is applied before the assigned-machinery sync is requested from
                // EPCTrackerServiceHelper, so the sync sees the flagged row.
                mContext.getContentResolver().update(
                        EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
                        cValues,

                        "_id =? ",
                        new String[]{idAssignedMachinery});
                //-- Lanzando intent para sincronizar
                EPCTrackerServiceHelper.getInstance(mContext).getCostAssignedMachinerySync();
            }
        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the field after dismissing lets onPause skip a dialog that is already
                // closed.
                dialogo.dismiss();
                dialogo = null;
            }
        });
        // Touching outside the dialog closes it even though setCancelable(false) blocks the back
        // button.
        dialogo = builder.create();
        dialogo.setCanceledOnTouchOutside(true);
        dialogo.show();


    }

    //---------------------- LIFECICLE METHODS ---------------//
    public void onPause() {
        // Dismissing here keeps an open delete confirmation from staying attached to a paused
        // screen. A null check avoids work when no dialog is open.
        if (dialogo != null) {
            dialogo.dismiss();
            dialogo = null;
        }
    }
}
