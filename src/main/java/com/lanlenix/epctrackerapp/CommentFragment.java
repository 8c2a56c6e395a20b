/*
 * Shows the comments of one incidence or one activity, chosen by an item-type extra on the hosting
 * activity's intent. onCreate reads the item URI and type, starts or restarts the comment loader,
 * and builds the one adapter that matches the type, handing it any delete or tag dialog ids kept
 * in saved state; onActivityCreated then attaches that adapter to the list. onCreateLoader queries
 * the item's non-deleted comments, newest first, and onLoadFinished swaps the cursor into the
 * adapter and shows or hides the empty-list text. A content observer registered in onResume and
 * removed in onPause restarts the loader whenever either comment table changes, so the list
 * follows the database while the screen is in front.
 */
package com.lanlenix.epctrackerapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.lanlenix.epctrackerapp.adapter.ActivityCommentCursorAdapter;
import com.lanlenix.epctrackerapp.adapter.IncidenceCommentCursorAdapter;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.fragment.IPagerFragment;
import com.lanlenix.epctrackerapp.interfaces.IEditableActivity;
import com.lanlenix.epctrackerapp.utils.Activities;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;
import com.lanlenix.epctrackerapp.utils.Incidences;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.util.EnumSet;
import java.util.Locale;

import static com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT;
import static com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT_BY_ACTIVITY_ID;
import static com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT;
import static com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT_BY_INCIDENCE_ID;
import static com.lanlenix.epctrackerapp.sqlite.DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL;
import static com.lanlenix.epctrackerapp.sqlite.DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_USER;
import static com.lanlenix.epctrackerapp.sqlite.DBActivityComment.COLUMN_ACTIVITY_COMMENT_CONTENT;
import static com.lanlenix.epctrackerapp.sqlite.DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED;
import static com.lanlenix.epctrackerapp.sqlite.DBActivityComment.COLUMN_ACTIVITY_COMMENT_DEPTH;
import static com.lanlenix.epctrackerapp.sqlite.DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID;
import static com.lanlenix.epctrackerapp.sqlite.DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW;
import static com.lanlenix.epctrackerapp.sqlite.DBActivityComment.COLUMN_ACTIVITY_COMMENT_SORTCODE;
import static com.lanlenix.epctrackerapp.sqlite.DBActivityComment.COLUMN_ACTIVITY_COMMENT_TAG;
import static com.lanlenix.epctrackerapp.sqlite.DBActivityComment.COLUMN_ACTIVITY_COMMENT_TIMEPOSTED;
import static com.lanlenix.epctrackerapp.sqlite.DBActivityComment.COLUMN_ACTIVITY_COMMENT_UPDATED;
import static com.lanlenix.epctrackerapp.sqlite.DBActivityComment.TABLE_ACTIVITY_COMMENT;
import static com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE;
import static com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_USER;
import static com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_CONTENT;
import static com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED;
import static com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ID;
import static com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW;
import static com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TAG;
import static com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TIMEPOSTED;
import static com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_UPDATED;
import static com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment.TABLE_INCIDENCE_COMMENT;

