/*
 * Shows the documents attached to one activity or incidence and lets the user open, download,
 * upload, replace, delete, tag, mention and mark them read. The activity or incidence is
 * identified by a room type and a content Uri taken from the host activity's intent. Rows come
 * from a CursorLoader over the document content provider, and onCreateLoader rebuilds its
 * selection from chatType, mEntityId and the mention filter, so any change to those is applied by
 * restarting the loader. Row selection is held by DocumentsFragmentCursorAdapter and driven
 * through mActionModeCallback; actions that touch storage go through requestDiskAccessPermission,
 * which either runs the action at once or resumes it from onRequestPermissionsResult under the
 * same request code. Files picked in FileTransferHTTPActivity come back in onActivityResult, are
 * written as rows pending upload, and are uploaded when the connection preference allows.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.lanlenix.epctrackerapp.adapter.DocumentsFragmentCursorAdapter;
import com.lanlenix.epctrackerapp.fragment.IPagerFragment;
import com.lanlenix.epctrackerapp.interfaces.IEditableActivity;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBDocument;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBMentionedDocuments;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsActivity;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsIncidence;
import com.lanlenix.epctrackerapp.utils.ConnectionDetector;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as a pager page through IPagerFragment, exposing only a title, and as the loader callbacks
 * for the document list. The list carries one header row added in onViewCreated, and rowAt allows
 * for it when mapping adapter positions to on-screen children.
 */
public class DocumentsFragment extends ListFragment implements IPagerFragment, LoaderManager.LoaderCallbacks<Cursor> {

	private final static String TAG = "DocumentsFragment";

    /**
     * Title handed to the pager by getTitle; setTitle replaces it.
     */
    private String mTitle = "Documentos Asociados";

    /**
     * List position to scroll back to after a reload. onActivityCreated reads it from saved state,
     * and onLoadFinished applies it only while firstLoaded is still true.
     */
    int mFirstPosition = 0;

    /**
     * True from onCreate until the user acts on the list (tapping, checking, deleting, marking
     * read) or DocumentObserver sees the document count change. While it is true, each finished
     * load scrolls back to mFirstPosition; after that, reloads keep the current scroll.
     */
    private boolean firstLoaded = false;

    /**
     * Confirmation dialog for deleting the checked documents, and the dialog telling that a
     * checked document has no local file to upload. onDestroy dismisses both, and
     * onDestroyActionMode also dismisses the delete one.
     */
    private Dialog mMarkedConfirmDeleteDocumentDialog, mErrorUploadingDialog;
    /**
     * Set when the delete confirmation is built and cleared by either button. onSaveInstanceState
     * records it only while the dialog is also showing, so onActivityCreated reopens the dialog
     * after recreation.
     */
    private boolean mShowConfirmDeleteDocumentDialog = false;

    /**
     * Same pattern for the upload error dialog: cleared by its OK button and its cancel listener,
     * and saved only while the dialog is showing.
     */
    private boolean mShowingErrorUploadingDialog = false;

    /**
     * Showing flag of the quick filter dialog; onDestroyActionMode uses it to dismiss the dialog
     * together with the selection.
     */
    private boolean mShowingQuickFilterDialog = false;
    private Dialog mQuickFilterDialog;

    /**
     * Mentions dialog state; the flag is cleared by both dialog buttons and by
     * onDestroyActionMode.
     */
    private boolean mShowingMentionsDialog = false;
    private Dialog mMentionsDialog;

    /**
     * Confirmation asked before picking a new file for a document whose FLAGDIRTY is above 0.
     */
    private boolean mShowingReplaceDialog = false;
    private Dialog mReplaceDialog;

    /**
     * Dialog shown after storage permission is refused; its flag decides in onDestroy whether the
     * dialog is dismissed.
     */
    private boolean mShowingNoPermissionsDialog = false;
    private Dialog mNoPermissionsDialog;
    /**
     * Set whenever requestDiskAccessPermission starts a system permission request; cleared by the
     * no-permissions dialog's OK button and cancel listener.
     */
    private boolean mShowingPermissionsDialog = false;

    private boolean mShowingTagsDialog = false;
    private Dialog mTagsDialog;
    /**
     * Index into the tag list currently chosen in the tags dialog. It starts at the document's
     * current tag and is read by the OK button.
     */
    private int mSelectedIndexTag;

    /**
     * Participant ids of the entity, in the iteration order of the participant map; the name and
     * mention arrays below share the same indices.
     */
    private List<Long> mParticipantsId;
    private String[] mParticipantsName;
    /**
     * Array handed to the dialog's multi-choice list. It is a copy of mInitialMentioning, so the
     * starting state stays intact while the user toggles boxes.
     */
    private boolean mDialogMentioning[];
    /**
     * Mention state of each participant when the dialog opened; mentionUsers compares it with
     * mFinalMentioning to find what changed.
     */
    private boolean mInitialMentioning[];
    /**
     * Mention state as toggled by the user; the dialog's click listener updates it entry by entry.
     */
    private boolean mFinalMentioning[];
    /**
     * mMentionedPartId holds the users already mentioned on the selected document. The other three
     * lists are filled by mentionUsers with new mentions, revived mentions and removed mentions.
     */
    private List<Long> mMentionedPartId, mMentionedUsers, mReMentionedUsers, mDeletedMentionMentionedUsers;

    /**
     * Content Uri from the vnd.android.cursor.item extra. Its last path segment is the local id of
     * the activity or incidence, and this class parses it as a long or splices it into SQL in many
     * places.
     */
    private Uri mEntityId;
    /**
     * Room type from the TYPE_CHAT extra. Only ACTIVITY and INCIDENCE get entity-specific
     * selections, uploads and links.
     */
    private QueuedMessage.RoomType  chatType;

    /**
     * Row id, position and view of the last tapped row. They are kept in fields so
     * downloadFromItemClick can still reach them when it runs later from the permission result.
     */
    private long mIdClicked;
    private int mPositionClicked;
    private View  mViewClicked;

    /**
     * Text shown instead of rows when the loader returns none; set in onCreateView and checked for
     * null in onLoadFinished.
     */
    private TextView mNoDocuTextView;

    /**
     * Last count from getAllDocumentCount. DocumentObserver compares a fresh count with it to tell
     * whether rows were added or soft-deleted.
     */
    private int total_bd_doc;

    /**
     * When true, onCreateLoader keeps only documents that mention the current user through a
     * MENCIONDOCUMENTOS row with BORRADO '0'. Toggled from the quick filter dialog and kept across
     * loader restarts.
     */
    private boolean mFilterMention;

    /**
     * Intent extra key whose value is the name of a QueuedMessage.RoomType constant; read in
     * onCreate and in uploadCheckedDocuments.
     */
    public static final String TYPE_CHAT = "tipo.de.chat.a.poner";

    /**
     * Content observers that recount documents and restart the loader when documents or mentions
     * change; onCreate builds both with no handler.
     */
    DocumentObserver mDocObserver = null;
    MentionObserver mMenObserver = null;

    /**
     * Adapter that owns the checked ids and positions and the action mode; the loader callbacks
     * feed it cursors through swapCursor.
     */
    private DocumentsFragmentCursorAdapter mAdapter;
    /**
     * Checked ids and positions restored from saved state in onCreate. They seed the adapter's
     * lists, and clearItemChecked drops mChecked.
     */
    long[] mChecked;
    int[] mPosChecked;

    static final String URI_FILE_SHARED = "uri.del.ultimo.archivo.compartido";
    /**
     * Request code for FileTransferHTTPActivity; onActivityResult acts only on this code together
     * with RESULT_OK.
     */
    static final int SHARED_FILE = 200;

    // Códigos de petición de permisos de disco según la acción a realizar
    static final int CONTEXT_DOWNLOAD = 10006;
    /**
     * Each code names the action to resume. When WRITE_EXTERNAL_STORAGE is held,
     * requestDiskAccessPermission runs the action at once; otherwise it passes the code as the
     * permission request code, so onRequestPermissionsResult switches on the same value.
     */
    static final int FAB_UPDATE = 10007;
    static final int ONCLICK_DOWNLOAD = 10008;
    private static final int CONTEXT_UPDATE = 10009;
    static final int CONTEXT_UPLOAD = 10010;

