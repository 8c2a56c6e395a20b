package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<EPCTrackerService> service;
    private int startId;

    /** Plays the phone's service dispatch: the EPCTrackerService intents the app started run one after another. */
    private void runServices() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!i.getComponent().getClassName().equals(EPCTrackerService.class.getName())) continue;
            if (service == null) service = Robolectric.buildService(EPCTrackerService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    private void drive(Callable<Boolean> done) throws Exception {
        StubServerRule.waitFor(() -> {
            runServices();
            return done.call();
        });
    }

    private boolean syncing() {
        return context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.allsync_pulltorefresh), false);
    }

    /** Launcher, log-in as ana, the full sync that follows it. */
    private PrincipalView startLoggedIn() throws Exception {
        PrincipalView main = Robolectric.buildActivity(PrincipalView.class).setup().get();
        Intent toLogin = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, toLogin).setup().get();
        ((TextView) login.findViewById(R.id.login_company)).setText("demo");
        ((EditText) login.findViewById(R.id.login_user)).setText("ana");
        ((EditText) login.findViewById(R.id.login_password)).setText("ana123");
        login.findViewById(R.id.login_button).performClick();
        StubServerRule.waitFor(login::isFinishing);
        shadowOf(main).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertTrue(syncing());
        drive(() -> !syncing());
        return main;
    }

    /** Opens a section through the drawer row that shows the given label. */
    private static void openMenu(PrincipalView main, int label) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int p = 0; p < drawer.getAdapter().getCount(); p++) {
            android.view.View row = drawer.getAdapter().getView(p, null, drawer);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals(main.getString(label))) {
                drawer.performItemClick(row, p, drawer.getAdapter().getItemId(p));
                return;
            }
        }
        throw new AssertionError("no menu row " + main.getString(label));
    }

    private static String texts(android.view.View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @Test
    public void syncedActivityIsListedAndOpens() throws Exception {
        PrincipalView main = startLoggedIn();
        openMenu(main, R.string.buttonActivity);
        StubServerRule.waitFor(() -> main.findViewById(R.id.exp_list) != null
                && ((ExpandableListView) main.findViewById(R.id.exp_list)).getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListView list = main.findViewById(R.id.exp_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(texts(list), texts(list).contains("Replanteo de cimentación"));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ActivityPagerActivity pager = Robolectric.buildActivity(ActivityPagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        StubServerRule.waitFor(() -> pager.findViewById(R.id.FieldDescripcionActividad) != null
                && ((TextView) pager.findViewById(R.id.FieldDescripcionActividad)).length() > 0);
        assertEquals("Replanteo de cimentación", ((TextView) pager.findViewById(R.id.FieldTituloActividad)).getText().toString());
        assertEquals("Replanteo y marcado de zapatas", ((TextView) pager.findViewById(R.id.FieldDescripcionActividad)).getText().toString());
        System.out.println("PAGER: " + texts(pager.getWindow().getDecorView()));
    }
}
