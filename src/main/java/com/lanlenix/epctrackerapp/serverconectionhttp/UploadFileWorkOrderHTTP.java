/*
 * Uploads one file to a server as a multipart POST carrying the file, its name and a project id,
 * then turns the JSON reply into an UploadFileWorkOrderResult. The constructor builds an
 * HttpClient over a thread-safe connection pool that takes plain HTTP on port 80 and HTTPS on 443,
 * using a socket factory built from the given context, and creates one HttpPost for the URL.
 * upload fills and runs that post and then shuts the pool down, so each instance serves one
 * upload. cancelUpload may be called from another thread: it marks the result as failed, aborts
 * the post and shuts the pool down.
 */
package com.lanlenix.epctrackerapp.serverconectionhttp;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.utils.AdditionalKeyStoresSSLSocketFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyStoreException;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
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

public class UploadFileWorkOrderHTTP {

    private String url;

    private static final String TAG = "UploadFileHTTP";

    private UploadFileWorkOrderResult mResult;
    /**
     * Set only by the constructor and setCancelled; nothing here clears it once set.
     */
    private boolean mCancelled=false;

    private HttpClient _client;
    private HttpPost _post;

    /**
     * Filled either by parse from the reply's JSON keys or by cancelUpload, which sets only
     * _result to false.
     */
    public class UploadFileWorkOrderResult {
        boolean _result;
        String _type;
        int _size;
        String _name;
        String _pathToUrl;
    }

    UploadFileWorkOrderHTTP(Context context, String url) throws IOException, KeyStoreException {

        Log.v(TAG, "UploadFileHTTP");
        this.url = url;

        SchemeRegistry schemeRegistry = new SchemeRegistry();

        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", AdditionalKeyStoresSSLSocketFactory.createAdditionalApacheCertsSSLSocketFactory(context), 443));

        // Create  manager for managing multiple simultaneous connections
        HttpParams params = new BasicHttpParams();
        // The pool allows up to 30 connections in total and up to 30 to any single host.
        params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);

        params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
        // With expect-continue off, the body is sent at once instead of waiting for a 100 Continue
        // reply.
        params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will be
        // using the HttpClient.
        _client = new DefaultHttpClient(cm, params);

        _post = new HttpPost(this.url);

        mResult=null;
        mCancelled=false;
    }
    void setCancelled(){
        mCancelled=true;
    }

    boolean isCancelled(){
        return mCancelled;

    }



    /**
     * A new object replaces mResult before the keys are read, so if a key is missing or has the
     * wrong type, the JSONException leaves a partly filled result behind.
     */
    private void parse(JSONObject result) throws JSONException {
        mResult = new UploadFileWorkOrderResult();
        mResult._result = result.getBoolean("result");
        mResult._type = result.getString("type");
        mResult._size = result.getInt("size");
        mResult._name = result.getString("name");
        mResult._pathToUrl = result.getString("url");
    }

    /**
     * Null until upload parses a reply or cancelUpload runs.
     */
    public UploadFileWorkOrderResult getResult() {
        return mResult;
    }

    UploadFileWorkOrderResult upload(String path, int idProyecto) throws IOException, JSONException {

        Log.v(TAG,"upload thread = "+Thread.currentThread());

        MiMultiPartEntityWorkOrder mpe = new MiMultiPartEntityWorkOrder(this);

        //Hay que añadir los campos a subir al servidor
        //1.- File y el tipo de file en un addPart
        File file1 = new File(path);

        //Hay qu obtener el tipo de archivo
        String ext = path.substring(path.lastIndexOf('.') + 1);
        // The extension is the MIME-type argument, for example "/sdcard/a.jpg" gives "jpg". A path
        // with no dot makes lastIndexOf return -1, so the whole path is used.
        FileBody fileBody1 = new FileBody(file1, ext);
        mpe.addPart("image", fileBody1);
        //2.- Directamente el nombre de la imagen en un addPart
        StringBody nombreImagen = new StringBody(file1.getName(), Charset.forName("UTF-8"));
        mpe.addPart("name", nombreImagen);
        //3.-El idProyectoActivo
        StringBody idProyect = new StringBody(Integer.toString(idProyecto));
        mpe.addPart("idProyecto", idProyect);


        // ASIGNAR A LA ENTITY
        _post.setEntity(mpe);

        //EJECUTAR EL POST

        try {
            // execute blocks until the server answers, and only the first JSON object of the reply
            // is parsed.
            ServerResponse serverResponse = new ServerResponse(_client.execute(_post));

            Log.v(TAG, "CODIGO RESPUESTA SERVIDOR =" + serverResponse.getCode());
            parse(serverResponse.getJSONObject(0));
        } finally {
            // One upload per instance: release the pool and its connections.
            _client.getConnectionManager().shutdown();
        }
        // This is the same object that getResult returns afterwards.
        return mResult;
    }

    void cancelUpload() {
        Log.v(TAG,"cancelUpload thread = "+Thread.currentThread());
        // Abort the request and shut down the connections on a separate thread.
        Thread cancelRequest = new Thread(new Runnable() {
            public void run() {
                // A result is created if none exists, so a caller sees _result false after a
                // cancel. If parse runs later, it replaces this object.
                if (mResult==null) mResult=new UploadFileWorkOrderResult();
                mResult._result = false;

                if (_post != null && !_post.isAborted()) {
                    _post.abort();
                }

                if (_client!=null) _client.getConnectionManager().shutdown();
            }
        });

        // The method returns at once; the abort and shutdown happen on the new thread while upload
        // may still be blocked in execute.
        cancelRequest.start();
    }
}