    /**
     * Called when the pager changes this page's visibility. Leaving the page while it is shown
     * drops restored checks and closes the selection, so no action mode stays open on a page the
     * user cannot see.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
         super.setUserVisibleHint(isVisibleToUser);
         Log.v(TAG, "setUserVisibleHint");
        // isVisible() is false until the view exists, so this guard also keeps mAdapter from being
        // used before onCreate has built it.
        if(isVisible() && !isVisibleToUser) {
            if(mChecked != null) {
                mChecked = null;
            }
            mAdapter.closeActionMode();
        }
    }

    /**
     * Inflates the list layout, keeps the empty-list text for onLoadFinished, and makes the filter
     * button open the quick filter dialog.
     */
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.activity_documents_fragment, container,
                false);

        mNoDocuTextView = view.findViewById(R.id.no_documents_text);

        ImageButton quick_filter_btn = view.findViewById(R.id.img_btn_filter_documents);
        quick_filter_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                createQuickFilterDialog();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        //Creo el header
        LayoutInflater inflater = getLayoutInflater();
        // The header becomes child 0 of the ListView, which shifts every row child by
        // getHeaderViewsCount(); rowAt accounts for that shift.
        getListView().addHeaderView(inflater.inflate(R.layout.docs_header_layout, null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        firstLoaded = true;

        mNoDocuTextView = null;

        // Both extras must be present, since valueOf throws for a missing or unknown room type
        // name. They are read before the loader starts because onCreateLoader and
        // getAllDocumentCount build their selections from chatType and mEntityId.
        Intent intent   = getActivity().getIntent();
        Bundle bun      = intent.getExtras();
        chatType        = QueuedMessage.RoomType.valueOf(bun.getString(TYPE_CHAT));
        mEntityId       = Uri.parse((String) bun.get("vnd.android.cursor.item"));

        // A loader left by an earlier instance of the fragment is restarted instead of reused.
        // That binds it to this instance's callbacks and rebuilds its selection; when there is no
        // loader yet, a new one is created.
        Loader<Cursor> loaderDocuments = getActivity().getSupportLoaderManager().getLoader(EnumLoaderType.LOADER_DOCUMENTS_FRAGMENT.ordinal());
        if (loaderDocuments == null) {
            getActivity().getSupportLoaderManager().initLoader(EnumLoaderType.LOADER_DOCUMENTS_FRAGMENT.ordinal(), null, this);
        } else {
            getActivity().getSupportLoaderManager().restartLoader(EnumLoaderType.LOADER_DOCUMENTS_FRAGMENT.ordinal(), null, this);
        }

        // Checked ids and positions saved by onSaveInstanceState are copied into the lists the
        // adapter takes, so a selection survives recreation.
        ArrayList<Long> checkedDocuments = new ArrayList<>();
        ArrayList<Integer> checkedPositionDocuments = new ArrayList<>();

        if(savedInstanceState != null) {
            if(savedInstanceState.get(getActivity().getString(R.string.documents_checked_items)) != null){
                mChecked = savedInstanceState.getLongArray(getActivity().getString(R.string.documents_checked_items));

                if(mChecked != null){
                    for(long check : mChecked){
                        checkedDocuments.add(check);
                    }
                }
            }

            if(savedInstanceState.get("POS_CHECKED_ITEMS") != null){
                mPosChecked = savedInstanceState.getIntArray("POS_CHECKED_ITEMS");

                if(mPosChecked != null){
                    for(int value : mPosChecked){
                        checkedPositionDocuments.add(value);
                    }
                }
            }
        }

        // The adapter starts with no cursor and the loader supplies one later. onLoadFinished
        // checks mAdapter for null because the adapter is created only after the loader has been
        // started.
        mAdapter = new DocumentsFragmentCursorAdapter(checkedDocuments, checkedPositionDocuments, mActionModeCallback, getActivity(), null, UtilUsuario.getUsuario(getActivity()));
        // Baseline count for DocumentObserver's change check; it needs chatType and mEntityId,
        // which are already set above.
        total_bd_doc = getAllDocumentCount();

        mDocObserver  = new DocumentObserver(null);
        mMenObserver  = new MentionObserver(null);

        setListAdapter(mAdapter);

        //Preparo estructuras para generar las menciones.
        mParticipantsId = new ArrayList<>();
        mMentionedPartId = new ArrayList<>();
        mMentionedUsers = new ArrayList<>();
        mReMentionedUsers = new ArrayList<>();
        mDeletedMentionMentionedUsers = new ArrayList<>();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Transcript mode is turned off so data changes do not scroll the list on their own;
        // scrolling is left to onLoadFinished.
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

        // Restores the scroll target and reopens each dialog whose saved flag is true. The keys
        // are the same string resources onSaveInstanceState writes.
        if(savedInstanceState != null) {
            mFirstPosition = savedInstanceState.getInt("first_position", 0);

            if (savedInstanceState.getBoolean(getString(R.string.show_deleteDocument_dialog)))
                createDeleteDocumentDialog();

            if (savedInstanceState.getBoolean(getString(R.string.show_error_uploading_file_dialog)))
                createUploadingErrorDialog();

            if (savedInstanceState.getBoolean(getString(R.string.show_no_quick_activity_filter_dialog)))
                createQuickFilterDialog();
        }
   }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState");
        // A Bundle stores primitive arrays, so the adapter's List<Long> and List<Integer> of
        // checks are unboxed into long[] and int[] under the keys onCreate reads back.
        if(mAdapter != null) {
            List<Long> long_list = mAdapter.getCheckedItems();
            if(long_list != null){
                long[] long_array = new long[long_list.size()];
                int i = 0;
                for (Long value : long_list) {
                    long_array[i++] = value;
                }
                outState.putLongArray(getString(R.string.documents_checked_items), long_array);
            }

            // A dialog is reopened later only when its flag is set and it is actually showing. A
            // flag left set after its dialog went away therefore does not bring the dialog back.
            outState.putBoolean(getString(R.string.show_deleteDocument_dialog), mShowConfirmDeleteDocumentDialog &&
                                                                                (mMarkedConfirmDeleteDocumentDialog != null && mMarkedConfirmDeleteDocumentDialog.isShowing()));

            outState.putBoolean(getString(R.string.show_error_uploading_file_dialog), mShowingErrorUploadingDialog &&
                                                                                      (mErrorUploadingDialog != null && mErrorUploadingDialog.isShowing()));

            List<Integer> int_list = mAdapter.getCheckedPositionItems();

            if(int_list != null){
                int[] int_array = new int[int_list.size()];
                int i = 0;
                for (Integer value : int_list) {
                    int_array[i++] = value;
                }
                outState.putIntArray("POS_CHECKED_ITEMS", int_array);
            }

        }

        // The first visible position is saved only while the fragment is visible, because only
        // then is the ListView on screen; onActivityCreated falls back to 0 otherwise.
        if(isVisible()){
            outState.putInt("first_position", getListView().getFirstVisiblePosition());
        }
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    	Log.v(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.documents, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");

    }

    /**
     * Starts a download for each checked row that has no local file yet, looking each row up again
     * by id in the provider. Rows that already hold a RUTADOCUMENTO value are skipped.
     */
    private void downloadCheckedDocuments(){
        // The array keeps every position that was toggled, with valueAt false for those unchecked
        // again. For example, {2: true, 5: false} downloads only the row at position 2.
        SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
        if (checkedItems != null) {
            for (int i = 0; i < checkedItems.size(); i++) {
                //Para evitar el movimiento de la lista cuando marcamos y desmarcamos.
                firstLoaded = false;

                if (checkedItems.valueAt(i)) {
                    long local_document_id = getListAdapter().getItemId(checkedItems.keyAt(i));

                    // The checked keys are adapter positions. An off-screen row gives null, and the
                    // transfer then runs without a progress bar.
                    View view = rowAt(checkedItems.keyAt(i));
                    ProgressBar progressBar = null;
                    if(view != null) {
                        progressBar = view.findViewById(R.id.progressBarUpload);
                    }

                    // The document is re-read from the provider by id, so the decision uses
                    // current paths and not values from the list's cursor.
                    Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, local_document_id);
                    ContentResolver cr = getActivity().getContentResolver();
                    Cursor cursor = cr.query(uri, null, null, null, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            String remotePath       = cursor.getString(cursor.getColumnIndexOrThrow("RUTAREMOTA"));
                            String remotePathLite   = cursor.getString(cursor.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO"));
                            boolean documentIsNull  = cursor.isNull(cursor.getColumnIndexOrThrow("RUTADOCUMENTO"));

                            //Mientras el archivo no se haya descargado
                            if (documentIsNull){
                                // The entity id is the parsed last segment of mEntityId, and false
                                // is passed where downloadFromItemClick passes true. progressBar
                                // is null for an off-screen row.
                                DocumentUtils.downloadSingleFile(local_document_id,
                                                                 Long.parseLong(mEntityId.getLastPathSegment()),
                                                                 remotePath,
                                                                 remotePathLite,
                                                                 getActivity(),
                                                                 chatType,
                                                                 false,
                                                                 progressBar);
                            }
                        }
                        // The cursor is closed whether or not a row was found.
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Uploads each checked document that has a local file but no remote path, attaching it to the
     * project of its activity or incidence. A document with no local file shows the error dialog
     * and stops the loop, leaving later checked rows untouched.
     */
    private void uploadCheckedDocuments(){
        SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
        if (checkedItems != null) {
            for (int i = 0; i < checkedItems.size(); i++) {
                //Para evitar el movimiento de la lista cuando marcamos y desmarcamos.
                firstLoaded = false;

                if (checkedItems.valueAt(i)) {
                    Long local_document_id = getListAdapter().getItemId(checkedItems.keyAt(i));

                    Log.d(TAG, "getListView() = " + getListView() + " getChildAt(checkedItems.keyAt(i))" +
                                    getListView().getChildAt(checkedItems.keyAt(i)) + " at " + checkedItems.keyAt(i) +
                                    " getListView().getFirstVisiblePosition() = " + getListView().getFirstVisiblePosition());

                    View view = rowAt(checkedItems.keyAt(i));
                    ProgressBar progressBar = null;
                    if(view != null)
                        progressBar = view.findViewById(R.id.progressBarUpload);

                    Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, local_document_id);
                    ContentResolver cr = getActivity().getContentResolver();
                    Cursor cursor = cr.query(uri, null, null, null, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            String localPath        = cursor.getString(cursor.getColumnIndexOrThrow("RUTADOCUMENTO"));
                            // Returning here ends the whole loop, so rows after this one are not
                            // uploaded. The cursor is closed first because the close call further
                            // down is skipped.
                            if(localPath == null){
                                createUploadingErrorDialog();
                                cursor.close();
                                return;
                            }
                            else{
                                boolean serverPathIsNull = cursor.isNull(cursor.getColumnIndexOrThrow("RUTAREMOTA"));
                                // A set RUTAREMOTA means the server already has the file, so
                                // nothing is sent.
                                if(serverPathIsNull){

                                    // Reads the room type from the intent again, upper-cased with
                                    // Locale.ROOT so the constant lookup does not depend on the
                                    // device locale. Room types other than ACTIVITY and INCIDENCE
                                    // have no case and upload nothing.
                                    switch (QueuedMessage.RoomType.valueOf(getActivity().getIntent().getStringExtra(TYPE_CHAT).toUpperCase(Locale.ROOT))) {
                                        case ACTIVITY:
                                            String id_act = cursor.getString(cursor.getColumnIndexOrThrow("CODACTIVIDADASOCIADA"));
                                            int projectId;

                                            Cursor actCursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
                                                                                                        new String[]{ "PROYECTO" },
                                                                                                        "_id=?",
                                                                                                        new String[]{id_act},
                                                                                                        null);

                                            // The upload needs the activity's PROYECTO. When the
                                            // row is missing or the column is null, the document
                                            // is only logged and skipped.
                                            if(actCursor != null && actCursor.moveToFirst() && !actCursor.isNull(actCursor.getColumnIndexOrThrow("PROYECTO"))){
                                                projectId = actCursor.getInt(actCursor.getColumnIndexOrThrow("PROYECTO"));
                                                DocumentUtils.uploadSingleFile(local_document_id.toString(), localPath, getActivity(), QueuedMessage.RoomType.ACTIVITY, Long.parseLong(mEntityId.getLastPathSegment()), progressBar, projectId);
                                            }
                                            else
                                                Log.d(TAG, "El ID del proyecto es nulo de esta actividad, ojo!!!!");

                                            if(actCursor != null)
                                                actCursor.close();
                                            break;
                                        case INCIDENCE:
                                            String id_inc = cursor.getString(cursor.getColumnIndexOrThrow("CODINCIDENCIAASOCIADA"));
                                            Cursor incCursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
                                                                                                        new String[]{ "PROYECTO" },
                                                                                                        "_id=?",
                                                                                                        new String[]{id_inc},
                                                                                                        null);

                                            if(incCursor != null && incCursor.moveToFirst() && !incCursor.isNull(incCursor.getColumnIndexOrThrow("PROYECTO"))){
                                                projectId = incCursor.getInt(incCursor.getColumnIndexOrThrow("PROYECTO"));
                                                // For incidences, the id passed on is the one
                                                // DBIncidence.lookupRawIncident returns for the
                                                // local id; activities pass the local id itself.
                                                Long id = DBIncidence.lookupRawIncident(getActivity().getContentResolver(), Long.parseLong(mEntityId.getLastPathSegment()));
                                                DocumentUtils.uploadSingleFile(local_document_id.toString(), localPath, getActivity(), QueuedMessage.RoomType.INCIDENCE, id, progressBar, projectId);
                                            }
                                            else
                                                Log.d(TAG, "Imposible transferir a una incidencia que no pertenece a un proyecto");

                                            if(incCursor != null)
                                                incCursor.close();
                                            break;
                                    }
                                }

                            }

                        }
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Asks before deleting the checked documents. On OK it deletes them, ends the selection, and
     * asks the service helper to sync documents for the room type named by the itemType extra.
     */
    private void createDeleteDocumentDialog(){
        // Set before the dialog is shown so onSaveInstanceState can tell the dialog is up.
        mShowConfirmDeleteDocumentDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_delete_documents));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mShowConfirmDeleteDocumentDialog = false;
                // Deletion runs before the action mode is finished. deleteCheckedDocuments reads
                // the adapter's checked ids, and finishing the mode clears them through
                // onDestroyActionMode.
                deleteCheckedDocuments();
                mAdapter.getActionMode().finish();
                clearItemChecked();

                // The sync choice uses the itemType extra rather than chatType; any value other
                // than ACTIVITY or INCIDENCE triggers no sync.
                switch (QueuedMessage.RoomType.valueOf((String)getActivity().getIntent().getExtras().get(getActivity().getString(R.string.itemType)))){
                    case ACTIVITY:
                        EPCTrackerServiceHelper.getInstance(getActivity()).getActivityDocumentSync();
                        break;
                    case INCIDENCE:
                        EPCTrackerServiceHelper.getInstance(getActivity()).getIncidenceDocumentSync();
                        break;
                    default:
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.actionbar_list_message_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mShowConfirmDeleteDocumentDialog = false;
                dialog.cancel();
            }
        });
        mMarkedConfirmDeleteDocumentDialog = builder.create();
        mMarkedConfirmDeleteDocumentDialog.setCanceledOnTouchOutside(true);
        mMarkedConfirmDeleteDocumentDialog.show();
    }

    /**
     * Soft-deletes the checked documents the current user owns. Their transfers are cancelled,
     * their files removed, and their rows flagged DOCUBORRADO and FLAGDIRTY, so the loader hides
     * them and the change is marked dirty like other local edits.
     */
    private void deleteCheckedDocuments(){
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues args = new ContentValues();

        String filter      = null;
        boolean not_owner  = false;
        // Builds a comma-separated list of owned ids only. For example, checked ids [4, 7, 9]
        // where 7 belongs to someone else give the filter 4,9 plus a toast about the document not
        // owned.
        List<Long> checkedItems = mAdapter.getCheckedItems();
        if ( checkedItems.size() > 0 ) {
            StringBuilder inparams = new StringBuilder();

            for (long local_doc_id : checkedItems) {
                if(iAmDocumentOwner(local_doc_id)) {
                    inparams.append(local_doc_id).append(",");

                    //Cancelo la descarga o la subida del mismo (Si las hay, por eso no las compruebo).
                    DocumentUtils.cancelDownloadFile(getActivity(), local_doc_id);
                    DocumentUtils.cancelUploadFile(getActivity(), local_doc_id);
                }
                else
                    not_owner = true;
            }

            // With no owned document the builder stays empty and filter stays null, so the method
            // returns after the toast without touching the database.
            if (inparams.length() > 0) {
                //Borra la última coma, añadida para separar valores
                inparams.deleteCharAt(inparams.length() - 1);

                filter = inparams.toString();
            }
        }

        if(not_owner)
            Toast.makeText(getActivity(), getString(R.string.cant_delete_not_owned_documents), Toast.LENGTH_LONG).show();

        if(filter == null)
            return;

        //Borro los archivos físicos
        DocumentUtils.borrarArchivosFisicos(getActivity(), filter);

        // The rows are kept and only flagged; onCreateLoader and getAllDocumentCount both filter
        // on DOCUBORRADO = 0.
        args.put("DOCUBORRADO", 1);
        args.put("FLAGDIRTY", 1);
        // Keeps the list from jumping back to the saved position when the reload caused by this
        // update finishes.
        firstLoaded = false;
        cr.update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, args, "_id IN ("+ filter + ")" , null);

        // Logs the ListView's checked ids with the outer brackets of Arrays.toString cut off.
        Log.v(TAG, "DELETED = " + Arrays.toString(getListView().getCheckedItemIds()).substring(1, Arrays.toString(getListView().getCheckedItemIds()).length()-1));
    }

    /**
     * Compares the row's AUTORDOCUMENTO with the current user id. A missing row or a null cursor
     * gives false, so such documents count as not owned.
     */
    private boolean iAmDocumentOwner(long local_document_id){
        ContentResolver cr = getActivity().getContentResolver();
        Uri uri = EPCTrackerContentProvider.CONTENT_URI_DOCUMENT;
        String where = "_id = ?";
        String selectionArgs[] = { String.valueOf(local_document_id) };
        Cursor cursor = cr.query(uri, new String[]{"AUTORDOCUMENTO"}, where, selectionArgs, null );

        boolean iAmOwner = false;

        if (cursor != null) {
            if(cursor.moveToFirst()){
                long owner_id = cursor.getLong(cursor.getColumnIndexOrThrow("AUTORDOCUMENTO"));
                long my_id = UtilUsuario.getIDUsuario(getActivity());

                if(owner_id == my_id)
                    iAmOwner = true;
            }

            cursor.close();
        }

        return iAmOwner;
    }

    /**
     * Marks the checked documents as no longer new by setting DOCUNUEVO to 0, then ends the
     * selection.
     */
    private void leidosCheckedDocuments(){
        ContentValues args  = new ContentValues();
        String filter       = null;
        List<Long> checkedItems = mAdapter.getCheckedItems();
        // With no checked ids, filter stays null and the where clause becomes _id IN (null), which
        // matches no row.
        if ( checkedItems.size() > 0 ) {
            StringBuilder inparams = new StringBuilder();
            for (long local_doc_id : checkedItems) {
                inparams.append(local_doc_id).append(",");
            }
            //Borra la última coma, añadida para separar valores
            inparams.deleteCharAt(inparams.length() - 1);
            filter = inparams.toString();
        }

        //Actualizo la bd con los que has visto o leidos
        args.put("DOCUNUEVO", 0);

        firstLoaded = false;
        getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                                                  args,
                                                  "_id IN ("+ filter + ")" , null);

        Toast.makeText(getActivity(), R.string.leidos_documents_msg, Toast.LENGTH_SHORT).show(); // show a simple popup
        clearItemChecked();
    }

    /**
     * Drops the restored id array and, when there is an adapter, asks it to close its action mode.
     */
    private void clearItemChecked() {
        if(mChecked != null) {
            mChecked = null;
        }
        if(mAdapter != null)
            mAdapter.closeActionMode();
    }

    /**
     * On leaving the screen, calls the notification manager for the current room type with false;
     * other room types make no call.
     */
    @Override
    public void onStop() {
        super.onStop();
        //Para que me salgan notificaciones de nuevos documentos
        if (chatType == QueuedMessage.RoomType.ACTIVITY)
            EPCTrackerNotificationManager.generateNotificationNewDocumentActivity(getActivity(), false);
        else
            if (chatType == QueuedMessage.RoomType.INCIDENCE)
                EPCTrackerNotificationManager.generateNotificationNewDocumentIncidence(getActivity(), false);
    }

    /**
     * Builds the document query from chatType, mEntityId and mFilterMention each time the loader
     * is created or restarted. That is why every change to the filter or to mentions restarts the
     * loader.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.v(TAG, "onCreateLoader");
        // Columns are qualified with DOCUMENTOS_MULTIMEDIA so they stay unambiguous next to the
        // MENCIONDOCUMENTOS subquery that the mention filter adds.
        String[] projection = new String[] {
                "DOCUMENTOS_MULTIMEDIA.FECHADOCUMENTO",
                "DOCUMENTOS_MULTIMEDIA._id",
                "DOCUMENTOS_MULTIMEDIA.DOCUNUEVO",
                "DOCUMENTOS_MULTIMEDIA.RUTADOCUMENTO",
                "DOCUMENTOS_MULTIMEDIA.RUTAREMOTA",
                "DOCUMENTOS_MULTIMEDIA.RUTAPREVIEWDOCUMENTO",
                "DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA",
                "DOCUMENTOS_MULTIMEDIA.CODINCIDENCIAASOCIADA",
                "DOCUMENTOS_MULTIMEDIA.FUENTEDOCUMENTO",
                "DOCUMENTOS_MULTIMEDIA.ENVIANDO",
                "DOCUMENTOS_MULTIMEDIA.DESCARGANDO",
                "DOCUMENTOS_MULTIMEDIA.PORCENTAJE",
                "DOCUMENTOS_MULTIMEDIA.FLAGPENDIENTESUBIR",
                "DOCUMENTOS_MULTIMEDIA.AUTORDOCUMENTO",
                "DOCUMENTOS_MULTIMEDIA.VERSIONDOCUMENTO",
                "DOCUMENTOS_MULTIMEDIA.FLAGDIRTY",
                "DOCUMENTOS_MULTIMEDIA.ETIQUETADOCUMENTO"
        };

        StringBuilder selection = new StringBuilder();
        // Base clause: rows not soft-deleted that have a remote or a local path, so a row with
        // neither is never listed.
        selection.append("DOCUMENTOS_MULTIMEDIA").append(".").append("DOCUBORRADO").append(" = 0");
        selection.append(" AND (").append("RUTAREMOTA").append(" IS NOT NULL ").append(" OR ").append("RUTADOCUMENTO").append(" IS NOT NULL)");
        if(chatType == QueuedMessage.RoomType.ACTIVITY) {
            // This length check always passes, since the base clause is already present.
            if (selection.length() > 0)
                selection.append(" AND ");
            // The entity id is appended as a bare number. For example, an activity Uri ending in
            // 12, without the mention filter, gives DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0 AND
            // (RUTAREMOTA IS NOT NULL  OR RUTADOCUMENTO IS NOT NULL) AND CODACTIVIDADASOCIADA = 12
            // AND DOCUMENTOS_MULTIMEDIA.MULTIMEDIA = '0'.
            selection.append("CODACTIVIDADASOCIADA").append(" = ").append(mEntityId.getLastPathSegment());
            if(mFilterMention){
                // Correlated subquery: it keeps a document only if MENCIONDOCUMENTOS has a row
                // linking it through ACTIVIDAD_RELACIONADA to the current user with BORRADO '0'.
                selection.append(" AND ").append("DOCUMENTOS_MULTIMEDIA").append(".").append("_id").append(" IN ")
                         .append("( SELECT ").append("MENCIONDOCUMENTOS").append(".").append("ACTIVIDAD_RELACIONADA")
                         .append(" FROM ").append("MENCIONDOCUMENTOS")
                         .append(" WHERE ").append("MENCIONDOCUMENTOS").append(".").append("ACTIVIDAD_RELACIONADA").append(" = ")
                         .append("DOCUMENTOS_MULTIMEDIA").append(".").append("_id")
                         .append(" AND ").append("MENCIONDOCUMENTOS").append(".").append("USUARIO").append(" = '")
                         .append(String.valueOf(UtilUsuario.getIDUsuario(getActivity()))).append("' ")
                         .append(" AND ").append("MENCIONDOCUMENTOS").append(".").append("BORRADO").append(" = '").append(0).append("')");
            }
        } else
            if(chatType == QueuedMessage.RoomType.INCIDENCE){
                if(selection.length() > 0)
                    selection.append(" AND ");
                selection.append("CODINCIDENCIAASOCIADA").append(" = ").append(mEntityId.getLastPathSegment());

                if(mFilterMention){
                    // Same mention subquery as for activities, linked through
                    // INCIDENCIA_RELACIONADA.
                    selection.append(" AND ").append("DOCUMENTOS_MULTIMEDIA").append(".").append("_id").append(" IN ")
                            .append("( SELECT ").append("MENCIONDOCUMENTOS").append(".").append("INCIDENCIA_RELACIONADA")
                            .append(" FROM ").append("MENCIONDOCUMENTOS")
                            .append(" WHERE ").append("MENCIONDOCUMENTOS").append(".").append("INCIDENCIA_RELACIONADA").append(" = ")
                            .append("DOCUMENTOS_MULTIMEDIA").append(".").append("_id")
                            .append(" AND ").append("MENCIONDOCUMENTOS").append(".").append("USUARIO").append(" = '")
                            .append(String.valueOf(UtilUsuario.getIDUsuario(getActivity()))).append("' ")
                            .append(" AND ").append("MENCIONDOCUMENTOS").append(".").append("BORRADO").append(" = '").append(0).append("')");
                }
            }

        // Appended for every room type, so only rows with MULTIMEDIA '0' reach this list. Room
        // types other than ACTIVITY and INCIDENCE get just the base clause and this one.
        selection.append(" AND ").append("DOCUMENTOS_MULTIMEDIA").append(".").append("MULTIMEDIA").append(" = '").append(0).append("'");
        // Sorted newest first by FECHADOCUMENTO. No selection arguments are passed, because every
        // value is already spliced into the text.
        CursorLoader cursorLoader = new CursorLoader(
                getActivity(),
                EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                projection,
                selection.toString(),
                null,
                "DOCUMENTOS_MULTIMEDIA.FECHADOCUMENTO DESC "
        );
        return cursorLoader;
    }

    /**
     * Feeds the new cursor to the adapter and toggles the empty text. While firstLoaded is still
     * true and the page is visible, it scrolls back to mFirstPosition.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        Log.v(TAG, "onLoadFinished");
        if(mAdapter != null) {
            // swapCursor hands back the previous cursor without closing it, so it is closed here
            // once the adapter no longer reads it.
            Cursor old_cursor = mAdapter.swapCursor(cursor);
            if(old_cursor != null && !old_cursor.isClosed())
            {
                old_cursor.close();
            }
        }

        // The empty text shows for a null cursor as well as for zero rows.
        if(mNoDocuTextView != null) {
            if (cursor != null && cursor.getCount() != 0)
                mNoDocuTextView.setVisibility(View.GONE);
            else
                mNoDocuTextView.setVisibility(View.VISIBLE);
        }

        //Esto lo hago para evitar problemas con las moficaciones de los ListView
        if(isVisible() && firstLoaded)
            getListView().setSelectionFromTop(mFirstPosition, 0);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        Log.v(TAG, "onLoaderReset");
        if(mAdapter != null) {
            // The adapter is emptied before the old cursor is closed, so it never reads a closed
            // cursor.
            Cursor old_cursor = mAdapter.swapCursor(null);
            if(old_cursor != null && !old_cursor.isClosed())
            {
                old_cursor.close();
            }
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
     * This page has no editable state, so both IPagerFragment editing hooks do nothing.
     */
    @Override
    public void setEditableListener(IEditableActivity listener) {
        //No implementado en fragmento documental
    }

    @Override
    public void updateEditable(boolean editable) {
        //No implementado en fragmento documental
    }

    /**
     * A tap only records the row and goes through the permission check. The work happens in
     * downloadFromItemClick, possibly later from onRequestPermissionsResult, which is why the row
     * is kept in fields.
     */
    @Override
    public void onListItemClick(ListView l, final View view, final int position, final long id) {
        super.onListItemClick(l, view, position, id);
        Log.v(TAG, "onListItemClick");
        firstLoaded = false; //Para evitar el movimiento de la lista.

        mViewClicked = view;
        mPositionClicked = position;
        mIdClicked = id;

        requestDiskAccessPermission(ONCLICK_DOWNLOAD);
    }

    /**
     * Opens the tapped document after marking it read. If the local file exists it opens it in a
     * viewer; if the local path points to no file it clears the path; with no local path it starts
     * a download.
     */
    private void downloadFromItemClick(){
        Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, mIdClicked);
        ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues args  = new ContentValues();
                //Actualizo la bd con los que has visto o leidos
                args.put("DOCUNUEVO", 0);
                // Marks the row read using the _id read from the cursor, which was queried before
                // this update.
                getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                                                          args,
                                                          "_id=?", new String[]{cursor.getString(cursor.getColumnIndexOrThrow("_id"))});

                // Comes from the cursor fetched before the update, so it logs the value the row
                // had before being marked read.
                String auxNew = cursor.getString(cursor.getColumnIndexOrThrow("DOCUNUEVO"));
                Log.d(TAG, "onListItemClick auxNew = " + auxNew);

                //Si existe el documento, buscamos su mime type y se prepara para abrirlo.
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("RUTADOCUMENTO"))) {

                    Uri uriPath = null;

                    Intent intentToOpenDocument = new Intent(Intent.ACTION_VIEW);

                    String pathStr = cursor.getString(cursor.getColumnIndexOrThrow("RUTADOCUMENTO"));
                    File doc_file  = new File(pathStr);

                    //existen documentos, eliminados en el servidor, que se mantienen en sqlite, y si se puede 
                    //intentar bajarse, se obtiene la ruta de la que fue insertado, pero no existe un archivo
                    //en esa ruta porque no fue descargado
                    if(doc_file.exists()) {
                        if (Build.VERSION.SDK_INT >= 24) {
                            uriPath = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".utils", doc_file);
                            intentToOpenDocument.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            uriPath = Uri.fromFile(doc_file);
                        }

                        Log.d(TAG, "path str to open file = " + pathStr);
                        // The extension is the text after the last dot, lower-cased;
                        // /docs/Plan.PDF gives pdf. With no dot, lastIndexOf is -1 and the whole
                        // lower-cased path is looked up.
                        String extension = pathStr.toLowerCase().substring(pathStr.toLowerCase().lastIndexOf('.') + 1);

                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        // Unknown extensions fall back to text/plain so an intent is still sent.
                        if (mimeType == null)
                            mimeType = "text/plain";

                        intentToOpenDocument.setDataAndType(uriPath, mimeType);
                        // When no app can view the type, a toast is shown and the exception is
                        // logged.
                        try {
                            startActivity(intentToOpenDocument);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(), getString(R.string.imposibleVerArchivo), Toast.LENGTH_LONG).show();
                            Log.i(TAG, e.getMessage());
                        }
                    }
                    else
                        downloadAgainDocuments(mIdClicked);

                }
                else {
                    //Preguntamos de que tipo es el objeto al que se llama
                    QueuedMessage.RoomType tipo =
                            QueuedMessage.RoomType.valueOf((String) getActivity().getIntent().getExtras().get(getActivity().getString(R.string.itemType)));

                    //Si no existe el documento, comprueba si puede descargarlo. se controla dentro del sevicio.
                    DocumentUtils.downloadSingleFile(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                            Long.parseLong(mEntityId.getLastPathSegment()),
                            cursor.getString(cursor.getColumnIndexOrThrow("RUTAREMOTA")),
                            cursor.getString(cursor.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO")),
                            getActivity(),
                            tipo,
                            true,
                            (ProgressBar) mViewClicked.findViewById(R.id.progressBarUpload));

                }
            }

            cursor.close();
        }

        // Unchecks the tapped row so a plain tap does not leave it checked in the ListView.
        getListView().setItemChecked(mPositionClicked, false);
    }

    /**
     * Resets a document whose local file is missing. Clearing RUTADOCUMENTO makes the next tap
     * take the download branch, and the row stays listed only while RUTAREMOTA is set.
     */
    private void downloadAgainDocuments(long idDoc){
        String filter       = "DOCUMENTOS_MULTIMEDIA._id = " + idDoc;
        ContentValues args  = new ContentValues();

        args.putNull("RUTADOCUMENTO");
        args.put("DOCUNUEVO", 0);

        getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, args, filter, null);
    }

    /**
     * Mark-all-read runs at once; attaching a file first goes through the storage permission check
     * under FAB_UPDATE.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case R.id.ablist_documents_leidos:
                DocumentosLeidosyVistos();
                break;
            case R.id.attach_file:
                requestDiskAccessPermission(FAB_UPDATE);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Resumes the action named by requestCode when the first result, for the write permission, is
     * granted. An empty result, which the system gives for a cancelled request, or a refusal shows
     * the no-permissions dialog. The branches repeat those in requestDiskAccessPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case CONTEXT_DOWNLOAD:
                    downloadCheckedDocuments();
                    clearItemChecked();
                    break;
                case CONTEXT_UPDATE:
                    // A document with FLAGDIRTY above 0 asks for confirmation first. Otherwise the
                    // file picker opens with the id of the first checked row as the document to
                    // replace.
                    if(selectedDocumentIsDirty())
                        createConfirmReplaceDialog();
                    else {
                        Intent intent = new Intent(getActivity(), FileTransferHTTPActivity.class);
                        intent.putExtra(getActivity().getString(R.string.attach_multimedia_file), false);
                        intent.putExtra(getActivity().getString(R.string.attach_replace_document_id),
                                getListAdapter().getItemId(getListView().getCheckedItemPositions().keyAt(0)));
                        startActivityForResult(intent, SHARED_FILE);
                        clearItemChecked();
                    }
                    break;
                case CONTEXT_UPLOAD:
                    uploadCheckedDocuments();
                    clearItemChecked();
                    break;
                case FAB_UPDATE:
                    Intent intent = new Intent(getActivity(), FileTransferHTTPActivity.class);
                    intent.putExtra(getActivity().getString(R.string.attach_multimedia_file), false);
                    startActivityForResult(intent, SHARED_FILE);
                    break;
                case ONCLICK_DOWNLOAD:
                    downloadFromItemClick();
                    break;
                default:
                    break;
            }
        }
        else
            createNoPermissionsDialog();
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE but requests it together with READ_EXTERNAL_STORAGE,
     * passing option as the request code. When the permission is already granted, the action runs
     * here directly.
     */
    private void requestDiskAccessPermission(int option){
        if (ContextCompat.checkSelfPermission(getActivity(),
                                              "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED) {
            mShowingPermissionsDialog = true;
            ActivityCompat.requestPermissions(getActivity(),
                                              new String[] {"android.permission.WRITE_EXTERNAL_STORAGE",
                                                           "android.permission.READ_EXTERNAL_STORAGE"},
                                              option);
        } else {
            switch (option) {
                case CONTEXT_DOWNLOAD:
                    downloadCheckedDocuments();
                    clearItemChecked();
                    break;
                case CONTEXT_UPDATE:
                    // Update reads the first checked position, so it relies on the action mode
                    // still being open; onActionItemClicked keeps the mode open for this item.
                    if(selectedDocumentIsDirty())
                        createConfirmReplaceDialog();
                    else {
                        Intent intent = new Intent(getActivity(), FileTransferHTTPActivity.class);
                        intent.putExtra(getActivity().getString(R.string.attach_multimedia_file), false);
                        intent.putExtra(getActivity().getString(R.string.attach_replace_document_id),
                                getListAdapter().getItemId(getListView().getCheckedItemPositions().keyAt(0)));
                        startActivityForResult(intent, SHARED_FILE);
                        clearItemChecked();
                    }
                    break;
                case CONTEXT_UPLOAD:
                    uploadCheckedDocuments();
                    clearItemChecked();
                    break;
                case FAB_UPDATE:
                    Intent intent = new Intent(getActivity(), FileTransferHTTPActivity.class);
                    intent.putExtra(getActivity().getString(R.string.attach_multimedia_file), false);
                    startActivityForResult(intent, SHARED_FILE);
                    break;
                case ONCLICK_DOWNLOAD:
                    downloadFromItemClick();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns files picked in FileTransferHTTPActivity into document rows. A single file with a
     * REPLACE_ID overwrites that row; otherwise one row is inserted per file. Each row is marked
     * FLAGPENDIENTESUBIR and FLAGDIRTY and linked to the current activity or incidence and its
     * project.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult");
        if(requestCode == SHARED_FILE && resultCode == Activity.RESULT_OK) {
            // url and prev are read in parallel by index, so each local path has its preview value
            // at the same position.
            String[] url  = data.getStringArrayExtra(FileTransferHTTPActivity.URL_PATH);
            String[] prev = data.getStringArrayExtra("nombres.archivos");
            String documentId;

            // A replacement must keep the extension of the document it replaces, compared
            // case-insensitively. Replacing plan.pdf with plan.PDF is accepted; replacing it with
            // plan.docx shows a toast and writes nothing. A stored path without a dot skips the
            // check.
            if(url.length == 1 && data.getLongExtra(FileTransferHTTPActivity.REPLACE_ID, -1) != -1) {
                String pathFile = documentPathFromId(data.getLongExtra(FileTransferHTTPActivity.REPLACE_ID, -1));
                String[] documentExtension = pathFile.split("\\.");
                String[] selectededExtension = url[0].split("\\.");
                if(pathFile.contains(".") &&
                   !documentExtension[documentExtension.length-1].equalsIgnoreCase(selectededExtension[selectededExtension.length-1])){
                    Toast.makeText(getActivity(), R.string.different_extension_doc, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            for(int i=0; i< url.length; i++){
                // Stays 0 when the entity has no PROYECTO.
                int projectId = 0;
                ContentValues chatArgs = new ContentValues();
                // Every new or replaced row is written as offline, authored by the current user,
                // already read, non-multimedia and dirty. Its RUTADOCUMENTO is what lets the
                // loader's selection list it.
                chatArgs.put("FLAGDOCUMENTOOFFLINE", 1);
                chatArgs.put("RUTADOCUMENTO", url[i]);
                chatArgs.put("RUTAPREVIEWDOCUMENTO", prev[i]);
                chatArgs.put("FECHADOCUMENTO", DateFormat.getNow());
                chatArgs.put("FLAGPENDIENTESUBIR", 1);
                chatArgs.put("AUTORDOCUMENTO", UtilUsuario.getIDUsuario(getActivity()));
                chatArgs.put("DOCUNUEVO", 0);
                chatArgs.put("MULTIMEDIA", 0);
                chatArgs.put("FLAGDIRTY", 1);


                switch (chatType) {
                    case ACTIVITY:
                        chatArgs.put("CODACTIVIDADASOCIADA", mEntityId.getLastPathSegment());
                        // The source activity id is stored as well when DBActivity finds one.
                        long sourceActivityId = DBActivity.lookupSourceActivity(getActivity().getContentResolver(), Long.parseLong(mEntityId.getLastPathSegment()));
                        if(DBActivity.ACTIVITY_NOT_FOUND != sourceActivityId)
                            chatArgs.put("CODACTIVIDADASOCIADASOURCE", sourceActivityId);

                        //Cojo el ID del proyecto para el que se envía el documento
                        Cursor actCursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
                                                                                        new String[]{ "PROYECTO" },
                                                                                        "_id=?",
                                                                                        new String[]{ mEntityId.getLastPathSegment() },
                                                                                        null);
                        if(actCursor != null && actCursor.moveToFirst() && !actCursor.isNull(actCursor.getColumnIndexOrThrow("PROYECTO")))
                            projectId = actCursor.getInt(actCursor.getColumnIndexOrThrow("PROYECTO"));

                        if(actCursor != null)
                            actCursor.close();
                        break;
                    case INCIDENCE:
                        chatArgs.put("CODINCIDENCIAASOCIADA", mEntityId.getLastPathSegment());

                        // A local id that is not a number only loses the source link; the row is
                        // still written.
                        try{
                            Long entityIncidenceId = Long.parseLong(mEntityId.getLastPathSegment());
                            long sourceIncidenceId = DBIncidence.lookupSourceIncident(getActivity().getContentResolver(), entityIncidenceId);
                            if(DBIncidence.INCIDENT_NOT_FOUND != sourceIncidenceId)
                                chatArgs.put("CODINCIDENCIAASOCIADASOURCE", sourceIncidenceId);
                        }catch(NumberFormatException e){
                            Log.d(TAG, "onActivityResult: No se puede convertir el id local de la incidencia");
                        }

                        Cursor incCursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
                                                                                    new String[]{ "PROYECTO" },
                                                                                    "_id=?",
                                                                                    new String[]{ mEntityId.getLastPathSegment() },
                                                                                    null);

                        if(incCursor != null && incCursor.moveToFirst() && !incCursor.isNull(incCursor.getColumnIndexOrThrow("PROYECTO")))
                            projectId = incCursor.getInt(incCursor.getColumnIndexOrThrow("PROYECTO"));

                        if(incCursor != null)
                            incCursor.close();
                        break;
                }

                //Si he compartido un documento para reemplazar el actual debo de hacer un update de la bd
                if(url.length == 1 && data.getLongExtra(FileTransferHTTPActivity.REPLACE_ID, -1) != -1) {
                    documentId = String.valueOf(data.getLongExtra(FileTransferHTTPActivity.REPLACE_ID, -1));
                    String filter = "_id = ?";
                    String selectionArgs[] = {documentId};
                    //Actualizo el archivo compartido sobre el que se habia pleado el reemplazar para que se suba sobre ese el nuevo archivo
                    getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, chatArgs, filter, selectionArgs);
                }
                else //Compartimiento normal de un solo archivo o varios
                    documentId = getActivity().getContentResolver()
                                              .insert(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, chatArgs)
                                              .getLastPathSegment();

                // A null id ends the whole method, so later files in the array are not processed.
                if (null == documentId) {
                    Log.v(TAG, "ID A NULO");
                    return;
                }

                SharedPreferences sharedPref        = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Connection preference: 1 allows uploading on any connection, 0 only over Wi-Fi.
                // Any other value, or no connection, leaves the row pending upload.
                String do_sync_document             = sharedPref.getString("connection_document_key", "1");
                ConnectionDetector cd               = new ConnectionDetector(getActivity());
                boolean isConnectedByWifi           = cd.isConnectedByWifi();
                boolean isConnecting                = cd.isConnectingToInternet();

                // Comprueba que su configuración acepte el tipo de conexión que está utilizando.
                // (Datos/wifi)
                if(isConnecting &&
                   (do_sync_document.equals("1") ||
                    (do_sync_document.equals("0") && isConnectedByWifi))){

                    // The new row may not be in the adapter yet because the loader has not
                    // reloaded. In that case pos is -1 and the upload runs without a progress bar.
                    int pos = getPositionFromRowId(mAdapter, Long.parseLong(documentId), 0, mAdapter.getCount());
                    ProgressBar progressBar = null;
                    View rowView = pos != -1 ? rowAt(pos) : null;
                    if(rowView != null)
                        progressBar = rowView.findViewById(R.id.progressBarUpload);

                    Log.d(TAG, "list_pos = " + (pos) + " getListView() = " + getListView() + " mAdapter.getCount() = " + mAdapter.getCount());

                    // A null path shows the upload error dialog. Only a single picked file is
                    // uploaded from here.
                    if(url[i] == null)
                        createUploadingErrorDialog();
                    else
                        if (url.length == 1) {
                            DocumentUtils.uploadSingleFile(documentId,
                                                           url[i],
                                                           getActivity(),
                                                           chatType,
                                                           Long.parseLong(mEntityId.getLastPathSegment()),
                                                           progressBar,
                                                           projectId);
                        }

                }
            }

            // With several files, none was uploaded inside the loop, so uploadPendingFiles pushes
            // all pending rows afterwards. This call is made whatever the connection preference
            // says, and any exception it throws is only printed.
            if(url.length > 1){
                //Fuerzo la subida de los archivos pendientes.
                try {
                    DocumentUtils.uploadPendingFiles(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The on-screen row of an adapter position, past the list's header, or null when the row is
     * scrolled out of view.
     */
    private View rowAt(int adapterPosition) {
        // For example, with one header and first visible position 3, adapter position 5 maps to
        // child 3. A row outside the visible range gives an index outside the children, and
        // getChildAt returns null for it.
        return getListView().getChildAt(adapterPosition + getListView().getHeaderViewsCount() - getListView().getFirstVisiblePosition());
    }

    /**
     * Position of rowId among adapter positions low to high, or -1. The list is ordered by date,
     * not by id, so every position is checked.
     */
    public int getPositionFromRowId (ListAdapter adapter, long rowId, int low, int high) {
        // low is inclusive and high exclusive; onActivityResult scans from 0 to getCount().
        for (int pos = low; pos < high; pos++)
            if (adapter.getItemId(pos) == rowId)
                return pos;
        return -1;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Dismisses the dialogs this fragment holds so their windows do not outlive it. The
     * no-permissions dialog is dismissed only when it is showing and no system request is flagged
     * as pending; otherwise only its flag is reset.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mMarkedConfirmDeleteDocumentDialog != null){
            mMarkedConfirmDeleteDocumentDialog.dismiss();
            mMarkedConfirmDeleteDocumentDialog = null;
        }
        if(mErrorUploadingDialog != null){
            mErrorUploadingDialog.dismiss();
            mErrorUploadingDialog = null;
        }

        if(!mShowingPermissionsDialog && mShowingNoPermissionsDialog) {
            if (mNoPermissionsDialog != null) {
                mNoPermissionsDialog.dismiss();
                mNoPermissionsDialog = null;
            }
        }
        else
            mShowingNoPermissionsDialog = false;
    }

    /**
     * Selection callback handed to the adapter in onCreate. As a field initializer, it already
     * exists when that call runs.
     */
    public ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu_documents, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Mention and update work on a single document, so they are shown for exactly one
            // checked row and hidden for more. With none checked, their visibility is left as it
            // was.
            MenuItem menuMention = menu.findItem(R.id.mention_document);
            MenuItem menuUpdate = menu.findItem(R.id.update_document);

            if(mAdapter != null && mAdapter.getCheckedItems().size() == 1){
                menuMention.setVisible(true);
                menuUpdate.setVisible(true);
            }
            else{
                if(mAdapter != null && mAdapter.getCheckedItems().size() > 1){
                    menuMention.setVisible(false);
                    menuUpdate.setVisible(false);
                }
            }

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Download, upload and mark-read finish the mode right after starting; with permission
            // already held, the work runs inside requestDiskAccessPermission before finish()
            // clears the selection. Update, delete, mention and tag leave the mode open because
            // their dialogs read the checked rows later.
            switch (item.getItemId()) {
                case R.id.update_document:
                    requestDiskAccessPermission(CONTEXT_UPDATE);
                    break;
                case R.id.download_document:
                    requestDiskAccessPermission(CONTEXT_DOWNLOAD);
                    mode.finish();
                    break;
                case R.id.upload_document:
                    requestDiskAccessPermission(CONTEXT_UPLOAD);
                    mode.finish();
                    break;
                case R.id.delete_document:
                    createDeleteDocumentDialog();
                    break;
                case R.id.ablist_documents_leidos:
                    leidosCheckedDocuments();
                    mode.finish();
                    break;
                case R.id.mention_document:
                    createMentionsDialog(mode);
                    break;
                case R.id.document_tag:
                    createTagsDialog();
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the selection also closes every dialog that works on it, so no dialog acts on
            // rows that are no longer checked.
            mAdapter.cleanSelectedItems();
            if(mShowConfirmDeleteDocumentDialog){
                if(mMarkedConfirmDeleteDocumentDialog != null){
                    mMarkedConfirmDeleteDocumentDialog.dismiss();
                    mMarkedConfirmDeleteDocumentDialog = null;
                }
                mShowConfirmDeleteDocumentDialog = false;
            }
            if(mShowingMentionsDialog){
                if(mMentionsDialog != null){
                    mMentionsDialog.dismiss();
                    mMentionsDialog = null;
                }
                mShowingMentionsDialog = false;
            }
            if(mShowingQuickFilterDialog){
                if(mQuickFilterDialog != null){
                    mQuickFilterDialog.dismiss();
                    mQuickFilterDialog = null;
                }
                mShowingQuickFilterDialog = false;
            }
            if(mShowingReplaceDialog){
                if(mReplaceDialog != null){
                    mReplaceDialog.dismiss();
                    mReplaceDialog = null;
                }
                mShowingReplaceDialog = false;
            }
            if(mShowingTagsDialog){
                if(mTagsDialog != null){
                    mTagsDialog.dismiss();
                    mTagsDialog = null;
                }
                mShowingTagsDialog = false;
            }
            // Clears the ListView's own checked positions as well, and lays the rows out again so
            // they redraw unchecked.
            getListView().clearChoices();
            getListView().requestLayout();
        }
    };

    // The method that returns the number of documents.
    // You can do this in your Loader but you have to create another Projection
    private int getAllDocumentCount(){
        // Counts every non-deleted document of the entity, without the path, MULTIMEDIA or mention
        // conditions the loader uses. The count therefore follows rows added to or soft-deleted
        // from the entity.
        String[] projection = new String[] {
                "DOCUMENTOS_MULTIMEDIA._id",
        };
        String selection = "DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0";
        if(chatType == QueuedMessage.RoomType.ACTIVITY) {
            selection += " AND " + "CODACTIVIDADASOCIADA" +
                         " = " + mEntityId.getLastPathSegment();
        }else if(chatType == QueuedMessage.RoomType.INCIDENCE)
            selection += " AND " + "CODINCIDENCIAASOCIADA" +
                         " = " + mEntityId.getLastPathSegment();

        ContentResolver cr = getActivity().getContentResolver();
        Uri uri = EPCTrackerContentProvider.CONTENT_URI_DOCUMENT;
        Cursor cursor = cr.query(uri, projection ,selection ,null,null);

        int size = 0;
        if (cursor != null) {
            // moveToFirst fails on an empty result, leaving size at 0; otherwise the cursor's row
            // count is the total.
            if(cursor.moveToFirst())
                size = cursor.getCount(); //Total
            cursor.close();
        }

        return size;
    }

    /**
     * Reacts to document changes on the UI thread. When the count differs from total_bd_doc, it
     * resets the adapter's first view and clears firstLoaded so the list does not jump back. It
     * restarts the loader only if none is registered.
     */
    private class DocumentObserver extends ContentObserver{
        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public DocumentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange: DocumentObserver " + selfChange + " uri = " + uri);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Checked again inside the runnable, because the fragment may have been
                    // detached by the time it runs.
                    if(getActivity() != null){
                        int new_total_doc = getAllDocumentCount();
                        if(new_total_doc != total_bd_doc){
                            total_bd_doc = new_total_doc;
                            mAdapter.resetFirstView();
                            firstLoaded = false;
                        }

                        Loader<Cursor> loaderDocuments = getActivity().getSupportLoaderManager().getLoader(EnumLoaderType.LOADER_DOCUMENTS_FRAGMENT.ordinal());
                        if (loaderDocuments == null) {
                            getActivity().getSupportLoaderManager().restartLoader(EnumLoaderType.LOADER_DOCUMENTS_FRAGMENT.ordinal(), null, DocumentsFragment.this);
                        }
                    }

                }
            });

            super.onChange(selfChange);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes reported by this observer itself are not delivered back to it.
            return false;
        }
    }

    /**
     * Marks every non-deleted document of the current activity or incidence as read, then restarts
     * the loader so the list shows the new flags.
     */
    private void DocumentosLeidosyVistos(){
        ContentValues chatArgs  = new ContentValues();
        String filter           = null;

        // Actualiza a leídos todos los mensajes
        chatArgs.put("DOCUNUEVO", 0);
        if(chatType == QueuedMessage.RoomType.ACTIVITY)
            filter = "CODACTIVIDADASOCIADA = ? AND DOCUBORRADO = ? ";
        else
            if(chatType == QueuedMessage.RoomType.INCIDENCE)
                filter = "CODINCIDENCIAASOCIADA = ? AND DOCUBORRADO = ? ";
            else
                Log.d(TAG, "No est\ufffd disponible para otro tipo que no sea actividad ni incidencia");

        // The two arguments fill the two placeholders: the entity id, and 0 for DOCUBORRADO.
        String where_args[] = { mEntityId.getLastPathSegment(), "0" };

        getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                                                  chatArgs,
                                                  filter,
                                                  where_args);
        getActivity().getSupportLoaderManager().restartLoader(EnumLoaderType.LOADER_DOCUMENTS_FRAGMENT.ordinal(), null, DocumentsFragment.this);

        Toast.makeText(getActivity(), R.string.leidos_documents_msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * OK cancels the dialog, so the cancel listener also runs; either way the showing flag ends up
     * false.
     */
    private void createUploadingErrorDialog(){
        mShowingErrorUploadingDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.error_uploading_dialog_title));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mShowingErrorUploadingDialog = false;
                dialog.cancel();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mShowingErrorUploadingDialog = false;
            }
        });

        mErrorUploadingDialog = builder.create();
        mErrorUploadingDialog.setCanceledOnTouchOutside(true);
        mErrorUploadingDialog.show();
    }

    /**
     * Offers one checkbox bound to mFilterMention, which changes the field at once. The list is
     * queried again when the dialog is cancelled, which happens both through the OK button and
     * through a tap outside.
     */
    private void createQuickFilterDialog(){
        mShowingQuickFilterDialog = true;

        String filterArray[] = new String[1];
        boolean checkboxesState[] = new boolean[]{ mFilterMention };
        filterArray[0] = getActivity().getString(R.string.quick_filter_mention);

        mQuickFilterDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.quick_filter_dialog_title))
                .setMultiChoiceItems( filterArray, checkboxesState, new DialogInterface.OnMultiChoiceClickListener(){

                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        mFilterMention = b;

                    }})
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mQuickFilterDialog.cancel();
                        mShowingQuickFilterDialog = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Restarting makes onCreateLoader rebuild the selection with the new
                        // mFilterMention.
                        getActivity().getSupportLoaderManager().restartLoader(EnumLoaderType.LOADER_DOCUMENTS_FRAGMENT.ordinal(), null, DocumentsFragment.this);
                        // An open selection is ended because its positions may no longer match the
                        // filtered rows.
                        if(mAdapter.getActionMode() != null) {
                            mAdapter.getActionMode().finish();
                            clearItemChecked();
                            mShowingQuickFilterDialog = false;
                        }
                    }
                })
                .create();

        mQuickFilterDialog.setCanceledOnTouchOutside(true);
        mQuickFilterDialog.show();
    }

    /**
     * Builds the mentions dialog for the first checked document, with one checkbox per participant
     * of the entity, pre-checked for users already mentioned. OK passes the before and after
     * states to mentionUsers, and both buttons end the selection.
     */
    public void createMentionsDialog(final ActionMode mode){
        // Construyo la lista de usuarios participantes en este momento.
        Map<Long, String> participantsIdName;

        if(chatType == QueuedMessage.RoomType.ACTIVITY)
            participantsIdName = DBParticipantsActivity.getParticipantsIdAndName(getActivity(), Long.valueOf(mEntityId.getLastPathSegment()));
        else
            participantsIdName = DBParticipantsIncidence.getParticipantsIdAndName(getActivity(), Long.valueOf(mEntityId.getLastPathSegment()));

        // Me genero la lista de usuarios mencionados en el documento.
        mMentionedPartId = DBMentionedDocuments.getMentionedUsersByDocument(getActivity(), chatType, mAdapter.getCheckedItems().get(0));

        // Inicializo el array de estados iniciales de menciones.
        int count = 0;
        // All arrays are filled in the map's key-set order, so index i refers to the same
        // participant in each. For example, participants {3, 8} with 8 already mentioned give
        // initial states [false, true].
        mParticipantsId.clear();
        mParticipantsName = new String[participantsIdName.size()];
        mInitialMentioning = new boolean[participantsIdName.size()];
        mFinalMentioning = new boolean[participantsIdName.size()];
        for(Long value : participantsIdName.keySet()){
            mParticipantsId.add(value);
            mParticipantsName[count] = participantsIdName.get(value);
            mInitialMentioning[count] = mMentionedPartId.contains(value);
            mFinalMentioning[count++] = mMentionedPartId.contains(value);
        }
        mShowingMentionsDialog = true;
        // The dialog gets a copy, so toggling boxes leaves mInitialMentioning as the baseline.
        mDialogMentioning = Arrays.copyOf(mInitialMentioning, mInitialMentioning.length);
        final Map<Long, String> participantIdAndNameMap = participantsIdName;
        mMentionsDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.mention_user))
                .setMultiChoiceItems( mParticipantsName, mDialogMentioning, new DialogInterface.OnMultiChoiceClickListener(){

                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        mFinalMentioning[i] = b;
                    }
                })
                .setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // mentionUsers walks the key set of the same map, so its indices line up
                        // with these arrays as long as the map is not changed.
                        mentionUsers(participantIdAndNameMap, mInitialMentioning, mFinalMentioning);
                        mInitialMentioning = null;
                        mParticipantsName = null;
                        mDialogMentioning = null;
                        mParticipantsId.clear();
                        mShowingMentionsDialog = false;
                        mode.finish();
                        clearItemChecked();
                    }
                })
                .setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mInitialMentioning = null;
                        mParticipantsName = null;
                        mDialogMentioning = null;
                        mParticipantsId.clear();
                        mShowingMentionsDialog = false;
                        mode.finish();
                        clearItemChecked();
                    }
                })
                .create();

        mMentionsDialog.setCanceledOnTouchOutside(true);
        mMentionsDialog.show();
    }

    /**
     * Lets the user pick one project tag, or none, for the checked documents. When a single
     * document is checked, its current tag is pre-selected.
     */
    public void createTagsDialog() {
        if(getActivity() == null)
            return;
        String[]        tag_names = null;
        List<String>    tag_name_list = new ArrayList<>();
        List<Long>      tag_ids = new ArrayList<>();
        List<Long>      local_doc_ids;
        int             selected_tag = 0;

        //Nombres visibles y ID de las etiquetas.
        local_doc_ids = mAdapter.getCheckedItems();
        // Index 0 is always the no-tag entry with id -1, which applyTagChange turns into a null
        // ETIQUETADOCUMENTO.
        tag_name_list.add(getString(R.string.no_tag));
        tag_ids.add(-1l);


        //Primero comprobamos el proyecto al que pertenece la actividad o incidencia.
        int actualProject;
        // Tags are limited to the project of the current activity or incidence.
        if(chatType ==  QueuedMessage.RoomType.ACTIVITY )
            actualProject = DBActivity.projectByActId(getActivity().getContentResolver(), Long.valueOf(mEntityId.getLastPathSegment()));
        else
            actualProject = DBIncidence.projectByIncId(getActivity().getContentResolver(), Long.valueOf(mEntityId.getLastPathSegment()));

        //Consultamos las etiquetas del proyecto
        ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor = cr.query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_TAGS,
                                 new String[] {"NOMBREETIQUETA", "SOURCE_ID"},
                                 "PROYECTO = ? AND BORRADO = ?",
                                 new String[] {String.valueOf(actualProject), "0"},
                                 null );
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    // Skips a SOURCE_ID that is already listed, so each tag appears once even when
                    // several rows share it.
                    if(!tag_ids.contains(cursor.getLong(cursor.getColumnIndexOrThrow("SOURCE_ID")))){
                        tag_name_list.add(cursor.getString(cursor.getColumnIndexOrThrow("NOMBREETIQUETA")));
                        tag_ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("SOURCE_ID")));
                    }
                }while(cursor.moveToNext());
            }
            cursor.close();
        }

        // A list holding only the no-tag entry means the project has no tags, so a toast is shown
        // instead of the dialog.
        if(tag_name_list.size() == 1) {
            Toast toast = Toast.makeText(getActivity(),
                    getString(R.string.no_tags_available), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        //Si seleccioné un único documento, muestro su etiqueta como seleccionada.
        if(local_doc_ids.size() == 1){
            cr = getActivity().getContentResolver();
            cursor = cr.query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                              new String[] {"ETIQUETADOCUMENTO"},
                              "_id = ?",
                              new String[] {String.valueOf(local_doc_ids.get(0))},
                              null );
            if(cursor != null){
                if(cursor.moveToFirst()){
                    long selected_source_tagid = cursor.getLong(cursor.getColumnIndexOrThrow("ETIQUETADOCUMENTO"));
                    for(int x = 0; x < tag_ids.size(); x++){
                        // The List element is unboxed against the primitive, so values are
                        // compared rather than Long objects. With no match, the selection stays at
                        // 0, the no-tag entry.
                        if(tag_ids.get(x) == selected_source_tagid)
                            selected_tag = x;
                    }
                }
                cursor.close();
            }

        }

        tag_names = new String[tag_name_list.size()];
        int x = 0;
        for(String mit: tag_name_list)
            tag_names[x++] = mit;

        //Mostramos el diálogo
        mSelectedIndexTag = selected_tag;
        mShowingTagsDialog = true;
        mTagsDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.action_change_tag))
                .setSingleChoiceItems( tag_names, selected_tag, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        mSelectedIndexTag = item;
                    }
                })
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Maps the chosen index back to that tag's SOURCE_ID; for example, index 2
                        // gives the second tag read from the provider.
                        applyTagChange(local_doc_ids, tag_ids.get(mSelectedIndexTag));
                        mTagsDialog.cancel();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mTagsDialog.cancel();
                    }
                })
                .create();
        mTagsDialog.setCanceledOnTouchOutside(true);
        mTagsDialog.show();
    }

    /**
     * Writes the chosen tag to the checked documents the current user authored and flags them
     * dirty. It then requests both the activity and the incidence document sync.
     */
    private void applyTagChange(List<Long> local_doc_ids, long selected_source_tagid){
        List<Long>      validated_local_document_ids = new ArrayList<>();
        ContentValues   args = new ContentValues();

        if(selected_source_tagid == -1)
            args.putNull("ETIQUETADOCUMENTO");
        else
            args.put("ETIQUETADOCUMENTO", selected_source_tagid);

        args.put("FLAGDIRTY", 1);

        // Arrays.toString yields [4, 7]; swapping the brackets gives the SQL list (4, 7).
        String idSQL_inparams = Arrays.toString(local_doc_ids.toArray()).replace('[', '(').replace(']', ')');

        ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor = cr.query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                                 new String[] {"_id"},
                                 "AUTORDOCUMENTO = ? AND _id IN " + idSQL_inparams,
                                 new String[] {String.valueOf(UtilUsuario.getIDUsuario(getActivity()))},
                                 null );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do{
                    validated_local_document_ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                }while(cursor.moveToNext());
            }
            cursor.close();
        }

        // Fewer authored rows than requested ids means some documents belong to other users; those
        // are left unchanged and a toast says so.
        if(validated_local_document_ids.size() < local_doc_ids.size()) {
            Toast toast = Toast.makeText(getActivity(),
                    getString(R.string.cant_change_tag_owned_docs), Toast.LENGTH_LONG);
            toast.show();
        }

        if(validated_local_document_ids.size() == 0)
            return;

        idSQL_inparams = Arrays.toString(validated_local_document_ids.toArray()).replace('[', '(').replace(']', ')');
        getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                                                  args,
                                                  "_id IN " + idSQL_inparams,
                                                  null);

        EPCTrackerServiceHelper.getInstance(getActivity()).getActivityDocumentSync();
        EPCTrackerServiceHelper.getInstance(getActivity()).getIncidenceDocumentSync();
    }

    /**
     * Reads FLAGDIRTY of the document at the first checked position; any value above 0 makes the
     * update action ask for confirmation before replacing. A missing row counts as not dirty.
     */
    private boolean selectedDocumentIsDirty() {
        ListAdapter adapter = getListAdapter();
        boolean replace = false;
        SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
        // Relies on at least one checked position; keyAt(0) is the lowest position in the array.
        Long id = adapter.getItemId(checkedItems.keyAt(0));

        Cursor cursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, new String[]{"FLAGDIRTY"}, "_id = ?",
                                                                 new String[]{id.toString()}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int dirty = cursor.getInt(cursor.getColumnIndexOrThrow("FLAGDIRTY"));
                replace = dirty > 0;
            }
            cursor.close();
        }

        return replace;
    }

    /**
     * Confirms replacing a dirty document. Yes opens the file picker for the first checked row,
     * reading the selection at click time; the action mode is still open then because the update
     * item does not finish it.
     */
    private void createConfirmReplaceDialog(){
        mShowingReplaceDialog = true;

        mReplaceDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.confirm_replace_document_title))
                .setMessage(getString(R.string.confirm_replace_document_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        mShowingReplaceDialog = false;

                        Intent intent = new Intent(getActivity(), FileTransferHTTPActivity.class);
                        intent.putExtra(getActivity().getString(R.string.attach_multimedia_file), false);
                        intent.putExtra(getActivity().getString(R.string.attach_replace_document_id),
                                        getListAdapter().getItemId(getListView().getCheckedItemPositions().keyAt(0)));
                        startActivityForResult(intent, SHARED_FILE);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        mShowingReplaceDialog = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.cancel();
                        mShowingReplaceDialog = false;
                    }
                })
                .create();

        mReplaceDialog.setCanceledOnTouchOutside(true);
        mReplaceDialog.show();
    }

    /**
     * Applies the dialog's changes to MENCIONDOCUMENTOS for the first checked document. Newly
     * checked users get a new row, unless they had a deleted mention, which is revived instead.
     * Unchecked users have their mention marked BORRADO, and every changed row gets DIRTY 1.
     */
    private void mentionUsers(Map<Long, String> participantsIdName, boolean[] initial, boolean[] current){
        if(getActivity() == null)
            return;

        mDeletedMentionMentionedUsers.clear();
        mReMentionedUsers.clear();
        mMentionedUsers.clear();

        //Clasifico los participantes según el cambio hecho en su mención
        List<Long> usersIds = new ArrayList<>(participantsIdName.keySet());

        int i = 0;
        // Classifies users by comparing states at each index. For example, initial [true, false,
        // false] and current [false, true, false] put the first user in the removed list, the
        // second in the new or revived list, and leave the third out.
        for(Long rawUser : usersIds){
            if(initial[i] && !current[i])
                mDeletedMentionMentionedUsers.add(rawUser);
            else{
                if(!initial[i] && current[i]){
                    //Compruebo si fue una re-mención del usuario.
                    if(DBMentionedDocuments.isDeletedMentionedUser(getActivity(), chatType, mAdapter.getCheckedItems().get(0), rawUser))
                        mReMentionedUsers.add(rawUser);
                    else
                        mMentionedUsers.add(rawUser);
                }
            }

            i++;
        }

        String filter;
        // The filter picks the document link column for the room type; the document id fills its
        // placeholder in both updates below.
        if(chatType == QueuedMessage.RoomType.ACTIVITY)
            filter = "ACTIVIDAD_RELACIONADA = ?";
        else
            filter = "INCIDENCIA_RELACIONADA = ?";

        ContentValues args = new ContentValues();
        Long current_user = UtilUsuario.getIDUsuario(getActivity());
        //Inserto las nuevas menciones.
        for(Long rawUserId : mMentionedUsers){
            // Mentioning the current user also raises the local mention count of the activity or
            // incidence.
            if(rawUserId.equals(current_user)){
                if(chatType.equals(QueuedMessage.RoomType.ACTIVITY))
                    DBActivity.increaseLocalMention(getActivity().getContentResolver(), Long.valueOf(mEntityId.getLastPathSegment()));
                else
                    DBIncidence.increaseLocalMention(getActivity().getContentResolver(), Long.valueOf(mEntityId.getLastPathSegment()));
            }
            args.clear();
            args.put("USUARIO", rawUserId);
            args.put("DIRTY", 1);
            args.put("TIPO_MENCION", chatType.name());
            if(chatType == QueuedMessage.RoomType.ACTIVITY) {
                args.put("ACTIVIDAD_RELACIONADA", mAdapter.getCheckedItems().get(0));
                //Busco si tengo el id de origen del documento.
                long documentId = DBDocument.lookupSourceDocumentId(getActivity().getContentResolver(),
                                                                    mAdapter.getCheckedItems().get(0),
                                                                    DBDocument.DocumentEntity.ACTIVITY_DOCUMENT);

                // The source document id is stored only when DBDocument finds one.
                if(documentId != DBDocument.RAW_DOCUMENT_NOT_FOUND)
                    args.put("ACTIVIDAD_RELACIONADA_SOURCE", documentId);

            }
            else {
                args.put("INCIDENCIA_RELACIONADA", mAdapter.getCheckedItems().get(0));
                //Busco si tengo el id de origen del documento.
                long documentId = DBDocument.lookupSourceDocumentId(getActivity().getContentResolver(),
                                                                    mAdapter.getCheckedItems().get(0),
                                                                    DBDocument.DocumentEntity.INCIDENT_DOCUMENT);

                if(documentId != DBDocument.RAW_DOCUMENT_NOT_FOUND)
                    args.put("INCIDENCIA_RELACIONADA_SOURCE", documentId);
            }

            getActivity().getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS, args);
        }

        //Reactivo las menciones borradas anteriormente.
        if(mReMentionedUsers.size() > 0){
            if(mReMentionedUsers.contains(current_user)){
                if(chatType.equals(QueuedMessage.RoomType.ACTIVITY))
                    DBActivity.increaseLocalMention(getActivity().getContentResolver(), Long.valueOf(mEntityId.getLastPathSegment()));
                else
                    DBIncidence.increaseLocalMention(getActivity().getContentResolver(), Long.valueOf(mEntityId.getLastPathSegment()));
            }

            // IN list built from Arrays.toString with the brackets swapped, so [3, 8] becomes (3,
            // 8).
            String idSQL_inparams = Arrays.toString(mReMentionedUsers.toArray()).replace('[', '(').replace(']', ')');
            args.clear();
            args.put("BORRADO", 0);
            args.put("DIRTY", 1);
            getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS,
                                                      args,
                                                      filter + " AND USUARIO IN " + idSQL_inparams,
                                                      new String[] {mAdapter.getCheckedItems().get(0).toString()});
        }

        if(mDeletedMentionMentionedUsers.size() > 0){
            String idSQL_inparams = Arrays.toString(mDeletedMentionMentionedUsers.toArray()).replace('[', '(').replace(']', ')');
            args.clear();
            args.put("BORRADO", 1);
            args.put("DIRTY", 1);

            getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS,
                                                      args,
                                                      filter + " AND USUARIO IN " + idSQL_inparams,
                                                      new String[]{mAdapter.getCheckedItems().get(0).toString()});
        }

        // Restarts the loader because the mention filter depends on these rows, then asks the
        // server for mention updates.
        getActivity().getSupportLoaderManager().restartLoader(EnumLoaderType.LOADER_DOCUMENTS_FRAGMENT.ordinal(), null, DocumentsFragment.this);

        //Le pido al servidor que me actualice las menciones a documentos
        EPCTrackerServiceHelper.getInstance(getActivity()).getDocumentMentionsSync();
    }

    /**
     * Returns the local path when RUTADOCUMENTO is set, otherwise RUTAREMOTA, and an empty string
     * when no row matches. onActivityResult uses it only for the extension check.
     */
    private String documentPathFromId(long local_document_id){
        String pathFile = "";
        Cursor cursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                                                                 new String[]{ "RUTADOCUMENTO", "RUTAREMOTA" },
                                                                 "_id = ?",
                                                                 new String[]{ String.valueOf(local_document_id) },
                                                                 null);

        if(cursor != null){
            if(cursor.moveToFirst())
                pathFile = !cursor.isNull(cursor.getColumnIndexOrThrow("RUTADOCUMENTO")) ? cursor.getString(cursor.getColumnIndexOrThrow("RUTADOCUMENTO")) : cursor.getString(cursor.getColumnIndexOrThrow("RUTAREMOTA"));
            cursor.close();
        }

        return pathFile;
    }

    /**
     * Explains that storage access is missing; OK sends the user to this app's page in the system
     * settings. Both the OK button and the cancel listener clear the two permission flags.
     */
    private void createNoPermissionsDialog(){
        mShowingNoPermissionsDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.error_invalid_permissions_disk_access));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mShowingPermissionsDialog = false;
                mShowingNoPermissionsDialog = false;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mShowingNoPermissionsDialog = false;
                mShowingPermissionsDialog = false;
            }
        });

        mNoPermissionsDialog = builder.create();
        mNoPermissionsDialog.setCanceledOnTouchOutside(true);
        mNoPermissionsDialog.show();
    }

    /**
     * Restarts the document loader on any mention change, so the mention filter reflects the
     * current MENCIONDOCUMENTOS rows. Like DocumentObserver, it moves the work to the UI thread
     * and ignores its own notifications.
     */
    private class MentionObserver extends ContentObserver{
        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public MentionObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange: MentionObserver " + selfChange + " uri = " + uri);

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if(getActivity() != null)
                        getActivity().getSupportLoaderManager().restartLoader(EnumLoaderType.LOADER_DOCUMENTS_FRAGMENT.ordinal(), null, DocumentsFragment.this);
                }
            });
            super.onChange(selfChange);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }
    }
}
