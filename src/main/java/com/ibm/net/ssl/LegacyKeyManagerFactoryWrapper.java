/*
 * Serves the legacy key manager factory contract by delegating to a javax.net.ssl
 * KeyManagerFactory from a given provider. Each X.509 manager that factory returns is wrapped in a
 * LegacyKeyManagerWrapper.
 */
package com.ibm.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.util.Vector;

/**
 * Legacy KeyManagerFactory service over a provider's javax.net.ssl one.
 */
final class LegacyKeyManagerFactoryWrapper extends KeyManagerFactorySpi {
    private javax.net.ssl.KeyManagerFactory factory;

    LegacyKeyManagerFactoryWrapper(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException if the provider has no factory for the algorithm, so an
        // unknown name fails at construction.
        factory = javax.net.ssl.KeyManagerFactory.getInstance(algorithm, provider);
    }

    protected void engineInit(KeyStore ks, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        factory.init(ks, password);
    }

    protected KeyManager[] engineGetKeyManagers() {
        javax.net.ssl.KeyManager[] km = factory.getKeyManagers();
        Vector keys = new Vector();
        // Managers that are not X509KeyManager are dropped. If none are left, the result is an
        // empty array, not null.
        for (int i = 0; i < km.length; i++)
            if (km[i] instanceof javax.net.ssl.X509KeyManager)
                keys.addElement(new LegacyKeyManagerWrapper((javax.net.ssl.X509KeyManager) km[i]));
        return (KeyManager[]) keys.toArray(new KeyManager[0]);
    }
}
