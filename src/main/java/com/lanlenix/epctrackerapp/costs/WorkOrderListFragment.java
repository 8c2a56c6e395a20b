package com.lanlenix.epctrackerapp.costs;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.costs.adapter.WorkOrderAdapter;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBCostParts;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;

// Lista de partes de trabajo
public class WorkOrderListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static String TAG = "WorkOrderListFragment";

    // Elementos de la UI
    private WorkOrderAdapter mAdapter;
    private Dialog mSearchDialog, mCreateWorkOrderDialog;
    private TextView text_list;
    private TextView text_no_work_orders;
    private boolean mShowSearchDialog, mShowCreateWorkOrderDialog;


    // ******************* OVERRIDE METHODS ********************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Comprobamos el login
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        // Without a stored login the activity is finished before the menu or loader is set up.
        boolean Logged = sharedPref.getBoolean(getString(R.string.logged), false);

        // Si no se ha loggeado correctamente salimos
        if (!Logged) {
            Toast.makeText(getActivity(), getString(R.string.no_login_message), Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }

        // Without this call onCreateOptionsMenu is never invoked.
        setHasOptionsMenu(true);

        // Rellenamos la listView
        fillData();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
     
        View view = inflater.inflate(R.layout.cost_work_order_list_layout, container, false);
        // Cabecera
        text_list = view.findViewById(R.id.cost_list_name);
        text_list.setText(R.string.work_order_list_name);
        // Aviso de que no hay partes de trabajo añadidos
        text_no_work_orders = view.findViewById(R.id.no_work_orders);
        // FAB crear parte de trabajo
        ImageButton btn_add_work_order = view.findViewById(R.id.fab_add_work_order);
        btn_add_work_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creamos el dialog que muestra como crear el nuevo parte, de cero o a partir de otro existente
                createCreateWorkOrderDialog();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        // Si está restaurándose el estado, restaurar los dialogs que se estuvieran mostrando
        if (savedInstanceState != null) {
            mShowCreateWorkOrderDialog = savedInstanceState.getBoolean(getString(R.string.create_new_work_order_dialog));
            mShowSearchDialog = savedInstanceState.getBoolean(getString(R.string.create_search_work_order_dialog));

            // Comprobar si estaba el dialog para crear un parte con su dialog mostrándose
            // Es necesario restaurarlo ya que si cambiamos la orientación de pantalla se cierra el dialog
            if (mShowCreateWorkOrderDialog) {
                createCreateWorkOrderDialog();
            }

            // Comprobar si estaba el dialog para mostrar las opciones de búsqueda mostrándose
            // Es necesario restaurarlo ya que si cambiamos la orientación de pantalla se cierra el dialog
            if (mShowSearchDialog) {
                createSearchDialog();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();

        if (getActivity() != null) {
            ActionBar actionBar = getActivity().getActionBar();
            // Mostrar el título de la lista en el actionBar
            if (actionBar != null) {
                // Standard navigation mode with the title shown, so the list name appears in the
                // action bar.
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                actionBar.setDisplayShowTitleEnabled(true);
            }
        } else {
            Log.e(TAG, "onResume: getActivity() is null");
        }

        // Refrescar el loader para que actualice los partes por posible modificación
        getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_LIST.ordinal()).forceLoad();
    }

    @Override
    public void onPause() {
        getActivity();
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.v(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.work_order_list_menu, menu);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.v(TAG, "onListItemClick");

        super.onListItemClick(l, v, position, id);

        Intent intent = new Intent(v.getContext(), WorkOrderPagerActivity.class);
        // ID del parte que será el que se muestre primero en el ViewPager
        intent.putExtra(getString(R.string.intent_work_order_id), (int)id);
        // Estado de edición del parte
        intent.putExtra(getString(R.string.intent_work_order_editable), DBCostParts.workOrderEditableState(getActivity(), id));
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.v(TAG, "onCreateLoader");
        // CursorAdapter needs a column named _id, and it also supplies the id passed to
        // onListItemClick. Each subquery counts the material, machinery and personnel lines linked
        // through PARTE_LOCAL, skipping rows with BORRADO set, and exposes them as MAT_COUNT,
        // MACH_COUNT and PERS_COUNT.
        String[] projection = new String[] {
                "COSTE_PARTES_TRABAJO._id",
                "COSTE_PARTES_TRABAJO.SOURCE_ID",
                "COSTE_PARTES_TRABAJO.RESPONSABLE",
                "COSTE_PARTES_TRABAJO.FECHA_FIN",
                "COSTE_PARTES_TRABAJO.FINALIZADO",
                "COSTE_PARTES_TRABAJO.FIRMADO",
                "(SELECT COUNT(*) FROM COSTE_PARTES_MATERIAL WHERE COSTE_PARTES_MATERIAL.PARTE_LOCAL = COSTE_PARTES_TRABAJO._id AND COSTE_PARTES_MATERIAL.BORRADO = 0) AS MAT_COUNT",
                "(SELECT COUNT(*) FROM COSTE_PARTES_MAQUINARIA WHERE COSTE_PARTES_MAQUINARIA.PARTE_LOCAL = COSTE_PARTES_TRABAJO._id AND COSTE_PARTES_MAQUINARIA.BORRADO = 0) AS MACH_COUNT",
                "(SELECT COUNT(*) FROM COSTE_PARTES_PERSONAL WHERE COSTE_PARTES_PERSONAL.PARTE_LOCAL = COSTE_PARTES_TRABAJO._id AND COSTE_PARTES_PERSONAL.BORRADO = 0) AS PERS_COUNT"
        };
        // Filtro
         String whereClause;
        String[] whereArgs;

        // Comprobar si se están visualizando partes firmados. Por defecto no
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        boolean showingSingedOrders = sharedPref.getBoolean(getString(R.string.showing_signed_work_orders), false);
        // Deleted orders are always excluded. Signed orders are hidden unless the search option is
        // checked, in which case signed and unsigned orders are listed together.
        if (! showingSingedOrders) {
            // Por defecto que se muestren los partes no firmados salvo los anulados
            whereClause = "COSTE_PARTES_TRABAJO.BORRADO= ?" +
                    " AND COSTE_PARTES_TRABAJO.FIRMADO = ?";
            whereArgs = new String[]{ "0", "0"};
        } else {
            whereClause = "COSTE_PARTES_TRABAJO.BORRADO= ?";
            whereArgs = new String[]{ "0"};
        }

        // Most recently timestamped orders come first.
        String sortOrder = "COSTE_PARTES_TRABAJO.TIMESTAMP_GENERAL DESC";

        return new CursorLoader(getActivity(), EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, projection, whereClause, whereArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.v(TAG, "onLoadFinished");

        // onCreateView is the only place text_list is set, so a result that arrives before the
        // view exists is ignored and the adapter keeps its previous cursor.
        if (text_list == null) {
            return;
        }

        Cursor oldCursor;
        if (cursor != null) {
            // swapCursor hands back the previous cursor without closing it, so it is closed here
            // unless it already is.
            oldCursor = mAdapter.swapCursor(cursor);
            if (oldCursor != null && (! oldCursor.isClosed())) {
                oldCursor.close();
            }
            // Comprobar si hay partes añadidos
            text_no_work_orders.setVisibility((cursor.getCount() > 0) ? View.GONE : View.VISIBLE);
        } else {
            text_no_work_orders.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.v(TAG, "onLoaderReset");

        Cursor oldCursor = mAdapter.swapCursor(null);
        if (oldCursor != null && (! oldCursor.isClosed())) {
            oldCursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the search item is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_search_work_order:
                createSearchDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    // ******************* PRIVATE METHODS *********************************************************
    private void fillData() {
        Log.v(TAG, "onLoaderReset");

        // Fields on the UI to map
        mAdapter = new WorkOrderAdapter(getActivity(), null);
        setListAdapter(mAdapter);

        // Initialize the loader
        // initLoader reuses an existing loader with this id and attaches it to this instance.
        getLoaderManager().initLoader(EnumLoaderType.LOADER_WORK_ORDER_LIST.ordinal(), null, this);
    }

    private void createSearchDialog() {
        mShowSearchDialog = true;

        // Cargar las preferencias ya que necesitamos comprobar si está marcada o no la opción de mostrar partes de trabajo firmados
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        boolean showingSingedOrders = sharedPref.getBoolean(getString(R.string.showing_signed_work_orders), false);
        // Array con las entradas a mostrar en las check box
        CharSequence[] search_options = {getString(R.string.dialog_string_show_signed_work_orders)};
        // Array con el valor de las check boxes
        boolean[] search_options_selection = {showingSingedOrders};
        // Crear el dialog que muestra las opciones de búsqueda
        mSearchDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_string_search_title))
                .setMultiChoiceItems(search_options, search_options_selection, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Guardar el valor elegido
                        getActivity().getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE)
                                .edit().putBoolean(getString(R.string.showing_signed_work_orders), isChecked).apply();
                        // Refrescar la búsqueda para mostrar los datos coorectamente
                        getLoaderManager().restartLoader(EnumLoaderType.LOADER_WORK_ORDER_LIST.ordinal(), null, WorkOrderListFragment.this);
                    }
                })
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag keeps onSaveInstanceState from reopening the dialog
                        // after rotation.
                        mShowSearchDialog = false;
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissal by touching outside, back, or OK all end here, so the flag is
                        // always cleared.
                        mShowSearchDialog = false;
                    }
                }).create();
        // Cerrar el dialog si se hace click fuera del mismo
        mSearchDialog.setCanceledOnTouchOutside(true);
        // Mostrar el dialog con las opciones de búsqueda
        mSearchDialog.show();
    }

    private void createCreateWorkOrderDialog() {
        mShowCreateWorkOrderDialog = true;
        // Crear el dialog que se cerrará al hacer click fuera
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Obtener el layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflar el layout para el dialog
        final View dialogView = inflater.inflate(R.layout.create_work_order_dialog_layout, null);
        builder.setView(dialogView);

        Button btn_create_from_scratch = dialogView.findViewById(R.id.btn_create_work_order_from_scratch);
        Button btn_create_from_existing = dialogView.findViewById(R.id.btn_create_work_order_from_existing);
        btn_create_from_scratch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lanzar el activity cargando el fragment adecuado
                Intent intent = new Intent(getActivity(), WorkOrderCreateFromScratchOrExistingActivity.class);
                startActivity(intent);
                // Cerrar el dialog que muestra la elección de crear de cero o de uno existente
                mCreateWorkOrderDialog.dismiss();
                mShowCreateWorkOrderDialog = false;
            }
        });
        btn_create_from_existing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lanzar el activity con el extra que indica que se copia un parte existente
                Intent intent = new Intent(getActivity(), WorkOrderCreateFromScratchOrExistingActivity.class);
                // This extra set to true selects copy mode; the from-scratch button sends no
                // extra.
                intent.putExtra("copy_work_order", true);
                startActivity(intent);
                // Cerrar el dialog que muestra la elección de crear de cero o de uno existente
                mCreateWorkOrderDialog.dismiss();
                mShowCreateWorkOrderDialog = false;
            }
        });

        // The button listeners read mCreateWorkOrderDialog only when clicked, and by then it has
        // been assigned here.
        mCreateWorkOrderDialog = builder.create();
        // Cerrar el dialog si se hace click fuera del mismo
        mCreateWorkOrderDialog.setCanceledOnTouchOutside(true);
        // Mostrar el dialog con las opciones de creación
        mCreateWorkOrderDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState");

        // A dialog is recorded as open only when its flag is set, it exists, and it is actually
        // showing.
        super.onSaveInstanceState(outState);

        // Guardar si estaba el dialog para crear un parte con su dialog mostrándose
        outState.putBoolean(getString(R.string.create_new_work_order_dialog),
                (mShowCreateWorkOrderDialog && mCreateWorkOrderDialog != null && mCreateWorkOrderDialog.isShowing()));
        // Guardar si estaba el dialog para mostrar las opciones de búsqueda mostrándose
        outState.putBoolean(getString(R.string.create_search_work_order_dialog),
                (mShowSearchDialog && mSearchDialog != null && mSearchDialog.isShowing()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cerrar el dialog de creación si está abierto para evitar que se filtre la ventana
        if (mCreateWorkOrderDialog != null) {
            mCreateWorkOrderDialog.dismiss();
            mCreateWorkOrderDialog = null;
        }

        // Cerrar el dialog de búsqueda si está abierto para evitar que se filtre la ventana
        if (mSearchDialog != null) {
            mSearchDialog.dismiss();
            mSearchDialog = null;
        }
    }

    // Reinicia el loader de la lista, o lo inicializa si no existe, usando el LoaderManager del propio fragmento
    public void refresh(Activity activity) {
        // This uses the fragment's own LoaderManager, the one fillData uses, so that one loader
        // feeds the list.
        Loader<Cursor> loader = getLoaderManager().getLoader(EnumLoaderType.LOADER_WORK_ORDER_LIST.ordinal());
        if (loader != null) {
            getLoaderManager().restartLoader(EnumLoaderType.LOADER_WORK_ORDER_LIST.ordinal(), null, this);
        } else {
            getLoaderManager().initLoader(EnumLoaderType.LOADER_WORK_ORDER_LIST.ordinal(), null, this);
        }
    }
}
