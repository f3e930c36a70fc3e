package com.ibm.net.ssl;

import java.security.cert.X509Certificate;

/**
 * A javax.net.ssl X509TrustManager seen as a legacy one; the key algorithm
 * of the chain's first certificate stands for the authentication type.
 */
public final class LegacyTrustManagerWrapper implements X509TrustManager {
    private javax.net.ssl.X509TrustManager wrapped;

    LegacyTrustManagerWrapper(javax.net.ssl.X509TrustManager wrapped) {
        this.wrapped = wrapped;
    }

    public Object getWrapped() {
        return wrapped;
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
        try {
            // The leaf key algorithm stands in for authType. A null or empty chain throws here and
            // is reported as untrusted.
            wrapped.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
        // Any exception, including one from a null or empty chain, means not trusted.
        try {
            wrapped.checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return wrapped.getAcceptedIssuers();
    }
}
