/*
 * Shows each row of a document cursor as a list item with its name, version, tag, date, type icon,
 * transfer progress and sync status, and keeps a multi-selection of rows tied to an ActionMode.
 * getView moves the cursor to the row, reuses or inflates a view and calls bindView to fill it,
 * then sets the checkbox from two parallel lists of selected ids and positions. After
 * resetFirstView, the next getView rebuilds the positions from the ids through queryUpdatedRows,
 * then restarts or finishes the ActionMode. When the cancel call on a running transfer returns
 * false, the cancel buttons write reset flags back through the content resolver.
 */
package com.lanlenix.epctrackerapp.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBMentionedDocuments;
import com.lanlenix.epctrackerapp.sqlite.DBProjectDocumentTags;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.widgets.TextoParpadeante;

import java.util.ArrayList;
import java.util.List;

public class DocumentsFragmentCursorAdapter extends CursorAdapter {

    private static String TAG = "DocFragmentCurAdapter";

    private final LayoutInflater mInflater;
    /**
     * Ids of the selected rows, kept in step with mPosChecked. The caller may pass both lists in
     * to restore a selection, and getView replaces both with empty lists if either is null.
     */
    private ArrayList<Long> mIdChecked;
    private ArrayList<Integer> mPosChecked;
    private Context mContext;
    /**
     * Selection ActionMode: started when an item is first checked, and set to null when the
     * checkbox listener empties the selection.
     */
    private ActionMode mMode;
    private ActionMode.Callback mActivityCallback;
    private final Usuario mMe;
    /**
     * True until the first getView after construction or after resetFirstView; that call re-syncs
     * the selection with the current cursor.
     */
    private boolean firstGetView = true;


    /**
     * Per-row cache of child views and cursor column indexes, stored as the row view's tag so the
     * lookups run once per inflated view. mPosition holds the list position last bound and is read
     * by the checkbox listener.
     */
    public static class ViewActivityHolder {
        TextView mTvName;
        TextView mTvTag;
        ImageView mIVExt;
        ProgressBar mProgressBar;
        TextView mTvMention;
        TextoParpadeante mTextAnimation;
        TextView mTvVersion;
        TextView mTvDate;
        Button mBtnCancelUpload;
        Button mBtnCancelDownload;
        ImageView mIVStatus;
        CheckBox mCheckSelected;
        int mColName;
        int mColDate;
        int mColNew;
        int mColPath;
        int mColId;
        int mColSending;
        int mColPercentage;
        int mColPendingUpload;
        int mPosition;
        int mColDownloading;
        int mColVersion;
        int mColDirty;
        int mColRemotePath;

    }


