/*
 * Sends one file as a multipart POST through Apache HttpClient and turns the server's JSON reply
 * into an UploadFileResult. The constructor prepares a client with plain http on port 80 and https
 * on 443 through AdditionalKeyStoresSSLSocketFactory. The client has a pool of 30 connections,
 * uses HTTP/1.1 and sends no Expect: 100-continue. upload builds the body, executes the stored
 * HttpPost and parses the first JSON object of the response, and its finally block shuts the
 * connection manager down. cancelUpload aborts the request and shuts the manager down from a new
 * thread.
 */
package com.lanlenix.epctrackerapp.serverconectionhttp;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.lanlenix.epctrackerapp.utils.AdditionalKeyStoresSSLSocketFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyStoreException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileHTTP {
	private static final String TAG = "UploadFileHTTP";

    private String url;
	private HttpClient _client;
	private HttpPost _post;
	private UploadFileResult mResult;
	/**
	 * volatile so the value written by setCancelled from one thread is visible to any thread
	 * calling isCancelled.
	 */
	private volatile boolean mCancelled;

	UploadFileHTTP(Context context, String url) throws IOException, KeyStoreException {
		Log.v(TAG,"UploadFileHTTP");
		
		this.url = url;
		
		// sets up parameters
	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schemeRegistry.register(new Scheme("https", AdditionalKeyStoresSSLSocketFactory.createAdditionalApacheCertsSSLSocketFactory(context), 443));

	    HttpParams params = new BasicHttpParams();
	    params.setParameter("http.conn-manager.max-total", 30);
	    params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
	    params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    
	    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		_client = new DefaultHttpClient(cm,params);
		_post = new HttpPost(this.url);
		
		mResult = null;
		mCancelled = false;
	}

	void setCancelled(boolean cancelled) {
		mCancelled = cancelled;
	}

	boolean isCancelled() {
		return mCancelled;
	}

	// vuelca la respuesta JSON del servidor en el resultado
	private void parse(JSONObject json) throws JSONException {
		// A new result replaces mResult before any key is read; a missing or mistyped result,
		// type, size, name or url makes json.get* throw JSONException, which propagates out of
		// upload.
		mResult = new UploadFileResult();
		mResult._result = json.getBoolean("result");
		mResult._type = json.getString("type");
		mResult._size = json.getInt("size");
		mResult._name = json.getString("name");
		mResult._pathToUrl = json.getString("url");
	}

	public class UploadFileResult {
		boolean _result;
		String _type;
		int _size;
		String _name;
		String _pathToUrl;
	}

	public UploadFileResult getResult() {
		return mResult;
	}
	UploadFileResult upload(String path, MiMultiPartEntity.ProgressListener progreso, int idProyecto) throws IOException, JSONException {
		ServerResponse server;
		Log.v(TAG,"upload thread = "+Thread.currentThread());
		MiMultiPartEntity entity = new MiMultiPartEntity(progreso, this);
		
		File sourceFile = new File(path);
		// The text after the last dot, so "a/photo.jpg" gives "jpg", is mapped to its MIME type.
		// An unknown extension falls back to application/octet-stream.
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US));
		if (mimetype == null) mimetype = "application/octet-stream";
		// The server sees the form fields image, name and idProyecto. The file goes under image
		// whatever its MIME type, and name carries only the file name, so the path "a/photo.jpg"
		// sends "photo.jpg".
		entity.addPart("image", new FileBody(sourceFile, mimetype));
		entity.addPart("name", new StringBody(sourceFile.getName(),Charset.forName("UTF-8")));
		entity.addPart("idProyecto", new StringBody(Integer.toString(idProyecto)));

		_post.setEntity(entity);
		
		try {
			HttpResponse response = _client.execute(_post);
			server = new ServerResponse(response);
			
			Log.v(TAG,"CODIGO RESPUESTA SERVIDOR ="+server.getCode());
			
			// Only the first JSON object of the response is read.
			JSONObject responseJSON = server.getJSONObject(0);

			parse(responseJSON);
		} finally {
			// Runs whether the request succeeds or throws; once its connection manager is shut
			// down the client cannot serve another request, so each upload needs a new
			// UploadFileHTTP.
			_client.getConnectionManager().shutdown();
		}
		
		return mResult;
	}

	void cancelUpload() {
		Log.v(TAG,"cancelUpload thread = "+Thread.currentThread());
		// Abort and shutdown run on a new thread, so cancelUpload returns at once; the checks
		// below tolerate a request that is already aborted or a field that is null.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Creates a result if none exists and sets _result to false, so getResult reports
				// failure once this thread has run.
				if (mResult == null) {
					mResult = new UploadFileResult();
				}
				mResult._result = false;
				if (_post != null) {
					if (!_post.isAborted()) {
						_post.abort();
					}
				}
				if (_client != null) {
					_client.getConnectionManager().shutdown();
				}
				
			}
		}).start();
	}
}
