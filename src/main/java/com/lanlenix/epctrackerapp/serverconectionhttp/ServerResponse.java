/*
 * Wraps an Apache HttpResponse and gives access to its status and body. The constructor records
 * the status code and treats only 200 as success; the body is read on first request into a string
 * kept for later calls, because the entity stream can be read only once. The JSON accessors all
 * parse that cached string: the array view wraps the body in brackets so a single object becomes
 * element 0, while getJSONArray parses the body as an object and returns a named array inside it.
 * Accessors that need success throw IOException when the status was not 200.
 */
package com.lanlenix.epctrackerapp.serverconectionhttp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {

    private HttpResponse response;
    private String stringResponse;
    private JSONArray arregloResponse;
    private boolean responseTrue;
    private int statusCode;
    private static final String TAG = "ServerResponse";

    public ServerResponse(HttpResponse response) {
        Log.v(TAG, "ServerResponse");
        this.response = response;
        final StatusLine sline = this.response.getStatusLine();
        Log.d(TAG, "sline.getReasonPhrase(): " + sline.getReasonPhrase());
            statusCode = sline.getStatusCode();
            // Only 200 counts as success, so 201 or 204 also make the JSON accessors throw.
            responseTrue = statusCode == 200;
    }

    public boolean getReturnOK() {
        return responseTrue;
    }

    public String getResponse() throws ParseException, IOException {
        final StringBuilder responseBuilder = new StringBuilder();

        // Later calls return the cached string without touching the entity again.
        if (stringResponse == null) {
            final InputStream inContent = response.getEntity().getContent();

            final BufferedReader reader = new BufferedReader(new InputStreamReader(inContent));
            String line;

            try {
                // readLine drops line breaks and lines are joined with nothing between them, e.g.
                // a body of "{\"a\":" and "1}" on two lines becomes "{\"a\":1}".
                while ((line = reader.readLine()) != null)
                    responseBuilder.append(line);
            } finally {
                inContent.close();
                reader.close();
            }
            stringResponse = responseBuilder.toString();

            Log.d("Response:", "Response:" + stringResponse);
        }
        return stringResponse;
    }

    private void toJSONArray() throws ParseException, IOException, JSONException {
        if (stringResponse == null)
            this.getResponse();
        if (responseTrue)
            arregloResponse = new JSONArray("[" + stringResponse + "]");
        else
            throw new IOException("No hay respuesta satisfactoria del servidor");
    }

    /*
    * Obtiene unico objeto JSON. No todos lo tiene
    * */
    public JSONObject getJSONObject(final int nivel) throws ParseException, IOException, JSONException {
        if (!responseTrue)
            throw new IOException("No hay respuesta satisfactoria del servidor");
        if (arregloResponse == null)
            this.toJSONArray();
        // A negative level throws IOException here; a level past the end throws JSONException from
        // JSONArray.getJSONObject.
        if (nivel >= 0)
            return arregloResponse.getJSONObject(nivel);
        throw new IOException("Imposible acceder al nivel " + nivel);
    }

    /**
     * Parses the whole body as an object and returns the nested object stored under identificador.
     */
    private JSONObject getJSONOBject(String identificador) throws ParseException, IOException, JSONException {
        if (arregloResponse == null)
            this.toJSONArray();

            if (responseTrue)
                return new JSONObject(stringResponse).getJSONObject(identificador);
            else
                throw new IOException("No hay respuesta del servidor");
        }

    /*
    * Obtiene array de objetos JSON.
     */
    public JSONArray getArrayObject() throws ParseException, IOException, JSONException {
        if (arregloResponse == null)
            this.toJSONArray();
        return arregloResponse;
    }

    /*
    * Obtiene el array de JSONObjects indicado por el nombre del atributo clave en el que estan guardados.
    * */
    public JSONArray getJSONArray(String tabla) throws ParseException, IOException, JSONException {
        // Calling toJSONArray first reads the body and throws IOException if the status was not
        // 200; the body is then parsed again as an object to fetch the named array.
        if (arregloResponse == null)
            this.toJSONArray();
        return new JSONObject(stringResponse).getJSONArray(tabla);
    }

    /**
     * The raw status code, available even when getReturnOK is false.
     */
    public int getCode() {
        return statusCode;
    }
}
