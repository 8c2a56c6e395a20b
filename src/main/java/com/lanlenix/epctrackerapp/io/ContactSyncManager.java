/*
 * Builds an HTTP client for one contact sync round and posts the phone's changed contacts and the
 * last sync mark to the contacts web service as a UTF-8 form. It then turns the JSON reply back
 * into RawContact objects. Credentials come from the app's shared preferences, HTTPS uses the
 * socket factory from AdditionalKeyStoresSSLSocketFactory, and non-200 replies are retried after a
 * pause. The new mark from the reply goes into the static mNewTimeMark, shared by all callers, and
 * the connection manager is shut down once the request step ends, whether it returns or throws.
 */
package com.lanlenix.epctrackerapp.io;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.domain.RawContact;
import com.lanlenix.epctrackerapp.utils.AdditionalKeyStoresSSLSocketFactory;
import com.lanlenix.epctrackerapp.utils.ConnectionDetector;
import com.lanlenix.epctrackerapp.utils.Crypto;

import java.io.IOException;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSyncManager {

	public static final String PARAM_CONTACTS_DATA = "contacts";
	public static final String PARAM_SYNC_STATE = "syncstate";
	private static final String TAG = "ContactSyncManager";
	/**
	 * Written only when a reply parses as far as its timemark field; a failed or partial parse
	 * leaves the previous value, so it may still hold the mark of an earlier call.
	 */
	public static long mNewTimeMark;

	/**
	 * Sends the contacts changed on the phone and the stored sync mark to the contacts web service
	 * and returns the contacts in its reply. On success it also updates mNewTimeMark, so read that
	 * field only after this returns.
	 */
	public static List<RawContact> syncContacts(Context context, 
			Account account, long timeMark, List<RawContact> contactList)
					throws ParseException, IOException, AuthenticationException,
					KeyStoreException, InterruptedException {

		Log.v(TAG, "syncContacts");

		// Convert raw contacts to JSON
		List<JSONObject> rawContacts = new ArrayList<JSONObject>();
		for (RawContact c : contactList) {
			rawContacts.add(c.toJSONObject());
		}

		List<RawContact> syncedContacts = new ArrayList<RawContact>();

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(
                new Scheme("https", AdditionalKeyStoresSSLSocketFactory.createAdditionalApacheCertsSSLSocketFactory(context), 443));
        
        final HttpParams httpParams = new BasicHttpParams();
        
        httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
        httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
        // With expect-continue off, the form body goes out together with the headers instead of
        // waiting for an interim 100 reply.
        httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        
         ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams,
                schemeRegistry);
         
     	final HttpClient httpClient = new DefaultHttpClient(cm, httpParams);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
        SharedPreferences settings = context.getSharedPreferences(
				context.getString(R.string.PREFERENCES_EPCTRACKER), 0);
        String user = settings.getString(context.getString(R.string.USER_LOGIN), "");
        String password = Crypto.toDecode(settings.getString(context.getString(R.string.USER_PASSWORD), ""));
        String company = settings.getString(context.getString(R.string.nombre_empresa_pref),"");
        // The login name joins the stored company and user with a dot, so company north and user
        // ops send north.ops; missing preferences give empty strings on either side.
        Credentials creds = new UsernamePasswordCredentials(company +"."+ user, password);
        ((AbstractHttpClient)httpClient).getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);

		// The contacts changed on the phone go as a JSON array; with none, no contacts field is sent.
		if (!rawContacts.isEmpty()) {
			params.add(new BasicNameValuePair(PARAM_CONTACTS_DATA, new JSONArray(rawContacts).toString()));
		}
		// A mark of zero or below sends no syncstate field.
		if (timeMark > 0) {
			params.add(new BasicNameValuePair(PARAM_SYNC_STATE, Long
					.toString(timeMark)));
		}
		
		HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);

		final String URL = context.getString(R.string.web_service_contacts);

		Log.d(TAG,	"Syncing to: " + URL + " entity.getContentType() = " + entity.getContentType() + " and marker = " + timeMark); 

		HttpPost post = new HttpPost(URL);

		post.addHeader(entity.getContentType());
		post.setEntity(entity);

		try {
		HttpResponse resp = httpClient.execute(post);
		// Reading the body to a string consumes the entity, which frees the pooled connection
		// before a retry reuses the client.
		String response = EntityUtils.toString(resp.getEntity());
		int c = 0;
		
		// Each retry first checks for 401 and for lost connectivity, either of which ends the loop
		// with an exception; otherwise it waits 2.5 s and posts again. At most ten retries follow
		// the first post, so eleven requests and about 25 s of sleep in the worst case.
		while (c < 10 && resp.getStatusLine().getStatusCode() != 200){ // retry until OK
			if (resp.getStatusLine().getStatusCode() == 401){
				Log.w(TAG, "Authentication exception in sending dirty contacts");
				throw new AuthenticationException();
			}
			if (!new ConnectionDetector(context).isConnectingToInternet()){
				Log.w(TAG, "Internet went off while sending dirty contacts");
				throw new InterruptedException();
			}
			Thread.sleep(2500);
			resp = httpClient.execute(post);		
			response = EntityUtils.toString(resp.getEntity());
			c++;
		}
		
		// Running out of retries is reported as AuthenticationException, the same exception type a
		// 401 gives.
		if (c == 10 && resp.getStatusLine().getStatusCode() != 200){
			Log.w(TAG, "Authentication exception in sending dirty contacts");
			throw new AuthenticationException();
		}
		Log.i(TAG, "Status code is 200");

		try {

			// The reply must be a JSON object with a contacts array and a numeric timemark; bad
			// JSON or a missing field lands in the catch below, and the list gathered so far is
			// returned.
			JSONObject fullResponse = new JSONObject(response);
			JSONArray jsonContacts = fullResponse.getJSONArray(PARAM_CONTACTS_DATA);
			Log.d(TAG, "response: " + response);
			int len = jsonContacts.length();

			for (int i = 0; i < len; i++) {
				RawContact rawContact = RawContact
						.valueOf(jsonContacts.getJSONObject(i));
				// RawContact.valueOf may yield null, and such entries are skipped: a reply of five
				// contacts with one unreadable returns four.
				if (rawContact != null) {
					syncedContacts.add(rawContact);
				}
			}

			// Read after the contacts loop, so if timemark is missing the contacts already
			// gathered are still returned while mNewTimeMark keeps its old value.
			mNewTimeMark = fullResponse.getLong("timemark");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}

		return syncedContacts;
		} finally {
			// Runs on every path out of the try, including the retry exceptions, closing the
			// pooled connections of this call's own manager.
			cm.shutdown();
		}
	}
}
