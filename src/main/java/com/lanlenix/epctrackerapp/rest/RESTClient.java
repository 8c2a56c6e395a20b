/*
 * Sends one HTTPS request per execute call and returns the status, headers and body as a
 * RESTResponse. The constructor installs a default Authenticator. execute checks connectivity and
 * the logged-in preference before opening a connection, builds the URL or form body from the
 * request's parameters, applies headers and credentials, and reads the body whether or not its
 * length is known. Credentials, the login flag and the company name all come from the same private
 * preferences file, read again on each call. Failures come back as the returned status, not as
 * exceptions.
 */
package com.lanlenix.epctrackerapp.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.utils.AdditionalKeyStoresSSLSocketFactory;
import com.lanlenix.epctrackerapp.utils.ConnectionDetector;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;

/**
 * REST client to make HTTP requests via <code>HttpsURLConnection</code>.
 * No data compression is implemented in this client.<br>
 * Basic Authentication framework implemented.
 * <p><p>
 *<b>Request and Authentication</b><p>
 * 
 * Just build a <code>RESTRequest()</code> instance and pass it to the <code>
 * execute()</code> method. The response will be a <code>RESTResponse()</code> 
 * delivery instance, no exceptions thrown.
 * 
 * <p><p>
 * <b>Keystore and Certs</b><p>
 * 
 * Building an SSLSocketFactory using multiple Keystores is possible creating
 * an <code>AdditionalKeyStoresSSLSocketFactory</code> instance, which is set
 * on each connection through <code>HttpsURLConnection.setSSLSocketFactory()</code>.
 * 
 */
public class RESTClient {
	
	/**
	 * Sent as the Accept header on every request that gets as far as opening a connection.
	 */
	public static final String WS_V3 = "application/vnd.epctracker-v3+json";
	public static final String TAG = "rest.RESTClient";
	
	/**
	 * Initial size, and also the growth step, of the buffer used for bodies whose length is
	 * unknown.
	 */
	private static final int CHUNK_SIZE = 8192;

