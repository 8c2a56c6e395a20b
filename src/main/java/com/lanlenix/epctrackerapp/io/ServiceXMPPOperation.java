/*
 * Runs one XMPP chat operation on a TalkSmackAPI off the UI thread, chosen by the first string
 * given to execute, with the remaining strings as its arguments. doInBackground does the network
 * work and records the operation name, which onPostExecute reads to start follow-up steps such as
 * refreshing the XMPPService notification or setting the connection status. A relogin request only
 * marks the rejoin as running and saves the credentials; the forced login and room rejoin run in a
 * retry thread started afterwards. The static rejoining flag is shared by all instances, so a
 * second relogin request cancels itself while a rejoin is running.
 */
package com.lanlenix.epctrackerapp.io;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.io.TalkSmackAPI.ConexStatus;
import com.lanlenix.epctrackerapp.services.XMPPService;
import com.lanlenix.epctrackerapp.utils.QueuedMessage.RoomType;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException;

public class ServiceXMPPOperation extends AsyncTask<String, TalkSmackAPI, String> {

	private TalkSmackAPI mApi;
	private String mOperation = null;
	private String mMessage = null;
	private String mTo = null;
	private String mUser = null;
	private String mPass = null;
	private String mCompany = null;
	/**
	 * Set when a relogin_and_join task starts and cleared only by the retry thread when it stops;
	 * while it is true, a further relogin_and_join cancels itself.
	 */
	private static boolean mRejoining = false;
	
	private static final String TAG = "io.ServiceXMPPOperation";



	public ServiceXMPPOperation(TalkSmackAPI api) {
		Log.v(TAG, "ServiceXMPPOperation");
		mApi = api;
	}

