package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * This class is the abstract base class for all checksum based ciphers. These are essentially CBC ciphers that could be used with a zero initialization vector.
 *
 *
 * @see CipherBase
 *
 */
public abstract class ChecksumCipherBase extends CipherBase {
    public int getBlockSize() {
        return 8;
    }

    public int getMinPadLength() {
        return 1;
    }

    public int getIvLength() {
        return 8;
    }

    /**
     * Called to encrypt data with a zero initialization vector.
     *
     * @param plainText
     *            bytes to be encrypted
     * @param key
     *            key used to perform encryption
     * @returns output of the encryption operation
     */

    public byte[] encrypt(byte[] plainText, byte[] key)
            throws KrbCryptoException {
        byte[] iv = new byte[getIvLength()];
        return encryptWithIv(plainText, key, iv);
    }

    public byte[] encryptWithIv(byte[] plainText, byte[] key, byte[] iv)
            throws KrbCryptoException {
        int flag = KrbCryptoException.controlFlag;
        int dataLength = plainText.length;
        int messageLength = dataLength + getConfounderLength()
                + getChecksumLength();
        int paddedLength = messageLength % getBlockSize();
        byte[] msg;
        byte pad;
        if (flag == 0 && paddedLength == 0) {
            // An already aligned message still gets a full block of padding
            msg = new byte[messageLength + getBlockSize()];
            pad = 8;
        } else {
            if (flag == 0) {
                paddedLength = messageLength + getBlockSize()
                        - messageLength
                        % getBlockSize();
            }
            msg = new byte[paddedLength];
            pad = (byte) (getBlockSize() - messageLength % getBlockSize());
        }

        // Pad the bytes following the message
        boolean resumePadding = flag != 0;
        int paddingIndex = messageLength;
        while (resumePadding || paddingIndex < msg.length) {
            resumePadding = false;
            msg[paddingIndex] = pad;
            paddingIndex++;
        }

        // Fill in the buffer.
        byte[] confounder = RandomBytes.nextBytes(getConfounderLength());
        System.arraycopy(confounder, 0, msg, 0, getConfounderLength());
        System.arraycopy(plainText, 0, msg, getDataOffset(), plainText.length);

        // Generate checksum
        byte[] checksum = computeDigest(msg, msg.length);

        // Place the checksum in the message
        System.arraycopy(checksum, 0, msg, getChecksumOffset(),
                getChecksumLength());

        // Do the encryption
        byte[] cipherText = new byte[msg.length];
        CbcCipher.process(msg, cipherText, key, iv, true);

        return cipherText;
    }

    /**
     * Called to decrypt data in place with a zero initialization vector.
     *
     * @param cipherText
     *            bytes to be decrypted
     * @param key
     *            key used to perform decryption
     * @exception com.ibm.security.krb5.internal.KrbApErrException
     *                if there is an error with the cipher text
     */

    public void decrypt(byte[] cipherText, byte[] key)
            throws KrbApErrException, KrbCryptoException {
        byte[] iv = new byte[getIvLength()];
        decryptWithIv(cipherText, key, iv);
    }

    public void decryptWithIv(byte[] cipherText, byte[] key, byte[] iv)
            throws KrbApErrException, KrbCryptoException {
        // Decrypt the ciphertext
        byte[] plainText = new byte[cipherText.length];
        CbcCipher.process(cipherText, plainText, key, iv, false);
        // Copy the data into the return buffer
        System.arraycopy(plainText, 0, cipherText, 0, cipherText.length);
        if (!verifyChecksum(plainText)) {
            throw new KrbApErrException(31); // bad mic
        }
    }

    public void decryptIgnoringUsage(byte[] cipherText, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException {
        decrypt(cipherText, key);
    }

    public byte[] encryptIgnoringUsage(byte[] plainText, byte[] key, int usage)
            throws KrbCryptoException {
        return encrypt(plainText, key);
    }

    public abstract int getChecksumLength();

    public abstract byte[] computeDigest(byte[] data, int count)
            throws KrbCryptoException;

    public int getKeySize() {
        return 8;
    }

    // the confounder comes first, then the checksum, then the data
    public int getHeaderLength() {
        return getConfounderLength();
    }

    public int getTrailerLength() {
        return getChecksumLength();
    }

    public int getMacLength() {
        return getChecksumLength();
    }

    public byte[] digest(byte[] data, int length) throws KrbCryptoException {
        return computeDigest(data, length);
    }
}
