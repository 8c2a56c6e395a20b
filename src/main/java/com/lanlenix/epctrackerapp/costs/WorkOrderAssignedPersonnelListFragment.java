/*
 * Shows the personnel cost entries of one work order, read through a CursorLoader on the
 * activity's LoaderManager. The work order id and initial editability come from the launching
 * activity's intent. A content observer, registered only between onResume and onPause, forces a
 * reload whenever assigned-personnel data changes. Sending a document goes through sendDocument,
 * optionally after an overwrite confirmation, and starts the transfer activity with request code
 * 2000. onActivityResult then stores the returned local path on the row, flags it as pending
 * upload, and uploads at once when connectivity and the user preference allow it.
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
import com.lanlenix.epctrackerapp.costs.adapter.WorkOrderAssignedPersonnelAdapter;
import com.lanlenix.epctrackerapp.fragment.IPagerFragment;
import com.lanlenix.epctrackerapp.interfaces.IEditableActivity;
import com.lanlenix.epctrackerapp.interfaces.ISendDocument;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBCostParts;
import com.lanlenix.epctrackerapp.utils.ConnectionDetector;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;

public class WorkOrderAssignedPersonnelListFragment extends ListFragment implements IPagerFragment, LoaderManager.LoaderCallbacks<Cursor>, ISendDocument {

	private static String TAG = "AssignedPersFragment";

	private PersonnelObserver mPersObserver;
	private WorkOrderAssignedPersonnelAdapter mAdapter;
	private TextView text_no_assigned_personnel;

	/**
	 * Stays -1 when the intent carries no id; the loader then still queries with -1 appended to
	 * the list URI, which yields whatever rows the provider has for that id.
	 */
	private int mWorkOrderId = -1;
	private boolean mEditable = false;
	/**
	 * Set by updateEditable so that a value pushed by the host before onCreate runs is not
	 * overwritten by the access value read from the intent.
	 */
	private boolean mEditableForceChanged = false;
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

		if(getActivity() != null && mAdapter != null){
			mAdapter.updateEditable(mEditable);

			// initLoader would reuse an existing loader without querying again, so an existing one
			// is restarted to make rows re-render with the new flag.
			if (getActivity().getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_PERSONNEL.ordinal()) == null) {
				getActivity().getLoaderManager().initLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_PERSONNEL.ordinal(), null, this);
			}
			else {
				getActivity().getLoaderManager().restartLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_PERSONNEL.ordinal(), null, this);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPersObserver = new PersonnelObserver(null);

		if(getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null){
			mWorkOrderId = getActivity().getIntent().getExtras().getInt(getString(R.string.intent_work_order_id), -1);

			if(!mEditableForceChanged){
				// The extra is an ordinal into WorkOrderAccess and must be in range; a missing
				// extra defaults to 0, the first constant. Only CLOSED makes the list read-only.
				DBCostParts.WorkOrderAccess access = DBCostParts.WorkOrderAccess.values()[getActivity().getIntent().getExtras().getInt(getString(R.string.intent_work_order_editable), 0)];
				mEditable = access != DBCostParts.WorkOrderAccess.CLOSED;
			}
		}

		// The adapter starts without a cursor; rows appear once onLoadFinished swaps one in.
		mAdapter = new WorkOrderAssignedPersonnelAdapter(getActivity(), mEditable, mWorkOrderId, null, this);
		setListAdapter(mAdapter);

		// The loader belongs to the activity, so it can outlive an earlier instance of this
		// fragment; restarting rebinds its callbacks to this instance and re-runs the query with
		// the current work order id.
		if (getActivity().getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_PERSONNEL.ordinal()) == null) {
			getActivity().getLoaderManager().initLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_PERSONNEL.ordinal(), null, this);
		}
		else {
			getActivity().getLoaderManager().restartLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_PERSONNEL.ordinal(), null, this);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Log.v(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.cost_work_order_assigned_personnel_layout, container, false);

		text_no_assigned_personnel = (TextView) v.findViewById(R.id.no_assigned_personnel);
		text_no_assigned_personnel.setVisibility(View.VISIBLE);

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult");

		//Si el código es POSITIVO, y corresponde al upload de archivos...
		if(requestCode == 2000 && resultCode == Activity.RESULT_OK){

			//Obtengo los extras
			String[] rutas_local = data.getStringArrayExtra(FileTransferHTTPActivity.URL_PATH);
			// Every path updates the same row, so with several paths RUTA_LOCAL ends up holding
			// the last one, and the immediate upload below is skipped because it requires exactly
			// one path.
			for(String ruta : rutas_local) {
				//Meto estos datos en el ContentValues para guardarlos en la DB
				ContentValues cvs = new ContentValues();

				//Indico que no se ha subido aún
				cvs.put("FALTA_SUBIR", 1);

				//Obtengo el ID del material al que se asocian los datos
				cvs.put("RUTA_LOCAL", ruta);
				Long idMaterialDatosEnviados = data.getLongExtra(getString(R.string.entity_id), -1L);

				// A missing entity id aborts the whole loop, so no remaining path is stored
				// either.
				if(idMaterialDatosEnviados == -1){
					Log.v(TAG, "ID MATERIAL A -1 = MAL");
					return;
				}

				//Elimino el documento (si existe) de la carpeta específica en la que se almacena el tipo de documento que le corresponde y
				//de la LOCAL para el material con el id encontrado.
				DocumentUtils.removeWorkOrderDocumentIfExists("personal", idMaterialDatosEnviados, getActivity());

				//Actualizo el registro con el valor recien agregado.
				getActivity().getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL, cvs, "_id= ?", new String[]{idMaterialDatosEnviados.toString()});

				//Obtengo el modo de subida de documentos. "1"-Subir siempre, "0"-Subir solo con WIFI.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// An unset preference defaults to "1", meaning upload over any connection.
				String value = prefs.getString("connection_document_key", "1");
				ConnectionDetector cd = new ConnectionDetector(getActivity());

				//Si hay conexión, el modo lo permite y solo hay un archivo...
				if(cd.isConnectingToInternet() && (
						(value.equals("1")) || (value.equals("0")) && cd.isConnectedByWifi())
					&& rutas_local.length == 1 ){
					// The upload call needs the project of this work order; if the work order row
					// is absent, nothing is uploaded.
					Cursor cursor = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, new String[]{"ID_PROYECTO"}, "_id = ? ", new String[] { String.valueOf(mWorkOrderId) }, null);

					if(cursor != null) {
						if(cursor.moveToFirst()) {
							int idProject = cursor.getInt(cursor.getColumnIndexOrThrow("ID_PROYECTO"));
							//Subo el archivo que corresponda al registro recién guardado con su ID.
							DocumentUtils.uploadSingleWorkOrderFile(idMaterialDatosEnviados, "personal", ruta, getActivity(), idProject);
						}
						cursor.close();
					}
				}
			}
		}
	}

	@Override
	public void onResume(){
		Log.v(TAG, "onResume");
		super.onResume();
		// Re-runs the query on every return to the screen, so edits made while paused show up.
		// This relies on the loader created in onCreate still existing.
		getActivity().getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_PERSONNEL.ordinal()).forceLoad();

		//PersonalObserver
		getActivity().getContentResolver().registerContentObserver(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL, true, mPersObserver);
	}

	@Override
	public void onPause(){
		super.onPause();
		// Paired with the registration in onResume, so no change notification reaches a paused
		// fragment.
		getActivity().getContentResolver().unregisterContentObserver(mPersObserver);
	}

	@Override
	public void onDestroy(){
		// The confirmation dialog is kept in a field so it can be dismissed here, and is not left
		// showing after the fragment is destroyed.
		if(mOverwriteDialog != null && mOverwriteDialog.isShowing()){
			mOverwriteDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public android.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.v(TAG, "onCreateLoader");
		// Columns come from several joined tables and are qualified by table name. The provider
		// behind the list URI must resolve the join, and the supplier name is exposed under the
		// alias PROV_NAME.
		String[] projection = new String[] {
				"COSTE_PARTES_PERSONAL._id",
				"COSTE_PARTES_PERSONAL.COMENTARIO",
				"COSTE_PARTES_PERSONAL.CANTIDAD",
				"COSTE_PARTES_PERSONAL.COMENTARIO",
				"COSTE_PARTES_PERSONAL.FECHA_INICIO",
				"COSTE_PARTES_PERSONAL.FECHA_FIN",
				"COSTE_PARTES_PERSONAL.HORA_MANANA_INICIO",
				"COSTE_PARTES_PERSONAL.HORA_TARDE_INICIO",
				"COSTE_PARTES_PERSONAL.HORA_MANANA_FIN",
				"COSTE_PARTES_PERSONAL.HORA_TARDE_FIN",
				"COSTE_PARTES_PERSONAL.PKZ",
				"COSTE_PARTES_PERSONAL.ALBARAN",
				"COSTE_PARTES_PERSONAL.PRECIO",
				"COSTE_PARTES_PERSONAL.RUTA_LOCAL",
				"COSTE_PARTES_PERSONAL.RUTA_REMOTA",
				"COSTE_PARTES_PERSONAL.FALTA_SUBIR",
				"COSTE_PARTES_PERSONAL.ENVIANDO_RECIBIENDO",
				"COSTE_PROVEEDORES.NOMBRE AS PROV_NAME",
				"COSTE_IMPUTACIONES.CODIGO",
				"COSTE_MEDIDAS.NOMBRE_UNIDAD",
				"COSTE_MEDIDAS.TIPO",
				"PERSONAL.NOMBRE"
		};

		Uri projUri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL_LIST, mWorkOrderId);
		// BORRADO = 0 hides rows marked deleted, and the descending _id order lists the newest
		// entries first.
		return new CursorLoader(getActivity(), projUri, projection, "COSTE_PARTES_PERSONAL.BORRADO= ? ", new String[] { "0" }, "COSTE_PARTES_PERSONAL._id DESC");
	}

	@Override
	public void onLoadFinished(android.content.Loader<Cursor> loader, Cursor data) {
		Log.v(TAG, "onLoadFinished");

		if(data != null){
			// swapCursor hands back the previous cursor instead of closing it, so it is closed
			// here. A count of 0 brings the empty-state text back.
			Cursor old = mAdapter.swapCursor(data);
			if(old != null) {
				if (!old.isClosed()) {
					old.close();
				}
			}
			text_no_assigned_personnel.setVisibility(data.getCount() > 0 ? View.GONE : View.VISIBLE);
		}
		else {
			text_no_assigned_personnel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(android.content.Loader<Cursor> loader) {
		Log.v(TAG, "onLoaderReset");

		// Detaches the adapter from the loader's cursor before the loader drops it, and closes the
		// one it held.
		Cursor old = mAdapter.swapCursor(null);
		if(old != null){
			if(!old.isClosed()){
				old.close();
			}
		}
	}

	private class PersonnelObserver extends ContentObserver {

		/**
		 * Constructed with a null handler, so onChange may run off the main thread; hence the
		 * runOnUiThread below.
		 */
		PersonnelObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Log.d(TAG, "onChange: PersonnelObserver" + selfChange + " uri = " + uri);
			final Activity activity = getActivity();
			// A detached fragment has no activity, so the notification is dropped.
			if (activity == null) {
				super.onChange(selfChange);
				return;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						// If the loader is gone, restartLoader creates it again; otherwise
						// forceLoad re-runs the existing query.
						if (getActivity().getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_PERSONNEL.ordinal()) == null) {
							getActivity().getLoaderManager().restartLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_PERSONNEL.ordinal(), null, WorkOrderAssignedPersonnelListFragment.this);
						} else {
							getActivity().getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_ASSIGNED_PERSONNEL.ordinal()).forceLoad();
						}
					}
				}
			});
			super.onChange(selfChange);
		}
	}

	@Override
	public void sendDocument(Intent intent, boolean showDialog) {
		// true asks for confirmation first, which the adapter uses when a document would be
		// overwritten; false starts the transfer activity directly.
		if(showDialog) {
			createOverwriteDialog(intent);
		}
		else {
			startActivityForResult(intent, 2000);
		}
	}

	private void createOverwriteDialog(final Intent intent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.confirm_overwrite_document);
		// The back key cannot dismiss the dialog, but touching outside it can, because
		// setCanceledOnTouchOutside is set after create. Only "yes" starts the transfer.
		builder.setCancelable(false);
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				startActivityForResult(intent, 2000);
			}
		});
		mOverwriteDialog = builder.create();
		mOverwriteDialog.setCanceledOnTouchOutside(true);
		mOverwriteDialog.show();
	}

	@Override
	public void setEditableListener(IEditableActivity listener) {
	}
}
