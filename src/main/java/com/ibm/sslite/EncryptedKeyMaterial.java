/*
 * Reads a key store from a byte array and hands the loaded store, with the same password, to a
 * KeyProvider. loadStore is also used by the file-based and password-less loaders.
 */
package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * Key material given as the bytes of a password protected key store.
 */
public class EncryptedKeyMaterial extends KeyProvider {

    public void load(byte[] data, String password) throws IOException {
        loadStore(this, new ByteArrayInputStream(data), password);
    }

    static void loadStore(KeyProvider target, InputStream in, String password) throws IOException {
        char[] pw = password == null ? null : password.toCharArray();
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(in, pw);
            target.load(ks, pw);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Any failure that is not an IOException, such as an unknown store type or a bad
            // certificate, becomes CryptoException with code 1. IOException, which KeyStore.load
            // also throws for a wrong password, passes through unchanged.
            throw new CryptoException(1);
        }
    }
}
