package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class KeyProviderTest {

    private static CryptoOperation op(KeyStore ks, String alias) throws Exception {
        return new CryptoOperation(ks.getCertificate(alias).getEncoded(), alias);
    }

    @Test
    void localChainComesFromTheKeyEntryOfTheRequestedKeyType() throws Exception {
        KeyProvider p = new KeyProvider();
        p.load(TestKeys.load("server.p12"), TestKeys.PASSWORD);
        CryptoOperation chain = p.chooseAliasChain(1, false, true);
        assertTrue(chain instanceof PrivateKeyOperation);
        assertEquals("server", chain.alias);
        assertEquals(CryptoService.TYPE_RSA, chain.type);
        assertArrayEquals(TestKeys.load("trust.p12").getCertificate("ca").getEncoded(), chain.getNext().getEncoded());
        assertNotNull(RsaUtil.keyOf(chain));
        assertNull(p.chooseAliasChain(0, false, true), "no DSA key entry");
    }

    @Test
    void chainIsTrustedOnlyThroughACertificateEntry() throws Exception {
        KeyProvider trust = new KeyProvider();
        trust.load(TestKeys.load("trust.p12"), TestKeys.PASSWORD);
        KeyStore server = TestKeys.load("server.p12");
        assertTrue(trust.verifyChain(op(server, "server"), true), "leaf issued by the trusted CA");
        assertFalse(trust.verifyChain(op(TestKeys.load("other.p12"), "other"), true));

        KeyStore other = TestKeys.load("other.p12");
        KeyProvider none = new KeyProvider();
        none.load(other, TestKeys.PASSWORD);
        assertFalse(none.verifyChain(op(other, "other"), true), "key entries are not trust anchors");
    }

    @Test
    void acceptedIssuersAreListedAsLengthPrefixedNames() throws Exception {
        KeyProvider trust = new KeyProvider();
        trust.load(TestKeys.load("trust.p12"), TestKeys.PASSWORD);
        byte[] dn = ((X509Certificate) TestKeys.load("trust.p12").getCertificate("ca")).getSubjectX500Principal().getEncoded();
        byte[] list = trust.getAcceptedIssuersEncoded();
        assertEquals(dn.length + 2, list.length);
        assertEquals(dn.length, CipherState.getShort(list, 0));
    }

    @Test
    void linksJoinOnlyTheirIssuerAndCheckItsSignature() throws Exception {
        KeyStore server = TestKeys.load("server.p12");
        CryptoOperation leaf = op(server, "server");
        CryptoOperation other = op(TestKeys.load("other.p12"), "other");
        assertFalse(other.appendTo(leaf, true));
        assertNull(leaf.getNext());
        assertTrue(new CryptoOperation(server.getCertificateChain("server")[1].getEncoded(), null).appendTo(leaf, true));
        leaf.perform(true);
        assertFalse(leaf.hasError());

        leaf.next = other;
        leaf.perform(true);
        assertTrue(leaf.hasError(), "signature does not check with the next link's key");
        assertThrows(CryptoException.class, () -> new CryptoOperation(new byte[] {1, 2}, null).perform(true));
    }
}
