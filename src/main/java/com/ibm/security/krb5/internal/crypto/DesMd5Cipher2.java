/*
 * Builds and checks a keyed checksum: an 8-byte random confounder goes in front of the data, the
 * block is hashed, and the confounder plus the first 16 hash bytes are encrypted under CBC with a
 * zero IV and a DES key made by XORing each key byte with 0xF0. verify decrypts that 24-byte value
 * with the same key derivation and recomputes the hash over the recovered confounder and the data.
 * The confounder comes from RandomBytes, so encrypt draws on that class's shared state.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.MessageDigest;

public final class DesMd5Cipher2
        extends CryptoAlgorithm {
    private static final long[] weakKeys;

    public int getConfounderSize() {
        return 8;
    }

    public int getType() {
        return 8;
    }

    public boolean isKeyed() {
        return true;
    }

    public int getChecksumLength() {
        return 24;
    }

    public int getPadding() {
        return 1;
    }

    public int getBlockSize() {
        return 8;
    }

    public byte[] encrypt(byte[] data, int length, byte[] key)
            throws KrbCryptoException {
        int flag = KrbCryptoException.flag;
        // Block layout: confounder in bytes 0 to 7, then length bytes of data from offset 8; for
        // example length 10 gives an 18-byte block, and data must hold at least length bytes.
        byte[] block = new byte[length + getConfounderSize()];
        byte[] confounder = RandomBytes.nextBytes(getConfounderSize());
        System.arraycopy(confounder, 0, block, 0, getConfounderSize());
        System.arraycopy(data, 0, block, getConfounderSize(), length);
        byte[] hash = computeChecksum(block, block.length);
        // Holds 24 bytes, the confounder in 0 to 7 and hash bytes 0 to 15 in 8 to 23, which makes
        // three whole 8-byte blocks for CbcCipher; the hash must be at least 16 bytes long.
        byte[] plain = new byte[getChecksumLength()];
        System.arraycopy(confounder, 0, plain, 0, getConfounderSize());
        System.arraycopy(hash, 0, plain, getConfounderSize(),
                         getChecksumLength() - getConfounderSize());
        byte[] desKey = new byte[getBlockSize()];
        // Keys shorter than 8 bytes are padded with zeros, and keys longer than 8 make arraycopy
        // throw.
        System.arraycopy(key, 0, desKey, 0, key.length);

        // flips every key byte; the loop is only left while the flag is clear
        int index = 0;
        boolean check = flag == 0;
        while (true) {
            if (check) {
                if (index < desKey.length) {
                    check = false;
                    continue;
                }
                if (flag == 0) {
                    boolean weak = isWeakKey(desKey);
                    if (weak) {
                        // XORing byte 7 with 0xF0 a second time restores the value it had before
                        // the key derivation.
                        desKey[7] = ((byte) (desKey[7] ^ 0xF0));
                    }
                    // A fresh all-zero IV on each call, the same as decryptChecksum uses.
                    byte[] iv = new byte[desKey.length];
                    byte[] encrypted = new byte[plain.length];
                    CbcCipher.crypt(plain, encrypted, desKey, iv, true);
                    return encrypted;
                }
            } else {
                desKey[index] = ((byte) (desKey[index] ^ 0xF0));
            }
            index++;
            check = true;
        }
    }


    public boolean verify(byte[] data, int length, byte[] key, byte[] checksum)
            throws KrbCryptoException {
        // The first 8 decrypted bytes are the confounder that encrypt drew, so the same block is
        // rebuilt and hashed.
        byte[] decrypted = decryptChecksum(checksum, key);
        byte[] block = new byte[length + getConfounderSize()];
        System.arraycopy(decrypted, 0, block, 0, getConfounderSize());
        System.arraycopy(data, 0, block, getConfounderSize(), length);
        byte[] hash = computeChecksum(block, block.length);
        // Takes bytes 8 to 23 of the decrypted value, 24 - 8 = 16 bytes, for comparison with the
        // new hash through isEqual.
        byte[] expected = new byte[getChecksumLength() - getConfounderSize()];
        System.arraycopy(decrypted, getConfounderSize(), expected, 0, getChecksumLength() - getConfounderSize());
        return isEqual(expected, hash);
    }

    /**
     * Returns true if the packed value equals any entry in weakKeys.
     */
    private boolean isWeakKey(byte[] key) {
        int flag = KrbCryptoException.flag;
        long value = 0L;

        // packs the key bytes big-endian into one long
        int index = 0;
        boolean check = flag == 0;
        while (true) {
            if (check) {
                if (index < key.length) {
                    check = false;
                    continue;
                }
                if (flag == 0) {
                    boolean weak = false;
                    for (long weakKey : weakKeys) {
                        if (value == weakKey) {
                            weak = true;
                        }
                    }
                    return weak;
                }
            } else {
                // Masking with 0xFFL stops sign extension; for example the bytes 01 02 03 04 05 06
                // 07 08 pack to 0x0102030405060708, with byte 0 shifted left by 56.
                value |= (key[index] & 0xFFL) << (key.length - index - 1) * 8;
            }
            index++;
            check = true;
        }
    }

    /**
     * Derives the key the same way encrypt does, XORing each of the 8 key bytes with 0xF0, then
     * decrypts with a zero IV; the output is as long as the input.
     */
    private byte[] decryptChecksum(byte[] encrypted, byte[] key)
            throws KrbCryptoException {
        int flag = KrbCryptoException.flag;
        byte[] desKey = new byte[getBlockSize()];
        System.arraycopy(key, 0, desKey, 0, key.length);

        int index = 0;
        boolean check = flag == 0;
        while (true) {
            byte[] target;
            if (check) {
                if (index < desKey.length) {
                    check = false;
                    continue;
                }
                byte[] iv = new byte[desKey.length];
                byte[] decrypted = new byte[encrypted.length];
                CbcCipher.crypt(encrypted, decrypted, desKey, iv, false);
                target = decrypted;
                if (flag == 0) {
                    return target;
                }
            } else {
                target = desKey;
            }
            target[index] = ((byte) (desKey[index] ^ 0xF0));
            index++;
            check = true;
        }
    }


    /**
     * Hashes every byte of data with the MessageDigest named by the decoded algorithm string; a
     * failed lookup is rethrown as KrbCryptoException, with a text prefix before the cause's
     * message.
     */
    public byte[] computeChecksum(byte[] data, int length)
            throws KrbCryptoException {
        MessageDigest messageDigest;
        try {
            String algorithm = decodeText("");
            messageDigest = MessageDigest.getInstance(algorithm);
        } catch (Exception e) {
            throw new KrbCryptoException(decodeText("") + e.getMessage());
        }

        try {
            messageDigest.update(data);
            return messageDigest.digest();
        } catch (Exception e) {
            throw new KrbCryptoException(e.getMessage());
        }
    }

    static {
        weakKeys = new long[]{};
    }

    // reverses the XOR obfuscation of string constants
    private static String decodeText(String str) {
        // The key cycles with position modulo 5, so 'A' (65) at position 1 becomes 65 ^ 103 = 38.
        char[] data = str.toCharArray();
        int length = data.length;
        int i = 0;
        do {
            char c = data[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 104;
                    break;
            }
            c ^= key;
            data[i] = c;
            i++;
        } while (i < length);
        return new String(data);
    }
}
