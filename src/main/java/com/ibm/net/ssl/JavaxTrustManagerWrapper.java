/*
 * Adapts a legacy trust manager to javax.net.ssl by turning its boolean verdicts into exceptions.
 * authType is not passed on, because the legacy checks take only the chain.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A legacy X509TrustManager seen as a javax.net.ssl one.
 */
public final class JavaxTrustManagerWrapper implements javax.net.ssl.X509TrustManager {
    private X509TrustManager wrapped;

    JavaxTrustManagerWrapper(X509TrustManager wrapped) {
        this.wrapped = wrapped;
    }

    public Object getWrapped() {
        return wrapped;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A false verdict becomes a CertificateException with no message, which is how javax
        // rejects a chain.
        if (!wrapped.isClientTrusted(chain))
            throw new CertificateException();
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!wrapped.isServerTrusted(chain))
            throw new CertificateException();
    }

    public X509Certificate[] getAcceptedIssuers() {
        return wrapped.getAcceptedIssuers();
    }
}
