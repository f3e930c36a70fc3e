package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KdcErrException;

import java.util.Arrays;

/**
 * Implements the basic functionality of a encryption/checksum
 *  type object.
 *
 */
public abstract class CryptoAlgorithm {
    private static boolean debug = Boolean.getBoolean(decode(""));

    /**
     * Returns the padding length size.
     */
    public abstract int getPadding();

    /**
     * Returns the confounder size.
     */
    public abstract int getConfounderSize();

    /**
     * Returns true if the algorithm is a keyed-algorithm;
     * otherwise, false.
     */
    public abstract boolean isKeyed();

    /**
     * Returns the checksum length.
     */
    public abstract int getChecksumLength();

    /**
     * Returns the algorithm type number.
     */
    public abstract int getType();

   /**
     * Returns the block size for the algorithm.
     */
    public abstract int getBlockSize();

    /**
     * Computes the checksum.
     *
     * @param data the data to be summed.
     * @param size the number of bytes of data to be summed; not
     *  used by every algorithm.
     * @return the checksum.
     * @exception KrbCryptoException if the checksum could not be
     *  computed.
     */
    public abstract byte[] computeChecksum(byte[] data, int size)
    throws KrbCryptoException;

    /**
     * Encrypts the data.
     *
     * @param data the data to be encrypted.
     * @param size the number of bytes of data to be used.
     * @param key the key.
     * @return the encrypted data.
     * @exception KrbCryptoException if the data could not be
     *  encrypted.
     */
    public abstract byte[] encrypt(byte[] data, int size, byte[] key)
    throws KrbCryptoException;

    /**
     * Verifies the checksum.
     *
     * @param data the data to be checked.
     * @param size the number of bytes of data to be used.
     * @param key the key.
     * @param checksum the checksum sent from other side.
     * @return true if the checksum for the given key and data matches;
     * otherwise, false.
     * @exception KrbCryptoException if against verification.
     */
    public abstract boolean verify(byte[] data, int size, byte[] key,
        byte[] checksum) throws KrbCryptoException;


    /**
     * Checks if two checksum are equal.
     *
     * @return true if the checksums as byte arrays are the same.
     */
    public boolean isEqual(byte[] digesta, byte[] digestb) {
        return Arrays.equals(digesta, digestb);
    }

    /**
     * Computes the derived checksum; not supported by default.
     *
     * @param data the data to be summed.
     * @param size the number of bytes of data to be summed.
     * @param baseKey the base key used to make the checksum.
     * @param keyUsage the usage number of the key.
     * @return the checksum.
     * @exception KrbCryptoException if the checksum could not be
     *  computed.
     */
    public byte[] deriveChecksum(byte[] data, int size, byte[] baseKey, int keyUsage)
        throws KrbCryptoException {
         throw new KrbCryptoException(decode(""));
    }

    /**
     * Verifies the derived checksum; not supported by default.
     *
     * @param data the data to be checked.
     * @param size the number of bytes of data to be checked.
     * @param baseKey the base key used to make the checksum.
     * @param keyUsage the usage number of the key.
     * @param checksum the checksum sent from other side.
     * @return true if the checksum for the given key and data
     * matches; otherwise, false.
     * @exception KrbCryptoException if against verification.
     */
    public  boolean verifyChecksum(byte[] data, int size, byte[] baseKey,
        int keyUsage, byte[] checksum) throws KrbCryptoException{
            throw new KrbCryptoException(decode(""));
    }

   /**
    * Returns an instance of the default algorithm,
    * type 7 if algorithm definition not found.
    *
    * @return an instance of the default algorithm.
    */
    public static CryptoAlgorithm getDefault() throws KdcErrException {
        int algoType = 7;
        try {
            Config cfg = Config.getInstance();
            String eType = cfg.getDefault(decode(""),
                decode(""));
            algoType = cfg.getType(eType);
            if (algoType == -1) {
                eType = cfg.getDefault(decode(""),
                    decode(""));
                algoType = cfg.getType(eType);
                if (algoType == -1) {
                    algoType = 7;
                }
            }
        } catch (KrbException e) {
            // keep the type found so far
        }
        return forType(algoType);
    }

    /**
     * Returns an instance of the checksum algorithm.
     *
     * @param algoType the type number of the algorithm.
     * @return an instance of the checksum algorithm.
     * @exception KdcErrException if no algorithm available.
     */
    public static CryptoAlgorithm forType(final int algoType)
        throws KdcErrException {

        CryptoAlgorithm ret = null;
        switch (algoType) {
            case 1:
                ret = new CrcChecksum();
                break;
            case 7:
                ret = new DigestChecksum();
                break;
            case 8:
                ret = new DesMd5Cipher2();
                break;
            case 4:
                ret = new DesCbcCipher();
                break;
            case 5:
                ret = new DesMd5Cipher2();
                break;
            case 12:
                ret = new Rc4HmacCipher();
                break;
            case -138:
                try {
                    ret = new MacChecksum();
                } catch (KrbCryptoException kce) {
                    throw new KdcErrException(15);
                }
                break;

            default:
                throw new KdcErrException(15);
        }
        return ret;
    }

    private static String decode(String s)
    {
        char[] b = s.toCharArray();
        int i = 0;
        // XOR each character with a five-value rotating key
        do {
            switch (i % 5) {
                case 0: b[i] ^= 56; break;
                case 1: b[i] ^= 81; break;
                case 2: b[i] ^= 99; break;
                case 3: b[i] ^= 74; break;
                default: b[i] ^= 48; break;
            }
            i++;
        } while (i < b.length);
        return new String(b);
    }
}
