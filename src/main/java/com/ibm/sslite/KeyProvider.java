/*
 * Wraps a loaded KeyStore as a credential slot. load records the store and password and registers
 * each certificate entry as an accepted issuer. The key lookups later read key entries from
 * keyStore with password, so load must run before them. chooseAliasChains builds one linked chain
 * per matching key entry, headed by a PrivateKeyOperation. verifyChain walks a peer chain against
 * the accepted issuers.
 */
package com.ibm.sslite;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * Credentials held in a java.security.KeyStore: its key entries are the
 * local chains, its certificate entries the trusted issuers.
 */
public class KeyProvider extends ProviderSlot {
    /** The JCE provider that signs and decrypts with the keys. */
    public String providerName;
    KeyStore keyStore;
    char[] password;

    public KeyProvider() {
    }

    public void load(KeyStore ks, char[] pw) throws KeyStoreException {
        keyStore = ks;
        password = pw;
        // An explicitly set providerName is kept; otherwise the store's own provider is used.
        if (providerName == null)
            providerName = ks.getProvider().getName();
        for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
            String alias = (String) e.nextElement();
            if (ks.isCertificateEntry(alias)) {
                try {
                    CryptoOperation op = new CryptoOperation(ks.getCertificate(alias).getEncoded(), alias);
                    addIssuer(op, alias);
                    // Flag 1 marks the issuer accepted, so it counts in isAccepted and in the
                    // encoded issuer list. An entry whose certificate fails to load or encode is
                    // skipped.
                    setIssuerFlags(op, 1);
                } catch (Exception ex) {
                }
            }
        }
    }

    /** True when a link of chain is, or was issued by, a trusted certificate. */
    public boolean isTrusted(CryptoOperation chain, boolean server) {
        // The walk ends at null or at a link whose next points to itself.
        for (CryptoOperation op = chain; op != null; op = op.next == op ? null : op.next)
            if (isAccepted(op))
                return true;
        return false;
    }

    public PrivateKey loadKey(String alias, int selection) {
        try {
            Key k = keyStore.getKey(alias, password);
            // Null when the alias is missing, holds a key that is not private, or the password
            // does not open it.
            return k instanceof PrivateKey ? (PrivateKey) k : null;
        } catch (Exception e) {
            return null;
        }
    }

    public CryptoOperation chooseAliasChain(int keyType, boolean acceptableIssuersKnown, boolean server) {
        CryptoOperation[] chains = chooseAliasChains(null, 0, 0, keyType, server);
        return chains == null ? null : chains[0];
    }

    public CryptoOperation[] chooseAliasChains(byte[] acceptableIssuers, int offset, int length, int keyType, boolean server) {
        java.util.Vector found = new java.util.Vector();
        try {
            for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                Certificate[] chain = keyStore.getCertificateChain(alias);
                PrivateKey key;
                // Only key entries with a chain and a loadable key of the right algorithm are
                // kept: keyType 1 needs RSA, any other value DSA. The remaining chain certificates
                // are appended in store order behind the key's certificate.
                if (!keyStore.isKeyEntry(alias) || chain == null || (key = loadKey(alias, 0)) == null
                        || !key.getAlgorithm().equals(keyType == 1 ? "RSA" : "DSA"))
                    continue;
                CryptoOperation head = new PrivateKeyOperation(chain[0].getEncoded(), alias, key);
                head.slot = this;
                head.alias = alias;
                for (int i = 1; i < chain.length; i++)
                    new CryptoOperation(chain[i].getEncoded(), alias).appendTo(head, false);
                found.addElement(head);
            }
        } catch (Exception e) {
        }
        return found.isEmpty() ? null : (CryptoOperation[]) found.toArray(new CryptoOperation[0]);
    }

    public boolean verifyChain(CryptoOperation chain, boolean cliChain) {
        return isTrusted(chain, cliChain);
    }
}
