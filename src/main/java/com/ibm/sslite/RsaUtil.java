package com.ibm.sslite;

import java.io.FileInputStream;
import java.security.PrivateKey;

import javax.crypto.Cipher;

/**
 * RSA key material read from a key store file, and the RSA operations on
 * the keys of a CryptoOperation.
 */
public class RsaUtil extends KeyProvider {
    private String fileName;

    /** DigestInfo prefixes (RFC 8017) of MD5 and SHA-1 hashes. */
    private static final byte[] MD5_PREFIX = {0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48,
            (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10};
    private static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02,
            0x1a, 0x05, 0x00, 0x04, 0x14};

    public RsaUtil(String fileName) {
        this.fileName = fileName;
    }

    /** Loads the key store file, which takes no password. */
    public void load() throws java.io.IOException {
        // Closed whether or not loading succeeds.
        FileInputStream in = new FileInputStream(fileName);
        try {
            EncryptedKeyMaterial.loadStore(this, in, null);
        } finally {
            in.close();
        }
    }

    static PrivateKey keyOf(CryptoOperation op) {
        // Key sources in order: the key of a PrivateKeyOperation, keyData as a PKCS#8 RSA key,
        // then the slot's key store.
        PrivateKey key = op instanceof PrivateKeyOperation ? ((PrivateKeyOperation) op).privateKey : null;
        try {
            // keyData that does not decode as RSA falls through to the slot.
            if (key == null && op.keyData != null)
                key = java.security.KeyFactory.getInstance("RSA").generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(op.keyData));
        } catch (Exception e) {
        }
        if (key == null && op.slot instanceof KeyProvider)
            key = ((KeyProvider) op.slot).loadKey(op.alias, op.slot.selectKey(op, true));
        if (key == null)
            throw new CryptoException(1);
        return key;
    }

    /**
     * PKCS#1 signature over len bytes of hash with op's key: algId 0x8003
     * marks an MD5 hash, 0x8004 SHA-1, 0x8008 the SSL MD5+SHA-1 pair.
     */
    static byte[] sign(byte[] hash, int off, int len, CryptoOperation op, int algId) throws Exception {
        // Any other algId, 0x8008 included, signs the hash bytes bare with no prefix.
        byte[] prefix = algId == 0x8003 ? MD5_PREFIX : algId == 0x8004 ? SHA1_PREFIX : new byte[0];
        byte[] block = new byte[prefix.length + len];
        System.arraycopy(prefix, 0, block, 0, prefix.length);
        System.arraycopy(hash, off, block, prefix.length, len);
        // With the private key, PKCS1Padding encryption gives a PKCS#1 v1.5 signature over the
        // block as built. The result is as long as the modulus.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, keyOf(op));
        return c.doFinal(block);
    }

    static byte[] exportKey(CryptoOperation op) {
        // In the key's own encoding format. A key that cannot be exported may give null.
        return keyOf(op).getEncoded();
    }
}
