/*
 * Manages the chat's XMPP session through Smack and tracks its state for the rest of the app.
 * login builds a TCP connection, connects and logs in with a lowercased "company.login" identity,
 * and sets up a ping that asks XMPPService to re-login on failure. It then sends available
 * presence and passes the connection to RoomManager. Room joins and leaves go through RoomManager
 * under the shared static lock, and joining resends unconfirmed messages read from the content
 * provider. The static mConexStatus moves through PRELOGGED, LOGGED, JOINING and JOINED or ERROR;
 * joinAllRooms acts only once login has left it at LOGGED.
 */
package com.lanlenix.epctrackerapp.io;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.XMPPService;
import com.lanlenix.epctrackerapp.utils.ConnectionDetector;
import com.lanlenix.epctrackerapp.utils.Crypto;
import com.lanlenix.epctrackerapp.utils.QueuedMessage.RoomType;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * TalkSmackAPI is an API to talk to the CHAT server through the smack library  
 * 
 *
 */
public class TalkSmackAPI implements ConnectionCreationListener {
	
	/**
	 * Data members
	 */
	private static String TAG = TalkSmackAPI.class.getSimpleName();
	/**
	 * Used for preferences, string resources, the content resolver and starting XMPPService.
	 */
	private Context mContext;
	/**
	 * Checked by both sendQueuedMessages overloads; login builds its own detectors instead.
	 */
	private ConnectionDetector mInternetConnection;
	/**
	 * Set to null by disconnect; login and the join methods create a new one when it is null, but
	 * the leave methods and sendMUCMessage use it without that check.
	 */
	private RoomManager mRoomManager; 
	/**
	 * Pings the server every 120 seconds once login gets past its connection check.
	 */
	private PingManager mPingManager;
	/**
	 * Lock used on room join and leave operations
	 */
	public static final Object mObjectLock = new Object();
	
	/**
	 * Static count of recursive login attempts. It is reset to 0 on the success path, and once it
	 * reaches 10 the isConnected requirement in login is no longer enforced.
	 */
	private static int mLoginRetries;
	private static SmackAndroid mSmack = null;
	
	/**
	 * Connection and status variables
	 */
	private XMPPTCPConnection mConnection = null;
	private boolean mReconnecting = false;
	/**
	 * Cleared at the start of each login and set by the connectionCreated callback, so login
	 * proceeds only after Smack reports the new connection.
	 */
	public static boolean mConnectionCreated; // detect when connection created successfully 
	/**
	 * True only while cleanConversationConnections runs; if disconnect throws there, it stays
	 * true.
	 */
	private boolean mStopReconnecting = false;
	/**
	 * Wall-clock milliseconds of the last successful login or full room join, shared by all
	 * instances.
	 */
	private static long mLastConnectionTime = 0L;
	
	/**
	 * Static, so every instance reads and writes one shared status.
	 */
	private static ConexStatus mConexStatus = ConexStatus.DISC;
	
	/**
	 * login sets PRELOGGED then LOGGED, the join and leave methods set JOINING, joinAllRooms sets
	 * JOINED or ERROR, connection errors set ERROR and cleanup sets DISC.
	 */
	public static enum ConexStatus {
		ERROR, DISC, PRELOGGED, LOGGED, JOINED, JOINING 
	}
	
	/**
	 * Smack calls this for each connection created while this listener is registered, not only the
	 * one owned here.
	 */
	public void connectionCreated(org.jivesoftware.smack.XMPPConnection connection) {
		Log.v(TAG, "A NEW CONNECTION HAS BEEN CREATED");
		mConnectionCreated = true;
	}

	/**
	 * Starts with no connection; the RoomManager made here has none until setConnection or login
	 * supplies it.
	 */
	public TalkSmackAPI(Context context) {
        Log.v(TAG, "TalkSmackAPI constructor");	    
		mContext = context;
		mInternetConnection = new ConnectionDetector(mContext);
		mConnection = null;		
		
		mRoomManager = new RoomManager(mContext);
	}
	
