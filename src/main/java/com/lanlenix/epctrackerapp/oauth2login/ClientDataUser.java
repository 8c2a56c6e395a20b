/*
 * Turns an OAuth access token into a user's first name by calling the Google userinfo endpoint
 * synchronously inside the constructor, blocking the calling thread. A 200 reply is parsed as JSON
 * and its given_name is kept; any other status logs the error body and throws
 * ClientDataUserException carrying that HTTP status. A null token skips the request, leaving both
 * getters returning null.
 */
package com.lanlenix.epctrackerapp.oauth2login;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class ClientDataUser implements IClientDataUser{
	private static final String TAG = "ClientDataUser";
	/**
	 * The token is sent as a query parameter appended to this URL.
	 */
	private static final String RUTA_PERFIL = "https://www.googleapis.com/oauth2/v1/userinfo?access_token=";
	private static final String NAME_KEY = "given_name";
	
	private String _miTOKEN, _primerNombre;
	
	public ClientDataUser(String mToken) throws ClientDataUserException, IOException, JSONException{
		Log.v(TAG, "ClientDataUser");
		if(mToken != null){
			_miTOKEN = mToken;
			obtenerPerfil();
		}
	}
	
	private void obtenerPerfil() throws ClientDataUserException, IOException, JSONException{
		//Obtenemos el perfil basico de google 
		URL url = new URL(RUTA_PERFIL + _miTOKEN);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try {
		
		// getResponseCode performs the request; network failures surface here as IOException.
		int status = con.getResponseCode();
		
		if (status == HttpURLConnection.HTTP_OK) { // 200
			InputStream is = con.getInputStream();
			String response = leerRespuesta(is);
			getDataPerfil(response);
			is.close();
		} else {
			// 401 and other codes both end in the same exception; only the log text differs.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) { // 401
				String response = leerRespuesta(con.getErrorStream());
				Log.i(TAG, "Server auth error: " + response);
			} else {
				String response = leerRespuesta(con.getErrorStream());
	            Log.i(TAG, "Codigo de error del servidor recibido: " + status + "\nMensaje de Error: " + 
						response);
			}
			throw new ClientDataUserException(status);
		}
		} finally {
			// Runs on success and on every thrown exception, so the connection is always released.
			con.disconnect();
		}
	}
	
	private void getDataPerfil(String respuesta) throws JSONException{
		 JSONObject respuestaJSON = new JSONObject(respuesta);
		 
		 // getString throws JSONException when given_name is missing, and that propagates out of
		 // the constructor.
		 _primerNombre = respuestaJSON.getString(NAME_KEY);
	}
	
	private static String leerRespuesta(InputStream is) throws IOException {
        // getErrorStream can return null when the server sent no body, so an empty string is
        // logged instead.
        if (is == null) {
            return "";
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] data = new byte[2048];
        int len = 0;
        try {
            // read returns -1 at end of stream; a zero-length read just writes nothing and loops.
            while ((len = is.read(data, 0, data.length)) >= 0) {
                bos.write(data, 0, len);
            }
        } finally {
            is.close();
        }
        return new String(bos.toByteArray(), "UTF-8");
    }
	
	@Override
	public String getPrimerNombre() {
		return _primerNombre;
	}

	@Override
	public String getToken() {
		return _miTOKEN;
	}

}
