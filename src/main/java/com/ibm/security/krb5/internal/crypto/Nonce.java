package com.ibm.security.krb5.internal.crypto;

/**
 * The random nonce of a KDC request (RFC 4120 5.4.1: UInt32, kept positive here).
 */
public final class Nonce {

    private Nonce() {
    }

    public static synchronized int value() throws KrbCryptoException {
        // Clearing the sign bit limits the result to 0 through 2^31 − 1. A zero nonce can occur.
        return RandomBytes.nextInt() & 0x7fffffff;
    }
}