	/**
	 * Set connection 
	 * @param connection
	 */
	public void setConnection(XMPPTCPConnection connection) {
		Log.v(TAG, "setConnection");
		mConnection = connection;
		// Keeps RoomManager on the same connection; it is skipped once disconnect has set the
		// manager to null.
		if (mRoomManager != null)
			mRoomManager.setConnection(mConnection);
	}
	
	public Context getContext() {		
		return mContext;
	}
	
	public ConnectionDetector getConnectionDetector() {
		return mInternetConnection;
	}
	
	/**
	 * Login to the CHAT server
	 * @param login  Login in the CHAT server
	 * @param password user password (the XMPP password is derived from company and login)
	 * @param company company idenfifier 
	 * @return true or false whether login is was successful or not
	 * @throws IOException 
	 * @throws XMPPException 
	 * @throws SmackException 
	 */
	public synchronized boolean login(final String login, String password, String company) throws XMPPException, IOException, SmackException {
		Log.v(TAG, "login");
		// Set before the network check, so an early false return leaves the status at PRELOGGED.
		mConexStatus = ConexStatus.PRELOGGED;
	
		SharedPreferences myPrefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
		String probingLogin = myPrefs.getString(mContext.getString(R.string.USER_LOGIN), "");
        Log.v(TAG, "LOGIN IS " + probingLogin);
		
		ConnectionDetector con = new ConnectionDetector(mContext);
        if (!con.isConnectingToInternet()) {
        	// No wifi nor data network active.
        	return false;
        }		

		/**
		 * disconnect previous session (if any)
		 */
		if (mConnection != null) { // clean up
			// Tears down the previous session: status becomes DISC and mRoomManager becomes null,
			// which is why login recreates it further down.
			cleanConversationConnections();	
			mConnection = null;			
		}
		
		/**
		 * it would be better to put a runtime boolean or volatile ... 
		 */
		mConnectionCreated = false;
		
		/**
		 * Default setting on PacketReplyTimeout 
		 */
		SmackConfiguration.setDefaultPacketReplyTimeout(15000);
		
		// Host and service name come from the same resource; 5222 is the standard XMPP client
		// port.
		ConnectionConfiguration config = new ConnectionConfiguration(mContext.getString(R.string.chat_server_address), 
				5222,
				mContext.getString(R.string.chat_server_address)); //host,port,service
        config.setCompressionEnabled(true);
        // Smack's automatic reconnection is off, so recovery relies on the ping-failure handler
        // and the retries in login.
        config.setReconnectionAllowed(false);
        // With this mode TLS is used when the server offers it.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        
        // Wait for a previous connection to be released
        short retries = 0;
        // Waits up to 50 × 500 ms = 25 s for mConnection to be cleared. An interrupted sleep does
        // not count toward the 50. Because the cleanup above has already nulled it, the loop only
        // waits if another thread sets a connection in the meantime, for example through
        // setConnection, which is not synchronized.
        while (mConnection != null && retries < 50) {
	        try {
	        	Thread.sleep(500);
	        	retries++;
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }        	
        }
        // Still set after 25 s, so login gives up instead of replacing a connection in use.
        if (mConnection != null) 
        	return false;
                
		mConnection = new XMPPTCPConnection(config);

		/**
		 * Set a listener to know when a new connection has been created		 * 
		 */
		XMPPConnection.addConnectionCreationListener(this);
		
		/**
		 * connect to server
		 */
		mConnection.connect();
		
		// Checked again because connect can take long enough for the network to drop.
		con = new ConnectionDetector(mContext);
        if (!con.isConnectingToInternet()) {
        	// No wifi nor data network active.
        	return false;
        }	
		
        // Proceeds only if the creation callback fired and the socket is connected. After 10
        // failed attempts the callback alone is enough: with mLoginRetries = 10, a disconnected
        // but created connection still passes. Otherwise login recurses, and each call redoes
        // cleanup and builds a fresh connection.
        if (mConnectionCreated && mConnection != null && (mConnection.isConnected()|| mLoginRetries >= 10)) {
        	mLoginRetries = 0;
        	mPingManager = PingManager.getInstanceFor(mConnection);
        	mPingManager.setPingInterval(120); /** Seconds */
        	// The listener is registered on the PingManager for this connection; each login
        	// registers one for its new connection.
        	mPingManager. registerPingFailedListener(new PingFailedListener() {

        		@Override
        		public void pingFailed() {
        			Log.i(TAG,"PingManager reported failed ping") ;
        			// Asks XMPPService, through the boot action and a "check_and_relogin" extra,
        			// to verify the session and log in again.
        			Intent xmppIntent = new Intent(mContext, XMPPService.class);
					// startService is called with the service's own context rather than an
					// activity, so the new-task flag is set on the intent.
					xmppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					xmppIntent.setAction(mContext.getString(R.string.bootAction));
					xmppIntent.putExtra(mContext.getString(R.string.actionXMPP), "check_and_relogin");
					mContext.startService(xmppIntent);

        		}
        	});

        	/* login to server */		
        	String xmppLogin = company + "." + login.trim();
			// Login and password are the same string: company "Acme" with login " Juan " gives
			// "acme.juan" for both.
			xmppLogin = xmppLogin.toLowerCase();
			String xmppPassword = company + "." + login.trim();
			xmppPassword = xmppPassword.toLowerCase();
			TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
	        
            // Same test as above, repeated just before authenticating.
            if (mConnectionCreated && mConnection != null && (mConnection.isConnected()|| mLoginRetries >= 10)) {

	            // A random "SMACK-<uuid>" resource gives each login its own resource on the
	            // server.
	            mConnection.login(xmppLogin.toLowerCase(), xmppPassword.toLowerCase(),
	            		"SMACK-" + UUID.randomUUID().toString());
	            
	            // Only the error callbacks change state, by setting ERROR; the rest are no-ops.
	            // The listener is added after login, so problems during authentication are not
	            // reported here.
	            mConnection.addConnectionListener(new ConnectionListener() {
	            	public void reconnectionSuccessful() {
	            	}
					public void reconnectionFailed(Exception e) {
						mConexStatus = ConexStatus.ERROR;
					}
	    			public void reconnectingIn(int seconds) {
	    			}
	    			public void connectionClosed() {
	    			}
	    			public void connectionClosedOnError(Exception e) {
	    				mConexStatus = ConexStatus.ERROR;
	    			}
					public void authenticated(org.jivesoftware.smack.XMPPConnection connection) {		  
					}
					@Override
					public void connected(org.jivesoftware.smack.XMPPConnection connection) {
					}
	    						    			
	    		  });	  

	            // LOGGED is set only if the socket survived login; otherwise the user sees a
	            // message and false is returned.
	            if (mConnection.isConnected() && !mConnection.isSocketClosed()) {
	            	mConexStatus = ConexStatus.LOGGED;

		            /* change the users status to available */
		            Presence presence = new Presence(Presence.Type.available);
		            // Announces the user as available so other room members see them online.
		            mConnection.sendPacket(presence);
		    		
		    		// Needed because the earlier cleanup leaves mRoomManager null.
		    		if (mRoomManager == null) {
		        		mRoomManager = new RoomManager(mContext); 
		        	}    	    
	    		
	    		// set the login to the room manager
	    		mRoomManager.login(mConnection, xmppLogin, this);		
	    		
	    		// Marks this moment as the last good connection time, which getLastConnectionTime
	    		// exposes.
	    		refreshConnectionTime();
	    		mConexStatus = ConexStatus.LOGGED;
	    		
	    		// reset reconnection counter
	    		mLoginRetries = 0;
	    		
	    		return true;
	            
        	} else {
        		// The message asks the user to log in again before using the chat. Toast.makeText
        		// needs a thread with a Looper, so login must run on one.
        		Toast.makeText(mContext, "ERROR DURANTE LOGIN XMPP SERVER. DEBE VOLVER A LOGEAR PARA PODER USAR EL CHAT", Toast.LENGTH_LONG).show(); 
        		return false;
        	}
  	    } else {
      		/**
      		 * Retry login
      		 */
      		mLoginRetries++;
      		// Recursion into a synchronized method is allowed because the thread already holds the
      		// monitor. It stops on success, on loss of network, or on an exception.
      		return login(login, password, company);
      	}
        } else {
    		/**
    		 * Retry login
    		 */
    		mLoginRetries++;
    		// Same retry as the inner branch; each attempt increments the shared static counter.
    		return login(login, password, company);
    	}
	}
	
