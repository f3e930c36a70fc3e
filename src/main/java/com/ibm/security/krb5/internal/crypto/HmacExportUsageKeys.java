package com.ibm.security.krb5.internal.crypto;

import javax.crypto.Mac;

/**
 * The usage keys of the export variant of RC4-HMAC (type 24), as
 * ExtendedHmacCryptoSystem derives them.
 */
public final class HmacExportUsageKeys {

    private HmacExportUsageKeys() {
    }

    /**
     * Passes the fill flag through unchanged to ExtendedHmacCryptoSystem.checksumFilled.
     */
    public static byte[] deriveKey(Mac mac, byte[] key, int usage, boolean fill) throws KrbCryptoException {
        return ExtendedHmacCryptoSystem.checksumFilled(mac, key, usage, fill);
    }
}
