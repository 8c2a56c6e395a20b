/*
 * Builds TLS socket factories that trust a certificate read from a raw resource.
 * createAdditionalApacheCertsSSLSocketFactory puts that certificate in an in-memory KeyStore and
 * wraps it in this Apache-style factory. The factory's sslContext uses
 * AdditionalKeyStoresTrustManager: client chains are checked only by the platform default trust
 * manager, while a server chain passes if the default or any added store accepts it.
 * createAdditionalCertsSSLSocketFactory instead returns a javax factory whose context trusts only
 * the bundled certificate. Both builders return null when setup fails.
 */
package com.lanlenix.epctrackerapp.utils;

import android.content.Context;

import com.lanlenix.epctrackerapp.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class AdditionalKeyStoresSSLSocketFactory extends SSLSocketFactory {

    /**
     * Field initializers run after super(...) returns, so this context exists before the
     * constructor body initializes it.
     */
    protected SSLContext sslContext = SSLContext.getInstance("TLS");

    public AdditionalKeyStoresSSLSocketFactory(KeyStore keyStore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        // The parent receives no stores at all. Both createSocket overrides go through sslContext
        // instead, so the parent's own TLS setup is never used for sockets.
        super(null, null, null, null, null, null);
        TrustManager tm = new AdditionalKeyStoresTrustManager(keyStore);
        // Null key managers mean no client certificate is presented; a null SecureRandom lets the
        // provider pick its default source.
        sslContext.init(null, new TrustManager[] { tm }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, for example one opened through a proxy.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
                autoClose);
        // The inherited hostname verifier checks the host against the new socket. A mismatch
        // throws IOException, so the socket is never returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the same context; the caller connects it later.
        return sslContext.getSocketFactory().createSocket();
    }

    public static class AdditionalKeyStoresTrustManager implements X509TrustManager {

        // Trust managers: the default one first, then those of the additional key stores
        protected ArrayList<X509TrustManager> x509TrustManagers = new ArrayList<X509TrustManager>();


        /**
         * Trust managers are stored in a fixed order: index 0 comes from the platform store (init
         * with a null KeyStore), followed by one per additional store in argument order. Any
         * factory failure becomes a RuntimeException.
         */
        protected AdditionalKeyStoresTrustManager(KeyStore... additionalkeyStores) {
            final ArrayList<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();

            try {
                // The default Trustmanager with default keystore
                final TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                original.init((KeyStore) null);
                factories.add(original);

                for( KeyStore keyStore : additionalkeyStores ) {
                    final TrustManagerFactory additionalCerts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    additionalCerts.init(keyStore);
                    factories.add(additionalCerts);
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            /*
             * Iterate over the returned trustmanagers, and hold on
             * to any that are X509TrustManagers
             */
            for (TrustManagerFactory tmf : factories)
                for( TrustManager tm : tmf.getTrustManagers() )
                    if (tm instanceof X509TrustManager)
                        x509TrustManagers.add( (X509TrustManager)tm );


            // This check guarantees that get(0) in checkClientTrusted always finds an element.
            if( x509TrustManagers.size()==0 )
                throw new RuntimeException("Couldn't find any X509TrustManagers");

        }


        /*
        * Delegate to the default trust manager.
        */
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client chains are validated only against the platform default; the added stores are
            // ignored here.
            final X509TrustManager defaultX509TrustManager = x509TrustManagers.get(0);
            defaultX509TrustManager.checkClientTrusted(chain, authType);
        }

        /*
         * Loop over the trustmanagers until we find one that accepts our server
         */
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The first manager that accepts the chain ends the check, and the platform default is
            // tried first. Each rejection is discarded, and a chain rejected by every manager gets
            // a CertificateException with no detail.
            for( X509TrustManager tm : x509TrustManagers ) {
                try {
                    tm.checkServerTrusted(chain,authType);
                    return;
                } catch( CertificateException e ) {
                    // ignore
                }
            }
            throw new CertificateException();
        }

        public X509Certificate[] getAcceptedIssuers() {
            // Merges the issuers of every manager. An issuer present in several stores appears
            // more than once.
            final ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
            for( X509TrustManager tm : x509TrustManagers )
                list.addAll(Arrays.asList(tm.getAcceptedIssuers()));
            return list.toArray( new X509Certificate[list.size()] );
        }
    }

    public static javax.net.ssl.SSLSocketFactory createAdditionalCertsSSLSocketFactory(Context context) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(context.getResources().openRawResource(R.raw.sectigochain));
            Certificate ca;
            try {
                // generateCertificate parses a single certificate from the stream. The finally
                // block closes the stream even if parsing throws.
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty store, which must happen before
            // setCertificateEntry can be called.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // Unlike the Apache variant, this trusts only the bundled certificate, not the
            // platform store.
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context1 = SSLContext.getInstance("TLS");
            context1.init(null, tmf.getTrustManagers(), null);

            return context1.getSocketFactory();

        } catch (CertificateException | NoSuchAlgorithmException | KeyManagementException | IOException | KeyStoreException e) {
            // Every listed failure is only printed, and null is returned, so callers must check
            // for null.
            e.printStackTrace();
            return null;
        }

    }

    /**
     * KeyStoreException and IOException reach the caller. The other checked failures are printed
     * and turned into null.
     */
    public static SSLSocketFactory createAdditionalApacheCertsSSLSocketFactory(Context context) throws KeyStoreException, IOException {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(context.getResources().openRawResource(R.raw.sectigochain));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            return new AdditionalKeyStoresSSLSocketFactory(keyStore);
        } catch (CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException e) {

            e.printStackTrace();
            return null;

        }

    }

}
