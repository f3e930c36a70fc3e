package com.ibm.security.krb5.internal.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the big-endian integers of the credentials cache and keytab files.
 */
public class KrbDataInputStream extends BufferedInputStream {

    public KrbDataInputStream(InputStream is) {
        super(is);
    }

    /** Reads a big-endian integer of num bytes (1 to 4). */
    public int readInt(int num) throws IOException {
        int result = 0;
        for (int i = 0; i < num; i++) {
            int b = read();
            // The end of the stream is an error here, not a -1 result, so a truncated file fails
            // at once.
            if (b < 0) {
                throw new IOException("unexpected end of data");
            }
            result = (result << 8) | b;
        }
        // Two-byte values are sign-extended, so 0xFFFF reads as -1. Four-byte values can be
        // negative too.
        if (num == 2) {
            return (short) result;
        }
        return result;
    }

    /** Reads a two-byte version number. */
    public int readVersion() throws IOException {
        // The mask undoes the sign extension of readInt(2), so 0xFFFF comes back as 65535.
        return readInt(2) & 0xffff;
    }

}