    /**
     * Flags 0 means the CursorAdapter base registers no auto-requery and no content observer on
     * the cursor.
     */
    public DocumentsFragmentCursorAdapter(ArrayList<Long> checked, ArrayList<Integer> posChecked, ActionMode.Callback activityCallback,
                                          Context context, Cursor cursor, Usuario user) {
        super(context, cursor, 0);
        Log.v(TAG, "DocumentsFragmentCursorAdapter");
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mActivityCallback = activityCallback;
        mIdChecked = checked;
        mPosChecked = posChecked;
        mMe = user;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        Log.v(TAG, "bindView");
        ViewActivityHolder holder = (ViewActivityHolder) view.getTag();

        if (holder == null) {
            Log.d(TAG, "Incializanado holder. holder=null");
            holder = new ViewActivityHolder();
            holder.mTvName = view.findViewById(R.id.document_title);
            holder.mIVExt = view.findViewById(R.id.image_document);
            holder.mTvMention = view.findViewById(R.id.txt_mention_doc_list);
            holder.mTvDate = view.findViewById(R.id.document_date);
            holder.mTvVersion = view.findViewById(R.id.document_version);
            holder.mTvTag = view.findViewById(R.id.txt_tag);
            holder.mProgressBar = view.findViewById(R.id.progressBarUpload);
            holder.mBtnCancelUpload = view.findViewById(R.id.cancel_upload);
            holder.mBtnCancelDownload = view.findViewById(R.id.cancel_download);
            holder.mIVStatus = view.findViewById(R.id.image_status);
            holder.mCheckSelected = view.findViewById(R.id.select_document);
            holder.mColName = cursor.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO");
            holder.mColDate = cursor.getColumnIndexOrThrow("FECHADOCUMENTO");
            holder.mColNew = cursor.getColumnIndexOrThrow("DOCUNUEVO");
            holder.mColPath = cursor.getColumnIndexOrThrow("RUTADOCUMENTO");
            holder.mColRemotePath = cursor.getColumnIndexOrThrow("RUTAREMOTA");
            holder.mColId = cursor.getColumnIndexOrThrow("_id");
            holder.mColSending = cursor.getColumnIndexOrThrow("ENVIANDO");
            holder.mColDownloading = cursor.getColumnIndexOrThrow("DESCARGANDO");
            holder.mColPercentage = cursor.getColumnIndexOrThrow("PORCENTAJE");
            holder.mColPendingUpload = cursor.getColumnIndexOrThrow("FLAGPENDIENTESUBIR");
            holder.mColVersion = cursor.getColumnIndexOrThrow("VERSIONDOCUMENTO");
            holder.mColDirty = cursor.getColumnIndexOrThrow("FLAGDIRTY");
            holder.mPosition = cursor.getPosition();
            holder.mTextAnimation = new TextoParpadeante(context, holder.mTvName);
            view.setTag(holder);
        }

        // The row's _id is stored on each cancel button so a click acts on the row bound at click
        // time. The checkbox listener in getView also reads the id from the download button's tag.
        holder.mBtnCancelUpload.setTag(cursor.getLong(holder.mColId));
        holder.mBtnCancelUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Long id = (Long) view.getTag();

                // If the upload can't be cancelled, the row is reset directly: not sending, 0%,
                // pending upload again and remote path cleared. While a local path exists, this
                // makes bindView show the pending-upload icon.
                if (!DocumentUtils.cancelUploadFile(mContext, id)) {

                    ContentValues values = new ContentValues();
                    values.put("ENVIANDO", 0);
                    values.put("PORCENTAJE", 0);
                    values.put("FLAGPENDIENTESUBIR", 1);
                    values.putNull("RUTAREMOTA");

                    mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, values, "_id = ?", new String[]{id.toString()});

                }
            }
        });

        holder.mBtnCancelDownload.setTag(cursor.getLong(holder.mColId));
        holder.mBtnCancelDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Long id = (Long) view.getTag();
                boolean cancelled = DocumentUtils.cancelDownloadFile(mContext, id);
                // Same fallback for downloads. Clearing RUTADOCUMENTO gives a null local path,
                // which bindView treats as pending download.
                if (!cancelled) {

                    ContentValues values = new ContentValues();
                    values.put("DESCARGANDO", 0);
                    values.put("PORCENTAJE", 0);
                    values.putNull("RUTADOCUMENTO");


                    mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, values, "_id = ?", new String[]{id.toString()});

                }
            }
        });


        holder.mTvName.setText(cursor.getString(holder.mColName));
        // Version with an asterisk when FLAGDIRTY is positive: version 3 dirty shows "3*", clean
        // shows "3".
        holder.mTvVersion.setText(String.valueOf(cursor.getLong(holder.mColVersion) + ((cursor.getInt(holder.mColDirty) > 0) ? "*" : "")));

        // Obtenemos la id de la etiqueta desde los datos para luego obtener el nombre de la etiqueta y mostrarlo
        if (cursor.isNull(cursor.getColumnIndexOrThrow("ETIQUETADOCUMENTO"))) {
            holder.mTvTag.setVisibility(View.GONE);
        } else {
            // Looks the tag name up through the content resolver on every bind. An id whose name
            // comes back null hides the label, the same as a null id.
            String tag = DBProjectDocumentTags.nameBySourceId(mContext.getContentResolver(), cursor.getLong(cursor.getColumnIndexOrThrow("ETIQUETADOCUMENTO")));
            if (tag != null) {
                holder.mTvTag.setVisibility(View.VISIBLE);
                holder.mTvTag.setText(tag);
            } else {
                holder.mTvTag.setVisibility(View.GONE);
            }
        }


        holder.mTvDate.setText(DateFormat.getStringDate(context, cursor.getString(holder.mColDate), true));

        // Get file upload info
        //si lo estoy enviando muestro la barra de progreso
        if (cursor.getLong(holder.mColSending) == 1) {
            holder.mProgressBar.setVisibility(View.VISIBLE);
            holder.mBtnCancelUpload.setVisibility(View.VISIBLE);
            holder.mBtnCancelDownload.setVisibility(View.GONE);

            // A percentage of 0 or below means no progress reported yet, so the bar runs
            // indeterminate. For example, 45 gives a determinate bar at 45, cast from long to int.
            if (cursor.getLong(holder.mColPercentage) > 0) {
                holder.mProgressBar.setIndeterminate(false);
                holder.mProgressBar.setProgress((int) cursor.getLong(holder.mColPercentage));
                Log.d(TAG, "progress is = " + holder.mColPercentage);

            } else {
                holder.mProgressBar.setIndeterminate(true);
            }
        }

        // Get file download info

        else if (cursor.getInt(holder.mColDownloading) == 1) {
            holder.mProgressBar.setVisibility(View.VISIBLE);
            holder.mBtnCancelUpload.setVisibility(View.GONE);
            holder.mBtnCancelDownload.setVisibility(View.VISIBLE);

            if (cursor.getLong(holder.mColPercentage) > 0) {
                holder.mProgressBar.setIndeterminate(false);
                holder.mProgressBar.setProgress((int) cursor.getLong(holder.mColPercentage));
                Log.d(TAG, "progress is = " + holder.mColPercentage);

            } else {
                holder.mProgressBar.setIndeterminate(true);
            }
        }

        //si no se está enviando ni recibiendo, la barra de progreso y los botones se ocultan
        else {
            holder.mProgressBar.setVisibility(View.GONE);
            holder.mBtnCancelUpload.setVisibility(View.GONE);
            holder.mBtnCancelDownload.setVisibility(View.GONE);
        }

        // Check for new document to be blinked
        holder.mTextAnimation.stopAnimations();
        if (cursor.getInt(holder.mColNew) == 1) {
            holder.mTextAnimation.runAnimations();
        }

        // Check for mention
        if (DBMentionedDocuments.isUserMentioned(mContext, mMe.getIdUsuario(), cursor.getLong(cursor.getColumnIndexOrThrow("_id")))) {
            holder.mTvMention.setVisibility(View.VISIBLE);
        } else {
            holder.mTvMention.setVisibility(View.INVISIBLE);
        }


        // The icon comes from the local path, or else the remote path. With neither, path stays
        // empty and the icon keeps whatever the previous bind of this view set.
        String path = "";
        if (cursor.isNull(holder.mColPath)) {
            if (!cursor.isNull(holder.mColRemotePath)) {
                path = cursor.getString(holder.mColRemotePath);
            }
        } else {
            path = cursor.getString(holder.mColPath);
        }

        // Text after the last dot, lowercased. With no dot, lastIndexOf gives -1 and the whole
        // path is used: "report.PDF" gives "pdf", "notes" gives "notes", and MimeTypeMap then
        // likely finds no type, giving the generic icon.
        String exten = path.toLowerCase().substring(path.lastIndexOf('.') + 1);
        if (!exten.isEmpty()) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(exten);
            if (mime == null) {
                holder.mIVExt.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file));
            } else if (exten.equalsIgnoreCase("3gpp") || mime.contains("audio")) {
                holder.mIVExt.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_music_file));
            } else if (exten.equalsIgnoreCase("pdf")) {
                holder.mIVExt.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pdf_file));
            } else {
                holder.mIVExt.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file));
            }
        }


        // Sin ruta local: pendiente de descarga
        if (cursor.isNull(holder.mColPath)) {
            holder.mIVStatus.setVisibility(View.VISIBLE);
            holder.mIVStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pending_download_list));
        } else {

            if (cursor.getInt(holder.mColPendingUpload) == 1 && cursor.getInt(holder.mColSending) == 0) {
                holder.mIVStatus.setVisibility(View.VISIBLE);
                holder.mIVStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pending_upload_list));
            }
            //si estoy enviando el archivo o no está pendiente no lo voy a mostrar
            else {
                holder.mIVStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Método para determinar la cantidad de items que se van a mostrar en la lista
     */
    @Override
    public int getCount() {
        // Returns 0 while no cursor is set, so the list has no rows to request.
        return (getCursor() == null) ? 0 : getCursor().getCount();
    }


    /**
     * Método utilizado para reportar una nueva vista a la lista.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        Log.v(TAG, "getView");
        // bindView reads from wherever the shared cursor points, so it must be positioned first.
        // queryUpdatedRows later moves the cursor away and back to this position.
        if (!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View v;
        if (convertView == null) {
            v = newView(mContext, getCursor(), parent);
        } else {
            v = convertView;
        }
        bindView(v, mContext, getCursor());
        final ViewActivityHolder holder = (ViewActivityHolder) v.getTag();
        // Replaces the position captured when the holder was created, since a recycled view now
        // shows a different row.
        holder.mPosition = position;

        if (mIdChecked == null || mPosChecked == null) {
            mIdChecked = new ArrayList<>();
            mPosChecked = new ArrayList<>();
        }

        // On the first call only, positions are recomputed from the selected ids in the current
        // cursor. Those items are checked and the mode restarted with a count title, or, if none
        // remain, the lists are cleared and the mode finished. For example, ids [7, 9] with only 9
        // left, at position 4, give positions [4] and the title "1 seleccionados". parent must be
        // a ListView here.
        if (firstGetView) {
            ListView listView = (ListView) parent;

            // Query updated items to recheck which items are still checked
            queryUpdatedRows(position, listView);

            // Mantenemos el modo de selección y recorremos la lista de ids seleccionados para marcarlos como seleccionados
            if (mPosChecked.size() > 0) {

                if (mMode == null) {
                    mMode = listView.startActionMode(mActivityCallback);
                }

                for (Integer pos : mPosChecked) {
                    listView.setItemChecked(pos, true);
                }
                mMode.setTitle(mPosChecked.size() + " seleccionados");
                firstGetView = false;
            } else {
                mIdChecked.clear();
                mPosChecked.clear();
                if (mMode != null)
                    mMode.finish();
                firstGetView = false;
            }
        }

        // The box is checked only when both the row's _id and its position are in the selection
        // lists.
        holder.mCheckSelected.setChecked((mIdChecked != null && mIdChecked.contains(getCursor().getLong(getCursor().getColumnIndexOrThrow("_id")))
                && mPosChecked.contains(holder.mPosition)));

        // Selection checkbox.
        //le coloco un listener al checkbox que lo usamos para chequear si se añadió o no al modo selección
        //el cursor adapter toma referencias a los objetos en el holder
        holder.mCheckSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                ListView listView = (ListView) parent;

                // Get the id of this item
                Long id = (Long) holder.mBtnCancelDownload.getTag();

                if (isChecked) {
                    // A repeated check of an id already selected returns early, so each id appears
                    // once in the lists.
                    if (mIdChecked.contains(id)) {
                        return;
                    }
                    mIdChecked.add((Long) holder.mBtnCancelDownload.getTag());
                    mPosChecked.add(holder.mPosition);
                } else {
                    if (mIdChecked.contains(id)) {
                        mIdChecked.remove(id);
                        // Integer.valueOf makes this a removal by value; remove(int) would remove
                        // by index.
                        mPosChecked.remove(Integer.valueOf(holder.mPosition));
                    }
                }
                // Reflect the checked state in the list
                listView.setItemChecked(holder.mPosition, isChecked);

                if (mMode == null && isChecked) {
                    mMode = listView.startActionMode(mActivityCallback);
                }

                // If there are no selected items finish mode
                if (mIdChecked.size() == 0) {
                    if (mMode != null)
                        mMode.finish();
                    mMode = null;

                } else if (mIdChecked.size() > 0) {

                    if (mMode == null) {
                        mMode = listView.startActionMode(mActivityCallback);
                    }
                    mMode.setTitle(mContext.getString(R.string.selected_items, listView.getCheckedItemCount()));
                }
                if (mMode != null)
                    mMode.invalidate();
            }
        });

        return v;
    }

    /**
     *  Método que "infla" el layout de cada fila del listview.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Log.v(TAG, "newView");
        // parent supplies layout params only; attachToRoot is false because the ListView adds the
        // row itself.
        return mInflater.inflate(R.layout.document_fragment_row_layout, parent, false);
    }

    /**
     * Empties both lists and drops the mode reference without calling finish, then calls
     * notifyDataSetChanged so visible rows rebind with cleared checkboxes. With a null id list it
     * only notifies.
     */
    public void cleanSelectedItems() {
        if (mIdChecked != null) {
            mIdChecked.clear();
            mPosChecked.clear();
            mMode = null;
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; queryUpdatedRows swaps in a new list object, so a
     * reference kept from before then goes stale.
     */
    public List<Long> getCheckedItems() {
        return mIdChecked;
    }

    public List<Integer> getCheckedPositionItems() {
        return mPosChecked;
    }

    public void closeActionMode() {
        if (mMode != null) {
            mMode.finish();
        }
    }

    public ActionMode getActionMode() {
        return mMode;
    }

    /**
     * Hace que el próximo getView vuelva a verificar los elementos seleccionados tras una actualización.
     */
    public void resetFirstView() {
        firstGetView = true;
    }

    /**
     * Recalcula las posiciones de los ids seleccionados en el cursor actual.
     * Necesario para evitar que se deselecionen los items luego de realizar una actualizacion
     */

    private void queryUpdatedRows(int position, ListView listView) {

        // Scans every cursor row and keeps only the selected ids still present, rebuilding the
        // positions to match. Ids no longer in the data are dropped, and an empty selection skips
        // the scan and leaves both lists empty. Each matched item is unchecked here and checked
        // again by getView.
        mPosChecked.clear();
        ArrayList<Long> checkedIds = new ArrayList<>();
        if (mIdChecked.size() > 0) {
            for (int i = 0; i < getCursor().getCount(); i++) {
                getCursor().moveToPosition(i);
                if (mIdChecked.contains(getCursor().getLong(getCursor().getColumnIndexOrThrow("_id")))) {
                    listView.setItemChecked(i, false);
                    checkedIds.add(getCursor().getLong(getCursor().getColumnIndexOrThrow("_id")));
                    mPosChecked.add(i);
                }
            }
        }
        // Moves the cursor back to the row getView is binding, because the checkbox state set
        // after this call reads _id from the current row.
        getCursor().moveToPosition(position);
        mIdChecked = checkedIds;
    }

}
