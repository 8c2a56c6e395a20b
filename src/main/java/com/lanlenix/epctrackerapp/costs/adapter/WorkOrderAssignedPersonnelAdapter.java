/*
 * Shows the personnel assigned to one work order as list rows built from a cursor, with name,
 * code, measure, price, provider, transfer state and an icon for any attached document. newView
 * inflates a row once and caches its views and the cursor's column indices in a holder, and
 * bindView fills that holder from the current cursor row. getView is overridden to move the cursor
 * and call these two itself. Each row's id and document flags travel in a Bundle set as the tag on
 * its buttons. The buttons lead to editing, a soft delete behind a confirmation dialog, a forced
 * upload, attaching a file, or opening or downloading the document; onPause closes any open
 * dialog.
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
 * Adaptador que contiene los datos para la tabla del personal asignado a un parte de trabajo.
 */

public class WorkOrderAssignedPersonnelAdapter extends CursorAdapter {

    public static final int SAVE_FILE_PERSONNEL = 2000;
    private static String TAG = "WorkOrderAssPersAdapt";
    private final LayoutInflater mInflater;
    /**
     * Sent as the "work_order" extra when the edit activity is started from the popup menu.
     */
    private final Integer mWorkOrderId;
    /**
     * Context captured at construction. It is used for intents, content resolver queries, toasts
     * and dialogs, and getView passes it on instead of the parent's context.
     */
    private Context mContext;
    /**
     * Read on each bind to show or hide the popup and add-document buttons. updateEditable only
     * sets it, so rows already on screen change only when they are bound again.
     */
    private boolean mEditable;
    /**
     * The delete confirmation dialog now open, or null. It is kept so the cancel button and
     * onPause can dismiss it.
     */
    private AlertDialog dialogo;
    // listener que se utiliza para enviar los documentos adjuntos
    private ISendDocument mSendListener;

    /**
     * Flags 0 means CursorAdapter neither requeries nor registers a content observer. Database
     * updates made by this adapter (soft delete, clearing RUTA_LOCAL) show up only after the owner
     * supplies a fresh cursor.
     */
    public WorkOrderAssignedPersonnelAdapter(Context context, boolean isEditable, Integer workOrderId, Cursor cursor, ISendDocument sendListener) {
        super(context, cursor, 0);
        Log.v(TAG, "WorkOrderAssignedPersonnelAdapter");

        mInflater = LayoutInflater.from(context);
        mContext = context;
        mEditable = isEditable;
        mWorkOrderId = workOrderId;
        mSendListener = sendListener;
    }

    /**
     * Does not rebind rows by itself; the new value takes effect on the next bindView of each row.
     */
    public void updateEditable(boolean mEditable) {
        this.mEditable = mEditable;
    }