	/**
	 * Call @see login method with stored credentials
	 * @throws SmackException 
	 * @throws IOException 
	 * @throws XMPPException 
	 */
	boolean forceLogin() throws XMPPException, IOException, SmackException {
		// Missing preferences default to empty strings, so login still runs and builds the
		// identity "." from empty parts.
		SharedPreferences myPrefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
		String login = myPrefs.getString(mContext.getString(R.string.USER_LOGIN), "");
		String password = myPrefs.getString(mContext.getString(R.string.USER_PASSWORD), "");			
		String company = myPrefs.getString(mContext.getString(R.string.nombre_empresa_pref), "");
		
		/**
		 * Needed to decode password
		 */
		password = Crypto.toDecode(password);		
		
		// The stored password is decoded first; login itself builds the XMPP password from company
		// and login.
		return login(login, password, company);	
	}
	
	/**
	 * join to a specific room
	 * @param index
	 * @param roomType
	 */
	void joinRoom(String index, RoomType roomType) {
		Log.v(TAG, "joinRoom");	
		
		// The status is left at JOINING; only joinAllRooms or setConnectionStatus moves it on.
		mConexStatus = ConexStatus.JOINING;
		if (mRoomManager == null) {
			mRoomManager = new RoomManager(mContext);
		}	
		
        // Serializes with the other join and leave calls on the static lock, across all instances.
        synchronized (mObjectLock) {	
		   mRoomManager.joinRoom(index, roomType);
        }
	}

