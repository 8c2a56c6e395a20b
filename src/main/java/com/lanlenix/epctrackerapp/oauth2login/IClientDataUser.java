package com.lanlenix.epctrackerapp.oauth2login;

/**
 * Describe el cliente de autenticacion y los datos que se consiguen al realizar un login exitoso.
 */
public interface IClientDataUser {
	
	/**
	 * In ClientDataUser both values are null when it was built with a null token.
	 */
	public abstract String getPrimerNombre();
	
	public abstract String getToken();

}