    /**
     * Relies on the holder and column indices made by newView. Any cursor swapped in later must
     * keep the same columns in the same positions.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewAssignedPersonnelHolder holder = (ViewAssignedPersonnelHolder) view.getTag();
        holder.mAssignedPersonnelId = cursor.getLong(holder.mColId);
        holder.mTvPersonnelName.setText(cursor.getString(holder.mColPersName));
        holder.mTvAllocationCode.setText(cursor.getString(holder.mColAllocCode));
        holder.mTvMeasureUnit.setText(cursor.getString(holder.mColMeasureName));
        holder.mTvNote.setText(cursor.getString(holder.mColNote));

        if (!cursor.isNull(holder.mColComment)) {
            holder.mTvComment.setText(cursor.getString(holder.mColComment));
        } else {
            holder.mTvComment.setText("");
        }

        if (!cursor.isNull(holder.mColPKZ)) {
            holder.mTvPKU.setText(cursor.getString(holder.mColPKZ));
        } else {
            holder.mTvPKU.setText("");
        }

        // The null check matters most here: getDouble on a null column gives 0.0, which would show
        // as "0.0" instead of a blank.
        if (!cursor.isNull(holder.mColPrice)) {
            holder.mTvPrice.setText(String.valueOf(cursor.getDouble(holder.mColPrice)));
        } else {
            holder.mTvPrice.setText("");
        }

        holder.mTvProviderName.setText(cursor.getString(holder.mColProvName));


        // One Bundle per bind holds the row id, "overwrite" (true when RUTA_LOCAL is set) and
        // "pending_upload" (FALTA_SUBIR equals 1). It is set as the tag on three views, and each
        // listener reads view.getTag() at click time. A recycled row therefore acts on the row
        // bound last, not on the row bound when the listener was made.
        Bundle arguments = new Bundle();
        arguments.putLong("idPersonal", holder.mAssignedPersonnelId);
        arguments.putBoolean("overwrite", !cursor.isNull(holder.mColPath));
        arguments.putBoolean("pending_upload", cursor.getLong(holder.mColPendingUpload) == 1);

        holder.mIBPopUp.setTag(arguments);
        // The pending flag decides whether the popup shows the force-upload item.
        holder.mIBPopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle arguments = (Bundle) view.getTag();
                onPopupButtonClick(view,
                        arguments.getLong("idPersonal"),
                        arguments.getBoolean("pending_upload"));
            }
        });

        holder.mIBAddDocument.setTag(arguments);
        // The intent to FileTransferHTTPActivity is built here but not started. It is handed to
        // mSendListener with the overwrite flag, and the listener decides how to launch it. Extra
        // keys come from string resources.
        holder.mIBAddDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle arguments = (Bundle) view.getTag();
                Intent intent = new Intent(mContext, FileTransferHTTPActivity.class);
                intent.putExtra(mContext.getString(R.string.attach_work_order_file), true);
                intent.putExtra(mContext.getString(R.string.entity_id), arguments.getLong("idPersonal"));

                mSendListener.sendDocument(intent, arguments.getBoolean("overwrite"));
            }
        });

        // se hace visible o no dependiendo de si se puede editar o no
        if (!mEditable) {
            holder.mIBPopUp.setVisibility(View.INVISIBLE);
            holder.mIBAddDocument.setVisibility(View.INVISIBLE);
        } else {
            holder.mIBPopUp.setVisibility(View.VISIBLE);
            holder.mIBAddDocument.setVisibility(View.VISIBLE);
        }

        // The icon is hidden only when both paths are null; otherwise RUTA_LOCAL is preferred over
        // RUTA_REMOTA. Example: "/docs/Informe.PDF" is lowercased and gives extension "pdf". A
        // path with no dot makes lastIndexOf return -1, so the whole path becomes the "extension".
        // A path ending in '.' gives an empty extension, and the icon keeps whatever drawable it
        // already had.
        if (cursor.isNull(holder.mColPath) && cursor.isNull(holder.mColRemotePath)) {
            holder.mIvDocumentType.setVisibility(View.INVISIBLE);
        } else {
            holder.mIvDocumentType.setVisibility(View.VISIBLE);
            String path = cursor.getString(cursor.isNull(holder.mColPath) ? holder.mColRemotePath : holder.mColPath).toLowerCase();
            String extension = path.substring(path.lastIndexOf('.') + 1);

            if (!extension.isEmpty()) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String type = mime.getMimeTypeFromExtension(extension);

                // Order of checks: an unknown MIME type gets the generic icon. "3gpp" is kept out
                // of the video branch and always gets the audio icon. After that come video, audio
                // and image types, then the "pdf" extension, then the generic icon. Example: "mp4"
                // maps to video/mp4 (video icon), "jpg" to image/jpeg (picture icon), "pdf" to
                // application/pdf (PDF icon).
                if (type == null) {
                    holder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file));
                } else if (!extension.equalsIgnoreCase("3gpp") && type.contains("video")) {
                    holder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_video_file));
                } else if (extension.equalsIgnoreCase("3gpp") || type.contains("audio")) {
                    holder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_music_file));
                } else if (type.contains("image")) {
                    holder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pic_file));
                } else if (extension.equalsIgnoreCase("pdf")) {
                    holder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pdf_file));
                } else {
                    holder.mIvDocumentType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file));
                }
            }
        }

        // Happens when the row is read-only and has no document. Both views collapse to GONE so
        // they take no space. The next bind sets both again, so a later editable bind restores
        // them.
        if (holder.mIvDocumentType.getVisibility() == View.INVISIBLE &&
                holder.mIBAddDocument.getVisibility() == View.INVISIBLE) {
            holder.mIvDocumentType.setVisibility(View.GONE);
            holder.mIBAddDocument.setVisibility(View.GONE);
        }

        holder.mIvDocumentType.setTag(arguments);
        // The row is queried again by id instead of reading the bound cursor, so the click sees
        // the current paths. An existing local file is opened. A missing local file only clears
        // RUTA_LOCAL in the table, so this tap opens nothing and the next tap takes the download
        // branch. With no local path, the file named in RUTA_REMOTA is downloaded.
        holder.mIvDocumentType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "onClick Image");
                Bundle arguments = (Bundle) view.getTag();
                long personalId = arguments.getLong("idPersonal");
                String path;
                Cursor c = mContext.getContentResolver().query(
                        EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                        new String[]{
                                "RUTA_LOCAL",
                                "RUTA_REMOTA"
                        },
                        "_id = ?",
                        new String[]{
                                String.valueOf(personalId)
                        },
                        null
                );
                if (c != null) {
                    if (c.moveToFirst()) {
                        if (!c.isNull(c.getColumnIndexOrThrow("RUTA_LOCAL"))) {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            path = c.getString(c.getColumnIndexOrThrow("RUTA_LOCAL"));
                            File file = new File(path);
                            if (file.exists()) {

                                // OpenFileReceiver.viewUri receives both the intent and the file
                                // and returns the URI that the viewer intent is given.
                                android.net.Uri uri = OpenFileReceiver.viewUri(mContext, intent, file);

                                Log.d(TAG, "path str to open file = " + path);

                                // The same extension rule as in bindView. An unknown extension
                                // falls back to "text/plain", so the intent always carries a type.
                                String extension = path.toLowerCase().substring(path.toLowerCase().lastIndexOf('.') + 1);
                                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                if (type == null) type = "text/plain";

                                intent.setDataAndType(uri, type);

                                // If no installed app handles the type, a toast is shown instead
                                // of the exception reaching the caller.
                                try {
                                    mContext.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(mContext, mContext.getString(R.string.imposibleVerArchivo), Toast.LENGTH_LONG).show();
                                    Log.i(TAG, e.getMessage());
                                }
                            } else {
                                ContentValues values = new ContentValues();
                                values.putNull("RUTA_LOCAL");
                                mContext.getContentResolver().update(
                                        EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                                        values,
                                        "_id= ?",
                                        new String[]{
                                                String.valueOf(personalId)
                                        });
                            }
                        } else {
                            DocumentUtils.downloadWorkOrderFile(personalId, "personal",
                                    c.getString(c.getColumnIndexOrThrow("RUTA_REMOTA")),
                                    mContext);

                        }

                    }
                    // The query cursor is closed whether or not a row was found.
                    c.close();
                }
            }
        });

        // ENVIANDO_RECIBIENDO equal to 1 takes precedence: the progress bar shows even if
        // FALTA_SUBIR is also 1. Otherwise the pending icon shows when FALTA_SUBIR is 1, and
        // neither shows in any other case.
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

        // manejar las columnas dependiendo del tipo de asignación
        final String measureType = cursor.getString(holder.mColMeasureType);
        // A switch on a String needs a non-null TIPO; a null value throws NullPointerException.
        // "Fecha" shows the date block formatted by DateFormat.getStringDate, "Horario" shows the
        // four time strings as stored, and "Numérico" shows the quantity with its unit fields. Any
        // other value changes no visibility, so the row keeps the layout of whatever row last used
        // the view.
        switch (measureType) {
            case "Fecha":
                holder.mTvMeasureValue.setVisibility(View.GONE);
                holder.mTvMeasureValueLabel.setVisibility(View.GONE);
                holder.mTvMeasureUnitLabel.setVisibility(View.GONE);
                holder.mTvMeasureUnit.setVisibility(View.GONE);
                holder.mLlDates.setVisibility(View.VISIBLE);
                holder.mLlTimes.setVisibility(View.GONE);

                holder.mTvDateBegin.setText(DateFormat.getStringDate(mContext, cursor.getString(holder.mColDateBegin), false));
                holder.mTvDateEnd.setText(DateFormat.getStringDate(mContext, cursor.getString(holder.mColDateEnd), false));
                break;

            case "Horario":
                holder.mTvMeasureValue.setVisibility(View.GONE);
                holder.mTvMeasureValueLabel.setVisibility(View.GONE);
                holder.mTvMeasureUnitLabel.setVisibility(View.GONE);
                holder.mTvMeasureUnit.setVisibility(View.GONE);
                holder.mLlDates.setVisibility(View.GONE);
                holder.mLlTimes.setVisibility(View.VISIBLE);

                holder.mTvMornBegin.setText(cursor.getString(holder.mColMorningBegin));
                holder.mTvMornEnd.setText(cursor.getString(holder.mColMorningEnd));
                holder.mTvNoonBegin.setText(cursor.getString(holder.mColNoonBegin));
                holder.mTvNoonEnd.setText(cursor.getString(holder.mColNoonEnd));
                break;

            case "Numérico":
                holder.mTvMeasureValue.setVisibility(View.VISIBLE);
                holder.mTvMeasureValueLabel.setVisibility(View.VISIBLE);
                holder.mTvMeasureUnitLabel.setVisibility(View.VISIBLE);
                holder.mTvMeasureUnit.setVisibility(View.VISIBLE);
                holder.mLlDates.setVisibility(View.GONE);
                holder.mLlTimes.setVisibility(View.GONE);
                // CANTIDAD is read with getInt, so the shown value has no decimal part.
                holder.mTvMeasureValue.setText(String.valueOf(cursor.getInt(holder.mColQty)));
                break;
        }
    }

    /**
     * Runs once per new row view. Every column index is resolved with getColumnIndexOrThrow, so a
     * cursor missing one of these columns fails here with IllegalArgumentException, not partway
     * through binding. The holder is stored as the view tag for bindView to read.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.cost_work_order_assigned_personnel_row_layout, parent, false);
        ViewAssignedPersonnelHolder holder = new ViewAssignedPersonnelHolder();
        holder.mTvAllocationCode = (TextView) view.findViewById(R.id.txt_allocation_id);
        holder.mTvPersonnelName = (TextView) view.findViewById(R.id.txt_pers_name);
        holder.mTvMeasureUnit = (TextView) view.findViewById(R.id.txt_measure_unit);
        holder.mTvMeasureValue = (TextView) view.findViewById(R.id.txt_measure_value);
        holder.mTvNote = (TextView) view.findViewById(R.id.txt_note);
        holder.mTvComment = (TextView) view.findViewById(R.id.txt_pers_comment);
        holder.mTvPKU = (TextView) view.findViewById(R.id.txt_pku_zone);
        holder.mTvPrice = (TextView) view.findViewById(R.id.txt_price);
        holder.mTvProviderName = (TextView) view.findViewById(R.id.txt_provider_name);
        holder.mIBPopUp = (ImageButton) view.findViewById(R.id.popup_personnel);
        holder.mTvDateBegin = (TextView) view.findViewById(R.id.txt_date_begin);
        holder.mTvDateEnd = (TextView) view.findViewById(R.id.txt_date_end);
        holder.mTvMornBegin = (TextView) view.findViewById(R.id.txt_morning_begin);
        holder.mTvMornEnd = (TextView) view.findViewById(R.id.txt_morning_end);
        holder.mTvNoonBegin = (TextView) view.findViewById(R.id.txt_noon_begin);
        holder.mTvNoonEnd = (TextView) view.findViewById(R.id.txt_noon_end);
        holder.mTvMeasureUnitLabel = (TextView) view.findViewById(R.id.txt_measure_unit_label);
        holder.mTvMeasureValueLabel = (TextView) view.findViewById(R.id.txt_measure_value_label);
        holder.mPBTransfer = (ProgressBar) view.findViewById(R.id.progress_bar_transfer);
        holder.mIvPendingUpload = (ImageView) view.findViewById(R.id.img_pending_upload);
        holder.mLlDates = (LinearLayout) view.findViewById(R.id.layout_dates);
        holder.mLlTimes = (LinearLayout) view.findViewById(R.id.layout_times);
        holder.mIBAddDocument = (ImageButton) view.findViewById(R.id.img_add_document);
        holder.mIvDocumentType = (ImageView) view.findViewById(R.id.img_existing_document);

        holder.mColId = cursor.getColumnIndexOrThrow("_id");
        holder.mColAllocCode = cursor.getColumnIndexOrThrow("CODIGO");
        holder.mColComment = cursor.getColumnIndexOrThrow("COMENTARIO");
        holder.mColPersName = cursor.getColumnIndexOrThrow("NOMBRE");
        holder.mColMeasureName = cursor.getColumnIndexOrThrow("NOMBRE_UNIDAD");
        holder.mColMeasureType = cursor.getColumnIndexOrThrow("TIPO");
        holder.mColPKZ = cursor.getColumnIndexOrThrow("PKZ");
        holder.mColProvName = cursor.getColumnIndexOrThrow("PROV_NAME");
        holder.mColPrice = cursor.getColumnIndexOrThrow("PRECIO");
        holder.mColQty = cursor.getColumnIndexOrThrow("CANTIDAD");
        holder.mColNote = cursor.getColumnIndexOrThrow("ALBARAN");
        holder.mColDateBegin = cursor.getColumnIndexOrThrow("FECHA_INICIO");
        holder.mColDateEnd = cursor.getColumnIndexOrThrow("FECHA_FIN");
        holder.mColMorningBegin = cursor.getColumnIndexOrThrow("HORA_MANANA_INICIO");
        holder.mColMorningEnd = cursor.getColumnIndexOrThrow("HORA_MANANA_FIN");
        holder.mColNoonBegin = cursor.getColumnIndexOrThrow("HORA_TARDE_INICIO");
        holder.mColNoonEnd = cursor.getColumnIndexOrThrow("HORA_TARDE_FIN");
        holder.mColPath = cursor.getColumnIndexOrThrow("RUTA_LOCAL");
        holder.mColRemotePath = cursor.getColumnIndexOrThrow("RUTA_REMOTA");
        holder.mColPendingUpload = cursor.getColumnIndexOrThrow("FALTA_SUBIR");
        holder.mColTransfer = cursor.getColumnIndexOrThrow("ENVIANDO_RECIBIENDO");
        view.setTag(holder);
        return view;
    }

    /**
     * Moves the cursor before binding and throws IllegalStateException if the position cannot be
     * reached. A recycled view is reused, and newView runs only when none is given. A null cursor
     * is never reached here because getCount then reports 0 rows.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View v = view;
        if (v == null) {
            v = newView(mContext, getCursor(), viewGroup);
        }
        bindView(v, mContext, getCursor());
        return v;
    }

    /**
     * Returns 0 rows for a null cursor instead of throwing.
     */
    @Override
    public int getCount() {
        return getCursor() == null ? 0 : getCursor().getCount();
    }

