package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;

import java.util.Arrays;

/**
 * Implements a keyed checksum type computed under a key derived from
 * the base key and the key usage number.
 *
*/

public final class Rc4HmacCipher extends CryptoAlgorithm {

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
        return 12;
    }

    /**
     * Returns true if the algorithm is a keyed-algorithm;
     * otherwise, false.
     */
    public boolean isKeyed() {
        return true;
    }

    /**
     * Returns the checksum size.
     */
    public int getChecksumLength() {
        return 20;
    }

    /**
     * Returns the padding length size.
     */
    public int getPadding() {
        return 16;
    }

    /**
     * Returns the block size for the algorithm.
     */
    public int getBlockSize() {
        return 24;
    }

    /**
     * Not supported.
     *
     * @exception KrbCryptoException, not supported.
     */
    public final byte[] computeChecksum(byte[] data, int size)
    throws KrbCryptoException {
        throw new KrbCryptoException(decode3(""));
    }

   /**
     * Not supported.
     *
     * @exception KrbCryptoException, not supported.
     */
    public final byte[] encrypt(byte[] data, int size, byte[] key)
    throws KrbCryptoException {
            throw new KrbCryptoException(decode3(""));
    }

    /**
     * Computes the derived checksum.
     * @exception KrbCryptoException if the checksum cound not be
     * computed.
     */
    public final byte[] deriveChecksum(byte[] data, int size, byte[] baseKey,
        int keyUsage) throws KrbCryptoException {

        if (data == null) {
            throw new IllegalArgumentException(decode3(""));
        }
        if (data.length < size) {
            throw new IllegalArgumentException(decode3("")
                + data.length + decode3("") + size);
        }
        if (baseKey == null) {
            throw new IllegalArgumentException(decode3(""));
        }

        if (debug) {
            debugPrint(decode3("") + keyUsage);
            dumpHex(data);
        }

        try {
            byte[] kc;

            // key usage number followed by the constant 0x99
            kc = new byte[5];
            Des3CbcHmacSha1.writeIntBigEndian(keyUsage, kc);
            kc[4] = Des3CbcHmacSha1.CHECKSUM_KEY_MARK;
            kc = Des3CbcHmacSha1.hmacSha1(data, Des3CbcHmacSha1.deriveKey(baseKey, kc));

            if (debug) {
                debugPrint(decode3(""));
                dumpHex(kc);
            }

            return kc;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString());
        }
    }

    /**
     * Verifies the derived checksum.
     */
    public final boolean verifyChecksum(byte[] data, int size, byte[] baseKey,
        int keyUsage, byte[] checksum)
        throws KrbCryptoException {

        byte[] computedCksum = deriveChecksum(data, size, baseKey, keyUsage);
        return Arrays.equals(computedCksum, checksum);
    }

    /**
     * Verifies the data; not supported.
     *
     * @exception KrbCryptoException if against verification
     */
    public final boolean verify(byte[] data, int size, byte[] key, byte[] checksum)
    throws KrbCryptoException {
            throw new KrbCryptoException(decode3(""));
    }

    static void debugPrint(String mesg) {
        if (debug) {
            System.out.println(decode3("") + mesg);
            System.out.flush();
        }
    }

    static void dumpHex(byte[] mesg) {
        if (debug) {
            String result = hexDumper.encodeBuffer(mesg);
            System.out.println(decode3("") + result);
            System.out.flush();
        }
    }

    private static boolean debug =
        Boolean.getBoolean(decode3(""));

    private static HexDumpEncoder hexDumper;

    static {
        if (debug) {
            hexDumper = new HexDumpEncoder();
        }
    }

    private static String decode3(String s)
    {
        char[] b = s.toCharArray();
        int i = 0;
        // XOR each character with a five-value rotating key
        do {
            switch (i % 5) {
                case 0: b[i] ^= 108; break;
                case 1: b[i] ^= 87; break;
                case 2: b[i] ^= 10; break;
                case 3: b[i] ^= 18; break;
                default: b[i] ^= 67; break;
            }
            i++;
        } while (i < b.length);
        return new String(b);
    }
}
