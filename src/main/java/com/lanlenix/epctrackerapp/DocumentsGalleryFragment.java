/*
 * Shows, as a grid, the multimedia documents of one activity or incidence, whose local id is the
 * last path segment of the URI passed in the host intent. A CursorLoader over the document
 * provider feeds the grid. Grid clicks, the add button, menu items and contextual action-mode
 * items all go through requestDiskAccessPermission, which runs the action at once or asks for
 * storage permission and replays it in onRequestPermissionsResult under the same request code.
 * Files picked in FileTransferHTTPActivity return through onActivityResult, where they are
 * inserted as document rows and uploaded. Deletes, read marks and mention edits are written to the
 * provider, after which the loader is restarted directly or through the content observers;
 * selection, filter, scroll position and open dialogs survive recreation through the saved-state
 * bundle.
 */
package com.lanlenix.epctrackerapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.lanlenix.epctrackerapp.adapter.DocumentGalleryCursorAdapter;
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
 * Acts as its own LoaderCallbacks for the loader whose id is
 * EnumLoaderType.LOADER_GALLERY_FRAGMENT.ordinal(). Every init or restart in this class uses that
 * same id, so each of them rebuilds the one cursor behind the grid, using whatever chatType,
 * mEntityId and mFilterMention hold at that moment.
 */
