package com.ibm.security.krb5.internal.crypto;

/**
 * Implements a generator for cyclic redundency checksum.
 *
 */
public class CrcChecksum extends CryptoAlgorithm {


   /**
     * Returns the confounder size.
     *
     * @return the confounder size.
     */
    public int getConfounderSize() {
        return 0;
    }
    /**
     * Returns the algorithm type ID.
     *
     * @return the algorithm type ID.
     */
    public int getType() {
        return 1;
    }

    /**
     * Returns true if the algorithm is a keyed-algorithm;
     * otherwise, false.
     *
     * @return true if the algorithm is a keyed-algorithm;
     * otherwise, false.
     */
    public boolean isKeyed() {
        return false;
    }

    /**
     * Returns the checksum size.
     *
     * @return the checksum size.
     */
    public int getChecksumLength() {
        return 4;
    }

    /**
     * Returns the padding length size.
     *
     * @return the algorithm padding size.
     */
    public int getPadding() {
        return 0;
    }

    /**
     * Returns the block size for the algorithm.
     *
     * @return the algorithm block size.
     */
    public int getBlockSize() {
        return 0;
    }

    /**
     * Creates the checksum for the input data.
     *
     * @param data the data to be summed.
     * @param size the number of bytes of data to be summed.
     * @return the checksum.
     */
    public byte[] computeChecksum(byte[] data, int size) {
        return CrcUtil.crc32(data, size);
    }

    /**
     * Encrypt is not supported
     */
    public byte[] encrypt(byte[] data, int size, byte[] key) {
        return null; // can't encrypt
    }

    /**
     * Verify is not supported
     */
    public boolean verify(byte[] data, int size, byte[] key, byte[] checksum) {
        return false;
    }

    /**
     * Converts a long to a 4 byte array - little endian.
     */
    public static byte[] toBytes(long data) {
        byte[] ret = new byte[4];
        for (int i = 0; i < 4; i++ )
            ret[i] = (byte) ((data >>> ( i * 8)) & 0xff);
        return ret;
    }


    /**
     * Converts a 4 byte array - big endian - to a long.
     */
    public static long fromBytes(byte[] data) {
        long ret = 0;

        ret |= (data[0] & 0xffL) << 24;
        ret |= (data[1] & 0xffL) << 16;
        ret |= (data[2] & 0xffL) << 8;
        ret |= data[3] & 0xffL;
        return ret;
    }

}
