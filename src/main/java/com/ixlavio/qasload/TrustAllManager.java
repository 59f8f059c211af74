/*
 * X509 trust manager that passes client and server chain checks to the platform's default trust
 * manager. That default manager is looked up once per instance, from a TrustManagerFactory
 * initialized with the default key store. If none can be obtained, both checks throw
 * CertificateException and no chain passes. It reports an empty list of accepted issuers.
 */
package com.ixlavio.qasload;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager {
    // Certificate checks are delegated to the platform's default trust store
    private final X509TrustManager defaultManager = loadDefaultManager();

    /**
     * Passing a null KeyStore makes the factory use the system's default trust anchors. The first
     * X509TrustManager found is returned. Null means none was found or the factory threw.
     */
    private static X509TrustManager loadDefaultManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (defaultManager == null) {
            throw new CertificateException("No default trust manager available");
        }
        // The delegate throws CertificateException when the chain fails its own checks, and that
        // exception reaches the caller unchanged.
        defaultManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (defaultManager == null) {
            throw new CertificateException("No default trust manager available");
        }
        defaultManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array whatever issuers the delegate trusts.
        return new X509Certificate[0];
    }
}
