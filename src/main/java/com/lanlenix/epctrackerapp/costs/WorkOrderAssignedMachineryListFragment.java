/*
 * Shows the machinery cost rows of one work order as a list, fed by a CursorLoader that queries
 * the content provider and keeps only rows whose BORRADO column is 0. onCreate reads the work
 * order id and its access level from the host activity's intent, builds the adapter and starts the
 * loader; onLoadFinished swaps cursors and shows or hides the empty-list text. A content observer,
 * registered from onResume until onPause, reloads the list when provider data under the machinery
 * URI changes. sendDocument, optionally after a confirmation dialog, starts an activity with
 * request code 3000; its result marks the row for upload and may upload a single file at once.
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
import com.lanlenix.epctrackerapp.costs.adapter.WorkOrderAssignedMachineryAdapter;
import com.lanlenix.epctrackerapp.fragment.IPagerFragment;
import com.lanlenix.epctrackerapp.interfaces.IEditableActivity;
import com.lanlenix.epctrackerapp.interfaces.ISendDocument;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBCostParts;
import com.lanlenix.epctrackerapp.utils.ConnectionDetector;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;

public class WorkOrderAssignedMachineryListFragment extends ListFragment implements IPagerFragment,
                                                        LoaderManager.LoaderCallbacks<Cursor>, ISendDocument {
	private static String TAG = "AssignedPersFragment";

	private WorkOrderAssignedMachineryAdapter mAdapter;
	private MachineryObserver mMacObserver;
	private TextView text_no_assigned_machinery;

	/**
	 * Stays -1 when the intent carries no id, and the loader URI is then built with -1 appended.
	 */
	private int mWorkOrderId = -1;
	private boolean mEditable = false;
	/**
	 * Set by updateEditable so that onCreate keeps a value pushed in before creation instead of
	 * reading it from the intent.
	 */
	private boolean mEditableForceChanged = false;
	/**
	 * Kept in a field so onDestroy can dismiss it if it is still showing.
	 */
	private Dialog mOverwriteDialog;
	private String mTitle;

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
		mEditable = editable;
		mEditableForceChanged = true;
		// Before attachment or adapter creation only the flags are stored, and onCreate later
		// passes mEditable to the adapter; otherwise the adapter is updated and the loader is
		// started or restarted so the rows rebind.
		if (getActivity() != null && mAdapter != null) {
			mAdapter.updateEditable(mEditable);
			if (getActivity().getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MACHINERY.ordinal()) == null)
				getActivity().getLoaderManager().initLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MACHINERY.ordinal(), null, this);
			else
				getActivity().getLoaderManager().restartLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MACHINERY.ordinal(), null, this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With a null handler, onChange runs on whatever thread sends the notification, which is
		// why the observer posts its reload to the UI thread.
		mMacObserver = new MachineryObserver(null);

		if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null) {
			mWorkOrderId = getActivity().getIntent().getExtras().getInt(getString(R.string.intent_work_order_id), -1);
			// The extra is an ordinal into WorkOrderAccess, where a missing extra gives 0, the
			// first constant; the rows are editable unless the value is CLOSED.
			if (!mEditableForceChanged)
				mEditable = DBCostParts.WorkOrderAccess.values()[getActivity().getIntent().getExtras().getInt(getString(R.string.intent_work_order_editable), 0)] != DBCostParts.WorkOrderAccess.CLOSED;
		}

		// The adapter starts with no cursor, and rows arrive in onLoadFinished; passing this lets
		// it call sendDocument.
		mAdapter = new WorkOrderAssignedMachineryAdapter(getActivity(), mEditable, mWorkOrderId, null, this);
		setListAdapter(mAdapter);

		// A loader kept from an earlier instance is restarted so it rebinds to this fragment's
		// callbacks and its current mWorkOrderId.
		if (getActivity().getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MACHINERY.ordinal()) == null)
			getActivity().getLoaderManager().initLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MACHINERY.ordinal(), null, this);
		else
			getActivity().getLoaderManager().restartLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MACHINERY.ordinal(), null, this);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.cost_work_order_assigned_machinery_layout, container, false);
		text_no_assigned_machinery = v.findViewById(R.id.no_assigned_machinery);
		// The empty text stays visible until the first load reports rows.
		text_no_assigned_machinery.setVisibility(View.VISIBLE);
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult");

		if (requestCode == 3000 && resultCode == Activity.RESULT_OK) {
			String values[] = data.getStringArrayExtra(FileTransferHTTPActivity.URL_PATH);
			Long idMaterial;
			// For each returned path the row is set to FALTA_SUBIR 1 with that local path, any
			// earlier document is removed, and an immediate upload is tried.
			for (String value : values) {
				ContentValues valores = new ContentValues();
				valores.put("FALTA_SUBIR", 1);
				valores.put("RUTA_LOCAL", value);

				idMaterial = data.getLongExtra(getString(R.string.entity_id), -1);
				// A missing entity id ends the whole loop, so any later paths are not stored
				// either.
				if (idMaterial == -1) {
					Log.v(TAG, "ID MATERIAL A -1 = MAL");
					return;
				}

				DocumentUtils.removeWorkOrderDocumentIfExists("maquinaria", idMaterial, getActivity());

				getActivity().getContentResolver()
						.update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
								valores,
								"_id= ?",
								new String[] {idMaterial.toString()});

				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				String conexiones = sharedPref.getString("connection_document_key", "1");  //1: WIFI Y MOVIL ; 0 SOLO WIFI

				ConnectionDetector connectionDetector = new ConnectionDetector(getActivity());
				// The upload needs a connection and either preference "1", or "0" together with
				// Wi-Fi. When two paths come back, nothing uploads now and both rows stay flagged
				// FALTA_SUBIR.
				if (connectionDetector.isConnectingToInternet()
						&& (conexiones.equals("1") || (conexiones.equals("0") && connectionDetector.isConnectedByWifi())) //comprobamos wifi y/o preferencias
						&& (values.length == 1)) { //Comprobamos si es 1 solo archivo sino no se sube
					int idProyecto = -1;
					// The upload needs the project id of this work order; if the query finds no
					// row, the upload is skipped.
					Cursor cursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS,
							new String[] {"ID_PROYECTO"},
							"_id = ? ",
							new String[] {String.valueOf(mWorkOrderId)},
							null);

					if (cursor != null) {
						if (cursor.moveToFirst()) {
							idProyecto = cursor.getInt(cursor.getColumnIndexOrThrow("ID_PROYECTO"));
							DocumentUtils.uploadSingleWorkOrderFile(idMaterial, "maquinaria", value, getActivity(), idProyecto);
						}
						cursor.close();
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
		// Forces a fresh query each time the fragment returns, for example after the file transfer
		// activity finishes.
		getActivity().getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MACHINERY.ordinal()).forceLoad();
		// Passing true also reports changes on URIs below this one.
		getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY, true, mMacObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no reloads are triggered while paused.
		getActivity().getContentResolver().unregisterContentObserver(mMacObserver);
	}

	@Override
	public void onDestroy(){
		if(mOverwriteDialog != null && mOverwriteDialog.isShowing()){
			mOverwriteDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.v(TAG, "onCreateLoader");
		// Columns are qualified with their table names because the list draws from several tables;
		// the supplier NOMBRE is aliased PROV_NAME so it does not collide with MAQUINARIA.NOMBRE.
		String[] projection = new String[]{
				"COSTE_PARTES_MAQUINARIA._id",
				"COSTE_PARTES_MAQUINARIA.COMENTARIO",
				"COSTE_PARTES_MAQUINARIA.CANTIDAD",
				"COSTE_PARTES_MAQUINARIA.FECHA_INICIO",
				"COSTE_PARTES_MAQUINARIA.FECHA_FIN",
				"COSTE_PARTES_MAQUINARIA.HORA_MANANA_INICIO",
				"COSTE_PARTES_MAQUINARIA.HORA_TARDE_INICIO",
				"COSTE_PARTES_MAQUINARIA.HORA_MANANA_FIN",
				"COSTE_PARTES_MAQUINARIA.HORA_TARDE_FIN",
				"COSTE_PARTES_MAQUINARIA.PKZ",
				"COSTE_PARTES_MAQUINARIA.ALBARAN",
				"COSTE_PARTES_MAQUINARIA.PRECIO",
				"COSTE_PARTES_MAQUINARIA.RUTA_LOCAL",
				"COSTE_PARTES_MAQUINARIA.RUTA_REMOTA",
				"COSTE_PARTES_MAQUINARIA.FALTA_SUBIR",
				"COSTE_PARTES_MAQUINARIA.ENVIANDO_RECIBIENDO",
				"COSTE_PROVEEDORES.NOMBRE AS PROV_NAME",
				"COSTE_IMPUTACIONES.CODIGO",
				"COSTE_MEDIDAS.NOMBRE_UNIDAD",
				"COSTE_MEDIDAS.TIPO",
				"MAQUINARIA.NOMBRE",
		};

		// The work order id is appended to the list URI as its last segment, and the descending
		// _id order puts the newest rows first.
		return new CursorLoader(getActivity(), ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY_LIST, mWorkOrderId),
				projection,
				"COSTE_PARTES_MAQUINARIA.BORRADO= ? ",
				new String[]{"0"},
				"COSTE_PARTES_MAQUINARIA._id DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.v(TAG, "onLoadFinished");
		if (data != null) {
			// swapCursor hands back the previous cursor, which the adapter no longer reads, so it
			// is closed here.
			Cursor old = mAdapter.swapCursor(data);
			if (old != null && !old.isClosed())
				old.close();
			// With 3 rows the empty text is GONE; with 0 rows it is VISIBLE.
			int visible = data.getCount() > 0 ? View.GONE : View.VISIBLE;
			text_no_assigned_machinery.setVisibility(visible);
		} else
			text_no_assigned_machinery.setVisibility(View.VISIBLE);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.v(TAG, "onLoaderReset");
		// Detaches the cursor from the adapter so the list stops reading it once the loader
		// resets.
		Cursor old = mAdapter.swapCursor(null);
		if (old != null && !old.isClosed())
			old.close();
	}

	@Override
	public void sendDocument(@NonNull Intent intent, boolean sobreescribir) {
		// When true, the activity starts only after the user confirms overwriting the existing
		// document.
		if (sobreescribir) {
			createOverwriteDialog(intent);
		} else
			startActivityForResult(intent, 3000);
	}

	@Override
	public void setEditableListener(IEditableActivity listener) {}

	private void createOverwriteDialog(@NonNull final Intent intent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.confirm_overwrite_document);
		// The back key cannot dismiss the dialog, but the next line still lets a touch outside it
		// cancel.
		builder.setCancelable(false);
		builder.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Uses the same request code 3000 that onActivityResult checks for.
						startActivityForResult(intent, 3000);
					}
				});
		mOverwriteDialog = builder.create();
		mOverwriteDialog.setCanceledOnTouchOutside(true);
		mOverwriteDialog.show();
	}

	private class MachineryObserver extends ContentObserver {
		MachineryObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Log.d(TAG, "onChange: MachineryObserver" + selfChange + " uri = " + uri);
			final Activity activity = getActivity();
			// A detached fragment has no loader to refresh.
			if (activity == null) {
				super.onChange(selfChange);
				return;
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (getActivity() != null) {
						// Restarts the loader when none exists; otherwise it forces the existing
						// loader to run its query again.
						if (getActivity().getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MACHINERY.ordinal()) == null)
							getActivity().getLoaderManager().restartLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MACHINERY.ordinal(), null, WorkOrderAssignedMachineryListFragment.this);
						else
							getActivity().getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_MACHINERY.ordinal()).forceLoad();
					}
				}
			});
			super.onChange(selfChange);
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Returning false means the observer is not called for changes reported as coming from
			// itself.
			return false;
		}
	}

}
