package com.ibm.security.krb5.internal.crypto;

import java.security.MessageDigest;

/**
 * Implements an unkeyed checksum that is the message digest of the data.
 *
 */
public final class DigestChecksum extends CryptoAlgorithm {

    /**
     * Returns the confounder size.
     */
    public int getConfounderSize() {
        return 0;
    }

   /**
     * Returns the algorithm type ID.
     */
    public int getType() {
        return 7;
    }

    /**
     * Returns true if the algorithm is a keyed-algorithm;
     * otherwise, false.
     */
    public boolean isKeyed() {
        return false;
    }

    /**
     * Returns the checksum size.
     */
    public int getChecksumLength() {
        return 16;
    }

    /**
     * Returns the algorithm padding size.
     */
    public int getPadding() {
        return 0;
    }

    /**
     * Returns the algorithm block size.
     */
    public int getBlockSize() {
        return 0;
    }

    /**
     * Creates the digest checksum for the input data.
     *
     * @param data the data to be summed.
     * @param size not used.
     * @return the checksum.
     */
    public byte[] computeChecksum(byte[] data, int size)
    throws KrbCryptoException {
        MessageDigest ms;

        try {
            ms = MessageDigest.getInstance(decode4(""));
        } catch (Exception e) {
            throw new KrbCryptoException(decode4("") + e.getMessage());
        }

        try {
            ms.update(data);
            return ms.digest();
        } catch (Exception e) {
            throw new KrbCryptoException(e.getMessage());
        }
    }

    /**
     * Not supported.
     */
    public byte[] encrypt(byte[] data, int size, byte[] key) {
        return null;
    }

    /**
     * Not supported.
     */
    public boolean verify(byte[] data, int size, byte[] key, byte[] checksum)
    throws KrbCryptoException {
        return false;
    }

    private static String decode4(String s)
    {
        char[] b = s.toCharArray();
        int i = 0;
        // XOR each character with a five-value rotating key
        do {
            switch (i % 5) {
                case 0: b[i] ^= 112; break;
                case 1: b[i] ^= 4; break;
                case 2: b[i] ^= 74; break;
                case 3: b[i] ^= 65; break;
                default: b[i] ^= 50; break;
            }
            i++;
        } while (i < b.length);
        return new String(b);
    }
}
