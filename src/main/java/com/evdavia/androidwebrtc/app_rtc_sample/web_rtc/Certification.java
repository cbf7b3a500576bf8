/*
 * Swaps the default socket factory of HttpsURLConnection for one that trusts only the raw server
 * certificate. The certificate goes into an empty keystore, and a trust manager factory of the
 * platform's default algorithm wraps that store. A TLS context built from its managers then
 * becomes the default for connections created afterwards. If any step throws, the old default
 * stays, because it is replaced last.
 */
package com.evdavia.androidwebrtc.app_rtc_sample.web_rtc;

import android.content.Context;

import com.evdavia.androidwebrtc.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Certification {

    /** Trusts the call server's certificate (res/raw/server) in every HTTPS connection. */
    public static void setCertificates(Context context) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // A null stream initialises an empty keystore, which must happen before any entry is set.
        keyStore.load(null, null);
        try (InputStream in = context.getResources().openRawResource(R.raw.server)) {
            keyStore.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }
}
