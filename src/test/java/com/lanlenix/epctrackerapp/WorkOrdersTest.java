/*
 * Robolectric tests that drive the app's work-order screens against StubServerRule, from log-in
 * through listing, opening, creating, copying, adding resources, finishing, signing and attaching
 * files. Before each test, freshProcess empties the static state of the sync and REST helpers.
 * logInAndSync then leads the main activity through the login screen and waits until the first
 * sync and all follow-up work have settled. Next, openWorkOrders or openWorkOrder reach the list
 * or a work order's pager, and the test acts on buttons, menus, dialogs and pickers. Edits are
 * checked by running the app's started services until content-provider rows carry server ids and
 * cleared FLAG_DIRTY flags.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.lanlenix.epctrackerapp.costs.WorkOrderAddResourceActivity;
import com.lanlenix.epctrackerapp.costs.WorkOrderAssignedMaterialsListFragment;
import com.lanlenix.epctrackerapp.costs.WorkOrderAssignedPersonnelListFragment;
import com.lanlenix.epctrackerapp.costs.WorkOrderDetailFragment;
import com.lanlenix.epctrackerapp.costs.WorkOrderCreateFromScratchOrExistingActivity;
import com.lanlenix.epctrackerapp.costs.WorkOrderListFragment;
import com.lanlenix.epctrackerapp.costs.WorkOrderPagerActivity;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.utils.DateFormat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkOrdersTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * The Robolectric application. Tests use it to format string resources, to query the content
     * provider, and to read activities and services started outside any activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A new app process: the sync helpers' singletons and their pending-request state start empty, as after a launch. */
    @Before
    public void freshProcess() throws Exception {
        // As on a phone, the public folders (DCIM) lie in the external storage that FileProvider's external-path names.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment.getExternalStoragePublicDirectory(null).toPath());
        // Resets every static field of these four classes in place: collections and maps are
        // emptied, and other non-final statics become false, 0 or null by their type. Final fields
        // that are not collections or maps keep their values.
        for (Class<?> c : new Class<?>[]{EPCTrackerServiceHelper.class, RESTMethodFactory.class, RepetitiveNewsTimerTask.class,
                androidx.core.content.FileProvider.class})
            for (Field f : c.getDeclaredFields()) {
                // Instance fields are skipped because f.get(null) needs a static field.
                if (!Modifier.isStatic(f.getModifiers())) continue;
                // Needed for private fields. Otherwise get and set throw IllegalAccessException.
                f.setAccessible(true);
                Object v = f.get(null);
                // Clearing the existing object, rather than replacing it, also resets collections
                // held in final fields, which set cannot change.
                if (v instanceof Collection) ((Collection<?>) v).clear();
                else if (v instanceof Map) ((Map<?, ?>) v).clear();
                else if (!Modifier.isFinal(f.getModifiers()))
                    f.set(null, f.getType() == boolean.class ? false : f.getType() == int.class ? 0 : null);
            }
    }

    /**
     * ana is the user most tests log in as.
     */
    private PrincipalView logInAndSync() throws Exception {
        return logInAndSync("ana", "ana123");
    }

    /** Launches the app, logs in, waits for the first full sync to end and for the work it set off to settle. */
    private PrincipalView logInAndSync(String user, String password) throws Exception {
        // Only created and started, not resumed. Idling the main looper runs the posted work,
        // after which the activity it launched, the login screen, can be read back.
        ActivityController<PrincipalView> main = Robolectric.buildActivity(PrincipalView.class).create().start();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // StubServerRule.logIn receives the intent the main activity started and returns the login
        // activity after the credentials were used.
        ActivityLogin login = StubServerRule.logIn(next, user, password);
        // Stopping before delivering the result and then restarting follows the order a real
        // return from the login screen takes. receiveResult matches the result to the original
        // intent.
        main.stop();
        shadowOf(main.get()).receiveResult(next, shadowOf(login).getResultCode(), null);
        main.restart().resume().visible();
        // Right after the log-in result the main activity must show a ProgressDialog for the first
        // sync; the assertion fails otherwise.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Each pass runs the services the app has started, and the loop ends once the progress
        // dialog is gone.
        StubServerRule.waitFor(() -> {
            StubServerRule.runServices();
            return !progress.isShowing();
        });
        // Cast so the pool's running count and queue can be read; AsyncTask work started by the
        // sync runs there.
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // RepetitiveNewsTimerTask's static mInit flag is read by reflection on each pass below.
        Field newsTimer = RepetitiveNewsTimerTask.class.getDeclaredField("mInit");
        newsTimer.setAccessible(true);
        // Settled means all of these hold in one pass: the news timer flag is false, no AsyncTask
        // is running or queued, the main looper is idle and no further service start is waiting.
        // Services are run on each pass so that work queued by the sync can finish.
        StubServerRule.waitFor(() -> {
            StubServerRule.runServices();
            return !newsTimer.getBoolean(null) && loads.getActiveCount() == 0 && loads.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()
                    && shadowOf((Application) context).peekNextStartedService() == null;
        });
        return main.get();
    }

    /** Opens the work orders from the drawer and waits for the list to load. */
    private WorkOrderListFragment openWorkOrders(PrincipalView main) throws Exception {
        // Picks the drawer entry labelled with buttonCosts.
        StubServerRule.openMenu(main, R.string.buttonCosts);
        // Runs the fragment replacement at once so that content_frame already holds the new list
        // fragment.
        main.getFragmentManager().executePendingTransactions();
        WorkOrderListFragment list = (WorkOrderListFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
        // The adapter is set only once loading ends, so the wait checks for null before the count.
        StubServerRule.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
        return list;
    }

    /**
     * Depth-first search that stops at the first TextView whose text has exactly these characters.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Returns the first fragment of that type among the pager's support fragments. A page the
     * ViewPager has not created is not in this list, so the test fails with an AssertionError.
     */
    private static <T> T page(WorkOrderPagerActivity pager, Class<T> type) {
        for (Object f : pager.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * The view with that id must be a TextView; anything else throws ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list shows the unsigned work orders with their resource counts; the search option adds the signed ones. */
    @Test
    public void listShowsWorkOrdersAndSignedOnRequest() throws Exception {
        PrincipalView main = logInAndSync();
        WorkOrderListFragment list = openWorkOrders(main);
        // Two unsigned work orders are listed before the search.
        assertEquals(2, list.getListAdapter().getCount());
        // Builds the row of work order 1 afresh, with no view to recycle, so it shows the
        // adapter's current data.
        View row = list.getListAdapter().getView(row(list, 1), null, list.getListView());
        assertEquals("1", text(row, R.id.txt_materials_list_amount));
        assertEquals("1", text(row, R.id.txt_personnel_list_amount));
        assertEquals("0", text(row, R.id.txt_machinery_list_amount));

        // The search menu opens a list dialog. Clicking position 0 is the choice that adds the
        // signed work orders.
        shadowOf(main).clickMenuItem(R.id.menu_search_work_order);
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        search.getListView().performItemClick(null, 0, 0);
        // The count goes from 2 to 3 once the signed one is loaded, and row(list, 2) then throws
        // if work order 2 is not that row.
        StubServerRule.waitFor(() -> list.getListAdapter().getCount() == 3);
        row(list, 2);
    }

    /** The list position of the work order the server knows by that id. */
    private int row(WorkOrderListFragment list, int id) {
        // The title the row must show, e.g. work_order_literal formatted with 1 for work order 1.
        String title = context.getString(R.string.work_order_literal, id);
        // Linear scan that builds each row view in turn. Absence fails the test rather than
        // returning -1.
        for (int i = 0; i < list.getListAdapter().getCount(); i++)
            if (hasText(list.getListAdapter().getView(i, null, list.getListView()), title)) return i;
        throw new AssertionError("not listed: " + title);
    }

    /**
     * Set by openWorkOrder and kept so a test can recreate the pager it opened.
     */
    private org.robolectric.android.controller.ActivityController<WorkOrderPagerActivity> pagerController;

    /** Logs in, syncs, and taps a work order of the list. */
    private WorkOrderPagerActivity openWorkOrder(String user, String password, int id) throws Exception {
        // Each call logs in anew, so the user given here decides what the work order allows.
        WorkOrderListFragment list = openWorkOrders(logInAndSync(user, password));
        int i = row(list, id);
        // The tap goes through the ListView, so the fragment's item click handler sees the row's
        // position and id.
        list.getListView().performItemClick(list.getListAdapter().getView(i, null, list.getListView()), i, list.getListAdapter().getItemId(i));
        Intent open = shadowOf(list.getActivity()).getNextStartedActivity();
        // setup() creates, starts and resumes the pager with the intent the list started. Idling
        // then lets its pages load.
        pagerController = Robolectric.buildActivity(WorkOrderPagerActivity.class, open).setup();
        ShadowLooper.idleMainLooper();
        return pagerController.get();
    }

    /** Shows a page of the work order and taps its add button. */
    private WorkOrderAddResourceActivity addResource(WorkOrderPagerActivity pager, int page) {
        ((ViewPager) pager.findViewById(R.id.work_order_pager)).setCurrentItem(page);
        // The add button acts on the page shown, so the page is set first; index 2 opens the
        // personnel form.
        pager.findViewById(R.id.fab_add_resource).performClick();
        Intent next = shadowOf(pager).getNextStartedActivity();
        WorkOrderAddResourceActivity form = Robolectric.buildActivity(WorkOrderAddResourceActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return form;
    }

    /**
     * Clicking the field opens a TimePickerDialog once the looper idles. Idling again after the
     * positive button lets the chosen time reach the field.
     */
    private static void pickTime(Activity form, int id, int hour, int minute) {
        form.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A tapped work order opens with its detail and its assigned materials and personnel. */
    @Test
    public void openedWorkOrderShowsDetailAndResources() throws Exception {
        // Work order 1 has one material and one personnel entry, as the list counts showed.
        WorkOrderPagerActivity pager = openWorkOrder("ana", "ana123", 1);
        View detail = page(pager, WorkOrderDetailFragment.class).getView();
        assertEquals(context.getString(R.string.work_order_literal, 1), text(detail, R.id.work_order_title_detail));
        assertEquals(context.getString(R.string.work_order_material_literal, 1), text(detail, R.id.work_order_mat_txt));
        assertEquals(context.getString(R.string.work_order_personel_literal, 1), text(detail, R.id.work_order_per_txt));
        // An open work order can still be finished and given resources.
        assertTrue(detail.findViewById(R.id.btn_finish).isEnabled());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.fab_add_resource).getVisibility());
        // The materials page is found without moving the pager, but the personnel page is only
        // looked up after moving to index 2.
        ListFragment materials = page(pager, WorkOrderAssignedMaterialsListFragment.class);
        StubServerRule.waitFor(() -> materials.getListAdapter().getCount() == 1);
        assertTrue(hasText(materials.getListAdapter().getView(0, null, materials.getListView()), "Cemento"));
        ((ViewPager) pager.findViewById(R.id.work_order_pager)).setCurrentItem(2);
        ListFragment personnel = page(pager, WorkOrderAssignedPersonnelListFragment.class);
        // The personnel adapter may still be null when the page appears, hence the null check.
        StubServerRule.waitFor(() -> personnel.getListAdapter() != null && personnel.getListAdapter().getCount() == 1);
        assertTrue(hasText(personnel.getListAdapter().getView(0, null, personnel.getListView()), "Oficial de primera"));
    }

    /** A recreated work order (the phone turned) shows the page it showed before. */
    @Test
    public void recreatedWorkOrderKeepsItsPage() throws Exception {
        ((ViewPager) openWorkOrder("ana", "ana123", 1).findViewById(R.id.work_order_pager)).setCurrentItem(2);
        // recreate() destroys the activity and builds a new one from its saved state, as a
        // rotation does; pagerController.get() then returns the new one.
        pagerController.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((ViewPager) pagerController.get().findViewById(R.id.work_order_pager)).getCurrentItem());
    }

    /** Taps the list's add button and one of the dialog's two ways, and opens the create screen it starts. */
    private WorkOrderCreateFromScratchOrExistingActivity create(WorkOrderListFragment list, int way) {
        // The add button opens an AlertDialog whose two buttons are looked up by the id passed as
        // way.
        list.getView().findViewById(R.id.fab_add_work_order).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(way).performClick();
        Intent next = shadowOf(list.getActivity()).getNextStartedActivity();
        return Robolectric.buildActivity(WorkOrderCreateFromScratchOrExistingActivity.class, next).setup().get();
    }

    /**
     * A null projection returns all columns, and rows come in the provider's default order.
     */
    private Cursor query(android.net.Uri uri, String selection, String... args) {
        return context.getContentResolver().query(uri, null, selection, args, null);
    }

    /** Syncs the app's requests until the query finds rows, and returns how many. */
    private int syncUntilFound(android.net.Uri uri, String selection, String... args) throws Exception {
        // A one-element array lets the lambda store the count, since captured locals must be
        // effectively final.
        int[] n = new int[1];
        StubServerRule.waitFor(() -> {
            StubServerRule.runServices();
            // The cursor is closed on every pass so that repeated polling leaves none open.
            try (Cursor c = query(uri, selection, args)) {
                n[0] = c.getCount();
            }
            return n[0] > 0;
        });
        return n[0];
    }

    /** A work order made from scratch for ana's project, with an end date, reaches the server and is listed. */
    @Test
    public void newWorkOrderFromScratchIsSyncedAndListed() throws Exception {
        WorkOrderListFragment list = openWorkOrders(logInAndSync());
        WorkOrderCreateFromScratchOrExistingActivity form = create(list, R.id.btn_create_work_order_from_scratch);
        // ana's project is preselected in the spinner.
        assertEquals("Ampliación nave norte", ((Spinner) form.findViewById(R.id.spin_cost_select_project)).getSelectedItem());
        ((Spinner) form.findViewById(R.id.spin_cost_select_department)).setSelection(1);
        form.findViewById(R.id.txt_edit_select_date).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero here, so 5 is June. The same 5 goes to GregorianCalendar at the
        // end, which also counts from zero, so the expected date matches.
        picker.updateDate(2025, 5, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.btn_accept).performClick();
        // Accepting closes the form at once; the server receives the row later, when services run.
        assertTrue(form.isFinishing());
        // The new work order is synced once a clean row has server id 4 and department 2.
        syncUntilFound(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, "SOURCE_ID = ? AND DEPARTAMENTO = ? AND FLAG_DIRTY = 0", "4", "2");
        list.refresh(list.getActivity());
        // The two unsigned work orders plus the new one.
        StubServerRule.waitFor(() -> list.getListAdapter().getCount() == 3);
        View row = list.getListAdapter().getView(row(list, 4), null, list.getListView());
        assertEquals(DateFormat.getStringDateNoHours(context, new GregorianCalendar(2025, 5, 30).getTime()), text(row, R.id.work_order_date));
    }

    /** A copy of an existing work order takes its materials and personnel along to the server. */
    @Test
    public void copiedWorkOrderTakesItsResources() throws Exception {
        WorkOrderListFragment list = openWorkOrders(logInAndSync());
        WorkOrderCreateFromScratchOrExistingActivity form = create(list, R.id.btn_create_work_order_from_existing);
        Spinner orders = form.findViewById(R.id.spin_cost_select_work_order);
        // The spinner holds three entries. Position 2 is work order 1, the one with a material of
        // quantity 20 and personnel from 08:00 to 18:00, as the checks below show.
        assertEquals(3, orders.getCount());
        orders.setSelection(2);
        assertEquals(context.getString(R.string.work_order_literal, 1), orders.getSelectedItem());
        form.findViewById(R.id.btn_accept).performClick();
        // The copy is work order 4. Its resources are synced once rows for it have server ids and
        // the copied values.
        syncUntilFound(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS, "PARTE_SOURCE = ? AND SOURCE_ID IS NOT NULL AND CANTIDAD = 20", "4");
        syncUntilFound(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL, "PARTE_SOURCE = ? AND SOURCE_ID IS NOT NULL AND HORA_MANANA_INICIO = ? AND HORA_TARDE_FIN = ?", "4", "08:00", "18:00");
    }

    /** Only a project's "Creador" may create work orders: luis is told so and the screen closes. */
    @Test
    public void userWithoutCreatorRoleIsRefused() throws Exception {
        // luis lacks the Creador role, so the form refuses him as soon as it opens.
        WorkOrderListFragment list = openWorkOrders(logInAndSync("luis", "luis123"));
        WorkOrderCreateFromScratchOrExistingActivity form = create(list, R.id.btn_create_work_order_from_scratch);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.no_permission_to_create_work_orders), shadowOf(refusal).getMessage().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The form closes only after the refusal is accepted.
        assertTrue(form.isFinishing());
    }

    /** Personnel added on the personnel page, with its hours (the measure is "Horario"), is saved and reaches the server. */
    @Test
    public void addedPersonnelIsSavedAndSynced() throws Exception {
        WorkOrderAddResourceActivity form = addResource(openWorkOrder("ana", "ana123", 1), 2);
        // The first personnel entry is preselected. Its measure shows the hour fields and hides
        // the quantity field.
        assertEquals("Oficial de primera", ((Spinner) form.findViewById(R.id.spin_selected_personnel)).getSelectedItem());
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_times).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.edit_numeric_quantity).getVisibility());
        // A morning from 07:30 to 12:00 and an afternoon from 13:00 to 17:00.
        pickTime(form, R.id.txt_hour_morning_begin, 7, 30);
        pickTime(form, R.id.txt_hour_morning_end, 12, 0);
        pickTime(form, R.id.txt_hour_noon_begin, 13, 0);
        pickTime(form, R.id.txt_hour_noon_end, 17, 0);
        ((EditText) form.findViewById(R.id.edit_note)).setText("ALB-9");
        shadowOf(form).clickMenuItem(R.id.create_resource);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.confirm_add_resource), shadowOf(confirm).getMessage().toString());
        // The resource is saved only after this confirmation.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(form.isFinishing());
        // The personnel row for work order 1 must come back clean and with a server id, keeping
        // the morning start, afternoon end and note that were entered.
        syncUntilFound(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL,
                "PARTE_SOURCE = 1 AND SOURCE_ID IS NOT NULL AND FLAG_DIRTY = 0 AND HORA_MANANA_INICIO = ? AND HORA_TARDE_FIN = ? AND ALBARAN = ?",
                "07:30", "17:00", "ALB-9");
    }

    /** Saving refuses missing hours, and hours that go backwards, without asking to save. */
    @Test
    public void addingPersonnelRefusesMissingOrUnorderedHours() throws Exception {
        WorkOrderAddResourceActivity form = addResource(openWorkOrder("ana", "ana123", 1), 2);
        shadowOf(form).clickMenuItem(R.id.create_resource);
        // With no hours picked, the mandatory error is checked on the afternoon end field.
        assertEquals(context.getString(R.string.mandatory_field), ((TextView) form.findViewById(R.id.txt_hour_noon_end)).getError().toString());
        pickTime(form, R.id.txt_hour_morning_begin, 8, 0);
        // A morning end at 14:00, after the afternoon start at 13:00, must be refused with
        // time_range_invalid on the morning end field.
        pickTime(form, R.id.txt_hour_morning_end, 14, 0);
        pickTime(form, R.id.txt_hour_noon_begin, 13, 0);
        pickTime(form, R.id.txt_hour_noon_end, 17, 0);
        shadowOf(form).clickMenuItem(R.id.create_resource);
        assertEquals(context.getString(R.string.time_range_invalid), ((TextView) form.findViewById(R.id.txt_hour_morning_end)).getError().toString());
        // The latest AlertDialog is still the last time picker, so no confirmation was opened.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof TimePickerDialog);
        assertFalse(form.isFinishing());
    }

    /**
     * The resource id the state icon's drawable was built from, read through Robolectric's shadow.
     */
    private static int stateIcon(View detail) {
        return shadowOf(((ImageView) detail.findViewById(R.id.work_order_state_detail)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Presses the positive button of the latest AlertDialog and lets the posted work run.
     */
    private static void accept() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Finishing an open work order signs it for ana and leaves luis, the project's "Firmador", to sign; resources can no longer be added. */
    @Test
    public void finishedWorkOrderWaitsForTheOtherSigner() throws Exception {
        WorkOrderPagerActivity pager = openWorkOrder("ana", "ana123", 1);
        View detail = page(pager, WorkOrderDetailFragment.class).getView();
        // Not finished: finishing is allowed, signing is not.
        assertEquals(R.mipmap.ic_cost_work_order_not_finished, stateIcon(detail));
        assertFalse(detail.findViewById(R.id.btn_sign).isEnabled());
        detail.findViewById(R.id.btn_finish).performClick();
        assertEquals(context.getString(R.string.finish_work_order_dialog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        accept();
        // Finished but not yet fully signed: neither button works and no resource can be added.
        assertEquals(R.mipmap.ic_cost_work_order_not_signed, stateIcon(detail));
        assertFalse(detail.findViewById(R.id.btn_finish).isEnabled());
        assertFalse(detail.findViewById(R.id.btn_sign).isEnabled());
        assertEquals(View.GONE, pager.findViewById(R.id.fab_add_resource).getVisibility());
        // Two signature entries are expected on the detail page, one per signer.
        StubServerRule.waitFor(() -> ((ViewGroup) detail.findViewById(R.id.layout_signatures)).getChildCount() == 2);
        syncUntilFound(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, "SOURCE_ID = 1 AND FINALIZADO = 1 AND FIRMADO = 0 AND FLAG_DIRTY = 0");
        // In SQLite the comparison gives 0 or 1, so each row's FIRMADO must equal whether its
        // FIRMADOR is 1. Both rows must match: user 1's signed, the other not.
        assertEquals(2, syncUntilFound(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES,
                "PARTE = 1 AND SOURCE_ID IS NOT NULL AND FLAG_DIRTY = 0 AND FIRMADO = (FIRMADOR = 1)"));
    }

    /** The last signer's signature closes the finished work order: it shows as signed and the screen closes. */
    @Test
    public void lastSignatureClosesTheWorkOrder() throws Exception {
        // luis opens work order 3, which is finished and awaits his signature.
        WorkOrderPagerActivity pager = openWorkOrder("luis", "luis123", 3);
        View detail = page(pager, WorkOrderDetailFragment.class).getView();
        assertEquals(R.mipmap.ic_cost_work_order_not_signed, stateIcon(detail));
        assertFalse(detail.findViewById(R.id.btn_finish).isEnabled());
        detail.findViewById(R.id.btn_sign).performClick();
        accept();
        assertEquals(R.mipmap.ic_cost_work_order_signed, stateIcon(detail));
        // The last signature brings the done dialog, and accepting it closes the pager.
        assertEquals(context.getString(R.string.work_order_done_dialog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        accept();
        assertTrue(pager.isFinishing());
        // The pending-signature row with server id 2 and work order 3 must both reach the server
        // as signed.
        syncUntilFound(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES, "SOURCE_ID = 2 AND FIRMADO = 1 AND FLAG_DIRTY = 0");
        syncUntilFound(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, "SOURCE_ID = 3 AND FIRMADO = 1 AND FLAG_DIRTY = 0");
    }

    /** A file attached to a material is uploaded and its address synced; when the local copy is gone it is downloaded again. */
    @Test
    public void materialFileIsUploadedAndDownloaded() throws Exception {
        WorkOrderPagerActivity pager = openWorkOrder("ana", "ana123", 1);
        ((ViewPager) pager.findViewById(R.id.work_order_pager)).setCurrentItem(1);
        ListFragment materials = page(pager, WorkOrderAssignedMaterialsListFragment.class);
        StubServerRule.waitFor(() -> materials.getListAdapter().getCount() == 1);
        materials.getListAdapter().getView(0, null, materials.getListView()).findViewById(R.id.img_add_document).performClick();
        Intent picker = shadowOf(pager).getNextStartedActivity();
        // The add-document icon starts FileTransferHTTPActivity, whose result is written by hand
        // below.
        assertEquals(FileTransferHTTPActivity.class.getName(), picker.getComponent().getClassName());
        File file = new File(context.getCacheDir(), "albaran.pdf");
        byte[] content = "%PDF-1.4 albaran".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);
        // The result returns the entity id the picker was started with (-1 if it was missing) and
        // the chosen file's path.
        Intent picked = new Intent().putExtra(FileTransferHTTPActivity.URL_PATH, new String[]{file.getPath()})
                .putExtra(context.getString(R.string.entity_id), picker.getLongExtra(context.getString(R.string.entity_id), -1));
        shadowOf(pager).receiveResult(picker, Activity.RESULT_OK, picked);
        // The upload is complete when the material row's remote path ends in the file name,
        // FALTA_SUBIR is 0 and the row is clean.
        syncUntilFound(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS,
                "SOURCE_ID = 1 AND RUTA_REMOTA LIKE '%albaran.pdf' AND FALTA_SUBIR = 0 AND FLAG_DIRTY = 0");

        // Without the local file, tapping the existing-document icon must fetch it again from the
        // server.
        assertTrue(file.delete());
        // Each tap uses a freshly built row after the looper idles, so it reflects the row's
        // current state.
        for (int tap = 0; tap < 2; tap++) {
            ShadowLooper.idleMainLooper();
            materials.getListAdapter().getView(0, null, materials.getListView()).findViewById(R.id.img_existing_document).performClick();
        }
        String[] local = new String[1];
        // The download is complete once RUTA_LOCAL is set. Its bytes must equal those uploaded.
        StubServerRule.waitFor(() -> {
            try (Cursor c = query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS, "SOURCE_ID = 1 AND RUTA_LOCAL IS NOT NULL")) {
                if (c.moveToFirst()) local[0] = c.getString(c.getColumnIndexOrThrow("RUTA_LOCAL"));
            }
            return local[0] != null;
        });
        assertArrayEquals(content, Files.readAllBytes(new File(local[0]).toPath()));
        // This first viewer intent is started from the application, not from the pager, and must
        // open the PDF through a URI under the package's ".utils" authority.
        Intent view = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(context.getPackageName() + ".utils", view.getData().getAuthority());
        // With the local copy present, a tap starts the viewer from the pager activity with the
        // same type and authority.
        materials.getListAdapter().getView(0, null, materials.getListView()).findViewById(R.id.img_existing_document).performClick();
        view = shadowOf(pager).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        assertEquals(context.getPackageName() + ".utils", view.getData().getAuthority());
    }
}
