package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.ObjectIdentifier;

/**
 * Tells the PKCS #7 content types apart by their object identifiers, and the digest algorithm
 * in the name of a signature algorithm.
 */
public final class PKCS7 {

    private PKCS7() {
    }

    /**
     * Each test compares by equals with a known identifier, so a null oid gives false.
     */
    public static boolean isData(ObjectIdentifier oid) {
        return PKCSOID.DATA_OID.equals(oid);
    }

    public static boolean isSignedData(ObjectIdentifier oid) {
        return PKCSOID.SIGNEDDATA_OID.equals(oid);
    }

    public static boolean isEnvelopedData(ObjectIdentifier oid) {
        return PKCSOID.ENVELOPEDDATA_OID.equals(oid);
    }

    public static boolean isSignedAndEnvelopedData(ObjectIdentifier oid) {
        return PKCSOID.SIGNEDANDENVELOPEDDATA_OID.equals(oid);
    }

    public static boolean isDigestedData(ObjectIdentifier oid) {
        return PKCSOID.DIGESTEDDATA_OID.equals(oid);
    }

    public static boolean isEncryptedData(ObjectIdentifier oid) {
        return PKCSOID.ENCRYPTEDDATA_OID.equals(oid);
    }

    /**
     * Returns the digest algorithm of a signature algorithm name such as "SHA256withRSA"
     * ("SHA256"); a name without "with" is taken to be a digest algorithm and returned as is.
     *
     * @param algorithm a signature or digest algorithm name
     */
    public static String getDigestAlgorithm(String algorithm) {
        // Finds the first "with" without regard to case and keeps the prefix in its own case.
        // "SHA256withRSA" gives "SHA256" and "sha256withrsa" gives "sha256". A null name throws
        // NullPointerException.
        int with = algorithm.toLowerCase().indexOf("with");
        return with < 0 ? algorithm : algorithm.substring(0, with);
    }
}
