/*
 * Declares static native methods that take certificate bytes, hashes, serial numbers and key parts
 * (n, e, d, p, q) and mostly return raw byte arrays. The static initializer first tries to load
 * one named class, then a second. Only when neither loads does it call System.loadLibrary.
 * libraryMissing records whether that setup threw, which lets callers check before using the
 * native methods.
 */
package com.ibm.sslite;

public class NativeCertStore {
    /**
     * Final and set exactly once, at the end of the static initializer.
     */
    public static final boolean libraryMissing;

    private static final String EMPTY = "";

    // Loads the native library unless one of the looked-up classes is already available.
    static
    {
        boolean failed;
        try
        {
            Class found = null;
            try
            {
                // A failure here is caught, and the second class name is tried next.
                found = Class.forName(decodeString(EMPTY));
            }
            catch (Throwable e)
            {
                try
                {
                    found = Class.forName(decodeString(EMPTY));
                }
                catch (Throwable ignored)
                {
                }
            }
            if (found == null)
            {
                // Skipped whenever either class loaded, so libraryMissing can be false without a
                // library having been loaded here.
                System.loadLibrary(decodeString(EMPTY));
            }
            failed = false;
        }
        catch (Throwable e)
        {
            // Any Throwable lands here, including the Error raised when the library cannot be
            // found or linked.
            failed = true;
        }
        libraryMissing = failed;
    }

    public static native byte[] queryCerts(int bitmap) throws Exception;

    public static native byte[] queryKeyPairs() throws Exception;

    public static native byte[] sign(String friendly, String issuerHash, int serial, byte[] hash, int offset, int length)
            throws Exception;

    public static native byte[] verifyAndSign(String friendly, String issuerHash, int serial, byte[] hash, int algorithm, int offset, String providerClass) throws Exception;

    public static native byte[] getPrivateKey(String friendly, String issuerHash, int serial, String expectedHash)
            throws Exception;

    public static native byte[] addCertToStore(byte[] certData, String commonName, String organization, int valueType,
                                               String expectedHash, int nark) throws Exception;

    public static native void importKeyPair(String friendly, String issuerHash, int serial, byte[] expectedHash, int nark,
                                            int bitmap, byte[] n, byte[] e, byte[] d, byte[] p, byte[] q, byte[] friendlyNameBytes)
            throws Exception;

    public static native void deleteCertFromStore(byte[] certAuthority, byte[] certData, int nark) throws Exception;

    public static native void deleteKeyPair(String hash, String friendly) throws Exception;

    public static native byte[] generateKeyPair(String container, String provider, int keyLength, int keysize)
            throws Exception;

    public static native void setFriendlyName(String hashValue, byte[] asn, byte[] base64, int nark) throws Exception;

    public static native void setFlags(byte[] hash, byte[] productName, byte[] certifiedProductID, int nark) throws Exception;

    public static native byte[] queryProviders() throws Exception;

    public static native byte[] generateRandom(String nark, int length) throws Exception;

    public static native int getDLLVersion() throws Exception;

    // XOR-decodes an obfuscated string literal.
    private static String decodeString(String key) {
        char[] a = key.toCharArray();
        int l = a.length;
        boolean t;
        if (l <= 1) {
            t = false;
        } else {
            t = true;
        }
        // Each pass either tests for the end or XORs one character with a key picked by its
        // position modulo 5.
        for (int i = 0; ; ) {
            if (t) {
                if (i >= l) {
                    return new String(a);
                }
                t = false;
                continue;
            }
            int x;
            switch (i % 5) {
                case 0:
                    x = 77;
                    break;
                case 1:
                    x = 15;
                    break;
                case 2:
                    x = 6;
                    break;
                case 3:
                    x = 8;
                    break;
                default:
                    x = 74;
                    break;
            }
            a[i] = (char) (a[i] ^ x);
            i++;
            t = l != 0;
        }
    }
}
