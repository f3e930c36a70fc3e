/*
 * Serves the legacy trust manager factory contract by delegating to a javax.net.ssl
 * TrustManagerFactory from a given provider. Each X.509 trust manager it returns is wrapped in a
 * LegacyTrustManagerWrapper.
 */
package com.ibm.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Vector;

/**
 * Legacy TrustManagerFactory service over a provider's javax.net.ssl one.
 */
final class LegacyTrustManagerFactoryWrapper extends TrustManagerFactorySpi {
    private javax.net.ssl.TrustManagerFactory factory;

    LegacyTrustManagerFactoryWrapper(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        factory = javax.net.ssl.TrustManagerFactory.getInstance(algorithm, provider);
    }

    protected void engineInit(KeyStore ks) throws KeyStoreException {
        // The key store, null included, is handed to the javax factory as is.
        factory.init(ks);
    }

    protected TrustManager[] engineGetTrustManagers() {
        javax.net.ssl.TrustManager[] tm = factory.getTrustManagers();
        Vector trusts = new Vector();
        // Trust managers that are not X.509 are dropped; if none are left, the result is an empty
        // array.
        for (int i = 0; i < tm.length; i++)
            if (tm[i] instanceof javax.net.ssl.X509TrustManager)
                trusts.addElement(new LegacyTrustManagerWrapper((javax.net.ssl.X509TrustManager) tm[i]));
        return (TrustManager[]) trusts.toArray(new TrustManager[0]);
    }
}
