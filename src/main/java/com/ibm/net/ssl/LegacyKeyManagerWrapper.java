/*
 * Adapts a javax.net.ssl key manager to the legacy X509KeyManager interface. Lookups pass through
 * unchanged, and the two choose methods fill in the arguments the javax form needs.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A javax.net.ssl X509KeyManager seen as a legacy one.
 */
public final class LegacyKeyManagerWrapper implements X509KeyManager {
    private javax.net.ssl.X509KeyManager wrapped;

    LegacyKeyManagerWrapper(javax.net.ssl.X509KeyManager wrapped) {
        this.wrapped = wrapped;
    }

    public Object getWrapped() {
        return wrapped;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return wrapped.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String keyType, Principal[] issuers) {
        // The single key type becomes a one-element array. The socket is null because the legacy
        // call has none to give.
        return wrapped.chooseClientAlias(new String[] {keyType}, issuers, null);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return wrapped.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers) {
        // The socket is null here for the same reason.
        return wrapped.chooseServerAlias(keyType, issuers, null);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return wrapped.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return wrapped.getPrivateKey(alias);
    }
}
