/*
 * Shows the logged-in user's profile, taken from UtilUsuario, in a detail layout. onViewCreated
 * looks up the widgets in the activity's view hierarchy and loads the user and their department
 * name. onResume then fills those widgets each time the fragment becomes visible, so it relies on
 * initComponents having run first. The profile picture comes from a cached contact, falling back
 * to a MyContact lookup. A missing phone number hides the phone row.
 */
package com.lanlenix.epctrackerapp;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlenix.epctrackerapp.adapter.MyContact;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

public class UserDetailsFragment extends Fragment {

	private static final String TAG = "UserDetailsFragment";

	/**
	 * Kept across onCreateView calls; a previous instance is detached from its parent before a new
	 * layout is inflated.
	 */
	private View view;

	private ImageView mImageView;
	private TextView mUserName, mPuesto, mDescPuesto, mTelefono,
			mFechaRegistro, mFechaUSesion, mDepartaments, mEmail;

	private Usuario user;

	private String dptos;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Reuse the previous view: detach it from its old parent first
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		try {
			view = inflater.inflate(R.layout.user_detail_layout, container,
					false);
		} catch (InflateException e) {
			// On an inflate failure, the previous view (null on the first call) is returned.
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initComponents();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/***
	 * Handles the update profile menu item.
	 * 
	 * @param item
	 *            The selected item
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "onOptionsItemSelected");
		switch (item.getItemId()) {

		case R.id.update_profile:
			Toast.makeText(getActivity(), "Falta para modificar datos",
					Toast.LENGTH_LONG).show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onResume() {

		super.onResume();

		filldata();
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
		}

	}

	private void filldata() {

		// user is set in initComponents, from onViewCreated, before onResume; if it is null,
		// nothing is filled.
		if (user != null) {
			MyContact.ContactProfile contacto = null;
			// Exceptions from the cache lookup are printed and swallowed, so the MyContact
			// fallback still runs.
			try {
				contacto = MyContact.getCacheContact(user.getIdUsuario()
						.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (contacto == null) {

				try {
					contacto = new MyContact(getActivity())
							.getContacto(user.getIdUsuario().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Without a contact, the image keeps whatever the layout set.
			if (contacto != null)
				this.mImageView.setImageDrawable(contacto.profile_picture);

			// A null first name or surname shows up as "null" through string concatenation.
			mUserName.setText(user.getNombre() + " " + user.getApellidos());
			mPuesto.setText(EPCTrackerUtils.getTranslatedPosition(
					getActivity(), user.getJerarquia().getPuesto()));
			mDescPuesto.setText(user.getJerarquia().getDescripcion());

			mFechaRegistro.setText(DateFormat.getStringDate(getActivity(),
					user.getFechaRegistro()));
			mFechaUSesion.setText(DateFormat.getStringDate(getActivity(),
					user.getFechaUltimaSesion()));

			// dptos stays null when the user has no department, and TextView shows null as empty
			// text.
			mDepartaments.setText(dptos);

			// A null or empty phone hides its label, its value and the separator, looked up
			// through the activity.
			if (user.getTelefono() != null && !user.getTelefono().equals(""))
				mTelefono.setText(user.getTelefono());
			else {
				getActivity().findViewById(R.id.UserProfileLabelTelefono)
						.setVisibility(View.GONE);
				getActivity().findViewById(R.id.UserProfileFieldTelefono)
						.setVisibility(View.GONE);
				getActivity().findViewById(R.id.SplitLine_tlf).setVisibility(
						View.GONE);
			}

			mEmail.setText(user.getEmail());

		}

	}

	private void initComponents() {
		mImageView = (ImageView) getActivity().findViewById(
				R.id.UserProfileFieldimage);
		mUserName = (TextView) getActivity().findViewById(
				R.id.UserProfileFieldCompleteName);
		mPuesto = (TextView) getActivity().findViewById(
				R.id.UserProfileFieldPuesto);
		mDescPuesto = (TextView) getActivity().findViewById(
				R.id.UserProfileFieldDescPuesto);
		mDepartaments = (TextView) getActivity().findViewById(
				R.id.UserProfileFieldDepartaments);
		mTelefono = (TextView) getActivity().findViewById(
				R.id.UserProfileFieldTelefono);
		mEmail = (TextView) getActivity()
				.findViewById(R.id.UserProfileFieldEmail);

		mFechaRegistro = (TextView) getActivity().findViewById(
				R.id.UserProfileFieldFechaRegistro);
		mFechaUSesion = (TextView) getActivity().findViewById(
				R.id.UserProfileFieldFechaUSesion);

		// The user is read once per view creation, so later filldata calls show this snapshot.
		user = UtilUsuario.getUsuario(getActivity());

		getDepartamentos();

	}

	private void getDepartamentos() {

		// dptos is assigned only when a department exists; otherwise it keeps its earlier value.
		if (user.getDepartamento() != null) {
			dptos = user.getDepartamento().getNombreDepartamento();
		}
	}

}
