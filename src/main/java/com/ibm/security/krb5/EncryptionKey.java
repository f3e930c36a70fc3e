/*
 * Holds a key's type number and bytes, plus an optional key version number. The public constructor
 * copies the bytes and refuses null. The DER constructor, asn1Encode and parse handle only keytype
 * and keyvalue, so kvno is null for a decoded key and asn1Encode never writes it.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * EncryptionKey ::= SEQUENCE {
 *     keytype   [0] Int32,
 *     keyvalue  [1] OCTET STRING }  (RFC 4120 5.2.9)
 * with the key version number of the key table or ticket it came from.
 */
public class EncryptionKey implements Cloneable {

    /** des-cbc-crc, the key type of the keys this package makes from passwords. */
    public static final int KEYTYPE_DEFAULT = 1;

    private int keyType;
    private byte[] keyValue;
    private Integer kvno;

    private EncryptionKey() {
    }

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        if (keyValue == null) {
            throw new IllegalArgumentException("EncryptionKey: Key bytes cannot be null!");
        }
        // Because the bytes are copied, later writes to the caller's array do not reach this key.
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    public EncryptionKey(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(906);
        }
        // Fields are read in order, [0] keytype and then [1] keyvalue; a wrong tag number or
        // leftover bytes throws Asn1Exception 906.
        DerValue der = encoding.getData().getDerValue();
        if ((der.getTag() & (byte) 0x1F) != (byte) 0x00) {
            throw new Asn1Exception(906);
        }
        keyType = der.getData().getBigInteger().intValue();
        der = encoding.getData().getDerValue();
        if ((der.getTag() & (byte) 0x1F) != (byte) 0x01) {
            throw new Asn1Exception(906);
        }
        keyValue = der.getData().getOctetString();
        if (encoding.getData().available() > 0) {
            throw new Asn1Exception(906);
        }
    }

    public Object clone() {
        EncryptionKey key = new EncryptionKey();
        key.keyType = keyType;
        // The bytes are copied so the clone is independent; kvno is an immutable Integer and is
        // shared.
        key.keyValue = keyValue.clone();
        key.kvno = kvno;
        return key;
    }

    /**
     * getEType and getKeyType both return the same keyType field.
     */
    public int getEType() {
        return keyType;
    }

    public int getKeyType() {
        return keyType;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    /**
     * Returns the held array itself rather than a copy, so a caller that writes to it changes this
     * key.
     */
    public final byte[] getBytes() {
        return keyValue;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(BigInteger.valueOf(keyType));
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x00), temp);
        temp = new DerOutputStream();
        temp.putOctetString(keyValue);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x01), temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    public static EncryptionKey parse(DerInputStream data, byte explicitTag, boolean optional)
            throws Asn1Exception, IOException {
        // When optional is set and the next tag number is not explicitTag, returns null without
        // consuming input; otherwise reads the tagged element and decodes the SEQUENCE inside it.
        if (optional && (((byte) data.peekByte()) & (byte) 0x1F) != explicitTag) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(906);
        }
        return new EncryptionKey(der.getData().getDerValue());
    }

    /**
     * Prints only the length of the key bytes, never the bytes themselves.
     */
    public String toString() {
        return "EncryptionKey: keyType=" + keyType + " kvno=" + kvno
                + " keyValue (" + keyValue.length + " bytes)";
    }
}