    /**
     * The popup is anchored to the row's button. The force-upload item is visible only when the
     * row's FALTA_SUBIR flag was 1 at bind time.
     */
    private void onPopupButtonClick(View button, final long idPers, final boolean pendingUpload) {

        PopupMenu popup = new PopupMenu(mContext, button);
        popup.getMenuInflater().inflate(R.menu.popup_assigned_resource, popup.getMenu());
        popup.getMenu().findItem(R.id.assigned_force_upload).setVisible(pendingUpload);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.edit_assigned_popup) {
                    Intent intent = new Intent(mContext, WorkOrderAddResourceActivity.class);
                    // The value 2 is passed as "current_resource" together with the work order and
                    // the assigned row id to open the row for editing.
                    intent.putExtra("current_resource", 2);
                    intent.putExtra("work_order", mWorkOrderId);
                    intent.putExtra("resource_id", idPers);
                    mContext.startActivity(intent);
                } else if (item.getItemId() == R.id.delete_assigned_popup) {
                    createDeleteAssignedPersonnelDialog(String.valueOf(idPers));
                } else if (item.getItemId() == R.id.assigned_force_upload) {
                    // Force upload needs two lookups: the assigned row gives its work order
                    // (PARTE_LOCAL) and local file path, and that work order gives ID_PROYECTO.
                    // The value -1 and null mean not found.
                    Cursor c = mContext.getContentResolver().query(
                            EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                            new String[]{
                                    "PARTE_LOCAL",
                                    "RUTA_LOCAL"
                            },
                            "_id= ?",
                            new String[]{String.valueOf(idPers)},
                            null
                    );

                    long idLocal = -1;
                    String filePath = null;
                    if (c != null) {
                        if (c.moveToFirst()) {
                            filePath = c.getString(c.getColumnIndexOrThrow("RUTA_LOCAL"));

                            idLocal = c.getInt(c.getColumnIndexOrThrow("PARTE_LOCAL"));
                        }
                        c.close();
                    }

                    int proyectoId = -1;
                    if (idLocal != -1) {
                        c = mContext.getContentResolver().query(
                                EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS,
                                new String[]{
                                        "ID_PROYECTO"
                                },
                                "_id = ?",
                                new String[]{String.valueOf(idLocal)},
                                null
                        );
                        if (c != null) {
                            if (c.moveToFirst()) {
                                proyectoId = c.getInt(c.getColumnIndexOrThrow("ID_PROYECTO"));
                            }
                            c.close();
                        }
                    }

                    // Uploads only when both lookups succeeded. Example: a row whose RUTA_LOCAL is
                    // null leaves filePath null and shows the toast even if the project was found.
                    if (filePath != null && proyectoId != -1) {
                        DocumentUtils.uploadSingleWorkOrderFile(
                                idPers,
                                "personal",
                                filePath,
                                mContext,
                                proyectoId
                        );
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.cannot_upload_file),
                                Toast.LENGTH_LONG).show();
                    }
                }

                // Returns true for every item, matched or not, so the menu click is always
                // consumed.
                return true;
            }
        });

        popup.show();
    }

    /**
     * Asks before deleting. The back button does not close the dialog, but touching outside does.
     */
    private void createDeleteAssignedPersonnelDialog(final String idAssignedPersonnel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.delete_resource_dialog_confirm));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.aceptar,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ContentValues values = new ContentValues();
                        // The row is not deleted: BORRADO and FLAG_DIRTY are set to 1 on the row
                        // with that id.
                        values.put("BORRADO", 1);
                        values.put("FLAG_DIRTY", 1);
                        mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                                values,
                                "_id =? ",
                                new String[]{idAssignedPersonnel});

                        // Ahora hacemos una llamada de sincronizacion para informar al servidor de que se ha borrado el personal asignado.
                        EPCTrackerServiceHelper.getInstance(mContext).getCostAssignedPersonnelSync();
                    }
                });

        builder.setNegativeButton(R.string.cancelar,
                new DialogInterface.OnClickListener() {
                    // Clears the stored reference as well, so onPause does not dismiss a dialog
                    // that is already closed.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialogo.dismiss();
                        dialogo = null;
                    }
                });
        // Kept in dialogo so the cancel button and onPause can reach the open dialog.
        dialogo = builder.create();
        dialogo.setCanceledOnTouchOutside(true);
        dialogo.show();
    }

    /**
     * Meant to be called from the host's pause handling, so no confirmation dialog stays shown
     * over a paused screen. It does nothing when no dialog is open.
     */
    public void onPause() {
        if (dialogo != null) {
            dialogo.dismiss();
            dialogo = null;
        }
    }

    /**
     * Per-row cache: view references plus cursor column indices, all filled once in newView, and
     * the id of the row bound last.
     */
    private static class ViewAssignedPersonnelHolder {
        TextView mTvPersonnelName;
        TextView mTvMeasureUnit;
        TextView mTvMeasureValue;
        TextView mTvMeasureUnitLabel;
        TextView mTvMeasureValueLabel;
        TextView mTvAllocationCode;
        TextView mTvNote;
        TextView mTvPrice;
        TextView mTvProviderName;
        TextView mTvComment;
        TextView mTvPKU;
        ImageButton mIBPopUp;
        ImageButton mIBAddDocument;
        TextView mTvDateBegin;
        TextView mTvDateEnd;
        TextView mTvMornBegin;
        TextView mTvMornEnd;
        TextView mTvNoonBegin;
        TextView mTvNoonEnd;
        ProgressBar mPBTransfer;
        ImageView mIvPendingUpload;
        LinearLayout mLlDates;
        LinearLayout mLlTimes;
        ImageView mIvDocumentType;

        int mColId;
        int mColAllocCode;
        int mColComment;
        int mColPersName;
        int mColMeasureName;
        int mColMeasureType;
        int mColPKZ;
        int mColProvName;
        int mColPrice;
        int mColQty;
        int mColNote;
        int mColDateBegin;
        int mColDateEnd;
        int mColMorningBegin;
        int mColMorningEnd;
        int mColNoonBegin;
        int mColNoonEnd;
        int mColPath;
        int mColRemotePath;
        int mColPendingUpload;
        int mColTransfer;

        /**
         * Overwritten on every bind with the current row's _id, then copied into the click Bundle.
         */
        long mAssignedPersonnelId;
    }
}