public class CommentFragment extends ListFragment implements IPagerFragment, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "ActCommentFragment";
    /**
     * Extra key used twice: to read the item URI string from the launching intent, and to pass
     * only the item id to NewCommentActivity.
     */
    private static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item";
    /**
     * Saved-state key for the id of the comment whose delete dialog was open, read back in
     * onCreate.
     */
    private static final String DIALOGO_BORRAR_COMENTARIO = "dialogo_borrar_comentario";
    /**
     * Saved-state key for the id of the comment whose tag dialog was open, read back in onCreate.
     */
    private static final String DIALOG_TAG_COMMENT = "dialog_tag_comment";
    /**
     * URI of the commented item; its last path segment, parsed as a long, is the item id used by
     * the adapters, mark-as-read and the loader query, so a URI ending in /42 gives id 42.
     */
    private Uri mUriId;
    private String mTitle = "Comentarios";
    /**
     * Only the adapter matching mItemType is created in onCreate; the other one stays null, and
     * the switches and null checks below rely on that.
     */
    private IncidenceCommentCursorAdapter mAdapterIncidence;
    private ActivityCommentCursorAdapter mAdapterActivity;
    private CommentListObserver mObserverChanges;
    private TextView mNoCommTextView;
    /**
     * First visible row, saved in onSaveInstanceState, restored in onActivityCreated and reapplied
     * after each load; it is 0 when nothing was saved.
     */
    private int mStartListPosition;
    /**
     * Trimmed text of the long-pressed row, captured in onCreateContextMenu and copied in
     * onContextItemSelected.
     */
    private String selectedWords;
    /**
     * Picks the incidence or activity branch in every switch of this class, so it has to be set in
     * onCreate before any of them runs.
     */
    private QueuedMessage.RoomType mItemType;
    public static final String INITIAL_COMMENT = "comentario_inicial_a_crear";
    /**
     * Set in onPause so that onResume reconnects to the loader after the fragment comes back.
     */
    private boolean mPause = false;

    public CommentFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        this.setHasOptionsMenu(true);

        // Input comes from the hosting activity's intent extras, not from fragment arguments; the
        // item URI string must be present for Uri.parse.
        Bundle args = getActivity().getIntent().getExtras();
        mUriId = Uri.parse((String) args.get(CONTENT_ITEM_TYPE));
        String roomType = (String) args.get(getString(R.string.itemType));
        if(roomType != null) {
            // Upper-cased with Locale.ROOT so a value such as "incidence" maps to INCIDENCE on any
            // device locale; a name with no matching constant makes valueOf throw
            // IllegalArgumentException.
            mItemType = QueuedMessage.RoomType.valueOf(roomType.toUpperCase(Locale.ROOT));
        }
        // The loader lives in the activity's loader manager, so one with this id may already
        // exist; restarting it discards its old data and reruns onCreateLoader with this fragment
        // as callback, while initLoader creates it fresh.
        Loader<Cursor> loaderAnterior = getActivity().getSupportLoaderManager().getLoader(EnumLoaderType.LOADER_COMMENT_FRAGMENT.ordinal());
        if(loaderAnterior == null ){
            LoaderManager.getInstance(getActivity()).initLoader(EnumLoaderType.LOADER_COMMENT_FRAGMENT.ordinal(), null, this);
        }else{
            LoaderManager.getInstance(getActivity()).restartLoader(EnumLoaderType.LOADER_COMMENT_FRAGMENT.ordinal(), null, this);
        }

        mPause = false;
        // With a null handler, onChange is called on a binder thread, which is why the observer
        // posts its work to the UI thread.
        mObserverChanges = new CommentListObserver(null) ;

        Usuario mUsuarioActual = UtilUsuario.getUsuario(getActivity());
        String idComentarioBorrar = null;
        String idComentarioEditar = null;
        // Ids of comments whose delete or tag dialog was open when state was saved; they are
        // passed to the new adapter through eliminarComentario and editCommentTag.
        if (savedInstanceState != null) {
            idComentarioBorrar = savedInstanceState.getString(DIALOGO_BORRAR_COMENTARIO);
            idComentarioEditar = savedInstanceState.getString(DIALOG_TAG_COMMENT);
         }
        switch(mItemType){
            case INCIDENCE:
                // The adapter starts without a cursor; rows appear once onLoadFinished swaps one
                // in.
                mAdapterIncidence = new IncidenceCommentCursorAdapter(getActivity(), null,
                        mUsuarioActual, Long.parseLong(mUriId.getLastPathSegment()));
                if(idComentarioBorrar != null) mAdapterIncidence.eliminarComentario(idComentarioBorrar);
                if(idComentarioEditar != null)mAdapterIncidence.editCommentTag(idComentarioEditar);
                break;
            case ACTIVITY:
                mAdapterActivity = new ActivityCommentCursorAdapter(getActivity(), null,
                        mUsuarioActual, Long.parseLong(mUriId.getLastPathSegment()));
                if(idComentarioBorrar != null) mAdapterActivity.eliminarComentario(idComentarioBorrar);
                if(idComentarioEditar != null)mAdapterActivity.editCommentTag(idComentarioEditar);
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");

        // After a pause, initLoader with the same id reuses the existing loader and hands this
        // fragment its latest data, if any.
        if(mPause) LoaderManager.getInstance(getActivity()).initLoader(EnumLoaderType.LOADER_COMMENT_FRAGMENT.ordinal(), null, this);
        boolean clear = false;
        // Comments are marked as read only while the fragment is visible; when markAsRead returns
        // true, the matching comment notification is generated again.
        if(isVisible()){
            switch (mItemType){
                case INCIDENCE:
                    clear = resetIncidentComments();
                    if(clear)
                        EPCTrackerNotificationManager.generateNotificationForIncidentComments(getActivity(), false);
                    break;
                case ACTIVITY:
                    clear = resetActivityComments();
                    if(clear)
                        EPCTrackerNotificationManager.generateNotificationForActivityComments(getActivity(), false);
                    break;
            }
        }
        // Registramos el observer para saber si hay modificaciones en la base de datos
        getActivity().getContentResolver().registerContentObserver(CONTENT_URI_ACTIVITY_COMMENT, true, mObserverChanges);
        // Both comment tables are watched with descendants included, whatever the item type, so a
        // change in either one restarts this loader.
        getActivity().getContentResolver().registerContentObserver(CONTENT_URI_INCIDENCE_COMMENT, true, mObserverChanges);

    }

    /**
     * Marks only the COMMENT module of the incidence whose id is the URI's last path segment; the
     * boolean result decides whether onResume regenerates the notification.
     */
    private boolean resetIncidentComments() {
        return Incidences.markAsRead(getActivity(), Long.parseLong(mUriId.getLastPathSegment()),
                EnumSet.of(Incidences.Module.COMMENT));
    }
    /**
     * Same as resetIncidentComments, but for the activity's COMMENT module.
     */
    private boolean resetActivityComments(){
        return Activities.markAsRead(getActivity(), Long.parseLong(mUriId.getLastPathSegment()),
                EnumSet.of(Activities.Module.COMMENT));
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, "onActivityCreated");
        // The scroll position is kept until onLoadFinished applies it, because the list has no
        // rows yet at this point.
        if(savedInstanceState != null) {
            mStartListPosition = savedInstanceState.getInt(getString(R.string.list_position_comment), 0);
        }
        // Requires onCreate to have built the adapter for mItemType; registering the list for a
        // context menu lets a long press open the copy-text menu.
        setAdapter();
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        getActivity().getMenuInflater().inflate(R.menu.menu_copia_texto, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        View row = info.targetView;
        // Both adapters' rows are read through the same activity_comment_content_text view id; the
        // trimmed text becomes the menu header and the text to copy.
        TextView textView = row.findViewById(R.id.activity_comment_content_text);
        selectedWords = textView.getText().toString().trim();
        menu.setHeaderTitle(selectedWords);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item){
        if(item.getItemId() == R.id.copia_texto){
            if(getActivity() != null) {
                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copied as plain text with an empty label; the toast is shown only when the
                // clipboard service is available.
                ClipData textToCopy = ClipData.newPlainText("", selectedWords.trim());
                if(clipboardManager != null) {
                    clipboardManager.setPrimaryClip(textToCopy);
                    Toast.makeText(getActivity(), "El texto ha sido copiado en el portapapeles", Toast.LENGTH_LONG).show();
                }
            }
            // Returning true consumes the copy item; any other item is passed on to the
            // superclass.
            return true;
        }
        else{
            return super.onContextItemSelected(item);
        }
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.activity_comment_layout, container, false);
        // Kept so onLoadFinished can show this text when the query returns no rows.
        mNoCommTextView = (TextView) view.findViewById(R.id.no_comments_text);

        return view;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Log.v(TAG, "onCreateOptionsMenu");
        menuInflater.inflate(R.menu.activity_comment_menu, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected");
        // Opens NewCommentActivity with the item id (the last path segment, not the full URI) and
        // the item type name, the same pair this fragment reads.
        if (item.getItemId() == R.id.new_ativity_comment_menu_item) {
            Intent intent = new Intent(getActivity(), NewCommentActivity.class);
            intent.putExtra(CONTENT_ITEM_TYPE, mUriId.getLastPathSegment());
            intent.putExtra(getString(R.string.itemType), mItemType.toString());
            getActivity().startActivity(intent);
        }
        // The superclass is still called after the new-comment item has been handled.
        return super.onOptionsItemSelected(item);
    }
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.v(TAG, "onCreateLoader");
        // Columnas de la query
        String  sortOrder=null;
        String [] projection  = null;
        String selection = null;
        Uri mUri = null;
        // The single "0" argument fills the "deleted=?" selection, so only comments not flagged as
        // deleted are returned.
        String[] selectionArgs = {"0"};
        switch(mItemType){
            case INCIDENCE:
                mUri = CONTENT_URI_INCIDENCE_COMMENT_BY_INCIDENCE_ID;
                projection  = new String [] {
                        TABLE_INCIDENCE_COMMENT + "." + COLUMN_INCIDENCE_COMMENT_CONTENT,
                        TABLE_INCIDENCE_COMMENT + "." + COLUMN_INCIDENCE_COMMENT_ASSOCIATED_USER,
                        TABLE_INCIDENCE_COMMENT + "." + COLUMN_INCIDENCE_COMMENT_TIMEPOSTED,
                        TABLE_INCIDENCE_COMMENT + "." + COLUMN_INCIDENCE_COMMENT_NEW,
                        TABLE_INCIDENCE_COMMENT + "." + COLUMN_INCIDENCE_COMMENT_UPDATED,
                        TABLE_INCIDENCE_COMMENT + "." + COLUMN_INCIDENCE_COMMENT_ID,
                        TABLE_INCIDENCE_COMMENT + "." + COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE,
                        TABLE_INCIDENCE_COMMENT + "." + COLUMN_INCIDENCE_COMMENT_TAG,
                };
                // Show newest first
                sortOrder = TABLE_INCIDENCE_COMMENT + "." + COLUMN_INCIDENCE_COMMENT_TIMEPOSTED + " DESC ";
                selection = TABLE_INCIDENCE_COMMENT + "." + COLUMN_INCIDENCE_COMMENT_DELETED + "=?";
                break;
            case ACTIVITY:
                // Activity comments also load their depth column and sort by sort code after post
                // time, which orders comments posted at the same time.
                mUri = CONTENT_URI_ACTIVITY_COMMENT_BY_ACTIVITY_ID;
                projection  = new String [] {
                        TABLE_ACTIVITY_COMMENT + "." + COLUMN_ACTIVITY_COMMENT_CONTENT,
                        TABLE_ACTIVITY_COMMENT + "." + COLUMN_ACTIVITY_COMMENT_ASSOCIATED_USER,
                        TABLE_ACTIVITY_COMMENT + "." + COLUMN_ACTIVITY_COMMENT_TIMEPOSTED,
                        TABLE_ACTIVITY_COMMENT + "." + COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL,
                        TABLE_ACTIVITY_COMMENT + "." + COLUMN_ACTIVITY_COMMENT_DEPTH,
                        TABLE_ACTIVITY_COMMENT + "." + COLUMN_ACTIVITY_COMMENT_NEW,
                        TABLE_ACTIVITY_COMMENT + "." + COLUMN_ACTIVITY_COMMENT_ID,
                        TABLE_ACTIVITY_COMMENT + "." + COLUMN_ACTIVITY_COMMENT_UPDATED,
                        TABLE_ACTIVITY_COMMENT + "." + COLUMN_ACTIVITY_COMMENT_TAG
                };
                // Show newest first
                sortOrder = TABLE_ACTIVITY_COMMENT + "." + COLUMN_ACTIVITY_COMMENT_TIMEPOSTED + " DESC, " +
                        TABLE_ACTIVITY_COMMENT + "." + COLUMN_ACTIVITY_COMMENT_SORTCODE;
                selection = TABLE_ACTIVITY_COMMENT + "." + COLUMN_ACTIVITY_COMMENT_DELETED + "=?";
                break;
            default:
                sortOrder = "1";
                break;
        }
        Log.d(TAG, mUri.toString() + "/" + mUriId.getLastPathSegment());
        // The item id is appended to the per-item URI; for example, a mUriId ending in 42 queries
        // the by-id comment URI with /42 appended.
        Uri completeUri = ContentUris.withAppendedId(mUri, Long.parseLong(mUriId.getLastPathSegment()));
        return new CursorLoader(getActivity(),
                completeUri,    // Content ActivityEntry content URI to query
                projection,      // Columns to return
                selection,       // Columns for the where clause
                selectionArgs,   // Values for the where clause
                sortOrder        // Sort
        );
    }
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> orig, Cursor cursor) {
        Log.v(TAG, "onLoadFinished");
        switch(mItemType){
            case INCIDENCE:
                if(mAdapterIncidence!= null) {
                    // swapCursor returns the previous cursor without closing it, so it is closed
                    // here unless it is already closed.
                    Cursor old = mAdapterIncidence.swapCursor(cursor);
                    if(old != null && !old.isClosed()) old.close();
                }
                break;
            case ACTIVITY:
                if(mAdapterActivity!= null) {
                    Cursor old = mAdapterActivity.swapCursor(cursor);
                    if(old != null && !old.isClosed()) old.close();
                }
               break;
        }
        if(mNoCommTextView != null) {
            // A null cursor and an empty one are treated the same way: the empty-list text is
            // shown.
            if(cursor == null || cursor.getCount() == 0) {
                mNoCommTextView.setVisibility(View.VISIBLE);
            } else {
                mNoCommTextView.setVisibility(View.GONE);
            }
        }
        // The saved scroll position is applied only while the fragment is visible, since
        // getListView needs the content view.
        if(isVisible()) getListView().setSelectionFromTop(mStartListPosition, 0);
     }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.v(TAG, "onLoadFinished");
        Cursor old;
        switch(mItemType){
            case INCIDENCE:
                // Detaches the cursor the loader is about to release, so the adapter holds no
                // reference to it.
                old = mAdapterIncidence.swapCursor(null);
                if(old != null && !old.isClosed()) old.close();
                break;
            case ACTIVITY:
                old = mAdapterActivity.swapCursor(null);
                if(old != null && !old.isClosed()) old.close();
                break;
        }
    }
    @Override
    public String getTitle() {
        return mTitle;
    }
    @Override
    public void setTitle(String title) {
        mTitle = title;
    }
    /**
     * Attaches whichever adapter onCreate built for mItemType; it is called from
     * onActivityCreated, after onCreate.
     */
    public void setAdapter() {
        Log.v(TAG, "setAdapter");
        switch(mItemType){
            case INCIDENCE:
                setListAdapter(mAdapterIncidence);
                break;
            case ACTIVITY:
                setListAdapter(mAdapterActivity);
                break;
        }
    }
    @Override
    public void updateEditable(boolean presetnCodInSystem) {
    }
    @Override
    public void setEditableListener(IEditableActivity ite) {
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState");
        String idCommentDelete = null;
        String idCommentEdit = null;
        switch(mItemType){
            case INCIDENCE:
                // The adapter reports which comment's delete or tag dialog is open; a null id
                // means none, and nothing is stored for it.
                idCommentDelete = mAdapterIncidence.getIDComentarioBorrar();
                idCommentEdit = mAdapterIncidence.getIDCommentTag();
                break;
            case ACTIVITY:
                idCommentDelete = mAdapterActivity.getIDComentarioBorrar();
                idCommentEdit = mAdapterActivity.getIDCommentTag();
                break;
        }
        if(idCommentDelete != null) outState.putString(DIALOGO_BORRAR_COMENTARIO, idCommentDelete);
        if(idCommentEdit != null) outState.putString(DIALOG_TAG_COMMENT, idCommentEdit);

        // The scroll position is read only while the list is visible; it is also copied into
        // mStartListPosition so a later load in this instance scrolls back to it.
        if(isVisible()) {
            mStartListPosition = getListView().getFirstVisiblePosition();
            outState.putInt(getString(R.string.list_position_comment), getListView().getFirstVisiblePosition());
        }
    }
    /**
     * Restarts the comment loader on any change under the two observed comment URIs.
     */
    private class CommentListObserver extends ContentObserver {
        CommentListObserver(Handler handler){
            super(handler);
        }
        @Override
        public boolean deliverSelfNotifications() {
            // Returning false means changes made through this observer do not call it back.
            return false;
        }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange: CommentListObserver " + selfChange + " uri = " + uri);
            super.onChange(selfChange);

            // The restart must run on the UI thread; the run method checks the activity again
            // because the fragment may have been detached before the runnable runs.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(getActivity() != null) {
                        LoaderManager.getInstance(getActivity()).restartLoader(EnumLoaderType.LOADER_COMMENT_FRAGMENT.ordinal(), null, CommentFragment.this);
                    }
                }
            });
        }
    }
    /**
     * Pausing marks mPause for onResume, lets each existing adapter pause, and unregisters the
     * observer so no restarts happen while the screen is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
        mPause = true;
        if(mAdapterActivity!= null) mAdapterActivity.onPause();
        if(mAdapterIncidence!= null) mAdapterIncidence.onPause();
        getActivity().getContentResolver().unregisterContentObserver(mObserverChanges);
    }
}
