package com.ibm.security.krb5.internal.crypto;

import javax.crypto.Mac;

/**
 * The RC4-HMAC helpers of the GSS tokens (RFC 4757): little-endian message
 * types and the HMAC of HmacCryptoSystem.
 */
public final class CryptoUtils {

    /** The label of the signing key, Ksign = HMAC(key, "signaturekey\0") (RFC 4757 section 4). */
    public static final byte[] KEY_LABEL = {
        's', 'i', 'g', 'n', 'a', 't', 'u', 'r', 'e', 'k', 'e', 'y', 0
    };

    private CryptoUtils() {
    }

    /** The value as four little-endian bytes. */
    public static byte[] toBytes(int value) {
        // Same as HmacCryptoSystem.intToBytes.
        return HmacCryptoSystem.intToBytes(value);
    }

    public static byte[] computeMac(Mac mac, byte[] key, byte[] data) throws Exception {
        // Same as HmacCryptoSystem.hmac.
        return HmacCryptoSystem.hmac(mac, key, data);
    }
}
