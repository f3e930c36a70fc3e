/*
 * Serves the legacy SSLContext contract over a javax.net.ssl SSLContext from a given provider.
 * Initialization converts legacy key and trust managers into javax ones through
 * JavaxKeyManagerWrapper and JavaxTrustManagerWrapper. The socket factories come straight from the
 * initialized javax context.
 */
package com.ibm.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Vector;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Legacy SSLContext service over a provider's javax.net.ssl SSLContext.
 */
final class LegacySSLContextWrapper extends SSLContextSpi {
    private javax.net.ssl.SSLContext context;

    LegacySSLContextWrapper(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        context = javax.net.ssl.SSLContext.getInstance(algorithm, provider);
    }

    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
        Vector keys = new Vector(), trusts = new Vector();
        // Only X509KeyManager and X509TrustManager entries are carried over; other entries are
        // skipped without error.
        for (int i = 0; km != null && i < km.length; i++)
            if (km[i] instanceof X509KeyManager)
                keys.addElement(new JavaxKeyManagerWrapper((X509KeyManager) km[i]));
        for (int i = 0; tm != null && i < tm.length; i++)
            if (tm[i] instanceof X509TrustManager)
                trusts.addElement(new JavaxTrustManagerWrapper((X509TrustManager) tm[i]));
        // A null input array stays null, but a non-null array with nothing convertible becomes an
        // empty array. The javax context therefore sees whether the caller gave managers at all.
        context.init(km == null ? null : (javax.net.ssl.KeyManager[]) keys.toArray(new javax.net.ssl.KeyManager[0]),
                tm == null ? null : (javax.net.ssl.TrustManager[]) trusts.toArray(new javax.net.ssl.TrustManager[0]), random);
    }

    /** Key material by file type and name has no counterpart in the javax.net.ssl API. */
    protected void engineInit(String serverCertType, String algorithm, String seed) throws KeyManagementException {
        // This form always throws, with the server certificate type as the message, so only the
        // manager-array form can initialize the context.
        throw new KeyManagementException(serverCertType);
    }

    protected SSLSocketFactory engineGetSocketFactory() {
        return context.getSocketFactory();
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return context.getServerSocketFactory();
    }
}
