package com.ibm.security.smime;

/**
 * The content-encryption algorithms that an S/MIME message can be encrypted with, by number:
 * their object identifiers and key sizes.
 *
 * @see SMIMESender#encrypt(int)
 */
public final class SMIME {

    private SMIME() {
    }

    /** DES-EDE3-CBC, 168-bit key */
    public static final int DES_EDE3_CBC = 1;
    /** AES-128-CBC */
    public static final int AES128_CBC = 2;
    /** AES-192-CBC */
    public static final int AES192_CBC = 3;
    /** AES-256-CBC */
    public static final int AES256_CBC = 4;

    /**
     * OIDS and KEY_SIZES follow the algorithm numbers: number n is at index n - 1.
     */
    private static final String[] OIDS = {
        "1.2.840.113549.3.7", "2.16.840.1.101.3.4.1.2", "2.16.840.1.101.3.4.1.22", "2.16.840.1.101.3.4.1.42"};
    private static final int[] KEY_SIZES = {168, 128, 192, 256};

    /**
     * Maps 1 to 4 to indexes 0 to 3; for example AES192_CBC (3) gives index 2, key size 192.
     * Anything else throws IllegalArgumentException.
     */
    private static int index(int algorithm) {
        if (algorithm < DES_EDE3_CBC || algorithm > AES256_CBC) {
            throw new IllegalArgumentException("Unknown encryption algorithm " + algorithm);
        }
        return algorithm - 1;
    }

    /**
     * Returns the object identifier of an encryption algorithm, as a string.
     *
     * @param algorithm one of the algorithm numbers of this class
     */
    public static String getEncryptionAlgorithm(int algorithm) {
        return OIDS[index(algorithm)];
    }

    /**
     * Returns the key size of an encryption algorithm, in bits.
     *
     * @param algorithm one of the algorithm numbers of this class
     */
    public static int getEncryptionKeySize(int algorithm) {
        return KEY_SIZES[index(algorithm)];
    }
}