	/**
	 * join to several rooms
	 * @param indexes comma separated room indexes
	 * @param roomType
	 */
	void joinRooms(String indexes, RoomType roomType) {
		Log.v(TAG, "joinRoom");	
		
		mConexStatus = ConexStatus.JOINING;
		if (mRoomManager == null) {
			mRoomManager = new RoomManager(mContext);
		}	
		
        synchronized (mObjectLock) {	
        	// A null list joins nothing and sends nothing, but the status has already become
        	// JOINING.
        	if (indexes != null) {		

        		mConexStatus = ConexStatus.JOINING;        	

				// "3,7" gives "3" and "7"; the parts are not trimmed before joining, unlike the
				// trimmed values used by the queued-message query.
				String [] indexesArray = indexes.split(",");
				
	        	for (int k = 0; k < indexesArray.length; k++) {		
	 	           // Each room is joined while the lock is held, so a leave cannot interleave with
	 	           // this batch.
	 	           mRoomManager.joinRoom(indexesArray [k], roomType);
	        	}
				
	        	/**
	        	 * send queued (i.e. not yet confirmed) messages of these rooms
	        	 */
	        	sendQueuedMessages(indexes, roomType);
        	}
        }
	}	

	
	/**
	 * join to all conversation rooms
	 *
	 * 
	 */
	boolean joinAllRooms() {
		// Joins every room and then flushes queued messages; it is meant to follow a successful
		// login.
		Log.v(TAG, "joinAllRooms");
		
		boolean ok = false;
		// Does nothing and returns false unless the status is LOGGED, so a second call after
		// JOINED is a no-op.
		if (mConexStatus == ConexStatus.LOGGED) {
		   mConexStatus = ConexStatus.JOINING;
		  synchronized (mObjectLock) {	
			   if (mRoomManager == null)
					mRoomManager = new RoomManager(mContext);
				
				// Only this call runs under the lock; resending queued messages happens after the
				// lock is released.
				ok = mRoomManager.joinAllRooms();
		  }
				 
		   if (ok) {
			   // Resent only after every room joined, so the messages have rooms to go to.
			   sendQueuedMessages();
			   setConnectionStatus(ConexStatus.JOINED);
			   
			   refreshConnectionTime();
		   } else
			   setConnectionStatus(ConexStatus.ERROR);	
		}
		return ok;
	}	
	
