/*
 * Checks that KeyStoreKeyManager picks aliases from the server.p12 test store by key type and
 * accepted issuers, and that only key entries give a private key.
 */
package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

import com.ibm.sslite.TestKeys;

class KeyStoreKeyManagerTest {

    @Test
    void aliasesFollowKeyTypeAndIssuers() throws Exception {
        KeyStore ks = TestKeys.load("server.p12");
        KeyStoreKeyManager km = new KeyStoreKeyManager(ks, TestKeys.PASSWORD);
        Principal ca = ((X509Certificate) ks.getCertificate("ca")).getSubjectX500Principal();
        assertEquals("server", km.chooseServerAlias("RSA", null, null));
        // DSA comes before RSA in the list, so the RSA entry "server" is still found after the
        // first type matches nothing.
        assertEquals("server", km.chooseClientAlias(new String[] {"DSA", "RSA"}, new Principal[] {ca}, null));
        assertNull(km.chooseServerAlias("DSA", null, null));
        // An issuer list that names no CA of the store gives null, not an empty array.
        assertNull(km.getClientAliases("RSA", new Principal[] {new X500Principal("CN=Nobody")}));
        assertEquals(2, km.getCertificateChain("server").length);
        assertNotNull(km.getPrivateKey("server"));
        assertNull(km.getPrivateKey("ca"), "a certificate entry has no key");
    }

    @Test
    void noAliasMeansNoChains() throws Exception {
        KeyStoreKeyManager km = new KeyStoreKeyManager(TestKeys.load("trust.p12"), TestKeys.PASSWORD);
        X509CredentialProvider p = new X509CredentialProvider(km, null, null);
        // With trust.p12 the provider finds no alias, so chooseAliasChains gives null for both
        // values of its last flag.
        assertNull(p.chooseAliasChains(null, 0, 0, 1, true));
        assertNull(p.chooseAliasChains(null, 0, 0, 1, false));
    }
}
