/*
 * Adapts a legacy key manager to the javax.net.ssl X509KeyManager interface. Every call goes
 * straight to the wrapped object. The socket argument is dropped because the legacy interface has
 * none.
 */
package com.ibm.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A legacy X509KeyManager seen as a javax.net.ssl one.
 */
public final class JavaxKeyManagerWrapper implements javax.net.ssl.X509KeyManager {
    private X509KeyManager wrapped;

    JavaxKeyManagerWrapper(X509KeyManager wrapped) {
        this.wrapped = wrapped;
    }

    public Object getWrapped() {
        return wrapped;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return wrapped.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        String alias = null;
        // The legacy call takes one key type, so the types are tried in order and the first
        // non-null alias stops the loop. A null or empty keyTypes gives null.
        for (int i = 0; alias == null && keyTypes != null && i < keyTypes.length; i++)
            alias = wrapped.chooseClientAlias(keyTypes[i], issuers);
        return alias;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return wrapped.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return wrapped.chooseServerAlias(keyType, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return wrapped.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return wrapped.getPrivateKey(alias);
    }
}