	@Override
	protected String doInBackground(String... params) {

		// With no arguments or no API, nothing runs and mOperation stays null, so onPostExecute
		// does nothing either.
		if (params.length > 0 && mApi != null) {
			mOperation = params[0];
			Log.d(TAG, "OPERACION A REALIZAR = " + mOperation);
			if ("login".equalsIgnoreCase(mOperation)) {
				
				// Old conversations are cleared only when a connection object exists; a
				// NotConnectedException is logged and the login still goes ahead.
				if (mApi.getConnection() != null){
					try {
						mApi.cleanConversationConnections();
					} catch (NotConnectedException e) {
						e.printStackTrace();						
						Log.e(TAG, "doInBackgroud.login. Not Connected. leaving as it is");
					}
				}
				
				try {
					// A false login cancels the task, so AsyncTask skips onPostExecute; a thrown
					// exception is only printed and does not cancel.
					if (!mApi.login(params[1], params[2], params[3]))
						cancel(true);
				} catch (XMPPException | SmackException | IOException e) {
					e.printStackTrace();
				}
			}
			else if ("join".equalsIgnoreCase(mOperation)) {
				mApi.joinAllRooms();
			}
			else if ("login_and_join".equalsIgnoreCase(mOperation)) {
				
				if (mApi.getConnection() != null){
					try {
						mApi.cleanConversationConnections();
					} catch (NotConnectedException e) {
						e.printStackTrace();
						Log.e(TAG, "doInBackgroud.login_and_join. Not Connected. leaving as it is");
					}
				}
				
				try {
					// Rooms are joined only after a successful login; if login throws, the task
					// still completes and onPostExecute still asks the service to refresh its
					// notification.
					if (!mApi.login(params[1], params[2], params[3]))
						cancel(true);
					else {						
						mApi.joinAllRooms();						
					}
				} catch (XMPPException | SmackException | IOException e) {
					e.printStackTrace();
				}
			}  			
			else if ("relogin_and_join".equalsIgnoreCase(mOperation)) {
				// Only a request made while no rejoin is running proceeds; the credentials are
				// saved and the real login happens in onPostExecute.
				if (!mRejoining){
					mRejoining = true;
					try {
						mApi.cleanConversationConnections();
					} catch (NotConnectedException e) {
						e.printStackTrace();
						Log.e(TAG, "doInBackground.relogin_and_join. Not Connected. leaving as it is");
					}
					mUser = params[1];
					mPass = params[2];
					mCompany = params[3];
				}
				else
					cancel(true);
			}
			else if ("send".equalsIgnoreCase(mOperation)) {
				mMessage = params[1];
				mTo = params[2];
				// params[2] must be a decimal long room id and params[3] the exact name of a
				// RoomType constant; otherwise parseLong or valueOf throw out of doInBackground.
				mApi.sendMUCMessage(mMessage, Long.parseLong(mTo), RoomType.valueOf(params[3]));
			} 
			else if ("logout".equalsIgnoreCase(mOperation)) {
				try {
					mApi.cleanConversationConnections();
				} catch (NotConnectedException e) {
					e.printStackTrace();
					Log.e(TAG, "doInBackground.logout. Not Connected. leaving as it is");					
				}
			}
			else if ("new_channel".equalsIgnoreCase(mOperation)){
				mApi.joinRoom(params[1], RoomType.valueOf(params[2]));
				// After joining, the service is restarted with the change_notification extra;
				// onPostExecute then marks the connection as JOINED.
				Intent i = new Intent(mApi.getContext(),XMPPService.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(mApi.getContext().getString(R.string.bootAction));
				i.putExtra(mApi.getContext().getString(R.string.actionXMPP),"change_notification");
				mApi.getContext().startService(i);
			}
			else if ("leave_channel".equalsIgnoreCase(mOperation)){
				mApi.leaveRoom(params[1], RoomType.valueOf(params[2]));
				Intent i = new Intent(mApi.getContext(),XMPPService.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(mApi.getContext().getString(R.string.bootAction));
				i.putExtra(mApi.getContext().getString(R.string.actionXMPP),"change_notification");
				mApi.getContext().startService(i);
			}
			else if ("change_channel".equalsIgnoreCase(mOperation)){
				// params[1] lists rooms to join and params[2] rooms to leave, both of the type
				// named by params[3]; joining happens before leaving.
				mApi.joinRooms(params[1], RoomType.valueOf(params[3]));
				mApi.leaveRooms(params[2], RoomType.valueOf(params[3]));
				Intent i = new Intent(mApi.getContext(),XMPPService.class);
				i.setAction(mApi.getContext().getString(R.string.bootAction));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra(mApi.getContext().getString(R.string.actionXMPP),"change_notification");
				mApi.getContext().startService(i);
			}
			else if ("join_rooms".equalsIgnoreCase(mOperation)){
				// Status is set to LOGGED before the rooms are joined; onPostExecute has no branch
				// for this operation.
				mApi.setConnectionStatus(ConexStatus.LOGGED);
				mApi.joinAllRooms();
				Intent i = new Intent(mApi.getContext(),XMPPService.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(mApi.getContext().getString(R.string.bootAction));
				i.putExtra(mApi.getContext().getString(R.string.actionXMPP),"change_notification");
				mApi.getContext().startService(i);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {

		// Runs on the UI thread and only for tasks that were not cancelled.
		if (mOperation != null && mApi != null){
			if (mOperation.equalsIgnoreCase("login_and_join")){
				Intent i = new Intent(mApi.getContext(),XMPPService.class);
				i.setAction(mApi.getContext().getString(R.string.bootAction));
				i.putExtra(mApi.getContext().getString(R.string.actionXMPP),"change_notification");
				mApi.getContext().startService(i);
			}
			else if (mOperation.equalsIgnoreCase("logout")){
				Intent i = new Intent(mApi.getContext(),XMPPService.class);		
				i.setAction(mApi.getContext().getString(R.string.bootAction));
			}
			else if (mOperation.equalsIgnoreCase("relogin_and_join")){
				// The forced login and rejoin run on a new thread because they block on the
				// network and this method runs on the UI thread.
				Thread t = new Thread(new Runnable() {									
					@Override
					public void run() {
						// The loop repeats while mRejoining stays true: an XMPPException waits 3 s
						// and tries again, other Smack or I/O errors retry at once, and success, a
						// failed login or a logged-out preference clear the flag and end it.
						do {
							try {
								SharedPreferences preferences = mApi.getContext().getSharedPreferences(mApi.getContext().getString(R.string.PREFERENCES_EPCTRACKER), 0);
								boolean logged = preferences.getBoolean(mApi.getContext().getString(R.string.logged), false);
								if (!logged) {
									mRejoining = false;
									cancel(true);
									// In a do-while, continue jumps to the condition, which is now
									// false, so a logged-out user ends the loop without a login
									// attempt.
									continue;
								}
								if (!mApi.forceLogin()){
									mRejoining = false;
									cancel(true);
								}else {										
									mApi.joinAllRooms();
									Intent i = new Intent(mApi.getContext(),XMPPService.class);
									i.setAction(mApi.getContext().getString(R.string.bootAction));
									i.putExtra(mApi.getContext().getString(R.string.actionXMPP),"change_notification");
									mApi.getContext().startService(i);
									mRejoining = false;
								}
							} catch (XMPPException e) {
								e.printStackTrace();
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							} catch (SmackException | IOException e1) {
								e1.printStackTrace();
							}
						} while (mRejoining);												
					}
				});
				t.start();
			}
			else if (mOperation.equalsIgnoreCase("new_channel") || mOperation.equalsIgnoreCase("leave_channel") || mOperation.equalsIgnoreCase("change_channel")){
				mApi.setConnectionStatus(ConexStatus.JOINED);
			}
		}
	}
}
