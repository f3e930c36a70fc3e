/*
 * Replaces the inherited CBC path of ChecksumCipherBase with a javax.crypto Cipher. encrypt lays
 * out the confounder, data and checksum in an unpadded buffer, fills in the checksum and hands the
 * whole buffer to cipherWithKey. decrypt reverses this in place and then runs verifyChecksum. The
 * IV-taking and usage-taking variants all delegate to encrypt and decrypt, so any IV or key usage
 * passed in has no effect. cipherWithKey builds a Cipher, a SecretKeySpec and a SecretKeyFactory
 * from names decoded by xorString and turns any provider exception into a KrbCryptoException.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public final class SecretKeyCipher extends ChecksumCipherBase {

    /*
     * Cipher with type id 23 that encrypts through a javax.crypto
     * secret key cipher.
     */
    public int getTypeId() {
        return 23;
    }

    public int getConfounderLength() {
        return 8;
    }

    public int getPadLength() {
        return 0;
    }

    public int getBlockSize() {
        return 0;
    }

    public byte[] computeDigest(byte[] input, int size) throws KrbCryptoException {
        return null;
    }

    public int getChecksumLength() {
        return 16;
    }

    public int getSeedLength() {
        return -1;
    }

    public int getMinPadLength() {
        return 1;
    }

    public int getIvLength() {
        return 8;
    }

    /**
     * The iv argument is dropped because cipherWithKey initialises the cipher with only a key and
     * no parameters.
     */
    public byte[] encryptWithIv(byte[] plaintext, byte[] key, byte[] iv) throws KrbCryptoException {
        return encrypt(plaintext, key);
    }

    public void decryptWithIv(byte[] input, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
        decrypt(input, key);
    }


    public byte[] encrypt(byte[] plaintext, byte[] key)
            throws KrbCryptoException {

        // Fill in the buffer.
        byte[] msg =
                new byte[plaintext.length + getConfounderLength() + getChecksumLength()];

        // The buffer is sized to exactly the confounder, checksum and data with no padding, unlike
        // the inherited encryptWithIv, which rounds up to the block size; for 10 bytes of
        // plaintext it is 8 + 16 + 10 = 34 bytes.
        byte[] confounder = RandomBytes.nextBytes(getConfounderLength());
        System.arraycopy(confounder, 0, msg, 0, getConfounderLength());
        System.arraycopy(plaintext, 0, msg, getDataOffset(), plaintext.length);

        // Generate checksum
        byte[] checksum = computeDigest(msg, msg.length);

        // Place the checksum in the message
        System.arraycopy(checksum, 0, msg, getChecksumOffset(), getChecksumLength());

        // Do the encryption
        return cipherWithKey(msg, key, true);
    }

    /**
     * Decrypts into a new array and copies it back over cipherText, so the caller's array holds
     * the plaintext even when the checksum check then throws error 31.
     */
    public void decrypt(byte[] cipherText, byte[] key)
            throws KrbApErrException, KrbCryptoException {
        // Decrypt the ciphertext
        byte[] plaintext = cipherWithKey(cipherText, key, false);

        // Copy the data into the return buffer
        System.arraycopy(plaintext, 0, cipherText, 0, cipherText.length);

        if (!verifyChecksum(plaintext)) {
            throw new KrbApErrException(31); // bad mic
        }
    }

    /**
     * Obtains a new Cipher and secret key on every call. The key bytes pass through a
     * SecretKeySpec and SecretKeyFactory.generateSecret before use, and a failure at each stage
     * becomes a KrbCryptoException, with the first one prefixed by a decoded string.
     */
    private byte[] cipherWithKey(byte[] content, byte[] key, boolean encrypt)
            throws KrbCryptoException {

        Cipher c = null;
        try {
            c = Cipher.getInstance(xorString(""));
        } catch (Exception e) {
            throw new KrbCryptoException(xorString("") + e.getMessage());
        }
        SecretKeySpec keySpec = new SecretKeySpec(key, xorString(""));
        SecretKeyFactory keyFactory = null;
        SecretKey secretKey = null;
        try {
            keyFactory = SecretKeyFactory.getInstance(xorString(""));
            secretKey = keyFactory.generateSecret(keySpec);
        } catch (Exception e) {
            throw new KrbCryptoException(e.getMessage());
        }
        try {

            if (encrypt) {
                c.init(Cipher.ENCRYPT_MODE, secretKey);
                if (KrbCryptoException.controlFlag != 0) {
                    c.init(Cipher.DECRYPT_MODE, secretKey);
                }
            } else {
                c.init(Cipher.DECRYPT_MODE, secretKey);
            }
            return c.doFinal(content);
        } catch (Exception e) {
            throw new KrbCryptoException(e.getMessage());
        }
    }

    public byte[] encryptIgnoringUsage(byte[] plaintext, byte[] key, int usage)
            throws KrbCryptoException {
        return encrypt(plaintext, key);
    }

    public void decryptIgnoringUsage(byte[] cipherText, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException {
        decrypt(cipherText, key);
    }

    /**
     * Uses the same five-character cycling XOR as Md5Checksum, but with its own key characters.
     */
    private static String xorString(String src) {
        char[] in = src.toCharArray();

        int xorModArr = 5;
        int len = in.length;

        // The first character is always processed
        int i = 0;
        do {
            switch (i % xorModArr) {
                case 0:
                    in[i] ^= '?';
                    break;
                case 1:
                    in[i] ^= '$';
                    break;
                case 2:
                    in[i] ^= 'G';
                    break;
                case 3:
                    in[i] ^= 'z';
                    break;
                default:
                    in[i] ^= 'Q';
                    break;
            }
            i++;
        } while (i < len);
        return new String(in);
    }
}
