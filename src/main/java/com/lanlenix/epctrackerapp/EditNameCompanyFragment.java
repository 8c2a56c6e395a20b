/*
 * Shows a text field with the stored company name, read from the app's private preferences or, if
 * none is stored, from the default name resource. It focuses the field and asks for the soft
 * keyboard. Accept passes the text to the host's cambiarNombre only when the host is
 * EditNameCompanyActivityLogin, and both buttons finish the host activity. The fragment itself
 * never writes the preference; storing the name is left to whoever receives the result.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class EditNameCompanyFragment extends Fragment {
    private static final String TAG = "EditNameCompanyFragment";
    private EditText mnewNameCompany;
    static EditNameCompanyFragment newInstance() {
        return new EditNameCompanyFragment();
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        Log.v(TAG, "onCreateView");
        final View view = inflater.inflate(R.layout.edit_name_company_layout, container, false);
        mnewNameCompany = (EditText) view.findViewById(R.id.nombre_empresa);
        SharedPreferences mPreferences = getActivity().getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        // When no name is stored under the preference key, the default name string is shown.
        String nombreEmpresa = mPreferences.getString(getString(R.string.nombre_empresa_pref), getString(R.string.nombre_empresa));
        mnewNameCompany.setText(nombreEmpresa);
        mnewNameCompany.requestFocus();
        // Together with requestFocus, this opens the keyboard on the name field as soon as the
        // screen appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Log.d(TAG, "onCreateView newName = " + mnewNameCompany.getText().toString());
        view.findViewById(R.id.btnAceptar_editname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "btnUpload setOnClickListener onClick");
                if (v.getId() == R.id.btnAceptar_editname) {
                    // Only EditNameCompanyActivityLogin has cambiarNombre; with any other host,
                    // accept does nothing.
                    if(getActivity() != null && getActivity() instanceof EditNameCompanyActivityLogin) {
                        ((EditNameCompanyActivityLogin) getActivity()).cambiarNombre(mnewNameCompany.getText().toString());
                        Log.d(TAG, "onCreateView newName2 = " + mnewNameCompany.getText().toString());
                        getActivity().finish();

                    }

                }
            }
        });
        view.findViewById(R.id.btnCancel_editname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes the host without setting a result here.
                if(getActivity() != null) getActivity().finish();
            }
        });

        return view;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(TAG, "onAttach");
        // The window title is set as soon as the fragment is attached to its activity.
        activity.getWindow().setTitle(activity.getString(R.string.editar_nombre_tit_fragment));
    }
}
