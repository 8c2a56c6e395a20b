/*
 * Collects company, user and password, checks that none is empty, and passes them with the
 * device's Firebase token to a TaskFragmentLogin, which does the log-in. The fragment reports back
 * through the TaskCallbacks methods: onPreExecute locks the screen, and onPostExecute turns the
 * returned code into an error dialog or finishes the log-in. Through the IActivityLogin methods
 * the fragment can get the context and the extras and can show errors or a greeting. The
 * fragment's isLoggin flag is the shared state that keeps a second log-in from starting while one
 * is running; onPostExecute, onCancelled and cancelarTarea clear it.
 */
package com.lanlenix.epctrackerapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanlenix.epctrackerapp.oauth2login.ClientDataUserException;
import com.lanlenix.epctrackerapp.oauth2login.IActivityLogin;
import com.lanlenix.epctrackerapp.oauth2login.IClientDataUser;
import com.lanlenix.epctrackerapp.utils.Crypto;
import com.lanlenix.epctrackerapp.utils.TaskFragmentLogin;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

/**
 * Log-in screen. Asks for company, user and password and runs TaskFragmentLogin with them. On
 * success it keeps the user and the credentials in the app's preferences, where UtilUsuario,
 * RESTClient and PrincipalView read them, and answers RESULT_OK to a caller that asked for the
 * log-in (extra login_request), or opens the main screen otherwise.
 */
public class ActivityLogin extends FragmentActivity implements TaskFragmentLogin.TaskCallbacks, IActivityLogin {

    private static final String TAG = "ActivityLogin";
    /**
     * attemptLogin, onPostExecute and cancelarTarea all look the task fragment up by this tag, so
     * a fragment already attached to the manager is reused instead of a second one being added.
     */
    private static final String TAG_TASK_FRAGMENT = "task_fragment_login";
    /** EditNameCompanyActivityLogin answers Activity.RESULT_FIRST_USER (1) when a name is accepted. */
    private static final int RC_EDIT_COMPANY = 1;

    /**
     * These views are bound in onCreate. mCompany is a TextView, not an EditText, so its text
     * changes only from the preferences or from EditNameCompanyActivityLogin's result.
     */
    private TextView mCompany;
    private EditText mUser;
    private EditText mPassword;
    private ProgressBar mProgress;
    private View mLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        setContentView(R.layout.activity_login);
        mCompany = (TextView) findViewById(R.id.login_company);
        mUser = (EditText) findViewById(R.id.login_user);
        mPassword = (EditText) findViewById(R.id.login_password);
        mProgress = (ProgressBar) findViewById(R.id.login_progress);
        mLoginButton = findViewById(R.id.login_button);

        // Fills in company and user from the values the last successful log-in stored in
        // onPostExecute. The password field is never filled in, so it must be typed each time.
        SharedPreferences prefs = getPreferences();
        mCompany.setText(prefs.getString(getString(R.string.nombre_empresa_pref), ""));
        mUser.setText(prefs.getString(getString(R.string.USER_LOGIN), ""));

