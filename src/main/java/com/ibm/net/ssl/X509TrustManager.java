package com.ibm.net.ssl;

import java.security.cert.X509Certificate;

/**
 * Trust manager of the legacy SSL API for X.509 certificates.
 */
public interface X509TrustManager extends TrustManager {
    /**
     * Each check answers with a boolean rather than throwing; the chain is passed whole.
     */
    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();
}
