/*
 * Robolectric tests of the log-in screen against the test server rule with its default data.
 * fill() opens the form as the launcher does, enters company, user and password and presses
 * log-in; the tests then wait for the screen to finish or for an error dialog. The outcome is read
 * from the app's shared preferences, where a successful log-in sets the logged flag and keeps the
 * user.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Default server data, with no extra file.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** The launcher sends a user who is not logged in to the log-in form, asking for a result. */
    @Test
    public void launcherAsksForLogin() {
        // No session exists, so creating the main screen must start the log-in form at once.
        PrincipalView main = Robolectric.buildActivity(PrincipalView.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        // The request flag is passed as the string "true", not as a boolean extra.
        assertEquals("true", next.getStringExtra(context.getString(R.string.login_request)));
        // The recorded intent is used to build the log-in screen that the main screen asked for.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.login_user));
        assertNotNull(login.findViewById(R.id.login_password));
    }

    private ActivityController<ActivityLogin> fill(String company, String user, String password) {
        // Same request extra the main screen sends, so the form behaves as when it was opened from
        // the launcher.
        Intent intent = new Intent(context, ActivityLogin.class).putExtra(context.getString(R.string.login_request), "true");
        ActivityController<ActivityLogin> controller = Robolectric.buildActivity(ActivityLogin.class, intent).setup();
        ActivityLogin login = controller.get();
        ((TextView) login.findViewById(R.id.login_company)).setText(company);
        ((EditText) login.findViewById(R.id.login_user)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // Only local checks run right away; the server request finishes later, so callers wait for
        // its outcome.
        login.findViewById(R.id.login_button).performClick();
        return controller;
    }

    /**
     * False when the flag was never written, as on a fresh install.
     */
    private boolean logged() {
        return context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.logged), false);
    }

    @Test
    public void emptyFieldIsRefused() {
        // The password is left empty, so validation should stop the attempt before any request is
        // made.
        ActivityLogin login = fill("demo", "ana", "").get();
        // Idling lets any posted work run, so the checks below see the final state.
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.login_error_field_required),
                ((EditText) login.findViewById(R.id.login_password)).getError().toString());
        assertFalse(login.isFinishing());
        assertFalse(logged());
    }

    @Test
    public void goodCredentialsLogIn() throws Exception {
        ActivityLogin login = fill("demo", "ana", "ana123").get();
        // The screen finishes itself when the server accepts the credentials.
        StubServerRule.waitFor(login::isFinishing);
        // RESULT_OK is what the main screen receives as the answer to its request.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(logged());
        // The stored username joins company and user with a dot, as the expected value built from
        // this test's inputs shows.
        assertEquals("demo.ana", com.lanlenix.epctrackerapp.utils.UtilUsuario.getUsuario(context).getUsername());
    }

    @Test
    public void wrongPasswordShowsError() throws Exception {
        fill("demo", "ana", "wrong");
        // The refusal arrives asynchronously, as an alert dialog.
        StubServerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.login_error_credentials), shadowOf(dialog).getMessage().toString());
        assertFalse(logged());
    }

    @Test
    public void guestUserIsToldApart() throws Exception {
        // The guest account logs in with correct credentials but gets its own refusal message,
        // different from the wrong-password one.
        fill("demo", "invitado", "invitado123");
        StubServerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.login_error_guest_user),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