        findViewById(R.id.login_change_company).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ActivityLogin.this, EditNameCompanyActivityLogin.class), RC_EDIT_COMPANY);
            }
        });
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // The extra defaults to false, so a normal launch shows no dialog.
        if (getIntent().getBooleanExtra(getString(R.string.force_logout_key), false)) {
            showDialog(getString(R.string.login_forced_logout));
        }
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
    }

    /**
     * Checks company, then user, then password, and stops at the first empty one, so only one
     * error is shown at a time. Company and user are trimmed, so " user1 " is sent as "user1". The
     * password is taken exactly as typed, so leading and trailing spaces are part of it.
     */
    private void attemptLogin() {
        String company = mCompany.getText().toString().trim();
        String user = mUser.getText().toString().trim();
        String password = mPassword.getText().toString();
        mUser.setError(null);
        mPassword.setError(null);
        mCompany.setError(null);
        // The company gets an error but no requestFocus, unlike the two editable fields below.
        if (TextUtils.isEmpty(company)) {
            mCompany.setError(getString(R.string.login_error_field_required));
            return;
        }
        if (TextUtils.isEmpty(user)) {
            mUser.setError(getString(R.string.login_error_field_required));
            mUser.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mPassword.setError(getString(R.string.login_error_field_required));
            mPassword.requestFocus();
            return;
        }
        // commitNow adds the new fragment synchronously, so it is attached before setCredentials
        // and execute are called on it below.
        TaskFragmentLogin task = (TaskFragmentLogin) getSupportFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT);
        if (task == null) {
            task = TaskFragmentLogin.newInstance(null);
            getSupportFragmentManager().beginTransaction().add(task, TAG_TASK_FRAGMENT).commitNow();
        }
        // If a log-in is still running, a second tap does nothing.
        if (task.getIsLoggin()) {
            return;
        }
        task.setCredentials(user, password, company);
        // The token goes to the task together with the credentials; getToken can return null if
        // Firebase has not issued one yet.
        task.setToken(FirebaseInstanceId.getInstance().getToken());
        // The flag is set before execute, so a tap that comes while the task is starting is
        // rejected at the check above.
        task.setIsLoggin(true);
        task.execute();
    }

    @Override
    public void onPreExecute() {
        mProgress.setVisibility(View.VISIBLE);
        mLoginButton.setEnabled(false);
    }

    /**
     * A null code means the credentials failed, and three fixed strings mean a refusal; any other
     * string is taken as the user's data. The busy flag and the button are reset first, so every
     * branch leaves the screen usable. On success the account name is company and user in lower
     * case, so company "Demo" and user "User1" give "demo.user1".
     */
    @Override
    public void onPostExecute(String code) {
        Log.d(TAG, "onPostExecute");
        TaskFragmentLogin task = (TaskFragmentLogin) getSupportFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT);
        if (task != null) task.setIsLoggin(false);
        mProgress.setVisibility(View.GONE);
        mLoginButton.setEnabled(true);
        if (code == null) {
            showDialog(getString(R.string.login_error_credentials));
        } else if (code.equals("guest_user")) {
            showDialog(getString(R.string.login_error_guest_user));
        } else if (code.equals("not_participating")) {
            showDialog(getString(R.string.login_error_not_participating));
        } else if (code.equals("min_version")) {
            showDialog(getString(R.string.login_error_min_version));
        } else {
            // The server answers the logged user's data, which UtilUsuario reads back.
            getPreferences().edit()
                    .putString(getString(R.string.user_data_shared_pref), code)
                    .putString(getString(R.string.USER_LOGIN), task.getUser())
                    .putString(getString(R.string.USER_PASSWORD), Crypto.toEncode(task.getPassword()))
                    .putString(getString(R.string.nombre_empresa_pref), mCompany.getText().toString().trim())
                    .putBoolean(getString(R.string.logged), true)
                    .apply();
            // This runs after apply(), whose changes are visible at once to later reads of these
            // preferences, even before they are written to disk.
            UtilUsuario.cleanCurrentUser();
            // The account whose contacts ContactSyncService fills with the participants (removed by SecurityUtils).
            AccountManager.get(this).addAccountExplicitly(new Account(mCompany.getText().toString().trim().toLowerCase() + "."
                    + task.getUser().toLowerCase(), getPackageName()), null, null);
            // A caller that passed login_request only waits for the result, so no main screen is
            // opened for it. Otherwise the is_tablet resource chooses the tablet or the phone
            // view.
            if (getIntent().getStringExtra(getString(R.string.login_request)) == null) {
                startActivity(new Intent(this, getResources().getBoolean(R.bool.is_tablet) ? PrincipalViewTablet.class : PrincipalView.class));
            }
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Percentages are ignored; the progress bar stays as onPreExecute left it.
     */
    @Override
    public void onProgressUpdate(int percent) {
    }

    /**
     * This does the same reset as cancelarTarea, so a cancelled task re-enables the button without
     * showing a dialog.
     */
    @Override
    public void onCancelled() {
        cancelarTarea();
    }

    /**
     * Gives the task the extras this activity was started with, login_request among them.
     */
    @Override
    public Bundle getExtras() {
        return getIntent().getExtras();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 with data updates the company; coming back with RESULT_CANCELED (0)
        // keeps the current name. The new name is only shown here; it is stored in the preferences
        // after a successful log-in.
        if (requestCode == RC_EDIT_COMPANY && resultCode == RC_EDIT_COMPANY && data != null) {
            mCompany.setText(data.getStringExtra(getString(R.string.nombre_empresa)));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * The OK button has a null listener, so pressing it just dismisses the dialog.
     */
    private void showDialog(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public Activity getContext() {
        return this;
    }

    /**
     * Clears the busy flag and unlocks the screen without a dialog, so the user can try again.
     */
    @Override
    public void cancelarTarea() {
        TaskFragmentLogin task = (TaskFragmentLogin) getSupportFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT);
        if (task != null) task.setIsLoggin(false);
        mProgress.setVisibility(View.GONE);
        mLoginButton.setEnabled(true);
    }

    @Override
    public void showErrorDialog(int codigo) {
        showDialog(getString(R.string.login_error_code, codigo));
    }

    /**
     * Uses the exception's message if it has one. Otherwise it formats login_error_code with the
     * error number, so a null message with number 500 shows that template filled with 500.
     */
    @Override
    public void showErrorMsg(ClientDataUserException error) {
        showDialog(error.getMessage() != null ? error.getMessage() : getString(R.string.login_error_code, error.getNroError()));
    }

    @Override
    public void showUserData(IClientDataUser usuario) {
        // The first name is shown in a long toast, which does not interrupt the log-in flow.
        Toast.makeText(this, getString(R.string.login_welcome, usuario.getPrimerNombre()), Toast.LENGTH_LONG).show();
    }
}
