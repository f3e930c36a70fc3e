package com.ibm.security.krb5.internal.crypto;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES in CBC mode (the JDK's DES/CBC/NoPadding) and the DES key helpers of
 * RFC 3961 section 6.2: parity, weak-key correction, CBC checksum and the
 * string-to-key fan-fold.
 */
public final class CbcCipher {

    /**
     * The 16 values that isWeakKey compares against, each read as a big-endian long. The key needs
     * odd parity set first, so keyCorrection calls adjustParity before the check.
     */
    private static final long[] WEAK_KEYS = {
        0x0101010101010101L, 0xFEFEFEFEFEFEFEFEL, 0x1F1F1F1F1F1F1F1FL, 0xE0E0E0E0E0E0E0E0L,
        0x01FE01FE01FE01FEL, 0xFE01FE01FE01FE01L, 0x1FE01FE00EF10EF1L, 0xE01FE01FF10EF10EL,
        0x01E001E001F101F1L, 0xE001E001F101F101L, 0x1FFE1FFE0EFE0EFEL, 0xFE1FFE1FFE0EFE0EL,
        0x011F011F010E010EL, 0x1F011F010E010E01L, 0xE0FEE0FEF1FEF1FEL, 0xFEE0FEE0FEF1FEF1L
    };

    private CbcCipher() {
    }

    /**
     * Encrypts or decrypts input (a multiple of 8 bytes) into output with an
     * 8-byte DES key and initial vector.
     */
    public static void cbcCrypt(byte[] input, byte[] output, byte[] key, byte[] iv, boolean encrypt)
            throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(iv, 0, 8));
            int n = cipher.doFinal(input, 0, input.length, output, 0);
            if (n != input.length) {
                throw new KrbCryptoException("DES CBC: " + n + " bytes out for " + input.length);
            }
        } catch (KrbCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new KrbCryptoException("DES CBC: " + e);
        }
    }

    /**
     * Same as cbcCrypt.
     */
    public static void process(byte[] input, byte[] output, byte[] key, byte[] iv, boolean encrypt)
            throws KrbCryptoException {
        cbcCrypt(input, output, key, iv, encrypt);
    }

    /**
     * Same as cbcCrypt.
     */
    public static void crypt(byte[] input, byte[] output, byte[] key, byte[] iv, boolean encrypt)
            throws KrbCryptoException {
        cbcCrypt(input, output, key, iv, encrypt);
    }

    /** The DES CBC checksum: the last cipher block of the zero-padded data. */
    public static byte[] cbcChecksum(byte[] iv, byte[] data, byte[] key) throws KrbCryptoException {
        // Rounds up to whole blocks, so 13 bytes becomes 16. Empty data still gets one zero block,
        // giving a checksum of 8 zero bytes of input.
        int len = (data.length + 7) / 8 * 8;
        if (len == 0) {
            len = 8;
        }
        byte[] padded = new byte[len];
        System.arraycopy(data, 0, padded, 0, data.length);
        byte[] out = new byte[len];
        cbcCrypt(padded, out, key, iv, true);
        byte[] cksum = new byte[8];
        // Only the final cipher block is kept, so every earlier block affects it through chaining.
        System.arraycopy(out, len - 8, cksum, 0, 8);
        return cksum;
    }

    /** Sets the low bit of each of the 8 bytes at offset so that each has odd parity. */
    public static void adjustParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            // Bit 0 is dropped first, so a byte's old parity bit never counts toward its new one.
            int b = key[i] & 0xfe;
            if (Integer.bitCount(b) % 2 == 0) {
                b |= 1;
            }
            key[i] = (byte) b;
        }
    }

    /**
     * Reads only key[0..7], big-endian, so key[0] is the high byte of value.
     */
    public static boolean isWeakKey(byte[] key) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (key[i] & 0xffL);
        }
        for (int i = 0; i < WEAK_KEYS.length; i++) {
            if (WEAK_KEYS[i] == value) {
                return true;
            }
        }
        return false;
    }

    /** Parity, then a weak key is changed by XOR of 0xF0 into its last byte. */
    private static void keyCorrection(byte[] key) {
        adjustParity(key, 0);
        if (isWeakKey(key)) {
            // Flipping the high nibble of the last byte keeps that byte's parity, since four bits
            // change.
            key[7] ^= (byte) 0xF0;
        }
    }

    /**
     * The DES string-to-key of RFC 3961 6.2 for the password followed by the
     * salt: the 56-bit fan-fold of the string, then its DES CBC checksum.
     */
    public static byte[] stringToKey(String passwordAndSalt) throws KrbCryptoException {
        byte[] s;
        try {
            s = passwordAndSalt.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            s = passwordAndSalt.getBytes();
        }
        // Pads the string with zeros to whole 8-byte blocks. An empty string becomes one zero
        // block.
        int len = (s.length + 7) / 8 * 8;
        if (len == 0) {
            len = 8;
        }
        byte[] padded = new byte[len];
        System.arraycopy(s, 0, padded, 0, s.length);

        long fold = 0;
        boolean odd = true;
        for (int block = 0; block < len; block += 8) {
            long bits = 0;
            for (int j = 0; j < 8; j++) {
                // Only the low 7 bits of each byte are kept, so each block gives 8 × 7 = 56 bits.
                bits = (bits << 7) | (padded[block + j] & 0x7f);
            }
            if (!odd) {
                // Every second block is bit-reversed within its 56 bits. For example, bits = 1
                // reverses to 1L << 63, and the shift brings that to 1L << 55.
                bits = Long.reverse(bits) >>> 8;
            }
            odd = !odd;
            fold ^= bits;
        }
        byte[] tempKey = new byte[8];
        for (int j = 0; j < 8; j++) {
            // Spreads the 56 bits into 8 bytes, 7 bits each, with the top bits first. The left
            // shift leaves bit 0 free for adjustParity.
            tempKey[j] = (byte) (((fold >>> (7 * (7 - j))) & 0x7f) << 1);
        }
        keyCorrection(tempKey);
        // The corrected fan-fold key serves as both DES key and initial vector over the same
        // padded string.
        byte[] key = cbcChecksum(tempKey, padded, tempKey);
        keyCorrection(key);
        return key;
    }
}