	public RESTClient(final Context context) {
		
		
		// Replaces the process-wide default Authenticator, so a second RESTClient overrides the
		// first one's. Credentials are read from preferences at each challenge, so a changed login
		// takes effect without a new client.
		Authenticator.setDefault(new Authenticator() {
			
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
				String mLogin = prefs.getString(context.getString(R.string.USER_LOGIN), "");
				String nombre_empresa = prefs.getString(context.getString(R.string.nombre_empresa_pref), "");
				// The password is stored Base64-encoded and is decoded to text with the platform
				// default charset; the user name is company, a dot, then login, so "c1" and "u1"
				// give "c1.u1".
				byte[] pass = Base64.decode(prefs.getString(context.getString(R.string.USER_PASSWORD), ""), Base64.DEFAULT);
				String mPass = new String(pass);
				
				return new PasswordAuthentication(nombre_empresa+"."+mLogin, mPass.toCharArray());
			}
			
		});
		
	}
	
	/**
	 * 
	 * @param request instance of RESTRequest
	 * @return instance of RESTResponse
	 */
	public RESTResponse execute(RESTRequest request, Context context) {
		
		// Returns 403 with no headers or body when offline and -1 when the logged preference is
		// false, both before any network use; otherwise it returns the server status with headers
		// and body.
		Log.v(TAG, "execute");
		HttpsURLConnection urlConnection = null;
		ConnectionDetector cd = new ConnectionDetector(context);
		
		// Si no hay conexión
		if(!cd.isConnectingToInternet())
			return new RESTResponse(HttpURLConnection.HTTP_FORBIDDEN, null, null);
		
		// Si no está logeado, no continuar
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
		Boolean logged = prefs.getBoolean(context.getString(R.string.logged), false);
		
		if(!logged)
			return new RESTResponse(-1, null, null);
		
		int status = -1;
		RESTResponse response = null;
		
		try {
			List<NameValuePair> params = request.getParameters();
			String urlString = request.getRequestUri().toString();
			
			// For GET only, parameters go in the query string: names are appended as they are and
			// only values are URL-encoded, so a=1 and b="x y" give "?a=1&b=x+y"; a null list adds
			// no "?".
			if(request.getMethod() == RESTMethods.GET)
				if(params != null){
					urlString = urlString+"?";
					
					boolean first = true;
					
	                for (NameValuePair pair: params)
	                {
	                    if (first)
	                        first = false;
	                    else
	                    	urlString = urlString+"&";
		
	                    urlString = urlString+pair.getName() + "=" + URLEncoder.encode(pair.getValue(),"UTF-8");
	                }
				}
			
			URL url = new URL(urlString);
			
			// The request URI must use https, since the connection is cast to HttpsURLConnection.
			urlConnection = (HttpsURLConnection) url.openConnection();
			
			urlConnection.setSSLSocketFactory(AdditionalKeyStoresSSLSocketFactory.createAdditionalCertsSSLSocketFactory(context));
			
			/* Request Headers */
			
			if (request.getHeaders() != null){
				// Each value in a header's list is added separately, so one name can carry several
				// values.
				for (String hdr : request.getHeaders().keySet()) {
					for (String value : request.getHeaders().get(hdr)) {
						Log.d(TAG, "header = " + hdr);
						urlConnection.addRequestProperty(hdr, value);
					}
				}
			}
			
			SharedPreferences appPrefs = context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
			String nombre_empresa = appPrefs.getString(context.getString(R.string.nombre_empresa_pref), "");
			String mLogin =  appPrefs.getString(context.getString(R.string.USER_LOGIN), "");

			byte[] pass = Base64.decode(appPrefs.getString(context.getString(R.string.USER_PASSWORD), ""), Base64.DEFAULT);
			String mPass = new String(pass);
			
			// Set after the request's headers, so these replace any Accept or Content-Type the
			// request supplied.
			urlConnection.setRequestProperty("Accept", WS_V3);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setConnectTimeout(25000);
			
			switch (request.getMethod()) {
			case GET:
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();
				break;

			case POST:
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty ("Accept-Charset", "UTF-8");
				// POST builds its own Basic Authorization header from the same stored credentials,
				// encoded without line wrapping so the header stays on one line; the body is the
				// form string from getQuery.
				urlConnection.setRequestProperty ("Authorization", "basic " +  Base64.encodeToString((nombre_empresa+"."+mLogin+":"+mPass).getBytes("UTF-8"), Base64.NO_WRAP));
				// enviar parametros
				urlConnection.getOutputStream().write(getQuery(params).getBytes("UTF-8"));
				urlConnection.getOutputStream().close();
				break;
				
			// Any other method leaves the request method unset, which HttpURLConnection treats as
			// GET, and the request goes out on getResponseCode.
			default:
				break;
			}
			status = urlConnection.getResponseCode();
			
			Log.d(TAG, "STATUS = " + status);
			
			// A length of -1 means it is unknown, for example in a chunked reply, so the body is
			// read into a buffer that grows as it fills.
			if(urlConnection.getContentLength() == -1)
			{
				// Chunked data transfer
				BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
				int i = 0, r, c;
				byte[] buff = new byte[CHUNK_SIZE];
				while (true)
				{
				    // c is the free space left. When it reaches 0, the buffer grows by CHUNK_SIZE
				    // and keeps its bytes. For a 10000-byte body, reads fill 8192 bytes, the
				    // buffer grows to 16384, later reads add 1808, and read returning -1 ends the
				    // loop with i = 10000.
				    c = buff.length - i;
				    if (c <= 0)
				    {
				        r = CHUNK_SIZE;
				        byte[] nb = new byte[buff.length+r];
				        System.arraycopy(buff, 0, nb, 0, buff.length);
				        buff = nb;
				    }
				    r = bis.read(buff, i, buff.length - i);
				    
				    if (r < 0) break;
				    
				    i += r;
				}
				
				// Trims the buffer to the i bytes actually read.
				byte[] modbuff = new byte[i];
				System.arraycopy(buff, 0, modbuff, 0, i);
				
				response = new RESTResponse(urlConnection.getResponseCode(), urlConnection.getHeaderFields(), modbuff);
				bis.close();		
			}
			else
			{
				// With a known positive length, the whole stream is read in 1024-byte steps.
				if(urlConnection.getContentLength() > 0)
				{
					// Regular data transfer
					BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());			
					byte[] buff = readStream(bis);
					
					response = new RESTResponse(urlConnection.getResponseCode(), urlConnection.getHeaderFields(), buff);		
					bis.close();
				}
				else
				{
					// Respuesta sin contenido
					response = new RESTResponse(status, urlConnection.getHeaderFields(), new byte[0]);	
				}
			}
		}
		
		 catch (IOException e) { 
			// HttpURLConnection throws from getInputStream for error statuses such as 404, so
			// those replies land here with response still null.
			e.printStackTrace();
		} 		
		finally {
			// Runs on every path once a connection was opened, releasing it.
			if (urlConnection != null)
				urlConnection.disconnect();
		}		
		
		if (response == null) {
			// Fallback for the exception path: it keeps the status read before the failure, so a
			// 404 reply gives status 404 with empty headers and body, and a failure before any
			// reply keeps -1.
			response = new RESTResponse(status, new HashMap<String, List<String>>(), new byte[0]);
		}
		
		return response;
	}
	
	/**
	 * Reads until end of stream in 1024-byte steps and returns every byte; closing the stream is
	 * left to the caller.
	 */
	private static byte[] readStream(InputStream in) throws IOException {

		byte[] buff = new byte[1024];
		int i = -1;
		ByteArrayOutputStream b = new ByteArrayOutputStream(1024);
		
		while((i = in.read(buff)) != -1){
			b.write(buff, 0, i);
		}			
		
		byte[] result = b.toByteArray();
		
		return result;
	}
	
	/**
	 * Builds the POST form body: names and values are both URL-encoded in UTF-8 and joined with
	 * "&", so q="a&b" and n=2 give "q=a%26b&n=2"; an empty list gives an empty string.
	 */
	private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for (NameValuePair pair : params)
	    {
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	    }
	    
	    return result.toString();
	}

}
