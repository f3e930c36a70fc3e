/*
 * Implements the null encryption type. Every size is zero except the block size of 1. Encrypting
 * returns a copy of the input, and decrypting leaves the input as it is.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * Encryption type 0 (null): the data is passed through unchanged.
 */
public final class NullCipher extends CipherBase {

    public int getKeySize() {
        return 0;
    }

    public int getBlockSize() {
        // A block size of 1 divides every length, so no input needs padding.
        return 1;
    }

    public int getHeaderLength() {
        return 0;
    }

    public int getIvLength() {
        return 0;
    }

    public int getTrailerLength() {
        return 0;
    }

    public int getMacLength() {
        return 0;
    }

    public int getSeedLength() {
        return 0;
    }

    public int getConfounderLength() {
        return 0;
    }

    public byte[] encrypt(byte[] data, byte[] key) {
        return data.clone();
    }

    public byte[] encryptWithIv(byte[] data, byte[] key, byte[] iv) {
        return data.clone();
    }

    public void decrypt(byte[] data, byte[] key) {
    }

    public void decryptWithIv(byte[] data, byte[] key, byte[] iv) {
    }

    public byte[] digest(byte[] data, int length) {
        // There is no checksum, so the digest is empty whatever the input.
        return new byte[0];
    }

    public void decryptWithUsage(byte[] data, byte[] key, int usage) {
    }

    public byte[] encryptWithUsage(byte[] data, byte[] key, int usage) {
        return data.clone();
    }

    /**
     * With no header or trailer to strip, the same array is returned rather than a copy.
     */
    public byte[] extractData(byte[] data) {
        return data;
    }
}