	public ConexStatus getConnectionStatus() {
		return mConexStatus;
	}	
	
	public void setConnectionStatus(ConexStatus conexStatus) {
	    mConexStatus = conexStatus;
	}
	
	/**
	 * Resends every message with CONFIRMADO = 0 in insertion order (_id ASC). A row with a null
	 * CODACTIVIDAD goes to the incidence room named by CODINCIDENCIA; any other row goes to its
	 * activity room.
	 */
	private void sendQueuedMessages() {

        if (!mInternetConnection.isConnectingToInternet()) {
        	// No wifi nor data network active.
        	return;
        }		
	
		Log.v(TAG, "sendQueuedMessages");					
		
		String sqlWhere;  
		String[] projection = {   
			      "CODACTIVIDAD",
			      "CODINCIDENCIA",
			      "CONTENIDO"};
		
		sqlWhere = "CONFIRMADO = ?";
		String[] selectionArgs = new String[]{"0"};
		
	     Cursor c = mContext.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, 
	    		 projection, 
	    		 sqlWhere,
	    		 selectionArgs,
	    		 "_id ASC");
		 
	     // Both branches close the cursor; a null cursor is skipped.
	     if (c != null && c.moveToFirst()) { // existe data en la BD
	    	do {	    	    		
		    		// Get field values
		    		String message = c.getString(c.getColumnIndexOrThrow("CONTENIDO"));
		    		Long categoryIndex;
		    		RoomType roomType;
	
		    		if (c.isNull(c.getColumnIndexOrThrow("CODACTIVIDAD"))) {
		    			roomType = RoomType.INCIDENCE;
		    			categoryIndex = c.getLong(c.getColumnIndexOrThrow("CODINCIDENCIA"));
		    		} else {
		    			roomType = RoomType.ACTIVITY;
		    			categoryIndex = c.getLong(c.getColumnIndexOrThrow("CODACTIVIDAD"));
		    		}
		    		
		    		// Nothing here marks the row as confirmed, so it stays queued until something
		    		// else updates CONFIRMADO.
		    		sendMUCMessage(message, categoryIndex, roomType);
		    		
	             } while (c.moveToNext());
	    	
	    	c.close();
	    } else if (c != null) {
	    	c.close();
	    }

	}
	
	/**
	 * send unconfirmed queued messages of the given rooms
	 * @param indexes comma separated room indexes
	 * @param roomType
	 */
	private void sendQueuedMessages(String indexes, RoomType roomType) {

        if (!mInternetConnection.isConnectingToInternet()) {
        	// No wifi nor data network active.
        	return;
        }		
	
		Log.v(TAG, "sendQueuedMessages");					
		
		String sqlWhere;  
		String[] projection = {
			      "CONTENIDO",			      
			      "CODACTIVIDAD",			      
			      "CODINCIDENCIA"
        };
		
		// one bound argument per room index
		String[] indexesArray = indexes.split(",");
		// Builds one placeholder per index and puts the unconfirmed flag first. For example, "3,
		// 7" gives selectionArgs {"0","3","7"} and "CODACTIVIDAD IN (?,?)".
		StringBuilder placeholders = new StringBuilder();
		String[] selectionArgs = new String[indexesArray.length + 1];
		selectionArgs[0] = "0";
		for (int k = 0; k < indexesArray.length; k++) {
			if (k > 0)
				placeholders.append(",");
			placeholders.append("?");
			selectionArgs[k + 1] = indexesArray[k].trim();
		}
		
		// The caller's room type picks which column the indexes are matched against.
		if (roomType == RoomType.ACTIVITY)
		    sqlWhere = "CONFIRMADO = ? AND CODACTIVIDAD IN (" + placeholders + ")";
		else
			sqlWhere = "CONFIRMADO = ? AND CODINCIDENCIA IN (" + placeholders + ")";
		
	     Cursor c = mContext.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, 
	    		 projection, 
	    		 sqlWhere,
	    		 selectionArgs,
	    		 "_id ASC");
		 
	     Long categoryIndex;	    
	     if (c != null && c.moveToFirst()) { // existe data en la BD
	    	do {	    	    		
		    		// Get field values
		    		String message = c.getString(c.getColumnIndexOrThrow("CONTENIDO"));
	
		    		// The index is read from whichever column is set, but the message is sent with
		    		// the caller's roomType.
		    		if (c.isNull(c.getColumnIndexOrThrow("CODACTIVIDAD"))) {
		    			categoryIndex = c.getLong(c.getColumnIndexOrThrow("CODINCIDENCIA"));
		    		} else {
		    			categoryIndex = c.getLong(c.getColumnIndexOrThrow("CODACTIVIDAD"));
		    		}
		    		sendMUCMessage(message, categoryIndex, roomType);
		    		
	             } while (c.moveToNext());
	    	
	    	c.close();
	    } else if (c != null) {
	    	c.close();
	    }
	}	
	
	/**
	 * get current connection
	 * @return
	 */
	public XMPPConnection getConnection() {
		return mConnection;
	}
	
	/**
	 * get RoomManager
	 * @return RoomManager
	 */
	public RoomManager getRoomManager() {
		return mRoomManager;
	}
	
	/**
	 * Multiuser chat send message
	 * @param message
	 * @param categoryIndex
	 * @param roomType
	 * @return
	 */
	public boolean sendMUCMessage(String message, long categoryIndex, RoomType roomType) {
		// Always returns true. A NotConnectedException is only logged, and the message stays as it
		// is in the table.
		Log.v(TAG, "sendMUCMessage");
				
		try {
			mRoomManager.sendMUCMessage(message, categoryIndex, roomType);
			
		} catch (NotConnectedException e) {
			e.printStackTrace();
			Log.e(TAG, "sendMUCMessage. Not connected. Leaving as it is.");
		}

		return true;
	}
	
	/**
	 * Disconnect from CHAT network
	 * @throws NotConnectedException 
	 */
	public void disconnect() throws NotConnectedException {		
		// Leaves the rooms through RoomManager before closing the socket, and drops the manager so
		// the next login or join builds a new one.
		Log.v(TAG, "disconnect. DESCONECTANDO DE XMPP");		
    	
		if (mConnection != null) {    		
			if (mRoomManager != null) {
				mRoomManager.disconnect();
				mRoomManager = null;
			}
			
			// Unregisters so this object stops receiving creation callbacks once it has no
			// connection.
			XMPPConnection.removeConnectionCreationListener(this);
			mConnection.disconnect();   
		}
		mConnection = null;		
	}	

	/**
	 * Clean up connections
	 * @throws NotConnectedException 
	 */
	public void cleanConversationConnections() throws NotConnectedException {
		// Empties the room map before disconnecting. If disconnect throws, the status is not reset
		// to DISC and mStopReconnecting stays true.
		Log.v(TAG, "cleanConversationConnections");
		mStopReconnecting = true;
		
		if (mRoomManager != null && mRoomManager.getRooms() != null) {
			mRoomManager.getRooms().clear();
		}
		
		disconnect();

		mConexStatus = ConexStatus.DISC;
		mStopReconnecting = false;
	}
	

	/**
	 * Manage Smack library
	 */
	public void onDestroySmack() {
		// Releases the SmackAndroid instance created by onStartSmack; calling it twice is
		// harmless.
		if (mSmack != null) {
        	mSmack.onDestroy();
        	mSmack = null;
        }        	
	}

	
	public void onStartSmack() {
		// Replaces the static instance without destroying one that may already be there.
		mSmack = SmackAndroid.init(mContext);
	}	
		
	
	/**
	 * leave a specific room
	 * @param index
	 * @param roomType
	 */
	void leaveRoom(String index, RoomType roomType) {
		Log.v(TAG, "leaveRoom");	
		
		// Sets JOINING as the join methods do; this blocks leaveAllRooms until something resets
		// the status.
		mConexStatus = ConexStatus.JOINING;
        synchronized (mObjectLock) {	
		   mRoomManager.leaveRoom(index, roomType);
        }
	}	
	
	/**
	 * leave several rooms
	 * @param indexes comma separated room indexes
	 * @param roomType
	 */
	public void leaveRooms(String indexes, RoomType roomType) {
		Log.v(TAG, "leaveRoom");	
		
		// A null list leaves nothing and keeps the current status.
		if (indexes != null) {	
			mConexStatus = ConexStatus.JOINING;
		    synchronized (mObjectLock) {	

				String [] indexesArray = indexes.split(",");

	        	for (int k = 0; k < indexesArray.length; k++) {		
	 	           mRoomManager.leaveRoom(indexesArray[k], roomType);
	        	}
		    }
		}
	}	


	/**
	 * leave room
	 * @return
	 * @throws NotConnectedException 
	 */
	private boolean leaveAllRooms() throws NotConnectedException {
		// Returns false when there is no manager, the connection is down or closed, or a join is
		// in progress.
		if (mRoomManager == null) {
			Log.w(TAG, "mRoomManager is null. exiting leaveAllRooms function");
			return false;		
		}
		
		if (mConnection == null || mConnection.isConnected() == false || mConnection.isSocketClosed() || mConexStatus == ConexStatus.JOINING) {
			return false;
		}
		
		Map<String,MultiUserChat> rooms = mRoomManager.getRooms();
		
		if (rooms != null && rooms.size() > 0) {
			for (MultiUserChat chat : rooms.values()) {
				// Stops at the first room that is not joined or when the connection drops,
				// returning false and leaving any later rooms joined.
				if (mConnection !=  null && mConnection.isConnected() &&  mConnection.isSocketClosed() == false && chat.isJoined()) {				
				      chat.leave();
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * get the last message id from local table
	 * @return
	 */
	public long getMaxMessageId() {
		Log.v(TAG, "getMaxMessageId");
		// Falls back to 1 when the query returns no cursor or any step throws.
		long maxId = 1;
		try {	
			String[] projection = new String[] { "MAX(_id) AS max_id" };

			Cursor c = mContext.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, projection, null, null, null);

			if (c  != null) {
				c.moveToFirst();
				maxId = c.getLong(c.getColumnIndexOrThrow("max_id"));
				c.close();
			}

		} catch (Exception e) {
			maxId = 1;
			e.printStackTrace();
		}
		return maxId;
	}

	/**
	 * check whether is connected or not to all rooms
	 * @return
	 */
	public boolean isConnectedToAllRooms() {
		Log.v(TAG, "isConnectedToAllRooms");
		
		// False when the manager is null, which is the case after disconnect.
		return mRoomManager != null && mRoomManager.isConnectedToAllRooms();
	}

	public boolean isStoppingReconnection() {
		return mStopReconnecting;
	}	

	public static long getLastConnectionTime() {
		return mLastConnectionTime;
	}

	/**
	 * Static, so a refresh from any instance updates the time shared by all of them.
	 */
	public static void refreshConnectionTime() {
		TalkSmackAPI.mLastConnectionTime = System.currentTimeMillis();
	}
	
}
