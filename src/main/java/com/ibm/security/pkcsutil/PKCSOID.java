/*
 * Holds the object identifiers of the six PKCS #7 content types as shared constants, each built
 * once when the class loads. Other code compares a decoded content type against them or writes
 * them into an encoding.
 */
package com.ibm.security.pkcsutil;

import com.ibm.security.util.ObjectIdentifier;

/**
 * Object identifiers of the PKCS #7 content types (RFC 2315, section 14).
 */
public final class PKCSOID {

    /**
     * The private constructor keeps the class from being instantiated, so it is reached only
     * through its static fields.
     */
    private PKCSOID() {
    }

    /** pkcs-7 data: 1.2.840.113549.1.7.1 */
    public static final ObjectIdentifier DATA_OID =
        ObjectIdentifier.newInternal(new int[] {1, 2, 840, 113549, 1, 7, 1});

    /** pkcs-7 signedData: 1.2.840.113549.1.7.2 */
    public static final ObjectIdentifier SIGNEDDATA_OID =
        ObjectIdentifier.newInternal(new int[] {1, 2, 840, 113549, 1, 7, 2});

    /** pkcs-7 envelopedData: 1.2.840.113549.1.7.3 */
    public static final ObjectIdentifier ENVELOPEDDATA_OID =
        ObjectIdentifier.newInternal(new int[] {1, 2, 840, 113549, 1, 7, 3});

    /** pkcs-7 signedAndEnvelopedData: 1.2.840.113549.1.7.4 */
    public static final ObjectIdentifier SIGNEDANDENVELOPEDDATA_OID =
        ObjectIdentifier.newInternal(new int[] {1, 2, 840, 113549, 1, 7, 4});

    /** pkcs-7 digestedData: 1.2.840.113549.1.7.5 */
    public static final ObjectIdentifier DIGESTEDDATA_OID =
        ObjectIdentifier.newInternal(new int[] {1, 2, 840, 113549, 1, 7, 5});

    /** pkcs-7 encryptedData: 1.2.840.113549.1.7.6 */
    public static final ObjectIdentifier ENCRYPTEDDATA_OID =
        ObjectIdentifier.newInternal(new int[] {1, 2, 840, 113549, 1, 7, 6});
}
