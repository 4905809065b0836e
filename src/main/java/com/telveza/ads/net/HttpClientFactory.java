/*
 * Builds, once per process, two Apache HTTP clients whose HTTPS trust store is a BKS keystore: one
 * from ads_keystore.bks and one from keystore.bks. Both keystores come through ResourceLoader,
 * which can block the calling thread while it downloads a missing file. getInstance uses
 * double-checked locking, so only the first caller's context is used and later callers get the
 * same clients. createClient registers https on port 443 with the loaded store and plain http on
 * port 80, and sets timeouts and a per-route connection limit. It returns null if any step throws.
 */
package com.telveza.ads.net;

import android.content.Context;
import android.util.Log;

import com.telveza.ads.util.DebugLog;
import com.telveza.ads.util.StreamUtils;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpVersion;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientFactory {


    /**
     * Volatile so that a thread which sees a non-null instance also sees its fully built fields.
     */
    private static volatile HttpClientFactory instance;

    public final DefaultHttpClient defaultClient;
    public final DefaultHttpClient keystoreClient;


    private HttpClientFactory(Context context) {
        // defaultClient passes forced false, so a missing keystore is fetched from the host
        // AdServerChooser picks. keystoreClient passes true, so its keystore comes from the fixed
        // mirror URL.
        defaultClient = createClient(new ResourceLoader().openStream(context, "ads_keystore.bks", false));
        keystoreClient = createClient(new ResourceLoader().openStream(context, "keystore.bks", true));
    }

    public static HttpClientFactory getInstance(Context context) {
        if (instance == null) {
            synchronized (HttpClientFactory.class) {
                if (instance == null) {
                    instance = new HttpClientFactory(context);
                }
            }
        }
        return instance;
    }

    private DefaultHttpClient createClient(InputStream stream) {

        try {

            X509HostnameVerifier hostnameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

            HttpParams params = new BasicHttpParams();

            SchemeRegistry schemeRegistry = new SchemeRegistry();

            // SSL

            KeyStore trustStore = KeyStore.getInstance("BKS");

            try {

                // A null stream initialises an empty store under the KeyStore API. A load failure
                // is only logged, and the stream is closed either way.
                trustStore.load(stream, "KEYSTORE_PASSWORD".toCharArray());

            } catch (Exception e) {
                Log.e("HttpsClient", Log.getStackTraceString(e));
                DebugLog.info("HttpsClient", "Exception on loading BKS key");

            } finally {
                StreamUtils.closeQuietly(stream);
            }

            org.apache.http.conn.ssl.SSLSocketFactory sf = new org.apache.http.conn.ssl.SSLSocketFactory(trustStore);
            sf.setHostnameVerifier(hostnameVerifier);


            schemeRegistry.register(new Scheme("https", sf, 443));
            // This sets a static default, so every later HttpsURLConnection in the process that
            // sets no verifier of its own uses the browser-compatible one.
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);


            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, org.apache.http.protocol.HTTP.UTF_8);

            // non-https

            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);   // just max time allowed to connect
            HttpConnectionParams.setSoTimeout(params, 60 * 1000);           // socket timeout
            // Stale checking tests a pooled connection before reusing it, adding a small delay but
            // avoiding sends on a connection the server has closed.
            HttpConnectionParams.setStaleCheckingEnabled(params, true);


            // Multiple connections settings

            params.setParameter(ClientPNames.HANDLE_REDIRECTS, true);
            // Allows 20 pooled connections to each route.
            ConnManagerParams.setMaxConnectionsPerRoute(params, new MaxConnPerRoute(this));
            // Longest wait, 60 seconds, for a free pooled connection when all are in use.
            ConnManagerParams.setTimeout(params, 60 * 1000);

            return new DefaultHttpClient(cm, params);

        } catch (Exception e) {
            Log.e("HttpsClient", Log.getStackTraceString(e));
        }
        return null;


    }

}
