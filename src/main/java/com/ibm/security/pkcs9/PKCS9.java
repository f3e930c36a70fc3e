package com.ibm.security.pkcs9;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.Date;

/**
 * The PKCS #9 attributes (RFC 2985) that signed content carries: their object identifiers,
 * names and the class of their values.
 */
public final class PKCS9 {

    /**
     * Private so the class is never instantiated; it only holds constants and static lookups.
     */
    private PKCS9() {
    }

    /** contentType: 1.2.840.113549.1.9.3, an ObjectIdentifier value */
    public static final ObjectIdentifier CONTENT_TYPE_OID =
        ObjectIdentifier.newInternal(new int[] {1, 2, 840, 113549, 1, 9, 3});

    /** messageDigest: 1.2.840.113549.1.9.4, a byte[] value */
    public static final ObjectIdentifier MESSAGE_DIGEST_OID =
        ObjectIdentifier.newInternal(new int[] {1, 2, 840, 113549, 1, 9, 4});

    /** signingTime: 1.2.840.113549.1.9.5, a Date value */
    public static final ObjectIdentifier SIGNING_TIME_OID =
        ObjectIdentifier.newInternal(new int[] {1, 2, 840, 113549, 1, 9, 5});

    /**
     * OIDS, NAMES and CLASSES are parallel: index i of each describes the same attribute, so an
     * entry added to one must be added to all three at the same position.
     */
    private static final ObjectIdentifier[] OIDS = {CONTENT_TYPE_OID, MESSAGE_DIGEST_OID, SIGNING_TIME_OID};
    private static final String[] NAMES = {"ContentType", "MessageDigest", "SigningTime"};
    private static final Class[] CLASSES = {ObjectIdentifier.class, byte[].class, Date.class};

    /**
     * Returns the position of the type in OIDS, or -1 if it is not one of the three attributes.
     */
    private static int indexOf(ObjectIdentifier oid) {
        for (int i = 0; i < OIDS.length; i++) {
            if (OIDS[i].equals(oid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the name of a PKCS #9 attribute, or null if the identifier is not one of them.
     *
     * @param oid the attribute type
     */
    public static String getName(ObjectIdentifier oid) {
        int i = indexOf(oid);
        return i < 0 ? null : NAMES[i];
    }

    /**
     * Returns the PKCS #9 attribute of the given type and value, or null if the type is not a
     * PKCS #9 attribute or the value is not of the class that the type requires.
     *
     * @param oid the attribute type
     * @param value the attribute value
     */
    public static PKCS9DerObject getPKCS9Attribute(ObjectIdentifier oid, Object value) {
        int i = indexOf(oid);
        // The value must be an instance of the class at the same index, so a byte[] given as
        // signingTime gives null.
        if (i < 0 || !CLASSES[i].isInstance(value)) {
            return null;
        }
        return new PKCS9DerObject(oid, value);
    }

    /**
     * Decodes a PKCS #9 attribute.
     *
     * @param encoding the DER encoding of the attribute
     * @exception IOException if the encoding is not a PKCS #9 attribute with a value of the
     *                        class that its type requires
     */
    public static PKCS9DerObject getPKCS9Attribute(byte[] encoding) throws IOException {
        PKCS9DerObject attribute = new PKCS9DerObject(encoding);
        // Checks the type and value class that decode produced against the tables, because decode
        // picks the value class from the DER tag alone.
        if (getPKCS9Attribute(attribute.getObjectIdentifier(), attribute.getValue()) == null) {
            throw new IOException("Not a PKCS #9 attribute or a value of the wrong type: "
                                  + attribute.getObjectIdentifier());
        }
        return attribute;
    }
}
