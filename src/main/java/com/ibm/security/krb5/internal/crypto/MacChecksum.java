package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Implements a checksum type computed with a {@link javax.crypto.Mac}
 * under a key derived from the base key.
 *
 */
public final class MacChecksum extends CryptoAlgorithm {

    private javax.crypto.Mac mac;

    public MacChecksum() throws KrbCryptoException {
        try {
            mac = javax.crypto.Mac.getInstance(decode2(""));
        } catch (Exception e) {
            throw new KrbCryptoException(decode2("") + e);
        }
    }

    public int getConfounderSize() {
        return 0;
    }

    public int getType() {
        return -138;
    }

    public boolean isKeyed() {
        return true;
    }

    public int getChecksumLength() {
        return mac.getMacLength();
    }

    public int getPadding() {
        return 23;
    }

    public  int getBlockSize() {
        return 0;
    }

    /**
     * Computes the checksum; not supported.
     * @param data the data to be summed.
     * @param size the number of bytes of data to be summed.
     * @return the checksum.
     * @exception KrbCryptoException always.
     */
    public byte[] computeChecksum(byte[] data, int size)
    throws KrbCryptoException {
        throw new KrbCryptoException(decode2(""));
    }

   /**
     * Encrypts the data; not supported.
     * @param baseKey the base cryptography key.
     * @param data the data to be encrypted.
     * @return the encrypted data.
     * @exception KrbCryptoException always.
     */
    public byte[] encrypt(byte[] data, int size, byte[] baseKey)
    throws KrbCryptoException {
        throw new KrbCryptoException(decode2(""));
    }

    public byte[] deriveChecksum(byte[] data, int size, byte[] baseKey, int keyUsage)
    throws KrbCryptoException {

        if (data == null) {
            throw new IllegalArgumentException(decode2(""));
        }
        if (data.length < size) {
            throw new IllegalArgumentException(decode2("")
                + data.length + decode2("") + size);
        }
        if (baseKey == null) {
            throw new IllegalArgumentException(decode2(""));
        }

        if (debug) {
            debugPrint(decode2("") + size + decode2(""));
            dumpHex(data);
        }

        try {
            byte[] kc;
            // the key usage number as bytes
            kc = HmacCryptoSystem.intToBytes(keyUsage);
            if (debug) {
                debugPrint(decode2("") + keyUsage);
                dumpHex(kc);
            }

            // the checksum key is the MAC of EMPTY_BYTES under the base key
            javax.crypto.spec.SecretKeySpec baseKeySpec =
                new javax.crypto.spec.SecretKeySpec(baseKey, decode2(""));

            mac.init(baseKeySpec);
            byte[] derivedKey = mac.doFinal(HmacCryptoSystem.EMPTY_BYTES);

            byte[] tmp = new byte[kc.length + size];
            int start = 0;
            System.arraycopy(kc, 0, tmp, start, kc.length);
            start += kc.length;
            System.arraycopy(data, 0, tmp, start, size);

            if (debug) {
                debugPrint(decode2(""));
                dumpHex(tmp);
            }

            MessageDigest md = MessageDigest.getInstance(decode2(""));
            tmp = md.digest(tmp);
            if (debug) {
                debugPrint(decode2(""));
                dumpHex(tmp);
            }

            javax.crypto.spec.SecretKeySpec derivedKeySpec =
                new javax.crypto.spec.SecretKeySpec(derivedKey, decode2(""));
            mac.init(derivedKeySpec);
            byte[] cksum = mac.doFinal(tmp);
            if (debug) {
                debugPrint(decode2(""));
                dumpHex(cksum);
            }

            return cksum;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString());
        }
    }

    public boolean verifyChecksum(byte[] data, int size, byte[] baseKey, int keyUsage,
            byte[] checksum)
            throws KrbCryptoException {
        byte[] computedCksum = deriveChecksum(data, size, baseKey, keyUsage);
        return Arrays.equals(computedCksum, checksum);
    }


    /**
     * Verify the data; not supported.
     *
     * @param data the data.
     * @param size the number of bytes of data.
     * @param baseKey the base cryptography key.
     * @param checksum the checksum sent from client/server.
     * @return never returns.
     * @exception KrbCryptoException always.
     */
    public boolean verify(byte[] data, int size, byte[] baseKey,
        byte[] checksum) throws KrbCryptoException {
        throw new KrbCryptoException(decode2(""));
    }

    static void debugPrint(String mesg) {
        if (debug) {
            System.out.println(decode2("") + mesg);
            System.out.flush();
        }
    }

    static void dumpHex(byte[] mesg) {
        if (debug) {
            String result = hexDumper.encodeBuffer(mesg);
            System.out.println(decode2("") + result);
            System.out.flush();
        }
    }

    private static boolean debug =
        Boolean.getBoolean(decode2(""));

    private static HexDumpEncoder hexDumper;

    static {
        if (debug) {
            hexDumper = new HexDumpEncoder();
        }
    }

    private static String decode2(String s)
    {
        char[] b = s.toCharArray();
        int i = 0;
        // XOR each character with a five-value rotating key
        do {
            switch (i % 5) {
                case 0: b[i] ^= 53; break;
                case 1: b[i] ^= 20; break;
                case 2: b[i] ^= 33; break;
                case 3: b[i] ^= 74; break;
                default: b[i] ^= 31; break;
            }
            i++;
        } while (i < b.length);
        return new String(b);
    }
}
