/*
 * Supplies the fixed sizes and digest routine that the inherited CBC encrypt and decrypt path of
 * ChecksumCipherBase calls: an 8-byte confounder, a 16-byte checksum and type id 3. computeDigest
 * looks up a MessageDigest by a name decoded through xorString, feeds it the buffer and returns
 * the digest, and any lookup or hashing failure is rethrown as a KrbCryptoException.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.MessageDigest;

/**
 * Checksum cipher with type id 3 and a 16 byte message digest.
 *
 *
 */

public final class Md5Checksum extends ChecksumCipherBase {

    public int getTypeId() {
        return 3;
    }

    public int getPadLength() {
        return 0;
    }

    public int getConfounderLength() {
        return 8;
    }

    public int getSeedLength() {
        return 7;
    }

    public int getChecksumLength() {
        return 16;
    }

    /**
     * A new MessageDigest is obtained on every call, so no digest state is carried between calls
     * or shared between threads.
     */
    public byte[] computeDigest(byte[] rawData, int count)
            throws KrbCryptoException {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(xorString(""));
        } catch (Exception e) {
            throw new KrbCryptoException(xorString("") + e.getMessage());
        }
        try {
            md.update(rawData);
            return md.digest();
        } catch (Exception e) {
            throw new KrbCryptoException(e.getMessage());
        }
    }

    /**
     * Applies a repeating five-character XOR in which character i is combined with the key
     * character chosen by i % 5, so index 7 uses the third key character.
     */
    private static String xorString(String src) {
        char[] in = src.toCharArray();
        int xorModArr = 5;
        int len = in.length;

        // The first character is always processed
        int i = 0;
        do {
            switch (i % xorModArr) {
                case 0:
                    in[i] ^= 'Q';
                    break;
                case 1:
                    in[i] ^= 'V';
                    break;
                case 2:
                    in[i] ^= 'l';
                    break;
                case 3:
                    in[i] ^= '}';
                    break;
                default:
                    in[i] ^= '#';
            }
            i++;
        } while (i < len);
        return new String(in);
    }
}
