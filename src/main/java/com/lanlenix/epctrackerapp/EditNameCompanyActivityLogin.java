/*
 * Hosts the company-name editing fragment and returns the entered name to whoever started it. The
 * fragment is added only on first creation, since after a recreation the fragment manager restores
 * it. cambiarNombre sets result code 1 with the name extra and finishes, while back sets
 * RESULT_CANCELED.
 */
package com.lanlenix.epctrackerapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

public class EditNameCompanyActivityLogin extends FragmentActivity{
    /**
     * The value 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK (-1), so the caller must check
     * for this code.
     */
    private static final int OK_RESULT_CODE = 1;
    private static final String TAG = "com.lanlenix.epctrackerapp";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_transfer_activity_layout);
        setTitle(getString(R.string.editar_nombre_tit_fragment));

        if (findViewById(R.id.fragment_container) != null) {
            // On recreation the restored fragment is already in place, so adding another would
            // stack a second copy.
            if(savedInstanceState != null) {
                return;
            }
            EditNameCompanyFragment editNameCompanyFragment =  new EditNameCompanyFragment();
            editNameCompanyFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, editNameCompanyFragment)
                    .commit();
        }
    }

    public void cambiarNombre(String cambiarNombre) {
        Intent intent = new Intent();
        Log.d(TAG, "cambiarNombre = " + cambiarNombre);
        // A null name is replaced by the default name resource, so the extra is set in both cases.
        if (cambiarNombre != null) intent.putExtra(getString(R.string.nombre_empresa), cambiarNombre);
        else
            intent.putExtra(getString(R.string.nombre_empresa), getString(R.string.nombre_empresa));
        setResult(OK_RESULT_CODE, intent);
        finish();
    }
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
