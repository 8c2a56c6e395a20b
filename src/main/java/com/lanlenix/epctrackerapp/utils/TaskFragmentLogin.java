package com.lanlenix.epctrackerapp.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.serverconectionhttp.RESTServerConection;
import com.lanlenix.epctrackerapp.serverconectionhttp.ServerResponse;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Headless retained fragment that runs the login request. Results go to whichever activity is
 * attached at the time.
 */
public class TaskFragmentLogin extends Fragment
{
	private static final String TAG = "TaskFragment";

	/**
	 * Callback interface through which the fragment can report the
	 * task's progress and results back to the Activity.
	 */
	public interface TaskCallbacks
	{
		void onPreExecute();
		void onPostExecute(String code);
		void onProgressUpdate(int percent);
		void onCancelled();
		Bundle getExtras();
    }

	private TaskCallbacks mCallbacks;
	private UserLoginTask mTask;
	private boolean mIsLoggin;
	private String mUser;
	private String mPassword;
	private String mToken;
	private String mCompany;

	/**
	 * Hold a reference to the parent Activity so we can report the
	 * task's current progress and results. The Android framework 
	 * will pass us a reference to the newly created Activity after 
	 * each configuration change.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host activity must implement TaskCallbacks, otherwise attaching fails immediately.
		if (!(activity instanceof TaskCallbacks))
		{
			throw new ClassCastException(
					activity.toString() + " must implemenet TaskFragment.TaskCallbacks");
		}
		mCallbacks = (TaskCallbacks) activity;
	}

	/**
	 * This method will only be called once when the retained Fragment 
	 * is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retain this instance so it isn't destroyed when Activities and 
		// configuration changes
		setRetainInstance(true);
	}

	/**
	 * The bundle supplies the credentials and is also kept as the arguments. mToken stays null
	 * unless setToken is called before execute.
	 */
	public static TaskFragmentLogin newInstance(Bundle bundle ){
		TaskFragmentLogin myFragment = new TaskFragmentLogin();
		myFragment.setArguments(bundle);
		if(bundle != null) {
			myFragment.mPassword = bundle.getString("password");
			myFragment.mUser = bundle.getString("user");
			myFragment.mCompany = bundle.getString("company");
		}
		return myFragment;
	}

	/**
	 * Set the callback to null so we don't accidentally leak the 
	 * Activity instance.
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();
		mCallbacks = null;
	}

	public void setCredentials(String user, String password, String company){		
		Log.d(TAG, "setCredentials");
		this.mPassword = password;
		this.mUser = user;
		this.mCompany = company;
	}
	 
	public void setToken(String token){
		mToken = token;
	}
	
	public String getUser(){
		return mUser;
	}
	
	public String getPassword(){
		return mPassword;
	}
	
	public void setIsLoggin(boolean value){
		mIsLoggin = value;
	}
	
	public boolean getIsLoggin(){
		return mIsLoggin;
	}

	/**
	 * A container Activity must call this method to start the task.
	 */
	public void execute()
	{		
		// Each call builds a new task, because an AsyncTask instance can run only once.
		mTask = new UserLoginTask();
		mTask.execute();
	}

	public class UserLoginTask extends AsyncTask<Void, Void, String> implements Serializable {

		private static final String TAG = "UserLoginTask";
		private static final long serialVersionUID = -6166386127168678064L;

		@Override
		protected void onPreExecute() {
			// Update interface before intensive work
			if (mCallbacks != null) {
				mCallbacks.onPreExecute();
			}

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Without an attached activity the task ends with null and sends no request.
			if (mCallbacks == null) {
				Log.e(TAG, "doInBackground, mCallBacks is null");
				return null;
			}

			String logid = getString(R.string.web_service_login);

			RESTServerConection client = null;
			try {
				client = new RESTServerConection(logid, RESTServerConection.HttpType.REST_POST, getActivity());
				// The server login is the company and user joined by a dot. For example, company
				// "c1" and user "u1" give "c1.u1".
				client.setCredentials(mCompany + "." + mUser, mPassword);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}

			// Everything below needs the activity for package data, so a detached task cancels
			// here.
			if(getActivity() == null){
				cancel(true);
				return null;
			}

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("gcm_id",mToken));
			String hash = null;
			PackageManager pm = getActivity().getPackageManager();
			try {
				PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
				// The app's version code is sent as minimum_version with device_type. If the
				// package lookup fails, only gcm_id is sent.
				Integer versionCode = pi.versionCode;
				String version = versionCode.toString();
				nameValuePairs.add(new BasicNameValuePair("minimum_version",version));
				nameValuePairs.add(new BasicNameValuePair("device_type","Android"));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if(client != null)
				try {
					client.getHttppost().setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			if(client != null)
				try {
					// A 200 returns the body. A 412 returns guest_user, not_participating or
					// min_version depending on the body text. Any other code, a null body or an
					// I/O error ends in null.
					ServerResponse response = client.execute();
					if(response.getResponse() != null){
						hash = response.getResponse();

						if(response.getCode() == 200){
							return hash;
						} else if (response.getCode() == 412){
							if(response.getResponse().contains("User does not exist"))
								return "guest_user";
							else if(response.getResponse().contains("User does not participate"))
								return "not_participating";
							else
								return "min_version";
						}
					}
				} catch (IOException | ParseException e) {
					e.printStackTrace();
				}

			return null;
		}


		/**
		 * Runs on the main thread. The result is dropped if no activity is attached at that
		 * moment.
		 */
		@Override
		protected void onPostExecute(String code) {
			// Report results from background computation
			if (mCallbacks != null) {
				mCallbacks.onPostExecute(code);
			}
		}


		@Override
		protected void onCancelled() {
			// Cleanup if tasks is cancelled
			if (mCallbacks != null) {
				mCallbacks.onCancelled();
			}
		}
	}

}
