package com.lanlenix.epctrackerapp.oauth2login;

import android.util.Log;

/**
 * Reports a login-profile failure as a message, a cause or a numeric code. ClientDataUser passes
 * the HTTP status, so codes such as 401 reach the caller. Being an Error subclass, it is
 * unchecked.
 */
public class ClientDataUserException extends ExceptionInInitializerError {
	private static final String TAG = "ClientDataUserException";
	private static final long serialVersionUID = 1439407637366847906L;
	private int _nroError;
	
	/**
	 * A code of 0 is also the default when a constructor other than the int one is used.
	 */
	public static final int ERROR_RETRING = 0, ERROR_SERVER_OAUTH = 2, ERROR_CONEXION = 3;
	
	protected static final int ERROR_IRRECUPERABLE = 1;
	
	protected static final int ERROR_401 = 401;
	
	public ClientDataUserException(String error){
		super(error);
		Log.v(TAG, "ClientDataUserException(String detailMessage)");
	}
	
	public ClientDataUserException(int numberError){
		Log.v(TAG, "ClientDataUserException(int numberError)");
		this._nroError = numberError;
	}
	
	public ClientDataUserException(Throwable cause){
		super(cause);
		Log.v(TAG, "ClientDataUserException(Throwable exception)");
	}
	
	/**
	 * Returns 0 unless the int constructor set a code.
	 */
	public int getNroError(){
		return _nroError;
	}
}
