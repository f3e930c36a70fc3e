/*
 * Abstract contract for a legacy SSLContext service. One of the two engineInit forms sets it up,
 * either from manager arrays or from certificate type, algorithm and seed names. The factory
 * getters then supply client and server sockets.
 */
package com.ibm.net.ssl;

import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Service provider interface of the legacy SSLContext.
 */
public abstract class SSLContextSpi {
    protected abstract void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random)
            throws KeyManagementException;

    protected abstract void engineInit(String serverCertType, String algorithm, String seed)
            throws KeyManagementException;

    protected abstract SSLSocketFactory engineGetSocketFactory();

    protected abstract SSLServerSocketFactory engineGetServerSocketFactory();
}
