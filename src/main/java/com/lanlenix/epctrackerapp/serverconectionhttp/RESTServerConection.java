/*
 * Builds and sends one request to a single URL with an Apache HttpClient, as either POST or GET,
 * fixed at construction. The constructor registers plain http on port 80 and https on port 443
 * with a socket factory from AdditionalKeyStoresSSLSocketFactory, sets up a thread-safe connection
 * manager and creates the request with JSON content-type and a versioned accept header. Callers
 * may then add query parameters and credentials before execute, which sends the request and wraps
 * the reply in a ServerResponse. Only the request object for the chosen type is created; the other
 * field stays null.
 */
package com.lanlenix.epctrackerapp.serverconectionhttp;

import android.content.Context;
import android.util.Log;

import com.lanlenix.epctrackerapp.utils.AdditionalKeyStoresSSLSocketFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.KeyStoreException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class RESTServerConection {


    public enum HttpType {
        REST_POST, REST_GET
    }

    private DefaultHttpClient _httpclient;
    private String _url;
    private HttpPost _httppost;
    private HttpGet _httpget;
    private HttpType _http_type;
    private ServerResponse _serverResponse;
    private static final String TAG = "RESTServerConection";

    public RESTServerConection(String url, HttpType http_type, final Context context) throws IOException, KeyStoreException {
        Log.v(TAG, "RESTServerConection");
        _url = url;
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

// Register the new scheme.
        schemeRegistry.register(new Scheme("https", AdditionalKeyStoresSSLSocketFactory.
                createAdditionalApacheCertsSSLSocketFactory(context), 443));

        final HttpParams httpParameters = new BasicHttpParams();
        // Allows up to 30 pooled connections in total and 30 per route.
        httpParameters.setParameter("http.conn-manager.max-total", 30);
        httpParameters.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
        // With expect-continue off, a POST body is sent without first waiting for a 100 Continue
        // reply.
        httpParameters.setParameter("http.protocol.expect-continue", false);
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);

// Thread safe connection manager.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);

        _httpclient = new DefaultHttpClient(cm, httpParameters);

        _http_type = http_type;
        // Every type other than REST_POST, including null, builds a GET.
        if (_http_type == HttpType.REST_POST) {
            _httppost = new HttpPost(_url);
            _httppost.setHeader("content-type", "application/json");
            _httppost.setHeader("accept", "application/vnd.epctracker-v3+json");
        } else {
            _httpget = new HttpGet(_url);
            _httpget.setHeader("content-type", "application/json");
            _httpget.setHeader("accept", "application/vnd.epctracker-v3+json");
        }
        Log.d(TAG, "Metodo: " + http_type);
    }

    public void setParameters(HashMap<String, String> params) throws UnsupportedEncodingException {
        Log.v(TAG, "setParameters");
        // Appends key=value pairs after "?", encoding only values, e.g. "/api" with {q: "a b"}
        // becomes "/api?q=a+b"; HashMap order decides the order of the pairs.
        StringBuilder url_builder = new StringBuilder(_url);
        url_builder.append("?");
        for (Map.Entry<String, String> parametro : params.entrySet()) {
            url_builder.append(parametro.getKey());
            url_builder.append("=");
            url_builder.append(URLEncoder.encode(parametro.getValue(),"UTF-8"));
            url_builder.append("&");
        }
        // Removes the trailing "&", or with an empty map the lone "?", so an empty map leaves the
        // URL as it was.
        url_builder.deleteCharAt(url_builder.length() - 1);
        _url = url_builder.toString();
        Log.d(TAG, "url: " + _url);
        // Only the request object that exists for this type gets the new URI.
        if (_http_type.equals(HttpType.REST_GET)) {
            _httpget.setURI(URI.create(_url));
        } else
            _httppost.setURI(URI.create(_url));
    }

    public void setCredentials(final String user, final String passwd) {
        Log.v(TAG, "setCredentials");
        Log.d(TAG, "User:" + user);
        // With a null user or password no credentials are set and the request is sent without
        // them.
        if (user != null && passwd != null) {
           UsernamePasswordCredentials cred = new UsernamePasswordCredentials(user, passwd);
            // The credentials apply to any host and, with port -1, to any port.
            _httpclient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, -1), cred);
        }
        else {
            Log.i(TAG, "setCredentials: Invalid credentials");
        }
    }

    public ServerResponse execute() throws IOException {
        Log.v(TAG, "execute");

        // Sends whichever request object matches the type chosen at construction; the caller reads
        // the body through the returned ServerResponse.
        HttpResponse httpResponse =  _httpclient.execute(_http_type == HttpType.REST_POST ? _httppost : _httpget);
        _serverResponse =  new ServerResponse(httpResponse);

        return _serverResponse;
    }

    /**
     * Returns null for a connection built as GET.
     */
    public HttpPost getHttppost() {
        return _httppost;
    }

}
