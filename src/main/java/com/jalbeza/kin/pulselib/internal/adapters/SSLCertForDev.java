/*
 * Builds a TLS socket factory for a server with a self-signed certificate, using a single trust
 * manager that accepts any client or server certificate chain without checking it.
 */
package com.jalbeza.kin.pulselib.internal.adapters;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory for the development environment only, where the pulse server's certificate is
 * self-signed: it trusts every certificate.
 */
class SSLCertForDev {

    static SSLSocketFactory getInSecureSocketFactory() {
        TrustManager[] trustAll = {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom leave those to the provider's defaults, so
            // only the trust managers are replaced.
            sslContext.init(null, trustAll, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Any GeneralSecurityException from getInstance or init is rethrown unchecked, so
            // callers need no checked handling.
            throw new IllegalStateException("Cannot set up development SSL", e);
        }
    }
}
