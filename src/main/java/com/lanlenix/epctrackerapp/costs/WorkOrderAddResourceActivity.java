package com.lanlenix.epctrackerapp.costs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.dialogs.DatePickerFragment;
import com.lanlenix.epctrackerapp.dialogs.TimePickerFragment;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.search.ListenerDrawable;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.sqlite.DBCostParts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WorkOrderAddResourceActivity
        extends Activity {

    /**
     * Names the lookup list that came back empty, so createErrorDialog can put its localized name
     * into the message through getStringFromField.
     */
    private enum EmptyFields {
        ALLOCATIONS,
        PROVIDERS,
        MATERIALS,
        PERSONNEL,
        MACHINERY
    }

    /**
     * Log tag; only onCreateOptionsMenu uses it in this class.
     */
    private static final String TAG = "CostAddResource";
    /**
     * Local _id of the work order, taken from the "work_order" extra. It stays -1 when the extra
     * is missing, and then getProjectId finds no row and mProjectId also stays -1.
     */
    private int mWorkOrderId = -1;
    private long mProjectId = -1;
    /**
     * Zero-based resource type: 0 material, 1 personnel, 2 machinery. These are the same positions
     * the type spinner, updateResourceTypeViews, getProviders and saveWorkOrderToDB switch on, and
     * onCreate keeps the value in 0..2.
     */
    private int mComingResource = 0;
    /**
     * _id of the assigned-resource row being edited. At -1 the save inserts a new row and the
     * dialog asks to add; any other value updates that row and the dialog asks to modify.
     */
    private long mResourceId = -1;

    /**
     * Every lookup list pairs a display name (the pair's name) with a source id (its value). Each
     * spinner shows the names in the same order, so a spinner position indexes straight into its
     * list when reading the chosen id.
     */
    private List<NameValuePair> mListAllocation;
    private List<NameValuePair> mListProviders;
    private List<NameValuePair> mListMaterials;
    private List<NameValuePair> mListPersonnel;
    private List<NameValuePair> mListMachinery;
    /**
     * The destination/comment and note fields are shared by all three types; only the label above
     * the first one changes between destination and comment.
     */
    private EditText mEditDestinationAndComment;
    private EditText mEditNote;
    private EditText mEditPKZone;
    private EditText mEditPrice;
    private EditText mEditQuantity;
    private TextView mTxtMachinery;
    private TextView mTxtPersonnel;
    private TextView mTxtMaterial;
    /**
     * mTxtDates with mLayoutDates and mLayoutTimes make up the date-range and time-slot modes.
     * Their visibility is both what the user sees and what checkMandatoryFields and
     * saveWorkOrderToDB test to decide which values count.
     */
    private TextView mTxtDates;
    private TextView mTxtDateBegin;
    private TextView mTxtDateEnd;
    private TextView mTxtMorningBegin;
    private TextView mTxtMorningEnd;
    private TextView mTxtNoonBegin;
    private TextView mTxtNoonEnd;
    private TextView mTxtDestinationAndComment;
    private TextView mTxtQuantity;
    private LinearLayout mLayoutDates;
    private LinearLayout mLayoutTimes;
    private Spinner mSpinResourceType;
    private Spinner mSpinMaterial;
    private Spinner mSpinPersonnel;
    private Spinner mSpinMachinery;
    private Spinner mSpinProvider;
    private Spinner mSpinAllocation;
    /**
     * Holds in onCreate's result; see the overview for when it is set and cleared. Code that
     * preselects or keeps stored values must run before it is cleared.
     */
    private boolean mFirstTime = true;
    private Dialog mSaveDialog;
    private Dialog mCancelDialog;
    private Dialog mErrorDialog;
    private boolean mShowCancelDialog;
    private boolean mShowSaveDialog;
    private boolean mShowErrorDialog;

    /**
     * Shared formatter for the begin and end date fields. Dates are shown, parsed for validation
     * and parsed for saving through this one instance, so all three use the same pattern.
     */
    private SimpleDateFormat sdf;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cost_order_add_resource_layout);
        // The pattern comes from a string resource and the locale is fixed, so the
        // locale-dependent parts of the format do not change with the device settings between
        // formatting and parsing.
        sdf = new SimpleDateFormat(getString(R.string.search_activity_txtFormatDate), Locale.ITALY);
        Intent startIntent = getIntent();
        // Without extras the defaults stay: no work order, the material type and a new resource.
        if (startIntent != null && getIntent().getExtras() != null) {
            mWorkOrderId = getIntent().getExtras().getInt("work_order", -1);
            // The extra is one-based with a default of 1, so subtracting one gives the spinner
            // index. For example, extra 3 gives 2, machinery, and a missing extra gives 0,
            // material.
            mComingResource =
                    getIntent().getExtras().getInt("current_resource", 1) - 1;
            mResourceId = getIntent().getExtras().getLong("resource_id", -1);

            // Any value outside 0..2, such as extra 0 giving -1 or extra 5 giving 4, falls back to
            // material.
            if (mComingResource < 0 || mComingResource > 2) {
                mComingResource = 0;
            }
        }
        // Preselection applies only when editing an existing row and the activity is not being
        // rebuilt from saved state.
        mFirstTime = (savedInstanceState == null && mResourceId != -1);
        // Must run before loadViews, because the allocation, material and provider queries there
        // filter on mProjectId.
        getProjectId();
        loadViews();

        // Only on a fresh start; on recreation the saved instance state is left to restore the
        // selection.
        if (savedInstanceState == null) {
            loadActivityInformation();
        }
    }

    /**
     * Reads ID_PROYECTO for the work order whose _id is mWorkOrderId. If the provider returns null
     * or no row, mProjectId keeps its earlier value of -1.
     */
    private void getProjectId() {
        String[] projection = {"ID_PROYECTO"};
        // Write selection criteria
        String selection = "_id = ?";
        // Make the query.
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, projection, selection,
                new String[]{String.valueOf(mWorkOrderId)},
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mProjectId = cursor.getInt(cursor.getColumnIndexOrThrow("ID_PROYECTO"));
            }

            cursor.close();
        }
    }

    /**
     * Binds every widget, fills the allocation and resource-type spinners, and installs the
     * listeners that drive the dependent lists. If there are no allocations it stops after showing
     * the error dialog, so the type spinner is not filled and no selection listeners are set; that
     * dialog then finishes the activity.
     */
    private void loadViews() {
        mSpinResourceType = findViewById(R.id.spin_resource_type);
        mSpinProvider = findViewById(R.id.spin_provider_name);
        mSpinMaterial = findViewById(R.id.spin_selected_material);
        mSpinPersonnel = findViewById(R.id.spin_selected_personnel);
        mSpinMachinery = findViewById(R.id.spin_selected_machinery);
        mSpinAllocation = findViewById(R.id.spin_allocation_code);
        mEditPrice = findViewById(R.id.edit_price);
        mEditPKZone = findViewById(R.id.edit_pk_zone);
        mEditDestinationAndComment = findViewById(R.id.edit_destination_and_comment);
        mEditQuantity = findViewById(R.id.edit_numeric_quantity);
        mEditNote = findViewById(R.id.edit_note);
        mTxtDestinationAndComment = findViewById(R.id.txt_destination_and_comment);
        mTxtDateBegin = findViewById(R.id.txt_edit_date_begin);
        mTxtDateEnd = findViewById(R.id.txt_edit_date_end);
        mTxtMorningBegin = findViewById(R.id.txt_hour_morning_begin);
        mTxtMorningEnd = findViewById(R.id.txt_hour_morning_end);
        mTxtNoonBegin = findViewById(R.id.txt_hour_noon_begin);
        mTxtNoonEnd = findViewById(R.id.txt_hour_noon_end);
        mTxtQuantity = findViewById(R.id.txt_quantity);
        mTxtMachinery = findViewById(R.id.txt_machinery);
        mTxtPersonnel = findViewById(R.id.txt_personnel);
        mTxtMaterial = findViewById(R.id.txt_material);
        mTxtDates = findViewById(R.id.txt_dates);
        mLayoutDates = findViewById(R.id.layout_dates);
        mLayoutTimes = findViewById(R.id.layout_times);

        mTxtDateBegin.setOnTouchListener(new ListenerDrawable(mTxtDateBegin));
        mTxtDateEnd.setOnTouchListener(new ListenerDrawable(mTxtDateEnd));
        mTxtMorningBegin.setOnTouchListener(new ListenerDrawable(mTxtMorningBegin));
        mTxtMorningEnd.setOnTouchListener(new ListenerDrawable(mTxtMorningEnd));
        mTxtNoonBegin.setOnTouchListener(new ListenerDrawable(mTxtNoonBegin));
        mTxtNoonEnd.setOnTouchListener(new ListenerDrawable(mTxtNoonEnd));

        // mListAllocation is assigned before loadSpinner because getSelectedAllocationIndex walks
        // that list to find the stored allocation.
        mListAllocation = getAllocations();
        if (mListAllocation.size() == 0) {
            createErrorDialog(EmptyFields.ALLOCATIONS);
            return;
        }
        loadSpinner(getTitles(mListAllocation), mSpinAllocation, getSelectedAllocationIndex());
        // Keep the keyboard hidden when the activity is created
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditQuantity.getWindowToken(), 0);

        // Registered before the type spinner gets its adapter, so the selection that loadSpinner
        // makes below reaches updateResourceTypeViews. That in turn loads the providers and, for
        // materials, the material list.
        mSpinResourceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateResourceTypeViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The type names come from a string array resource, and their order must match the 0, 1
        // and 2 cases used throughout the class. The starting position is mComingResource.
        loadSpinner(
                Arrays.asList(getResources().getStringArray(R.array.work_order_resource_types)),
                mSpinResourceType,
                mComingResource);
        // Provider changes cascade. For personnel and machinery the item list is reloaded for the
        // provider now chosen; for materials nothing further depends on the provider.
        mSpinProvider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> adapterView, View view, int i, long l) {
                updateProviderViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The order matters here. updateMaterialViews runs while mFirstTime may still be true, so
        // the quantity copied in by setInitialMaterialFieldViews survives the preselected first
        // pick. Only after that is the flag cleared, so later picks empty the quantity and later
        // index lookups return position 0.
        mSpinMaterial.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateMaterialViews();
                mFirstTime = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Each personnel pick looks up that person's measure type, which decides whether the
        // quantity, date range or time slots show.
        mSpinPersonnel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updatePersonnelViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Same as the personnel listener, for machinery items.
        mSpinMachinery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateMachineryViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Runs last, after every listener is in place, and fills the text fields from the stored
        // row when editing.
        setInitialFieldViews();
    }


    /**
     * Picks the stored-row reader by mComingResource. When mFirstTime is false, as for a new
     * resource or a recreated activity, it does nothing.
     */
    private void setInitialFieldViews() {
        if (mFirstTime) {
            switch (mComingResource) {
                case 0:
                    setInitialMaterialFieldViews();
                    break;
                case 1:
                    setInitialPersonnelFieldViews();
                    break;
                case 2:
                    setInitialMachineryFieldViews();
                    break;
            }
        }
    }

    /**
     * Reads the assigned-material row with _id mResourceId. Each column is copied only when it is
     * not NULL, so a field with no stored value keeps what the layout shows.
     */
    private void setInitialMaterialFieldViews() {
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                new String[]{"DESTINO", "ALBARAN",
                        "PKZ", "PRECIO",
                        "CANTIDAD"}, "_id = ?",
                new String[]{String.valueOf(mResourceId)}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // For materials the shared destination/comment field holds DESTINO; personnel and
                // machinery use COMENTARIO instead.
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("DESTINO"))) {
                    mEditDestinationAndComment.setText(
                            cursor.getString(cursor.getColumnIndexOrThrow("DESTINO")));
                }
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("ALBARAN"))) {
                    mEditNote.setText(
                            cursor.getString(cursor.getColumnIndexOrThrow("ALBARAN")));
                }
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("PKZ"))) {
                    mEditPKZone.setText(
                            cursor.getString(cursor.getColumnIndexOrThrow("PKZ")));
                }
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("PRECIO"))) {
                    mEditPrice.setText(
                            cursor.getString(cursor.getColumnIndexOrThrow("PRECIO")));
                }
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("CANTIDAD"))) {
                    mEditQuantity.setText(
                            cursor.getString(cursor.getColumnIndexOrThrow("CANTIDAD")));
                }
            }
            cursor.close();
        }
    }

    /**
     * Fills the shared fields from the assigned-personnel row, then takes the measured value from
     * exactly one source, in priority order: CANTIDAD if it is not NULL, otherwise the
     * FECHA_INICIO and FECHA_FIN pair, otherwise the four HORA_ columns. This is the same order
     * saveWorkOrderToDB follows when deciding which of them to write.
     */
    private void setInitialPersonnelFieldViews() {
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                new String[]{"COMENTARIO", "ALBARAN",
                        "PKZ", "PRECIO",
                        "CANTIDAD", "FECHA_INICIO",
                        "FECHA_FIN",
                        "HORA_MANANA_INICIO",
                        "HORA_MANANA_FIN",
                        "HORA_TARDE_INICIO",
                        "HORA_TARDE_FIN"}, "_id = ?",
                new String[]{String.valueOf(mResourceId)}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("COMENTARIO"))) {
                    mEditDestinationAndComment.setText(
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("COMENTARIO")));
                }
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("ALBARAN"))) {
                    mEditNote.setText(
                            cursor.getString(cursor.getColumnIndexOrThrow("ALBARAN")));
                }
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("PKZ"))) {
                    mEditPKZone.setText(
                            cursor.getString(cursor.getColumnIndexOrThrow("PKZ")));
                }
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("PRECIO"))) {
                    mEditPrice.setText(
                            cursor.getString(cursor.getColumnIndexOrThrow("PRECIO")));
                }
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("CANTIDAD"))) {
                    mEditQuantity.setText(
                            cursor.getString(cursor.getColumnIndexOrThrow("CANTIDAD")));
                } else if (!cursor.isNull(
                        cursor.getColumnIndexOrThrow("FECHA_INICIO"))) {
                    // Dates are stored as epoch milliseconds, the value saveWorkOrderToDB writes
                    // with Date.getTime(), and are turned back into text with sdf so they parse
                    // again on validation.
                    Date date = new Date(cursor.getLong(
                            cursor.getColumnIndexOrThrow("FECHA_INICIO")));
                    mTxtDateBegin.setText(sdf.format(date));
                    date = new Date(cursor.getLong(
                            cursor.getColumnIndexOrThrow("FECHA_FIN")));
                    mTxtDateEnd.setText(sdf.format(date));
                } else {
                    // Times go into the fields as the stored text, in the same form
                    // checkMandatoryFields compares and saveWorkOrderToDB writes back.
                    mTxtMorningBegin.setText(cursor.getString(
                            cursor.getColumnIndexOrThrow("HORA_MANANA_INICIO")));
                    mTxtMorningEnd.setText(cursor.getString(
                            cursor.getColumnIndexOrThrow("HORA_MANANA_FIN")));
                    mTxtNoonBegin.setText(cursor.getString(
                            cursor.getColumnIndexOrThrow("HORA_TARDE_INICIO")));
                    mTxtNoonEnd.setText(cursor.getString(
                            cursor.getColumnIndexOrThrow("HORA_TARDE_FIN")));
                }
            }
            cursor.close();
        }
    }

    /**
     * Same column handling and measure priority as the personnel reader, against the
     * assigned-machinery table.
     */
    private void setInitialMachineryFieldViews() {
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
                new String[]{"COMENTARIO", "ALBARAN",
                        "PKZ", "PRECIO",
                        "CANTIDAD", "FECHA_INICIO",
                        "FECHA_FIN",
                        "HORA_MANANA_INICIO",
                        "HORA_MANANA_FIN",
                        "HORA_TARDE_INICIO",
                        "HORA_TARDE_FIN"}, "_id = ?",
                new String[]{String.valueOf(mResourceId)}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("COMENTARIO"))) {
                    mEditDestinationAndComment.setText(
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("COMENTARIO")));
                }
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("ALBARAN"))) {
                    mEditNote.setText(
                            cursor.getString(cursor.getColumnIndexOrThrow("ALBARAN")));
                }
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("PKZ"))) {
                    mEditPKZone.setText(cursor.getString(cursor.getColumnIndexOrThrow("PKZ")));
                }
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("PRECIO"))) {
                    mEditPrice.setText(
                            cursor.getString(cursor.getColumnIndexOrThrow("PRECIO")));
                }
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("CANTIDAD"))) {
                    mEditQuantity.setText(
                            cursor.getString(cursor.getColumnIndexOrThrow("CANTIDAD")));
                } else if (!cursor.isNull(
                        cursor.getColumnIndexOrThrow("FECHA_INICIO"))) {
                    Date date = new Date(cursor.getLong(
                            cursor.getColumnIndexOrThrow("FECHA_INICIO")));
                    mTxtDateBegin.setText(sdf.format(date));
                    date = new Date(cursor.getLong(
                            cursor.getColumnIndexOrThrow("FECHA_FIN")));
                    mTxtDateEnd.setText(sdf.format(date));
                } else {
                    mTxtMorningBegin.setText(cursor.getString(
                            cursor.getColumnIndexOrThrow("HORA_MANANA_INICIO")));
                    mTxtMorningEnd.setText(cursor.getString(
                            cursor.getColumnIndexOrThrow("HORA_MANANA_FIN")));
                    mTxtNoonBegin.setText(cursor.getString(
                            cursor.getColumnIndexOrThrow("HORA_TARDE_INICIO")));
                    mTxtNoonEnd.setText(cursor.getString(
                            cursor.getColumnIndexOrThrow("HORA_TARDE_FIN")));
                }
            }
            cursor.close();
        }
    }

    /**
     * Reapplies the incoming type to the type spinner on a fresh start.
     */
    private void loadActivityInformation() {
        mSpinResourceType.setSelection(mComingResource);
    }

    /**
     * Runs after onCreate, only when there is saved state; super restores the view hierarchy's
     * saved state before restoreActivityValues is called.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        restoreActivityValues();
    }

    private void restoreActivityValues() {

    }

    /**
     * Public and taking a View, so a layout can bind it as an onClick handler. The tapped view's
     * id is passed under the key "text_id"; the time picker uses the key "id" instead.
     */
    public void showDatePickerDialog(View v) {
        Bundle bundle = new Bundle();
        bundle.putInt("text_id", v.getId());
        DialogFragment fragment = new DatePickerFragment();
        fragment.setArguments(bundle);
        // Shown through the framework fragment manager, which matches the
        // android.app.DialogFragment type the pickers are assigned to.
        fragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Same pattern as the date picker, keyed "id", for the four time-slot fields.
     */
    public void showTimePickerDialog(View v) {
        DialogFragment fragment = new TimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id", v.getId());
        fragment.setArguments(bundle);
        fragment.show(getFragmentManager(), "timePicker");
    }

    /**
     * Adds nothing beyond the default saved state, which is why onCreate skips the initial loads
     * when a bundle exists.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Inflates the cancel and create actions handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.v(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.add_resource, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancel always asks for confirmation first. Create opens the save confirmation only when
     * checkMandatoryFields passes; otherwise the failing fields already show their errors and
     * nothing is written. Both items still fall through to super.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cancel_resource:
                createCancelDialog();
                break;
            case R.id.create_resource:
                if (checkMandatoryFields()) {
                    createSaveDialog();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Collects the display names in list order, so index i of the result matches index i of the
     * pair list. An empty input gives an empty list.
     */
    private List<String> getTitles(List<NameValuePair> list) {
        List<String> titles = new ArrayList<>();
        if (!list.isEmpty()) {
            for (NameValuePair pair : list) {
                titles.add(pair.getName());
            }
        }
        return titles;
    }

    /**
     * Generic so it serves both the name lists and the resource-type string array. The adapter
     * wraps the given list directly, and position must be a valid index in it for setSelection.
     */
    private <T> void loadSpinner(List<T> list, Spinner spinner, int position) {
        ArrayAdapter<T> dataAdapter =
                new ArrayAdapter<>(this, R.layout.search_activity_custom_spinner_arrow_right, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setSelection(position);
    }

    /**
     * Switches the visible widgets for the chosen type and reloads the providers, because
     * getProviders filters by the type. Material shows the quantity and hides the date and time
     * inputs. Personnel and machinery leave the quantity, date and time visibility to
     * updateMeasureTypeViews, which runs once an item is picked. An empty provider or material
     * list opens the error dialog and stops.
     */
    private void updateResourceTypeViews() {
        switch (mSpinResourceType.getSelectedItemPosition()) {
            case 0:
                mSpinMaterial.setVisibility(View.VISIBLE);
                mTxtMaterial.setVisibility(View.VISIBLE);
                mTxtQuantity.setVisibility(View.VISIBLE);
                mEditQuantity.setVisibility(View.VISIBLE);
                mSpinMachinery.setVisibility(View.GONE);
                mTxtMachinery.setVisibility(View.GONE);
                mTxtPersonnel.setVisibility(View.GONE);
                mSpinPersonnel.setVisibility(View.GONE);
                mTxtDates.setVisibility(View.GONE);
                mLayoutDates.setVisibility(View.GONE);
                mLayoutTimes.setVisibility(View.GONE);
                // The shared text field is labelled as destination for materials and as comment
                // for the other two types, matching the DESTINO and COMENTARIO columns.
                mTxtDestinationAndComment.setText(R.string.cost_destination);
                // Reloaded on every type change: for example, switching from material to machinery
                // replaces providers with material access by providers that own machinery.
                mListProviders = getProviders();
                if (mListProviders.size() == 0) {
                    createErrorDialog(EmptyFields.PROVIDERS);
                    return;
                }
                loadSpinner(getTitles(mListProviders), mSpinProvider, getSelectedProviderIndex());
                mListMaterials = getMaterials();
                if (mListMaterials.size() == 0) {
                    createErrorDialog(EmptyFields.MATERIALS);
                    return;
                }
                // Materials depend only on the project, not on the provider, so they are loaded
                // here with the type rather than in updateProviderViews.
                loadSpinner(getTitles(mListMaterials), mSpinMaterial, getSelectedMaterialIndex());
                break;
            case 1:
                mSpinPersonnel.setVisibility(View.VISIBLE);
                mTxtPersonnel.setVisibility(View.VISIBLE);
                mTxtMachinery.setVisibility(View.GONE);
                mTxtMaterial.setVisibility(View.GONE);
                mSpinMachinery.setVisibility(View.GONE);
                mSpinMaterial.setVisibility(View.GONE);
                mTxtDestinationAndComment.setText(R.string.cost_comment);
                mListProviders = getProviders();
                if (mListProviders.size() == 0) {
                    createErrorDialog(EmptyFields.PROVIDERS);
                    return;
                }
                loadSpinner(getTitles(mListProviders), mSpinProvider, getSelectedProviderIndex());
                break;
            case 2:
                mSpinMachinery.setVisibility(View.VISIBLE);
                mTxtMachinery.setVisibility(View.VISIBLE);
                mTxtMaterial.setVisibility(View.GONE);
                mTxtPersonnel.setVisibility(View.GONE);
                mSpinMaterial.setVisibility(View.GONE);
                mSpinPersonnel.setVisibility(View.GONE);
                mTxtDestinationAndComment.setText(R.string.cost_comment);
                mListProviders = getProviders();
                if (mListProviders.size() == 0) {
                    createErrorDialog(EmptyFields.PROVIDERS);
                    return;
                }
                loadSpinner(getTitles(mListProviders), mSpinProvider, getSelectedProviderIndex());
                break;
        }
    }

    /**
     * Material needs nothing per provider. For personnel and machinery the item list is reloaded
     * for the provider now selected, with the stored item preselected while mFirstTime holds; an
     * empty list opens the error dialog.
     */
    private void updateProviderViews() {
        switch (mSpinResourceType.getSelectedItemPosition()) {
            case 0:
                break;
            case 1:
                mListPersonnel = getPersonnel();
                if (mListPersonnel.size() == 0) {
                    createErrorDialog(EmptyFields.PERSONNEL);
                    return;
                }
                loadSpinner(getTitles(mListPersonnel), mSpinPersonnel, getSelectedPersonnelIndex());
                break;
            case 2:
                mListMachinery = getMachinery();
                if (mListMachinery.size() == 0) {
                    createErrorDialog(EmptyFields.MACHINERY);
                    return;
                }
                loadSpinner(getTitles(mListMachinery), mSpinMachinery, getSelectedMachineryIndex());
                break;
        }
    }

    /**
     * Empties the quantity when the user picks a different material, but keeps the stored value
     * during the preselected first pick.
     */
    private void updateMaterialViews() {
        if (!mFirstTime) {
            mEditQuantity.setText("");
        }
    }

    /**
     * Two lookups chained: the selected person's ID_MEDIDA from the personnel table, then that
     * measure's TIPO from the measures table, which is passed to updateMeasureTypeViews. If either
     * lookup finds no row, the visible inputs stay as they were and mFirstTime is not cleared
     * here.
     */
    private void updatePersonnelViews() {
        // Look up the measure id of the selected personnel
        String[] projection = {"ID_MEDIDA"};
        // Write selection criteria
        String selection = "SOURCE_ID = ?";
        // Make the query.
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PERSONNEL,
                projection, selection,
                new String[]{mListPersonnel.get(mSpinPersonnel.getSelectedItemPosition()).getValue()},
                null);
        // -1 stands for no measure found and skips the second query.
        Long idMedida = (long) -1;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                idMedida =
                        cursor.getLong(cursor.getColumnIndexOrThrow("ID_MEDIDA"));
            }
            cursor.close();
        }

        if (idMedida != -1) {
            projection = new String[]{"TIPO"};
            // Write selection criteria
            selection = "SOURCE_ID = ?";
            // Make the query.
            cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MEASURES, projection,
                    selection, new String[]{idMedida.toString()}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    updateMeasureTypeViews(
                            cursor.getString(cursor.getColumnIndexOrThrow("TIPO")));
                }

                cursor.close();
            }
        }
    }

    /**
     * Same two-step measure lookup as updatePersonnelViews, starting from the machinery table and
     * mListMachinery.
     */
    private void updateMachineryViews() {
        // Look up the measure id of the selected machinery
        String[] projection = {"ID_MEDIDA"};
        // Write selection criteria
        String selection = "SOURCE_ID = ?";
        // Make the query.
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MACHINERY,
                projection, selection,
                new String[]{mListMachinery.get(mSpinMachinery.getSelectedItemPosition()).getValue()},
                null);
        Long idMedida = (long) -1;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                idMedida =
                        cursor.getLong(cursor.getColumnIndexOrThrow("ID_MEDIDA"));
            }
            cursor.close();
        }

        if (idMedida != -1) {
            projection = new String[]{"TIPO"};
            // Write selection criteria
            selection = "SOURCE_ID = ?";
            // Make the query.
            cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MEASURES, projection,
                    selection, new String[]{idMedida.toString()}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    updateMeasureTypeViews(
                            cursor.getString(cursor.getColumnIndexOrThrow("TIPO")));
                }

                cursor.close();
            }
        }
    }

    /**
     * Maps each of the three known TIPO strings to one input mode: a numeric quantity, a begin/end
     * date pair, or four time slots. Any other value leaves the visibility unchanged. Because
     * checkMandatoryFields and saveWorkOrderToDB test visibility, this choice also decides what is
     * required and what is stored.
     */
    private void updateMeasureTypeViews(String typeMeasure) {
        switch (typeMeasure) {
            case "Num\u00e9rico":
                mTxtQuantity.setVisibility(View.VISIBLE);
                mEditQuantity.setVisibility(View.VISIBLE);
                mTxtDates.setVisibility(View.GONE);
                mLayoutDates.setVisibility(View.GONE);
                mLayoutTimes.setVisibility(View.GONE);
                break;
            case "Fecha":
                mTxtQuantity.setVisibility(View.GONE);
                mEditQuantity.setVisibility(View.GONE);
                mTxtDates.setVisibility(View.VISIBLE);
                mLayoutDates.setVisibility(View.VISIBLE);
                mLayoutTimes.setVisibility(View.GONE);
                break;
            case "Horario":
                mTxtQuantity.setVisibility(View.GONE);
                mEditQuantity.setVisibility(View.GONE);
                mTxtDates.setVisibility(View.GONE);
                mLayoutDates.setVisibility(View.GONE);
                mLayoutTimes.setVisibility(View.VISIBLE);
                break;
        }
        // Runs after every branch, including an unknown type, so the first measure update ends
        // preselection.
        mFirstTime = false;
    }

    /**
     * Builds name/source-id pairs of providers that are not deleted and belong to the current
     * project. For materials it keeps only providers with ACCESO_MATERIALES = 1. For personnel and
     * machinery it first collects the distinct ID_PROVEEDOR values of non-deleted items of that
     * kind and keeps only providers in that set. Any other type position gives an empty list.
     */
    private List<NameValuePair> getProviders() {
        List<NameValuePair> list = new ArrayList<>();
        String[] projection;
        String selection;
        Cursor cursor;

        switch (mSpinResourceType.getSelectedItemPosition()) {
            case 0:
                projection = new String[]{"SOURCE_ID", "NOMBRE"};
                // Write selection criteria
                selection = "BORRADO = ?  AND " +
                        "ACCESO_MATERIALES = ? AND " +
                        "ID_PROYECTO = ?";
                // Make the query.
                cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PROVIDERS,
                        projection, selection, new String[]{"0", "1", String.valueOf(mProjectId)},
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            list.add(new BasicNameValuePair(
                                    cursor.getString(cursor.getColumnIndexOrThrow("NOMBRE")),
                                    cursor.getString(
                                            cursor.getColumnIndexOrThrow("SOURCE_ID"))));
                        } while (cursor.moveToNext());
                    }

                    cursor.close();
                }
                break;
            case 1:
                // Distinct provider ids, kept in the order they were first seen.
                List<Long> personnelproviders = new ArrayList<>();
                projection = new String[]{"ID_PROVEEDOR"};
                // Write selection criteria
                selection = "BORRADO = ?";
                // Make the query.
                cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PERSONNEL,
                        projection, selection, new String[]{"0"}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            long id = cursor.getLong(
                                    cursor.getColumnIndexOrThrow("ID_PROVEEDOR"));
                            if (!personnelproviders.contains(id)) {
                                personnelproviders.add(id);
                            }
                        } while (cursor.moveToNext());
                    }

                    cursor.close();
                }
                // Provider ids as an SQL list: (1, 2, 3)
                String listProviders =
                        Arrays.toString(personnelproviders.toArray()).replace('[', '(').replace(']', ')');
                // The ids are numbers read from the database and are placed directly into the
                // selection text. That leaves only BORRADO and ID_PROYECTO as bound ? arguments,
                // which is why the argument array has two entries.
                projection = new String[]{"SOURCE_ID", "NOMBRE"};
                // Write selection criteria
                selection = "BORRADO = ?  AND " +
                        "SOURCE_ID IN " + listProviders +
                        " AND ID_PROYECTO = ?";
                // Make the query.
                cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PROVIDERS,
                        projection, selection, new String[]{"0", String.valueOf(mProjectId)},
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            list.add(new BasicNameValuePair(
                                    cursor.getString(cursor.getColumnIndexOrThrow("NOMBRE")),
                                    cursor.getString(
                                            cursor.getColumnIndexOrThrow("SOURCE_ID"))));
                        } while (cursor.moveToNext());
                    }

                    cursor.close();
                }
                break;
            case 2:
                // Same two-step provider filter as personnel, built from the machinery table.
                List<Long> machineryProviders = new ArrayList<>();
                projection = new String[]{"ID_PROVEEDOR"};
                // Write selection criteria
                selection = "BORRADO = ?";
                // Make the query.
                cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MACHINERY,
                        projection, selection, new String[]{"0"}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            long id = cursor.getLong(
                                    cursor.getColumnIndexOrThrow("ID_PROVEEDOR"));
                            if (!machineryProviders.contains(id)) {
                                machineryProviders.add(id);
                            }
                        } while (cursor.moveToNext());
                    }

                    cursor.close();
                }
                // Provider ids as an SQL list: (1, 2, 3)
                listProviders =
                        Arrays.toString(machineryProviders.toArray()).replace('[', '(').replace(']', ')');
                projection = new String[]{"SOURCE_ID", "NOMBRE"};
                // Write selection criteria
                selection = "BORRADO = ?  AND " +
                        "SOURCE_ID IN " + listProviders +
                        " AND ID_PROYECTO = ?";
                // Make the query.
                cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PROVIDERS,
                        projection, selection, new String[]{"0", String.valueOf(mProjectId)},
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            list.add(new BasicNameValuePair(
                                    cursor.getString(cursor.getColumnIndexOrThrow("NOMBRE")),
                                    cursor.getString(
                                            cursor.getColumnIndexOrThrow("SOURCE_ID"))));
                        } while (cursor.moveToNext());
                    }

                    cursor.close();
                }
                break;
        }
        return list;
    }

    /**
     * Pairs each allocation's CODIGO, used as the display text, with its SOURCE_ID, for
     * non-deleted allocations of the project. An empty result makes loadViews open the error
     * dialog.
     */
    private List<NameValuePair> getAllocations() {
        List<NameValuePair> list = new ArrayList<>();
        String[] projection = {"SOURCE_ID", "CODIGO"};
        // Write selection criteria
        String selection = "BORRADO = ? AND " +
                "ID_PROYECTO = ?";
        // Make the query.
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ALLOCATIONS,
                projection, selection, new String[]{"0", String.valueOf(mProjectId)},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(new BasicNameValuePair(
                            cursor.getString(cursor.getColumnIndexOrThrow("CODIGO")),
                            cursor.getString(cursor.getColumnIndexOrThrow("SOURCE_ID"))));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        return list;
    }

    /**
     * Project-wide list of non-deleted materials, not filtered by provider.
     */
    private List<NameValuePair> getMaterials() {
        List<NameValuePair> list = new ArrayList<>();
        String[] projection = {"SOURCE_ID", "NOMBRE"};
        // Write selection criteria
        String selection = "BORRADO = ? AND " +
                "ID_PROYECTO = ?";
        // Make the query.
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MATERIALS, projection,
                selection, new String[]{"0", String.valueOf(mProjectId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(new BasicNameValuePair(
                            cursor.getString(cursor.getColumnIndexOrThrow("NOMBRE")),
                            cursor.getString(cursor.getColumnIndexOrThrow("SOURCE_ID"))));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        return list;
    }

    /**
     * Depends on mListProviders and the provider spinner's current position, so it must only run
     * after the providers have been loaded and selected. SOURCE_ID is read as a long and turned
     * into text, giving plain digit strings such as "42" to compare with stored ids.
     */
    private List<NameValuePair> getPersonnel() {
        List<NameValuePair> list = new ArrayList<>();
        String[] projection = {"SOURCE_ID", "NOMBRE"};
        // Write selection criteria
        String selection = "BORRADO = ? AND " +
                "ID_PROVEEDOR = ?";
        // Make the query.
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PERSONNEL, projection,
                selection,
                new String[]{"0", mListProviders.get(mSpinProvider.getSelectedItemPosition()).getValue()},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(new BasicNameValuePair(
                            cursor.getString(cursor.getColumnIndexOrThrow("NOMBRE")),
                            String.valueOf(
                                    cursor.getLong(cursor.getColumnIndexOrThrow("SOURCE_ID")))));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        return list;
    }

    /**
     * Same as getPersonnel, against the machinery table and filtered by the selected provider.
     */
    private List<NameValuePair> getMachinery() {
        List<NameValuePair> list = new ArrayList<>();
        String[] projection = {"SOURCE_ID", "NOMBRE"};
        // Write selection criteria
        String selection = "BORRADO = ? AND " +
                "ID_PROVEEDOR = ?";
        // Make the query.
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MACHINERY, projection,
                selection,
                new String[]{"0", mListProviders.get(mSpinProvider.getSelectedItemPosition()).getValue()},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(new BasicNameValuePair(
                            cursor.getString(cursor.getColumnIndexOrThrow("NOMBRE")),
                            String.valueOf(
                                    cursor.getLong(cursor.getColumnIndexOrThrow("SOURCE_ID")))));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        return list;
    }

    /**
     * Confirms leaving without saving. Yes finishes the activity with nothing written; no only
     * closes the dialog and keeps the form as it is.
     */
    private void createCancelDialog() {
        mShowCancelDialog = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_cancel_add_resource);
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mShowCancelDialog = false;
                dialogInterface.cancel();
            }
        });
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mShowCancelDialog = false;
                finish();
            }
        });
        mCancelDialog = builder.create();
        mCancelDialog.setCanceledOnTouchOutside(true);
        mCancelDialog.show();
    }

    /**
     * Back does not leave directly; it goes through the same confirmation as the cancel menu item.
     */
    @Override
    public void onBackPressed() {
        createCancelDialog();
    }

    /**
     * The message depends on mResourceId: -1 asks to add, any other value asks to modify. Yes
     * writes the row on the main thread and then finishes; no returns to the form.
     */
    private void createSaveDialog() {
        mShowSaveDialog = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (mResourceId == -1) {
            builder.setMessage(R.string.confirm_add_resource);
        } else {
            builder.setMessage(R.string.confirm_modify_resource);
        }
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mShowSaveDialog = false;
                dialogInterface.cancel();
            }
        });
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mShowSaveDialog = false;
                saveWorkOrderToDB();
                finish();
            }
        });
        mSaveDialog = builder.create();
        mSaveDialog.setCanceledOnTouchOutside(true);
        mSaveDialog.show();
    }

    /**
     * Both the button and any cancel of the dialog finish the activity, so an empty lookup list
     * ends the screen either way.
     */
    private void createErrorDialog(EmptyFields field) {
        mShowErrorDialog = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_loading_resources);
        // The message resource takes one format argument, filled with the localized name of the
        // list that was empty.
        builder.setMessage(getString(R.string.error_loading_resources_message,
                getStringFromField(field)));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mShowErrorDialog = false;
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mShowErrorDialog = false;
                finish();
            }
        });
        mErrorDialog = builder.create();
        mErrorDialog.setCanceledOnTouchOutside(true);
        mErrorDialog.show();
    }

    /**
     * ALLOCATIONS has no case of its own and is served by the default branch.
     */
    private String getStringFromField(EmptyFields field) {
        switch (field) {
            case PROVIDERS:
                return getString(R.string.providers_literal_error);
            case MATERIALS:
                return getString(R.string.materials_literal_error);
            case PERSONNEL:
                return getString(R.string.personnel_literal_error);
            case MACHINERY:
                return getString(R.string.machinery_literal_error);
            default:
                return getString(R.string.allocations_literal_error);
        }
    }

    /**
     * Validates only inputs that are not GONE, so what is required follows the mode set by
     * updateResourceTypeViews and updateMeasureTypeViews. Every check runs even after an earlier
     * failure, so all bad fields show an error at once; it returns false if any check failed.
     */
    private boolean checkMandatoryFields() {
        boolean correct = true;

        // Tests the label's visibility, which every branch that changes it sets together with the
        // quantity field's.
        if (mTxtQuantity.getVisibility() != View.GONE &&
                TextUtils.isEmpty(mEditQuantity.getText())) {
            mEditQuantity.setError(getString(R.string.mandatory_field));
            correct = false;
        }
        if (mLayoutDates.getVisibility() != View.GONE) {
            // Old errors are cleared first, so a field fixed since the last attempt stops showing
            // its message.
            mTxtDateBegin.setError(null);
            mTxtDateEnd.setError(null);
            if (TextUtils.isEmpty(mTxtDateBegin.getText())) {
                mTxtDateBegin.setError(getString(R.string.mandatory_field));
                correct = false;
            }
            if (TextUtils.isEmpty(mTxtDateEnd.getText())) {
                mTxtDateEnd.setError(getString(R.string.mandatory_field));
                correct = false;
            }
            // Order is compared only when both dates are filled. Equal dates pass because only
            // after() fails the check; a begin date later than the end date puts the range error
            // on both fields.
            if (!TextUtils.isEmpty(mTxtDateBegin.getText()) &&
                    !TextUtils.isEmpty(mTxtDateEnd.getText())) {
                try {
                    Date dateBegin = sdf.parse(mTxtDateBegin.getText().toString());
                    Date dateEnd = sdf.parse(mTxtDateEnd.getText().toString());
                    if (dateBegin.after(dateEnd)) {
                        mTxtDateBegin.setError(getString(R.string.error_range_dates));
                        mTxtDateEnd.setError(getString(R.string.error_range_dates));
                        correct = false;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // The time fields are pickers rather than keyboard input, so their errors are reset
        // explicitly before each check.
        if (mLayoutTimes.getVisibility() != View.GONE) {
            mTxtMorningBegin.setError(null);
            mTxtMorningEnd.setError(null);
            mTxtNoonBegin.setError(null);
            mTxtNoonEnd.setError(null);
            if (TextUtils.isEmpty(mTxtMorningBegin.getText())) {
                mTxtMorningBegin.setError(getString(R.string.mandatory_field));
                correct = false;
            }
            if (TextUtils.isEmpty(mTxtMorningEnd.getText())) {
                mTxtMorningEnd.setError(getString(R.string.mandatory_field));
                correct = false;
            }
            if (TextUtils.isEmpty(mTxtNoonBegin.getText())) {
                mTxtNoonBegin.setError(getString(R.string.mandatory_field));
                correct = false;
            }
            if (TextUtils.isEmpty(mTxtNoonEnd.getText())) {
                mTxtNoonEnd.setError(getString(R.string.mandatory_field));
                correct = false;
            }
            if (!TextUtils.isEmpty(mTxtMorningBegin.getText()) &&
                    !TextUtils.isEmpty(mTxtMorningEnd.getText()) &&
                    !TextUtils.isEmpty(mTxtNoonBegin.getText()) &&
                    !TextUtils.isEmpty(mTxtNoonEnd.getText())) {
                // For example, 08:00, 13:00, 15:00 and 19:00 pass, and equal neighbours also pass
                // because <= 0 is allowed. Any inversion, such as a morning end of 14:00 after an
                // afternoon start of 13:00, marks all four fields.
                String hourMorningBegin = mTxtMorningBegin.getText().toString();
                String hourMorningEnd = mTxtMorningEnd.getText().toString();
                String hourNoonBegin = mTxtNoonBegin.getText().toString();
                String hourNoonEnd = mTxtNoonEnd.getText().toString();
                // Zero-padded times (00:00) compare correctly as strings
                if (hourMorningBegin.compareTo(hourMorningEnd) <= 0 &&
                        hourMorningEnd.compareTo(hourNoonBegin) <= 0 &&
                        hourNoonBegin.compareTo(hourNoonEnd) <= 0) {
                    // Correct
                } else {
                    mTxtMorningBegin.setError(getString(R.string.time_range_invalid));
                    mTxtMorningEnd.setError(getString(R.string.time_range_invalid));
                    mTxtNoonBegin.setError(getString(R.string.time_range_invalid));
                    mTxtNoonEnd.setError(getString(R.string.time_range_invalid));
                    correct = false;
                }
            }
        }
        return correct;
    }

    /**
     * Builds one ContentValues for the selected type. It inserts a new row, or updates the row
     * with _id mResourceId when editing. Each write sets FLAG_DIRTY to 1, then updates the general
     * timestamp for the work order's source id and requests a sync of that table.
     */
    private void saveWorkOrderToDB() {
        ContentValues contentValues = new ContentValues();
        switch (mSpinResourceType.getSelectedItemPosition()) {
            case 0:
                // PARTE_LOCAL always links the row to the local work order. PARTE_SOURCE is added
                // only when lookupSourceWorkOrder finds a server id; Objects.equals compares the
                // Integer values, not references.
                contentValues.put("PARTE_LOCAL", mWorkOrderId);
                // Check if the work order has a server source id
                Integer workOrderSource = DBCostParts.lookupSourceWorkOrder(getContentResolver(),
                        mWorkOrderId);
                if (!Objects.equals(workOrderSource, DBCostParts.WORK_ORDER_NOT_FOUND)) {
                    contentValues.put("PARTE_SOURCE", workOrderSource);
                }
                // Each chosen id comes from the pair at the spinner's current position, relying on
                // the list and the spinner sharing the same order.
                contentValues.put("ID_IMPUTACION",
                        mListAllocation.get(mSpinAllocation.getSelectedItemPosition()).getValue());
                contentValues.put("MATERIAL_SOURCE",
                        mListMaterials.get(mSpinMaterial.getSelectedItemPosition()).getValue());
                if (!TextUtils.isEmpty(mEditNote.getText())) {
                    contentValues.put("ALBARAN", mEditNote.getText().toString());
                }
                if (!TextUtils.isEmpty(mEditPrice.getText())) {
                    contentValues.put("PRECIO",
                            Double.valueOf(mEditPrice.getText().toString()));
                }
                if (!TextUtils.isEmpty(mEditPKZone.getText())) {
                    contentValues.put("PKZ", mEditPKZone.getText().toString());
                }
                // Material mode always shows the quantity, so checkMandatoryFields has already
                // required it before this parse.
                contentValues.put("CANTIDAD",
                        Integer.valueOf(mEditQuantity.getText().toString()));
                contentValues.put("FLAG_DIRTY", 1);

                if (!TextUtils.isEmpty(mEditDestinationAndComment.getText())) {
                    contentValues.put("DESTINO",
                            mEditDestinationAndComment.getText().toString());
                }
                contentValues.put("ID_PROVEEDOR",
                        mListProviders.get(mSpinProvider.getSelectedItemPosition()).getValue());

                // Edits match on _id = mResourceId, the same key every stored-row reader uses.
                if (mResourceId == -1) {
                    getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                            contentValues);
                } else {
                    getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                            contentValues, "_id= ?",
                            new String[]{String.valueOf(mResourceId)});
                }

                // Runs after the write with the looked-up source id, whether or not one was found,
                // and is followed by a sync request for assigned materials.
                DBCostParts.updateGeneralTimestamp(getContentResolver(), workOrderSource);

                EPCTrackerServiceHelper.getInstance(this).getCostAssignedMaterialSync();
                break;
            case 1:
                contentValues.put("PARTE_LOCAL", mWorkOrderId);
                // Check if the work order has a server source id
                workOrderSource = DBCostParts.lookupSourceWorkOrder(getContentResolver(), mWorkOrderId);
                if (!Objects.equals(workOrderSource, DBCostParts.WORK_ORDER_NOT_FOUND)) {
                    contentValues.put("PARTE_SOURCE", workOrderSource);
                }
                contentValues.put("ID_IMPUTACION",
                        mListAllocation.get(mSpinAllocation.getSelectedItemPosition()).getValue());
                // Personnel stores its chosen item in MAQUINARIA_SOURCE, the same column
                // getPersonnelSourceIdByAssignedPersonnel reads back when the row is edited.
                contentValues.put("MAQUINARIA_SOURCE",
                        mListPersonnel.get(mSpinPersonnel.getSelectedItemPosition()).getValue());
                // Unlike the material branch, ALBARAN is written even when empty, which stores an
                // empty string.
                contentValues.put("ALBARAN",
                        mEditNote.getText().toString());
                if (!TextUtils.isEmpty(mEditPrice.getText())) {
                    contentValues.put("PRECIO",
                            Double.valueOf(mEditPrice.getText().toString()));
                }
                if (!TextUtils.isEmpty(mEditPKZone.getText())) {
                    contentValues.put("PKZ", mEditPKZone.getText().toString());
                }
                contentValues.put("FLAG_DIRTY", 1);

                if (!TextUtils.isEmpty(mEditDestinationAndComment.getText())) {
                    contentValues.put("COMENTARIO",
                            mEditDestinationAndComment.getText().toString());
                }
                // Exactly one measure block is written, chosen by which input
                // updateMeasureTypeViews left visible. The order checked here is quantity, then
                // dates, then times, matching the order setInitialPersonnelFieldViews reads them
                // back.
                if (mEditQuantity.getVisibility() != View.GONE) {
                    contentValues.put("CANTIDAD",
                            Integer.valueOf(mEditQuantity.getText().toString()));
                } else if (mLayoutDates.getVisibility() != View.GONE) {
                    Date dateBegin;
                    Date dateEnd;
                    try {
                        dateBegin = sdf.parse(mTxtDateBegin.getText().toString());
                        dateEnd = sdf.parse(mTxtDateEnd.getText().toString());
                        // Dates are stored as epoch milliseconds from sdf.parse, and the
                        // stored-row readers turn them back into text with sdf.
                        contentValues.put("FECHA_INICIO", dateBegin.getTime());
                        contentValues.put("FECHA_FIN", dateEnd.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                } else if (mLayoutTimes.getVisibility() != View.GONE) {
                    // Times are stored as their displayed text.
                    contentValues.put("HORA_MANANA_INICIO",
                            mTxtMorningBegin.getText().toString());
                    contentValues.put("HORA_MANANA_FIN",
                            mTxtMorningEnd.getText().toString());
                    contentValues.put("HORA_TARDE_INICIO",
                            mTxtNoonBegin.getText().toString());
                    contentValues.put("HORA_TARDE_FIN",
                            mTxtNoonEnd.getText().toString());
                }

                if (mResourceId == -1) {
                    getContentResolver().insert(
                            EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                            contentValues);
                } else {
                    getContentResolver().update(
                            EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                            contentValues, "_id= ?", new String[]{String.valueOf(mResourceId)});
                }

                DBCostParts.updateGeneralTimestamp(getContentResolver(), workOrderSource);

                EPCTrackerServiceHelper.getInstance(this).getCostAssignedPersonnelSync();
                break;
            case 2:
                // Same structure as the personnel branch, with the machinery list, table and sync
                // request.
                contentValues.put("PARTE_LOCAL", mWorkOrderId);
                // Check if the work order has a server source id
                workOrderSource = DBCostParts.lookupSourceWorkOrder(getContentResolver(), mWorkOrderId);
                if (!Objects.equals(workOrderSource, DBCostParts.WORK_ORDER_NOT_FOUND)) {
                    contentValues.put("PARTE_SOURCE", workOrderSource);
                }
                contentValues.put("ID_IMPUTACION",
                        mListAllocation.get(mSpinAllocation.getSelectedItemPosition()).getValue());
                contentValues.put("MAQUINARIA_SOURCE",
                        mListMachinery.get(mSpinMachinery.getSelectedItemPosition()).getValue());
                contentValues.put("ALBARAN", mEditNote.getText().toString());
                if (!TextUtils.isEmpty(mEditPrice.getText())) {
                    contentValues.put("PRECIO",
                            Double.valueOf(mEditPrice.getText().toString()));
                }
                if (!TextUtils.isEmpty(mEditPKZone.getText())) {
                    contentValues.put("PKZ", mEditPKZone.getText().toString());
                }
                contentValues.put("FLAG_DIRTY", 1);

                if (!TextUtils.isEmpty(mEditDestinationAndComment.getText())) {
                    contentValues.put("COMENTARIO",
                            mEditDestinationAndComment.getText().toString());
                }
                if (mEditQuantity.getVisibility() != View.GONE) {
                    contentValues.put("CANTIDAD",
                            Integer.valueOf(mEditQuantity.getText().toString()));
                } else if (mLayoutDates.getVisibility() != View.GONE) {
                    Date dateBegin;
                    Date dateEnd;
                    try {
                        dateBegin = sdf.parse(mTxtDateBegin.getText().toString());
                        dateEnd = sdf.parse(mTxtDateEnd.getText().toString());
                        contentValues.put("FECHA_INICIO", dateBegin.getTime());
                        contentValues.put("FECHA_FIN", dateEnd.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                } else if (mLayoutTimes.getVisibility() != View.GONE) {
                    contentValues.put("HORA_MANANA_INICIO",
                            mTxtMorningBegin.getText().toString());
                    contentValues.put("HORA_MANANA_FIN",
                            mTxtMorningEnd.getText().toString());
                    contentValues.put("HORA_TARDE_INICIO",
                            mTxtNoonBegin.getText().toString());
                    contentValues.put("HORA_TARDE_FIN",
                            mTxtNoonEnd.getText().toString());
                }

                if (mResourceId == -1) {
                    getContentResolver().insert(
                            EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
                            contentValues);
                } else {
                    getContentResolver()
                            .update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
                                    contentValues, "_id= ?", new String[]{String.valueOf(mResourceId)});
                }

                DBCostParts.updateGeneralTimestamp(getContentResolver(), workOrderSource);

                EPCTrackerServiceHelper.getInstance(this).getCostAssignedMachinerySync();
                break;
        }
    }

    /**
     * Returns 0 unless preselecting. Otherwise it reads ID_IMPUTACION from the assigned table
     * chosen by mComingResource and returns that allocation's position in mListAllocation, or 0 if
     * none matches. For example, a stored value of 12 with list values "5" and "12" gives 1.
     */
    private int getSelectedAllocationIndex() {
        if (!mFirstTime) {
            return 0;
        }

        String[] projection;
        String selection;
        Cursor cursor;
        Uri uri;
        switch (mComingResource) {
            case 1:
                uri = EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL;
                projection = new String[]{"ID_IMPUTACION"};
                break;
            case 2:
                uri = EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY;
                projection = new String[]{"ID_IMPUTACION"};
                break;
            default:
                uri = EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS;
                projection = new String[]{"ID_IMPUTACION"};
                break;
        }
        // Write selection criteria
        selection = "_id= ?";
        // Make the query.
        cursor = getContentResolver().query(uri, projection, selection,
                new String[]{String.valueOf(mResourceId)}, null);
        int selectedId = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Read as an int and then compared as its decimal string with the pair values.
                selectedId = cursor.getInt(cursor.getColumnIndexOrThrow(projection[0]));
            }
            cursor.close();
        }

        int j = 0;
        for (NameValuePair pair : mListAllocation) {
            if (pair.getValue().equals(String.valueOf(selectedId))) {
                return j;
            }
            j++;
        }
        return 0;
    }

    /**
     * Returns 0 unless preselecting. Materials take ID_PROVEEDOR from the assigned row itself.
     * Personnel and machinery first get the item's source id from the assigned row, then read that
     * item's ID_PROVEEDOR from the personnel or machinery table. The result is the provider's
     * position in mListProviders, or 0 if none matches.
     */
    private int getSelectedProviderIndex() {
        if (!mFirstTime) {
            return 0;
        }
        String[] projection;
        String selection;
        String[] args;
        Cursor cursor;
        Uri uri;
        switch (mComingResource) {
            case 1:
                uri = EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PERSONNEL;
                projection = new String[]{"ID_PROVEEDOR"};
                selection = "SOURCE_ID = ?";
                args = new String[]{getPersonnelSourceIdByAssignedPersonnel()};
                break;
            case 2:
                uri = EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MACHINERY;
                projection = new String[]{"ID_PROVEEDOR"};
                selection = "SOURCE_ID = ?";
                args = new String[]{getMachinerySourceIdByAssignedMachinery()};
                break;
            default:
                uri = EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS;
                projection = new String[]{"ID_PROVEEDOR"};
                selection = "_id= ?";
                args = new String[]{String.valueOf(mResourceId)};
                break;
        }
        // Make the query.
        cursor = getContentResolver().query(uri, projection, selection, args, null);
        int selectedId = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                selectedId = cursor.getInt(cursor.getColumnIndexOrThrow(projection[0]));
            }
            cursor.close();
        }

        int j = 0;
        for (NameValuePair pair : mListProviders) {
            if (pair.getValue().equals(String.valueOf(selectedId))) {
                return j;
            }
            j++;
        }
        return 0;
    }

    /**
     * Returns 0 unless preselecting; otherwise it returns the position of the stored
     * MATERIAL_SOURCE in mListMaterials, or 0 if none matches.
     */
    private int getSelectedMaterialIndex() {
        if (!mFirstTime) {
            return 0;
        }
        String id = getMaterialSourceIdBytAssignedMaterial();
        int j = 0;
        for (NameValuePair pair : mListMaterials) {
            if (pair.getValue().equals(id)) {
                return j;
            }
            j++;
        }
        return 0;
    }

    /**
     * Same matching over mListPersonnel, which updateProviderViews has just loaded for the
     * provider preselected before it.
     */
    private int getSelectedPersonnelIndex() {
        if (!mFirstTime) {
            return 0;
        }
        String id = getPersonnelSourceIdByAssignedPersonnel();
        int j = 0;
        for (NameValuePair pair : mListPersonnel) {
            if (pair.getValue().equals(id)) {
                return j;
            }
            j++;
        }
        return 0;
    }

    /**
     * Same matching over mListMachinery, for the preselected provider's machinery.
     */
    private int getSelectedMachineryIndex() {
        if (!mFirstTime) {
            return 0;
        }
        String id = getMachinerySourceIdByAssignedMachinery();
        int j = 0;
        for (NameValuePair pair : mListMachinery) {
            if (pair.getValue().equals(id)) {
                return j;
            }
            j++;
        }
        return 0;
    }

    /**
     * Reads the stored material's source id as text, for comparison with the list values.
     */
    private String getMaterialSourceIdBytAssignedMaterial() {
        String[] projection = {"MATERIAL_SOURCE"};
        // Write selection criteria
        String selection = "_id = ?";
        // Make the query.
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                projection, selection, new String[]{String.valueOf(mResourceId)}, null);
        String id = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Reads MAQUINARIA_SOURCE, the column saveWorkOrderToDB fills for personnel as well.
     */
    private String getPersonnelSourceIdByAssignedPersonnel() {
        String[] projection = {"MAQUINARIA_SOURCE"};
        // Write selection criteria
        String selection = "_id = ?";
        // Make the query.
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                projection, selection, new String[]{String.valueOf(mResourceId)}, null);
        String id = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Reads the stored machinery item's source id from the assigned-machinery row.
     */
    private String getMachinerySourceIdByAssignedMachinery() {
        String[] projection = {"MAQUINARIA_SOURCE"};
        // Write selection criteria
        String selection = "_id = ?";
        // Make the query.
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY,
                projection, selection, new String[]{String.valueOf(mResourceId)}, null);
        String id = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Dismisses any dialog still held so none outlives the activity's window, then drops the
     * reference.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSaveDialog != null) {
            mSaveDialog.dismiss();
            mSaveDialog = null;
        }
        if (mCancelDialog != null) {
            mCancelDialog.dismiss();
            mCancelDialog = null;
        }
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
    }
}
