/*
 * Gives a family of cipher and checksum classes one base: create maps an integer type to a
 * concrete subclass, subclasses supply the sizes and the encrypt, decrypt and digest primitives,
 * and the concrete methods here treat a message buffer as a header, then a checksum trailer, then
 * the data. signInPlace, computeChecksum and verifyChecksum all work on the trailer region at
 * getChecksumOffset, and each zeroes it before digesting so a digest never covers its own bytes.
 * Most loops read the shared KrbCryptoException.flag once on entry; the comments below follow the
 * path taken when it is zero.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbApErrException;

public abstract class CipherBase {
    private static boolean debugEnabled = Boolean.getBoolean(decodeText(""));

    public static CipherBase create(int type)
            throws KdcErrException {
        // Each call builds a new instance; for example create(16) returns a fresh Des3CbcHmacSha1,
        // while create(2), create(20) or any unlisted value such as -1 or 99 reaches the
        // KdcErrException throw below.
        CipherBase cipher;
        switch (type) {
            case 0:
                cipher = new NullCipher();
                break;
            case 1:
                cipher = new DesCbcCrcCipher();
                break;
            case 3:
                cipher = new Md5Checksum();
                break;
            case 16:
                cipher = new Des3CbcHmacSha1();
                break;
            case 23:
                cipher = new HmacCryptoSystem();
                break;
            case 24:
                cipher = new ExtendedHmacCryptoSystem();
                break;
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            default:
                throw new KdcErrException(14);
        }

        return cipher;
    }

    public static CipherBase createDefault()
            throws KdcErrException {
        // Throws the same KdcErrException when EncryptionKey.KEYTYPE_DEFAULT is not one of the
        // types mapped in create.
        return create(EncryptionKey.KEYTYPE_DEFAULT);
    }

    public abstract int getKeySize();

    public abstract int getBlockSize();

    public abstract int getHeaderLength();

    public abstract int getIvLength();

    public abstract int getTrailerLength();

    public abstract int getMacLength();

    public abstract int getSeedLength();

    public abstract int getConfounderLength();

    public abstract byte[] encrypt(byte[] data, byte[] key)
            throws KrbCryptoException;

    public abstract byte[] encryptWithIv(byte[] data, byte[] key, byte[] iv)
            throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decryptWithIv(byte[] data, byte[] key, byte[] iv)
            throws KrbApErrException, KrbCryptoException;

    public abstract byte[] digest(byte[] data, int length)
            throws KrbCryptoException;

    /**
     * Gives the same value as getPlainLength, since getDataOffset is header plus trailer; for
     * example a header of 8, a trailer of 16 and a 40-byte buffer give 40 - 24 = 16.
     */
    public int getDataLength(byte[] data) {
        return data.length - getDataOffset();
    }

    public int getPlainLength(byte[] data) {
        return data.length - getHeaderLength() - getTrailerLength();
    }

    /**
     * The checksum sits right after the header, so with a header of 8 it occupies bytes 8 up to 8
     * + trailer - 1.
     */
    public int getChecksumOffset() {
        return getHeaderLength();
    }

    public int getDataOffset() {
        return getHeaderLength() + getTrailerLength();
    }

    /**
     * Adds back exactly what getDataLength subtracted, so the result always equals data.length.
     */
    public int getCipherLength(byte[] data) {
        return getHeaderLength() + getTrailerLength() + getDataLength(data);
    }

    /**
     * A buffer shorter than header plus trailer gives a negative length, and new byte[] then
     * throws NegativeArraySizeException.
     */
    public byte[] extractData(byte[] data) {
        int length = getDataLength(data);
        byte[] result = new byte[length];
        System.arraycopy(data, getDataOffset(), result, 0, length);
        return result;
    }

    /**
     * Copies the first getTrailerLength() bytes of checksum over the trailer region; checksum must
     * hold at least that many bytes or the copy throws ArrayIndexOutOfBoundsException, and any
     * extra bytes are ignored.
     */
    public void setChecksum(byte[] data, byte[] checksum) {
        int flag = KrbCryptoException.flag;
        // the loop is only left while the flag is clear
        int index = 0;
        boolean check = flag == 0;
        while (true) {
            if (check) {
                if (index < getTrailerLength()) {
                    check = false;
                    continue;
                }
                if (flag == 0) return;
            } else {
                data[(getChecksumOffset() + index)] = checksum[index];
            }
            index++;
            check = true;
        }
    }

    /**
     * Returns a new array, so later writes to data do not change the copy that computeChecksum
     * restores from.
     */
    public byte[] getChecksum(byte[] data) {
        int flag = KrbCryptoException.flag;
        byte[] checksum = new byte[getTrailerLength()];

        int index = 0;
        boolean check = flag == 0;
        while (true) {
            if (check) {
                if (index < getTrailerLength()) {
                    check = false;
                    continue;
                }
                if (flag == 0) return checksum;
            }
            checksum[index] = data[(getChecksumOffset() + index)];
            index++;
            check = true;
        }
    }

    /**
     * Zeroes bytes from getChecksumOffset() up to, but not including, getChecksumOffset() +
     * getTrailerLength().
     */
    public void clearChecksum(byte[] data) {
        int flag = KrbCryptoException.flag;
        int index = getChecksumOffset();

        boolean check = flag == 0;
        while (true) {
            if (check) {
                if (index < getChecksumOffset() + getTrailerLength()) {
                    check = false;
                    continue;
                }
                if (flag == 0) return;
            } else {
                data[index] = 0;
            }
            index++;
            check = true;
        }
    }

    public void signInPlace(byte[] data, int length)
            throws KrbCryptoException {
        // Zeroing first makes the digest cover a blank checksum field, the same state
        // computeChecksum recreates when a buffer is checked.
        clearChecksum(data);
        setChecksum(data, digest(data, length));
    }

    public byte[] computeChecksum(byte[] data)
            throws KrbCryptoException {
        // Saving before clearing lets the buffer go back unchanged; if digest throws, the restore
        // is skipped and the trailer stays zeroed.
        byte[] saved = getChecksum(data);
        clearChecksum(data);
        byte[] result = digest(data, data.length);
        setChecksum(data, saved);
        return result;
    }

    /**
     * The same array or two nulls give true, one null or differing lengths give false, and two
     * empty arrays give true after no comparisons; otherwise the scan returns false at the first
     * differing byte.
     */
    public boolean bytesEqual(byte[] first, byte[] second) {
        int flag = KrbCryptoException.flag;

        if (flag == 0) {
            if (first == second) return true;
            if ((first == null) || (second == null)) return false;
            if (first.length != second.length) return false;
        }
        // with the flag set the scan starts past the end of the array
        int index = (flag == 0) ? 0 : first.length;
        boolean check = flag == 0;
        while (true) {
            if (check) {
                if (index < first.length) {
                    check = false;
                    continue;
                }
                return true;
            }
            if (first[index] != second[index]) return false;
            index++;
            check = true;
        }
    }

    public boolean verifyChecksum(byte[] data)
            throws KrbCryptoException {
        // True only when the digest is exactly getTrailerLength() bytes long and matches the
        // stored trailer byte for byte, because bytesEqual rejects differing lengths.
        return bytesEqual(getChecksum(data), computeChecksum(data));
    }

    /**
     * Base behaviour for all four usage variants: each throws UnsupportedOperationException, so a
     * usage number works only in a subclass that overrides the method.
     */
    public void decryptWithUsage(byte[] data, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException {
        throw new UnsupportedOperationException(decodeText(""));
    }

    public void decryptWithIvAndUsage(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException {
        throw new UnsupportedOperationException(decodeText(""));
    }

    public byte[] encryptWithUsage(byte[] data, byte[] key, int usage)
            throws KrbCryptoException {
        throw new UnsupportedOperationException(decodeText(""));
    }

    public byte[] encryptWithIvAndUsage(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbCryptoException {
        throw new UnsupportedOperationException(decodeText(""));
    }

    // reverses the XOR obfuscation of string constants
    private static String decodeText(String str) {
        // The key cycles with position modulo 5, so 'A' (65) at position 0 becomes 65 ^ 87 = 22
        // and position 5 uses 87 again; applying the method twice returns the input.
        char[] data = str.toCharArray();
        int length = data.length;
        int i = 0;
        do {
            char c = data[i];
            int key;
            switch (i % 5) {
                case 0 :
                    key = 87;
                    break;
                case 1 :
                    key = 16;
                    break;
                case 2 :
                    key = 31;
                    break;
                case 3 :
                    key = 77;
                    break;
                default :
                    key = 44;
                    break;
            }
            c ^= key;
            data[i] = c;
            i++;
        } while (i < length);

        return new String(data);
    }
}
