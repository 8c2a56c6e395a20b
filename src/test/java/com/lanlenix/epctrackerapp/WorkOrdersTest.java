package com.lanlenix.epctrackerapp;

import android.app.AlertDialog;
import android.app.Application;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlenix.epctrackerapp.costs.WorkOrderAssignedMaterialsListFragment;
import com.lanlenix.epctrackerapp.costs.WorkOrderAssignedPersonnelListFragment;
import com.lanlenix.epctrackerapp.costs.WorkOrderDetailFragment;
import com.lanlenix.epctrackerapp.costs.WorkOrderListFragment;
import com.lanlenix.epctrackerapp.costs.WorkOrderPagerActivity;
import com.lanlenix.epctrackerapp.services.EPCTrackerService;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkOrdersTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private EPCTrackerService service;
    private int startId;

    /** Hands the EPCTrackerService intents the app started to the service, as the system does. */
    private void runServices() {
        Intent i;
        while ((i = shadowOf((Application) context).getNextStartedService()) != null) {
            if (!EPCTrackerService.class.getName().equals(i.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(EPCTrackerService.class).create().get();
            service.onStartCommand(i, 0, ++startId);
        }
    }

    /** Launches the app, logs in as ana and waits for the first full sync to end. */
    private PrincipalView logInAndSync() throws Exception {
        ActivityController<PrincipalView> main = Robolectric.buildActivity(PrincipalView.class).create().start();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
        ((TextView) login.findViewById(R.id.login_company)).setText("demo");
        ((EditText) login.findViewById(R.id.login_user)).setText("ana");
        ((EditText) login.findViewById(R.id.login_password)).setText("ana123");
        login.findViewById(R.id.login_button).performClick();
        StubServerRule.waitFor(login::isFinishing);
        main.stop();
        shadowOf(main.get()).receiveResult(next, shadowOf(login).getResultCode(), null);
        main.restart().resume();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        StubServerRule.waitFor(() -> {
            runServices();
            return !progress.isShowing();
        });
        return main.get();
    }

    /** Opens the work orders from the drawer and waits for the list to load. */
    private WorkOrderListFragment openWorkOrders(PrincipalView main) throws Exception {
        ListView drawer = main.findViewById(R.id.left_drawer);
        String costs = context.getString(R.string.buttonCosts);
        int pos = 0;
        while (!hasText(drawer.getAdapter().getView(pos, null, drawer), costs)) pos++;
        drawer.performItemClick(null, pos, 0);
        main.getFragmentManager().executePendingTransactions();
        WorkOrderListFragment list = (WorkOrderListFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
        StubServerRule.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
        return list;
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static <T> T page(WorkOrderPagerActivity pager, Class<T> type) {
        for (Object f : pager.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list shows the unsigned work orders with their resource counts; the search option adds the signed ones. */
    @Test
    public void listShowsWorkOrdersAndSignedOnRequest() throws Exception {
        PrincipalView main = logInAndSync();
        WorkOrderListFragment list = openWorkOrders(main);
        assertEquals(1, list.getListAdapter().getCount());
        View row = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals(context.getString(R.string.work_order_literal, 1), text(row, R.id.work_order_title));
        assertEquals("1", text(row, R.id.txt_materials_list_amount));
        assertEquals("1", text(row, R.id.txt_personnel_list_amount));
        assertEquals("0", text(row, R.id.txt_machinery_list_amount));

        shadowOf(main).clickMenuItem(R.id.menu_search_work_order);
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        search.getListView().performItemClick(null, 0, 0);
        StubServerRule.waitFor(() -> list.getListAdapter().getCount() == 2);
    }

    /** A tapped work order opens with its detail and its assigned materials and personnel. */
    @Test
    public void openedWorkOrderShowsDetailAndResources() throws Exception {
        WorkOrderListFragment list = openWorkOrders(logInAndSync());
        list.getListView().performItemClick(list.getListAdapter().getView(0, null, list.getListView()), 0, list.getListAdapter().getItemId(0));
        Intent open = shadowOf(list.getActivity()).getNextStartedActivity();
        WorkOrderPagerActivity pager = Robolectric.buildActivity(WorkOrderPagerActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        View detail = page(pager, WorkOrderDetailFragment.class).getView();
        assertEquals(context.getString(R.string.work_order_literal, 1), text(detail, R.id.work_order_title_detail));
        assertEquals(context.getString(R.string.work_order_material_literal, 1), text(detail, R.id.work_order_mat_txt));
        assertEquals(context.getString(R.string.work_order_personel_literal, 1), text(detail, R.id.work_order_per_txt));
        assertTrue(detail.findViewById(R.id.btn_finish).isEnabled());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.fab_add_resource).getVisibility());
        ListFragment materials = page(pager, WorkOrderAssignedMaterialsListFragment.class);
        StubServerRule.waitFor(() -> materials.getListAdapter().getCount() == 1);
        assertTrue(hasText(materials.getListAdapter().getView(0, null, materials.getListView()), "Cemento"));
        ((ViewPager) pager.findViewById(R.id.work_order_pager)).setCurrentItem(2);
        ListFragment personnel = page(pager, WorkOrderAssignedPersonnelListFragment.class);
        StubServerRule.waitFor(() -> personnel.getListAdapter() != null && personnel.getListAdapter().getCount() == 1);
        assertTrue(hasText(personnel.getListAdapter().getView(0, null, personnel.getListView()), "Oficial de primera"));
    }
}