@SuppressWarnings("deprecation")
public class DocumentsGalleryFragment extends Fragment implements IPagerFragment,
		LoaderManager.LoaderCallbacks<Cursor> {

	static final String URI_FILE_SHARED = "uri.del.ultimo.archivo.compartido";

	/**
	 * Request code for the FileTransferHTTPActivity started from the FAB_UPDATE branches;
	 * onActivityResult ignores results that carry any other code.
	 */
	static final int SHARED_FILE = 200;

	private static final String TAG = "DocGalleryFragment";

	/**
	 * Parsed in onCreate from the intent extra "vnd.android.cursor.item". Only its last path
	 * segment is used: it is appended into SQL selections and parsed with Long.parseLong in
	 * several places, so it has to be numeric text.
	 */
	private Uri mEntityId;
	/**
	 * Set in onCreate from the TYPE_CHAT extra. ACTIVITY or INCIDENCE chooses which entity column
	 * the queries, inserts and mention rows use; any other value leaves the loader query without
	 * an entity filter.
	 */
	private QueuedMessage.RoomType chatType;
	public static final String TYPE_CHAT = "tipo.de.chat.a.poner";

	private String mTitle;

	private GridView mGridView;
	private DocumentGalleryCursorAdapter mAdapter;
	private TextView mNoDocuTextView;

	/**
	 * Document ids restored from the saved state and handed to the adapter as its starting
	 * selection; clearItemChecked and setUserVisibleHint reset the field to null. mPosChecked
	 * holds the matching grid positions.
	 */
	long[] mChecked;
	int[] mPosChecked;

	/**
	 * Set by the grid click listener so that downloadFromItemClick can act on the click later,
	 * even when a permission request sits in between.
	 */
	private View mViewClicked;
	private int mPositionClicked;
	private long mIdClicked;

	private Dialog mMarkedConfirmDeleteDocumentDialog, mQuickFilterDialog,
			mErrorUploadingDialog;

	/**
	 * Restored in onActivityCreated from "first_position_gallery"; onLoadFinished scrolls there
	 * only while firstLoaded is still true.
	 */
	int mFirstPosition = 0;

	/**
	 * True from onCreate until the first user action that changes data (a click, delete, read mark
	 * or download) or a change in the document count seen by DocumentObserver. After that, new
	 * loads no longer scroll the grid back to mFirstPosition.
	 */
	private boolean firstLoaded = false;

	/**
	 * Both observers are registered in onCreate and unregistered in onDestroy, and each posts its
	 * reload to the UI thread.
	 */
	DocumentObserver mDocObserver = null;
	MentionObserver mMenObserver = null;

	/**
	 * True while the delete confirmation is open; onSaveInstanceState stores it so that
	 * onActivityCreated can reopen the dialog after recreation. The two flags below work the same
	 * way for their dialogs.
	 */
	private boolean mShowConfirmDeleteDocumentDialog = false;

	private boolean mShowingErrorUploadingDialog = false;

	private boolean mShowingQuickFilterDialog = false;

	// Para las menciones
	private Dialog mMentionsDialog;
	/**
	 * The three arrays are index-aligned with mParticipantsName and mParticipantsId, all built in
	 * one pass over the participants map in createMentionsDialog. mInitialMentioning keeps the
	 * state at opening, mFinalMentioning is changed by the item listener, and mDialogMentioning is
	 * the copy the AlertDialog draws its checks from.
	 */
	private boolean[] mDialogMentioning;
	private boolean[] mInitialMentioning;
	private boolean[] mFinalMentioning;
	private String[] mParticipantsName;
	/**
	 * mentionUsers refills the last three lists on every run, splitting each change into a fresh
	 * mention, a restored mention or a removed mention.
	 */
	private List<Long> mParticipantsId;
	private List<Long> mMentionedPartId;
	private List<Long> mMentionedUsers;
	private List<Long> mReMentionedUsers;
	private List<Long> mDeletedMentionMentionedUsers;
	/**
	 * When true, onCreateLoader adds a subquery that keeps only documents mentioning the current
	 * user. It is toggled in the quick filter dialog and survives recreation under
	 * active_mention_filter_activity.
	 */
	private boolean mFilterMention;
	private boolean mShowingMentionsDialog = false;
	/**
	 * Baseline for DocumentObserver: the number of rows getAllDocumentCount returns for this
	 * entity. That query is wider than the grid's, so this number can differ from the adapter's
	 * count.
	 */
	private int total_bd_doc;

	private Dialog mNoPermissionsDialog;
	private boolean mShowingNoPermissionsDialog = false;
	private boolean mShowingPermissionsDialog = false;
	/**
	 * Holds the forceCamera argument across a permission request, so the FAB_UPDATE branch of
	 * onRequestPermissionsResult knows whether to add the force_open_camera extra.
	 */
	private boolean mForceCamera = false;

	/**
	 * Registered in onCreate for the finished_sending_file action at priority 100, and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver mFinishedUploadingReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	};

	/**
	 * Handed to the adapter in onCreate. getActionMode and closeActionMode on the adapter are then
	 * used to finish this mode.
	 */
	public ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_menu_documents, menu);
			// The shared documents context menu also holds update and tag items; the gallery hides
			// both.
			menu.findItem(R.id.update_document).setVisible(false);
			menu.findItem(R.id.document_tag).setVisible(false);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			MenuItem mentionDocument;
			mentionDocument = menu.findItem(R.id.mention_document);

			// The mention item is shown only when exactly one document is checked, because
			// createMentionsDialog and mentionUsers only read getCheckedItems().get(0). With no
			// checked items the visibility is left as it was.
			if (mAdapter != null && mAdapter.getCheckedItems().size() == 1) {
				mentionDocument.setVisible(true);
			} else if (mAdapter != null && mAdapter.getCheckedItems().size() > 1) {
				mentionDocument.setVisible(false);
			}
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			// Only opens the confirmation; the dialog's OK button deletes and finishes the mode.
			case R.id.delete_document:
				createDeleteDocumentDialog();

				return true;

			case R.id.ablist_documents_leidos:
				leidosCheckedDocuments();
				return true;

			case R.id.download_document:
				// With permission already granted, requestDiskAccessPermission runs the download
				// and clears the selection itself; without it, the download is replayed in
				// onRequestPermissionsResult.
				requestDiskAccessPermission(DocumentsFragment.CONTEXT_DOWNLOAD, false);
				downloadCheckedDocuments();
				mode.finish();

				return true;

			case R.id.mention_document:
				createMentionsDialog(mode);
				return true;

			case R.id.upload_document:
				// The mode is finished only when permission is already held. Otherwise it stays
				// open, so the checked positions still exist when onRequestPermissionsResult calls
				// uploadCheckedDocuments.
				requestDiskAccessPermission(DocumentsFragment.CONTEXT_UPLOAD, false);
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED) {
					mode.finish();
				}

				return true;

			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

			// Ending the mode drops the adapter selection. The delete and mention dialogs are
			// dismissed too, because both act on checked items that no longer exist.
			mAdapter.cleanSelectedItems();

			if (mShowConfirmDeleteDocumentDialog) {
				if (mMarkedConfirmDeleteDocumentDialog != null) {
					mMarkedConfirmDeleteDocumentDialog.dismiss();
					mMarkedConfirmDeleteDocumentDialog = null;
				}
				mShowConfirmDeleteDocumentDialog = false;
			}
			
			if (mShowingMentionsDialog) {
				if(mMentionsDialog != null){
					mMentionsDialog.dismiss();
					mMentionsDialog = null;
				}
				mShowingMentionsDialog = false;
			}
			
			// The grid's own choice state is cleared as well, and the relayout redraws the cells
			// as unchecked.
			mGridView.clearChoices();
			mGridView.requestLayout();
		}
	};

	/**
	 * getCheckedItemPositions can also hold false entries for positions that were unchecked, so
	 * only entries with a true value are processed. The adapter position is turned into a child
	 * index by subtracting the first visible position: position 14 with 12 first visible gives
	 * child 2. A row scrolled out of view gives a null child, and the download then runs without a
	 * progress bar.
	 */
	private void downloadCheckedDocuments() {
		SparseBooleanArray pos = mGridView.getCheckedItemPositions();
		if (pos != null) {
			for (int i = 0; i < pos.size(); i++) {
				firstLoaded = false;
				if (pos.valueAt(i) == true) {
					Long documentID = mAdapter.getItemId(pos.keyAt(i));

					int positionClicked = pos.keyAt(i)
							- mGridView.getFirstVisiblePosition();
					View viewClicked = mGridView.getChildAt(positionClicked);
					ProgressBar pb = null;

					if (viewClicked != null)
						pb = (ProgressBar) viewClicked
								.findViewById(R.id.progressBarUpload);

					// Each document is read again by id to get RUTAREMOTA and
					// RUTAPREVIEWDOCUMENTO, which are passed on with the entity id and chatType.
					// The boolean argument is false here and true in downloadFromItemClick.
					Uri uri = ContentUris.withAppendedId(
							EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
							documentID);

					Cursor cursor = getActivity().getContentResolver().query(
							uri, null, null, null, null);

					if (cursor != null) {

						if (cursor.moveToFirst()) {

							String rutaremota = cursor.getString(cursor
									.getColumnIndexOrThrow("RUTAREMOTA"));
							String previewname = cursor.getString(cursor
									.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO"));

							DocumentUtils.downloadSingleFile(documentID, Long
									.parseLong(mEntityId.getLastPathSegment()),
									rutaremota, previewname, this.getActivity(),
									chatType, false, pb);

						}

						cursor.close();
					}
				}

			}
		}

	}

	/**
	 * Walks the checked positions the same way downloadCheckedDocuments does. A document whose
	 * RUTADOCUMENTO is null shows the error dialog and returns at once, so checked items after it
	 * are not processed.
	 */
	private void uploadCheckedDocuments() {
		SparseBooleanArray pos = mGridView.getCheckedItemPositions();
		if (pos != null) {
			for (int i = 0; i < pos.size(); i++) {
				firstLoaded = false;
				if (pos.valueAt(i) == true) {
					Long documentID = mAdapter.getItemId(pos.keyAt(i));

					int positionClicked = pos.keyAt(i)
							- mGridView.getFirstVisiblePosition();
					View viewClicked = mGridView.getChildAt(positionClicked);
					ProgressBar pb = null;

					if (viewClicked != null)
						pb = (ProgressBar) viewClicked
								.findViewById(R.id.progressBarUpload);

					Uri uri = ContentUris.withAppendedId(
							EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
							documentID);

					Cursor cursor = getActivity().getContentResolver().query(
							uri, null, null, null, null);

					if (cursor != null) {

						if (cursor.moveToFirst()) {

							String rutadocu = cursor.getString(cursor
									.getColumnIndexOrThrow("RUTADOCUMENTO"));

							if (rutadocu == null) {
								createUploadingErrorDialog();
								return;
							}

							// si no ha sido subido
							if (cursor.isNull(cursor
									.getColumnIndexOrThrow("RUTAREMOTA"))) {

								// The room type is read again from the TYPE_CHAT extra,
								// upper-cased with Locale.ROOT, instead of from chatType.
								QueuedMessage.RoomType temp = QueuedMessage.RoomType
										.valueOf(getActivity().getIntent()
												.getStringExtra(TYPE_CHAT)
												.toUpperCase(Locale.ROOT));

								switch (temp) {
								case ACTIVITY:
									// For an activity, the project is read from the activity row
									// named in CODACTIVIDADASOCIADA. The upload starts only when
									// PROYECTO is not null; otherwise the document is just logged
									// and skipped.
									String id = cursor
											.getString(cursor
													.getColumnIndexOrThrow("CODACTIVIDADASOCIADA"));
									Cursor cProject = getActivity()
											.getContentResolver()
											.query(
													EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
													new String[] { "PROYECTO" },
													"_id=?",
													new String[] { id }, null);
									if (cProject != null
											&& cProject.moveToFirst()
											&& !cProject
													.isNull(cProject
															.getColumnIndexOrThrow("PROYECTO"))) {
										DocumentUtils.uploadSingleFile(
												Long
														.toString(documentID),
												rutadocu,
												getActivity(),
												temp,
												Long.parseLong(mEntityId
														.getLastPathSegment()),
												pb,
												cProject.getInt(cProject
														.getColumnIndexOrThrow("PROYECTO")));
									} else {
										Log.d(TAG,
												"El ID del proyecto "
														+ "es nulo de esta actividad, ojo!!!!");
									}

									if (cProject != null) {
										cProject.close();
									}

									break;
								case INCIDENCE:
									// For an incidence, the project comes from the incidence row.
									// The entity id goes through DBIncidence.lookupRawIncident
									// before it is passed to uploadSingleFile, while the activity
									// branch passes the id as it stands.
									id = cursor
											.getString(cursor
													.getColumnIndexOrThrow("CODINCIDENCIAASOCIADA"));
									cProject = getActivity()
											.getContentResolver()
											.query(
													EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
													new String[] { "PROYECTO" },
													"_id=?",
													new String[] { id }, null);
									if (cProject != null
											&& cProject.moveToFirst()
											&& !cProject
													.isNull(cProject
															.getColumnIndexOrThrow("PROYECTO"))) {
										DocumentUtils
												.uploadSingleFile(
														Long.toString(documentID),
														rutadocu,
														getActivity(),
														temp,
														DBIncidence
																.lookupRawIncident(
																		getActivity()
																				.getContentResolver(),
																		Long.parseLong(mEntityId
																				.getLastPathSegment())),
														pb,
														cProject.getInt(cProject
																.getColumnIndexOrThrow("PROYECTO")));

									} else {
										Log.d(TAG,
												"Imposible transferir a "
														+ "una incidencia que no pertenece "
														+ "a un proyecto");
									}

									if (cProject != null) {
										cProject.close();
									}

									break;
								default:
									break;
								}
							}
						}

						cursor.close();
					}
				}

			}
		}

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		Log.v(TAG, "setUserVisibleHint");

		if (isVisible() && !isVisibleToUser) {
			if (mChecked != null) {
				mChecked = null;
			}

			mAdapter.closeActionMode();
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.v(TAG, "onCreateView");

		View v = inflater.inflate(R.layout.activity_documents_gallery_layout,
				container, false);

		mNoDocuTextView = v.findViewById(R.id.no_documents_text);

		mGridView = v.findViewById(R.id.grid_list);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Log.v(TAG, "onListItemClick");

				// Storing the click in the fields first lets the permission path run the click
				// later with the same view, position and id.
				firstLoaded = false;

				mViewClicked = v;
				mPositionClicked = position;
				mIdClicked = id;

				requestDiskAccessPermission(DocumentsFragment.ONCLICK_DOWNLOAD, false);

			}

		});

		mGridView.setAdapter(mAdapter);

		ImageButton filterButton = v
				.findViewById(R.id.img_btn_filter_documents);
		filterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createQuickFilterDialog();
			}
		});

		ImageButton addDocButton = v.findViewById(R.id.doc_fab_image_button);
		addDocButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The add button asks for the camera to be forced; the attach_file menu item makes
				// the same request with false.
				requestDiskAccessPermission(DocumentsFragment.FAB_UPDATE, true);
			}
		});

		return v;
	}

	/**
	 * Reads the clicked row again and sets DOCUNUEVO to 0 before choosing one of three outcomes.
	 * If RUTADOCUMENTO points to a file that exists, GalleryPagerActivity opens on this item. If
	 * the path is set but the file is gone, downloadAgainDocuments clears the path. If the path is
	 * null, the file is downloaded with the clicked cell's progress bar.
	 */
	private void downloadFromItemClick() {
		Uri uri = ContentUris.withAppendedId(
				EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, mIdClicked);

		Cursor cursor = getActivity().getContentResolver().query(uri, null,
				null, null, null);

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				ContentValues values = new ContentValues();

				// The update uses the row's own _id and happens whichever branch runs below.
				values.put("DOCUNUEVO", 0);
				getActivity().getContentResolver().update(
						EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, values,
						"_id=?",
						new String[] { cursor.getString(cursor
								.getColumnIndexOrThrow("_id")) });

				if (!cursor.isNull(cursor
						.getColumnIndexOrThrow("RUTADOCUMENTO"))) {

					String path = cursor.getString(cursor
							.getColumnIndexOrThrow("RUTADOCUMENTO"));
					File file = new File(path);

					if (file.exists()) {

						// GalleryPagerActivity gets the entity id, the room type copied from the
						// itemType extra and the clicked document id.
						Intent i = new Intent(getActivity(),
								GalleryPagerActivity.class);
						i
								.putExtra(
										getString(R.string.entity_id),
										Long
												.valueOf(mEntityId
														.getLastPathSegment()));
						i
								.putExtra(
										getString(R.string.roomType),
										(String) getActivity().getIntent()
												.getExtras()
												.get(
														getString(R.string.itemType)));

						i.putExtra(getString(R.string.item_selected),
								mIdClicked);

						startActivity(i);

					} else { // BAJAR
						// This only rewrites the row; it starts no transfer itself. A later click
						// on the same item then finds RUTADOCUMENTO null and takes the download
						// branch below.
						downloadAgainDocuments(mIdClicked);
					}

				} else { // BAJAR

					// Download the item

					QueuedMessage.RoomType temp = QueuedMessage.RoomType
							.valueOf((String) getActivity().getIntent()
									.getExtras().get(
											getString(R.string.itemType)));
					DocumentUtils.downloadSingleFile(cursor.getLong(cursor
							.getColumnIndexOrThrow("_id")), Long
							.parseLong(mEntityId.getLastPathSegment()), cursor
							.getString(cursor
									.getColumnIndexOrThrow("RUTAREMOTA")),
							cursor
									.getString(cursor
											.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO")),
							this.getActivity(), temp, true,
							(ProgressBar) mViewClicked
									.findViewById(R.id.progress_bar_docs));

				}
			}

			cursor.close();
		}

		// Unchecks the clicked cell so a plain click does not leave it selected.
		mGridView.setItemChecked(mPositionClicked, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Stays true until the first data-changing action, so only the loads that come before it
		// restore the saved scroll position.
		firstLoaded = true;

		// The text view only exists after onCreateView; onLoadFinished checks for null in case a
		// load finishes first.
		mNoDocuTextView = null;

		// chatType and mEntityId must be set before the loader starts, because onCreateLoader
		// reads both. The same holds for mFilterMention, which is restored just below.
		Bundle data = this.getActivity().getIntent().getExtras();

		chatType = QueuedMessage.RoomType.valueOf(data
				.getString(TYPE_CHAT));
		mEntityId = Uri.parse((String) data
				.get("vnd.android.cursor.item"));

		if (savedInstanceState != null) {
			mFilterMention = savedInstanceState.getBoolean(
					getString(R.string.active_mention_filter_activity), false);
		}

		Loader<Cursor> loader = getActivity().getSupportLoaderManager()
				.getLoader(EnumLoaderType.LOADER_GALLERY_FRAGMENT.ordinal());

		// After recreation a loader with this id can already exist; restarting it rebuilds the
		// query from this instance's fields and attaches this instance as the callbacks. A first
		// start uses initLoader.
		if (loader == null) {
			getActivity().getSupportLoaderManager().initLoader(
					EnumLoaderType.LOADER_GALLERY_FRAGMENT.ordinal(), null,
					this);
		} else
			getActivity().getSupportLoaderManager().restartLoader(
					EnumLoaderType.LOADER_GALLERY_FRAGMENT.ordinal(), null,
					this);

		// The restored ids and positions go to the adapter's constructor, so the selection
		// survives recreation.
		ArrayList<Long> checked = new ArrayList<>();
		ArrayList<Integer> positionChecked = new ArrayList<>();

		if (savedInstanceState != null) {
			if (savedInstanceState
					.get(getString(R.string.documents_gallery_checked_items)) != null) {

				mChecked = savedInstanceState
						.getLongArray(this.getActivity().getString(
								R.string.documents_gallery_checked_items));
				if (mChecked != null) {
					for (long i : mChecked) {
						checked.add(i);
					}
				}

			}

			if (savedInstanceState.get("POS_CHECKED_ITEMS_GALLERY") != null) {

				mPosChecked = savedInstanceState
						.getIntArray("POS_CHECKED_ITEMS_GALLERY");

				if (mPosChecked != null) {

					for (Integer entero : mPosChecked) {
						positionChecked.add(entero);
					}
				}

			}

		}

		mAdapter = new DocumentGalleryCursorAdapter(checked, positionChecked,
				mActionModeCallback, this.getActivity(), null, UtilUsuario
						.getUsuario(getActivity()));

		// Taken before the observers are registered, so the first change is compared against the
		// count at start.
		total_bd_doc = getAllDocumentCount();

		mDocObserver = new DocumentObserver(null);
		mMenObserver = new MentionObserver(null);
		// With notifyForDescendants set to true, changes reported on per-document URIs below
		// CONTENT_URI_DOCUMENT reach the observer too. The same holds for the mention URI below.
		getActivity().getContentResolver().registerContentObserver(
				EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, true, mDocObserver);
		getActivity().getContentResolver().registerContentObserver(
				EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS, true, mMenObserver);

		// Created once and reused. createMentionsDialog replaces mMentionedPartId with the list
		// returned by DBMentionedDocuments.
		mParticipantsId = new ArrayList<Long>();
		mMentionedPartId = new ArrayList<Long>();
		mMentionedUsers = new ArrayList<Long>();
		mReMentionedUsers = new ArrayList<Long>();
		mDeletedMentionMentionedUsers = new ArrayList<Long>();

		IntentFilter filter = new IntentFilter();
		filter.addAction(getString(R.string.finished_sending_file));
		filter.setPriority(100);

		getActivity().registerReceiver(mFinishedUploadingReceiver, filter);

	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	/**
	 * Builds the selection as text: not deleted, with RUTAREMOTA or RUTADOCUMENTO present, tied to
	 * this entity, optionally mentioned, and multimedia, sorted newest FECHADOCUMENTO first. For
	 * ACTIVITY with entity 42 it reads: DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0 AND (RUTAREMOTA IS
	 * NOT NULL OR RUTADOCUMENTO IS NOT NULL) AND CODACTIVIDADASOCIADA = 42 AND
	 * DOCUMENTOS_MULTIMEDIA.MULTIMEDIA = '1'.
	 */
	@Override
	@NonNull
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.v(TAG, "onCreateLoader");

		String[] projection = new String[] { "DOCUMENTOS_MULTIMEDIA.FECHADOCUMENTO",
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
				"DOCUMENTOS_MULTIMEDIA.AUTORDOCUMENTO" };

		StringBuilder where = new StringBuilder();
		where.append("DOCUMENTOS_MULTIMEDIA").append(".").append(
				"DOCUBORRADO").append(" = 0");

		// Solo documentos con ruta remota o local
		where.append(" AND (").append("RUTAREMOTA").append(
				" IS NOT NULL ").append(" OR ")
				.append("RUTADOCUMENTO").append(" IS NOT NULL)");

		// The entity id is appended as literal text, not as a bound argument, which is why
		// mEntityId has to end in a numeric segment.
		if (chatType == QueuedMessage.RoomType.ACTIVITY) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append("CODACTIVIDADASOCIADA").append(" = ")
					.append(mEntityId.getLastPathSegment());
			// This correlated subquery keeps a document only if MENCIONDOCUMENTOS has a row with
			// ACTIVIDAD_RELACIONADA equal to the document's _id, USUARIO equal to the current user
			// id and BORRADO equal to '0'.
			if (mFilterMention) { // Si se tienen que buscar directamente las
									// menciones
				where
						.append(" AND ")
						.append("DOCUMENTOS_MULTIMEDIA")
						.append(".")
						.append("_id")
						.append(" IN ( SELECT ")
						.append("MENCIONDOCUMENTOS")
						.append(".")
						.append("ACTIVIDAD_RELACIONADA")
						.append(" FROM ")
						.append("MENCIONDOCUMENTOS")
						.append(" WHERE ")
						.append("MENCIONDOCUMENTOS")
						.append(".")
						.append("ACTIVIDAD_RELACIONADA")
						.append(" = ")
						.append("DOCUMENTOS_MULTIMEDIA")
						.append(".")
						.append("_id")
						.append(" AND ")
						.append("MENCIONDOCUMENTOS")
						.append(".")
						.append("USUARIO")
						.append(" = '")
						.append(UtilUsuario.getIDUsuario(getActivity()))
						.append("' ")
						.append(" AND ")
						.append("MENCIONDOCUMENTOS")
						.append(".")
						.append("BORRADO")
						.append(" = '0')");
			}
		} else if (chatType == QueuedMessage.RoomType.INCIDENCE) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append("CODINCIDENCIAASOCIADA" + " = ").append(
					mEntityId.getLastPathSegment());
			// The same mention subquery as in the activity branch, matched on
			// INCIDENCIA_RELACIONADA instead.
			if (mFilterMention) {
				where
						.append(" AND ")
						.append("DOCUMENTOS_MULTIMEDIA")
						.append(".")
						.append("_id")
						.append(" IN ( SELECT ")
						.append("MENCIONDOCUMENTOS")
						.append(".")
						.append("INCIDENCIA_RELACIONADA")
						.append(" FROM ")
						.append("MENCIONDOCUMENTOS")
						.append(" WHERE ")
						.append("MENCIONDOCUMENTOS")
						.append(".")
						.append("INCIDENCIA_RELACIONADA")
						.append(" = ")
						.append("DOCUMENTOS_MULTIMEDIA")
						.append(".")
						.append("_id")
						.append(" AND ")
						.append("MENCIONDOCUMENTOS")
						.append(".")
						.append("USUARIO")
						.append(" = '")
						.append(UtilUsuario.getIDUsuario(this.getActivity()))
						.append("' ")
						.append(" AND ")
						.append("MENCIONDOCUMENTOS")
						.append(".")
						.append("BORRADO")
						.append(" = '0')");
			}
		}

		// Solo documentos multimedia
		where.append(" AND ").append("DOCUMENTOS_MULTIMEDIA").append(".")
				.append("MULTIMEDIA").append(" = '1'");

		// Columns are prefixed with the table name, so they match the names the provider returns
		// for DOCUMENTOS_MULTIMEDIA rows.
		return new CursorLoader(getActivity(),
				EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, projection,
				where.toString(), null, "DOCUMENTOS_MULTIMEDIA.FECHADOCUMENTO DESC ");

	}

	/**
	 * The new cursor replaces the adapter's cursor. The "no documents" text shows for a null or
	 * empty result, and the saved scroll position is applied only while the fragment is visible
	 * and firstLoaded is still true.
	 */
	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		Log.v(TAG, "onLoadFinished");

		if (mAdapter != null) {
			Cursor old = mAdapter.swapCursor(data);

			if (old != null) {
				if (!old.isClosed()) {
					old.close();
				}
			}
		}
		if (mNoDocuTextView != null) {

			if (data != null && data.getCount() != 0) {
				mNoDocuTextView.setVisibility(View.GONE);
			} else
				mNoDocuTextView.setVisibility(View.VISIBLE);
		}

		if (isVisible() && firstLoaded)
			mGridView.smoothScrollToPosition(mFirstPosition);
	}

	/**
	 * Detaches the cursor from the adapter so the grid stops reading it once the loader is reset.
	 */
	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
		Log.v(TAG, "onLoaderReset");

		if (mAdapter != null) {
			Cursor old = mAdapter.swapCursor(null);

			if (old != null) {
				if (!old.isClosed()) {
					old.close();
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.v(TAG, "onCreateOptionsMenu");

		inflater.inflate(R.menu.documents, menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		
		// Runs on every resume against the content resolver; the value it returns is not kept.
		DBDocument.isSendingOrDownloadingAFile(getActivity().getContentResolver());
	}

	/**
	 * The flag is set before the dialog is shown, so a save during display records it. OK deletes
	 * the owned checked documents, finishes the mode, clears the selection and asks for the
	 * document sync that matches the itemType extra. Cancel just clears the flag.
	 */
	private void createDeleteDocumentDialog() {

		mShowConfirmDeleteDocumentDialog = true;

		AlertDialog.Builder ad = new AlertDialog.Builder(this.getActivity());
		ad.setMessage(getString(R.string.confirm_delete_documents));
		ad.setCancelable(false);
		ad.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						mShowConfirmDeleteDocumentDialog = false;

						// Must run before the action mode is finished, because
						// deleteCheckedDocuments reads the adapter's checked items and ending the
						// mode clears them.
						deleteCheckedDocuments();
						
						mAdapter.getActionMode().finish();
						clearItemChecked();
						
						QueuedMessage.RoomType temp = QueuedMessage.RoomType
								.valueOf((String) getActivity()
										.getIntent()
										.getExtras()
										.get(getString(R.string.itemType)));
						
						switch (temp) {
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
		ad.setNegativeButton(R.string.actionbar_list_message_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mShowConfirmDeleteDocumentDialog = false;

						dialog.cancel();
					}
				});

		mMarkedConfirmDeleteDocumentDialog = ad.create();
		mMarkedConfirmDeleteDocumentDialog.setCanceledOnTouchOutside(true);
		mMarkedConfirmDeleteDocumentDialog.show();
	}

	/**
	 * Only documents the current user wrote are deleted. The rest set the error flag and produce
	 * one toast. Checked 5, 7 and 9 with 7 written by someone else gives ids "5,9": the toast
	 * shows, pending transfers for 5 and 9 are cancelled, their files are removed, and both rows
	 * get DOCUBORRADO=1 and FLAGDIRTY=1. They stay in the table but drop out of the loader, which
	 * filters on DOCUBORRADO = 0.
	 */
	private void deleteCheckedDocuments() {
		ContentValues values = new ContentValues();

		String ids = null;

		List<Long> lst = mAdapter.getCheckedItems();
		boolean error = false;

		if (lst.size() > 0) {
			StringBuilder builder = new StringBuilder();

			for (Long id : lst) {
				if (iAmDocumentOwner(id)) {
					builder.append(id).append(",");
					DocumentUtils.cancelDownloadFile(getActivity(), id);
					DocumentUtils.cancelUploadFile(getActivity(), id);
				} else {
					error = true;
				}
			}

			if (builder.length() > 0) {
				// Drops the trailing comma left by the loop.
				ids = builder.deleteCharAt(builder.length() - 1).toString();
			}
		}
		if (error) {
			Toast.makeText(getActivity(),
					getString(R.string.cant_delete_not_owned_documents),
					Toast.LENGTH_LONG).show();
		}

		// When nothing checked is owned, the toast is the only effect and no row changes.
		if (ids == null) {
			return;
		}

		// Se encarga de borrar el archivo fisico en la SD
		DocumentUtils.borrarArchivosFisicos(getActivity(), ids);

		// Marca el registro como borrado en la base de datos
		values.put("DOCUBORRADO", 1);
		values.put("FLAGDIRTY", 1);

		Log.v(TAG, " DELETED IDS = " + ids);

		firstLoaded = false;

		getActivity().getContentResolver().update(
				EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, values,
				"_id IN (" + ids + ")", null);

		// Logs the grid's checked ids with the brackets of Arrays.toString stripped; an empty
		// array logs as an empty string.
		Log.v(TAG, "DELETED = "
				+ Arrays.toString(mGridView.getCheckedItemIds()).substring(
						1,
						Arrays.toString(mGridView.getCheckedItemIds())
								.length() - 1));

	}

	/**
	 * Reads AUTORDOCUMENTO for the id and compares it with the current user id. A missing row
	 * leaves the result false.
	 */
	private boolean iAmDocumentOwner(long id){
		
		ContentResolver resolver = getActivity().getContentResolver();

		Cursor cursor = resolver
				.query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
						new String[]{"AUTORDOCUMENTO"}, "_id = ?",
						new String[]{id + ""}, null);

		boolean amOwner=false;
		
		if (cursor != null) {

			if (cursor.moveToFirst()) {
				
				if(cursor.getLong(cursor.getColumnIndexOrThrow("AUTORDOCUMENTO"))==UtilUsuario.getIDUsuario(getActivity())){
					amOwner=true;	
				}else
					amOwner=false;
			}
			
			cursor.close();

		}
		
		return amOwner;
	}
	
	/**
	 * Sets DOCUNUEVO=0 on every checked id in one update; ids 3 and 8 become "_id IN (3,8)". It
	 * then shows the read toast and clears the selection.
	 */
	private void leidosCheckedDocuments() {

		ContentValues values = new ContentValues();

		String ids = null;

		List<Long> lst = mAdapter.getCheckedItems();

		if (lst.size() > 0) {
			StringBuilder builder = new StringBuilder();

			for (Long id : lst) {

				builder.append(id).append(",");

			}

			ids = builder.deleteCharAt(builder.length() - 1).toString();
		}

		values.put("DOCUNUEVO", 0);

		firstLoaded = false;

		getActivity().getContentResolver().update(
				EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, values,
				"_id IN (" + ids + ")", null);
		
		Toast toast = Toast.makeText(getActivity(),
				R.string.leidos_documents_msg, Toast.LENGTH_SHORT);
		
		toast.show();
		
		clearItemChecked();
	}
	
	/**
	 * Used after every batch action to drop the restored ids and close the action mode through the
	 * adapter.
	 */
	private void clearItemChecked(){
		
		if (mChecked != null) {
			mChecked = null;
		}
		
		if (mAdapter != null)
			mAdapter.closeActionMode();
		
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Disables transcript mode so the grid does not jump to the end when data changes;
		// scrolling is left to onLoadFinished.
		mGridView.setTranscriptMode(GridView.TRANSCRIPT_MODE_DISABLED);

		// Restores the scroll position and reopens each dialog whose flag onSaveInstanceState
		// stored as true. The mention dialog is not among them.
		if (savedInstanceState != null) {
			mFirstPosition = savedInstanceState.getInt(
					"first_position_gallery", 0);
			if (savedInstanceState
					.getBoolean(getString(R.string.show_gallery_deleteDocument_dialog))) {
				createDeleteDocumentDialog();
			}

			if (savedInstanceState
					.getBoolean(getString(R.string.show_gallery_error_uploading_file_dialog))) {
				createUploadingErrorDialog();
			}

			if (savedInstanceState
					.getBoolean(getString(R.string.show_gallery_no_quick_activity_filter_dialog))) {
				createQuickFilterDialog();
			}

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Calls the notification helper that matches the room type with false when the fragment
		// stops.
		if (chatType == QueuedMessage.RoomType.ACTIVITY)
			EPCTrackerNotificationManager
					.generateNotificationNewDocumentActivity(getActivity(),
							false);
		else if (chatType == QueuedMessage.RoomType.INCIDENCE)
			EPCTrackerNotificationManager
					.generateNotificationNewDocumentIncidence(getActivity(),
							false);
	}

	/**
	 * Nulls RUTADOCUMENTO and clears DOCUNUEVO for one row. The id is concatenated into the
	 * selection, with no bound arguments.
	 */
	private void downloadAgainDocuments(long id) {
		ContentValues values = new ContentValues();
		values.putNull("RUTADOCUMENTO");
		values.put("DOCUNUEVO", 0);

		String where = "DOCUMENTOS_MULTIMEDIA._id"
				+ " = " + id;

		getActivity().getContentResolver().update(
				EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, values, where,
				null);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "onOptionsItemSelected");

		// Both cases fall through to the super result, so the return value never reports the item
		// as handled here.
		switch (item.getItemId()) {
		case R.id.ablist_documents_leidos:
			DocumentosLeidosyVistos();
			break;
		case R.id.attach_file:
			// The menu attach item goes through the same path as the add button, without forcing
			// the camera.
			requestDiskAccessPermission(DocumentsFragment.FAB_UPDATE, false);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * For each returned path, inserts a document row with the path, the preview name at the same
	 * index, the current date, FLAGPENDIENTESUBIR=1, the current user as author, DOCUNUEVO=0 and
	 * MULTIMEDIA=1, plus the entity columns. A single file is uploaded at once if the connection
	 * setting allows it. Several files are all uploaded after the loop through uploadPendingFiles.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult");

		if (requestCode == SHARED_FILE) {

			if (resultCode == Activity.RESULT_OK) {
				String[] nombres = data
						.getStringArrayExtra(FileTransferHTTPActivity.URL_PATH);
				// Read by index alongside nombres, so it must hold at least as many entries as
				// nombres.
				String[] preview = data
						.getStringArrayExtra("nombres.archivos");

				for (int i = 0; i < nombres.length; i++) {

					ContentValues values = new ContentValues();

					values.put("FLAGDOCUMENTOOFFLINE", 1);
					values.put("RUTADOCUMENTO", nombres[i]);
					values.put("RUTAPREVIEWDOCUMENTO", preview[i]);

					values.put("FECHADOCUMENTO", DateFormat.getNow()); // Fecha documento

					values.put("FLAGPENDIENTESUBIR", 1);
					values.put("AUTORDOCUMENTO", UtilUsuario
							.getIDUsuario(getActivity()));

					values.put("DOCUNUEVO", 0); // Propio
					values.put("MULTIMEDIA", 1); // es un multimedia
					// Stays 0 when the entity row or its PROYECTO value is missing, and 0 is then
					// what goes to uploadSingleFile.
					int project_id = 0;
					switch (chatType) {
					case ACTIVITY:

						values.put("CODACTIVIDADASOCIADA", mEntityId
								.getLastPathSegment());
						Long id = DBActivity.lookupSourceActivity(getActivity()
								.getContentResolver(), Long.parseLong(mEntityId
								.getLastPathSegment()));
						// The source activity id is stored only when the lookup finds one;
						// otherwise CODACTIVIDADASOCIADASOURCE is left out of the row.
						if (DBActivity.ACTIVITY_NOT_FOUND.longValue() != id
								.longValue()) {
							values.put("CODACTIVIDADASOCIADASOURCE",
									id);
						}

						Cursor cProject = getActivity().getContentResolver()
								.query(
										EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
										new String[] { "PROYECTO" }, "_id=?",
										new String[] { mEntityId
												.getLastPathSegment() }, null);
						if (cProject != null) {
							if (cProject.moveToFirst()) {
								if (!cProject.isNull(cProject
										.getColumnIndexOrThrow("PROYECTO"))) {
									project_id = cProject
											.getInt(cProject
													.getColumnIndexOrThrow("PROYECTO"));
								}
							}

							cProject.close();
						}
						break;
					case INCIDENCE:

						String id_i = mEntityId.getLastPathSegment();

						values.put("CODINCIDENCIAASOCIADA", id_i);
						// The try only covers parsing the id and looking up the source incidence.
						// A non-numeric id is logged and the row is inserted without
						// CODINCIDENCIAASOCIADASOURCE.
						try {
							Long id_s = Long.parseLong(id_i);

							Long id_incidence = DBIncidence.lookupSourceIncident(
									getActivity().getContentResolver(), id_s);
							if (DBIncidence.INCIDENT_NOT_FOUND.longValue() != id_incidence
									.longValue()) {
								values
										.put(
												"CODINCIDENCIAASOCIADASOURCE",
												id_incidence);
							}
						} catch (NumberFormatException e) {
							Log.d(TAG,
									"onActivityResult: No se puede convertir el id local de la incidencia");
						}

						cProject = getActivity().getContentResolver().query(
								EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
								new String[] { "PROYECTO" }, "_id=?",
								new String[] { mEntityId.getLastPathSegment() },
								null);
						if (cProject != null) {
							if (cProject.moveToFirst()) {
								if (!cProject.isNull(cProject
										.getColumnIndexOrThrow("PROYECTO"))) {
									project_id = cProject
											.getInt(cProject
													.getColumnIndexOrThrow("PROYECTO"));
								}
							}

							cProject.close();
						}
						break;
					default:
						break;
					}

					Uri uri = getActivity().getContentResolver().insert(
							EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
							values);

					// The last segment of the returned URI is the new row id. If it is null, the
					// method returns at once and the remaining files are neither inserted nor
					// uploaded.
					String s_id = uri.getLastPathSegment();

					if (s_id == null) {
						Log.v(TAG, "ID A NULO");
						return;
					}

					SharedPreferences shared = PreferenceManager
							.getDefaultSharedPreferences(getActivity());

					// The preference defaults to "1", which allows any connection; "0" allows only
					// Wi-Fi. With "0" on mobile data, or any other value, no upload starts in this
					// loop and the row keeps FLAGPENDIENTESUBIR=1.
					String connectionOption = shared.getString(
							"connection_document_key", "1");

					ConnectionDetector connection = new ConnectionDetector(
							getActivity());

					if (connection.isConnectingToInternet()
							&& (connectionOption
									.equals("1")
									|| (connectionOption
											.equals("0") && connection
											.isConnectedByWifi()))) {

						// A result of -1 or a row scrolled out of view leaves pb null, and the
						// upload then runs without a progress bar.
						int list_pos = getPositionFromRowId(mAdapter, Long
								.parseLong(s_id), 0, mAdapter.getCount());

						ProgressBar pb = null;

						View cell = list_pos != -1 ? mGridView.getChildAt(list_pos
								- mGridView.getFirstVisiblePosition()) : null;
						if (cell != null)
							pb = (ProgressBar) cell
									.findViewById(R.id.progressBarUpload);

						Log.d(TAG, "list_pos = " + list_pos
								+ " getListView() = " + mGridView
								+ " mAdapter.getCount() = "
								+ mAdapter.getCount());
						if (nombres[i] != null) {
							// Only a single file is uploaded here. With several files, the block
							// after the loop hands all of them to uploadPendingFiles.
							if (nombres.length == 1) {
									DocumentUtils
											.uploadSingleFile(
													s_id,
													nombres[i],
													getActivity(),
													chatType,
													Long
															.parseLong(mEntityId
																	.getLastPathSegment()),
													pb, project_id);
							}
						} else {
							// A null path in the result shows the upload error dialog, and the
							// inserted row is left as it is.
							createUploadingErrorDialog();
						}
					}
				}

				// Si hay mas de un elemento mandamos a subirlos todos
				if (nombres.length > 1) {
					try {
						// Restarting the loader first makes the new rows show in the grid before
						// uploadPendingFiles starts. Any exception is only printed.
						getActivity().getSupportLoaderManager().restartLoader(
								EnumLoaderType.LOADER_GALLERY_FRAGMENT
										.ordinal(), null, this);
						DocumentUtils.uploadPendingFiles(this.getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		}
	}

	/**
	 * Position of lookup among adapter positions lo (inclusive) to hi (exclusive), or -1. The
	 * list is ordered by date, not by id, so every position is checked.
	 */
	public int getPositionFromRowId(ListAdapter adap, long lookup, int lo, int hi) {
		for (int pos = lo; pos < hi; pos++) {
			if (adap.getItemId(pos) == lookup) {
				return pos;
			}
		}
		return -1;
	}
	
	/**
	 * Saves the adapter's checked ids and positions, the show flags of three dialogs (true only
	 * when the dialog is still showing), the first visible position and the mention filter. The
	 * keys must match the ones onCreate and onActivityCreated read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v(TAG, "onSaveInstanceState");

		if (mAdapter != null) {

			List<Long> checked = mAdapter.getCheckedItems();
			if (checked != null) {

				long[] temp = new long[checked.size()];

				int index = 0;

				for (Long i : checked)
					temp[index++] = i;

				outState.putLongArray(getString(
						R.string.documents_gallery_checked_items), temp);
			}

			// Guardamos si estaba visible o no
			if (mShowConfirmDeleteDocumentDialog
					&& mMarkedConfirmDeleteDocumentDialog != null
					&& mMarkedConfirmDeleteDocumentDialog.isShowing()) {
				outState.putBoolean(
						getString(R.string.show_gallery_deleteDocument_dialog),
						true);
			} else
				outState
						.putBoolean(
								getString(R.string.show_gallery_deleteDocument_dialog),
								false);

			if (mShowingErrorUploadingDialog && mErrorUploadingDialog != null
					&& mErrorUploadingDialog.isShowing()) {
				outState
						.putBoolean(
								getString(R.string.show_gallery_error_uploading_file_dialog),
								true);
			} else
				outState
						.putBoolean(
								getString(R.string.show_gallery_error_uploading_file_dialog),
								false);

			if (mShowingQuickFilterDialog && mQuickFilterDialog != null
					&& mQuickFilterDialog.isShowing()) {
				outState
						.putBoolean(
								getString(R.string.show_gallery_no_quick_activity_filter_dialog),
								true);
			} else
				outState
						.putBoolean(
								getString(R.string.show_gallery_no_quick_activity_filter_dialog),
								false);

			List<Integer> position = mAdapter.getCheckedPositionItems();

			if (position != null) {

				int temp[] = new int[position.size()];

				int index = 0;

				for (Integer i : position)
					temp[index++] = i;

				outState.putIntArray("POS_CHECKED_ITEMS_GALLERY", temp);
			}

		}

		// Saved only while visible; otherwise the key is absent and onActivityCreated falls back
		// to position 0.
		if (isVisible()) {
			outState.putInt("first_position_gallery", mGridView
					.getFirstVisiblePosition());
		}

		outState.putBoolean(
				getString(R.string.active_mention_filter_activity),
				mFilterMention);

	}

	/**
	 * Sets DOCUNUEVO=0 on every non-deleted row of this entity. The selection has no MULTIMEDIA or
	 * path filter, so it also covers rows the grid does not show. It then restarts the loader and
	 * shows the read toast.
	 */
	private void DocumentosLeidosyVistos() {
		ContentValues values = new ContentValues();

		values.put("DOCUNUEVO", 0);

		String where;
		String[] selectionArgs;
		if (chatType == QueuedMessage.RoomType.ACTIVITY) {
			where = "CODACTIVIDADASOCIADA" + " = ?" + " AND "
					+ "DOCUBORRADO" + " = ? ";

		} else if (chatType == QueuedMessage.RoomType.INCIDENCE) {
			where = "CODINCIDENCIAASOCIADA" + " = ?" + " AND "
					+ "DOCUBORRADO" + " = ? ";
		} else {
			where = null;
			Log.d(TAG,
					"No esta disponible para otro tipo que no sea actividad ni incidencia");
		}
		selectionArgs = new String[] { mEntityId.getLastPathSegment(), "0" };

		getActivity().getContentResolver().update(
				EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, values, where,
				selectionArgs);

		getActivity().getSupportLoaderManager().restartLoader(
				EnumLoaderType.LOADER_GALLERY_FRAGMENT.ordinal(), null, this);
		Toast toast = Toast.makeText(getActivity(),
				R.string.leidos_documents_msg, Toast.LENGTH_SHORT);
		toast.show();

	}

	/**
	 * The flag is set before the dialog is shown. The OK button and the cancel listener both clear
	 * it, so it is also reset when the dialog is cancelled by a touch outside.
	 */
	private void createUploadingErrorDialog() {

		mShowingErrorUploadingDialog = true;

		AlertDialog.Builder ad = new AlertDialog.Builder(this.getActivity());
		ad.setMessage(getString(R.string.error_uploading_dialog_title));
		ad.setCancelable(false);
		ad.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						mShowingErrorUploadingDialog = false;

						dialog.cancel();
					}
				});
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mShowingErrorUploadingDialog = false;
			}
		});

		mErrorUploadingDialog = ad.create();
		mErrorUploadingDialog.setCanceledOnTouchOutside(true);
		mErrorUploadingDialog.show();
	}

	/**
	 * Counts rows with DOCUBORRADO = 0 for this entity, with no MULTIMEDIA or path filter. An
	 * empty cursor leaves the count at 0.
	 */
	private int getAllDocumentCount() {
		int total_bd_act = 0;

		String[] projection = new String[] { "DOCUMENTOS_MULTIMEDIA._id" };

		StringBuilder where = new StringBuilder();
		where.append("DOCUMENTOS_MULTIMEDIA").append(".").append(
				"DOCUBORRADO").append(" = 0");
		if (chatType == QueuedMessage.RoomType.ACTIVITY) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append("CODACTIVIDADASOCIADA").append(" = ")
					.append(mEntityId.getLastPathSegment());
		} else if (chatType == QueuedMessage.RoomType.INCIDENCE) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append("CODINCIDENCIAASOCIADA" + " = ").append(
					mEntityId.getLastPathSegment());
		}

		Cursor mCount = getActivity().getContentResolver().query(
				EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, projection,
				where.toString(), null, null);

		if (mCount != null) {
			if (mCount.moveToFirst()) {

				total_bd_act = mCount.getCount();
			}

			mCount.close();
		}
		return total_bd_act;
	}

	/**
	 * Offers a single option whose check state is copied into mFilterMention as soon as it is
	 * tapped. OK only cancels the dialog, and cancelling, by OK or by a touch outside, restarts
	 * the loader so the new filter applies. Any open action mode is finished too, because its
	 * checked positions belonged to the previous result.
	 */
	private void createQuickFilterDialog() {

		mShowingQuickFilterDialog = true;

		String[] options = { getString(R.string.quick_filter_mention) };

		boolean[] selected = { mFilterMention };

		mQuickFilterDialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.quick_filter_dialog_title))
				.setMultiChoiceItems(options, selected,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								mFilterMention = isChecked;
							}
						})
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								mQuickFilterDialog.cancel();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						getActivity().getSupportLoaderManager().restartLoader(
								EnumLoaderType.LOADER_GALLERY_FRAGMENT
										.ordinal(), null,
								DocumentsGalleryFragment.this);
						if (mAdapter.getActionMode() != null) {
							mAdapter.getActionMode().finish();
							clearItemChecked();
						}
					}
				}).create();

		mQuickFilterDialog.setCanceledOnTouchOutside(true);
		mQuickFilterDialog.show();

	}

	/**
	 * Loads the entity's participants and the users already mentioned on the first checked
	 * document, then fills the index-aligned arrays in map order. For participants {4: A, 9: B}
	 * with 9 already mentioned, the names are [A, B] and the starting state is [false, true]. OK
	 * hands both states to mentionUsers; Cancel discards the edits. Both finish the action mode.
	 */
	public void createMentionsDialog(final ActionMode mode) {
		final Map<Long, String> participants;

		if (chatType == QueuedMessage.RoomType.ACTIVITY) {
			participants = DBParticipantsActivity.getParticipantsIdAndName(
					getActivity(), Long.valueOf(mEntityId
							.getLastPathSegment()));
		} else {
			participants = DBParticipantsIncidence.getParticipantsIdAndName(
					getActivity(), Long.valueOf(mEntityId
							.getLastPathSegment()));
		}

		mMentionedPartId = DBMentionedDocuments.getMentionedUsersByDocument(
				getActivity(), chatType, mAdapter.getCheckedItems().get(0));

		mParticipantsId.clear();

		mParticipantsName = new String[participants.size()];

		mInitialMentioning = new boolean[participants.size()];
		mFinalMentioning = new boolean[participants.size()];

		int i = 0;
		for (Long index : participants.keySet()) {
			mParticipantsId.add(index);
			mParticipantsName[i] = participants.get(index);
			mInitialMentioning[i] = mMentionedPartId.contains(index);
			mFinalMentioning[i] = mMentionedPartId.contains(index);
			i++;
		}

		mShowingMentionsDialog = true;
		
		// The dialog gets its own copy, so mInitialMentioning stays the baseline mentionUsers
		// compares against.
		mDialogMentioning = Arrays.copyOf(mInitialMentioning, mInitialMentioning.length);

		mMentionsDialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.mention_user))
				.setMultiChoiceItems(mParticipantsName, mDialogMentioning,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								mFinalMentioning[which] = isChecked;
							}
						})
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The same participants map instance is passed on, so mentionUsers
								// walks its keys in the same order in which the arrays were
								// filled.
								mentionUsers(participants,
										mInitialMentioning, mFinalMentioning);
								mInitialMentioning = null;
								mParticipantsName = null;
								mDialogMentioning = null;
								mParticipantsId.clear();
								mShowingMentionsDialog = false;
								mShowingMentionsDialog = false;
								mode.finish();
								clearItemChecked();
							}
						})
				.setNegativeButton(getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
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
	 * Compares the two states slot by slot in map key order. With initial [true, false, false] and
	 * final [false, true, true], the first user goes to the removed list. Each of the other two
	 * goes to the restored list if DBMentionedDocuments reports an earlier deleted mention, or to
	 * the new list otherwise. New mentions are inserted, restored ones get BORRADO=0 and removed
	 * ones BORRADO=1, all with DIRTY=1. The loader is then restarted and a mention sync is
	 * requested.
	 */
	private void mentionUsers(Map<Long, String> participants,
			boolean[] checkedinitial, boolean[] checkedend) {

		mDeletedMentionMentionedUsers.clear();
		mReMentionedUsers.clear();

		mMentionedUsers.clear();

		int i = 0;
		for (Long index : participants.keySet()) {
			// Se menciono anteriormente pero ahora no
			if (checkedinitial[i] && !checkedend[i]) {
				// Se ha eliminado la mencion
				mDeletedMentionMentionedUsers.add(index);
			}
			// Entonces no se menciono anteriormente pero ahora si se ha
			// mencionado
			else if (!checkedinitial[i] && checkedend[i]) {
				// Insertar la nueva mencion

				if (DBMentionedDocuments.isDeletedMentionedUser(getActivity(),
						chatType, mAdapter.getCheckedItems().get(0), index))
					mReMentionedUsers.add(index);
				else
					mMentionedUsers.add(index);
			}
			i++;
		}

		// Selects mention rows by the document's related column; the first checked document id is
		// bound as the argument in both updates below.
		String where;
		if (chatType == QueuedMessage.RoomType.ACTIVITY) {
			where = "ACTIVIDAD_RELACIONADA" + " = ?";
		} else {
			where = "INCIDENCIA_RELACIONADA" + " = ?";
		}

		ContentValues values = new ContentValues();

		Long myId = UtilUsuario.getIDUsuario(getActivity());

		for (Long i_1 : mMentionedUsers) {
			// A user mentioning themselves also raises the local mention count of the activity or
			// incidence.
			if (i_1.equals(myId)) {

				if (chatType.equals(QueuedMessage.RoomType.ACTIVITY)) {
					DBActivity.increaseLocalMention(getActivity()
							.getContentResolver(), Long.valueOf(mEntityId
							.getLastPathSegment()));

				} else {
					DBIncidence.increaseLocalMention(
							this.getActivity().getContentResolver(), Long
									.valueOf(mEntityId.getLastPathSegment()));

				}

			}

			// One ContentValues is reused, so it is cleared before each row is filled.
			values.clear();

			values.put("USUARIO", i_1);
			values.put("DIRTY", 1);

			values.put("TIPO_MENCION", chatType
					.name());

			if (chatType == QueuedMessage.RoomType.ACTIVITY) {
				values.put("ACTIVIDAD_RELACIONADA",
						mAdapter.getCheckedItems().get(0));

				// The source document id is added only when the lookup finds one; otherwise the
				// source column stays empty.
				long id = DBDocument
						.lookupSourceDocumentId(getActivity()
								.getContentResolver(), mAdapter
								.getCheckedItems().get(0),
								DBDocument.DocumentEntity.ACTIVITY_DOCUMENT);

				if (id != DBDocument.RAW_DOCUMENT_NOT_FOUND.longValue())
					values
							.put(
									"ACTIVIDAD_RELACIONADA_SOURCE",
									id);

			} else {
				values.put("INCIDENCIA_RELACIONADA",
						mAdapter.getCheckedItems().get(0));

				long id = DBDocument
						.lookupSourceDocumentId(getActivity()
								.getContentResolver(), mAdapter
								.getCheckedItems().get(0),
								DBDocument.DocumentEntity.INCIDENT_DOCUMENT);

				if (id != DBDocument.RAW_DOCUMENT_NOT_FOUND.longValue())
					values
							.put(
									"INCIDENCIA_RELACIONADA_SOURCE",
									id);

			}

			getActivity().getContentResolver().insert(
					EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS,
					values);
		}

		if (mReMentionedUsers.size() > 0) {

			if (mReMentionedUsers.contains(myId)) {

				if (chatType.equals(QueuedMessage.RoomType.ACTIVITY)) {
					DBActivity.increaseLocalMention(getActivity()
							.getContentResolver(), Long.valueOf(mEntityId
							.getLastPathSegment()));

				} else {
					DBIncidence.increaseLocalMention(
							this.getActivity().getContentResolver(), Long
									.valueOf(mEntityId.getLastPathSegment()));

				}

			}

			// Arrays.toString gives "[4, 9]", and swapping the brackets turns it into the SQL list
			// "(4, 9)".
			String whereMention = Arrays.toString(
					mReMentionedUsers.toArray()).replace('[', '(');
			whereMention = whereMention.replace(']', ')');

			values.clear();

			values.put("BORRADO", 0);
			values.put("DIRTY", 1);

			getActivity().getContentResolver().update(
					EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS,
					values,
					where + " AND " + "USUARIO"
							+ " IN " + whereMention,
					new String[] { mAdapter.getCheckedItems().get(0)
							.toString() });
		}
		if (mDeletedMentionMentionedUsers.size() > 0) {
			String whereMention = Arrays.toString(
					mDeletedMentionMentionedUsers.toArray()).replace('[', '(');
			whereMention = whereMention.replace(']', ')');

			values.clear();

			values.put("BORRADO", 1);

			values.put("DIRTY", 1);

			getActivity().getContentResolver().update(
					EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS,
					values,
					where + " AND " + "USUARIO"
							+ " IN " + whereMention,
					new String[] { mAdapter.getCheckedItems().get(0)
							.toString() });
		}

		getActivity().getSupportLoaderManager().restartLoader(
				EnumLoaderType.LOADER_GALLERY_FRAGMENT.ordinal(), null, this);
		EPCTrackerServiceHelper.getInstance(getActivity()).getDocumentMentionsSync();
	}

	/**
	 * Created with a null handler, so onChange can arrive off the UI thread; the work is posted to
	 * the UI thread. When the entity's document count changes, the baseline is updated, the
	 * adapter's first view is reset and the scroll restore is turned off. The loader is restarted
	 * only when no loader with this id is registered.
	 */
	private class DocumentObserver extends ContentObserver {

		public DocumentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, final Uri uri) {

			Log.d(TAG, "onChange: DocumentObserver" + selfChange
					+ " uri = " + uri);

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (getActivity() != null) {

						int total = 0;
						total = DocumentsGalleryFragment.this
								.getAllDocumentCount();

						if (total != total_bd_doc) {
							total_bd_doc = total;

							mAdapter.resetFirstView();

							firstLoaded = false;
						}

						Loader<Cursor> loader = getActivity()
								.getSupportLoaderManager()
								.getLoader(
										EnumLoaderType.LOADER_GALLERY_FRAGMENT
												.ordinal());

						if (loader == null) {
							getActivity()
									.getSupportLoaderManager()
									.restartLoader(
											EnumLoaderType.LOADER_GALLERY_FRAGMENT
													.ordinal(),
											null,
											DocumentsGalleryFragment.this);
						}
					}
				}
			});

			super.onChange(selfChange);
		}

		/**
		 * Returning false keeps this observer from being told about changes it reports itself.
		 */
		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}
	}
	
	/**
	 * Any change to the mention table restarts the loader, because the mention filter's subquery
	 * reads that table.
	 */
	private class MentionObserver extends ContentObserver {

		public MentionObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, final Uri uri) {

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (getActivity() != null) {

						 getActivity().getSupportLoaderManager().restartLoader(
						 EnumLoaderType.LOADER_GALLERY_FRAGMENT
						 .ordinal(), null,
						 DocumentsGalleryFragment.this);

					}
				}
			});

			super.onChange(selfChange);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}
	}

	@Override
	public void setEditableListener(IEditableActivity listener) {
	}

	@Override
	public void updateEditable(boolean on) {
	}

	/**
	 * Request codes (DocumentsFragment's): CONTEXT_DOWNLOAD downloads checked documents, FAB_UPDATE
	 * attaches a new file, ONCLICK_DOWNLOAD opens or downloads the clicked item, and CONTEXT_UPLOAD
	 * uploads checked documents. onRequestPermissionsResult
	 * handles the same codes and must stay in step.
	 */
	private void requestDiskAccessPermission(int id, boolean forceCamera){
		// Asking explicitly for permissions
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			
			// mShowingPermissionsDialog tells onDestroy that a system request is open. The
			// force-camera choice is stored here because only the request code comes back in the
			// result.
			mShowingPermissionsDialog = true;
			mForceCamera = forceCamera;

			// The action id doubles as the request code, so onRequestPermissionsResult can replay
			// the same action.
			ActivityCompat.requestPermissions(getActivity(),
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE},
					id);

		} else {
			switch(id){
			case DocumentsFragment.CONTEXT_DOWNLOAD:
				downloadCheckedDocuments();
				clearItemChecked();
				break;
			// Here the forceCamera argument is used directly; the replay in
			// onRequestPermissionsResult reads mForceCamera instead.
			case DocumentsFragment.FAB_UPDATE:
				// Se comparte un nuevo archivo
				Intent iShareFile = new Intent(getActivity(), FileTransferHTTPActivity.class);
				iShareFile.putExtra(this.getString(R.string.attach_multimedia_file), true);
				if(forceCamera){
					iShareFile.putExtra(this.getString(R.string.force_open_camera), true);
				}
				startActivityForResult(iShareFile, SHARED_FILE);
				break;
			case DocumentsFragment.ONCLICK_DOWNLOAD:
				downloadFromItemClick();
				break;
			case DocumentsFragment.CONTEXT_UPLOAD:
				uploadCheckedDocuments();
				clearItemChecked();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Only the first result is checked, which is the write permission. An empty result, as from a
	 * cancelled request, or a denial opens the no-permissions dialog instead.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			switch(requestCode){
			case DocumentsFragment.CONTEXT_DOWNLOAD:
				downloadCheckedDocuments();
				clearItemChecked();
				break;
			case DocumentsFragment.FAB_UPDATE:
				// Se comparte un nuevo archivo
				Intent iShareFile = new Intent(getActivity(), FileTransferHTTPActivity.class);
				iShareFile.putExtra(this.getString(R.string.attach_multimedia_file), true);
				if(mForceCamera){
					iShareFile.putExtra(this.getString(R.string.force_open_camera), true);
				}
				startActivityForResult(iShareFile, SHARED_FILE);
				break;
			case DocumentsFragment.ONCLICK_DOWNLOAD:
				downloadFromItemClick();
				break;
			case DocumentsFragment.CONTEXT_UPLOAD:
				uploadCheckedDocuments();
				clearItemChecked();
				break;
			default:
				break;
			}
		} else {
			createNoPermissionsDialog();
		}
	}
	
	/**
	 * OK opens this app's details page in system settings, and both OK and cancel clear the two
	 * permission flags.
	 */
	private void createNoPermissionsDialog() {

		mShowingNoPermissionsDialog = true;

		AlertDialog.Builder ad = new AlertDialog.Builder(this.getActivity());
		ad.setMessage(getString(R.string.error_invalid_permissions_disk_access));
		ad.setCancelable(false);
		ad.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						mShowingNoPermissionsDialog = false;

						dialog.cancel();

						mShowingPermissionsDialog = false;

						Intent i = new Intent();
						i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						i.setData(Uri.fromParts("package",
								getActivity().getPackageName(), null));
						startActivity(i);

					}
				});
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mShowingNoPermissionsDialog = false;

				mShowingPermissionsDialog = false;
			}
		});
		mNoPermissionsDialog = ad.create();
		mNoPermissionsDialog.setCanceledOnTouchOutside(true);
		mNoPermissionsDialog.show();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Dismisses the dialogs still held so they do not outlive the fragment. While a permission
	 * request is open, the no-permissions dialog is left alone and only its flag is cleared. The
	 * two observers and the receiver registered in onCreate are released here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mMarkedConfirmDeleteDocumentDialog != null) {

			mMarkedConfirmDeleteDocumentDialog.dismiss();
			mMarkedConfirmDeleteDocumentDialog = null;
		}

		if (mErrorUploadingDialog != null) {
			mErrorUploadingDialog.dismiss();
			mErrorUploadingDialog = null;
		}

		if (mQuickFilterDialog != null) {
			mQuickFilterDialog.dismiss();
			mQuickFilterDialog = null;
		}

		if (!mShowingPermissionsDialog) {
			if (mShowingNoPermissionsDialog
					 && mNoPermissionsDialog != null) {
				mNoPermissionsDialog.dismiss();
				mNoPermissionsDialog = null;
			}
		} else {
			mShowingNoPermissionsDialog = false;
		}

		getActivity().getContentResolver().unregisterContentObserver(mDocObserver);
		getActivity().getContentResolver().unregisterContentObserver(mMenObserver);

		getActivity().unregisterReceiver(mFinishedUploadingReceiver);
	}

}
