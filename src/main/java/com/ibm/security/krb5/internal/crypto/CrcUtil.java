package com.ibm.security.krb5.internal.crypto;

/**
 * The modified CRC-32 of RFC 3961 6.2.3 (ISO 3309 polynomial, no initial or
 * final inversion), returned little-endian as Kerberos carries it.
 */
public final class CrcUtil {

    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                // 0xEDB88320 is the bit-reflected form of the polynomial, so each byte is
                // processed starting from its low bit.
                c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
            }
            TABLE[n] = c;
        }
    }

    private CrcUtil() {
    }

    /** The CRC of the first len bytes of data. */
    public static byte[] crc32(byte[] data, int len) {
        // Starts at 0 with no final inversion, so an empty input gives a CRC of 0.
        int crc = 0;
        for (int i = 0; i < len; i++) {
            // data[i] is a signed byte, and the mask keeps its sign extension out of the table
            // index.
            crc = TABLE[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
        // Widened to an unsigned long so toBytes sees values of 2^31 and above as positive.
        return CrcChecksum.toBytes(crc & 0xffffffffL);
    }
}
