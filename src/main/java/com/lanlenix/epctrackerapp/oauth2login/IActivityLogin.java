package com.lanlenix.epctrackerapp.oauth2login;

import android.app.Activity;

/**
 * Implemented by an activity, returned by getContext, so the login flow reaches it only through
 * these callbacks.
 */
public interface IActivityLogin {
	
	/**
	 * Retorna el contexto actual de la actividad    
	 * @return contexto de la aplicacion actual
	 */
	public abstract Activity getContext();
	
	/**
	 * Debel cancelar toda tarea del cliente en cualquier estado del mismo.
	 */
	public abstract void cancelarTarea();
	
	/**
	 * Muestra un dialogo de error segun el codigo recibido.
	 */
	public abstract void showErrorDialog(int codigo);
	
	/**
	 * Muestra el mensaje de la excepcion recibida.
	 */
	public abstract void showErrorMsg(ClientDataUserException error);
	
	/**
	 * Muestra los datos del usuario autenticado.
	 */
	public abstract void showUserData(IClientDataUser usuario);

}
