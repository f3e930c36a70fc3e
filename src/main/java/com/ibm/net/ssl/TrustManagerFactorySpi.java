package com.ibm.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Service provider interface of the legacy TrustManagerFactory.
 */
public abstract class TrustManagerFactorySpi {
    /**
     * Takes trust material from the given key store; a failure surfaces as KeyStoreException.
     */
    protected abstract void engineInit(KeyStore ks) throws KeyStoreException;

    protected abstract TrustManager[] engineGetTrustManagers();
}
