/*
 * Picks certificate chains and private keys out of one KeyStore for either side of a handshake.
 * The choose and alias-list methods all go through one filter, which keeps key entries whose leaf
 * key algorithm matches the requested type and whose chain has a wanted issuer. Chains and keys
 * are read from the store on each call. The constructor also loads the same store and password
 * into a KeyProvider under the given JCE provider name.
 */
package com.ibm.jsse;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.X509KeyManager;

import com.ibm.sslite.KeyProvider;

/**
 * Key manager over the key entries of a KeyStore; keyProvider holds the same
 * store as the engine's credential source.
 */
final class KeyStoreKeyManager implements X509KeyManager {
    KeyProvider keyProvider;
    private KeyStore ks;
    private char[] password;

    KeyStoreKeyManager(KeyStore ks, char[] password) throws KeyStoreException {
        this(ks, password, null);
    }

    KeyStoreKeyManager(KeyStore ks, char[] password, String jceProvider) throws KeyStoreException {
        this.ks = ks;
        this.password = password;
        keyProvider = new KeyProvider();
        keyProvider.providerName = jceProvider;
        keyProvider.load(ks, password);
    }

    /** Aliases of the key entries of keyType whose chain holds one of the issuers (any with none given). */
    private String[] aliases(String keyType, Principal[] issuers) {
        Vector found = new Vector();
        try {
            for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                X509Certificate[] chain = getCertificateChain(alias);
                // The first certificate is the entry's own, and keyType is compared with its key
                // algorithm name, such as "RSA".
                if (!ks.isKeyEntry(alias) || chain == null || !chain[0].getPublicKey().getAlgorithm().equals(keyType))
                    continue;
                // An empty or null issuer list lets any chain pass. Otherwise some certificate in
                // the chain must name a listed issuer: with issuers {CA1}, the chain [leaf issued
                // by CA2, CA2 issued by CA1] passes on its second element.
                boolean ok = issuers == null || issuers.length == 0;
                for (int i = 0; !ok && i < chain.length; i++)
                    ok = Arrays.asList(issuers).contains(chain[i].getIssuerX500Principal());
                if (ok)
                    found.addElement(alias);
            }
        } catch (KeyStoreException e) {
        }
        // A store error ends the scan but keeps the aliases already found. No match gives null,
        // not an empty array.
        return found.isEmpty() ? null : (String[]) found.toArray(new String[0]);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return aliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        for (int i = 0; keyTypes != null && i < keyTypes.length; i++) {
            // Key types are tried in the caller's order. The first type with any match wins, and
            // its first alias in store order is taken.
            String[] a = aliases(keyTypes[i], issuers);
            if (a != null)
                return a[0];
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return aliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        String[] a = aliases(keyType, issuers);
        return a == null ? null : a[0];
    }

    public X509Certificate[] getCertificateChain(String alias) {
        try {
            Certificate[] chain = ks.getCertificateChain(alias);
            if (chain == null)
                return null;
            X509Certificate[] result = new X509Certificate[chain.length];
            // If any element is not an X509Certificate, arraycopy throws ArrayStoreException. That
            // exception, like a store error, is caught and gives null.
            System.arraycopy(chain, 0, result, 0, chain.length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public PrivateKey getPrivateKey(String alias) {
        try {
            Key key = ks.getKey(alias, password);
            // A key that cannot be recovered with the store password, or a non-private key, gives
            // null instead of an exception.
            return key instanceof PrivateKey ? (PrivateKey) key : null;
        } catch (Exception e) {
            return null;
        }
    }
}
