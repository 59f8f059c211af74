/*
 * Trust manager that sends each X509 client or server chain check to the platform default manager,
 * which it looks up when the instance is created. The lookup initializes the default-algorithm
 * TrustManagerFactory with a null key store and keeps its first X509 manager. If the lookup fails,
 * the field stays null and both checks throw CertificateException. It lists no accepted issuers.
 */
package com.ixlavio.qasload;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllX509Manager implements X509TrustManager {
    // Certificate checks are delegated to the platform's default trust store
    private final X509TrustManager defaultManager = loadDefaultManager();

    /**
     * Returns null when the factory throws or yields no X509TrustManager. The check methods test
     * for that null before each use.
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
        defaultManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (defaultManager == null) {
            throw new CertificateException("No default trust manager available");
        }
        // A chain the default manager rejects raises CertificateException from this call, which
        // this class does not catch.
        defaultManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Always returns a new empty array, independent of the delegate's trusted issuers.
        return new X509Certificate[0];
    }
}
