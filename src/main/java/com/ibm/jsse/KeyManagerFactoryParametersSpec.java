package com.ibm.jsse;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;

/**
 * Parameters of KeyManagerFactoryImpl: a key store, its password and the
 * JCE provider that works with its keys.
 */
public class KeyManagerFactoryParametersSpec implements ManagerFactoryParameters {
    private KeyStore keyStore;
    private char[] password;
    private String jceProvider;

    public KeyManagerFactoryParametersSpec(KeyStore keyStore, char[] password, String jceProvider) {
        this.keyStore = keyStore;
        // Stores the caller's array itself. Clearing it later also clears what getKeyManagerPWD
        // returns.
        this.password = password;
        this.jceProvider = jceProvider;
    }

    public String getKeyManagerJCEProvider() {
        return jceProvider;
    }

    public KeyStore getKeyManagerKS() {
        return keyStore;
    }

    public char[] getKeyManagerPWD() {
        return password;
    }
}
