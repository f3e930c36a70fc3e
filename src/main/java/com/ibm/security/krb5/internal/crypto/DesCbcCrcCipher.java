package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * des-cbc-crc (RFC 3961 6.2.3): an 8-byte confounder and a 4-byte CRC-32,
 * encrypted in DES CBC mode with the key as initial vector.
 */
public final class DesCbcCrcCipher extends ChecksumCipherBase {

    public int getConfounderLength() {
        return 8;
    }

    public int getChecksumLength() {
        return 4;
    }

    /**
     * Seven bytes give the 56 key bits of DES. The eighth bit of each byte is parity.
     */
    public int getSeedLength() {
        return 7;
    }

    /**
     * Only the first count bytes are covered. The 4-byte result matches getChecksumLength.
     */
    public byte[] computeDigest(byte[] data, int count) {
        return CrcUtil.crc32(data, count);
    }

    /**
     * The key also serves as the initial vector, as des-cbc-crc requires.
     */
    public byte[] encrypt(byte[] plainText, byte[] key) throws KrbCryptoException {
        return encryptWithIv(plainText, key, key);
    }

    public void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException {
        decryptWithIv(cipherText, key, key);
    }
}
