/*
 * Abstract contract that a legacy key manager factory service implements. engineInit takes keys
 * from a KeyStore and its password, and engineGetKeyManagers returns the managers built from them.
 */
package com.ibm.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * Service provider interface of the legacy KeyManagerFactory.
 */
public abstract class KeyManagerFactorySpi {
    protected abstract void engineInit(KeyStore ks, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException;

    protected abstract KeyManager[] engineGetKeyManagers();
}
