/*
 * Exposes the RC4-HMAC key-usage check, usage-key derivation and HMAC computation, each handed to
 * HmacCryptoSystem.
 */
package com.ibm.security.krb5.internal.crypto;

import javax.crypto.Mac;

/**
 * The usage keys of RC4-HMAC (RFC 4757): K1 = HMAC(key, usage), as
 * HmacCryptoSystem derives them.
 */
public final class HmacUsageKeys {

    private HmacUsageKeys() {
    }

    public static void checkKeyUsage(int usage) {
        // A usage that isPositive rejects fails with an unchecked IllegalArgumentException naming
        // the value.
        if (!HmacCryptoSystem.isPositive(usage)) {
            throw new IllegalArgumentException("Invalid key usage " + usage);
        }
    }

    public static byte[] deriveKey(Mac mac, byte[] key, int usage) throws KrbCryptoException {
        return HmacCryptoSystem.checksumWith(mac, key, usage);
    }

    public static byte[] computeMac(Mac mac, byte[] key, byte[] data) throws Exception {
        return HmacCryptoSystem.hmac(mac, key, data);
    }
}
